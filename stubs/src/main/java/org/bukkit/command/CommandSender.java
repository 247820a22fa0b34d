// Stand-in for the Bukkit/Paper server API, written for this project.
package org.bukkit.command;

/** Whoever runs a command: the console or a player. */
public interface CommandSender {
    void sendMessage(String message);
    boolean hasPermission(String name);
}
