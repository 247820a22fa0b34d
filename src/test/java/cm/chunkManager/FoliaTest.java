/*
 * Starts the server in Folia mode with the region tick monitor updating every second. It then
 * checks that the plugin reports being enabled on Folia and that cmrtps lists both occupied
 * regions with times and TPS. Finally, no scheduler failure or task exception may appear anywhere
 * in the log.
 */
package cm.chunkManager;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class FoliaTest extends ServerTestBase {

    @Test
    void runsOnRegionSchedulersAndListsOccupiedRegions() throws Exception {
        config("region-tick-monitor:\n  enabled: true\n  update-interval-seconds: 1\n");

        start(true);
        String log = String.join("\n", server.output());
        assertTrue(log.contains("enabled on Folia"), log);

        run("join Steve world 8 65 8");
        run("join Alex world 600 65 600"); // region 1, 1 (32x32 chunks)
        run("op Steve");
        run("as Steve cmviz");
        run("chunksummary"); // global -> async -> global
        await("World summary", 100);
        // Gives the monitor time to measure both regions before cmrtps is read.
        server.waitTicks(100);
        String rtps = run("cmrtps");
        assertTrue(rtps.contains("Laggiest 2 regions"), rtps);
        assertTrue(rtps.matches("(?s).*#1 world region \\d, \\d \\| [\\d.]+ ms \\| TPS [\\d.]+.*"), rtps);
        assertTrue(rtps.contains("world region 0, 0") && rtps.contains("world region 1, 1"), rtps);

        for (String line : server.output()) {
            assertFalse(line.matches(".*Folia .*failed.*|.*exception while executing.*"), line);
        }
    }
}
