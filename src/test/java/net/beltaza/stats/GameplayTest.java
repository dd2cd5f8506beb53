/*
 * Drives a simulated server through ServerHarness with text commands and checks SKStats' gameplay
 * counters, the per-minute playtime timer and level-up rewards from the lines each command
 * returns. Every test starts from its own empty directory. edit rewrites the English settings file
 * there, and a following "skstats reload" applies the change. Output is matched as whole lines, so
 * the expected strings carry the exact § colour codes and prefixes.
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

class GameplayTest {
    @TempDir
    Path dir;

    /**
     * Asks for Steve's six counters in a fixed order: kills, deaths, mob kills, mined, placed, raw
     * playtime. So "[papi] 1 1 1 1 1 0" reads in that order.
     */
    private static final String COUNTS = "papi Steve %skstats_kills% %skstats_deaths% %skstats_mobkills% "
            + "%skstats_mined% %skstats_placed% %skstats_playtime_raw%";

    /**
     * The assertion first proves the old text is present, so a template that no longer contains it
     * fails here instead of leaving the setting unchanged; replace changes every occurrence.
     */
    private static void edit(ServerHarness s, String from, String to) throws Exception {
        Path f = s.file("lang/EN/settings.yml");
        String text = Files.readString(f);
        assertTrue(text.contains(from), from);
        Files.writeString(f, text.replace(from, to));
    }

    /**
     * Checks only that each line is present; order and extra output lines do not matter.
     */
    private static void has(List<String> out, String... lines) {
        for (String line : lines) assertTrue(out.contains(line), line + " in " + out);
    }

    /** Job 2: names, deaths, player kills (not self-kills), mob kills, blocks; creative players ignored. */
    @Test
    void countsGameplay() throws Exception {
        try (ServerHarness s = new ServerHarness(dir)) {
            // The self-kill gives Steve a death but no kill, so Steve ends with 1 kill and 1 death
            // and Alex with 1 death. The mine, place and mobkill after creative mode add nothing.
            s.run("join Steve", "join Alex", "mine Steve", "place Steve", "kill Steve Alex", "kill Steve Steve",
                    "mobkill Steve", "mode Steve creative", "mine Steve", "place Steve", "mobkill Steve");
            has(s.run(COUNTS, "papi Alex %skstats_deaths% %skstats_kills%"), "[papi] 1 1 1 1 1 0", "[papi] 1 0");
            // Stopping the server is what writes data/stats.yml here; each row also stores the
            // player's name.
            s.stop();
            String data = s.read("data/stats.yml");
            assertTrue(data.contains("name: Steve") && data.contains("name: Alex"), data);
        }
    }

    /** Job 3: each minute adds one minute of playtime to every online player. */
    @Test
    void countsPlaytimeEachMinute() throws Exception {
        try (ServerHarness s = new ServerHarness(dir)) {
            // 1199 ticks is one tick short of a minute at 20 ticks per second, so playtime is
            // still 0; the 1200th tick adds one minute to each online player.
            s.run("join Steve", "join Alex", "tick 1199");
            has(s.run("papi Steve %skstats_playtime_raw%"), "[papi] 0");
            s.run("tick 1");
            assertEquals(List.of("[papi] 1", "[papi] 1"),
                    s.run("papi Steve %skstats_playtime_raw%", "papi Alex %skstats_playtime_raw%"));
        }
    }

    /** Job 2/3 switches: ignore-creative off counts creative players; each tracking.* switch stops its counter. */
    @Test
    void trackingSwitchesTurnCountersOff() throws Exception {
        try (ServerHarness s = new ServerHarness(dir)) {
            edit(s, "ignore-creative: true", "ignore-creative: false");
            // The newline and indent match only the kills key itself; a bare "kills: true" would
            // also hit "mob-kills: true".
            edit(s, "\n  kills: true", "\n  kills: false");
            edit(s, "deaths: true", "deaths: false");
            edit(s, "mob-kills: true", "mob-kills: false");
            s.run("skstats reload", "join Steve", "join Alex", "mode Steve creative", "mine Steve", "place Steve",
                    "kill Steve Alex", "die Steve", "mobkill Steve");
            // With ignore-creative off, only mined and placed count for creative Steve, giving 0 0
            // 0 1 1 0.
            has(s.run(COUNTS), "[papi] 0 0 0 1 1 0");
            edit(s, "blocks-mined: true", "blocks-mined: false");
            edit(s, "blocks-placed: true", "blocks-placed: false");
            edit(s, "playtime: true", "playtime: false");
            // Turning off playtime tracking while playtime levels stay on gives this warning at
            // reload.
            has(s.run("skstats reload"), "[SKStats] WARNING playtime-levels is on, but tracking.playtime is "
                    + "off - nobody's playtime grows, so nobody climbs a level.");
            s.run("mine Steve", "place Steve", "tick 2400");
            // tick 2400 is two minutes, yet playtime and the block counters keep their earlier
            // values.
            has(s.run(COUNTS), "[papi] 0 0 0 1 1 0");
        }
    }

    /** Job 14: crossing a level on the timer or after an admin edit pays money, runs commands, announces. */
    @Test
    void levelUpRewards() throws Exception {
        try (ServerHarness s = new ServerHarness(dir)) {
            s.run("join Steve", "join Alex", "skstats add Steve playtime 59", "tick 1199");
            // tick 2 covers the 1200th tick, so the timer takes Steve from 59 to 60 minutes and
            // across level 1.
            List<String> out = s.run("tick 2", "money Steve");
            has(out, "[to Steve] §eSteve §7reached level §e1 §7(§7Newcomer§7).",
                    "[to Alex] §eSteve §7reached level §e1 §7(§7Newcomer§7).", "[to Steve] §7Next level: §e2",
                    "[to Steve] title: §6Level 1 / §7Newcomer", "[to Steve] sound: entity.player.levelup",
                    "[money] Steve: 100.0");
            // Adding 1140 takes Steve to 1200 minutes. Levels 2 and 3 are crossed together: 100 +
            // 500 + 2000 gives 2600, and the announcement names only level 3.
            s.run("skstats add Steve playtime 1140");
            has(s.run("tick 1", "money Steve"), "[to Alex] §eSteve §7reached level §e3 §7(§bVeteran§7).",
                    "[server] /give Steve diamond 1", "[money] Steve: 2600.0");
        }
    }

    /** Rules: the ladder skips bad levels; several levels crossed pay one sum, each command once, name the highest. */
    @Test
    void ladderAndSeveralLevelsAtOnce() throws Exception {
        try (ServerHarness s = new ServerHarness(dir)) {
            // Inserts three bad levels before the "# Minecraft" comment: key x, level 5 without
            // minutes, and level 6 needing fewer minutes than level 4.
            edit(s, "\n\n# Minecraft", "\n    x:\n      minutes: 1\n    \"5\":\n      name: a\n"
                    + "    \"6\":\n      minutes: 100\n\n# Minecraft");
            has(s.run("skstats reload"),
                    "[SKStats] WARNING playtime-levels.levels.x: the key must be the level number (1, 2, 3 ...) - skipped.",
                    "[SKStats] WARNING playtime-levels.levels.5: needs a level number from 1 up and `minutes:` - skipped.",
                    "[SKStats] WARNING playtime-levels: level 6 needs 100 minutes, fewer than level 4 (6000) - skipped.");
            s.run("join Steve", "join Alex", "skstats add Steve playtime 1200");
            // 1200 minutes crosses levels 1 to 3 in one step and pays 2600 once. Adding 9000 more
            // gives 10200, past level 4's 6000; that is the top level, so the next level shows
            // MAX.
            List<String> out = s.run("tick 1", "money Steve", "skstats add Steve playtime 9000", "tick 1",
                    "papi Steve %skstats_playtime_level% %skstats_playtime_level_next%");
            has(out, "[money] Steve: 2600.0", "[to Alex] §eSteve §7reached level §e3 §7(§bVeteran§7).",
                    "[to Steve] title: §6Level 3 / §bVeteran", "[papi] 4 MAX");
            assertEquals(1, out.stream().filter("[server] /give Steve diamond 1"::equals).count(), out.toString());
            // Two titles, one for level 3 and one for level 4, not one per level crossed.
            assertEquals(2, out.stream().filter(l -> l.startsWith("[to Steve] title:")).count(), out.toString());
        }
    }

    /** Rules: a first join backfills the level without rewards; without Vault money is skipped with a warning. */
    @Test
    void firstJoinBackfillAndNoVault() throws Exception {
        Path data = dir.resolve("plugins/SKStats/data/stats.yml");
        Files.createDirectories(data.getParent());
        // A record with 400 minutes exists before the plugin ever sees Steve join.
        Files.writeString(data, "5627dd98-e6be-3c21-b8a8-e92344183641:\n  name: Steve\n  playtime: '400'\n");
        try (ServerHarness s = new ServerHarness(dir, "no-vault")) {
            List<String> out = s.run("join Steve", "tick 1201", "papi Steve %skstats_playtime_level%");
            has(out, "[papi] 2");
            // The backfill to level 2 neither announces nor tries to pay, so the missing Vault is
            // not mentioned yet.
            assertFalse(out.toString().contains("reached level") || out.toString().contains("Vault"), out.toString());
            // 400 + 1 + 800 = 1201 minutes crosses level 3. The $2,000 is reported as unpaid,
            // while the command and messages still go out, only to Steve since Alex is offline.
            has(s.run("skstats add Steve playtime 800", "tick 1"),
                    "[SKStats] WARNING Playtime level 3 pays $2,000 to Steve, but there is no Vault - nothing was paid.",
                    "[server] /give Steve diamond 1", "[to Steve] §eSteve §7reached level §e3 §7(§bVeteran§7).",
                    "[to Steve] title: §6Level 3 / §bVeteran");
        }
    }
}
