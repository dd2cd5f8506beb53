/* Stand-in of Folia's scheduler API for the stand-in server (which is not Folia); not the real library. */
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/** An entity's tasks: run while the entity is still there, else its retired callback. */
public class EntityScheduler {
    private final Entity entity;

    public EntityScheduler(Entity entity) {
        this.entity = entity;
    }

    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
        if (!entity.isValid()) return null;
        return Bukkit.getScheduler().schedule(plugin, t -> {
            if (entity.isValid()) task.accept(t);
            else if (retired != null) retired.run();
        }, 1, 0);
    }
}
