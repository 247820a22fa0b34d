// Stand-in server for the Bukkit/Paper API, written for this project.
package standin;

import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;
import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import org.bukkit.*;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.*;

/** An entity living in a chunk of a stand-in world. Subclasses give the Bukkit kinds. */
public class EntityImpl implements org.bukkit.entity.Entity {
    private static final AtomicInteger IDS = new AtomicInteger();

    final StandInServer server;
    private final EntityType type;
    private final int id = IDS.incrementAndGet();
    private final UUID uuid;
    volatile Location location;
    private volatile boolean dead;
    private volatile String customName;

    EntityImpl(StandInServer server, EntityType type, Location location, UUID uuid) {
        this.server = server;
        this.type = type;
        this.location = location.clone();
        this.uuid = uuid == null ? UUID.randomUUID() : uuid;
    }

    /** Creates the right kind of entity for a type (not yet placed in the world). */
    static EntityImpl create(StandInServer server, EntityType type, Location l) {
        // Types not listed here become a plain EntityImpl, so a spawned horse or slime is not a
        // LivingEntity in this stub, unlike on a Bukkit server, where both are.
        return switch (type) {
            case ZOMBIE, SKELETON, CREEPER, SPIDER -> new Monster(server, type, l);
            case COW, PIG, SHEEP, CHICKEN -> new Animal(server, type, l);
            case WOLF, CAT -> new TameableAnimal(server, type, l);
            case BAT -> new Ambient(server, type, l);
            case VILLAGER, WANDERING_TRADER -> new Villager(server, type, l);
            case ARMOR_STAND -> new ArmorStand(server, type, l);
            case IRON_GOLEM -> new Living(server, type, l, false);
            case ITEM -> new Item(server, l, new ItemStack(Material.STONE));
            case PLAYER -> throw new IllegalArgumentException("Players join, they are not spawned");
            default -> new EntityImpl(server, type, l, null);
        };
    }

    @Override public EntityType getType() { return type; }
    @Override public UUID getUniqueId() { return uuid; }
    @Override public Location getLocation() { return location.clone(); }
    @Override public World getWorld() { return location.getWorld(); }
    @Override public boolean isDead() { return dead; }
    @Override public String getCustomName() { return customName; }
    public void setCustomName(String name) { customName = name; }
    /** As on a server, every entity is saved with its chunk unless a plugin says otherwise. */
    @Override public boolean isPersistent() { return true; }
    @Override public EntityScheduler getScheduler() { return server.scheduler.entityScheduler(this); }

    @Override
    public String getName() {
        if (customName != null) return customName;
        StringBuilder sb = new StringBuilder();
        for (String w : type.name().toLowerCase(Locale.ROOT).split("_"))
            sb.append(sb.length() == 0 ? "" : " ").append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        return sb.toString();
    }

    @Override
    public void remove() {
        if (dead) return;
        dead = true;
        ((WorldImpl) getWorld()).removeEntity(this);
    }

    /** Moves between chunk lists (and worlds). */
    void moveTo(Location to) {
        WorldImpl from = (WorldImpl) getWorld();
        from.removeEntity(this);
        location = to.clone();
        if (!dead) ((WorldImpl) to.getWorld()).addEntity(this);
    }

    @Override
    public String toString() { return "StandIn" + type + "{id=" + id + ",at=" + location + "}"; }

    /** A mob or armour stand. */
    public static class Living extends EntityImpl implements org.bukkit.entity.LivingEntity {
        private final Equipment equipment = new Equipment();
        private volatile boolean leashed;
        private final boolean removeWhenFarAway;

        Living(StandInServer server, EntityType type, Location l, boolean removeWhenFarAway) {
            this(server, type, l, removeWhenFarAway, null);
        }

        Living(StandInServer server, EntityType type, Location l, boolean removeWhenFarAway, UUID uuid) {
            super(server, type, l, uuid);
            this.removeWhenFarAway = removeWhenFarAway;
        }

        @Override public boolean isLeashed() { return leashed; }
        public void setLeashed(boolean leashed) { this.leashed = leashed; }
        /**
         * This value is fixed when the entity is created: true for monsters, farm animals, wolves,
         * cats and bats, and false for villagers, armour stands and iron golems. No setter is
         * shown here, while Bukkit's LivingEntity lets a plugin change it with
         * setRemoveWhenFarAway.
         */
        @Override public boolean getRemoveWhenFarAway() { return removeWhenFarAway; }
            @Override public EntityEquipment getEquipment() { return equipment; }
    }

    public static class Monster extends Living implements org.bukkit.entity.Monster {
        Monster(StandInServer s, EntityType t, Location l) { super(s, t, l, true); }
    }

    public static class Animal extends Living implements org.bukkit.entity.Animals {
        Animal(StandInServer s, EntityType t, Location l) { super(s, t, l, true); }
    }

    public static class TameableAnimal extends Animal implements org.bukkit.entity.Tameable {
        private volatile boolean tamed;

        TameableAnimal(StandInServer s, EntityType t, Location l) { super(s, t, l); }

        @Override public boolean isTamed() { return tamed; }
        @Override public void setTamed(boolean tamed) { this.tamed = tamed; }
    }

    public static class Ambient extends Living implements org.bukkit.entity.Ambient {
        Ambient(StandInServer s, EntityType t, Location l) { super(s, t, l, true); }
    }

    public static class Villager extends Living implements org.bukkit.entity.AbstractVillager {
        Villager(StandInServer s, EntityType t, Location l) { super(s, t, l, false); }
    }

    public static class ArmorStand extends Living implements org.bukkit.entity.ArmorStand {
        ArmorStand(StandInServer s, EntityType t, Location l) { super(s, t, l, false); }
    }

    /** A dropped item. */
    public static class Item extends EntityImpl implements org.bukkit.entity.Item {
        private volatile ItemStack stack;

        Item(StandInServer s, Location l, ItemStack stack) {
            super(s, EntityType.ITEM, l, null);
            this.stack = stack;
        }

        @Override public ItemStack getItemStack() { return stack.clone(); }
        public void setItemStack(ItemStack stack) { this.stack = stack.clone(); }
    }

    /** Hands and armour; empty slots hold AIR. */
    public static class Equipment implements EntityEquipment {
        private final ItemStack[] slots = new ItemStack[6]; // main, off, helmet, chest, legs, boots

        private ItemStack get(int i) { return slots[i] == null ? new ItemStack(Material.AIR) : slots[i].clone(); }
        private void set(int i, ItemStack item) { slots[i] = item == null ? null : item.clone(); }

        @Override public ItemStack getItemInMainHand() { return get(0); }
        @Override public ItemStack getItemInOffHand() { return get(1); }
        @Override public void setChestplate(ItemStack item) { set(3, item); }
        @Override public ItemStack[] getArmorContents() { return new ItemStack[] {get(5), get(4), get(3), get(2)}; }
    }
}
