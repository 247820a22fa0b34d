/*
 * Starts the server with one optional plugin at a time and checks that integration: PlaceholderAPI
 * keys, WorldGuard regions kept loaded, map markers for the costliest chunks and the spark bridge.
 * The last test also starts with none of them, to check the fallback values and that no hook is
 * registered.
 */
package cm.chunkManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

class HooksTest extends ServerTestBase {

    /**
     * Loads the bridge class through the plugin's class loader and calls the named static
     * no-argument method by reflection, unboxing the result.
     */
    private double spark(String method) throws Exception {
        ClassLoader loader = Bukkit.getPluginManager().getPlugin("ChunkManager").getClass().getClassLoader();
        return (double) loader.loadClass("cm.chunkManager.hooks.SparkBridge").getMethod(method).invoke(null);
    }

    @Test
    void placeholdersAnswerServerAndPlayerKeysFromLiveState() throws Exception {
        start(false, "PlaceholderAPI");
        await("PlaceholderAPI hook registered as %chunkmanager_*%", 0);
        // Block 40, -20 is chunk 2, -2, which the chunk_x and chunk_z placeholders must report.
        run("join Steve world 40 65 -20");
        run("load world 9 9");
        until("papi Steve %chunkmanager_world_chunks_world% %chunkmanager_chunks%", "2 2", 4000);
        String out = run("papi Steve %chunkmanager_chunk_x%,%chunkmanager_chunk_z% r=%chunkmanager_radius%"
                + " pr=%chunkmanager_player_radius% afk=%chunkmanager_afk% m=%chunkmanager_maintenance%"
                + " %chunkmanager_nope% tps=%chunkmanager_tps% heat=%chunkmanager_chunk_heat%");
        // The unknown key nope must be left in the text unreplaced.
        assertTrue(out.startsWith("2,-2 r=4 pr=4 afk=no m=no %chunkmanager_nope% tps="), out);
        assertTrue(Double.parseDouble(out.replaceAll(".*tps=([\\d.]+) .*", "$1")) > 0, out);
        assertTrue(Double.parseDouble(out.replaceAll(".*heat=", "")) > 0, out);
        run("maintenance on");
        // Once maintenance is on, the placeholders must show yes and the maintenance radius of 2.
        until("papi - %chunkmanager_maintenance% %chunkmanager_radius% x=%chunkmanager_chunk_x%", "yes 2 x=", 4000);
    }

    @Test
    void worldGuardRegionChunksAreLoadedByTheScanNamedByInspectAndNotUnloaded() throws Exception {
        // The whitelist entry Spawn must match the region defined as spawn. A cold threshold of
        // 1000 makes every chunk cold, so only the region hold can keep chunks loaded.
        config("worldguard:\n  keep-regions-loaded: true\n  region-whitelist: [Spawn]\n"
                + "  scan-interval-seconds: 600\nsmart-unloader:\n  cold-threshold: 1000.0\n");
        start(false, "WorldGuard");
        run("wg define spawn world 100 100 130 110");
        run("wg define other world 300 300 310 310");
        // blocks 100..130 x 100..110: chunks 6..8 x 6
        until("chunk world 8 6", "loaded=true", 4000);
        assertTrue(run("chunk world 6 6").contains("loaded=true"));
        assertTrue(run("chunk world 9 6").contains("loaded=false"));
        // The other region, at blocks 300 to 310, covers chunks 18 and 19 but is not whitelisted,
        // so its chunks stay unloaded.
        assertTrue(run("chunk world 19 19").contains("loaded=false"), "region not whitelisted");
        run("join Steve world 120 65 105");
        run("op Steve");
        assertTrue(run("as Steve cminspect").contains("WorldGuard region kept loaded"));
        run("tp Steve world 305 65 305");
        // At blocks 305, 305 Steve stands in the non-whitelisted region, which inspect must not
        // name.
        assertFalse(run("as Steve cminspect").contains("WorldGuard"));
        // every chunk is cold: the region's chunks stay and a chunk outside it goes
        run("load world 2 2");
        run("optimizechunks");
        await("Chunks unloaded", 200);
        assertTrue(run("chunk world 6 6").contains("loaded=true"));
        assertTrue(run("chunk world 2 2").contains("loaded=false"));
    }

    @Test
    void mapOverlayDrawsTopChunksAsMarkers() throws Exception {
        start(false, "dynmap");
        run("join Steve world 40 65 -20");
        run("spawn world 41 65 -20 ZOMBIE 5");
        run("load world 5 5");
        run("spawn world 85 65 85 COW 3");
        run("load world 9 9");
        // Steve and the 5 zombies are in chunk 2, -2, the cows at 85, 85 are in chunk 5, 5, and
        // chunk 9, 9 holds nothing.
        until("cmtop", "world 5, 5", 4000);
        assertTrue(run("cmmap").contains("Map overlay: on | map plugin found: yes"));
        run("cmmap refresh");
        String markers = run("markers");
        // chunks without cost (9,9) get no marker
        assertTrue(markers.contains("chunkmanager.top (ChunkManager): 2 area markers"), markers);
        assertTrue(markers.contains("cm_world_2_-2 \"world 2,-2: cost"), markers);
        // Corners 80 and 96 are chunk 5, 5 in blocks: 5 × 16 and 6 × 16.
        assertTrue(markers.contains("corners=80,80 96,96"), markers);
        run("cmmap off");
        assertTrue(run("markers").contains(": 0 area markers"));
        assertTrue(run("cmmap").contains("Map overlay: off"));
        run("cmmap on");
        // Turning the overlay back on must draw both markers again without a refresh.
        assertTrue(run("markers").contains(": 2 area markers"));
    }

    @Test
    void sparkBridgeReadsSparkAndNoHookWithoutTheOptionalPlugins() throws Exception {
        start(false, "spark");
        server.waitTicks(50);
        double tps = spark("getTps");
        // TPS read from spark must be above 0 and at most 20.
        assertTrue(tps > 0 && tps <= 20, "tps " + tps);
        assertTrue(spark("getMspt") > 0, "mspt");
        server.stop();

        start(false);
        // Without spark, the bridge must return -1.
        assertEquals(-1.0, spark("getTps"));
        assertEquals(-1.0, spark("getMspt"));
        assertTrue(run("cmmap").contains("map plugin found: no"));
        String log = String.join("\n", server.output());
        assertTrue(log.contains("ChunkManager v1.0.0 enabled") && !log.contains("PlaceholderAPI"), log);
    }
}
