package cm.chunkManager.components;

import cm.chunkManager.utils.ChunkUtils;
import cm.chunkManager.utils.Scheduler;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Loads the area around a teleport destination ahead of the player through the prefetcher and,
 * when tickets are wired in, holds it with temporary plugin chunk tickets.
 */
public class TeleportPreloader {

    /**
     * A teleport into the chunk this player's previous teleport already preloaded, within this
     * window, is skipped (plugins that put a player back on the same spot every tick).
     */
    private static final long REPEAT_WINDOW_MS = 10_000;

    private final JavaPlugin plugin;
    private final ChunkPrefetcher prefetcher;
    /** Destination "world;x;z" and time of each player's last preload; dropped on quit. */
    private final Map<UUID, LastTarget> lastTargets = new ConcurrentHashMap<>();
    private volatile int radius;
    private volatile boolean enabled = true;
    private ChunkTicketManager tickets;
    private long ticketDuration;

    public TeleportPreloader(JavaPlugin plugin, ChunkPrefetcher prefetcher, int radius) {
        this.plugin = plugin;
        this.prefetcher = prefetcher;
        this.radius = radius;
    }

    /** Destination chunks also get a ticket of durationTicks once they are loaded. */
    public void useTickets(ChunkTicketManager ticketManager, long durationTicks) {
        this.tickets = ticketManager;
        this.ticketDuration = durationTicks;
    }

    public void onTeleport(Player player, Location from, Location to) {
        if (!enabled) return;
        World world = to.getWorld();
        int cx = to.getBlockX() >> 4;
        int cz = to.getBlockZ() >> 4;
        if (repeated(lastTargets, player.getUniqueId(), world.getName() + ";" + cx + ";" + cz)) return;

        prefetcher.prefetchArea(world, to, radius);
        ChunkTicketManager tm = tickets;
        if (tm == null) return;
        int r = radius;
        for (int x = cx - r; x <= cx + r; x++) {
            for (int z = cz - r; z <= cz + r; z++) {
                int fx = x, fz = z;
                // The ticket is added on the chunk's own thread after the async load, so adding it
                // never loads the chunk synchronously.
                ChunkUtils.getChunkAtAsync(world, fx, fz, plugin).thenAccept(chunk ->
                        Scheduler.runAtChunk(plugin, world, fx, fz, () -> tm.addTicket(world, fx, fz, ticketDuration)));
            }
        }
    }

    public void onPlayerQuit(UUID playerId) {
        lastTargets.remove(playerId);
    }

    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public int getRadius() { return radius; }
    public void setRadius(int radius) { this.radius = radius; }

    /** Records the player's new target; true when it is the one preloaded within the window. */
    static boolean repeated(Map<UUID, LastTarget> lastTargets, UUID player, String key) {
        long now = System.currentTimeMillis();
        LastTarget last = lastTargets.put(player, new LastTarget(key, now));
        return last != null && last.key.equals(key) && now - last.time < REPEAT_WINDOW_MS;
    }

    record LastTarget(String key, long time) {}
}
