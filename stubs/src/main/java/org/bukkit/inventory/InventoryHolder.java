/* Stand-in of the server API for the stand-in server; not the real library. */
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
