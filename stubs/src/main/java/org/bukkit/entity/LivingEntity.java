/* Stand-in of the server API for the stand-in server; not the real library. */
package org.bukkit.entity;

/** A mob or player; the killer is the player that dealt the last blow, if any. */
public class LivingEntity extends Entity {
    private Player killer;

    public Player getKiller() {
        return killer;
    }

    public void setKiller(Player killer) {
        this.killer = killer;
    }
}
