/*
 * Plugin entry point that builds the shared data, session, spawn and attempt managers and the auth
 * helper, then registers the four command executors and two event listeners. Those executors and
 * listeners get this instance and reach every manager through its getters, so the managers are
 * built first. The config getters and getMessageComponent give them settings and prefixed,
 * colour-coded messages. On disable, the data manager's saveAll is called.
 */
package com.lanroren.vmlogin;

import com.lanroren.vmlogin.commands.ChangePasswordCommand;
import com.lanroren.vmlogin.commands.LoginCommand;
import com.lanroren.vmlogin.commands.RegisterCommand;
import com.lanroren.vmlogin.commands.VmLoginCommand;
import com.lanroren.vmlogin.listeners.PlayerAuthListener;
import com.lanroren.vmlogin.listeners.PlayerProtectListener;
import com.lanroren.vmlogin.managers.AttemptManager;
import com.lanroren.vmlogin.managers.DataManager;
import com.lanroren.vmlogin.managers.SessionManager;
import com.lanroren.vmlogin.managers.SpawnManager;
import com.lanroren.vmlogin.utils.AuthHelper;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.plugin.java.JavaPlugin;

public class VmLogin extends JavaPlugin {

    private DataManager dataManager;
    private SessionManager sessionManager;
    private SpawnManager spawnManager;
    private AttemptManager attemptManager;
    private AuthHelper authHelper;

    @Override
    public void onEnable() {
        // Copies the bundled config.yml only when none exists yet; the getters below still fall
        // back to their own defaults for any key the file lacks.
        saveDefaultConfig();

        // Initialize managers
        this.dataManager = new DataManager(this);
        // All managers are assigned before any executor or listener is registered, because those
        // objects call the getters as soon as a command or event arrives.
        this.sessionManager = new SessionManager();
        this.spawnManager = new SpawnManager(this);
        this.attemptManager = new AttemptManager();
        this.authHelper = new AuthHelper(this);

        // Register commands
        getCommand("register").setExecutor(new RegisterCommand(this));
        getCommand("login").setExecutor(new LoginCommand(this));
        getCommand("changepassword").setExecutor(new ChangePasswordCommand(this));
        getCommand("vmlogin").setExecutor(new VmLoginCommand(this));

        // Register listeners
        getServer().getPluginManager().registerEvents(new PlayerAuthListener(this), this);
        getServer().getPluginManager().registerEvents(new PlayerProtectListener(this), this);

        getLogger().info("VmLogin 1.0.0 by Northwind Studio enabled! Compatible with Paper 1.21.1 - 1.21.8");
    }

    @Override
    public void onDisable() {
        // Writes out the player records held by the data manager when the server stops or the
        // plugin is unloaded.
        dataManager.saveAll();
        getLogger().info("VmLogin disabled. All data saved.");
    }

    // Config getters
    public boolean isIpCheckEnabled() { return getConfig().getBoolean("security.ip-check-enabled", true); }
    /**
     * Each getter reads the loaded config on every call, so values change after a config reload
     * without rebuilding anything; the second argument is used only when the key is absent.
     */
    public int getMaxLoginAttempts() { return getConfig().getInt("security.max-login-attempts", 5); }
    public int getTempBanDuration() { return getConfig().getInt("security.temp-ban-duration-minutes", 10); }
    public int getMinPasswordLength() { return getConfig().getInt("security.min-password-length", 6); }
    public boolean isBlockWeakPasswords() { return getConfig().getBoolean("security.block-weak-passwords", true); }

    /**
     * Joins the configured prefix with the message for the key, both in '&' colour codes, and
     * parses the result into one component; for example, a missing key "login-success" yields the
     * prefix followed by red "Missing: login-success". Placeholders such as {min} stay as literal
     * text, and callers swap them with replaceText.
     */
    public Component getMessageComponent(String key) {
        String raw = getConfig().getString("messages.prefix", "&8[&bVmLogin&8] &r") +
                getConfig().getString("messages." + key, "&cMissing: " + key);
        return LegacyComponentSerializer.legacyAmpersand().deserialize(raw);
    }

    public DataManager getDataManager() { return dataManager; }
    public SessionManager getSessionManager() { return sessionManager; }
    public SpawnManager getSpawnManager() { return spawnManager; }
    public AttemptManager getAttemptManager() { return attemptManager; }
    public AuthHelper getAuthHelper() { return authHelper; }
}
