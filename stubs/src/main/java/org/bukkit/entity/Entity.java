/* Stand-in of the server API for the stand-in server; not the real library. */
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

public class Entity {
    /** Folia's scheduler for this entity. */
    public EntityScheduler getScheduler() {
        return new EntityScheduler(this);
    }

    /** Whether the entity is still in the world. */
    public boolean isValid() {
        return true;
    }
}
