package com.example.seccondscreen;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.util.Log;

import java.util.Iterator;
import java.util.List;

/**
 * 待办到点触发 receiver,由 TodoScheduler 通过 AlarmManager 投递。
 *
 * 触发时序:
 *  1. 根据 action 里的 createdAt 找到 item,标记 notified = true
 *  2. 按 remindMode 分发:
 *     - 0: 仅 RearInjector.showTodo 推送到背屏
 *     - 1: 仅 NotificationManager + 系统振动
 *     - 2: 通知 + 振动 + 背屏推送
 *
 * 最后调 TodoScheduler.rescheduleAll 重排其余 alarm。
 */
public class TodoReminderReceiver extends BroadcastReceiver {
    private static final String TAG = "TodoReminder";
    private static final String CHANNEL_ID = "todo_reminder";
    private static final String ACTION_PREFIX = "com.example.seccondscreen.TODO_REMIND_";

    @Override public void onReceive(Context ctx, Intent intent) {
        Log.d(TAG, "onReceive action=" + intent.getAction());
        String action = intent.getAction();
        // Long.MIN_VALUE marks "no id"; an action without the prefix, or with a non-numeric tail,
        // keeps it and returns below.
        long targetId = Long.MIN_VALUE;
        if (action != null && action.startsWith(ACTION_PREFIX)) {
            try { targetId = Long.parseLong(action.substring(ACTION_PREFIX.length())); }
            catch (NumberFormatException ignore) {}
        }
        if (targetId == Long.MIN_VALUE) return;

        // 重新加载最新 list
        List<TodoStore.Item> items = TodoStore.load(ctx);
        TodoStore.Item target = null;
        for (TodoStore.Item it : items) {
            if (it.createdAt == targetId) { target = it; break; }
        }
        if (target == null) {
            Log.d(TAG, "id=" + targetId + " no longer exists, ignore");
            return;
        }
        // Together with the save below, this makes a second delivery of the same alarm do nothing.
        if (target.done || target.notified) return;

        // 标记已触发
        target.notified = true;
        // Saved before any output so that rescheduleAll, which reloads the list, sees notified =
        // true; apply() updates the in-memory preferences at once, so that reload picks it up.
        TodoStore.save(ctx, items);

        // Modes 1 and 2, and any larger value, notify. Each step has its own catch, so a failed
        // notification still lets vibration, the rear push and the rescheduling run.
        if (target.remindMode >= 1) {
            try { showNotification(ctx, targetId, target); } catch (Throwable t) { Log.w(TAG, "notify failed", t); }
            // 各优先级差异化振动
            try { vibrate(ctx, target.priority); } catch (Throwable t) { Log.w(TAG, "vibrate failed", t); }
        }
        // Modes 0 and 2 push to the rear screen. The push runs on a new thread so onReceive
        // returns without waiting for it, and its callback only logs the result.
        if (target.remindMode == 0 || target.remindMode == 2) {
            try {
                new Thread(() -> RearInjector.showTodo(ctx, ok -> Log.d(TAG, "rear pushed: " + ok))).start();
            } catch (Throwable t) { Log.w(TAG, "rear push failed", t); }
        }
        TodoScheduler.rescheduleAll(ctx);
    }

    /**
     * On API 26+ the high-importance channel is created only when it does not exist yet, so later
     * calls reuse it. The request code and notification id are both folded from the 64-bit id
     * (high half XOR low half), so a repeat for the same item replaces its earlier notification
     * and PendingIntent.
     */
    private static void showNotification(Context ctx, long id, TodoStore.Item it) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel(CHANNEL_ID) == null) {
            NotificationChannel ch = new NotificationChannel(
                    CHANNEL_ID, "待办提醒", NotificationManager.IMPORTANCE_HIGH);
            ch.enableVibration(true);
            nm.createNotificationChannel(ch);
        }
        // 优先级色板:0=绿、1=橙、2=红(紧急)
        int priColor;
        // Any priority other than 0 or 2 falls to orange, matching the medium default.
        switch (it.priority) {
            case 0:  priColor = 0xFF10B981; break;  // 绿(低)
            case 2:  priColor = 0xFFEF4444; break;  // 红(高)
            default: priColor = 0xFFF59E0B; break;  // 橙(中)
        }
        // 点击通知 → 拉起启动页并跳到待办页
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        PendingIntent contentIntent = null;
        // Without a launch intent the notification is posted with no tap action.
        if (launch != null) {
            launch.putExtra("showTodo", true);
            contentIntent = PendingIntent.getActivity(ctx, (int)(id >>> 32 ^ id),
                    launch,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(ctx, CHANNEL_ID)
                : new Notification.Builder(ctx);
        b.setSmallIcon(android.R.drawable.ic_menu_myplaces)
                .setContentTitle("待办提醒" + (it.priority == 2 ? "（紧急）" : ""))
                .setContentText(it.text)
                .setColor(priColor)
                .setPriority(Notification.PRIORITY_HIGH)
                .setAutoCancel(true);
        if (contentIntent != null) b.setContentIntent(contentIntent);
        // For example, id 5 gives notification id 5 ^ 0x5444 = 0x5441.
        nm.notify((int)(id ^ (id >>> 32)) ^ 0x5444, b.build());
    }

    /** 按优先级差异化震动：低=轻短、中=标准、高=三连。O+ 走 createWaveform。 */
    private static void vibrate(Context ctx, int priority) {
        Vibrator v;
        // API 31+ gets the default vibrator through VibratorManager, while older versions use the
        // Vibrator service directly; either may yield null, which skips vibration.
        if (Build.VERSION.SDK_INT >= 31) {
            VibratorManager vm = (VibratorManager) ctx.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
            v = vm != null ? vm.getDefaultVibrator() : null;
        } else {
            v = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
        }
        if (v == null) return;
        // Patterns alternate off and on durations in ms, starting with a 0 ms delay, and -1 means
        // play once. Low is one 150 ms pulse, and medium is 200 on, 150 off, 200 on (550 ms). High
        // adds another 150 ms gap and a 300 ms pulse, for 1000 ms in total.
        long[] pattern;
        switch (priority) {
            case 0: // 低：单次轻
                pattern = new long[]{ 0, 150 };
                break;
            case 2: // 高：三连，最后一下更长
                pattern = new long[]{ 0, 200, 150, 200, 150, 300 };
                break;
            default: // 中
                pattern = new long[]{ 0, 200, 150, 200 };
                break;
        }
        if (Build.VERSION.SDK_INT >= 26) {
            v.vibrate(VibrationEffect.createWaveform(pattern, -1));
        } else {
            //noinspection deprecation
            v.vibrate(pattern, -1);
        }
    }
}
