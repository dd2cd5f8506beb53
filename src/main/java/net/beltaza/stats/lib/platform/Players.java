/*
 * Lists online player names for tab completion: those starting with what was typed, ignoring
 * case, and for a player only the ones that player can see.
 */
package net.beltaza.stats.lib.platform;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Online players as a sender sees them.
 */
public final class Players {

    private Players() {
    }

    /**
     * Names of the online players that start with {@code prefix}, ignoring case. A player sender
     * gets only those it can see; the console gets all.
     */
    public static List<String> visibleNames(CommandSender sender, String prefix) {
        List<String> names = new ArrayList<>();
        for (Player other : Bukkit.getOnlinePlayers()) {
            if (sender instanceof Player viewer && !viewer.canSee(other)) continue;
            String name = other.getName();
            if (name.regionMatches(true, 0, prefix, 0, prefix.length())) names.add(name);
        }
        return names;
    }
}
