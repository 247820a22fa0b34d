package cm.chunkManager.components;

import cm.chunkManager.ChunkManager;
import cm.chunkManager.utils.Scheduler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Frozen chunks ("world;x;z") stay loaded through this plugin's chunk ticket and are saved to
 * frozen.yml, so they are frozen again after a restart.
 */
public class ChunkFreezer {

    private final ChunkManager plugin;
    private final File file;
    private final Set<String> frozen = ConcurrentHashMap.newKeySet();

    public ChunkFreezer(ChunkManager plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "frozen.yml");
        frozen.addAll(YamlConfiguration.loadConfiguration(file).getStringList("frozen"));
        // Tickets are put back once the server runs tasks; entries of worlds not loaded stay
        // saved untouched.
        Scheduler.runGlobal(plugin, () -> {
            for (String key : frozen) {
                String[] p = key.split(";");
                World world = p.length == 3 ? Bukkit.getWorld(p[0]) : null;
                if (world != null) world.addPluginChunkTicket(Integer.parseInt(p[1]), Integer.parseInt(p[2]), plugin);
            }
        });
    }

    private static String key(String world, int x, int z) {
        return world + ";" + x + ";" + z;
    }

    /** False when the chunk was already frozen. Adding the ticket loads the chunk. */
    public boolean freeze(String world, int x, int z) {
        if (!frozen.add(key(world, x, z))) return false;
        World w = Bukkit.getWorld(world);
        if (w != null) w.addPluginChunkTicket(x, z, plugin);
        save();
        return true;
    }

    /** False when the chunk was not frozen. */
    public boolean unfreeze(String world, int x, int z) {
        if (!frozen.remove(key(world, x, z))) return false;
        release(world, x, z);
        save();
        return true;
    }

    public boolean isFrozen(String world, int x, int z) {
        return frozen.contains(key(world, x, z));
    }

    /** A sorted, unmodifiable copy. */
    public Set<String> getFrozenChunks() {
        return Collections.unmodifiableSet(new TreeSet<>(frozen));
    }

    /** Unfreezes everything; returns how many chunks were frozen. */
    public int clear() {
        int count = 0;
        for (String key : new ArrayList<>(frozen)) {
            if (!frozen.remove(key)) continue;
            String[] p = key.split(";");
            if (p.length == 3) release(p[0], Integer.parseInt(p[1]), Integer.parseInt(p[2]));
            count++;
        }
        save();
        return count;
    }

    // The plugin has one ticket per chunk, shared with the ticket manager: a temporary ticket
    // still running keeps it, and the ticket manager removes it when that one expires.
    private void release(String world, int x, int z) {
        World w = Bukkit.getWorld(world);
        if (w != null && !plugin.getTicketManager().hasTicket(world, x, z)) {
            w.removePluginChunkTicket(x, z, plugin);
        }
    }

    private synchronized void save() {
        YamlConfiguration data = new YamlConfiguration();
        data.set("frozen", new ArrayList<>(new TreeSet<>(frozen)));
        try {
            data.save(file);
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to save frozen chunks: " + e.getMessage());
        }
    }
}
