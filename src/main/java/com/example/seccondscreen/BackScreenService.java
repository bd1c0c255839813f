/*
 * Shows a presentation on the first non-default display that is larger than 100×100 pixels, and
 * keeps a partial wake lock while it is up. onStartCommand routes each intent action: hide, update
 * the text, capture a PNG, or launch the launcher or control-center activity on that display. Any
 * other action, or a null intent, shows the presentation. The presentation and wakeLock fields are
 * shared state between showing and dismissing, and the "rear"/"on" preference mirrors whether the
 * presentation is up. findBackDisplayId applies the same display test without a service instance.
 */
package com.example.seccondscreen;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.display.DisplayManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.view.Display;
import android.view.View;

/**
 * 背屏服务：在副屏显示 SecondScreenPresentation。
 */
public class BackScreenService extends Service {

    private static final String TAG = "BackScreenService";
    /**
     * These strings are compared in onStartCommand; ACTION_SHOW is never matched directly and
     * reaches the show branch through the final else.
     */
    public static final String ACTION_SHOW = "action_show";
    public static final String ACTION_HIDE = "action_hide";
    public static final String ACTION_UPDATE = "action_update";
    public static final String ACTION_CAPTURE = "action_capture";
    public static final String ACTION_LAUNCHER = "action_launcher";
    public static final String ACTION_CONTROL = "action_control";
    public static final String EXTRA_MESSAGE = "extra_message";

    /**
     * Null means nothing is shown; showOnBackScreen uses this as its guard, and dismiss resets it.
     */
    private SecondScreenPresentation presentation;
    private PowerManager.WakeLock wakeLock;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
        // Creation shows at once, so a first start with ACTION_HIDE creates the presentation and
        // then dismisses it in onStartCommand.
        showOnBackScreen();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            Log.d(TAG, "onStartCommand action=" + action);
            if (ACTION_HIDE.equals(action)) {
                dismiss();
                stopSelf();
            } else if (ACTION_UPDATE.equals(action) && intent.hasExtra(EXTRA_MESSAGE)) {
                if (presentation != null) {
                    presentation.updateMessage(intent.getStringExtra(EXTRA_MESSAGE));
                }
            } else if (ACTION_CAPTURE.equals(action)) {
                // 截取背屏当前画面，返回文件路径（调试/外部用）
                String path = captureRear();
                Log.i(TAG, "captureRear -> " + path);
            } else if (ACTION_LAUNCHER.equals(action)) {
                // 在背屏打开应用启动器
                openLauncher();
            } else if (ACTION_CONTROL.equals(action)) {
                // 打开背屏控制中心
                openControl();
            } else {
                // ACTION_SHOW 或 null action：确保 Presentation 显示
                showOnBackScreen();
            }
        } else {
            showOnBackScreen();
        }
        // Not sticky: after the process is killed, the service stays down until another intent
        // starts it.
        return START_NOT_STICKY;
    }

    private void showOnBackScreen() {
        // Repeated starts with show or unknown actions return here and do not stack a second
        // presentation.
        if (presentation != null) return;

        DisplayManager dm = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
        Display[] displays = dm.getDisplays();
        Display targetDisplay = null;

        for (Display d : displays) {
            Log.d(TAG, "Found display: id=" + d.getDisplayId() + " " + d.getWidth() + "x" + d.getHeight());
            // Example: displays 0 (1080×2400), 2 (50×50) and 3 (904×572) give display 3, because 0
            // is the default and 2 fails the size test.
            if (d.getDisplayId() != Display.DEFAULT_DISPLAY && d.getWidth() > 100 && d.getHeight() > 100) {
                targetDisplay = d;
                break;
            }
        }

        if (targetDisplay != null) {
            try {
                Log.d(TAG, "Creating Presentation on display " + targetDisplay.getDisplayId());
                presentation = new SecondScreenPresentation(getApplicationContext(), targetDisplay);
                presentation.show();
                Log.d(TAG, "Presentation.show() SUCCESS");
                // The lock is taken only after show() returns, so a failed show leaves no lock
                // held.
                acquireWakeLock(targetDisplay.getDisplayId()); // 背屏唤醒锁
                SharedPreferences sp = getSharedPreferences("rear", MODE_PRIVATE);
                sp.edit().putBoolean("on", true).apply();
            } catch (Exception e) {
                Log.e(TAG, "Presentation failed", e);
                // Clearing the field lets a later start try again instead of hitting the guard.
                presentation = null;
                stopSelf();
            }
        } else {
            Log.e(TAG, "Back screen NOT FOUND!");
            stopSelf();
        }
    }

    private void dismiss() {
        // Releasing the lock and clearing the flag also run when no presentation exists, so
        // onDestroy and hide both leave a consistent state.
        releaseWakeLock();
        getSharedPreferences("rear", MODE_PRIVATE).edit().putBoolean("on", false).apply();
        if (presentation != null) {
            try { presentation.dismiss(); } catch (Exception ignored) {}
            presentation = null;
        }
    }

    /** 背屏唤醒锁（PARTIAL_WAKE_LOCK，不计引用） */
    private void acquireWakeLock(int displayId) {
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            int level = PowerManager.PARTIAL_WAKE_LOCK;
            wakeLock = pm.newWakeLock(level, "QingYan:BackScreen:" + displayId);
            // Without reference counting, a single release frees the lock however many times
            // acquire ran.
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire();
            Log.d(TAG, "WakeLock acquired for display " + displayId);
        } catch (Throwable t) { Log.w(TAG, "acquireWakeLock failed", t); }
    }
    private void releaseWakeLock() {
        // The isHeld check keeps release from being called on a lock that was never acquired or is
        // already released.
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        wakeLock = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** 把当前 Presentation 渲染的内容截成 PNG，返回绝对路径（用于调试/外部导出）。 */
    public String captureRear() {
        if (presentation == null) return null;
        View root = presentation.getWindow().getDecorView();
        // The decor view is 0×0 before its first layout, and createBitmap rejects zero sizes, so
        // null is returned instead.
        if (root == null || root.getWidth() <= 0 || root.getHeight() <= 0) return null;
        try {
            android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(
                    root.getWidth(), root.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
            android.graphics.Canvas c = new android.graphics.Canvas(bmp);
            root.draw(c);
            java.io.File dir = new java.io.File(getCacheDir(), "rear_shots");
            dir.mkdirs();
            // The millisecond timestamp gives each capture its own file, and older shots stay in
            // the cache directory.
            java.io.File f = new java.io.File(dir, "rear_" + System.currentTimeMillis() + ".png");
            try (java.io.FileOutputStream fos = new java.io.FileOutputStream(f)) {
                bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, fos);
            }
            Log.d(TAG, "captureRear saved: " + f.getAbsolutePath());
            return f.getAbsolutePath();
        } catch (Throwable t) {
            Log.w(TAG, "captureRear failed", t);
            return null;
        }
    }

    /**
     * 在背屏 displayId 上 launch RearLauncherActivity，
     * 经 {@link RearShell#launchOnDisplay} 启动。
     */
    private void openLauncher() {
        int displayId = findBackDisplayId(this);
        // The test rejects -1 (not found) and also 0, the default display id.
        if (displayId <= 0) {
            Log.w(TAG, "openLauncher: no back display found");
            return;
        }
        Log.d(TAG, "openLauncher on display " + displayId);
        RearShell.launchOnDisplay(this, new Intent(this, RearLauncherActivity.class), displayId);
    }

    /**
     * 在背屏 displayId 上 launch RearControlCenterActivity（背屏控制中心）。
     * 同 openLauncher，经 {@link RearShell#launchOnDisplay} 启动。
     */
    private void openControl() {
        int displayId = findBackDisplayId(this);
        if (displayId <= 0) {
            Log.w(TAG, "openControl: no back display found");
            return;
        }
        Log.d(TAG, "openControl on display " + displayId);
        RearShell.launchOnDisplay(this, new Intent(this, RearControlCenterActivity.class), displayId);
    }

    /** 找到背屏 displayId（排除默认屏），找不到返回 -1。 */
    public static int findBackDisplayId(Context c) {
        try {
            DisplayManager dm = (DisplayManager) c.getSystemService(Context.DISPLAY_SERVICE);
            if (dm == null) return -1;
            for (Display d : dm.getDisplays()) {
                // This is the same test as in showOnBackScreen, so both pick the same display
                // while the display list is unchanged.
                if (d.getDisplayId() != Display.DEFAULT_DISPLAY && d.getWidth() > 100 && d.getHeight() > 100) {
                    return d.getDisplayId();
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "findBackDisplayId failed", t);
        }
        return -1;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // dismiss runs after super.onDestroy and releases the wake lock and resets the "on" flag
        // when the service stops.
        dismiss();
        Log.d(TAG, "onDestroy");
    }
}
