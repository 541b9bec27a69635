/*
 * Drives the Restarter plug-in end to end: each test builds a fresh StandInServer over a new
 * plugins folder, feeds it console lines, advances its tick clock and then searches the captured
 * output for expected lines in order. Expected texts come from the plug-in's loaded config through
 * message, so they follow config edits. start must run before edit, message or assertPrinted,
 * since it sets config, printed and the current server, and a second start in one test replaces
 * all three. The update URL is a JVM-wide system property, so it is reset before every test.
 */
package ru.obriro.restarter;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import standin.StandInServer;
import standin.UpdateServer;

/**
 * The schedule, the commands and the update notice through the stand-in server, as it loads the
 * plug-in, read off what it logged or printed.
 */
class PluginMainTest {

    /**
     * Replacement pairs for start: each number must occur in the bundled config.yml, and after the
     * edit the tests see the warning at tick 20, the kick at tick 300 and the shutdown at tick
     * 320.
     */
    private static final String[] SMALL_DELAYS = {"430800", "20", "432000", "300", "432100", "320"};

    @TempDir
    Path temp;
    private Path config;
    /**
     * Everything the current server printed or logged, kept as UTF-8 so the § colour codes read
     * back unchanged.
     */
    private ByteArrayOutputStream printed;
    private StandInServer server;

    /**
     * Called again by the update test to undo the URL of its own server.
     */
    @BeforeEach
    void noUpdateServer() {
        // Nothing listens on port 1 of this machine, so the update lookup fails at once.
        System.setProperty("restarter.updateUrl", "http://localhost:1/?resource=");
    }

    /**
     * Enables the plug-in in a new plugins folder; given edits, over the bundled config.yml with each
     * edit's first text replaced by its second.
     */
    private void start(String... edits) throws Exception {
        // A new subfolder per call, so a second start in one test begins without the first one's
        // config.yml.
        Path plugins = Files.createTempDirectory(temp, "plugins");
        config = plugins.resolve("Restarter/config.yml");
        // Without edits no config is written and the plug-in must create it; with edits the edited
        // copy is in place before enabling and must be kept.
        if(edits.length > 0) {
            Files.createDirectories(config.getParent());
            Files.copy(getClass().getResourceAsStream("/config.yml"), config);
            edit(edits);
        }
        printed = new ByteArrayOutputStream();
        server = new StandInServer(plugins.toFile(), new PrintStream(printed, true, "UTF-8"));
        // Waits for the asynchronous update lookup, so its notice or failure is in printed before
        // any assertion.
        server.awaitWorkers();
    }

    private void edit(String... edits) throws Exception {
        String text = new String(Files.readAllBytes(config), StandardCharsets.UTF_8);
        // Pairs apply in order, so a later pair sees earlier replacements; an odd count throws
        // ArrayIndexOutOfBoundsException.
        for(int i = 0; i < edits.length; i += 2) {
            // A target missing from the file fails the test with that target as message.
            assertTrue(text.contains(edits[i]), edits[i]);
            text = text.replace(edits[i], edits[i + 1]);
        }
        Files.write(config, text.getBytes(StandardCharsets.UTF_8));
    }

    private String printed() throws Exception {
        return printed.toString("UTF-8");
    }

    /**
     * Colours the text as the plug-in does, from the config it has loaded, so a disk edit shows
     * only after a reload.
     */
    private String message(String path) {
        return PluginMain.colorize(PluginMain.getInstance().getConfig().getString(path));
    }

    private void assertPrinted(String... parts) throws Exception {
        String text = printed();
        int from = 0;
        for(String part : parts) {
            // Each part is searched from just past the previous match, so parts must appear in
            // this order with anything between them: for output "a b c", parts a, c pass and c, a
            // fail.
            int at = text.indexOf(part, from);
            assertTrue(at >= 0, "not printed in this order: " + part + "\n" + text);
            from = at + part.length();
        }
    }

    @Test
    void enableCopiesTheBundledConfigOrKeepsAnEditedOne() throws Exception {
        start();
        assertArrayEquals(Files.readAllBytes(Paths.get(getClass().getResource("/config.yml").toURI())), Files.readAllBytes(config));
        assertPrinted("INFO]: §b ____", "INFO]: §bRe§9star§1ter §r| §ePlugin Enabled!", "INFO]: §bRe§9star§1ter §r| §eBy Alex Sample");

        start("Logo:\n  Enabled: \"true\"", "Logo:\n  Enabled: \"false\"");
        assertTrue(new String(Files.readAllBytes(config), StandardCharsets.UTF_8).contains("Logo:\n  Enabled: \"false\""));
        // The trailing newline makes sure the plain enabled line ends right there.
        assertPrinted("INFO]: §7[§6Restarter§7] §ePlugin Enabled!\n");
        assertFalse(printed().contains("By Alex Sample"));
    }

    @Test
    void updateNoticeComparesTheLatestVersionWithPluginYml() throws Exception {
        // Each row holds the served latest version, the message key expected and the one that must
        // not appear; 1.0 must read as the running version and 1.1 as newer.
        for(String[] answer : new String[][] {{"1.0", "Updates.No_Updates", "Updates.New_Update"}, {"1.1", "Updates.New_Update", "Updates.No_Updates"}}) {
            HttpServer updates = UpdateServer.start(0, "90787=" + answer[0]);
            System.setProperty("restarter.updateUrl", "http://localhost:" + updates.getAddress().getPort() + "/?resource=");
            start();
            // The lookup has already finished here, since start waited for its thread.
            updates.stop(0);
            assertPrinted("INFO]: " + message(answer[1]));
            assertFalse(printed().contains(message(answer[2])));
        }
        noUpdateServer();
        start();
        assertPrinted("INFO]: Cannot look for updates: ");
    }

    @Test
    void scheduledRestartWarnsCountsDownKicksAndShutsDown() throws Exception {
        start(SMALL_DELAYS);
        server.console("join Steve");
        server.console("join Alex");
        server.advance(20);
        String warning = message("Other.Restart_Message");
        assertPrinted("[Steve] " + warning, "[Steve] sound BLOCK_NOTE_BLOCK_PLING 1.0 1.0", "[Alex] " + warning, "[Alex] sound", "INFO]: " + warning);

        // Up to tick 299 the boss bar counts 10s down to 1s and shows the final frame, yet nobody
        // is kicked.
        server.advance(279);
        List<String> countdown = new ArrayList<>();
        for(int seconds = 10; seconds >= 1; seconds--) {
            // indexOf matching leaves unchecked the colour suffix that BossBar prints after each
            // title.
            countdown.add("[Alex] boss bar §cRestart " + seconds + "s");
        }
        countdown.add("[Alex] boss bar §4§l§k! §r§4§lRestart §4§l§k!");
        assertPrinted(countdown.toArray(new String[0]));
        assertFalse(printed().contains("kicked"));
        server.advance(1);
        String kick = message("Other.Kick_Reason");
        assertPrinted("[Steve] kicked: " + kick, "[Alex] kicked: " + kick);

        // Tick 319 still runs; the shutdown comes at tick 320, 20 ticks after the kick.
        server.advance(19);
        assertFalse(server.isStopped());
        server.advance(1);
        assertPrinted("[Alex] boss bar hidden", "INFO]: Disabling...");
        assertTrue(server.isStopped());
    }

    @Test
    void scheduledRestartTurnedOffByReloadIsCancelled() throws Exception {
        start(SMALL_DELAYS);
        server.console("join Steve");
        // Turning Autorestart off on disk changes nothing until the reload on the next console
        // line.
        edit("Autorestart:\n  Enabled: \"true\"", "Autorestart:\n  Enabled: \"false\"");
        server.console("restarter reload");
        server.advance(400);
        assertPrinted("INFO]: " + message("Other.Cancelled_Restart.Console_Message"), "[Steve] " + message("Other.Cancelled_Restart.Players_Message"));
        assertFalse(printed().contains("boss bar"));
        assertFalse(printed().contains("kicked"));
        assertFalse(server.isStopped());
    }

    @Test
    void resetByAPermittedPlayerKicksAfter100TicksAndShutsDownAfter120() throws Exception {
        start();
        server.console("join Steve restarter.admin");
        server.console("join Alex");
        server.console("as Steve reset");
        String warning = message("Other.Restart_Message");
        assertPrinted("[Steve] " + message("Commands.Successfully_Command_Restart"), "[Steve] " + warning, "[Steve] sound", "[Alex] " + warning, "[Alex] sound");
        // A reset counts from the command itself: kick at tick 100, shutdown at tick 120.
        server.advance(99);
        assertFalse(printed().contains("kicked"));
        server.advance(1);
        assertPrinted("[Steve] kicked: " + message("Other.Kick_Reason"), "[Alex] kicked: ");
        server.advance(19);
        assertFalse(server.isStopped());
        server.advance(1);
        assertPrinted("INFO]: Disabling...");
        assertTrue(server.isStopped());
    }

    @Test
    void resetByAPlayerWithoutPermissionIsRefused() throws Exception {
        start();
        server.console("join Alex");
        server.console("as Alex reset");
        server.advance(200);
        assertPrinted("[Alex] " + message("Permissions.No_Permission"));
        assertFalse(printed().contains(message("Other.Restart_Message")));
        assertFalse(printed().contains("kicked"));
        assertFalse(server.isStopped());
    }

    @Test
    void resetByTheConsoleWithNobodyOnlineShutsDownAtOnce() throws Exception {
        start();
        // No advance: with nobody online the console reset stops the server within the command.
        server.console("reset");
        assertPrinted("INFO]: " + message("Commands.Successfully_Command_Restart"), "INFO]: Disabling...");
        assertTrue(server.isStopped());
    }

    @Test
    void restarterReloadsOrAnswersItsHelp() throws Exception {
        start();
        server.console("join Steve restarter.admin");
        server.console("join Alex");
        // Edited before the reload, so the reply text shows the file was read again.
        edit("Config reloaded.", "Config read again.");
        server.console("as Steve restarter reload");
        server.console("as Steve restarter");
        server.console("as Steve restarter help");
        server.console("as Alex restarter reload");
        String help = message("Commands.Command_Restarter");
        assertPrinted("[Steve] §7[§6Restarter§7] §aConfig read again.", "[Steve] " + help, "[Steve] " + help, "[Alex] " + message("Permissions.No_Permission"));

        edit("Config read again.", "Config read by the console.");
        server.console("restarter reload");
        server.console("restarter");
        assertPrinted("INFO]: §7[§6Restarter§7] §aConfig read by the console.", "INFO]: " + help);
    }

    @Test
    void autorestartAnswersTheConsoleAndPermittedPlayers() throws Exception {
        start();
        server.console("join Steve restarter.admin");
        server.console("join Alex");
        server.console("as Steve autorestart");
        server.console("as Alex autorestart");
        server.console("autorestart");
        String answer = message("Commands.Command_Autorestart");
        assertPrinted("[Steve] " + answer, "[Alex] " + message("Permissions.No_Permission"), "INFO]: " + answer);
    }

    @Test
    void uptimeAnswersAnyoneInUptimeFormat() throws Exception {
        start();
        server.console("join Alex");
        server.console("as Alex uptime");
        // MULTILINE lets ^ and $ match at each printed line, so the uptime reply must fill a whole
        // line.
        assertTrue(Pattern.compile("^\\[Alex\\] §7\\[§6Restarter§7\\] §eUptime: §f\\d+d \\d+h \\d+m \\d+s$", Pattern.MULTILINE).matcher(printed()).find(), printed());
    }

    @Test
    void tabCompletionSuggestsPerCommand() throws Exception {
        start();
        // Each command gets an empty argument array, because tab passes only the words after the
        // command name.
        server.console("tab restarter");
        server.console("tab reset");
        server.console("tab uptime");
        // restarter suggests reload and help, reset one empty string and uptime null; the leading
        // newline ties the first answer to a line start.
        assertPrinted("\n[\"reload\", \"help\"]\n[\"\"]\nnull\n");
    }
}
