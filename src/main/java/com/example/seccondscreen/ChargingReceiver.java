package com.example.seccondscreen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;

// ========================================================================
//  ChargingReceiver * 충전 상태 송출
// ========================================================================
//
//  정책:
//    real charging = plugged && (type==AC || type==WIRELESS) && dumpsys 상 AC/wireless powered.
//    USB 만 plugged 면 real charging 아님.
//    real charging 일 때만 충전 애니메이션 송출.

public class ChargingReceiver extends BroadcastReceiver {

    private static final String TAG = "ChargingReceiver";

    private static ChargingReceiver INSTANCE;

    private boolean registered;
    private Context appCtx;
    private Thread animThread;
    private volatile boolean plugged;
    /** BatteryManager.BATTERY_PLUGGED_AC=1, USB=2, WIRELESS=4. 0=미연결. */
    private volatile int pluggedType;
    private volatile int level = -1;

    private static final long REFRESH_INTERVAL_MS = 67;
    private static final int PLUGGED_USB = 2;
    private static final int PLUGGED_AC = 1;
    private static final int PLUGGED_WIRELESS = 4;

    /** 현재 실제 충전(AC/wireless) 중인가?
      *  type 이 AC/wireless 가 아니면 false. 맞으면 dumpsys 로 powered 사실을 다시 검증. */
    private boolean isRealCharging() {
        if (!plugged) return false;
        boolean wantCharge = pluggedType == PLUGGED_AC || pluggedType == PLUGGED_WIRELESS;
        if (!wantCharge) return false;
        // type 만으로 부족 → dumpsys battery 로 실제 powered 상태 확인.
        try {
            // Runs an external process on the calling thread. onReceive and the animation loop
            // both call this, the loop on every frame.
            Process p = Runtime.getRuntime().exec(new String[]{"dumpsys", "battery"});
            BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line;
            boolean usb = false, ac = false, wireless = false;
            while ((line = br.readLine()) != null) {
                if (line.contains("USB powered: true")) usb = true;
                if (line.contains("AC powered: true")) ac = true;
                if (line.contains("Wireless powered: true")) wireless = true;
            }
            br.close();
            p.waitFor();
            // USB-only 공급 케이스는 reject. AC/wireless 면 accept.
            if (usb && !ac && !wireless) return false;
            return ac || wireless;
        } catch (Throwable t) {
            // dumpsys 실패 → type 만으로 판단.
            return true;
        }
    }

    public static synchronized void enable(Context ctx) {
        if (INSTANCE != null) return;
        INSTANCE = new ChargingReceiver();
        INSTANCE.appCtx = ctx.getApplicationContext();
        INSTANCE.register();
        INSTANCE.checkInitial();
        // 초기 상태가 real charging 이 아니면 service 쪽에 남은 chargingMode 정리.
        if (INSTANCE.plugged && !INSTANCE.isRealCharging()) {
            Log.d(TAG, "USB-only charge detected → clear stale chargingMode on service");
            RearInjector.exitCharging();
        }
    }

    public static synchronized void disable(Context ctx) {
        if (INSTANCE == null) return;
        INSTANCE.unregister();
        INSTANCE.exitCharging();
        INSTANCE = null;
    }

    private void register() {
        if (registered) return;
        IntentFilter f = new IntentFilter();
        f.addAction(Intent.ACTION_POWER_CONNECTED);
        f.addAction(Intent.ACTION_POWER_DISCONNECTED);
        f.addAction(Intent.ACTION_BATTERY_CHANGED);
        appCtx.registerReceiver(this, f);
        registered = true;
    }

    private void unregister() {
        if (!registered) return;
        try { appCtx.unregisterReceiver(this); } catch (Throwable ignored) {}
        registered = false;
    }

    private void checkInitial() {
        IntentFilter f = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // A null receiver just reads the sticky battery intent without registering anything.
        Intent batt = appCtx.registerReceiver(null, f);
        if (batt != null) {
            pluggedType = batt.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
            plugged = pluggedType != 0;
            level = batt.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            Log.d(TAG, "initial: plugged=" + plugged + " type=" + pluggedType + " level=" + level);
            if (isRealCharging()) startCharging();
        }
    }

    @Override public void onReceive(Context ctx, Intent intent) {
        if (intent == null || intent.getAction() == null) return;
        switch (intent.getAction()) {
            case Intent.ACTION_POWER_CONNECTED:
                plugged = true;
                // USB/AC/Wireless 구분을 위해 sticky BATTERY_CHANGED 를 즉시 읽어서 type 확정.
                IntentFilter bf = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                Intent batt = appCtx.registerReceiver(null, bf);
                // If the sticky intent is missing, the previous pluggedType stays in place while
                // plugged is already true.
                if (batt != null) pluggedType = batt.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
                Log.d(TAG, "POWER_CONNECTED type=" + pluggedType + " real=" + isRealCharging());
                if (isRealCharging()) startCharging();
                break;

            case Intent.ACTION_POWER_DISCONNECTED:
                plugged = false;
                pluggedType = 0;
                Log.d(TAG, "POWER_DISCONNECTED");
                exitCharging();
                break;

            case Intent.ACTION_BATTERY_CHANGED:
                level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int t = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
                // Whether the charging animation was started: exitCharging clears plugged, so
                // plugged itself would flip on every USB-only broadcast.
                boolean was = animThread != null;
                pluggedType = t;
                plugged = t != 0;
                // OFF→real ON 이면 startCharging (이미 돌고 있으면 startCharging 안에서 no-op).
                // 이전에 연결돼 있었는데 real charging 이 아니게 되면 즉시 exit.
                if (plugged && !was && isRealCharging()) startCharging();
                else if (was && !isRealCharging()) exitCharging();
                break;
        }
    }

    private synchronized void startCharging() {
        // Idempotent: a running animation thread is left as it is.
        if (animThread != null && animThread.isAlive()) return;
        // 충전 모드 점유 등록.
        RearInjector.forceChargingActive();
        Log.d(TAG, "startCharging (real AC/wireless)");
        animThread = new Thread(new Runnable() {
            @Override public void run() {
                long animStart = SystemClock.elapsedRealtime();
                while (plugged && isRealCharging()) {
                    try {
                        // 노티가 점유하고 있으면 충전 페인팅 안 함 — loop 를 빠져나감.
                        if (!RearInjector.isChargingActive()) {
                            Log.d(TAG, "charging loop surrendered to notification");
                            return;
                        }
                        int lvl = Math.max(0, level);
                        // Never true after max(0, ·), so an unknown level (-1) is drawn as 0.
                        if (lvl < 0) lvl = 50;
                        // 2초 주기 0..1 사인 펄스.
                        long now = SystemClock.elapsedRealtime();
                        // Example: 500 ms into the cycle gives t = 0.25, so sweep = sin(π/2)·0.5 +
                        // 0.5 = 1.0.
                        float t = ((now - animStart) % 2000f) / 2000f;
                        float sweep = (float) Math.sin(t * Math.PI * 2) * 0.5f + 0.5f;
                        byte[] frame = ThemeRenderer.drawCharging(lvl, true, sweep);
                        // Checked again under the lock RearInjector.exitCharging takes, so a frame
                        // drawn while the unplug arrives never lands after it, nor one from a loop
                        // that a quick replug has already replaced.
                        synchronized (RearInjector.class) { if (plugged && animThread == Thread.currentThread()) RearInjector.showCharging(frame); }
                        Thread.sleep(REFRESH_INTERVAL_MS);
                    } catch (InterruptedException ie) {
                        // exitCharging interrupts the thread. That can arrive as an
                        // InterruptedException from sleep, or the loop can exit on plugged being
                        // false.
                        break;
                    } catch (Throwable t) {
                        Log.w(TAG, "charge frame err", t);
                    }
                }
            }
        }, "charging-anim");
        animThread.setDaemon(true);
        animThread.start();
    }

    private synchronized void exitCharging() {
        // Clearing plugged also stops a loop that is not currently sleeping when the interrupt
        // arrives.
        plugged = false;
        if (animThread != null) {
            animThread.interrupt();
            animThread = null;
        }
        Log.d(TAG, "exitCharging");
        RearInjector.exitCharging();
    }
}
