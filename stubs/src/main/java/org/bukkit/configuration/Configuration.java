// Stand-in for the Bukkit/Paper server API, written for this project.
package org.bukkit.configuration;

/** A root section that may have a defaults configuration behind it. */
public interface Configuration extends ConfigurationSection {
    void addDefault(String path, Object value);
    Configuration getDefaults();
    ConfigurationOptions options();
}
