// Stand-in for the Bukkit API, not part of the plug-in: a command that executors are handed.
package org.bukkit.command;

public abstract class Command {
}
