/*
 * Tests /stats and /skstats against ServerHarness: menu contents, refusals, live edits of
 * statistics, reload and tab completion. Output is matched either as the exact list run() returns,
 * or through has() as substrings of all the lines joined, which ignores order and extra lines.
 * Each menu item appears as one line: slot, material, then name and lore separated by " | ".
 */
package net.beltaza.stats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandsTest {
    /**
     * Chat prefix in front of every plugin message, with the & codes already turned into § codes.
     */
    private static final String P = "§8[§6Stats§8] §7";
    private static final String NO_PERM = "[to Alex] " + P + "§cYou do not have permission.";
    /**
     * A refusal to a player is the message followed by this sound.
     */
    private static final String DENY = "[to Alex] sound: entity.villager.no";
    private static final String USAGE = "[to console] " + P + "§7/skstats reload §8| §7/skstats set|add <player> <statistic> <number>";

    @TempDir
    Path dir;

    /**
     * The lines are joined with newlines, so a part may also span the end of one line and the
     * start of the next.
     */
    private static void has(List<String> out, String... parts) {
        String all = String.join("\n", out);
        for (String p : parts) assertTrue(all.contains(p), p + " missing in:\n" + all);
    }

    /**
     * Fails at once when the expected default text is missing, so a changed default file cannot
     * turn the edit into a silent no-op.
     */
    private static void edit(ServerHarness s, String file, String from, String to) throws Exception {
        String text = s.read(file);
        assertTrue(text.contains(from), from);
        Files.writeString(s.file(file), text.replace(from, to));
    }

    private static String console(String text) {
        return "[to console] " + P + text;
    }

    /** /stats opens the own menu with values, ranks, top lists, K/D and level; clicks are cancelled. */
    @Test
    void statsOpensOwnMenuAndCancelsClicks() throws Exception {
        try (ServerHarness s = new ServerHarness(dir)) {
            // Two kills of Alex and one death give Steve kills 2, deaths 1 and a K/D of 2.00,
            // while Alex leads deaths with 2. The 1200 ticks add one minute of playtime, leaving
            // 59m to level 1.
            s.run("join Steve op", "join Alex", "kill Steve Alex", "kill Steve Alex", "die Steve", "money Steve 250",
                    "tick 1200");
            List<String> out = s.run("as Steve stats");
            has(out, "[to Steve] sound: block.chest.open", "[to Steve] menu: §8Statistics of Steve",
                    "10 GOLD_INGOT §6Money | §7Yours: §f$250 §7(#1) | §e1. Steve §7- $250 | §72. --- §7- ---",
                    "12 DIAMOND_SWORD §cKills | §7Yours: §f2 §7(#1) | §e1. Steve §7- 2 |",
                    "13 SKELETON_SKULL §7Deaths | §7Yours: §f1 §7(#2) | §e1. Alex §7- 2 | §72. Steve §7- 1 |",
                    "22 NETHER_STAR §dK/D | §7Ratio: §f2.00 | §7Kills: §f2 §7Deaths: §f1",
                    "23 EXPERIENCE_BOTTLE §aLevel 0 ", "§7Next level: §f1 | §7Remaining: §f59m");
            // No "%" in any line means that every placeholder in the menu was filled.
            assertFalse(String.join("\n", out).contains("%"), out.toString());
            // A click on slot 10 plays the menu-click sound, and the click is cancelled, so the
            // item stays in place.
            assertEquals(List.of("[to Steve] sound: ui.button.click", "[click] cancelled"), s.run("click Steve 10"));
        }
    }

    /** Foreign placeholders left in menu items go through PlaceholderAPI, and stay without it. */
    @Test
    void foreignPlaceholdersResolvedOnlyWithPapi() throws Exception {
        try (ServerHarness s = new ServerHarness(dir)) {
            // Puts a placeholder that the menu does not fill itself into the K/D item name.
            edit(s, "lang/EN/menu-stats.yml", "name: \"&dK/D\"", "name: \"&dK/D %skstats_mined%\"");
            s.run("skstats reload");
            has(s.run("join Steve op", "mine Steve", "as Steve stats"), "22 NETHER_STAR §dK/D 1 |");
        }
        // The second server uses the same folder, so the edited menu file is still there. Without
        // PlaceholderAPI the placeholder stays as written.
        try (ServerHarness s = new ServerHarness(dir, "no-papi")) {
            has(s.run("join Steve op", "as Steve stats"), "22 NETHER_STAR §dK/D %skstats_mined% |");
        }
    }

    /** /stats <player> shows the other player's menu under menu.title-other. */
    @Test
    void statsShowsOtherPlayersMenu() throws Exception {
        try (ServerHarness s = new ServerHarness(dir)) {
            s.run("join Steve op", "join Alex", "mine Alex", "mine Alex", "quit Alex", "tick 1200");
            // The name is typed in lower case and Alex has quit, yet the lookup finds the recorded
            // player.
            has(s.run("as Steve stats alex"), "[to Steve] menu: §8Alex's statistics",
                    "15 IRON_PICKAXE §bBlocks mined | §7Yours: §f2 §7(#1) | §e1. Alex §7- 2 |");
        }
    }

    /** /stats refuses the console, a non-op asking for another player and an unknown player. */
    @Test
    void statsRefusals() throws Exception {
        try (ServerHarness s = new ServerHarness(dir)) {
            s.run("join Steve op", "join Alex");
            assertEquals(List.of(console("§cOnly players can do that.")), s.run("stats"));
            // Alex is not an op, so asking for Steve's menu gets the permission message and the
            // deny sound.
            assertEquals(List.of(NO_PERM, DENY), s.run("as Alex stats Steve"));
            assertEquals(List.of("[to Steve] " + P + "§cUnknown player: §fBob", "[to Steve] sound: entity.villager.no"),
                    s.run("as Steve stats Bob"));
        }
    }

    /** set and add change a stored statistic and report it; a playtime edit pays the level at once. */
    @Test
    void skstatsSetAndAddReportNewValue() throws Exception {
        try (ServerHarness s = new ServerHarness(dir)) {
            s.run("join Steve op");
            // set gives 3, then add gives 3 + 4 = 7, and the placeholder reads the new value
            // before any tick.
            has(s.run("skstats set Steve kills 3", "skstats add Steve kills 4", "papi Steve %skstats_kills%"),
                    console("§7Steve's §fkills §7is now §f3§7."), console("§7Steve's §fkills §7is now §f7§7."),
                    "[papi] 7");
            s.run("skstats add Steve playtime 60");
            // 60 minutes of playtime reach level 1, and the title comes after a single tick.
            has(s.run("tick 1"), "[to Steve] title: §6Level 1 / §7Newcomer");
        }
    }

    /** Refusals of /skstats come in order: permission, usage, player, statistic, money, number. */
    @Test
    void skstatsRefusalsInOrder() throws Exception {
        try (ServerHarness s = new ServerHarness(dir)) {
            s.run("join Steve op", "join Alex");
            assertEquals(List.of(NO_PERM, DENY), s.run("as Alex skstats foo"));
            // Each of these gets the usage line: no arguments, an unknown sub-command (even with
            // the unknown player Bob) and a missing number.
            for (String line : List.of("skstats", "skstats foo Bob kills x", "skstats set Bob kills"))
                assertEquals(List.of(USAGE), s.run(line), line);
            // The unknown player Bob is reported ahead of the unknown statistic foo and the bad
            // number x.
            assertEquals(List.of(console("§cUnknown player: §fBob")), s.run("skstats add Bob foo x"));
            assertEquals(List.of(console("§cUnknown statistic §ffoo§c. Known: "
                    + "§fmoney, points, kills, deaths, mobkills, mined, placed, playtime")), s.run("skstats set Steve foo x"));
            // money is refused as not editable before x is checked as a number.
            assertEquals(List.of(console("§cThe statistic §fmoney §ccannot be edited.")), s.run("skstats set Steve money x"));
            assertEquals(List.of(console("§cNot a whole number: §f1.5")), s.run("skstats set Steve kills 1.5"));
        }
    }

    /** reload re-reads both files, uses them and restarts the save and playtime timers. */
    @Test
    void reloadAppliesFilesAndRestartsTimers() throws Exception {
        try (ServerHarness s = new ServerHarness(dir)) {
            edit(s, "lang/EN/settings.yml", "&aReloaded.", "&aFresh.");
            // 30 seconds instead of 300, so the save timer must restart with the new interval for
            // the final file check to pass.
            edit(s, "lang/EN/settings.yml", "save-interval-seconds: 300", "save-interval-seconds: 30");
            // The two leading spaces match the indented playtime key, and turning it off is
            // checked later through _raw staying 0.
            edit(s, "lang/EN/settings.yml", "  playtime: true", "  playtime: false");
            edit(s, "lang/EN/menu-stats.yml", "&8Statistics of", "&8Stats:");
            has(s.run("join Steve op", "skstats reload"), console("§aFresh."));
            has(s.run("as Steve stats"), "[to Steve] menu: §8Stats: Steve");
            has(s.run("mine Steve", "tick 1200", "papi Steve %skstats_playtime_raw%"), "[papi] 0");
            Path data = s.file("data/stats.yml");
            // Polls up to 40 times, 50 ms apart, about two seconds in all, for the save to reach
            // data/stats.yml. Stored values are strings, hence the quoted '1'.
            for (int i = 0; i < 40 && !(Files.exists(data) && Files.readString(data).contains("mined: '1'")); i++)
                Thread.sleep(50);
            assertTrue(Files.exists(data) && Files.readString(data).contains("mined: '1'"), "not saved after 30 s");
        }
    }

    /** Tab completion offers names, sub-commands and stored statistic ids, and nothing to non-ops. */
    @Test
    void tabCompletion() throws Exception {
        try (ServerHarness s = new ServerHarness(dir)) {
            s.run("join Steve op", "join Sam", "join Alex");
            // Steve is an op and gets the names starting with s in any case, Steve and Sam, while
            // Alex, not an op, gets nothing. Sub-commands also match in any case, and for add only
            // mobkills and mined are offered after m.
            assertEquals(List.of("[tab] Steve, Sam", "[tab] ", "[tab] set", "[tab] reload, set, add", "[tab] Alex",
                    "[tab] mobkills, mined", "[tab] "), s.run("tab Steve stats s", "tab Alex stats s",
                    "tab Steve skstats Se", "tab Steve skstats ", "tab Steve skstats add a",
                    "tab Steve skstats add Steve m", "tab Alex skstats S"));
        }
    }
}
