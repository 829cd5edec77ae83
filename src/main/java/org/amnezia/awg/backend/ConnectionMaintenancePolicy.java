/*
 * Turns periodic ticks and reachability probe results into one of three actions: nothing, restore
 * the route, or refresh the connection. The caller supplies every timestamp, and the policy keeps
 * the connect time, the last recovery time and a count of consecutive failures. Every public
 * method is synchronized, so ticks and probes may come from different threads. onReconnected
 * should follow each reconnect so that the refresh clock and the failure count restart.
 */
package org.amnezia.awg.backend;

import org.amnezia.awg.util.NonNullForAll;

/**
 * Decision policy for long-running connection maintenance. Times are supplied by the caller in
 * milliseconds.
 */
@NonNullForAll
public final class ConnectionMaintenancePolicy {
    public static final long DEFAULT_REFRESH_INTERVAL_MS = 60L * 60L * 1000L;
    public static final long DEFAULT_RECOVERY_COOLDOWN_MS = 2L * 60L * 1000L;
    public static final int DEFAULT_FAILURE_THRESHOLD = 3;

    private final long refreshIntervalMs;
    private final long recoveryCooldownMs;
    private final int failureThreshold;

    private long connectedAtMs;
    /**
     * Long.MIN_VALUE means no recovery has happened yet. It is checked before elapsed is called,
     * because subtracting it from a timestamp would overflow.
     */
    private long lastRecoveryAtMs = Long.MIN_VALUE;
    private int consecutiveFailures;

    public enum Action {
        NONE,
        RESTORE_ROUTE,
        PERIODIC_REFRESH
    }

    public ConnectionMaintenancePolicy(long connectedAtMs) {
        this(connectedAtMs, DEFAULT_REFRESH_INTERVAL_MS, DEFAULT_RECOVERY_COOLDOWN_MS,
                DEFAULT_FAILURE_THRESHOLD);
    }

    ConnectionMaintenancePolicy(long connectedAtMs, long refreshIntervalMs, long recoveryCooldownMs,
                                int failureThreshold) {
        if (refreshIntervalMs <= 0 || recoveryCooldownMs < 0 || failureThreshold <= 0) {
            throw new IllegalArgumentException("Invalid maintenance policy parameters");
        }
        this.connectedAtMs = connectedAtMs;
        this.refreshIntervalMs = refreshIntervalMs;
        this.recoveryCooldownMs = recoveryCooldownMs;
        this.failureThreshold = failureThreshold;
    }

    /**
     * Keeps returning PERIODIC_REFRESH on every tick once the interval has passed, until
     * onReconnected moves connectedAtMs forward.
     */
    public synchronized Action onTick(long nowMs) {
        return elapsed(nowMs, connectedAtMs) >= refreshIntervalMs
                ? Action.PERIODIC_REFRESH
                : Action.NONE;
    }

    public synchronized Action onProbe(boolean reachable, long nowMs) {
        if (reachable) {
            consecutiveFailures = 0;
            return Action.NONE;
        }
        consecutiveFailures++;
        if (consecutiveFailures < failureThreshold) {
            return Action.NONE;
        }
        // With defaults, failures at 0, 10 and 20 s trigger a restore at 20 s. Three more at 30,
        // 40 and 50 s fall inside the two-minute cooldown and return NONE. The count keeps
        // climbing, so the next failure at or after 140 s restores again.
        if (lastRecoveryAtMs != Long.MIN_VALUE &&
                elapsed(nowMs, lastRecoveryAtMs) < recoveryCooldownMs) {
            return Action.NONE;
        }
        lastRecoveryAtMs = nowMs;
        consecutiveFailures = 0;
        return Action.RESTORE_ROUTE;
    }

    public synchronized void onReconnected(long connectedAtMs) {
        this.connectedAtMs = connectedAtMs;
        consecutiveFailures = 0;
    }

    /**
     * A clock that steps backwards counts as zero elapsed time, not a negative span.
     */
    private static long elapsed(long nowMs, long startMs) {
        return nowMs >= startMs ? nowMs - startMs : 0;
    }
}
