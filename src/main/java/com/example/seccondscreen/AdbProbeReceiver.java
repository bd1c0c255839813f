/*
 * Runs one wireless-debugging diagnostic step per broadcast, chosen by the op extra, and reports
 * results only in logcat under its tag. onReceive reads op, host, port, code and svc, then runs
 * run on a worker thread while goAsync keeps the broadcast open. run loads the same stored key the
 * pairing service uses, then prints the public key, waits for an mDNS port, pairs with a code, or
 * connects and runs id against the given host and port.
 */
package com.example.seccondscreen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.example.seccondscreen.adb.AdbClient;
import com.example.seccondscreen.adb.AdbKey;
import com.example.seccondscreen.adb.AdbMdns;
import com.example.seccondscreen.adb.AdbPairingClient;
import com.example.seccondscreen.adb.HiddenApiExempt;
import com.example.seccondscreen.adb.PreferenceAdbKeyStore;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * ADB 无线调试配对/连接的探针接收器。
 *
 * <p>op：key(打印公钥) / discover(mDNS 发现端口) / pair(配对) / connect(连接+执行id)
 *
 * <p>所有结果写 logcat（tag=AdbProbe）。
 */
public class AdbProbeReceiver extends BroadcastReceiver {

    public static final String ACTION = "com.example.seccondscreen.ADB_PROBE";
    private static final String TAG = "AdbProbe";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ACTION.equals(intent.getAction())) return;
        // goAsync lets the work outlive onReceive; finish in the finally block releases the
        // broadcast even when run throws.
        BroadcastReceiver.PendingResult pr = goAsync();
        String op = intent.getStringExtra("op");
        String host = intent.getStringExtra("host");
        // A missing port extra becomes -1 and is passed on unchecked to pair or connect.
        int port = intent.getIntExtra("port", -1);
        String code = intent.getStringExtra("code");
        String svc = intent.getStringExtra("svc"); // discover 用：connect / pairing
        new Thread(() -> {
            try {
                run(context, op, host, port, code, svc);
            } catch (Throwable t) {
                Log.e(TAG, "PROBE " + op + " ERROR", t);
            } finally {
                pr.finish();
            }
        }).start();
    }

    private void run(Context context, String op, String host, int port, String code, String svc)
            throws Exception {
        // 豁免隐藏 API 限制
        HiddenApiExempt.exemptAll();
        SharedPreferences prefs = context.getSharedPreferences("adb_key", Context.MODE_PRIVATE);
        PreferenceAdbKeyStore store = new PreferenceAdbKeyStore(prefs);
        // 与 App 主密钥使用同一存储与名称
        AdbKey adbKey = new AdbKey(store, "secondscreen");

        if ("key".equals(op)) {
            Log.i(TAG, "PUBKEY: " + new String(adbKey.getAdbPublicKey(), "UTF-8"));
            return;
        }

        if ("discover".equals(op)) {
            // Any svc other than "connect", including a missing one, selects the pairing service.
            String type = "connect".equals(svc) ? "_adb-tls-connect._tcp" : "_adb-tls-pairing._tcp";
            final int[] found = {-1};
            final CountDownLatch latch = new CountDownLatch(1);
            AdbMdns mdns = new AdbMdns(context, type, p -> {
                // Guarded because the callback and the logging below may run on different threads.
                synchronized (found) { found[0] = p; }
                latch.countDown();
            });
            mdns.start();
            // The await result is ignored; if nothing is found within 20 s the log shows port -1.
            latch.await(20, TimeUnit.SECONDS);
            mdns.stop();
            synchronized (found) {
                Log.i(TAG, "DISCOVER " + type + " -> port " + found[0]);
            }
            return;
        }

        if ("pair".equals(op)) {
            // Timing starts before the client is built, so it covers setup as well as the
            // handshake.
            long t0 = System.currentTimeMillis();
            try (AdbPairingClient p = new AdbPairingClient(host, port, code, adbKey)) {
                boolean ok = p.start();
                Log.i(TAG, "PAIR " + (ok ? "OK" : "FAIL") + " in " + (System.currentTimeMillis() - t0) + "ms");
            }
            return;
        }

        if ("connect".equals(op)) {
            long t0 = System.currentTimeMillis();
            try (AdbClient c = new AdbClient(host, port, adbKey)) {
                c.connect();
                StringBuilder sb = new StringBuilder();
                // Unlike the service, this call passes no limit argument.
                c.shellCommand("id", bytes -> sb.append(new String(bytes)));
                Log.i(TAG, "CONNECT OK in " + (System.currentTimeMillis() - t0) + "ms; id => " + sb);
            }
            return;
        }

        // Reached for any other op, including a missing one.
        Log.w(TAG, "unknown op: " + op);
    }
}
