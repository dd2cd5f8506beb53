/*
 * Base class that adds a way for a plugin to disable itself and to check whether a command was
 * registered by it.
 */
package net.beltaza.stats.lib;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Base class shared by the BeltaZa plugins.
 */
public abstract class SKModule extends JavaPlugin {

    /** Starts the plugin's own parts. */
    protected abstract void start() throws Exception;

    /** Stops what start started. */
    protected abstract void stop();

    /** Disables this plugin. */
    protected final void disableSelf() {
        getServer().getPluginManager().disablePlugin(this);
    }

    /** Whether the command belongs to this plugin. */
    protected final boolean owns(PluginCommand command) {
        // A null command yields false.
        return command != null && equals(command.getPlugin());
    }
}
