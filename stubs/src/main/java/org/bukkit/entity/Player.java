// Stand-in for the Bukkit API, not part of the plug-in: an online player of the stand-in Server.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;

public class Player extends OfflinePlayer implements CommandSender {
    private final Server server;
    private final World world;
    private final PlayerInventory inventory = new PlayerInventory();
    private Location location = new Location(0, 64, 0);

    public Player(Server server, UUID uuid, String name) {
        super(uuid, name);
        this.server = server;
        this.world = new World(server);
    }

    public boolean isOnline() {
        return server.getPlayer(getUniqueId()) == this;
    }

    @Override
    public void sendMessage(String message) {
        server.print("[" + getName() + "] " + message);
    }

    /** Operators hold every permission, other players none of a plug-in's. */
    @Override
    public boolean hasPermission(String name) {
        // Only operator status counts here; Bukkit also applies the default each permission
        // declares in plugin.yml, such as true for everyone.
        return server.isOp(getName());
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public World getWorld() {
        return world;
    }

    public Location getLocation() {
        return location;
    }

    public void teleport(Location location) {
        this.location = location;
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        server.print("[" + getName() + "] plays sound " + sound);
    }
}
