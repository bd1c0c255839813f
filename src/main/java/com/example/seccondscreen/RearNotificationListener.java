/*
 * Once the system binds this listener, it receives posted notifications, filters them in
 * shouldShow and renders each accepted one with ThemeRenderer.drawNotification. The resulting
 * frame goes to RearInjector.showNotification. A main-looper Handler holds a single shared dismiss
 * runnable: each shown notification cancels the pending one and restarts a ten-second timer, so
 * notification mode ends ten seconds after the latest shown notification. lastPkg and lastPkgTime
 * carry the throttle state between calls.
 */
package com.example.seccondscreen;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.util.Log;

/**
 * 通知监听服务。
 *
 * 作用：拦截主屏通知 → 抓取 icon/标题/内容 → 通过 RearInjector 渲染到后屏。
 *
 * 需要用户在「通知访问权限」中授权本应用，授权后由系统自动 bind。
 *
 * 过滤规则：跳过本应用自身、同包短时连发、低优先级、常驻以及无标题无内容的通知。
 */
public class RearNotificationListener extends NotificationListenerService {

    private static final String TAG = "RearNotif";

    /** 单条通知最长显示时长 ms */
    private static final long NOTIFICATION_VISIBLE_MS = 10_000;
    /** 同包（包名）短时连发 cd 节流 */
    private static final long SAME_PKG_THROTTLE_MS = 1000L;

    /**
     * Set when the system connects the listener; getInstance returns null until the first
     * connection.
     */
    private static RearNotificationListener INSTANCE;
    /**
     * Bound to the main looper, so the dismiss runnable always runs on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Package and elapsedRealtime of the last notification that passed every filter; rejected
     * notifications leave both unchanged.
     */
    private String lastPkg;
    private long lastPkgTime;

    public static synchronized RearNotificationListener getInstance() {
        return INSTANCE;
    }

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        INSTANCE = this;
        Log.i(TAG, "NotificationListener connected");
    }

    @Override
    public void onListenerDisconnected() {
        super.onListenerDisconnected();
        Log.i(TAG, "NotificationListener disconnected");
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        if (sbn == null) return;
        // Exceptions from filtering or rendering are logged and swallowed here, so one malformed
        // notification does not escape the listener callback.
        try {
            if (!shouldShow(sbn)) return;
            showOnRear(sbn);
        } catch (Throwable t) {
            Log.w(TAG, "onNotificationPosted err", t);
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        // 通知被移除时不主动清屏
        // （其他通知可能正在显示；本服务只负责显示）
        if (sbn == null) return;
        // Only logs; the current rear frame stays until the scheduled dismiss ends it.
        if (RearInjector.isNotificationActive()) {
            Log.d(TAG, "notification removed: " + sbn.getPackageName());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        IBinder ibinder = super.onBind(intent);
        Log.d(TAG, "onBind: " + intent.getAction());
        return ibinder;
    }

    /**
     * The throttle state is written only after every check passes, so a notification rejected for
     * priority, the ongoing flag or empty text does not block the next one from the same package.
     */
    private boolean shouldShow(StatusBarNotification sbn) {
        // 跳过本应用自身
        if (getPackageName().equals(sbn.getPackageName())) return false;
        // 节流
        long now = SystemClock.elapsedRealtime();
        // Example: package P is shown at t=5000 ms. Another P at 5600 gives 600 < 1000 and is
        // dropped, while one at 6000 gives exactly 1000 and passes.
        if (sbn.getPackageName().equals(lastPkg) && now - lastPkgTime < SAME_PKG_THROTTLE_MS) return false;
        // 跳过低优先级 / 常驻
        Notification n = sbn.getNotification();
        if (n == null) return false;
        // PRIORITY_DEFAULT is 0, so LOW (-1) and MIN (-2) are dropped while HIGH and MAX pass;
        // only the legacy priority field is read.
        if (n.priority < Notification.PRIORITY_DEFAULT) return false;
        if ((n.flags & Notification.FLAG_ONGOING_EVENT) != 0) return false;  // 常驻跳过
        // 跳过空内容
        CharSequence title = n.extras != null ? n.extras.getCharSequence(Notification.EXTRA_TITLE) : null;
        CharSequence text = n.extras != null ? n.extras.getCharSequence(Notification.EXTRA_TEXT) : null;
        // Passes if either the title or the text is non-empty; a notification with only text later
        // gets the package name as its title.
        if (TextUtils.isEmpty(title) && TextUtils.isEmpty(text)) return false;
        lastPkg = sbn.getPackageName();
        lastPkgTime = now;
        return true;
    }

    private void showOnRear(StatusBarNotification sbn) {
        Notification n = sbn.getNotification();
        CharSequence title = n.extras != null ? n.extras.getCharSequence(Notification.EXTRA_TITLE) : null;
        CharSequence text = n.extras != null ? n.extras.getCharSequence(Notification.EXTRA_TEXT) : null;
        String titleStr = title != null ? title.toString() : "";
        String textStr = text != null ? text.toString() : "";
        if (titleStr.isEmpty()) titleStr = sbn.getPackageName();

        Bitmap iconBmp = null;
        try {
            // largeIcon is used as-is; otherwise the small icon is rasterized. A failure only
            // loses the icon: iconBmp stays null and the card is still drawn.
            if (n.largeIcon != null) {
                iconBmp = n.largeIcon;
            } else if (n.getSmallIcon() != null) {
                iconBmp = loadSmallIcon(sbn);
            }
        } catch (Throwable t) {
            Log.w(TAG, "load icon failed", t);
        }

        byte[] frame = ThemeRenderer.drawNotification(
                iconBmp, titleStr, textStr,
                null,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && n.color != 0
                        ? n.color
                        : 0xFF3B82F6);  // 默认蓝色 accent
        RearInjector.showNotification(frame);

        // 自动消失
        handler.removeCallbacks(dismissRunnable);
        handler.postDelayed(dismissRunnable, NOTIFICATION_VISIBLE_MS);
        Log.d(TAG, "notification pushed: " + titleStr);
    }

    private final Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "auto-dismiss notification");
            RearInjector.exitNotification();
        }
    };

    /**
     * Handles only resource-backed icons: getResId throws for other icon types, and the catch
     * turns that into null, as it does a 0 id or any lookup error.
     */
    private Bitmap loadSmallIcon(StatusBarNotification sbn) {
        try {
            int resId = 0;
            Notification n = sbn.getNotification();
            if (n.getSmallIcon() != null) {
                resId = n.getSmallIcon().getResId();
            }
            if (resId == 0) return null;
            // Only the posting package's resources are needed, so none of its code is loaded.
            Context ctx = createPackageContext(sbn.getPackageName(), 0);
            // resId belongs to the posting package, so the drawable is looked up through that
            // package's resources, not this app's.
            Drawable d = ctx.getResources().getDrawable(resId, null);
            if (d == null) return null;
            // 转 Bitmap
            int size = 96;
            // The drawable is stretched to fill the whole 96×96 square, whatever its own size or
            // aspect ratio.
            Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bmp);
            d.setBounds(0, 0, size, size);
            d.draw(c);
            return bmp;
        } catch (Throwable t) {
            Log.w(TAG, "load smallIcon failed", t);
            return null;
        }
    }

    /**
     * 检查本应用的通知访问权限是否开启。
     */
    public static boolean isEnabled(Context ctx) {
        String pkgName = ctx.getPackageName();
        try {
            String listeners = Settings.Secure.getString(ctx.getContentResolver(),
                    "enabled_notification_listeners");
            // The setting is a ':'-separated list of flattened component names; null means no
            // listener is enabled.
            if (listeners == null) return false;
            String[] entries = listeners.split(":");
            for (String e : entries) {
                // Only an entry whose component belongs to this package counts as enabled.
                android.content.ComponentName cn = android.content.ComponentName.unflattenFromString(e);
                // Entries that do not parse as a component name give null and are skipped.
                if (cn != null && pkgName.equals(cn.getPackageName())) return true;
            }
        } catch (Throwable t) {
            Log.w(TAG, "isEnabled check failed", t);
        }
        return false;
    }
}
