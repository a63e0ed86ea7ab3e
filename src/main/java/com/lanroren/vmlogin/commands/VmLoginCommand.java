/*
 * Admin command, gated by the vmlogin.admin permission, that dispatches on its first argument.
 * "spawn set" stores the auth spawn from three coordinates plus the sender's world and facing.
 * "reset" overwrites a named player's password hash. "stats" counts online players by registration
 * and session state. "history" lists a player's stored login entries. The subcommand name is
 * case-insensitive, but each branch also needs its exact argument count, and anything that matches
 * no branch falls through to the usage line.
 */
package com.lanroren.vmlogin.commands;

import com.lanroren.vmlogin.VmLogin;
import com.lanroren.vmlogin.utils.PlayerData;

import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.mindrot.jbcrypt.BCrypt;

public class VmLoginCommand implements CommandExecutor {
    private final VmLogin plugin;

    public VmLoginCommand(VmLogin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The permission is checked before the arguments are parsed, so a sender without it gets
        // the no-permission message even for bare /vmlogin.
        if (!sender.hasPermission("vmlogin.admin")) {
            sender.sendMessage(plugin.getMessageComponent("setspawn-no-perm"));
            return true;
        }

        if (args.length == 0) {
            sender.sendMessage("§cUsage: /vmlogin <spawn set <x> <y> <z>|reset <player> <pass>|stats|history <player>>");
            return true;
        }

        String subCommand = args[0].toLowerCase();

        // Needs exactly five arguments, as in "/vmlogin spawn set 0 64 0"; the "set" word is
        // matched ignoring case.
        if (subCommand.equals("spawn") && args.length == 5 && args[1].equalsIgnoreCase("set")) {
            // A player sender is required because the world, yaw and pitch come from the sender's
            // current position.
            if (!(sender instanceof Player player)) {
                sender.sendMessage("§cOnly players can set spawn.");
                return true;
            }

            try {
                // Any coordinate that is not a number throws before setAuthSpawn runs, so nothing
                // is stored and the invalid-coordinates message is sent.
                double x = Double.parseDouble(args[2]);
                double y = Double.parseDouble(args[3]);
                double z = Double.parseDouble(args[4]);

                // Only x, y and z come from the arguments; the facing is copied from where the
                // admin is looking now.
                plugin.getSpawnManager().setAuthSpawn(player.getWorld(), x, y, z, 
                    player.getLocation().getYaw(), player.getLocation().getPitch());

                // Each placeholder is replaced in turn; String.valueOf on a double prints "64" as
                // "64.0".
                sender.sendMessage(plugin.getMessageComponent("setspawn-success")
                    .replaceText(b -> b.matchLiteral("{x}").replacement(String.valueOf(x)))
                    .replaceText(b -> b.matchLiteral("{y}").replacement(String.valueOf(y)))
                    .replaceText(b -> b.matchLiteral("{z}").replacement(String.valueOf(z)))
                    .replaceText(b -> b.matchLiteral("{world}").replacement(player.getWorld().getName())));

            } catch (NumberFormatException e) {
                sender.sendMessage(plugin.getMessageComponent("setspawn-invalid-coords"));
            }
            return true;

        } else if (subCommand.equals("reset") && args.length == 3) {
            String playerName = args[1];
            String newPassword = args[2];

            // Looks the player up by name, so only accounts already stored can be reset; a null
            // result means no match.
            PlayerData data = plugin.getDataManager().getPlayerDataByName(playerName);
            if (data == null) {
                sender.sendMessage(plugin.getMessageComponent("reset-not-found")
                    .replaceText(b -> b.matchLiteral("{player}").replacement(playerName)));
                return true;
            }

            // Hashes the new password at the same cost as registration and overwrites the stored
            // hash through updatePlayer.
            String hashedPassword = BCrypt.hashpw(newPassword, BCrypt.gensalt(12));
            data.setHashedPassword(hashedPassword);
            plugin.getDataManager().updatePlayer(data);

            sender.sendMessage(plugin.getMessageComponent("reset-success")
                .replaceText(b -> b.matchLiteral("{player}").replacement(playerName)));
            // Logs both the admin's name and the target name.
            plugin.getLogger().info(sender.getName() + " reset password for " + playerName);
            return true;

        } else if (subCommand.equals("stats")) {
            int totalRegistered = 0;
            int onlineLoggedIn = 0;
            int onlineNotLoggedIn = 0;

            // Iterates only online players, so totalRegistered always equals onlineLoggedIn plus
            // onlineNotLoggedIn, and unregistered online players are counted nowhere.
            for (Player p : plugin.getServer().getOnlinePlayers()) {
                if (plugin.getDataManager().isRegistered(p.getUniqueId())) {
                    totalRegistered++;
                    if (plugin.getSessionManager().isLoggedIn(p)) {
                        onlineLoggedIn++;
                    } else {
                        onlineNotLoggedIn++;
                    }
                }
            }

            sender.sendMessage("§8[§bVmLogin Stats§8]");
            sender.sendMessage("§7Total registered players: §e" + totalRegistered);
            sender.sendMessage("§7Online & logged in: §a" + onlineLoggedIn);
            sender.sendMessage("§7Online & not logged in: §c" + onlineNotLoggedIn);
            return true;

        } else if (subCommand.equals("history") && args.length == 2) {
            String playerName = args[1];
            PlayerData data = plugin.getDataManager().getPlayerDataByName(playerName);
            if (data == null) {
                // Reuses the reset subcommand's not-found message for an unknown name.
                sender.sendMessage(plugin.getMessageComponent("reset-not-found")
                    .replaceText(b -> b.matchLiteral("{player}").replacement(playerName)));
                return true;
            }

            // Entries are printed in stored order, each as one grey line.
            List<String> history = data.getLoginHistory();
            sender.sendMessage("§8[§bLogin History for §e" + playerName + "§8]");
            if (history.isEmpty()) {
                sender.sendMessage("§7No login history available.");
            } else {
                for (String entry : history) {
                    sender.sendMessage("§7" + entry);
                }
            }
            return true;
        }

        // Reached for unknown subcommands and for known ones with the wrong argument count, such
        // as "reset alice" with no password.
        sender.sendMessage("§cUsage: /vmlogin <spawn set <x> <y> <z>|reset <player> <pass>|stats|history <player>>");
        return true;
    }
}
