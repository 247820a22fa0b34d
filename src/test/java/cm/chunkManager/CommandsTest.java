/*
 * Checks the admin commands end to end on a test server: status and garbage collection, reload of
 * an edited config.yml, the manual optimization pass, maintenance mode, language switching, chunk
 * freezing, chunk inspection and tab completion. Config edits go through editConfig, which first
 * asserts that the default text is present. Several tests restart the server to show that
 * maintenance, language and frozen chunks come back after a restart.
 */
package cm.chunkManager;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class CommandsTest extends ServerTestBase {

    private Path config() {
        return dir.toPath().resolve("plugins/ChunkManager/config.yml");
    }

    private void editConfig(String from, String to) throws Exception {
        String text = Files.readString(config());
        // String.replace leaves the file unchanged when the text is absent, so without this check
        // the test would go on with the old settings.
        assertTrue(text.contains(from), from);
        Files.writeString(config(), text.replace(from, to));
    }

    @Test
    void statusAndGcReportLiveFigures() throws Exception {
        start(false);
        run("join Steve world 8 65 8");
        // Block 24 is in chunk 1, 0, so the move crosses one chunk border.
        run("move Steve 24 65 8");
        server.waitTicks(40);
        has(run("chunkstatus"), "Online players: 1", "Chunks kept loaded: 9", "Current radius: 4 chunks",
                "Async loads: 0/16 in flight");
        run("chunkgc");
        has(await("Freed:", 200), "Before: ", "After: ");
    }

    @Test
    void reloadAppliesTheEditedConfigAndSummaryNotesBlacklistedWorlds() throws Exception {
        start(false);
        editConfig("default-radius: 4", "default-radius: 6");
        editConfig("max-in-flight: 16", "max-in-flight: 8");
        editConfig("world-blacklist: []", "world-blacklist: [world_the_end]");
        // A cache size of 1 keeps only one recently unloaded chunk.
        editConfig("max-size: 1000", "max-size: 1");
        has(run("chunkreload"), "Configuration and languages reloaded.");
        has(run("chunkstatus"), "Current radius: 6 chunks", "Async loads: 0/8 in flight");
        // the rebuilt cache remembers only the last unloaded chunk: loading both again is one hit
        for (String line : new String[] {"load", "unload", "load"}) {
            run(line + " world 5 5");
            run(line + " world 6 6");
        }
        // The first round misses 5, 5 and 6, 6. Unloading both leaves only 6, 6 cached, so the
        // second round misses 5, 5 and hits 6, 6: 1 hit and 3 misses.
        has(run("chunkmetrics"), "Cache: 1 hits, 3 misses");

        run("join Steve world 8 65 8");
        run("chunksummary");
        String out = await("world_the_end: blacklisted, not managed", 100);
        // Only the last World summary is kept, so earlier output in the log cannot satisfy the
        // checks.
        out = out.substring(out.lastIndexOf("World summary"));
        has(out, "world\n  Loaded chunks: 3", "Players: 1", "world_nether\n");
        // The blacklisted world may appear only in the note, never as a managed world heading.
        assertFalse(out.contains("world_the_end\n"), out);
    }

    @Test
    void optimizeUnloadsOnlyColdChunksNothingHolds() throws Exception {
        start(false);
        // slow ticks keep the periodic unload pass (200 ticks) out of the way
        run("lag 50");
        editConfig("cold-threshold: 1.0", "cold-threshold: 6.0"); // a freshly loaded chunk (heat 5) is cold
        run("chunkreload");
        run("join Steve world 8 65 8");
        // Block 328 is chunk 20, 0. Alex freezes it before quitting, so only the freeze holds it.
        run("join Alex world 328 65 8");
        run("op Alex");
        run("as Alex cmfreeze add");
        run("quit Alex");
        run("load world 2 0");
        run("load world 10 0");
        run("load world 16 0");
        run("forceload world 12 0 on");
        run("ticket world 14 0 add");
        run("optimizechunks");
        // Only chunks 10, 0 and 16, 0 have nothing holding them. Chunks 0 and 2 are near Steve, 12
        // is force-loaded, 14 has a ticket and 20 is frozen.
        has(await("Chunks unloaded:", 40), "Chunks unloaded: 2");
        for (int x : new int[] {10, 16}) has(run("chunk world " + x + " 0"), "loaded=false");
        for (int x : new int[] {0, 2, 12, 14, 20}) has(run("chunk world " + x + " 0"), "loaded=true");
    }

    @Test
    void maintenanceSwitchesRadiusAndIsRestoredAtStart() throws Exception {
        start(false);
        has(run("maintenance"), "Maintenance mode: DISABLED | radius 4");
        has(run("maintenance on"), "Maintenance mode enabled. Chunk radius is now 2.");
        has(run("chunkstatus"), "Current radius: 2 chunks", "Maintenance mode is active.");
        has(run("maintenance bogus"), "Usage: /maintenance [on|off|status|auto]");
        // auto switches automatic maintenance off and writes that to config.yml, which the next
        // line reads back.
        has(run("maintenance auto"), "Automatic maintenance disabled.");
        has(Files.readString(config()), "enabled: true\n  auto-maintenance: false");

        // After the restart, the mode, the auto switch and radius 2 all come back.
        server.restart();
        has(run("maintenance status"), "Maintenance mode: ENABLED | radius 2", "Automatic maintenance: DISABLED");
        has(run("chunkstatus"), "Current radius: 2 chunks");
        run("maintenance off");
        has(run("maintenance status"), "Maintenance mode: DISABLED | radius 4");
    }

    @Test
    void chunklangSwitchesSavesAndRefusesUnknownCodes() throws Exception {
        start(false);
        has(run("chunklang"), "Current language: English", "- en (English)", "- ru (Русский)");
        has(run("chunklang ru"), "Язык переключён на Русский.");
        has(run("chunklang xx"), "Неизвестный язык: xx");
        has(Files.readString(config()), "language: ru");
        // The choice was saved as language: ru, so after a restart the status text is in Russian.
        server.restart();
        has(run("chunkstatus"), "Текущий радиус: 4 чанков");
    }

    @Test
    void frozenChunkStaysLoadedAfterThePlayerLeavesAndAcrossRestarts() throws Exception {
        start(false);
        run("join Alex world 328 65 8");
        run("op Alex");
        has(run("as Alex cmfreeze add"), "Chunk 20, 0 in world is frozen");
        has(run("as Alex cmfreeze add"), "already frozen");
        // Chunk 21, 0 is next to the frozen chunk but not frozen itself, so it is the one the
        // periodic pass unloads.
        run("load world 21 0");
        run("quit Alex");
        // the quit cools the chunks around Alex; the periodic pass unloads the one not frozen
        until("chunk world 21 0", "loaded=false", 1000);
        has(run("chunk world 20 0"), "loaded=true", "tickets=[ChunkManager]");

        server.restart();
        server.waitTicks(5);
        has(run("chunk world 20 0"), "loaded=true", "tickets=[ChunkManager]");
        has(run("cmfreeze list"), "Frozen chunks (1):", "- world 20, 0");
        // With frozen chunks present, clear only asks for confirmation and changes nothing, as the
        // next list shows.
        has(run("cmfreeze clear"), "This unfreezes 1 chunks. Type /cmfreeze clear confirm");
        has(run("cmfreeze list"), "- world 20, 0");
        has(run("cmfreeze clear confirm"), "Unfroze 1 chunks.");
        has(run("chunk world 20 0"), "tickets=[]");
        // With nothing frozen, clear runs at once and reports 0.
        has(run("cmfreeze clear"), "Unfroze 0 chunks.");
    }

    @Test
    void inspectNamesEveryReasonTheChunkStaysLoaded() throws Exception {
        start(false);
        run("join Alex world 328 65 8");
        // Block 360 is chunk 22, 0, two chunks from Alex, and both players are listed in range of
        // chunk 20, 0.
        run("join Bob world 360 65 8");
        run("op Alex");
        String out = run("as Alex cminspect");
        has(out, "Chunk 20, 0 in world", "Players in range: Alex, Bob");
        // With only players nearby, none of the other reasons may be listed.
        assertFalse(out.contains("Frozen") || out.contains("ticket") || out.contains("Force-loaded"), out);

        run("ticket world 20 0 add");
        out = run("as Alex cminspect");
        has(out, "Plugin chunk ticket");
        assertFalse(out.contains("Frozen"), out);

        run("as Alex cmfreeze add");
        run("forceload world 20 0 on");
        run("as Alex cmpregen start 30");
        // All five reasons appear together once the freeze, ticket, pre-generation and force-load
        // are in place alongside the players.
        has(run("as Alex cminspect"), "Frozen (/cmfreeze)", "Plugin chunk ticket",
                "Pre-generation running in this world", "Force-loaded (/forceload)", "Players in range: Alex, Bob");
        run("as Alex cmpregen stop");
    }

    @Test
    void tabCompletesTheSubcommands() throws Exception {
        start(false);
        // Each line ends with a space, so completions are asked for the next argument.
        has(run("tab maintenance "), "Completions: on, off, auto, status");
        has(run("tab chunklang "), "Completions: en, ru");
        has(run("tab cmfreeze "), "Completions: add, remove, list, clear");
        has(run("tab cmfreeze clear "), "Completions: confirm");
    }
}
