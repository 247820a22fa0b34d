// Stand-in for PlaceholderAPI's public API (PlaceholderAPI.setPlaceholders), written for this project.
package me.clip.placeholderapi;

import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.Plugin;

import standin.optional.PapiStandIn;

public final class PlaceholderAPI {

    /** %identifier_params%: the identifier ends at the first underscore. */
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_\\s]+)_([^%\\s]+)%");

    private PlaceholderAPI() {
    }

    /** Replaces each placeholder a registered expansion answers; the others stay as written. */
    public static String setPlaceholders(OfflinePlayer player, String text) {
        Map<String, PlaceholderExpansion> registry = registry();
        if (text == null || registry == null) return text;
        Matcher m = PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            PlaceholderExpansion expansion = registry.get(m.group(1).toLowerCase(Locale.ROOT));
            String value = expansion == null ? null : expansion.onRequest(player, m.group(2));
            m.appendReplacement(out, Matcher.quoteReplacement(value == null ? m.group() : value));
        }
        m.appendTail(out);
        return out.toString();
    }

    /** The expansions of the running server's PlaceholderAPI stand-in, or null when it isn't installed. */
    public static Map<String, PlaceholderExpansion> registry() {
        Plugin plugin = Bukkit.getPluginManager().getPlugin("PlaceholderAPI");
        return plugin instanceof PapiStandIn papi ? papi.expansions : null;
    }
}
