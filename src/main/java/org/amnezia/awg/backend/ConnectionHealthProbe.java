/*
 * Reports whether the device has any non-VPN network that offers internet, and whether a TCP
 * connection to one of a list of public addresses succeeds. The two static checks share only the
 * target list. That list is fixed once at class load, from the defaults or from a system property,
 * so changing the property after first use has no effect.
 */
package org.amnezia.awg.backend;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.amnezia.awg.util.NonNullForAll;

/**
 * Helper that checks for a non-VPN upstream network and probes internet reachability by opening
 * TCP connections to well-known public IP addresses.
 */
@NonNullForAll
public final class ConnectionHealthProbe {
    /**
     * Probed in array order, so the first entry is tried first and answers most checks when it is
     * reachable.
     */
    private static final InetSocketAddress[] TARGETS = targetsSetting(new InetSocketAddress[] {
            new InetSocketAddress("1.1.1.1", 443),
            new InetSocketAddress("8.8.8.8", 443),
            new InetSocketAddress("9.9.9.9", 443),
    });
    /**
     * Limit for each target; with the three default targets, a probe where every target fails
     * blocks the caller for roughly six seconds.
     */
    private static final int CONNECT_TIMEOUT_MS = 2000;

    private ConnectionHealthProbe() {
    }

    /**
     * The system property org.amnezia.awg.probeTargets ("host:port,host:port") replaces the
     * targets, so that a run points the probe at this machine.
     */
    private static InetSocketAddress[] targetsSetting(InetSocketAddress[] defaults) {
        String setting = System.getProperty("org.amnezia.awg.probeTargets");
        if (setting == null || setting.trim().isEmpty()) {
            return defaults;
        }
        String[] entries = setting.split(",");
        InetSocketAddress[] targets = new InetSocketAddress[entries.length];
        for (int i = 0; i < entries.length; i++) {
            String entry = entries[i].trim();
            int colon = entry.lastIndexOf(':');
            targets[i] = new InetSocketAddress(entry.substring(0, colon), Integer.parseInt(entry.substring(colon + 1)));
        }
        return targets;
    }

    public static boolean hasUnderlyingNetwork(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        // One non-VPN network with the internet capability is enough. Capabilities can be null for
        // a network that disappears between getAllNetworks and this lookup, and such entries are
        // skipped.
        for (Network network : connectivityManager.getAllNetworks()) {
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
            if (capabilities == null ||
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                continue;
            }
            if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                return true;
            }
        }
        return false;
    }

    public static boolean canReachInternet() {
        for (InetSocketAddress target : TARGETS) {
            // Each attempt opens and closes its own socket through try-with-resources. The first
            // successful connect returns true, so later targets are tried only after earlier ones
            // fail or time out.
            try (Socket socket = new Socket()) {
                socket.connect(target, CONNECT_TIMEOUT_MS);
                return true;
            } catch (IOException ignored) {
                // Try the next target before declaring failure.
            }
        }
        return false;
    }
}
