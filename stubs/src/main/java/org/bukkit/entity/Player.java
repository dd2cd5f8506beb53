/* Stand-in of the server API for the stand-in server; not the real library. */
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** A connected player; everything it is shown is printed as the server's output. */
public class Player extends LivingEntity implements CommandSender, OfflinePlayer {
    private final Server server;
    private final String name;
    private final UUID id;
    private final boolean op;
    private GameMode mode = GameMode.SURVIVAL;
    private boolean online = true;
    private Inventory open;

    public Player(Server server, String name, UUID id, boolean op) {
        this.server = server;
        this.name = name;
        this.id = id;
        this.op = op;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    public boolean isOnline() {
        return online;
    }

    @Override
    public boolean isValid() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    /** From the permission's default in plugin.yml: true, op or false; undeclared ones are op. */
    @Override
    public boolean hasPermission(String permission) {
        String def = server.permissionDefault(permission);
        // A "not op" default is false for everyone here, unlike Bukkit, where it grants
        // non-operators; permission attachments are not consulted either.
        return def.equals("true") || def.equals("op") && op;
    }

    public boolean canSee(Player other) {
        // Always true, unlike Bukkit, where a player hidden from this one is not seen.
        return true;
    }

    public GameMode getGameMode() {
        return mode;
    }

    public void setGameMode(GameMode mode) {
        this.mode = mode;
    }

    public Location getLocation() {
        return new Location();
    }

    @Override
    public void sendMessage(String message) {
        server.print("[to " + name + "] " + message);
    }

    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        // The three fade timings are ignored, unlike Bukkit, which uses them to time the title.
        server.print("[to " + name + "] title: " + title + " / " + subtitle);
    }

    public void playSound(Location location, String sound, float volume, float pitch) {
        server.print("[to " + name + "] sound: " + sound);
    }

    /** Opens the inventory and prints its title and every filled slot. */
    public void openInventory(Inventory inventory) {
        open = inventory;
        server.print("[to " + name + "] menu: " + inventory.getTitle());
        ItemStack[] items = inventory.getContents();
        for (int slot = 0; slot < items.length; slot++) {
            if (items[slot] == null) continue;
            ItemMeta meta = items[slot].getItemMeta();
            List<String> lore = meta.getLore();
            server.print("[to " + name + "]   " + slot + " " + items[slot].getType() + " "
                    + meta.getDisplayName() + (lore == null ? "" : " | " + String.join(" | ", lore)));
        }
    }

    /** The inventory last opened, or null. */
    public Inventory getOpenInventory() {
        return open;
    }
}
