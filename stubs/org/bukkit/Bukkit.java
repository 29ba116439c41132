// Stand-in for the Bukkit API, written from its callers.
package org.bukkit;

import java.util.Collection;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Finds players only by exact case-insensitive name, unlike Bukkit, whose getPlayer also matches a
 * name prefix.
 */
public final class Bukkit {

    static Server server;

    public static Player getPlayer(String name) {
        for (Player player : server.players) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    public static Collection<Player> getOnlinePlayers() {
        return server.players;
    }

    public static CommandSender getConsoleSender() {
        return server.console;
    }
}
