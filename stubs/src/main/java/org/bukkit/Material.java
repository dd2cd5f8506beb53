/* Stand-in of the server API for the stand-in server; not the real library. */
package org.bukkit;

import java.util.Locale;

/** Only the names the shipped menu uses. */
public enum Material {
    GOLD_INGOT, EMERALD, DIAMOND_SWORD, SKELETON_SKULL, ZOMBIE_HEAD, IRON_PICKAXE, GRASS_BLOCK,
    CLOCK, NETHER_STAR, EXPERIENCE_BOTTLE, GRAY_STAINED_GLASS_PANE;

    /** The material of that name, ignoring case and a minecraft: prefix; null when unknown. */
    public static Material matchMaterial(String name) {
        if (name == null) return null;
        String key = name.trim().toUpperCase(Locale.ROOT).replace("MINECRAFT:", "").replace(' ', '_');
        for (Material m : values()) if (m.name().equals(key)) return m;
        return null;
    }
}
