// Stand-in for the Bukkit API, not part of the plug-in: a position that compares by value.
package org.bukkit;

/**
 * Has no world, yaw or pitch, unlike Bukkit's Location.
 */
public record Location(double x, double y, double z) {
}
