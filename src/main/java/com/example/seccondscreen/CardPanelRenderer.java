/*
 * Renders the rear-screen card carousel as PNG byte arrays by drawing on ARGB_8888 bitmaps. The
 * panel size comes from RearInjector.cachedRearGeometry when a Context is given, or from the DEF_*
 * constants otherwise, and the usable area lies to the right of the punch width P. Card
 * definitions are read from the static BY_SLUG map, which is seeded from CardDefs.ALL and grown by
 * preloadSlugs. That call should come before renderFaces or render, or other slugs fall back to
 * CardDefs.ALL[0]. renderChrome and renderFaces produce the background and the single card faces
 * separately; render composites up to five scaled cards plus indicator dots into one image.
 */
package com.example.seccondscreen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 把卡片渲染成 PNG —— 用 Bitmap+Canvas 画渐变底、图标和文字。
 * renderChrome 出不含卡片的面板底,renderFaces 出每张卡的单独卡面,render 出整张轮播面板。
 */
public final class CardPanelRenderer {

    // 副屏几何取 RearInjector.cachedRearGeometry():[0]=宽,[1]=高,[2]=左侧穿孔占位宽。
    // 没有 Context 时退回 DEF_* 默认值。
    public static final int DEF_REAR_W = 976, DEF_REAR_H = 596, DEF_PUNCH_W = 296;

    /**
     * Each accessor reads the geometry array afresh and takes one element, so the three values
     * come from separate calls.
     */
    public static int rearW(android.content.Context c)   { return RearInjector.cachedRearGeometry(c)[0]; }
    public static int rearH(android.content.Context c)   { return RearInjector.cachedRearGeometry(c)[1]; }
    public static int punchW(android.content.Context c)  { return RearInjector.cachedRearGeometry(c)[2]; }

    // null ctx 时用 DEF_* 默认值。
    private static int rearWidthOrDefault(android.content.Context c)  { return c != null ? rearW(c)  : DEF_REAR_W; }
    private static int rearHeightOrDefault(android.content.Context c) { return c != null ? rearH(c) : DEF_REAR_H; }
    private static int punchWidthOrDefault(android.content.Context c) { return c != null ? punchW(c) : DEF_PUNCH_W; }

    // 单卡本体尺寸(与几何无关):
    public static final int CARD_W = 280, CARD_H = 400;

    /**
     * Seeded from CardDefs.ALL at class load and only ever added to by preloadSlugs, so a slug
     * resolved once stays cached for the life of the process.
     */
    private static final Map<String, CardDefs.Def> BY_SLUG = new HashMap<String, CardDefs.Def>();
    static {
        for (CardDefs.Def x : CardDefs.ALL) BY_SLUG.put(x.slug, x);
    }

    private CardPanelRenderer() {}

    /** 把 slugs 对应卡的 def 解进 BY_SLUG 缓存(预载),供后续 renderFaces / render 直接命中。
     *  缓存里已有的跳过,解不出的不放。 */
    public static void preloadSlugs(Context c, String[] slugs) {
        if (c == null) return;
        for (String s : slugs) {
            // Built-in slugs are already present from the static block, so only unknown slugs
            // reach CardDefs.bySlug.
            if (BY_SLUG.containsKey(s)) continue;
            CardDefs.Def d = CardDefs.bySlug(c, s);
            if (d != null) BY_SLUG.put(s, d);
        }
    }

    /** 面板底 chrome:深底 + 「百变卡片」+ 日期 + 底部提示,不画卡片和指示点。 */
    public static byte[] renderChrome(Context c) {
        // Same geometry lookup as render, so the chrome image and the composited panel have
        // identical dimensions.
        int RW = rearWidthOrDefault(c), RH = rearHeightOrDefault(c), P = punchWidthOrDefault(c);
        Bitmap panel = Bitmap.createBitmap(RW, RH, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(panel);
        drawBackground(cv, RW, RH);
        drawHeader(cv, RW, P);
        drawTip(cv, RW, RH);   // 「左右滑动切换卡片」提示

        // 不裁圆角 —— 底色铺满整个 bitmap。
        return pngBytes(panel, true);
    }

    /** 每张卡正面单独渲(索引 0..N-1 = slugs[i] 的卡面,独立 PNG)。 */
    public static byte[][] renderFaces(String[] slugs) {
        // An empty slugs array yields an empty result; each entry is a separate PNG in the same
        // order as slugs.
        byte[][] faces = new byte[slugs.length][];
        for (int i = 0; i < slugs.length; i++) {
            CardDefs.Def d = BY_SLUG.get(slugs[i]);
            if (d == null) d = CardDefs.ALL[0];   // 缓存 miss 兜底默认卡
            // drawCard returns a new bitmap each time, and pngBytes recycles it after encoding
            // because recycle is true.
            faces[i] = pngBytes(drawCard(d), true);
        }
        return faces;
    }

    public static byte[] render(Context c) {
        String[] slugs = CardPrefs.activeSlugs(c);
        // Integer division picks the middle: 5 slugs gives index 2, and 4 slugs gives index 2, the
        // right-hand of the two central cards.
        return render(c, slugs.length / 2, slugs);  // 不定参→默认居中
    }

    public static byte[] render(Context c, int idx) {
        return render(c, idx, CardPrefs.activeSlugs(c));  // 不定参→取 activeSlugs
    }

    /** 按 slugs 画整张轮播面板,idx 为居中卡的索引(夹在 [0, n-1] 内)。 */
    public static byte[] render(Context c, int idx, String[] slugs) {
        int RW = rearWidthOrDefault(c), RH = rearHeightOrDefault(c), P = punchWidthOrDefault(c);

        // 渲染区为 [P, RW],中心 ecx 在其正中。
        float ecx = P + (RW - P) / 2f, ecy = RH / 2f;

        int n = slugs.length;
        // Clamps out-of-range indexes: with n=3, idx=7 becomes 2 and idx=-1 becomes 0.
        idx = Math.max(0, Math.min(n - 1, idx));

        // 逐张渲单卡 bitmap(resolve def + drawCard)。
        Bitmap[] bmps = new Bitmap[n];
        // Every slug gets a bitmap even though at most five are drawn; all of them are recycled
        // once compositing is done.
        for (int i = 0; i < n; i++) {
            CardDefs.Def d = BY_SLUG.get(slugs[i]);
            if (d == null) d = CardDefs.ALL[0];
            bmps[i] = drawCard(d);
        }

        Bitmap panel = Bitmap.createBitmap(RW, RH, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(panel);
        drawBackground(cv, RW, RH);
        drawHeader(cv, RW, P);

        // 5 卡(中 + 左右各 2),按距离从远到近画,中卡压盖边卡。
        int[] flow = new int[]{ -2, 2, -1, 1, 0 };  // 远→近绘制(中卡最后=盖最上)
        // Later draws cover earlier ones, so the outer pair sits at the bottom, the inner pair
        // covers it, and the centre card lands on top.
        for (int off : flow) {
            int slot = idx + off;
            // Neighbours past either end are skipped, e.g. idx=0 draws only offsets 0, 1 and 2.
            if (slot < 0 || slot >= n) continue;
            drawFlowCard(cv, bmps[slot], off, ecx, ecy);
        }

        drawIndicators(cv, idx, n, ecx, RH);
        drawTip(cv, RW, RH);

        // The panel already holds the drawn pixels, so the per-card bitmaps are no longer needed.
        for (int i = 0; i < n; i++) bmps[i].recycle();

        // 不裁圆角 —— 同 renderChrome,底色铺满整个 bitmap。
        return pngBytes(panel, false);
    }

    private static void drawBackground(Canvas cv, int RW, int RH) {
        Paint bg = new Paint();
        // Vertical gradient over the full height RH; CLAMP keeps the end colours beyond the
        // gradient line.
        bg.setShader(new LinearGradient(0, 0, 0, RH,
                0xFF0A1220, 0xFF020508, Shader.TileMode.CLAMP));
        cv.drawRect(0, 0, RW, RH, bg);
    }

    // 顶部分隔线(y=22)+ 标题与日期(基线 y=58)。
    private static void drawHeader(Canvas cv, int RW, int P) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        // 分隔线从左占位 P 右 8 起,到右边留 16。
        p.setColor(0xFF0A84FF); p.setStrokeWidth(3);
        // With the defaults P=296 and RW=976, the rule runs from x=304 to x=960.
        cv.drawLine(P + 8, 22, RW - 16, 22, p);

        p.setColor(0xFFFFFFFF); p.setTextSize(28); p.setFakeBoldText(true);
        cv.drawText("百变卡片", P + 8, 58, p);

        p.setTextSize(18); p.setFakeBoldText(false); p.setColor(0x77FFFFFF);
        // Locale.CHINA gives a Chinese full weekday name; the date is taken at render time, so the
        // image shows the day it was drawn.
        String date = new SimpleDateFormat("M月d日 EEEE", Locale.CHINA).format(new Date());
        // Right-aligned: x = RW - 16 - text width, so the date ends where the rule ends.
        cv.drawText(date, RW - 16 - p.measureText(date), 58, p);
    }

    // ── 底部提示 ───────────────────────────────────────────────────
    private static void drawTip(Canvas cv, int RW, int RH) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(0x44FFFFFF); p.setTextSize(18);
        String tip = "左右滑动切换卡片";
        // Centred across the whole width RW rather than the P..RW area, with the baseline 14 px
        // above the bottom edge.
        cv.drawText(tip, (RW - p.measureText(tip)) / 2f, RH - 14, p);
    }

    // ── 底部指示点 ─────────────────────────────────────────────────
    // 点半径 r=5、点间 gap=18 → totalW = n*5*2 + (n-1)*18,水平居中于 ecx,距底 40。
    static void drawIndicators(Canvas cv, int idx, int n, float ecx, int RH) {
        float r = 5f;
        float gap = 18f;
        // For n=5: 5*10 + 4*18 = 122, startX = ecx - 56, and dot centres are 28 px apart at
        // ecx-56, -28, 0, +28, +56.
        float totalW = n * r * 2 + (n - 1) * gap;
        float startX = ecx - totalW / 2 + r;
        float cy = RH - 40;
        Paint ap = new Paint(Paint.ANTI_ALIAS_FLAG); ap.setColor(0xFF0A84FF);
        Paint ip = new Paint(Paint.ANTI_ALIAS_FLAG); ip.setColor(0x33FFFFFF);
        for (int i = 0; i < n; i++) {
            cv.drawCircle(startX + i * (r * 2 + gap), cy, r, i == idx ? ap : ip);
        }
    }

    // ── 单张卡画到面板上 ───────────────────────────────────────────
    // off=相对中位的偏移(-2..2);ecx/ecy=渲染区中心。按 |off| 取横向/纵向缩放与透明度,
    // 左右对称:±1 缩放 0.72×0.88、alpha 0.9,±2 缩放 0.34×0.74、alpha 0.6(中卡=1.0)。
    // 先缩放,再平移使卡中心落到目标位置。
    static void drawFlowCard(Canvas cv, Bitmap card, int off,
                                     float ecx, float ecy) {
        float scaleX; float scaleY; float x = ecx; float y = ecy; float alpha;
        // Only the magnitude matters, and any |off| of 2 or more takes the outer-card branch.
        int a = Math.abs(off);
        if (a == 0) { scaleX = 1f; scaleY = 1f; alpha = 1f; }   // 中卡
        else if (a == 1) { scaleX = 0.72f; scaleY = 0.88f; alpha = 0.9f; x += off * 190; }  // 偏 ±1
        else { scaleX = 0.34f; scaleY = 0.74f; alpha = 0.6f; x += off * 272; }   // 偏 ±2

        // For off=1: sw = 280*0.72 = 201.6 and sh = 400*0.88 = 352, centred 190 px right of ecx.
        float sw = CARD_W * scaleX, sh = CARD_H * scaleY;
        // The top-left corner is chosen so that the scaled card's centre lands on (x, y).
        float destL = x - sw / 2, destT = y - sh / 2;

        Matrix m = new Matrix();
        m.setScale(scaleX, scaleY);
        // The translation is applied after scaling, so destL and destT are in panel pixels, not
        // scaled units.
        m.postTranslate(destL, destT);
        Paint bp = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        // Alpha 0.9 maps to 229 and 0.6 to 153 after truncation.
        bp.setAlpha((int) (alpha * 255));
        cv.drawBitmap(card, m, bp);
    }

    // ── 把卡 def 画到一个 CARD_W×CARD_H bitmap ─────────────────────
    private static Bitmap drawCard(CardDefs.Def d) {
        // The caller owns the returned bitmap: renderFaces recycles it through pngBytes, and
        // render recycles it directly.
        Bitmap bmp = Bitmap.createBitmap(CARD_W, CARD_H, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);

        RectF r = new RectF(0, 0, CARD_W, CARD_H);

        // def-owned 渐变底 (color1→color2 对角)
        Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Diagonal gradient from the top-left corner (color1) to the bottom-right corner (color2).
        bg.setShader(new LinearGradient(0, 0, CARD_W, CARD_H,
                d.color1, d.color2, Shader.TileMode.CLAMP));
        // A new ARGB_8888 bitmap starts fully transparent, so the pixels outside the rounded
        // corners stay transparent.
        c.drawRoundRect(r, 28, 28, bg);

        // 头部高光:顶部半透白渐变到上方 55% 处全透,画在圆角形状内
        Paint hl = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The highlight fades out over the top 220 px (55% of 400); CLAMP keeps it fully
        // transparent below that.
        hl.setShader(new LinearGradient(0, 0, 0, CARD_H * 0.55f,
                0x55FFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP));
        c.drawRoundRect(r, 28, 28, hl);

        // 半透白内边框
        Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
        border.setStyle(Paint.Style.STROKE); border.setColor(0x33FFFFFF);
        border.setStrokeWidth(2);
        // The stroke is centred on the bitmap edge, so only the inner 1 px of the 2 px border
        // shows along the straight sides.
        c.drawRoundRect(r, 28, 28, border);

        // canvas 矢量图标,居中于 (140, 192)
        drawCardIcon(c, d.slug, 140, 192);

        // 标题 + 副标题
        Paint t = new Paint(Paint.ANTI_ALIAS_FLAG);
        t.setColor(0xFFFFFFFF); t.setTextSize(34); t.setFakeBoldText(true);
        // Centred horizontally at baseline 340; no wrapping or clipping is applied to the title or
        // subtitle.
        c.drawText(d.title, (CARD_W - t.measureText(d.title)) / 2, 340, t);
        Paint s = new Paint(Paint.ANTI_ALIAS_FLAG);
        s.setColor(0xCCFFFFFF); s.setTextSize(20);
        c.drawText(d.subtitle, (CARD_W - s.measureText(d.subtitle)) / 2, 372, s);
        return bmp;
    }

    // ── 图标(纯 canvas 画,居中于 (cx,cy)) — 每卡一个几何 ───────────
    // 白填充(alpha FF) + 浅色语义面(alpha BB),默认兜底一个白点。
    private static void drawCardIcon(Canvas c, String slug, float cx, float cy) {
        Paint w = new Paint(Paint.ANTI_ALIAS_FLAG); w.setColor(0xFFFFFFFF); w.setStyle(Paint.Style.FILL);
        // 语义浅色填充
        Paint edge = new Paint(Paint.ANTI_ALIAS_FLAG); edge.setColor(0xBBFFFFFF); edge.setStyle(Paint.Style.FILL);
        // 笔画型 icon(clicker)描边白
        Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG); ring.setColor(0xFFFFFFFF); ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(11); ring.setStrokeCap(Paint.Cap.ROUND); ring.setStrokeJoin(Paint.Join.ROUND);
        // The slug selects a drawing; any slug not listed gets the plain white dot.
        switch (slug) {
            case "memory":    // 2×2 卡片阵
                // Two 40x52 tiles with a 10 px gap make a 90x114 grid, so offsets of 45 and 57
                // centre it: x 95..185 and y 135..249 at (140,192).
                float mx0 = cx - 40 - 5, my0 = cy - 52 - 5, mr = 9;
                // 1、4 白描边;2、3 半透语义面
                Paint mStroke = new Paint(Paint.ANTI_ALIAS_FLAG); mStroke.setColor(0xFFFFFFFF); mStroke.setStyle(Paint.Style.STROKE); mStroke.setStrokeWidth(6);
                c.drawRoundRect(new RectF(mx0, my0, mx0 + 40, my0 + 52), mr, mr, mStroke);           // 1 描边
                c.drawRoundRect(new RectF(mx0 + 40 + 10, my0, mx0 + 80 + 10, my0 + 52), mr, mr, edge); // 2 语义
                c.drawRoundRect(new RectF(mx0, my0 + 52 + 10, mx0 + 40, my0 + 104 + 10), mr, mr, edge); // 3
                c.drawRoundRect(new RectF(mx0 + 40 + 10, my0 + 52 + 10, mx0 + 80 + 10, my0 + 104 + 10), mr, mr, mStroke);       // 4 描边
                break;
            case "todo": {    // 描边清单(方框 + 勾)+ 两条文字线
                // A 92x110 box centred on (cx, cy): x 94..186 and y 137..247 for this card.
                float tl = cx - 46, ty = cy - 55, tw = 92, th = 110, tr = 12;
                Paint tStroke = new Paint(Paint.ANTI_ALIAS_FLAG); tStroke.setColor(0xFFFFFFFF); tStroke.setStyle(Paint.Style.STROKE); tStroke.setStrokeWidth(8); tStroke.setStrokeCap(Paint.Cap.ROUND); tStroke.setStrokeJoin(Paint.Join.ROUND);
                c.drawRoundRect(new RectF(tl, ty, tl + tw, ty + th), tr, tr, tStroke);     // 白描边方框
                c.drawLine(cx - 27, cy - 18, cx - 20, cy - 10, tStroke);   // 勾左
                c.drawLine(cx - 20, cy - 10, cx - 8, cy - 26, tStroke); // 勾右
                // drawLine strokes with width 7 even though the paint style is left at its default
                // fill.
                Paint tEdge = new Paint(Paint.ANTI_ALIAS_FLAG); tEdge.setColor(0xBBFFFFFF); tEdge.setStrokeWidth(7); tEdge.setStrokeCap(Paint.Cap.ROUND); // 文字语义线
                c.drawLine(cx - 27, cy + 6, cx + 24, cy + 6, tEdge);
                c.drawLine(cx - 27, cy + 28, cx + 24, cy + 28, tEdge);
                break;
            }
            case "breakout":  // 砖块网格 + 球 + 托盘
                for (int row = 0; row < 2; row++) {
                    for (int col = 0; col < 3; col++) {
                        // The columns step by 32 (26 wide + 6 gap) and the rows by 21 (15 + 6), so
                        // the bricks span cx-45..cx+45 and cy-56..cy-20.
                        float bx = cx - 45 + col * 32, by = cy - 56 + row * 21, bw = 26, bh = 15, br = 4;
                        // A checkerboard that alternates white and translucent bricks.
                        c.drawRoundRect(new RectF(bx, by, bx + bw, by + bh), br, br, ((row + col) % 2 == 0) ? w : edge);
                    }
                }
                c.drawCircle(cx, cy + 22, 7, w);                   // 球
                c.drawRoundRect(new RectF(cx - 29, cy + 40, cx + 29, cy + 51), 5.5f, 5.5f, w);  // 托盘
                break;
            case "g2048":
                // 单个大 "2048" 居中白粗字。
                Paint nt2 = new Paint(Paint.ANTI_ALIAS_FLAG);
                nt2.setColor(0xFFFFFFFF);
                nt2.setTextSize(66);
                nt2.setFakeBoldText(true);
                nt2.setTextAlign(Paint.Align.CENTER);
                // Centre alignment handles x; the baseline sits 23 px below cy so that the glyphs,
                // which rise above the baseline, straddle cy.
                c.drawText("2048", cx, cy + 23, nt2);
                nt2.setTextAlign(Paint.Align.LEFT);
                break;
            case "clicker":   // 描边粗环 + 中心实点
                // The 11 px stroke is centred on radius 47, so the ring covers radii 41.5 to 52.5.
                c.drawCircle(cx, cy, 47, ring);  // 粗环 stroke 11,半径 47
                c.drawCircle(cx, cy, 15, w);      // 中心点
                break;
            default:        c.drawCircle(cx, cy, 30, w); break;
        }
    }

    // ── 导出 PNG bytes,recycle=true 时顺带回收 src ───────
    private static byte[] pngBytes(Bitmap src, boolean recycle) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // PNG is lossless, so Bitmap.compress ignores the quality value 90 for this format.
        src.compress(Bitmap.CompressFormat.PNG, 90, os);
        // Recycling happens only after compress has read the pixels.
        if (recycle) src.recycle();
        return os.toByteArray();
    }
}
