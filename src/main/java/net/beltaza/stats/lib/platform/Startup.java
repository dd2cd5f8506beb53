/*
 * Writes the one log line that tells the admin a plugin has started, with its name and the
 * version from plugin.yml.
 */
package net.beltaza.stats.lib.platform;

import org.bukkit.plugin.Plugin;

/**
 * The start message of a plugin.
 */
public final class Startup {

    private Startup() {
    }

    /** Logs e.g. "SKStats 1.0.0 started." */
    public static void melde(Plugin plugin) {
        plugin.getLogger().info(plugin.getName() + " " + plugin.getDescription().getVersion() + " started.");
    }
}
