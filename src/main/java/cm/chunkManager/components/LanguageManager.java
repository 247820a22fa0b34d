package cm.chunkManager.components;

import cm.chunkManager.ChunkManager;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Messages from lang/&lt;code&gt;.yml in the data folder. The bundled files are copied there on
 * first start so owners can edit them, and further *.yml files there become extra languages. A key
 * missing from the edited file falls back to the jar's copy of that language, then to the jar's
 * English. '&amp;' colour codes are translated at load; {name} placeholders are filled per call.
 */
public class LanguageManager {

    private static final String[] BUNDLED = {"en", "ru"};
    private static final String DEFAULT = "en";

    private final ChunkManager plugin;
    private volatile Map<String, String> messages = Collections.emptyMap();
    private volatile Map<String, String> available = Collections.emptyMap();
    private volatile Map<String, File> files = Collections.emptyMap();
    private volatile String current = DEFAULT;

    public LanguageManager(ChunkManager plugin) {
        this.plugin = plugin;
        reloadLanguages();
    }

    /** Rescans the lang folder and reloads the language named by the config key "language". */
    public void reloadLanguages() {
        File dir = new File(plugin.getDataFolder(), "lang");
        for (String code : BUNDLED) {
            if (!new File(dir, code + ".yml").exists()) plugin.saveResource("lang/" + code + ".yml", false);
        }
        Map<String, String> found = new TreeMap<>();
        Map<String, File> foundFiles = new HashMap<>();
        File[] list = dir.listFiles((d, name) -> name.toLowerCase(Locale.ROOT).endsWith(".yml"));
        if (list != null) {
            for (File file : list) {
                String code = file.getName().substring(0, file.getName().length() - 4).toLowerCase(Locale.ROOT);
                found.put(code, YamlConfiguration.loadConfiguration(file).getString("language-name", code));
                foundFiles.put(code, file);
            }
        }
        available = Collections.unmodifiableMap(found);
        files = foundFiles;
        String code = plugin.getConfig().getString("language", DEFAULT).toLowerCase(Locale.ROOT);
        if (!found.containsKey(code)) {
            plugin.getLogger().warning("Unknown language '" + code + "', using " + DEFAULT);
            code = DEFAULT;
        }
        setLanguage(code);
    }

    /** Switches the messages to a language from getAvailableLanguages(); the caller saves the choice. */
    public void setLanguage(String code) {
        Map<String, String> map = new HashMap<>();
        putAll(map, jarFile(DEFAULT));
        putAll(map, jarFile(code));
        File file = files.get(code);
        if (file != null && file.exists()) putAll(map, YamlConfiguration.loadConfiguration(file));
        messages = map;
        current = code;
    }

    private YamlConfiguration jarFile(String code) {
        InputStream in = plugin.getResource("lang/" + code + ".yml");
        if (in == null) return null;
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return YamlConfiguration.loadConfiguration(reader);
        } catch (Exception e) {
            return null;
        }
    }

    private static void putAll(Map<String, String> map, YamlConfiguration yaml) {
        if (yaml == null) return;
        for (String key : yaml.getKeys(false)) {
            String value = yaml.getString(key);
            if (value != null) map.put(key, ChatColor.translateAlternateColorCodes('&', value));
        }
    }

    /** Language code → display name (the file's language-name), sorted by code. */
    public Map<String, String> getAvailableLanguages() {
        return available;
    }

    public String getCurrentLanguageName() {
        return available.getOrDefault(current, current);
    }

    /** The message for key, or the key itself when no file has it. */
    public String getMessage(String key) {
        return messages.getOrDefault(key, key);
    }

    public String getMessage(String key, Map<String, String> placeholders) {
        String text = getMessage(key);
        for (Map.Entry<String, String> e : placeholders.entrySet()) {
            text = text.replace("{" + e.getKey() + "}", String.valueOf(e.getValue()));
        }
        return text;
    }

    /** A chat line: the prefix followed by the message. */
    public String chat(String key) {
        return getMessage("prefix") + getMessage(key);
    }

    public String chat(String key, Map<String, String> placeholders) {
        return getMessage("prefix") + getMessage(key, placeholders);
    }

    /** A title line: the message set into header-format. */
    public String header(String key) {
        return header(key, Collections.emptyMap());
    }

    public String header(String key, Map<String, String> placeholders) {
        return getMessage("header-format").replace("{title}", getMessage(key, placeholders));
    }

    /** The closing line under a header. */
    public String footer() {
        return getMessage("footer");
    }

    public String yesNo(boolean value) {
        return getMessage(value ? "yes" : "no");
    }

    public String onOff(boolean value) {
        return getMessage(value ? "on" : "off");
    }
}
