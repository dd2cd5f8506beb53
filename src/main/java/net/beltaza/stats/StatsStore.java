/*
 * Holds per-player statistic values, last known names and highest playtime levels in concurrent
 * maps, and persists them through Storage in two namespaces with one row per player UUID. load()
 * wipes memory, runs a one-time import of another plugin's players.yml into storage, and then
 * rebuilds the maps from storage. Every change made through add, set, remember or raiseLevel marks
 * the player in a dirty set. save() snapshots only the marked rows, or all rows when forced or
 * after a failed write, and writes them either on the calling thread or on a single writer thread.
 * shutdown() makes a final forced synchronous save before closing storage.
 */
package net.beltaza.stats;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import net.beltaza.stats.lib.storage.Storage;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Player statistics and reached playtime levels, kept in memory and saved to
 * the plugin's storage.
 */
public final class StatsStore {

    /**
     * Storage namespace for statistic rows. NAME is the field in each row that holds the player's
     * last known name.
     */
    private static final String NS = "stats";
    private static final String NAME = "name";

    /**
     * Separate namespace for levels. Each row holds its level under the single LEVEL field.
     */
    private static final String NS_LEVELS = "playtime-levels";
    private static final String LEVEL = "level";

    /** Returned by {@link #raiseLevel} when nothing changed. */
    static final int LEVEL_UNCHANGED = Integer.MIN_VALUE;

    /** Returned by {@link #raiseLevel} when the player had no level on record before. */
    static final int LEVEL_UNSEEN = Integer.MIN_VALUE + 1;

    private final StatsPlugin plugin;
    private final Storage storage;

    /**
     * Statistic values per player, keyed by statistic id. row() creates the inner maps as
     * ConcurrentHashMaps on demand.
     */
    private final Map<UUID, Map<String, Long>> values = new ConcurrentHashMap<>();
    private final Map<UUID, String> names = new ConcurrentHashMap<>();
    /**
     * Reverse index from lower-cased name to player. remember() keeps it in step with names.
     */
    private final Map<String, UUID> byName = new ConcurrentHashMap<>();

    /** Players whose row changed since the last save. */
    private final Set<UUID> dirty = ConcurrentHashMap.newKeySet();

    /** The highest playtime level each player has reached, if they have reached one. */
    private final Map<UUID, Integer> levels = new ConcurrentHashMap<>();

    /** Rows of {@link #levels} that changed since the last save. */
    private final Set<UUID> levelsDirty = ConcurrentHashMap.newKeySet();

    /** One thread does all asynchronous writing. Shutdown saves synchronously. */
    private final ExecutorService writer = Executors.newSingleThreadExecutor(runnable -> new Thread(runnable,
            "SKStats-Save"));

    /** Set when a save threw; the next save then writes everything. */
    private volatile boolean writeFailed;

    public StatsStore(StatsPlugin plugin, Storage storage) {
        this.plugin = plugin;
        this.storage = storage;
    }

    // ------------------------------------------------------------------ reading

    public long get(UUID uuid, Statistic stat) {
        // A missing player and a missing statistic both read as 0, so callers never see null.
        Map<String, Long> row = values.get(uuid);
        if (row == null) return 0L;
        Long value = row.get(stat.id());
        return value == null ? 0L : value;
    }

    public String name(UUID uuid) {
        return names.getOrDefault(uuid, "");
    }

    /** The player with this name, ignoring case, or {@code null}. */
    public UUID findByName(String name) {
        // Keys are stored lower-cased with Locale.ROOT, so a lookup matches regardless of case and
        // of the server's default locale.
        return name == null ? null : byName.get(name.toLowerCase(Locale.ROOT));
    }

    public Set<UUID> players() {
        // This is a live key-set view of values, not a copy. It reflects later changes, and
        // removing from it removes the player's row.
        return values.keySet();
    }

    public int size() {
        return values.size();
    }

    // ------------------------------------------------------------------ writing

    public void add(UUID uuid, Statistic stat, long amount) {
        // A zero amount is skipped, so an add that changes nothing never marks the player dirty.
        if (amount == 0L) return;
        // merge inserts the amount for a new statistic and otherwise adds it to the stored value.
        row(uuid).merge(stat.id(), amount, Long::sum);
        dirty.add(uuid);
    }

    public void set(UUID uuid, Statistic stat, long value) {
        // The player is marked dirty even when the value is unchanged.
        row(uuid).put(stat.id(), value);
        dirty.add(uuid);
    }

    /** Remembers the name a player joined under. */
    public void remember(UUID uuid, String name) {
        // The row is created first, so a player with no statistics and no name still counts in
        // players() and size().
        row(uuid);
        if (name == null || name.isEmpty()) return;
        String old = names.put(uuid, name);
        byName.put(name.toLowerCase(Locale.ROOT), uuid);
        // The two-argument remove drops the old key only while it still maps to this player, so a
        // name another player has since taken stays indexed.
        if (old != null && !old.equalsIgnoreCase(name)) byName.remove(old.toLowerCase(Locale.ROOT), uuid);
        // Only a new or changed name marks the player dirty. When old is null, the equals check is
        // false.
        if (!name.equals(old)) dirty.add(uuid);
    }

    private Map<String, Long> row(UUID uuid) {
        return values.computeIfAbsent(uuid, k -> new ConcurrentHashMap<>());
    }

    // ------------------------------------------------------------------ levels

    /** The highest playtime level on record for a player, or {@code null}. */
    public Integer reachedLevel(UUID uuid) {
        return levels.get(uuid);
    }

    /**
     * Records that {@code uuid} has reached {@code level}, if no equal or higher
     * level is already on record. Returns the level that was there before,
     * {@link #LEVEL_UNSEEN} when none was on record, or {@link #LEVEL_UNCHANGED}
     * when nothing changed.
     */
    public int raiseLevel(UUID uuid, int level) {
        // A one-element array lets the lambda report what it replaced, because locals it uses must
        // be effectively final. compute runs atomically for this key.
        int[] replaced = {LEVEL_UNCHANGED};
        levels.compute(uuid, (key, reached) -> {
            // Example: stored 5 and level 3 returns LEVEL_UNCHANGED and keeps 5. Stored 5 and
            // level 7 stores 7 and returns 5. Nothing stored and level 2 stores 2 and returns
            // LEVEL_UNSEEN.
            if (reached != null && reached >= level) return reached;
            replaced[0] = reached == null ? LEVEL_UNSEEN : reached;
            return level;
        });
        if (replaced[0] != LEVEL_UNCHANGED) levelsDirty.add(uuid);
        return replaced[0];
    }

    // ------------------------------------------------------------------ load / save

    /** Replaces memory with what is in storage. */
    public void load() {
        // Only statistic state is cleared here. Levels are cleared further down, right before they
        // are read.
        values.clear();
        names.clear();
        byName.clear();
        dirty.clear();

        // One-off import from SKCore, before storage is read.
        uebernehmeSuite();

        int bad = 0;
        for (Map.Entry<String, Map<String, String>> entry : storage.readAll(NS).entrySet()) {
            UUID uuid;
            try {
                // A row key that is not a UUID is counted in bad and its whole row is skipped.
                uuid = UUID.fromString(entry.getKey());
            } catch (IllegalArgumentException notAUuid) {
                // Not a player id - skipped and counted.
                bad++;
                continue;
            }
            Map<String, Long> row = row(uuid);
            for (Map.Entry<String, String> field : entry.getValue().entrySet()) {
                if (NAME.equals(field.getKey())) {
                    // remember() also fills the name index but marks the player dirty. The clear
                    // after the loop undoes that mark.
                    remember(uuid, field.getValue());
                    continue;
                }
                Statistic stat = Statistic.byId(field.getKey());
                // An unknown id is dropped without counting as bad.
                if (stat == null) continue; // an id this version does not know
                try {
                    // Values are trimmed before parsing. A non-number is counted, and only that
                    // one field is skipped.
                    row.put(stat.id(), Long.parseLong(field.getValue().trim()));
                } catch (NumberFormatException notANumber) {
                    bad++;
                }
            }
        }
        // Loaded rows match storage, so nothing may count as changed yet. Otherwise the next save
        // would write every row straight back.
        dirty.clear();

        levels.clear();
        levelsDirty.clear();
        for (Map.Entry<String, Map<String, String>> entry : storage.readAll(NS_LEVELS).entrySet()) {
            try {
                // A blank or missing level field makes parseInt throw NumberFormatException. It
                // extends IllegalArgumentException, so it is caught here and counted like a bad
                // UUID.
                levels.put(UUID.fromString(entry.getKey()),
                        Integer.parseInt(entry.getValue().getOrDefault(LEVEL, "").trim()));
            } catch (IllegalArgumentException notAUuid) {
                bad++;
            }
        }
        // The reported count covers statistic rows only, not level rows.
        plugin.getLogger().info("Loaded statistics for " + values.size() + " players"
                + (bad > 0 ? " (" + bad + " unreadable entries skipped)" : "") + ".");
    }

    /** Writes what has changed, or everything when forced. Empty rows are not written. */
    public void save(boolean force, boolean sync) {
        // Once a save has failed, write everything until a save gets through again.
        if (writeFailed) force = true;

        // Nothing is marked and nothing is forced, so no snapshot is taken and nothing is written.
        if (!force && dirty.isEmpty() && levelsDirty.isEmpty()) return;

        // Snapshot the rows before handing them to the writer, so it never works
        // off the live maps.
        Map<String, Map<String, String>> valueRows = new LinkedHashMap<>();
        Map<String, Map<String, String>> levelRows = new LinkedHashMap<>();

        for (Map.Entry<UUID, Integer> entry : levels.entrySet()) {
            // remove returns true only for a marked player and clears the mark in the same step. A
            // change made after this point marks the player again for the next save.
            if (!force && !levelsDirty.remove(entry.getKey())) continue;
            levelRows.put(entry.getKey().toString(),
                    Map.of(LEVEL, String.valueOf(entry.getValue())));
        }
        // A forced save writes every level row, so every mark can go.
        if (force) levelsDirty.clear();

        for (Map.Entry<UUID, Map<String, Long>> entry : values.entrySet()) {
            UUID uuid = entry.getKey();
            if (!force && !dirty.remove(uuid)) continue;

            Map<String, String> fields = new LinkedHashMap<>();
            String name = names.get(uuid);
            // The name goes first because fields keeps insertion order.
            if (name != null && !name.isEmpty()) fields.put(NAME, name);
            // Only stored statistics, and only nonzero values.
            for (Statistic stat : Statistic.values()) {
                if (!stat.stored()) continue;
                Long value = entry.getValue().get(stat.id());
                // Statistics with stored() false never reach storage, and zero values are left
                // out. Example: points 12 and kills 0 give a row with only points.
                if (value != null && value != 0L) fields.put(stat.id(), String.valueOf(value));
            }
            // A row with no name and only zero values is not written.
            if (!fields.isEmpty()) valueRows.put(uuid.toString(), fields);
        }
        if (force) dirty.clear();

        // No task is created when the snapshot is empty.
        if (valueRows.isEmpty() && levelRows.isEmpty()) return;

        Runnable write = () -> schreibe(valueRows, levelRows);
        // With sync, the write runs on the calling thread. Otherwise it is queued on the single
        // writer thread, so asynchronous saves run one at a time in the order they were submitted.
        if (sync) write.run();
        else writer.execute(write);
    }

    private void schreibe(Map<String, Map<String, String>> valueRows,
                          Map<String, Map<String, String>> levelRows) {
        try {
            // Statistic rows go first, then level rows, and flush runs only after both.
            // writeFailed is cleared only when all three steps return normally.
            valueRows.forEach((key, row) -> storage.write(NS, key, row));
            levelRows.forEach((key, row) -> storage.write(NS_LEVELS, key, row));
            storage.flush();
            writeFailed = false;
        } catch (RuntimeException failed) {
            // save() already cleared the dirty marks; the flag makes the next save write everything.
            writeFailed = true;
            // Only RuntimeExceptions are caught. The snapshot is dropped, and the forced next save
            // rebuilds every row from memory.
            plugin.getLogger().log(Level.SEVERE,
                    "Could not save statistics - will retry on the next save", failed);
        }
    }

    /** Saves everything and lets the writer finish. */
    public void shutdown() {
        // The writer now takes no new tasks but lets queued asynchronous saves finish. The wait
        // below limits that to 10 seconds.
        writer.shutdown();
        try {
            if (!writer.awaitTermination(10, TimeUnit.SECONDS)) {
                plugin.getLogger().warning("Statistics save did not finish within 10s.");
            }
        } catch (InterruptedException interrupted) {
            // The interrupt flag is restored, and storage is still closed below.
            Thread.currentThread().interrupt();
        }
        // The final forced save runs synchronously after the queued ones, so no older snapshot
        // lands after it.
        save(true, true);
        // Storage is closed in every case, even when the writer has not finished.
        storage.close();
    }

    // ------------------------------------------------------------------ one-off import

    /** Marker file that stops the import from running again. */
    private static final String IMPORTED = "data/suite-import.done";

    /**
     * Takes over the player records in {@code SKCore/data/players.yml} once.
     * Money is not imported.
     */
    private void uebernehmeSuite() {
        // The marker lives in this plugin's data folder. Its existence alone skips the import.
        File done = new File(plugin.getDataFolder(), IMPORTED);
        if (done.exists()) return;

        // The data folder's parent holds every plugin's folder, so this path points into the other
        // plugin's data folder.
        File foreign = new File(plugin.getDataFolder().getParentFile(), "SKCore/data/players.yml");
        if (!foreign.isFile()) return;

        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(foreign);
        int copied = 0;

        // Only top-level keys are read, one per record.
        for (String key : yaml.getKeys(false)) {
            ConfigurationSection section = yaml.getConfigurationSection(key);
            if (section == null) continue;
            try {
                // The key is only validated here and is written to storage unchanged.
                UUID.fromString(key); // only player ids
            } catch (IllegalArgumentException notAUuid) {
                continue;
            }

            Map<String, String> row = new LinkedHashMap<>();
            String name = section.getString("name", "");
            if (name != null && !name.isEmpty()) row.put(NAME, name);

            // Only points, kills, deaths and playtime.
            for (Statistic stat : new Statistic[]{Statistic.POINTS, Statistic.KILLS,
                    Statistic.DEATHS, Statistic.PLAYTIME}) {
                // A missing value reads as 0 and is not copied.
                long value = section.getLong(stat.id(), 0L);
                if (value != 0L) row.put(stat.id(), String.valueOf(value));
            }
            // Only rows with at least one statistic besides the name.
            if (row.size() > (row.containsKey(NAME) ? 1 : 0)) {
                // Example: a row holding a name and points has size 2, which is more than 1, so it
                // is written. A row holding only a name has size 1 and is skipped.
                storage.write(NS, key, row);
                copied++;
            }
        }
        // Flushed once after all rows, so load() reads the imported rows from storage right after.
        storage.flush();

        try {
            // The data subfolder may not exist yet when the marker is written.
            done.getParentFile().mkdirs();
            Files.writeString(done.toPath(), "Imported " + copied + " player records from"
                    + " SKCore/data/players.yml.\nMoney was not imported - it belongs to your"
                    + " economy plugin.\nDelete this file to import again.\n", StandardCharsets.UTF_8);
        } catch (IOException unwritable) {
            // Without the marker the import runs again on the next start.
            plugin.getLogger().warning("Could not write " + IMPORTED + ": " + unwritable
                    + " - the SKCore import will run again on the next start.");
        }
        plugin.getLogger().info("Took " + copied + " player records over from the SKCore player database.");
    }
}
