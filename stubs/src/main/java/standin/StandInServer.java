// Stand-in server for the Bukkit/Paper API, written for this project.
package standin;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;
import java.util.logging.*;
import io.papermc.paper.threadedregions.scheduler.*;
import org.bukkit.*;
import org.bukkit.command.*;
import org.bukkit.entity.*;
import org.bukkit.event.player.*;
import org.bukkit.inventory.*;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.*;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * A small in-memory Paper (or Folia) server: three flat worlds, players and entities driven from the
 * console, plugins loaded from their jar, a main thread ticking the scheduler.
 *
 * <p>Run: {@code java -jar standin-server.jar [--folia] [--plugins a,b] [--dir serverDir] plugin.jar...}
 * and type console lines ("help" lists them). In tests: {@link #start}, {@link #loadPlugin},
 * {@link #console}, {@link #waitTicks}, {@link #awaitOutput}, {@link #output}, {@link #stop}.
 */
public class StandInServer implements Server {
    final File dir;
    final boolean folia;
    private final Set<String> optional;
    private final boolean testMode;
    private final List<String> output;
    private final Logger logger;
    private final Map<String, WorldImpl> worlds = new LinkedHashMap<>();
    private final List<PlayerImpl> players = new CopyOnWriteArrayList<>();
    private final Map<String, Boolean> ops = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Boolean>> perms = new ConcurrentHashMap<>();
    final SchedulerImpl scheduler;
    final PluginManagerImpl pluginManager;
    private final ConsoleCommandSender consoleSender = new ConsoleSender();
    final Map<String, ConsoleVerb> verbs = new ConcurrentHashMap<>();
    private final List<File> pluginFiles = new CopyOnWriteArrayList<>();
    private final LinkedBlockingQueue<Runnable> mainJobs = new LinkedBlockingQueue<>();
    private final Object tickMonitor = new Object();
    private volatile Thread mainThread;
    private volatile boolean running;
    private volatile long tick;
    private volatile long lagMs;
    private volatile StandInServer successor;
    /** Lines printed by the main thread while a console line runs (main thread only). */
    private List<String> capture;
    // tick timing, guarded by itself
    private final long[] intervals = new long[6000];
    private final long[] durations = new long[100];
    private long measured;

    StandInServer(File dir, boolean folia, Set<String> optional, boolean testMode, List<String> output) {
        this.dir = dir.getAbsoluteFile();
        this.folia = folia;
        this.optional = Set.copyOf(optional);
        this.testMode = testMode;
        this.output = output;
        this.logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                String level = r.getLevel() == Level.SEVERE ? "ERROR" : r.getLevel() == Level.WARNING ? "WARN" : "INFO";
                print("[" + level + "] " + new SimpleFormatter().formatMessage(r));
                if (r.getThrown() != null) {
                    StringWriter sw = new StringWriter();
                    r.getThrown().printStackTrace(new PrintWriter(sw));
                    print(sw.toString().stripTrailing());
                }
            }
            @Override public void flush() {}
            @Override public void close() {}
        });
        worlds.put("world", new WorldImpl(this, "world", World.Environment.NORMAL));
        worlds.put("world_nether", new WorldImpl(this, "world_nether", World.Environment.NETHER));
        worlds.put("world_the_end", new WorldImpl(this, "world_the_end", World.Environment.THE_END));
        scheduler = new SchedulerImpl(this);
        pluginManager = new PluginManagerImpl(this);
    }

    // ======== start, stop, test API ========

    /** Starts a server for tests in this JVM; its main thread ticks as fast as it can (about 1 ms a tick). */
    public static StandInServer start(File dir, boolean folia, Set<String> optionalPlugins) {
        StandInServer s = new StandInServer(dir, folia, optionalPlugins, true, Collections.synchronizedList(new ArrayList<>()));
        s.boot();
        return s;
    }

    private void boot() {
        Bukkit.setServer(this);
        dir.mkdirs();
        running = true;
        mainThread = new Thread(this::loop, "Server thread");
        mainThread.setDaemon(true);
        mainThread.start();
        logger.info("Starting stand-in " + getName() + " server " + getBukkitVersion() + " in " + dir);
        callOnMain(() -> {
            standin.optional.OptionalPlugins.install(this, optional);
            return null;
        });
        logger.info("Done; worlds " + String.join(", ", worlds.keySet()));
    }

    /** The server now running: after a restart, the new instance. */
    public StandInServer live() {
        StandInServer s = this;
        while (s.successor != null) s = s.successor;
        return s;
    }

    /** Loads a plugin jar (or classes directory with plugin.yml) like a server, and enables it. */
    public Plugin loadPlugin(File jarOrClassesDir) {
        StandInServer s = live();
        if (s != this) return s.loadPlugin(jarOrClassesDir);
        File bstats = new File(dir, "plugins/bStats/config.yml");
        try {
            if (!bstats.exists()) {
                bstats.getParentFile().mkdirs();
                Files.writeString(bstats.toPath(), "enabled: false\n");
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + bstats, e);
        }
        Plugin p = callOnMain(() -> pluginManager.load(jarOrClassesDir.getAbsoluteFile()));
        pluginFiles.add(jarOrClassesDir.getAbsoluteFile());
        synchronized (intervals) { measured = 0; } // like a server, TPS is measured from "Done", not during startup
        return p;
    }

    /**
     * Runs one console line on the main thread and returns the lines it printed there. "wait N",
     * "stop" and "restart" are handled by the calling thread.
     */
    public List<String> console(String line) {
        StandInServer s = live();
        if (s != this) return s.console(line);
        String[] words = line.strip().split("\\s+");
        String verb = words[0].toLowerCase(Locale.ROOT);
        if (!testMode && System.console() == null && !line.isBlank()) print("> " + line.strip());
        switch (verb) {
            case "wait" -> {
                try {
                    waitTicks(Integer.parseInt(words[1]));
                } catch (RuntimeException e) {
                    print("Usage: wait <ticks>");
                }
                return List.of();
            }
            case "stop" -> {
                stop();
                if (!testMode) System.exit(0);
                return List.of();
            }
            case "restart" -> {
                restart();
                return List.of();
            }
            default -> { }
        }
        return callOnMain(() -> {
            capture = new ArrayList<>();
            try {
                Console.run(this, line);
            } catch (RuntimeException e) {
                print("Error: " + e.getMessage());
            }
            List<String> out = capture;
            capture = null;
            return out;
        });
    }

    /** Waits (off the main thread) until n more ticks have run. */
    public void waitTicks(int n) {
        StandInServer s = live();
        if (s != this) { s.waitTicks(n); return; }
        if (isPrimaryThread()) throw new IllegalStateException("Cannot wait for ticks on the main thread");
        long target = tick + n;
        synchronized (tickMonitor) {
            while (tick < target && running) {
                try {
                    tickMonitor.wait(100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /** Waits up to maxTicks for any line printed since the server started to contain the text. */
    public boolean awaitOutput(String substring, int maxTicks) {
        for (int i = 0; i <= maxTicks; i++) {
            synchronized (output) {
                for (String l : output) if (l.contains(substring)) return true;
            }
            if (i < maxTicks) waitTicks(1);
        }
        return false;
    }

    /** Everything printed so far (colours stripped), across restarts. */
    public List<String> output() {
        synchronized (output) { return new ArrayList<>(output); }
    }

    /** Disables the plugins and stops the threads (never exits the JVM). */
    public void stop() {
        StandInServer s = live();
        if (s != this) { s.stop(); return; }
        if (!running) return;
        if (isPrimaryThread()) {
            shutdownOnMain();
            return;
        }
        callOnMain(() -> { shutdownOnMain(); return null; });
        try {
            mainThread.join(5000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        scheduler.pool.shutdownNow();
    }

    private void shutdownOnMain() {
        logger.info("Stopping server");
        for (PlayerImpl p : players) quit(p);
        pluginManager.disableAll();
        running = false;
    }

    /** Stops this server and starts a new one in the same directory with the same options and plugins. */
    public StandInServer restart() {
        StandInServer s = live();
        if (s != this) return s.restart();
        List<File> files = new ArrayList<>(pluginFiles);
        stop();
        StandInServer next = new StandInServer(dir, folia, optional, testMode, output);
        next.boot();
        successor = next;
        for (File f : files) next.loadPlugin(f);
        return next;
    }

    public static void main(String[] args) throws IOException {
        boolean folia = false;
        Set<String> optional = new LinkedHashSet<>();
        File dir = new File("server");
        List<File> jars = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--folia" -> folia = true;
                case "--plugins" -> { for (String p : args[++i].split(",")) if (!p.isBlank()) optional.add(p.trim()); }
                case "--dir" -> dir = new File(args[++i]);
                default -> jars.add(new File(args[i]));
            }
        }
        StandInServer s = new StandInServer(dir, folia, optional, false, Collections.synchronizedList(new ArrayList<>()));
        s.boot();
        for (File jar : jars) {
            try {
                s.loadPlugin(jar);
            } catch (RuntimeException e) {
                s.logger.log(Level.SEVERE, "Could not load plugin " + jar, e);
            }
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) s.console(line);
        s.live().print("End of input");
        s.stop();
        System.exit(0);
    }

    // ======== main thread ========

    private void loop() {
        long last = System.nanoTime();
        while (running) {
            long start = System.nanoTime();
            tick++;
            for (WorldImpl w : worlds.values()) w.completeAsyncLoads();
            for (int n = mainJobs.size(); n > 0; n--) safely(mainJobs.poll());
            scheduler.tick(tick);
            if (lagMs > 0) sleepNanos(lagMs * 1_000_000L);
            long end = System.nanoTime();
            synchronized (intervals) {
                intervals[(int) (measured % intervals.length)] = start - last;
                durations[(int) (measured % durations.length)] = end - start;
                measured++;
            }
            last = start;
            synchronized (tickMonitor) { tickMonitor.notifyAll(); }
            long pause = testMode ? 1_000_000L : 50_000_000L - (System.nanoTime() - start);
            if (pause > 0 && mainJobs.isEmpty()) sleepNanos(pause);
        }
        for (Runnable r; (r = mainJobs.poll()) != null; ) safely(r);
        synchronized (tickMonitor) { tickMonitor.notifyAll(); }
    }

    private void safely(Runnable r) {
        try {
            r.run();
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Error on the main thread", t);
        }
    }

    private static void sleepNanos(long nanos) {
        try {
            Thread.sleep(nanos / 1_000_000L, (int) (nanos % 1_000_000L));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    long currentTick() { return tick; }

    /** Runs on the main thread and waits for the result (directly when already there). */
    <T> T callOnMain(Callable<T> job) {
        if (isPrimaryThread()) {
            try {
                return job.call();
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        if (!running) throw new IllegalStateException("The server is not running");
        FutureTask<T> task = new FutureTask<>(job);
        mainJobs.add(task);
        try {
            return task.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } catch (ExecutionException e) {
            if (e.getCause() instanceof RuntimeException re) throw re;
            if (e.getCause() instanceof Error err) throw err;
            throw new IllegalStateException(e.getCause());
        }
    }

    /** Runs on the main thread at the next tick. */
    void runOnMainLater(Runnable job) { mainJobs.add(job); }

    /** Measured ticks per second over the last n ticks, at most 20. */
    private double tpsOver(int n) {
        synchronized (intervals) {
            int count = (int) Math.min(n, Math.min(measured, intervals.length));
            if (count == 0) return 20.0;
            long sum = 0;
            for (int i = 1; i <= count; i++) sum += intervals[(int) ((measured - i) % intervals.length)];
            return Math.min(20.0, 1e9 * count / Math.max(1, sum));
        }
    }

    /** Ticks per second over the last 40 ticks (for the spark stand-in). */
    public double tps() { return tpsOver(40); }

    /** Mean duration of the last 100 ticks in milliseconds (for the spark stand-in). */
    public double averageTickMillis() {
        synchronized (intervals) {
            int count = (int) Math.min(measured, durations.length);
            if (count == 0) return 0;
            long sum = 0;
            for (int i = 0; i < count; i++) sum += durations[i];
            return sum / 1e6 / count;
        }
    }

    /**
     * Unlike Paper, whose getTPS gives averages over the last 1, 5 and 15 minutes, these are plain
     * means over the last 40, 1200 and 6000 measured tick intervals, so at 20 ticks a second they
     * cover 2 seconds, 1 minute and 5 minutes.
     */
    @Override public double[] getTPS() { return new double[] {tpsOver(40), tpsOver(1200), tpsOver(6000)}; }
    @Override public double getAverageTickTime() { return averageTickMillis(); }

    void setLag(long ms) { lagMs = Math.max(0, ms); }

    // ======== output ========

    /** Prints to standard output (colour codes stripped) and records the lines. */
    public void print(String text) {
        for (String line : ChatColor.stripColor(String.valueOf(text)).split("\n")) {
            output.add(line);
            if (capture != null && Thread.currentThread() == mainThread) capture.add(line);
            System.out.println(line);
        }
    }

    // ======== extension points for the optional plugins ========

    public void addConsoleVerb(String verb, ConsoleVerb handler) { verbs.put(verb.toLowerCase(Locale.ROOT), handler); }

    public void registerStandInPlugin(Plugin plugin) { callOnMain(() -> { pluginManager.registerStandIn(plugin); return null; }); }

    /** The online player with that name (any case), or null. */
    public Player findPlayer(String name) {
        for (PlayerImpl p : players) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    public File getDirectory() { return dir; }

    // ======== players ========

    List<PlayerImpl> players() { return players; }
    Collection<WorldImpl> worlds() { return worlds.values(); }
    WorldImpl world(String name) { return worlds.get(name); }

    /** Offline-mode UUID, or a Floodgate-style one (upper 64 bits zero) for a Bedrock player. */
    static UUID uuidFor(String name, boolean bedrock) {
        if (bedrock) return new UUID(0L, 0x0009_0000_0000_0000L | (name.hashCode() & 0xffffffffL));
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    PlayerImpl join(String name, Location at, boolean bedrock) {
        PlayerImpl p = new PlayerImpl(this, name, uuidFor(name, bedrock), at);
        at.getWorld().getChunkAt(at.getBlockX() >> 4, at.getBlockZ() >> 4);
        ((WorldImpl) at.getWorld()).addEntity(p);
        players.add(p);
        PlayerJoinEvent event = new PlayerJoinEvent(p, ChatColor.YELLOW + name + " joined the game");
        pluginManager.callEvent(event);
        if (event.getJoinMessage() != null) print(event.getJoinMessage());
        return p;
    }

    void quit(PlayerImpl p) {
        p.closeInventory();
        PlayerQuitEvent event = new PlayerQuitEvent(p, ChatColor.YELLOW + p.getName() + " left the game");
        pluginManager.callEvent(event);
        players.remove(p);
        ((WorldImpl) p.getWorld()).removeEntity(p);
        if (event.getQuitMessage() != null) print(event.getQuitMessage());
    }

    boolean isOp(String name) { return ops.getOrDefault(name.toLowerCase(Locale.ROOT), false); }
    void setOp(String name, boolean op) { ops.put(name.toLowerCase(Locale.ROOT), op); }

    /** Sets (true/false) or clears (null) a player's explicit permission. */
    void setPermission(String name, String node, Boolean value) {
        Map<String, Boolean> map = perms.computeIfAbsent(name.toLowerCase(Locale.ROOT), k -> new ConcurrentHashMap<>());
        if (value == null) map.remove(node.toLowerCase(Locale.ROOT)); else map.put(node.toLowerCase(Locale.ROOT), value);
    }

    /** Permissions in effect: plugin.yml defaults that apply, then explicit settings, each with its children. */
    private Map<String, Boolean> effective(PlayerImpl p) {
        Map<String, Boolean> eff = new HashMap<>();
        boolean op = p.isOp();
        for (Permission perm : pluginManager.permissions.values()) if (perm.getDefault().getValue(op)) apply(eff, perm.getName(), true, 0);
        Map<String, Boolean> explicit = perms.get(p.getName().toLowerCase(Locale.ROOT));
        if (explicit != null) explicit.forEach((node, v) -> apply(eff, node, v, 0));
        return eff;
    }

    private void apply(Map<String, Boolean> eff, String node, boolean value, int depth) {
        eff.put(node.toLowerCase(Locale.ROOT), value);
        Permission perm = pluginManager.permissions.get(node.toLowerCase(Locale.ROOT));
        if (perm != null && depth < 16) perm.getChildren().forEach((child, v) -> apply(eff, child, value == v, depth + 1));
    }

    boolean hasPermission(PlayerImpl p, String node) {
        Boolean v = effective(p).get(node.toLowerCase(Locale.ROOT));
        if (v != null) return v;
        Permission perm = pluginManager.permissions.get(node.toLowerCase(Locale.ROOT));
        return perm != null ? perm.getDefault().getValue(p.isOp()) : p.isOp();
    }

    // ======== Server ========

    @Override public String getName() { return folia ? "Folia" : "Paper"; }
    @Override public String getVersion() { return "standin-1.0 (MC: 1.20.6)"; }
    @Override public String getBukkitVersion() { return "1.20.6-R0.1-SNAPSHOT"; }
    /**
     * This stub always reports offline mode, while a real server takes online mode from its
     * settings.
     */
    @Override public boolean getOnlineMode() { return false; }
    @Override public Logger getLogger() { return logger; }
    @Override public Collection<? extends Player> getOnlinePlayers() { return Collections.unmodifiableList(new ArrayList<>(players)); }

    /**
     * This stub only finds an exact name match, ignoring case; Bukkit's getPlayer(String) also
     * falls back to an online player whose name starts with the given text.
     */
    public Player getPlayer(String name) { return findPlayer(name); }

    @Override
    public Player getPlayer(UUID id) {
        for (PlayerImpl p : players) if (p.getUniqueId().equals(id)) return p;
        return null;
    }

    @Override public List<World> getWorlds() { return new ArrayList<>(worlds.values()); }
    @Override public World getWorld(String name) { return worlds.get(name); }

    @Override public BukkitScheduler getScheduler() { return scheduler; }
    @Override public PluginManager getPluginManager() { return pluginManager; }
    @Override public ConsoleCommandSender getConsoleSender() { return consoleSender; }
    @Override public boolean isPrimaryThread() { return Thread.currentThread() == mainThread; }
    @Override public PluginCommand getPluginCommand(String name) { return pluginManager.commands.get(name.toLowerCase(Locale.ROOT)); }

    @Override
    public int broadcastMessage(String message) {
        for (PlayerImpl p : players) p.sendMessage(message);
        consoleSender.sendMessage(message);
        return players.size();
    }

    /** Runs a command line (without "/") for a sender; false when no plugin command has that label. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] split = commandLine.split(" ");
        PluginCommand cmd = getPluginCommand(split[0]);
        if (cmd == null) return false;
        String[] args = new String[split.length - 1];
        System.arraycopy(split, 1, args, 0, args.length);
        try {
            cmd.execute(sender, split[0].toLowerCase(Locale.ROOT), args);
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Unhandled exception executing command '" + commandLine + "' in plugin "
                    + cmd.getPlugin().getDescription().getFullName(), t);
            sender.sendMessage(ChatColor.RED + "An internal error occurred while attempting to perform this command");
        }
        return true;
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) throw new IllegalArgumentException("Chests must have a size that is a multiple of 9, between 9 and 54 slots (" + size + ")");
        return new InventoryImpl(owner, size, title == null ? "Chest" : title);
    }

    @Override public GlobalRegionScheduler getGlobalRegionScheduler() { return scheduler.global; }
    @Override public AsyncScheduler getAsyncScheduler() { return scheduler.async; }
    @Override public RegionScheduler getRegionScheduler() { return scheduler.region; }
    /**
     * Ownership here just means being on the single main thread, in Folia mode as well. Real Folia
     * ticks regions on several threads, so different threads can own different regions at the same
     * time.
     */
    @Override public boolean isOwnedByCurrentRegion(World world, int chunkX, int chunkZ) { return isPrimaryThread(); }
    @Override public boolean isOwnedByCurrentRegion(Entity entity) { return isPrimaryThread(); }

    /** The console: sees every message with colours stripped, has every permission. */
    private final class ConsoleSender implements ConsoleCommandSender {
        @Override public void sendMessage(String message) { if (message != null) print(message); }
        /**
         * This stub grants the console every permission. Bukkit's console is an operator but is
         * still denied any permission whose default is false or not-op.
         */
        @Override public boolean hasPermission(String name) { return true; }
    }
}
