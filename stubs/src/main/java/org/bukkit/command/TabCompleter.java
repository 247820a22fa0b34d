// Stand-in for the Bukkit/Paper server API, written for this project.
package org.bukkit.command;

import java.util.List;

/** Suggests arguments; null means "online player names". */
public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args);
}
