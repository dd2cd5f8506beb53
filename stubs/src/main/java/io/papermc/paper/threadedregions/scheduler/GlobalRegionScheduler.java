/* Stand-in of Folia's scheduler API for the stand-in server (which is not Folia); not the real library. */
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/** The global region's tasks, run on the server's one tick loop. */
public class GlobalRegionScheduler {
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks) {
        return Bukkit.getScheduler().schedule(plugin, task, initialDelayTicks, Math.max(1, periodTicks));
    }

    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task) {
        return Bukkit.getScheduler().schedule(plugin, task, 1, 0);
    }
}
