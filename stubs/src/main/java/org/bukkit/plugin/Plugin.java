// Stand-in for the Bukkit/Paper server API, written for this project.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;
import org.bukkit.command.TabExecutor;

/** A loaded plugin. */
public interface Plugin extends TabExecutor {
    String getName();
    File getDataFolder();
    PluginDescriptionFile getDescription();
    Logger getLogger();
    boolean isEnabled();
    void onEnable();
    void onDisable();
}
