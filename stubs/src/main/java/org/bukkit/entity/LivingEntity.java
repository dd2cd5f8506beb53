/* Stand-in of the server API for the stand-in server; not the real library. */
package org.bukkit.entity;

/** A mob or player; the killer is the player that dealt the last blow, if any. */
public class LivingEntity extends Entity {
    private final String type;
    private Player killer;

    public LivingEntity(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public Player getKiller() {
        return killer;
    }

    public void setKiller(Player killer) {
        this.killer = killer;
    }
}
