package cm.chunkManager.components;

import cm.chunkManager.ChunkManager;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerPortalEvent;

/**
 * Preloads the other side of a nether portal a player is using: block coordinates are divided by
 * 8 going into the nether and multiplied by 8 coming out of it. The target world is the first
 * loaded world of the other environment (NETHER for a NORMAL world and back); end portals are
 * left alone.
 */
public class PortalPreloader implements Listener {

    private final ChunkManager plugin;
    private final ChunkPrefetcher prefetcher;
    /** Each player's last target, for the teleport preloader's repeat guard; dropped on quit. */
    private final Map<UUID, TeleportPreloader.LastTarget> lastTargets = new ConcurrentHashMap<>();
    private volatile int radius;
    private volatile boolean enabled = true;

    public PortalPreloader(ChunkManager plugin, ChunkPrefetcher prefetcher, int radius) {
        this.plugin = plugin;
        this.prefetcher = prefetcher;
        this.radius = radius;
    }

    // PlayerPortalEvent has its own handler list, so the plugin's teleport handler never sees it.
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerPortal(PlayerPortalEvent event) {
        if (!enabled) return;
        Location from = event.getFrom();
        World.Environment env = from.getWorld().getEnvironment();
        double scale;
        World.Environment targetEnv;
        if (env == World.Environment.NORMAL) {
            targetEnv = World.Environment.NETHER;
            scale = 1.0 / 8.0;
        } else if (env == World.Environment.NETHER) {
            targetEnv = World.Environment.NORMAL;
            scale = 8.0;
        } else {
            return;
        }
        World target = Bukkit.getWorlds().stream()
                .filter(w -> w.getEnvironment() == targetEnv).findFirst().orElse(null);
        if (plugin.isWorldBlacklisted(target)) return; // also covers a missing world

        Location dest = new Location(target, from.getX() * scale, from.getY(), from.getZ() * scale);
        String key = target.getName() + ";" + (dest.getBlockX() >> 4) + ";" + (dest.getBlockZ() >> 4);
        if (TeleportPreloader.repeated(lastTargets, event.getPlayer().getUniqueId(), key)) return;

        prefetcher.prefetchArea(target, dest, radius);
    }

    public void onPlayerQuit(UUID playerId) {
        lastTargets.remove(playerId);
    }

    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public int getRadius() { return radius; }
    public void setRadius(int radius) { this.radius = radius; }
}
