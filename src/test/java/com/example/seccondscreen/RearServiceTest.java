package com.example.seccondscreen;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.WindowManagerGlobal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import moe.shizuku.api.IUserService;
import rikka.shizuku.Shizuku;

/** The rear layer, bound through the Shizuku stand-in on a 976×596 second display. */
@RunWith(RobolectricTestRunner.class)
public class RearServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private int rearId;
    private IUserService svc;

    @Before
    public void setUp() {
        rearId = ShadowDisplayManager.addDisplay("w976dp-h596dp");
        IBinder[] got = new IBinder[1];
        Shizuku.bindUserService(new Shizuku.UserServiceArgs(
                new ComponentName(app, RearUserService.class.getName())).daemon(false), new ServiceConnection() {
            @Override public void onServiceConnected(ComponentName n, IBinder b) { got[0] = b; }
            @Override public void onServiceDisconnected(ComponentName n) { }
        });
        ShadowLooper.idleMainLooper();
        svc = IUserService.Stub.asInterface(got[0]);
    }

    @SuppressWarnings("unchecked")
    static List<View> windows() throws Exception {
        java.lang.reflect.Field f = WindowManagerGlobal.class.getDeclaredField("mViews");
        f.setAccessible(true);
        return new ArrayList<>((List<View>) f.get(WindowManagerGlobal.getInstance()));
    }

    /** The rear window drawn to a bitmap, or null when none is on the rear display. */
    static Bitmap rearPixels(int rearId) throws Exception {
        ShadowLooper.idleMainLooper();
        for (View v : windows()) {
            if (v.getDisplay() == null || v.getDisplay().getDisplayId() != rearId) continue;
            v.measure(View.MeasureSpec.makeMeasureSpec(976, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(596, View.MeasureSpec.EXACTLY));
            v.layout(0, 0, 976, 596);
            Bitmap b = Bitmap.createBitmap(976, 596, Bitmap.Config.ARGB_8888);
            v.draw(new Canvas(b));
            return b;
        }
        return null;
    }

    /** A 1×1 red GIF. */
    static final byte[] RED_GIF = {0x47,0x49,0x46,0x38,0x39,0x61,1,0,1,0,(byte)0x80,0,0,(byte)0xFF,0,0,0,0,0,
            0x21,(byte)0xF9,4,0,0x0A,0,0,0, 0x2C,0,0,0,0,1,0,1,0,0,2,2,0x44,1,0,0x3B};

    static byte[] solid(int color) {
        Bitmap b = Bitmap.createBitmap(976, 596, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, o);
        return o.toByteArray();
    }

    @Test
    public void overlaysWinInPriorityOrder() throws Exception {
        svc.showBitmap(solid(0xFF00FF00));
        svc.showCardPanel(solid(0xFF0000FF));
        assertEquals(0xFF0000FF, rearPixels(rearId).getPixel(5, 5));
        svc.showCharging(solid(0xFFFF0000));
        assertEquals(0xFFFF0000, rearPixels(rearId).getPixel(5, 5));
        svc.showNotification(solid(0xFFFFFFFF));
        assertEquals(0xFFFFFFFF, rearPixels(rearId).getPixel(5, 5));
        svc.showNotification(null);
        assertEquals(0xFFFF0000, rearPixels(rearId).getPixel(5, 5));
        svc.showCharging(null);
        svc.showCardPanel(null);
        assertEquals(0xFF00FF00, rearPixels(rearId).getPixel(5, 5));
    }

    @Test
    public void setMotionClosesTheDescriptorItIsHanded() throws Exception {
        File f = new File(app.getCacheDir(), "bg.gif");
        Files.write(f.toPath(), RED_GIF);
        ParcelFileDescriptor pfd = ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
        svc.setMotion("gif", "k1", pfd);
        assertFalse(pfd.getFileDescriptor().valid());
    }
}
