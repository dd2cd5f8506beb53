package net.beltaza.stats;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {
    @TempDir
    Path dir;

    @Test
    void startsCreatesFilesAndSavesOnStop() throws Exception {
        try (ServerHarness s = new ServerHarness(dir)) {
            List<String> log = s.all();
            assertTrue(log.contains("[SKStats] INFO SKStats ready - 0 players on record."), log.toString());
            assertTrue(Files.isRegularFile(s.file("lang/EN/settings.yml")));
            s.run("join Steve", "mine Steve");
            s.stop();
            assertTrue(s.read("data/stats.yml").contains("mined: '1'"));
        }
    }
}
