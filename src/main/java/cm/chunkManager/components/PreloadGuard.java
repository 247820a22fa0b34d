package cm.chunkManager.components;

import cm.chunkManager.ChunkManager;

import org.bukkit.World;
import org.bukkit.event.Listener;

/**
 * Answers whether something other than player preloading holds a chunk: a force-load or a plugin
 * chunk ticket (any plugin's, this one's included), and whether a pre-generation runs in a world.
 * Nothing is cached: every answer is read from the server when asked.
 */
public class PreloadGuard implements Listener {

    private final ChunkManager plugin;

    public PreloadGuard(ChunkManager plugin) {
        this.plugin = plugin;
    }

    public boolean isForceLoaded(World world, int x, int z) {
        return world.isChunkForceLoaded(x, z);
    }

    public boolean hasPluginTicket(World world, int x, int z) {
        return !world.getPluginChunkTickets(x, z).isEmpty();
    }

    /** True while a pre-generation runs in this world. */
    public boolean isPregenActive(World world) {
        ChunkPreGen preGen = plugin.getChunkPreGen(); // built after the guard
        return preGen != null && preGen.isActive() && world.getName().equals(preGen.getProgress().get("world"));
    }

    public boolean isProtected(World world, int x, int z) {
        return isForceLoaded(world, x, z) || hasPluginTicket(world, x, z);
    }

    /** The guard has no settings of its own; kept for /chunkreload. */
    public void reloadConfig() {
    }

    /** The guard holds no tasks or state; kept for onDisable. */
    public void shutdown() {
    }
}
