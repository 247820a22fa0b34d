package cm.chunkManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** /cmviz, AFK, teleport/portal preloading and prefetching, adaptive radius, spawn-chunk game rule. */
class PlayerFeaturesTest extends ServerTestBase {

    /** Chunks loaded in "world", once the async loads asked for so far have completed. */
    private int loaded() {
        server.waitTicks(5);
        Matcher m = Pattern.compile("world: (\\d+) loaded").matcher(run("chunks world"));
        assertTrue(m.find());
        return Integer.parseInt(m.group(1));
    }

    /** Chunks a player's crossing from chunk (0,cz) into (1,cz) loads: the new ring and their own. */
    private int crossingLoads(String name, int z) {
        int before = loaded();
        run("move " + name + " 24 65 " + z);
        return loaded() - before;
    }

    @Test
    void vizShowsHeatAndFrozenBordersUntilToggledOff() throws Exception {
        start(false);
        run("join Steve world 8 65 8");
        run("op Steve");
        run("spawn world 24 65 8 ZOMBIE 30"); // chunk 1,0: 5 + 30 × 2 heat, red
        run("load world 1 0");
        run("spawn world 8 65 24 COW 5");     // chunk 0,1: 5 + 5 × 2 heat, yellow
        run("load world 0 1");
        run("forceload world -1 -1 on");     // loaded only: 5 heat, green
        assertTrue(run("cmviz").contains("Only players"));
        assertTrue(run("as Steve cmviz").contains("Chunk borders shown"));
        run("as Steve cmfreeze add");        // the player's own chunk 0,0: cyan
        run("particles Steve");
        server.waitTicks(25);
        String seen = run("particles Steve");
        for (String colour : new String[] {"255,60,60", "255,200,40", "80,220,80", "80,130,255", "0,255,255"}) {
            assertTrue(seen.contains("DUST " + colour + "="), colour + " in " + seen);
        }
        assertTrue(run("as Steve cmviz").contains("Chunk borders hidden"));
        run("particles Steve");
        server.waitTicks(25);
        assertEquals("Particles for Steve: 0", run("particles Steve"));
    }

    @Test
    void idlePlayerGetsAfkViewAndRadiusUntilTheyMove() throws Exception {
        config("afk:\n  enabled: false\n  idle-seconds: 30\n  radius: 2\n  view-distance: 4\n");
        start(false);
        run("join Steve world 8 65 8");
        run("join Admin world 8 65 -200");
        run("perm Admin chunkmanager.bypass true");
        Thread.sleep(30_000); // past the idle time while disabled, when activity is not recorded
        Path yml = dir.toPath().resolve("plugins/ChunkManager/config.yml");
        Files.writeString(yml, Files.readString(yml).replace("enabled: false", "enabled: true"));
        run("chunkreload");
        server.waitTicks(300); // three scans: enabling starts the idle times anew
        assertTrue(run("view Steve").endsWith(": 10"));
        long deadline = System.currentTimeMillis() + 45_000; // the idle time is at least 30 s of real time
        while (!run("view Steve").endsWith(": 4")) {
            assertTrue(System.currentTimeMillis() < deadline, "Steve was never flagged AFK");
            Thread.sleep(250);
        }
        server.waitTicks(200); // two more scans
        assertTrue(run("view Admin").endsWith(": 10"));
        assertTrue(run("chunkstatus").contains("AFK players: 1"));
        // the crossing that ends AFK still loads with the AFK radius 2 (a 5-chunk ring), later ones with 4
        assertEquals(6, crossingLoads("Steve", 8));
        assertTrue(run("view Steve").endsWith(": 10"));
        int before = loaded();
        run("move Steve 40 65 8");
        assertEquals(10, loaded() - before);
    }

    @Test
    void teleportPortalAndStraightWalkPreloadAhead() throws Exception {
        start(false);
        run("join Steve world 8 65 8");
        // four crossing samples are not enough to predict; the fifth and sixth prefetch far ahead
        run("walk Steve 72 8");
        server.waitTicks(5);
        assertTrue(run("chunk world 29 0").contains("loaded=false"));
        run("walk Steve 104 8");
        server.waitTicks(5);
        assertTrue(run("chunk world 29 0").contains("loaded=true"));
        assertTrue(run("chunk world 30 0").contains("loaded=true"));

        run("tp Steve 1000 65 1000"); // chunk 62,62, radius 3, held by tickets
        server.waitTicks(5);
        assertTrue(run("chunk world 65 59").contains("loaded=true generated=true forced=false tickets=[ChunkManager]"));
        assertTrue(run("chunk world 66 62").contains("loaded=false"));

        run("portal Steve"); // to world_nether 125 65 125, chunk 7,7
        server.waitTicks(5);
        assertTrue(run("chunk world_nether 10 4").contains("loaded=true"));
        assertTrue(run("chunk world_nether 11 7").contains("loaded=false"));
    }

    @Test
    void highPingAndBedrockPlayersGetASmallerRadius() throws Exception {
        start(false);
        run("join Steve world 8 65 8");
        run("join Alex world 8 65 1000 bedrock");
        run("join Bob world 8 65 -1000");
        run("ping Steve 300");
        assertEquals(4, crossingLoads("Steve", 8));     // radius 4 - 3
        assertEquals(8, crossingLoads("Alex", 1000));   // radius 4 - 1
        assertEquals(10, crossingLoads("Bob", -1000));  // radius 4
    }

    @Test
    void spawnChunkRadiusIsSetOnWorldsNotBlacklisted() throws Exception {
        config("world-blacklist: [world_the_end]\nspawn-chunks:\n  radius: 3\n");
        start(false);
        await("Spawn chunk radius set to 3", 100);
        assertTrue(run("gamerule world spawnChunkRadius").endsWith("world: 3"));
        assertTrue(run("gamerule world_nether spawnChunkRadius").endsWith("world_nether: 3"));
        assertTrue(run("gamerule world_the_end spawnChunkRadius").endsWith("world_the_end: 2"));
    }
}
