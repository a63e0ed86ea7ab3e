/*
 * Cancels each of these actions by any player whom SessionManager does not hold as logged in:
 * moving, chatting, breaking or placing blocks, interacting, dropping items and taking damage.
 * Commands are blocked too, unless their first word is /login or /register. Chat and blocked
 * commands also get the not-logged-in message, while the other cancellations are silent. The
 * session set is read afresh on every event, so once setLoggedIn runs, the next event goes
 * through.
 */
package com.lanroren.vmlogin.listeners;

import com.lanroren.vmlogin.VmLogin;

import io.papermc.paper.event.player.AsyncChatEvent;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;

/**
 * Cancels what a player who has not logged in tries to do. Only /login and /register get through.
 */
public class PlayerProtectListener implements Listener {
    private final VmLogin plugin;

    public PlayerProtectListener(VmLogin plugin) {
        this.plugin = plugin;
    }

    /**
     * True when the session set lacks this player's UUID; nothing is cached here, so logging in or
     * out takes effect on the next event.
     */
    private boolean isLocked(Player player) {
        return !plugin.getSessionManager().isLoggedIn(player);
    }

    @EventHandler
    public void onMove(PlayerMoveEvent event) {
        if (isLocked(event.getPlayer())) event.setCancelled(true);
    }

    @EventHandler
    public void onChat(AsyncChatEvent event) {
        if (isLocked(event.getPlayer())) {
            event.setCancelled(true);
            event.getPlayer().sendMessage(plugin.getMessageComponent("not-logged-in"));
        }
    }

    @EventHandler
    public void onCommand(PlayerCommandPreprocessEvent event) {
        // Only the first word, lowercased, is compared, so "/LOGIN pw" passes and arguments never
        // matter, while "/login:x" or any alias of the two commands is blocked.
        String command = event.getMessage().split(" ")[0].toLowerCase();
        if (isLocked(event.getPlayer()) && !command.equals("/login") && !command.equals("/register")) {
            event.setCancelled(true);
            event.getPlayer().sendMessage(plugin.getMessageComponent("not-logged-in"));
        }
    }

    @EventHandler
    public void onBlockBreak(BlockBreakEvent event) {
        if (isLocked(event.getPlayer())) event.setCancelled(true);
    }

    @EventHandler
    public void onBlockPlace(BlockPlaceEvent event) {
        if (isLocked(event.getPlayer())) event.setCancelled(true);
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        if (isLocked(event.getPlayer())) event.setCancelled(true);
    }

    @EventHandler
    public void onDrop(PlayerDropItemEvent event) {
        if (isLocked(event.getPlayer())) event.setCancelled(true);
    }

    @EventHandler
    public void onDamage(EntityDamageEvent event) {
        // Only damage taken by a player is checked; damage to any other entity is never cancelled
        // here.
        if (event.getEntity() instanceof Player player && isLocked(player)) event.setCancelled(true);
    }
}
