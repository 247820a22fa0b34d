// Stand-in for the Bukkit/Paper server API, written for this project.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.*;
import org.bukkit.permissions.*;
import org.yaml.snakeyaml.*;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/** The contents of plugin.yml. */
public final class PluginDescriptionFile {
    private final String name, version, main;
    private final List<String> authors;
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
    private final List<Permission> permissions = new ArrayList<>();

    public PluginDescriptionFile(String name, String version, String mainClass) {
        this(Map.of("name", name, "version", version, "main", mainClass));
    }

    public PluginDescriptionFile(InputStream stream) throws InvalidDescriptionException {
        this(read(stream));
    }

    private static Map<?, ?> read(InputStream stream) throws InvalidDescriptionException {
        Object o = new Yaml(new SafeConstructor(new LoaderOptions())).load(stream);
        // Only name and main are required here. Bukkit also rejects a missing version, and a name
        // with characters other than letters, digits, spaces, underscores, dots and hyphens.
        if (!(o instanceof Map<?, ?> map) || map.get("name") == null || map.get("main") == null)
            throw new InvalidDescriptionException("plugin.yml needs a map with name and main");
        return map;
    }

    private PluginDescriptionFile(Map<?, ?> map) {
        name = String.valueOf(map.get("name")).replace(' ', '_');
        version = String.valueOf(map.get("version"));
        main = String.valueOf(map.get("main"));
        authors = list(map.get("authors"));
        if (map.get("author") != null) authors.add(0, String.valueOf(map.get("author")));
        if (map.get("commands") instanceof Map<?, ?> cmds) {
            cmds.forEach((k, v) -> {
                Map<String, Object> props = new LinkedHashMap<>();
                if (v instanceof Map<?, ?> m) m.forEach((pk, pv) -> props.put(String.valueOf(pk), pv));
                commands.put(String.valueOf(k), props);
            });
        }
        if (map.get("permissions") instanceof Map<?, ?> perms) {
            perms.forEach((k, v) -> {
                Map<?, ?> m = v instanceof Map<?, ?> mm ? mm : Map.of();
                Map<String, Boolean> children = new LinkedHashMap<>();
                if (m.get("children") instanceof Map<?, ?> ch)
                    ch.forEach((ck, cv) -> children.put(String.valueOf(ck), !Boolean.FALSE.equals(cv)));
                else for (String c : list(m.get("children"))) children.put(c, true);
                Object def = m.get("default");
                // In this stub an unknown default gives null, which Permission turns into OP.
                // Bukkit instead fails with an error naming the unknown value.
                PermissionDefault pd = def == null ? PermissionDefault.OP : PermissionDefault.getByName(String.valueOf(def));
                permissions.add(new Permission(String.valueOf(k), pd, children));
            });
        }
    }

    private static List<String> list(Object o) {
        List<String> out = new ArrayList<>();
        if (o instanceof Iterable<?> it) for (Object x : it) out.add(String.valueOf(x));
        else if (o != null) out.add(String.valueOf(o));
        return out;
    }

    public String getName() { return name; }
    public String getVersion() { return version; }
    public String getMain() { return main; }
    public String getFullName() { return name + " v" + version; }
    public List<String> getAuthors() { return authors; }
    public Map<String, Map<String, Object>> getCommands() { return commands; }
    public List<Permission> getPermissions() { return permissions; }
}
