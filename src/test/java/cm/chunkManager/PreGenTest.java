/*
 * Tests the pre-generation commands. The first test has a player generate the square of chunks
 * around them, checks that the square ends generated but unloaded, then checks argument errors,
 * the one-run-at-a-time limit, status, stop and resume. The second test restarts the server
 * mid-run, reads the saved index from pregen.yml, resumes, and counts what gets generated.
 */
package cm.chunkManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class PreGenTest extends ServerTestBase {

    private void joinOp() {
        run("join Steve world 8 65 8");
        run("op Steve");
    }

    @Test
    void generatesTheSpiralAroundThePlayerAndUnloadsItAgain() throws Exception {
        start(false);
        joinOp();
        // Radius 3 covers a square of side 2·3+1 = 7, so 7² = 49 chunks.
        has(run("as Steve cmpregen start 3"), "Pre-generating 49 chunks in world.");
        String log = await("Pre-generation of world finished: 48 chunks generated.", 2000);
        has(log, "[actionbar Steve] world: ");
        server.waitTicks(5); // the last unloads run on the tick after completion
        // only the player's own chunk, skipped as already generated, stays loaded
        assertEquals("world: 1 loaded, 49 generated", run("chunks world"));
        // Chunk 3,-3 is a corner of the radius-3 square, so it was generated and then unloaded
        // again.
        has(run("chunk world 3 -3"), "loaded=false generated=true");
        // Chunk 4,0 lies one past the square's edge.
        has(run("chunk world 4 0"), "generated=false");

        has(run("cmpregen start 3"), "From the console name a world");
        // Radius 201 gives (2·201+1)² = 403² = 162409 chunks, which needs an explicit confirm.
        has(run("as Steve cmpregen start 201"), "Radius 201 means 162409 chunks. Add confirm");
        has(run("as Steve cmpregen start 501"), "between 1 and 500");
        has(run("as Steve cmpregen start world x"), "Not a valid radius: x");
        // Radius 30 gives 61² = 3721 chunks.
        has(run("as Steve cmpregen start world_nether 30"), "3721 chunks in world_nether");
        // A second start is refused while the world_nether run goes on, even for another world.
        has(run("as Steve cmpregen start 3"), "already running");
        has(run("cmpregen status"), "/3721 generated");
        has(run("as Steve cmpregen stop"), "Pre-generation stopped at");
        has(run("cmpregen status"), "No pre-generation is running");
        // A stopped run is not kept as interrupted, so there is nothing to resume.
        has(run("cmpregen resume"), "no interrupted pre-generation");
    }

    @Test
    void resumesFromTheSavedPositionAfterARestart() throws Exception {
        start(false);
        joinOp();
        has(run("as Steve cmpregen start 30"), "3721 chunks");
        // Fifty ticks let only part of the 3721 chunks finish before the restart, so the saved
        // index lands strictly between 0 and 3721.
        server.waitTicks(50);
        run("restart");
        await("Interrupted pre-generation found for world world (", 0);
        File saved = new File(dir, "plugins/ChunkManager/pregen.yml");
        Matcher m = Pattern.compile("index: (\\d+)").matcher(Files.readString(saved.toPath()));
        assertTrue(m.find());
        int index = Integer.parseInt(m.group(1));
        assertTrue(index > 0 && index < 3721, "saved index " + index);

        has(run("cmpregen resume"), "Pre-generation resumed in world");
        await("Pre-generation complete for world", 5000);
        server.waitTicks(5);
        // the restarted world is new: exactly the positions from the saved one on are generated
        assertEquals("world: 0 loaded, " + (3721 - index) + " generated", run("chunks world"));
        // Finishing the resumed run deletes the saved position file.
        assertFalse(saved.exists());
    }
}
