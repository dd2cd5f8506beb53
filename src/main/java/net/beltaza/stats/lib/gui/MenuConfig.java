/*
 * A menu laid out in a YAML file. The layout is a list of up to six rows of up to nine characters;
 * each character other than a space names an entry under the top-level items section (material,
 * name, lore), and the title sits beside the layout. load() checks the layout once and warns about
 * what it skips; render() then fills placeholders and colours into fresh items for every slot.
 */
package net.beltaza.stats.lib.gui;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import net.beltaza.stats.lib.text.Text;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Title, size and items of a file-driven menu.
 */
public final class MenuConfig {

    /** One item in one slot, name and lore still raw. */
    private record Slot(int slot, Material material, String name, List<String> lore) {
    }

    private final String title;
    private final int rows;
    private final List<Slot> slots;

    private MenuConfig(String title, int rows, List<Slot> slots) {
        this.title = title;
        this.rows = rows;
        this.slots = slots;
    }

    /**
     * Reads the menu.
     *
     * @param file       the menu file
     * @param layoutPath path of the layout list, e.g. {@code menu.layout}; the title is the
     *                   {@code title} key beside it
     * @param log        gets a warning for every row or item that is skipped
     */
    public static MenuConfig load(ConfigurationSection file, String layoutPath, Logger log) {
        // menu.layout -> menu.title, layout -> title
        String titlePath = layoutPath.substring(0, layoutPath.lastIndexOf('.') + 1) + "title";
        List<String> layout = file.getStringList(layoutPath);
        if (layout.size() > 6) log.warning(layoutPath + " has more than six rows - the rest is skipped.");
        // An empty or missing layout still gives one (empty) row.
        int rows = Math.max(1, Math.min(6, layout.size()));

        ConfigurationSection items = file.getConfigurationSection("items");
        List<Slot> slots = new ArrayList<>();
        // Each broken character is warned about once, not once per slot.
        Set<Character> warned = new HashSet<>();
        for (int row = 0; row < Math.min(6, layout.size()); row++) {
            String line = layout.get(row);
            if (line.length() > 9) {
                log.warning(layoutPath + " row " + (row + 1) + " is longer than nine characters - skipped.");
                continue;
            }
            for (int column = 0; column < line.length(); column++) {
                char c = line.charAt(column);
                if (c == ' ') continue;
                ConfigurationSection item = items == null ? null : items.getConfigurationSection(String.valueOf(c));
                Material material = item == null ? null : Material.matchMaterial(item.getString("material", ""));
                if (material == null) {
                    if (warned.add(c)) log.warning("Menu item '" + c + "' " + (item == null
                            ? "has no entry under items" : "has an unknown material " + item.getString("material"))
                            + " - skipped.");
                    continue;
                }
                slots.add(new Slot(row * 9 + column, material, item.getString("name", ""),
                        item.getStringList("lore")));
            }
        }
        return new MenuConfig(file.getString(titlePath, ""), rows, List.copyOf(slots));
    }

    /** The raw title, placeholders and & codes not yet applied. */
    public String title() {
        return title;
    }

    /** Number of rows, 1 to 6. */
    public int rows() {
        return rows;
    }

    /** Puts a new item into every laid-out slot, with the values filled in and colours applied. */
    public void render(Inventory inventory, Map<String, String> values) {
        for (Slot s : slots) {
            ItemStack stack = new ItemStack(s.material());
            ItemMeta meta = stack.getItemMeta();
            meta.setDisplayName(Text.chat(Text.apply(s.name(), values)));
            List<String> lore = new ArrayList<>();
            for (String line : s.lore()) lore.add(Text.chat(Text.apply(line, values)));
            meta.setLore(lore);
            stack.setItemMeta(meta);
            inventory.setItem(s.slot(), stack);
        }
    }
}
