// Stand-in server for the Bukkit/Paper API, written for this project.
package standin;

import java.io.*;
import java.lang.reflect.*;
import java.net.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.logging.Level;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.*;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.*;
import org.bukkit.plugin.java.*;

/** Loads plugins like a server (plugin.yml, own class loader), holds their commands, permissions and handlers. */
public class PluginManagerImpl implements PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method, EventPriority priority, boolean ignoreCancelled) {}

    private final StandInServer server;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<Class<?>, List<Handler>> handlers = new ConcurrentHashMap<>();
    final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    final Map<String, Permission> permissions = new ConcurrentHashMap<>();
    private final Map<Plugin, URLClassLoader> loaders = new ConcurrentHashMap<>();
    private final JavaPluginLoader javaLoader = new JavaPluginLoader();

    PluginManagerImpl(StandInServer server) { this.server = server; }

    // ---- plugins ----

    @Override public synchronized Plugin getPlugin(String name) { return plugins.get(name.toLowerCase(Locale.ROOT)); }
    public synchronized Plugin[] getPlugins() { return plugins.values().toArray(new Plugin[0]); }

    /** Main thread: loads a plugin jar or classes directory, then runs onLoad and enables it. */
    Plugin load(File file) throws IOException, InvalidDescriptionException, ReflectiveOperationException {
        URLClassLoader loader = new PluginClassLoader(new URL[] {file.toURI().toURL()}, getClass().getClassLoader(), server.folia, List.copyOf(loaders.values()));
        URL yml = loader.findResource("plugin.yml");
        if (yml == null) throw new InvalidDescriptionException(file + " does not contain plugin.yml");
        PluginDescriptionFile description;
        URLConnection connection = yml.openConnection();
        connection.setUseCaches(false);
        try (InputStream in = connection.getInputStream()) {
            description = new PluginDescriptionFile(in);
        }
        if (getPlugin(description.getName()) != null) throw new IllegalStateException("Plugin " + description.getName() + " is already loaded");
        Class<?> main = Class.forName(description.getMain(), true, loader);
        File dataFolder = new File(server.getDirectory(), "plugins/" + description.getName());
        JavaPlugin plugin = javaLoader.instantiate(main.asSubclass(JavaPlugin.class), server, description, dataFolder, file, loader);
        synchronized (this) { plugins.put(description.getName().toLowerCase(Locale.ROOT), plugin); }
        loaders.put(plugin, loader);
        for (Permission p : description.getPermissions()) permissions.putIfAbsent(p.getName().toLowerCase(Locale.ROOT), p);
        description.getCommands().forEach((name, props) -> registerCommand(plugin, name, props));
        plugin.getLogger().info("Loading " + description.getFullName());
        // Here onLoad and enabling run back to back for each plugin. A server first calls onLoad
        // on every plugin and enables them all later, so here a plugin's onLoad can already see
        // the plugins loaded before it enabled.
        plugin.onLoad();
        plugin.getLogger().info("Enabling " + description.getFullName());
        try {
            javaLoader.enablePlugin(plugin);
        } catch (Throwable t) {
            server.getLogger().log(Level.SEVERE, "Error occurred while enabling " + description.getFullName() + " (Is it up to date?)", t);
            disablePlugin(plugin);
        }
        return plugin;
    }

    private void registerCommand(Plugin plugin, String name, Map<String, Object> props) {
        PluginCommand cmd = new PluginCommand(name, plugin);
        if (props.get("description") != null) cmd.setDescription(String.valueOf(props.get("description")));
        if (props.get("usage") != null) cmd.setUsage(String.valueOf(props.get("usage")));
        if (props.get("permission") != null) cmd.setPermission(String.valueOf(props.get("permission")));
        List<String> aliases = new ArrayList<>();
        if (props.get("aliases") instanceof List<?> l) for (Object a : l) aliases.add(String.valueOf(a));
        else if (props.get("aliases") != null) aliases.add(String.valueOf(props.get("aliases")));
        String prefix = plugin.getName().toLowerCase(Locale.ROOT) + ":";
        for (String label : concat(name, aliases)) {
            commands.putIfAbsent(label.toLowerCase(Locale.ROOT), cmd);
            commands.putIfAbsent(prefix + label.toLowerCase(Locale.ROOT), cmd);
        }
    }

    private static List<String> concat(String first, List<String> rest) {
        List<String> out = new ArrayList<>(rest);
        out.add(0, first);
        return out;
    }

    /** Adds and enables a stand-in plugin (the optional plugins). */
    void registerStandIn(Plugin plugin) {
        synchronized (this) { plugins.put(plugin.getName().toLowerCase(Locale.ROOT), plugin); }
        plugin.getLogger().info("Enabling " + plugin.getDescription().getFullName() + " (stand-in)");
        if (plugin instanceof SimplePlugin sp) sp.setEnabled(true);
    }

    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        plugin.getLogger().info("Disabling " + plugin.getDescription().getFullName());
        try {
            if (plugin instanceof SimplePlugin sp) sp.setEnabled(false);
            else javaLoader.disablePlugin(plugin);
        } catch (Throwable t) {
            server.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getDescription().getFullName(), t);
        }
        server.scheduler.cancel(plugin);
        for (List<Handler> list : handlers.values()) list.removeIf(h -> h.plugin == plugin);
        for (WorldImpl w : server.worlds()) w.removePluginChunkTickets(plugin);
    }

    /** Disables every plugin, last loaded first, and closes their class loaders. */
    void disableAll() {
        List<Plugin> all = new ArrayList<>(List.of(getPlugins()));
        for (int i = all.size() - 1; i >= 0; i--) disablePlugin(all.get(i));
        for (URLClassLoader l : loaders.values()) {
            try { l.close(); } catch (IOException ignored) {}
        }
    }

    // ---- events ----

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // This throws IllegalStateException, while Bukkit throws IllegalPluginAccessException with
        // the same message, so a catch written for Bukkit's type does not match here.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        Set<Method> methods = new HashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method m : methods) {
            EventHandler eh = m.getAnnotation(EventHandler.class);
            if (eh == null || m.isBridge() || m.isSynthetic()) continue;
            Class<?>[] params = m.getParameterTypes();
            if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                plugin.getLogger().severe(plugin.getDescription().getFullName() + " attempted to register an invalid EventHandler method signature \"" + m + "\" in " + listener.getClass());
                continue;
            }
            m.setAccessible(true);
            List<Handler> list = handlers.computeIfAbsent(params[0], k -> new CopyOnWriteArrayList<>());
            synchronized (list) {
                list.add(new Handler(plugin, listener, m, eh.priority(), eh.ignoreCancelled()));
                list.sort(Comparator.comparing(Handler::priority));
            }
        }
    }

    /** Calls the handlers registered for exactly this event's class, NORMAL to MONITOR. */
    @Override
    public void callEvent(Event event) {
        if (event.isAsynchronous() && server.isPrimaryThread())
            throw new IllegalStateException(event.getEventName() + " may only be triggered asynchronously.");
        if (!event.isAsynchronous() && !server.isPrimaryThread())
            throw new IllegalStateException(event.getEventName() + " may only be triggered synchronously.");
        List<Handler> list = handlers.get(event.getClass());
        if (list == null) return;
        for (Handler h : list) {
            if (!h.plugin.isEnabled()) continue;
            if (h.ignoreCancelled && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method.invoke(h.listener, event);
            } catch (InvocationTargetException e) {
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + h.plugin.getDescription().getFullName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Child-first loader over one plugin jar or classes directory, so each load has fresh statics.
     * The server API is always taken from the server; Folia's region classes are hidden unless in Folia mode.
     * A class the plugin lacks is looked up in the plugins loaded before it, as a server does for dependencies.
     */
    static final class PluginClassLoader extends URLClassLoader {
        static { ClassLoader.registerAsParallelCapable(); }
        private static final String[] SERVER_PACKAGES = {"java.", "javax.", "jdk.", "sun.", "org.bukkit.", "io.papermc.",
            "net.md_5.", "org.yaml.", "com.google.gson.", "standin.", "me.clip.", "com.sk89q.", "me.lucko.", "org.dynmap."};
        private final boolean folia;
        private final List<URLClassLoader> earlier;

        PluginClassLoader(URL[] urls, ClassLoader parent, boolean folia, List<URLClassLoader> earlier) {
            super(urls, parent);
            this.folia = folia;
            this.earlier = earlier;
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            if (!folia && name.startsWith("io.papermc.paper.threadedregions.")) throw new ClassNotFoundException(name);
            synchronized (getClassLoadingLock(name)) {
                Class<?> c = findLoadedClass(name);
                boolean server = false;
                for (String p : SERVER_PACKAGES) server |= name.startsWith(p);
                if (c == null && !server) {
                    try { c = findClass(name); } catch (ClassNotFoundException ignored) { }
                    for (int i = 0; c == null && i < earlier.size(); i++) {
                        try { c = earlier.get(i).loadClass(name); } catch (ClassNotFoundException ignored) { }
                    }
                }
                if (c == null) c = getParent().loadClass(name);
                if (resolve) resolveClass(c);
                return c;
            }
        }

        @Override
        public URL getResource(String name) {
            URL url = findResource(name);
            return url != null ? url : super.getResource(name);
        }
    }
}
