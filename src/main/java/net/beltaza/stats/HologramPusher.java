/*
 * Turns the cached top rankings into one console command per configured board. Each command merges
 * a formatted JSON text component into a text_display entity that carries the board's tag, in the
 * configured dimension. configure reads the holograms section and rebuilds the board list; it must
 * run before push, which returns at once while disabled or with no boards. buildCommand reads the
 * current rows from the plugin's leaderboard cache on every call, so a push shows whatever the
 * most recent rebuild produced.
 */
package net.beltaza.stats;

import java.util.ArrayList;
import java.util.List;

import net.beltaza.stats.lib.platform.Scheduler;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;

/**
 * Writes the top rows into vanilla text display entities by dispatching one
 * data-merge console command per board. Stays off on Folia - a hologram
 * plugin can consume the %skstats_top_...% placeholders instead.
 *
 * The display entities themselves have to exist already, tagged with the
 * configured board tag.
 */
final class HologramPusher {

    /** One configured board: the entity tag, the ranked statistic and its look. */
    private record Board(String tag, Statistic statistic, String title, String icon, String colour) {
    }

    private final StatsPlugin plugin;
    /**
     * Cleared and refilled on every configure call, and it holds only boards whose statistic id
     * resolved.
     */
    private final List<Board> boards = new ArrayList<>();

    private String dimension = "minecraft:overworld";
    /**
     * Number of lines written per board, at least 1; ranks beyond the available rows are padded
     * with the empty marker.
     */
    private int entries = 10;
    private boolean enabled;

    HologramPusher(final StatsPlugin plugin) {
        this.plugin = plugin;
    }

    void configure(final ConfigurationSection cfg) {
        boards.clear();
        // A missing section counts as disabled, and the board list has just been cleared, so push
        // stays a no-op.
        enabled = cfg != null && cfg.getBoolean("enabled", false);
        if (!enabled) {
            return;
        }
        if (Scheduler.folia()) {
            enabled = false;
            plugin.getLogger().warning("holograms.enabled is on, but vanilla text displays cannot be "
                    + "written from Folia's global thread - the boards stay off. Use a hologram plugin "
                    + "with %skstats_top_...% instead.");
            return;
        }
        this.dimension = cfg.getString("dimension", "minecraft:overworld");
        // Clamped so that a zero or negative entries setting still writes one line.
        this.entries = Math.max(1, cfg.getInt("entries", 10));

        final ConfigurationSection list = cfg.getConfigurationSection("boards");
        if (list == null) {
            return;
        }
        // Each child key is one board, and the key name is the default for the statistic id, for
        // the tag (lb_ plus name) and, upper-cased, for the title.
        for (String name : list.getKeys(false)) {
            final ConfigurationSection b = list.getConfigurationSection(name);
            if (b == null) {
                continue;
            }
            final Statistic stat = Statistic.byId(b.getString("statistic", name));
            if (stat == null) {
                plugin.getLogger().warning("holograms.boards." + name
                        + " names no valid statistic - board skipped.");
                continue;
            }
            boards.add(new Board(
                    b.getString("tag", "lb_" + name),
                    stat,
                    b.getString("title", name.toUpperCase()),
                    b.getString("icon", ""),
                    b.getString("color", "#FFFFFF")));
        }
    }

    /** Sends the current rankings to every configured board. */
    void push() {
        if (!enabled || boards.isEmpty()) {
            return;
        }
        for (Board b : boards) {
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), buildCommand(b));
        }
    }

    /** Builds the data-merge command for one board. */
    private String buildCommand(final Board b) {
        final List<LeaderboardCache.Row> rows = plugin.cache().top(b.statistic());
        final String empty = plugin.emptyMarker();

        final StringBuilder extra = new StringBuilder();
        // Always emits exactly entries lines. With entries 10 and 3 rows, ranks 1-3 show name and
        // value and ranks 4-10 show the grey empty marker.
        for (int i = 1; i <= entries; i++) {
            final String entry;
            if (i <= rows.size()) {
                final LeaderboardCache.Row r = rows.get(i - 1);
                entry = "{\"text\":\"\\n#" + i + " \",\"color\":\"" + b.colour() + "\",\"bold\":false},"
                        + "{\"text\":\"" + escape(r.name()) + " \",\"color\":\"white\",\"bold\":false},"
                        + "{\"text\":\"| \",\"color\":\"#777777\",\"bold\":false},"
                        + "{\"text\":\"" + escape(r.display()) + "\",\"color\":\"" + b.colour() + "\",\"bold\":false}";
            } else {
                entry = "{\"text\":\"\\n#" + i + " \",\"color\":\"" + b.colour() + "\",\"bold\":false},"
                        + "{\"text\":\"" + escape(empty) + "\",\"color\":\"#777777\",\"bold\":false}";
            }
            // Commas go only between components, so the extra array never starts or ends with one.
            if (extra.length() > 0) {
                extra.append(',');
            }
            extra.append(entry);
        }

        // The selector's limit=1 writes at most one tagged display per board, even when several
        // entities carry the tag.
        return "execute in " + dimension
                + " as @e[type=text_display,tag=" + b.tag() + ",limit=1] run data merge entity @s "
                + "{text:{\"text\":\"" + escape(b.icon() + " " + b.title()) + "\",\"color\":\"" + b.colour()
                + "\",\"bold\":true,\"extra\":[" + extra + "]}}";
    }

    /**
     * Backslashes are escaped before quotes, so the backslashes added in front of quotes are not
     * doubled again; names, values, icon and title all pass through here before entering JSON
     * strings.
     */
    private static String escape(final String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
