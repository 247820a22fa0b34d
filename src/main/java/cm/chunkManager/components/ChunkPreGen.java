/*
 * Runs one square-spiral pre-generation job at a time around a centre chunk, dispatching async
 * chunk loads from a timer that fires every tick. start or resume sets up the run state and starts
 * the timer; tick walks the spiral by index, skips chunks already loaded or generated, holds back
 * while ticks are slow or too many loads are outstanding, and hands each loaded chunk back to its
 * own thread to be unloaded. Progress is written to pregen.yml every 30 seconds and on shutdown so
 * resume can continue from the saved index, while stop and completion delete that file.
 */
package cm.chunkManager.components;

import cm.chunkManager.ChunkManager;
import cm.chunkManager.utils.ChunkUtils;
import cm.chunkManager.utils.Scheduler;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class ChunkPreGen {

    private final ChunkManager plugin;
    /**
     * Guards against a second run: start and resume refuse while it is true, and saveProgress
     * writes nothing once it is false.
     */
    private boolean active;
    private World world;
    /**
     * generated counts positions whose load was dispatched and skipped counts positions passed
     * over, so together they equal index.
     */
    private int generated;
    private int total;
    private int skipped;

    private int chunksPerTick;
    private double tpsThreshold;
    private boolean showActionbar;

    private UUID playerUUID;
    private Scheduler.Handle taskHandle;

    /**
     * Reused output buffer for spiralAt: slot 0 receives the chunk x and slot 1 the chunk z.
     */
    private final int[] cursor = new int[2];
    /**
     * Next spiral position to examine, from 0 (the centre) up to total.
     */
    private int index;
    private int centerX;
    private int centerZ;
    private int radius;

    private final File progressFile;

    // unload each chunk again once it has been generated
    private boolean unloadAfterGen;
    private boolean skipGenerated;
    private long lastActionbar;
    /**
     * Both start at 0, so the first tick after construction shows the action bar and saves
     * progress at once.
     */
    private long lastSave;

    // async chunk loads in flight
    private final AtomicInteger inFlight = new AtomicInteger();

    public ChunkPreGen(ChunkManager plugin) {
        this.plugin = plugin;
        this.active = false;
        this.progressFile = new File(plugin.getDataFolder(), "pregen.yml");
        // Reads settings now; start and resume read them again, so config changes take effect on
        // the next run.
        loadConfig();
    }

    public void loadConfig() {
        ConfigurationManager cfg = plugin.getConfigManager();
        this.chunksPerTick = cfg.getPreGenChunksPerTick();
        this.tpsThreshold = cfg.getPreGenTpsThreshold();
        this.showActionbar = cfg.isPreGenActionbar();
        this.unloadAfterGen = plugin.getConfig().getBoolean("pre-generation.unload-after-generate", true);
        this.skipGenerated = plugin.getConfig().getBoolean("pre-generation.skip-generated", true);
    }

    public boolean start(Player player, World world, int centerX, int centerZ, int radius) {
        if (this.active) {
            return false;
        }

        // Radius is in chunks; the cap of 500 limits a run to 1001 * 1001 = 1,002,001 positions.
        if (radius < 1 || radius > 500) {
            return false;
        }

        this.world = world;
        this.playerUUID = player.getUniqueId();
        this.generated = 0;
        this.skipped = 0;
        this.index = 0;
        this.centerX = centerX;
        this.centerZ = centerZ;
        this.radius = radius;
        // Radius 2 gives a 5 by 5 square, so total is 25.
        this.total = spiralSize(radius);
        this.active = true;
        this.inFlight.set(0);
        loadConfig();

        // With delay 1 and period 1, tick runs every server tick until the handle is cancelled.
        this.taskHandle = Scheduler.runGlobalTimer(plugin, this::tick, 1L, 1L);

        Map<String, String> ph = new HashMap<>();
        ph.put("world", world.getName());
        ph.put("total", String.valueOf(total));
        player.sendMessage(plugin.getLanguageManager().chat("pregen-started", ph));
        return true;
    }

    public void stop() {
        if (!this.active) {
            return;
        }

        this.active = false;
        clearSaved(); // a manual stop means don't offer to resume

        if (this.taskHandle != null && !this.taskHandle.isCancelled()) {
            this.taskHandle.cancel();
            this.taskHandle = null;
        }

        Player player = Bukkit.getPlayer(this.playerUUID);
        if (player != null && player.isOnline()) {
            Map<String, String> ph = new HashMap<>();
            ph.put("generated", String.valueOf(generated));
            ph.put("total", String.valueOf(total));
            player.sendMessage(plugin.getLanguageManager().chat("pregen-stopped", ph));
        }
    }

    // save where we are so it can be resumed later
    public void shutdown() {
        // Progress is saved before active is cleared, because saveProgress returns without writing
        // once the job is inactive.
        if (this.active) {
            saveProgress();
        }
        if (this.taskHandle != null && !this.taskHandle.isCancelled()) {
            this.taskHandle.cancel();
            this.taskHandle = null;
        }
        this.active = false;
    }

    public boolean hasSavedProgress() {
        return this.progressFile.exists();
    }

    public Map<String, String> getSavedSummary() {
        YamlConfiguration data = YamlConfiguration.loadConfiguration(this.progressFile);
        Map<String, String> m = new HashMap<>();
        m.put("world", data.getString("world", "?"));
        // Shows positions handled so far, generated plus skipped, to match the percent that
        // getProgress reports.
        m.put("generated", String.valueOf(data.getInt("generated") + data.getInt("skipped")));
        m.put("total", String.valueOf(data.getInt("total")));
        return m;
    }

    public boolean resume(CommandSender sender) {
        if (this.active) {
            sender.sendMessage(plugin.getLanguageManager().chat("pregen-already-running"));
            return false;
        }

        if (!this.progressFile.exists()) {
            sender.sendMessage(plugin.getLanguageManager().chat("pregen-no-saved"));
            return false;
        }

        YamlConfiguration data = YamlConfiguration.loadConfiguration(this.progressFile);
        // If the saved world is not loaded, the file is deleted and nothing is resumed.
        World w = Bukkit.getWorld(data.getString("world", ""));
        if (w == null) {
            clearSaved();
            sender.sendMessage(plugin.getLanguageManager().chat("pregen-no-saved"));
            return false;
        }

        this.world = w;
        this.centerX = data.getInt("centerX");
        this.centerZ = data.getInt("centerZ");
        this.radius = data.getInt("radius");
        this.generated = data.getInt("generated");
        this.skipped = data.getInt("skipped");
        this.index = data.getInt("index");
        String uuid = data.getString("player");
        this.playerUUID = uuid != null ? UUID.fromString(uuid) : null;
        // total is recomputed from radius rather than read back, so it matches the spiral that
        // spiralAt walks.
        this.total = spiralSize(this.radius);

        if (this.index >= this.total) { // already finished
            clearSaved();
            sender.sendMessage(plugin.getLanguageManager().chat("pregen-no-saved"));
            return false;
        }

        this.active = true;
        // Loads dispatched before a shutdown are not carried across it, so the counter restarts at
        // zero.
        this.inFlight.set(0);
        loadConfig();
        this.taskHandle = Scheduler.runGlobalTimer(plugin, this::tick, 1L, 1L);
        sender.sendMessage(plugin.getLanguageManager().chat("pregen-resumed", getProgress()));
        return true;
    }

    public void saveProgress() {
        if (!this.active || this.world == null) {
            return;
        }

        YamlConfiguration data = new YamlConfiguration();
        data.set("world", this.world.getName());
        data.set("centerX", this.centerX);
        data.set("centerZ", this.centerZ);
        data.set("radius", this.radius);
        // index is already past every position dispatched so far, so a resume continues at the
        // first position not yet examined.
        data.set("index", this.index);
        data.set("generated", this.generated);
        data.set("skipped", this.skipped);
        data.set("total", this.total);
        if (this.playerUUID != null) {
            data.set("player", this.playerUUID.toString());
        }

        try {
            data.save(this.progressFile);
        } catch (IOException e) {
            // A failed save only logs a warning; the run goes on, and the next periodic save tries
            // again 30 seconds later.
            plugin.getLogger().warning("Failed to save pregen progress: " + e.getMessage());
        }
    }

    private void clearSaved() {
        if (this.progressFile.exists()) {
            this.progressFile.delete();
        }
    }

    public boolean isActive() {
        return this.active;
    }

    public Map<String, String> getProgress() {
        Map<String, String> info = new HashMap<>();
        info.put("generated", String.valueOf(generated));
        info.put("total", String.valueOf(total));
        info.put("skipped", String.valueOf(skipped));
        info.put("world", world != null ? world.getName() : "none");

        // Widened to long before multiplying so a large total cannot overflow int: 125 handled of
        // 500 gives 12500 / 500 = 25; a total of 0 gives 0.
        int percent = total > 0 ? (int) (((long) generated + skipped) * 100 / total) : 0;
        info.put("percent", String.valueOf(percent));
        return info;
    }

    // examines at most chunksPerTick*3 spiral positions per tick, pauses while the server is slow,
    // and caps the number of outstanding async loads
    private void tick() {
        if (!this.active || this.world == null) {
            return;
        }

        double tickTime = plugin.getPerformanceMonitor().getAverageTickTime();
        // A TPS threshold of 18 gives 1000 / 18 ≈ 55.6 ms; an average above that skips this tick's
        // work entirely, including the action bar, the periodic save and the completion check.
        double maxTickTime = 1000.0 / this.tpsThreshold;
        if (tickTime > maxTickTime) {
            return; // server struggling — don't add more pregen load
        }

        final int maxInFlight = this.chunksPerTick * 4; // cap outstanding async loads
        final int budget = this.chunksPerTick * 3;      // total spiral positions examined per tick
        int loads = 0;

        // With chunksPerTick 10, at most 30 positions are examined and 10 loads dispatched, and
        // the loop also stops once 40 loads are outstanding or the spiral is used up.
        for (int processed = 0; processed < budget && loads < this.chunksPerTick
                && this.index < this.total && this.inFlight.get() < maxInFlight; processed++) {

            spiralAt(this.centerX, this.centerZ, this.index, this.cursor);
            final int cx = this.cursor[0];
            final int cz = this.cursor[1];
            // Advanced before the skip check, so a skipped position is never examined again.
            this.index++;

            // A loaded chunk already exists, so it counts as skipped; with skipGenerated on,
            // chunks already generated are skipped too. Skips use up budget but not loads.
            if (this.world.isChunkLoaded(cx, cz) || (this.skipGenerated && ChunkUtils.isGenerated(this.world, cx, cz))) {
                this.skipped++;
                continue;
            }

            // Captured so the callback unloads in the world this load was for, even if a later run
            // changes this.world.
            final World target = this.world;
            // Incremented before the load starts, so the count already includes this load when its
            // callback decrements it.
            this.inFlight.incrementAndGet();

            // generate asynchronously
            java.util.concurrent.CompletableFuture<Chunk> future =
                    ChunkUtils.getChunkAtAsync(target, cx, cz, this.plugin);
            // failsafe: if a load never completes (broken/corrupted chunk) release the slot
            // after 60s instead of leaking it and stalling pre-generation forever
            future.orTimeout(60, TimeUnit.SECONDS).whenComplete((chunk, ex) -> {
                // Runs on success, failure or timeout, so the slot is always returned; on failure
                // chunk is null and no unload is attempted.
                this.inFlight.decrementAndGet();
                if (chunk != null && this.unloadAfterGen) {
                    Scheduler.runAtChunk(this.plugin, target, cx, cz, () -> {
                        // The chunk may have unloaded meanwhile, and chunks that the preload guard
                        // protects are left loaded.
                        if (chunk.isLoaded() && !this.plugin.getPreloadGuard().isProtected(target, cx, cz)) {
                            chunk.unload(true); // safe on the chunk's own thread
                        }
                    });
                }
            });

            // Counted at dispatch rather than completion, so a load that later fails or times out
            // still counts as generated.
            this.generated++;
            loads++;
        }

        long now = System.currentTimeMillis();
        if (this.showActionbar && (now - this.lastActionbar) > 1000) {
            this.lastActionbar = now;
            sendActionbar();
        }

        // periodically save progress so a crash loses at most ~30s
        if ((now - this.lastSave) > 30_000) {
            this.lastSave = now;
            saveProgress();
        }

        // Completion waits for outstanding loads: once the spiral is used up, the loop does
        // nothing and tick keeps firing until inFlight drops to zero.
        if (this.index >= this.total && this.inFlight.get() <= 0) {
            complete();
        }
    }

    private void sendActionbar() {
        Player player = Bukkit.getPlayer(this.playerUUID);
        if (player != null && player.isOnline()) {
            String msg = plugin.getLanguageManager().getMessage("pregen-progress", getProgress());
            // Send errors are swallowed, so a failed action bar never breaks the tick.
            try {
                player.spigot().sendMessage(
                        ChatMessageType.ACTION_BAR,
                        TextComponent.fromLegacyText(msg));
            } catch (Exception ignored) {
            }
        }
    }

    private void complete() {
        this.active = false;
        clearSaved(); // finished — nothing left to resume

        if (this.taskHandle != null && !this.taskHandle.isCancelled()) {
            this.taskHandle.cancel();
            this.taskHandle = null;
        }

        Player player = Bukkit.getPlayer(this.playerUUID);
        if (player != null && player.isOnline()) {
            Map<String, String> ph = new HashMap<>();
            ph.put("generated", String.valueOf(generated));
            ph.put("world", world.getName());
            player.sendMessage(plugin.getLanguageManager().chat("pregen-complete", ph));
        }

        plugin.getLogger().info("Pre-generation complete for " + world.getName() + " - Generated: " + generated + ", Skipped: " + skipped);
    }

    // positions of a square spiral around the center, ring by ring outwards
    private static int spiralSize(int radius) {
        // Includes every ring out to radius, so radius 1 gives 3 * 3 = 9 positions.
        int side = radius * 2 + 1;
        return side * side;
    }

    /**
     * Maps a spiral index straight to chunk coordinates without walking the earlier positions.
     * Ring L holds indices (2L-1)² up to (2L+1)²-1, which is 8L positions in four legs of 2L
     * steps, starting at the corner (cx-L, cz-L).
     */
    private static void spiralAt(int cx, int cz, int index, int[] out) {
        if (index <= 0) {
            out[0] = cx;
            out[1] = cz;
            return;
        }
        // Finds the smallest ring that contains index: index 9 gives ceil((√10 - 1) / 2) =
        // ceil(1.08) = 2.
        int layer = (int) Math.ceil((Math.sqrt(index + 1.0) - 1.0) / 2.0);
        // Counts the positions in all inner rings; for layer 2 that is 3 * 3 = 9, so index 9 is
        // offset 0 on ring 2.
        int inner = (layer * 2 - 1) * (layer * 2 - 1);
        int offset = index - inner;
        int side = layer * 2;
        // Each leg covers 2L positions: on ring 1, index 8 has offset 7, which gives leg 3 and
        // step 1.
        int leg = Math.min(3, offset / side);
        int step = offset - leg * side;
        switch (leg) {
            // Leg 0 runs along the low-z edge toward +x, leg 1 along the high-x edge toward +z,
            // leg 2 along the high-z edge toward -x and leg 3 along the low-x edge toward -z;
            // index 8 ends at (cx-1, cz), next to where ring 1 began.
            case 0 -> { out[0] = cx - layer + step; out[1] = cz - layer; }
            case 1 -> { out[0] = cx + layer; out[1] = cz - layer + step; }
            case 2 -> { out[0] = cx + layer - step; out[1] = cz + layer; }
            default -> { out[0] = cx - layer; out[1] = cz + layer - step; }
        }
    }
}
