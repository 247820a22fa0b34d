// Stand-in for the Bukkit/Paper server API, written for this project.
package org.bukkit.command;

/** Both executor and completer. */
public interface TabExecutor extends TabCompleter, CommandExecutor {
}
