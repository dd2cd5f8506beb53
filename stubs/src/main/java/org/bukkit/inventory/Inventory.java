/* Stand-in of the server API for the stand-in server; not the real library. */
package org.bukkit.inventory;

/** A chest-like inventory with a title, made through Bukkit.createInventory. */
public class Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] items;
    private final String title;

    public Inventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.items = new ItemStack[size];
        this.title = title;
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    public int getSize() {
        return items.length;
    }

    public String getTitle() {
        return title;
    }

    public void setItem(int slot, ItemStack item) {
        items[slot] = item;
    }

    /** The slots' items themselves, in a new array. */
    public ItemStack[] getContents() {
        return items.clone();
    }
}
