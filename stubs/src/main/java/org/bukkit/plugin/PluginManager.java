// Stand-in for the Bukkit/Paper server API, written for this project.
package org.bukkit.plugin;

import org.bukkit.event.*;

/** Plugins and their event handlers. */
public interface PluginManager {
    Plugin getPlugin(String name);
    void registerEvents(Listener listener, Plugin plugin);
    void callEvent(Event event);
}
