package com.example.seccondscreen;

import static com.example.seccondscreen.TestSupport.*;
import static org.junit.Assert.*;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/** The todo page, reminders as the alarm fires them, boot, and the notification's way back. */
@RunWith(RobolectricTestRunner.class)
public class TodoTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private int rearId;

    @Before
    public void setUp() throws Exception {
        rearId = startRear(app);
    }

    @After
    public void tearDown() throws Exception {
        settleRear();
    }

    private ShadowAlarmManager alarms() {
        return Shadows.shadowOf(app.getSystemService(AlarmManager.class));
    }

    private TodoActivity add(String text, String time, int mode) throws Exception {
        TodoActivity a = Robolectric.buildActivity(TodoActivity.class).setup().get();
        ((EditText) field(a, "textEt")).setText(text);
        ((EditText) field(a, "timeEt")).setText(time);
        ((RadioGroup) field(a, "modeGroup")).check(mode + 1);
        findText(a.getWindow().getDecorView(), "添加").performClick();
        return a;
    }

    private void fire(ShadowAlarmManager.ScheduledAlarm alarm) {
        Intent i = Shadows.shadowOf(alarm.operation).getSavedIntent();
        new TodoReminderReceiver().onReceive(app, i);
    }

    private List<Notification> notifications() {
        return Shadows.shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void reminderFiresOnceWithNotificationAndRearAndTheTapOpensTheTodoPage() throws Exception {
        TodoActivity a = add("", "", 2);
        assertEquals("请输入待办内容", ShadowToast.getTextOfLatestToast());
        String inAMinute = new SimpleDateFormat("HH:mm", Locale.US).format(System.currentTimeMillis() + 60_000);
        add("交电费", inAMinute, 2);
        TodoStore.Item it = TodoStore.load(app).get(0);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(it.remindAt, alarm.triggerAtTime);
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis());
        assertTrue(alarm.allowWhileIdle);

        fire(alarm);
        assertEquals(1, notifications().size());
        assertTrue(TodoStore.load(app).get(0).notified);
        await(() -> RearServiceTest.rearPixels(rearId) != null);
        fire(alarm);
        assertEquals(1, notifications().size());

        Intent tap = Shadows.shadowOf(notifications().get(0).contentIntent).getSavedIntent();
        MainActivity m = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        assertEquals(TodoActivity.class.getName(),
                Shadows.shadowOf(m).getNextStartedActivity().getComponent().getClassName());
        ChargingReceiver.disable(app);
    }

    @Test
    public void modeDecidesTheWayAndDoneOrDeletedItemsScheduleNothingAndBootRebuilds() throws Exception {
        String inAnHour = new SimpleDateFormat("HH:mm", Locale.US).format(System.currentTimeMillis() + 3_600_000);
        TodoActivity a = add("只在背屏", inAnHour, 0);
        fire(alarms().getNextScheduledAlarm());
        assertEquals(0, notifications().size());
        await(() -> RearServiceTest.rearPixels(rearId) != null);

        add("只发通知", inAnHour, 1);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        fire(alarm);
        assertEquals(1, notifications().size());

        add("写周报", inAnHour, 2);
        assertNotNull(alarms().getNextScheduledAlarm());
        a = Robolectric.buildActivity(TodoActivity.class).setup().get();
        LinearLayout list = field(a, "list");
        CheckBox done = (CheckBox) ((LinearLayout) list.getChildAt(2)).getChildAt(0);
        done.setChecked(true);
        assertNull(alarms().getNextScheduledAlarm());
        done.setChecked(false);
        assertNotNull(alarms().getNextScheduledAlarm());

        // Boot: alarms are gone until the receiver rebuilds them.
        for (ShadowAlarmManager.ScheduledAlarm s : alarms().getScheduledAlarms()) {
            app.getSystemService(AlarmManager.class).cancel(s.operation);
        }
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(1, alarms().getScheduledAlarms().size());

        a = Robolectric.buildActivity(TodoActivity.class).setup().get();
        list = field(a, "list");
        findText(list.getChildAt(2), "删除").performClick();
        assertEquals(2, TodoStore.load(app).size());
        assertNull(alarms().getNextScheduledAlarm());
    }
}
