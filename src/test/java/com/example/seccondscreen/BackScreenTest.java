/*
 * Checks the rear-display features under Robolectric. These are BackScreenService showing,
 * updating, capturing and hiding its Presentation, the tile services that start that service, the
 * rear launcher grid, and the control center's torch and tile layout. startRear in setUp returns
 * the display id that every rear launch is checked against, and settleRear runs after each test.
 * Starts made by tiles or the service are read back as recorded intents, then replayed into
 * services or activities built by the test. The shared on flag lives in the rear
 * SharedPreferences, written by the service and read by the tile.
 */
package com.example.seccondscreen;

import static com.example.seccondscreen.TestSupport.*;
import static org.junit.Assert.*;

import android.app.ActivityOptions;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.service.quicksettings.Tile;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

/** BackScreenService's Presentation, the two tiles, the rear launcher and the control center. */
@RunWith(RobolectricTestRunner.class)
public class BackScreenTest {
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

    /**
     * Reads the flag set on show and cleared on hide, which the tile also reads.
     */
    private boolean rearOn() {
        return app.getSharedPreferences("rear", 0).getBoolean("on", false);
    }

    /**
     * One controller drives the whole Presentation lifecycle, with a new start id (1 to 4) for
     * each command.
     */
    @Test
    public void presentationShowUpdateCaptureHideAndTheTile() throws Exception {
        ServiceController<BackScreenService> c = Robolectric.buildService(BackScreenService.class,
                new Intent(BackScreenService.ACTION_SHOW)).create().startCommand(0, 1);
        // Taken from the service's presentation field so its display and showing state can be
        // checked.
        SecondScreenPresentation p = field(c.get(), "presentation");
        assertEquals(rearId, p.getDisplay().getDisplayId());
        assertTrue(p.isShowing());
        assertTrue(rearOn());

        c.withIntent(new Intent(BackScreenService.ACTION_UPDATE).putExtra(BackScreenService.EXTRA_MESSAGE, "你好背屏"))
                .startCommand(0, 2);
        // Runs pending main-looper work so the new message is in the view tree before it is
        // measured.
        ShadowLooper.idleMainLooper();
        android.view.View decor = p.getWindow().getDecorView();
        // Laid out by hand at 976 by 596 so the views get real sizes. The message must have some
        // height and end no lower than 596.
        decor.measure(android.view.View.MeasureSpec.makeMeasureSpec(976, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(596, android.view.View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 976, 596);
        TextView message = findText(decor, "你好背屏");
        assertTrue(message.getHeight() > 0 && message.getBottom() <= 596);
        // Capture must leave exactly one image in rear_shots under the cache dir, 976 pixels wide
        // like the layout above.
        c.withIntent(new Intent(BackScreenService.ACTION_CAPTURE)).startCommand(0, 3);
        File[] shots = new File(app.getCacheDir(), "rear_shots").listFiles();
        assertEquals(1, shots.length);
        assertEquals(976, android.graphics.BitmapFactory.decodeFile(shots[0].getPath()).getWidth());

        c.withIntent(new Intent(BackScreenService.ACTION_HIDE)).startCommand(0, 4);
        assertFalse(p.isShowing());
        assertFalse(rearOn());

        // The tile mirrors the flag and asks the service for the other state.
        RearTileService tile = Robolectric.setupService(RearTileService.class);
        // getNextStartedService returns the intent the tile passed to startService. It is read
        // back, not run.
        tile.onClick();
        assertEquals(BackScreenService.ACTION_SHOW, Shadows.shadowOf(app).getNextStartedService().getAction());
        // commit writes at once, so the flag is set before onStartListening reads it.
        app.getSharedPreferences("rear", 0).edit().putBoolean("on", true).commit();
        tile.onStartListening();
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
        tile.onClick();
        assertEquals(BackScreenService.ACTION_HIDE, Shadows.shadowOf(app).getNextStartedService().getAction());
    }

    /**
     * Builds a package with one exported activity named pkg.Main carrying label;
     * fakeApp("com.music", "音乐") gives the activity com.music.Main.
     */
    private static PackageInfo fakeApp(String pkg, String label) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.nonLocalizedLabel = label;
        ActivityInfo ai = new ActivityInfo();
        ai.packageName = pkg;
        ai.name = pkg + ".Main";
        ai.nonLocalizedLabel = label;
        ai.applicationInfo = pi.applicationInfo;
        ai.exported = true;
        pi.activities = new ActivityInfo[]{ai};
        return pi;
    }

    /** The next activity start, which must target the rear display. */
    private Intent nextOnRear() throws Exception {
        // Polled because the start can come after the service command returns. The options bundle
        // stored with that start must name rearId as its launch display.
        await(() -> Shadows.shadowOf(app).peekNextStartedActivityForResult() != null);
        org.robolectric.shadows.ShadowActivity.IntentForResult r = Shadows.shadowOf(app).getNextStartedActivityForResult();
        assertEquals(rearId, ActivityOptions.fromBundle(r.options).getLaunchDisplayId());
        return r.intent;
    }

    /**
     * Two apps are registered for MAIN/LAUNCHER. The launcher tile's start goes to
     * BackScreenService, which opens RearLauncherActivity on the rear, and its grid lists both
     * apps.
     */
    @Test
    public void launcherTileOpensTheRearLauncherAndATapLaunchesThere() throws Exception {
        for (String[] a : new String[][]{{"com.music", "音乐"}, {"com.clock", "时钟"}}) {
            PackageInfo pi = fakeApp(a[0], a[1]);
            Shadows.shadowOf(app.getPackageManager()).installPackage(pi);
            android.content.pm.ResolveInfo ri = new android.content.pm.ResolveInfo();
            ri.activityInfo = pi.activities[0];
            Shadows.shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), ri);
        }
        Robolectric.setupService(RearLauncherTileService.class).onClick();
        Intent svc = Shadows.shadowOf(app).getNextStartedService();
        assertEquals(BackScreenService.ACTION_LAUNCHER, svc.getAction());
        // The recorded intent is replayed into a newly built service to run the command it asks
        // for.
        Robolectric.buildService(BackScreenService.class, svc).create().startCommand(0, 1);

        Intent launcher = nextOnRear();
        assertEquals(RearLauncherActivity.class.getName(), launcher.getComponent().getClassName());
        // Built with the same launch-display options, so the activity sits on the rear display as
        // its start asked.
        RearLauncherActivity l = Robolectric.buildActivity(RearLauncherActivity.class, launcher,
                ActivityOptions.makeBasic().setLaunchDisplayId(rearId).toBundle()).setup().get();
        GridView grid = (GridView) ((android.view.ViewGroup) l.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(2, grid.getAdapter().getCount());
        // Position 1 opens com.music, and nextOnRear also checks that this launch targets the rear
        // display.
        grid.performItemClick(null, 1, 1);
        assertEquals("com.music", nextOnRear().getComponent().getPackageName());

        // Back does not leave the launcher: it starts RearLauncherActivity again on the rear
        // display.
        l.onBackPressed();
        assertEquals(RearLauncherActivity.class.getName(), nextOnRear().getComponent().getClassName());
    }

    /**
     * A camera with id 0 gives the torch something to switch. The control center opens on the rear
     * and turns the torch on. It holds activityMode on the injected RearUserService while alive,
     * and later lays out a tile set passed as JSON.
     */
    @Test
    public void controlCenterTileTurnsTheTorchOn() throws Exception {
        CameraManager cm = app.getSystemService(CameraManager.class);
        Shadows.shadowOf(cm).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        Robolectric.buildService(BackScreenService.class, new Intent(BackScreenService.ACTION_CONTROL))
                .create().startCommand(0, 1);
        Intent cc = nextOnRear();
        assertEquals(RearControlCenterActivity.class.getName(), cc.getComponent().getClassName());
        android.os.Bundle onRear = ActivityOptions.makeBasic().setLaunchDisplayId(rearId).toBundle();
        org.robolectric.android.controller.ActivityController<RearControlCenterActivity> ac =
                Robolectric.buildActivity(RearControlCenterActivity.class, cc, onRear).setup();
        TextView torch = findText(ac.get().getWindow().getDecorView(), "手电筒");
        // Waits until the label first reads off, so the on label polled later comes from the
        // click.
        await(() -> torch.getText().toString().endsWith("关"));
        torch.performClick();
        await(() -> Shadows.shadowOf(cm).getTorchMode("0"));
        // Advances the main looper by one second so delayed work on it runs before the label is
        // polled.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        await(() -> torch.getText().toString().endsWith("开"));

        // On the rear display it puts the layer aside until it closes.
        RearUserService s = (RearUserService) get(RearInjector.class, "svc");
        // activityMode is true while the control center is open and must drop back once the
        // activity is destroyed.
        assertTrue((Boolean) field(s, "activityMode"));
        ac.pause().stop().destroy();
        await(() -> !(Boolean) field(s, "activityMode"));

        // Opened by the service, it lays out the tile set the service was given.
        await(() -> field(s, "controlTiles") != null);
        // The accent -16711936 is 0xFF00FF00, and the two tiles have actions 3 and 0. The grid
        // then has two cells in that order. The torch cell, still on from the click above, reads
        // its label plus the on state, and its background takes the accent colour.
        s.setControlTiles("{\"accent\":-16711936,\"tiles\":[{\"action\":3,\"label\":\"熄屏\"},{\"action\":0,\"label\":\"手电\"}]}");
        s.openControlCenter();
        RearControlCenterActivity b = Robolectric.buildActivity(RearControlCenterActivity.class, nextOnRear(), onRear).setup().get();
        android.view.ViewGroup grid = (android.view.ViewGroup) ((android.view.ViewGroup) b.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(2, grid.getChildCount());
        await(() -> ((TextView) grid.getChildAt(1)).getText().toString().equals("手电\n开"));
        assertTrue(((TextView) grid.getChildAt(0)).getText().toString().startsWith("熄屏"));
        assertEquals(0xFF00FF00, ((android.graphics.drawable.GradientDrawable) grid.getChildAt(1).getBackground()).getColor().getDefaultColor());
    }
}
