/*
 * Routes clicks to the plugin's menus: a click in an inventory held by a Menu is cancelled, so
 * nothing can be taken out or put in, handed to the menu and answered with the plugin's
 * menu-click sound. The sounds come from useSounds, kept per plugin name.
 */
package net.beltaza.stats.lib.gui;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.beltaza.stats.lib.sound.Sounds;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.plugin.Plugin;

/**
 * Click handling for every {@link Menu} of one plugin.
 */
public final class MenuListener implements Listener {

    /** The sounds last given per plugin name. */
    private static final Map<String, Sounds> SOUNDS = new ConcurrentHashMap<>();

    private final Plugin plugin;

    public MenuListener(Plugin plugin) {
        this.plugin = plugin;
    }

    /** The sounds the plugin's menus play from now on, e.g. after a reload. */
    public static void useSounds(Plugin plugin, Sounds sounds) {
        SOUNDS.put(plugin.getName(), sounds);
    }

    /** Cancels a click in a menu, passes it to the menu and plays menu-click. */
    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (!(event.getInventory().getHolder() instanceof Menu menu)) return;
        event.setCancelled(true);
        menu.onClick(event);
        Sounds sounds = SOUNDS.get(plugin.getName());
        // Only players can click in an inventory.
        if (sounds != null) sounds.play((Player) event.getWhoClicked(), "menu-click");
    }
}
