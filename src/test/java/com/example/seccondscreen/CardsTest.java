package com.example.seccondscreen;

import static com.example.seccondscreen.TestSupport.*;
import static org.junit.Assert.*;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The cards screen, the carousel on the rear, an open card's frames and touches, and the card-side calls. */
@RunWith(RobolectricTestRunner.class)
public class CardsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private int rearId;

    @Before
    public void setUp() throws Exception {
        rearId = startRear(app);
        set(CardWebRuntime.class, "inst", null);
        RearInjector.prebind();
        await(RearInjector::isBound);
    }

    @After
    public void tearDown() throws Exception {
        settleRear();
    }

    private static Bitmap png(byte[] b) {
        return BitmapFactory.decodeByteArray(b, 0, b.length);
    }

    private static boolean same(int a, int b) {
        for (int s = 0; s < 24; s += 8) if (Math.abs((a >> s & 0xFF) - (b >> s & 0xFF)) > 10) return false;
        return true;
    }

    @Test
    public void enableDisableAndReorderShowInThePanelAndTheLastCardStays() throws Exception {
        CardsActivity a = Robolectric.buildActivity(CardsActivity.class).setup().get();
        LinearLayout list = field(a, "list");
        Bitmap before = ((android.graphics.drawable.BitmapDrawable) ((ImageView) field(a, "preview")).getDrawable()).getBitmap();
        ((CheckBox) ((LinearLayout) list.getChildAt(0)).getChildAt(0)).setChecked(false);
        assertEquals(Arrays.asList("memory", "g2048", "breakout", "todo"), Arrays.asList(CardPrefs.activeSlugs(app)));
        Bitmap after = ((android.graphics.drawable.BitmapDrawable) ((ImageView) field(a, "preview")).getDrawable()).getBitmap();
        assertFalse(before.sameAs(after));

        for (int i = 1; i < 4; i++) ((CheckBox) ((LinearLayout) list.getChildAt(i)).getChildAt(0)).setChecked(false);
        ((CheckBox) ((LinearLayout) list.getChildAt(4)).getChildAt(0)).setChecked(false);
        assertEquals("至少保留一张卡片", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("todo"), Arrays.asList(CardPrefs.activeSlugs(app)));

        findText(list.getChildAt(4), "↑").performClick();
        assertEquals("todo", CardPrefs.order(app)[3]);
        findText(a.getWindow().getDecorView(), "恢复默认").performClick();
        assertEquals(5, CardPrefs.activeSlugs(app).length);
    }

    @Test
    public void panelOnTheRearSwipesAndAnOpenCardStreamsTakesTouchesAndCloses() throws Exception {
        CardsActivity a = Robolectric.buildActivity(CardsActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        findText(root, "在背屏显示").performClick();
        String[] slugs = CardPrefs.activeSlugs(app);
        byte[] panel = CardPanelRenderer.render(app, 2, slugs);
        await(() -> RearServiceTest.rearPixels(rearId) != null && same(png(panel).getPixel(636, 300), RearServiceTest.rearPixels(rearId).getPixel(636, 300)));
        // The artwork reaches the service on a worker thread.
        Thread.sleep(500);

        View rearRoot = rearWindow();
        long t = SystemClock.uptimeMillis();
        rearRoot.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 700, 300, 0));
        rearRoot.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 400, 300, 0));
        byte[] next = CardPanelRenderer.render(app, 3, slugs);
        await(() -> same(png(next).getPixel(636, 300), RearServiceTest.rearPixels(rearId).getPixel(636, 300)));

        findText(root, "打开").performClick();
        ShadowLooper.idleMainLooper();
        WebView wv = (WebView) get0(CardWebRuntime.get(a), "wv");
        ShadowWebView sw = Shadows.shadowOf(wv);
        assertEquals("file:///android_asset/cards/g2048.html", sw.getLastLoadedUrl());
        // Robolectric's WebView draws nothing, so the runtime's capture stays blank here: the
        // frame it would stream is handed over the same way (RearInjector.pushCardWebFrame).
        RearInjector.pushCardWebFrame(RearServiceTest.solid(0xFF123456));
        await(() -> same(0xFF123456, RearServiceTest.rearPixels(rearId).getPixel(636, 300)));

        List<MotionEvent> got = new ArrayList<>();
        wv.setOnTouchListener((v, e) -> { got.add(MotionEvent.obtain(e)); return true; });
        rearRoot = rearWindow();
        rearRoot.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_DOWN, 500, 200, 0));
        await(() -> !got.isEmpty());
        assertEquals(500f, got.get(0).getX(), 0.5f);

        Object bridge = sw.getJavascriptInterface("AndroidBridge");
        bridge.getClass().getMethod("close").invoke(bridge);
        await(() -> same(png(next).getPixel(636, 300), RearServiceTest.rearPixels(rearId).getPixel(636, 300)));
    }

    private View rearWindow() throws Exception {
        ShadowLooper.idleMainLooper();
        for (View v : RearServiceTest.windows()) if (v.getDisplay() != null && v.getDisplay().getDisplayId() == rearId) return v;
        throw new AssertionError("no rear window");
    }

    static Object get0(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void todoToggledOnTheCardIsSavedAndResettingACardClearsItsKey() throws Exception {
        List<TodoStore.Item> items = new ArrayList<>();
        TodoStore.Item it = new TodoStore.Item("买菜");
        it.remindAt = System.currentTimeMillis() + 3_600_000;
        items.add(it);
        TodoStore.save(app, items);
        TodoScheduler.notifyChanged(app);
        assertNotNull(Shadows.shadowOf(app.getSystemService(android.app.AlarmManager.class)).getNextScheduledAlarm());

        CardsActivity a = Robolectric.buildActivity(CardsActivity.class).setup().get();
        CardWebRuntime rt = CardWebRuntime.get(a);
        rt.open("todo");
        ShadowLooper.idleMainLooper();
        Object bridge = Shadows.shadowOf((WebView) get0(rt, "wv")).getJavascriptInterface("AndroidBridge");
        bridge.getClass().getMethod("setTodoDone", String.class, boolean.class).invoke(bridge, String.valueOf(it.createdAt), true);
        await(() -> TodoStore.load(app).get(0).done);
        await(() -> Shadows.shadowOf(app.getSystemService(android.app.AlarmManager.class)).getNextScheduledAlarm() == null);

        rt.close();
        ShadowLooper.idleMainLooper();
        findText(a.getWindow().getDecorView(), "清除数据").performClick();   // the first card with data: clicker
        ShadowLooper.idleMainLooper();
        WebView wv = (WebView) get0(rt, "wv");
        ShadowWebView sw = Shadows.shadowOf(wv);
        assertEquals("file:///android_asset/cards/clicker.html", sw.getLastLoadedUrl());
        sw.getWebViewClient().onPageFinished(wv, sw.getLastLoadedUrl());
        assertTrue(sw.getLastEvaluatedJavascript().contains("localStorage.removeItem('clickerBest')"));
    }
}
