// Stand-in for the Bukkit/Paper server API, written for this project.
package org.bukkit.plugin;

import java.util.logging.*;
import org.bukkit.Bukkit;

/** A plugin's logger: prefixes "[Name] " and hands records to the server logger. */
public class PluginLogger extends Logger {
    private final String prefix;

    public PluginLogger(Plugin context) {
        super(context.getClass().getCanonicalName(), null);
        prefix = "[" + context.getName() + "] ";
        setParent(Bukkit.getServer().getLogger());
        setLevel(Level.ALL);
    }

    @Override
    public void log(LogRecord record) {
        record.setMessage(prefix + record.getMessage());
        super.log(record);
    }
}
