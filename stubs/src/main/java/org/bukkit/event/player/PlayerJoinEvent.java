// Stand-in for the Bukkit API, not part of the plug-in.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerJoinEvent extends PlayerEvent {
    public PlayerJoinEvent(Player player, String joinMessage) {
        // Drops the join message; Bukkit keeps it for getJoinMessage.
        super(player);
    }
}
