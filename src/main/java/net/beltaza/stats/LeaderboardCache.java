/*
 * Periodically reads every known player from the store and, for each statistic, sorts them by
 * value. From that sort it builds a capped top list and a full rank map, with Vault balances
 * fetched once per rebuild and reused for the money ranking. The results replace three volatile
 * maps wholesale, so readers of top, rank and balance only ever see a complete immutable map, old
 * or new. The settings from applySettings are read on every rebuild, and the afterRebuild hook
 * runs once the new maps are in place.
 */
package net.beltaza.stats;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.beltaza.stats.lib.platform.Scheduler;

import org.bukkit.Bukkit;

/**
 * The whole ranking, rebuilt periodically and read through immutable snapshots.
 *
 * One rebuild serves everything: the top boards, the exact rank of every
 * player and the money display - Vault balances included.
 */
public final class LeaderboardCache {

    /** One ranked entry. `display` is the formatted value. */
    public record Row(UUID id, String name, double value, String display) {
    }

    private final StatsPlugin plugin;
    private final StatsStore store;

    /**
     * These defaults hold until applySettings is called; size caps the top lists and is at least
     * 1.
     */
    private int size = 45;
    private boolean hideZero = true;
    private boolean rankMoney = true;

    private volatile Map<Statistic, List<Row>> tops = Map.of();
    private volatile Map<Statistic, Map<UUID, Integer>> ranks = Map.of();
    private volatile Map<UUID, Double> balances = Map.of();

    /**
     * Runs at the end of rebuild, on whichever thread executed that rebuild.
     */
    private Runnable afterRebuild;
    private Scheduler.Task task;

    public LeaderboardCache(final StatsPlugin plugin, final StatsStore store) {
        this.plugin = plugin;
        this.store = store;
    }

    public void applySettings(final int boardSize, final boolean hideZeroRows, final boolean money) {
        this.size = Math.max(1, boardSize);
        this.hideZero = hideZeroRows;
        this.rankMoney = money;
    }

    /** Hook that runs at the end of every rebuild. */
    public void afterRebuild(final Runnable r) {
        this.afterRebuild = r;
    }

    /** Starts the periodic rebuild at the given interval (seconds, at least 10). */
    public void start(final int refreshSeconds) {
        // Cancelling any earlier timer first keeps repeated start calls from stacking timers.
        stop();
        // One immediate rebuild fills the snapshots before the first timer tick.
        rebuild();
        // Converts seconds to server ticks at 20 per second: 60 gives 1200 ticks, and anything
        // under 10 becomes 200.
        final long ticks = Math.max(10, refreshSeconds) * 20L;
        this.task = Scheduler.timer(plugin, this::rebuild, ticks, ticks);
    }

    public void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    /** The ranked top rows, best first. */
    public List<Row> top(final Statistic stat) {
        return tops.getOrDefault(stat, List.of());
    }

    /** 1-based rank of a player in a ranking - competition-style, ties share one rank. 0 = unranked. */
    public int rank(final Statistic stat, final UUID id) {
        // An unknown statistic falls back to an empty map, and an unknown player then yields 0.
        final Integer r = ranks.getOrDefault(stat, Map.of()).get(id);
        return r == null ? 0 : r;
    }

    public double balance(final UUID id) {
        final Double d = balances.get(id);
        return d == null ? 0.0 : d;
    }

    /** Builds every ranking and swaps in the new snapshots. */
    void rebuild() {
        final List<UUID> players = new ArrayList<>(store.players());

        // Vault balances are read once per rebuild for every known player.
        final Map<UUID, Double> money = new HashMap<>();
        // Without money ranking, Vault or an available economy, the map stays empty and every
        // MONEY value below reads 0.
        if (rankMoney && plugin.vaultPresent() && plugin.economy().available()) {
            for (UUID id : players) {
                money.put(id, plugin.balance(Bukkit.getOfflinePlayer(id)));
            }
        }
        // Balances are replaced before the rankings, so balance may already return new values
        // while the previous tops are still being served.
        this.balances = Map.copyOf(money);

        final Map<Statistic, List<Row>> newTops = new EnumMap<>(Statistic.class);
        final Map<Statistic, Map<UUID, Integer>> newRanks = new EnumMap<>(Statistic.class);

        for (Statistic stat : Statistic.values()) {
            // With money ranking off, MONEY still gets empty entries, so top and rank find a key
            // for it.
            if (stat == Statistic.MONEY && !rankMoney) {
                newTops.put(stat, List.of());
                newRanks.put(stat, Map.of());
                continue;
            }

            final List<Row> all = new ArrayList<>(players.size());
            for (UUID id : players) {
                final double value = stat == Statistic.MONEY
                        ? money.getOrDefault(id, 0.0)
                        : store.get(id, stat);
                final String name = store.name(id);
                // Players without a stored name are listed as ??? rather than blank.
                all.add(new Row(id, name.isEmpty() ? "???" : name, value,
                        stat.format(value)));
            }
            // Highest value comes first, and List.sort is stable, so equal values keep the store's
            // player order.
            all.sort(Comparator.comparingDouble(Row::value).reversed());

            // Competition ranking: equal values share the best rank.
            final Map<UUID, Integer> rankMap = new HashMap<>(all.size());
            // NaN never equals any value, so the first row always opens rank 1. For example,
            // values 50, 30, 30, 10 give ranks 1, 2, 2, 4.
            double previous = Double.NaN;
            int currentRank = 0;
            for (int i = 0; i < all.size(); i++) {
                final Row row = all.get(i);
                if (row.value() != previous) {
                    currentRank = i + 1;
                    previous = row.value();
                }
                rankMap.put(row.id(), currentRank);
            }
            newRanks.put(stat, Map.copyOf(rankMap));

            // Unlike the rank map, which covers every player, the top list is cut at size rows.
            final List<Row> board = new ArrayList<>(Math.min(size, all.size()));
            for (Row row : all) {
                if (board.size() >= size) {
                    break;
                }
                // The list is sorted in descending order, so the first non-positive value means
                // every later row is non-positive too; the loop can stop here instead of skipping
                // rows.
                if (hideZero && row.value() <= 0.0) {
                    break;
                }
                board.add(row);
            }
            newTops.put(stat, List.copyOf(board));
        }

        this.tops = Map.copyOf(newTops);
        this.ranks = Map.copyOf(newRanks);

        if (afterRebuild != null) {
            afterRebuild.run();
        }
    }
}
