/*
 * Boots the chunk-management plugin, wires its components together and routes server events, admin
 * commands and API calls to them. onEnable runs component setup, listener and command
 * registration, task start-up and event-listener wiring in that order, because each later step
 * reads fields an earlier one sets. Components behind the advanced-features switch stay null when
 * it is off, and the code that touches them checks that flag or a null first. A player crossing
 * into a new chunk marks the newly in-range ring as kept loaded and requests async loads. Unloads
 * push kept-loaded chunks that still have a player nearby back onto the ChunkCache queue, and a
 * one-tick task drains that queue with throttling and backpressure. Three shared flags
 * (maintenanceMode, autoMaintenanceActive, manualOverride) are read and written by the maintenance
 * command, the monitor callback and the periodic check, and decide when the dynamic radius drops
 * to the maintenance radius and when it comes back.
 */
package cm.chunkManager;

import cm.chunkManager.api.ChunkManagerAPI;
import cm.chunkManager.components.AfkManager;
import cm.chunkManager.components.ChunkAnalyzer;
import cm.chunkManager.components.ChunkCache;
import cm.chunkManager.components.ChunkCostTracker;
import cm.chunkManager.components.ChunkFreezer;
import cm.chunkManager.components.ChunkPreGen;
import cm.chunkManager.components.ChunkPrefetcher;
import cm.chunkManager.components.ChunkProcessor;
import cm.chunkManager.components.ChunkTicketManager;
import cm.chunkManager.components.ChunkVisualizer;
import cm.chunkManager.components.ConfigurationManager;
import cm.chunkManager.components.EntityLimiter;
import cm.chunkManager.components.LanguageManager;
import cm.chunkManager.components.OptScheduler;
import cm.chunkManager.components.PerformanceMonitor;
import cm.chunkManager.components.PlayerAdaptiveLoader;
import cm.chunkManager.components.PortalPreloader;
import cm.chunkManager.components.PreloadGuard;
import cm.chunkManager.components.RegionOptimizer;
import cm.chunkManager.components.RegionTickMonitor;
import cm.chunkManager.components.SmartChunkUnloader;
import cm.chunkManager.components.TaskManager;
import cm.chunkManager.components.TeleportPreloader;
import cm.chunkManager.components.TpsThrottler;
import cm.chunkManager.components.WorldSettingsManager;
import cm.chunkManager.events.ChunkEventManager;
import cm.chunkManager.gui.GuiManager;
import cm.chunkManager.gui.GuiUtils;
import cm.chunkManager.gui.TopChunksMenu;
import cm.chunkManager.hooks.MapOverlayManager;
import cm.chunkManager.hooks.PapiBridge;
import cm.chunkManager.hooks.WgBridge;
import cm.chunkManager.metrics.MetricsCollector;
import org.bstats.bukkit.Metrics;
import cm.chunkManager.utils.ChunkUtils;
import cm.chunkManager.utils.MemoryManager;
import cm.chunkManager.utils.Scheduler;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.generator.WorldInfo;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Acts as the plugin entry point and as its own Bukkit listener, as the command executor and tab
 * completer for every name in COMMANDS that the plugin declares, and as the ChunkManagerAPI
 * implementation that other plugins query.
 */
public class ChunkManager extends JavaPlugin implements Listener, TabCompleter, 
ChunkManagerAPI {

    /**
     * Created first in initializeComponents; every repeating job started in startTasks goes
     * through it, and onDisable cancels them all through it before tearing anything else down.
     */
    private TaskManager taskManager;
    /**
     * Replaced by a new instance on /chunkreload, so code that needs the cache should read this
     * field or getChunkCache at use time instead of holding an old reference.
     */
    private ChunkCache chunkCache;
    /**
     * Created second because nearly every later constructor argument (cache size, limits, radii,
     * intervals) is read from it.
     */
    private ConfigurationManager configManager;
    private PerformanceMonitor performanceMonitor;
    private MemoryManager memoryManager;
    /**
     * Async load pipeline; processChunkQueue never hands it more keys than its available() slots,
     * and its max in-flight count is refreshed on reload.
     */
    private ChunkProcessor chunkProcessor;
    private SmartChunkUnloader smartUnloader;
    private PreloadGuard preloadGuard;
    private LanguageManager languageManager;
    /**
     * This field and the next four are assigned only when advanced features are enabled and remain
     * null otherwise.
     */
    private ChunkAnalyzer chunkAnalyzer;
    private RegionOptimizer regionOptimizer;
    private ChunkPrefetcher chunkPrefetcher;
    private ChunkEventManager eventManager;
    private MetricsCollector metricsCollector;
    private GuiManager guiManager;
    private WorldSettingsManager worldSettingsManager;
    private ChunkFreezer chunkFreezer;
    private ChunkVisualizer chunkVisualizer;
    private OptScheduler optScheduler;
    private ChunkPreGen chunkPreGen;
    private TpsThrottler tpsThrottler;
    private EntityLimiter entityLimiter;
    private AfkManager afkManager;
    private ChunkTicketManager ticketManager;
    /**
     * Null unless advanced features are on, because it needs the prefetcher; onPlayerTeleport and
     * onPlayerQuit null-check it.
     */
    private TeleportPreloader teleportPreloader;
    private PortalPreloader portalPreloader;
    private PlayerAdaptiveLoader adaptiveLoader;
    private ChunkCostTracker costTracker;
    private RegionTickMonitor regionTickMonitor;
    private MapOverlayManager mapOverlay;
    private PapiBridge papiBridge;

    /**
     * Formats with at most two fraction digits and drops trailing zeros, so 19.5 prints as "19.5"
     * and 3.14159 as "3.14"; every display method shares it.
     */
    private final DecimalFormat df = new DecimalFormat("#.##");
    /**
     * Per-player radius set through the API; concurrent so API callers and event handlers can both
     * touch it, and the entry is removed on quit.
     */
    private final Map<UUID, Integer> playerRadiusOverrides = new ConcurrentHashMap<>();

    /**
     * True while the maintenance radius is in force; it starts from config and is changed only
     * through setMaintenanceMode or restored by reloadConfigValues.
     */
    private boolean maintenanceMode;
    /**
     * True only when maintenance was entered automatically (or at startup with auto-maintenance
     * on); only maintenance of that kind is lifted automatically.
     */
    private boolean autoMaintenanceActive;
    /**
     * When true, the performance callback, the periodic check and automatic maintenance switching
     * all stand down; set at startup as the inverse of maintenance.auto-maintenance, flipped by
     * /maintenance auto, and set whenever maintenance is switched off by hand.
     */
    private boolean manualOverride;
    /**
     * Read once at startup; changing it needs a restart because the optional components are only
     * built in initializeComponents.
     */
    private boolean advancedFeaturesEnabled;

    @Override
    public void onEnable() {
        // Must run before the calls below, which use the task manager, config, language and other
        // components it creates.
        initializeComponents();
        getServer().getPluginManager().registerEvents(this, this);
        // Commands are routed here before the GUI manager exists, but startup finishes before any
        // command can arrive, so /cm finds guiManager set.
        registerCommands();
        startTasks();
        // Needs eventManager and metricsCollector, so it comes after component setup and does
        // nothing when advanced features are off.
        setupEventListeners();

        // Initialize GUI manager
        this.guiManager = new GuiManager(this);
        getServer().getPluginManager().registerEvents(guiManager, this);

        // bStats metrics
        new Metrics(this, 22717);

        // Runs last so the config and world blacklist are available; the game-rule change itself
        // is deferred to the global scheduler.
        applySpawnChunkRadius();

        getLogger().info("ChunkManager v" + getDescription().getVersion() + " enabled on " + Scheduler.platform() + " " + Bukkit.getBukkitVersion());
        getLogger().info("Loaded " + languageManager.getAvailableLanguages().size() + " languages");
        getLogger().info("Advanced features: " + (advancedFeaturesEnabled ? "ENABLED" : "DISABLED"));
        // ChunkPreGen keeps progress of a run that did not finish; the summary map supplies the
        // world, generated and total values for this hint.
        if (chunkPreGen != null && chunkPreGen.hasSavedProgress()) {
            Map<String, String> s = chunkPreGen.getSavedSummary();
            getLogger().info("Interrupted pre-generation found for world " + s.get("world")
                    + " (" + s.get("generated") + "/" + s.get("total") + "). Use /cmpregen resume to continue.");
        }
    }

    /**
     * Builds components in dependency order: task and configuration managers first, then language
     * and cache, then the core pipeline, then optional and hook components that receive values or
     * other components as constructor arguments.
     */
    private void initializeComponents() {
        this.taskManager = new TaskManager(this);
        this.configManager = new ConfigurationManager(this);
        this.languageManager = new LanguageManager(this);
        // GUI helpers read translated text through the language manager, so this must follow its
        // creation and precede any menu.
        GuiUtils.init(this.languageManager);
        // Cache bounds come from config; on /chunkreload this object is replaced rather than
        // resized.
        this.chunkCache = new ChunkCache(this, configManager.getMaxCacheSize(), 
            configManager.getCacheExpirationTime());
        this.performanceMonitor = new PerformanceMonitor(this);
        this.memoryManager = new MemoryManager(this);
        this.chunkProcessor = new ChunkProcessor(this, configManager.getProcessorMaxInFlight());
        this.smartUnloader = new SmartChunkUnloader(this);
        this.worldSettingsManager = new WorldSettingsManager(this);
        this.preloadGuard = new PreloadGuard(this);
        // The guard listens to server events itself, so it is registered here instead of in
        // onEnable with this class.
        getServer().getPluginManager().registerEvents(preloadGuard, this);

        // Defaults to true when the key is missing.
        this.advancedFeaturesEnabled = getConfig().getBoolean("advanced-features.enabled", true);
        if (advancedFeaturesEnabled) {
            this.chunkAnalyzer = new ChunkAnalyzer(this);
            this.regionOptimizer = new RegionOptimizer(this);
            this.chunkPrefetcher = new ChunkPrefetcher(this);
            this.eventManager = new ChunkEventManager(this);
            this.metricsCollector = new MetricsCollector(this);

            // Export is off unless configured, and the interval defaults to 300 when absent.
            boolean exportMetrics = getConfig().getBoolean("performance.export-metrics", false);
            int metricsInterval = getConfig().getInt("performance.metrics-interval", 300);
            metricsCollector.startExporting(exportMetrics, metricsInterval);
        }

        // Startup maintenance: when config already has maintenance on, the dynamic radius is cut
        // straight away, and the auto flag is set only if auto-maintenance is on, so a
        // config-enabled maintenance can be lifted automatically only in that case.
        this.maintenanceMode = configManager.isMaintenanceModeEnabled();
        this.manualOverride = !getConfig().getBoolean("maintenance.auto-maintenance", true);

        if (maintenanceMode) {
            configManager.setDynamicRadius(configManager.getMaintenanceModeRadius());
            autoMaintenanceActive = !manualOverride;
        }

        // The callback is installed before the thresholds are applied, so the first status the
        // monitor reports already reaches handlePerformanceChange.
        performanceMonitor.setPerformanceHandler(this::handlePerformanceChange);
        applyPerformanceThresholds();

        this.chunkFreezer = new ChunkFreezer(this);
        this.chunkVisualizer = new ChunkVisualizer(this);
        this.optScheduler = new OptScheduler(this);
        this.chunkPreGen = new ChunkPreGen(this);
        // The throttler reads TPS from the monitor created above and is given the configured
        // minimum and target values.
        this.tpsThrottler = new TpsThrottler(this, performanceMonitor,
                configManager.getTpsThrottleMin(), configManager.getTpsThrottleTarget());
        this.entityLimiter = new EntityLimiter(this,
                configManager.getEntityLimitTotal(), configManager.getEntityLimitHostile(),
                configManager.getEntityLimitPassive(), configManager.getEntityLimitItems());
        // Enabled state and cull settings are applied separately from construction so
        // reloadConfigValues can repeat the same two calls.
        this.entityLimiter.setEnabled(configManager.isEntityLimiterEnabled());
        this.entityLimiter.configure(configManager.getEntityCullCooldown(),
                configManager.getEntityProtectedTypes(), configManager.getEntityProtectedItems());
        this.afkManager = new AfkManager(this);
        this.afkManager.configure(configManager.isAfkEnabled(), configManager.getAfkIdleSeconds(),
                configManager.getAfkRadius(), configManager.getAfkViewDistance());
        // AFK detection works from player events, so the manager is registered as a listener in
        // addition to being started in startTasks.
        getServer().getPluginManager().registerEvents(afkManager, this);
        this.ticketManager = new ChunkTicketManager(this);
        this.ticketManager.setEnabled(configManager.isTicketSystemEnabled());
        // Both preloaders feed the prefetcher, so they exist only with advanced features; the
        // second condition also guards against a null prefetcher.
        if (advancedFeaturesEnabled && chunkPrefetcher != null) {
            this.teleportPreloader = new TeleportPreloader(this, chunkPrefetcher, configManager.getTeleportPreloadRadius());
            this.teleportPreloader.setEnabled(configManager.isTeleportPreloadEnabled());
            // Teleport preloads hold chunks with tickets only when the ticket system is on, using
            // the configured default ticket duration.
            if (configManager.isTicketSystemEnabled()) {
                this.teleportPreloader.useTickets(ticketManager, configManager.getTicketDefaultDuration());
            }
            this.portalPreloader = new PortalPreloader(this, chunkPrefetcher, configManager.getPortalPreloadRadius());
            this.portalPreloader.setEnabled(configManager.isPortalPreloadEnabled());
            getServer().getPluginManager().registerEvents(portalPreloader, this);
        }
        this.adaptiveLoader = new PlayerAdaptiveLoader(
                this,
                configManager.getPingThresholdLow(),
                configManager.getPingThresholdMed(),
                configManager.getPingThresholdHigh(),
                configManager.getGeyserRadiusReduction());
        this.adaptiveLoader.setEnabled(configManager.isAdaptiveLoadingEnabled());

        this.costTracker = new ChunkCostTracker(this);
        this.costTracker.setEnabled(configManager.isChunkCostEnabled());
        this.costTracker.setChunksPerPass(configManager.getChunkCostChunksPerPass());

        this.regionTickMonitor = new RegionTickMonitor(this);
        this.regionTickMonitor.setEnabled(configManager.isRegionTickMonitorEnabled());
        // On Folia the monitor also considers the worst region MSPT; the supplier returns 0.0
        // while the region monitor is disabled.
        if (Scheduler.isFolia()) {
            performanceMonitor.setRegionTickSource(
                    () -> regionTickMonitor.isEnabled() ? regionTickMonitor.getWorstMspt() : 0.0);
        }

        this.mapOverlay = new MapOverlayManager(this, costTracker,
                configManager.isMapOverlayEnabled(), configManager.getMapOverlayTopCount());

        this.papiBridge = new PapiBridge(this);
        // register() returning false only suppresses the log line; the bridge object stays
        // assigned either way.
        if (papiBridge.register()) {
            getLogger().info("PlaceholderAPI hook registered as %chunkmanager_*%");
        }
        // The WorldGuard scan is scheduled only if the hook is present and the option is on at
        // startup; enabling it later needs a restart.
        if (WgBridge.isAvailable() && configManager.isWgKeepRegionsLoaded()) {
            startWgRegionScan();
        }
    }

    /**
     * Sets the spawnChunkRadius game rule on every non-blacklisted world from spawn-chunks.radius.
     */
    private void applySpawnChunkRadius() {
        int radius = configManager.getSpawnChunkRadius();
        if (radius < 0) return; // 0 is a legitimate value (no spawn chunks), -1 means don't touch it
        GameRule<?> rule = GameRule.getByName("spawnChunkRadius");
        if (rule == null) {
            // the gamerule only exists since 1.20.5, quietly skip it on older servers
            getLogger().info("spawn-chunks.radius needs 1.20.5 or newer, skipping");
            return;
        }
        // The game rule is set on the global scheduler thread; a failure on one world is swallowed
        // so the remaining worlds are still updated.
        Scheduler.runGlobal(this, () -> {
            for (World world : Bukkit.getWorlds()) {
                if (isWorldBlacklisted(world)) continue;
                try {
                    // Unchecked cast: the rule is looked up by name, so its Integer type is
                    // asserted here.
                    world.setGameRule((GameRule<Integer>) rule, radius);
                } catch (Exception ignored) {}
            }
            getLogger().info("Spawn chunk radius set to " + radius);
        });
    }

    /**
     * Repeatedly loads every chunk that WorldGuard reports for whitelisted regions, so those
     * chunks are brought back in after they unload.
     */
    private void startWgRegionScan() {
        // Config gives seconds and the timer takes ticks at 20 per second, so 30 becomes 600
        // ticks; the first run waits 200 ticks.
        int interval = configManager.getWgScanInterval() * 20;
        Scheduler.runGlobalTimer(this, () -> {
            // Checked on every run so turning the option off in config stops the work without
            // cancelling the timer.
            if (!configManager.isWgKeepRegionsLoaded()) return;
            for (World world : Bukkit.getWorlds()) {
                if (isWorldBlacklisted(world)) continue;
                for (long packed : WgBridge.getRegionChunks(world, configManager.getWgRegionWhitelist())) {
                    // Each long packs chunk X in the high 32 bits and Z in the low 32; the
                    // arithmetic shift keeps the sign and the int cast keeps the low half, so
                    // 0xFFFFFFFF00000005 unpacks to x = -1, z = 5.
                    int cx = (int) (packed >> 32);
                    int cz = (int) packed;
                    ChunkUtils.getChunkAtAsync(world, cx, cz, this);
                }
            }
        }, 200L, interval);
    }

    /**
     * Drives both registration and the /cm help listing; a name missing from the plugin descriptor
     * yields a null command and is skipped in both places.
     */
    private static final String[] COMMANDS = {"cm", "chunkstatus", "chunkreload", "optimizechunks", "chunkgc", "chunksummary",
        "maintenance", "chunklang", "chunkanalyze", "chunkregions", "chunkmetrics",
        "cmfreeze", "cmviz", "cmpregen", "cmtop", "cmrtps", "cmmap", "cminspect"};

    private void registerCommands() {
        for (String cmdName : COMMANDS) {
            PluginCommand cmd = getCommand(cmdName);
            if (cmd != null) {
                cmd.setExecutor(this);
                cmd.setTabCompleter(this);
            }
        }
    }

    /**
     * Schedules the repeating jobs; periods are in ticks, so 200 is ten seconds and 600 thirty at
     * 20 TPS.
     */
    private void startTasks() {
        // The queue drain and the tick-time sampler run every tick; the drain returns at once when
        // the queue is empty.
        taskManager.startTask("chunkLoader", this::processChunkQueue, 1L, 1L);
        taskManager.startTask("smartUnloader", this::performSmartUnload, 200L, 200L);
        taskManager.startTask("cacheCleaner", () -> chunkCache.cleanExpiredCache(), 600L, 600L);
        taskManager.startTask("tickUpdater", () -> performanceMonitor.updateTickTime(), 1L, 1L);
        taskManager.startTask("performanceMonitor", this::monitorPerformance, 200L, 200L);
        // Memory checking is the one job here put on an async thread.
        taskManager.startAsyncTask("memoryMonitor", () -> memoryManager.checkMemoryStatus(), 400L, 400L);

        // These three use components that are null without advanced features, so they must stay
        // behind this check.
        if (advancedFeaturesEnabled) {
            taskManager.startTask("regionDecay", () -> regionOptimizer.decayActivityScores(), 1200L, 1200L);
            taskManager.startTask("analyzerCleanup", () -> chunkAnalyzer.cleanExpiredCache(), 6000L, 6000L);
            taskManager.startTask("metricsUpdate", this::updateMetrics, 20L, 20L);
        }

        // Cost, region-tick and map-overlay jobs use their own configured intervals and are
        // started only if enabled at startup; region ticking also needs Folia.
        if (configManager.isChunkCostEnabled()) {
            taskManager.startTask("costTracker", () -> costTracker.updateAll(),
                    configManager.getChunkCostUpdateInterval(), configManager.getChunkCostUpdateInterval());
        }
        if (configManager.isRegionTickMonitorEnabled() && Scheduler.isFolia()) {
            taskManager.startTask("regionTickMonitor", () -> regionTickMonitor.tick(),
                    configManager.getRegionTickUpdateInterval(), configManager.getRegionTickUpdateInterval());
        }
        if (configManager.isMapOverlayEnabled()) {
            taskManager.startTask("mapOverlay", () -> mapOverlay.refresh(),
                    configManager.getMapOverlayRefreshInterval(), configManager.getMapOverlayRefreshInterval());
        }
        // Sync (main-thread) loader fallback when async loads are unavailable
        if (!ChunkUtils.hasAsyncLoads()) {
            taskManager.startTask("syncLoader", () ->
                    ChunkUtils.drainSyncLoads(tpsThrottler.throttle(configManager.getMaxChunksToLoad())), 1L, 1L);
        }
        // The entity sweep is always scheduled; sweepEntities itself returns early while the
        // limiter or cost tracker is off.
        long sweep = configManager.getEntitySweepInterval();
        taskManager.startTask("entitySweep", this::sweepEntities, sweep, sweep);
        afkManager.start();
    }

    // periodic EntityLimiter sweep over costTracker's estimate of where the heavy chunks are
    private void sweepEntities() {
        if (entityLimiter == null || !entityLimiter.isEnabled()) return;
        if (costTracker == null || !costTracker.isEnabled()) return;
        // Asks the cost tracker for its 32 top chunks by entities, passing the limiter's smallest
        // limit, and enforces limits at each one's coordinates.
        for (ChunkCostTracker.ChunkCost cost : costTracker.getTopByEntities(32, entityLimiter.minLimit())) {
            // Cost entries store a world name, and the world may have been unloaded since, so a
            // null lookup is skipped.
            World world = Bukkit.getWorld(cost.worldName);
            if (world == null || isWorldBlacklisted(world)) continue;
            entityLimiter.enforceAt(world, cost.x, cost.z);
        }
    }

    @Override
    public void onDisable() {
        // Repeating jobs are cancelled first so none of them runs against a component while it is
        // being shut down below.
        taskManager.cancelAllTasks();
        chunkCache.clearAll();
        memoryManager.cleanup();
        chunkProcessor.shutdown();
        smartUnloader.cleanup();
        if (preloadGuard != null) preloadGuard.shutdown();
        if (chunkVisualizer != null) chunkVisualizer.shutdown();
        if (optScheduler != null) optScheduler.shutdown();
        if (chunkPreGen != null) chunkPreGen.shutdown();
        if (ticketManager != null) ticketManager.shutdown();
        if (costTracker != null) costTracker.cleanup();
        if (regionTickMonitor != null) regionTickMonitor.stop();
        if (mapOverlay != null) mapOverlay.shutdown();
        if (papiBridge != null) papiBridge.shutdown();
        if (afkManager != null) afkManager.shutdown();
        if (guiManager != null) guiManager.shutdown();

        // Advanced components exist only under this flag, so they are cleaned up only here.
        if (advancedFeaturesEnabled) {
            regionOptimizer.cleanup();
            chunkPrefetcher.shutdown();
            chunkAnalyzer.clearCache();
            metricsCollector.shutdown();
        }

        getLogger().info("ChunkManager disabled");
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Locale.ROOT keeps matching independent of the server's default locale.
        String cmdName = command.getName().toLowerCase(Locale.ROOT);

        // /chunklang is handled ahead of the shared gate but applies the same admin permission
        // check.
        if (cmdName.equals("chunklang")) {
            if (requireAdmin(sender)) handleLanguageCommand(sender, args);
            return true;
        }

        // Returning true after a refusal stops Bukkit from also printing the command's usage text.
        if (!requireAdmin(sender)) return true;

        switch (cmdName) {
            case "chunkstatus" -> displayChunkInfo(sender);
            case "chunkreload" -> reloadConfigValues(sender);
            case "optimizechunks" -> optimizeChunks(sender);
            case "chunkgc" -> runChunkGC(sender);
            case "chunksummary" -> generateChunkSummary(sender);
            case "maintenance" -> handleMaintenanceCommand(sender, args);
            // Without advanced features these three commands send no reply, since the handlers are
            // never called.
            case "chunkanalyze" -> { if (advancedFeaturesEnabled) analyzeChunks(sender, args); }
            case "chunkregions" -> { if (advancedFeaturesEnabled) displayRegionInfo(sender); }
            case "chunkmetrics" -> { if (advancedFeaturesEnabled) displayMetrics(sender); }
            case "cm" -> {
                // /cm opens the GUI control panel for players; console / "/cm help" gets the text list
                if ((args.length > 0 && args[0].equalsIgnoreCase("help")) || !(sender instanceof Player)) {
                    showHelp(sender);
                } else {
                    guiManager.openMainMenu((Player) sender);
                }
            }
            case "cmfreeze" -> handleFreezeCommand(sender, args);
            case "cmviz" -> {
                if (sender instanceof Player p) {
                    // toggle returns the new state, which selects the message key.
                    boolean on = chunkVisualizer.toggle(p);
                    p.sendMessage(languageManager.chat(on ? "viz-enabled" : "viz-disabled"));
                } else sender.sendMessage(languageManager.chat("player-only"));
            }
            case "cmpregen" -> handlePreGenCommand(sender, args);
            case "cmtop" -> {
                if (sender instanceof Player p) {
                    guiManager.openMenu(p, new TopChunksMenu(this, p, guiManager));
                } else {
                    displayTopChunksConsole(sender);
                }
            }
            case "cmrtps" -> displayRegionTps(sender);
            case "cmmap" -> handleMapCommand(sender, args);
            case "cminspect" -> handleInspectCommand(sender);
            // Returning false makes Bukkit show the command's usage from the plugin descriptor.
            default -> { return false; }
        }
        return true;
    }

    private void handleLanguageCommand(CommandSender sender, String[] args) {
        // With no argument, lists the current language and every available code and name, then the
        // usage line.
        if (args.length == 0) {
            sender.sendMessage(languageManager.getMessage("current-lang", 
                Collections.singletonMap("lang", languageManager.getCurrentLanguageName())));
            sender.sendMessage(languageManager.getMessage("available-langs"));
            languageManager.getAvailableLanguages().forEach((code, name) -> 
                sender.sendMessage(languageManager.getMessage("lang-entry", Map.of("code", code, 
                "name", name))));
            sender.sendMessage(languageManager.chat("usage-lang"));
        } else {
            // The code is lowercased and must match a key from getAvailableLanguages exactly; a
            // match is applied live and saved to the config file.
            String langCode = args[0].toLowerCase();
            if (languageManager.getAvailableLanguages().containsKey(langCode)) {
                languageManager.setLanguage(langCode);
                getConfig().set("language", langCode);
                saveConfig();
                sender.sendMessage(languageManager.chat("lang-changed", 
                    Collections.singletonMap("lang", languageManager.getCurrentLanguageName())));
            } else {
                sender.sendMessage(languageManager.chat("invalid-lang", Collections.singletonMap("code", langCode)));
            }
        }
    }

    /**
     * Sends the no-permission message itself, so callers only need to stop when it returns false.
     */
    private boolean requireAdmin(CommandSender sender) {
        if (!sender.hasPermission("chunkmanager.admin")) {
            sender.sendMessage(languageManager.chat("no-permission"));
            return false;
        }
        return true;
    }

    private void handleMaintenanceCommand(CommandSender sender, String[] args) {
        if (args.length == 0) {
            showMaintenanceStatus(sender);
        } else {
            switch (args[0].toLowerCase(Locale.ROOT)) {
                // Command-driven switches pass autoMode false, so turning maintenance off here
                // also sets manual override.
                case "on" -> setMaintenanceMode(true, sender, false);
                case "off" -> setMaintenanceMode(false, sender, false);
                case "status" -> showMaintenanceStatus(sender);
                // Toggles automatic control only; the current maintenance state and radius are
                // left as they are.
                case "auto" -> toggleAutoMaintenance(sender);
                default -> sender.sendMessage(languageManager.chat("usage-maintenance"));
            }
        }
    }

    private void handleFreezeCommand(CommandSender sender, String[] args) {
        if (args.length == 0) {
            sender.sendMessage(languageManager.chat("usage-freeze"));
            return;
        }
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "add" -> {
                if (!(sender instanceof Player p)) { sender.sendMessage(languageManager.chat("player-only")); return; }
                // The arithmetic shift by 4 floors block to chunk coordinates, so block X 31 gives
                // chunk 1 and block X -17 gives chunk -2.
                int cx = p.getLocation().getBlockX() >> 4;
                int cz = p.getLocation().getBlockZ() >> 4;
                String world = p.getWorld().getName();
                Map<String, String> ph = new HashMap<>();
                ph.put("x", String.valueOf(cx)); ph.put("z", String.valueOf(cz)); ph.put("world", world);
                // freeze returns false when the chunk was already frozen, which picks the second
                // message.
                if (chunkFreezer.freeze(world, cx, cz)) {
                    sender.sendMessage(languageManager.chat("chunk-frozen", ph));
                } else {
                    sender.sendMessage(languageManager.chat("chunk-already-frozen", ph));
                }
            }
            case "remove" -> {
                if (!(sender instanceof Player p)) { sender.sendMessage(languageManager.chat("player-only")); return; }
                int cx = p.getLocation().getBlockX() >> 4;
                int cz = p.getLocation().getBlockZ() >> 4;
                String world = p.getWorld().getName();
                Map<String, String> ph = new HashMap<>();
                ph.put("x", String.valueOf(cx)); ph.put("z", String.valueOf(cz)); ph.put("world", world);
                if (chunkFreezer.unfreeze(world, cx, cz)) {
                    sender.sendMessage(languageManager.chat("chunk-unfrozen", ph));
                } else {
                    sender.sendMessage(languageManager.chat("chunk-not-frozen", ph));
                }
            }
            case "list" -> {
                // Frozen entries are strings of the form world;x;z, and any entry that does not
                // split into exactly three parts is left out of the listing.
                Set<String> frozen = chunkFreezer.getFrozenChunks();
                if (frozen.isEmpty()) {
                    sender.sendMessage(languageManager.chat("frozen-list-empty"));
                    return;
                }
                sender.sendMessage(languageManager.getMessage("frozen-list-header", 
                    Collections.singletonMap("count", String.valueOf(frozen.size()))));
                for (String entry : frozen) {
                    String[] parts = entry.split(";");
                    if (parts.length == 3) {
                        sender.sendMessage(languageManager.getMessage("frozen-entry", 
                            Map.of("world", parts[0], "x", parts[1], "z", parts[2])));
                    }
                }
            }
            case "clear" -> {
                int total = chunkFreezer.getFrozenChunks().size();
                // Confirmation is asked only when something is frozen: with 3 entries, "/cmfreeze
                // clear" prompts and "/cmfreeze clear confirm" clears; with none, clear runs at
                // once and reports its count.
                if (total > 0 && (args.length < 2 || !args[1].equalsIgnoreCase("confirm"))) {
                    sender.sendMessage(languageManager.chat("freeze-clear-confirm", 
                        Collections.singletonMap("count", String.valueOf(total))));
                    return;
                }
                int count = chunkFreezer.clear();
                sender.sendMessage(languageManager.chat("frozen-cleared", 
                    Collections.singletonMap("count", String.valueOf(count))));
            }
            default -> sender.sendMessage(languageManager.chat("usage-freeze"));
        }
    }

    /**
     * Accepts "start <world> <radius>", "start <radius>", stop, resume and status, with an
     * optional trailing confirm.
     */
    private void handlePreGenCommand(CommandSender sender, String[] args) {
        // A trailing confirm counts only when there is more than one argument, so "start 300
        // confirm" becomes ["start", "300"] with confirmed true, while a lone "confirm" falls
        // through to the usage message.
        boolean confirmed = args.length > 1 && args[args.length - 1].equalsIgnoreCase("confirm");
        // strip the trailing "confirm" before parsing the subcommand
        if (confirmed) args = Arrays.copyOf(args, args.length - 1);

        if (args.length == 0) {
            sender.sendMessage(languageManager.chat("usage-pregen"));
            return;
        }

        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "start" -> {
                // Only one pre-generation may run at a time.
                if (chunkPreGen.isActive()) {
                    sender.sendMessage(languageManager.chat("pregen-already-running"));
                    return;
                }
                // The three-argument form centres on the named world's spawn chunk; a console
                // sender passes the checks but then gets the player-only message because start
                // takes a Player.
                if (args.length >= 3) {
                    World world = Bukkit.getWorld(args[1]);
                    if (world == null) {
                        sender.sendMessage(languageManager.chat("invalid-world", Collections.singletonMap("world", args[1])));
                        return;
                    }
                    int radius;
                    try {
                        radius = Integer.parseInt(args[2]);
                    } catch (NumberFormatException e) {
                        sender.sendMessage(languageManager.chat("invalid-radius", Collections.singletonMap("value", args[2])));
                        return;
                    }
                    // Radius is in chunks and limited to 1..500; larger values above 200 also need
                    // confirmation.
                    if (radius < 1 || radius > 500) {
                        sender.sendMessage(languageManager.chat("radius-range"));
                        return;
                    }
                    int cx = world.getSpawnLocation().getBlockX() >> 4;
                    int cz = world.getSpawnLocation().getBlockZ() >> 4;
                    if (needsPregenConfirm(sender, radius, confirmed)) return;
                    if (sender instanceof Player p) chunkPreGen.start(p, world, cx, cz, radius);
                    else sender.sendMessage(languageManager.chat("player-only-pregen"));
                } else if (args.length == 2) {
                    if (!(sender instanceof Player p)) { sender.sendMessage(languageManager.chat("console-pregen-usage")); return; }
                    int radius;
                    try {
                        radius = Integer.parseInt(args[1]);
                    } catch (NumberFormatException e) {
                        sender.sendMessage(languageManager.chat("invalid-radius", Collections.singletonMap("value", args[1])));
                        return;
                    }
                    if (radius < 1 || radius > 500) {
                        sender.sendMessage(languageManager.chat("radius-range"));
                        return;
                    }
                    int cx = p.getLocation().getBlockX() >> 4;
                    int cz = p.getLocation().getBlockZ() >> 4;
                    if (needsPregenConfirm(sender, radius, confirmed)) return;
                    chunkPreGen.start(p, p.getWorld(), cx, cz, radius);
                } else {
                    sender.sendMessage(languageManager.chat("usage-pregen-start"));
                }
            }
            case "stop" -> {
                if (!chunkPreGen.isActive()) { sender.sendMessage(languageManager.chat("pregen-not-running")); return; }
                chunkPreGen.stop();
            }
            // Resume validation and messaging are left entirely to ChunkPreGen.
            case "resume" -> chunkPreGen.resume(sender);
            case "status" -> {
                if (!chunkPreGen.isActive()) { sender.sendMessage(languageManager.chat("pregen-not-running")); return; }
                Map<String, String> ph = chunkPreGen.getProgress();
                sender.sendMessage(languageManager.header("title-pregen"));
                sender.sendMessage(languageManager.getMessage("pregen-progress", ph));
                // The skipped count comes from the same progress map as the main progress line.
                sender.sendMessage(languageManager.getMessage("skipped", Collections.singletonMap("count", ph.get("skipped"))));
                sender.sendMessage(languageManager.footer());
            }
            default -> sender.sendMessage(languageManager.chat("usage-pregen"));
        }
    }

    /**
     * Returns true when the caller must stop: radii above 200 need confirmation, and the prompt
     * states the chunk total of the square, e.g. radius 250 gives side 501 and 251001 chunks;
     * radius 500 gives 1002001, well within int range.
     */
    private boolean needsPregenConfirm(CommandSender sender, int radius, boolean confirmed) {
        if (radius <= 200 || confirmed) return false;
        int side = radius * 2 + 1;
        Map<String, String> ph = new HashMap<>();
        ph.put("radius", String.valueOf(radius));
        ph.put("total", String.valueOf(side * side));
        sender.sendMessage(languageManager.chat("pregen-confirm", ph));
        return true;
    }

    /**
     * Lists each declared command in COMMANDS order, using its descriptor usage with slashes
     * removed and its description.
     */
    private void showHelp(CommandSender sender) {
        sender.sendMessage(languageManager.header("help-title"));
        for (String name : COMMANDS) {
            PluginCommand cmd = getCommand(name);
            if (cmd != null) {
                sender.sendMessage(languageManager.getMessage("help-entry", Map.of(
                        "cmd", cmd.getUsage().replace("/", ""),
                        "desc", cmd.getDescription())));
            }
        }
        sender.sendMessage(languageManager.footer());
    }

    /**
     * Collects every reason this plugin or others may be keeping the player's current chunk
     * loaded; each condition adds its own line, and "none" is shown only if nothing matched.
     */
    private void handleInspectCommand(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(languageManager.chat("player-only"));
            return;
        }
        World world = player.getWorld();
        int cx = player.getLocation().getBlockX() >> 4;
        int cz = player.getLocation().getBlockZ() >> 4;
        Map<String, String> ph = new HashMap<>();
        ph.put("x", String.valueOf(cx)); ph.put("z", String.valueOf(cz)); ph.put("world", world.getName());
        player.sendMessage(languageManager.header("title-inspect"));
        player.sendMessage(languageManager.getMessage("inspect-location", ph));

        List<String> reasons = new ArrayList<>();
        if (chunkFreezer != null && chunkFreezer.isFrozen(world.getName(), cx, cz))
            reasons.add(languageManager.getMessage("inspect-frozen"));
        // A ticket from either the ticket manager or the preload guard gives the same reason line.
        if ((ticketManager != null && ticketManager.hasTicket(world.getName(), cx, cz))
                || (preloadGuard != null && preloadGuard.hasPluginTicket(world, cx, cz)))
            reasons.add(languageManager.getMessage("inspect-ticket"));
        if (preloadGuard != null && preloadGuard.isPregenActive(world))
            reasons.add(languageManager.getMessage("inspect-pregen"));
        // The WorldGuard check calls getChunkAt only after isChunkLoaded, so inspecting never
        // loads the chunk itself.
        if (WgBridge.isAvailable() && configManager.isWgKeepRegionsLoaded() && world.isChunkLoaded(cx, cz)
                && WgBridge.isChunkProtected(world.getChunkAt(cx, cz), configManager.getWgRegionWhitelist()))
            reasons.add(languageManager.getMessage("inspect-worldguard"));
        if (preloadGuard != null && preloadGuard.isForceLoaded(world, cx, cz))
            reasons.add(languageManager.getMessage("inspect-forced"));
        List<String> nearby = new ArrayList<>();
        for (Player other : world.getPlayers()) {
            int ox = other.getLocation().getBlockX() >> 4;
            int oz = other.getLocation().getBlockZ() >> 4;
            // Chebyshev distance per player against that player's own effective radius: a player
            // in chunk (3, -2) inspecting (0, 0) is at distance 3 and is listed if their radius is
            // at least 3.
            int dist = Math.max(Math.abs(ox - cx), Math.abs(oz - cz));
            if (dist <= getEffectiveRadius(other)) nearby.add(other.getName());
        }
        if (!nearby.isEmpty())
            reasons.add(languageManager.getMessage("inspect-players", Collections.singletonMap("players", String.join(", ", nearby))));

        if (reasons.isEmpty()) {
            player.sendMessage(languageManager.getMessage("inspect-none"));
        } else {
            for (String reason : reasons) player.sendMessage(reason);
        }
    }

    /**
     * The config stores "auto enabled", the inverse of manualOverride, hence the negation when
     * saving.
     */
    private void toggleAutoMaintenance(CommandSender sender) {
        manualOverride = !manualOverride;
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("state", manualOverride ? "disabled" : "enabled");
        sender.sendMessage(languageManager.chat("auto-maintenance-toggle", placeholders));
        configManager.saveAutoMaintenance(!manualOverride);
    }

    /**
     * Single place where maintenance changes: it sets the radius, the auto flag and manual
     * override, messages the sender and saves the state.
     */
    private void setMaintenanceMode(boolean enable, CommandSender sender, boolean autoMode) {
        // Automatic requests are dropped while manual override is on, so only commands and the API
        // can switch maintenance then.
        if (autoMode && manualOverride) return;
        // A request for the current state just shows the status; a null sender skips this and
        // re-applies the state with no message.
        if (maintenanceMode == enable && sender != null) {
            showMaintenanceStatus(sender);
            return;
        }

        maintenanceMode = enable;
        if (enable) {
            configManager.setDynamicRadius(configManager.getMaintenanceModeRadius());
            // Records whether the automatic path started maintenance, which is what lets
            // handlePerformanceChange and adjustSettingsBasedOnPerformance end it later.
            autoMaintenanceActive = autoMode;
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("radius", String.valueOf(configManager.getDynamicRadius()));
            if (sender != null) sendColoredMessage(sender, languageManager.chat("maintenance-mode-enabled", placeholders));
        } else {
            // Leaving maintenance resets the radius to the default, not to whatever smaller value
            // the POOR steps had reached before.
            configManager.setDynamicRadius(configManager.getDefaultRadius());
            autoMaintenanceActive = false;
            // Turning maintenance off by hand disables automatic control until /maintenance auto
            // is used again.
            if (!autoMode) manualOverride = true;
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("radius", String.valueOf(configManager.getDynamicRadius()));
            if (sender != null) sendColoredMessage(sender, languageManager.chat("maintenance-mode-disabled", placeholders));
        }
        configManager.saveMaintenanceMode(enable);
    }

    // keep the monitor's thresholds in sync with the config (used on startup and reload)
    private void applyPerformanceThresholds() {
        performanceMonitor.applyThresholds(
                configManager.getHighTickThreshold(), configManager.getHighMemoryThreshold(),
                configManager.getLowTickThreshold(), configManager.getLowMemoryThreshold());
    }

    /**
     * Console output is logged with colour codes stripped; automatic changes pass the console
     * sender, so only changes made by a player can be broadcast.
     */
    private void sendColoredMessage(CommandSender sender, String message) {
        if (sender == Bukkit.getConsoleSender()) {
            getLogger().info(ChatColor.stripColor(message));
        } else {
            sender.sendMessage(message);
            if (configManager.shouldBroadcastMaintenanceChanges()) {
                Bukkit.getServer().broadcastMessage(message);
            }
        }
    }

    private void showMaintenanceStatus(CommandSender sender) {
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("status", maintenanceMode ? "ENABLED" : "DISABLED");
        placeholders.put("radius", String.valueOf(configManager.getDynamicRadius()));
        // Auto shows as enabled whenever manual override is off.
        placeholders.put("auto", manualOverride ? "DISABLED" : "ENABLED");

        sender.sendMessage(languageManager.header("title-maintenance"));
        sender.sendMessage(languageManager.getMessage("maintenance-mode-status", placeholders));
        sender.sendMessage(languageManager.getMessage("auto-maintenance-status", placeholders));
        sender.sendMessage(languageManager.footer());
    }

    /**
     * Reloads config and language, reapplies thresholds, rebuilds the cache and pushes new values
     * into the components listed below; repeating tasks keep the periods they were started with.
     */
    private void reloadConfigValues(CommandSender sender) {
        // The maintenance flags are captured before the config reload so they can be put back
        // afterwards.
        boolean previousMaintenanceMode = maintenanceMode;
        boolean previousManualOverride = manualOverride;

        configManager.reload();
        languageManager.reloadLanguages();
        worldSettingsManager.reload();
        applyPerformanceThresholds();

        // Replaces the cache rather than resizing it, so queued and kept-loaded entries held by
        // the old instance are not carried over.
        chunkCache = new ChunkCache(this, configManager.getMaxCacheSize(), 
            configManager.getCacheExpirationTime());

        smartUnloader.reloadConfig();
        if (preloadGuard != null) preloadGuard.reloadConfig();
        chunkProcessor.setMaxInFlight(configManager.getProcessorMaxInFlight());
        if (entityLimiter != null) {
            entityLimiter.setEnabled(configManager.isEntityLimiterEnabled());
            entityLimiter.configure(configManager.getEntityCullCooldown(),
                    configManager.getEntityProtectedTypes(), configManager.getEntityProtectedItems());
        }
        if (afkManager != null) {
            afkManager.configure(configManager.isAfkEnabled(), configManager.getAfkIdleSeconds(),
                    configManager.getAfkRadius(), configManager.getAfkViewDistance());
        }
        if (chunkPreGen != null) chunkPreGen.loadConfig();

        // With manual override on, the prior mode is kept and the maintenance radius re-applied if
        // maintenance is on; with override off nothing is re-applied here.
        if (previousManualOverride) {
            maintenanceMode = previousMaintenanceMode;
            manualOverride = previousManualOverride;
            if (maintenanceMode) {
                configManager.setDynamicRadius(configManager.getMaintenanceModeRadius());
            }
        }

        sender.sendMessage(languageManager.chat("config-reloaded"));
    }

    /**
     * Reads monitor, memory, heat-map and processor figures at call time and prints them as one
     * status block.
     */
    private void displayChunkInfo(CommandSender sender) {
        Map<String, String> info = performanceMonitor.getPerformanceInfo();
        MemoryManager.MemoryStats memStats = memoryManager.getMemoryStats();
        Map<String, Object> heatStats = smartUnloader.getHeatMapStats();
        double tickTime = performanceMonitor.getAverageTickTime();
        double tps = getCurrentTps();
        LanguageManager lang = languageManager;

        sender.sendMessage(lang.header("status-title", 
            Collections.singletonMap("version", getDescription().getVersion())));

        // Live meters, color-coded by thresholds
        Map<String, String> ph = new HashMap<>();
        // The TPS value carries its colour prefix inside the placeholder, so the message template
        // needs no colour of its own.
        ph.put("tps", tpsColor(tps) + df.format(tps));
        ph.put("tick", df.format(tickTime));
        sender.sendMessage(lang.getMessage("status-tps", ph));
        ph.clear();
        // Memory colour is chosen from the usage percentage while the value shown is used
        // megabytes.
        ph.put("used", GuiUtils.memColor(memStats.usagePercentage) + df.format(memStats.usedMB));
        ph.put("max", df.format(memStats.maxMB));
        ph.put("percent", df.format(memStats.usagePercentage));
        sender.sendMessage(lang.getMessage("status-memory", ph));
        sender.sendMessage(lang.getMessage("online-players", Collections.singletonMap("count", info.get("online_players"))));
        sender.sendMessage(lang.getMessage("total-loaded-chunks", Collections.singletonMap("count", info.get("total_chunks"))));
        sender.sendMessage(lang.getMessage("chunks-in-queue", Collections.singletonMap("size",
                String.valueOf(chunkCache.getQueueSize()))));
        sender.sendMessage(lang.getMessage("chunks-kept-loaded", Collections.singletonMap("size",
                String.valueOf(chunkCache.getKeepLoadedSize()))));
        sender.sendMessage(lang.getMessage("dynamic-radius", Collections.singletonMap("radius",
                String.valueOf(configManager.getDynamicRadius()))));

        if (maintenanceMode) {
            sender.sendMessage(lang.getMessage("maintenance-active"));
        }
        ph.clear();
        ph.put("hot", String.valueOf(heatStats.get("hotChunks")));
        ph.put("cold", String.valueOf(heatStats.get("coldChunks")));
        ph.put("total", String.valueOf(heatStats.get("totalChunks")));
        sender.sendMessage(lang.getMessage("status-heat", ph));
        // Async chunk-load pipeline: tasks in flight, limit and completed count
        ph.clear();
        ph.put("active", String.valueOf(chunkProcessor.getInFlight()));
        ph.put("max", String.valueOf(chunkProcessor.getMaxInFlight()));
        ph.put("done", String.valueOf(chunkProcessor.getCompleted()));
        sender.sendMessage(lang.getMessage("status-loads", ph));
        if (afkManager != null && afkManager.isEnabled()) {
            sender.sendMessage(lang.getMessage("status-afk", Collections.singletonMap("count",
                    String.valueOf(afkManager.getAfkCount()))));
        }
        if (advancedFeaturesEnabled) {
            sender.sendMessage(lang.getMessage("advanced-enabled"));
        }
        sender.sendMessage(lang.footer());
    }

    /**
     * Bands are 19 and up green, 17 up to 19 yellow, 15 up to 17 gold and below 15 red, so 18.2 is
     * yellow and 14.9 red.
     */
    private ChatColor tpsColor(double tps) {
        return tps >= 19.0 ? ChatColor.GREEN
                : tps >= 17.0 ? ChatColor.YELLOW
                : tps >= 15.0 ? ChatColor.GOLD : ChatColor.RED;
    }

    /**
     * Runs a smart-unload pass with a value of 50 on every non-blacklisted world, sums the
     * returned counts, then reports them with the current memory and tick figures.
     */
    private void optimizeChunks(CommandSender sender) {
        sender.sendMessage(languageManager.chat("optimizing"));
        Scheduler.runGlobal(this, () -> {
            int totalUnloaded = 0;
            for (World world : Bukkit.getWorlds()) {
                if (!isWorldBlacklisted(world)) {
                    totalUnloaded += smartUnloader.performSmartUnload(world, 50);
                }
            }

            PerformanceMonitor.PerformanceData perfData = performanceMonitor.getCurrentPerformance();
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("unloaded_chunks", String.valueOf(totalUnloaded));
            placeholders.put("memory_usage", df.format(perfData.memoryUsage));
            placeholders.put("average_tick_time", df.format(perfData.tickTime));

            // The report is queued as a further global task rather than sent inside the unload
            // pass.
            Scheduler.runGlobal(this, () -> {
                sender.sendMessage(languageManager.header("title-optimize"));
                sender.sendMessage(languageManager.getMessage("unloaded-chunks", placeholders));
                sender.sendMessage(languageManager.getMessage("current-memory-usage", placeholders));
                sender.sendMessage(languageManager.getMessage("current-average-tick-time", placeholders));
                sender.sendMessage(languageManager.footer());
            });
        });
    }

    /**
     * The GC result map carries before, after and freed values, formatted with two decimals in the
     * callback.
     */
    private void runChunkGC(CommandSender sender) {
        sender.sendMessage(languageManager.chat("cleaning-memory"));
        performanceMonitor.runGarbageCollection(results -> {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("before_gc", df.format(results.get("before")));
            placeholders.put("after_gc", df.format(results.get("after")));
            placeholders.put("freed_memory", df.format(results.get("freed")));

            sender.sendMessage(languageManager.header("title-memory"));
            sender.sendMessage(languageManager.getMessage("memory-before-gc", placeholders));
            sender.sendMessage(languageManager.getMessage("memory-after-gc", placeholders));
            sender.sendMessage(languageManager.getMessage("freed-memory", placeholders));
            sender.sendMessage(languageManager.footer());
        });
    }

    private void generateChunkSummary(CommandSender sender) {
        sender.sendMessage(languageManager.chat("generating-summary"));

        // Gather statistics on the global thread, build the summary asynchronously,
        // then send the final message back on the global thread.
        Scheduler.runGlobal(this, () -> {
            // World statistics are collected before the async stage, which only builds text from
            // this map.
            Map<World, PerformanceMonitor.WorldStatistics> worldStats = new HashMap<>();
            for (World world : Bukkit.getWorlds()) {
                if (!isWorldBlacklisted(world)) {
                    worldStats.put(world, performanceMonitor.gatherWorldStatistics(world));
                }
            }

            Scheduler.runAsync(this, () -> {
                StringBuilder summary = new StringBuilder();
                summary.append(languageManager.header("title-summary")).append("\n");

                // Worlds are listed again in the async stage; one added in between has no entry in
                // worldStats and is left out, while blacklisted worlds get a single line each.
                for (World world : Bukkit.getWorlds()) {
                    if (isWorldBlacklisted(world)) {
                        summary.append(languageManager.getMessage("blacklisted", 
                            Collections.singletonMap("world", world.getName()))).append("\n\n");
                        continue;
                    }

                    if (worldStats.containsKey(world)) {
                        appendWorldSummary(summary, world, worldStats.get(world));
                    }
                }

                summary.append(languageManager.footer());

                Scheduler.runGlobal(this, () -> sender.sendMessage(summary.toString()));
            });
        });
    }

    /**
     * Appends the name, loaded-chunk count and the statistics placeholders for one world, with a
     * blank line after it.
     */
    private void appendWorldSummary(StringBuilder summary, World world, PerformanceMonitor.WorldStatistics stats) {
        summary.append(languageManager.getMessage("world-name", 
            Collections.singletonMap("world", world.getName()))).append("\n");
        summary.append(languageManager.getMessage("loaded-chunks", 
            Collections.singletonMap("count", String.valueOf(ChunkUtils.loadedChunkCount(world))))).append("\n");

        Map<String, String> placeholders = stats.toPlaceholderMap();
        summary.append(languageManager.getMessage("active-chunks", placeholders)).append("\n");
        summary.append(languageManager.getMessage("total-entities", placeholders)).append("\n");
        summary.append(languageManager.getMessage("total-tile-entities", placeholders)).append("\n");
        summary.append(languageManager.getMessage("total-players", placeholders)).append("\n\n");
    }

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        // A missing destination or destination world would break the chunk maths below, so the
        // event is ignored.
        if (event.getTo() == null || event.getTo().getWorld() == null) return;

        // Only react to actual chunk crossings — onPlayerMove fires on every rotation/position change.
        int fromCX = event.getFrom().getBlockX() >> 4;
        int fromCZ = event.getFrom().getBlockZ() >> 4;
        int toCX = event.getTo().getBlockX() >> 4;
        int toCZ = event.getTo().getBlockZ() >> 4;
        if (fromCX == toCX && fromCZ == toCZ) return;

        Player player = event.getPlayer();
        World world = event.getTo().getWorld();
        if (isWorldBlacklisted(world)) return;

        // Passing the old location lets the preloader walk only the chunks that just came into
        // range.
        preloadChunksAround(event.getTo(), event.getFrom(), player);

        if (adaptiveLoader != null && adaptiveLoader.isEnabled()) {
            adaptiveLoader.updatePlayer(player);
        }

        // Movement tracking for regions and prefetching, plus a movement counter, happen only with
        // advanced features.
        if (advancedFeaturesEnabled) {
            regionOptimizer.onPlayerMove(player, event.getFrom(), event.getTo());
            chunkPrefetcher.trackPlayerMovement(player);
            metricsCollector.recordMetric("player_movements", 1);
        }
    }

    /**
     * Removes every per-player record held by this class and the components so nothing keyed by
     * the UUID outlives the session.
     */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        playerRadiusOverrides.remove(player.getUniqueId());
        smartUnloader.onPlayerQuit(player);
        if (afkManager != null) afkManager.onPlayerQuit(player.getUniqueId());

        // The visualizer is created unconditionally at startup, so it needs no null check.
        chunkVisualizer.remove(player.getUniqueId());
        if (adaptiveLoader != null) adaptiveLoader.onPlayerQuit(player.getUniqueId());
        if (teleportPreloader != null) teleportPreloader.onPlayerQuit(player.getUniqueId());
        if (portalPreloader != null) portalPreloader.onPlayerQuit(player.getUniqueId());
        if (guiManager != null) guiManager.onPlayerQuit(player.getUniqueId());

        if (advancedFeaturesEnabled) {
            regionOptimizer.onPlayerQuit(player);
            chunkPrefetcher.onPlayerQuit(player);
        }
    }

    @EventHandler
    public void onChunkLoad(ChunkLoadEvent event) {
        Chunk chunk = event.getChunk();
        if (isWorldBlacklisted(chunk.getWorld())) return;

        // The heat map hears about every load in a non-blacklisted world, including loads not
        // requested by this plugin.
        smartUnloader.onChunkLoad(chunk);

        if (advancedFeaturesEnabled) {
            // No extra context is passed with the load event, hence the null third argument.
            eventManager.fireLoadEvent(chunk, event.isNewChunk(), null);
            metricsCollector.recordMetric("chunks_loaded", 1);
        }
    }

    @EventHandler
    public void onEntitiesLoad(EntitiesLoadEvent event) {
        Chunk chunk = event.getChunk();
        // Empty entity batches are skipped before any tracking or limiting.
        if (event.getEntities().isEmpty() || isWorldBlacklisted(chunk.getWorld())) return;

        smartUnloader.onEntitiesLoad(chunk, event.getEntities());

        if (entityLimiter != null && entityLimiter.isEnabled()) {
            // enforceLimit returns how many entities it removed; a positive count is recorded as a
            // metric only when advanced features are on.
            int culled = entityLimiter.enforceLimit(chunk);
            if (culled > 0 && advancedFeaturesEnabled) {
                metricsCollector.recordMetric("entities_culled", culled);
            }
        }
    }

    /**
     * Decides what happens to an unloading chunk: a kept-loaded chunk with a player still in range
     * is queued for reloading, one with no player is moved from kept-loaded to the cache, and any
     * other chunk is cached unless it already is.
     */
    @EventHandler
    public void onChunkUnload(ChunkUnloadEvent event) {
        Chunk c = event.getChunk();
        if (isWorldBlacklisted(c.getWorld())) return;

        smartUnloader.onChunkUnload(c);
        // The cost tracker drops its record for the chunk as it leaves memory.
        if (costTracker != null) costTracker.onChunkUnload(c.getWorld().getName(), c.getX(), c.getZ());

        if (chunkCache.shouldKeepLoaded(c)) {
            if (hasPlayerInRadius(c.getWorld(), c.getX(), c.getZ())) {
                chunkCache.addToQueue(c);
            } else {
                chunkCache.removeFromKeepLoaded(c);
                chunkCache.addToCache(c);
            }
        } else if (!chunkCache.isCached(c)) {
            chunkCache.addToCache(c);
        }

        if (advancedFeaturesEnabled) {
            // Every unload is reported with the automatic reason, whatever actually triggered it.
            eventManager.fireUnloadEvent(c, ChunkEventManager.ChunkUnloadEvent.UnloadReason.AUTOMATIC);
            metricsCollector.recordMetric("chunks_unloaded", 1);
        }
    }

    /**
     * Marks chunks around the destination as kept loaded and starts async loads for those not yet
     * in memory.
     */
    private void preloadChunksAround(Location to, Location from, Player player) {
        World world = to.getWorld();
        if (world == null) return;
        // The player's radius is capped by the world's view distance, so an effective radius of 12
        // in a world with view distance 10 gives 10.
        int radius = Math.min(getEffectiveRadius(player), viewLimit(world));

        int centerX = to.getBlockX() >> 4;
        int centerZ = to.getBlockZ() >> 4;

        // Only walk the ring of chunks that just came into range.
        boolean sameWorld = from != null && world.equals(from.getWorld());
        // Integer.MIN_VALUE is never used in arithmetic because the sameWorld check short-circuits
        // first.
        int prevX = sameWorld ? (from.getBlockX() >> 4) : Integer.MIN_VALUE;
        int prevZ = sameWorld ? (from.getBlockZ() >> 4) : Integer.MIN_VALUE;
        String worldName = world.getName();

        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                int chunkX = centerX + x;
                int chunkZ = centerZ + z;
                if (sameWorld && Math.max(Math.abs(chunkX - prevX), Math.abs(chunkZ - prevZ)) <= radius) {
                    continue; // already covered by the previous position
                }
                // Chunks are marked kept loaded even if already in memory, so a later unload of
                // them goes through the keep-loaded path in onChunkUnload.
                chunkCache.addToKeepLoaded(worldName, chunkX, chunkZ);
                if (!world.isChunkLoaded(chunkX, chunkZ)) {
                    ChunkUtils.getChunkAtAsync(world, chunkX, chunkZ, this).thenAccept(chunk -> {
                        if (chunk != null) {
                            // Completed loads count as an access in the heat map, so fresh chunks
                            // are not among the first cold ones unloaded.
                            smartUnloader.onChunkAccess(chunk);
                        }
                    });
                }
            }
        }
    }

    /** The world's view distance — a static radius must never reach past it. */
    private int viewLimit(World world) {
        try {
            // Clamped to at least 1; any Throwable from the view-distance call falls back to 32.
            return Math.max(1, world.getViewDistance());
        } catch (Throwable ignored) {
            return 32;
        }
    }

    /**
     * Chebyshev check against the global dynamic radius capped by view distance, not each player's
     * own radius: with radius 8, a player in chunk (10,4) counts as near chunk (2,0) because
     * max(8,4) is 8.
     */
    private boolean hasPlayerInRadius(World world, int chunkX, int chunkZ) {
        int radius = Math.min(configManager.getDynamicRadius(), viewLimit(world));
        for (Player player : world.getPlayers()) {
            Location loc = player.getLocation();
            int dist = Math.max(Math.abs((loc.getBlockX() >> 4) - chunkX),
                    Math.abs((loc.getBlockZ() >> 4) - chunkZ));
            if (dist <= radius) return true;
        }
        return false;
    }

    /**
     * Resolves a player's radius with fixed precedence: AFK, then low memory, then the API
     * override, then the first held permission tier, then the dynamic radius; the AFK, low-memory
     * and override branches take no adaptive adjustment.
     */
    private int getEffectiveRadius(Player player) {
        if (afkManager != null && afkManager.isAfk(player)) {
            // An AFK player never gets more than the current dynamic radius, even if the AFK
            // radius is set higher.
            return Math.min(afkManager.getAfkRadius(), configManager.getDynamicRadius());
        }
        if (memoryManager.isLowMemoryMode()) {
            // Low-memory mode trims one chunk with a floor of 1, so 8 becomes 7 and 1 stays 1.
            return Math.max(1, configManager.getDynamicRadius() - 1);
        }

        Integer override = playerRadiusOverrides.get(player.getUniqueId());
        if (override != null) {
            // The override is returned as stored, with no bounds applied here; preloadChunksAround
            // still caps it by view distance.
            return override;
        }

        if (configManager.isPermissionRadiusEnabled()) {
            // Tiers are checked in the order the config manager returns them and the first
            // permission held wins.
            for (Map.Entry<String, Integer> tier : configManager.getPermissionRadiusTiers()) {
                if (player.hasPermission("chunkmanager.radius." + tier.getKey())) {
                    int permRadius = tier.getValue();
                    if (adaptiveLoader != null && adaptiveLoader.isEnabled()) {
                        permRadius = Math.max(1, permRadius + adaptiveLoader.getRadiusModifier(player));
                    }
                    return permRadius;
                }
            }
        }

        int radius = configManager.getDynamicRadius();
        if (adaptiveLoader != null && adaptiveLoader.isEnabled()) {
            // The adaptive modifier is added with a floor of 1, so radius 8 with modifier -3 gives
            // 5 and with -10 gives 1.
            radius = Math.max(1, radius + adaptiveLoader.getRadiusModifier(player));
        }
        return radius;
    }

    /**
     * Runs every tick and turns queued chunk keys into async load requests, limited by memory
     * state, TPS and free processor slots.
     */
    private void processChunkQueue() {
        if (chunkCache.isQueueEmpty()) return;

        // Low memory halves the budget with a floor of 1, so 10 becomes 5 and 1 stays 1.
        int maxChunks = memoryManager.isLowMemoryMode()
                ? Math.max(1, configManager.getMaxChunksToLoad() / 2)
                : configManager.getMaxChunksToLoad();
        if (tpsThrottler != null && configManager.isTpsThrottleEnabled()) {
            maxChunks = tpsThrottler.throttle(maxChunks);
        }
        // backpressure: never dispatch more async loads than the processor has room for —
        // the rest stays queued for the next tick instead of piling up in flight
        maxChunks = Math.min(maxChunks, chunkProcessor.available());
        if (maxChunks <= 0) return;

        List<ChunkCache.ChunkKey> picked = new ArrayList<>();
        // With load priority on, up to four times the budget is polled so the nearest chunks can
        // be chosen, e.g. budget 5 scans up to 20 keys.
        int scan = configManager.isLoadPriorityEnabled() ? maxChunks * 4 : maxChunks;
        for (int i = 0; i < scan; i++) {
            ChunkCache.ChunkKey key = chunkCache.pollFromQueue();
            if (key == null) break;
            World world = Bukkit.getWorld(key.world);
            // Keys whose world is gone, whose chunk is already loaded, or with no player in range
            // are dropped from the queue rather than re-added.
            if (world == null || world.isChunkLoaded(key.x, key.z)) continue;
            if (!hasPlayerInRadius(world, key.x, key.z)) continue; // nobody wants it anymore
            picked.add(key);
        }

        // Only possible with priority on; e.g. 20 picked with budget 5 dispatches the 5 nearest
        // and puts the other 15 back through addToQueue.
        if (picked.size() > maxChunks) {
            // Each comparison recomputes distances over all players in the chunk's world.
            picked.sort(Comparator.comparingInt(c -> nearestPlayerDistance(c)));
            for (ChunkCache.ChunkKey extra : picked.subList(maxChunks, picked.size())) {
                chunkCache.addToQueue(extra.world, extra.x, extra.z);
            }
            // Copied because subList is a view over the list it was taken from.
            picked = new ArrayList<>(picked.subList(0, maxChunks));
        }

        for (ChunkCache.ChunkKey key : picked) {
            World world = Bukkit.getWorld(key.world);
            if (world == null) continue;
            // Each dispatched load that completes with a chunk is recorded as an access in the
            // heat map.
            chunkProcessor.submitLoadTask(world, key.x, key.z).thenAccept(chunk -> {
                if (chunk != null) {
                    smartUnloader.onChunkAccess(chunk);
                }
            });
        }
    }

    // priority key: Chebyshev distance from the nearest player, in chunks
    private int nearestPlayerDistance(ChunkCache.ChunkKey key) {
        World world = Bukkit.getWorld(key.world);
        // An unloaded world or a world with no players yields Integer.MAX_VALUE, which sorts that
        // key last.
        if (world == null) return Integer.MAX_VALUE;
        int best = Integer.MAX_VALUE;
        for (Player player : world.getPlayers()) {
            Location loc = player.getLocation();
            int dist = Math.max(Math.abs((loc.getBlockX() >> 4) - key.x),
                    Math.abs((loc.getBlockZ() >> 4) - key.z));
            if (dist < best) best = dist;
        }
        return best;
    }

    /**
     * Every 200 ticks, runs a smart-unload pass with a value of 10 on each non-blacklisted world
     * and logs non-zero results at FINE level.
     */
    private void performSmartUnload() {
        for (World world : Bukkit.getWorlds()) {
            if (!isWorldBlacklisted(world)) {
                int unloaded = smartUnloader.performSmartUnload(world, 10);
                if (unloaded > 0) {
                    getLogger().fine("Smart unloaded " + unloaded + " cold chunks from " + world.getName());
                }
            }
        }
    }

    /**
     * Every 200 ticks under automatic control the monitor analyses performance and the threshold
     * check runs; with manual override on both are skipped.
     */
    private void monitorPerformance() {
        if (!manualOverride) {
            performanceMonitor.analyzePerformance();
            adjustSettingsBasedOnPerformance();
        }
    }

    /**
     * Reacts to status changes from the monitor. CRITICAL enters maintenance, POOR shrinks the
     * dynamic radius by one, and EXCELLENT leaves auto-started maintenance or, outside maintenance,
     * grows the radius back. With manual override on, nothing happens.
     */
    private void handlePerformanceChange(PerformanceMonitor.PerformanceStatus status) {
        if (manualOverride) return;

        switch (status) {
            case CRITICAL -> {
                if (!maintenanceMode) {
                    setMaintenanceMode(true, Bukkit.getConsoleSender(), true);
                }
            }
            case POOR -> {
                if (!maintenanceMode && configManager.isDynamicRadiusEnabled()) {
                    int currentRadius = configManager.getDynamicRadius();
                    // The radius never drops below 1: a radius of 2 steps to 1 and a radius of 1
                    // stays.
                    if (currentRadius > 1) {
                        configManager.setDynamicRadius(currentRadius - 1);
                        getLogger().fine(languageManager.getMessage("radius-reduced",
                                Collections.singletonMap("radius", String.valueOf(currentRadius - 1))));
                    }
                }
            }
            case EXCELLENT -> {
                // Only maintenance that was started automatically ends here; maintenance switched
                // on by command or config with auto off stays on.
                if (maintenanceMode && autoMaintenanceActive) {
                    setMaintenanceMode(false, Bukkit.getConsoleSender(), true);
                } else if (!maintenanceMode && configManager.isDynamicRadiusEnabled()) {
                    int currentRadius = configManager.getDynamicRadius();
                    int defaultRadius = configManager.getDefaultRadius();
                    // Growth stops at the configured default, one step per EXCELLENT report.
                    if (currentRadius < defaultRadius) {
                        configManager.setDynamicRadius(currentRadius + 1);
                        getLogger().fine(languageManager.getMessage("radius-increased",
                                Collections.singletonMap("radius", String.valueOf(currentRadius + 1))));
                    }
                }
            }
            default -> { }
        }
    }

    /**
     * Uses the same thresholds in both directions: maintenance starts when tick time or memory
     * goes strictly above its limit and ends, if auto-started, only when both are strictly below;
     * with limits 50 ms and 85%, a tick time of exactly 50 ms at 80% memory does neither.
     */
    private void adjustSettingsBasedOnPerformance() {
        PerformanceMonitor.PerformanceData data = performanceMonitor.getCurrentPerformance();

        if (maintenanceMode) {
            if (autoMaintenanceActive &&
                data.tickTime < configManager.getMaintenanceModeTickTimeThreshold() &&
                data.memoryPercentage < configManager.getMaintenanceModeMemoryThreshold()) {
                setMaintenanceMode(false, Bukkit.getConsoleSender(), true);
            }
        } else {
            if (data.tickTime > configManager.getMaintenanceModeTickTimeThreshold() ||
                data.memoryPercentage > configManager.getMaintenanceModeMemoryThreshold()) {
                setMaintenanceMode(true, Bukkit.getConsoleSender(), true);
            }
        }
    }

    /**
     * A null world counts as blacklisted, and names match case-insensitively against the
     * configured list on every call.
     */
    @Override
    public boolean isWorldBlacklisted(World world) {
        return world == null || configManager.getWorldBlacklist().stream()
            .anyMatch(blacklisted -> blacklisted.equalsIgnoreCase(world.getName()));
    }

    /**
     * Turns three event types into counters: PRE_LOAD is counted as a cache miss, CACHE_HIT as a
     * hit, OPTIMIZATION_START as a run; displayMetrics reads these names.
     */
    private void setupEventListeners() {
        if (advancedFeaturesEnabled) {
            eventManager.registerListener(ChunkEventManager.ChunkEventType.PRE_LOAD, event -> {
                metricsCollector.recordMetric("cache_misses", 1);
            });

            eventManager.registerListener(ChunkEventManager.ChunkEventType.CACHE_HIT, event -> {
                metricsCollector.recordMetric("cache_hits", 1);
            });

            eventManager.registerListener(ChunkEventManager.ChunkEventType.OPTIMIZATION_START, event -> {
                metricsCollector.recordMetric("optimization_runs", 1);
            });
        }
    }

    /**
     * MONITOR priority runs this after all other priorities have had their chance to change the
     * destination.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerTeleport(PlayerTeleportEvent event) {
        Location to = event.getTo();
        if (to == null || to.getWorld() == null) return;
        if (isWorldBlacklisted(to.getWorld())) return;
        if (teleportPreloader == null || !teleportPreloader.isEnabled()) return;
        teleportPreloader.onTeleport(event.getPlayer(), event.getFrom(), to);
    }

    /**
     * Every 20 ticks records TPS, tick time, used heap in MB, loaded chunks and online players as
     * time-series points, plus tick time and memory percent as counters.
     */
    private void updateMetrics() {
        if (!advancedFeaturesEnabled) return;

        double tickTime = performanceMonitor.getAverageTickTime();
        double memoryUsage = memoryManager.getMemoryUsageFraction() * 100;
        int loadedChunks = performanceMonitor.getTotalLoadedChunks();
        int onlinePlayers = Bukkit.getOnlinePlayers().size();
        double tps = getCurrentTps();
        Runtime runtime = Runtime.getRuntime();
        // Used heap is total minus free, divided by 1048576 with integer division, so 1572864000
        // bytes gives 1500.
        long usedMemoryMB = (runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024);

        metricsCollector.recordTimeSeriesPoint("tps", tps);
        metricsCollector.recordTimeSeriesPoint("tick_time", tickTime);
        metricsCollector.recordTimeSeriesPoint("memory_mb", usedMemoryMB);
        metricsCollector.recordTimeSeriesPoint("loaded_chunks", loadedChunks);
        metricsCollector.recordTimeSeriesPoint("online_players", onlinePlayers);

        // The counter values are truncated to whole numbers by the long cast.
        metricsCollector.recordMetric("tick_time", (long)tickTime);
        metricsCollector.recordMetric("memory_usage", (long)memoryUsage);
    }

    private void analyzeChunks(CommandSender sender, String[] args) {
        if (!advancedFeaturesEnabled) {
            sender.sendMessage(languageManager.chat("advanced-disabled"));
            return;
        }

        LanguageManager lang = languageManager;
        // Without a world argument, every non-blacklisted world is analysed on an async task and
        // each world's lines are posted to the global thread as soon as its statistics are ready.
        if (args.length == 0) {
            sender.sendMessage(lang.header("title-analysis"));

            taskManager.runAsyncTask("analyze", () -> {
                for (World world : Bukkit.getWorlds()) {
                    if (!isWorldBlacklisted(world)) {
                        Map<String, Object> stats = chunkAnalyzer.getWorldStatistics(world);
                        Scheduler.runGlobal(this, () -> {
                            sender.sendMessage(lang.getMessage("analysis-world",
                                    Collections.singletonMap("world", world.getName())));
                            // A status key means the analyser had no data for that world, and only
                            // that status is shown.
                            if (stats.containsKey("status")) {
                                sender.sendMessage(lang.getMessage("analysis-none",
                                        Collections.singletonMap("status", String.valueOf(stats.get("status")))));
                            } else {
                                Map<String, String> ph = new HashMap<>();
                                ph.put("chunks", String.valueOf(stats.get("totalChunks")));
                                ph.put("memory", String.valueOf(stats.get("totalMemoryUsageMB")));
                                ph.put("complexity", df.format(stats.get("averageComplexity")));
                                ph.put("impact", df.format(stats.get("averagePerformanceImpact")));
                                ph.put("high", String.valueOf(stats.get("highPriorityChunks")));
                                ph.put("extreme", String.valueOf(stats.get("extremeComplexityChunks")));
                                ph.put("structures", String.valueOf(stats.get("structureChunks")));
                                ph.put("redstone", String.valueOf(stats.get("redstoneChunks")));
                                ph.put("farms", String.valueOf(stats.get("farmChunks")));
                                ph.put("mobs", String.valueOf(stats.get("totalMobs")));
                                ph.put("avg", df.format(stats.get("averageMobsPerChunk")));
                                ph.put("tiles", String.valueOf(stats.get("totalTileEntities")));
                                sender.sendMessage(lang.getMessage("analysis-chunks", ph));
                                sender.sendMessage(lang.getMessage("analysis-complexity", ph));
                                sender.sendMessage(lang.getMessage("analysis-priority", ph));
                                sender.sendMessage(lang.getMessage("analysis-features", ph));
                                sender.sendMessage(lang.getMessage("analysis-entities", ph));
                            }
                        });
                    }
                }
                // The footer is scheduled five ticks later so it arrives after the per-world
                // blocks already queued.
                Scheduler.runGlobalLater(this, () -> sender.sendMessage(lang.footer()), 5);
            });
        } else {
            // With a world argument, a player sender's own location gives the chunk; the console
            // uses block (0, 64, 0), which is chunk (0, 0).
            World world = Bukkit.getWorld(args[0]);
            if (world != null) {
                Location loc;
                if (sender instanceof Player p) {
                    loc = p.getLocation();
                } else {
                    loc = new Location(world, 0, 64, 0);
                }

                int cx = loc.getBlockX() >> 4;
                int cz = loc.getBlockZ() >> 4;
                ChunkUtils.getChunkAtAsync(world, cx, cz, this).thenAccept(chunk -> {
                    // The chunk is analysed in the completion callback, before the switch to the
                    // global thread for messaging.
                    ChunkAnalyzer.ChunkAnalysisData data = chunkAnalyzer.analyzeChunkSync(chunk);
                    // send on the global thread — getChunkAt above may have completed off-thread
                    Scheduler.runGlobal(this, () -> {
                    Map<String, String> ph = new HashMap<>();
                    ph.put("x", String.valueOf(chunk.getX()));
                    ph.put("z", String.valueOf(chunk.getZ()));
                    sender.sendMessage(lang.header("title-chunk", ph));

                    ph.clear();
                    ph.put("value", String.valueOf(data.complexity));
                    ph.put("level", lang.getMessage(data.getLevelKey()));
                    sender.sendMessage(lang.getMessage("chunk-complexity", ph));
                    sender.sendMessage(lang.getMessage("chunk-priority",
                            Collections.singletonMap("value", String.valueOf(data.priority))));
                    sender.sendMessage(lang.getMessage("chunk-impact",
                            Collections.singletonMap("value", df.format(data.performanceImpact))));
                    sender.sendMessage(lang.getMessage("chunk-memory",
                            Collections.singletonMap("value", String.valueOf(data.estimatedMemoryUsage / 1024))));

                    ph.clear();
                    ph.put("structures", lang.yesNo(data.hasPlayerStructures));
                    ph.put("redstone", lang.yesNo(data.hasRedstone));
                    ph.put("farms", lang.yesNo(data.hasFarmland));
                    sender.sendMessage(lang.getMessage("chunk-features", ph));

                    ph.clear();
                    ph.put("mobs", String.valueOf(data.mobCount));
                    ph.put("passive", String.valueOf(data.passiveEntityCount));
                    ph.put("items", String.valueOf(data.itemCount));
                    ph.put("tiles", String.valueOf(data.tileEntityCount));
                    sender.sendMessage(lang.getMessage("chunk-entities", ph));
                    sender.sendMessage(lang.getMessage("chunk-density",
                            Collections.singletonMap("value", df.format(data.entityDensity))));

                    if (!data.blockCategories.isEmpty()) {
                        sender.sendMessage(lang.getMessage("chunk-blocks"));
                        data.blockCategories.forEach((category, count) ->
                                sender.sendMessage(lang.getMessage("chunk-block-entry",
                                        Map.of("type", category, "count", String.valueOf(count)))));
                    }

                    sender.sendMessage(lang.footer());
                    });
                });
            } else {
                sender.sendMessage(lang.chat("invalid-world", Collections.singletonMap("world", args[0])));
            }
        }
    }

    /**
     * Lists region counts per non-blacklisted world from the region optimizer.
     */
    private void displayRegionInfo(CommandSender sender) {
        if (!advancedFeaturesEnabled) {
            sender.sendMessage(languageManager.chat("advanced-disabled"));
            return;
        }

        sender.sendMessage(languageManager.header("title-regions"));
        for (World world : Bukkit.getWorlds()) {
            if (!isWorldBlacklisted(world)) {
                Map<String, Object> stats = regionOptimizer.getRegionStatistics(world);
                Map<String, String> ph = new HashMap<>();
                ph.put("total", String.valueOf(stats.get("totalRegions")));
                ph.put("active", String.valueOf(stats.get("activeRegions")));
                ph.put("optimized", String.valueOf(stats.get("optimizedRegions")));
                ph.put("high", String.valueOf(stats.get("highActivityRegions")));
                sender.sendMessage(languageManager.getMessage("regions-world",
                        Collections.singletonMap("world", world.getName())));
                sender.sendMessage(languageManager.getMessage("regions-stats", ph));
            }
        }
        sender.sendMessage(languageManager.footer());
    }

    /**
     * Shows TPS and heap, cache hit rate, prefetch figures, load rates, culled entities, tick-time
     * p95 and optimisation runs; called only when advanced features are on.
     */
    private void displayMetrics(CommandSender sender) {
        if (!advancedFeaturesEnabled) {
            sender.sendMessage(languageManager.chat("advanced-disabled"));
            return;
        }

        LanguageManager lang = languageManager;
        Map<String, Object> metrics = metricsCollector.getCurrentMetrics();
        Map<String, Object> prefetchStats = chunkPrefetcher.getPrefetchStatistics();
        double tickTime = performanceMonitor.getAverageTickTime();
        double tps = getCurrentTps();
        Runtime runtime = Runtime.getRuntime();
        long maxMemory = runtime.maxMemory() / (1024 * 1024);
        long usedMemory = (runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024);

        sender.sendMessage(lang.header("title-metrics"));

        Map<String, String> ph = new HashMap<>();
        ph.put("tps", tpsColor(tps) + df.format(tps));
        ph.put("tick", df.format(tickTime));
        ph.put("used", String.valueOf(usedMemory));
        ph.put("max", String.valueOf(maxMemory));
        sender.sendMessage(lang.getMessage("metrics-tps", ph));

        if (metrics.containsKey("cache_hits") || metrics.containsKey("cache_misses")) {
            // Counter metrics are maps holding their total under "count" as a Long; one not yet
            // recorded counts 0.
            Map<String, Object> cacheHits = (Map<String, Object>) metrics.getOrDefault("cache_hits", Map.of("count", 0L));
            Map<String, Object> cacheMisses = (Map<String, Object>) metrics.getOrDefault("cache_misses", Map.of("count", 0L));
            long hits = (Long) cacheHits.get("count");
            long misses = (Long) cacheMisses.get("count");
            // Hit rate in percent, 0 when nothing was counted: 30 hits and 10 misses give 75.
            double hitRate = (hits + misses) > 0 ? ((double) hits / (hits + misses)) * 100 : 0;
            ph.clear();
            ph.put("hits", String.valueOf(hits));
            ph.put("misses", String.valueOf(misses));
            ph.put("rate", df.format(hitRate));
            sender.sendMessage(lang.getMessage("metrics-cache", ph));
        } else {
            sender.sendMessage(lang.getMessage("metrics-cache-none"));
        }

        ph.clear();
        ph.put("total", String.valueOf(prefetchStats.get("totalPrefetched")));
        ph.put("cache", String.valueOf(prefetchStats.get("cacheSize")));
        ph.put("tracked", String.valueOf(prefetchStats.get("trackedPlayers")));
        // Average prefetch confidence is a fraction and is scaled to a percentage; the value must
        // be a Double or the cast fails.
        ph.put("confidence", df.format(((Double) prefetchStats.get("averageConfidence")) * 100));
        sender.sendMessage(lang.getMessage("metrics-prefetch", ph));

        MetricsCollector.MetricData loads = metricsCollector.getMetric("chunks_loaded");
        MetricsCollector.MetricData unloads = metricsCollector.getMetric("chunks_unloaded");
        MetricsCollector.TimeSeries ticks = metricsCollector.getSeries("tick_time");
        ph.clear();
        // Metrics not yet recorded show as 0 instead of failing on null.
        ph.put("loads", String.valueOf(loads != null ? loads.getRatePerMinute() : 0));
        ph.put("unloads", String.valueOf(unloads != null ? unloads.getRatePerMinute() : 0));
        ph.put("culled", String.valueOf(entityLimiter != null ? entityLimiter.getStats().get("totalCulled") : 0));
        // Asks the tick-time series for its 95th percentile with 300 as the second argument.
        ph.put("p95", df.format(ticks != null ? ticks.getPercentile(95, 300) : 0));
        sender.sendMessage(lang.getMessage("metrics-rates", ph));

        if (metrics.containsKey("optimization_runs")) {
            Map<String, Object> optRuns = (Map<String, Object>) metrics.get("optimization_runs");
            sender.sendMessage(lang.getMessage("metrics-runs",
                    Collections.singletonMap("count", String.valueOf(optRuns.get("count")))));
        }

        sender.sendMessage(lang.footer());
    }

    /**
     * Non-admins get null, which leaves completion to Bukkit's default handling.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!sender.hasPermission("chunkmanager.admin")) return null;

        String cmdName = command.getName().toLowerCase();

        // /cm offers only "help", since without arguments it opens the menu.
        if (cmdName.equals("cm") && args.length == 1) {
            return Collections.singletonList("help");
        }
        if (cmdName.equals("maintenance") && args.length == 1) {
            return Arrays.asList("on", "off", "auto", "status");
        } else if (cmdName.equals("chunklang") && args.length == 1) {
            return new ArrayList<>(languageManager.getAvailableLanguages().keySet());
        } else if (cmdName.equals("chunkanalyze") && args.length == 1) {
            return Bukkit.getWorlds().stream().map(WorldInfo::getName).collect(Collectors.toList());
        } else if (cmdName.equals("cmfreeze") && args.length == 1) {
            return Arrays.asList("add", "remove", "list", "clear");
        } else if (cmdName.equals("cmfreeze") && args.length == 2 && args[0].equalsIgnoreCase("clear")) {
            return Collections.singletonList("confirm");
        } else if (cmdName.equals("cmpregen")) {
            if (args.length == 1) {
                return Arrays.asList("start", "stop", "status", "resume");
            } else if (args.length == 2 && args[0].equalsIgnoreCase("start")) {
                // The second argument of start may be a world name or a radius, so both world
                // names and a few sample radii are offered.
                List<String> suggestions = new ArrayList<>(Bukkit.getWorlds().stream().map(WorldInfo::getName).collect(Collectors.toList()));
                suggestions.addAll(Arrays.asList("5", "10", "25", "50"));
                return suggestions;
            }
        }

        return null;
    }

    @Override
    public int getCurrentRadius() {
        return configManager.getDynamicRadius();
    }

    @Override
    public boolean isMaintenanceMode() {
        return maintenanceMode;
    }

    @Override
    public void setMaintenanceMode(boolean enabled) {
        setMaintenanceMode(enabled, Bukkit.getConsoleSender(), false);
    }

    @Override
    public void setPlayerRadius(Player player, int radius) {
        playerRadiusOverrides.put(player.getUniqueId(), radius);
    }

    @Override
    public int getPlayerRadius(Player player) {
        return getEffectiveRadius(player);
    }

    @Override
    public CompletableFuture<PerformanceMonitor.WorldStatistics> getWorldStatistics(World world) {
        CompletableFuture<PerformanceMonitor.WorldStatistics> future = new CompletableFuture<>();
        Scheduler.runGlobal(this, () -> future.complete(performanceMonitor.gatherWorldStatistics(world)));
        return future;
    }

    @Override
    public Map<String, String> getPerformanceInfo() {
        return performanceMonitor.getPerformanceInfo();
    }

    @Override
    public void forceChunkOptimization() {
        Scheduler.runGlobal(this, () -> {
            for (World world : Bukkit.getWorlds()) {
                if (!isWorldBlacklisted(world)) {
                    smartUnloader.performSmartUnload(world, 100);
                }
            }
        });
    }

    @Override
    public void forceGarbageCollection() {
        memoryManager.forceGarbageCollection();
    }

    @Override
    public void reloadConfiguration() {
        configManager.reload();
        languageManager.reloadLanguages();
    }

    @Override
    public int getLoadedChunksCount() {
        return performanceMonitor.getTotalLoadedChunks();
    }

    @Override
    public int getQueuedChunksCount() {
        return chunkCache.getQueueSize();
    }

    @Override
    public double getAverageTickTime() {
        return performanceMonitor.getAverageTickTime();
    }

    @Override
    public double getMemoryUsagePercentage() {
        return memoryManager.getMemoryUsageFraction() * 100;
    }

    /**
     * These getters expose the current component instances; the advanced-feature ones and both
     * preloaders return null when advanced features are off.
     */
    public ConfigurationManager getConfigManager() { return configManager; }
    public PerformanceMonitor getPerformanceMonitor() { return performanceMonitor; }
    public MemoryManager getMemoryManager() { return memoryManager; }
    public ChunkProcessor getChunkProcessor() { return chunkProcessor; }
    public ChunkCache getChunkCache() { return chunkCache; }
    public MetricsCollector getMetricsCollector() { return metricsCollector; }
    public boolean isManualOverride() { return manualOverride; }
    public GuiManager getGuiManager() { return guiManager; }
    public RegionOptimizer getRegionOptimizer() { return regionOptimizer; }
    public ChunkAnalyzer getChunkAnalyzer() { return chunkAnalyzer; }
    public WorldSettingsManager getWorldSettingsManager() { return worldSettingsManager; }
    public ChunkFreezer getChunkFreezer() { return chunkFreezer; }
    public ChunkVisualizer getChunkVisualizer() { return chunkVisualizer; }
    public SmartChunkUnloader getSmartUnloader() { return smartUnloader; }
    public PreloadGuard getPreloadGuard() { return preloadGuard; }
    public ChunkPreGen getChunkPreGen() { return chunkPreGen; }
    public LanguageManager getLanguageManager() { return languageManager; }
    public TpsThrottler getTpsThrottler() { return tpsThrottler; }
    public EntityLimiter getEntityLimiter() { return entityLimiter; }
    public ChunkCostTracker getCostTracker() { return costTracker; }
    public RegionTickMonitor getRegionTickMonitor() { return regionTickMonitor; }
    public MapOverlayManager getMapOverlay() { return mapOverlay; }
    public PapiBridge getPapiBridge() { return papiBridge; }
    public PlayerAdaptiveLoader getAdaptiveLoader() { return adaptiveLoader; }
    public AfkManager getAfkManager() { return afkManager; }
    public ChunkTicketManager getTicketManager() { return ticketManager; }
    public TeleportPreloader getTeleportPreloader() { return teleportPreloader; }
    public PortalPreloader getPortalPreloader() { return portalPreloader; }
    public ChunkPrefetcher getChunkPrefetcher() { return chunkPrefetcher; }
    public ChunkEventManager getEventManager() { return eventManager; }

    /**
     * Lists up to ten regions from getLaggiest(10), each with rank, world, region coordinates,
     * coloured MSPT and TPS.
     */
    private void displayRegionTps(CommandSender sender) {
        LanguageManager lang = languageManager;
        if (regionTickMonitor == null || !regionTickMonitor.isEnabled()) {
            sender.sendMessage(lang.chat("rtps-disabled"));
            return;
        }
        List<RegionTickMonitor.RegionStats> list = regionTickMonitor.getLaggiest(10);
        if (list.isEmpty()) {
            sender.sendMessage(lang.chat("rtps-none"));
            return;
        }
        sender.sendMessage(lang.header("title-rtps", Collections.singletonMap("count", String.valueOf(list.size()))));
        int i = 1;
        for (RegionTickMonitor.RegionStats s : list) {
            // MSPT above 70 is red, above 55 gold, above 45 yellow and anything else green, so 60
            // shows gold.
            ChatColor c = s.avgMspt > 70 ? ChatColor.RED
                    : s.avgMspt > 55 ? ChatColor.GOLD
                    : s.avgMspt > 45 ? ChatColor.YELLOW : ChatColor.GREEN;
            Map<String, String> ph = new HashMap<>();
            ph.put("rank", String.valueOf(i++));
            ph.put("world", s.worldName);
            ph.put("x", String.valueOf(s.regionX));
            ph.put("z", String.valueOf(s.regionZ));
            ph.put("mspt", c + df.format(s.avgMspt));
            ph.put("tps", df.format(s.getTps()));
            sender.sendMessage(lang.getMessage("rtps-entry", ph));
        }
        sender.sendMessage(lang.footer());
    }

    private void handleMapCommand(CommandSender sender, String[] args) {
        LanguageManager lang = languageManager;
        if (mapOverlay == null) { sender.sendMessage(lang.chat("map-missing")); return; }
        // With no argument, shows whether the overlay is on and whether any map hook is present,
        // then usage.
        if (args.length == 0) {
            Map<String, String> ph = new HashMap<>();
            ph.put("state", lang.onOff(mapOverlay.isEnabled()));
            ph.put("hooks", lang.yesNo(mapOverlay.isAnyAvailable()));
            sender.sendMessage(lang.chat("map-status", ph));
            sender.sendMessage(lang.getMessage("usage-map"));
            return;
        }
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "refresh" -> { mapOverlay.refresh(); sender.sendMessage(lang.chat("map-refreshed")); }
            case "on" -> { mapOverlay.setEnabled(true); sender.sendMessage(lang.chat("map-enabled")); }
            case "off" -> { mapOverlay.setEnabled(false); sender.sendMessage(lang.chat("map-disabled")); }
            default -> sender.sendMessage(lang.chat("usage-map"));
        }
    }

    private void displayTopChunksConsole(CommandSender sender) {
        if (costTracker == null || !costTracker.isEnabled()) {
            sender.sendMessage(languageManager.chat("cmtop-empty"));
            return;
        }
        List<ChunkCostTracker.ChunkCost> top = costTracker.getTopChunks(10);
        if (top.isEmpty()) {
            sender.sendMessage(languageManager.chat("cmtop-empty"));
            return;
        }
        sender.sendMessage(languageManager.header("title-top", Collections.singletonMap("count", String.valueOf(top.size()))));
        for (int i = 0; i < top.size(); i++) {
            ChunkCostTracker.ChunkCost c = top.get(i);
            Map<String, String> ph = new HashMap<>();
            ph.put("rank", String.valueOf(i + 1));
            ph.put("world", c.worldName);
            ph.put("x", String.valueOf(c.x));
            ph.put("z", String.valueOf(c.z));
            ph.put("cost", df.format(c.costScore));
            ph.put("entities", String.valueOf(c.entityCount));
            ph.put("tiles", String.valueOf(c.tileEntityCount));
            sender.sendMessage(languageManager.getMessage("cmtop-entry", ph));
        }
        sender.sendMessage(languageManager.footer());
    }

    @Override
    public boolean isBedrockPlayer(Player player) {
        // Returns false whenever the adaptive loader does not exist.
        return adaptiveLoader != null && adaptiveLoader.isBedrockPlayer(player);
    }

    @Override
    public double getCurrentTps() {
        return performanceMonitor.getTps();
    }
}
