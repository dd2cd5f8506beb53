/*
 * Turns a player's stored playtime minutes into a position on a numbered level ladder read from
 * configuration, and pays out when that position moves up. configure parses the section into the
 * ladder; standing walks the ladder to find the current and next step, and values and placeholder
 * render that standing as text fields. onJoin seeds a first-seen player's stored level without
 * rewards. check raises the stored level, collects every step crossed, saves, and hands the steps
 * to reward, which splits the work between the global scheduler and the player's entity thread.
 * Configuration fields are volatile and replaced whole on reload.
 */
package net.beltaza.stats;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import net.beltaza.stats.lib.economy.EconomyHook;
import net.beltaza.stats.lib.platform.Scheduler;
import net.beltaza.stats.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Playtime levels - a ladder from settings.yml climbed on the stored
 * playtime minutes.
 *
 * Levels only ever go up. Crossing one pays its money, runs its commands and
 * announces it.
 *
 * Threading: the reward commands, Vault payments and the broadcast run on the
 * global thread, the player's own messages, title and sound on the player's
 * entity thread.
 */
public final class PlaytimeLevels implements Listener {

    /**
     * One level of the ladder; name and tag are kept raw and also
     * colour-translated at load time.
     */
    record Step(int number, long minutes,
                String rawName, String rawTag, String name, String tag,
                double money, List<String> commands) {
    }

    /**
     * Where a player stands: the highest level already reached (null = before
     * the first), the next one to go for, and the playtime that decides both.
     */
    record Standing(Step current, Step next, long minutes) {

        /**
         * Returns 0 before the first step, so placeholders show 0 rather than an empty string.
         */
        int number() {
            return current == null ? 0 : current.number();
        }

        /**
         * 0-99 is progress towards the next level - 100 only means there is
         * no next level.
         */
        int progress() {
            if (next == null) {
                return 100;
            }
            // For example, with the current step at 60 minutes, the next at 180 and the player at
            // 150, the span is 120 and the result is (150-60)*100/120 = 75. The cap at 99 keeps a
            // player still short of the next step from reading 100.
            final long floor = current == null ? 0 : current.minutes();
            final long span = next.minutes() - floor;
            // Guards the division: a non-positive span is reported as complete.
            if (span <= 0) {
                return 100;
            }
            return (int) Math.min(99, Math.max(0, minutes - floor) * 100 / span);
        }
    }

    private final StatsPlugin plugin;
    private volatile boolean enabled;

    /**
     * Sorted by level number, with minutes that never decrease; standing relies on this order to
     * stop at the first step not yet reached.
     */
    private volatile List<Step> ladder = List.of();
    private volatile String maxText = "MAX";
    private volatile String barFull = "";
    private volatile String barEmpty = "";
    private volatile int barLength = 10;

    private volatile String broadcast = "";
    private volatile String privateLine = "";
    private volatile String title = "";
    private volatile String subtitle = "";
    private volatile String sound = "";

    public PlaytimeLevels(final StatsPlugin plugin) {
        this.plugin = plugin;
    }

    // -------------------------------------------------- configuration --

    void configure(final ConfigurationSection cfg) {
        if (cfg == null) {
            enabled = false;
            ladder = List.of();
            return;
        }
        maxText = cfg.getString("max-text", "MAX");
        barLength = Math.max(1, Math.min(50, cfg.getInt("bar.length", 10)));
        barFull = Text.chat(cfg.getString("bar.full", "&a|"));
        barEmpty = Text.chat(cfg.getString("bar.empty", "&7|"));

        broadcast = cfg.getString("announce.broadcast", "");
        privateLine = cfg.getString("announce.player", "");
        title = cfg.getString("announce.title", "");
        subtitle = cfg.getString("announce.subtitle", "");
        sound = cfg.getString("announce.sound", "");

        ladder = readLadder(cfg.getConfigurationSection("levels"));
        // The feature runs only if the ladder holds at least one step, even when the enabled
        // setting is true.
        enabled = cfg.getBoolean("enabled", true) && !ladder.isEmpty();

        // Warns only when the setting asks for levels but none parsed; a deliberate off stays
        // silent.
        if (cfg.getBoolean("enabled", true) && ladder.isEmpty()) {
            plugin.getLogger().warning("playtime-levels is on but has no usable level - the levels "
                    + "stay off. See playtime-levels.levels in settings.yml.");
        }
    }

    private List<Step> readLadder(final ConfigurationSection levels) {
        final List<Step> steps = new ArrayList<>();
        if (levels == null) {
            return steps;
        }
        // The key is the level number, so it has to be a number.
        for (String key : levels.getKeys(false)) {
            final ConfigurationSection lv = levels.getConfigurationSection(key);
            final int numberKey;
            try {
                // The key is trimmed first, so " 3" still parses; "01" parses as 1.
                numberKey = Integer.parseInt(key.trim());
            } catch (NumberFormatException e) {
                plugin.getLogger().warning("playtime-levels.levels." + key
                        + ": the key must be the level number (1, 2, 3 ...) - skipped.");
                continue;
            }
            if (lv == null || numberKey < 1 || !lv.contains("minutes")) {
                plugin.getLogger().warning("playtime-levels.levels." + key
                        + ": needs a level number from 1 up and `minutes:` - skipped.");
                continue;
            }
            final String rawName = lv.getString("name", "");
            final String rawTag = lv.getString("tag", "");
            // Negative minutes and money are clamped to 0. Name and tag are kept raw for fill and
            // colour-translated for the placeholders.
            steps.add(new Step(numberKey,
                    Math.max(0, lv.getLong("minutes")),
                    rawName, rawTag, Text.chat(rawName), Text.chat(rawTag),
                    Math.max(0, lv.getDouble("money", 0)),
                    List.copyOf(lv.getStringList("commands"))));
        }
        // Sorting by number first lets the following pass compare each step only with the last one
        // kept.
        steps.sort(Comparator.comparingInt(Step::number));

        // A step needing fewer minutes than the last kept step is dropped, while equal minutes pass.
        final List<Step> kept = new ArrayList<>();
        for (Step s : steps) {
            final Step last = kept.isEmpty() ? null : kept.get(kept.size() - 1);
            if (last != null && s.number() == last.number()) {
                continue; // duplicate level number (e.g. keys 1 and 01) - the first one wins
            }
            if (last != null && s.minutes() < last.minutes()) {
                plugin.getLogger().warning("playtime-levels: level " + s.number() + " needs "
                        + s.minutes() + " minutes, fewer than level " + last.number() + " ("
                        + last.minutes() + ") - skipped.");
                continue;
            }
            kept.add(s);
        }
        return List.copyOf(kept);
    }

    boolean enabled() {
        return enabled;
    }

    // ------------------------------------------------------- standing --

    Standing standing(final long minutes) {
        // With 150 minutes and steps at 0, 60 and 180, current ends at the 60 step and next at the
        // 180 step. Steps with equal thresholds make the later one current.
        Step current = null;
        Step next = null;
        for (Step s : ladder) {
            if (s.minutes() <= minutes) {
                current = s;
            } else {
                next = s;
                break;
            }
        }
        return new Standing(current, next, minutes);
    }

    Standing standing(final UUID player) {
        return standing(plugin.store().get(player, Statistic.PLAYTIME));
    }

    /** One field as placeholder text; an empty key means the level number. */
    String placeholder(final UUID player, final String key) {
        if (!enabled) {
            return "";
        }
        // A key of "_name" reads level_name. An unknown key returns null, since the map has no
        // entry for it.
        return values(player).get(key.isEmpty() ? "level" : "level" + key);
    }

    /** Every level field of a player, rendered once. */
    Map<String, String> values(final UUID player) {
        final Map<String, String> m = new HashMap<>();
        // Even when disabled, every key is present with an empty value, so callers get blanks
        // instead of missing entries.
        if (!enabled) {
            for (String k : new String[]{"level", "level_name", "level_tag", "level_next",
                    "level_progress", "level_bar", "level_remaining"}) {
                m.put(k, "");
            }
            return m;
        }
        final Standing s = standing(player);
        m.put("level", String.valueOf(s.number()));
        m.put("level_name", s.current() == null ? "" : s.current().name());
        m.put("level_tag", s.current() == null ? "" : s.current().tag());
        // At the top of the ladder, both next and remaining show the max text.
        m.put("level_next", s.next() == null ? maxText : String.valueOf(s.next().number()));
        m.put("level_progress", String.valueOf(s.progress()));
        m.put("level_bar", bar(s.progress()));
        m.put("level_remaining", s.next() == null ? maxText
                : Statistic.formatMinutes(s.next().minutes() - s.minutes()));
        return m;
    }

    private String bar(final int progress) {
        final int len = this.barLength;
        // For example, progress 75 with length 10 gives round(7.5) = 8 full segments and 2 empty
        // ones; progress 100 fills every segment.
        final int filled = (int) Math.round(progress * len / 100.0);
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) {
            sb.append(i < filled ? barFull : barEmpty);
        }
        return sb.toString();
    }

    // ----------------------------------------------------- level-up --

    /**
     * Join-time backfill: on the first sight of a player the stored level is
     * raised straight to their current standing, so the levels below are not
     * rewarded retroactively.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(final PlayerJoinEvent event) {
        if (!enabled) {
            return;
        }
        final UUID id = event.getPlayer().getUniqueId();
        // This handler runs at MONITOR priority. Null means no level is stored yet; once any value
        // is stored, even 0, later increases go through check.
        if (plugin.store().reachedLevel(id) == null) {
            plugin.store().raiseLevel(id, standing(id).number());
        }
    }

    /**
     * Raises the stored level and rewards every level crossed at once.
     */
    void check(final Player player) {
        if (!enabled) {
            return;
        }
        final UUID id = player.getUniqueId();
        final Standing s = standing(id);
        // The result of raiseLevel is the exclusive lower bound for the crossed steps below;
        // LEVEL_UNCHANGED or LEVEL_UNSEEN ends the check with nothing paid.
        final int reached = plugin.store().raiseLevel(id, s.number());
        if (reached == StatsStore.LEVEL_UNCHANGED || reached == StatsStore.LEVEL_UNSEEN) {
            return;
        }

        final List<Step> crossed = new ArrayList<>();
        for (Step step : ladder) {
            // For example, with a bound of 2 and a standing of 5 on a ladder 1-6, the steps
            // collected are 3, 4 and 5.
            if (step.number() > reached && step.number() <= s.number()) {
                crossed.add(step);
            }
        }
        // No crossed step means the returned bound was already at or above the standing.
        if (crossed.isEmpty() || s.current() == null) {
            return;
        }
        // Persist before the rewards, so a crash cannot pay them twice.
        plugin.store().save(false, false);
        reward(player, crossed, s.current());
    }

    /**
     * Both blocks are scheduled rather than run inline, so they execute after check returns and
     * read the announcement settings as they are at that time.
     */
    private void reward(final Player player, final List<Step> crossed, final Step highest) {
        final String name = player.getName();
        final UUID id = player.getUniqueId();

        // Commands + Vault on the global thread. The money of several crossed
        // levels is paid in one transaction.
        Scheduler.global(plugin, () -> {
            double totalMoney = 0;
            final List<String> commands = new ArrayList<>();
            for (Step step : crossed) {
                // Money from every crossed step is summed, while commands are filled per step, so
                // %level% names the step that owns the command.
                totalMoney += step.money();
                for (String cmd : step.commands()) {
                    if (cmd == null || cmd.isBlank()) {
                        continue;
                    }
                    // A leading slash is stripped before the command is queued for console
                    // dispatch.
                    commands.add(fill(cmd.startsWith("/") ? cmd.substring(1) : cmd,
                            name, id, step));
                }
            }

            // The payment is attempted before any command runs; a missing Vault or a failed
            // booking is only logged, and the commands still run.
            if (totalMoney > 0) {
                if (!plugin.vaultPresent()) {
                    plugin.getLogger().warning("Playtime level " + highest.number() + " pays $"
                            + EconomyHook.formatExact(totalMoney) + " to " + name
                            + ", but there is no Vault - nothing was paid.");
                } else {
                    final EconomyHook.Booking booking = plugin.economy()
                            .credit(Bukkit.getOfflinePlayer(id), totalMoney);
                    if (!booking.done()) {
                        plugin.getLogger().warning("Playtime level " + highest.number()
                                + ": the economy did not pay $" + EconomyHook.formatExact(totalMoney)
                                + " to " + name + " (" + booking.outcome()
                                + (booking.reason() == null ? "" : ", " + booking.reason()) + ").");
                    }
                }
            }

            for (String cmd : commands) {
                // Each command is isolated, so an unknown or throwing command stops neither the
                // rest nor the broadcast.
                try {
                    if (!Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd)) {
                        plugin.getLogger().warning("Playtime level " + highest.number()
                                + ": the server does not know the command /" + cmd);
                    }
                } catch (RuntimeException e) {
                    plugin.getLogger().log(Level.WARNING, "Playtime level " + highest.number()
                            + ": the command /" + cmd + " failed", e);
                }
            }

            if (!broadcast.isEmpty()) {
                // The broadcast, like the private messages, describes only the highest crossed
                // step.
                final String line = Text.chat(fill(broadcast, name, id, highest));
                for (Player online : Bukkit.getOnlinePlayers()) {
                    online.sendMessage(line);
                }
            }
        });

        // What only the player sees runs on the player's own entity thread.
        Scheduler.atEntity(plugin, player, () -> {
            // The player may have left between scheduling and running, in which case nothing is
            // sent.
            if (!player.isOnline()) {
                return;
            }
            if (!privateLine.isEmpty()) {
                player.sendMessage(Text.chat(fill(privateLine, name, id, highest)));
            }
            if (!title.isEmpty() || !subtitle.isEmpty()) {
                // The title timings are in ticks: 10 to fade in, 60 to stay and 20 to fade out.
                player.sendTitle(Text.chat(fill(title, name, id, highest)),
                        Text.chat(fill(subtitle, name, id, highest)), 10, 60, 20);
            }
            if (!sound.isEmpty()) {
                try {
                    player.playSound(player.getLocation(),
                            sound.toLowerCase(Locale.ROOT), 1f, 1f);
                } catch (RuntimeException e) {
                    // An invalid sound key must not break the rest of the announcement.
                    plugin.getLogger().fine("Level-up sound '" + sound + "' not played: " + e);
                }
            }
        });
    }

    private String fill(String text, final String playerName, final UUID id, final Step level) {
        // %next% is the step after the given level's threshold, not the player's live next step.
        // With steps at 60 and 180, filling for the 60 step gives the number of the 180 step. Raw
        // name and tag are inserted, and the announcement callers colour-translate the whole line
        // afterwards.
        final Standing s = standing(level.minutes());
        return text.replace("%player%", playerName)
                .replace("%uuid%", id.toString())
                .replace("%level%", String.valueOf(level.number()))
                .replace("%name%", level.rawName())
                .replace("%tag%", level.rawTag())
                .replace("%next%", s.next() == null ? maxText : String.valueOf(s.next().number()));
    }
}
