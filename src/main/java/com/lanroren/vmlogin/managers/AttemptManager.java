/*
 * Counts failed logins and records temporary-ban expiry times per player UUID, in memory only.
 * Expiry is checked lazily: isTempBanned drops a ban that has passed along with its failure count,
 * while the other methods read the maps as they are.
 */
package com.lanroren.vmlogin.managers;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class AttemptManager {
    private final Map<UUID, Integer> failedAttempts = new HashMap<>();
    private final Map<UUID, Long> tempBans = new HashMap<>();

    public void addFailedAttempt(UUID uuid) {
        // The first failure stores 1, and each later failure adds one.
        failedAttempts.put(uuid, failedAttempts.getOrDefault(uuid, 0) + 1);
    }

    public int getFailedAttempts(UUID uuid) { return failedAttempts.getOrDefault(uuid, 0); }

    /**
     * Clears both the count and any ban, even one still running.
     */
    public void resetAttempts(UUID uuid) {
        failedAttempts.remove(uuid);
        tempBans.remove(uuid);
    }

    public boolean isTempBanned(UUID uuid) {
        if (!tempBans.containsKey(uuid)) return false;
        long expiryTime = tempBans.get(uuid);
        if (System.currentTimeMillis() >= expiryTime) {
            tempBans.remove(uuid);
            failedAttempts.remove(uuid);
            return false;
        }
        return true;
    }

    /**
     * Gives 0 when there is no ban entry.
     */
    public long getBanExpiryTime(UUID uuid) { return tempBans.getOrDefault(uuid, 0L); }

    public void applyTempBan(UUID uuid, int minutes) {
        // For example, 5 minutes gives now plus 300000 ms. The 1000L makes the last multiplication
        // use long arithmetic.
        long expiryTime = System.currentTimeMillis() + (minutes * 60 * 1000L);
        tempBans.put(uuid, expiryTime);
    }

    public int getRemainingMinutes(UUID uuid) {
        if (!tempBans.containsKey(uuid)) return 0;
        long remaining = tempBans.get(uuid) - System.currentTimeMillis();
        // Rounds up, e.g. 61000 ms left gives 1.02, which becomes 2. Expiry is not checked here,
        // so a ban already past gives 0 or less.
        return (int) Math.ceil(remaining / 60000.0);
    }
}
