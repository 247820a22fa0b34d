// Stand-in for the Bukkit/Paper server API, written for this project.
package org.bukkit.command;

import java.util.*;

/** A named command with usage, description and an optional permission. */
public abstract class Command {
    private final String name;
    protected String description;
    protected String usageMessage;
    private String permission;

    protected Command(String name, String description, String usageMessage) {
        this.name = name;
        this.description = description == null ? "" : description;
        this.usageMessage = usageMessage == null ? "/" + name : usageMessage;
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        return null;
    }

    public String getName() { return name; }
    public String getDescription() { return description; }
    public String getUsage() { return usageMessage; }
    public Command setDescription(String description) { this.description = description == null ? "" : description; return this; }
    public Command setUsage(String usage) { this.usageMessage = usage == null ? "" : usage; return this; }
    public void setPermission(String permission) { this.permission = permission; }

    /** True when the sender may run this command (no permission set, or the sender has it). */
    public boolean testPermissionSilent(CommandSender target) {
        return permission == null || permission.isEmpty() || target.hasPermission(permission);
    }

    @Override
    public String toString() { return getClass().getName() + '(' + name + ')'; }
}
