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
    private final Map<ChunkEventType, List<Consumer<ChunkEvent>>> listeners = new ConcurrentHashMap<>();

    public ChunkEventManager(ChunkManager plugin) {
        this.plugin = plugin;
    }

    public void registerListener(ChunkEventType type, Consumer<ChunkEvent> listener) {
        listeners.computeIfAbsent(type, t -> new CopyOnWriteArrayList<>()).add(listener);
    }

    /** A newly generated chunk was never unloaded, so it is a miss without asking the cache. */
    public void fireLoadEvent(Chunk chunk, boolean isNew, Player player) {
        boolean hit = !isNew && plugin.getChunkCache().isCached(chunk);
        fire(new ChunkEvent(hit ? ChunkEventType.CACHE_HIT : ChunkEventType.PRE_LOAD, chunk, player));
    }

    public void fireUnloadEvent(Chunk chunk, ChunkUnloadEvent.UnloadReason reason) {
        fire(new ChunkUnloadEvent(chunk, reason));
    }

    public void fireOptimizationStart() {
        fire(new ChunkEvent(ChunkEventType.OPTIMIZATION_START, null, null));
    }

    private void fire(ChunkEvent event) {
        List<Consumer<ChunkEvent>> list = listeners.get(event.type);
        if (list != null) list.forEach(l -> l.accept(event));
    }

    /** chunk is null for OPTIMIZATION_START, player null when no player caused the event. */
    public static class ChunkEvent {
        public final ChunkEventType type;
        public final Chunk chunk;
        public final Player player;

        public ChunkEvent(ChunkEventType type, Chunk chunk, Player player) {
            this.type = type;
            this.chunk = chunk;
            this.player = player;
        }
    }

    public static class ChunkUnloadEvent extends ChunkEvent {
        public enum UnloadReason { AUTOMATIC }

        public final UnloadReason reason;

        public ChunkUnloadEvent(Chunk chunk, UnloadReason reason) {
            super(ChunkEventType.UNLOAD, chunk, null);
            this.reason = reason;
        }
    }
}
