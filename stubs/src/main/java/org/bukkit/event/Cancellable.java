/* Stand-in of the server API for the stand-in server; not the real library. */
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
