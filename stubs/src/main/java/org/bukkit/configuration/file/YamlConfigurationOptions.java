// Stand-in for the Bukkit/Paper server API, written for this project.
package org.bukkit.configuration.file;

/** Options of a YAML configuration. */
public class YamlConfigurationOptions extends FileConfigurationOptions {
    protected YamlConfigurationOptions(YamlConfiguration configuration) { super(configuration); }

    @Override
    public YamlConfiguration configuration() { return (YamlConfiguration) super.configuration(); }

    @Override
    public YamlConfigurationOptions copyDefaults(boolean value) { super.copyDefaults(value); return this; }

    @Override
    public YamlConfigurationOptions header(String value) { super.header(value); return this; }
}
