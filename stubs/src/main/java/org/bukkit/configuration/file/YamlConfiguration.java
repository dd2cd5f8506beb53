/* Stand-in of the server API for the stand-in server; not the real library. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

/** A YAML file read and written through snakeyaml; comments are kept in memory only. */
public class YamlConfiguration extends ConfigurationSection {
    private final Map<String, List<String>> comments = new HashMap<>();

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration c = new YamlConfiguration();
        try {
            // A missing or broken file is swallowed silently here, unlike Bukkit, which logs the
            // error before returning the empty configuration.
            c.load(file);
        } catch (IOException | InvalidConfigurationException ignored) {
            // an unreadable file reads as empty
        }
        return c;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration c = new YamlConfiguration();
        try {
            c.load(reader);
        } catch (IOException | InvalidConfigurationException ignored) {
            // an unreadable text reads as empty
        }
        return c;
    }

    public void load(File file) throws IOException, InvalidConfigurationException {
        loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
    }

    public void load(Reader reader) throws IOException, InvalidConfigurationException {
        StringBuilder text = new StringBuilder();
        char[] buffer = new char[4096];
        for (int n; (n = reader.read(buffer)) > 0; ) text.append(buffer, 0, n);
        loadFromString(text.toString());
    }

    private void loadFromString(String text) throws InvalidConfigurationException {
        Object root;
        try {
            root = new Yaml(new SafeConstructor(new LoaderOptions())).load(text);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e.getMessage(), e);
        }
        if (root != null && !(root instanceof Map)) {
            throw new InvalidConfigurationException("Top level is not a map", null);
        }
        values.clear();
        if (root != null) {
            ((Map<?, ?>) root).forEach((k, v) -> { if (v != null) values.put(String.valueOf(k), wrap(v)); });
        }
    }

    public void save(File file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        String text = values.isEmpty() ? "" : new Yaml(options).dump(plain());
        // No parent folders are made, so a missing plugins/<name>/ folder makes this throw, unlike
        // Bukkit, which creates them before writing.
        Files.writeString(file.toPath(), text, StandardCharsets.UTF_8);
    }

    public List<String> getComments(String path) {
        return comments.getOrDefault(path, List.of());
    }

    public void setComments(String path, List<String> lines) {
        comments.put(path, lines == null ? List.of() : List.copyOf(lines));
    }
}
