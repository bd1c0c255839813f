package com.example.seccondscreen;

import static com.example.seccondscreen.TestSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/** The featured list, theme detail (download, apply, wallpaper, card, comments, swipe) and the .pkg import. */
@RunWith(RobolectricTestRunner.class)
public class ThemeStoreTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private int rearId;

    @Before
    public void setUp() throws Exception {
        server();
        rearId = startRear(app);
        UserStore.clear(app);
    }

    @After
    public void tearDown() throws Exception {
        settleRear();
    }

    private List<ThemeStore.Item> catalogue() throws Exception {
        List<ThemeStore.Item>[] out = new List[1];
        ThemeStore.list(app, (err, list) -> out[0] = list);
        await(() -> out[0] != null);
        return out[0];
    }

    private ThemeDetailActivity open(ThemeStore.Item it) throws Exception {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        MainActivity.openDetailStatic(from, it);
        Intent i = Shadows.shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(ThemeDetailActivity.class, i).setup().get();
    }

    /** A horizontal fling across the detail page: leftwards goes to the next item. */
    private static void fling(Activity a, boolean next) {
        long t = SystemClock.uptimeMillis();
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, next ? 900 : 200, 400, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 600, 405, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, next ? 200 : 900, 410, 0));
    }

    @Test
    public void featuredBannerGridAndAChipFilters() throws Exception {
        FeaturedActivity f = Robolectric.buildActivity(FeaturedActivity.class).setup().get();
        android.view.View root = f.getWindow().getDecorView();
        await(() -> findText(root, "海浪壁纸") != null && findText(root, "番茄钟卡片") != null
                && ((TextView) field(f, "bannerTitleTv")).getText().toString().equals("星空时钟"));
        findText(root, "自然").performClick();
        android.view.View grid = field(f, "featGrid");
        await(() -> findText(grid, "番茄钟卡片") == null && findText(grid, "海浪壁纸") != null);
        assertNull(findText(grid, "星空时钟"));
        // The banner, not in the filtered list, still opens its own item.
        ((android.view.View) field(f, "featBannerCard")).performClick();
        org.robolectric.android.controller.ActivityController<ThemeDetailActivity> dc = Robolectric.buildActivity(ThemeDetailActivity.class,
                Shadows.shadowOf(f).getNextStartedActivity()).setup();
        assertEquals("星空时钟", ((TextView) field(dc.get(), "mTitleTv")).getText().toString());
        // The same page handed a grid item and its list as a new intent shows that item.
        android.view.View card = findText(grid, "海浪壁纸");
        while (!card.isClickable()) card = (android.view.View) card.getParent();
        card.performClick();
        dc.newIntent(Shadows.shadowOf(f).getNextStartedActivity());
        assertEquals("海浪壁纸", ((TextView) field(dc.get(), "mTitleTv")).getText().toString());
    }

    @Test
    public void downloadShowsProgressThenApplyMakesItCurrentOnTheRear() throws Exception {
        RearInjector.prebind();   // as the hub does at start
        await(RearInjector::isBound);
        ThemeStore.Item starry = catalogue().get(0);
        ThemeDetailActivity d = open(starry);
        TextView action = field(d, "actionBtn");
        action.performClick();
        assertTrue(action.getText().toString().startsWith("下载中"));
        await(() -> "下载完成".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(new File(app.getFilesDir(), "themes/store_1/theme.json").isFile());
        Bitmap mock = ((BitmapDrawable) ((ImageView) field(d, "phone")).getDrawable()).getBitmap();
        Bitmap theme = ThemeRenderer.renderBitmap(app, ThemeManager.load(app, "store_1"));
        // The rendered theme fills the mock's screen area (scaled, so colours match closely).
        int want = theme.getPixel(2, 2), got = mock.getPixel(130, 160);
        for (int shift = 0; shift < 24; shift += 8) {
            assertEquals(want >> shift & 0xFF, got >> shift & 0xFF, 12);
        }

        action.performClick();
        assertEquals("store_1", ThemeManager.currentId(app));
        await(() -> RearServiceTest.rearPixels(rearId) != null);
        assertEquals(theme.getPixel(5, 5), RearServiceTest.rearPixels(rearId).getPixel(5, 5));
        assertTrue(catalogue().get(0).installed);
    }

    /**
     * The host's wallpaper service. Robolectric 4.18.1's own shadow fails on SDK 35
     * (NoClassDefFoundError for the SDK 36 class WallpaperDescription), so this one keeps the bitmap.
     */
    @Implements(WallpaperManager.class)
    public static class HostWallpaperManager {
        static Bitmap wallpaper;

        @Implementation
        protected int setBitmap(Bitmap b, android.graphics.Rect crop, boolean allowBackup, int which) {
            wallpaper = b;
            return 1;
        }
    }

    @Test
    @Config(shadows = HostWallpaperManager.class)
    public void wallpaperAndCardItems() throws Exception {
        List<ThemeStore.Item> all = catalogue();
        ThemeDetailActivity w = open(all.get(1));
        TextView action = field(w, "actionBtn");
        action.performClick();
        await(() -> "下载完成".equals(ShadowToast.getTextOfLatestToast()));
        HostWallpaperManager.wallpaper = null;
        action.performClick();
        await(() -> "前屏壁纸已设置 ✓".equals(ShadowToast.getTextOfLatestToast()));
        // The downloaded background (bg.png, 97×59) is what became the wallpaper.
        assertEquals(97, HostWallpaperManager.wallpaper.getWidth());

        // Swiping on from the wallpaper reaches the card item, which installs as a card.
        fling(w, true);
        assertEquals("番茄钟卡片", ((TextView) field(w, "mTitleTv")).getText().toString());
        action.performClick();
        await(() -> "卡片已启用 ✅".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(new File(app.getFilesDir(), "cards/3-tomato.html").isFile());
        assertTrue(Arrays.asList(CardPrefs.order(app)).contains("3-tomato"));
        assertTrue(catalogue().get(2).installed);
    }

    @Test
    public void commentsNeedLoginRefuseEmptyAddAndDeleteAndSwipeMovesOn() throws Exception {
        ThemeDetailActivity d = open(catalogue().get(0));
        android.view.View root = d.getWindow().getDecorView();
        TextView title = field(d, "mCmtTitle");
        await(() -> title.getText().toString().equals("评论 (0)"));
        EditText input = findInput(root);
        TextView send = findText(root, "发表");
        input.setText("好看");
        send.performClick();
        await(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));

        JSONObject j = new JSONObject(ThemeStore.httpPostForm("https://themes.example/api/auth.php", "action", "register",
                "username", "cm" + System.nanoTime() % 100000, "email", "cm" + System.nanoTime() % 100000 + "@mail.test", "password", "secret1"));
        JSONObject u = j.getJSONObject("user");
        UserStore.save(app, j.getString("token"), u.getString("username"), u.getString("email"), null, false, false, u.getInt("id"), null);
        input.setText("   ");
        send.performClick();
        assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
        input.setText("配色很舒服");
        send.performClick();
        await(() -> title.getText().toString().equals("评论 (1)") && findText(root, "配色很舒服") != null);
        // Away and back before the first load answers: only the last load fills the list.
        fling(d, true);
        fling(d, false);
        await(() -> title.getText().toString().equals("评论 (1)") && findText(root, "配色很舒服") != null);
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertNull(findText(root, "还没有评论，来抢沙发吧"));
        assertEquals("评论 (1)", title.getText().toString());
        TextView del = findText((android.view.View) field(d, "mCmtList"), "删除");
        del.performClick();
        await(() -> title.getText().toString().equals("评论 (0)"));

        // A download still running when the page swipes on marks its own item, not the one shown.
        TextView action = field(d, "actionBtn");
        action.performClick();
        fling(d, true);
        assertEquals("海浪壁纸", ((TextView) field(d, "mTitleTv")).getText().toString());
        List<ThemeStore.Item> items = field(d, "items");
        await(() -> items.get(0).installed || items.get(1).installed);
        assertTrue(items.get(0).installed);
        assertFalse(items.get(1).installed);
        assertNull(field(d, "downloadedDoc"));
        assertEquals("下载", action.getText().toString());
    }

    static TextView exact(android.view.View v, String s) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(s)) return (TextView) v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                TextView t = exact(((android.view.ViewGroup) v).getChildAt(i), s);
                if (t != null) return t;
            }
        }
        return null;
    }

    private static EditText findInput(android.view.View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                EditText e = findInput(((android.view.ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    @Test
    public void importingAPkgOpensTheLocalPageAndApplyingMakesItCurrent() throws Exception {
        File pkg = CoreJobsTest.writePkg(new File(app.getCacheDir(), "ocean.pkg"), new String[]{"project.json", "bg.gif"},
                new byte[][]{"{\"title\":\"海底\"}".getBytes(StandardCharsets.UTF_8), RearServiceTest.RED_GIF});
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        File notPkg = new File(app.getCacheDir(), "note.txt");
        java.nio.file.Files.write(notPkg.toPath(), "just text, not a package".getBytes());
        m.onActivityResult(301, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notPkg)));
        assertEquals("不是 Wallpaper Engine 壁纸包", ShadowToast.getTextOfLatestToast());

        m.onActivityResult(301, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pkg)));
        Intent local = Shadows.shadowOf(m).getNextStartedActivity();
        assertEquals(ThemeDetailActivity.class.getName(), local.getComponent().getClassName());
        ThemeDetailActivity d = Robolectric.buildActivity(ThemeDetailActivity.class, local).setup().get();
        exact(d.getWindow().getDecorView(), "应用").performClick();
        assertTrue(ThemeManager.currentId(app).startsWith("we_"));
        assertEquals("bg.gif", ThemeManager.current(app).bg.file);
        assertEquals("海底", ThemeManager.current(app).name);
        ChargingReceiver.disable(app);
    }
}
