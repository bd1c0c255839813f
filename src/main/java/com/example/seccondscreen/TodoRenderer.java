/*
 * Draws the to-do list as a 976×596 PNG. It paints a gradient background and a faint divider at
 * the right edge of the empty 296 px left strip. A header follows, with title, today's date and a
 * done/total count, laid out from CX = 320 in a 632 px wide panel. Below it each item gets a 72 px
 * row with a priority bar, a check circle, its text cut to fit and an optional due time, while an
 * empty list gets a centred placeholder instead. A footer hint is drawn in both cases, then the
 * bitmap is compressed to PNG bytes.
 */
package com.example.seccondscreen;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 待办清单渲染器:深色渐变底 + 左侧 296px 留空并用极淡细线分隔,
 * 右侧为标题 / 日期 / 完成进度 + 最多 5 行待办,输出 PNG 字节。
 */
public final class TodoRenderer {
    /**
     * Fixed canvas size; every coordinate below is an absolute pixel inside it.
     */
    private static final int W = 976, H = 596;
    private static final int PUNCH = 296, CW = 632;
    private static final int BG_START = 0xFF1A1A2E;
    private static final int BG_END   = 0xFF16213E;
    private static final int TXT_MAIN = 0xFFFFFFFF;
    private static final int TXT_SUB  = 0x99FFFFFF;
    private static final int ACCENT   = 0xFF0A84FF;
    private static final int DONE     = 0x55FFFFFF;
    // 待办区左边界
    private static final int CX = PUNCH + 24;

    private TodoRenderer() {}

    /**
     * The caller must pass a non-null list. Up to 5 items are drawn in list order (the first 4
     * and a "+N 更多" line when there are more), and the done count covers every item.
     */
    public static byte[] render(List<TodoStore.Item> all) {
        Bitmap bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);

        // ─── 1. 整体深色渐变底 ───
        Paint bg = new Paint();
        bg.setShader(new LinearGradient(0, 0, W, H,
                BG_START, BG_END, Shader.TileMode.CLAMP));
        c.drawRect(0, 0, W, H, bg);

        // ─── 2. 左侧留空区右缘的极淡分隔线 ───
        Paint divP = new Paint();
        divP.setColor(0x33FFFFFF);
        c.drawRect(PUNCH - 1, 0, PUNCH, H, divP);

        Paint t = new Paint(Paint.ANTI_ALIAS_FLAG);

        // ─── 3. 头部:竖向 accent 柱 + 主标题 + 副标题(日期) + 数量摘要 ───
        Paint accent = new Paint();
        accent.setColor(ACCENT);
        // An 8 px wide, 84 px tall bar beside the title and date.
        c.drawRect(CX, 56, CX + 8, 140, accent);

        t.setColor(TXT_MAIN);
        t.setTextSize(52);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        c.drawText("待办清单", CX + 28, 118, t);

        t.setColor(TXT_SUB);
        t.setTextSize(26);
        t.setTypeface(Typeface.DEFAULT);
        // The date uses the current time and the Chinese locale, so the weekday is written in
        // Chinese.
        String date = new SimpleDateFormat("M月d日 EEE", Locale.CHINA).format(new Date());
        c.drawText(date, CX + 28, 160, t);

        int total = all.size();
        int done = 0;
        for (TodoStore.Item it : all) if (it.done) done++;
        // Right alignment ends the count at the panel's right edge (952). Alignment is reset to
        // LEFT right after because the same Paint draws later text.
        t.setTextAlign(Paint.Align.RIGHT);
        t.setColor(TXT_SUB);
        c.drawText(done + "/" + total + " 已完成", CX + CW, 118, t);
        t.setTextAlign(Paint.Align.LEFT);

        // 头部下方细分隔
        Paint hair = new Paint();
        hair.setColor(0x22FFFFFF);
        c.drawLine(CX, 192, CX + CW, 192, hair);

        // ─── 4. 列表区 ───
        Paint check = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint tx = new Paint(Paint.ANTI_ALIAS_FLAG);
        tx.setTextSize(34);
        // 优先级色板:0=绿、1=橙、2=红(紧急)
        int[] priColors = { 0xFF10B981, 0xFFF59E0B, 0xFFEF4444 };
        // Due times show hour and minute only, in 24-hour form.
        SimpleDateFormat fmt = new SimpleDateFormat("HH:mm", Locale.US);
        long now = System.currentTimeMillis();

        if (all.isEmpty()) {
            // 288 puts the two placeholder lines roughly in the middle of the area below the
            // header line at 192.
            int CONTENT_CY = 288;
            tx.setColor(TXT_SUB);
            tx.setTextSize(30);
            tx.setTextAlign(Paint.Align.CENTER);
            c.drawText("还没有待办事项", CX + CW / 2f, CONTENT_CY, tx);
            tx.setTextSize(24);
            c.drawText("在 APP 中添加你要做的事", CX + CW / 2f, CONTENT_CY + 44, tx);
            tx.setTextAlign(Paint.Align.LEFT);
        } else {
            int MAX = 5;
            // Past five items the fifth row gives its place to the "+N 更多" line, which would
            // otherwise fall below the 596 px bitmap.
            int shown = all.size() > MAX ? MAX - 1 : all.size();
            // 每行固定 72px,y 为主标题行的参考线
            int y = 244;
            // Rows sit at y = 244, 316, 388, 460 and 532. For example, seven items draw four rows
            // and put "+3 更多" at y = 532, which stays above the footer at 568.
            for (int i = 0; i < shown; i++) {
                TodoStore.Item it = all.get(i);
                int iconX = CX;
                int textX = CX + 50;

                // ── 优先级色条（最左，4px 宽） ──
                Paint priStripP = new Paint();
                priStripP.setColor(priColors[it.priority]);
                // The bar spans from 6 to 2 px left of CX, between the divider and the check icon,
                // and from y - 22 to y + 14.
                c.drawRect(CX - 6, y - 22, CX - 2, y + 14, priStripP);

                // ── 完成勾选图标（对齐主标题行） ──
                RectF icon = new RectF(iconX, y - 22, iconX + 30, y + 8);
                // Done items get a filled accent circle with a white tick of two strokes, others a
                // hollow grey ring. Each branch resets the style of the shared check Paint, since
                // the previous row may have left it in either state.
                if (it.done) {
                    check.setStyle(Paint.Style.FILL);
                    check.setColor(ACCENT);
                    c.drawOval(icon, check);
                    check.setColor(0xFFFFFFFF);
                    check.setStrokeWidth(3f);
                    check.setStrokeCap(Paint.Cap.ROUND);
                    check.setStrokeJoin(Paint.Join.ROUND);
                    check.setStyle(Paint.Style.STROKE);
                    float cx = icon.centerX(), cy = icon.centerY();
                    c.drawLines(new float[]{ cx-8, cy, cx-2, cy+6, cx-2, cy+6, cx+10, cy-6 }, check);
                } else {
                    check.setStyle(Paint.Style.STROKE);
                    check.setColor(0x88FFFFFF);
                    check.setStrokeWidth(2.5f);
                    c.drawOval(icon, check);
                }

                // ── 主标题 ──
                tx.setColor(it.done ? DONE : TXT_MAIN);
                // 952 - 370 = 582 px available for the title.
                float maxW = CX + CW - textX;  // 右侧截止到面板边缘
                String show = it.text;
                tx.setTextSize(34);
                // Drops one character at a time until the text fits or is empty, and the ellipsis
                // then marks the cut. Text that already fits is drawn unchanged.
                while (tx.measureText(show) > maxW && show.length() > 0) {
                    show = show.substring(0, show.length() - 1);
                }
                if (it.text.length() > show.length()) show += "…";
                tx.setTextAlign(Paint.Align.LEFT);
                c.drawText(show, textX, y + 2, tx);
                if (it.done) {
                    Paint strike = new Paint();
                    strike.setColor(DONE);
                    strike.setStrokeWidth(2f);
                    // The strike line spans exactly the drawn width and sits 2 px above the
                    // baseline.
                    float te = textX + tx.measureText(show);
                    c.drawLine(textX, y, te, y, strike);
                }

                // ── 到期时间（未完成且已过期时标红） ──
                if (it.dueAt > 0) {
                    tx.setTextSize(22);
                    tx.setColor(!it.done && it.dueAt < now ? 0xFFEF4444 : TXT_SUB);
                    String due = "⏰ " + fmt.format(new Date(it.dueAt));
                    // The due label starts 44 px right of the title text but is pulled left so it
                    // ends 4 px before the panel edge, never starting left of textX.
                    c.drawText(due, Math.max(textX, Math.min(textX + 44, CX + CW - tx.measureText(due) - 4)),
                            y + 28, tx);
                    // Restores the title size for the next row.
                    tx.setTextSize(34);
                }

                y += 72;
            }

            // Counts the items not drawn; zero when there are five or fewer.
            int more = all.size() - shown;
            if (more > 0) {
                tx.setColor(TXT_SUB);
                tx.setTextSize(26);
                c.drawText("+" + more + " 更多", CX + 50, y + 2, tx);
            }
        }

        // ─── 5. 底部统一提示 ───
        Paint tip = new Paint(Paint.ANTI_ALIAS_FLAG);
        tip.setColor(TXT_SUB);
        tip.setTextSize(20);
        tip.setTextAlign(Paint.Align.CENTER);
        c.drawText("在手机 APP 中管理你的待办清单", CX + CW / 2f, H - 28, tip);
        tip.setTextAlign(Paint.Align.LEFT);

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 90 does not change the output.
        bmp.compress(Bitmap.CompressFormat.PNG, 90, bos);
        return bos.toByteArray();
    }
}
