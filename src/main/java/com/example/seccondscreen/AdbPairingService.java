/*
 * Runs a foreground service that walks the user through pairing this device's wireless debugging
 * with itself and then connecting to it over loopback. A notification carries the steps and an
 * inline input field, and a submitted code reaches onStartCommand as ACTION_SUBMIT_CODE, which
 * calls submit. submit waits for the pairing port that an mDNS listener records in pairingPort and
 * portLatch, pairs using the stored key, then hands off to connectLoop, which discovers the
 * connect port, connects, runs shell commands and marks the device paired. ACTION_ENSURE_SERVER
 * skips pairing and goes straight to connectLoop, and the failures these jobs catch go through
 * notifyFail, which reopens the input and discovery.
 */
package com.example.seccondscreen;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.provider.Settings;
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
 * 无线调试配对前台服务（通知驱动）。
 *
 * <ol>
 *   <li>mDNS 发现 {@code _adb-tls-pairing._tcp} 端口；</li>
 *   <li>通知里提供远程输入（RemoteInput）—— 用户把配对码填进来才触发配对；</li>
 *   <li>配对成功后 mDNS 发现 {@code _adb-tls-connect._tcp} 并连接。</li>
 * </ol>
 */
public class AdbPairingService extends Service {

    private static final String TAG = "AdbPairing";
    public static final String CHANNEL_ID = "adb_pairing";
    public static final int NOTIF_ID = 1001;
    public static final String ACTION_SUBMIT_CODE = "com.example.seccondscreen.pairing.CODE";
    public static final String ACTION_STOP = "com.example.seccondscreen.pairing.STOP";
    public static final String ACTION_ENSURE_SERVER = "com.example.seccondscreen.pairing.ENSURE";
    /**
     * KEY_CODE names the notification's RemoteInput field, while onStartCommand reads the code
     * from EXTRA_CODE, a different key.
     */
    public static final String KEY_CODE = "pairing_code";
    public static final String EXTRA_CODE = "code";

    /**
     * Null until the background thread started in onCreate builds it; volatile so the pairing and
     * ensure threads see the finished key.
     */
    private volatile AdbKey adbKey;
    /**
     * -1 means no pairing port is known yet; startPairingDiscovery resets it before each new
     * discovery.
     */
    private volatile int pairingPort = -1;
    /**
     * Starts at count 0 so that an await before any discovery returns at once; submit then hits
     * the port < 0 check and reports a missing port instead of blocking for 15 s.
     */
    private volatile CountDownLatch portLatch = new CountDownLatch(0);
    /**
     * Allows one pairing or ensure job at a time; a submit or ensure request that arrives while it
     * is set is dropped.
     */
    private volatile boolean busy = false;
    private AdbMdns mdnsPairing;
    private AdbMdns mdnsConnect;

    @Override public IBinder onBind(Intent i) { return null; }

    @Override
    public void onCreate() {
        super.onCreate();
        HiddenApiExempt.exemptAll();
        createChannel();
        startForeground(NOTIF_ID, buildNotif("正在准备…", "若长时间停留请重新打开 清砚", false, false));
        // Key creation runs on its own thread so onCreate returns right after startForeground;
        // until it finishes adbKey stays null, which submit rejects and the ensure path waits on.
        new Thread(() -> {
            try {
                PreferenceAdbKeyStore store = new PreferenceAdbKeyStore(
                        getSharedPreferences("adb_key", MODE_PRIVATE));
                adbKey = new AdbKey(store, "secondscreen");
            } catch (Throwable t) {
                Log.e(TAG, "AdbKey init failed", t);
                notifyFail("密钥初始化失败：" + t);
            }
        }, "adbkey-init").start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as on a sticky restart, has no action and falls through to beginWaitCode.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_STOP.equals(action)) { stopSelf(); return START_NOT_STICKY; }
        if (ACTION_SUBMIT_CODE.equals(action)) {
            CharSequence code = intent.getCharSequenceExtra(EXTRA_CODE);
            // Emptiness is checked before trimming, so "  " passes here, trims to "" and gets the
            // six-digit reprompt in submit.
            if (code != null && code.length() > 0) submit(code.toString().trim());
            return START_STICKY;
        }
        if (ACTION_ENSURE_SERVER.equals(action)) {
            if (busy) return START_STICKY;
            busy = true;
            updateNotif("正在恢复无线调试服务…", "", false, false);
            new Thread(() -> {
                try {
                    AdbKey key = adbKey;
                    // 等待密钥初始化，最多约 10s
                    for (int i = 0; i < 20 && key == null; i++) { Thread.sleep(500); key = adbKey; }
                    if (key == null) throw new IllegalStateException("密钥未就绪");
                    connectLoop(key);
                    // Only success stops the service; after a failure the catch leaves it running
                    // with input and pairing discovery reopened.
                    stopSelf();
                } catch (Throwable t) {
                    Log.e(TAG, "ensure server failed", t);
                    notifyFail(t.getMessage() == null ? t.toString() : t.getMessage());
                } finally {
                    busy = false;
                }
            }, "adb-ensure").start();
            return START_STICKY;
        }
        beginWaitCode();
        return START_STICKY;
    }

    @Override public void onDestroy() {
        stopMdns(mdnsPairing);
        stopMdns(mdnsConnect);
        super.onDestroy();
    }

    // ---------- 最小交互：mDNS 发现 pairing → 常驻输入 → 发现 connect ----------

    private void beginWaitCode() {
        updateNotif("第 1 步：手机「设置 → 更多设置 → 开发者选项 → 无线调试」打开开关",
                "第 2 步：点「输入配对码配对设备」，把 6 位码填进这条通知的输入框", true, false);
        startPairingDiscovery();
    }

    private void startPairingDiscovery() {
        // The old listener is stopped and a fresh one-count latch installed, so a retry never sees
        // a port from an earlier discovery.
        stopMdns(mdnsPairing);
        pairingPort = -1;
        portLatch = new CountDownLatch(1);
        // The callback counts down this captured latch, not the field, so a late report from an
        // old listener cannot release a newer wait.
        final CountDownLatch latch = portLatch;
        mdnsPairing = new AdbMdns(this, "_adb-tls-pairing._tcp", p -> {
            pairingPort = p;
            Log.i(TAG, "pairing port discovered: " + p);
            latch.countDown();
        });
        mdnsPairing.start();
    }

    private void submit(String code) {
        if (busy) return;
        // Only length is checked: "12345" reprompts, while any string of six or more characters
        // goes to the pairing client as is.
        if (code.length() < 6) {
            updateNotif("配对码应为 6 位数字，请重新输入", "配对码在「输入配对码配对设备」弹窗里", true, false);
            return;
        }
        busy = true;
        updateNotif("正在配对（" + code + "）… 请保持配对码弹窗打开", "", false, false);
        new Thread(() -> {
            try {
                AdbKey key = adbKey;
                if (key == null) throw new IllegalStateException("密钥未就绪，请稍后重试");
                // 等 pairing 端口，最多再等 15s
                if (pairingPort < 0 && !portLatch.await(15, TimeUnit.SECONDS)) {
                    throw new IllegalStateException("未发现配对端口，请保持「输入配对码」弹窗打开");
                }
                int port = pairingPort;
                if (port < 0) throw new IllegalStateException("未发现配对端口，请保持弹窗打开");
                // The device pairs with its own wireless debugging over loopback, using the port
                // just discovered.
                try (AdbPairingClient p = new AdbPairingClient("127.0.0.1", port, code, key)) {
                    if (!p.start()) {
                        throw new IllegalStateException("配对失败：请确认配对码正确且弹窗未关闭");
                    }
                }
                Log.i(TAG, "PAIR OK");
                updateNotif("配对成功！正在连接无线调试…", "", false, false);
                // Pairing discovery is no longer needed once paired; connectLoop then runs a
                // separate connect-service discovery.
                stopMdns(mdnsPairing);
                connectLoop(key);
            } catch (Throwable t) {
                Log.e(TAG, "pair error", t);
                notifyFail(t.getMessage() == null ? t.toString() : t.getMessage());
            } finally {
                busy = false;
            }
        }, "adb-pair").start();
    }

    /** 发现 connect 端口并连接（端口临时变，必须发现）；最多尝试 3 次，都失败则抛出。 */
    private void connectLoop(AdbKey key) throws Exception {
        // Each attempt waits up to 12 s for discovery, so three misses take about 36 s before the
        // final throw.
        for (int attempt = 1; attempt <= 3; attempt++) {
            updateNotif("正在连接无线调试（第 " + attempt + " 次）…", "", false, false);
            CountDownLatch latch = new CountDownLatch(1);
            final int[] holder = {-1};
            // Stored in the field so onDestroy can stop whichever listener is currently running.
            mdnsConnect = new AdbMdns(this, "_adb-tls-connect._tcp", p -> {
                holder[0] = p;
                latch.countDown();
            });
            mdnsConnect.start();
            // The await result is ignored; holder[0] still being -1 is what marks a timeout, and
            // that attempt is skipped.
            latch.await(12, TimeUnit.SECONDS);
            stopMdns(mdnsConnect);
            if (holder[0] >= 0) {
                try (AdbClient c = new AdbClient("127.0.0.1", holder[0], key)) {
                    c.connect();
                    StringBuilder idOut = new StringBuilder();
                    // The id output is logged and later shown as the success notification's text.
                    c.shellCommand("id", bytes -> idOut.append(new String(bytes)), 10_000);
                    Log.i(TAG, "CONNECT OK; id => " + idOut);
                    // 自动拉起 shizuku core（以 shell 身份执行）；已在跑则跳过
                    try {
                        final StringBuilder ps = new StringBuilder();
                        c.shellCommand("ps -A | grep shizuku",
                                b -> ps.append(new String(b)), 3000);
                        // Any non-empty grep output counts as the server already running, and the
                        // launch is skipped.
                        if (ps.toString().trim().length() > 0) {
                            Log.i(TAG, "shizuku_server already running");
                        } else {
                            final StringBuilder pathOut = new StringBuilder();
                            c.shellCommand("pm path " + "moe.shizuku.privileged.api",
                                    b -> pathOut.append(new String(b)), 3000);
                            String apk = pathOut.toString().trim();
                            // pm path prints "package:" followed by the APK path; the prefix is
                            // stripped so the path can go into CLASSPATH.
                            if (apk.startsWith("package:")) apk = apk.substring("package:".length());
                            Log.i(TAG, "shizuku apk=" + apk);
                            if (apk.length() > 0) {
                                // core 入口是 ShizukuService（进程名 shizuku_server）；</dev/null 脱离 adb 流，免使 adb 客户端挂起
                                String cmd = "nohup env CLASSPATH=" + apk
                                        + " app_process /system/bin --nice-name=shizuku_server "
                                        + "moe.shizuku.server.ShizukuService </dev/null >/dev/null 2>/dev/null & echo STARTED";
                                final StringBuilder so = new StringBuilder();
                                // The trailing "& echo STARTED" backgrounds the server so the
                                // shell command returns, leaving only the marker as output.
                                c.shellCommand(cmd, b -> so.append(new String(b)), 5000);
                                Log.i(TAG, "shizuku_server start: " + so);
                            }
                        }
                    } catch (Throwable t2) {
                        Log.w(TAG, "shizuku_server start failed", t2);
                    }
                    // 记录已配对
                    getSharedPreferences("adb_key", MODE_PRIVATE).edit().putBoolean("paired", true).apply();
                    // done=true makes the notification dismissible and adds the stop action.
                    updateNotif("无线调试已就绪，背屏功能可用", idOut.toString().trim(), false, true);
                    return;
                } catch (Throwable t) {
                    Log.e(TAG, "connect attempt " + attempt + " failed", t);
                }
            }
        }
        // Thrown, not only posted: the callers post the failure, and the ensure path then keeps
        // the service (and its restarted pairing discovery and code input) alive for a retry.
        throw new IllegalStateException("连接失败：请确认无线调试仍开启，下拉通知重试");
    }

    private void notifyFail(String msg) {
        updateNotif("未完成：" + msg, "点输入框重新填配对码", true, false);
        // Restarting discovery also resets pairingPort and portLatch, so the next submitted code
        // waits for a fresh port.
        startPairingDiscovery();          // 重新发现 pairing 端口，允许用户重输
    }

    // ---------- 通知 ----------

    private void createChannel() {
        NotificationChannel ch = new NotificationChannel(
                CHANNEL_ID, "无线调试配对", NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("引导完成无线调试配对");
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) nm.createNotificationChannel(ch);
    }

    private void updateNotif(String title, String text, boolean withInput, boolean done) {
        Notification n = buildNotif(title, text, withInput, done);
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) nm.notify(NOTIF_ID, n);
    }

    private Notification buildNotif(String title, String text, boolean withInput, boolean done) {
        Intent devIntent = new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
        devIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request codes 0, 1 and 2 are distinct so these three PendingIntents do not replace one
        // another.
        PendingIntent contentPi = PendingIntent.getActivity(this, 0, devIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder b = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(title + "\n" + text))
                .setContentIntent(contentPi)
                .setOnlyAlertOnce(true)
                .setOngoing(!done);

        if (withInput) {
            RemoteInput input = new RemoteInput.Builder(KEY_CODE)
                    .setLabel("输入 6 位配对码").build();
            Intent reply = new Intent(this, AdbPairingReceiver.class);
            PendingIntent replyPi = PendingIntent.getBroadcast(this, 1, reply,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            b.addAction(new Notification.Action.Builder(
                    android.R.drawable.ic_menu_edit, "发送配对码", replyPi)
                    .addRemoteInput(input).build());
        }
        if (done) {
            // Sends ACTION_STOP back to this service, which calls stopSelf.
            Intent stop = new Intent(this, AdbPairingService.class).setAction(ACTION_STOP);
            PendingIntent stopPi = PendingIntent.getService(this, 2, stop,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            b.addAction(new Notification.Action.Builder(
                    android.R.drawable.ic_menu_close_clear_cancel, "完成", stopPi).build());
        }
        return b.build();
    }

    private void stopMdns(AdbMdns m) {
        // Null-safe and swallows any error from stop, because onDestroy and retries call it on
        // listeners that may be absent or already stopped.
        if (m != null) { try { m.stop(); } catch (Throwable ignored) {} }
    }
}
