/* Stand-in of the server API for the stand-in server; not the real library. */
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    UUID getUniqueId();

    String getName();
}
