/*
 * Counts deaths, player kills, mob kills and blocks mined or placed into the store as gameplay
 * events arrive, and keeps each player's stored name current on join. Every tracking switch starts
 * enabled and is replaced by applySettings, which the plugin calls on start and on reload. All
 * handlers run at MONITOR priority, so they see each event only after other listeners have acted
 * on it.
 */
package net.beltaza.stats;

import org.bukkit.GameMode;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Observes gameplay events and increments counters, as enabled by the
 * {@code tracking} settings.
 */
public final class StatsListener implements Listener {

    private final StatsStore store;

    /**
     * These defaults stay in force until applySettings receives a non-null section.
     */
    private boolean kills = true;
    private boolean deaths = true;
    private boolean mobKills = true;
    private boolean mined = true;
    private boolean placed = true;
    private boolean ignoreCreative = true;

    public StatsListener(StatsStore store) {
        this.store = store;
    }

    public void applySettings(ConfigurationSection s) {
        // A missing tracking section keeps the current flags rather than resetting them to true.
        if (s == null) return;
        kills = s.getBoolean("kills", true);
        deaths = s.getBoolean("deaths", true);
        mobKills = s.getBoolean("mob-kills", true);
        mined = s.getBoolean("blocks-mined", true);
        placed = s.getBoolean("blocks-placed", true);
        ignoreCreative = s.getBoolean("ignore-creative", true);
    }

    /** Updates the stored name so offline lookups resolve current names. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        store.remember(event.getPlayer().getUniqueId(), event.getPlayer().getName());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player victim = event.getEntity();
        // Deaths are counted for every player, in any game mode.
        if (deaths) store.add(victim.getUniqueId(), Statistic.DEATHS, 1L);
        Player killer = victim.getKiller();
        // A kill needs a killing player distinct from the victim, so a self-kill counts only as a
        // death; the creative filter is not applied to player kills.
        if (kills && killer != null && !killer.getUniqueId().equals(victim.getUniqueId())) {
            store.add(killer.getUniqueId(), Statistic.KILLS, 1L);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onEntityDeath(EntityDeathEvent event) {
        // PlayerDeathEvent extends EntityDeathEvent, so this handler also receives player deaths;
        // the Player check keeps those out of mob kills.
        if (!mobKills || event.getEntity() instanceof Player) return;
        Player killer = event.getEntity().getKiller();
        if (killer != null && zaehlt(killer)) {
            store.add(killer.getUniqueId(), Statistic.MOBKILLS, 1L);
        }
    }

    /**
     * ignoreCancelled skips breaks that another plugin cancelled, so a block that was never
     * removed is not counted.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        if (mined && zaehlt(event.getPlayer())) {
            store.add(event.getPlayer().getUniqueId(), Statistic.MINED, 1L);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        if (placed && zaehlt(event.getPlayer())) {
            store.add(event.getPlayer().getUniqueId(), Statistic.PLACED, 1L);
        }
    }

    /**
     * True when creative filtering is off or the player is not in creative mode.
     */
    private boolean zaehlt(Player player) {
        return !ignoreCreative || player.getGameMode() != GameMode.CREATIVE;
    }
}
