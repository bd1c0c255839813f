/*
 * Renders a card's local HTML page in an off-screen WebView and saves a scaled PNG snapshot as its
 * cover. generate skips the work when a cover already exists or the HTML is missing. Otherwise it
 * posts to the main thread, attaches a W×H WebView to the window manager and loads the file. When
 * the page finishes loading, it waits 1.5 s and then captureAndCleanup draws the view, writes the
 * PNG, detaches and destroys the WebView, and runs done.
 */
package com.example.seccondscreen;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 自动生成卡片封面 PNG
 * 用一个 WebView 加载卡片 html 并截图
 */
public final class CardCoverGen {

    private CardCoverGen() {}

    /**
     * Covers go under files/cards/covers/<slug>.png, next to the files/cards/<slug>.html pages
     * that generate reads.
     */
    public static File coverFile(Context c, String slug) {
        return new File(new File(c.getFilesDir(), "cards/covers"), slug + ".png");
    }

    /**
     * 有现成封面则跳过；没则尝试生成（异步，完成后回调 done）
     */
    public static void generate(final Context ctx, final String slug, final Runnable done) {
        final File out = coverFile(ctx, slug);
        // A file of 1024 bytes or less does not count as a cover and is regenerated.
        if (out.isFile() && out.length() > 1024) {
            if (done != null) done.run();
            return;
        }
        File html = new File(ctx.getFilesDir(), "cards/" + slug + ".html");
        if (!html.isFile()) {
            if (done != null) done.run();
            return;
        }

        // WebView 必须在主线程创建/使用
        final Handler main = new Handler(Looper.getMainLooper());
        main.post(new Runnable() { @Override public void run() {
            try {
                final WebView wv = new WebView(ctx.getApplicationContext());
                final WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
                // The window is sized to the HTML's native W×H so the page lays out at that size,
                // and it is neither focusable nor touchable, so it does not take input.
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                    W, H,
                    WindowManager.LayoutParams.TYPE_APPLICATION,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    PixelFormat.TRANSLUCENT);
                lp.gravity = Gravity.CENTER;
                // The WebView is attached to a real window so it loads and lays out, and the
                // finally block in captureAndCleanup removes it.
                wm.addView(wv, lp);
                WebSettings s = wv.getSettings();
                s.setJavaScriptEnabled(true);
                s.setDomStorageEnabled(true);
                s.setDatabaseEnabled(true);
                s.setAllowFileAccess(true);
                s.setAllowContentAccess(true);
                s.setCacheMode(WebSettings.LOAD_DEFAULT);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) s.setSafeBrowsingEnabled(false);

                final long t0 = System.currentTimeMillis();
                wv.setWebViewClient(new WebViewClient() {
                    @Override public void onPageFinished(WebView v, String url) {
                        super.onPageFinished(v, url);
                        // The 1500 ms delay gives the page's scripts time after load before the
                        // snapshot is taken.
                        main.postDelayed(new Runnable() { @Override public void run() {
                            captureAndCleanup(ctx, wv, wm, out, slug, done);
                        }}, 1500);
                    }
                });
                wv.setWebChromeClient(new WebChromeClient());
                wv.loadUrl("file://" + html.getAbsolutePath());
            } catch (Throwable t) {
                Log.w("CardCoverGen", "init fail", t);
                if (done != null) done.run();
            }
        }});
    }

    private static void captureAndCleanup(Context ctx, WebView wv, WindowManager wm,
                                          File out, String slug, Runnable done) {
        try {
            // Measuring and laying out at W×H pins the view to the capture size before drawing.
            wv.measure(W, H);
            wv.layout(0, 0, W, H);
            android.graphics.Bitmap src = android.graphics.Bitmap.createBitmap(W, H, android.graphics.Bitmap.Config.ARGB_8888);
            android.graphics.Canvas c = new android.graphics.Canvas(src);
            wv.draw(c);
            // 缩放到 480×293
            android.graphics.Bitmap small = android.graphics.Bitmap.createScaledBitmap(src, 480, 293, true);
            // Scaling 976×596 to 480×293 divides both sides by about 2.03, so the aspect ratio is
            // kept. The full-size bitmap is freed right after scaling.
            src.recycle();
            out.getParentFile().mkdirs();
            FileOutputStream fos = new FileOutputStream(out);
            small.compress(android.graphics.Bitmap.CompressFormat.PNG, 90, fos);
            fos.close();
            small.recycle();
            Log.d("CardCoverGen", slug + " cover saved " + out.length() + "B");
        } catch (Throwable t) {
            Log.w("CardCoverGen", "capture fail for " + slug, t);
        } finally {
            // Cleanup and the done callback run in finally, so they happen whether the capture
            // succeeded or failed.
            try { wm.removeViewImmediate(wv); } catch (Throwable ignored) {}
            try { wv.removeAllViews(); wv.destroy(); } catch (Throwable ignored) {}
            if (done != null) done.run();
        }
    }

    /** HTML 原始尺寸 */
    public static final int W = 976;
    /**
     * W and H are used for the window size, the layout and the capture bitmap.
     */
    public static final int H = 596;
}
