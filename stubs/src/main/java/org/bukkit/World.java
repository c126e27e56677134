// Stand-in for the Bukkit API, not part of the plug-in: a world that only reports dropped items.
package org.bukkit;

import org.bukkit.inventory.ItemStack;

public class World {
    private final Server server;

    public World(Server server) {
        this.server = server;
    }

    /**
     * Only prints; Bukkit spawns the item entity and returns it.
     */
    public void dropItemNaturally(Location location, ItemStack item) {
        server.print("Dropped " + item + " at " + location);
    }
}
