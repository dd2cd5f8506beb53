/* Stand-in of the server API for the stand-in server; not the real library. */
package org.bukkit.event.block;

import org.bukkit.entity.Player;

public class BlockBreakEvent extends BlockEvent {
    public BlockBreakEvent(Player player) {
        super(player);
    }
}
