/*
 * Limits how many entities a chunk may hold by removing surplus dropped items, passive mobs and
 * hostile mobs, while skipping any entity that counts as protected. enforceLimit is the entry
 * point: it rate-limits each chunk through a timestamp map, then culls at once when the current
 * thread owns the chunk, or schedules the cull on the chunk's own thread otherwise. enforceAt
 * takes coordinates and hops onto the chunk's thread before calling enforceLimit. cullEntities
 * sorts entities into lists and trims each one to its limit, then trims the combined rest to the
 * total limit. It keeps running counters for getStats.
 */
package cm.chunkManager.components;

import cm.chunkManager.utils.Scheduler;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.Chunk;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.AbstractVillager;
import org.bukkit.entity.Ambient;
import org.bukkit.entity.Animals;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.entity.Tameable;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public class EntityLimiter {

    private final JavaPlugin plugin;
    private final int totalLimit;
    private final int hostileLimit;
    private final int passiveLimit;
    private final int itemLimit;

    /**
     * Maps a packed chunk key to the millisecond time of its last check; it is concurrent because
     * checks can run on several chunk threads.
     */
    private final Map<Long, Long> cooldownMap;
    private final Set<EntityType> protectedTypes = EnumSet.noneOf(EntityType.class);
    private final Set<Material> protectedItems = EnumSet.noneOf(Material.class);
    private long cooldownMs = 5000;
    private volatile boolean enabled = true;

    private final AtomicLong totalCulled = new AtomicLong(0);
    private final AtomicLong chunksChecked = new AtomicLong(0);

    public EntityLimiter(JavaPlugin plugin, int totalLimit, int hostileLimit, int passiveLimit, int itemLimit) {
        this.plugin = plugin;
        this.totalLimit = totalLimit;
        this.hostileLimit = hostileLimit;
        this.passiveLimit = passiveLimit;
        this.itemLimit = itemLimit;
        this.cooldownMap = new ConcurrentHashMap<>();
        this.enabled = true;
    }

    /**
     * Replaces both protected sets on every call instead of adding to them. Names that match no
     * entity type or material are logged and skipped, so one bad entry does not stop the rest. The
     * cooldown is floored at 500 ms, so a value of 100 becomes 500.
     */
    public void configure(long cooldownMs, List<String> protectedEntityTypes, List<String> protectedItemTypes) {
        this.cooldownMs = Math.max(500, cooldownMs);
        protectedTypes.clear();
        protectedItems.clear();
        for (String name : protectedEntityTypes) {
            try {
                protectedTypes.add(EntityType.valueOf(name.toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException ex) {
                plugin.getLogger().warning("Unknown entity type in entity-limiter.protected-types: " + name);
            }
        }
        for (String name : protectedItemTypes) {
            Material mat = Material.matchMaterial(name);
            if (mat != null) {
                protectedItems.add(mat);
            } else {
                plugin.getLogger().warning("Unknown material in entity-limiter.protected-items: " + name);
            }
        }
    }

    /**
     * Returns the number removed only when culling ran on this thread. When the work is scheduled,
     * or the chunk is still inside its cooldown, it returns 0.
     */
    public int enforceLimit(Chunk chunk) {
        if (!enabled) return 0;

        long key = chunkKey(chunk);
        long now = System.currentTimeMillis();

        Long last = cooldownMap.get(key);
        if (last != null && (now - last) < cooldownMs) return 0;
        // The stamp is written before culling and also on the scheduled path, so a second request
        // within the cooldown is dropped even if the first cull has not run yet.
        cooldownMap.put(key, now);
        // Prune expired cooldown entries once the map grows large
        if (cooldownMap.size() > 8192) {
            // Only entries older than the cooldown are dropped, so entries still cooling down
            // survive the prune.
            cooldownMap.values().removeIf(t -> now - t > cooldownMs);
        }
        chunksChecked.incrementAndGet();

        if (Scheduler.ownsChunk(chunk)) {
            return cullEntities(chunk);
        }
        Scheduler.runAtChunk(plugin, chunk.getWorld(), chunk.getX(), chunk.getZ(), () -> {
            try {
                // The chunk may have unloaded before the task ran, and any failure inside the task
                // is swallowed.
                if (chunk.isLoaded()) cullEntities(chunk);
            } catch (Exception ignored) {}
        });
        return 0;
    }

    public void enforceAt(World world, int cx, int cz) {
        // The loaded check is repeated inside the task because the chunk can unload between
        // scheduling and running; enforceLimit then applies the cooldown as usual.
        if (!enabled || !world.isChunkLoaded(cx, cz)) return;
        Scheduler.runAtChunk(plugin, world, cx, cz, () -> {
            if (world.isChunkLoaded(cx, cz)) enforceLimit(world.getChunkAt(cx, cz));
        });
    }

    /**
     * Returns the smallest of the four configured limits.
     */
    public int minLimit() {
        return Math.min(Math.min(totalLimit, itemLimit), Math.min(hostileLimit, passiveLimit));
    }

    private int cullEntities(Chunk chunk) {
        Entity[] entities;
        try {
            entities = chunk.getEntities();
        } catch (Exception ex) {
            return 0;
        }

        // Entities that are not protected but fall outside these three groups still count toward
        // total, yet only members of the lists can be removed.
        List<Item> items = new ArrayList<>();
        List<Entity> passives = new ArrayList<>();
        List<Entity> hostiles = new ArrayList<>();
        int total = 0;

        for (Entity entity : entities) {
            if (isProtected(entity)) continue;
            total++;
            if (entity instanceof Item item) items.add(item);
            else if (entity instanceof Monster) hostiles.add(entity);
            else if (entity instanceof Animals || entity instanceof Ambient) passives.add(entity);
        }

        int culled = 0;
        // A negative or zero surplus removes nothing. For example, 14 items against an item limit
        // of 10 removes 4.
        culled += cullList(items, items.size() - itemLimit);
        culled += cullList(passives, passives.size() - passiveLimit);
        culled += cullList(hostiles, hostiles.size() - hostileLimit);

        // Example: 14 items, 8 passives and 6 hostiles, with each per-group limit at 10 and a
        // total limit of 20. The item pass removes 4, leaving 24, so 4 more must go. The combined
        // list runs items, then passives, then hostiles, and cullList walks it from the end, so
        // the 4 removed are hostiles.
        int remaining = total - culled;
        if (remaining > totalLimit) {
            int excess = remaining - totalLimit;
            List<Entity> all = new ArrayList<>();
            // Entities removed in the first pass report isDead, so they are filtered out here and
            // not counted twice.
            all.addAll(items.stream().filter(e -> !e.isDead()).toList());
            all.addAll(passives.stream().filter(e -> !e.isDead()).toList());
            all.addAll(hostiles.stream().filter(e -> !e.isDead()).toList());
            culled += cullList(all, excess);
        }

        totalCulled.addAndGet(culled);
        return culled;
    }

    /**
     * Walks from the end of the list toward the start and stops once count entities are gone. It
     * rechecks death and protection for each one, so fewer than count may be removed.
     */
    private int cullList(List<? extends Entity> entities, int count) {
        if (count <= 0) return 0;
        int removed = 0;
        for (int i = entities.size() - 1; i >= 0 && removed < count; i--) {
            Entity entity = entities.get(i);
            if (entity.isDead() || isProtected(entity)) continue;
            entity.remove();
            removed++;
        }
        return removed;
    }

    /**
     * An entity is kept if it is a player, has a custom name, is tamed, is a villager or trader,
     * is leashed, or is a living entity not set to despawn when far away. It is also kept if its
     * type or item material is configured as protected, or if it is an armor stand holding
     * anything.
     */
    private boolean isProtected(Entity entity) {
        if (entity instanceof Player) return true;
        if (entity.getCustomName() != null) return true;
        if (entity instanceof Tameable tameable && tameable.isTamed()) return true;
        if (entity instanceof AbstractVillager) return true;

        if (entity instanceof LivingEntity living && (living.isLeashed() || !living.getRemoveWhenFarAway()))
            return true;

        // The persistence flag alone does not protect dropped items or mobs: both are saved with
        // their chunk by default, and a mob kept from despawning is caught by getRemoveWhenFarAway.
        if (entity.isPersistent() && !(entity instanceof Item) && !(entity instanceof LivingEntity)) return true;

        if (protectedTypes.contains(entity.getType())) return true;
        if (entity instanceof Item item && protectedItems.contains(item.getItemStack().getType())) return true;

        if (entity instanceof ArmorStand stand) {
            EntityEquipment eq = stand.getEquipment();
            if (eq != null) {
                for (ItemStack piece : eq.getArmorContents()) {
                    if (piece != null && !piece.getType().isAir()) return true;
                }
                if (eq.getItemInMainHand().getType() != Material.AIR) return true;
                if (eq.getItemInOffHand().getType() != Material.AIR) return true;
            }
        }
        return false;
    }

    // Packs world name hash and chunk coordinates into a single key
    private long chunkKey(Chunk chunk) {
        // Example: chunk x=3, z=5 gives (worldHash << 40) ^ (3 << 20) ^ 5.
        return ((long) chunk.getWorld().getName().hashCode() << 40)
                ^ ((long) chunk.getX() << 20)
                ^ chunk.getZ();
    }

    /**
     * Returns a fresh map on each call, so callers can change it without affecting the limiter.
     */
    public Map<String, Object> getStats() {
        Map<String, Object> stats = new HashMap<>();
        stats.put("totalCulled", totalCulled.get());
        stats.put("chunksChecked", chunksChecked.get());
        stats.put("enabled", enabled);
        stats.put("cooldownEntries", cooldownMap.size());
        return stats;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
