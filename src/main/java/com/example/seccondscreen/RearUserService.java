/*
 * Runs the rear layer as a binder service. Binder calls store frames, settings and card data, and
 * refresh picks the highest-priority frame and paints it into one overlay window on the rear
 * display. Every change to the window or its views goes through onMain, which runs the work on the
 * main looper and blocks the calling binder thread until it finishes, so calls can return the
 * resulting state string. Rear touches arrive in onRearTouch, which either forwards them to the
 * app by broadcast or moves the card carousel and refreshes. Control-center calls toggle torch,
 * Wi-Fi and Bluetooth and report a state array.
 */
package com.example.seccondscreen;

import android.app.ActivityOptions;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageDecoder;
import android.graphics.PixelFormat;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.hardware.camera2.CameraManager;
import android.hardware.display.DisplayManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import moe.shizuku.api.IUserService;

/**
 * The rear layer, run in the privileged process that Shizuku starts: one full-screen window on
 * the rear display showing the winning frame (card web, notification, charging, card panel, then
 * the theme), over an optional motion background (gif animates, mp4 plays).
 */
public class RearUserService extends IUserService.Stub {
    private static final String TAG = "RearUserService";
    public static final String ACTION_SWITCH_THEME = "com.example.seccondscreen.SWITCH_THEME";

    private final Context ctx;
    /**
     * This main-looper handler runs the onMain work and the auto-off timer.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    private FrameLayout root;
    private ImageView motionImage;
    private VideoView motionVideo;
    private ImageView frameView;
    /**
     * Volatile because state() and controlState read it from binder threads while the main thread
     * writes it.
     */
    private volatile boolean shown;

    /**
     * Frame slots hold encoded images; a null slot drops out of refresh's priority chain.
     */
    private byte[] theme, charging, notification, cardPanel, cardWeb;
    private boolean overMotion, cardMode;
    private String motionKind;
    /**
     * motionFile is what should play and loadedMotion is what the views currently hold; refresh
     * reloads when the two are different objects.
     */
    private File motionFile, loadedMotion;

    /**
     * Layer adjustments are kept across window re-creation and applied to the root by applyAdjust.
     */
    private float alpha = 1f, dx, dy, sx = 1f, sy = 1f;
    private int autoOffMin;
    /**
     * A single Runnable instance, so removeCallbacks can cancel the pending auto-off.
     */
    private final Runnable autoOff = this::powerOff;
    private boolean notifPoll, alwaysOn;
    private final Map<String, Boolean> gestures = new HashMap<>();
    private int accent = 0xFF2E8BFF;
    private boolean activityMode, torchOn;
    private String controlTiles;
    private byte[] cardChrome;
    private byte[][] cardFaces;
    private String[] cardSlugs;
    private int cardIdx;
    /**
     * X of the last ACTION_DOWN, compared with the ACTION_UP x to tell a tap from a swipe.
     */
    private float downX;
    public static final String ACTION_CARD_TOUCH = "com.example.seccondscreen.CARD_TOUCH";
    /** The app's package: in the process RearServiceMain starts, ctx.getPackageName() is "android". */
    static final String APP_PKG = "com.example.seccondscreen";

    public RearUserService(Context context) {
        ctx = context;
        IntentFilter f = new IntentFilter(ACTION_SWITCH_THEME);
        BroadcastReceiver r = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) {
                byte[] png = i.getByteArrayExtra("png");
                // A broadcast theme always clears the motion flag, since showBitmap passes false.
                if (png != null) showBitmap(png);
            }
        };
        // Registered as exported so another process can send a theme PNG here; the flag argument
        // only exists from API 33.
        if (Build.VERSION.SDK_INT >= 33) ctx.registerReceiver(r, f, Context.RECEIVER_EXPORTED);
        else ctx.registerReceiver(r, f);
    }

    /** The rear display, found by BackScreenService's rule. */
    private Display rearDisplay() {
        int id = BackScreenService.findBackDisplayId(ctx);
        return id < 0 ? null : ctx.getSystemService(DisplayManager.class).getDisplay(id);
    }

    /** Runs on the main thread and waits for the result, so binder calls see the new state. */
    private <T> T onMain(Callable<T> c) {
        // On the main thread the callable runs directly, because posting and then waiting would
        // block the very looper that must run it.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            try { return c.call(); } catch (Exception e) { throw new RuntimeException(e); }
        }
        FutureTask<T> t = new FutureTask<>(c);
        main.post(t);
        // Blocks the binder thread until the main thread has run the task; any failure, checked or
        // not, comes back wrapped in a RuntimeException.
        try { return t.get(); } catch (Exception e) { throw new RuntimeException(e); }
    }

    private String state() {
        return "layer=" + (shown ? "ON" : "OFF");
    }

    /** Shows the layer with the winning frame, adding the window on first use. */
    private String refresh() {
        return onMain(() -> {
            // Priority runs: card page frame (only in card mode), then notification, charging,
            // card panel, theme. With a charging frame and a theme both set, charging shows; once
            // showCharging(null) clears it, the theme shows again.
            byte[] win = cardMode && cardWeb != null ? cardWeb
                    : notification != null ? notification
                    : charging != null ? charging
                    : cardPanel != null ? cardPanel : theme;
            // Nothing left to show (the last overlay cleared and no theme): the window goes.
            if (win == null) return root != null ? off() : "no frame " + state();
            if (root == null) {
                Display d = rearDisplay();
                if (d == null) return "no rear display " + state();
                // A display context makes the window land on the rear display rather than the
                // default one.
                Context dc = ctx.createDisplayContext(d);
                root = new FrameLayout(dc);
                motionImage = new ImageView(dc);
                motionImage.setScaleType(ImageView.ScaleType.FIT_XY);
                motionVideo = new VideoView(dc);
                frameView = new ImageView(dc);
                frameView.setScaleType(ImageView.ScaleType.FIT_XY);
                // Children stack in the order they are added, so the frame sits above the gif
                // view, which sits above the video.
                root.addView(motionVideo, new FrameLayout.LayoutParams(-1, -1));
                root.addView(motionImage, new FrameLayout.LayoutParams(-1, -1));
                root.addView(frameView, new FrameLayout.LayoutParams(-1, -1));
                root.setOnTouchListener((v, e) -> onRearTouch(e));
                // The window is not focusable, so keys stay with the focused app, and the screen
                // is held on while the window is attached.
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                        PixelFormat.TRANSLUCENT);
                dc.getSystemService(WindowManager.class).addView(root, lp);
            }
            // Runs after window creation so loadMotion has views to fill; it also reloads after
            // off dropped the views or setMotion replaced the file.
            if (loadedMotion != motionFile) loadMotion();
            // Motion shows only under the theme frame, and only when the theme was sent with
            // overMotion; any overlay frame hides it.
            boolean motion = win == theme && overMotion && motionFile != null;
            motionImage.setVisibility(motion && "gif".equals(motionKind) ? View.VISIBLE : View.GONE);
            motionVideo.setVisibility(motion && "mp4".equals(motionKind) ? View.VISIBLE : View.GONE);
            if (motion && "mp4".equals(motionKind) && !motionVideo.isPlaying()) motionVideo.start();
            frameView.setImageBitmap(BitmapFactory.decodeByteArray(win, 0, win.length));
            applyAdjust();
            // In activity mode the window stays attached but hidden, while shown still reads true.
            root.setVisibility(activityMode ? View.GONE : View.VISIBLE);
            shown = true;
            armAutoOff();
            return "shown " + state();
        });
    }

    private void applyAdjust() {
        if (root == null) return;
        root.setAlpha(alpha);
        root.setTranslationX(dx);
        root.setTranslationY(dy);
        root.setScaleX(sx);
        root.setScaleY(sy);
    }

    private void armAutoOff() {
        main.removeCallbacks(autoOff);
        // Re-armed on each refresh, so the countdown runs from the last show; the long multiply
        // gives 5 minutes as 300000 ms without int overflow.
        if (autoOffMin > 0 && shown && !alwaysOn) main.postDelayed(autoOff, autoOffMin * 60_000L);
    }

    /** The window leaves the display; the frames are kept for the next show. */
    private String off() {
        return onMain(() -> {
            main.removeCallbacks(autoOff);
            if (root != null) {
                // Playback stops before the window goes; the next refresh builds new views and,
                // because loadedMotion is cleared, reloads the motion into them.
                motionVideo.stopPlayback();
                root.getContext().getSystemService(WindowManager.class).removeView(root);
                root = null;
                loadedMotion = null;
            }
            shown = false;
            return "hidden " + state();
        });
    }

    @Override public String hello() {
        return "RearUserService display=" + getRearDisplayId() + " " + state();
    }

    @Override public int getRearDisplayId() {
        return BackScreenService.findBackDisplayId(ctx);
    }

    @Override public String showBitmap(byte[] png) {
        return showBitmapEx(png, false);
    }

    @Override public String showBitmapEx(byte[] png, boolean overMotion) {
        // Stored under the object lock; refresh then picks it up on the main thread.
        synchronized (this) { theme = png; this.overMotion = overMotion; }
        return refresh();
    }

    /** Copies the file before returning, and closes the descriptor it was handed. */
    @Override public void setMotion(String kind, String key, ParcelFileDescriptor fd) {
        File copy = null;
        if (kind != null && fd != null) {
            // Each kind has one cache file, so a new gif overwrites the previous one; the new File
            // object still differs from loadedMotion, which forces a reload.
            copy = new File(ctx.getCacheDir(), "rear_motion." + kind);
            try (FileInputStream in = new ParcelFileDescriptor.AutoCloseInputStream(fd);
                 FileOutputStream out = new FileOutputStream(copy)) {
                byte[] buf = new byte[65536];
                // read returns -1 at the end of the stream, which ends the loop.
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            } catch (Exception e) {
                Log.w(TAG, "setMotion copy failed", e);
                // A failed copy clears the motion background instead of leaving a partial file in
                // use.
                copy = null;
            }
        }
        final File f = copy;
        onMain(() -> {
            // A null kind or descriptor also clears the motion; the change takes effect on the
            // next refresh, not here.
            motionKind = f == null ? null : kind;
            motionFile = f;
            loadedMotion = null;
            return null;
        });
    }

    /** Loads the motion background into its view; called from refresh when it changed. */
    private void loadMotion() {
        loadedMotion = motionFile;
        motionImage.setImageDrawable(null);
        motionVideo.stopPlayback();
        if (motionFile == null) return;
        if ("gif".equals(motionKind)) {
            Drawable dr = null;
            try { dr = ImageDecoder.decodeDrawable(ImageDecoder.createSource(motionFile)); }
            catch (Exception e) { Log.w(TAG, "gif decode failed", e); }
            // When ImageDecoder fails, BitmapFactory gives a still image, so the background shows
            // without animating.
            if (dr == null) {
                Bitmap b = BitmapFactory.decodeFile(motionFile.getAbsolutePath());
                motionImage.setImageBitmap(b);
            } else {
                motionImage.setImageDrawable(dr);
                if (dr instanceof Animatable) ((Animatable) dr).start();
            }
        } else {
            // Any kind other than gif is treated as video, which loops once it is prepared.
            motionVideo.setOnPreparedListener(mp -> mp.setLooping(true));
            motionVideo.setVideoPath(motionFile.getAbsolutePath());
        }
    }

    @Override public String hide() {
        return off();
    }

    @Override public void showCharging(byte[] png) { synchronized (this) { charging = png; } refreshOrKeep(); }

    @Override public void showNotification(byte[] png) { synchronized (this) { notification = png; } refreshOrKeep(); }

    @Override public void showCardPanel(byte[] png) { synchronized (this) { cardPanel = png; } refreshOrKeep(); }

    /** A new overlay shows the layer; a cleared one repaints it only while it is shown. */
    private void refreshOrKeep() {
        // showCharging(null) with the layer off leaves it off, while a non-null charging frame
        // turns it on.
        if (shown || charging != null || notification != null || cardPanel != null) {
            Log.d(TAG, refresh());
        }
    }

    /** Keeps the panel chrome and the card faces (blob split at ends) to compose the carousel here. */
    @Override public void setCardArtwork(byte[] chrome, byte[] blob, int[] ends) {
        // ends holds cumulative end offsets into blob, each exclusive: with ends {100, 250}, face
        // 0 is bytes 0 to 99 and face 1 is bytes 100 to 249.
        byte[][] f = new byte[ends.length][];
        for (int i = 0; i < ends.length; i++) f[i] = java.util.Arrays.copyOfRange(blob, i == 0 ? 0 : ends[i - 1], ends[i]);
        synchronized (this) {
            cardChrome = chrome;
            cardFaces = f;
            // Keeps the centre card inside the new face list; with no faces it comes to 0.
            cardIdx = Math.max(0, Math.min(f.length - 1, cardIdx));
        }
    }

    @Override public void setCardSlugs(String[] slugs) {
        cardSlugs = slugs;
    }

    /** The centre card of the panel the app shows; rear swipes go on from it. */
    @Override public void setCardIndex(int idx) {
        synchronized (this) { cardIdx = idx; }
    }

    /** The carousel with card idx in the middle, laid out as CardPanelRenderer draws it. */
    private byte[] composeCards(int idx) {
        // The decoded chrome is immutable, so drawing goes onto a mutable ARGB_8888 copy.
        Bitmap panel = BitmapFactory.decodeByteArray(cardChrome, 0, cardChrome.length).copy(Bitmap.Config.ARGB_8888, true);
        Canvas cv = new Canvas(panel);
        // Horizontal centre of the area to the right of the punch width; the cards and indicators
        // are centred on it.
        float ecx = CardPanelRenderer.DEF_PUNCH_W + (panel.getWidth() - CardPanelRenderer.DEF_PUNCH_W) / 2f;
        // Outer cards are drawn first and the centre card last, so nearer cards cover farther
        // ones; slots past either end are skipped.
        for (int off : new int[]{-2, 2, -1, 1, 0}) {
            int slot = idx + off;
            if (slot < 0 || slot >= cardFaces.length) continue;
            CardPanelRenderer.drawFlowCard(cv, BitmapFactory.decodeByteArray(cardFaces[slot], 0, cardFaces[slot].length),
                    off, ecx, panel.getHeight() / 2f);
        }
        CardPanelRenderer.drawIndicators(cv, idx, cardFaces.length, ecx, panel.getHeight());
        return ThemeRenderer.encodePng(panel);
    }

    /** Card mode: the card page's frames show, and rear touches go back to the app's runtime. */
    @Override public void openCardWeb(String slug) {
        // Clearing the old page frame leaves refresh on the other slots until the first
        // pushCardWebFrame arrives.
        synchronized (this) { cardMode = true; cardWeb = null; }
    }

    @Override public void closeCardWeb() {
        synchronized (this) { cardMode = false; cardWeb = null; }
        refreshOrKeep();
    }

    @Override public void cardWebTouch(int x, int y, int action) {
        ctx.sendBroadcast(new Intent(ACTION_CARD_TOUCH).setPackage(APP_PKG)
                .putExtra("x", x).putExtra("y", y).putExtra("action", action));
    }

    @Override public void pushCardWebFrame(byte[] png) {
        synchronized (this) {
            // Frames that arrive after closeCardWeb are dropped.
            if (!cardMode) return;
            cardWeb = png;
        }
        refresh();
    }

    /**
     * Rear touches: in card mode each goes to the card page; on the card panel a swipe moves the
     * centre card and a tap opens it, in the app's card runtime (handed back like rear touches).
     */
    private boolean onRearTouch(MotionEvent e) {
        int a = e.getActionMasked();
        if (cardMode) {
            // Down maps to 0, move maps to 1, and every other action, up and cancel included, maps
            // to 2.
            cardWebTouch((int) e.getX(), (int) e.getY(), a == MotionEvent.ACTION_DOWN ? 0 : a == MotionEvent.ACTION_MOVE ? 1 : 2);
            return true;
        }
        if (a == MotionEvent.ACTION_DOWN) downX = e.getX();
        // Only the up of a gesture acts, and only while a card panel and faces are present; the
        // touch is consumed either way.
        if (a != MotionEvent.ACTION_UP || cardPanel == null || cardFaces == null) return true;
        float dx = e.getX() - downX;
        // Movement of at most 80 px counts as a tap that opens the centre card. Down at 500 and up
        // at 300 gives dx -200, a swipe to the next card.
        if (Math.abs(dx) <= 80) {
            if (cardSlugs != null && cardIdx < cardSlugs.length) {
                openCardWeb(cardSlugs[cardIdx]);
                // The app is told which card to open; the page frames then come back through
                // pushCardWebFrame.
                ctx.sendBroadcast(new Intent(ACTION_CARD_TOUCH).setPackage(APP_PKG).putExtra("open", cardSlugs[cardIdx]));
            }
        } else if (queryGestureEnabled("swipe")) {
            // A leftward swipe moves forward and a rightward one moves back. The index stops at
            // either end without wrapping, and swipe counts as enabled until it is set otherwise.
            int next = cardIdx + (dx < 0 ? 1 : -1);
            if (next >= 0 && next < cardFaces.length) {
                cardIdx = next;
                // The recomposed carousel replaces the card panel slot, so refresh shows it.
                cardPanel = composeCards(next);
                refresh();
            }
        }
        return true;
    }

    @Override public String adjust(float alpha, float dx, float dy, float sx, float sy) {
        return onMain(() -> {
            // Stored even when there is no window, and applied by the next refresh when the window
            // is created.
            this.alpha = alpha; this.dx = dx; this.dy = dy; this.sx = sx; this.sy = sy;
            applyAdjust();
            return "adjusted " + state();
        });
    }

    @Override public float[] queryAdjust() {
        return new float[]{alpha, dx, dy, sx, sy};
    }

    @Override public String setAutoOff(int minutes) {
        return onMain(() -> {
            // Negative minutes clamp to 0, which turns the timer off.
            autoOffMin = Math.max(0, minutes);
            armAutoOff();
            return "autoOff=" + autoOffMin;
        });
    }

    @Override public int queryAutoOff() { return autoOffMin; }

    @Override public String powerOff() { return off(); }

    @Override public String setNotifPollEnabled(boolean on) { notifPoll = on; return "notifPoll=" + on; }

    @Override public boolean queryNotifPollEnabled() { return notifPoll; }

    /** Always-on keeps the layer up: the auto-off timer does not run while it is set. */
    @Override public String setAlwaysOnEnabled(boolean on) {
        return onMain(() -> { alwaysOn = on; armAutoOff(); return "alwaysOn=" + on; });
    }

    @Override public boolean queryAlwaysOnEnabled() { return alwaysOn; }

    @Override public String setGestureEnabled(String gid, boolean on) {
        synchronized (gestures) { gestures.put(gid, on); }
        return "gesture " + gid + "=" + on;
    }

    @Override public boolean queryGestureEnabled(String gid) {
        // A gesture that was never set reads as enabled.
        synchronized (gestures) { Boolean b = gestures.get(gid); return b == null || b; }
    }

    @Override public void setWidgetAssets(byte[] icons, String[] names, int accent) {
        // Only the accent is kept from these assets.
        this.accent = accent;
    }

    @Override public String launchOnDisplay(String component, int displayId) {
        // Expects the flattened package/class form; anything that fails to parse is reported, not
        // launched.
        ComponentName cn = ComponentName.unflattenFromString(component);
        if (cn == null) return "bad component " + component;
        return start(new Intent().setComponent(cn), displayId);
    }

    private String start(Intent i, int displayId) {
        ActivityOptions opts = ActivityOptions.makeBasic().setLaunchDisplayId(displayId);
        // NEW_TASK is required because ctx is not an activity; the options bundle carries the
        // target display.
        ctx.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), opts.toBundle());
        return "launched " + i.getComponent().flattenToString() + " on " + displayId;
    }

    /** Starts the activity on the rear display; the layer steps aside while it owns the display. */
    @Override public String launchRearActivity(String component) {
        int id = getRearDisplayId();
        if (id < 0) return "no rear display";
        // Activity mode is set before the launch, so the layer is already hidden when the activity
        // appears.
        setActivityMode(true);
        return launchOnDisplay(component, id);
    }

    @Override public void setActivityMode(boolean on) {
        onMain(() -> {
            activityMode = on;
            if (root != null) root.setVisibility(on ? View.GONE : View.VISIBLE);
            return null;
        });
    }

    /** The control center on the rear display, handed the tile set the app gave this service. */
    @Override public void openControlCenter() {
        int id = getRearDisplayId();
        // With no rear display the call does nothing. controlTiles may still be null, in which
        // case the activity uses its default set.
        if (id < 0) return;
        // The control center itself puts the layer into activity mode while it is open there.
        start(new Intent().setClassName(APP_PKG, RearControlCenterActivity.class.getName())
                .putExtra(RearControlCenterActivity.EXTRA_TILES, controlTiles), id);
    }

    /** Carries out a tile's action (its index in ControlTiles); returns the new state. */
    @Override public String controlCenter(int action) {
        switch (action) {
            case ControlTiles.TORCH:
                try {
                    CameraManager cm = ctx.getSystemService(CameraManager.class);
                    String[] ids = cm.getCameraIdList();
                    if (ids.length == 0) return "no torch";
                    // Uses the first camera id. torchOn only follows changes made here, so the
                    // reported torch state comes from this flag, not from the device.
                    cm.setTorchMode(ids[0], !torchOn);
                    torchOn = !torchOn;
                } catch (Exception e) {
                    return "torch ERR " + e;
                }
                break;
            case ControlTiles.WIFI: {
                WifiManager wm = ctx.getSystemService(WifiManager.class);
                wm.setWifiEnabled(!wm.isWifiEnabled());
                break;
            }
            case ControlTiles.BLUETOOTH: {
                BluetoothAdapter bt = ctx.getSystemService(BluetoothManager.class).getAdapter();
                if (bt == null) return "no bluetooth";
                if (bt.isEnabled()) bt.disable(); else bt.enable();
                break;
            }
            case ControlTiles.REAR_OFF:
                powerOff();
                break;
            default:
                return "unknown action " + action;
        }
        // Reports the state after the change; "[1, 0, 0, 1]" means the torch is on and the layer
        // is shown.
        return java.util.Arrays.toString(controlState());
    }

    /** 1/0 per tile: torch, Wi-Fi, Bluetooth, rear layer shown. */
    @Override public int[] controlState() {
        BluetoothAdapter bt = ctx.getSystemService(BluetoothManager.class).getAdapter();
        // RearControlCenterActivity indexes this array by tile action.
        return new int[]{torchOn ? 1 : 0, ctx.getSystemService(WifiManager.class).isWifiEnabled() ? 1 : 0,
                bt != null && bt.isEnabled() ? 1 : 0, shown ? 1 : 0};
    }

    @Override public void setControlTiles(String tiles) {
        controlTiles = tiles;
    }
}
