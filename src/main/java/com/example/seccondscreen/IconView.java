/*
 * Draws one of a few glyphs sized to the view. Icons 4 and 5 are mirrored stroked chevrons, 11 is
 * a stroked plus, 13 is a filled shape made of two mirrored cubic curves, and any other number
 * gives a filled five-pointed star. All coordinates are fractions of width and height, and the
 * stroke width scales with the width.
 */
package com.example.seccondscreen;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;
import android.widget.LinearLayout;

/** 代码绘制的小图标：4 返回、5 箭头、11 加号、13 点赞、25 星标。 */
public class IconView extends View {
    private final int icon;
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public IconView(Context c, int icon, int color, float sizeDp) {
        super(c);
        this.icon = icon;
        p.setColor(color);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
        // sizeDp becomes both width and height, so every icon is laid out square.
        int s = Ui.dpI(c, sizeDp);
        setLayoutParams(new LinearLayout.LayoutParams(s, s));
    }

    public void setColor(int color) {
        p.setColor(color);
        invalidate();
    }

    @Override protected void onDraw(Canvas c) {
        float w = getWidth(), h = getHeight();
        // The stroke is a tenth of the width but never under 2 pixels, so a 36-pixel view gets
        // 3.6.
        p.setStrokeWidth(Math.max(2f, w / 10f));
        // The style is reset to stroke on each draw because the filled cases change it on the
        // shared Paint.
        p.setStyle(Paint.Style.STROKE);
        path.reset();
        switch (icon) {
            case 4: path.moveTo(w * .62f, h * .2f); path.lineTo(w * .32f, h * .5f); path.lineTo(w * .62f, h * .8f); break;
            case 5: path.moveTo(w * .38f, h * .2f); path.lineTo(w * .68f, h * .5f); path.lineTo(w * .38f, h * .8f); break;
            case 11: path.moveTo(w * .5f, h * .2f); path.lineTo(w * .5f, h * .8f);
                path.moveTo(w * .2f, h * .5f); path.lineTo(w * .8f, h * .5f); break;
            case 13: p.setStyle(Paint.Style.FILL);
                path.moveTo(w * .5f, h * .85f); path.cubicTo(w * -.1f, h * .4f, w * .3f, h * .0f, w * .5f, h * .3f);
                path.cubicTo(w * .7f, h * .0f, w * 1.1f, h * .4f, w * .5f, h * .85f); break;
            default: p.setStyle(Paint.Style.FILL);
                for (int i = 0; i < 10; i++) {
                    // Ten points alternate between outer radius 0.48w and inner radius 0.2w,
                    // stepping 36 degrees each. Because y is subtracted, i = 0 lands straight up
                    // at (w/2, h/2 - 0.48w).
                    double a = Math.PI / 2 + i * Math.PI / 5;
                    float r = (i % 2 == 0 ? .48f : .2f) * w;
                    float x = w / 2 - (float) Math.cos(a) * r, y = h / 2 - (float) Math.sin(a) * r;
                    if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
                }
                path.close();
        }
        c.drawPath(path, p);
    }
}
