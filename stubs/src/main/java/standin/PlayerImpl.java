// Stand-in server for the Bukkit/Paper API, written for this project.
package standin;

import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.*;
import org.bukkit.entity.*;
import org.bukkit.event.inventory.*;
import org.bukkit.inventory.*;

/** A player connected through the console ("join NAME"). Messages are printed as "[to NAME] text". */
public class PlayerImpl extends EntityImpl.Living implements Player, InventoryHolder {
    private final String name;
    private final InventoryImpl.PlayerInv inventory = new InventoryImpl.PlayerInv(this);
    private final InventoryImpl crafting = new InventoryImpl(this, 5, "Crafting");
    private final Map<String, Integer> particles = new ConcurrentHashMap<>();
    private volatile InventoryImpl.View openView;
    private volatile ItemStack cursor;
    /**
     * Ping starts at a fixed 20 and changes only through setPing. A Bukkit server instead reports
     * the measured latency of the player's connection.
     */
    private volatile int ping = 20;
    private volatile int viewDistance;

    PlayerImpl(StandInServer server, String name, UUID uuid, Location location) {
        super(server, EntityType.PLAYER, location, false, uuid);
        this.name = name;
        this.viewDistance = location.getWorld().getViewDistance();
    }

    @Override public String getName() { return name; }
    public String getDisplayName() { return name; }
    @Override public boolean isOnline() { return server.players().contains(this); }
    @Override public Player getPlayer() { return isOnline() ? this : null; }
    public boolean isOp() { return server.isOp(name); }
    @Override public boolean hasPermission(String node) { return server.hasPermission(this, node); }

    @Override
    public void sendMessage(String message) {
        if (message != null) for (String line : message.split("\n")) server.print("[to " + name + "] " + line);
    }

    @Override public int getPing() { return ping; }
    void setPing(int ping) { this.ping = ping; }
    @Override public int getViewDistance() { return viewDistance; }

    @Override
    public void setViewDistance(int viewDistance) {
        if (viewDistance < 2 || viewDistance > 32) throw new IllegalArgumentException("View distance " + viewDistance + " is out of range of [2, 32]");
        this.viewDistance = viewDistance;
    }

    /**
     * The body is empty, so no sound goes anywhere. A Bukkit server would send the sound to the
     * player's client.
     */
    @Override public void playSound(Location location, Sound sound, float volume, float pitch) {}

    /** Counted per particle kind and dust colour; see {@link #takeParticleCounts()}. */
    @Override
    public <T> void spawnParticle(Particle particle, Location l, int count, double ox, double oy, double oz, double extra, T data) {
        Class<?> type = particle.getDataType();
        if (type == Void.class ? data != null : !type.isInstance(data))
            throw new IllegalArgumentException("data should be " + type + " got " + (data == null ? null : data.getClass()));
        String key = particle.name();
        if (data instanceof Particle.DustOptions d)
            key += " " + d.getColor().getRed() + "," + d.getColor().getGreen() + "," + d.getColor().getBlue();
        particles.merge(key, Math.max(1, count), Integer::sum);
    }

    /** The particle counts since the last call, sorted by key; resets them. */
    Map<String, Integer> takeParticleCounts() {
        Map<String, Integer> out = new TreeMap<>();
        for (String k : particles.keySet()) {
            Integer n = particles.remove(k);
            if (n != null) out.merge(k, n, Integer::sum);
        }
        return out;
    }

    @Override
    public Spigot spigot() {
        return new Spigot() {
            @Override
            public void sendMessage(ChatMessageType position, BaseComponent... components) {
                String text = BaseComponent.toLegacyText(components);
                if (position == ChatMessageType.ACTION_BAR) server.print("[actionbar " + name + "] " + text);
                else PlayerImpl.this.sendMessage(text);
            }
        };
    }

    // ---- movement ----

    /** Moves without events, loading the chunk the player then stands in. */
    void relocate(Location to) {
        to.getWorld().getChunkAt(to.getBlockX() >> 4, to.getBlockZ() >> 4);
        moveTo(to);
    }

    // ---- inventories ----

    public PlayerInventory getInventory() { return inventory; }

    /** The open view, or the player's own (crafting) view when nothing is open. */
    @Override
    public InventoryView getOpenInventory() {
        InventoryImpl.View v = openView;
        return v != null ? v : new InventoryImpl.View(crafting, inventory, this, "Crafting");
    }

    InventoryImpl.View openView() { return openView; }

    @Override
    public InventoryView openInventory(Inventory inv) {
        // No InventoryOpenEvent is called here, so a listener cannot cancel or see the opening. On
        // a Bukkit server, openInventory fires that event first.
        if (openView != null) closeInventory();
        InventoryImpl impl = (InventoryImpl) inv;
        InventoryImpl.View view = new InventoryImpl.View(inv, inventory, this, impl.title);
        openView = view;
        return view;
    }

    @Override
    public void closeInventory() {
        InventoryImpl.View view = openView;
        if (view == null) return;
        server.getPluginManager().callEvent(new InventoryCloseEvent(view));
        if (openView == view) openView = null;
    }

    /** Clicks a raw slot of the open view; unless a handler cancels, the item goes to the cursor. */
    String click(int rawSlot, ClickType type) {
        InventoryImpl.View view = openView;
        if (view == null) return name + " has no inventory open";
        if (rawSlot < 0 || rawSlot >= view.countSlots()) return "slot " + rawSlot + " is outside the view (0-" + (view.countSlots() - 1) + ")";
        InventoryClickEvent event = new InventoryClickEvent(view, rawSlot, type);
        server.getPluginManager().callEvent(event);
        String head = "click " + name + " slot " + rawSlot + " " + type + ": ";
        if (event.isCancelled()) return head + "cancelled";
        Inventory inv = view.getInventory(rawSlot);
        int slot = view.convertSlot(rawSlot);
        ItemStack taken = inv.getItem(slot);
        inv.setItem(slot, cursor);
        cursor = taken;
        return head + (taken == null ? "empty slot" : "took " + taken.getType() + " x" + taken.getAmount() + " to the cursor");
    }

    @Override
    public String toString() { return "StandInPlayer{name=" + name + "}"; }
}
