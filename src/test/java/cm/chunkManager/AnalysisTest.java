/*
 * Each test starts a server, shapes the world with console lines (blocks, spawned entities,
 * walking players, config text written before start) and then matches the exact figures the plugin
 * prints. The blocks and the spawn point all lie inside chunk 0, 0 (blocks 0 to 15), so one chunk
 * carries every feature and every count. Several steps wait on output or poll a command, because
 * analysis, sweeps, decay and metrics export finish on later ticks rather than within the command
 * that starts them.
 */
package cm.chunkManager;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** /chunkanalyze, /chunkregions, /chunkmetrics with the metrics file, the entity limiter and /cmtop. */
class AnalysisTest extends ServerTestBase {

    @Test
    void analyzeReportsOneChunksFeaturesAndWorldStatistics() throws Exception {
        // Blocks 3, 5 and 7 and the spawn point 8 all fall in chunk 0, 0, so the chest, wire,
        // farmland and all nine entities count toward the one chunk the first analysis reports.
        start(false);
        run("setblock world 3 64 3 CHEST");
        run("setblock world 5 64 5 REDSTONE_WIRE");
        run("setblock world 7 64 7 FARMLAND");
        run("spawn world 8 65 8 ZOMBIE 3");
        run("spawn world 8 65 8 COW 2");
        run("spawn world 8 65 8 ITEM 4 item=DIRT");

        run("chunkanalyze world");
        // The returned text, ending at the Entity density line, is what the complexity, priority,
        // feature and count checks below read.
        String out = await("Entity density", 200);
        assertTrue(out.contains("Complexity: 131 (medium)"), out);
        assertTrue(out.contains("Priority: 74"), out);
        assertTrue(out.contains("Structures: yes | Redstone: yes | Farms: yes"), out);
        assertTrue(out.contains("Mobs: 3 | passive: 2 | items: 4 | tile entities: 1"), out);
        await("STORAGE: 1", 20);

        // the analysed chunk is now loaded, so the world statistics count it
        run("chunkanalyze");
        await("Analyzed chunks: 1 |", 200);
        await("With structures: 1 | redstone: 1 | farms: 1", 20);
        // 3 per chunk is the 3 zombies divided by the 1 analysed chunk.
        await("Mobs: 3 (3 per chunk) | tile entities: 1", 20);

        // An unknown world is refused straight away, so the reply is checked without waiting.
        out = run("chunkanalyze nosuch");
        assertTrue(out.contains("Unknown world: nosuch"), out);
    }

    @Test
    void regionsGainActivityFromMovementAndDecay() throws Exception {
        start(false);
        run("join Steve world 8 65 8");
        // 75 chunk crossings over regions 0, 1 and 2 (31, 32 and 12 of them)
        run("walk Steve 1200 8");
        String out = run("chunkregions");
        // Regions 0 and 1, with 31 and 32 crossings, count as high activity; region 2, with 12,
        // does not.
        assertTrue(out.contains("Regions: 3 | active: 3 | optimized: 0 | high activity: 2"), out);

        // the first decay (after 1200 ticks) halves every score: no region stays high
        server.waitTicks(1300);
        out = run("chunkregions");
        assertTrue(out.contains("Regions: 3 | active: 3 | optimized: 0 | high activity: 0"), out);
    }

    @Test
    void metricsCountCacheHitsRatesPrefetchAndScheduledRunsAndExportThem() throws Exception {
        // Intervals of 1 let the scheduled optimization and the metrics file both appear within
        // the test's waits.
        config("optimization:\n  schedule-interval: 1\nperformance:\n  export-metrics: true\n  metrics-interval: 1\n");
        start(false);
        String out = run("chunkmetrics");
        assertTrue(out.contains("Cache: no data yet"), out);

        run("load world 5 5");
        run("load world 6 6");
        out = run("chunkmetrics"); // misses alone are data too
        // Two loads and no cache hit give 0 of 2, shown as 0%.
        assertTrue(out.contains("Cache: 0 hits, 2 misses (0%)"), out);
        run("unload world 5 5");
        run("load world 5 5"); // still in the cache of recently unloaded chunks
        out = run("chunkmetrics");
        // Reloading 5, 5 is a hit, so 1 hit out of 3 lookups gives 33.33%.
        assertTrue(out.contains("Cache: 1 hits, 2 misses (33.33%)"), out);
        // The three loads are 5, 5, then 6, 6, then 5, 5 again, and the one unload is 5, 5;
        // nothing has been culled yet.
        assertTrue(out.contains("Per minute: 3 loads, 1 unloads | culled: 0"), out);

        run("join Steve world 8 65 8");
        run("walk Steve 100 8");
        out = run("chunkmetrics");
        // The regex accepts any positive prefetch count and any cache size for the one walking
        // player.
        assertTrue(out.matches("(?s).*Prefetch: [1-9]\\d* chunks, cache \\d+, 1 players.*"), out);

        await("Scheduled optimization unloaded", 3000);
        out = run("chunkmetrics");
        assertTrue(out.contains("Optimization runs: 1"), out);
        assertTrue(out.matches("(?s).*tick p95: [\\d.]+ ms.*"), out);

        File metrics = new File(dir, "plugins/ChunkManager/metrics.yml");
        // Polls every 20 ticks, up to 100 times, until the file exists and already holds the
        // optimization count.
        for (int i = 0; i < 100 && !(metrics.exists() && Files.readString(metrics.toPath()).contains("optimization_runs")); i++) {
            server.waitTicks(20);
        }
        String yml = Files.readString(metrics.toPath());
        assertTrue(yml.contains("optimization_runs:") && yml.contains("cache_hits:") && yml.contains("tick_time:"), yml);
    }

    @Test
    void limiterCullsExcessOnLoadAndInTheSweepAndCmtopListsTheChunk() throws Exception {
        // Each category is capped at 5 with no cooldown and a one-second sweep, while skeletons
        // and diamonds are protected. The one-second cost interval lets cmtop fill quickly.
        config("entity-limiter:\n  max-hostile: 5\n  max-passive: 5\n  max-items: 5\n  cooldown-seconds: 0\n"
                + "  sweep-interval-seconds: 1\n  protected-types: [SKELETON]\n  protected-items: [DIAMOND]\n"
                + "chunk-cost:\n  update-interval-seconds: 1\n");
        start(false);
        String out = run("cmtop");
        assertTrue(out.contains("No chunk costs recorded yet."), out);
        for (String s : new String[] {"ZOMBIE 10", "ZOMBIE 6 named", "COW 8", "COW 6 leashed", "WOLF 7 tamed",
                "VILLAGER 7", "SKELETON 7", "ITEM 8 item=DIRT", "ITEM 7 item=DIAMOND", "ARMOR_STAND 7 armor"}) {
            run("spawn world 8 65 8 " + s);
        }
        // Counts left after the limit: 16 zombies drop to 5 plus the 6 named, 14 cows to 5 plus
        // the 6 leashed, and 15 items to 5 dirt plus the 7 diamonds. Wolves, villagers, skeletons
        // and armor stands keep all 7, so 11 entities go on load.
        String kept = "{ARMOR_STAND=7, COW=11, ITEM=12, SKELETON=7, VILLAGER=7, WOLF=7, ZOMBIE=11}";
        run("load world 0 0");
        out = run("chunk world 0 0");
        assertTrue(out.contains(kept), out);

        // spawned into the loaded chunk: only the sweep over the cost tracker's chunks removes them
        run("spawn world 8 65 8 ZOMBIE 10");
        run("spawn world 8 65 8 ITEM 9 item=DIRT");
        until("chunk world 0 0", kept, 2000);
        out = run("chunkmetrics");
        // 30 culled is the 11 removed on load, plus the sweep's 10 zombies (21 down to 11) and 9
        // dirt items (14 down to 5).
        assertTrue(out.contains("culled: 30 |"), out);

        // 62 entities is the sum of the kept map: 7 + 11 + 12 + 7 + 7 + 7 + 11.
        until("cmtop", "#1 world 0, 0 | cost 124 | entities 62 | tiles 0", 2000);
    }
}
