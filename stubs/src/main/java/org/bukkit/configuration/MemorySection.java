// Stand-in for the Bukkit/Paper server API, written for this project.
package org.bukkit.configuration;

import java.util.*;

/** A section backed by an ordered map; nested maps are sections, paths use '.'. */
public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final Configuration root;
    private final String fullPath;

    /** For the root of a {@link Configuration}. */
    protected MemorySection() {
        if (!(this instanceof Configuration)) throw new IllegalStateException("Cannot construct a root MemorySection when not a Configuration");
        root = (Configuration) this;
        fullPath = "";
    }

    protected MemorySection(ConfigurationSection parent, String path) {
        this.root = parent.getRoot();
        this.fullPath = createPath(parent, path);
    }

    public static String createPath(ConfigurationSection section, String key) {
        String base = section.getCurrentPath();
        if (base == null || base.isEmpty()) return key;
        return key == null || key.isEmpty() ? base : base + "." + key;
    }

    @Override public String getCurrentPath() { return fullPath; }
    @Override public Configuration getRoot() { return root; }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> out = new LinkedHashSet<>();
        ConfigurationSection defaults = getDefaultSection();
        if (defaults != null && root.options().copyDefaults()) out.addAll(defaults.getKeys(deep));
        for (Map.Entry<String, Object> e : map.entrySet()) {
            out.add(e.getKey());
            if (deep && e.getValue() instanceof ConfigurationSection cs)
                for (String k : cs.getKeys(true)) out.add(e.getKey() + "." + k);
        }
        return out;
    }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> out = new LinkedHashMap<>();
        ConfigurationSection defaults = getDefaultSection();
        if (defaults != null && root.options().copyDefaults()) out.putAll(defaults.getValues(deep));
        for (Map.Entry<String, Object> e : map.entrySet()) {
            out.put(e.getKey(), e.getValue());
            if (deep && e.getValue() instanceof ConfigurationSection cs)
                cs.getValues(true).forEach((k, v) -> out.put(e.getKey() + "." + k, v));
        }
        return out;
    }

    public boolean contains(String path) { return get(path) != null; }

    public boolean isSet(String path) {
        return root.options().copyDefaults() ? contains(path) : get(path, null) != null;
    }

    protected Object getDefault(String path) {
        Configuration defaults = root.getDefaults();
        return defaults == null ? null : defaults.get(createPath(this, path));
    }

    public ConfigurationSection getDefaultSection() {
        Configuration defaults = root.getDefaults();
        if (defaults != null && defaults.isConfigurationSection(fullPath)) return defaults.getConfigurationSection(fullPath);
        return null;
    }

    @Override public Object get(String path) { return get(path, getDefault(path)); }

    @Override
    public Object get(String path, Object def) {
        if (path.isEmpty()) return this;
        int dot = path.indexOf('.');
        if (dot < 0) {
            Object v = map.get(path);
            return v == null ? def : v;
        }
        Object child = map.get(path.substring(0, dot));
        return child instanceof ConfigurationSection cs ? cs.get(path.substring(dot + 1), def) : def;
    }

    @Override
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String head = path.substring(0, dot);
            Object child = map.get(head);
            ConfigurationSection section;
            if (child instanceof ConfigurationSection cs) section = cs;
            else if (value == null) return;
            else section = createSection(head);
            section.set(path.substring(dot + 1), value);
            return;
        }
        // This stub turns a Map value into a nested section, but Bukkit's set stores the map
        // itself as the value.
        if (value == null) map.remove(path);
        else if (value instanceof Map<?, ?> m) createSection(path, m);
        else map.put(path, value);
    }

    @Override
    public ConfigurationSection createSection(String path) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String head = path.substring(0, dot);
            ConfigurationSection section = map.get(head) instanceof ConfigurationSection cs ? cs : createSection(head);
            return section.createSection(path.substring(dot + 1));
        }
        MemorySection section = new MemorySection(this, path);
        map.put(path, section);
        return section;
    }

    @Override
    public ConfigurationSection createSection(String path, Map<?, ?> values) {
        ConfigurationSection section = createSection(path);
        values.forEach((k, v) -> {
            if (v instanceof Map<?, ?> m) section.createSection(String.valueOf(k), m);
            else section.set(String.valueOf(k), v);
        });
        return section;
    }

    public String getString(String path) { Object d = getDefault(path); return getString(path, d == null ? null : d.toString()); }
    public String getString(String path, String def) { Object v = get(path, def); return v != null ? v.toString() : def; }

    @Override public int getInt(String path) { return getInt(path, getDefault(path) instanceof Number n ? n.intValue() : 0); }
    public int getInt(String path, int def) { Number n = number(get(path, def)); return n == null ? def : n.intValue(); }

    public boolean getBoolean(String path) { return getBoolean(path, getDefault(path) instanceof Boolean b && b); }
    public boolean getBoolean(String path, boolean def) { return get(path, def) instanceof Boolean b ? b : def; }

    public double getDouble(String path, double def) { Number n = number(get(path, def)); return n == null ? def : n.doubleValue(); }

    public long getLong(String path, long def) { Number n = number(get(path, def)); return n == null ? def : n.longValue(); }

    public List<?> getList(String path) { return getList(path, getDefault(path) instanceof List<?> l ? l : null); }
    public List<?> getList(String path, List<?> def) { return get(path, def) instanceof List<?> l ? l : def; }

    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        for (Object o : list(path)) if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) out.add(String.valueOf(o));
        return out;
    }

    private List<?> list(String path) {
        List<?> l = getList(path);
        return l == null ? List.of() : l;
    }

    /**
     * This stub parses numeric strings such as "12", so getInt, getDouble and getLong accept them,
     * but Bukkit's getters return the default for any value that is not a Number.
     */
    private static Number number(Object o) {
        if (o instanceof Number n) return n;
        if (o instanceof String s) {
            try { return Double.valueOf(s.trim()); } catch (NumberFormatException ignored) { return null; }
        }
        return null;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object v = get(path, null);
        if (v != null) return v instanceof ConfigurationSection cs ? cs : null;
        return get(path, getDefault(path)) instanceof ConfigurationSection ? createSection(path) : null;
    }

    @Override
    public boolean isConfigurationSection(String path) { return get(path) instanceof ConfigurationSection; }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[path='" + fullPath + "', root='" + (root == null ? null : root.getClass().getSimpleName()) + "']";
    }
}
