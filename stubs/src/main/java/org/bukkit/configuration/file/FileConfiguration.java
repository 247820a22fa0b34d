// Stand-in for the Bukkit/Paper server API, written for this project.
package org.bukkit.configuration.file;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.bukkit.configuration.*;

/** A configuration read from and written to a file. */
public abstract class FileConfiguration extends MemoryConfiguration {
    public FileConfiguration() {}

    public FileConfiguration(Configuration defaults) { super(defaults); }

    public void save(File file) throws IOException {
        if (file.getAbsoluteFile().getParentFile() != null) file.getAbsoluteFile().getParentFile().mkdirs();
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    public void load(File file) throws IOException, InvalidConfigurationException {
        loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
    }

    public void load(Reader reader) throws IOException, InvalidConfigurationException {
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[4096];
        try (reader) {
            // This stub passes the text on unchanged, but Bukkit reads it line by line and joins
            // the lines with '\n', so line endings such as CRLF reach loadFromString differently.
            for (int n; (n = reader.read(buf)) > 0; ) sb.append(buf, 0, n);
        }
        loadFromString(sb.toString());
    }

    public abstract String saveToString();

    public abstract void loadFromString(String contents) throws InvalidConfigurationException;

    @Override
    public FileConfigurationOptions options() {
        if (options == null) options = new FileConfigurationOptions(this);
        return (FileConfigurationOptions) options;
    }
}
