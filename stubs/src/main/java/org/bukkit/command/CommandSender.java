// Stand-in for the Bukkit/Paper server API, written for this project.
package org.bukkit.command;

import org.bukkit.Server;

/** Whoever runs a command: the console or a player. */
public interface CommandSender {
    void sendMessage(String message);
    void sendMessage(String... messages);
    String getName();
    Server getServer();
    boolean hasPermission(String name);
    boolean isPermissionSet(String name);
    boolean isOp();
    void setOp(boolean op);
}
