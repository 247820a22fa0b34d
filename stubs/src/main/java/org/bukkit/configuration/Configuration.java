// Stand-in for the Bukkit/Paper server API, written for this project.
package org.bukkit.configuration;

/** A root section that may have a defaults configuration behind it. */
public interface Configuration extends ConfigurationSection {
    @Override
    void addDefault(String path, Object value);
    void setDefaults(Configuration defaults);
    Configuration getDefaults();
    ConfigurationOptions options();
}
