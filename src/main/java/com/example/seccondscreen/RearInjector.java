package com.example.seccondscreen;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;

import moe.shizuku.api.IUserService;

import rikka.shizuku.Shizuku;

/**
 * Thin client that binds RearUserService through Shizuku and forwards
 * rear-display requests to it.
 */
public final class RearInjector {

    private static final String PKG = "com.example.seccondscreen";
    /** Version passed to Shizuku's UserServiceArgs. */
    public static final int VERSION = 59;

    private static volatile IUserService svc;
    private static volatile boolean binding;
    private static ServiceConnection conn;
    private static IBinder.DeathRecipient deathWatcher;
    private static Shizuku.UserServiceArgs lastArgs;
    private static volatile boolean desiredOn;     // true = layer should be visible
    private static volatile long lastHeal;         // throttle self-heal rebinds

    // Listeners fired whenever the binding state changes.
    public interface StateListener { void onStateChanged(); }
    private static final java.util.concurrent.CopyOnWriteArrayList<StateListener> listeners =
            new java.util.concurrent.CopyOnWriteArrayList<>();
    public static void addListener(StateListener l) { listeners.add(l); }
    public static void removeListener(StateListener l) { listeners.remove(l); }
    private static void notifyChanged() {
        for (StateListener l : listeners) {
            try { l.onStateChanged(); } catch (Throwable ignored) {}
        }
    }

    private RearInjector() {}

    public static synchronized boolean isBound() {
        if (svc == null) {
            android.util.Log.d("RearInjector", "isBound: svc=null → false");
            return false;
        }
        try {
            boolean alive = svc.asBinder().pingBinder();
            android.util.Log.d("RearInjector", "isBound: pingBinder → " + alive);
            return alive;
        } catch (Throwable t) {
            android.util.Log.w("RearInjector", "isBound: pingBinder threw " + t);
            return false;
        }
    }

    public static boolean isDesiredOn() { return desiredOn; }

    /** Warm up the Shizuku binding so the first tap is instant. */
    public static synchronized void prebind() {
        android.util.Log.i("RearInjector", "prebind called, svc=" + svc + " binding=" + binding);
        if (svc != null || binding) return;
        bind(r -> android.util.Log.i("RearInjector", "bind result: " + r));
    }

    public static synchronized void bind(Callback cb) {
        android.util.Log.i("RearInjector", "bind called (VERSION=" + VERSION + ")");
        if (svc != null) { cb.onResult("already bound"); return; }
        if (binding) { cb.onResult("bind in progress"); return; }
        bindInternal(cb, 0);
    }

    /** Retries up to 3 times (after 0 ms / 1 s / 3 s) while Shizuku's binder
     *  is not reachable yet. */
    private static void bindInternal(Callback cb, int attempt) {
        android.util.Log.i("RearInjector", "bindInternal attempt=" + attempt);
        if (!Shizuku.pingBinder()) {
            android.util.Log.e("RearInjector", "Shizuku.pingBinder() failed");
            if (attempt < 3) {
                // Index 0..2 matches attempt 0..2, so the first retry runs at once, then after 1 s
                // and 3 s; attempt 3 gives up before indexing past the array.
                long backoff = new long[]{0, 1000, 3000}[attempt];
                android.util.Log.w("RearInjector",
                        "Shizuku not ready, retrying in " + backoff + "ms (attempt "
                                + (attempt + 1) + "/3)");
                // The retry runs on a fresh thread and outside the class lock, so the caller of
                // bind returns at once and the callback may fire later from this thread. binding
                // stays set meanwhile, so a second bind does not start a second retry chain.
                binding = true;
                new Thread(() -> {
                    try { Thread.sleep(backoff); } catch (InterruptedException ignored) { binding = false; return; }
                    bindInternal(cb, attempt + 1);
                }, "rear-bind-retry").start();
                return;
            }
            binding = false;
            cb.onResult("Shizuku not ready (retries exhausted)");
            return;
        }
        // Clean orphaned rear-user processes (any version) so only ours survives.
        try {
            String[] cmd = { "sh", "-c", "ps -A | grep rear-user || true" };
            Process p = Runtime.getRuntime().exec(cmd);
            java.io.BufferedReader rdr = new java.io.BufferedReader(new java.io.InputStreamReader(p.getInputStream()));
            java.util.List<String> lines = new java.util.ArrayList<>();
            String ln;
            while ((ln = rdr.readLine()) != null) lines.add(ln);
            rdr.close();
            // Waited for and destroyed, which closes its remaining streams.
            p.waitFor();
            p.destroy();
            // With "|| true" the command exits cleanly on no match, so an empty output, or one
            // blank line, means nothing to kill.
            if (lines.size() > 1 || (lines.size() == 1 && !lines.get(0).trim().isEmpty())) {
                android.util.Log.w("RearInjector", "found stale rear-user, killing: " + lines);
                String[] kill = { "sh", "-c", "pkill -9 -f rear-user || true" };
                Process k = Runtime.getRuntime().exec(kill);
                k.waitFor();
                k.destroy();
            } else {
                android.util.Log.d("RearInjector", "no stale rear-user found, skip pkill");
            }
        } catch (Throwable t) {
            android.util.Log.w("RearInjector", "pkill check failed (ok)", t);
        }
        // Give the killed processes a moment to go away before bindUserService.
        try { Thread.sleep(300); } catch (InterruptedException ignored) {}
        binding = true;

        lastArgs = new Shizuku.UserServiceArgs(new ComponentName(PKG, RearUserService.class.getName()))
                .daemon(true)
                .processNameSuffix("rear-user")
                .tag("secondscreen")
                .version(VERSION);
        android.util.Log.i("RearInjector", "calling Shizuku.bindUserService...");
        conn = new ServiceConnection() {
            @Override public void onServiceConnected(ComponentName name, IBinder service) {
                android.util.Log.i("RearInjector", "onServiceConnected!");
                handleBinder(service, cb);
            }
            @Override public void onServiceDisconnected(ComponentName name) {
                android.util.Log.w("RearInjector", "onServiceDisconnected, was svc=" + (svc != null));
                // Clearing both flags lets the next bind start over instead of reporting "bind in
                // progress".
                synchronized (RearInjector.class) { svc = null; binding = false; }
                notifyChanged();
            }
        };
        try {
            Shizuku.bindUserService(lastArgs, conn);
            android.util.Log.i("RearInjector", "bindUserService returned");
        } catch (Throwable t) {
            android.util.Log.e("RearInjector", "bindUserService ERR", t);
            // Reset here so a failed bind does not leave the flag stuck and block every later
            // bind.
            binding = false;
            // The null check matters only here and in handleBinder; the early returns in bind and
            // bindInternal call cb directly and need a non-null callback.
            if (cb != null) cb.onResult("bind ERR " + t);
        }
    }

    private static void handleBinder(IBinder service, Callback cb) {
        IUserService s;
        try {
            s = IUserService.Stub.asInterface(service);
        } catch (Throwable t) {
            // A failed conversion leaves svc null, so the next bind or ensure retries.
            binding = false;
            if (cb != null) cb.onResult("asInterface ERR " + t);
            return;
        }
        // Watch the remote binder so a dead daemon clears svc and the next bind
        // rebuilds it.
        try {
            IBinder remote = service;
            // Only one death recipient is kept; the previous one is unlinked from the new binder,
            // which can fail if it was linked to an older binder, and that failure is ignored.
            if (deathWatcher != null) {
                try { remote.unlinkToDeath(deathWatcher, 0); } catch (Throwable ignored) {}
            }
            deathWatcher = new IBinder.DeathRecipient() {
                @Override public void binderDied() {
                    android.util.Log.w("RearInjector",
                            "binderDied! clearing svc (was null? " + (svc == null) + ")");
                    synchronized (RearInjector.class) { svc = null; binding = false; }
                    notifyChanged();
                }
            };
            remote.linkToDeath(deathWatcher, 0);
        } catch (Throwable t) {
            android.util.Log.w("RearInjector", "linkToDeath failed", t);
        }
        // svc is published before the hello call and the pushes below, so waiters in ensure and
        // waitReady may run before the tiles, assets and auto-off reach the fresh process.
        synchronized (RearInjector.class) { svc = s; binding = false; }
        notifyChanged();
        try {
            String info = s.hello();
            android.util.Log.i("RearInjector", "hello() → " + info);
        } catch (Throwable t) {
            android.util.Log.w("RearInjector", "hello() failed: " + t);
        }
        pushWidgetAssets(s);
        // A new binder is a fresh process: push the control tiles to it.
        // Each push runs on its own thread so a slow binder call does not hold up the connection
        // callback; their order relative to each other is not fixed.
        new Thread(() -> {
            try { s.setControlTiles(ControlTiles.encode(0xFF2E8BFF)); }
            catch (Throwable t) { android.util.Log.w("RearInjector","setControlTiles failed",t); }
        }, "rear-ctrltiles").start();
        // Re-sync the saved auto-off timer to the fresh process.
        new Thread(() -> {
            // Reads the value saved by setAutoOff, so a daemon restart keeps the user's timer; 0
            // is used when no context or pref exists.
            try { s.setAutoOff(loadAutoOffPref()); }
            catch (Throwable t) { android.util.Log.w("RearInjector","setAutoOff sync failed",t); }
        }, "rear-autooff").start();
        // An empty key makes the next pushTo hand the motion file over again instead of skipping
        // it as unchanged.
        lastMotionKey = ""; // force a re-push: the service is a fresh process now
        if (cb != null) cb.onResult("connected");
        // If the layer was already wanted on before the service connected,
        // push the first frame now.
        if (desiredOn) {
            new Thread(() -> {
                try { pushTo(s); } catch (Throwable ignored) {}
            }, "rear-firstframe").start();
        }
    }

    /** Push the widget assets (none, plus the default accent colour) to the
     *  rear-user process on a worker thread. */
    private static void pushWidgetAssets(IUserService s) {
        new Thread(() -> {
            try {
                s.setWidgetAssets(null, null, 0xFF2E8BFF);
            } catch (Throwable t) {
                android.util.Log.w("RearInjector", "pushWidgetAssets failed", t);
            }
        }, "rear-widgetassets").start();
    }

    /** Send the current static theme PNG as a SWITCH_THEME broadcast instead of
     *  going through the bound service. Returns false for motion themes, a missing
     *  context or theme, or on any error. */
    public static boolean pushViaBroadcast() {
        // Without init there is no context to render with, so the broadcast path is unavailable.
        if (ctx == null) return false;
        try {
            ThemeDoc doc = ThemeManager.current(ctx);
            if (doc == null) return false;
            // Motion backgrounds need a file descriptor via setMotion, which a broadcast cannot
            // carry.
            if (motionKindOf() != null) return false; // motion themes are not handled here
            byte[] png = ThemeRenderer.render(ctx, doc);
            android.content.Intent it = new android.content.Intent(
                    "com.example.seccondscreen.SWITCH_THEME");
            it.putExtra("png", png);
            ctx.sendBroadcast(it);
            // Reset so the next pushTo through the service sends the motion file again.
            lastMotionKey = "";
            android.util.Log.d("RearInjector", "switch-theme broadcast sent (" + png.length + "B)");
            return true;
        } catch (Throwable t) {
            android.util.Log.w("RearInjector", "switch-theme broadcast failed", t);
            return false;
        }
    }

    /** Fire-and-forget: ensure the Shizuku service is connected, then call
     *  `after` (on a worker thread if a bind was needed). */
    public static void ensure(final Runnable after) {
        // When already bound, `after` runs on the caller's thread; otherwise it runs on the worker
        // thread below.
        if (svc != null) { after.run(); return; }
        bind(r -> { /* connection will come back asynchronously */ });
        new Thread(() -> {
            // poll up to 5 s for the binder to come online
            for (int i = 0; i < 50 && svc == null; i++) {
                // On interrupt `after` is never run, so callers waiting on it, like the latch in
                // getRearDisplayId, fall back to their own timeout.
                try { Thread.sleep(100); } catch (InterruptedException e) { return; }
            }
            after.run();
        }, "rear-ensure").start();
    }

    /** Launch a component on the given display. */
    public static void launchOnDisplay(final String component, final int displayId) {
        // Display ids of 0 and below are rejected before any bind is attempted.
        if (component == null || displayId <= 0) return;
        ensure(new Runnable() { public void run() {
            try {
                if (svc != null) {
                    android.util.Log.d("RearInjector", "launchOnDisplay -> " + svc.launchOnDisplay(component, displayId));
                } else {
                    android.util.Log.w("RearInjector", "launchOnDisplay: svc null");
                }
            } catch (Throwable t) { android.util.Log.w("RearInjector","launchOnDisplay failed",t); }
        }});
    }

    /** Route a Control Center tile tap to the service. */
    public static void controlCenter(final int action) {
        ensure(new Runnable() { public void run() {
            try {
                if (svc != null) {
                    String r = svc.controlCenter(action);
                    android.util.Log.d("RearInjector", "controlCenter(" + action + ") -> " + r);
                }
            } catch (Throwable t) { android.util.Log.w("RearInjector","controlCenter failed",t); }
        }});
    }

    /** Live state of the Control Center tiles, or null if not bound or on error.
     *  Blocks on the binder. */
    public static int[] controlState() {
        // Does not trigger a bind; returns null until something else has connected.
        if (svc == null) return null;
        try { return svc.controlState(); }
        catch (Throwable t) { android.util.Log.w("RearInjector","controlState failed",t); return null; }
    }

    /** Physical rear display id, or -1 if the service is unavailable. */
    public static int getRearDisplayId() {
        // Wait up to 5 s for the Shizuku service to connect.
        if (svc == null) {
            java.util.concurrent.CountDownLatch latch = new java.util.concurrent.CountDownLatch(1);
            // The latch counts down when ensure gives up or succeeds; the 5 s await matches
            // ensure's own polling limit.
            ensure(latch::countDown);
            try { latch.await(5, java.util.concurrent.TimeUnit.SECONDS); } catch (InterruptedException ignored) {}
        }
        // Re-checked because the latch also fires after a timeout with no binding.
        if (svc == null) return -1;
        try { return svc.getRearDisplayId(); } catch (Throwable t) { return -1; }
    }

    /** Launch an Activity on the rear display. */
    public static void launchRearActivity(final String component) {
        ensure(new Runnable() { public void run() {
            try {
                if (svc != null) {
                    android.util.Log.d("RearInjector", "launchRearActivity -> " + svc.launchRearActivity(component));
                } else {
                    android.util.Log.w("RearInjector", "launchRearActivity: svc null");
                }
            } catch (Throwable t) { android.util.Log.w("RearInjector","launchRearActivity failed",t); }
        }});
    }

    public static void setActivityMode(final boolean on) {
        ensure(new Runnable() { public void run() {
            try { if (svc != null) svc.setActivityMode(on); else android.util.Log.w("RearInjector","setActivityMode: svc null"); }
            catch (Throwable t) { android.util.Log.w("RearInjector","setActivityMode failed",t); }
        }});
    }

    /** Open the Control Center on the rear display. */
    public static void openControlCenter() {
        ensure(new Runnable() { public void run() {
            try { if (svc != null) svc.openControlCenter(); else android.util.Log.w("RearInjector","openControlCenter: svc null"); }
            catch (Throwable t) { android.util.Log.w("RearInjector","openControlCenter failed",t); }
        }});
    }

    private static Context ctx;
    /** Call once so the current theme can be rendered later. Also installs a
     *  Shizuku permission-result listener that notifies listeners on a grant. */
    public static void init(Context context) {
        // Once per process: the hub calls this each time it is created.
        if (ctx == context.getApplicationContext()) return;
        ctx = context.getApplicationContext();
        // RearServiceMain (the app_process entry) hands its binder over in this broadcast.
        ctx.registerReceiver(new android.content.BroadcastReceiver() {
            @Override public void onReceive(Context c, android.content.Intent i) {
                handleBinder(i.getExtras().getBinder(RearServiceMain.EXTRA_BINDER), null);
            }
        }, new android.content.IntentFilter(RearServiceMain.ACTION_BINDER), Context.RECEIVER_EXPORTED);
        try {
            Shizuku.addRequestPermissionResultListener(new Shizuku.OnRequestPermissionResultListener() {
                @Override public void onRequestPermissionResult(int code, int result) {
                    // 0 is the grant value; a denial is ignored and notifies no listener.
                    if (result == 0 /* PackageManager.PERMISSION_GRANTED */) notifyChanged();
                }
            });
        } catch (Throwable t) {
            android.util.Log.w("RearInjector", "addRequestPermissionResultListener failed", t);
        }
    }

    /** Render the current theme to PNG. */
    private static byte[] renderTheme() {
        return ThemeRenderer.render(ctx, ThemeManager.current(ctx));
    }

    // Key of the motion background last handed to the service; empty = none.
    private static volatile String lastMotionKey = "";

    /** "gif"/"mp4" when the current background is a motion image file, else null. */
    private static String motionKindOf() {
        ThemeDoc d = ThemeManager.current(ctx);
        // Only image backgrounds with a file can be motion; any other type is treated as static.
        if (d == null || d.bg == null || !"image".equals(d.bg.type) || d.bg.file == null) return null;
        // Locale.US keeps the lowercase conversion of the extension independent of the device
        // language.
        String n = d.bg.file.toLowerCase(java.util.Locale.US);
        if (n.endsWith(".gif")) return "gif";
        if (n.endsWith(".mp4")) return "mp4";
        return null;
    }

    private static String pushTo(IUserService target) throws Exception {
        ThemeDoc doc = ThemeManager.current(ctx);
        String mk = motionKindOf();
        if (mk == null) {
            // Static theme: clear any motion background that is still set.
            if (lastMotionKey.length() > 0) {
                // Errors here are ignored, but the key is still cleared so the next motion theme
                // is sent again.
                try { target.setMotion(null, null, null); } catch (Throwable ignore) {}
                lastMotionKey = "";
            }
            return target.showBitmap(renderTheme());
        }
        // Motion themes render with the extra flag and are sent via showBitmapEx, unlike the
        // static path.
        byte[] fit = ThemeRenderer.render(ctx, doc, true);
        java.io.File f = new java.io.File(doc.assetsDir, doc.bg.file);
        // Including the modification time means an edited file at the same path counts as a new
        // background.
        String key = mk + ":" + f.getAbsolutePath() + ":" + f.lastModified();
        // Hand the motion file over only when it changed.
        if (!key.equals(lastMotionKey)) {
            // The descriptor is closed here right after the call; the service is expected to have
            // taken what it needs from it by then.
            android.os.ParcelFileDescriptor pfd =
                android.os.ParcelFileDescriptor.open(f, android.os.ParcelFileDescriptor.MODE_READ_ONLY);
            try { target.setMotion(mk, key, pfd); }
            finally { try { pfd.close(); } catch (Throwable ignore) {} }
            // Recorded only after setMotion returned; a failure throws past this line, so the next
            // push retries.
            lastMotionKey = key;
        }
        return target.showBitmapEx(fit, true);
    }

    /**
     * assetPath is not used; the theme comes from ThemeManager.
     */
    public static synchronized void show(String assetPath, Callback cb) {
        // Set before binding so handleBinder pushes the first frame even if this call's own push
        // finds no service.
        desiredOn = true;
        ensure(new Runnable() { public void run() {
            IUserService target = svc;
            if (target == null) {
                cb.onResult("bind failed");
                return;
            }
            push(target, cb);
        }});
    }

    private static void push(IUserService target, Callback cb) {
        try {
            cb.onResult(pushTo(target));
        } catch (Throwable t) {
            cb.onResult("show ERR " + t);
        }
    }

    /** Re-render and re-push the rear layer with the current theme. When the
     *  service is not bound, falls back to pushViaBroadcast() on a worker thread. */
    public static synchronized void pushNow(Callback cb) {
        IUserService target = svc;
        if (target == null) {
            // A no-op callback is used so the broadcast result is not lost to a null dereference.
            Callback c = (cb != null) ? cb : new Callback() { public void onResult(String r) {} };
            new Thread(() -> {
                c.onResult(pushViaBroadcast() ? "broadcast" : "not bound");
            }, "rear-bcswitch").start();
            return;
        }
        // This push runs on the caller's thread while holding the class lock, so a slow render
        // blocks all other synchronized calls.
        push(target, (cb != null) ? cb : new Callback() { public void onResult(String r) {} });
    }

    public static synchronized void hide(Callback cb) {
        // Cleared first so queryState no longer triggers self-heal after a deliberate hide.
        desiredOn = false;
        lastMotionKey = "";
        IUserService target = svc;
        if (target == null) { cb.onResult("not bound"); return; }
        try {
            cb.onResult(target.hide());
        } catch (Throwable t) {
            cb.onResult("hide ERR " + t);
        }
        // svc is dropped while the daemon stays alive, so the next request rebinds; the connection
        // is unbound (the daemon kept) so rebinding does not add another.
        svc = null;
        try { Shizuku.unbindUserService(lastArgs, conn, false); } catch (Throwable ignored) {}
    }

    /** Render the todo list and show it on the rear display. */
    public static void showTodo(Context ctx, Callback cb) {
        ensure(new Runnable() { public void run() {
            IUserService target = svc;
            if (target == null) { cb.onResult("bind failed"); return; }
            try {
                byte[] png = TodoRenderer.render(TodoStore.load(ctx));
                // Marked as wanted on only after rendering succeeded.
                desiredOn = true;
                cb.onResult(target.showBitmap(png));
            } catch (Throwable t) { cb.onResult("todo ERR " + t); }
        }});
    }

    /** Mark charging as active and notification as inactive without talking to
     *  the service. */
    public static void forceChargingActive() {
        // Only local flags change; the rear display shows nothing new from this call.
        chargingActive = true;
        notificationActive = false;
    }

    /** Charging overlay; null clears. */
    public static synchronized void showCharging(byte[] png) {
        chargingActive = true;
        desiredOn = true;
        ensure(new Runnable() { public void run() {
            IUserService target = svc;
            if (target == null) return;
            try { target.showCharging(png); } catch (Throwable ignored) {}
        }});
    }

    /** Push the charging overlay synchronously on the caller's thread. Returns
     *  true only if it was delivered; false (never throws) if the service is not
     *  bound or the call failed. */
    public static boolean syncShowCharging(byte[] png) {
        chargingActive = true;
        desiredOn = true;
        IUserService target = svc;
        if (target == null) {
            return false;
        }
        try {
            target.showCharging(png);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** Block the caller up to 3 s for the service to come online, then return
     *  whether it did. */
    public static boolean waitReady() {
        final long gaveUpAt = android.os.SystemClock.elapsedRealtime() + 3000L;
        while (android.os.SystemClock.elapsedRealtime() < gaveUpAt) {
            if (svc != null) return true;
            try { Thread.sleep(50); }
            catch (InterruptedException e) { return false; }
        }
        return svc != null;
    }

    public static synchronized void exitCharging() {
        chargingActive = false;
        IUserService target = svc;
        if (target == null) return;
        try { target.showCharging(null); } catch (Throwable ignored) {}
        // Restore the normal view.
        new Thread(new Runnable() { public void run() {
            // Reads svc again on the worker, so it may push to a newer binding, or throw on null,
            // which is ignored.
            try { pushTo(svc); } catch (Throwable ignored) {}
        }}, "rear-charging-exit").start();
    }

    private static volatile boolean chargingActive;
    public static boolean isChargingActive() { return chargingActive; }

    /** Show a notification render on the rear display; null clears. */
    public static synchronized void showNotification(byte[] png) {
        // Notification and charging views are treated as exclusive: showing one clears the other's
        // flag.
        chargingActive = false;
        notificationActive = true;
        desiredOn = true;
        ensure(new Runnable() { public void run() {
            IUserService target = svc;
            if (target == null) return;
            try { target.showNotification(png); } catch (Throwable ignored) {}
        }});
    }
    public static synchronized void exitNotification() {
        notificationActive = false;
        IUserService target = svc;
        if (target == null) return;
        try { target.showNotification(null); } catch (Throwable ignored) {}
        // Restore the normal view.
        new Thread(new Runnable() { public void run() {
            try { pushTo(svc); } catch (Throwable ignored) {}
        }}, "rear-notification-exit").start();
    }
    public static boolean isNotificationActive() { return notificationActive; }
    private static volatile boolean notificationActive;

    /** Show / clear the fullscreen card panel. */
    public static synchronized void showCardPanel(byte[] png) {
        ensure(new Runnable() { public void run() {
            IUserService target = svc;
            if (target == null) return;
            try { target.showCardPanel(png); } catch (Throwable ignored) {}
        }});
    }
    public static synchronized void exitCardPanel() {
        IUserService target = svc;
        if (target == null) return;
        try { target.showCardPanel(null); } catch (Throwable ignored) {}
    }
    /** Push the chrome + all artworks as one blob plus the end offset of each
     *  artwork. */
    public static synchronized void setCardArtwork(final byte[] chrome, byte[][] artworks) {
        final java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
        final int[] ends = new int[artworks.length];
        for (int i = 0; i < artworks.length; i++) {
            // Each end is the running total; for artworks of 10, 5 and 7 bytes, ends is {10, 15,
            // 22}, so artwork i spans ends[i-1] to ends[i].
            bos.write(artworks[i], 0, artworks[i].length);
            ends[i] = bos.size();
        }
        // The blob is built on the caller's thread before binding, so the caller's arrays can
        // change afterwards without affecting it.
        final byte[] blob = bos.toByteArray();
        ensure(new Runnable() { public void run() {
            IUserService target = svc;
            if (target == null) return;
            try { target.setCardArtwork(chrome, blob, ends); } catch (Throwable ignored) {}
        }});
    }
    public static void setCardSlugs(final String[] slugs) {
        ensure(new Runnable() { public void run() {
            IUserService target = svc;
            if (target == null) return;
            try { target.setCardSlugs(slugs); } catch (Throwable ignored) {}
        }});
    }
    /** The centre card of the panel shown on the rear. */
    public static void setCardIndex(final int idx) {
        ensure(new Runnable() { public void run() {
            IUserService target = svc;
            if (target == null) return;
            try { target.setCardIndex(idx); } catch (Throwable ignored) {}
        }});
    }
    public static void openCardWeb(final String slug) {
        ensure(new Runnable() { public void run() {
            IUserService target = svc;
            if (target == null) return;
            try { target.openCardWeb(slug); } catch (Throwable ignored) {}
        }});
    }
    public static void closeCardWeb() {
        IUserService target = svc;
        if (target == null) return;
        try { target.closeCardWeb(); } catch (Throwable ignored) {}
    }
    /** Forward a rear touch into the card web view. */
    public static void cardWebTouch(int x, int y, int action) {
        IUserService target = svc;
        if (target == null) return;
        try { target.cardWebTouch(x, y, action); } catch (Throwable ignored) {}
    }
    /** Push a card-web frame. Blocking. */
    public static void pushCardWebFrame(byte[] png) {
        IUserService target = svc;
        if (target == null) return;
        try { target.pushCardWebFrame(png); } catch (Throwable ignored) {}
    }

    /** Ask the service for the rear geometry via reflection; falls back to the
     *  hello() text when that method is unavailable. */
    public static synchronized void queryRearGeometry(Context ctx, final Callback cb) {
        ensure(new Runnable() { public void run() {
            IUserService target = svc;
            if (target == null) { cb.onResult("bind failed"); return; }
            String r;
            try {
                // Looked up by reflection so an IUserService without this method falls back to the
                // hello text instead of failing.
                java.lang.reflect.Method mm = target.getClass().getMethod("queryRearGeometry");
                r = (String) mm.invoke(target);
            } catch (Throwable t) {
                try { r = "parsed_from_hello:" + target.hello(); }
                catch (Throwable t2) { cb.onResult("ERR " + t2); return; }
            }
            try {
                android.util.Log.d("RearInjector", "queryRearGeometry → " + r);
                cb.onResult(r);
            } catch (Throwable t) {
                cb.onResult("ERR " + t);
            }
        }});
    }

    /** Rear geometry {w, h, punch} from the "rear_geom" prefs when written less
     *  than an hour ago, else the built-in defaults. */
    public static int[] cachedRearGeometry(Context ctx) {
        try {
            SharedPreferences prefs = ctx.getSharedPreferences("rear_geom", Context.MODE_PRIVATE);
            long ts = prefs.getLong("ts", 0L);
            // A ts of 0 means never written; values older than 3600000 ms (one hour) fall back to
            // the defaults.
            if (ts > 0L && System.currentTimeMillis() - ts < 3600000L) {
                // Missing keys inside a fresh entry use the same defaults as the fallback below.
                return new int[]{prefs.getInt("w", CardPanelRenderer.DEF_REAR_W), prefs.getInt("h", CardPanelRenderer.DEF_REAR_H),
                        prefs.getInt("punch", CardPanelRenderer.DEF_PUNCH_W)};
            }
        } catch (Throwable ignored) {}
        return new int[]{CardPanelRenderer.DEF_REAR_W, CardPanelRenderer.DEF_REAR_H, CardPanelRenderer.DEF_PUNCH_W};
    }

    public static synchronized void adjust(final float alpha, final float dx, final float dy,
                                           final float sx, final float sy, final Callback cb) {
        ensure(new Runnable() { public void run() {
            IUserService target = svc;
            if (target == null) { cb.onResult("bind failed"); return; }
            try {
                cb.onResult(target.adjust(alpha, dx, dy, sx, sy));
            } catch (Throwable t) {
                cb.onResult("adjust ERR " + t);
            }
        }});
    }

    public static synchronized void queryAdjust(final Callback cb) {
        ensure(new Runnable() { public void run() {
            IUserService target = svc;
            if (target == null) { cb.onResult("bind failed"); return; }
            try {
                float[] v = target.queryAdjust();
                // Only the first four values are reported; a shorter array throws and is reported
                // as a query error.
                cb.onResult(v[0] + "," + v[1] + "," + v[2] + "," + v[3]);
            } catch (Throwable t) {
                cb.onResult("query ERR " + t);
            }
        }});
    }

    /** Auto-off timer in minutes (0 = none). */
    public static synchronized void setAutoOff(final int minutes, final Callback cb) {
        // Saved before the bind, so even a failed call here is re-applied by handleBinder on the
        // next connection.
        saveAutoOffPref(minutes);   // saved first so it survives a dead daemon
        ensure(new Runnable() { public void run() {
            IUserService target = svc;
            if (target == null) { cb.onResult("bind failed"); return; }
            try { cb.onResult(target.setAutoOff(minutes)); } catch (Throwable t) { cb.onResult("ERR " + t); }
        }});
    }

    public static synchronized void queryAutoOff(final Callback cb) {
        ensure(new Runnable() { public void run() {
            IUserService target = svc;
            if (target == null) { cb.onResult("bind failed"); return; }
            try { cb.onResult(String.valueOf(target.queryAutoOff())); } catch (Throwable t) { cb.onResult("ERR " + t); }
        }});
    }

    public static synchronized void powerOffNow(final Callback cb) {
        ensure(new Runnable() { public void run() {
            IUserService target = svc;
            if (target == null) { cb.onResult("bind failed"); return; }
            try { cb.onResult(target.powerOff()); } catch (Throwable t) { cb.onResult("ERR " + t); }
        }});
    }

    public static synchronized void setNotifPollEnabled(final boolean on, final Callback cb) {
        ensure(new Runnable() { public void run() {
            IUserService target = svc;
            if (target == null) { cb.onResult("bind failed"); return; }
            try { cb.onResult(target.setNotifPollEnabled(on)); } catch (Throwable t) { cb.onResult("ERR " + t); }
        }});
    }

    public static synchronized void queryNotifPollEnabled(final Callback cb) {
        ensure(new Runnable() { public void run() {
            IUserService target = svc;
            if (target == null) { cb.onResult("bind failed"); return; }
            try { cb.onResult(String.valueOf(target.queryNotifPollEnabled())); } catch (Throwable t) { cb.onResult("ERR " + t); }
        }});
    }

    public static synchronized void setAlwaysOnEnabled(final boolean on, final Callback cb) {
        ensure(new Runnable() { public void run() {
            IUserService target = svc;
            if (target == null) { cb.onResult("bind failed"); return; }
            try { cb.onResult(target.setAlwaysOnEnabled(on)); } catch (Throwable t) { cb.onResult("ERR " + t); }
        }});
    }

    public static synchronized void queryAlwaysOnEnabled(final Callback cb) {
        ensure(new Runnable() { public void run() {
            IUserService target = svc;
            if (target == null) { cb.onResult("bind failed"); return; }
            try { cb.onResult(String.valueOf(target.queryAlwaysOnEnabled())); } catch (Throwable t) { cb.onResult("ERR " + t); }
        }});
    }

    public static synchronized void setGestureEnabled(final String gid, final boolean on, final Callback cb) {
        ensure(new Runnable() { public void run() {
            IUserService target = svc;
            if (target == null) { cb.onResult("bind failed"); return; }
            try { cb.onResult(target.setGestureEnabled(gid, on)); } catch (Throwable t) { cb.onResult("ERR " + t); }
        }});
    }

    public static synchronized void queryGestureEnabled(final String gid, final Callback cb) {
        ensure(new Runnable() { public void run() {
            IUserService target = svc;
            if (target == null) { cb.onResult("bind failed"); return; }
            try { cb.onResult(String.valueOf(target.queryGestureEnabled(gid))); } catch (Throwable t) { cb.onResult("ERR " + t); }
        }});
    }

    /** Persist the auto-off minutes so a re-bound service can be re-synced. */
    private static void saveAutoOffPref(int minutes) {
        if (ctx == null) return;
        try {
            ctx.getSharedPreferences("rear_settings", Context.MODE_PRIVATE).edit()
                .putInt("autoOffMin", minutes).apply();
        } catch (Throwable ignored) {}
    }
    private static int loadAutoOffPref() {
        if (ctx == null) return 0;
        try { return ctx.getSharedPreferences("rear_settings", Context.MODE_PRIVATE).getInt("autoOffMin", 0);
        } catch (Throwable t) { return 0; }
    }

    /** @param cb receives "on" when the service reports layer=ON, else "off".
     *  Starts a self-heal when the layer is wanted on but is not. */
    public static synchronized void queryState(final Callback cb) {
        // Captured once so a rebinding mid-query cannot switch the service this check and drop()
        // refer to.
        final IUserService current = svc;
        if (current == null) {
            cb.onResult("off");
            if (desiredOn) selfHeal(null);
            return;
        }
        new Thread(new Runnable() { public void run() {
            try {
                // The layer state is read from the hello text, so the service must keep the
                // "layer=ON" marker in it.
                if (current.hello().contains("layer=ON")) {
                    cb.onResult("on");
                } else {
                    cb.onResult("off");
                    if (desiredOn) selfHeal(null);
                }
            } catch (Throwable t) {
                android.util.Log.w("RearInjector", "queryState hello() threw: " + t);
                // The connection is dead: drop it unless a newer one already replaced it.
                drop(current);
                cb.onResult("off");
                if (desiredOn) selfHeal(null);
            }
        }}, "rear-state").start();
    }

    /** Bring a knocked-down rear layer back without the user opening the app.
     *   - svc gone → start AdbPairingService with the ENSURE action, then re-bind.
     *   - svc alive → re-push the current theme.
     *  Throttled to once per 3 s. */
    private static void selfHeal(final Callback cb) {
        final long now = android.os.SystemClock.uptimeMillis();
        // Uses uptime so the 3 s throttle is not affected by wall-clock changes; with a 0 start,
        // the first heal always passes.
        if (now - lastHeal < 3000) return;
        lastHeal = now;
        new Thread(new Runnable() { public void run() {
            // Re-reads svc on the worker, since drop() may have cleared it since the check in
            // queryState.
            IUserService target = svc;
            if (target == null) {
                try {
                    android.content.Intent intent = new android.content.Intent(ctx, AdbPairingService.class);
                    intent.setAction("com.example.seccondscreen.pairing.ENSURE");
                    // Requires init to have set ctx; otherwise the failure is swallowed and only
                    // the bind below runs.
                    ctx.startForegroundService(intent);
                } catch (Throwable ignored) {}
                bind(new Callback() { public void onResult(String r) {} });
                return;
            }
            // Reachable but the layer is off -> re-push.
            try { pushTo(target); if (cb != null) cb.onResult("on"); } catch (Throwable ignored) {}
        }}, "rear-heal").start();
    }

    /** Clear svc only if it is still the given (dead) service, so a newer
     *  binding is not dropped by a late failure of an old one. */
    private static void drop(IUserService old) {
        synchronized (RearInjector.class) {
            // Compared by reference, so only the exact failed proxy is cleared.
            if (svc == old) { svc = null; }
        }
        notifyChanged();
    }

    public interface Callback { void onResult(String result); }
}
