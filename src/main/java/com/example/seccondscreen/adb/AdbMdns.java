/*
 * Reports the port of each DNS-SD service of one type that resolves to this device. start
 * registers a discovery listener. Each service it finds is resolved and filtered by isLocal before
 * PortListener gets its port. stop unregisters the listener so that a later start can register a
 * new one.
 */
package com.example.seccondscreen.adb;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

/** Finds the port of a local DNS-SD service of the given type (adbd's _adb-tls-*._tcp) with the platform's mDNS. */
public class AdbMdns {
    public interface PortListener { void onPort(int port); }

    private final NsdManager nsd;
    private final String type;
    private final PortListener listener;
    private NsdManager.DiscoveryListener discovery;

    public AdbMdns(Context ctx, String serviceType, PortListener listener) {
        this.nsd = (NsdManager) ctx.getSystemService(Context.NSD_SERVICE);
        this.type = serviceType;
        this.listener = listener;
    }

    public synchronized void start() {
        // A second start while discovery is registered returns here, and stop clears the field, so
        // the next start builds a fresh listener.
        if (discovery != null) return;
        discovery = new NsdManager.DiscoveryListener() {
            @Override public void onServiceFound(NsdServiceInfo info) {
                nsd.resolveService(info, new NsdManager.ResolveListener() {
                    @Override public void onServiceResolved(NsdServiceInfo r) {
                        // A resolved service with no host still reports its port, while one with a
                        // host does so only when isLocal accepts the address; failed resolves are
                        // dropped.
                        if (r.getHost() == null || isLocal(r.getHost())) listener.onPort(r.getPort());
                    }
                    @Override public void onResolveFailed(NsdServiceInfo i, int err) { }
                });
            }
            @Override public void onServiceLost(NsdServiceInfo info) { }
            @Override public void onDiscoveryStarted(String t) { }
            @Override public void onDiscoveryStopped(String t) { }
            @Override public void onStartDiscoveryFailed(String t, int err) { }
            @Override public void onStopDiscoveryFailed(String t, int err) { }
        };
        nsd.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, discovery);
    }

    public synchronized void stop() {
        if (discovery == null) return;
        // stopServiceDiscovery throws IllegalArgumentException for a listener that is not
        // registered; it is ignored so the field is still cleared.
        try { nsd.stopServiceDiscovery(discovery); } catch (IllegalArgumentException ignored) { }
        discovery = null;
    }

    /** Only this phone's own adbd counts: its address is one of ours. */
    private static boolean isLocal(java.net.InetAddress a) {
        try {
            return a.isLoopbackAddress() || java.net.NetworkInterface.getByInetAddress(a) != null;
        } catch (java.net.SocketException e) {
            return false;
        }
    }
}
