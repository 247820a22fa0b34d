// Stand-in for the Bukkit/Paper server API, written for this project.
package org.bukkit.plugin.java;

import java.io.File;
import org.bukkit.Server;
import org.bukkit.plugin.*;

/** Creates, enables and disables JavaPlugins for the stand-in server. */
public final class JavaPluginLoader {
    static final ThreadLocal<Object[]> PENDING = new ThreadLocal<>();

    /** Instantiates the main class; its JavaPlugin constructor picks up these values. */
    public JavaPlugin instantiate(Class<? extends JavaPlugin> main, Server server, PluginDescriptionFile description,
                                  File dataFolder, File file, ClassLoader loader) throws ReflectiveOperationException {
        PENDING.set(new Object[] {server, description, dataFolder, file, loader});
        try {
            return main.getDeclaredConstructor().newInstance();
        } finally {
            PENDING.remove();
        }
    }

    public void enablePlugin(Plugin plugin) {
        if (plugin instanceof JavaPlugin jp && !jp.isEnabled()) jp.setEnabled(true);
    }

    public void disablePlugin(Plugin plugin) {
        if (plugin instanceof JavaPlugin jp && jp.isEnabled()) jp.setEnabled(false);
    }
}
