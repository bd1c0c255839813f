package rikka.shizuku;

import android.app.ActivityThread;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * STAND-IN for the Shizuku server and its client API (rikka.shizuku.Shizuku), which is served only
 * as an AAR and needs a privileged server process on the phone. Here the "server" is this
 * process: bindUserService creates the named user-service class in-process with the app's Context
 * and hands its binder to the ServiceConnection on the main thread. A daemon service with the same
 * tag and version is kept and handed out again, as the real server keeps its process alive.
 */
public final class Shizuku {
    private Shizuku() {}

    public interface OnRequestPermissionResultListener {
        void onRequestPermissionResult(int requestCode, int grantResult);
    }

    private static final List<OnRequestPermissionResultListener> permissionListeners =
            new CopyOnWriteArrayList<>();
    private static final Map<String, IInterface> daemons = new HashMap<>();

    /** The stand-in server is always running. */
    public static boolean pingBinder() {
        return true;
    }

    public static void addRequestPermissionResultListener(OnRequestPermissionResultListener l) {
        permissionListeners.add(l);
    }

    public static void bindUserService(UserServiceArgs args, ServiceConnection conn) {
        Context app = ActivityThread.currentApplication();
        // One app process: a new Application (a restarted app) gets its own services.
        String key = System.identityHashCode(app) + "#" + args.component.getClassName() + "#" + args.tag + "#" + args.version;
        IInterface svc;
        synchronized (daemons) {
            svc = args.daemon ? daemons.get(key) : null;
            if (svc == null) {
                try {
                    svc = (IInterface) Class.forName(args.component.getClassName())
                            .getConstructor(Context.class).newInstance(app);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("cannot create user service " + args.component, e);
                }
                if (args.daemon) daemons.put(key, svc);
            }
        }
        final IBinder binder = svc.asBinder();
        new Handler(Looper.getMainLooper()).post(() -> conn.onServiceConnected(args.component, binder));
    }

    /**
     * Unbinds a connection. This stand-in keeps no connection records (it hands the binder over
     * once), so there is nothing to drop; the daemon stays, as remove=false asks.
     */
    public static void unbindUserService(UserServiceArgs args, ServiceConnection conn, boolean remove) {
    }

    public static final class UserServiceArgs {
        final ComponentName component;
        boolean daemon = true;
        String tag;
        String processNameSuffix;
        int version;

        public UserServiceArgs(ComponentName component) { this.component = component; }
        public UserServiceArgs daemon(boolean daemon) { this.daemon = daemon; return this; }
        public UserServiceArgs processNameSuffix(String suffix) { this.processNameSuffix = suffix; return this; }
        public UserServiceArgs tag(String tag) { this.tag = tag; return this; }
        public UserServiceArgs version(int version) { this.version = version; return this; }
    }
}
