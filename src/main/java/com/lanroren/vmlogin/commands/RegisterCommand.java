/*
 * Creates an account for a player who is neither logged in nor registered. The command needs the
 * password twice and, when enabled, applies the minimum-length and common-password rules. The
 * password is hashed with BCrypt at cost 12 and stored in a PlayerData keyed by the UUID string,
 * together with the name and current IP, through the data manager. The player is logged in at
 * once, with no separate /login. They then get the same clear-effects, teleport and title steps as
 * after a login.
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

public class RegisterCommand implements CommandExecutor {
    private final VmLogin plugin;
    public RegisterCommand(VmLogin plugin) { this.plugin = plugin; }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Only players can use this command.");
            return true;
        }

        // Reuses the login command's already-logged-in message.
        if (plugin.getSessionManager().isLoggedIn(player)) {
            player.sendMessage(plugin.getMessageComponent("login-already"));
            return true;
        }

        if (plugin.getDataManager().isRegistered(player.getUniqueId())) {
            player.sendMessage(plugin.getMessageComponent("register-already"));
            return true;
        }

        if (args.length != 2) {
            player.sendMessage(plugin.getMessageComponent("register-usage"));
            return true;
        }

        String password = args[0];
        String confirmPassword = args[1];

        // The two entries must match exactly, including letter case.
        if (!password.equals(confirmPassword)) {
            player.sendMessage(plugin.getMessageComponent("register-mismatch"));
            return true;
        }

        // Weak password checks
        if (plugin.isBlockWeakPasswords()) {
            int minLength = plugin.getMinPasswordLength();
            // With a minimum of 6, "abc12" (five characters) is rejected here before the
            // common-password list is checked.
            if (password.length() < minLength) {
                player.sendMessage(plugin.getMessageComponent("register-too-short").replaceText(b -> b.matchLiteral("{min}").replacement(String.valueOf(minLength))));
                return true;
            }

            List<String> weakPasswords = List.of("123456","password","12345678","qwerty","abc123","111111","123123","minecraft");
            if (weakPasswords.contains(password.toLowerCase())) {
                player.sendMessage(plugin.getMessageComponent("register-weak-password"));
                return true;
            }
        }

        String hashedPassword = BCrypt.hashpw(password, BCrypt.gensalt(12));
        // This IP becomes the registered IP that LoginCommand compares against when the IP check
        // is enabled.
        String ip = plugin.getAuthHelper().getPlayerIp(player);

        PlayerData data = new PlayerData(player.getUniqueId().toString(), player.getName(), hashedPassword, ip);
        // The record must be stored before the session starts, so later isRegistered and
        // getPlayerData calls find it.
        plugin.getDataManager().registerPlayer(data);

        plugin.getSessionManager().setLoggedIn(player);
        plugin.getAuthHelper().clearEffects(player);
        plugin.getAuthHelper().teleportToLastLocation(player, data);
        plugin.getAuthHelper().sendTitle(player, "welcome-register-title", "welcome-register-subtitle");

        player.sendMessage(plugin.getMessageComponent("register-success"));
        // Logs the registering IP to the server console.
        plugin.getLogger().info(player.getName() + " registered from IP: " + ip);
        return true;
    }
}
