/*
 * Base of the plugin's inventory menus. A menu is the holder of its own inventory, which is how
 * MenuListener recognises clicks in it. open() creates the inventory with the subclass's title
 * and size, lets it draw the items and shows it to the viewer.
 */
package net.beltaza.stats.lib.gui;

import net.beltaza.stats.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * One inventory menu for one viewer.
 */
public abstract class Menu implements InventoryHolder {

    /** The player the menu is shown to. */
    protected final Player viewer;
    /** Null until open(). */
    private Inventory inventory;

    protected Menu(Player viewer) {
        this.viewer = viewer;
    }

    /** The title, & colour codes allowed. */
    protected abstract String title();

    /** Number of rows, 1 to 6. */
    protected abstract int rows();

    /** Puts the items into {@link #getInventory()}. */
    protected abstract void draw();

    /** Handles a click in the menu; the click is already cancelled. */
    protected abstract void onClick(InventoryClickEvent event);

    /** Creates the inventory, draws it and opens it for the viewer. */
    public void open() {
        inventory = Bukkit.createInventory(this, rows() * 9, Text.chat(title()));
        draw();
        viewer.openInventory(inventory);
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
