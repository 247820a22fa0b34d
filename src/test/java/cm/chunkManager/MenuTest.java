/*
 * Drives the inventory menus as an operator. Each click names a slot and an optional click type,
 * and must be cancelled. After a click, the test polls the open inventory until the expected line
 * appears, because actions and refreshes happen on later ticks. Settings changed in the menus are
 * checked by reading config.yml back, and one test reloads it to show that a per-world setting
 * keeps a chunk loaded.
 */
package cm.chunkManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class MenuTest extends ServerTestBase {

    private void joinAdmin() throws Exception {
        start(false);
        run("join Steve world 8 65 8");
        run("op Steve");
    }

    /** Clicks a slot of Steve's open menu; the click must be cancelled. The action runs next tick. */
    private void click(String slot) {
        String out = run("click Steve " + slot);
        assertTrue(out.endsWith("cancelled"), out);
        // Two ticks let the action queued for the next tick run before the caller looks at the
        // menu.
        server.waitTicks(2);
    }

    /** Steve's open inventory, once it holds the text (polled while the server ticks). */
    private String awaitInv(String text) {
        String inv = "";
        // The loop polls up to 200 times, two ticks apart, so it waits about 400 ticks before the
        // assertion below fails.
        for (int i = 0; i < 200 && !inv.contains(text); i++) {
            server.waitTicks(2);
            inv = run("inv Steve");
        }
        assertTrue(inv.contains(text), inv);
        assertFalse(inv.matches("(?s).*\\bgui-[a-z-]+.*"), inv); // no raw language key
        return inv;
    }

    private YamlConfiguration config() {
        return YamlConfiguration.loadConfiguration(new File(dir, "plugins/ChunkManager/config.yml"));
    }

    @Test
    void controlPanelOpensItsMenusAndPredictiveButtonsSave() throws Exception {
        joinAdmin();
        run("as Steve cm");
        awaitInv("Control Panel");
        click("60 shift_left"); // the player's own inventory below the menu
        click("19");
        awaitInv("Entities: 1");
        run("spawn world 8 65 8 COW 5");
        awaitInv("Entities: 6"); // the open statistics refresh themselves
        run("lag 100"); // a 100 ms tick allows 10 ticks a second
        double tps = 20;
        // Polls every 5 ticks, up to 40 times, until the shown TPS is 12 or lower.
        for (int i = 0; i < 40 && tps > 12; i++) {
            server.waitTicks(5);
            Matcher m = Pattern.compile("TPS: ([0-9.]+)/").matcher(run("inv Steve"));
            assertTrue(m.find());
            tps = Double.parseDouble(m.group(1));
        }
        // With 100 ms ticks the server manages about 10 ticks a second, so the reading must lie
        // between 8 and 12.
        assertTrue(tps > 8 && tps < 12, "TPS " + tps);
        run("lag 0");
        click("45");
        awaitInv("Control Panel");
        click("21");
        awaitInv("Predictive loading");
        click("20");
        click("22");
        click("24");
        // the menu reads the components' own state
        assertEquals(3, awaitInv("State: Disabled").split("State: Disabled", -1).length - 1);
        click("29 left");
        click("29 shift_left");
        awaitInv("Current: 9");
        click("29 shift_left");
        click("31 shift_right");
        String inv = awaitInv("Current: 10");
        assertTrue(inv.contains("Current: 1 "), inv);
        YamlConfiguration cfg = config();
        for (String c : new String[] {"teleport-preload", "portal-preload", "adaptive-loading"}) {
            // A default of true makes a missing key fail the check as well.
            assertFalse(cfg.getBoolean(c + ".enabled", true), c);
        }
        assertEquals(10, cfg.getInt("teleport-preload.radius"));
        assertEquals(1, cfg.getInt("portal-preload.radius"));
        click("45");
        click("25");
        awaitInv("Top Chunks");
        click("45");
        click("40");
        assertTrue(run("inv Steve").contains("no inventory open"));
    }

    @Test
    void worldWithSmartUnloadingOffKeepsItsChunks() throws Exception {
        joinAdmin();
        run("as Steve cm");
        click("23");
        awaitInv("Nether (world_nether)");
        click("11");
        awaitInv("Smart unloading");
        click("13");
        click("20 right");
        awaitInv("Value: 3");
        YamlConfiguration cfg = config();
        // The clicks on slots 13 and 20 turned nether smart unloading off and set its radius to 3,
        // both saved under world-settings.
        assertFalse(cfg.getBoolean("world-settings.world_nether.smart-unloading"));
        assertEquals(3, cfg.getInt("world-settings.world_nether.chunk-radius"));

        // every chunk cold at once, so only the world setting holds the nether chunk
        cfg.set("smart-unloader.cold-threshold", 1000.0);
        cfg.save(new File(dir, "plugins/ChunkManager/config.yml"));
        run("chunkreload");
        run("load world 10 10");
        run("load world_nether 5 5");
        run("optimizechunks");
        await("Chunks unloaded", 200);
        String chunks = run("chunks");
        // The nether chunk is still loaded after the pass, held only by its world's
        // smart-unloading setting.
        assertTrue(chunks.contains("world=1,") && chunks.contains("world_nether=1,"), chunks);
    }

    @Test
    void cmtopAsPlayerShowsTheCostliestChunks() throws Exception {
        joinAdmin();
        run("load world 3 3");
        // Block 50, 50 is in chunk 3, 3, the chunk just loaded, so the 20 zombies raise its cost.
        run("spawn world 50 65 50 ZOMBIE 20");
        String inv = "";
        // Reopens cmtop every 5 ticks, up to 100 times, until a ranked entry appears.
        for (int i = 0; i < 100 && !inv.contains("#1 "); i++) {
            run("as Steve cmtop");
            server.waitTicks(5);
            inv = run("inv Steve");
        }
        assertTrue(inv.contains("#1 world [3, 3]") && inv.contains("Entities: 20"), inv);
    }
}
