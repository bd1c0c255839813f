/*
 * Builds a scrollable featured-themes screen entirely in code: a header with a back button, a 16:9
 * banner card, a row of category chips and a two-column grid of theme cards. onCreate builds the
 * fixed views and keeps the banner text views, the chip row and the grid container in fields;
 * loadAll then fills them from ThemeStore. The banner shows the first item of the unfiltered list,
 * while the grid is rebuilt for curCategory whenever a different chip is tapped. Every ThemeStore
 * callback switches back with runOnUiThread before touching views, and each cover bitmap is
 * fetched on its own.
 */
package com.example.seccondscreen;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class FeaturedActivity extends Activity {

    /**
     * Banner card kept as a field so loadBanner can find its cover ImageView among its children
     * and attach the click handler once data arrives.
     */
    private FrameLayout featBannerCard;
    /**
     * Start empty and are filled only by loadBanner; if the list call fails or returns nothing
     * they stay blank.
     */
    private TextView bannerTitleTv, bannerSubTv;
    /**
     * featChips is rebuilt on every category change; featGrid holds rows of two theme cards and is
     * cleared before each load.
     */
    private LinearLayout featChips, featGrid;

    /**
     * The order matters: featChips and featGrid must exist before buildFeatChips and loadAll run,
     * because both write into them without creating them.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScrollView root = new ScrollView(this);
        // Lets the content fill at least the screen height even when the grid is short or still
        // empty.
        root.setFillViewport(true);
        root.setBackground(Ui.auroraBg(this));
        setContentView(root);
        Ui.bars(this, root);

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        Ui.pad(content, this, 0, 8, 0, 104);
        root.addView(content);

        // 顶部：返回 + 标题
        LinearLayout head = new LinearLayout(this);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        Ui.pad(head, this, 18, 0, 18, 0);
        head.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        FrameLayout backBtn = new FrameLayout(this);
        backBtn.setBackground(Ui.ripple(this, Ui.glass(this, 18), 18));
        backBtn.setLayoutParams(new LinearLayout.LayoutParams(Ui.dpI(this, 36), Ui.dpI(this, 36)));
        backBtn.addView(new IconView(this, 4, 0xFF14203A, 22f),
                new FrameLayout.LayoutParams(Ui.dpI(this, 18), Ui.dpI(this, 18), Gravity.CENTER));
        // The back button only closes this activity, returning to whatever launched it.
        backBtn.setOnClickListener(v -> finish());
        head.addView(backBtn);
        TextView headTitle = Ui.text(this, "精选推荐", 16f,
                0xFF14203A, true);
        // Zero width with weight 1 makes the title take all the width left after the 36dp back
        // button.
        headTitle.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        head.addView(headTitle);
        content.addView(head);

        // 精选横幅
        buildFeatBanner(content);

        // 分类 chips
        HorizontalScrollView chipScroll = new HorizontalScrollView(this);
        chipScroll.setHorizontalScrollBarEnabled(false);
        chipScroll.setPadding(Ui.dpI(this, 2), 0, Ui.dpI(this, 2), Ui.dpI(this, 2));
        LinearLayout.LayoutParams cslp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cslp.topMargin = Ui.dpI(this, 0);
        cslp.bottomMargin = Ui.dpI(this, 13);
        chipScroll.setLayoutParams(cslp);
        featChips = new LinearLayout(this);
        featChips.setOrientation(LinearLayout.HORIZONTAL);
        chipScroll.addView(featChips);
        content.addView(chipScroll);
        // Must follow the creation of featChips, since buildFeatChips starts by clearing that
        // container.
        buildFeatChips();

        // 卡片容器
        featGrid = new LinearLayout(this);
        featGrid.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams fglp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        fglp.leftMargin = Ui.dpI(this, 2);
        fglp.rightMargin = Ui.dpI(this, 2);
        featGrid.setLayoutParams(fglp);
        content.addView(featGrid);

        // Runs last so the banner fields and featGrid are already in place when the asynchronous
        // results arrive.
        loadAll();
    }

    /**
     * Sizes the banner to the screen width minus 18dp margins on each side, at a 16:9 ratio. For
     * example, if Ui.dpI(this, 18) gives 54 on a 1080-pixel-wide screen, cardW = 1080 - 108 = 972
     * and cardH = round(972 * 9 / 16) = round(546.75) = 547. The children are stacked in a
     * FrameLayout in this order: cover image, badge, scrim, bottom bar. loadBanner depends on the
     * cover being the only ImageView child.
     */
    private void buildFeatBanner(LinearLayout content) {
        int cardW = getResources().getDisplayMetrics().widthPixels - Ui.dpI(this, 18) * 2;
        int cardH = Math.round(cardW * 9f / 16f);
        featBannerCard = new Ui.RoundedFrameLayout(this, 22);
        featBannerCard.setBackground(Ui.card(this, 0xFFE8EEF8, 22));
        LinearLayout.LayoutParams fbp = new LinearLayout.LayoutParams(cardW, cardH);
        fbp.leftMargin = Ui.dpI(this, 18);
        fbp.rightMargin = Ui.dpI(this, 18);
        fbp.topMargin = Ui.dpI(this, 8);
        fbp.bottomMargin = Ui.dpI(this, 14);
        featBannerCard.setLayoutParams(fbp);

        // 封面图占位
        ImageView bannerCover = new ImageView(this);
        bannerCover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        featBannerCard.addView(bannerCover, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // 徽章
        TextView badge = Ui.center(Ui.text(this, "今日精选", 11f, 0xFF2E8BFF, true));
        GradientDrawable bBg = new GradientDrawable();
        bBg.setColor(0xE6FFFFFF);
        // A radius of 999 is far larger than the 22dp height, so the badge is drawn as a pill with
        // fully round ends.
        bBg.setCornerRadius(999);
        badge.setBackground(bBg);
        Ui.pad(badge, this, 10, 0, 10, 0);
        FrameLayout.LayoutParams blp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, Ui.dpI(this, 22), Gravity.TOP | Gravity.START);
        blp.setMargins(Ui.dpI(this, 12), Ui.dpI(this, 12), 0, 0);
        badge.setLayoutParams(blp);
        featBannerCard.addView(badge);

        // 底部文字 + 按钮
        LinearLayout fbar = new LinearLayout(this);
        fbar.setOrientation(LinearLayout.HORIZONTAL);
        fbar.setGravity(Gravity.CENTER_VERTICAL);
        // The 30dp top padding leaves room above the title so the scrim gradient can fade in
        // before the text starts.
        Ui.pad(fbar, this, 14, 30, 14, 13);
        fbar.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        // Full-size gradient overlay drawn over the cover, making the white title and subtitle
        // readable on light images.
        View scrim = new View(this);
        scrim.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x000A101E, 0x620A101E}));
        featBannerCard.addView(scrim, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout bannerTexts = new LinearLayout(this);
        bannerTexts.setOrientation(LinearLayout.VERTICAL);
        bannerTexts.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        bannerTitleTv = Ui.text(this, "", 15.5f, 0xFFFFFFFF, true);
        bannerTitleTv.setMaxLines(1);
        bannerTexts.addView(bannerTitleTv);
        bannerSubTv = Ui.text(this, "", 11f, 0xD1FFFFFF);
        bannerSubTv.setMaxLines(1);
        bannerSubTv.setPadding(0, Ui.dpI(this, 3), 0, 0);
        bannerTexts.addView(bannerSubTv);
        fbar.addView(bannerTexts);

        TextView getBtn = Ui.center(Ui.text(this, "获取", 12.5f, 0xFF2E8BFF, true));
        GradientDrawable gBg = new GradientDrawable();
        gBg.setColor(0xEBFFFFFF);
        gBg.setCornerRadius(999);
        // The get button has no click listener of its own; only the card-level listener set in
        // loadBanner reacts to taps.
        getBtn.setBackground(Ui.ripple(this, gBg, 999));
        Ui.pad(getBtn, this, 16, 0, 16, 0);
        LinearLayout.LayoutParams gbp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, Ui.dpI(this, 30));
        gbp.leftMargin = Ui.dpI(this, 10);
        getBtn.setLayoutParams(gbp);
        fbar.addView(getBtn);
        featBannerCard.addView(fbar);
        content.addView(featBannerCard);

        // Made clickable here so the ripple foreground shows at once, even though there is no
        // click action until loadBanner succeeds.
        featBannerCard.setClickable(true);
        featBannerCard.setFocusable(true);
        featBannerCard.setForeground(Ui.ripple(this, null, 22));
    }

    /**
     * Parallel arrays: index i pairs a label with its slug, so both must keep the same length and
     * order. The null slug stands for the unfiltered "all" category.
     */
    private static final String[] CHIP_LABELS = {"全部", "自然", "治愈", "科技", "国潮"};
    private static final String[] CHIP_SLUGS = {null, "nature", "heal", "tech", "guochao"};
    /**
     * Null means no filter. It is passed straight to ThemeStore.list in loadGrid and compared
     * against chip slugs to pick the active chip.
     */
    private String curCategory = null;

    /**
     * Recreates every chip from scratch rather than restyling existing ones, so the active state
     * always matches curCategory after a change.
     */
    private void buildFeatChips() {
        featChips.removeAllViews();
        for (int i = 0; i < CHIP_LABELS.length; i++) {
            final String slug = CHIP_SLUGS[i];
            featChips.addView(featChip(CHIP_LABELS[i], slug));
        }
    }

    private TextView featChip(String label, final String slug) {
        // The null-safe comparison is needed because the "all" chip and the no-filter state are
        // both null. For example, with curCategory == null only the first chip is active; with
        // "tech" only the fourth is.
        boolean active = (slug == null) ? (curCategory == null) : slug.equals(curCategory);
        TextView chip = Ui.center(Ui.text(this, label, 12.5f,
                active ? 0xFFFFFFFF : 0xFF4C5F8A, true));
        GradientDrawable gd;
        if (active) {
            gd = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                    new int[]{0xFF4D9FFF, 0xFF35D0F5});
            gd.setCornerRadius(999);
        } else {
            gd = new GradientDrawable();
            gd.setColor(0x8CFFFFFF);
            gd.setStroke(Ui.dpI(this, 1), 0x6696B4DC);
            gd.setCornerRadius(999);
        }
        chip.setBackground(Ui.ripple(this, gd, 999));
        Ui.pad(chip, this, 15, 0, 15, 0);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, Ui.dpI(this, 30));
        lp.rightMargin = Ui.dpI(this, 7);
        chip.setLayoutParams(lp);
        chip.setClickable(true);
        chip.setFocusable(true);
        chip.setOnClickListener(v -> {
            String newCat = (slug == null) ? null : slug;
            // Tapping the chip that is already active does nothing, which avoids a needless chip
            // rebuild and a repeat grid request.
            if (newCat == null ? curCategory == null : newCat.equals(curCategory)) return;
            curCategory = newCat;
            // Rebuilding the chips inside their own click handler replaces the tapped view; the
            // grid reload then runs for the new category.
            buildFeatChips();
            loadGrid();
        });
        return chip;
    }

    private void loadAll() {
        loadBanner();
        loadGrid();
    }

    /**
     * Asks for the unfiltered list and uses only its first item. On an error, a null list or an
     * empty list it returns early, leaving the banner with blank text and no click action.
     */
    private void loadBanner() {
        ThemeStore.list(this, (err, list) -> runOnUiThread(() -> {
            if (err != null || list == null || list.isEmpty()) return;
            ThemeStore.Item it = list.get(0);
            // 找 bannerCover ImageView
            ImageView banCover = null;
            // bannerCover is a local in buildFeatBanner, so it is found again by scanning the
            // card's children for the first ImageView; the badge, scrim and bar are not
            // ImageViews.
            for (int i = 0; i < featBannerCard.getChildCount(); i++) {
                View child = featBannerCard.getChildAt(i);
                if (child instanceof ImageView) { banCover = (ImageView) child; break; }
            }
            final ImageView bc = banCover;
            if (bc != null)
                ThemeStore.cover(this, it.cover, 800, b -> runOnUiThread(() -> {
                    if (b != null && bc != null) bc.setImageBitmap(b);
                }));
            bannerTitleTv.setText(it.title);
            String sub = it.downloads + " 次下载";
            // The subtitle prefers a non-empty category, then the author, then the fixed fallback.
            // For example, downloads 120, category "" and author null give "120 次下载 · 精选".
            String extra = (it.category != null && !it.category.isEmpty()) ? it.category
                    : (it.author != null ? it.author : "精选");
            bannerSubTv.setText(sub + " · " + extra);
            // The click handler is attached only here, so the card opens the detail screen only
            // after a successful load, and always for this first item.
            featBannerCard.setOnClickListener(v -> MainActivity.openDetailStatic(this, it));
        }));
    }

    /**
     * Shows two rows of two skeleton cards at once, then replaces them when ThemeStore answers for
     * curCategory. The null check guards against calls made before onCreate has created the grid.
     */
    private void loadGrid() {
        if (featGrid == null) return;
        featGrid.removeAllViews();
        for (int r = 0; r < 2; r++) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            row.addView(skeletonCard());
            row.addView(skeletonCard());
            featGrid.addView(row);
        }
        // An answer for a category no longer selected (a later chip was tapped) is dropped.
        final String cat = curCategory;
        ThemeStore.list(this, curCategory, (err, list) -> runOnUiThread(() -> {
            if (featGrid == null || !java.util.Objects.equals(cat, curCategory)) return;
            // The skeletons are cleared before the error check, so a failed or null result leaves
            // the grid empty rather than showing placeholders forever.
            featGrid.removeAllViews();
            if (err != null || list == null) return;
            // Steps through complete pairs only: with 5 items, r takes 0 and 2, so indices 0 to 3
            // fill two rows and index 4 is left for the odd-item branch below.
            for (int r = 0; r + 1 < list.size(); r += 2) {
                LinearLayout row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                View lc = themeCard(list.get(r));
                LinearLayout.LayoutParams lcp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                // The 6.5dp right margin here and the 6.5dp left margin on the right card add up
                // to the 13dp gap that themeCard subtracts when it works out cardW.
                lcp.rightMargin = Ui.dpI(this, 6.5f);
                lc.setLayoutParams(lcp);
                row.addView(lc);
                View rc = themeCard(list.get(r + 1));
                LinearLayout.LayoutParams rcp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                rcp.leftMargin = Ui.dpI(this, 6.5f);
                rc.setLayoutParams(rcp);
                row.addView(rc);
                featGrid.addView(row);
            }
            // An odd-length list puts its last item alone in its own row.
            if (list.size() % 2 == 1) {
                themeCard(list.get(list.size() - 1));
                LinearLayout row = new LinearLayout(this);
                View single = themeCard(list.get(list.size() - 1));
                LinearLayout.LayoutParams sp2 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                single.setLayoutParams(sp2);
                row.addView(single);
                featGrid.addView(row);
            }
        }));
    }

    /**
     * Builds one grid card as a FrameLayout: a cover area of fixed height with a badge and an
     * action label, and an info block pushed below it by a top margin equal to coverH. The layout
     * params set here are replaced by the caller in loadGrid.
     */
    private View themeCard(ThemeStore.Item it) {
        FrameLayout card = new FrameLayout(this);
        card.setBackground(Ui.glassLiquid(this, 20));
        card.setClickable(true);
        card.setFocusable(true);
        card.setForeground(Ui.ripple(this, null, 20));
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        clp.topMargin = Ui.dpI(this, 0);
        card.setLayoutParams(clp);

        int screenW = getResources().getDisplayMetrics().widthPixels;
        // Estimates the width of a half-width card: the screen minus 18dp outer margins, 2dp grid
        // margins and the 13dp gap, halved. For example, at 3 pixels per dp on a 1080-pixel
        // screen, (1080 - 120 - 39) / 2 = 460 with integer division, and coverH = round(460 * 3.4
        // / 3) = 521.
        int cardW = (screenW - (Ui.dpI(this, 18) * 2
                + Ui.dpI(this, 2) * 2)
                - Ui.dpI(this, 13)) / 2;
        int coverH = Math.round(cardW * 3.4f / 3f);

        // 封面区域
        FrameLayout cover = new FrameLayout(this);
        GradientDrawable coverBg = new GradientDrawable();
        coverBg.setColor(0xFFE8EEF8);
        float topR = Ui.dp(this, 20);
        // Radii run top-left, top-right, bottom-right, bottom-left as x/y pairs, so only the top
        // corners are rounded to match the card's 20dp corners.
        coverBg.setCornerRadii(new float[]{topR, topR, topR, topR, 0, 0, 0, 0});
        cover.setBackground(coverBg);
        cover.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, coverH));

        // 真实封面
        ImageView coverIv = new ImageView(this);
        coverIv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        cover.addView(coverIv, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The bitmap arrives asynchronously; a null result keeps the plain cover background.
        ThemeStore.cover(this, it.cover, 400, b -> runOnUiThread(() -> {
            if (b != null) coverIv.setImageBitmap(b);
        }));

        card.addView(cover);

        // 标签（左上）
        String badge = it.downloads > 1000 ? "热门"
                : (it.typeLabel != null && !it.typeLabel.isEmpty() ? it.typeLabel : "推荐");
        TextView tag = Ui.center(Ui.text(this, badge, 10.5f, 0xFFFFFFFF, true));
        tag.setBackground(Ui.card(this, 0xCC0A0E18, 999));
        Ui.pad(tag, this, 9, 3, 9, 3);
        FrameLayout.LayoutParams tlp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.START);
        tlp.setMargins(Ui.dpI(this, 8), Ui.dpI(this, 8), 0, 0);
        tag.setLayoutParams(tlp);
        cover.addView(tag);

        // 获取按钮（右下）
        TextView acq = Ui.center(Ui.text(this, it.installed ? "应用" : "获取",
                12.5f, 0xFFFFFFFF, true));
        acq.setBackground(it.installed ? Ui.card(this, 0xCC2BD98B, 999) : Ui.card(this, 0x22FFFFFF, 999));
        Ui.pad(acq, this, 13, 0, 13, 0);
        FrameLayout.LayoutParams alp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.END);
        alp.setMargins(0, 0, Ui.dpI(this, 8), Ui.dpI(this, 8));
        acq.setLayoutParams(alp);
        cover.addView(acq);

        // 信息区
        LinearLayout info = new LinearLayout(this);
        info.setOrientation(LinearLayout.VERTICAL);
        Ui.pad(info, this, 11, 10, 11, 12);
        FrameLayout.LayoutParams ilp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A FrameLayout stacks its children, so this margin is what places the info block under
        // the cover instead of on top of it.
        ilp.topMargin = coverH;
        info.setLayoutParams(ilp);

        TextView cn = Ui.text(this, it.title, 14.5f, 0xFF14203A, true);
        cn.setMaxLines(1);
        info.addView(cn);

        // Falls back from a non-empty author to the category, and then to a fixed text if the
        // category is null.
        String sub = (it.author != null && !it.author.isEmpty()) ? it.author : it.category;
        TextView cs = Ui.text(this,
                sub == null ? "精选主题" : sub,
                11.5f, 0xFF8593B5);
        cs.setMaxLines(1);
        cs.setPadding(0, Ui.dpI(this, 3), 0, 0);
        info.addView(cs);

        TextView st = Ui.text(this, it.downloads + " 次下载", 11.5f,
                0xFF4C5F8A, true);
        st.setPadding(0, Ui.dpI(this, 6), 0, 0);
        info.addView(st);

        card.addView(info);
        card.setOnClickListener(v -> MainActivity.openDetailStatic(this, it));
        return card;
    }

    /**
     * Placeholder in the same shape as themeCard, shown while the grid loads: a grey cover block
     * of coverH and two bars standing in for the title and subtitle. Its width is estimated from
     * 40dp of margins and a 14dp gap; for example, at 3 pixels per dp on a 1080-pixel screen,
     * (1080 - 120 - 42) / 2 = 459 and coverH = round(459 * 3.4 / 3) = 520.
     */
    private View skeletonCard() {
        FrameLayout sk = new FrameLayout(this);
        sk.setBackground(Ui.card(this, 0xFFE8EEF8, 20));
        sk.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        int screenW = getResources().getDisplayMetrics().widthPixels;
        int cardW = (screenW - Ui.dpI(this, 40) - Ui.dpI(this, 14)) / 2;
        int coverH = Math.round(cardW * 3.4f / 3f);
        View ph = new View(this);
        GradientDrawable phBg = new GradientDrawable();
        float topR = Ui.dp(this, 20);
        phBg.setColor(0xFFDDE3EC);
        phBg.setCornerRadii(new float[]{topR, topR, topR, topR, 0, 0, 0, 0});
        ph.setBackground(phBg);
        ph.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, coverH));
        sk.addView(ph);
        LinearLayout il = new LinearLayout(this);
        il.setOrientation(LinearLayout.VERTICAL);
        Ui.pad(il, this, 11, 10, 11, 12);
        FrameLayout.LayoutParams ilp2 = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // As in themeCard, the top margin pushes the bar block below the placeholder cover inside
        // the FrameLayout.
        ilp2.topMargin = coverH;
        il.setLayoutParams(ilp2);
        View l1 = new View(this); l1.setBackgroundColor(0xFFDDE3EC);
        l1.setLayoutParams(new LinearLayout.LayoutParams(Ui.dpI(this, 90), Ui.dpI(this, 13)));
        il.addView(l1);
        View l2 = new View(this); l2.setBackgroundColor(0xFFE8EEF8);
        LinearLayout.LayoutParams l2p = new LinearLayout.LayoutParams(Ui.dpI(this, 60), Ui.dpI(this, 11));
        l2p.topMargin = Ui.dpI(this, 5);
        l2.setLayoutParams(l2p);
        il.addView(l2);
        sk.addView(il);
        return sk;
    }
}
