// Stand-in for the PlaceholderAPI plugin, written for this project.
package standin.optional;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import standin.SimplePlugin;

/** Holds the registered expansions, keyed by lowercased identifier. */
public class PapiStandIn extends SimplePlugin {

    public final Map<String, PlaceholderExpansion> expansions = new ConcurrentHashMap<>();

    public PapiStandIn() {
        super("PlaceholderAPI", "2.11.6");
    }
}
