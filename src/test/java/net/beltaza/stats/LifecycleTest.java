/*
 * Checks SKStats through start, reload, stop and restart on the harness: the files and log lines
 * of a start, a start that fails, saving and reading statistics back, the one-time SKCore import,
 * the language fallback, and how old or broken settings files are handled. Unlike in GameplayTest,
 * has here matches substrings. poll waits for saves that arrive after the command that caused
 * them.
 */
package net.beltaza.stats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LifecycleTest {
    @TempDir
    Path dir;

    /**
     * A line only has to contain the part, so log prefixes and trailing text need not be spelled
     * out.
     */
    private static void has(List<String> out, String... parts) {
        for (String p : parts) assertTrue(out.stream().anyMatch(l -> l.contains(p)), p + " in " + out);
    }

    /**
     * Retries every 50 ms, up to 100 times (about five seconds), until the text appears. An
     * IOException, such as the file not existing yet, counts as not yet and keeps the previous
     * value.
     */
    private static void poll(Callable<String> source, String text) throws Exception {
        String v = "";
        for (int i = 0; i < 100 && !v.contains(text); i++) {
            Thread.sleep(50);
            try {
                v = source.call();
            } catch (IOException notYet) {
            }
        }
        assertTrue(v.contains(text), text + " in " + v);
    }

    /**
     * Places a file under the test directory before the server starts, creating its parent
     * folders.
     */
    private Path write(String path, String text) throws IOException {
        Path p = dir.resolve(path);
        Files.createDirectories(p.getParent());
        return Files.writeString(p, text);
    }

    /** A start creates the files, hooks Vault and PlaceholderAPI, registers /stats, reports; stop saves. */
    @Test
    void startsHooksAndSavesOnStop() throws Exception {
        try (ServerHarness s = new ServerHarness(dir)) {
            for (String f : List.of("config.yml", "lang/EN/settings.yml", "lang/EN/menu-stats.yml")) {
                assertTrue(Files.isRegularFile(s.file(f)), f);
            }
            has(s.all(), "[SKStats] INFO Hooked into the economy through Vault.",
                    "[SKStats] INFO PlaceholderAPI hooked: %skstats_...% is available",
                    "[SKStats] INFO SKStats ready - 0 players on record.", "[SKStats] INFO SKStats 1.0.0 started.");
            has(s.run("join Steve op", "as Steve stats", "skstats add Steve kills 5", "mine Steve"),
                    "[to Steve] menu: §8Statistics of Steve");
            s.stop();
            String f = s.read("data/stats.yml");
            assertTrue(f.contains("mined: '1'"), f);
        }
    }

    /** Without Vault that is logged; a start that throws logs SEVERE and disables the plug-in. */
    @Test
    void failedStartDisablesPlugin() throws Exception {
        // Broken YAML in the stats file makes startup throw.
        write("plugins/SKStats/data/stats.yml", "x: [\n");
        try (ServerHarness s = new ServerHarness(dir, "no-vault")) {
            has(s.all(), "[SKStats] INFO No Vault installed", "[SKStats] SEVERE Startup failed",
                    "[server] Disabling SKStats");
            assertFalse(s.all().toString().contains("SKStats ready"));
            // The failed start leaves /stats unregistered.
            has(s.run("join Steve", "as Steve stats"), "[server] Unknown command: /stats");
        }
    }

    /** Saves on the timer, right after an admin edit and on stop; a restart reads values, names and levels back. */
    @Test
    void savesAndReadsBack() throws Exception {
        try (ServerHarness s = new ServerHarness(dir)) {
            Callable<String> stats = () -> s.read("data/stats.yml");
            s.run("join Steve op", "join Alex", "mine Steve", "place Steve", "mobkill Steve", "kill Steve Alex",
                    "tick 5999");
            // The sleep gives a write time to appear, so the absence check one tick before the
            // 6000-tick save means something.
            Thread.sleep(200);
            assertFalse(Files.exists(s.file("data/stats.yml")));
            s.run("tick 1");
            poll(stats, "mobkills: '1'");
            // An admin edit is saved without waiting for the timer.
            s.run("skstats add Steve points 7");
            poll(stats, "points: '7'");
            has(s.run("skstats add Steve playtime 60", "tick 1"), "reached level §e1");
            // The server stops while the writer still has older queued snapshots of Steve.
            for (int i = 0; i < 100; i++) s.run("skstats add Alex points 1");
            // These final changes must win over the older queued snapshots once the server
            // restarts.
            s.run("skstats set Steve playtime 5", "mine Steve");
            s.restart();
            has(s.all(), "SKStats ready - 2 players on record.");
            assertTrue(s.read("data/playtime-levels.yml").contains("level: '1'"));
            // Adding 0 reads Steve's kills without changing them; the 1 is from killing Alex.
            has(s.run("skstats add Steve kills 0"), "§7Steve's §fkills §7is now §f1§7.");
            has(s.run("join Steve", "papi Steve %skstats_mined_raw% %skstats_placed_raw% %skstats_mobkills_raw% "
                    + "%skstats_points_raw% %skstats_playtime_raw%"), "[papi] 2 1 1 7 5");
            // Level 1 was read back from playtime-levels.yml, so going from 5 to 65 minutes does
            // not announce level 1 again.
            assertFalse(s.run("skstats add Steve playtime 60", "tick 1").toString().contains("reached level"));
        }
    }

    /** SKCore's players.yml is taken over once; the marker stops a second import. */
    @Test
    void importsSkCoreOnce() throws Exception {
        String rec = "5627dd98-e6be-3c21-b8a8-e92344183641:\n  name: Steve\n  points: 40\n  kills: 3\n"
                + "  deaths: 2\n  playtime: 90\n";
        Path core = write("plugins/SKCore/data/players.yml", rec);
        try (ServerHarness s = new ServerHarness(dir)) {
            has(s.all(), "INFO Took 1 player records over", "SKStats ready - 1 players on record.");
            assertTrue(Files.isRegularFile(s.file("data/suite-import.done")));
            // The source now says 99 points, but the marker prevents a re-import, so Steve keeps
            // 40.
            Files.writeString(core, rec.replace("40", "99"));
            s.restart();
            assertEquals(1, s.all().stream().filter(l -> l.contains("Took")).count());
            has(s.run("skstats add Steve kills 0", "join Steve",
                    "papi Steve %skstats_points_raw% %skstats_deaths_raw% %skstats_playtime_raw%"),
                    "§7Steve's §fkills §7is now §f3§7.", "[papi] 40 2 90");
        }
    }

    /** language: DE with no DE template creates lang/DE/ from the English files and warns. */
    @Test
    void languageWithoutTranslationUsesEnglish() throws Exception {
        write("plugins/SKStats/config.yml", "language: DE\n");
        try (ServerHarness s = new ServerHarness(dir)) {
            has(s.all(), "[SKStats] WARNING No DE translation shipped with this plugin - using English.");
            // The German folder holds the bundled English template byte for byte, and no EN folder
            // is created.
            assertEquals(Files.readString(Path.of("src/main/resources/lang/EN/settings.yml")),
                    s.read("lang/DE/settings.yml"));
            assertFalse(Files.exists(s.file("lang/EN")));
            has(s.run("join Steve op", "as Steve stats"), "[to Steve] menu: §8Statistics of Steve");
        }
    }

    /** An old settings.yml moves to lang/EN/; missing keys come back, the owner's sections stay as they are. */
    @Test
    void oldSettingsMovedAndCompleted() throws Exception {
        // An old settings file at the plugin root holds the owner's own board and level 1; the
        // menu file defines only one item.
        Path old = write("plugins/SKStats/settings.yml", "holograms:\n  boards:\n    b:\n      tag: mine\n"
                + "playtime-levels:\n  levels:\n    '1':\n      minutes: 5\n      name: Rookie\n");
        write("plugins/SKStats/lang/EN/menu-stats.yml", "items:\n  '#':\n    material: STONE\n");
        try (ServerHarness s = new ServerHarness(dir)) {
            has(s.all(), "INFO Moved settings.yml to lang/EN/settings.yml",
                    "INFO Added new options to lang/EN/settings.yml", "INFO Added new options to lang/EN/menu-stats.yml");
            assertFalse(Files.exists(old));
            String f = s.read("lang/EN/settings.yml");
            String m = s.read("lang/EN/menu-stats.yml");
            // Missing keys such as refresh-seconds are added, but owned sections stay whole: no
            // template level Newcomer and no lb_kills board.
            assertTrue(f.contains("Rookie") && f.contains("tag: mine") && f.contains("refresh-seconds:"), f);
            assertFalse(f.contains("Newcomer") || f.contains("lb_kills"), f);
            assertTrue(m.contains("STONE") && m.contains("title-other:") && !m.contains("GOLD_INGOT"), m);
        }
    }

    /** A settings file with a YAML error is left byte for byte, its template serves in memory; fixed, a reload completes it. */
    @Test
    void brokenSettingsLeftUntouched() throws Exception {
        try (ServerHarness s = new ServerHarness(dir)) {
            String bad = "prefix: [oops\n";
            Files.writeString(s.file("lang/EN/settings.yml"), bad);
            s.restart();
            has(s.all(), "[SKStats] SEVERE lang/EN/settings.yml has a YAML error and was NOT loaded");
            has(s.run("join Steve op", "as Steve stats", "skstats reload", "skstats set Nobody kills 1"),
                    "[to Steve] menu: §8Statistics of Steve", "[to console] §8[§6Stats§8] §7§cUnknown player: §fNobody");
            assertEquals(bad, s.read("lang/EN/settings.yml"));
            Files.writeString(s.file("lang/EN/settings.yml"), "prefix: '&7'\n");
            has(s.run("skstats reload"), "INFO Added new options to lang/EN/settings.yml");
            assertTrue(s.read("lang/EN/settings.yml").contains("refresh-seconds:"));
        }
    }

    /** After a failed write the next save, even with nothing changed, writes every row again. */
    @Test
    void saveAfterFailedWriteWritesAllRows() throws Exception {
        try (ServerHarness s = new ServerHarness(dir)) {
            Callable<String> stats = () -> s.read("data/stats.yml");
            // Both players quit, so after this save the file holds rows that are no longer in use.
            s.run("join Steve", "join Alex", "mine Alex", "skstats add Steve kills 1", "quit Steve", "quit Alex");
            poll(stats, "mined: '1'");
            Path f = s.file("data/stats.yml");
            Files.delete(f);
            // A directory in place of the file makes the next write fail.
            Files.createDirectory(f);
            s.run("skstats add Steve kills 1");
            poll(() -> s.all().toString(), "[SKStats] SEVERE Could not save statistics");
            Files.delete(f);
            s.run("tick 6000");
            // The timer save after the failure writes Alex's unchanged row again as well, so
            // mined: '1' is still there.
            poll(stats, "kills: '2'");
            assertTrue(s.read("data/stats.yml").contains("mined: '1'"));
        }
    }
}
