package com.example.seccondscreen;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/** 背屏控制中心：每个磁贴显示实时状态，点按即切换（经 RearInjector 交给背屏服务执行）。 */
public class RearControlCenterActivity extends Activity {
    private static final int ACCENT = 0xFF2E8BFF;
    private final TextView[] tiles = new TextView[ControlTiles.LABELS.length];

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout grid = new LinearLayout(this);
        grid.setGravity(Gravity.CENTER);
        grid.setBackgroundColor(0xFF0B1020);
        for (int i = 0; i < tiles.length; i++) {
            final int action = i;
            TextView t = new TextView(this);
            t.setGravity(Gravity.CENTER);
            t.setTextSize(18);
            t.setTextColor(0xFFFFFFFF);
            t.setOnClickListener(v -> {
                RearInjector.controlCenter(action);
                v.postDelayed(this::refresh, 300);
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, 180, 1f);
            lp.setMargins(12, 12, 12, 12);
            grid.addView(t, lp);
            tiles[i] = t;
        }
        setContentView(grid);
        show(null);
    }

    @Override protected void onResume() {
        super.onResume();
        refresh();
    }

    private void refresh() {
        new Thread(() -> {
            int[] st = RearInjector.controlState();
            runOnUiThread(() -> show(st));
        }, "rear-ctrl-state").start();
    }

    /** Paints each tile on (accent) or off (grey); without a state they show as off. */
    private void show(int[] st) {
        for (int i = 0; i < tiles.length; i++) {
            boolean on = st != null && i < st.length && st[i] != 0;
            tiles[i].setText(ControlTiles.LABELS[i] + "\n" + (on ? "开" : "关"));
            GradientDrawable g = new GradientDrawable();
            g.setCornerRadius(28);
            g.setColor(on ? ACCENT : 0xFF3A4256);
            tiles[i].setBackground(g);
        }
    }
}
