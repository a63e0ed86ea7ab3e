/* Stand-in for Paper's Player: an online player of the stand-in server, printing what it is shown. */
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class Player implements CommandSender, Entity {
    private final Server server;
    private final String name;
    private final UUID uuid;
    private final InetSocketAddress address;
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    private Location location;

    public Player(Server server, String name, String ip, Location location) {
        this.server = server;
        this.name = name;
        // Offline mode: the UUID comes from the name alone.
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.address = new InetSocketAddress(ip, 25565);
        this.location = location;
    }

    public String getName() { return name; }
    public UUID getUniqueId() { return uuid; }
    public InetSocketAddress getAddress() { return address; }
    public boolean isOnline() { return Bukkit.getOnlinePlayers().contains(this); }
    /**
     * Unlike Paper, which checks the named permission, this ignores the name and returns the
     * server's op answer for this player.
     */
    public boolean hasPermission(String permission) { return server.isOp(name); }
    public Location getLocation() { return location; }
    public World getWorld() { return location.getWorld(); }
    public void setLocation(Location location) { this.location = location; }

    public void sendMessage(String message) { server.print("[" + name + "] " + Server.plain(message)); }
    public void sendMessage(Component message) { server.print("[" + name + "] " + Server.plain(message)); }

    public void showTitle(Title title) {
        server.print("[" + name + "] title: " + Server.plain(title.title()) + " | " + Server.plain(title.subtitle()));
    }

    public void kick(Component message) {
        server.print("[" + name + "] kicked: " + Server.plain(message));
        server.quit(this);
    }

    public boolean teleport(Location to) {
        location = to;
        server.print("[" + name + "] teleported to " + to.getWorld().getName() + " " + to.getX() + " " + to.getY() + " " + to.getZ());
        return true;
    }

    public boolean addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), effect);
        return true;
    }

    public void removePotionEffect(PotionEffectType type) { effects.remove(type); }
    public Collection<PotionEffect> getActivePotionEffects() { return new ArrayList<>(effects.values()); }
    // The stand-in has no client that walks or flies, so there is no speed to keep.
    public void setWalkSpeed(float speed) {}
    public void setFlySpeed(float speed) {}
}
