/*
 * Answers PlaceholderAPI requests under the skstats identifier by parsing the lowercased parameter
 * text. onRequest tries the playtime level prefix first, then the top_ ranking form, and otherwise
 * reads the text as a statistic id with an optional suffix. ranking reads only the leaderboard
 * cache, while eigene reads the store, or the cached balance for money. Malformed or unknown
 * parameters yield null, while a known placeholder asked for without a player yields an empty
 * string.
 */
package net.beltaza.stats;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;

/**
 * PlaceholderAPI expansion for the plugin's own values. Marked persistent, so
 * PlaceholderAPI's soft reload keeps it registered across {@code /papi reload}.
 *
 * <pre>
 * %skstats_&lt;statistic&gt;%                   formatted value
 * %skstats_&lt;statistic&gt;_raw%               unformatted value
 * %skstats_&lt;statistic&gt;_rank%              own rank
 * %skstats_top_&lt;statistic&gt;_&lt;rank&gt;%        "#rank name | value"
 * %skstats_top_&lt;statistic&gt;_&lt;rank&gt;_name%   name at that rank
 * %skstats_top_&lt;statistic&gt;_&lt;rank&gt;_value%  value at that rank
 * %skstats_top_&lt;statistic&gt;_size%          size of the ranking
 * %skstats_playtime_level...%              playtime level values
 * </pre>
 */
public final class StatsPlaceholders extends PlaceholderExpansion {

    private final StatsPlugin plugin;

    /**
     * The constructor is private, so instances come only from register.
     */
    private StatsPlaceholders(StatsPlugin plugin) {
        this.plugin = plugin;
    }

    /** @return true once PlaceholderAPI has accepted the expansion. */
    static boolean register(StatsPlugin plugin) {
        // Returns the result of PlaceholderExpansion.register, which start uses to choose between
        // its success and warning log lines.
        return new StatsPlaceholders(plugin).register();
    }

    @Override
    public String getIdentifier() {
        return "skstats";
    }

    @Override
    public String getAuthor() {
        return "Example Developer";
    }

    @Override
    public String getVersion() {
        // Reports the version declared in the plugin's description.
        return plugin.getDescription().getVersion();
    }

    /** Survives {@code /papi reload}. */
    @Override
    public boolean persist() {
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer player, String params) {
        // Lowercasing in the root locale makes every placeholder case-insensitive.
        String key = params.toLowerCase(Locale.ROOT);
        // Level placeholders BEFORE the generic stat ones - otherwise the
        // prefix would be split up as a statistic id plus a suffix.
        if (key.startsWith(LEVEL)) {
            // The text after the prefix goes to PlaytimeLevels unchanged, so "playtime_level"
            // passes "" and "playtime_level_name" passes "_name".
            return player == null ? ""
                    : plugin.levels().placeholder(player.getUniqueId(), key.substring(LEVEL.length()));
        }
        // The "top_" prefix is cut off, so "top_x_3_name" reaches ranking as "x_3_name".
        if (key.startsWith("top_")) return ranking(key.substring(4));
        return eigene(player, key);
    }

    private static final String LEVEL = "playtime_level";

    /** %skstats_top_&lt;statistic&gt;_&lt;rank&gt;_&lt;name|value&gt;% or _size. */
    private String ranking(String spec) {
        // The statistic id ends at the first underscore; an empty id or one with no underscore
        // after it returns null.
        int firstUnderscore = spec.indexOf('_');
        if (firstUnderscore < 1) return null;
        Statistic statistic = Statistic.byId(spec.substring(0, firstUnderscore));
        if (statistic == null) return null;
        List<LeaderboardCache.Row> rows = plugin.cache().top(statistic);
        String rest = spec.substring(firstUnderscore + 1);

        // "size" is checked before the rank is split off and gives the number of rows in the
        // cached top list.
        if (rest.equals("size")) return String.valueOf(rows.size());

        String part = "";
        // "3_name" splits into rank "3" and part "name"; with no second underscore the part stays
        // empty and the full "#rank name | value" line is returned.
        int partAt = rest.indexOf('_');
        if (partAt >= 0) {
            part = rest.substring(partAt + 1);
            rest = rest.substring(0, partAt);
        }
        int rank;
        try {
            rank = Integer.parseInt(rest);
        } catch (NumberFormatException nope) {
            return null;
        }
        // Ranks start at 1; ranks beyond the list size are still accepted and show the empty
        // marker.
        if (rank < 1) return null;

        String empty = plugin.emptyMarker();
        // Rank 3 maps to index 2 of the cached list.
        LeaderboardCache.Row row = rank <= rows.size() ? rows.get(rank - 1) : null;
        return switch (part) {
            case "" -> row == null ? "#" + rank + " " + empty : "#" + rank + " " + row.name() + " | " + row.display();
            case "name" -> row == null ? empty : row.name();
            case "value" -> row == null ? empty : row.display();
            default -> null;
        };
    }

    /** %skstats_&lt;statistic&gt;% or _raw or _rank. */
    private String eigene(OfflinePlayer player, String key) {
        // Only the first underscore splits, so "x_rank" gives id x and part rank; a key starting
        // with an underscore is looked up whole.
        String id = key;
        String part = "";
        int at = key.indexOf('_');
        if (at > 0) {
            id = key.substring(0, at);
            part = key.substring(at + 1);
        }
        Statistic statistic = Statistic.byId(id);
        if (statistic == null) return null;
        // Unknown ids return null even without a player; known ones with no player give an empty
        // string.
        if (player == null) return "";

        UUID uuid = player.getUniqueId();
        // Money comes from the cache's balance here, unlike the menu, which asks the live balance
        // lookup.
        double value = statistic == Statistic.MONEY
                ? plugin.cache().balance(uuid)
                : plugin.store().get(uuid, statistic);

        return switch (part) {
            case "" -> statistic.format(value);
            // Money keeps its fraction in the raw form, e.g. 12.5, while other values are cast to
            // a whole long.
            case "raw" -> statistic == Statistic.MONEY
                    ? String.valueOf(value)
                    : String.valueOf((long) value);
            case "rank" -> {
                int rank = plugin.cache().rank(statistic, uuid);
                yield rank == 0 ? plugin.emptyMarker() : String.valueOf(rank);
            }
            default -> null;
        };
    }
}
