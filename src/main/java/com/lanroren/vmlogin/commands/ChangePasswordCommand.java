/*
 * Lets a logged-in, registered player replace their password. It runs the gates in order, then
 * checks the old password with BCrypt against the stored hash. When weak-password blocking is
 * enabled, it applies the same length and common-password rules as registration. It then stores a
 * new cost-12 hash through the data manager. Every path returns true, so Bukkit never prints the
 * command's usage text from plugin.yml.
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

public class ChangePasswordCommand implements CommandExecutor {
    private final VmLogin plugin;
    public ChangePasswordCommand(VmLogin plugin) { this.plugin = plugin; }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Only players can use this command.");
            return true;
        }

        // Must be logged in
        if (!plugin.getSessionManager().isLoggedIn(player)) {
            player.sendMessage(plugin.getMessageComponent("not-logged-in"));
            return true;
        }

        // Must be registered
        if (!plugin.getDataManager().isRegistered(player.getUniqueId())) {
            player.sendMessage(plugin.getMessageComponent("changepass-not-registered"));
            return true;
        }

        // The argument count is checked only after the session and registration gates, so a player
        // who is not logged in gets that message even with wrong arguments.
        if (args.length != 2) {
            player.sendMessage(plugin.getMessageComponent("changepass-usage"));
            return true;
        }

        String oldPassword = args[0];
        String newPassword = args[1];

        // The registration check above is what ensures a record exists here.
        PlayerData data = plugin.getDataManager().getPlayerData(player.getUniqueId());

        // Check old password
        if (!BCrypt.checkpw(oldPassword, data.getHashedPassword())) {
            player.sendMessage(plugin.getMessageComponent("changepass-wrong"));
            return true;
        }

        // Weak password check (same as register)
        if (plugin.isBlockWeakPasswords()) {
            // Length is enforced only while weak-password blocking is on; with it off, any new
            // password, even a single character, is accepted.
            int minLength = plugin.getMinPasswordLength();
            if (newPassword.length() < minLength) {
                player.sendMessage(plugin.getMessageComponent("register-too-short").replaceText(b -> b.matchLiteral("{min}").replacement(String.valueOf(minLength))));
                return true;
            }
            List<String> weakPasswords = List.of("123456","password","12345678","qwerty","abc123","111111","123123","minecraft");
            // Lowercasing makes the match case-insensitive, so "QWERTY" or "MineCraft" is
            // rejected; the list matches the one in RegisterCommand.
            if (weakPasswords.contains(newPassword.toLowerCase())) {
                player.sendMessage(plugin.getMessageComponent("register-weak-password"));
                return true;
            }
        }

        // Update password
        String hashedPassword = BCrypt.hashpw(newPassword, BCrypt.gensalt(12));
        // hashpw embeds the cost and salt in the returned string, so later checkpw calls need only
        // this stored value.
        data.setHashedPassword(hashedPassword);
        // Persists the changed record; the session stays logged in, so the new password takes
        // effect from the next login.
        plugin.getDataManager().updatePlayer(data);

        player.sendMessage(plugin.getMessageComponent("changepass-success"));
        plugin.getLogger().info(player.getName() + " changed their password.");
        return true;
    }
}
