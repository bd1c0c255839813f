package com.example.seccondscreen;

import android.view.View;

/** 玻璃质感：返回胶囊与悬浮卡的半透明描边背景（最朴素的形式）。 */
public final class LiquidGlass {
    private LiquidGlass() {}

    /** The back pill over the scrolling content. */
    public static void attach(View pill, View scroller) {
        pill.setBackground(Ui.ripple(pill.getContext(), Ui.glass(pill.getContext(), 999), 999));
    }

    /** A floating card with the given corner radius (dp). */
    public static void attachCard(View card, View scroller, float radiusDp) {
        card.setBackground(Ui.glassLiquid(card.getContext(), radiusDp));
    }

    /** Redraws the glass after layout: the given view, or the whole scroller when null. */
    public static void refresh(View v, View scroller, boolean all) {
        (v != null ? v : scroller).invalidate();
    }
}
