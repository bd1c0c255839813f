/*
 * Runs as a standalone app_process entry. It sets up a main looper and a system ActivityThread,
 * finds a Context through a chain of reflective lookups, and builds a RearUserService with it. The
 * service's binder is broadcast to one package three times, then the thread blocks in Looper.loop
 * so the process, and the binder it owns, stay alive. If no Context is found, main returns before
 * creating the service or sending anything.
 */
package com.example.seccondscreen;

import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * app_process 入口类。
 *
 * 行为：
 *   1. ActivityThread.systemMain() 取得本进程的 ActivityThread，
 *      必须在主 Looper 已 prepare 的线程里调用。
 *   2. 反射依次尝试多种方式取得 Context。
 *   3. 实例化 RearUserService，把其 binder 通过广播发给主 App。
 */
public class RearServiceMain {

    private static final String TAG = "RearServiceMain";

    /** 用于把 binder 发给主 App 进程的 Action / Extra key */
    public static final String ACTION_BINDER = "com.example.seccondscreen.REAR_BINDER";
    /**
     * The receiving side must read the binder from the Bundle under this same key.
     */
    public static final String EXTRA_BINDER = "binder";

    public static void main(String[] args) {
        Log.i(TAG, "RearServiceMain started, uid=" + android.os.Process.myUid());

        // ActivityThread.systemMain() 必须在主 Looper 已 prepare 的线程里调用
        Looper.prepareMainLooper();

        // The looper prepared above is the one entered by Looper.loop at the end of main, on this
        // same thread.
        ActivityThread systemMain = ActivityThread.systemMain();
        Context sysCtx = obtainContext(systemMain);
        if (sysCtx == null) {
            Log.e(TAG, "Failed to obtain Context, aborting");
            return;
        }
        Log.i(TAG, "Context obtained: " + sysCtx);

        // 实例化 RearUserService
        RearUserService service = new RearUserService(sysCtx);
        // Receivers get a proxy to this object, which works only while this process lives;
        // Looper.loop keeps it running.
        IBinder binder = service.asBinder();

        // 跨进程发 binder 给主 App
        Intent intent = new Intent(ACTION_BINDER);
        // setPackage limits delivery to receivers in that package instead of every app.
        intent.setPackage("com.example.seccondscreen");
        Bundle extras = new Bundle();
        extras.putBinder(EXTRA_BINDER, binder);
        intent.putExtras(extras);
        // 固定发送 3 次，每次间隔 2 秒
        for (int i = 0; i < 3; i++) {
            try {
                sysCtx.sendBroadcast(intent);
                Log.i(TAG, "binder broadcast sent (try " + (i+1) + ")");
            } catch (Throwable t) {
                Log.w(TAG, "broadcast failed", t);
            }
            // No sleep follows the last send, so the loop ends about 4 s after it starts.
            if (i < 2) {
                try { Thread.sleep(2000); } catch (InterruptedException ignored) {}
            }
        }

        // 进入主线程 looper 不退出（保持进程存活）
        Looper.loop();
    }

    /**
     * 依次尝试多种反射方式获取 Context。
     */
    private static Context obtainContext(ActivityThread thread) {
        // 优先 getSystemContext
        try {
            // Each attempt has its own try, so a missing member or an access error falls through
            // to the next one, as does a null or non-Context result. The first Context found wins.
            Method m = ActivityThread.class.getMethod("getSystemContext");
            Object o = m.invoke(thread);
            if (o instanceof Context) {
                Log.i(TAG, "got context via getSystemContext()");
                return (Context) o;
            }
        } catch (Throwable ignored) {}
        try {
            // Reads the private field directly; it may still be null, which falls through to the
            // next attempt.
            Field f = ActivityThread.class.getDeclaredField("mSystemContext");
            f.setAccessible(true);
            Object o = f.get(thread);
            if (o instanceof Context) {
                Log.i(TAG, "got context via mSystemContext");
                return (Context) o;
            }
        } catch (Throwable ignored) {}
        try {
            Method m = ActivityThread.class.getMethod("getSystemUiContext");
            Object o = m.invoke(thread);
            if (o instanceof Context) {
                Log.i(TAG, "got context via getSystemUiContext()");
                return (Context) o;
            }
        } catch (Throwable ignored) {}
        try {
            Field f = ActivityThread.class.getDeclaredField("mSystemUiContext");
            f.setAccessible(true);
            Object o = f.get(thread);
            if (o instanceof Context) {
                Log.i(TAG, "got context via mSystemUiContext");
                return (Context) o;
            }
        } catch (Throwable ignored) {}
        // currentPackageContext
        try {
            Method m = ActivityThread.class.getMethod("currentPackageContext");
            Object o = m.invoke(thread);
            if (o instanceof Context) {
                Log.i(TAG, "got context via currentPackageContext()");
                return (Context) o;
            }
        } catch (Throwable ignored) {}
        // 再试几个备用字段名
        String[] fieldNames = {"mDefaultContext", "mPackageContext", "mBaseContext"};
        for (String fn : fieldNames) {
            try {
                Field f = ActivityThread.class.getDeclaredField(fn);
                f.setAccessible(true);
                Object o = f.get(thread);
                if (o instanceof Context) {
                    Log.i(TAG, "got context via " + fn);
                    return (Context) o;
                }
            } catch (Throwable ignored) {}
        }
        // 最末：扫描所有返回 Context 的方法和 Context 类型字段
        for (Method m : ActivityThread.class.getDeclaredMethods()) {
            // Only methods declared as returning exactly Context are tried, invoked with no
            // arguments; ones that need parameters throw inside the try and are skipped.
            // getDeclaredMethods returns them in no set order.
            if (m.getReturnType() == Context.class) {
                try {
                    m.setAccessible(true);
                    Object o = m.invoke(thread);
                    if (o instanceof Context) {
                        Log.i(TAG, "got context via " + m.getName() + "()");
                        return (Context) o;
                    }
                } catch (Throwable ignored) {}
            }
        }
        for (Field f : ActivityThread.class.getDeclaredFields()) {
            // Unlike the method scan, this also accepts fields whose type is a subclass of
            // Context.
            if (Context.class.isAssignableFrom(f.getType())) {
                try {
                    f.setAccessible(true);
                    Object o = f.get(thread);
                    if (o instanceof Context) {
                        Log.i(TAG, "got context via field " + f.getName());
                        return (Context) o;
                    }
                } catch (Throwable ignored) {}
            }
        }
        // Reached only when every attempt has failed; main then logs and exits without starting
        // the service.
        return null;
    }
}
