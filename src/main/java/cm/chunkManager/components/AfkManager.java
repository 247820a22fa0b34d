/*
 * Records a last-activity time for each player from move, interact, chat and command events. A
 * repeating global timer scans online players and flags anyone idle past the threshold as AFK,
 * then lowers that player's view distance. Any later activity through touch clears the flag and
 * puts back the saved distance. The three concurrent maps are shared between event threads,
 * including the async chat thread, and the timer. configure sets enabled and must run before scans
 * do anything. View-distance calls go through reflection and always run on the player's own entity
 * scheduler.
 */
package cm.chunkManager.components;

import cm.chunkManager.utils.Scheduler;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Tracks idle players:
 *   - marks a player AFK after idle-seconds without movement/activity
 *   - temporarily lowers THAT player's view distance while AFK
 *
 * On return, view distance is restored via the owning entity's scheduler.
 */
public class AfkManager implements Listener {
    private final JavaPlugin plugin;
    /**
     * Epoch millis of each player's last counted activity, seeded on join or on the first scan
     * that sees the player; pruned by scan for offline players and by onPlayerQuit.
     */
    private final Map<UUID, Long> lastActivity = new ConcurrentHashMap<>();
    private final Set<UUID> afk = ConcurrentHashMap.newKeySet();
    /**
     * Holds a player's original view distance only when reduceView actually lowered it;
     * restoreView removes the entry.
     */
    private final Map<UUID, Integer> savedView = new ConcurrentHashMap<>();

    /**
     * Volatile because configure writes these while the timer and the async chat handler read
     * them.
     */
    private volatile boolean enabled;
    private volatile long idleMs;
    private volatile int radius;
    private volatile int viewDistance;
    private Scheduler.Handle timer;

    // view-distance getter/setter resolved once (absent on old servers)
    private static Method getView;
    /**
     * Static, so the lookup done by the first constructed instance is reused by every later one;
     * both stay null when the server has no per-player view distance.
     */
    private static Method setView;
    private static boolean viewChecked;

    public AfkManager(JavaPlugin plugin) {
        this.plugin = plugin;
        checkViewApi();
    }

    private void checkViewApi() {
        if (viewChecked) return;
        viewChecked = true;
        try {
            getView = Player.class.getMethod("getViewDistance");
            setView = Player.class.getMethod("setViewDistance", int.class);
        } catch (NoSuchMethodException e) {
            getView = null;
            setView = null;
        }
    }

    /**
     * Clamps input: idleSeconds 10 becomes 30000 ms, radius 20 becomes 16, and viewDistance -1
     * becomes 0, which makes reduceView do nothing.
     */
    public void configure(boolean enabled, int idleSeconds, int radius, int viewDistance) {
        // Activity was not recorded while disabled, so enabling again starts every idle time anew.
        if (enabled && !this.enabled) lastActivity.replaceAll((id, t) -> System.currentTimeMillis());
        this.enabled = enabled;
        this.idleMs = Math.max(30, idleSeconds) * 1000L;
        this.radius = Math.max(0, Math.min(16, radius));
        this.viewDistance = Math.max(0, Math.min(32, viewDistance));
        // Disabling restores every reduced view at once instead of waiting for each player to act.
        if (!enabled) clearAll();
    }

    /** Start the periodic idle scanner. */
    public void start() {
        // Cancels any earlier timer first, so calling start twice never leaves two scanners
        // running.
        stop();
        // With a 100-tick period, a player is flagged somewhere between idleMs and idleMs plus one
        // period after their last activity.
        timer = Scheduler.runGlobalTimer(plugin, this::scan, 100L, 100L); // ~5s
    }

    public void stop() {
        if (timer != null) { timer.cancel(); timer = null; }
    }

    // ---- public query API ----

    /** True when per-player view distance can be lowered on this server. */
    public boolean canChangeView() { return setView != null && getView != null; }

    public boolean isEnabled() { return enabled; }
    /**
     * Returns false while disabled, even if the set still holds entries.
     */
    public boolean isAfk(Player p) { return enabled && afk.contains(p.getUniqueId()); }
    public boolean isAfk(UUID uuid) { return enabled && afk.contains(uuid); }

    /** Configured AFK radius in chunks. */
    public int getAfkRadius() { return radius; }

    /** Number of players currently flagged AFK. */
    public int getAfkCount() { return afk.size(); }

    /** Milliseconds since this player's last recorded activity, or 0 if untracked. */
    public long getIdleMillis(UUID uuid) {
        Long t = lastActivity.get(uuid);
        return t == null ? 0L : System.currentTimeMillis() - t;
    }

    /** Record player activity; throttled so per-tick move updates do not hammer the map. */
    public void touch(Player player) {
        UUID id = player.getUniqueId();
        long now = System.currentTimeMillis();
        Long prev = lastActivity.get(id);
        if (prev == null || now - prev > 1000) lastActivity.put(id, now);
        if (afk.remove(id)) {
            restoreView(player);
        }
    }

    /**
     * Seeds a timestamp for a player the first time it sees them instead of flagging them. Players
     * with the bypass permission are never flagged. Only lastActivity is pruned here; afk and
     * savedView are dropped by onPlayerQuit.
     */
    private void scan() {
        if (!enabled) return;
        long now = System.currentTimeMillis();
        for (Player p : Bukkit.getOnlinePlayers()) {
            UUID id = p.getUniqueId();
            Long last = lastActivity.get(id);
            if (last == null) {
                lastActivity.put(id, now);
                continue;
            }
            if (now - last >= idleMs && !afk.contains(id) && !p.hasPermission("chunkmanager.bypass")) {
                afk.add(id);
                reduceView(p);
            }
        }
        // drop entries for players who are no longer online
        lastActivity.keySet().removeIf(id -> Bukkit.getPlayer(id) == null);
    }

    private void reduceView(Player player) {
        // The player is still added to afk when the distance is 0 or the API is missing; only the
        // view change is skipped.
        if (viewDistance <= 0 || !canChangeView()) return;
        Scheduler.runEntity(plugin, player, () -> {
            try {
                int current = (int) getView.invoke(player);
                // Only ever lowers the distance: at 12 with a target of 4 it saves 12 and sets 4;
                // at 3 nothing is saved, so restoreView later does nothing. A player who acted
                // again before this ran is no longer AFK and keeps their distance.
                if (current > viewDistance && afk.contains(player.getUniqueId())) {
                    savedView.put(player.getUniqueId(), current);
                    setView.invoke(player, viewDistance);
                }
            } catch (Exception ignored) { /* server lacks per-player view distance */ }
        });
    }

    private void restoreView(Player player) {
        // Removing the entry before scheduling means that two quick touch calls restore the view
        // only once.
        Integer saved = savedView.remove(player.getUniqueId());
        if (saved == null || !canChangeView()) return;
        Scheduler.runEntity(plugin, player, () -> {
            try {
                setView.invoke(player, saved.intValue());
            } catch (Exception ignored) { /* server lacks per-player view distance */ }
        });
    }

    /**
     * Restores the views of online AFK players before both collections are wiped.
     */
    private void clearAll() {
        for (UUID id : afk) {
            Player p = Bukkit.getPlayer(id);
            if (p != null) restoreView(p);
        }
        afk.clear();
        savedView.clear();
    }

    /** Drop a quitting player's tracking state and clear AFK. */
    public void onPlayerQuit(UUID uuid) {
        lastActivity.remove(uuid);
        afk.remove(uuid);
        savedView.remove(uuid);
    }

    public void shutdown() {
        stop();
        clearAll();
        lastActivity.clear();
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        // MONITOR priority with ignoreCancelled means only moves that were not cancelled count as
        // activity.
        if (!enabled || event.getTo() == null) return;
        // only count horizontal position or rotation changes, not pure vertical movement
        if (event.getFrom().getX() == event.getTo().getX()
                && event.getFrom().getZ() == event.getTo().getZ()
                && event.getFrom().getYaw() == event.getTo().getYaw()
                && event.getFrom().getPitch() == event.getTo().getPitch()) return;
        touch(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        // Runs even while disabled, so a timestamp exists as soon as scanning begins.
        lastActivity.put(event.getPlayer().getUniqueId(), System.currentTimeMillis());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onInteract(PlayerInteractEvent event) {
        if (enabled) touch(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onChat(AsyncPlayerChatEvent event) {
        // The chat event can fire off the main thread. touch copes because the maps are concurrent
        // and the view change is sent to the entity scheduler.
        if (enabled) touch(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        if (enabled) touch(event.getPlayer());
    }
}
