package com.lanroren.vmlogin.managers;

import com.lanroren.vmlogin.VmLogin;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;

/**
 * The auth spawn where joining players wait until they log in. It is kept in config.yml under
 * auth-spawn, so it survives restarts.
 */
public class SpawnManager {
    private final VmLogin plugin;

    public SpawnManager(VmLogin plugin) {
        this.plugin = plugin;
    }

    public void setAuthSpawn(World world, double x, double y, double z, float yaw, float pitch) {
        plugin.getConfig().set("auth-spawn.world", world.getName());
        plugin.getConfig().set("auth-spawn.x", x);
        plugin.getConfig().set("auth-spawn.y", y);
        plugin.getConfig().set("auth-spawn.z", z);
        plugin.getConfig().set("auth-spawn.yaw", yaw);
        plugin.getConfig().set("auth-spawn.pitch", pitch);
        plugin.saveConfig();
    }

    /**
     * True once a spawn is stored whose world is loaded.
     */
    public boolean isSpawnSet() {
        String world = plugin.getConfig().getString("auth-spawn.world", null);
        return world != null && Bukkit.getWorld(world) != null;
    }

    public Location getAuthSpawn() {
        ConfigurationSection spawn = plugin.getConfig().getConfigurationSection("auth-spawn");
        return new Location(Bukkit.getWorld(spawn.getString("world", "world")),
                spawn.getDouble("x", 0.5), spawn.getDouble("y", 64.0), spawn.getDouble("z", 0.5),
                (float) spawn.getDouble("yaw", 0.0), (float) spawn.getDouble("pitch", 0.0));
    }
}
