// Stand-in for the Bukkit API, not part of the plug-in: a few sound names.
package org.bukkit;

public enum Sound {
    ENTITY_PLAYER_LEVELUP, ENTITY_EXPERIENCE_ORB_PICKUP
}
