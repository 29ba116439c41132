// Stand-in for the Bukkit API, written from its callers.
package org.bukkit.command;

public abstract class Command {
}
