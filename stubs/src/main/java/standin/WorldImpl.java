// Stand-in server for the Bukkit/Paper API, written for this project.
package standin;

import java.util.*;
import java.util.concurrent.*;
import org.bukkit.*;
import org.bukkit.block.*;
import org.bukkit.entity.*;
import org.bukkit.event.world.*;
import org.bukkit.plugin.Plugin;

/**
 * A flat world kept in memory: bedrock at -64, then stone (netherrack / end stone in the other
 * dimensions) with dirt and grass on top at 64. Chunks load only on request and unload only on
 * request; placed blocks and entities stay in the chunk's data while the server runs.
 */
public class WorldImpl implements World {
    /** Blocks that carry a block entity. */
    static final Set<Material> TILES = EnumSet.of(Material.CHEST, Material.BARREL, Material.FURNACE, Material.HOPPER,
            Material.SPAWNER, Material.COMPARATOR, Material.PLAYER_HEAD);
    /**
     * Every environment gets these heights and this view distance, while on Paper the Nether and
     * the End span y 0 to 255 and the view distance comes from the server configuration.
     */
    static final int MIN_Y = -64, MAX_Y = 320, SURFACE = 64, VIEW_DISTANCE = 10;

    /** What the server remembers of a chunk, loaded or not. */
    static final class ChunkData {
        volatile boolean generated;
        /** Placed blocks by packed local position. */
        final Map<Integer, Material> blocks = new ConcurrentHashMap<>();
        final List<EntityImpl> entities = new CopyOnWriteArrayList<>();
    }

    final StandInServer server;
    private final String name;
    private final Environment environment;
    private final Map<Long, ChunkData> data = new ConcurrentHashMap<>();
    private final Map<Long, ChunkImpl> loaded = new ConcurrentHashMap<>();
    private final Set<Long> forced = ConcurrentHashMap.newKeySet();
    private final Map<Long, Set<Plugin>> tickets = new ConcurrentHashMap<>();
    private final Map<String, Object> gameRules = new ConcurrentHashMap<>();
    private final Queue<Object[]> asyncLoads = new ConcurrentLinkedQueue<>();

    WorldImpl(StandInServer server, String name, Environment environment) {
        this.server = server;
        this.name = name;
        this.environment = environment;
    }

    static long key(int x, int z) { return ((long) x << 32) | (z & 0xffffffffL); }
    private static int pack(int lx, int y, int lz) { return (y - MIN_Y) << 8 | lx << 4 | lz; }

    ChunkData data(int cx, int cz) { return data.computeIfAbsent(key(cx, cz), k -> new ChunkData()); }

    // ---- terrain ----

    Material typeAt(int x, int y, int z) {
        if (y < MIN_Y || y >= MAX_Y) return Material.AIR;
        ChunkData d = data.get(key(x >> 4, z >> 4));
        Material placed = d == null ? null : d.blocks.get(pack(x & 15, y, z & 15));
        if (placed != null) return placed;
        if (y == MIN_Y) return Material.BEDROCK;
        if (y > SURFACE) return Material.AIR;
        return switch (environment) {
            case NETHER -> Material.NETHERRACK;
            case THE_END -> Material.END_STONE;
            default -> y <= 60 ? Material.STONE : y < SURFACE ? Material.DIRT : Material.GRASS_BLOCK;
        };
    }

    /** Places a block; the chunk counts as generated from then on (it is not loaded by this). */
    void setType(int x, int y, int z, Material type) {
        if (y < MIN_Y || y >= MAX_Y) throw new IllegalArgumentException("y out of range " + MIN_Y + ".." + (MAX_Y - 1));
        ChunkData d = data(x >> 4, z >> 4);
        d.generated = true;
        d.blocks.put(pack(x & 15, y, z & 15), type);
    }

    List<BlockState> tiles(int cx, int cz) {
        List<BlockState> out = new ArrayList<>();
        ChunkData d = data.get(key(cx, cz));
        if (d == null) return out;
        d.blocks.forEach((p, m) -> {
            if (TILES.contains(m)) out.add(new BlockImpl(this, (cx << 4) + (p >> 4 & 15), (p >> 8) + MIN_Y, (cz << 4) + (p & 15)));
        });
        return out;
    }

    @Override
    public int getHighestBlockYAt(int x, int z) {
        int top = SURFACE;
        ChunkData d = data.get(key(x >> 4, z >> 4));
        if (d != null) for (int p : d.blocks.keySet()) top = Math.max(top, (p >> 8) + MIN_Y);
        for (int y = top; y >= MIN_Y; y--) if (!typeAt(x, y, z).isAir()) return y;
        return MIN_Y;
    }

    // ---- chunks ----

    @Override public boolean isChunkLoaded(int x, int z) { return loaded.containsKey(key(x, z)); }
    @Override public Chunk[] getLoadedChunks() { return loaded.values().toArray(new Chunk[0]); }
    @Override public int getChunkCount() { return loaded.size(); }

    @Override
    public boolean isChunkGenerated(int x, int z) {
        ChunkData d = data.get(key(x, z));
        return d != null && d.generated;
    }

    int generatedCount() {
        int n = 0;
        for (ChunkData d : data.values()) if (d.generated) n++;
        return n;
    }

    /** Loads (generating when new) on the main thread, firing ChunkLoadEvent then EntitiesLoadEvent. */
    @Override
    public Chunk getChunkAt(int x, int z) {
        ChunkImpl chunk = loaded.get(key(x, z));
        if (chunk != null) return chunk;
        if (!server.isPrimaryThread()) {
            // Paper hands a synchronous load from another thread to the main thread; Folia refuses it.
            if (server.folia) throw new IllegalStateException("Asynchronous chunk load!");
            return server.callOnMain(() -> getChunkAt(x, z));
        }
        ChunkData d = data(x, z);
        boolean isNew = !d.generated;
        d.generated = true;
        chunk = new ChunkImpl(this, x, z);
        loaded.put(key(x, z), chunk);
        server.getPluginManager().callEvent(new ChunkLoadEvent(chunk, isNew));
        List<Entity> entities = new ArrayList<>();
        for (EntityImpl e : d.entities) if (!(e instanceof Player) && !e.isDead()) entities.add(e);
        if (!entities.isEmpty()) server.getPluginManager().callEvent(new EntitiesLoadEvent(chunk, entities));
        return chunk;
    }

    /** Paper: completes on the main thread on a later tick. */
    @Override
    public CompletableFuture<Chunk> getChunkAtAsync(int x, int z) {
        // Even a chunk that is already loaded waits for the next tick here, while Paper completes
        // the future at once when the chunk is already loaded.
        CompletableFuture<Chunk> future = new CompletableFuture<>();
        asyncLoads.add(new Object[] {x, z, future});
        return future;
    }

    /** Main thread, start of a tick: completes the loads asked for before this tick. */
    @SuppressWarnings("unchecked")
    void completeAsyncLoads() {
        for (int n = asyncLoads.size(); n > 0; n--) {
            Object[] job = asyncLoads.poll();
            CompletableFuture<Chunk> future = (CompletableFuture<Chunk>) job[2];
            try {
                future.complete(getChunkAt((Integer) job[0], (Integer) job[1]));
            } catch (Throwable t) {
                future.completeExceptionally(t);
            }
        }
    }

    /** Why a loaded chunk may not unload, or null when nothing holds it. */
    String holdReason(int x, int z) {
        if (forced.contains(key(x, z))) return "force-loaded";
        Set<Plugin> t = tickets.get(key(x, z));
        if (t != null && !t.isEmpty()) return "plugin ticket";
        ChunkData d = data.get(key(x, z));
        if (d != null) for (EntityImpl e : d.entities) if (e instanceof Player) return "player " + e.getName();
        return null;
    }

    public boolean unloadChunk(int x, int z) { return unloadChunk(x, z, true); }

    /**
     * The save flag is ignored, and placed blocks and entities stay in the chunk data either way,
     * while Paper drops unsaved changes when save is false.
     */
    public boolean unloadChunk(int x, int z, boolean save) {
        if (!server.isPrimaryThread()) throw new IllegalStateException("Asynchronous chunk unload!");
        ChunkImpl chunk = loaded.get(key(x, z));
        if (chunk == null) return true;
        if (holdReason(x, z) != null) return false;
        server.getPluginManager().callEvent(new ChunkUnloadEvent(chunk));
        loaded.remove(key(x, z));
        return true;
    }

    /** Loads now on the main thread, else on the next tick (tickets and force-loads load their chunk). */
    private void loadSoon(int x, int z) {
        if (server.isPrimaryThread()) getChunkAt(x, z);
        else server.runOnMainLater(() -> { if (forced.contains(key(x, z)) || tickets.containsKey(key(x, z))) getChunkAt(x, z); });
    }

    @Override public boolean isChunkForceLoaded(int x, int z) { return forced.contains(key(x, z)); }

    public void setChunkForceLoaded(int x, int z, boolean force) {
        if (force) {
            forced.add(key(x, z));
            loadSoon(x, z);
        } else {
            forced.remove(key(x, z));
        }
    }

    @Override
    public boolean addPluginChunkTicket(int x, int z, Plugin plugin) {
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin " + plugin.getName() + " is not enabled");
        boolean added = tickets.computeIfAbsent(key(x, z), k -> ConcurrentHashMap.newKeySet()).add(plugin);
        loadSoon(x, z);
        return added;
    }

    @Override
    public boolean removePluginChunkTicket(int x, int z, Plugin plugin) {
        Set<Plugin> set = tickets.get(key(x, z));
        if (set == null || !set.remove(plugin)) return false;
        tickets.remove(key(x, z), Set.of());
        return true;
    }

    public void removePluginChunkTickets(Plugin plugin) {
        for (Map.Entry<Long, Set<Plugin>> e : tickets.entrySet()) {
            e.getValue().remove(plugin);
            tickets.remove(e.getKey(), Set.of());
        }
    }

    @Override
    public Collection<Plugin> getPluginChunkTickets(int x, int z) {
        Set<Plugin> set = tickets.get(key(x, z));
        return set == null ? List.of() : List.copyOf(set);
    }

    // ---- entities ----

    void addEntity(EntityImpl e) {
        data(e.getLocation().getBlockX() >> 4, e.getLocation().getBlockZ() >> 4).entities.add(e);
    }

    void removeEntity(EntityImpl e) {
        ChunkData d = data.get(key(e.getLocation().getBlockX() >> 4, e.getLocation().getBlockZ() >> 4));
        if (d != null) d.entities.remove(e);
    }

    List<EntityImpl> entitiesIn(int cx, int cz) {
        ChunkData d = data.get(key(cx, cz));
        return d == null ? List.of() : d.entities;
    }

    @Override
    public List<Entity> getEntities() {
        List<Entity> out = new ArrayList<>();
        for (ChunkImpl c : loaded.values()) for (EntityImpl e : entitiesIn(c.getX(), c.getZ())) if (!e.isDead()) out.add(e);
        return out;
    }

    @Override public int getEntityCount() { return getEntities().size(); }

    @Override
    public int getTileEntityCount() {
        int n = 0;
        for (ChunkImpl c : loaded.values()) n += tiles(c.getX(), c.getZ()).size();
        return n;
    }

    @Override
    public List<Player> getPlayers() {
        List<Player> out = new ArrayList<>();
        for (PlayerImpl p : server.players()) if (p.getWorld() == this) out.add(p);
        return out;
    }

    // ---- the rest ----

    @Override public String getName() { return name; }
    @Override public Environment getEnvironment() { return environment; }
    @Override public int getMinHeight() { return MIN_Y; }
    @Override public int getMaxHeight() { return MAX_Y; }
    /**
     * The spawn is always at 0, 65, 0 here, while Paper returns the spawn point stored with the
     * world, which plugins can change.
     */
    @Override public Location getSpawnLocation() { return new Location(this, 0, SURFACE + 1, 0); }
    @Override public int getViewDistance() { return VIEW_DISTANCE; }

    @Override
    public <T> boolean setGameRule(GameRule<T> rule, T value) {
        if (!rule.getType().isInstance(value)) throw new IllegalArgumentException("Game rule " + rule.getName() + " takes a " + rule.getType().getSimpleName());
        gameRules.put(rule.getName(), value);
        return true;
    }

    public <T> T getGameRuleValue(GameRule<T> rule) {
        Object v = gameRules.get(rule.getName());
        return v != null ? rule.getType().cast(v) : getGameRuleDefault(rule);
    }

    private <T> T getGameRuleDefault(GameRule<T> rule) {
        // Every integer rule defaults to 2 and every boolean rule to true here, whereas Paper has
        // a default for each rule, such as false for keepInventory and 3 for randomTickSpeed.
        return rule.getType().cast(rule.getType() == Integer.class ? (Object) 2 : (Object) Boolean.TRUE); // spawnChunkRadius 2
    }

    @Override
    public String toString() { return "StandInWorld{name=" + name + "}"; }
}
