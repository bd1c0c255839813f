/*
 * Exercises the cards feature under Robolectric: CardsActivity's enable, disable and reorder list
 * with its preview, and the panel image sent to the rear display. It also covers touches to the
 * rear window that swipe the panel and open a card, and the CardWebRuntime WebView with its
 * AndroidBridge calls. Rear output is checked by rendering the expected image with
 * CardPanelRenderer or ThemeRenderer and comparing the pixel at (636, 300) with what the rear
 * holds, using the tolerance in same. setUp clears CardWebRuntime's static inst field and waits
 * for RearInjector to bind before every test.
 */
package com.example.seccondscreen;

import static com.example.seccondscreen.TestSupport.*;
import static org.junit.Assert.*;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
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
        // Waits for the bind so rear calls made through RearInjector reach a bound service.
        await(RearInjector::isBound);
    }

    @After
    public void tearDown() throws Exception {
        settleRear();
    }

    private static Bitmap png(byte[] b) {
        return BitmapFactory.decodeByteArray(b, 0, b.length);
    }

    /**
     * Compares the blue, green and red bytes (shifts 0, 8 and 16) and ignores alpha. Each may
     * differ by up to 10, so 0xFF402010 matches 0xFF40201A but not 0xFF402020.
     */
    private static boolean same(int a, int b) {
        for (int s = 0; s < 24; s += 8) if (Math.abs((a >> s & 0xFF) - (b >> s & 0xFF)) > 10) return false;
        return true;
    }

    /**
     * Six rows are listed, tomato last. Unchecking every other card leaves only tomato, and
     * unchecking that last one is refused with a toast.
     */
    @Test
    public void enableDisableAndReorderShowInThePanelAndTheLastCardStays() throws Exception {
        // A downloaded card with its cover is listed, and stays after a reset.
        java.io.File page = new java.io.File(app.getFilesDir(), "cards/tomato.html");
        page.getParentFile().mkdirs();
        java.nio.file.Files.write(page.toPath(), "<html><body>番茄钟</body></html>".getBytes("UTF-8"));
        java.io.File cover = CardCoverGen.coverFile(app, "tomato");
        cover.getParentFile().mkdirs();
        java.nio.file.Files.write(cover.toPath(), RearServiceTest.solid(0xFFE53935));
        CardsActivity a = Robolectric.buildActivity(CardsActivity.class).setup().get();
        LinearLayout list = field(a, "list");
        assertEquals(6, list.getChildCount());
        // The sixth row starts with the cover ImageView, so its checkbox is child 1, while the
        // other rows have it at child 0.
        assertTrue(((LinearLayout) list.getChildAt(5)).getChildAt(0) instanceof ImageView);
        // The preview bitmap is read before and after, and must change once row 0 is disabled.
        Bitmap before = ((android.graphics.drawable.BitmapDrawable) ((ImageView) field(a, "preview")).getDrawable()).getBitmap();
        ((CheckBox) ((LinearLayout) list.getChildAt(0)).getChildAt(0)).setChecked(false);
        // Unchecking row 0 drops its slug. The other five stay in list order.
        assertEquals(Arrays.asList("memory", "g2048", "breakout", "todo", "tomato"), Arrays.asList(CardPrefs.activeSlugs(app)));
        Bitmap after = ((android.graphics.drawable.BitmapDrawable) ((ImageView) field(a, "preview")).getDrawable()).getBitmap();
        assertFalse(before.sameAs(after));

        // Rows 1 to 4 are unchecked, then the last active card is tried. The toast says at least
        // one card must stay, and tomato remains active.
        for (int i = 1; i < 5; i++) ((CheckBox) ((LinearLayout) list.getChildAt(i)).getChildAt(0)).setChecked(false);
        ((CheckBox) ((LinearLayout) list.getChildAt(5)).getChildAt(1)).setChecked(false);
        assertEquals("至少保留一张卡片", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("tomato"), Arrays.asList(CardPrefs.activeSlugs(app)));

        findText(list.getChildAt(4), "↑").performClick();
        assertEquals("todo", CardPrefs.order(app)[3]);
        // The reset re-enables all six, the downloaded tomato included.
        findText(a.getWindow().getDecorView(), "恢复默认").performClick();
        assertEquals(6, CardPrefs.activeSlugs(app).length);
    }

    @Test
    public void panelOnTheRearSwipesATapOpensItsCardWhichStreamsTakesTouchesAndCloses() throws Exception {
        CardsActivity a = Robolectric.buildActivity(CardsActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        // After two previous-card clicks and the show button, the rear must match the panel
        // rendered for index 0 at the sample pixel.
        findText(root, "上一张").performClick();
        findText(root, "上一张").performClick();
        findText(root, "在背屏显示").performClick();
        String[] slugs = CardPrefs.activeSlugs(app);
        byte[] panel = CardPanelRenderer.render(app, 0, slugs);
        await(() -> RearServiceTest.rearPixels(rearId) != null && same(png(panel).getPixel(636, 300), RearServiceTest.rearPixels(rearId).getPixel(636, 300)));
        // The artwork reaches the service on a worker thread.
        Thread.sleep(500);

        // A swipe goes on from the card the panel shows; a tap opens that card.
        long t = SystemClock.uptimeMillis();
        // A drag from x 700 to 400 at y 300 is a 300-pixel leftward swipe, and the rear must then
        // match the panel for index 1.
        rearWindow().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 700, 300, 0));
        rearWindow().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 400, 300, 0));
        byte[] next = CardPanelRenderer.render(app, 1, slugs);
        await(() -> same(png(next).getPixel(636, 300), RearServiceTest.rearPixels(rearId).getPixel(636, 300)));
        // Down at 636 and up at 640 moves only 4 pixels, so this counts as a tap. It opens the
        // card the panel shows, loading memory.html.
        rearWindow().dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_DOWN, 636, 300, 0));
        rearWindow().dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, 640, 300, 0));
        // Polled until the runtime's wv field is set before it is used.
        await(() -> field(CardWebRuntime.get(a), "wv") != null);
        WebView wv = field(CardWebRuntime.get(a), "wv");
        ShadowWebView sw = Shadows.shadowOf(wv);
        await(() -> "file:///android_asset/cards/memory.html".equals(sw.getLastLoadedUrl()));

        // Robolectric's WebView draws no page: a view inside it stands for the page, painting the
        // taps it got, so the runtime's own capture carries a frame made from the rear's input.
        int[] taps = {0};
        // Each ACTION_UP adds 0x402010 to the fill colour, so one tap paints 0xFF402010, the
        // colour the rear check below waits for.
        View page = new View(app) {
            @Override public boolean onTouchEvent(MotionEvent e) {
                if (e.getActionMasked() == MotionEvent.ACTION_UP) { taps[0]++; invalidate(); }
                return true;
            }
            @Override protected void onDraw(Canvas c) { c.drawColor(0xFF000000 | taps[0] * 0x402010); }
        };
        // Sized to W by H and laid out by hand so the view has bounds to draw in and touches land
        // on it.
        wv.addView(page, new android.widget.AbsoluteLayout.LayoutParams(CardWebRuntime.W, CardWebRuntime.H, 0, 0));
        wv.measure(View.MeasureSpec.makeMeasureSpec(CardWebRuntime.W, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(CardWebRuntime.H, View.MeasureSpec.EXACTLY));
        wv.layout(0, 0, CardWebRuntime.W, CardWebRuntime.H);
        // With a card open, this tap at (500, 200) must reach the page view as exactly one
        // ACTION_UP.
        rearWindow().dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_DOWN, 500, 200, 0));
        rearWindow().dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 500, 200, 0));
        // Each poll advances the main looper 100 ms so delayed frame work runs. It passes on one
        // tap and the painted colour at the sample pixel.
        await(() -> {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            return taps[0] == 1 && same(0xFF402010, RearServiceTest.rearPixels(rearId).getPixel(636, 300));
        });

        // close is called by reflection as the page would call it. The rear must then go back to
        // the index 1 panel.
        Object bridge = sw.getJavascriptInterface("AndroidBridge");
        bridge.getClass().getMethod("close").invoke(bridge);
        await(() -> same(png(next).getPixel(636, 300), RearServiceTest.rearPixels(rearId).getPixel(636, 300)));

        // The cards screen closes an open card too, and takes the panel off so the theme shows.
        findText(root, "打开").performClick();
        // The open button turns on cardMode in the injected service. The close button must turn it
        // off and leave the runtime idle.
        await(() -> (Boolean) field(get(RearInjector.class, "svc"), "cardMode"));
        findText(root, "关闭卡片").performClick();
        await(() -> !(Boolean) field(get(RearInjector.class, "svc"), "cardMode") && !CardWebRuntime.get(a).isBusy());
        RearInjector.show(null, r -> { });
        findText(root, "从背屏移除").performClick();
        // With the panel removed, the rear must match the current theme's image at the sample
        // pixel.
        byte[] theme = ThemeRenderer.render(app, ThemeManager.current(app));
        await(() -> same(png(theme).getPixel(636, 300), RearServiceTest.rearPixels(rearId).getPixel(636, 300)));
    }

    /**
     * Idles the main looper so pending work runs, then returns the first window whose display is
     * rearId, or fails.
     */
    private View rearWindow() throws Exception {
        ShadowLooper.idleMainLooper();
        for (View v : RearServiceTest.windows()) if (v.getDisplay() != null && v.getDisplay().getDisplayId() == rearId) return v;
        throw new AssertionError("no rear window");
    }

    @Test
    public void todoToggledOnTheCardIsSavedAndResettingACardClearsItsKey() throws Exception {
        List<TodoStore.Item> items = new ArrayList<>();
        TodoStore.Item it = new TodoStore.Item("买菜");
        it.remindAt = System.currentTimeMillis() + 3_600_000;
        items.add(it);
        TodoStore.save(app, items);
        TodoScheduler.notifyChanged(app);
        // An alarm must be pending before the card is opened, so its removal later is meaningful.
        assertNotNull(Shadows.shadowOf(app.getSystemService(android.app.AlarmManager.class)).getNextScheduledAlarm());

        CardsActivity a = Robolectric.buildActivity(CardsActivity.class).setup().get();
        CardWebRuntime rt = CardWebRuntime.get(a);
        rt.open("todo");
        ShadowLooper.idleMainLooper();
        Object bridge = Shadows.shadowOf((WebView) field(rt, "wv")).getJavascriptInterface("AndroidBridge");
        // The bridge takes the item id as its createdAt in string form.
        bridge.getClass().getMethod("setTodoDone", String.class, boolean.class).invoke(bridge, String.valueOf(it.createdAt), true);
        await(() -> TodoStore.load(app).get(0).done);
        await(() -> Shadows.shadowOf(app.getSystemService(android.app.AlarmManager.class)).getNextScheduledAlarm() == null);

        // After the page's renderer dies, the next open loads into a new view.
        WebView dead = field(rt, "wv");
        Shadows.shadowOf(dead).getWebViewClient().onRenderProcessGone(dead, null);
        rt.open("todo");
        ShadowLooper.idleMainLooper();
        assertNotSame(dead, field(rt, "wv"));
        assertEquals("file:///android_asset/cards/todo.html", Shadows.shadowOf((WebView) field(rt, "wv")).getLastLoadedUrl());

        findText(a.getWindow().getDecorView(), "清除数据").performClick();   // the first card with data: clicker
        // Clearing data is refused while a card is open, and the toast asks to close the card
        // first.
        assertEquals("请先关闭正在打开的卡片", ShadowToast.getTextOfLatestToast());
        rt.close();
        ShadowLooper.idleMainLooper();
        findText(a.getWindow().getDecorView(), "清除数据").performClick();
        ShadowLooper.idleMainLooper();
        WebView wv = field(rt, "wv");
        ShadowWebView sw = Shadows.shadowOf(wv);
        assertEquals("file:///android_asset/cards/clicker.html", sw.getLastLoadedUrl());
        // Calling onPageFinished directly triggers the runtime's after-load step. The evaluated
        // script must remove the clickerBest key from localStorage.
        sw.getWebViewClient().onPageFinished(wv, sw.getLastLoadedUrl());
        assertTrue(sw.getLastEvaluatedJavascript().contains("localStorage.removeItem('clickerBest')"));
    }
}
