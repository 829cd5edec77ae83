/*
 * Pins a VPN service on API 22 to 28 to a physical upstream network. A network callback on
 * internet-capable networks sends each relevant event into refresh. refresh picks the preferred
 * non-VPN network and hands it to VpnService.setUnderlyingNetworks only when it differs from the
 * network last applied. When the manifest flag is set, refresh passes null and lets the system
 * choose, and start registers nothing. configureBuilder seeds the choice before the tunnel is
 * established, and start and stop bracket the callback's lifetime.
 */
package org.amnezia.awg.backend;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.VpnService;
import android.os.Build;
import android.util.Log;

import org.amnezia.awg.util.NonNullForAll;

import androidx.annotation.Nullable;

/**
 * Keeps a VPN tunnel on API 22 to 28 attached to the current physical upstream network, unless the
 * build opts into system-managed routing through its manifest meta-data.
 */
@NonNullForAll
public final class LegacyVpnNetworkMonitor {
    private static final String TAG = "LegacyVpnNetwork";
    private static final String LEGACY_ANDROID9_META_DATA =
            "org.amnezia.awg.LEGACY_ANDROID9";
    private final VpnService service;
    private final ConnectivityManager connectivityManager;
    /**
     * Captured once at construction; the static configureBuilder rereads the flag itself.
     */
    private final boolean useSystemManagedRouting;
    private final ConnectivityManager.NetworkCallback callback;
    private boolean registered;
    /**
     * The last network that setUnderlyingNetworks accepted. refresh compares against it to skip
     * redundant calls, and onLost uses it to ignore networks that were not in use.
     */
    private @Nullable Network appliedNetwork;

    public LegacyVpnNetworkMonitor(VpnService service) {
        this.service = service;
        useSystemManagedRouting = isAndroid9CompatibilityBuild(service);
        connectivityManager =
                (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE);
        callback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(final Network network) {
                refresh();
            }

            @Override
            public void onCapabilitiesChanged(
                    final Network network, final NetworkCapabilities capabilities) {
                // Only physical internet networks trigger a refresh, so capability changes on VPN
                // networks, including this tunnel, are ignored.
                if (isPhysicalInternet(capabilities))
                    refresh();
            }

            @Override
            public void onLost(final Network network) {
                // Losing a network other than the applied one leaves the current choice valid.
                if (network.equals(appliedNetwork))
                    refresh();
            }
        };
    }

    public static boolean isRequired() {
        return isRequiredForSdk(Build.VERSION.SDK_INT);
    }

    public static void configureBuilder(
            final Context context, final VpnService.Builder builder) {
        if (!isRequired() || isAndroid9CompatibilityBuild(context))
            return;
        final Network network = findPreferredNetwork(context);
        if (network != null) {
            builder.setUnderlyingNetworks(new Network[] {network});
            Log.i(TAG, "Initial VPN underlying network: " + network);
        }
    }

    public void start() {
        // A second start while registered returns early, so the callback is never registered
        // twice.
        if (!isRequired() || useSystemManagedRouting || connectivityManager == null || registered)
            return;
        try {
            final NetworkRequest request = new NetworkRequest.Builder()
                                                  .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                                                  .build();
            connectivityManager.registerNetworkCallback(request, callback);
            registered = true;
            // Applies the current best network at once instead of waiting for the first callback.
            // The appliedNetwork check then turns a following onAvailable for the same network
            // into a no-op.
            refresh();
        } catch (final RuntimeException e) {
            Log.w(TAG, "Unable to monitor the legacy underlying network", e);
        }
    }

    public void stop() {
        if (!registered || connectivityManager == null)
            return;
        // Cleared before unregistering, so a failed unregister still leaves the monitor stopped.
        // appliedNetwork is also reset, so the next start reapplies the network even if it has not
        // changed.
        registered = false;
        try {
            connectivityManager.unregisterNetworkCallback(callback);
        } catch (final RuntimeException e) {
            Log.w(TAG, "Unable to unregister the legacy network monitor", e);
        }
        appliedNetwork = null;
    }

    public void refresh() {
        if (!isRequired())
            return;
        if (useSystemManagedRouting) {
            // Null underlying networks tell the system to use its default network. The return
            // value only says whether the tunnel was established.
            final boolean established = service.setUnderlyingNetworks(null);
            Log.i(TAG, established
                            ? "VPN uses the system-managed Android 9 upstream"
                            : "VPN is not established yet; system upstream will be retried");
            return;
        }
        if (connectivityManager == null)
            return;
        final Network network = findPreferredNetwork(service);
        // Skips when nothing changed: both are null, or the choice is the network last applied. A
        // null choice with a non-null applied network falls through and passes null, which hands
        // routing back to the system default.
        if (network == null && appliedNetwork == null || network != null && network.equals(appliedNetwork))
            return;

        final boolean established = service.setUnderlyingNetworks(network == null ? null : new Network[] {network});
        // If the tunnel is not established yet, appliedNetwork keeps its old value, so the next
        // refresh retries the same call.
        if (established) {
            appliedNetwork = network;
            Log.i(TAG, "VPN underlying network updated: " + network);
        } else {
            Log.d(TAG, "VPN is not established yet; underlying network will be retried");
        }
    }

    private static @Nullable Network findPreferredNetwork(final Context context) {
        final ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null)
            return null;
        // Order of preference: the active network if it is physical internet, then the first
        // validated one, then the first internet-capable one.
        // getActiveNetwork came with API 23; on API 22 the search below picks the network.
        final Network active = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? connectivityManager.getActiveNetwork() : null;
        if (active != null && isPhysicalInternet(connectivityManager.getNetworkCapabilities(active)))
            return active;

        // Example: the active network is this VPN, so the search runs. An unvalidated cellular
        // network seen first becomes the fallback, and a validated Wi-Fi network seen later is
        // returned instead.
        Network fallback = null;
        for (final Network network : connectivityManager.getAllNetworks()) {
            final NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
            if (!isPhysicalInternet(capabilities))
                continue;
            if (capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
                return network;
            if (fallback == null)
                fallback = network;
        }
        return fallback;
    }

    private static boolean isPhysicalInternet(final @Nullable NetworkCapabilities capabilities) {
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
    }

    public static boolean isAndroid9CompatibilityBuild(final Context context) {
        try {
            final PackageManager packageManager = context.getPackageManager();
            final ApplicationInfo application = packageManager.getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            // A manifest without meta-data, or without this key, reads as false.
            return application.metaData != null &&
                    application.metaData.getBoolean(LEGACY_ANDROID9_META_DATA, false);
        } catch (final PackageManager.NameNotFoundException | RuntimeException e) {
            Log.w(TAG, "Unable to read Android 9 compatibility flag", e);
            return false;
        }
    }

    /**
     * Inclusive range: 22 and 28 give true, while 21 and 29 give false.
     */
    static boolean isRequiredForSdk(final int sdkInt) {
        return sdkInt >= Build.VERSION_CODES.LOLLIPOP_MR1 &&
                sdkInt <= Build.VERSION_CODES.P;
    }
}
