package com.example.seccondscreen;

import static com.example.seccondscreen.TestSupport.*;
import static org.junit.Assert.*;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDisplayManager;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: the stand-in web API, a 976×596 second display (the host's part), then the launcher
 * activity. Also the README's start example: it saves a screenshot of what opened to
 * target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherOpensTheHubWithTheSavedLoginAndTheRearBinding() throws Exception {
        resetRear();
        server();
        ShadowDisplayManager.addDisplay("w976dp-h596dp");
        Application app = RuntimeEnvironment.getApplication();
        UserStore.save(app, "tok", "小红", "x@y.zz", null, false, false, 7, "U7");
        UserStore.token = null;
        UserStore.username = null;

        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("小红", UserStore.username);
        await(RearInjector::isBound);

        View root = a.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap shot = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream o = new FileOutputStream(new File("target/start.png"))) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, o);
        }

        findText(root, "账号：小红").performClick();
        Intent next = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(ProfileEditActivity.class.getName(), next.getComponent().getClassName());
        findText(root, "意见反馈").performClick();
        assertEquals(FeedbackActivity.class.getName(), Shadows.shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        findText(root, "背屏控制中心").performClick();
        assertEquals(BackScreenService.ACTION_CONTROL, Shadows.shadowOf(app).getNextStartedService().getAction());
        // Pairing asks to post its notification first (SDK 33+), then starts.
        findText(root, "无线调试配对").performClick();
        org.robolectric.shadows.ShadowActivity.PermissionsRequest ask = Shadows.shadowOf(a).getLastRequestedPermission();
        assertEquals(android.Manifest.permission.POST_NOTIFICATIONS, ask.requestedPermissions[0]);
        assertNull(Shadows.shadowOf(app).getNextStartedService());
        Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        a.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[]{0});
        assertEquals(AdbPairingService.class.getName(), Shadows.shadowOf(app).getNextStartedService().getComponent().getClassName());
        ChargingReceiver.disable(app);
    }
}
