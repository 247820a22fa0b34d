package cm.chunkManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.Test;

class ChunkHandlingTest extends ServerTestBase {

    /** Starts the server with these lines as the owner's config.yml (the rest from the defaults). */
    private void startWith(String config) throws Exception {
        config(config);
        start(false);
    }

    private Path configFile() {
        return new File(dir, "plugins/ChunkManager/config.yml").toPath();
    }

    private int loaded() {
        Matcher m = Pattern.compile("world: (\\d+) loaded").matcher(run("chunks world"));
        assertTrue(m.find());
        return Integer.parseInt(m.group(1));
    }

    /** Runs the line every 50 ticks until its output holds the text, for at most the given seconds. */
    private String poll(String line, String text, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        String out;
        while (!(out = run(line)).contains(text)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no \"" + text + "\" in:\n" + out);
            server.waitTicks(50);
        }
        return out;
    }

    @Test
    void movingPreloadsTheNewRingQueuesNearestFirstAndFarChunksUnload() throws Exception {
        startWith("permission-radius:\n  enabled: true\n  tiers:\n    vip: 6\nsmart-unloader:\n  half-life-seconds: 1\n");
        run("join Steve world 8 65 8");
        // three borders west at radius 4: a column of 9 each, plus the chunks walked through
        run("walk Steve -40 8");
        server.waitTicks(5);
        assertEquals(31, loaded());

        // the server drops 15 of those at once: queued again, 5 load a tick, the nearest column first
        run("lag 100");
        assertTrue(run("unload world -6 0 2").contains("Unloaded 15"));
        assertEquals(21, loaded());
        assertTrue(run("chunk world -7 0").contains("loaded=false"));
        run("lag 0");
        server.waitTicks(5);
        assertEquals(31, loaded());

        // the vip tier's radius 6: one border loads a column of 13 (and the chunk stepped into)
        run("perm Steve chunkmanager.radius.vip true");
        run("move Steve -56 65 8");
        server.waitTicks(5);
        assertEquals(45, loaded());

        // far from everyone, the chunks cool down and the 10 s pass unloads them
        run("tp Steve 5000 65 5000");
        poll("chunk world -4 0", "loaded=false", 15);
    }

    @Test
    void monitorSwitchesMaintenanceAndRadiusFromMeasuredValues() throws Exception {
        // any heap use is critical (above -10 %) and keeps maintenance on; any heap use is low memory
        startWith("performance:\n  high-tick-threshold: 5.0\n  low-tick-threshold: 2.5\n  high-memory-threshold: -20.0\n"
                + "maintenance:\n  memory-threshold: -20.0\nmemory:\n  low-memory-threshold: 0.0\n  recovery-threshold: -1.0\n");
        run("join Steve world 8 65 8");
        poll("maintenance status", "Maintenance mode: ENABLED | radius 2", 10);
        assertTrue(run("chunkstatus").contains("Current radius: 2 chunks"));

        // the owner raises the memory levels: fast ticks and little memory are excellent, maintenance ends
        Files.writeString(configFile(), Files.readString(configFile()).replace("-20.0", "99.0"));
        run("chunkreload");
        poll("maintenance status", "Maintenance mode: DISABLED | radius 4", 10);

        // ticks 8 ms longer are poor: the radius shrinks a step; fast ticks again grow it back
        run("lag 8");
        poll("chunkstatus", "Current radius: 3 chunks", 15);
        run("lag 0");
        poll("chunkstatus", "Current radius: 4 chunks", 15);

        // low-memory mode takes one chunk off: a border crossing loads a column of 7
        await("Low-memory mode on", 2000);
        run("move Steve 24 65 8");
        server.waitTicks(5);
        assertEquals(9, loaded());
    }

    private static Object call(Class<?> api, Object target, String name, Object... args) throws Exception {
        for (Method m : api.getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) return m.invoke(target, args);
        }
        throw new NoSuchMethodException(name);
    }

    @Test
    void anotherPluginReadsAndDrivesTheLiveStateThroughTheApi() throws Exception {
        start(false);
        Plugin plugin = server.getPluginManager().getPlugin("ChunkManager");
        Class<?> api = plugin.getClass().getClassLoader().loadClass("cm.chunkManager.api.ChunkManagerAPI");
        assertTrue(api.isInstance(plugin));
        run("join Steve world 8 65 8");
        run("join Alex world 8 65 8 bedrock");
        Player steve = server.getPlayer("Steve");
        assertEquals(true, call(api, plugin, "isBedrockPlayer", server.getPlayer("Alex")));
        assertEquals(false, call(api, plugin, "isBedrockPlayer", steve));

        // an override of 2: a border crossing loads a column of 5
        assertEquals(4, call(api, plugin, "getPlayerRadius", steve));
        call(api, plugin, "setPlayerRadius", steve, 2);
        assertEquals(2, call(api, plugin, "getPlayerRadius", steve));
        run("move Steve 24 65 8");
        server.waitTicks(5);
        Thread.sleep(1100); // the monitor counts loaded chunks at most once a second
        assertEquals(7, call(api, plugin, "getLoadedChunksCount"));

        // maintenance switched on by a plugin keeps its radius through the monitor's excellent passes
        call(api, plugin, "setMaintenanceMode", true);
        assertEquals(true, call(api, plugin, "isMaintenanceMode"));
        server.waitTicks(450);
        assertEquals(2, call(api, plugin, "getCurrentRadius"));
        assertTrue(run("maintenance status").contains("Maintenance mode: ENABLED | radius 2"));

        Object world = server.getWorld("world");
        Object stats = ((CompletableFuture<?>) call(api, plugin, "getWorldStatistics", world)).get(5, TimeUnit.SECONDS);
        assertEquals(2, stats.getClass().getField("totalPlayers").getInt(stats));
        assertEquals("2", ((Map<?, ?>) call(api, plugin, "getPerformanceInfo")).get("online_players"));
    }
}
