/* Stand-in of the server API for the stand-in server; not the real library. */
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

import org.bukkit.Server;

public interface Plugin {
    String getName();

    PluginDescriptionFile getDescription();

    File getDataFolder();

    /** A file of the plug-in's jar, or null. */
    InputStream getResource(String path);

    /** Copies a file of the jar into the data folder, over an existing one only with replace. */
    void saveResource(String path, boolean replace);

    Logger getLogger();

    Server getServer();

    boolean isEnabled();
}
