/*
 * Builds a card management page with three parts: a rendered preview of the card panel centred on
 * the card at idx, buttons for navigation and the rear screen, and one row per card to enable it,
 * reorder it or clear its stored data. Every change to the prefs or to idx goes through render.
 * render re-reads the active slugs, clamps idx and rebuilds both the preview and the list. A tap
 * on the preview is scaled from the view's width to CardWebRuntime.W and passed to the runtime as
 * one gesture, from the down point to the up point.
 */
package com.example.seccondscreen;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** 卡片页：启用/排序/重置，面板预览与切换，推到背屏，打开卡片并把预览上的点按传给它，清除卡片数据。 */
public class CardsActivity extends Activity {
    private LinearLayout list;
    private ImageView preview;
    private int idx;
    /**
     * Position of the last ACTION_DOWN on the preview, in view pixels, paired with the ACTION_UP
     * point to form one gesture.
     */
    private float downX, downY;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        ScrollView root = new ScrollView(this);
        root.setBackground(Ui.auroraBg(this));
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        Ui.pad(col, this, 16, 16, 16, 16);
        root.addView(col);
        preview = new ImageView(this);
        preview.setAdjustViewBounds(true);
        preview.setOnTouchListener((v, e) -> {
            if (e.getActionMasked() == MotionEvent.ACTION_DOWN) { downX = e.getX(); downY = e.getY(); }
            if (e.getActionMasked() == MotionEvent.ACTION_UP && v.getWidth() > 0) {
                // Factor from preview pixels to the runtime's width, and y uses the same factor.
                // For example, a W of 480 over a 960-pixel-wide view gives 0.5, so a tap at (300,
                // 200) is sent as (150, 100).
                float s = (float) CardWebRuntime.W / v.getWidth();
                CardWebRuntime.get(this).injectGesture((int) (downX * s), (int) (downY * s), (int) (e.getX() * s), (int) (e.getY() * s));
            }
            // Returning true for the down event is what lets the matching ACTION_UP reach this
            // listener.
            return true;
        });
        col.addView(preview);
        LinearLayout nav = new LinearLayout(this);
        nav.addView(button("‹ 上一张", () -> { idx--; render(); }));
        nav.addView(button("下一张 ›", () -> { idx++; render(); }));
        nav.addView(button("在背屏显示", () -> {
            // Prefs are synced to the rear side before the index and the rendered panel image are
            // sent.
            CardPrefs.syncToRear(this);
            RearInjector.setCardIndex(idx);
            RearInjector.showCardPanel(CardPanelRenderer.render(this, idx, CardPrefs.activeSlugs(this)));
        }));
        nav.addView(button("打开", () -> {
            // idx here is the value render last clamped into the active slugs array.
            String slug = CardPrefs.activeSlugs(this)[idx];
            CardWebRuntime.get(this).open(slug);
            RearInjector.openCardWeb(slug);
        }));
        col.addView(nav);
        LinearLayout rear = new LinearLayout(this);
        rear.addView(button("关闭卡片", () -> {
            CardWebRuntime.get(this).close();
            // The local runtime closes on the UI thread, while closing on the rear side runs on
            // its own thread.
            new Thread(RearInjector::closeCardWeb, "web-close").start();
        }));
        rear.addView(button("从背屏移除", RearInjector::exitCardPanel));
        col.addView(rear);
        // After a reset the external cards are scanned again, so they are listed alongside the
        // defaults.
        col.addView(button("恢复默认", () -> { CardPrefs.reset(this); CardPrefs.scanExternalCards(this); render(); }));
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        col.addView(list);
        setContentView(root);
        Ui.bars(this, root);
        // The runtime is ready for a tap on the rear carousel, and downloaded cards are listed.
        CardWebRuntime.get(this);
        CardPrefs.scanExternalCards(this);
        // Starts on the middle active card: five active slugs give idx 2.
        idx = CardPrefs.activeSlugs(this).length / 2;
        render();
    }

    private TextView button(String label, Runnable action) {
        TextView t = Ui.center(Ui.text(this, label, 14, 0xFFFFFFFF, true));
        t.setBackground(Ui.liquidBtnPrimary(this, 10));
        Ui.pad(t, this, 10, 8, 10, 8);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.setMargins(0, Ui.dpI(this, 6), Ui.dpI(this, 6), 0);
        t.setLayoutParams(lp);
        t.setOnClickListener(v -> action.run());
        return t;
    }

    /** Redraws the panel preview (centre card idx, clamped) and the list of cards in order. */
    private void render() {
        String[] active = CardPrefs.activeSlugs(this);
        // Clamps idx into 0..length-1, so the previous and next buttons can step past either end
        // without going out of range.
        idx = Math.max(0, Math.min(active.length - 1, idx));
        CardPanelRenderer.preloadSlugs(this, active);
        byte[] png = CardPanelRenderer.render(this, idx, active);
        preview.setImageBitmap(BitmapFactory.decodeByteArray(png, 0, png.length));
        list.removeAllViews();
        // The list follows the full card order, disabled cards included, while the preview uses
        // only the active slugs.
        for (String slug : CardPrefs.order(this)) {
            CardDefs.Def d = CardDefs.bySlug(this, slug);
            LinearLayout row = new LinearLayout(this);
            java.io.File cover = CardCoverGen.coverFile(this, slug);
            if (cover.isFile()) {
                ImageView iv = new ImageView(this);
                iv.setImageBitmap(BitmapFactory.decodeFile(cover.getPath()));
                row.addView(iv, new LinearLayout.LayoutParams(Ui.dpI(this, 28), Ui.dpI(this, 40)));
            }
            CheckBox cb = new CheckBox(this);
            cb.setText(d != null ? d.title : slug);
            cb.setChecked(CardPrefs.enabled(this, slug));
            cb.setOnCheckedChangeListener((v, on) -> {
                // A false return means the change was refused to keep at least one card. The
                // render that follows rebuilds the checkbox from the stored state, which undoes
                // the tick.
                if (!CardPrefs.setEnabled(this, slug, on)) Ui.toast(this, "至少保留一张卡片");
                render();
            });
            row.addView(cb, new LinearLayout.LayoutParams(0, -2, 1));
            row.addView(button("↑", () -> { CardPrefs.moveStep(this, slug, -1); render(); }));
            row.addView(button("↓", () -> { CardPrefs.moveStep(this, slug, 1); render(); }));
            // Only cards whose definition names a storage key get a clear-data button.
            if (d != null && d.storageKey != null) {
                row.addView(button("清除数据", () -> {
                    // A false return from clearStorageKey is reported as needing the open card to
                    // be closed first.
                    if (!CardWebRuntime.get(this).clearStorageKey(slug, d.storageKey)) Ui.toast(this, "请先关闭正在打开的卡片");
                }));
            }
            list.addView(row);
        }
    }
}
