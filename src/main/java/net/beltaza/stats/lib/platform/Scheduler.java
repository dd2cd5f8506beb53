/*
 * Runs tasks on the right thread on Bukkit, Paper and Folia. Folia is detected once by its
 * RegionizedServer class. There, repeating and global tasks go to the global region scheduler
 * and entity tasks to the entity's own scheduler; everywhere else all of them go to the Bukkit
 * scheduler on the main thread.
 */
package net.beltaza.stats.lib.platform;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/**
 * Scheduling that works the same on Bukkit/Paper and on Folia.
 */
public final class Scheduler {

    /** Whether this server is Folia, checked once when the class loads. */
    private static final boolean FOLIA = istFolia();

    /** A scheduled task, whichever scheduler runs it. */
    public interface Task {
        /** Stops the task; a repeating task does not run again. */
        void cancel();
    }

    private Scheduler() {
    }

    private static boolean istFolia() {
        try {
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /** True on Folia. */
    public static boolean folia() {
        return FOLIA;
    }

    /**
     * Runs the task every {@code periodTicks} on the main (global) thread, first after
     * {@code delayTicks}.
     */
    public static Task timer(Plugin plugin, Runnable task, long delayTicks, long periodTicks) {
        // Folia refuses an initial delay below 1 tick.
        if (FOLIA) return Bukkit.getGlobalRegionScheduler()
                .runAtFixedRate(plugin, t -> task.run(), Math.max(1, delayTicks), periodTicks)::cancel;
        return Bukkit.getScheduler().runTaskTimer(plugin, task, delayTicks, periodTicks)::cancel;
    }

    /** Runs the task once, soon, on the main (global) thread. */
    public static void global(Plugin plugin, Runnable task) {
        if (FOLIA) Bukkit.getGlobalRegionScheduler().run(plugin, t -> task.run());
        else Bukkit.getScheduler().runTask(plugin, task);
    }

    /**
     * Runs the task once on the thread that owns the entity. On Folia it does not run when the
     * entity is gone by then.
     */
    public static void atEntity(Plugin plugin, Entity entity, Runnable task) {
        if (FOLIA) entity.getScheduler().run(plugin, t -> task.run(), null);
        else Bukkit.getScheduler().runTask(plugin, task);
    }
}
