/*
 * Shows one store theme in detail: a phone mockup preview, download/view/size stats, a
 * download-then-apply button, a description and a comment thread, and horizontal flings step
 * through the neighbouring items passed in the launching intent. Both onCreate and onNewIntent go
 * through initFromIntent, which either builds the simpler local video-theme page from a local_doc
 * extra or parses item/items/index and builds the store page. The store page keeps its views in
 * fields, so switchTo can rewrite them in place without rebuilding the layout. The busy, applied
 * and downloadedDoc fields drive refreshAction and onAction together, and every asynchronous
 * ThemeStore callback moves back through runOnUiThread before it touches a view.
 */
package com.example.seccondscreen;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

/**
 * 主题详情页：手机 mock 预览 + 统计 + 下载/应用 + 评论；可左右滑切换相邻条目，
 * 也可展示本地导入的视频主题。
 */
public class ThemeDetailActivity extends Activity {

    /**
     * ARGB colour constants shared by titles, muted text, hints, the type chip and the progress
     * bar tint, so both page variants match.
     */
    private static final int ACCENT = 0xFF2E8BFF;
    private static final int MUTED = 0xFF4C5F8A;
    private static final int INK = 0xFF14203A;
    private static final int HINT = 0xFF8593B5;

    /**
     * Item currently on screen; switchTo replaces it with items[index], so every callback reads
     * the item that is showing when the callback runs.
     */
    private ThemeStore.Item item;
    private ImageView phone;          // 手机 mock（底板 + 屏幕内容）
    private TextView actionBtn;
    private android.view.View progressBar;   // 下载进度条（按钮正下方）
    /**
     * Non-null once a download finishes or switchTo finds an already imported copy; onAction then
     * takes the apply branch and uses this doc instead of applying by id.
     */
    private ThemeDoc downloadedDoc;          // 下载后的主题文档（用于渲染/应用）
    /**
     * Set after a successful apply and cleared only by switchTo; while true, onAction ignores
     * clicks and refreshAction shows the muted applied style.
     */
    private boolean applied = false;
    /**
     * True while a download or wallpaper apply is running; it blocks re-entry in onAction, and the
     * progress callbacks check it to drop updates that arrive after switchTo has cleared it.
     */
    private boolean busy = false;
    private LinearLayout mStatsRow;
    private TextView mTitleTv;
    private android.view.View mTypeChip;
    private TextView mMetaTv;
    private TextView mDescTv;
    private LinearLayout mCmtList;
    private TextView mCmtTitle;
    private String mCoverUrl;
    /**
     * Base images decoded once from assets and then reused; each render draws on a mutable copy,
     * so the cached originals are never painted on.
     */
    private Bitmap phoneBackBmp;
    private Bitmap phoneFrontBmp;
    /** 当前分类是否 “壁纸” —— 壁纸用前屏底板，其余用后屏底板。 */
    private boolean isWallpaperCategory = false;
    /** 当前主题是否 “卡片” —— true 走 ThemeStore.installCard 启用流程。 */
    private boolean isCardCategory = false;

    private static boolean isCard(ThemeStore.Item item) {
        return "卡片主题".equals(item.category)
                || "card".equalsIgnoreCase(item.category)
                || (item.category != null && item.category.contains("卡片"))
                || (item.typeLabel != null && item.typeLabel.contains("卡片"));
    }

    /** 以 phone_back.png 为底板，把 doc 的渲染结果（doc 为空时用 coverFallback）铺到屏幕区域。 */
    private Bitmap renderPhoneMock(ThemeDoc doc, Bitmap coverFallback) {
        // The back mockup is used for every non-wallpaper store item and for the local video page.
        return renderPhoneMockInternal(doc, coverFallback, false);
    }
    /** 前屏 mock —— 以 phone_front.png 为底板，内容铺在屏幕中央区域。壁纸分类使用。 */
    private Bitmap renderPhoneFrontMock(ThemeDoc doc, Bitmap coverFallback) {
        return renderPhoneMockInternal(doc, coverFallback, true);
    }
    /** 内部统一实现 —— isFront 切换底板与坐标映射；出错时返回 coverFallback。 */
    private Bitmap renderPhoneMockInternal(ThemeDoc doc, Bitmap coverFallback, boolean isFront) {
        // Any failure, from asset loading to rendering, is caught below and turns into
        // coverFallback, so callers only have to check for null.
        try {
            Bitmap result;
            if (isFront) {
                if (phoneFrontBmp == null) {
                    InputStream is = getAssets().open("phone_front.png");
                    phoneFrontBmp = BitmapFactory.decodeStream(is);
                    try { is.close(); } catch (Throwable ignore) {}
                }
                if (phoneFrontBmp == null) return coverFallback;
                // copy(..., true) gives a mutable ARGB_8888 bitmap; Canvas needs a mutable bitmap,
                // and drawing on the cached one would build up content across calls.
                result = phoneFrontBmp.copy(Bitmap.Config.ARGB_8888, true);
            } else {
                if (phoneBackBmp == null) {
                    InputStream is = getAssets().open("phone_back.png");
                    phoneBackBmp = BitmapFactory.decodeStream(is);
                    try { is.close(); } catch (Throwable ignore) {}
                }
                if (phoneBackBmp == null) return coverFallback;
                result = phoneBackBmp.copy(Bitmap.Config.ARGB_8888, true);
            }
            Canvas canvas = new Canvas(result);
            // 屏幕框位置 + 尺寸：后屏按 phone_back 的固定比例坐标；前屏按宽高比例居中。
            final int dstX, dstY, dstW, dstH;
            if (isFront) {
                // The front screen area is centred horizontally and sits 2% from the top. For a
                // 1000x2000 base: fh = 1920, fw = 970, dstX = 15, dstY = 40.
                int frontW = result.getWidth(), frontH = result.getHeight();
                int fh = Math.round(frontH * 0.96f);                 // 高占 96%
                int fw = Math.round(frontW * 0.97f);                  // 宽占 97%
                dstW = fw;
                dstH = fh;
                dstX = (frontW - dstW) / 2;
                // 距顶部 2%
                dstY = Math.round(frontH * 0.02f);
            } else {
                // Corner coordinates given against a 1123x1625 reference are scaled to the real
                // bitmap size; width and height are the scaled right/bottom minus left/top. At
                // exactly 1123x1625 this gives x = 118, y = 143, w = 1013 - 118 = 895, h = 711 -
                // 143 = 568.
                dstX = Math.round(118 * result.getWidth() / 1123f);
                dstY = Math.round(143 * result.getHeight() / 1625f);
                dstW = Math.round(1013 * result.getWidth() / 1123f) - dstX;
                dstH = Math.round(711 * result.getHeight() / 1625f) - dstY;
            }
            Bitmap content = null;
            // A rendered doc takes priority over the cover; when the doc renders to null, only the
            // bare base is returned.
            if (doc != null) content = ThemeRenderer.renderBitmap(ThemeDetailActivity.this, doc);
            else if (coverFallback != null) content = coverFallback;
            if (content != null) {
                // CENTER_CROP：等比放大裁切，避免横纵拉伸。
                float scale = Math.max((float) dstW / content.getWidth(), (float) dstH / content.getHeight());
                int sw = Math.round(content.getWidth() * scale);
                int sh = Math.round(content.getHeight() * scale);
                float sx = dstX + (dstW - sw) / 2f;
                float sy = dstY + (dstH - sh) / 2f;
                Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
                // 只在透明区绘制（DST_OVER）—— 底图已有的像素保留。
                p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
                // A null source rect means the whole content bitmap is scaled into the destination
                // RectF; the canvas is not clipped to the screen rectangle.
                canvas.drawBitmap(content, null, new RectF(sx, sy, sx + sw, sy + sh), p);
            }
            return result;
        } catch (Throwable t) {
            return coverFallback;
        }
    }

    /** 按 busy / applied / 下载状态刷新按钮文案与外观。 */
    private void refreshAction() {
        // The early return leaves the text alone, so callers set "下载中 0%" or "应用中…" before calling
        // this.
        if (busy) {           // 处理中：半透明避免误点
            actionBtn.setAlpha(0.7f);
            actionBtn.setBackground(Ui.card(this, ACCENT, 16));
            return;
        }
        actionBtn.setAlpha(1f);
        if (applied) {
            actionBtn.setText("已应用");
            actionBtn.setTextColor(MUTED);
            actionBtn.setBackground(Ui.card(this, 0xFFFFFFFF, 16));
        } else {
            actionBtn.setTextColor(0xFFFFFFFF);
            actionBtn.setBackground(Ui.liquidBtnPrimary(this, 14));
            // 卡片分类：未下载显示「下载启用」，已下载显示「卡片已启用」。
            if (isCardCategory) {
                // For cards, either a loaded doc or the installed flag counts as enabled; only
                // item.installed switches to the muted white style.
                actionBtn.setText((downloadedDoc != null || item.installed) ? "卡片已启用 ✅" : "下载启用");
                if (item.installed) { actionBtn.setTextColor(MUTED); actionBtn.setBackground(Ui.card(this, 0xFFFFFFFF, 16)); }
                return;
            }
            // 未下载 → 下载；已下载 → 应用
            if (downloadedDoc == null && !item.installed) actionBtn.setText("下载"); else actionBtn.setText("应用");
        }
    }

    /** 按钮点击：未下载则下载，已下载则应用；直接看 {@code applied} 与当前 {@code downloadedDoc/installed}。 */
    private void onAction() {
        // Re-entry guard: a second tap while a download or apply is running, or after applying,
        // does nothing.
        if (busy || applied) return;
        // 没下载过 → 下载。下载期间按钮显示进度；下完把 mock 换成真实预览。
        if (downloadedDoc == null && !item.installed) {
            busy = true;
            progressBar.setVisibility(android.view.View.VISIBLE);
            // Resets any leftover offset so the bar shows directly under the button.
            progressBar.setTranslationY(0);
            // 首次进度回调前先显示 0%
            actionBtn.setText("下载中 0%");
            // Sets busy styling only; the text written above stays because refreshAction returns
            // early while busy.
            refreshAction();
            // The item this download is for; a swipe may have moved on when it finishes.
            final ThemeStore.Item it = item;
            if (isCardCategory) {
                // 卡片分类：走卡片安装流程。
                ThemeStore.installCard(this, item, pct -> runOnUiThread(() -> {
                    // Late progress from the previous item's card install is dropped after a swipe.
                    if (!busy || it != item) return;
                    actionBtn.setText("下载中 " + pct + "%");
                    ((ProgressBar) progressBar).setProgress(pct);
                }), err -> runOnUiThread(() -> {
                    // After a swipe only the downloaded item is marked; the page shows another.
                    if (it != item) { if (err == null) it.installed = true; return; }
                    // The completion handler clears busy and hides the bar before checking err, so
                    // the button becomes usable again after both success and failure.
                    progressBar.setVisibility(android.view.View.GONE);
                    busy = false;
                    if (err != null) { Ui.toast(this, "下载失败：" + err); refreshAction(); return; }
                    item.installed = true;
                    refreshAction();
                    Ui.toast(this, "卡片已启用 ✅");
                }));
                return;
            }
            // Regular install: pct drives the text and bar, then the finishing callback receives
            // either an error or the installed doc.
            ThemeStore.install(this, item, pct -> runOnUiThread(() -> {
                if (!busy || it != item) return;          // 已切到其他条目——忽略残留进度回调
                actionBtn.setText("下载中 " + pct + "%");
                ((ProgressBar) progressBar).setProgress(pct);
            }), (err, doc) -> runOnUiThread(() -> {
                if (it != item) { if (err == null) it.installed = true; return; }
                progressBar.setVisibility(android.view.View.GONE);
                busy = false;
                if (err != null) { Ui.toast(this, "下载失败：" + err); refreshAction(); return; }
                // Keeping the doc lets the next tap apply it straight away and lets the preview
                // below show the real rendering instead of the cover.
                downloadedDoc = doc; item.installed = true;
                refreshAction();            // 下完 → 按钮变「应用」
                Ui.toast(this, "下载完成");
                // The base depends on the category: wallpapers use the front mockup, all others
                // the back one. A null fallback means a render failure keeps the current image.
                Bitmap mock = isWallpaperCategory ? renderPhoneFrontMock(doc, null) : renderPhoneMock(doc, null);
                if (mock != null) phone.setImageBitmap(mock);
            }));
            return;
        }
        // 卡片分类：已启用，只提示，不改状态。
        if (isCardCategory) { Ui.toast(this, "卡片已在 Cover Flow 中 ✅"); return; }
        // 已下载 → 应用
        busy = true; actionBtn.setText("应用中…");
        refreshAction();
        if (isWallpaperCategory) {
            // 壁纸分类：设为系统壁纸（不走 ThemeStore.apply）。
            // 优先读 doc.bg.file 本地图，读不到再从 cover 地址拉取。
            new Thread(() -> {
                Bitmap wp = null;
                // Read once into a local so the thread works with one value even if the field
                // changes while it runs.
                ThemeDoc doc = downloadedDoc;
                File bgFile;
                // The assignment inside the condition runs only when doc, bg and bg.file are all
                // non-null, and the file is decoded only if it exists.
                if (doc != null && doc.bg != null && (doc.bg.file != null) && (bgFile = new File(doc.assetsDir, doc.bg.file)).exists()) {
                    wp = BitmapFactory.decodeFile(bgFile.getAbsolutePath());
                }
                // Falls back to the network cover when there is no local file or it fails to
                // decode; errors from the URL stream are swallowed, leaving wp null.
                if (wp == null) { try (InputStream in = new URL(item.cover).openStream()) { wp = BitmapFactory.decodeStream(in); } catch (Throwable ignore) {} }
                final Bitmap finalWp = wp;
                runOnUiThread(() -> {
                    try {
                        if (finalWp != null) {
                            WallpaperManager wm = (WallpaperManager) getSystemService(Context.WALLPAPER_SERVICE);
                            wm.setBitmap(finalWp);
                            applied = true;
                            Ui.toast(this, "前屏壁纸已设置 ✓");
                        } else Ui.toast(this, "壁纸图片加载失败");
                    } catch (Throwable e) { Ui.toast(this, "设置失败：" + e.getMessage()); }
                    // Runs after success, after a decode failure and after a setBitmap exception
                    // alike, so busy is always cleared; applied is set only on success, so a
                    // failure can be retried.
                    busy = false; refreshAction();
                });
            }).start();
        } else {
            // 主题分类：有 downloadedDoc 走 ThemeStore.apply，否则按 id 设为当前主题并推送。
            if (downloadedDoc != null) ThemeStore.apply(this, downloadedDoc);
            else { ThemeManager.setCurrent(this, "store_" + item.id); RearInjector.pushNow(s -> {}); }
            // This branch is synchronous, so busy is cleared on the same call that set it.
            busy = false; applied = true; refreshAction();
            Ui.toast(this, "已应用主题「" + (downloadedDoc != null ? downloadedDoc.name : item.title) + "」");
        }
    }

    /**
     * Sequence parsed from the "items" extra; index always points at the entry equal to item once
     * initFromIntent has clamped it.
     */
    private List<ThemeStore.Item> items = new ArrayList<>();   // 列表条目序列，用于左右滑切换
    private int commentLoads;
    private int index = 0;

    @Override protected void onCreate(Bundle b) {
        // super.onCreate is called inside initFromIntent, on each of its two branches, before any
        // view is built.
        initFromIntent(b);
    }
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent has to come first, because initFromIntent reads its extras through
        // getIntent().
        setIntent(intent);
        initFromIntent(null);
    }

    // Activity 级 GestureDetector：在 dispatchTouchEvent 里识别左右滑切换。
    private GestureDetector mActivityGd;

    @Override public boolean dispatchTouchEvent(MotionEvent ev) {
        // Swipe detection is active only when there is somewhere to switch to; the detector is
        // created lazily on the first event that qualifies.
        if (items.size() >= 2) {
            if (mActivityGd == null) {
                mActivityGd = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
                    @Override public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                        if (items.size() < 2) return false;
                        float dx = e2.getX() - e1.getX();
                        Log.d("THEME_SWIPE", "ACTIVITY onFling dx=" + dx + " vx=" + vx + " vy=" + vy);
                        // 阈值：80px / 300px/s / 斜率 1.5
                        if (Math.abs(dx) > 80 && Math.abs(vx) > 300 && Math.abs(vx) > Math.abs(vy) * 1.5f) {
                            // A leftward fling (negative dx) moves forward; switchTo ignores
                            // targets outside the list, so flinging past either end does nothing.
                            if (dx < 0) switchTo(index + 1); else switchTo(index - 1);
                            return true;
                        }
                        return false;
                    }
                });
                // Long press is turned off so holding a finger down does not take the detector out
                // of its fling tracking.
                mActivityGd.setIsLongpressEnabled(false);
            }
            // The detector only watches the stream; the event is always passed on below, so
            // buttons and scrolling still receive it.
            mActivityGd.onTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    private void initFromIntent(Bundle b) {
        Intent intent = getIntent();
        // 本地 doc —— 跳过 items 逻辑，直接走本地渲染
        String localDoc = intent.getStringExtra("local_doc");
        Log.d("THEME_SWIPE", "initFromIntent localDoc=" + (localDoc == null ? "null" : "len=" + localDoc.length()));
        // A non-empty local_doc selects the local video page, and the store item extras are never
        // read.
        if (localDoc != null && !localDoc.isEmpty()) {
            super.onCreate(b);
            buildLocalView(localDoc);
            return;
        }
        super.onCreate(b);
        String json = intent.getStringExtra("item");
        item = json != null ? ThemeStore.Item.fromJson(json) : null;
        // The store page cannot be built without an item, so the activity closes.
        if (item == null) { finish(); return; }
        // items 列表 + index 给左右滑切换用
        String itemsJson = getIntent().getStringExtra("items");
        // The index is read here and clamped below once the list size is known.
        index = getIntent().getIntExtra("index", 0);
        Log.d("THEME_SWIPE", "itemsJson=" + (itemsJson == null ? "null" : itemsJson.length()) + " index=" + index);
        // A new intent brings its own list in place of the old one.
        items.clear();
        if (itemsJson != null && !itemsJson.isEmpty()) {
            try {
                JSONArray arr = new JSONArray(itemsJson);
                for (int i = 0; i < arr.length(); i++) {
                    // Entries that do not parse are skipped, which shifts the positions of later
                    // entries relative to the sender's list.
                    ThemeStore.Item m = ThemeStore.Item.fromJson(arr.getString(i));
                    if (m != null) items.add(m);
                }
            } catch (Throwable e) { Log.e("THEME_SWIPE", "parse items failed", e); }
        }
        Log.d("THEME_SWIPE", "items.size()=" + items.size());
        // 单项 fallback：items 为空就放入当前 item
        if (items.isEmpty()) items.add(item);
        if (index < 0) index = 0;
        // Clamp into range: with 3 items, index 5 becomes 2 and -1 becomes 0.
        if (index >= items.size()) index = items.size() - 1;
        // 保证 items[index] 与 this.item 一致
        if (items.get(index).id != this.item.id) this.item = items.get(index);

        // 判定为横向滑动后不再拦截，让事件下传给子 view。
        ScrollView sv = new ScrollView(this) {
            private float sx, sy;
            private boolean decided, horizontal;
            @Override public boolean onInterceptTouchEvent(MotionEvent ev) {
                switch (ev.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        sx = ev.getX(); sy = ev.getY(); decided = false; horizontal = false; break;
                    case MotionEvent.ACTION_MOVE:
                        float dx = ev.getX() - sx, dy = ev.getY() - sy;
                        // The direction is fixed after 20px in either axis. Example: dx = 30, dy =
                        // 10 is horizontal because 30 > 15; dx = 10, dy = 30 stays vertical.
                        if (!decided && (Math.abs(dx) > 20 || Math.abs(dy) > 20)) {
                            decided = true; horizontal = Math.abs(dx) > Math.abs(dy) * 1.5f;
                        }
                        // Refusing to intercept horizontal moves lets them reach the children,
                        // while dispatchTouchEvent sees every event no matter what.
                        if (horizontal) return false;            // 放弃拦截
                        break;
                    case MotionEvent.ACTION_UP: case MotionEvent.ACTION_CANCEL: decided = false; break;
                }
                return super.onInterceptTouchEvent(ev);
            }
        };
        sv.setBackground(Ui.auroraBg(this)); sv.setFillViewport(true);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        Ui.pad(root, this, 20, 0, 20, 24);
        sv.addView(root, new FrameLayout.LayoutParams(-1, -2));

        // 返回（玻璃胶囊按钮）
        TextView back = Ui.text(this, "←  返回", 15, MUTED, true); Ui.pad(back, this, 18, 10, 18, 10);
        LiquidGlass.attach(back, sv);
        // The negative bottom margin pulls the preview up 16dp, so the capsule overlaps it
        // slightly.
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(-2, -2); blp.bottomMargin = -Ui.dpI(this, 16);   // 与封面拉近
        back.setLayoutParams(blp);
        back.setOnClickListener(v -> finish()); root.addView(back);

        // 手机 mock 预览：FIT_CENTER 不裁切
        phone = new ImageView(this); phone.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Fixed 800dp height; the floating card below pulls itself 140dp up over the bottom of
        // this area.
        phone.setLayoutParams(new LinearLayout.LayoutParams(-1, Ui.dpI(this, 800)));
        root.addView(phone);
        // 异步拿封面 bitmap —— 拿到就叠成 mock 显示。
        isWallpaperCategory = !(item.type != null && item.type.contains("video"))
                && ("壁纸".equals(item.category) || (item.typeLabel != null && item.typeLabel.contains("壁纸")));
        // Any of four tests marks a card item. The flag is set here and again by switchTo for
        // each item, and onAction and refreshAction read it.
        isCardCategory = isCard(item);
        Log.d("THEME_SWIPE", "isWallpaperCategory=" + isWallpaperCategory + " category=" + item.category + " type=" + item.type + " typeLabel=" + item.typeLabel);
        // The cover shows in the mockup until a download replaces it with the rendered doc.
        loadCover();

        // 悬浮卡：覆盖在预览底部，含统计、操作按钮和进度条
        LinearLayout floatCard = new LinearLayout(this);
        floatCard.setOrientation(LinearLayout.VERTICAL);
        LiquidGlass.attachCard(floatCard, sv, 20);
        Ui.pad(floatCard, this, 18, 14, 18, 14);
        mStatsRow = new LinearLayout(this); mStatsRow.setGravity(Gravity.CENTER);
        // Three stats separated by fixed gaps; switchTo clears and rebuilds this row in the same
        // order.
        mStatsRow.addView(miniStat("下载", String.valueOf(item.downloads)));
        mStatsRow.addView(gap());
        mStatsRow.addView(miniStat("浏览", String.valueOf(item.views)));
        mStatsRow.addView(gap());
        mStatsRow.addView(miniStat("大小", fmtSize(item.size)));
        floatCard.addView(mStatsRow);
        // The starting label comes from installed only; refreshAction adds the card and applied
        // cases later.
        actionBtn = Ui.text(this, item.installed ? "应用" : "下载", 16, 0xFFFFFFFF, true);
        actionBtn.setGravity(Gravity.CENTER); actionBtn.setBackground(Ui.liquidBtnPrimary(this, 14));
        Ui.attachPressScale(actionBtn);
        LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(-1, Ui.dpI(this, 46)); alp.topMargin = Ui.dpI(this, 12);
        actionBtn.setLayoutParams(alp);
        actionBtn.setOnClickListener(v -> onAction()); floatCard.addView(actionBtn);
        // 水平进度条：按钮正下方，下载期间显示，其余时间 GONE
        ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        // SRC_IN tints the progress drawable with ACCENT and keeps its shape.
        bar.getProgressDrawable().setColorFilter(ACCENT, PorterDuff.Mode.SRC_IN);
        bar.setVisibility(android.view.View.GONE);
        LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(-1, Ui.dpI(this, 5)); plp.topMargin = Ui.dpI(this, 8);
        bar.setLayoutParams(plp);
        progressBar = bar;
        floatCard.addView(bar);
        LinearLayout.LayoutParams flp = new LinearLayout.LayoutParams(-1, -2);
        // The negative top margin lifts the card 140dp so it sits over the bottom of the 800dp
        // preview.
        flp.topMargin = -Ui.dpI(this, 140);   // 上移覆盖到预览底部
        flp.bottomMargin = Ui.dpI(this, 12);
        floatCard.setLayoutParams(flp);
        root.addView(floatCard);

        // 简介区：标题 + 标签 chip；元信息；介绍
        LinearLayout titleRow = new LinearLayout(this); titleRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams trlp = new LinearLayout.LayoutParams(-1, -2); trlp.topMargin = Ui.dpI(this, 20);
        titleRow.setLayoutParams(trlp);
        mTitleTv = Ui.text(this, item.title, 26, INK, true);
        // Weight 1 with zero width lets the title take the remaining width and pushes the chip to
        // the right edge.
        titleRow.addView(mTitleTv, new LinearLayout.LayoutParams(0, -2, 1));
        // 右侧标签 chip（typeLabel），浅蓝底蓝字
        if (item.typeLabel != null && !item.typeLabel.isEmpty()) {
            mTypeChip = Ui.text(this, item.typeLabel, 12, ACCENT);
            mTypeChip.setBackground(Ui.card(this, 0x222E8BFF, 20));
            mTypeChip.setPadding(Ui.dpI(this, 10), Ui.dpI(this, 4), Ui.dpI(this, 10), Ui.dpI(this, 4));
            titleRow.addView(mTypeChip);
        }
        root.addView(titleRow);
        StringBuilder metaB = new StringBuilder();
        // Meta line: author, then " · category" and " · created" only when they are non-empty, so
        // a missing author with a category starts with " · ".
        metaB.append(item.author == null ? "" : item.author);
        if (item.category != null && !item.category.isEmpty()) { metaB.append(" · ").append(item.category); }
        // created is cut to its first 10 characters; a 19-character value keeps 10, a shorter one
        // is shown whole.
        if (item.created != null && !item.created.isEmpty()) { metaB.append(" · ").append(item.created.length() > 10 ? item.created.substring(0, 10) : item.created); }
        mMetaTv = Ui.text(this, metaB.toString(), 13, MUTED);
        mMetaTv.setPadding(0, Ui.dpI(this, 6), 0, 0);
        root.addView(mMetaTv);
        // 主题介绍（description 为空则显示占位文案）
        TextView descTitle = Ui.text(this, "主题介绍", 16, INK, true);
        descTitle.setPadding(0, Ui.dpI(this, 24), 0, Ui.dpI(this, 8));
        root.addView(descTitle);
        mDescTv = Ui.text(this, (item.description != null && !item.description.isEmpty()) ? item.description : "作者没有填写介绍。", 14, MUTED);
        mDescTv.setLineSpacing(Ui.dpI(this, 3), 1f);
        root.addView(mDescTv);

        // 评论区：评论列表（含回复 / 删除）+ 发评论
        View spacer = new View(this); root.addView(spacer, new LinearLayout.LayoutParams(-1, Ui.dpI(this, 16)));
        mCmtTitle = Ui.text(this, "评论 (0)", 16, INK, true);
        root.addView(mCmtTitle);
        mCmtList = new LinearLayout(this); mCmtList.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(-1, -2); clp.topMargin = Ui.dpI(this, 12);
        mCmtList.setLayoutParams(clp);
        root.addView(mCmtList);
        // Starts the asynchronous load; the title reads "评论 (0)" until the callback sets the real
        // count.
        loadComments(mCmtTitle, mCmtList);

        // 发评论输入框
        LinearLayout cmtBox = new LinearLayout(this); cmtBox.setOrientation(LinearLayout.HORIZONTAL); cmtBox.setGravity(Gravity.CENTER_VERTICAL);
        cmtBox.setBackground(Ui.glass(this, 14));
        Ui.pad(cmtBox, this, 12, 8, 8, 8);
        LinearLayout.LayoutParams blp2 = new LinearLayout.LayoutParams(-1, -2); blp2.topMargin = Ui.dpI(this, 10);
        cmtBox.setLayoutParams(blp2);
        EditText input = new EditText(this); input.setHint("说点什么…（1-1000字）"); input.setMaxLines(3);
        input.setTextColor(INK); input.setHintTextColor(HINT);
        input.setBackground(null); input.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        cmtBox.addView(input);
        TextView send = Ui.center(Ui.text(this, "发表", 14, 0xFFFFFFFF, true));
        send.setBackground(Ui.liquidBtnPrimary(this, 999));
        Ui.attachPressScale(send);
        Ui.pad(send, this, 14, 6, 14, 6);
        send.setOnClickListener(v -> {
            // Login is checked before the text is read, so a logged-out user gets a toast and the
            // input is kept.
            if (!UserStore.isLoggedIn()) { Ui.toast(this, "请先登录"); return; }
            String t = input.getText().toString().trim();
            // Whitespace-only input trims to empty and is rejected locally without calling the
            // server.
            if (t.isEmpty()) { Ui.toast(this, "内容不能为空"); return; }
            // On success the input is cleared and the whole list reloaded from the server, not
            // appended locally.
            ThemeStore.commentAdd(this, item.id, t, 0, err -> runOnUiThread(() -> {
                if (err != null) Ui.toast(this, err);
                else { Ui.toast(this, "发表成功"); input.setText(""); loadComments(mCmtTitle, mCmtList); }
            }));
        });
        cmtBox.addView(send);
        root.addView(cmtBox);

        // Ui.bars receives the same root view the activity shows.
        setContentView(sv); Ui.bars(this, sv);
        // 布局完成后刷新一次玻璃效果
        sv.post(() -> LiquidGlass.refresh(null, sv, true));
    }

    /** Fetches item's cover into the mockup; a null bitmap changes nothing, and one that
     *  arrives after a swipe is dropped. */
    private void loadCover() {
        final ThemeStore.Item shown = item;
        ThemeStore.cover(this, item.cover, bm -> runOnUiThread(() -> { if (bm != null && shown == item) { Bitmap m = isWallpaperCategory ? renderPhoneFrontMock(null, bm) : renderPhoneMock(null, bm); if (m != null) phone.setImageBitmap(m); } }));
    }

    /** 左右滑切换相邻条目：重置状态，重算壁纸分类，刷新预览、统计、标题、标签、元信息、介绍与评论。
     * 已导入本机的主题直接渲染本地 mock，否则拉 cover 当底图。 */
    private void switchTo(int targetIdx) {
        Log.d("THEME_SWIPE", "switchTo(" + targetIdx + ") curIdx=" + index + " items.size=" + items.size());
        // A single-item list never switches, matching the check in dispatchTouchEvent.
        if (items.size() < 2) return;
        // Out-of-range and same-index targets are ignored, which is what stops flings at either
        // end of the list.
        if (targetIdx < 0 || targetIdx >= items.size() || targetIdx == index) return;
        index = targetIdx;
        item = items.get(index);
        // Per-item state is reset before the preview is worked out, so a previous item's doc or
        // busy download cannot carry over to this one.
        downloadedDoc = null; applied = false; busy = false;
        // 隐藏上一条可能正在显示的下载进度条
        progressBar.setVisibility(android.view.View.GONE);
        // 重新判定壁纸分类（决定 mock 底板）
        isWallpaperCategory = !(item.type != null && item.type.contains("video"))
                && ("壁纸".equals(item.category) || (item.typeLabel != null && item.typeLabel.contains("壁纸")));
        isCardCategory = isCard(item);
        // 已导入本机的主题：直接渲染本地 mock；否则走 cover 路径
        String storeId = "store_" + item.id;
        ThemeDoc existing = null;
        // Looks for an imported copy under the "store_" + id key; when found it becomes
        // downloadedDoc, so the button action applies it without downloading.
        if (ThemeManager.isImported(this, storeId)) {
            for (ThemeDoc d : ThemeManager.imported(this)) if (d.id.equals(storeId)) { existing = d; break; }
        }
        Log.d("THEME_SWIPE", "switchTo storeId=" + storeId + " existing=" + (existing != null));
        if (existing != null) {
            // Rendered synchronously on the UI thread because the doc is already on hand.
            Bitmap mock = isWallpaperCategory ? renderPhoneFrontMock(existing, null) : renderPhoneMock(existing, null);
            if (mock != null) phone.setImageBitmap(mock);
            downloadedDoc = existing;
        } else {
            // 没下载：拉 cover 当底图（到得晚于下一次滑动的封面丢弃）
            loadCover();
        }
        // 重建统计行
        mStatsRow.removeAllViews();
        mStatsRow.addView(miniStat("下载", String.valueOf(item.downloads)));
        mStatsRow.addView(gap());
        mStatsRow.addView(miniStat("浏览", String.valueOf(item.views)));
        mStatsRow.addView(gap());
        mStatsRow.addView(miniStat("大小", fmtSize(item.size)));
        // The label is set from installed, then refreshAction drops the previous item's busy or
        // applied styling and gives card items their own labels.
        actionBtn.setText(item.installed ? "应用" : "下载");
        refreshAction();
        mTitleTv.setText(item.title);
        // 标签 chip：移除旧的，按新 typeLabel 重建
        if (mTypeChip != null) {
            // The old chip is removed through its parent; the new one goes into the title's
            // parent, the same row, so only one chip is ever there.
            ViewParent parent = mTypeChip.getParent();
            if (parent instanceof ViewGroup) ((ViewGroup) parent).removeView(mTypeChip);
            mTypeChip = null;
        }
        if (item.typeLabel != null && !item.typeLabel.isEmpty()) {
            mTypeChip = Ui.text(this, item.typeLabel, 12, ACCENT);
            mTypeChip.setBackground(Ui.card(this, 0x222E8BFF, 20));
            mTypeChip.setPadding(Ui.dpI(this, 10), Ui.dpI(this, 4), Ui.dpI(this, 10), Ui.dpI(this, 4));
            ((ViewGroup) mTitleTv.getParent()).addView(mTypeChip);
        }
        // Same meta rules as the initial build: optional category and created parts, created cut
        // to 10 characters.
        StringBuilder metaBN = new StringBuilder();
        metaBN.append(item.author == null ? "" : item.author);
        if (item.category != null && !item.category.isEmpty()) { metaBN.append(" · ").append(item.category); }
        if (item.created != null && !item.created.isEmpty()) { metaBN.append(" · ").append(item.created.length() > 10 ? item.created.substring(0, 10) : item.created); }
        mMetaTv.setText(metaBN.toString());
        String desc = (item.description != null && !item.description.isEmpty()) ? item.description : "作者没有填写介绍。";
        mDescTv.setText(desc);
        // 评论重新加载
        mCmtList.removeAllViews();
        mCmtTitle.setText("评论 (0)");
        loadComments(mCmtTitle, mCmtList);
        // Position toast, for example "2/5  title" for index 1 in a five-item list.
        Ui.toast(this, (index + 1) + "/" + items.size() + "  " + item.title);
    }

    private View gap() {
        // Horizontal spacer 10dp wide and 1px tall between the weighted stats.
        View v = new View(this);
        v.setLayoutParams(new LinearLayout.LayoutParams(Ui.dpI(this, 10), 1));
        return v;
    }

    /** 加载评论列表（顶级 + 子回复）；带删除操作。 */
    private void loadComments(TextView title, LinearLayout list) {
        // Clears right away; the callback then adds either an error line, an empty-state line, or
        // the comments.
        list.removeAllViews();
        // Only the latest load fills the list; an earlier one still in flight is dropped.
        final int gen = ++commentLoads;
        ThemeStore.comments(item.id, (err, count, arr) -> runOnUiThread(() -> {
            if (gen != commentLoads) return;
            // The count is written before err is checked, so the title updates even when loading
            // fails.
            title.setText("评论 (" + count + ")");
            if (err != null) { list.addView(Ui.text(this, "加载失败：" + err, 13, MUTED)); return; }
            if (arr == null || arr.isEmpty()) {
                list.addView(Ui.text(this, "还没有评论，来抢沙发吧", 13, HINT));
                return;
            }
            // Replies are added flat, right after their top-level comment; renderComment indents
            // them.
            for (ThemeStore.Comment top : arr) {
                list.addView(renderComment(top, false, title, list));
                if (top.replies != null) {
                    for (ThemeStore.Comment r : top.replies) list.addView(renderComment(r, true, title, list));
                }
            }
        }));
    }

    private View renderComment(ThemeStore.Comment c, boolean isReply, TextView title, LinearLayout list) {
        LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL);
        // Replies get 32dp side padding against 4dp for top-level comments, which is the only
        // visual nesting.
        int pad = Ui.dpI(this, isReply ? 32 : 4);
        row.setPadding(pad, Ui.dpI(this, 10), pad, Ui.dpI(this, 4));
        LinearLayout col = new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL);
        row.addView(col, new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout head = new LinearLayout(this); head.setOrientation(LinearLayout.HORIZONTAL); head.setGravity(Gravity.CENTER_VERTICAL);
        col.addView(head);
        head.addView(Ui.text(this, c.username, 13, INK, true));
        // The "回复 @name" tag appears only on replies that carry a parent username.
        if (isReply && c.parentUsername != null) head.addView(Ui.text(this, " 回复 @" + c.parentUsername, 12, HINT));
        head.addView(Ui.text(this, " · " + c.createdAt, 11, HINT));
        TextView body = Ui.text(this, c.content, 14, INK);
        body.setPadding(0, Ui.dpI(this, 3), 0, 0);
        col.addView(body);
        // 删除按钮（仅本人评论或管理员）
        if (UserStore.userId == c.userId || UserStore.isAdmin) {
            TextView del = Ui.text(this, "删除", 12, 0xFFFF3B30);
            del.setPadding(0, Ui.dpI(this, 2), 0, 0);
            del.setOnClickListener(v -> ThemeStore.commentDelete(this, c.id, err -> runOnUiThread(() -> {
                if (err != null) Ui.toast(this, err);
                else loadComments(title, list);
            })));
            col.addView(del);
        }
        return row;
    }

    private void buildLocalView(String localDoc) {
        ThemeDoc doc = ThemeDoc.fromJson("local", localDoc);
        // An unparseable local doc closes the activity, just as a missing store item does.
        if (doc == null) { finish(); return; }
        final String localDir = getIntent().getStringExtra("local_dir");
        // A non-empty local_dir overrides assetsDir, so rendering and the bg.mp4/bg.gif lookups
        // below use the same folder.
        if (localDir != null && !localDir.isEmpty()) doc.assetsDir = localDir;

        ScrollView sv = new ScrollView(this);
        sv.setBackground(Ui.auroraBg(this)); sv.setFillViewport(true);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        Ui.pad(root, this, 20, 0, 20, 24);
        sv.addView(root, new FrameLayout.LayoutParams(-1, -2));

        // 返回按钮（玻璃胶囊）
        TextView back = Ui.text(this, "←  返回", 15, MUTED, true); Ui.pad(back, this, 18, 10, 18, 10);
        LiquidGlass.attach(back, sv);
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(-2, -2); blp.bottomMargin = -Ui.dpI(this, 16);   // 与封面拉近
        back.setLayoutParams(blp);
        back.setOnClickListener(v -> finish()); root.addView(back);

        // 预览图：FIT_CENTER 完整显示（不裁切）
        ImageView previewImg = new ImageView(this);
        previewImg.setScaleType(ImageView.ScaleType.FIT_CENTER);
        previewImg.setLayoutParams(new LinearLayout.LayoutParams(-1, Ui.dpI(this, 800)));
        root.addView(previewImg);

        // 后台取预览帧：优先 local_cover，其次 bg.mp4 首帧，再次 bg.gif
        final String localCoverPath = getIntent().getStringExtra("local_cover");
        // Decoding and mockup rendering run on the "we-cover" worker thread; only setImageBitmap
        // goes through runOnUiThread.
        new Thread(() -> {
            Bitmap shot = null;
            try {
                if (localCoverPath != null && !localCoverPath.isEmpty()) {
                    shot = BitmapFactory.decodeFile(localCoverPath);
                }
                // The video and GIF lookups run only when the cover path is missing or fails to
                // decode; the GIF is tried only when bg.mp4 is not a file.
                if (shot == null && localDir != null) {
                    File mp4 = new File(localDir, "bg.mp4");
                    if (mp4.isFile()) {
                        MediaMetadataRetriever r = new MediaMetadataRetriever();
                        // A frame near time 0 snapped to a sync frame; release runs in finally
                        // even when setDataSource throws.
                        try { r.setDataSource(mp4.getAbsolutePath()); shot = r.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC); }
                        finally { r.release(); }
                    } else {
                        File gif = new File(localDir, "bg.gif");
                        if (gif.isFile()) shot = BitmapFactory.decodeFile(gif.getAbsolutePath());
                    }
                }
            } catch (Throwable ignore) {}
            final Bitmap finalShot = shot;
            // doc is never null here, so the mockup shows the rendered doc; finalShot is returned
            // only when the base asset or the render throws.
            Bitmap result = renderPhoneMock(doc, finalShot);
            if (result != null) runOnUiThread(() -> previewImg.setImageBitmap(result));
        }, "we-cover").start();

        LinearLayout titleRow = new LinearLayout(this); titleRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams trlp0 = new LinearLayout.LayoutParams(-1, -2); trlp0.topMargin = Ui.dpI(this, 18);
        titleRow.setLayoutParams(trlp0);
        TextView title = Ui.text(this, doc.name, 26, INK, true);
        titleRow.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        TextView badge = Ui.text(this, "WE 壁纸", 12, ACCENT);
        badge.setBackground(Ui.card(this, 0x222E8BFF, 20));
        badge.setPadding(Ui.dpI(this, 10), Ui.dpI(this, 4), Ui.dpI(this, 10), Ui.dpI(this, 4));
        titleRow.addView(badge);
        root.addView(titleRow);

        TextView meta = Ui.text(this, (doc.author != null && !doc.author.isEmpty() ? doc.author + " · " : "") + "视频壁纸 · 背屏循环播放", 13, MUTED);
        meta.setPadding(0, Ui.dpI(this, 6), 0, 0);
        root.addView(meta);

        TextView introTitle = Ui.text(this, "主题介绍", 16, INK, true);
        introTitle.setPadding(0, Ui.dpI(this, 24), 0, Ui.dpI(this, 8));
        root.addView(introTitle);
        TextView intro = Ui.text(this, "从 Wallpaper Engine 壁纸包导入的视频主题。应用后背屏将全幅循环播放壁纸视频，时间 / 日期 / 电量组件悬浮显示在视频上方。", 14, MUTED);
        intro.setLineSpacing(Ui.dpI(this, 3), 1f);
        root.addView(intro);

        TextView apply = Ui.text(this, "应用", 17, 0xFFFFFFFF, true);
        apply.setGravity(Gravity.CENTER); apply.setBackground(Ui.liquidBtnPrimary(this, 16));
        Ui.attachPressScale(apply);
        LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(-1, Ui.dpI(this, 54)); alp.topMargin = Ui.dpI(this, 28);
        apply.setLayoutParams(alp);
        // A one-element array lets the click lambda change the flag; it starts true when this doc
        // is already the current theme.
        boolean[] isApplied = { ThemeManager.currentId(this).equals(doc.id) };
        if (isApplied[0]) { apply.setText("已应用"); apply.setTextColor(MUTED); apply.setBackground(Ui.card(this, 0xFFFFFFFF, 16)); }
        apply.setOnClickListener(v -> {
            // After applying, or when the doc was already current, later taps do nothing.
            if (isApplied[0]) return;
            apply.setText("应用中…");
            // The doc is applied by its id through setCurrent and pushNow.
            ThemeManager.setCurrent(this, doc.id);
            RearInjector.pushNow(s -> {});
            isApplied[0] = true; apply.setText("已应用"); apply.setTextColor(MUTED); apply.setBackground(Ui.card(this, 0xFFFFFFFF, 16));
            Ui.toast(this, "已应用主题「" + doc.name + "」");
        });
        root.addView(apply);
        TextView hint = Ui.text(this, "视频已保存在应用私有目录，应用后无需 Wallpaper Engine", 12, HINT);
        hint.setGravity(Gravity.CENTER); hint.setPadding(0, Ui.dpI(this, 12), 0, 0);
        root.addView(hint);

        setContentView(sv); Ui.bars(this, sv);
        // 布局完成后刷新一次玻璃效果
        sv.post(() -> LiquidGlass.refresh(null, sv, true));
    }

    private String fmtSize(long b) {
        // At least 1 MiB prints one decimal place, for example 1572864 is "1.5 MB"; smaller sizes
        // use integer division, so 1500 is "1 KB" and 500 is "0 KB".
        if (b >= 1024 * 1024) return String.format(Locale.US, "%.1f MB", b / 1024f / 1024f);
        return (b / 1024) + " KB";
    }
    private View stat(String k, String v) {
        // Tile with a glass background and larger text, separate from the compact miniStat used in
        // the floating card.
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setGravity(Gravity.CENTER);
        box.setBackground(Ui.glass(this, 14)); Ui.pad(box, this, 16, 12, 16, 12);
        TextView vt = Ui.text(this, v, 18, INK, true); vt.setGravity(Gravity.CENTER); box.addView(vt);
        TextView kt = Ui.text(this, k, 12, HINT); kt.setGravity(Gravity.CENTER);
        kt.setPadding(0, Ui.dpI(this, 2), 0, 0); box.addView(kt); return box;
    }
    /** 悬浮卡里的迷你统计（居中的 数值 + 小灰字标签）。 */
    private View miniStat(String k, String v) {
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setGravity(Gravity.CENTER);
        TextView vt = Ui.text(this, v, 16, INK, true); vt.setGravity(Gravity.CENTER); box.addView(vt);
        TextView kt = Ui.text(this, k, 11, HINT); kt.setGravity(Gravity.CENTER);
        // Zero width with weight 1 makes the three stats share the row equally around the fixed
        // 10dp gaps.
        kt.setPadding(0, Ui.dpI(this, 2), 0, 0); box.addView(kt); box.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        return box;
    }
}
