// Stand-in for the Bukkit/Paper server API, written for this project.
package org.bukkit.command;

/** The server console. */
public interface ConsoleCommandSender extends CommandSender {
}
