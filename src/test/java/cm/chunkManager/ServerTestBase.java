package cm.chunkManager;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;

import standin.StandInServer;

/**
 * Starts the stand-in server in a fresh folder and loads the plugin from the build's classes, as a
 * server loads a plugin jar.
 */
abstract class ServerTestBase {

    protected StandInServer server;
    protected File dir;

    protected StandInServer start(boolean folia, String... optionalPlugins) throws Exception {
        if (dir == null) dir = Files.createTempDirectory("cm-server").toFile();
        server = StandInServer.start(dir, folia, Set.of(optionalPlugins));
        server.loadPlugin(new File("target/classes"));
        return server;
    }

    /** Writes the data folder's config.yml before the server starts; missing keys keep the defaults. */
    protected void config(String yaml) throws Exception {
        dir = Files.createTempDirectory("cm-server").toFile();
        File folder = new File(dir, "plugins/ChunkManager");
        assertTrue(folder.mkdirs());
        Files.writeString(new File(folder, "config.yml").toPath(), yaml);
    }

    /** Fails unless the output holds every text. */
    protected static void has(String out, String... texts) {
        for (String t : texts) assertTrue(out.contains(t), "no \"" + t + "\" in:\n" + out);
    }

    /** Runs the line every 10 ticks until its output holds the text, failing the test after maxTicks. */
    protected String until(String line, String text, int maxTicks) {
        for (int i = 0; i < maxTicks; i += 10) {
            String out = run(line);
            if (out.contains(text)) return out;
            server.waitTicks(10);
        }
        throw new AssertionError("no \"" + text + "\" from " + line + " in:\n" + String.join("\n", server.output()));
    }

    /** Runs a console line and returns what it printed, joined by new lines. */
    protected String run(String line) {
        return String.join("\n", server.console(line));
    }

    /** Waits until the output holds the text, failing the test after maxTicks. */
    protected String await(String text, int maxTicks) {
        if (!server.awaitOutput(text, maxTicks)) {
            throw new AssertionError("no \"" + text + "\" in:\n" + String.join("\n", server.output()));
        }
        List<String> out = server.output();
        return String.join("\n", out);
    }

    @AfterEach
    void stopServer() {
        if (server != null) server.stop();
    }
}
