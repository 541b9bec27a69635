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

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import standin.StandInServer;
import standin.UpdateServer;

/**
 * Each job through the stand-in server, as it loads the plug-in, read off what it logged or printed.
 */
class PluginMainTest {

    @TempDir
    Path temp;
    private Path config;
    private ByteArrayOutputStream printed;
    private StandInServer server;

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
        Path plugins = Files.createTempDirectory(temp, "plugins");
        config = plugins.resolve("Restarter/config.yml");
        if(edits.length > 0) {
            Files.createDirectories(config.getParent());
            Files.copy(getClass().getResourceAsStream("/config.yml"), config);
            edit(edits);
        }
        printed = new ByteArrayOutputStream();
        server = new StandInServer(plugins.toFile(), new PrintStream(printed, true, "UTF-8"));
        server.awaitWorkers();
    }

    private void edit(String... edits) throws Exception {
        String text = new String(Files.readAllBytes(config), StandardCharsets.UTF_8);
        for(int i = 0; i < edits.length; i += 2) {
            assertTrue(text.contains(edits[i]), edits[i]);
            text = text.replace(edits[i], edits[i + 1]);
        }
        Files.write(config, text.getBytes(StandardCharsets.UTF_8));
    }

    private String printed() throws Exception {
        return printed.toString("UTF-8");
    }

    private String message(String path) {
        return PluginMain.colorize(PluginMain.getInstance().getConfig().getString(path));
    }

    private void assertPrinted(String... parts) throws Exception {
        String text = printed();
        int from = 0;
        for(String part : parts) {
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
        assertPrinted("INFO]: §7[§6Restarter§7] §ePlugin Enabled!\n");
        assertFalse(printed().contains("By Alex Sample"));
    }

    @Test
    void updateNoticeComparesTheLatestVersionWithPluginYml() throws Exception {
        for(String[] answer : new String[][] {{"1.0", "Updates.No_Updates", "Updates.New_Update"}, {"1.1", "Updates.New_Update", "Updates.No_Updates"}}) {
            HttpServer updates = UpdateServer.start(0, "90787=" + answer[0]);
            System.setProperty("restarter.updateUrl", "http://localhost:" + updates.getAddress().getPort() + "/?resource=");
            start();
            updates.stop(0);
            assertPrinted("INFO]: " + message(answer[1]));
            assertFalse(printed().contains(message(answer[2])));
        }
        noUpdateServer();
        start();
        assertPrinted("INFO]: Cannot look for updates: ");
    }
}
