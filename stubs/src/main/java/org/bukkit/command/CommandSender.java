/* Stand-in for Paper's CommandSender: a player or the console. */
package org.bukkit.command;

import net.kyori.adventure.text.Component;

public interface CommandSender {
    void sendMessage(String message);
    void sendMessage(Component message);
    boolean hasPermission(String name);
    String getName();
}
