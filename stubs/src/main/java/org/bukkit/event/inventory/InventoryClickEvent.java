/* Stand-in of the server API for the stand-in server; not the real library. */
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;

/** A click into the inventory open in front of a player. */
public class InventoryClickEvent extends Event implements Cancellable {
    private final Player who;
    private final Inventory inventory;
    private boolean cancelled;

    public InventoryClickEvent(Player who, Inventory inventory) {
        this.who = who;
        this.inventory = inventory;
    }

    public Player getWhoClicked() {
        return who;
    }

    public Inventory getInventory() {
        return inventory;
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
