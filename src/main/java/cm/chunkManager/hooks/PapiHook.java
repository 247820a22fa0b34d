/*
 * Answers %chunkmanager_...% placeholders for PlaceholderAPI. onRequest lower-cases the key and
 * first tries the server-wide keys, which come from the bridge's Snapshot. It then tries the
 * world_chunks_<world> prefix. Any other key goes to playerValue, which needs an online player and
 * reads live location and component data. The expansion is built and registered only through
 * create() and removed through remove(), both driven by PapiBridge.
 */
package cm.chunkManager.hooks;

import cm.chunkManager.ChunkManager;
import cm.chunkManager.components.AfkManager;
import cm.chunkManager.components.ChunkCostTracker;

import java.text.DecimalFormat;
import java.util.Locale;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * PlaceholderAPI expansion exposing ChunkManager runtime data.
 *
 * Server-state placeholders are read from the {@link PapiBridge} snapshot.
 * Player-relative placeholders read live {@link Player#getLocation()} data.
 */
public class PapiHook extends PlaceholderExpansion {

    private final ChunkManager plugin;
    private final PapiBridge bridge;
    /**
     * DecimalFormat is not thread-safe, so each thread gets its own copy; "#.##" keeps at most two
     * decimals (19.996 becomes "20", 17.5 stays "17.5"), and the separator follows the default
     * locale.
     */
    private static final ThreadLocal<DecimalFormat> FORMAT =
            ThreadLocal.withInitial(() -> new DecimalFormat("#.##"));

    /**
     * Private, so instances exist only through create().
     */
    private PapiHook(ChunkManager plugin, PapiBridge bridge) {
        this.plugin = plugin;
        this.bridge = bridge;
    }

    /** @return the expansion instance registered, or null on failure. */
    public static Object create(ChunkManager plugin, PapiBridge bridge) {
        PapiHook hook = new PapiHook(plugin, bridge);
        // register() is PlaceholderExpansion's own; when it returns false the caller gets null
        // instead of an unregistered instance.
        return hook.register() ? hook : null;
    }

    public static void remove(Object hook) {
        // The pattern match skips null and any object that is not this expansion.
        if (hook instanceof PapiHook h) h.unregister();
    }

    @Override
    public String getIdentifier() {
        return "chunkmanager";
    }

    @Override
    public String getAuthor() {
        return String.join(", ", plugin.getDescription().getAuthors());
    }

    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        // Returning true keeps the expansion registered across PlaceholderAPI reloads.
        return true;
    }

    @Override
    public boolean canRegister() {
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer offline, String params) {
        PapiBridge.Snapshot s = bridge.snapshot();
        // Locale.ROOT makes "TPS" and "tps" match regardless of the server locale.
        String key = params.toLowerCase(Locale.ROOT);

        // These keys need no player, so they resolve even for a null or offline player.
        switch (key) {
            case "tps":
                return fmt(s.tps);
            case "tps_color":
                // The colour code comes before the number, so 18.5 renders as yellow "18.5".
                return bridge.tpsColor(s.tps) + fmt(s.tps);
            case "tick":
            case "mspt":
                return fmt(s.tick);
            case "tick_p95":
                return fmt(s.tickP95);
            case "status":
                return s.status;
            case "memory_used":
                return String.valueOf(s.memUsed);
            case "memory_max":
                return String.valueOf(s.memMax);
            case "memory_percent":
                return fmt(s.memPercent);
            case "chunks":
                return String.valueOf(s.chunks);
            case "chunks_queue":
                return String.valueOf(s.queue);
            case "chunks_loading":
                return String.valueOf(s.loading);
            case "loads_per_minute":
                return String.valueOf(s.loadsPerMin);
            case "unloads_per_minute":
                return String.valueOf(s.unloadsPerMin);
            case "culled":
                return String.valueOf(s.culled);
            case "frozen":
                return String.valueOf(s.frozen);
            case "radius":
                return String.valueOf(s.radius);
            case "maintenance":
                return bool(s.maintenance);
            case "afk_count":
                return String.valueOf(s.afkCount);
            case "worst_region":
                return fmt(s.worstRegion);
            case "pregen_active":
                return bool(s.pregenActive);
            case "pregen_percent":
                return String.valueOf(s.pregenPercent);
            case "platform":
                return s.platform;
            default:
                break;
        }

        if (key.startsWith("world_chunks_")) {
            // For example, "world_chunks_world_nether" looks up "world_nether"; an unknown world
            // gives "0" rather than null.
            Integer count = s.worldChunks.get(key.substring("world_chunks_".length()));
            return count == null ? "0" : String.valueOf(count);
        }

        // Without an online player every remaining key yields "", including unknown ones; null for
        // an unknown key comes only from playerValue.
        Player player = offline != null ? offline.getPlayer() : null;
        return player == null ? "" : playerValue(player, key);
    }

    private String playerValue(Player player, String key) {
        // Keys in this first switch need no location.
        AfkManager afk = plugin.getAfkManager();
        switch (key) {
            case "afk":
                return bool(afk != null && afk.isAfk(player));
            case "idle_seconds":
                // Integer division truncates, so 2999 ms reports 1 second.
                return String.valueOf(afk != null ? afk.getIdleMillis(player.getUniqueId()) / 1000 : 0);
            case "player_radius":
                return String.valueOf(plugin.getPlayerRadius(player));
            case "bedrock":
                return bool(plugin.isBedrockPlayer(player));
        }

        Location loc = player.getLocation();
        // A location without a world yields "" for every remaining key, unknown ones included.
        if (loc.getWorld() == null) return "";
        String world = loc.getWorld().getName();
        // The arithmetic shift floors toward negative infinity: block -1 lands in chunk -1, and
        // block -17 lands in chunk -2.
        int cx = loc.getBlockX() >> 4;
        int cz = loc.getBlockZ() >> 4;

        switch (key) {
            case "chunk_x":
                return String.valueOf(cx);
            case "chunk_z":
                return String.valueOf(cz);
            case "chunk_heat":
                return fmt(plugin.getSmartUnloader().getChunkHeat(world, cx, cz));
            case "chunk_frozen":
                return bool(plugin.getChunkFreezer() != null && plugin.getChunkFreezer().isFrozen(world, cx, cz));
            case "chunk_cost":
            case "chunk_entities":
            case "chunk_tiles": {
                ChunkCostTracker tracker = plugin.getCostTracker();
                // With no tracker or no recorded cost, all three keys report "0".
                ChunkCostTracker.ChunkCost cost = tracker != null ? tracker.getCost(world, cx, cz) : null;
                if (cost == null) return "0";
                // chunk_cost is formatted as a decimal; the other two keys print integer counts.
                return key.equals("chunk_cost") ? fmt(cost.costScore)
                        : String.valueOf(key.equals("chunk_entities") ? cost.entityCount : cost.tileEntityCount);
            }
            default:
                return null; // unknown placeholder; PAPI leaves it untouched
        }
    }

    private static String fmt(double value) {
        return FORMAT.get().format(value);
    }

    private String bool(boolean value) {
        // Booleans render as "yes" or "no", never as true or false.
        return value ? "yes" : "no";
    }
}
