/*
 * Authenticates a registered player with one password argument. It first rejects players who are
 * already logged in, unregistered, give the wrong number of arguments or are under a temporary
 * ban. With the IP check on, the player's current IP must equal the IP stored at registration, and
 * a mismatch kicks at once. A wrong password adds a failed attempt, and reaching the configured
 * maximum applies a temporary ban and kicks. Success resets the attempts, starts the session,
 * records the time, IP and history, saves, then clears effects, teleports the player and shows a
 * welcome title.
 */
package com.lanroren.vmlogin.commands;

import com.lanroren.vmlogin.VmLogin;
import com.lanroren.vmlogin.utils.PlayerData;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.mindrot.jbcrypt.BCrypt;

public class LoginCommand implements CommandExecutor {
    private final VmLogin plugin;
    public LoginCommand(VmLogin plugin) { this.plugin = plugin; }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Only players can use this command.");
            return true;
        }

        if (plugin.getSessionManager().isLoggedIn(player)) {
            player.sendMessage(plugin.getMessageComponent("login-already"));
            return true;
        }

        if (!plugin.getDataManager().isRegistered(player.getUniqueId())) {
            player.sendMessage(plugin.getMessageComponent("login-not-registered"));
            return true;
        }

        if (args.length != 1) {
            player.sendMessage(plugin.getMessageComponent("login-usage"));
            return true;
        }

        // The ban check comes before any password check, so guesses made during a ban are neither
        // tested nor counted.
        if (plugin.getAttemptManager().isTempBanned(player.getUniqueId())) {
            int mins = plugin.getAttemptManager().getRemainingMinutes(player.getUniqueId());
            player.sendMessage(plugin.getMessageComponent("login-temp-banned").replaceText(b -> b.matchLiteral("{minutes}").replacement(String.valueOf(mins))));
            return true;
        }

        PlayerData data = plugin.getDataManager().getPlayerData(player.getUniqueId());

        // IP Check (Kick instead of password increment)
        if (plugin.isIpCheckEnabled() &&
            !plugin.getAuthHelper().getPlayerIp(player).equals(data.getRegisteredIp())) {
            // The comparison is against the IP saved at registration, not the last login IP; a
            // mismatch kicks without adding a failed attempt and uses its own config key, with no
            // prefix.
            Component kickMsg = LegacyComponentSerializer.legacyAmpersand()
                .deserialize(plugin.getConfig().getString("messages.kick-ip-mismatch", "Access denied: IP mismatch."));
            player.kick(kickMsg);
            return true;
        }

        String enteredPassword = args[0];
        if (!BCrypt.checkpw(enteredPassword, data.getHashedPassword())) {
            plugin.getAttemptManager().addFailedAttempt(player.getUniqueId());
            // Remaining tries are the maximum minus the failures so far; with a maximum of 5, the
            // third failure leaves 2, and the fifth leaves 0, which triggers the ban branch.
            int attemptsLeft = plugin.getMaxLoginAttempts() - plugin.getAttemptManager().getFailedAttempts(player.getUniqueId());
            if (attemptsLeft <= 0) {
                // The ban length in minutes is read from config and shown in the kick text;
                // String.replace fills {minutes} in the raw string before parsing, because this
                // message does not go through getMessageComponent.
                plugin.getAttemptManager().applyTempBan(player.getUniqueId(), plugin.getTempBanDuration());
                int mins = plugin.getTempBanDuration();
                Component kickMsg = LegacyComponentSerializer.legacyAmpersand()
                    .deserialize(plugin.getConfig().getString("messages.kick-temp-banned", "Too many failed attempts.").replace("{minutes}", String.valueOf(mins)));
                player.kick(kickMsg);
            } else {
                player.sendMessage(plugin.getMessageComponent("login-wrong-pass").replaceText(b -> b.matchLiteral("{attempts}").replacement(String.valueOf(attemptsLeft))));
            }
            return true;
        }

        // Attempts are cleared only on success, so failures from earlier tries count toward the
        // limit until the player gets in.
        plugin.getAttemptManager().resetAttempts(player.getUniqueId());
        plugin.getSessionManager().setLoggedIn(player);
        data.setLastLoginTime(System.currentTimeMillis());
        data.setLastLoginIp(plugin.getAuthHelper().getPlayerIp(player));
        // Uses the same current IP that was stored as the last login IP, so both records agree.
        plugin.getDataManager().addLoginHistory(data, plugin.getAuthHelper().getPlayerIp(player));
        // Saves once after the time, IP and history are all set on the record.
        plugin.getDataManager().updatePlayer(data);

        // The post-login steps run only after the session is marked logged in, in the same order
        // RegisterCommand uses.
        plugin.getAuthHelper().clearEffects(player);
        plugin.getAuthHelper().teleportToLastLocation(player, data);
        plugin.getAuthHelper().sendTitle(player, "welcome-login-title", "welcome-login-subtitle");

        player.sendMessage(plugin.getMessageComponent("login-success"));
        return true;
    }
}
