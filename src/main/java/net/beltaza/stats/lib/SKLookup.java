/*
 * Looks up another loaded plugin by name through Bukkit's plugin manager on every call, with no
 * caching.
 */
package net.beltaza.stats.lib;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Finds another plugin running on the same server through the plugin manager.
 */
public final class SKLookup {
    /**
     * Only static use, so no instances.
     */
    private SKLookup() {}

    /**
     * The other plugin's object, or {@code null} when no plugin of that name is
     * loaded. The result is not cached.
     */
    public static Plugin find(String name) {
        return Bukkit.getPluginManager().getPlugin(name);
    }

}
