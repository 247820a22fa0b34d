/*
 * Starts the server with the plugin and checks its startup log for the Paper platform and the 2
 * languages. It then reads the loaded-chunk count from chunkstatus before and after a joined
 * player crosses a chunk border, and expects the count to grow.
 */
package cm.chunkManager;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class StartTest extends ServerTestBase {

    /**
     * The pattern ignores case and takes the first number after "loaded chunks:". The assertion
     * fails with the whole status text as its message when no such number appears.
     */
    private static int loadedChunks(String status) {
        Matcher m = Pattern.compile("(?i)loaded chunks: (\\d+)").matcher(status);
        assertTrue(m.find(), status);
        return Integer.parseInt(m.group(1));
    }

    @Test
    void enablesAndStatusCountsChunksAroundAJoinedPlayer() throws Exception {
        start(false);
        String log = String.join("\n", server.output());
        assertTrue(log.contains("ChunkManager v1.0.0 enabled on Paper"), log);
        assertTrue(log.contains("Loaded 2 languages"), log);

        int before = loadedChunks(run("chunkstatus"));
        run("join Steve world 8 65 8");
        // crossing a chunk border preloads the new ring around the player
        run("move Steve 24 65 8");
        server.waitTicks(40);
        // Without this pause, chunkstatus could still report the count it read before the
        // crossing.
        Thread.sleep(1100); // the monitor counts loaded chunks at most once a second
        int after = loadedChunks(run("chunkstatus"));
        assertTrue(after >= before + 5, before + " -> " + after);
    }
}
