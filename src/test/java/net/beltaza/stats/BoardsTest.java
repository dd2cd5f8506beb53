/*
 * Drives the plugin through ServerHarness, whose run() takes console-style lines and returns the
 * output they produce, to check the leaderboards, the %skstats_...% placeholders and the hologram
 * boards. Each test gets a fresh temporary folder. Some tests rewrite lang/EN/settings.yml by
 * plain text replacement, then reload or restart so the change takes effect. Board contents are
 * read back through the papi command, so each expectation is the rendered text.
 */
package net.beltaza.stats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BoardsTest {
    @TempDir
    Path dir;

    /**
     * Start of the command that pushes the kills board into its text display. holos() keeps only
     * the lines that begin with it, so each match is one hologram update.
     */
    private static final String HOLO = "[server] /execute in minecraft:overworld as "
            + "@e[type=text_display,tag=lb_kills,limit=1] run data merge entity @s {";

    /**
     * The papi reply starts with "[papi] ", seven characters, which substring(7) strips. The first
     * output line is taken as the reply.
     */
    private static String papi(ServerHarness s, String who, String text) {
        return s.run("papi " + who + " " + text).get(0).substring(7);
    }

    /**
     * Pairs are applied in order, and each replaces every occurrence in the whole file. A pattern
     * that matches nothing leaves the file unchanged and does not fail.
     */
    private static void edit(ServerHarness s, String... pairs) throws Exception {
        Path f = s.file("lang/EN/settings.yml");
        String text = Files.readString(f);
        for (int i = 0; i < pairs.length; i += 2) text = text.replace(pairs[i], pairs[i + 1]);
        Files.writeString(f, text);
    }

    private static List<String> holos(List<String> lines) {
        return lines.stream().filter(l -> l.startsWith(HOLO)).toList();
    }

    /** Top lists are rebuilt only at start and every refresh, money ranked from Vault balances. */
    @Test
    void leaderboardRebuildsOnTimerAndRanksMoney() throws Exception {
        try (ServerHarness s = new ServerHarness(dir)) {
            // 1199 ticks is one short of the 1200-tick rebuild, so both boards are still empty and
            // show "---".
            s.run("join Steve", "join Alex", "skstats add Steve kills 5", "money Alex 1500", "tick 1199");
            assertEquals("#1 --- #1 ---", papi(s, "Steve", "%skstats_top_kills_1% %skstats_top_money_1%"));
            s.run("tick 1");
            // Alex's 1500 is shown as $1.5k, and Steve, who was given no money, is ranked 2.
            assertEquals("#1 Steve | 5 #1 Alex | $1.5k 2",
                    papi(s, "Steve", "%skstats_top_kills_1% %skstats_top_money_1% %skstats_money_rank%"));
        }
    }

    /** leaderboard.size, rank-money, empty and hide-empty-ranks apply; ties share competition ranks. */
    @Test
    void settingsAndCompetitionRanks() throws Exception {
        try (ServerHarness s = new ServerHarness(dir)) {
            s.run("join A", "join B", "join C", "join D", "join E",
                    "skstats set A kills 50", "skstats set B kills 30", "skstats set C kills 30",
                    "skstats set D kills 10", "tick 1200");
            // Kills of 50, 30, 30, 10 and 0 give the ranks 1 2 2 4 5: the tie shares rank 2 and
            // rank 3 is skipped. The board size is 4 because E, with 0 kills, is left off while
            // hide-empty-ranks is on.
            assertEquals("1 2 2 4 5 4", Stream.of("A", "B", "C", "D", "E")
                    .map(p -> papi(s, p, "%skstats_kills_rank%")).collect(Collectors.joining(" "))
                    + " " + papi(s, "E", "%skstats_top_kills_size%"));
            edit(s, "size: 45", "size: 2", "hide-empty-ranks: true", "hide-empty-ranks: false",
                    "rank-money: true", "rank-money: false", "empty: \"---\"", "empty: \"none\"");
            s.run("skstats reload", "tick 1");
            // Rank 3 is past the two-entry list, so it and its name give "none". With money
            // unranked, the money board size is 0 and the money rank is "none".
            assertEquals("2 #2 B | 30 #3 none none 0 none", papi(s, "E",
                    "%skstats_top_kills_size% %skstats_top_kills_2% %skstats_top_kills_3% "
                            + "%skstats_top_kills_3_name% %skstats_top_money_size% %skstats_money_rank%"));
            edit(s, "size: 2", "size: 45");
            s.run("skstats reload", "tick 1");
            // With 45 entries and empty ranks shown, E appears fifth with 0.
            assertEquals("5 E | 0", papi(s, "E",
                    "%skstats_top_kills_size% %skstats_top_kills_5_name% | %skstats_top_kills_5_value%"));
        }
    }

    /** Every %skstats_...% form answers; unknown forms stay as typed, a rank past the list gives the marker. */
    @Test
    void placeholders() throws Exception {
        try (ServerHarness s = new ServerHarness(dir)) {
            s.run("join Steve", "skstats set Steve kills 1234", "skstats set Steve playtime 150", "tick 1200");
            // 1234 is grouped as 1,234 except in the _raw form, and the capitalised PLAYTIME still
            // resolves. The 150 set plus one minute from 1200 ticks gives 151 minutes, shown as 2h
            // 31m.
            assertEquals("1,234 1234 1 Steve 1,234 1 #1 Steve | 1,234 2h 31m", papi(s, "Steve",
                    "%skstats_kills% %skstats_kills_raw% %skstats_kills_rank% %skstats_top_kills_1_name% "
                            + "%skstats_top_kills_1_value% %skstats_top_kills_size% %skstats_top_kills_1% "
                            + "%skstats_PLAYTIME%"));
            // Level 1 with 2h 29m (149 minutes) remaining means level 2 starts at 300 minutes.
            // Progress 37 shows as four of ten segments lit.
            assertEquals("1 §7Newcomer §7[1] 2 37 §a|§a|§a|§a|§7|§7|§7|§7|§7|§7| 2h 29m", papi(s, "Steve",
                    "%skstats_playtime_level% %skstats_playtime_level_name% %skstats_playtime_level_tag% "
                            + "%skstats_playtime_level_next% %skstats_playtime_level_progress% "
                            + "%skstats_playtime_level_bar% %skstats_playtime_level_remaining%"));
            String unknown = "%skstats_foo% %skstats_kills_bad% %skstats_top_foo_1% %skstats_top_kills_x% "
                    + "%skstats_top_kills_0% %skstats_top_kills_1_bad% %skstats_playtime_level_bad%";
            // A rank past the list still renders: the combined form gives "#9 ---" and the value
            // form gives "---".
            assertEquals(unknown + " #9 --- ---",
                    papi(s, "Steve", unknown + " %skstats_top_kills_9% %skstats_top_kills_9_value%"));
        }
    }

    /** With holograms on, each rebuild sends one data-merge command per board; off by default. */
    @Test
    void hologramsPushedAfterEachRebuild() throws Exception {
        try (ServerHarness s = new ServerHarness(dir)) {
            s.run("join Steve", "skstats add Steve kills 3", "tick 1200");
            assertEquals(List.of(), holos(s.all()));
            edit(s, "enabled: false", "enabled: true");
            List<String> cmds = holos(s.run("skstats reload", "tick 1"));
            assertEquals(1, cmds.size());
            assertTrue(cmds.get(0).contains("{\"text\":\"Steve \",\"color\":\"white\",\"bold\":false}"), cmds.get(0));
            // The tenth line is still drawn, with the empty marker, although only Steve is ranked.
            assertTrue(cmds.get(0).contains("{\"text\":\"\\n#10 \",\"color\":\"#FFAA00\",\"bold\":false},"
                    + "{\"text\":\"---\",\"color\":\"#777777\",\"bold\":false}]}}"), cmds.get(0));
            // A later timed rebuild, with no reload, sends exactly one more update.
            assertEquals(1, holos(s.run("tick 1200")).size());
        }
    }

    /** On Folia the timers and one-off tasks still run and the hologram boards stay off with a warning. */
    @Test
    void foliaRunsTimersAndKeepsBoardsOff() throws Exception {
        // The "folia" option makes the Folia marker class visible, so Scheduler takes its Folia
        // paths.
        try (ServerHarness s = new ServerHarness(dir, "folia")) {
            assertTrue(s.all().contains("[SKStats] INFO SKStats ready - 0 players on record, running on Folia."));
            edit(s, "enabled: false", "enabled: true");
            s.restart();
            // The test restarts rather than reloads, so the enabled holograms are met at start-up
            // and the warning is logged.
            assertTrue(s.all().stream().anyMatch(l -> l.startsWith("[SKStats] WARNING holograms.enabled is on")));
            s.run("join Steve", "tick 1200");
            // One minute of playtime after 1200 ticks shows that the repeating timer runs on
            // Folia.
            assertEquals("1m", papi(s, "Steve", "%skstats_playtime%"));
            // 1 + 59 = 60 minutes reaches level 1, and the level title arrives within one tick.
            assertTrue(s.run("skstats add Steve playtime 59", "tick 1")
                    .contains("[to Steve] title: §6Level 1 / §7Newcomer"));
            assertEquals(List.of(), holos(s.all()));
        }
    }
}
