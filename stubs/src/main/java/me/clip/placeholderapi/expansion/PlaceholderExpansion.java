// Stand-in for PlaceholderAPI's public API (PlaceholderExpansion), written for this project.
package me.clip.placeholderapi.expansion;

import java.util.Locale;
import java.util.Map;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.OfflinePlayer;

/** An expansion answers %identifier_params% placeholders once registered. */
public abstract class PlaceholderExpansion {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() {
        return false;
    }

    public boolean canRegister() {
        return true;
    }

    /** @return the value, or null to leave the placeholder untouched */
    public String onRequest(OfflinePlayer player, String params) {
        return null;
    }

    /** Registers under the lowercased identifier; false when PlaceholderAPI is absent or canRegister() is false. */
    public boolean register() {
        Map<String, PlaceholderExpansion> registry = PlaceholderAPI.registry();
        if (registry == null || !canRegister()) return false;
        registry.put(getIdentifier().toLowerCase(Locale.ROOT), this);
        return true;
    }

    public boolean unregister() {
        Map<String, PlaceholderExpansion> registry = PlaceholderAPI.registry();
        return registry != null && registry.remove(getIdentifier().toLowerCase(Locale.ROOT), this);
    }
}
