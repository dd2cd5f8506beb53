/*
 * Builds the read-only statistics inventory that one viewer sees for one target player. draw hands
 * MenuConfig a map of placeholder values gathered by werte, which reads the store for counters,
 * the economy balance for money, the leaderboard cache for ranks and top entries, and the playtime
 * levels. Once rendered, the plugin runs a second pass that resolves foreign placeholders left on
 * the items, only when PlaceholderAPI is present. The title switches between the own and the
 * other-player pattern depending on whether viewer and target are the same.
 */
package net.beltaza.stats;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.beltaza.stats.lib.gui.Menu;
import net.beltaza.stats.lib.gui.MenuConfig;
import net.beltaza.stats.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * The statistics GUI, laid out from {@code menu-stats.yml}. One view shows
 * own numbers, K/D, current balance and, per statistic, the target's rank plus
 * the top players. The layout is the config's; the code only contributes the
 * live values.
 *
 * <p>The whole screen is read-only, so no click ever does anything.
 *
 * <p>Foreign placeholders inside {@code menu-stats.yml} (e.g. {@code %player_name%})
 * are resolved per viewer in {@link #draw()} when PlaceholderAPI is present.
 */
public final class StatsMenu extends Menu {

    /**
     * Number of top places written per statistic, numbered 1 to 10 in the keys.
     */
    private static final int TOP_ROWS = 10;

    private final StatsPlugin plugin;
    private final UUID target;
    private final String targetName;
    private final MenuConfig config;

    public StatsMenu(Player viewer, StatsPlugin plugin, UUID target, String targetName) {
        super(viewer);
        this.plugin = plugin;
        this.target = target;
        this.targetName = targetName;
        this.config = plugin.statsMenu();
    }

    @Override
    protected String title() {
        // Viewing yourself uses the layout's own title; viewing another player uses
        // menu.title-other; both get the player placeholder filled with targetName.
        String pattern = viewer.getUniqueId().equals(target)
                ? config.title()
                : plugin.statsTitleOther();
        return Text.apply(pattern, Map.of("player", targetName));
    }

    @Override
    protected int rows() {
        return config.rows();
    }

    @Override
    protected void draw() {
        // Own values are rendered first so the foreign pass works on the finished text.
        config.render(getInventory(), werte());

        // Fill in foreign placeholders left in the rendered items.
        plugin.resolveForeign(viewer, getInventory());
    }

    /**
     * The whole value map for this target: per statistic formatted / raw / rank /
     * top-10, the K/D ratio, plus the playtime level values.
     */
    private Map<String, String> werte() {
        // For a statistic with id x the keys are x, x_raw, x_rank and x_top1_player through
        // x_top10_value, plus player, kd and the level values.
        Map<String, String> values = new HashMap<>();
        values.put("player", targetName);
        String empty = plugin.emptyMarker();
        LeaderboardCache cache = plugin.cache();

        for (Statistic statistic : Statistic.values()) {
            // Money is read live from the balance lookup for the target as an offline player, not
            // from the store; every other statistic comes from the store.
            double raw = statistic == Statistic.MONEY
                    ? plugin.balance(Bukkit.getOfflinePlayer(target))
                    : plugin.store().get(target, statistic);
            // {stat} is the formatted value, {stat_raw} the plain number.
            values.put(statistic.id(), statistic.format(raw));
            values.put(statistic.id() + "_raw", raw(raw));

            // A rank of 0 means the target is not on the board and shows as the empty marker.
            int rank = cache.rank(statistic, target);
            values.put(statistic.id() + "_rank", rank == 0 ? empty : String.valueOf(rank));

            List<LeaderboardCache.Row> top = cache.top(statistic);
            // All ten places are always written, so the layout can reference any of them even when
            // the board is shorter.
            for (int place = 0; place < TOP_ROWS; place++) {
                String key = statistic.id() + "_top" + (place + 1);
                if (place < top.size()) {
                    values.put(key + "_player", top.get(place).name());
                    values.put(key + "_value", top.get(place).display());
                } else {
                    // Missing places show the empty marker.
                    values.put(key + "_player", empty);
                    values.put(key + "_value", empty);
                }
            }
        }

        long kills = plugin.store().get(target, Statistic.KILLS);
        long deaths = plugin.store().get(target, Statistic.DEATHS);
        // With no deaths the ratio is the kill count itself, so 5 kills and 0 deaths show 5.00,
        // while 7 kills and 2 deaths show 3.50.
        double kd = deaths == 0 ? kills : (double) kills / deaths;
        // The root locale keeps a dot as the decimal separator whatever the server locale.
        values.put("kd", String.format(Locale.ROOT, "%.2f", kd));

        // Level values are added last, so on a key clash they replace the statistic entries.
        values.putAll(plugin.levels().values(target));
        return values;
    }

    private static String raw(double value) {
        // Whole finite numbers print without a fraction, e.g. 12.0 as 12, while 12.5 stays 12.5;
        // the infinity check keeps infinite values from being cast to a long.
        return value == Math.rint(value) && !Double.isInfinite(value)
                ? String.valueOf((long) value)
                : String.valueOf(value);
    }

    @Override
    protected void onClick(InventoryClickEvent event) {
        // The menu is pure information - nothing to click.
    }

    /** Foreign-placeholder pass over the given items, used by {@link #draw()}. */
    static void applyForeign(Player viewer, ItemStack[] items) {
        // Only items with meta are touched, and only a display name or lore lines containing a
        // percent sign are run through PapiText.apply and then Text.chat.
        for (ItemStack stack : items) {
            if (stack == null || !stack.hasItemMeta()) continue;
            // getItemMeta hands back a copy, so edits apply only through setItemMeta below, which
            // is skipped when nothing changed.
            ItemMeta meta = stack.getItemMeta();
            boolean changed = false;

            if (meta.hasDisplayName() && meta.getDisplayName().indexOf('%') >= 0) {
                meta.setDisplayName(Text.chat(PapiText.apply(viewer, meta.getDisplayName())));
                changed = true;
            }
            List<String> lore = meta.getLore();
            if (lore != null) {
                // Every line is copied in order, null and untouched ones included, so lore
                // positions stay aligned.
                List<String> resolved = new ArrayList<>(lore.size());
                boolean loreHit = false;
                for (String line : lore) {
                    if (line != null && line.indexOf('%') >= 0) {
                        resolved.add(Text.chat(PapiText.apply(viewer, line)));
                        loreHit = true;
                    } else {
                        resolved.add(line);
                    }
                }
                if (loreHit) {
                    meta.setLore(resolved);
                    changed = true;
                }
            }
            if (changed) stack.setItemMeta(meta);
        }
    }
}
