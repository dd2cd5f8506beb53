/* Stand-in of the server API for the stand-in server; not the real library. */
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
