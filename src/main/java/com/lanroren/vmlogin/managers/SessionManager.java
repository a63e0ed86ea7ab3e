package com.lanroren.vmlogin.managers;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.entity.Player;

/**
 * Who is logged in, held in memory only and keyed by player UUID, so a restart logs everyone out.
 */
public class SessionManager {
    private final Set<UUID> loggedIn = new HashSet<>();

    public boolean isLoggedIn(Player player) { return loggedIn.contains(player.getUniqueId()); }
    public void setLoggedIn(Player player) { loggedIn.add(player.getUniqueId()); }
    public void setLoggedOut(Player player) { loggedIn.remove(player.getUniqueId()); }
}
