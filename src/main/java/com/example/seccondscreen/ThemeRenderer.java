/*
 * Turns a ThemeDoc into a 976x596 ARGB bitmap and PNG bytes, and separately paints fixed charging
 * and notification screens at the same size. renderBitmap stores the document's asset directory in
 * a thread-local for one call, paints the background, then draws each widget in list order, so
 * later widgets cover earlier ones. decodeAsset reads that directory, so images load only inside
 * renderBitmap on the same thread. Text widgets expand placeholders through fillVars and date
 * patterns through javaFormat. drawCharging and drawNotification build their bitmap from their
 * arguments alone and finish through encodePng.
 */
package com.example.seccondscreen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.os.BatteryManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * 把一份 ThemeDoc 渲染成 976x596 的位图 / PNG 字节；
 * 另含充电画面与通知卡片的绘制。
 */
public final class ThemeRenderer {

    /** 当前样式包的资源目录，供 decodeAsset() 对 image/背景 小部件定位文件。 */
    private static final ThreadLocal<String> themeDir = new ThreadLocal<String>();

    private ThemeRenderer() {}

    /** 含背景的渲染。 */
    public static byte[] render(Context ctx, ThemeDoc doc) {
        return render(ctx, doc, false);
    }

    /** noBg=true：跳过背景（纯色/渐变/图片）。 */
    public static byte[] render(Context ctx, ThemeDoc doc, boolean noBg) {
        Bitmap b = renderBitmap(ctx, doc, noBg);
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument 90 has no effect on the output.
        b.compress(Bitmap.CompressFormat.PNG, 90, bo);
        return bo.toByteArray();
    }

    /** 把已渲染的 Bitmap 编码成 PNG 字节。 */
    public static byte[] encodePng(Bitmap b) {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 90, bo);
        return bo.toByteArray();
    }

    /** 含背景的渲染；透明背景请用另一个重载。 */
    public static Bitmap renderBitmap(Context ctx, ThemeDoc doc) {
        return renderBitmap(ctx, doc, false);
    }

    public static Bitmap renderBitmap(Context ctx, ThemeDoc doc, boolean noBg) {
        // The directory must be set before any widget draws, because decodeAsset reads it. The
        // finally clears it even if drawing throws, so a later call on this thread never sees a
        // stale directory.
        themeDir.set(doc.assetsDir);
        try {
        // Widget coordinates are in these fixed pixels. With noBg, any pixel that no widget
        // touches stays fully transparent.
        Bitmap b = Bitmap.createBitmap(976, 596,
                Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        if (!noBg) drawBackground(c, doc.bg);

        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        // One timestamp for the whole pass keeps every clock, date and placeholder in a frame
        // consistent.
        Date now = new Date();

        for (ThemeDoc.Widget w : doc.widgets) {
            // The same Paint goes to every widget, so a text widget must restore any alpha or
            // style it changes.
            drawWidget(ctx, c, p, w, now);
        }
        return b;
        } finally {
            themeDir.remove();
        }
    }

    /**
     * An image background with no file, or one that fails to decode, falls through to the colour
     * branch. There, any type other than "solid" gets the gradient, so colors needs at least one
     * entry. The gradient runs diagonally from the top-left to (585.6, 596) using the first and
     * last colours.
     */
    private static void drawBackground(Canvas c, ThemeDoc.Background bg) {
        if ("image".equals(bg.type) && bg.file != null) {
            Bitmap img = decodeAsset(bg.file);
            if (img != null) {
                // A null source rect stretches the whole image over the canvas without keeping its
                // aspect ratio.
                c.drawBitmap(img, null, new Rect(0, 0, 976, 596),
                        new Paint(Paint.FILTER_BITMAP_FLAG));
                return;
            }
        }
        if ("solid".equals(bg.type)) {
            c.drawColor(bg.colors[0]);
        } else {
            Paint p = new Paint();
            p.setShader(new LinearGradient(0, 0, 976 * 0.6f, 596,
                    bg.colors[0], bg.colors[bg.colors.length - 1], Shader.TileMode.CLAMP));
            c.drawRect(0, 0, 976, 596, p);
        }
    }

    /**
     * Returns null rather than throwing in each of these cases: no active theme directory, a ".."
     * in the name, a path that resolves outside the directory, a non-file, or any error while
     * decoding.
     */
    private static Bitmap decodeAsset(String file) {
        String dir = themeDir.get();
        if (dir == null || file == null || file.contains("..")) return null;
        try {
            File f = new File(dir, file);
            // Canonical paths resolve symlinks and relative parts before the containment check.
            if (!f.getCanonicalPath().startsWith(new File(dir).getCanonicalPath())) return null;
            if (!f.isFile()) return null;
            // mp4 文件取首帧作静态图
            if (file.toLowerCase(Locale.US).endsWith(".mp4")) {
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                try {
                    mmr.setDataSource(f.getAbsolutePath());
                    return mmr.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                } finally {
                    // release frees the retriever even when setDataSource throws; that exception
                    // then reaches the outer catch and yields null.
                    mmr.release();
                }
            }
            return BitmapFactory.decodeFile(f.getAbsolutePath());
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Dispatches on w.type; an unknown type, or an image without a file, draws nothing. An x of 0
     * cannot place a widget at the left edge: it moves x to 636 and centres text on it, while y is
     * used as given.
     */
    private static void drawWidget(Context ctx, Canvas c, Paint p, ThemeDoc.Widget w, Date now) {
        float x = w.x, y = w.y;
        boolean centered = (w.x == 0);           // x=0 means centered on a fixed anchor
        if (centered) x = 636f; // center anchor

        boolean textual = "clock".equals(w.type) || "date".equals(w.type) || "text".equals(w.type);
        float opacity = w.opacity;

        if (textual) {
            String text;
            if ("clock".equals(w.type)) {
                // The default pattern gives for example "14:05". Custom patterns pass through
                // javaFormat first.
                text = new SimpleDateFormat(javaFormat(w.format != null ? w.format : "HH:mm"),
                        Locale.getDefault()).format(now);
            } else if ("date".equals(w.type)) {
                // Locale.CHINA makes EEEE produce Chinese weekday names whatever the device
                // locale.
                text = new SimpleDateFormat(javaFormat(w.format != null ? w.format : "yyyy年M月d日 EEEE"),
                        Locale.CHINA).format(now);
            } else {
                text = fillVars(w.text != null ? w.text : "", ctx, now);
            }

            // 字体：粗体或默认
            try {
                // The typeface is set on every textual widget because the shared Paint keeps
                // whatever the previous widget chose.
                p.setTypeface(w.bold ? Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                        : Typeface.DEFAULT);
            } catch (Throwable ignored) {}

            p.setTextSize(w.size);
            p.setColor(w.color);
            // Opacity is expected in 0..1; 0.5 gives alpha 128, replacing the alpha of w.color set
            // just above.
            p.setAlpha(Math.round(opacity * 255));
            p.setTextAlign(centered ? Paint.Align.CENTER : Paint.Align.LEFT);

            // ascent is negative, so y - ascent moves the baseline down by the ascent and the
            // glyph tops land near y.
            Paint.FontMetrics fm = p.getFontMetrics();
            // y is top of the text block in the layout
            c.drawText(text, x, y - fm.ascent, p);
            // Restores full alpha so the next widget sharing p starts opaque.
            p.setAlpha(255);
        } else if ("rect".equals(w.type)) {
            Paint rp = new Paint(Paint.ANTI_ALIAS_FLAG);
            RectF r = new RectF(x, y, x + w.w, y + w.h);
            // setColor replaces the alpha, so the widget opacity scales each colour's own alpha
            // after it is set.
            if (w.fill != 0) {
                // A fill of 0 skips the fill, so fully transparent black acts as "off". For
                // example, fill alpha 0x80 (128) with opacity 0.5 gives 64.
                rp.setColor(w.fill);
                rp.setAlpha(Math.round(Color.alpha(w.fill) * opacity));
                c.drawRoundRect(r, w.radius, w.radius, rp);
            }
            if (w.border != 0) {
                rp.setColor(w.border);
                rp.setAlpha(Math.round(Color.alpha(w.border) * opacity));
                // The stroke style is set only after the fill is drawn, since rp is reused. A
                // borderW of 0 or less falls back to 2.
                rp.setStyle(Paint.Style.STROKE);
                rp.setStrokeWidth(w.borderW > 0 ? w.borderW : 2f);
                c.drawRoundRect(r, w.radius, w.radius, rp);
            }
        } else if ("circle".equals(w.type)) {
            Paint cp = new Paint(Paint.ANTI_ALIAS_FLAG);
            if (w.fill != 0) {
                cp.setColor(w.fill);
                cp.setAlpha(Math.round(Color.alpha(w.fill) * opacity));
                // The radius is half the shorter side, so a 100x60 box gets a circle of radius 30
                // centred in it.
                c.drawCircle(x + w.w / 2f, y + w.h / 2f, Math.min(w.w, w.h) / 2f, cp);
            }
        } else if ("image".equals(w.type) && w.file != null) {
            Bitmap bmp = decodeAsset(w.file);
            if (bmp != null) {
                // A zero width means the image's own width, and a zero height keeps the aspect
                // ratio. For example, a 200x100 image with w=300 gets dh = 100*300/200 = 150.
                float dw = w.w > 0 ? w.w : bmp.getWidth();
                float dh = w.h > 0 ? w.h : bmp.getHeight() * dw / bmp.getWidth();
                Rect dst = new Rect(Math.round(x), Math.round(y),
                        Math.round(x + dw), Math.round(y + dh));
                if (w.radius > 0) {
                    // For rounded corners the image goes into an offscreen bitmap of the target
                    // size, at least 2x2. A rounded-rect mask is drawn first, then the image with
                    // SRC_IN, so the image survives only where the mask is opaque.
                    Bitmap out = Bitmap.createBitmap(Math.max(2, (int) dw), Math.max(2, (int) dh),
                            Bitmap.Config.ARGB_8888);
                    Canvas oc = new Canvas(out);
                    Paint op = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                    oc.drawRoundRect(new RectF(0, 0, dw, dh), w.radius, w.radius, op);
                    op.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                    oc.drawBitmap(bmp, null, new RectF(0, 0, dw, dh), op);
                    // out already has its final size, so it is drawn unscaled at (x, y) rather
                    // than into dst.
                    c.drawBitmap(out, x, y, null);
                } else {
                    c.drawBitmap(bmp, null, dst, new Paint(Paint.FILTER_BITMAP_FLAG));
                }
            }
        } else if ("battery".equals(w.type)) {
            int pct = batteryPct(ctx);
            String text = "电量 " + pct + "%";
            try {
                p.setTypeface(w.bold ? Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                        : Typeface.DEFAULT);
            } catch (Throwable ignored) {}
            p.setTextSize(w.size);
            p.setColor(w.color);
            p.setAlpha(Math.round(opacity * 255));
            p.setTextAlign(centered ? Paint.Align.CENTER : Paint.Align.LEFT);
            Paint.FontMetrics fm = p.getFontMetrics();
            c.drawText(text, x, y - fm.ascent, p);
            float tw = p.measureText(text);
            // 简易电池图标：外框 + 填充条
            float total = centered ? tw / 2f : tw;
            float bx = x + total + 10f;
            // The icon scales with text size: size 40 gives a 56x32 body starting 3.2 px below y.
            float bw = w.size * 1.4f, bh = w.size * 0.8f, by = y + w.size * 0.08f;
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(3f);
            c.drawRoundRect(new RectF(bx, by, bx + bw, by + bh), 6, 6, p);
            // The terminal nub on the right covers the middle third of the body height.
            c.drawRect(bx + bw, by + bh * 0.34f, bx + bw + 6, by + bh * 0.66f, p);
            p.setStyle(Paint.Style.FILL);
            // The fill is inset 5 px and is (bw - 10) * pct / 100 wide; with bw 56 and 50% that is
            // 23 px.
            c.drawRoundRect(new RectF(bx + 5, by + 5, bx + 5 + (bw - 10) * pct / 100f, by + bh - 5),
                    3, 3, p);
            // Style was reset to FILL just above and alpha is restored here, so later text widgets
            // draw filled and opaque.
            p.setAlpha(255);
        }
    }

    /**
     * Any failure, including a missing service, reports 100.
     */
    private static int batteryPct(Context ctx) {
        try {
            BatteryManager bm = (BatteryManager)
                    ctx.getSystemService(Context.BATTERY_SERVICE);
            return bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        } catch (Throwable t) { return 100; }
    }

    /** Translate custom pattern tokens into java.text.SimpleDateFormat. */
    static String javaFormat(String fmt) {
        // Plain textual replacement in this order, so "YYYY-MM-DD WK" becomes "yyyy-MM-dd EEEE".
        // Tokens it does not name, such as MM or HH, pass through unchanged.
        return fmt.replace("WK", "EEEE").replace("YYYY", "yyyy").replace("DD", "dd");
    }

    /** {{time}} {{time_s}} {{date}} {{date_cn}} {{week}} {{battery}} 变量展开；未知变量被丢弃。 */
    static String fillVars(String s, Context ctx, Date now) {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        // Scans left to right copying literal text. Each placeholder becomes its value, or
        // nothing, and scanning resumes after its closing braces.
        while (i < s.length()) {
            int open = s.indexOf("{{", i);
            if (open < 0) { sb.append(s.substring(i)); break; }
            int close = s.indexOf("}}", open + 2);
            // A "{{" with no later "}}" ends expansion, and the rest, braces included, is copied
            // verbatim.
            if (close < 0) { sb.append(s.substring(i)); break; }
            sb.append(s, i, open);
            // Keys are trimmed and lowercased, so "Hi {{ Time }}!" at 14:05 gives "Hi 14:05!".
            String key = s.substring(open + 2, close).trim().toLowerCase();
            switch (key) {
                case "time": sb.append(new SimpleDateFormat("HH:mm", Locale.US).format(now)); break;
                case "time_s": sb.append(new SimpleDateFormat("HH:mm:ss", Locale.US).format(now)); break;
                case "date": sb.append(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now)); break;
                case "date_cn": sb.append(new SimpleDateFormat("M月d日", Locale.CHINA).format(now)); break;
                case "week": sb.append(new SimpleDateFormat("EEEE", Locale.CHINA).format(now)); break;
                // The battery is queried each time the token appears.
                case "battery": sb.append(batteryPct(ctx)).append('%'); break;
                default: break;
            }
            i = close + 2;
        }
        return sb.toString();
    }

    // ---------- 充电画面 ----------

    /**
     * 充电画面：渐变底色上三层波浪液面升到实际电量高度，
     * 右上角显示电量百分比、充电状态与时间。
     * @param phase 动画相位
     */
    public static byte[] drawCharging(int pct, boolean charging, float phase) {
        // Uses no ThemeDoc or theme directory, only the arguments and the current time.
        final int W = 976, H = 596;
        Bitmap b = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        // Clamping keeps the liquid level inside the canvas: 150 becomes 100 and -5 becomes 0.
        pct = Math.max(0, Math.min(100, pct));

        // 底色：深色渐变
        Paint bg = new Paint();
        bg.setShader(new LinearGradient(0, 0, 0, H,
                0xFF0B0E1A, 0xFF141C36, Shader.TileMode.CLAMP));
        c.drawRect(0, 0, W, H, bg);

        // 三层水面：由远及近渐亮，相位差 + 振幅差 = 立体
        float level = H - (H * pct / 100f);     // 实际电量高度
        // level is the surface y, so 50% gives 596 - 298 = 298. phase 1 shifts the waves by about
        // 3.77 radians, and the three layers add 0, 0.8 and 1.6 on top.
        float base = phase * 6.283f * 0.6f;
        Paint wp = new Paint(Paint.ANTI_ALIAS_FLAG);
        wp.setColor(0xFF1A8F3F);    // 远
        // Layers are drawn far to near, each 0, 8 and 18 px lower, so nearer layers cover the
        // lower part of farther ones.
        c.drawPath(buildWavePath(0, W, level, H, 22, base, H - level), wp);
        wp.setColor(0xFF2DB85C);    // 中
        c.drawPath(buildWavePath(0, W, level + 8, H, 16, base + 0.8f, H - level - 8), wp);
        wp.setColor(charging ? 0xFF5ED88A : 0xFF30C463);    // 近
        // The near layer's amplitude rises from 10 to 18 while charging.
        c.drawPath(buildWavePath(0, W, level + 18, H, charging ? 18 : 10, base + 1.6f,
                H - level - 18), wp);
        // 最近一层顶缘一道泡沫白
        if (pct > 3 && charging) {
            Paint foam = new Paint(Paint.ANTI_ALIAS_FLAG);
            foam.setStyle(Paint.Style.STROKE);
            foam.setStrokeWidth(3);
            foam.setColor(0x55FFFFFF);
            Path fp = new Path();
            // The foam follows the same sine as the near layer (amplitude 18, phase base + 1.6)
            // without clamping, tracing that layer's top edge.
            fp.moveTo(0, level + 18);
            for (float x = 0; x <= W; x += 4)
                fp.lineTo(x, level + 18 + (float) Math.sin(x / W * Math.PI * 4 + base + 1.6f) * 18);
            c.drawPath(fp, foam);
        }

        // 电量数字：大字号，整页最大
        final int digitSize = 80, digitGap = 4;
        String num = String.valueOf(pct);
        Paint dp = new Paint(Paint.ANTI_ALIAS_FLAG);
        dp.setColor(0xFFFFFFFF);
        try { dp.setTypeface(Typeface.DEFAULT_BOLD); } catch (Throwable ignored) {}
        dp.setTextAlign(Paint.Align.RIGHT);
        dp.setTextSize(digitSize);
        // 数字靠屏幕右侧
        c.drawText(num, W - 36, 112, dp);
        Paint pcp = new Paint(Paint.ANTI_ALIAS_FLAG);
        pcp.setColor(0xAAFFFFFF);
        pcp.setTextAlign(Paint.Align.RIGHT);
        pcp.setTextSize(28);
        // The % sign is right-aligned 4 px left of the number. Its baseline of 68, against the
        // number's 112, raises it before the digits.
        c.drawText("%", W - 36 - dp.measureText(num) - digitGap, 68, pcp);

        // 充电状态
        String state = charging ? "正在充电" : (pct >= 100 ? "已充满" : "未充电");
        Paint sp = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Charging takes precedence; only when not charging does 100% show as full.
        sp.setColor(charging ? 0xFF5ED88A : pct >= 100 ? 0xFF30C463 : 0xBBFFFFFF);
        sp.setTextAlign(Paint.Align.RIGHT);
        sp.setTextSize(22);
        c.drawText(state, W - 36, 146, sp);

        // 时钟
        String clock = new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date());
        Paint cp = new Paint(Paint.ANTI_ALIAS_FLAG);
        cp.setColor(0x66FFFFFF);
        cp.setTextSize(18);
        cp.setTextAlign(Paint.Align.RIGHT);
        c.drawText(clock, W - 36, 172, cp);
        return encodePng(b);
    }

    /**
     * Builds a closed shape: up from the bottom-left, along a sine sampled every 4 px with two
     * full periods (4π) across x0..x1, then to the bottom-right and closed. Each sample is clamped
     * to [yTop - amp, bottom], so the surface never dips below the canvas.
     */
    private static android.graphics.Path buildWavePath(float x0, float x1, float yTop,
            float bottom, float amp, float phase, float avail) {
        android.graphics.Path p = new android.graphics.Path();
        p.moveTo(x0, bottom);
        for (float x = x0; x <= x1; x += 4) {
            float y = yTop + (float) Math.sin((x - x0) / (x1 - x0) * Math.PI * 4 + phase) * amp;
            // 波面限制在 [yTop - amp, bottom] 之间
            p.lineTo(x, Math.max(yTop - amp, Math.min(y, bottom)));
        }
        p.lineTo(x1, bottom);
        p.close();
        return p;
    }

    /**
     * 通知卡片：左侧强调条 + 圆角卡背景 +
     * 圆形应用图标 + 标题 / 多行正文 / 时间。
     */
    public static byte[] drawNotification(Bitmap icon, String title, String body,
            String timeText, int accent) {
        final int W = 976, H = 596;
        Bitmap b = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        // 底层：与充电画面同一套渐变底色
        Paint bg = new Paint();
        bg.setShader(new LinearGradient(0, 0, 0, H,
                0xFF0B0E1A, 0xFF141C36, Shader.TileMode.CLAMP));
        c.drawRect(0, 0, W, H, bg);
        // x=295 处一条淡色竖分隔线
        Paint wash = new Paint();
        wash.setColor(0x33FFFFFF);
        c.drawRect(295, 0, 296, H, wash);

        float m = 296f + 40f;   // 卡片左缘：分隔线右侧 40
        float cardH = 260;
        float cardW = 600;
        // (596 - 260) / 2 = 168, so the card spans y 168..428 and x 336..936.
        float top = (H - cardH) / 2f;
        RectF card = new RectF(m, top, m + cardW, top + cardH);

        // 卡片背景：先画深色衬底让字好读，再叠顶部高光
        Paint base = new Paint(Paint.ANTI_ALIAS_FLAG);
        base.setColor(0xE61A1F33);  // 底层色衬底：毛玻璃的"磨砂底"
        c.drawRoundRect(card, 50, 50, base);
        // 顶部一道白色高光渐隐
        Paint gloss = new Paint(Paint.ANTI_ALIAS_FLAG);
        gloss.setShader(new LinearGradient(m, top, m, top + 104,
                0x33FFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP));
        // The gloss fades over the top 104 px and stays transparent below. It is drawn with the
        // card's rounded rect so the corners stay rounded.
        c.drawRoundRect(card, 50, 50, gloss);
        // 描边：毛玻璃的亮边感
        Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setStrokeWidth(2);
        stroke.setColor(0x22FFFFFF);
        c.drawRoundRect(card, 50, 50, stroke);

        // 左侧强调条
        Paint bar = new Paint();
        bar.setColor(accent);
        float bx = m + 32;
        android.graphics.Path barPath = new android.graphics.Path();
        // A 6 px wide rounded strip centred at x 368, inset 40 px from the card's top and bottom.
        barPath.addRoundRect(new RectF(bx - 3, top + 40, bx + 3, top + cardH - 40),
                new float[]{3, 3, 3, 3, 3, 3, 3, 3}, android.graphics.Path.Direction.CW);
        c.drawPath(barPath, bar);

        // 图标圆：应用图标裁成正圆；没有图标就画一个半透明圆 + 首字
        float cx = m + 72, cy = top + 130, r = 48;
        // The icon circle is centred at (408, 298) with radius 48.
        RectF circle = new RectF(cx - r, cy - r, cx + r, cy + r);
        if (icon != null && !icon.isRecycled()) {
            // save/restore limits the circular clip to the icon so later text is not clipped. A
            // recycled bitmap is treated like no icon.
            c.save();
            c.clipPath(buildCirclePath(circle));
            c.drawBitmap(icon, null, circle, new Paint(Paint.ANTI_ALIAS_FLAG
                    | Paint.FILTER_BITMAP_FLAG));
            c.restore();
            // The card's stroke Paint is reused with a brighter colour for the icon ring.
            stroke.setStrokeWidth(2);
            stroke.setColor(0x33FFFFFF);
            c.drawCircle(circle.centerX(), circle.centerY(), circle.width() / 2f, stroke);
        } else {
            Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
            dot.setColor(0x2AFFFFFF);
            c.drawCircle(circle.centerX(), circle.centerY(), circle.width() / 2f, dot);
            if (title != null && !title.isEmpty()) {
                Paint ip = new Paint(Paint.ANTI_ALIAS_FLAG);
                ip.setColor(0x99FFFFFF);
                ip.setTextSize(40);
                try { ip.setTypeface(Typeface.DEFAULT_BOLD); } catch (Throwable ignored) {}
                ip.setTextAlign(Paint.Align.CENTER);
                // A baseline at the centre plus a third of the text size puts the single initial
                // roughly at the circle's vertical middle.
                c.drawText(String.valueOf(title.charAt(0)), circle.centerX(),
                        circle.centerY() + ip.getTextSize() / 3f, ip);
            }
        }

        // 标题 + 正文（正文多行；超宽自动换行，最多两行）
        float tx = m + 148, maxW = cardW - 20 - 148;
        // Text starts at x 484 and may run 432 px, ending 20 px before the card's right edge.
        Paint tp = new Paint(Paint.ANTI_ALIAS_FLAG);
        tp.setColor(0xFFFFFFFF);
        tp.setTextSize(34);
        try { tp.setTypeface(Typeface.DEFAULT_BOLD); } catch (Throwable ignored) {}
        tp.setTextAlign(Paint.Align.LEFT);
        Paint bp = new Paint(Paint.ANTI_ALIAS_FLAG);
        bp.setColor(0xCCFFFFFF);
        bp.setTextSize(26);
        try { bp.setTypeface(Typeface.DEFAULT); } catch (Throwable ignored) {}
        bp.setTextAlign(Paint.Align.LEFT);

        // The title baseline sits 68 px below the card top. Body lines follow in 36 px steps,
        // starting 48 px lower when a title is drawn.
        float y = top + 68;
        if (title != null && !title.isEmpty()) {
            c.drawText(ellipsize(title, tp, maxW), tx, y, tp);
            y += 48;
        }
        if (body != null && !body.isEmpty()) {
            String[] lines = wrapText(body, bp, maxW, 2);
            for (String ln : lines) { c.drawText(ln, tx, y, bp); y += 36; }
        }

        // 时间：右下角
        Paint mp = new Paint(Paint.ANTI_ALIAS_FLAG);
        mp.setColor(0x66FFFFFF);
        mp.setTextSize(20);
        mp.setTextAlign(Paint.Align.RIGHT);
        // A null or empty timeText falls back to the current HH:mm, right-aligned 28 px in from
        // the card's right edge.
        c.drawText(timeText != null && !timeText.isEmpty() ? timeText
                : new java.text.SimpleDateFormat("HH:mm",
                java.util.Locale.getDefault()).format(new java.util.Date()),
                m + cardW - 28, top + cardH - 24, mp);
        return encodePng(b);
    }

    private static android.graphics.Path buildCirclePath(RectF r) {
        android.graphics.Path p = new android.graphics.Path();
        p.addCircle(r.centerX(), r.centerY(), Math.min(r.width(), r.height()) / 2f,
                android.graphics.Path.Direction.CW);
        return p;
    }

    /**
     * Binary search for the longest prefix whose width fits maxW minus the width of the dots. The
     * upper middle (lo + hi + 1) / 2 lets lo = mid make progress when hi = lo + 1. If the dots
     * alone exceed maxW, lo ends at 0 and only "..." is returned.
     */
    private static String ellipsize(String s, Paint p, float maxW) {
        if (p.measureText(s) <= maxW) return s;
        String dots = "...";
        float dw = p.measureText(dots);
        int lo = 0, hi = s.length();
        while (lo < hi) {  // 二分找最长前缀
            int mid = (lo + hi + 1) / 2;
            if (p.measureText(s.substring(0, mid)) <= maxW - dw) lo = mid; else hi = mid - 1;
        }
        return s.substring(0, lo) + dots;
    }

    /**
     * Greedy per-character wrap: within each paragraph a line grows one char at a time while it
     * still measures within maxW. split drops trailing empty strings, so trailing newlines add no
     * lines. Inner blank lines become empty entries and count toward maxLines.
     */
    private static String[] wrapText(String s, Paint p, float maxW, int maxLines) {
        ArrayList<String> lines = new ArrayList<>();
        for (String para : s.split("\n")) {
            if (para.isEmpty()) { lines.add(""); continue; }
            int start = 0;
            while (start < para.length()) {
                int end = start;
                while (end < para.length()
                        && p.measureText(para.substring(start, end + 1)) <= maxW) end++;
                if (end == start) end++;  // 单个字就超宽也得放进去
                lines.add(para.substring(start, Math.min(end, para.length())));
                start = end;
            }
        }
        // Up to maxLines lines are returned as they are; beyond that only the first maxLines are
        // kept.
        if (lines.size() <= maxLines) return lines.toArray(new String[0]);
        String[] kept = new ArrayList<>(lines.subList(0, maxLines))
                .toArray(new String[0]);
        // The last kept line is passed to ellipsize with the dots already on, so it always ends in
        // "..." and is cut back further when line plus dots would not fit maxW.
        String last = ellipsize(lines.get(maxLines - 1) + "...", p, maxW);
        kept[kept.length - 1] = last;
        return kept;
    }

}
