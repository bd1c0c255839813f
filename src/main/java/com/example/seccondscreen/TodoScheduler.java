package com.example.seccondscreen;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.util.List;

/**
 * 用 AlarmManager 在指定时刻精准触发 TodoReminderReceiver。
 *
 * 用法:
 *  - notifyChanged / onBoot:均走 rescheduleAll(ctx) 全量重排
 *  - 单条取消:cancelItem(ctx, createdAt)
 */
public final class TodoScheduler {
    private static final String TAG = "TodoScheduler";
    private static final String ACTION_PREFIX = "com.example.seccondscreen.TODO_REMIND_";
    private static final int RC_BASE = 0x54440000;  // 'TD' << 16

    private TodoScheduler() {}

    /**
     * The same id gives the same action and request code, so the PendingIntent matches the one
     * held by an existing alarm for that item.
     */
    private static PendingIntent makeIntent(Context ctx, long itemId) {
        Intent intent = new Intent(ctx, TodoReminderReceiver.class);
        intent.setAction(ACTION_PREFIX + itemId);
        return PendingIntent.getBroadcast(ctx, rcFor(itemId), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** 取消单条 item 的 alarm(无论在不在调度中)。 */
    public static void cancelItem(Context ctx, long itemId) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        try { am.cancel(makeIntent(ctx, itemId)); } catch (Throwable ignore) {}
    }

    /**
     * 全量重排 —— 清掉所有待办的 pending alarm,再按当前 list 重建。
     */
    public static void rescheduleAll(Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        List<TodoStore.Item> items = TodoStore.load(ctx);
        long now = System.currentTimeMillis();
        // Only items still in the stored list are visited; an item removed from the list keeps its
        // alarm until cancelItem is called with its id.
        for (TodoStore.Item it : items) {
            // 不论重排与否,先把可能存在的旧 alarm 取消掉,避免时间被改后双触发
            long itemId = it.createdAt;
            try { am.cancel(makeIntent(ctx, itemId)); } catch (Throwable ignore) {}
            if (it.done || it.notified) continue;
            long trigger = it.remindAt;
            // A remindAt of 0 or less means no reminder.
            if (trigger <= 0) continue;
            if (trigger <= now) {
                // 已经过了的提醒时间:500ms 后触发 Receiver 补发,notified 由 Receiver 标记
                Log.d(TAG, "item " + itemId + " already past reminder time, fire now");
                // Overdue items are sent to the receiver 500 ms from now instead of being dropped,
                // so a missed reminder still fires once.
                schedule(am, ctx, itemId, now + 500);
                continue;
            }
            schedule(am, ctx, itemId, trigger);
            Log.d(TAG, "scheduled item " + itemId + " at " + trigger + " (" + it.text + ")");
        }
    }

    private static void schedule(AlarmManager am, Context ctx, long itemId, long whenMs) {
        try {
            PendingIntent pi = makeIntent(ctx, itemId);
            // On API 31+ without exact-alarm permission, the alarm is set inexact and may fire
            // after whenMs. Both paths wake the device and may run while it is idle.
            if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms()) {
                // 没拿到 SCHEDULE_EXACT_ALARM 权限 → 退化到非精确
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, whenMs, pi);
            } else {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, whenMs, pi);
            }
        } catch (Throwable t) {
            // A failed schedule is only logged, leaving that item without an alarm until the next
            // rescheduleAll.
            Log.w(TAG, "schedule item " + itemId + " failed", t);
        }
    }

    /** 待办数据变更后调用,全量重排。 */
    public static void notifyChanged(Context ctx) { rescheduleAll(ctx); }

    /** 开机后调用,全量重排。 */
    public static void onBoot(Context ctx) { rescheduleAll(ctx); }

    /**
     * XORs the high and low 32 bits of the id, then RC_BASE; for example, id 5 gives 0x54440005.
     */
    private static int rcFor(long itemId) {
        return (int)(itemId ^ (itemId >>> 32)) ^ RC_BASE;
    }
}
