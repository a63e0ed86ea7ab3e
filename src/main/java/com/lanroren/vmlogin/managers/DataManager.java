/*
 * Holds every registered player's record in a UUID-keyed map, filled once from players.yml in the
 * plugin's data folder. Lookups read only the map. registerPlayer adds a record to the map and
 * then persists it. updatePlayer copies a record's fields into the YAML tree and rewrites the
 * whole file on every call. addLoginHistory changes only the record object, so it needs a later
 * updatePlayer call to reach disk.
 */
package com.lanroren.vmlogin.managers;

import com.lanroren.vmlogin.VmLogin;
import com.lanroren.vmlogin.utils.PlayerData;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public class DataManager {
    private final VmLogin plugin;
    private final File playersFile;
    private YamlConfiguration playersConfig;
    private final Map<UUID, PlayerData> playerCache = new HashMap<>();

    public DataManager(VmLogin plugin) {
        this.plugin = plugin;
        this.playersFile = new File(plugin.getDataFolder(), "players.yml");
        // Loading in the constructor fills the cache before any lookup can run.
        loadData();
    }

    private void loadData() {
        // If the file cannot be created, the error is only logged and loading still goes ahead.
        if (!playersFile.exists()) {
            try {
                playersFile.getParentFile().mkdirs();
                playersFile.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().severe("Failed to create players.yml: " + e.getMessage());
            }
        }
        playersConfig = YamlConfiguration.loadConfiguration(playersFile);
        ConfigurationSection players = playersConfig.getConfigurationSection("players");
        if (players != null) {
            // getKeys(false) yields only the direct children of "players", each expected to be a
            // UUID string.
            for (String uuidStr : players.getKeys(false)) {
                ConfigurationSection section = players.getConfigurationSection(uuidStr);
                if (section != null) {
                    PlayerData data = new PlayerData(
                            uuidStr,
                            section.getString("username", "Unknown"),
                            section.getString("password", ""),
                            section.getString("ip", "0.0.0.0")
                    );
                    // A record without lastLoginTime gets the time of loading.
                    data.setLastLoginTime(section.getLong("lastLoginTime", System.currentTimeMillis()));
                    // Falls back to the registered IP when no last-login IP is stored.
                    data.setLastLoginIp(section.getString("lastLoginIp", data.getRegisteredIp()));
                    data.setLoginHistory(section.getStringList("loginHistory"));
                    ConfigurationSection loc = section.getConfigurationSection("lastLocation");
                    // Without a lastLocation section, the location fields keep whatever values
                    // PlayerData already holds.
                    if (loc != null) {
                        data.setLastWorld(loc.getString("world", "world"));
                        data.setLastX(loc.getDouble("x", 0.5));
                        data.setLastY(loc.getDouble("y", 64.0));
                        data.setLastZ(loc.getDouble("z", 0.5));
                        data.setLastYaw((float) loc.getDouble("yaw", 0.0));
                        data.setLastPitch((float) loc.getDouble("pitch", 0.0));
                    }
                    // UUID.fromString throws IllegalArgumentException on a malformed key, which
                    // ends the loop for every key after it.
                    playerCache.put(UUID.fromString(uuidStr), data);
                }
            }
        }
    }

    public boolean isRegistered(UUID uuid) { return playerCache.containsKey(uuid); }
    public PlayerData getPlayerData(UUID uuid) { return playerCache.get(uuid); }

    /**
     * A case-insensitive linear scan that returns the first match or null; if two records share a
     * name, the map's iteration order decides which one is returned.
     */
    public PlayerData getPlayerDataByName(String name) {
        return playerCache.values().stream()
                .filter(data -> data.getUsername().equalsIgnoreCase(name))
                .findFirst().orElse(null);
    }

    public void registerPlayer(PlayerData data) {
        // The map key is parsed from the record's own UUID string, so it must be well formed.
        playerCache.put(UUID.fromString(data.getUuid()), data);
        updatePlayer(data);
    }

    /**
     * Writes each field under players.<uuid>, overwriting any old values. It leaves the map
     * untouched, so isRegistered sees a record only if registerPlayer added it.
     */
    public void updatePlayer(PlayerData data) {
        String path = "players." + data.getUuid();
        playersConfig.set(path + ".username", data.getUsername());
        playersConfig.set(path + ".password", data.getHashedPassword());
        playersConfig.set(path + ".ip", data.getRegisteredIp());
        playersConfig.set(path + ".lastLoginTime", data.getLastLoginTime());
        playersConfig.set(path + ".lastLoginIp", data.getLastLoginIp());
        playersConfig.set(path + ".loginHistory", data.getLoginHistory());
        playersConfig.set(path + ".lastLocation.world", data.getLastWorld());
        playersConfig.set(path + ".lastLocation.x", data.getLastX());
        playersConfig.set(path + ".lastLocation.y", data.getLastY());
        playersConfig.set(path + ".lastLocation.z", data.getLastZ());
        playersConfig.set(path + ".lastLocation.yaw", data.getLastYaw());
        playersConfig.set(path + ".lastLocation.pitch", data.getLastPitch());
        saveAll();
    }

    public void addLoginHistory(PlayerData data, String ip) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String entry = sdf.format(new Date()) + " | " + ip;
        List<String> history = data.getLoginHistory();
        // The newest entry goes first.
        history.add(0, entry);
        // Keeps only the ten newest entries, e.g. eleven entries lose the oldest one. The trimmed
        // list is a new copy.
        if (history.size() > 10) history = new ArrayList<>(history.subList(0, 10));
        // The setter is needed because the trim step may have replaced the list.
        data.setLoginHistory(history);
    }

    public void saveAll() {
        // A failed save is only logged; the in-memory records are unaffected.
        try { playersConfig.save(playersFile); } catch (IOException e) {
            plugin.getLogger().severe("Failed to save players.yml: " + e.getMessage());
        }
    }
}
