/*
 * Plays the sounds named in the settings' sounds section, e.g. menu-click: ui.button.click, to one
 * player. A missing section or an empty or missing key plays nothing.
 */
package net.beltaza.stats.lib.sound;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * The configured sounds, by key.
 */
public final class Sounds {

    /** key -> Minecraft sound key; null means silent. */
    private final ConfigurationSection section;

    public Sounds(ConfigurationSection section) {
        this.section = section;
    }

    /** Plays the sound configured under {@code key} at the player, volume 1, pitch 1. */
    public void play(Player player, String key) {
        String sound = section == null ? null : section.getString(key);
        if (sound == null || sound.isEmpty()) return;
        player.playSound(player.getLocation(), sound, 1f, 1f);
    }
}
