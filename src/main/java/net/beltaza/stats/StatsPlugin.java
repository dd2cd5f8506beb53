/*
 * Wires up the statistics plugin: start builds the store, leaderboard cache, event listener,
 * hologram pusher and playtime levels, applies the config to them, starts the repeating tasks and
 * registers listeners, the PlaceholderAPI expansion and both commands. applySettings is the single
 * place where file settings reach these components, and reload reruns it after reloading both
 * files, then restarts the cache and timers so changed intervals apply at once. stop cancels the
 * cache and timers before shutting the store down. Other classes reach the shared components
 * through the accessors at the end.
 */
package net.beltaza.stats;

import java.util.UUID;

import net.beltaza.stats.lib.config.ConfigFile;
import net.beltaza.stats.lib.gui.MenuConfig;
import net.beltaza.stats.lib.gui.MenuListener;
import net.beltaza.stats.lib.platform.Scheduler;
import net.beltaza.stats.lib.sound.Sounds;
import net.beltaza.stats.lib.storage.StorageFactory;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

/**
 * SKStats - player statistics with a leaderboard GUI laid out file-driven
 * through {@link MenuConfig}.
 */
public final class StatsPlugin extends StatsBase {

    private StatsStore store;
    private LeaderboardCache cache;
    private StatsListener listener;
    private HologramPusher hologram;
    private PlaytimeLevels levels;
    private ConfigFile menuFile;
    private MenuConfig statsMenu;
    private String titleOther = "";
    /** Marker for an empty ranking spot. */
    private volatile String emptyMarker = "---";
    private Sounds sounds;
    private boolean papi;
    /**
     * Set from tracking.playtime; decides whether the playtime timer runs at all.
     */
    private boolean countPlaytime = true;

    private Scheduler.Task saveTask;
    private Scheduler.Task playtimeTask;

    @Override
    protected void start() {
        // Loaded first because applySettings builds the menu layout from this file.
        menuFile = new ConfigFile(this, "menu-stats.yml").load(true, "items");

        store = new StatsStore(this, StorageFactory.baue(this,
                config().yaml().getConfigurationSection("storage")));
        // The store is loaded before any component that reads it is created or started.
        store.load();

        cache = new LeaderboardCache(this, store);
        listener = new StatsListener(store);
        hologram = new HologramPusher(this);
        levels = new PlaytimeLevels(this);
        // applySettings calls into the cache, listener, hologram and levels, so it must run after
        // all four exist and before the cache is started.
        applySettings();

        // The hologram is pushed after each leaderboard rebuild.
        cache.afterRebuild(() -> hologram.push());
        // The hook is registered just before this start, so the first rebuild already pushes the
        // hologram.
        cache.start(config().yaml().getInt("leaderboard.refresh-seconds", 60));
        startSaveTask();
        startPlaytimeTask();

        // Listeners are registered only after settings are applied, so no event is counted under
        // the default flags.
        getServer().getPluginManager().registerEvents(listener, this);
        getServer().getPluginManager().registerEvents(levels, this);
        getServer().getPluginManager().registerEvents(new MenuListener(this), this);

        // papi records only that PlaceholderAPI is installed, whether or not the expansion below
        // registers; resolveForeign relies on this flag alone.
        papi = getServer().getPluginManager().getPlugin("PlaceholderAPI") != null;
        if (papi) {
            if (StatsPlaceholders.register(this)) {
                getLogger().info("PlaceholderAPI hooked: %skstats_...% is available, "
                        + "and foreign placeholders in menu-stats.yml are resolved.");
            } else {
                getLogger().warning("PlaceholderAPI is installed but refused the expansion - "
                        + "%skstats_...% is unavailable.");
            }
        }

        // One shared executor and tab completer for both commands.
        StatsCommands commands = new StatsCommands(this);
        for (String name : new String[] { "stats", "skstats" }) {
            PluginCommand command = getCommand(name);
            // A command absent from plugin.yml is skipped with a warning instead of aborting the
            // start.
            if (command == null) {
                getLogger().warning("Command /" + name + " is missing from plugin.yml.");
                continue;
            }
            command.setExecutor(commands);
            command.setTabCompleter(commands);
        }

        getLogger().info("SKStats ready - " + store.size() + " players on record"
                + (Scheduler.folia() ? ", running on Folia." : "."));
    }

    @Override
    protected void stop() {
        // Each field is null-checked, so stop runs through even when start never created it.
        if (cache != null) cache.stop();
        if (saveTask != null) { saveTask.cancel(); saveTask = null; }
        if (playtimeTask != null) { playtimeTask.cancel(); playtimeTask = null; }
        // The store is shut down last, after the timers that write to it are cancelled.
        if (store != null) store.shutdown();
    }

    /** Applies every file-driven setting; safe to call on reload. */
    private void applySettings() {
        YamlConfiguration c = config().yaml();
        // The second argument of each getter is the value used when the key is missing.
        emptyMarker = c.getString("leaderboard.empty", "---");
        cache.applySettings(
                c.getInt("leaderboard.size", 45),
                c.getBoolean("leaderboard.hide-empty-ranks", true),
                c.getBoolean("leaderboard.rank-money", true));
        listener.applySettings(c.getConfigurationSection("tracking"));
        countPlaytime = c.getBoolean("tracking.playtime", true);
        hologram.configure(c.getConfigurationSection("holograms"));
        levels.configure(c.getConfigurationSection("playtime-levels"));
        // Levels are judged by stored playtime, and with tracking.playtime off the playtime task
        // never starts, so the counter does not grow.
        if (levels.enabled() && !countPlaytime) {
            // Worth a warning instead of a level that never grows.
            getLogger().warning("playtime-levels is on, but tracking.playtime is "
                    + "off - nobody's playtime grows, so nobody climbs a level.");
        }
        // A new Sounds is built on every call and handed to MenuListener, so reloaded sound
        // settings reach the menus too.
        sounds = new Sounds(c.getConfigurationSection("sounds"));
        MenuListener.useSounds(this, sounds);
        // The layout must load before the next line, which falls back to its title when
        // menu.title-other is missing.
        statsMenu = MenuConfig.load(menuFile.yaml(), "menu.layout", getLogger());
        titleOther = menuFile.yaml().getString("menu.title-other", statsMenu.title());
    }

    public void reload() {
        // Both files are read again from disk before applySettings uses them.
        config().load(true);
        menuFile.load(true, "items");
        applySettings();
        // A changed refresh interval should take effect immediately.
        Scheduler.global(this, () ->
                cache.start(config().yaml().getInt("leaderboard.refresh-seconds", 60)));
        // Both timers are restarted so a new save interval or playtime switch takes effect without
        // a server restart.
        startSaveTask();
        startPlaytimeTask();
    }

    private void startSaveTask() {
        // Any earlier timer is cancelled first, so a reload never leaves two save tasks running.
        if (saveTask != null) saveTask.cancel();
        // The seconds are raised to at least 30 and multiplied by 20 into ticks: the default 300
        // gives 6000 ticks, and 10 becomes 30, giving 600.
        long ticks = Math.max(30,
                config().yaml().getInt("data.save-interval-seconds", 300)) * 20L;
        saveTask = Scheduler.timer(this, () -> store.save(false, false), ticks, ticks);
    }

    /**
     * Counts online playtime - one unit per minute for every online player -
     * and checks the playtime levels in the same pass.
     */
    private void startPlaytimeTask() {
        if (playtimeTask != null) {
            playtimeTask.cancel();
            playtimeTask = null;
        }
        // With playtime tracking off the task stays null and nothing is counted.
        if (!countPlaytime) return;
        // Runs every 1200 ticks, one minute at 20 ticks per second, starting one minute after
        // scheduling.
        playtimeTask = Scheduler.timer(this, () -> {
            for (Player online : Bukkit.getOnlinePlayers()) {
                // Names are refreshed on every pass, so stored names stay current for players
                // already online.
                store.remember(online.getUniqueId(), online.getName());
                store.add(online.getUniqueId(), Statistic.PLAYTIME, 1L);
                try {
                    levels.check(online);
                } catch (RuntimeException e) {
                    // One broken level check must not stop the playtime count
                    // of the other players.
                    getLogger().warning("Playtime level check failed for "
                            + online.getName() + ": " + e);
                }
            }
        }, 20L * 60, 20L * 60);
    }

    // --- accessors ---

    public PlaytimeLevels levels() { return levels; }

    public StatsStore store() { return store; }

    public LeaderboardCache cache() { return cache; }

    public Sounds sounds() { return sounds; }

    MenuConfig statsMenu() { return statsMenu; }

    String statsTitleOther() { return titleOther; }

    /** The marker for an empty ranking spot (from {@code leaderboard.empty}). */
    public String emptyMarker() { return emptyMarker; }

    /**
     * Each call builds a new menu, so the values are gathered fresh every time it opens.
     */
    void openStats(Player player, UUID target, String targetName) {
        sounds.play(player, "menu-open");
        new StatsMenu(player, this, target, targetName).open();
    }

    /** Fills in foreign placeholders; no-op without PlaceholderAPI. */
    void resolveForeign(Player player, Inventory inventory) {
        // The flag is set in start only when PlaceholderAPI is installed.
        if (papi) StatsMenu.applyForeign(player, inventory.getContents());
    }
}
