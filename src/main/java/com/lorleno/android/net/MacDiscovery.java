/*
 * Runs a DNS-SD search for Pairing.SERVICE, resolves each service found to a host address, and
 * keeps the results keyed by service name in the order found. Resolve and loss callbacks post to
 * the main thread, where a generation counter drops results from a search that has since been
 * stopped or restarted. Each accepted change hands the listener a fresh copy of the list. No lock
 * guards generation, found or discovery, so start and stop belong on the main thread with the
 * posted updates.
 */
package com.lorleno.android.net;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.Looper;

import com.lorleno.android.protocol.Pairing;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Finds computers that announce Pairing.SERVICE on the LAN and hands the current list, in the order
 * found, to its listener on the main thread after every change.
 */
public final class MacDiscovery {
    public record Mac(String name, String host) {}

    private final NsdManager nsd;
    private final Consumer<List<Mac>> listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Keyed by service name, so a service resolved again replaces its entry and keeps its place.
     */
    private final Map<String, Mac> found = new LinkedHashMap<>();
    private NsdManager.DiscoveryListener discovery;
    /** Results of a stopped search are ignored. */
    private int generation;

    public MacDiscovery(Context context, Consumer<List<Mac>> listener) {
        nsd = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        this.listener = listener;
    }

    /** Starts a fresh search; computers found by an earlier one are dropped. */
    public void start() {
        stop();
        found.clear();
        listener.accept(new ArrayList<>());
        // Each search's callbacks capture its number; stop bumps generation, so a search numbered
        // 3 that is stopped moves it to 4, and its late posts are ignored.
        int current = ++generation;
        NsdManager.DiscoveryListener search = new NsdManager.DiscoveryListener() {
            @Override public void onServiceFound(NsdServiceInfo service) {
                nsd.resolveService(service, new NsdManager.ResolveListener() {
                    @Override public void onServiceResolved(NsdServiceInfo info) {
                        // A resolved service with no host address is skipped.
                        if (info.getHost() == null) return;
                        Mac mac = new Mac(info.getServiceName(), info.getHost().getHostAddress());
                        main.post(() -> { if (generation == current) update(info.getServiceName(), mac); });
                    }
                    @Override public void onResolveFailed(NsdServiceInfo info, int error) {}
                });
            }
            @Override public void onServiceLost(NsdServiceInfo service) {
                main.post(() -> { if (generation == current) update(service.getServiceName(), null); });
            }
            @Override public void onDiscoveryStarted(String type) {}
            @Override public void onDiscoveryStopped(String type) {}
            @Override public void onStartDiscoveryFailed(String type, int error) {}
            @Override public void onStopDiscoveryFailed(String type, int error) {}
        };
        discovery = search;
        nsd.discoverServices(Pairing.SERVICE, NsdManager.PROTOCOL_DNS_SD, search);
    }

    public void stop() {
        if (discovery == null) return;
        // Stopping a listener that is no longer registered throws IllegalArgumentException; it is
        // ignored so the state is still reset.
        try { nsd.stopServiceDiscovery(discovery); } catch (IllegalArgumentException notRunning) {}
        discovery = null;
        generation++;
    }

    private void update(String name, Mac mac) {
        if (mac == null) found.remove(name); else found.put(name, mac);
        // A copy, so the listener can keep it while found changes.
        listener.accept(new ArrayList<>(found.values()));
    }
}
