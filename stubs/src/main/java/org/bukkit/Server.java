/* Stand-in for a Paper server: one world, players from console lines, 20 ticks a second. */
package org.bukkit;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private final File folder;
    private final PrintStream out;
    private final World world = new World("world");
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Set<String> ops = new HashSet<>();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final CommandSender console = new CommandSender() {
        public void sendMessage(String message) { print(plain(message)); }
        public void sendMessage(Component message) { print(plain(message)); }
        public boolean hasPermission(String name) { return true; }
        public String getName() { return "CONSOLE"; }
    };

    public Server(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        // Each new server replaces the static one that Bukkit reads, so tests can build several in
        // a row; Bukkit's own setServer refuses to set a second server.
        Bukkit.server = this;
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."), System.out);
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars)
            server.enable(new URLClassLoader(new URL[] {jar.toURI().toURL()}, Server.class.getClassLoader()));
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line.trim());
            } catch (IOException ignored) {
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        long wait = 0;
        while (true) {
            long next = System.currentTimeMillis() + 50;
            for (String line; wait == 0 && (line = lines.poll()) != null; ) {
                if (line.equals("stop")) {
                    server.stop();
                    return;
                }
                if (line.startsWith("wait ")) wait = Long.parseLong(line.substring(5).trim());
                else if (!line.isEmpty()) try { server.console(line); } catch (RuntimeException e) { e.printStackTrace(System.out); }
            }
            server.tick(1);
            if (wait > 0) wait--;
            Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
        }
    }

    /** Loads the plugin named by the plugin.yml that the loader holds, and enables it. */
    @SuppressWarnings("unchecked")
    public void enable(ClassLoader loader) throws ReflectiveOperationException {
        Map<String, Object> description = new Yaml().load(loader.getResourceAsStream("plugin.yml"));
        String name = (String) description.get("name");
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main"), true, loader)
                .getDeclaredConstructor().newInstance();
        Map<String, Object> commands = (Map<String, Object>) description.getOrDefault("commands", Map.of());
        plugin.init(this, new File(folder, "plugins/" + name), loader, commands.keySet());
        plugins.add(plugin);
        plugin.onEnable();
    }

    public void stop() {
        for (JavaPlugin plugin : plugins) plugin.onDisable();
        plugins.clear();
    }

    public void tick(int ticks) {
        // Runs the ticks back to back with no delay, whereas a real server runs one tick every 50
        // ms on its own thread.
        for (int i = 0; i < ticks; i++) scheduler.tick();
    }

    /** Runs one console line of the stand-in's syntax. */
    public void console(String line) {
        String[] words = line.split(" ");
        if (line.startsWith("/")) {
            dispatch(console, line.substring(1));
            return;
        }
        String name = words[0].endsWith(":") ? words[0].substring(0, words[0].length() - 1) : words.length > 1 ? words[1] : "";
        if (words[0].equals("join")) {
            // A join under a name already online replaces that player without a quit event,
            // whereas a real server kicks the older connection.
            Player player = new Player(this, name, words[2], world.getSpawnLocation());
            players.put(name, player);
            pluginManager.callEvent(new PlayerJoinEvent(player));
            return;
        }
        if (words[0].equals("op")) {
            ops.add(name);
            return;
        }
        Player player = players.get(name);
        if (player == null) {
            print("No such player online: " + name);
            return;
        }
        String text = line.substring(words[0].length()).trim();
        switch (words[0]) {
            case "quit" -> quit(player);
            case "move" -> {
                if (!report(player, "move", new PlayerMoveEvent(player)))
                    player.setLocation(new Location(world, Double.parseDouble(words[2]), Double.parseDouble(words[3]),
                            Double.parseDouble(words[4]), 0, 0));
            }
            case "break" -> report(player, "break", new BlockBreakEvent(player));
            case "place" -> report(player, "place", new BlockPlaceEvent(player));
            case "interact" -> report(player, "interact", new PlayerInteractEvent(player));
            case "drop" -> report(player, "drop", new PlayerDropItemEvent(player));
            case "damage" -> report(player, "damage", new EntityDamageEvent(player));
            default -> {
                if (!words[0].endsWith(":")) print("Unknown console line: " + line);
                else if (!text.startsWith("/")) report(player, "chat", new AsyncChatEvent(player));
                else if (!report(player, "command", new PlayerCommandPreprocessEvent(player, text)))
                    dispatch(player, text.substring(1));
            }
        }
    }

    /** Calls the event, prints whether it was cancelled and returns that. */
    private boolean report(Player player, String action, Event event) {
        pluginManager.callEvent(event);
        print("[" + player.getName() + "] " + action + (event.isCancelled() ? " cancelled" : " allowed"));
        return event.isCancelled();
    }

    private void dispatch(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ");
        String label = words[0].toLowerCase();
        for (JavaPlugin plugin : plugins) {
            Command command = plugin.getCommand(label);
            if (command != null) {
                // The executor's boolean result is dropped, so a false return prints nothing here,
                // whereas Bukkit's PluginCommand then sends the command's usage message.
                command.execute(sender, label, Arrays.copyOfRange(words, 1, words.length));
                return;
            }
        }
        sender.sendMessage("Unknown command: " + label);
    }

    public void quit(Player player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        players.remove(player.getName());
    }

    public boolean isOp(String name) { return ops.contains(name); }

    public void print(String line) { out.println(line); }

    /** The text with its § colour codes taken out. */
    public static String plain(String legacyText) { return legacyText.replaceAll("§.", ""); }

    public static String plain(Component component) {
        return plain(LegacyComponentSerializer.legacySection().serialize(component));
    }

    public PluginManager getPluginManager() { return pluginManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public Collection<Player> getOnlinePlayers() { return new ArrayList<>(players.values()); }
    /**
     * Only the one world named world exists, so any other name gives null.
     */
    public World getWorld(String name) { return world.getName().equals(name) ? world : null; }
}
