/* Stand-in of the server API for the stand-in server; not the real library. */
package org.bukkit.event.block;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/** A block a player breaks or places; the stand-in has no blocks, only the player. */
public abstract class BlockEvent extends Event implements Cancellable {
    private final Player player;
    private boolean cancelled;

    protected BlockEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
