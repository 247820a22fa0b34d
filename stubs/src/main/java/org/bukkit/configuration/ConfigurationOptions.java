// Stand-in for the Bukkit/Paper server API, written for this project.
package org.bukkit.configuration;

/** Options of a configuration. */
public class ConfigurationOptions {
    private final Configuration configuration;
    private boolean copyDefaults;

    protected ConfigurationOptions(Configuration configuration) { this.configuration = configuration; }

    public Configuration configuration() { return configuration; }

    /** Whether defaults count as set values (and are written when saving). */
    public boolean copyDefaults() { return copyDefaults; }

    public ConfigurationOptions copyDefaults(boolean value) { copyDefaults = value; return this; }
}
