/*
 * Builds a row of toggle tiles from the JSON tile set passed in the start intent, or from the
 * default set when none is passed. Each tap hands the tile's action to RearInjector and reads the
 * state array again a moment later. State reads run on a worker thread and repaint the tiles on
 * the UI thread. When the activity sits on the rear display, it turns the layer's activity mode on
 * in onCreate and off in onDestroy, so the two calls pair up.
 */
package com.example.seccondscreen;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 背屏控制中心：每个磁贴显示实时状态，点按即切换（经 RearInjector 交给背屏服务执行）。
 * 磁贴（顺序、文字、强调色）取自背屏服务启动它时交来的 ControlTiles 集合，没有时用默认集合。
 */
public class RearControlCenterActivity extends Activity {
    static final String EXTRA_TILES = "tiles";
    private int accent;
    private TextView[] tiles;
    private int[] actions;
    private String[] labels;
    private boolean onRear;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // This is null when the activity is started without the extra; the default set, encoded
        // with the fallback accent, is parsed instead.
        String set = getIntent().getStringExtra(EXTRA_TILES);
        try {
            org.json.JSONObject o = new org.json.JSONObject(set != null ? set : ControlTiles.encode(0xFF2E8BFF));
            accent = o.getInt("accent");
            org.json.JSONArray ts = o.getJSONArray("tiles");
            tiles = new TextView[ts.length()];
            actions = new int[ts.length()];
            labels = new String[ts.length()];
            for (int i = 0; i < ts.length(); i++) {
                actions[i] = ts.getJSONObject(i).getInt("action");
                labels[i] = ts.getJSONObject(i).getString("label");
            }
        } catch (org.json.JSONException e) {
            // A malformed set, or a tile missing "action" or "label", ends onCreate here, before
            // any view exists.
            throw new IllegalArgumentException(e);
        }
        // On the rear display the layer steps aside while this is open.
        onRear = getDisplay() != null && getDisplay().getDisplayId() == BackScreenService.findBackDisplayId(this);
        if (onRear) RearInjector.setActivityMode(true);
        LinearLayout grid = new LinearLayout(this);
        grid.setGravity(Gravity.CENTER);
        grid.setBackgroundColor(0xFF0B1020);
        for (int i = 0; i < tiles.length; i++) {
            final int action = actions[i];
            TextView t = new TextView(this);
            t.setGravity(Gravity.CENTER);
            t.setTextSize(18);
            t.setTextColor(0xFFFFFFFF);
            t.setOnClickListener(v -> {
                RearInjector.controlCenter(action);
                // State is read again 300 ms after the action is sent rather than at once, and
                // only the tiles are repainted.
                v.postDelayed(this::refresh, 300);
            });
            // A zero width with weight 1 shares the row equally, so four tiles each get a quarter
            // of it after margins.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, 180, 1f);
            lp.setMargins(12, 12, 12, 12);
            grid.addView(t, lp);
            tiles[i] = t;
        }
        setContentView(grid);
        // Paints every tile as off before the first state read lands.
        show(null);
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Uses the same flag as onCreate, so a control center opened on another display never
        // clears activity mode.
        if (onRear) RearInjector.setActivityMode(false);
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
            // The state array is indexed by the tile's action, not its position, so a tile with
            // action 2 reads st[2]; an action past the array's end shows as off.
            boolean on = st != null && actions[i] < st.length && st[actions[i]] != 0;
            tiles[i].setText(labels[i] + "\n" + (on ? "开" : "关"));
            GradientDrawable g = new GradientDrawable();
            g.setCornerRadius(28);
            g.setColor(on ? accent : 0xFF3A4256);
            tiles[i].setBackground(g);
        }
    }
}
