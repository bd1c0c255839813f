/*
 * Starts an activity on a given non-default display. It first passes the intent's flattened
 * component to RearInjector.launchOnDisplay. If the intent has no component, or that call throws,
 * it starts the intent from ctx with ActivityOptions carrying the display id.
 */
package com.example.seccondscreen;

import android.app.ActivityOptions;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

/**
 * 在指定 display 上启动 Activity。
 *
 * 优先通过 {@link RearInjector} 启动；失败或 Intent 无 ComponentName 时
 * 回退到 ActivityOptions.setLaunchDisplayId。
 */
public class RearShell {
    private static final String TAG = "RearShell";

    /**
     * 在指定 display 上启动 Activity。
     *
     * @param ctx       回退启动时使用的 Context
     * @param intent    要启动的 Intent
     * @param displayId 目标 displayId（必须大于 0）
     * @return 是否启动成功
     */
    public static boolean launchOnDisplay(Context ctx, Intent intent, int displayId) {
        // 0 is the default display and negative ids are not valid, so both are rejected before any
        // launch.
        if (displayId <= 0) {
            Log.w(TAG, "launchOnDisplay: invalid displayId " + displayId);
            return false;
        }

        // 优先用 RearInjector
        ComponentName comp = intent.getComponent();
        String component = comp != null ? comp.flattenToString() : null;
        if (component != null) {
            try {
                // Success here means only that the call returned without throwing.
                RearInjector.launchOnDisplay(component, displayId);
                Log.d(TAG, "launchOnDisplay(shell) -> " + component + " @display" + displayId);
                return true;
            } catch (Throwable t) {
                Log.w(TAG, "shell launch failed, fallback to setLaunchDisplayId", t);
            }
        }

        // fallback: 本地 ActivityOptions.setLaunchDisplayId
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ActivityOptions opts = ActivityOptions.makeBasic();
                opts.setLaunchDisplayId(displayId);
                // NEW_TASK lets a non-activity Context start the activity; addFlags changes the
                // caller's Intent object itself.
                ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), opts.toBundle());
            } else {
                // Below API 26 there is no launch-display option, so the system chooses the
                // display, yet true is still returned.
                ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
            return true;
        } catch (Throwable t2) {
            Log.w(TAG, "launchOnDisplay fallback failed (display " + displayId + ")", t2);
            return false;
        }
    }
}
