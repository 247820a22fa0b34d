package cm.chunkManager.events;

import cm.chunkManager.ChunkManager;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.bukkit.Chunk;
import org.bukkit.entity.Player;

/**
 * The plugin's own chunk events. A load of a chunk the ChunkCache still holds (unloaded recently)
 * is a CACHE_HIT, any other load a miss (PRE_LOAD); unloads fire UNLOAD and scheduled
 * optimization runs OPTIMIZATION_START. Listeners are plain consumers per type.
 */
public class ChunkEventManager {

    public enum ChunkEventType { PRE_LOAD, CACHE_HIT, UNLOAD, OPTIMIZATION_START }

    private final ChunkManager plugin;
    private final Map<ChunkEventType, List<Consumer<ChunkEventType>>> listeners = new ConcurrentHashMap<>();

    public ChunkEventManager(ChunkManager plugin) {
        this.plugin = plugin;
    }

    /** Listeners are told the type of the event only. */
    public void registerListener(ChunkEventType type, Consumer<ChunkEventType> listener) {
        listeners.computeIfAbsent(type, t -> new CopyOnWriteArrayList<>()).add(listener);
    }

    /** A newly generated chunk was never unloaded, so it is a miss without asking the cache. */
    public void fireLoadEvent(Chunk chunk, boolean isNew, Player player) {
        boolean hit = !isNew && plugin.getChunkCache().isCached(chunk);
        fire(hit ? ChunkEventType.CACHE_HIT : ChunkEventType.PRE_LOAD);
    }

    public void fireUnloadEvent(Chunk chunk, ChunkUnloadEvent.UnloadReason reason) {
        fire(ChunkEventType.UNLOAD);
    }

    public void fireOptimizationStart() {
        fire(ChunkEventType.OPTIMIZATION_START);
    }

    private void fire(ChunkEventType type) {
        List<Consumer<ChunkEventType>> list = listeners.get(type);
        if (list != null) list.forEach(l -> l.accept(type));
    }

    /** Holds the unload reasons the plugin names. */
    public interface ChunkUnloadEvent {
        enum UnloadReason { AUTOMATIC }
    }
}
