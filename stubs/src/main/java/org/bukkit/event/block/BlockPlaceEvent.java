/* Stand-in of the server API for the stand-in server; not the real library. */
package org.bukkit.event.block;

import org.bukkit.entity.Player;

public class BlockPlaceEvent extends BlockEvent {
    public BlockPlaceEvent(Player player) {
        super(player);
    }
}
