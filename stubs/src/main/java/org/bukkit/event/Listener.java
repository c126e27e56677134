// Stand-in for the Bukkit API, not part of the plug-in.
package org.bukkit.event;

public interface Listener {
}
