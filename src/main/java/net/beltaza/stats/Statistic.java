/*
 * Enumerates the tracked statistics, each with an id used for lookup from configuration and a
 * format that turns a raw double into display text. The stored flag tells callers which statistics
 * the plugin keeps itself; the leaderboard cache fills MONEY from economy balances instead.
 */
package net.beltaza.stats;

import net.beltaza.stats.lib.economy.EconomyHook;

/**
 * The register. Pure data about one statistic - its id and how it formats.
 *
 * MONEY is not stored by the plugin (it lives in the economy), which is why
 * its stored flag is false.
 */
public enum Statistic {

    // id / formatter / stored by us
    MONEY("money", Format.MONEY, false),
    POINTS("points", Format.COUNT, true),
    KILLS("kills", Format.COUNT, true),
    DEATHS("deaths", Format.COUNT, true),
    MOBKILLS("mobkills", Format.COUNT, true),
    MINED("mined", Format.COUNT, true),
    PLACED("placed", Format.COUNT, true),
    /** Connected play time in minutes. */
    PLAYTIME("playtime", Format.MINUTES, true);

    /** How the raw double is shown. */
    private enum Format {
        /** Vault money. */
        MONEY,
        /** A plain count. */
        COUNT,
        /** Minutes as 5h 23m. */
        MINUTES
    }

    private final String id;
    private final Format format;
    private final boolean stored;

    Statistic(final String id, final Format format, final boolean stored) {
        this.id = id;
        this.format = format;
        this.stored = stored;
    }

    /** Stable config/storage name. */
    public String id() {
        return id;
    }

    /** Whether the plugin stores this statistic itself. */
    public boolean stored() {
        return stored;
    }

    /** Human-readable display of a raw value. */
    public String format(final double raw) {
        return switch (format) {
            case MONEY -> "$" + EconomyHook.format(raw);
            case COUNT -> EconomyHook.formatExact(raw);
            // Minutes are truncated to a whole number before formatting.
            case MINUTES -> formatMinutes((long) raw);
        };
    }

    /** Looks a statistic up by its id, ignoring case; null if unknown. */
    public static Statistic byId(final String id) {
        // A linear scan over the few constants. A null id never matches, because
        // equalsIgnoreCase(null) is false, so the method returns null.
        for (Statistic s : values()) {
            if (s.id.equalsIgnoreCase(id)) {
                return s;
            }
        }
        return null;
    }

    /**
     * Formats minutes as "2d 5h", "5h 23m" or "23m".
     */
    public static String formatMinutes(final long minutes) {
        // For example, 1563 minutes gives "1d 2h", dropping the remaining 3 minutes, and 323
        // minutes gives "5h 23m".
        if (minutes >= 24 * 60) {
            return (minutes / (24 * 60)) + "d " + (minutes % (24 * 60) / 60) + "h";
        }
        if (minutes >= 60) {
            return (minutes / 60) + "h " + (minutes % 60) + "m";
        }
        return minutes + "m";
    }
}
