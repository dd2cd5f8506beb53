/*
 * Thin static wrapper that hands a player and text to PlaceholderAPI and returns the resolved
 * string.
 */
package net.beltaza.stats;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.entity.Player;

/** Resolves PlaceholderAPI placeholders for a player. */
final class PapiText {

    private PapiText() {
    }

    static String apply(final Player player, final String text) {
        return PlaceholderAPI.setPlaceholders(player, text);
    }
}
