// Stand-in for the optional plugins the ChunkManager plugin hooks (PlaceholderAPI, WorldGuard, dynmap,
// spark), written for this project.
package standin.optional;

import java.util.Arrays;
import java.util.Locale;
import java.util.Set;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.OfflinePlayer;

import standin.StandInServer;

/** Installs the requested optional stand-in plugins and their console verbs. */
public final class OptionalPlugins {

    private OptionalPlugins() {
    }

    public static void install(StandInServer server, Set<String> names) {
        for (String name : names) {
            switch (name.toLowerCase(Locale.ROOT)) {
                case "placeholderapi" -> {
                    server.registerStandInPlugin(new PapiStandIn());
                    server.addConsoleVerb("papi", (args, out) -> papi(server, args, out));
                }
                case "worldguard" -> {
                    WorldGuardStandIn wg = new WorldGuardStandIn();
                    server.registerStandInPlugin(wg);
                    server.addConsoleVerb("wg", wg::command);
                }
                case "dynmap" -> {
                    DynmapStandIn dynmap = new DynmapStandIn();
                    server.registerStandInPlugin(dynmap);
                    server.addConsoleVerb("markers", (args, out) -> dynmap.list(out));
                }
                case "spark" -> server.registerStandInPlugin(new SparkStandIn(server));
                default -> server.getLogger().warning("No stand-in for optional plugin " + name);
            }
        }
    }

    /** papi <player|-> <text...>: prints the text with its placeholders resolved. */
    private static void papi(StandInServer server, String[] args, java.util.function.Consumer<String> out) {
        if (args.length < 2) {
            out.accept("Usage: papi <player|-> <text...>");
            return;
        }
        OfflinePlayer player = null;
        if (!args[0].equals("-")) {
            player = server.findPlayer(args[0]);
            if (player == null) {
                out.accept("No online player " + args[0]);
                return;
            }
        }
        out.accept(PlaceholderAPI.setPlaceholders(player, String.join(" ", Arrays.copyOfRange(args, 1, args.length))));
    }
}
