// Stand-in server for the Bukkit/Paper API, written for this project.
package standin;

import java.util.*;
import java.util.concurrent.*;
import org.bukkit.*;
import org.bukkit.command.*;
import org.bukkit.entity.*;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.player.*;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/** The console verbs; each line runs on the main thread. */
final class Console {
    static final String HELP = """
            Console lines (a plugin command typed here runs as the console):
              join NAME [WORLD x y z] [bedrock] | quit NAME
              move NAME x y z | walk NAME x z | tp NAME [WORLD] x y z | portal NAME
              chat NAME text | interact NAME | as NAME <command line> | tab [as NAME] <command line>
              perm NAME node true|false|unset | op NAME [true|false] | ping NAME ms | view NAME
              inv NAME | click NAME SLOT [left|right|shift_left|shift_right]
              spawn WORLD x y z TYPE [count] [named[=text]] [tamed] [leashed] [armor] [item=MATERIAL]
              setblock WORLD x y z MATERIAL | forceload WORLD cx cz on|off | ticket WORLD cx cz add|remove
              load WORLD cx cz | unload WORLD cx cz [radius] | chunks [WORLD] | chunk WORLD cx cz
              gamerule WORLD NAME | particles NAME | wait TICKS | lag MS | restart | stop | help""";

    private Console() {}

    static void run(StandInServer s, String line) {
        String stripped = line.stripLeading();
        if (stripped.isBlank() || stripped.startsWith("#")) return;
        if (stripped.startsWith("/")) stripped = stripped.substring(1);
        int space = stripped.indexOf(' ');
        String verb = (space < 0 ? stripped : stripped.substring(0, space)).toLowerCase(Locale.ROOT);
        String rest = space < 0 ? "" : stripped.substring(space + 1);
        String[] a = rest.isBlank() ? new String[0] : rest.strip().split("\\s+");
        if (s.getPluginCommand(verb) != null) {
            s.dispatchCommand(s.getConsoleSender(), stripped.stripTrailing());
            return;
        }
        ConsoleVerb extra = s.verbs.get(verb);
        if (extra != null) {
            extra.run(a, s::print);
            return;
        }
        try {
            verb(s, verb, a, rest);
        } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
            s.print("Bad arguments for " + verb + " (" + e.getMessage() + "); type \"help\"");
        }
    }

    private static void verb(StandInServer s, String verb, String[] a, String rest) {
        switch (verb) {
            case "help" -> {
                s.print(HELP);
                if (!s.verbs.isEmpty()) s.print("  stand-in plugins: " + String.join(", ", new TreeSet<>(s.verbs.keySet())));
                s.print("Plugin commands: " + String.join(", ", new TreeSet<>(s.pluginManager.commands.keySet().stream().filter(k -> !k.contains(":")).toList())));
            }
            case "join" -> {
                boolean bedrock = a.length > 1 && a[a.length - 1].equalsIgnoreCase("bedrock");
                int n = bedrock ? a.length - 1 : a.length;
                if (s.findPlayer(a[0]) != null) { s.print(a[0] + " is already online"); return; }
                Location at = n >= 5 ? new Location(world(s, a[1]), d(a[2]), d(a[3]), d(a[4])) : s.world("world").getSpawnLocation();
                s.join(a[0], at, bedrock);
            }
            case "quit" -> s.quit(player(s, a[0]));
            case "move" -> {
                PlayerImpl p = player(s, a[0]);
                Location to = at(p, p.getWorld(), d(a[1]), d(a[2]), d(a[3]));
                s.print(move(s, p, to) ? p.getName() + " moved to " + where(p.getLocation()) : "Move of " + p.getName() + " was cancelled");
            }
            case "walk" -> {
                PlayerImpl p = player(s, a[0]);
                Location start = p.getLocation();
                double tx = d(a[1]), tz = d(a[2]);
                int steps = (int) Math.ceil(Math.max(Math.abs(tx - start.getX()), Math.abs(tz - start.getZ())));
                int done = 0;
                while (done < steps) {
                    double f = (done + 1) / (double) steps;
                    if (!move(s, p, at(p, start.getWorld(), start.getX() + (tx - start.getX()) * f, start.getY(), start.getZ() + (tz - start.getZ()) * f))) break;
                    done++;
                }
                s.print(p.getName() + (done == steps ? " walked " : " stopped (move cancelled) after ") + done + " steps, now at " + where(p.getLocation()));
            }
            case "tp" -> {
                PlayerImpl p = player(s, a[0]);
                World w = a.length >= 5 ? world(s, a[1]) : p.getWorld();
                int i = a.length >= 5 ? 2 : 1;
                teleport(s, p, new PlayerTeleportEvent(p, p.getLocation(), at(p, w, d(a[i]), d(a[i + 1]), d(a[i + 2]))));
            }
            case "portal" -> {
                PlayerImpl p = player(s, a[0]);
                Location from = p.getLocation();
                Location to;
                switch (from.getWorld().getEnvironment()) {
                    // Only the scaled point is used as the target, for example x 800, z -160 in
                    // world becomes 100, -20 in world_nether, with y kept. A real server would
                    // also search for or build a portal near that point.
                    case NORMAL -> to = at(p, s.world("world_nether"), from.getX() / 8, from.getY(), from.getZ() / 8);
                    case NETHER -> to = at(p, s.world("world"), from.getX() * 8, from.getY(), from.getZ() * 8);
                    default -> to = s.world("world").getSpawnLocation();
                }
                teleport(s, p, new PlayerPortalEvent(p, from, to));
            }
            case "chat" -> chat(s, player(s, a[0]), rest.strip().substring(a[0].length()).strip());
            case "interact" -> s.getPluginManager().callEvent(new PlayerInteractEvent(player(s, a[0])));
            case "as" -> {
                PlayerImpl p = player(s, a[0]);
                String cmd = rest.strip().substring(a[0].length()).strip();
                if (cmd.startsWith("/")) cmd = cmd.substring(1);
                PlayerCommandPreprocessEvent e = new PlayerCommandPreprocessEvent(p, "/" + cmd);
                s.getPluginManager().callEvent(e);
                if (e.isCancelled()) return;
                String msg = e.getMessage().startsWith("/") ? e.getMessage().substring(1) : e.getMessage();
                if (!s.dispatchCommand(p, msg)) p.sendMessage("Unknown command. Type \"/help\" for help.");
            }
            case "tab" -> tab(s, rest);
            case "perm" -> {
                String value = a[2].toLowerCase(Locale.ROOT);
                s.setPermission(a[0], a[1], value.equals("unset") ? null : Boolean.valueOf(value.equals("true")));
                s.print("Permission " + a[1] + " of " + a[0] + " " + (value.equals("unset") ? "unset" : "set to " + value.equals("true")));
            }
            case "op" -> {
                boolean op = a.length < 2 || Boolean.parseBoolean(a[1]);
                s.setOp(a[0], op);
                s.print(op ? "Made " + a[0] + " a server operator" : "Made " + a[0] + " no longer a server operator");
            }
            case "ping" -> {
                PlayerImpl p = player(s, a[0]);
                p.setPing(Integer.parseInt(a[1]));
                s.print("Ping of " + p.getName() + " is now " + p.getPing() + " ms");
            }
            case "view" -> {
                PlayerImpl p = player(s, a[0]);
                s.print("View distance of " + p.getName() + ": " + p.getViewDistance());
            }
            case "inv" -> {
                PlayerImpl p = player(s, a[0]);
                InventoryImpl.View v = p.openView();
                if (v == null) { s.print(p.getName() + " has no inventory open"); return; }
                s.print("Inventory of " + p.getName() + ": " + ChatColor.stripColor(v.getTitle()) + " (" + v.getTopInventory().getSize() + " slots)");
                for (int i = 0; i < v.getTopInventory().getSize(); i++) {
                    ItemStack item = v.getTopInventory().getItem(i);
                    if (item != null) s.print(InventoryImpl.describe(i, item));
                }
            }
            case "click" -> {
                PlayerImpl p = player(s, a[0]);
                ClickType type = a.length > 2 ? ClickType.valueOf(a[2].toUpperCase(Locale.ROOT)) : ClickType.LEFT;
                s.print(p.click(Integer.parseInt(a[1]), type));
            }
            case "spawn" -> spawn(s, a);
            case "setblock" -> {
                WorldImpl w = world(s, a[0]);
                Material m = Material.matchMaterial(a[4]);
                if (m == null || !m.isBlock()) { s.print("Not a block: " + a[4]); return; }
                int x = Integer.parseInt(a[1]), y = Integer.parseInt(a[2]), z = Integer.parseInt(a[3]);
                w.setType(x, y, z, m);
                s.print("Set " + w.getName() + " " + x + " " + y + " " + z + " to " + m + (WorldImpl.TILES.contains(m) ? " (tile entity)" : ""));
            }
            case "forceload", "ticket", "load", "unload", "chunk" -> chunkVerb(s, verb, a, world(s, a[0]), Integer.parseInt(a[1]), Integer.parseInt(a[2]));
            case "chunks" -> {
                if (a.length > 0) {
                    WorldImpl w = world(s, a[0]);
                    s.print(w.getName() + ": " + w.getChunkCount() + " loaded, " + w.generatedCount() + " generated");
                    return;
                }
                List<String> parts = new ArrayList<>();
                int total = 0;
                for (WorldImpl w : s.worlds()) { parts.add(w.getName() + "=" + w.getChunkCount()); total += w.getChunkCount(); }
                s.print("Loaded chunks: " + String.join(", ", parts) + " (total " + total + ")");
            }
            case "gamerule" -> {
                WorldImpl w = world(s, a[0]);
                GameRule<?> rule = GameRule.getByName(a[1]);
                if (rule == null) { s.print("Unknown game rule " + a[1]); return; }
                s.print("Game rule " + rule.getName() + " in " + w.getName() + ": " + w.getGameRuleValue(rule));
            }
            case "particles" -> {
                PlayerImpl p = player(s, a[0]);
                Map<String, Integer> counts = p.takeParticleCounts();
                List<String> parts = new ArrayList<>();
                counts.forEach((k, n) -> parts.add(k + "=" + n));
                s.print("Particles for " + p.getName() + ": " + counts.values().stream().mapToInt(Integer::intValue).sum()
                        + (parts.isEmpty() ? "" : " (" + String.join(", ", parts) + ")"));
            }
            case "lag" -> {
                s.setLag(Long.parseLong(a[0]));
                s.print("Each tick now lasts " + Long.parseLong(a[0]) + " ms longer");
            }
            default -> s.print("Unknown command. Type \"help\" for help.");
        }
    }

    /** The verbs about one chunk: WORLD cx cz ... */
    private static void chunkVerb(StandInServer s, String verb, String[] a, WorldImpl w, int x, int z) {
        String name = "Chunk " + w.getName() + " " + x + "," + z;
        switch (verb) {
            case "forceload" -> {
                w.setChunkForceLoaded(x, z, a[3].equalsIgnoreCase("on"));
                s.print(name + " force-loaded: " + w.isChunkForceLoaded(x, z));
            }
            case "ticket" -> {
                Plugin other = s.getPluginManager().getPlugin("OtherPlugin");
                if (other == null) s.pluginManager.registerStandIn(other = new SimplePlugin("OtherPlugin", "1.0"));
                boolean add = a[3].equalsIgnoreCase("add");
                boolean changed = add ? w.addPluginChunkTicket(x, z, other) : w.removePluginChunkTicket(x, z, other);
                s.print("Ticket of OtherPlugin on " + w.getName() + " " + x + "," + z + (add ? " added: " : " removed: ") + changed);
            }
            case "load" -> {
                boolean was = w.isChunkLoaded(x, z);
                w.getChunkAt(x, z);
                s.print(name + (was ? " was already loaded" : " loaded"));
            }
            case "unload" -> {
                if (a.length > 3) { // unload WORLD cx cz RADIUS: the square around cx,cz in one tick, as a server unloads in batches
                    int r = Integer.parseInt(a[3]), done = 0, held = 0;
                    for (int i = x - r; i <= x + r; i++) for (int j = z - r; j <= z + r; j++) {
                        if (w.isChunkLoaded(i, j)) { if (w.unloadChunk(i, j)) done++; else held++; }
                    }
                    s.print("Unloaded " + done + " chunks within " + r + " of " + w.getName() + " " + x + "," + z + " (" + held + " held)");
                    return;
                }
                String held = w.holdReason(x, z);
                if (!w.isChunkLoaded(x, z)) s.print(name + " is not loaded");
                else s.print(w.unloadChunk(x, z) ? name + " unloaded" : name + " stays loaded (" + held + ")");
            }
            default -> {
                Map<String, Integer> types = new TreeMap<>();
                for (EntityImpl e : w.entitiesIn(x, z)) if (!e.isDead()) types.merge(e.getType().name(), 1, Integer::sum);
                List<String> tickets = new ArrayList<>();
                for (Plugin p : w.getPluginChunkTickets(x, z)) tickets.add(p.getName());
                s.print(name + ": loaded=" + w.isChunkLoaded(x, z) + " generated=" + w.isChunkGenerated(x, z)
                        + " forced=" + w.isChunkForceLoaded(x, z) + " tickets=" + tickets + " entities="
                        + types.values().stream().mapToInt(Integer::intValue).sum() + " " + types + " tiles=" + w.tiles(x, z).size());
            }
        }
    }

    /** Fires a teleport (or portal) event and moves the player unless a handler cancels it. */
    private static void teleport(StandInServer s, PlayerImpl p, PlayerTeleportEvent e) {
        s.getPluginManager().callEvent(e);
        String what = e instanceof PlayerPortalEvent ? "Portal use" : "Teleport";
        if (e.isCancelled() || e.getTo() == null) { s.print(what + " of " + p.getName() + " was cancelled"); return; }
        p.relocate(e.getTo());
        s.print(what + ": " + p.getName() + " is now at " + where(p.getLocation()));
    }

    private static boolean move(StandInServer s, PlayerImpl p, Location to) {
        PlayerMoveEvent e = new PlayerMoveEvent(p, p.getLocation(), to);
        s.getPluginManager().callEvent(e);
        if (e.isCancelled()) return false;
        p.relocate(e.getTo());
        return true;
    }

    /** Fires the chat event off the main thread (waiting up to 2 s), then shows the line. */
    private static void chat(StandInServer s, PlayerImpl p, String text) {
        AsyncPlayerChatEvent e = new AsyncPlayerChatEvent(true, p, text);
        // A real server fires this event on its own chat thread with no time limit. Here the
        // console waits at most 2 s for the handlers on the scheduler pool. If they time out or
        // throw, it prints the error and shows no chat line.
        Future<?> f = s.scheduler.pool.submit(() -> s.getPluginManager().callEvent(e));
        try {
            f.get(2, TimeUnit.SECONDS);
        } catch (Exception ex) {
            s.print("Chat of " + p.getName() + " not handled in time: " + ex);
            return;
        }
        if (!e.isCancelled()) s.print(String.format(e.getFormat(), p.getDisplayName(), e.getMessage()));
    }

    /** tab [as NAME] line: what the command's completer offers for the last (possibly empty) word. */
    private static void tab(StandInServer s, String rest) {
        CommandSender sender = s.getConsoleSender();
        String line = rest.stripLeading();
        if (line.toLowerCase(Locale.ROOT).startsWith("as ")) {
            String[] w = line.substring(3).stripLeading().split(" ", 2);
            sender = player(s, w[0]);
            line = w.length > 1 ? w[1] : "";
        }
        if (line.startsWith("/")) line = line.substring(1);
        String[] parts = line.split(" ", -1);
        if (parts.length == 1) {
            List<String> labels = new ArrayList<>(new TreeSet<>(s.pluginManager.commands.keySet()));
            labels.removeIf(l -> l.contains(":") || !l.startsWith(parts[0].toLowerCase(Locale.ROOT)));
            s.print("Completions: " + (labels.isEmpty() ? "(none)" : String.join(", ", labels)));
            return;
        }
        PluginCommand cmd = s.getPluginCommand(parts[0]);
        if (cmd == null) { s.print("Unknown command " + parts[0]); return; }
        List<String> result = cmd.tabComplete(sender, parts[0].toLowerCase(Locale.ROOT), Arrays.copyOfRange(parts, 1, parts.length));
        s.print("Completions: " + (result == null || result.isEmpty() ? "(none)" : String.join(", ", result)));
    }

    private static void spawn(StandInServer s, String[] a) {
        WorldImpl w = world(s, a[0]);
        Location at = new Location(w, d(a[1]), d(a[2]), d(a[3]));
        EntityType type = EntityType.valueOf(a[4].toUpperCase(Locale.ROOT));
        int i = 5, count = 1;
        if (a.length > 5 && a[5].matches("\\d+")) { count = Integer.parseInt(a[5]); i = 6; }
        String[] flags = Arrays.copyOfRange(a, i, a.length);
        for (int n = 0; n < count; n++) {
            EntityImpl e = EntityImpl.create(s, type, at);
            for (String flag : flags) {
                String f = flag.toLowerCase(Locale.ROOT);
                if (f.equals("named")) e.setCustomName("Named " + e.getName());
                else if (f.startsWith("named=")) e.setCustomName(flag.substring(6).replace('_', ' '));
                else if (f.equals("tamed") && e instanceof Tameable t) t.setTamed(true);
                else if (f.equals("leashed") && e instanceof EntityImpl.Living l) l.setLeashed(true);
                else if (f.equals("armor") && e instanceof EntityImpl.Living l) l.getEquipment().setChestplate(new ItemStack(Material.IRON_CHESTPLATE));
                else if (f.startsWith("item=") && e instanceof EntityImpl.Item item) {
                    Material m = Material.matchMaterial(flag.substring(5));
                    if (m == null || m.isAir()) throw new IllegalArgumentException("Unknown material " + flag.substring(5));
                    item.setItemStack(new ItemStack(m));
                } else throw new IllegalArgumentException("Flag " + flag + " does not apply to " + type);
            }
            w.addEntity(e);
        }
        w.data(at.getBlockX() >> 4, at.getBlockZ() >> 4).generated = true; // entities live in generated chunks
        int cx = at.getBlockX() >> 4, cz = at.getBlockZ() >> 4;
        s.print("Spawned " + count + " " + type + " in " + w.getName() + " at " + at.getX() + " " + at.getY() + " " + at.getZ()
                + " (chunk " + cx + "," + cz + (w.isChunkLoaded(cx, cz) ? ", loaded)" : ", not loaded)"));
    }

    private static PlayerImpl player(StandInServer s, String name) {
        Player p = s.findPlayer(name);
        if (p == null) throw new IllegalArgumentException("No player " + name + " online");
        return (PlayerImpl) p;
    }

    private static WorldImpl world(StandInServer s, String name) {
        WorldImpl w = s.world(name);
        if (w == null) throw new IllegalArgumentException("Unknown world " + name);
        return w;
    }

    private static Location at(PlayerImpl p, World w, double x, double y, double z) {
        return new Location(w, x, y, z, p.getLocation().getYaw(), p.getLocation().getPitch());
    }

    private static double d(String s) { return Double.parseDouble(s); }

    private static String where(Location l) {
        return l.getWorld().getName() + " " + l.getX() + " " + l.getY() + " " + l.getZ() + " (chunk " + (l.getBlockX() >> 4) + "," + (l.getBlockZ() >> 4) + ")";
    }
}
