package cm.chunkManager.components;

import cm.chunkManager.ChunkManager;
import cm.chunkManager.utils.Scheduler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.World;

/**
 * Temporary plugin chunk tickets: each holds its chunk loaded until a delayed task removes it.
 * Bukkit keeps one ticket per plugin and chunk, shared with the ChunkFreezer, so a frozen chunk
 * keeps its ticket when the temporary one expires.
 */
public class ChunkTicketManager {

    private final ChunkManager plugin;
    /** "world;x;z" → token of the latest ticket; its expiry task removes only that token. */
    private final Map<String, Object> tickets = new ConcurrentHashMap<>();
    private volatile boolean enabled;

    public ChunkTicketManager(ChunkManager plugin) {
        this.plugin = plugin;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    private static String key(String world, int x, int z) {
        return world + ";" + x + ";" + z;
    }

    /**
     * Holds the chunk for durationTicks; adding the ticket loads the chunk. A chunk that already
     * has a ticket gets the new duration from now. Does nothing while disabled.
     */
    public void addTicket(World world, int x, int z, long durationTicks) {
        if (!enabled) return;
        String key = key(world.getName(), x, z);
        Object token = new Object();
        tickets.put(key, token);
        world.addPluginChunkTicket(x, z, plugin);
        // An expiry task whose token was replaced by a later ticket, or removed, does nothing.
        Scheduler.runGlobalLater(plugin, () -> {
            if (tickets.remove(key, token)) release(world.getName(), x, z);
        }, durationTicks);
    }

    public boolean hasTicket(String world, int x, int z) {
        return tickets.containsKey(key(world, x, z));
    }

    private void release(String world, int x, int z) {
        World w = Bukkit.getWorld(world);
        if (w != null && !plugin.getChunkFreezer().isFrozen(world, x, z)) {
            w.removePluginChunkTicket(x, z, plugin);
        }
    }

    /** Removes every ticket still held (frozen chunks keep theirs); pending expiries then do nothing. */
    public void shutdown() {
        for (String key : tickets.keySet()) {
            if (tickets.remove(key) == null) continue;
            String[] p = key.split(";");
            release(p[0], Integer.parseInt(p[1]), Integer.parseInt(p[2]));
        }
    }
}
