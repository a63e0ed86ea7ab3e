/*
 * Freezes each joining player at once and, five ticks later, prompts them to register or log in.
 * With IP checking on, a registered player whose address differs from the stored one is kicked and
 * online admins are alerted. A registered player under a temporary ban is also kicked. Everyone
 * else gets a repeating title until they log in. On quit, a logged-in player's position is saved
 * to disk, and then the session is marked logged out.
 */
package com.lanroren.vmlogin.listeners;

import com.lanroren.vmlogin.VmLogin;
import com.lanroren.vmlogin.utils.PlayerData;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class PlayerAuthListener implements Listener {
    private final VmLogin plugin;

    public PlayerAuthListener(VmLogin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Blindness and zero speed go on straight away, so the player can neither see nor move
        // during the delay before the checks below run.
        plugin.getAuthHelper().applyBlindness(player);
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // The player may leave during the five-tick delay; none of the later steps apply to
            // someone offline.
            if (!player.isOnline()) return;
            plugin.getAuthHelper().applyBlindness(player);
            // Registration is read once here, and the same value later picks the login or register
            // titles for the repeat task.
            boolean isRegistered = plugin.getDataManager().isRegistered(player.getUniqueId());
            plugin.getAuthHelper().teleportToAuthSpawn(player);
            if (!isRegistered) {
                plugin.getAuthHelper().sendTitle(player, "register-title", "register-subtitle");
                player.sendMessage(plugin.getMessageComponent("must-register"));
            } else {
                if (plugin.isIpCheckEnabled()) {
                    String currentIp = plugin.getAuthHelper().getPlayerIp(player);
                    PlayerData data = plugin.getDataManager().getPlayerData(player.getUniqueId());
                    if (data != null && !currentIp.equals(data.getRegisteredIp())) {
                        plugin.getLogger().warning("[VmLogin] IP mismatch on join: " + player.getName()
                                + " | Registered: " + data.getRegisteredIp() + " | Current: " + currentIp);
                        // Every online holder of vmlogin.admin is sent the alert, with {player}
                        // and {ip} filled in; {ip} is the current address, not the stored one.
                        Bukkit.getOnlinePlayers().stream()
                                .filter(p -> p.hasPermission("vmlogin.admin"))
                                .forEach(admin -> admin.sendMessage(
                                        plugin.getMessageComponent("admin-login-alert")
                                                .replaceText(b -> b.matchLiteral("{player}").replacement(player.getName()))
                                                .replaceText(b -> b.matchLiteral("{ip}").replacement(currentIp))));
                        player.kick(Component.text(plugin.getConfig().getString("messages.kick-ip-mismatch", "Access denied: IP mismatch.")).color(NamedTextColor.RED));
                        // Returning here also skips startTitleRepeat, so no title timer is created
                        // for a kicked player.
                        return;
                    }
                }
                // isTempBanned also clears a ban that has run out, together with its failure
                // count, so this check can change the attempt state.
                if (plugin.getAttemptManager().isTempBanned(player.getUniqueId())) {
                    int mins = plugin.getAttemptManager().getRemainingMinutes(player.getUniqueId());
                    // Ampersand colour codes in the configured text are honoured, and {minutes} is
                    // rounded up, e.g. 90 seconds left shows 2.
                    player.kick(LegacyComponentSerializer.legacyAmpersand().deserialize(
                            plugin.getConfig().getString("messages.kick-temp-banned",
                                    "Too many failed attempts. Try in {minutes} minutes.")
                                    .replace("{minutes}", String.valueOf(mins))));
                    return;
                }
                plugin.getAuthHelper().sendTitle(player, "login-title", "login-subtitle");
                player.sendMessage(plugin.getMessageComponent("must-login"));
            }
            // Reached only by players who were not kicked; the task ends itself once the player
            // logs in or leaves.
            plugin.getAuthHelper().startTitleRepeat(player, isRegistered);
        }, 5L);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        // Only a logged-in player's position is stored, so someone who quits while still at the
        // auth spawn keeps their earlier saved location.
        if (plugin.getSessionManager().isLoggedIn(player)) {
            PlayerData data = plugin.getDataManager().getPlayerData(player.getUniqueId());
            if (data != null) {
                plugin.getAuthHelper().saveLastLocation(player, data);
                plugin.getDataManager().updatePlayer(data);
            }
        }
        // Runs whether or not the player was logged in, so every quit clears the session.
        plugin.getSessionManager().setLoggedOut(player);
    }
}
