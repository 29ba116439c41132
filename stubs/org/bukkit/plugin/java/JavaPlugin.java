// Stand-in for the Bukkit API, written from its callers.
package org.bukkit.plugin.java;

import java.io.File;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;

public abstract class JavaPlugin {

    private Server server;
    private Logger logger;
    private File dataFolder;
    private Map<String, PluginCommand> commands;

    // Called by the server before onEnable.
    public final void init(Server server, Logger logger, File dataFolder, Map<String, PluginCommand> commands) {
        this.server = server;
        this.logger = logger;
        this.dataFolder = dataFolder;
        this.commands = commands;
    }

    public Logger getLogger() {
        return logger;
    }

    public Server getServer() {
        return server;
    }

    public PluginCommand getCommand(String name) {
        // Exact, case-sensitive lookup here; Bukkit's getCommand lower-cases the name first.
        return commands.get(name);
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }
}
