// Stand-in for the Bukkit API, not part of the plug-in: AIR and a few items.
package org.bukkit;

public enum Material {
    AIR, DIAMOND, DIAMOND_SWORD, GOLDEN_APPLE, STONE
}
