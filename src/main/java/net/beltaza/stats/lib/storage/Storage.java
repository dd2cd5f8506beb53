/*
 * Keeps rows of string fields, grouped by namespace, in one YAML file per namespace inside the
 * plugin's data/ folder. A namespace is read from its file the first time it is used and then kept
 * in memory; write changes only memory, and flush writes each changed namespace back to its file.
 * All methods are synchronized, so reading at load and writing from another thread are safe.
 */
package net.beltaza.stats.lib.storage;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * The plugin's storage: rows of {@code field: value} strings under a key, in
 * {@code data/<namespace>.yml}. Built by {@link StorageFactory}.
 */
public final class Storage {

    /** The data folder holding the files. */
    private final File folder;
    /** Rows per namespace, key -> (field -> value), loaded on first use. */
    private final Map<String, Map<String, Map<String, String>>> rows = new HashMap<>();
    /** Namespaces written since their last flush. */
    private final Set<String> changed = new HashSet<>();

    Storage(File folder) {
        this.folder = folder;
    }

    /**
     * Every row of the namespace, key -> (field -> value), including rows written but not yet
     * flushed. The returned map is a copy.
     */
    public synchronized Map<String, Map<String, String>> readAll(String namespace) {
        return new LinkedHashMap<>(namespace(namespace));
    }

    /** Replaces the row under {@code key}. It reaches the file with the next {@link #flush()}. */
    public synchronized void write(String namespace, String key, Map<String, String> row) {
        // A copy, so the caller may change its map afterwards.
        namespace(namespace).put(key, new LinkedHashMap<>(row));
        changed.add(namespace);
    }

    /**
     * Writes every changed namespace to its file.
     *
     * @throws UncheckedIOException when a file cannot be written; it stays marked and is tried
     *         again on the next flush
     */
    public synchronized void flush() {
        folder.mkdirs();
        for (String namespace : Set.copyOf(changed)) {
            YamlConfiguration yaml = new YamlConfiguration();
            // Each row becomes a section of field: value under its key.
            rows.get(namespace).forEach(yaml::set);
            try {
                yaml.save(file(namespace));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            changed.remove(namespace);
        }
    }

    /** Nothing is held open; what was flushed is already on disk. */
    public synchronized void close() {
    }

    private File file(String namespace) {
        return new File(folder, namespace + ".yml");
    }

    /**
     * The rows of a namespace in memory, read from its file on first use.
     *
     * @throws UncheckedIOException when the file exists but cannot be read or parsed, so a broken
     *         file is never taken for an empty one and written over
     */
    private Map<String, Map<String, String>> namespace(String namespace) {
        Map<String, Map<String, String>> loaded = rows.get(namespace);
        if (loaded != null) return loaded;

        loaded = new LinkedHashMap<>();
        File file = file(namespace);
        if (file.exists()) {
            YamlConfiguration yaml = new YamlConfiguration();
            try {
                yaml.load(file);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } catch (InvalidConfigurationException e) {
                throw new IllegalStateException(file + " is not valid YAML", e);
            }
            for (String key : yaml.getKeys(false)) {
                ConfigurationSection section = yaml.getConfigurationSection(key);
                // A top-level value that is not a section is no row.
                if (section == null) continue;
                Map<String, String> row = new LinkedHashMap<>();
                for (String field : section.getKeys(false)) row.put(field, section.getString(field));
                loaded.put(key, row);
            }
        }
        rows.put(namespace, loaded);
        return loaded;
    }
}
