// Stand-in server for the Bukkit/Paper API, written for this project.
package standin;

import java.io.File;
import java.util.List;
import java.util.logging.Logger;
import org.bukkit.*;
import org.bukkit.command.*;
import org.bukkit.plugin.*;

/** A plugin that lives inside the stand-in server (the optional plugins); no jar, no commands. */
public class SimplePlugin implements Plugin {
    private final PluginDescriptionFile description;
    private final File dataFolder;
    private volatile boolean enabled;
    private Logger logger;

    public SimplePlugin(String name, String version) {
        description = new PluginDescriptionFile(name, version, getClass().getName());
        File base = Bukkit.getServer() instanceof StandInServer s ? s.getDirectory() : new File(".");
        dataFolder = new File(base, "plugins/" + name);
    }

    /** Enables (onEnable) or disables (onDisable) the plugin. */
    public final void setEnabled(boolean enable) {
        if (enabled == enable) return;
        enabled = enable;
        if (enable) onEnable(); else onDisable();
    }

    @Override public String getName() { return description.getName(); }
    @Override public File getDataFolder() { return dataFolder; }
    @Override public PluginDescriptionFile getDescription() { return description; }
    @Override public boolean isEnabled() { return enabled; }

    @Override
    public synchronized Logger getLogger() {
        if (logger == null) logger = new PluginLogger(this);
        return logger;
    }

    @Override public void onEnable() {}
    @Override public void onDisable() {}
    @Override public boolean onCommand(CommandSender sender, Command command, String label, String[] args) { return false; }
    @Override public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) { return null; }

    @Override
    public String toString() { return description.getFullName(); }
}
