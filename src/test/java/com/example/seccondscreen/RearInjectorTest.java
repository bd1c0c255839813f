package com.example.seccondscreen;

import static com.example.seccondscreen.TestSupport.*;
import static org.junit.Assert.*;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.BatteryManager;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import moe.shizuku.api.IUserService;

/** The rear jobs through RearInjector, bound via the Shizuku stand-in, on a 976×596 second display. */
@RunWith(RobolectricTestRunner.class)
public class RearInjectorTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private int rearId;
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        rearId = startRear(app);
    }

    @After
    public void tearDown() throws Exception {
        ChargingReceiver.disable(app);
        // Let a bind that is still under way finish in this test's looper.
        settleRear();
    }

    private RearInjector.Callback cb() {
        return r -> { synchronized (results) { results.add(r); } };
    }

    private boolean has(String r) {
        synchronized (results) { return results.contains(r); }
    }

    private String last() {
        synchronized (results) { return results.isEmpty() ? null : results.get(results.size() - 1); }
    }

    private static IUserService svc() throws Exception {
        return (IUserService) get(RearInjector.class, "svc");
    }

    private Bitmap rear() throws Exception {
        return RearServiceTest.rearPixels(rearId);
    }

    private static int pixel(byte[] png, int x, int y) {
        return BitmapFactory.decodeByteArray(png, 0, png.length).getPixel(x, y);
    }

    @Test
    public void showQueryStateHideAndSelfHeal() throws Exception {
        RearInjector.show(null, cb());
        await(() -> last() != null);
        assertTrue(last(), last().contains("layer=ON"));
        byte[] theme = ThemeRenderer.render(app, ThemeManager.current(app));
        assertEquals(pixel(theme, 20, 20), rear().getPixel(20, 20));

        RearInjector.queryState(cb());
        await(() -> "on".equals(last()));

        // The layer is knocked down behind the app's back: the state query reports it and heals it
        // (self-heal runs at most every 3 s of uptime).
        svc().powerOff();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        RearInjector.queryState(cb());
        await(() -> "off".equals(last()));
        await(() -> svc().hello().contains("layer=ON"));

        RearInjector.hide(cb());
        await(() -> last().contains("layer=OFF"));
        assertNull(rear());
        RearInjector.queryState(cb());
        await(() -> "off".equals(last()));
        assertFalse(RearInjector.isDesiredOn());
    }

    @Test
    public void pushNowWithAGifBackgroundAnimatesBehindTheWidgets() throws Exception {
        File dir = new File(ThemeManager.root(app), "gifdemo");
        dir.mkdirs();
        Files.write(new File(dir, "bg.gif").toPath(), RearServiceTest.RED_GIF);
        Files.write(new File(dir, "theme.json").toPath(), ("{\"name\":\"动图\",\"bg\":{\"type\":\"image\",\"file\":\"bg.gif\"},"
                + "\"widgets\":[{\"type\":\"rect\",\"x\":10,\"y\":10,\"w\":50,\"h\":50,\"fill\":\"#FF00FF00\"},"
                + "{\"type\":\"rect\",\"x\":100,\"y\":10,\"w\":50,\"h\":50,\"fill\":\"#FF00FF00\",\"opacity\":0.5},"
                + "{\"type\":\"circle\",\"x\":200,\"y\":10,\"w\":50,\"h\":50,\"fill\":\"#FF0000FF\",\"opacity\":0.5}]}").getBytes());
        ThemeManager.setCurrent(app, "gifdemo");
        RearInjector.show(null, cb());
        await(() -> last() != null && last().contains("layer=ON"));
        assertEquals(0xFF00FF00, rear().getPixel(30, 30));
        // Half-opaque shapes let half the red through.
        assertEquals(0x80, android.graphics.Color.red(rear().getPixel(125, 35)), 2);
        assertEquals(0x80, android.graphics.Color.red(rear().getPixel(225, 35)), 2);
        assertEquals(0xFFFF0000, rear().getPixel(500, 300));

        ThemeManager.setCurrent(app, ThemeManager.DEFAULT_ID);
        results.clear();
        RearInjector.pushNow(cb());
        await(() -> last() != null);
        byte[] theme = ThemeRenderer.render(app, ThemeManager.current(app));
        assertEquals(pixel(theme, 500, 300), rear().getPixel(500, 300));
    }

    @Test
    public void showTodoPutsTheListOnTheRear() throws Exception {
        List<TodoStore.Item> items = new ArrayList<>();
        items.add(new TodoStore.Item("取快递"));
        TodoStore.save(app, items);
        RearInjector.showTodo(app, cb());
        await(() -> last() != null);
        byte[] todo = TodoRenderer.render(TodoStore.load(app));
        assertEquals(pixel(todo, 600, 40), rear().getPixel(600, 40));

        // Past five items a "+N 更多" line shows under the rows, so six and seven items differ there.
        for (int i = 1; i < 7; i++) items.add(new TodoStore.Item("事项" + i));
        byte[] seven = TodoRenderer.render(items), six = TodoRenderer.render(items.subList(0, 6));
        Bitmap a = BitmapFactory.decodeByteArray(seven, 0, seven.length), b = BitmapFactory.decodeByteArray(six, 0, six.length);
        boolean differ = false;
        for (int y = 200; y < 550 && !differ; y++) for (int x = 320; x < 952; x++) differ |= a.getPixel(x, y) != b.getPixel(x, y);
        assertTrue(differ);
    }

    private void battery(int plugged) {
        Intent b = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
                .putExtra(BatteryManager.EXTRA_LEVEL, 64);
        app.sendStickyBroadcast(b);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void chargingFrameOnAcPowerButNotOnUsb() throws Exception {
        ChargingReceiver.disable(app);
        RearInjector.prebind();   // as the hub does at start, before the charging watch
        await(RearInjector::isBound);
        battery(0);
        ChargingReceiver.enable(app);
        battery(BatteryManager.BATTERY_PLUGGED_USB);
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        ShadowLooper.idleMainLooper();
        Thread.sleep(300);
        assertFalse(RearInjector.isChargingActive());
        assertNull(rear());

        battery(0);
        battery(BatteryManager.BATTERY_PLUGGED_AC);
        await(() -> RearInjector.isChargingActive() && rear() != null);
        byte[] frame = ThemeRenderer.drawCharging(64, true, 0f);
        assertEquals(pixel(frame, 2, 2), rear().getPixel(2, 2));

        // Unplug while the loop holds a drawn frame and waits for the lock to push it: it must not land.
        Thread anim = field(get(ChargingReceiver.class, "INSTANCE"), "animThread");
        synchronized (RearInjector.class) {
            while (!(anim.getState() == Thread.State.BLOCKED
                    && anim.getStackTrace()[0].getMethodName().matches("run|showCharging"))) Thread.sleep(5);
            app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
            ShadowLooper.idleMainLooper();
        }
        anim.join(5000);
        settleRear();
        assertFalse(RearInjector.isChargingActive());
        assertNull(field(svc(), "charging"));
    }

    @Test
    public void aPostedNotificationShowsForTenSeconds() throws Exception {
        RearInjector.show(null, cb());
        await(() -> last() != null);
        RearNotificationListener l = Robolectric.setupService(RearNotificationListener.class);
        Notification n = new Notification.Builder(app, "c").setContentTitle("小明").setContentText("晚上一起吃饭？")
                .setSmallIcon(android.R.drawable.ic_dialog_info).setColor(0xFFFF8800).build();
        l.onNotificationPosted(new StatusBarNotification("com.chat", "com.chat", 1, null, Process.myUid(), 0, n,
                Process.myUserHandle(), null, System.currentTimeMillis()));
        byte[] card = ThemeRenderer.drawNotification(null, "小明", "晚上一起吃饭？", null, 0xFFFF8800);
        await(() -> rear().getPixel(2, 2) == pixel(card, 2, 2));
        assertTrue(RearInjector.isNotificationActive());

        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        byte[] theme = ThemeRenderer.render(app, ThemeManager.current(app));
        await(() -> rear().getPixel(2, 2) == pixel(theme, 2, 2));
        assertFalse(RearInjector.isNotificationActive());
    }

    private static android.widget.EditText boxAfter(android.view.View root, String label) {
        TextView l = findText(root, label);
        android.view.ViewGroup col = (android.view.ViewGroup) l.getParent();
        return (android.widget.EditText) ((android.view.ViewGroup) col.getChildAt(col.indexOfChild(l) + 1)).getChildAt(0);
    }

    @Test
    public void hubRearSettingsShowTheirQueriesAndTakeEffect() throws Exception {
        android.app.Activity hub = Robolectric.buildActivity(MainActivity.class).setup().get();
        android.view.View root = hub.getWindow().getDecorView();
        TextView state = findText(root, "背屏状态");
        android.widget.EditText adjust = boxAfter(root, "透明度"), autoOff = boxAfter(root, "自动熄屏");
        await(() -> adjust.getText().toString().equals("1.0,0.0,0.0,1.0") && autoOff.getText().toString().equals("0")
                && state.getText().toString().endsWith("关"));

        adjust.setText("0.5,8,0,1");
        ((android.view.ViewGroup) adjust.getParent()).getChildAt(1).performClick();
        await(() -> adjust.getText().toString().equals("0.5,8.0,0.0,1.0"));
        autoOff.setText("1");
        ((android.view.ViewGroup) autoOff.getParent()).getChildAt(1).performClick();
        TextView alwaysOn = findText(root, "常亮");
        await(() -> alwaysOn.getText().toString().equals("常亮：关"));
        alwaysOn.performClick();
        await(() -> alwaysOn.getText().toString().equals("常亮：开") && svc().queryAutoOff() == 1);

        findText(root, "背屏显示主题").performClick();
        await(() -> svc().hello().contains("layer=ON"));
        state.performClick();
        await(() -> state.getText().toString().equals("背屏状态：开"));
        android.view.View layer = field(svc(), "root");
        assertEquals(0.5f, layer.getAlpha(), 0f);
        assertEquals(8f, layer.getTranslationX(), 0f);
        // Always-on holds the auto-off timer; once it is off, the layer goes after a minute.
        ShadowLooper.idleMainLooper(2, TimeUnit.MINUTES);
        assertTrue(svc().hello().contains("layer=ON"));
        alwaysOn.performClick();
        await(() -> alwaysOn.getText().toString().equals("常亮：关"));
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        assertTrue(svc().hello().contains("layer=OFF"));

        findText(root, "背屏显示主题").performClick();
        await(() -> svc().hello().contains("layer=ON"));
        findText(root, "立即关闭背屏").performClick();
        await(() -> state.getText().toString().equals("背屏状态：关"));
        assertNull(rear());
    }

    @Test
    public void serviceProcessEntryHandsItsBinderOver() throws Exception {
        // In the process RearServiceMain starts, the context's package is "android".
        IUserService remote = new RearUserService(new android.content.ContextWrapper(app) {
            @Override public String getPackageName() { return "android"; }
        });
        RearInjector.init(app);   // the hub created again: still one receiver for the hand-off
        assertEquals(1, org.robolectric.Shadows.shadowOf(app).getReceiversForIntent(new Intent(RearServiceMain.ACTION_BINDER)).size());
        Intent i = new Intent(RearServiceMain.ACTION_BINDER).setPackage(app.getPackageName());
        android.os.Bundle b = new android.os.Bundle();
        b.putBinder(RearServiceMain.EXTRA_BINDER, remote.asBinder());
        app.sendBroadcast(i.putExtras(b));
        await(() -> svc() != null);
        assertSame(remote.asBinder(), svc().asBinder());
        assertTrue(RearInjector.isBound());
        // Rear touches on an open card go to the app's package.
        svc().cardWebTouch(10, 20, 0);
        List<Intent> sent = org.robolectric.Shadows.shadowOf(app).getBroadcastIntents();
        assertEquals(app.getPackageName(), sent.get(sent.size() - 1).getPackage());
    }

    @Test
    public void switchThemeBroadcastPathWhenUnbound() throws Exception {
        IUserService s = new RearUserService(app);
        RearInjector.pushNow(cb());
        await(() -> "broadcast".equals(last()));
        assertTrue(s.hello().contains("layer=ON"));
    }
}
