/*
 * Handles the player-facing side of authentication. It blinds and freezes players and later
 * restores them, shows config-driven titles, and runs at most one repeating title task per player.
 * It also teleports players to the auth spawn or to their saved location, copies their location
 * into PlayerData, and reads their IP. startTitleRepeat cancels any earlier task for the player,
 * and each task cancels itself once the player logs in or goes offline.
 */
package com.lanroren.vmlogin.utils;

import com.lanroren.vmlogin.VmLogin;

import java.util.HashMap;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.title.Title;
import net.kyori.adventure.util.Ticks;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;

public class AuthHelper {
    private final VmLogin plugin;
    /**
     * Keyed by the Player object; an entry leaves the map whenever stopTitleRepeat runs for that
     * player.
     */
    private final Map<Player, BukkitTask> titleTasks = new HashMap<>();

    public AuthHelper(VmLogin plugin) {
        this.plugin = plugin;
    }

    public void applyBlindness(Player player) {
        // Removing the effect first makes the infinite blindness replace any existing blindness
        // instead of competing with it.
        player.removePotionEffect(PotionEffectType.BLINDNESS);
        player.addPotionEffect(new PotionEffect(
                PotionEffectType.BLINDNESS, PotionEffect.INFINITE_DURATION, 0, false, false, true));
        player.setWalkSpeed(0.0f);
        player.setFlySpeed(0.0f);
    }

    public void clearEffects(Player player) {
        // Clears every active effect, not just the blindness added above, then restores walk 0.2
        // and fly 0.1.
        for (PotionEffect effect : player.getActivePotionEffects()) {
            player.removePotionEffect(effect.getType());
        }
        player.setWalkSpeed(0.2f);
        player.setFlySpeed(0.1f);
        stopTitleRepeat(player);
    }

    public void sendTitle(Player player, String titleConfigKey, String subtitleConfigKey) {
        // A missing key gives empty text.
        String titleStr = plugin.getConfig().getString("titles." + titleConfigKey, "");
        String subtitleStr = plugin.getConfig().getString("titles." + subtitleConfigKey, "");

        Component title = LegacyComponentSerializer.legacyAmpersand().deserialize(titleStr);
        Component subtitle = LegacyComponentSerializer.legacyAmpersand().deserialize(subtitleStr);

        // Times are in ticks; the defaults 10, 70 and 20 come to 0.5 s, 3.5 s and 1 s at 20 ticks
        // per second.
        int fadeIn = plugin.getConfig().getInt("titles.fade-in", 10);
        int stay = plugin.getConfig().getInt("titles.stay", 70);
        int fadeOut = plugin.getConfig().getInt("titles.fade-out", 20);

        player.showTitle(Title.title(title, subtitle, 
            Title.Times.times(Ticks.duration(fadeIn), Ticks.duration(stay), Ticks.duration(fadeOut))));
    }

    public void startTitleRepeat(Player player, boolean isRegistered) {
        // Cancelling first keeps two timers from running for the same player.
        stopTitleRepeat(player);
        int interval = plugin.getConfig().getInt("titles.repeat-interval", 80);
        String titleKey = isRegistered ? "login-title" : "register-title";
        String subtitleKey = isRegistered ? "login-subtitle" : "register-subtitle";
        // The first run comes after one interval and then repeats each interval; the default 80
        // ticks is 4 s.
        BukkitTask task = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            if (!player.isOnline() || plugin.getSessionManager().isLoggedIn(player)) {
                stopTitleRepeat(player);
                return;
            }
            sendTitle(player, titleKey, subtitleKey);
        }, interval, interval);
        titleTasks.put(player, task);
    }

    public void stopTitleRepeat(Player player) {
        BukkitTask task = titleTasks.remove(player);
        if (task != null) task.cancel();
    }

    public void teleportToAuthSpawn(Player player) {
        // Does nothing when no auth spawn is set, leaving the player where they joined.
        if (plugin.getSpawnManager().isSpawnSet())
            player.teleport(plugin.getSpawnManager().getAuthSpawn());
    }

    public void teleportToLastLocation(Player player, PlayerData data) {
        Location loc;
        // If the saved world is not loaded, the player goes to the auth spawn when one is set,
        // otherwise to the spawn of their current world.
        if (Bukkit.getWorld(data.getLastWorld()) != null) {
            loc = new Location(Bukkit.getWorld(data.getLastWorld()),
                    data.getLastX(), data.getLastY(), data.getLastZ(),
                    data.getLastYaw(), data.getLastPitch());
        } else {
            loc = plugin.getSpawnManager().isSpawnSet()
                    ? plugin.getSpawnManager().getAuthSpawn()
                    : player.getWorld().getSpawnLocation();
        }
        player.teleport(loc);
    }

    public void saveLastLocation(Player player, PlayerData data) {
        Location loc = player.getLocation();
        data.setLastWorld(loc.getWorld().getName());
        data.setLastX(loc.getX());
        data.setLastY(loc.getY());
        data.setLastZ(loc.getZ());
        data.setLastYaw(loc.getYaw());
        data.setLastPitch(loc.getPitch());
    }

    public String getPlayerIp(Player player) {
        return player.getAddress() != null ? player.getAddress().getAddress().getHostAddress() : "0.0.0.0";
    }
}
