// Stand-in for the Bukkit/Paper server API, written for this project.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.TabExecutor;

/** A loaded plugin. */
public interface Plugin extends TabExecutor {
    String getName();
    File getDataFolder();
    PluginDescriptionFile getDescription();
    Logger getLogger();
    boolean isEnabled();
    Server getServer();
    void onEnable();
    void onDisable();
}
