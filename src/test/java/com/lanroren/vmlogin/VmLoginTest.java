/*
 * Drives the plugin end to end through the Server class in org.bukkit, with a fresh temporary
 * folder for each test. start() builds the server and enables the plugin from the test class
 * loader. run() feeds console lines and returns everything printed while they ran, so the
 * assertions search that captured text. Saved data is read back from disk with YamlConfiguration.
 * Tests that need an existing account call registerAlice first, and the last test drives
 * AttemptManager directly with no server.
 */
package com.lanroren.vmlogin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanroren.vmlogin.managers.AttemptManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mindrot.jbcrypt.BCrypt;

/**
 * Each job of the plugin run through the stand-in server, as console lines, then the rules they
 * rest on.
 */
class VmLoginTest {
    /**
     * Key of Alice's entry in players.yml; alice() and the file seeded in
     * loginHistoryKeepsTheNewestTen both rely on it matching the UUID the joining player Alice
     * gets.
     */
    private static final String ALICE = "10920508-d5d8-3eed-93d2-92f193afe7d7";
    @TempDir
    File dir;
    private Server server;
    /**
     * Collects all server output; start and run reset it first, so each call returns only the
     * lines printed during that call.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    /**
     * Builds a new server on every call, so calling it again after stop acts as a restart over the
     * same plugin folder.
     */
    private String start() throws ReflectiveOperationException {
        out.reset();
        server = new Server(dir, new PrintStream(out, true, StandardCharsets.UTF_8));
        server.enable(getClass().getClassLoader());
        return out.toString(StandardCharsets.UTF_8);
    }

    /** Runs console lines ("wait N" ticks, "stop" disables) and returns what they printed. */
    private String run(String... lines) {
        out.reset();
        for (String line : lines) {
            // A wait line runs that many scheduler ticks back to back, with no real time passing.
            if (line.startsWith("wait ")) server.tick(Integer.parseInt(line.substring(5)));
            else if (line.equals("stop")) server.stop();
            else server.console(line);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    private File file(String name) { return new File(dir, "plugins/VmLogin/" + name); }

    /**
     * Reloads players.yml from disk on each call, so it sees only what the plugin has saved;
     * YamlConfiguration gives null if Alice has no entry.
     */
    private ConfigurationSection alice() {
        return YamlConfiguration.loadConfiguration(file("players.yml"))
                .getConfigurationSection("players." + ALICE);
    }

    private void registerAlice() throws ReflectiveOperationException {
        start();
        run("join Alice 127.0.0.2", "wait 5", "Alice: /register Secret99 Secret99", "quit Alice");
    }

    @Test
    void startWritesItsFilesAndStopSavesData() throws Exception {
        assertTrue(start().contains("[INFO] VmLogin 1.0.0 by Northwind Studio enabled!"));
        assertTrue(file("config.yml").isFile() && file("players.yml").isFile());
        assertTrue(run("stop").contains("[INFO] VmLogin disabled. All data saved."));
    }

    @Test
    void newPlayerIsBlindedAndAskedToRegisterUntilDone() throws Exception {
        start();
        run("join Alice 127.0.0.2");
        Player alice = Bukkit.getOnlinePlayers().iterator().next();
        // Joining alone applies blindness; the check runs before any tick.
        assertEquals(PotionEffectType.BLINDNESS, alice.getActivePotionEffects().iterator().next().getType());
        String shown = run("wait 5", "wait 80");
        assertTrue(shown.contains("[Alice] [VmLogin] Please register with /register <password> <confirm>"));
        // Counts matches with split and limit -1, where n matches give n+1 pieces; 2 means the
        // title showed exactly twice over the 85 ticks.
        assertEquals(2, shown.split("title: Welcome! \\| Use /register", -1).length - 1);
        run("Alice: /register Secret99 Secret99");
        assertTrue(alice.getActivePotionEffects().isEmpty());
        // After registering, 160 more ticks bring no title at all, so the repeating reminder has
        // stopped.
        assertFalse(run("wait 160").contains("title"));
    }

    @Test
    void registeredPlayerIsAskedToLogInAndKickedFromAnotherAddress() throws Exception {
        registerAlice();
        // Bob is opped so that he is among the players told about the IP mismatch.
        run("join Bob 127.0.0.3", "op Bob");
        String shown = run("join Alice 127.0.0.2", "wait 5", "quit Alice");
        assertTrue(shown.contains("[Alice] title: Welcome back! | Use /login <password>"));
        assertTrue(shown.contains("[Alice] [VmLogin] Please log in with /login <password>"));
        shown = run("join Alice 127.0.0.9", "wait 5");
        assertTrue(shown.contains("[WARNING] [VmLogin] IP mismatch on join: Alice | Registered: 127.0.0.2 | Current: 127.0.0.9"));
        assertTrue(shown.contains("[Bob] [VmLogin] Alice tried to join from an unknown IP: 127.0.0.9"));
        assertTrue(shown.contains("[Alice] kicked: Access denied: IP mismatch."));
    }

    @Test
    void registerRefusesBadInputAndStoresTheAccount() throws Exception {
        start();
        // A console line starting with / runs as the console, which this command refuses.
        assertTrue(run("/register a a").contains("Only players can use this command."));
        run("join Alice 127.0.0.2", "wait 5");
        assertTrue(run("Alice: /register Secret99").contains("Usage: /register <password> <confirm>"));
        assertTrue(run("Alice: /register Secret99 Secret98").contains("The passwords do not match."));
        // Se9 has 3 characters, below the minimum of 6; PassWord is long enough but is refused as
        // weak.
        assertTrue(run("Alice: /register Se9 Se9").contains("at least 6 characters"));
        assertTrue(run("Alice: /register PassWord PassWord").contains("too weak"));
        String shown = run("Alice: /register Secret99 Secret99");
        assertTrue(shown.contains("[Alice] teleported to world 0.5 64.0 0.5"));
        assertTrue(shown.contains("[Alice] title: Registered! | Have fun!"));
        assertTrue(shown.contains("[Alice] [VmLogin] You have registered and are logged in."));
        // The stored password is a BCrypt hash that checks against the plaintext, and the
        // registering IP is saved under ip.
        assertTrue(BCrypt.checkpw("Secret99", alice().getString("password", "")));
        assertEquals("127.0.0.2", alice().getString("ip", ""));
        assertTrue(run("Alice: /register Other123 Other123").contains("You are already logged in."));
        // A rejoin has no session, so the refusal changes from already logged in to already
        // registered.
        run("quit Alice", "join Alice 127.0.0.2");
        assertTrue(run("Alice: /register Other123 Other123").contains("You are already registered."));
    }

    @Test
    void loginCountsAttemptsBansAndRecordsSuccess() throws Exception {
        registerAlice();
        run("join Bob 127.0.0.3", "wait 5");
        assertTrue(run("Bob: /login Secret99").contains("You are not registered."));
        run("join Alice 127.0.0.2", "wait 5");
        assertTrue(run("Alice: /login").contains("Usage: /login <password>"));
        // One wrong password leaves 4, so the limit is 5 attempts.
        assertTrue(run("Alice: /login nope").contains("Wrong password. 4 attempts left."));
        String shown = run("Alice: /login Secret99");
        assertTrue(shown.contains("[Alice] title: Logged in! | Have fun!"));
        assertTrue(shown.contains("[Alice] [VmLogin] You have logged in."));
        // The newest history entry comes first and ends with a pipe and the IP.
        assertTrue(alice().getStringList("loginHistory").get(0).endsWith(" | 127.0.0.2"));
        assertTrue(run("Alice: /login Secret99").contains("You are already logged in."));
        // Success reset the count: four more wrong passwords leave one, the fifth bans.
        run("quit Alice", "join Alice 127.0.0.2", "wait 5");
        for (int i = 0; i < 4; i++) run("Alice: /login nope");
        assertTrue(run("Alice: /login nope").contains("[Alice] kicked: Too many failed attempts. Try again in 10 minutes."));
        run("join Alice 127.0.0.2");
        // A banned player who rejoins is refused even with the right password, and is kicked again
        // after 5 ticks.
        assertTrue(run("Alice: /login Secret99").contains("Try again in 10 minutes."));
        assertTrue(run("wait 5").contains("[Alice] kicked: Too many failed attempts. Try again in 10 minutes."));
    }

    @Test
    void changePasswordChecksTheOldAndTheNew() throws Exception {
        registerAlice();
        run("join Alice 127.0.0.2", "wait 5");
        // A session is required before any argument check.
        assertTrue(run("Alice: /changepassword Secret99 Better77").contains("You must log in first."));
        run("Alice: /login Secret99");
        assertTrue(run("Alice: /changepassword Secret99").contains("Usage: /changepassword <old> <new>"));
        assertTrue(run("Alice: /changepassword Wrong99 Better77").contains("Your old password is wrong."));
        assertTrue(run("Alice: /changepassword Secret99 Be7").contains("at least 6 characters"));
        assertTrue(run("Alice: /changepassword Secret99 minecraft").contains("too weak"));
        assertTrue(run("Alice: /changepassword Secret99 Better77").contains("Your password has been changed."));
        assertTrue(BCrypt.checkpw("Better77", alice().getString("password", "")));
    }

    @Test
    void adminCommandsSetSpawnResetAndReport() throws Exception {
        registerAlice();
        run("join Dan 127.0.0.6", "wait 5", "Dan: /register Plain123 Plain123");
        // Dan is registered and logged in but not op, so the admin command is denied.
        assertTrue(run("Dan: /vmlogin stats").contains("[Dan] [VmLogin] You do not have permission to do that."));
        run("op Dan");
        assertTrue(run("Dan: /vmlogin").contains("[Dan] Usage: /vmlogin"));
        assertTrue(run("Dan: /vmlogin spawn set 100 65 -20").contains("[Dan] [VmLogin] Auth spawn set to 100.0, 65.0, -20.0 in world."));
        assertTrue(run("Dan: /vmlogin spawn set a b c").contains("Invalid coordinates."));
        assertTrue(run("/vmlogin spawn set 1 2 3").contains("Only players can set spawn."));
        assertTrue(run("join Alice 127.0.0.2", "wait 5").contains("[Alice] teleported to world 100.0 65.0 -20.0"));
        String stats = run("Dan: /vmlogin stats");
        // Dan counts as logged in, and Alice, who has just joined, as not.
        assertTrue(stats.contains("Online & logged in: 1") && stats.contains("Online & not logged in: 1"));
        // The name lookup ignores case, so alice finds Alice, whose history is still empty because
        // she registered but never ran /login.
        assertTrue(run("/vmlogin history alice").contains("No login history available."));
        assertTrue(run("/vmlogin reset nobody Fresh55").contains("No account found for nobody."));
        assertTrue(run("/vmlogin reset alice Fresh55").contains("Password of alice has been reset."));
        run("Alice: /login Fresh55");
        // The regex matches a yyyy-MM-dd HH:mm timestamp, a pipe and the IP, once Alice has logged
        // in with the reset password.
        assertTrue(run("Dan: /vmlogin history Alice").matches("(?s).*\\[Dan\\] \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d \\| 127\\.0\\.0\\.2.*"));
    }

    @Test
    void quitSavesTheLocationAndEndsTheSession() throws Exception {
        registerAlice();
        run("join Alice 127.0.0.2", "wait 5", "Alice: /login Secret99", "move Alice 10 70 10", "quit Alice");
        // The position from the move is saved on quit under lastLocation.
        assertEquals(70.0, alice().getDouble("lastLocation.y", 0));
        // A rejoin starts without a session, so chat is cancelled.
        assertTrue(run("join Alice 127.0.0.2", "Alice: hello").contains("[Alice] chat cancelled"));
    }

    @Test
    void protectionBlocksOnlyPlayersNotLoggedIn() throws Exception {
        start();
        run("join Carol 127.0.0.5", "wait 5");
        String[] actions = {"move Carol 5 64 5", "Carol: hello", "Carol: /vmlogin stats", "break Carol", "place Carol",
            "interact Carol", "drop Carol", "damage Carol"};
        String shown = run(actions);
        for (String action : new String[] {"move", "chat", "command", "break", "place", "interact", "drop", "damage"})
            assertTrue(shown.contains("[Carol] " + action + " cancelled"), action);
        // Only the chat line and the blocked /vmlogin get a message; the other six cancellations
        // are silent.
        assertEquals(2, shown.split("You must log in first.", -1).length - 1);
        // Only the preprocess result is checked here: /login and /register pass whatever their
        // arguments, and the command's own reply is not checked.
        assertTrue(run("Carol: /login Secret99").contains("[Carol] command allowed"));
        assertTrue(run("Carol: /register Secret99 Secret99").contains("[Carol] command allowed"));
        // Once Carol has registered, the same eight actions all pass.
        assertFalse(run(actions).contains("cancelled"));
    }

    @Test
    void restartKeepsAccountsLocationsAndSpawn() throws Exception {
        registerAlice();
        // Alice, now opped, sets the spawn at 7 80 7, moves and quits, and stop saves everything
        // before the restart.
        run("join Alice 127.0.0.2", "op Alice", "wait 5", "Alice: /login Secret99", "Alice: /vmlogin spawn set 7 80 7",
            "move Alice 10 70 10", "quit Alice", "stop");
        start();
        String shown = run("join Alice 127.0.0.2", "wait 5", "Alice: /login Secret99");
        // After the restart she is first sent to the saved auth spawn, then, on login, back to her
        // saved last position.
        assertTrue(shown.contains("[Alice] teleported to world 7.0 80.0 7.0"));
        assertTrue(shown.contains("[Alice] [VmLogin] You have logged in."));
        assertTrue(shown.contains("[Alice] teleported to world 10.0 70.0 10.0"));
    }

    @Test
    void settingsTurnTheIpCheckAndWeakPasswordBlockOff() throws Exception {
        file("").mkdirs();
        // If the bundled file spells either line differently, replace changes nothing and the
        // later assertions fail.
        try (InputStream config = getClass().getResourceAsStream("/config.yml")) {
            Files.writeString(file("config.yml").toPath(), new String(config.readAllBytes(), StandardCharsets.UTF_8)
                    .replace("ip-check-enabled: true", "ip-check-enabled: false")
                    .replace("block-weak-passwords: true", "block-weak-passwords: false"));
        }
        start();
        run("join Alice 127.0.0.2", "wait 5");
        // With block-weak-passwords false, "123" is accepted even though it is only 3 characters
        // long.
        assertTrue(run("Alice: /register 123 123").contains("You have registered"));
        assertFalse(run("quit Alice", "join Alice 127.0.0.9", "wait 5").contains("kicked"));
        assertTrue(run("Alice: /login 123").contains("You have logged in."));
    }

    @Test
    void loginHistoryKeepsTheNewestTen() throws Exception {
        file("").mkdirs();
        // Seeds an account with ten history entries and a BCrypt hash at cost 4, which is quicker
        // to compute than the default cost of 10.
        Files.writeString(file("players.yml").toPath(), "players:\n  " + ALICE + ":\n    username: Alice\n    password: '"
                + BCrypt.hashpw("Secret99", BCrypt.gensalt(4)) + "'\n    ip: 127.0.0.2\n    loginHistory: [h1, h2, h3, h4, h5, h6, h7, h8, h9, h10]\n");
        start();
        run("join Alice 127.0.0.2", "wait 5", "Alice: /login Secret99");
        var history = alice().getStringList("loginHistory");
        assertEquals(10, history.size());
        // After one login the list is still ten long: the new entry is first, h9 is last and h10,
        // the oldest, has been dropped.
        assertTrue(history.get(0).endsWith("| 127.0.0.2") && history.get(9).equals("h9"));
    }

    @Test
    void tempBanExpiresWithItsAttemptsAndRoundsMinutesUp() {
        AttemptManager attempts = new AttemptManager();
        UUID uuid = UUID.randomUUID();
        attempts.addFailedAttempt(uuid);
        // After one failed attempt, a 2-minute ban reports 2 minutes left.
        attempts.applyTempBan(uuid, 2);
        assertTrue(attempts.isTempBanned(uuid));
        assertEquals(2, attempts.getRemainingMinutes(uuid));
        // A zero-minute ban ends at once and also clears the failed-attempt count.
        attempts.applyTempBan(uuid, 0);
        assertFalse(attempts.isTempBanned(uuid));
        assertEquals(0, attempts.getFailedAttempts(uuid));
    }
}
