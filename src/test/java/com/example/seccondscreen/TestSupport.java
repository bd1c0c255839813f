package com.example.seccondscreen;

import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import standin.ApiServer;

/** Helpers shared by the tests: waiting on worker threads, private fields, view search. */
final class TestSupport {
    private TestSupport() {}

    static ApiServer server;

    /** The stand-in web API, started once, with the app pointed at it. */
    static ApiServer server() throws Exception {
        if (server == null) server = new ApiServer(0);
        System.setProperty("seccondscreen.server", server.base());
        return server;
    }

    /** Runs the main looper until cond holds (worker threads post back to it), 15 s at most. */
    interface Check { boolean ok() throws Exception; }

    static void await(Check cond) throws Exception {
        for (int i = 0; i < 300; i++) {
            ShadowLooper.idleMainLooper();
            if (cond.ok()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("condition not met in time");
    }

    /** A fresh app process's rear state, with the 976×596 second display added (the host's part). */
    static int startRear(android.app.Application app) throws Exception {
        resetRear();
        int id = org.robolectric.shadows.ShadowDisplayManager.addDisplay("w976dp-h596dp");
        RearInjector.init(app);
        return id;
    }

    /** Lets a bind that is still under way finish in this test's looper. */
    static void settleRear() throws Exception {
        Thread.sleep(400);
        await(() -> !(Boolean) get(RearInjector.class, "binding"));
    }

    /** RearInjector's binding is static: each test starts unbound, as a fresh app process does. */
    static void resetRear() throws Exception {
        for (String f : new String[]{"svc", "conn", "deathWatcher", "lastArgs"}) set(RearInjector.class, f, null);
        for (String f : new String[]{"binding", "desiredOn", "chargingActive", "notificationActive"}) set(RearInjector.class, f, false);
        set(RearInjector.class, "lastHeal", 0L);
        set(RearInjector.class, "lastMotionKey", "");
    }

    static void set(Class<?> c, String name, Object v) throws Exception {
        java.lang.reflect.Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, v);
    }

    static Object get(Class<?> c, String name) throws Exception {
        java.lang.reflect.Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(o);
    }

    /** The first TextView under root whose text contains s, or null. */
    static TextView findText(View root, String s) {
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(s)) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView t = findText(((ViewGroup) root).getChildAt(i), s);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** A picture file as a picker hands it back. */
    static Uri imageUri(File dir, int color) throws Exception {
        Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        File f = new File(dir, "pick" + color + ".png");
        try (FileOutputStream o = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
        return Uri.fromFile(f);
    }
}
