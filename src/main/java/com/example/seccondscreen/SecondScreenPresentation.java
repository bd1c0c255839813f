/*
 * Fills a secondary display with a fixed-width black panel on the left and, on the right, a clock,
 * a date line, a divider and a message line, all built in code. A self-reposting Runnable on
 * timeView refreshes the time and date every second from onCreate until onStop removes it.
 * updateMessage swaps the message text and does nothing before onCreate has built the views.
 */
package com.example.seccondscreen;

import android.app.Presentation;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 副屏 Presentation —— 横屏布局：
 *
 * ┌──────────────┬───────────────────────┐
 * │ 黑色         │   ┌───────────┐        │
 * │ 占位面板     │   │ 12:34:56  │        │
 * │              │   └───────────┘        │
 * │              │   日期 星期            │
 * │              │   ─ 分隔线 ─           │
 * │              │   消息内容（金色）     │
 * └──────────────┴───────────────────────┘
 */
public class SecondScreenPresentation extends Presentation {

    /**
     * Null until onCreate builds it, which is why updateMessage and the clock runnable check for
     * null.
     */
    private TextView timeView;
    private TextView dateView;
    private TextView messageView;

    /**
     * SimpleDateFormat is not thread-safe; both formats are used only in onCreate and in the clock
     * runnable, which runs on the UI thread.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
    /**
     * Locale.CHINA keeps the weekday name in Chinese whatever the device locale, to match the
     * literal 月 and 日 in the pattern.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("MM月dd日 EEEE", Locale.CHINA);
    private Runnable timeUpdater;

    public SecondScreenPresentation(Context context, Display display) {
        super(context, display);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        float density = getContext().getResources().getDisplayMetrics().density;
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Plain assignment replaces any flags the window already had instead of adding to them;
        // NOT_FOCUSABLE keeps key input away from this window.
        lp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        // 允许内容延伸到刘海区域
        lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        getWindow().setAttributes(lp);

        // ======== 主布局：左右分栏（左=占位面板，右=内容） ========
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.HORIZONTAL);
        root.setBackgroundColor(Color.parseColor("#0D0D14"));
        root.setGravity(Gravity.CENTER_VERTICAL);

        // ======== 左边：黑色占位面板 ========
        LinearLayout debugPanel = new LinearLayout(getContext());
        debugPanel.setBackgroundColor(Color.parseColor("#000000"));
        // The panel width is 296 raw pixels, not scaled by density, while its height follows the
        // parent.
        debugPanel.setLayoutParams(new LinearLayout.LayoutParams(
                296, LinearLayout.LayoutParams.MATCH_PARENT));
        root.addView(debugPanel);

        // ======== 右边：内容区域 ========
        LinearLayout contentArea = new LinearLayout(getContext());
        contentArea.setOrientation(LinearLayout.VERTICAL);
        contentArea.setBackgroundColor(Color.parseColor("#0D0D14"));
        contentArea.setGravity(Gravity.CENTER);
        // Added after the fixed panel, so MATCH_PARENT here takes the width that is left in the
        // horizontal row.
        contentArea.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        root.addView(contentArea);

        // ---- 第一行：大时钟 ----
        timeView = new TextView(getContext());
        timeView.setTextColor(Color.parseColor("#00E5FF"));
        // setTextSize(float) is in sp and the value is also multiplied by density: at density 3.0
        // this asks for 96 sp.
        timeView.setTextSize(32f * density);
        timeView.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        timeView.setGravity(Gravity.CENTER);
        contentArea.addView(timeView);

        // ---- 第二行：日期 ----
        dateView = new TextView(getContext());
        // The clock's tick keeps the date current past midnight.
        dateView.setText(dateFormat.format(new Date()));
        dateView.setTextColor(Color.parseColor("#888888"));
        dateView.setTextSize(4.5f * density);
        dateView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams dateLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Converted to pixels with an int cast that drops fractions; for example, 4 at density
        // 2.625 gives 10 px.
        dateLp.topMargin = (int) (4 * density);
        contentArea.addView(dateView, dateLp);

        // 分隔线
        View divider = new View(getContext());
        divider.setBackgroundColor(Color.parseColor("#222233"));
        LinearLayout.LayoutParams divLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 2);
        divLp.topMargin = divLp.bottomMargin = (int) (12 * density);
        contentArea.addView(divider, divLp);

        // ---- 第三行：消息内容 ----
        messageView = new TextView(getContext());
        messageView.setText("等待主屏发送消息...");
        messageView.setTextColor(Color.parseColor("#FFD54F"));
        messageView.setTextSize(5f * density);
        messageView.setGravity(Gravity.CENTER);
        messageView.setPadding((int)(16*density), (int)(8*density), (int)(16*density), (int)(8*density));
        contentArea.addView(messageView);

        setContentView(root);
        // The first tick runs right away, so the clock text is set before the window is first
        // drawn.
        startClock();
    }

    /**
     * Must be called on the UI thread; later calls overwrite earlier text.
     */
    public void updateMessage(String text) {
        if (messageView != null) messageView.setText(text);
    }

    private void startClock() {
        timeUpdater = new Runnable() {
            @Override
            public void run() {
                if (timeView != null) {
                    timeView.setText(timeFormat.format(new Date()));
                    dateView.setText(dateFormat.format(new Date()));
                }
                // Reposts itself through the view's handler one second after each run; the chain
                // ends only when onStop removes the pending post.
                if (timeView != null) timeView.postDelayed(this, 1000);
            }
        };
        timeUpdater.run();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Nothing in this class restarts the clock after this, since startClock is called only
        // from onCreate.
        if (timeView != null && timeUpdater != null) timeView.removeCallbacks(timeUpdater);
    }
}
