/*
 * Shows one community post, chosen by the integer "post_id" extra of the launching intent, with
 * its author, text, images, recommended themes, a like button and threaded comments. onCreate
 * builds a fixed shell (top bar, a loading label and an empty comment container), then loadDetail
 * fetches the post. On success, buildPostDetail fills the content container and
 * buildCommentSection fills the comment container, both on the UI thread. The like views, comment
 * list and comment input are kept in fields so that doLike and submitComment can update them
 * later. Liking and commenting need a logged-in user, and a successful comment recreates the
 * activity, which fetches everything again.
 */
package com.example.seccondscreen;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class PostActivity extends Activity {

    /**
     * Read from the intent in onCreate. It is never 0 once the UI is built, because 0 finishes the
     * activity.
     */
    private int postId;
    /**
     * likeBtn, likeText and likeIcon stay null until buildPostDetail runs after a successful load.
     * doLike can only be reached through likeBtn's click listener, so it never sees them null.
     */
    private LinearLayout likeBtn;
    private TextView likeText;
    private IconView likeIcon;
    /**
     * Mirrors the server's like state: first set from the post detail, then replaced by each like
     * response rather than toggled locally.
     */
    private boolean liked = false;
    private EditText commentInput;
    private LinearLayout commentList;

    /**
     * Returns a badge that already carries LinearLayout.LayoutParams. Callers depend on this when
     * they cast getLayoutParams() to add a left margin. The gradient runs from the top-left to the
     * bottom-right corner.
     */
    private LinearLayout buildVipBadge() {
        LinearLayout vipBadge = new LinearLayout(this);
        vipBadge.setOrientation(LinearLayout.HORIZONTAL);
        vipBadge.setGravity(Gravity.CENTER);
        android.graphics.drawable.GradientDrawable badgeBg = new android.graphics.drawable.GradientDrawable(
                android.graphics.drawable.GradientDrawable.Orientation.TL_BR,
                new int[]{0xFFFF9F5C, 0xFFFF5C8A}
        );
        badgeBg.setCornerRadius(Ui.dp(this, 9));
        vipBadge.setBackground(badgeBg);
        vipBadge.setLayoutParams(new LinearLayout.LayoutParams(-2, Ui.dpI(this, 16)));
        Ui.pad(vipBadge, this, 6, 2, 6, 2);
        IconView star = new IconView(this, 25, 0xFFFFFFFF, 11);
        // The cast and the margin write require IconView to come with LinearLayout.LayoutParams
        // already attached. A null or different params type would throw here.
        LinearLayout.LayoutParams sp = (LinearLayout.LayoutParams) star.getLayoutParams();
        sp.rightMargin = Ui.dpI(this, 3);
        star.setLayoutParams(sp);
        vipBadge.addView(star);
        vipBadge.addView(Ui.text(this, "VIP", 11, 0xFFFFFFFF, true));
        return vipBadge;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing extra comes back as the default 0, so 0 is treated as "no post".
        postId = getIntent().getIntExtra("post_id", 0);
        // Returns right after finish() so that no views are built and no request is sent for a
        // post that cannot exist.
        if (postId == 0) { finish(); return; }

        ScrollView scrollView = new ScrollView(this);
        scrollView.setFillViewport(true);
        scrollView.setBackground(Ui.auroraBg(this));

        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        Ui.pad(page, this, 20, 0, 20, 24);
        // The page is full width and as tall as its content, and fillViewport stretches it to at
        // least the screen height when the post is short.
        scrollView.addView(page, new FrameLayout.LayoutParams(-1, -2));

        // The scroll view becomes the content view before Ui.bars is given it, so that call works
        // on a view that is already attached.
        setContentView(scrollView);
        Ui.bars(this, scrollView);

        // Top bar
        LinearLayout topBar = new LinearLayout(this);
        topBar.setOrientation(LinearLayout.HORIZONTAL);
        topBar.setGravity(Gravity.CENTER_VERTICAL);

        // 返回按钮
        LinearLayout backBtn = new LinearLayout(this);
        backBtn.setGravity(Gravity.CENTER);
        backBtn.setBackground(Ui.ripple(this, Ui.glass(this,14), 14));
        backBtn.setLayoutParams(new LinearLayout.LayoutParams(Ui.dpI(this,42), Ui.dpI(this,42)));
        backBtn.addView(new IconView(this, 4, 0xFF14203A, 22));
        backBtn.setOnClickListener(v -> finish());
        topBar.addView(backBtn);

        // The title is added second, after backBtn, so getChildAt(1) below finds it. Inserting a
        // view before it would move the margin onto the wrong child.
        topBar.addView(Ui.text(this, "帖子详情", 18, 0xFF14203A, true));
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(-2, -2);
        tp.leftMargin = Ui.dpI(this, 8);
        topBar.getChildAt(1).setLayoutParams(tp);

        page.addView(topBar);

        // Content container — rebuilt once loaded
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setId(android.R.id.content);
        content.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        page.addView(content);

        TextView loading = Ui.center(Ui.text(this, "加载中…", 14, 0xFF8593B5));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = Ui.dpI(this, 80);
        loading.setLayoutParams(lp);
        content.addView(loading);

        // Comment section placeholder
        LinearLayout commentSection = new LinearLayout(this);
        commentSection.setOrientation(LinearLayout.VERTICAL);
        commentSection.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        page.addView(commentSection);

        loadDetail(content, commentSection);
    }

    // ==================== 加载帖子详情 ====================

    private void loadDetail(LinearLayout content, LinearLayout commentSection) {
        // A logged-out user still loads the post, with an empty token. Fields like the liked flag
        // then come from whatever the server returns for an anonymous request.
        String token = UserStore.isLoggedIn() ? UserStore.token : "";
        // The callback hops onto the UI thread because it changes views, whatever thread
        // CommunityStore calls it on.
        CommunityStore.detail(postId, token, (err, detail) -> runOnUiThread(() -> {
            // A null error with a null detail still counts as failure. The message then shows
            // without the colon suffix, and the comment section stays empty.
            if (err != null || detail == null) {
                content.removeAllViews();
                content.addView(Ui.center(Ui.text(this, "加载失败" + (err != null ? "：" + err : ""), 14, 0xFFE5484D)));
                return;
            }
            content.removeAllViews();
            buildPostDetail(content, detail);
            buildCommentSection(commentSection, detail);
        }));
    }

    // ==================== 构建帖子UI ====================

    private void buildPostDetail(LinearLayout container, CommunityStore.PostDetail d) {
        // 作者信息
        LinearLayout authorRow = new LinearLayout(this);
        authorRow.setOrientation(LinearLayout.HORIZONTAL);
        authorRow.setGravity(Gravity.CENTER_VERTICAL);

        // 头像
        FrameLayout avFrame = new FrameLayout(this);
        avFrame.setBackground(Ui.card(this, 0xFF2E8BFF, 999));
        avFrame.setLayoutParams(new LinearLayout.LayoutParams(Ui.dpI(this, 40), Ui.dpI(this, 40)));
        // The avatar fallback is the first character of the username in upper case; for example,
        // "alice" gives "A". A null or empty name shows "?".
        String initial = d.username != null && !d.username.isEmpty() ? d.username.substring(0, 1).toUpperCase() : "?";
        TextView avatarFallback = Ui.center(Ui.text(this, initial, 16, 0xFFFFFFFF, true));
        avFrame.addView(avatarFallback, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));

        // The image view is added after the letter, so it draws on top. The letter stays visible
        // until a bitmap actually arrives.
        if (d.avatar != null && !d.avatar.isEmpty()) {
            ImageView avImg = new ImageView(this);
            avImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
            android.graphics.drawable.GradientDrawable avClip = new android.graphics.drawable.GradientDrawable();
            avClip.setShape(android.graphics.drawable.GradientDrawable.OVAL);
            avClip.setColor(0xFFFFFFFF);
            // The white oval background plus setClipToOutline clips the loaded picture to a
            // circle.
            avImg.setBackground(avClip);
            avImg.setClipToOutline(true);
            avFrame.addView(avImg, new FrameLayout.LayoutParams(Ui.dpI(this, 40), Ui.dpI(this, 40)));
            ThemeStore.cover(this, d.avatar, bmp -> runOnUiThread(() -> {
                // Only a non-null bitmap hides the letter. A failed load leaves the initial
                // showing.
                if (bmp != null) { avImg.setImageBitmap(bmp); avatarFallback.setVisibility(View.GONE); }
            }));
        }
        authorRow.addView(avFrame);

        // 用户名 + 时间
        LinearLayout nameCol = new LinearLayout(this);
        nameCol.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams ncp = new LinearLayout.LayoutParams(0, -2, 1);
        ncp.leftMargin = Ui.dpI(this, 12);
        nameCol.setLayoutParams(ncp);
        LinearLayout nameRow = new LinearLayout(this);
        nameRow.setOrientation(LinearLayout.HORIZONTAL);
        nameRow.setGravity(Gravity.CENTER_VERTICAL);
        nameRow.addView(Ui.text(this, d.username != null ? d.username : "匿名", 16, 0xFF14203A, true));
        if (d.isVip) {
            LinearLayout vipBadge = buildVipBadge();
            LinearLayout.LayoutParams vbp = (LinearLayout.LayoutParams) vipBadge.getLayoutParams();
            vbp.leftMargin = Ui.dpI(this, 6);
            vipBadge.setLayoutParams(vbp);
            nameRow.addView(vipBadge);
        }
        nameCol.addView(nameRow);
        // The meta line joins the creation time (empty if null) and the view count; for example, a
        // post with 42 views and time "3h" reads "3h  ·  42" followed by the views label.
        nameCol.addView(Ui.text(this, (d.created != null ? d.created : "") + "  ·  " + d.views + " 浏览", 12, 0xFF8593B5));
        authorRow.addView(nameCol);

        container.addView(authorRow);

        // 标题
        TextView titleTv = Ui.text(this, d.title, 22, 0xFF14203A, true);
        titleTv.setPadding(0, Ui.dpI(this, 16), 0, 0);
        container.addView(titleTv);

        // 正文
        if (d.content != null && !d.content.isEmpty()) {
            TextView contentTv = Ui.text(this, d.content, 15, 0xFF4C5F8A);
            contentTv.setPadding(0, Ui.dpI(this, 10), 0, 0);
            container.addView(contentTv);
        }

        // 图片
        if (d.images != null && !d.images.isEmpty()) {
            LinearLayout imgGrid = new LinearLayout(this);
            imgGrid.setOrientation(LinearLayout.VERTICAL);
            imgGrid.setPadding(0, Ui.dpI(this, 16), 0, 0);
            // The image views are added in list order right away, while the bitmaps arrive later
            // in any order. Each callback fills its own view, so the order on screen always
            // follows d.images.
            for (String imgUrl : d.images) {
                ImageView iv = new ImageView(this);
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // adjustViewBounds with wrap_content height lets each full-width image take a
                // height that matches its aspect ratio once the bitmap is set.
                iv.setAdjustViewBounds(true);
                iv.setBackground(Ui.card(this, 0xFFF1F5F9, 12));
                iv.setClipToOutline(true);
                LinearLayout.LayoutParams ivp = new LinearLayout.LayoutParams(-1, -2);
                ivp.bottomMargin = Ui.dpI(this, 8);
                iv.setLayoutParams(ivp);
                imgGrid.addView(iv);
                ThemeStore.cover(this, imgUrl, bmp -> runOnUiThread(() -> {
                    if (bmp != null) iv.setImageBitmap(bmp);
                }));
            }
            container.addView(imgGrid);
        }

        // 关联主题
        if (d.refs != null && !d.refs.isEmpty()) {
            container.addView(Ui.text(this, "推荐主题", 16, 0xFF14203A, true));
            for (CommunityStore.ThemeRef ref : d.refs) {
                LinearLayout refRow = new LinearLayout(this);
                refRow.setOrientation(LinearLayout.HORIZONTAL);
                refRow.setGravity(Gravity.CENTER_VERTICAL);
                refRow.setBackground(Ui.ripple(this, Ui.card(this, 0xFFFFFFFF, 12), 12));
                LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, -2);
                rp.topMargin = Ui.dpI(this, 10);
                refRow.setLayoutParams(rp);
                Ui.pad(refRow, this, 12, 10, 12, 10);

                // 封面
                int coverSize = Ui.dpI(this, 56);
                FrameLayout coverFrame = new FrameLayout(this);
                // The frame and the image share the same colored card, so a theme without a cover,
                // or a failed load, still shows a colored square.
                coverFrame.setBackground(Ui.card(this, 0xFF2E8BFF, 10));
                coverFrame.setLayoutParams(new LinearLayout.LayoutParams(coverSize, coverSize));
                ImageView coverImg = new ImageView(this);
                coverImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
                coverImg.setBackground(Ui.card(this, 0xFF2E8BFF, 10));
                coverImg.setClipToOutline(true);
                coverFrame.addView(coverImg, new FrameLayout.LayoutParams(-1, -1));
                if (ref.cover != null && !ref.cover.isEmpty()) {
                    ThemeStore.cover(this, ref.cover, bmp -> runOnUiThread(() -> {
                        if (bmp != null) coverImg.setImageBitmap(bmp);
                    }));
                }
                refRow.addView(coverFrame);

                // 文案
                LinearLayout textCol = new LinearLayout(this);
                textCol.setOrientation(LinearLayout.VERTICAL);
                LinearLayout.LayoutParams tcp = new LinearLayout.LayoutParams(0, -2, 1);
                tcp.leftMargin = Ui.dpI(this, 10);
                textCol.setLayoutParams(tcp);
                textCol.addView(Ui.text(this, ref.title != null ? ref.title : "未命名", 14, 0xFF14203A, true));
                LinearLayout authorLine = new LinearLayout(this);
                authorLine.setOrientation(LinearLayout.HORIZONTAL);
                authorLine.setGravity(Gravity.CENTER_VERTICAL);
                authorLine.addView(Ui.text(this, "作者：" + (ref.author != null ? ref.author : "匿名"), 12, 0xFF8593B5));
                if (ref.authorVip) {
                    LinearLayout vb = buildVipBadge();
                    LinearLayout.LayoutParams vbp2 = (LinearLayout.LayoutParams) vb.getLayoutParams();
                    vbp2.leftMargin = Ui.dpI(this, 6);
                    vb.setLayoutParams(vbp2);
                    authorLine.addView(vb);
                }
                textCol.addView(authorLine);
                refRow.addView(textCol);
                container.addView(refRow);
            }
        }

        // 点赞
        liked = d.liked;
        LinearLayout actions = new LinearLayout(this);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.setGravity(Gravity.CENTER_VERTICAL);
        actions.setPadding(0, Ui.dpI(this, 16), 0, 0);

        // 点赞按钮
        likeBtn = new LinearLayout(this);
        likeBtn.setOrientation(LinearLayout.HORIZONTAL);
        likeBtn.setGravity(Gravity.CENTER);
        likeBtn.setBackground(Ui.ripple(this,
                Ui.card(this, liked ? 0xFF2E8BFF : 0xFFEEF3FA, 999), 999));
        Ui.pad(likeBtn, this, 10, 5, 10, 5);
        likeBtn.setClickable(true);
        likeBtn.setFocusable(true);
        // The label puts the count before the state word; for example, 5 likes while liked reads
        // "5" plus the liked label. doLike repaints this text, its color, the icon color and the
        // background in the same way.
        likeText = Ui.text(this, d.likes + (liked ? " 已赞" : " 点赞"), 12,
                liked ? 0xFFFFFFFF : 0xFF4C5F8A, liked);
        likeIcon = new IconView(this, 13, liked ? 0xFFFFFFFF : 0xFF4C5F8A, 14);
        LinearLayout.LayoutParams lip = (LinearLayout.LayoutParams) likeIcon.getLayoutParams();
        lip.rightMargin = Ui.dpI(this, 4);
        likeIcon.setLayoutParams(lip);
        likeBtn.addView(likeIcon);
        likeBtn.addView(likeText);
        likeBtn.setOnClickListener(v -> doLike());
        actions.addView(likeBtn);

        container.addView(actions);
    }

    // ==================== 点赞 ====================

    private void doLike() {
        // Logged-out users get a prompt and no request is sent.
        if (!UserStore.isLoggedIn()) { Ui.toast(this, "请先登录"); return; }
        CommunityStore.like(UserStore.token, postId, (err, resp) -> runOnUiThread(() -> {
            if (err != null) { Ui.toast(this, "操作失败：" + err); return; }
            // The new state comes only from the response. A null response resets the button to not
            // liked with a count of 0.
            liked = resp != null && resp.optBoolean("liked");
            // The count is taken from the response, so concurrent likes by others show up, instead
            // of the old count plus or minus one.
            int count = resp != null ? resp.optInt("likes") : 0;
            likeBtn.setBackground(Ui.ripple(this,
                    Ui.card(this, liked ? 0xFF2E8BFF : 0xFFEEF3FA, 999), 999));
            likeText.setText(count + (liked ? " 已赞" : " 点赞"));
            likeText.setTextColor(liked ? 0xFFFFFFFF : 0xFF4C5F8A);
            likeIcon.setColor(liked ? 0xFFFFFFFF : 0xFF4C5F8A);
            likeText.setTypeface(liked ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        }));
    }

    // ==================== 评论区 ====================

    private void buildCommentSection(LinearLayout section, CommunityStore.PostDetail d) {
        section.removeAllViews();
        section.setPadding(0, Ui.dpI(this, 24), 0, 0);
        // The header count comes from cmtTotal, not from the size of d.comments, so it can differ
        // from the number of top-level items shown.
        section.addView(Ui.text(this, "评论（" + d.cmtTotal + "）", 18, 0xFF14203A, true));

        // 评论列表
        commentList = new LinearLayout(this);
        commentList.setOrientation(LinearLayout.VERTICAL);
        commentList.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        section.addView(commentList);

        // Top-level comments start at indent 0. buildCommentItem adds their replies inside them,
        // so only roots are added here.
        if (d.comments != null && !d.comments.isEmpty()) {
            for (CommunityStore.Comment comment : d.comments) {
                commentList.addView(buildCommentItem(comment, 0));
            }
        } else {
            TextView empty = Ui.center(Ui.text(this, "还没有评论，来抢沙发", 14, 0xFF8593B5));
            LinearLayout.LayoutParams ep = new LinearLayout.LayoutParams(-1, -2);
            ep.topMargin = Ui.dpI(this, 20);
            empty.setLayoutParams(ep);
            commentList.addView(empty);
        }

        // 评论输入框
        LinearLayout inputRow = new LinearLayout(this);
        inputRow.setOrientation(LinearLayout.HORIZONTAL);
        inputRow.setGravity(Gravity.CENTER_VERTICAL);
        inputRow.setPadding(0, Ui.dpI(this, 16), 0, 0);

        // Recreated with the section, and submitComment reads this field. Text typed before a
        // rebuild is not carried over.
        commentInput = new EditText(this);
        commentInput.setHint("写下你的评论…（1~1000 字）");
        commentInput.setTextSize(14);
        commentInput.setBackground(Ui.card(this, 0xFFFFFFFF, 12));
        commentInput.setMaxLines(3);
        Ui.pad(commentInput, this, 12, 8, 12, 8);
        commentInput.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        inputRow.addView(commentInput);

        TextView sendBtn = Ui.text(this, "发送", 15, 0xFFFFFFFF, true);
        sendBtn.setBackground(Ui.liquidBtnPrimary(this, 10));
        Ui.attachPressScale(sendBtn);
        Ui.pad(sendBtn, this, 16, 10, 16, 10);
        sendBtn.setClickable(true);
        sendBtn.setFocusable(true);
        sendBtn.setOnClickListener(v -> submitComment());
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-2, -2);
        sp.leftMargin = Ui.dpI(this, 8);
        sendBtn.setLayoutParams(sp);
        inputRow.addView(sendBtn);

        section.addView(inputRow);
    }

    /**
     * Builds one comment row: a letter avatar and a column with the name, optional VIP badge, time
     * and text. Replies are then nested into that column. The avatar only shows the initial; no
     * picture is loaded for comments.
     */
    private LinearLayout buildCommentItem(CommunityStore.Comment c, int indent) {
        LinearLayout item = new LinearLayout(this);
        item.setOrientation(LinearLayout.HORIZONTAL);
        item.setGravity(Gravity.TOP);
        LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(-1, -2);
        ip.topMargin = Ui.dpI(this, 12);
        // The margin scales with depth, so a top-level comment has none. Because replies sit
        // inside their parent's text column, offsets add up on screen.
        ip.leftMargin = Ui.dpI(this, indent * 28);
        item.setLayoutParams(ip);

        // 小头像
        FrameLayout avFrame = new FrameLayout(this);
        avFrame.setBackground(Ui.card(this, 0xFF2E8BFF, 999));
        avFrame.setLayoutParams(new LinearLayout.LayoutParams(Ui.dpI(this, 28), Ui.dpI(this, 28)));
        TextView avLabel = Ui.center(Ui.text(this,
                c.username != null && !c.username.isEmpty() ? c.username.substring(0, 1).toUpperCase() : "?",
                12, 0xFFFFFFFF, true));
        avFrame.addView(avLabel, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
        item.addView(avFrame);

        // 评论内容
        LinearLayout contentCol = new LinearLayout(this);
        contentCol.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams ccp = new LinearLayout.LayoutParams(0, -2, 1);
        ccp.leftMargin = Ui.dpI(this, 8);
        contentCol.setLayoutParams(ccp);

        LinearLayout nameRow = new LinearLayout(this);
        nameRow.setOrientation(LinearLayout.HORIZONTAL);
        nameRow.setGravity(Gravity.CENTER_VERTICAL);
        nameRow.addView(Ui.text(this, c.username != null ? c.username : "匿名", 13, 0xFF14203A, true));
        if (c.isVip) {
            LinearLayout vb = buildVipBadge();
            LinearLayout.LayoutParams vbp = (LinearLayout.LayoutParams) vb.getLayoutParams();
            vbp.leftMargin = Ui.dpI(this, 5);
            vb.setLayoutParams(vbp);
            nameRow.addView(vb);
        }
        nameRow.addView(Ui.text(this, "  " + (c.created != null ? c.created : ""), 11, 0xFF8593B5));
        contentCol.addView(nameRow);

        // The text column takes the remaining width through weight 1 and a 0 width, so long
        // comments wrap beside the avatar instead of pushing it off screen.
        contentCol.addView(Ui.text(this, c.content, 14, 0xFF4C5F8A));
        item.addView(contentCol);

        // 递归渲染回复
        if (c.replies != null) {
            for (CommunityStore.Comment reply : c.replies) {
                // Each reply goes into the text column, below the comment's text; depth adds
                // 28 dp of left margin per level (depth 2 gives 56 dp).
                contentCol.addView(buildCommentItem(reply, indent + 1));
            }
        }
        return item;
    }

    private void submitComment() {
        if (!UserStore.isLoggedIn()) { Ui.toast(this, "请先登录"); return; }
        // Leading and trailing whitespace is removed before the check, so input that is only
        // spaces counts as empty.
        String text = commentInput.getText().toString().trim();
        // The length is counted in Java chars (UTF-16 units). For example, 1000 letters pass and
        // 1001 are rejected locally without a request.
        if (text.isEmpty() || text.length() > 1000) { Ui.toast(this, "评论需 1~1000 个字"); return; }
        // The box is cleared before the request returns. If the request fails, the trimmed text is
        // put back, so the draft survives.
        commentInput.setText("");
        // The fourth argument is always 0 here, so every comment sent from this screen uses the
        // same value.
        CommunityStore.comment(UserStore.token, postId, text, 0, (err, resp) -> runOnUiThread(() -> {
            if (err != null) { Ui.toast(this, "评论失败：" + err); commentInput.setText(text); return; }
            Ui.toast(this, "评论成功");
            // 重新加载页面
            recreate();
        }));
    }

    /**
     * Nothing is reloaded on resume. The page only refreshes through recreate after a comment is
     * posted.
     */
    @Override
    protected void onResume() { super.onResume(); }
}
