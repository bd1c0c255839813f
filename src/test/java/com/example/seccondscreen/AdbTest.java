package com.example.seccondscreen;

import static com.example.seccondscreen.TestSupport.*;
import static org.junit.Assert.*;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Bundle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNsdManager;

import standin.AdbdServer;

/** Wireless debugging against the adbd stand-in: the pairing service and the probe receiver. */
@RunWith(RobolectricTestRunner.class)
public class AdbTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private AdbdServer adbd;
    private NsdServiceInfo[] services;

    @Before
    public void setUp() throws Exception {
        adbd = new AdbdServer();
        services = adbd.advertise(app);
    }

    @After
    public void tearDown() throws Exception {
        adbd.stop();
    }

    /** The network's part of mDNS: hand the advertised services to whoever browses for them. */
    private boolean deliverMdns() {
        ShadowNsdManager nsd = Shadows.shadowOf(app.getSystemService(NsdManager.class));
        for (NsdServiceInfo s : services) {
            java.util.List<NsdManager.DiscoveryListener> ls = nsd.getDiscoveryListeners(s.getServiceType());
            if (ls != null) for (NsdManager.DiscoveryListener l : ls) l.onServiceFound(s);
            java.util.List<NsdManager.ResolveListener> rs = nsd.getResolveListeners(s);
            if (rs != null) for (NsdManager.ResolveListener r : rs) r.onServiceResolved(s);
        }
        return false;
    }

    private Notification notif() {
        return Shadows.shadowOf(app.getSystemService(NotificationManager.class)).getNotification(AdbPairingService.NOTIF_ID);
    }

    private String title() {
        Notification n = notif();
        return n == null ? "" : n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    /** Types a code into the notification's reply box, as the user does. */
    private void typeCode(ServiceController<AdbPairingService> c, String code) throws Exception {
        Notification.Action a = notif().actions[0];
        Intent reply = Shadows.shadowOf(a.actionIntent).getSavedIntent();
        Bundle r = new Bundle();
        r.putCharSequence(AdbPairingService.KEY_CODE, code);
        RemoteInput.addResultsToIntent(a.getRemoteInputs(), reply, r);
        new AdbPairingReceiver().onReceive(app, reply);
        c.withIntent(Shadows.shadowOf(app).getNextStartedService()).startCommand(0, 2);
    }

    @Test
    public void pairingServiceRefusesShortCodesFailsOnAWrongOneThenPairsAndConnects() throws Exception {
        ServiceController<AdbPairingService> c = Robolectric.buildService(AdbPairingService.class).create().startCommand(0, 1);
        await(() -> deliverMdns() || title().startsWith("第 1 步"));
        Thread.sleep(2000); // the key is made on a worker thread

        // Restoring the server before any pairing fails to connect; the service stays for a retry.
        c.withIntent(new Intent(AdbPairingService.ACTION_ENSURE_SERVER)).startCommand(0, 2);
        await(() -> deliverMdns() || title().startsWith("未完成：连接失败"));
        assertFalse(Shadows.shadowOf(c.get()).isStoppedBySelf());

        typeCode(c, "12345");
        assertTrue(title().startsWith("配对码应为 6 位数字"));

        typeCode(c, adbd.code.equals("000000") ? "111111" : "000000");
        await(() -> deliverMdns() || title().startsWith("未完成"));
        assertFalse(adbd.isPaired());
        assertEquals(1, notif().actions[0].getRemoteInputs().length);

        typeCode(c, adbd.code);
        await(() -> deliverMdns() || title().equals("无线调试已就绪，背屏功能可用"));
        assertTrue(notif().extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("uid="));
        assertTrue(app.getSharedPreferences("adb_key", 0).getBoolean("paired", false));
    }

    private void probe(String op, String... kv) {
        Intent i = new Intent(AdbProbeReceiver.ACTION).putExtra("op", op);
        for (int k = 0; k < kv.length; k += 2) {
            if (kv[k].equals("port")) i.putExtra("port", Integer.parseInt(kv[k + 1])); else i.putExtra(kv[k], kv[k + 1]);
        }
        app.sendBroadcast(i.setPackage(app.getPackageName()));
    }

    private boolean logged(String prefix) {
        for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("AdbProbe")) if (l.msg.startsWith(prefix)) return true;
        return false;
    }

    private String log(String prefix) {
        for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("AdbProbe")) if (l.msg.startsWith(prefix)) return l.msg;
        return null;
    }

    @Test
    public void probeOpsKeyDiscoverPairConnect() throws Exception {
        probe("key");
        await(() -> logged("PUBKEY: "));
        assertTrue(log("PUBKEY: ").endsWith(" secondscreen\u0000"));

        probe("discover", "svc", "connect");
        await(() -> deliverMdns() || logged("DISCOVER"));
        assertEquals("DISCOVER _adb-tls-connect._tcp -> port " + adbd.connectPort(), log("DISCOVER"));

        probe("pair", "host", "127.0.0.1", "port", "" + adbd.pairingPort(), "code", adbd.code);
        await(() -> logged("PAIR"));
        assertTrue(log("PAIR"), log("PAIR").startsWith("PAIR OK"));

        probe("connect", "host", "127.0.0.1", "port", "" + adbd.connectPort());
        await(() -> logged("CONNECT OK"));
        assertTrue(log("CONNECT OK").contains("id => uid="));
    }
}
