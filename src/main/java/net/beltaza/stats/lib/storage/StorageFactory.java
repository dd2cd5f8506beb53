/*
 * Builds the plugin's storage. There is one kind: YAML files in the plugin's data/ folder, so the
 * storage section of the settings is not read.
 */
package net.beltaza.stats.lib.storage;

import java.io.File;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.Plugin;

/**
 * Creates the {@link Storage} of a plugin.
 */
public final class StorageFactory {

    private StorageFactory() {
    }

    /**
     * The storage in {@code plugins/<name>/data/}, one {@code <namespace>.yml} per namespace.
     *
     * @param storageSection the settings' storage section; may be null and is not read
     */
    public static Storage baue(Plugin plugin, ConfigurationSection storageSection) {
        return new Storage(new File(plugin.getDataFolder(), "data"));
    }
}
