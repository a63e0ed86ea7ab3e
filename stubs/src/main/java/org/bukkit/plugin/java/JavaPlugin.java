/* Stand-in for Paper's JavaPlugin: data folder, config.yml, plugin.yml commands and a logger. */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Unlike Paper, getConfig applies no defaults from the jar's config.yml, so a key absent from the
 * data folder's file falls back only to the getter's def argument.
 */
public abstract class JavaPlugin {
    private final Map<String, Command> commands = new HashMap<>();
    private final Logger logger = Logger.getAnonymousLogger();
    private Server server;
    private File dataFolder;
    private ClassLoader loader;
    private FileConfiguration config;

    /** Called by the stand-in server before onEnable. */
    public void init(Server server, File dataFolder, ClassLoader loader, Collection<String> commandNames) {
        this.server = server;
        this.dataFolder = dataFolder;
        this.loader = loader;
        for (String command : commandNames) commands.put(command, new Command());
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            // Lines print without Paper's plugin-name prefix.
            public void publish(LogRecord record) { server.print("[" + record.getLevel() + "] " + record.getMessage()); }
            public void flush() {}
            public void close() {}
        });
    }

    public void onEnable() {}
    public void onDisable() {}

    public Server getServer() { return server; }
    public File getDataFolder() { return dataFolder; }
    public Logger getLogger() { return logger; }
    public Command getCommand(String name) { return commands.get(name); }

    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) return;
        dataFolder.mkdirs();
        try (InputStream in = loader.getResourceAsStream("config.yml")) {
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        return config;
    }

    public void saveConfig() {
        try {
            getConfig().save(new File(dataFolder, "config.yml"));
        } catch (IOException e) {
            logger.severe("Could not save config.yml: " + e.getMessage());
        }
    }
}
