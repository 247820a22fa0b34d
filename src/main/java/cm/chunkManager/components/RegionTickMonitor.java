package cm.chunkManager.components;

import cm.chunkManager.ChunkManager;
import cm.chunkManager.utils.Scheduler;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Folia only: measures the tick of every region that holds players. A region here is a square of
 * 32x32 chunks ("world;rx;rz"), not Folia's own regions, which merge and split at runtime (their
 * sections are 16x16 chunks by default); the probe just runs on whichever Folia region owns its
 * chunk. Each probe is a repeating one-tick task on a chunk where a player stands; the time
 * between two runs is that region's tick length, averaged with weight 1/10 per sample.
 */
public class RegionTickMonitor {

    private final ChunkManager plugin;
    private final Map<String, Probe> probes = new ConcurrentHashMap<>();
    private volatile boolean enabled;

    public RegionTickMonitor(ChunkManager plugin) {
        this.plugin = plugin;
    }

    /**
     * Starts probes for newly occupied regions, moves a probe whose chunk was unloaded onto a
     * player's chunk, and stops probes of regions left empty.
     */
    public void tick() {
        if (!enabled) return;
        Map<String, Location> occupied = new HashMap<>();
        for (World world : Bukkit.getWorlds()) {
            for (Player p : world.getPlayers()) {
                Location l = p.getLocation();
                occupied.putIfAbsent(world.getName() + ";" + (l.getBlockX() >> 9) + ";" + (l.getBlockZ() >> 9), l);
            }
        }
        probes.entrySet().removeIf(e -> {
            Probe probe = e.getValue();
            boolean drop = !occupied.containsKey(e.getKey())
                    || !probe.world.isChunkLoaded(probe.chunkX, probe.chunkZ);
            if (drop) probe.handle.cancel();
            return drop;
        });
        occupied.forEach((key, l) -> probes.computeIfAbsent(key, k -> new Probe(l)));
    }

    /** Average tick length in ms of the slowest measured region, 0 when none is measured. */
    public double getWorstMspt() {
        return probes.values().stream().filter(p -> p.samples > 0)
                .mapToDouble(p -> p.stats.avgMspt).max().orElse(0);
    }

    public List<RegionStats> getLaggiest(int count) {
        return probes.values().stream().filter(p -> p.samples > 0).map(p -> p.stats)
                .sorted(Comparator.comparingDouble((RegionStats s) -> s.avgMspt).reversed())
                .limit(count).collect(Collectors.toList());
    }

    public boolean isEnabled() { return enabled; }

    /** Probes only exist on Folia, so elsewhere the monitor stays disabled. */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled && Scheduler.isFolia();
        if (!this.enabled) stop();
    }

    public void stop() {
        probes.values().forEach(p -> p.handle.cancel());
        probes.clear();
    }

    private final class Probe {
        final World world;
        final int chunkX, chunkZ;
        final RegionStats stats;
        final Scheduler.Handle handle;
        volatile long lastRun;
        volatile int samples;

        Probe(Location at) {
            this.world = at.getWorld();
            this.chunkX = at.getBlockX() >> 4;
            this.chunkZ = at.getBlockZ() >> 4;
            this.stats = new RegionStats(world.getName(), chunkX >> 5, chunkZ >> 5);
            this.handle = Scheduler.runAtChunkTimer(plugin, world, chunkX, chunkZ, this::run, 1L, 1L);
        }

        // Runs on the region's own thread; the first run only sets the start time.
        private void run() {
            long now = System.nanoTime();
            if (lastRun != 0) {
                double ms = (now - lastRun) / 1_000_000.0;
                stats.avgMspt = samples == 0 ? ms : stats.avgMspt + (ms - stats.avgMspt) / 10.0;
                samples++;
            }
            lastRun = now;
        }
    }

    public static class RegionStats {
        public final String worldName;
        public final int regionX;
        public final int regionZ;
        public volatile double avgMspt;

        public RegionStats(String worldName, int regionX, int regionZ) {
            this.worldName = worldName;
            this.regionX = regionX;
            this.regionZ = regionZ;
        }

        /** Example: 62.5 ms per tick gives 16 TPS; anything up to 50 ms gives 20. */
        public double getTps() {
            return Math.min(20.0, 1000.0 / avgMspt);
        }
    }
}
