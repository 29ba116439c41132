// Stand-in for the Minecraft server: loads the plugin and runs console lines.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {

    final List<Player> players = new ArrayList<>();
    private final File folder;
    private final PluginManager pluginManager = new PluginManager();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    final CommandSender console = new CommandSender("CONSOLE");
    private JavaPlugin plugin;

    public Server(File folder) {
        this.folder = folder;
        Bukkit.server = this;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    // Reads plugin.yml, creates its main class and enables it.
    @SuppressWarnings("unchecked")
    public void start() throws ReflectiveOperationException {
        Map<String, Object> description = new Yaml().load(Server.class.getResourceAsStream("/plugin.yml"));
        String name = (String) description.get("name");
        ((Map<String, Map<String, String>>) description.get("commands")).forEach((label, command) ->
                commands.put(label, new PluginCommand(command.get("usage"))));
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, Logger.getLogger(name), new File(folder, "plugins/" + name), commands);
        plugin.onEnable();
    }

    // Runs one console line; false for stop.
    public boolean line(String line) {
        String[] words = line.trim().split(" +", 2);
        if (line.equals("stop")) {
            return false;
        } else if (words.length > 1 && words[0].equals("join")) {
            Player player = new Player(words[1]);
            players.add(player);
            pluginManager.callEvent(new PlayerJoinEvent(player));
        } else if (words.length > 1 && words[0].equals("quit")) {
            // Removes the player without firing a PlayerQuitEvent, which a real server fires when
            // a player leaves.
            players.remove(Bukkit.getPlayer(words[1]));
        } else if (words[0].endsWith(":")) {
            String name = words[0].substring(0, words[0].length() - 1);
            String text = words.length > 1 ? words[1] : "";
            Player player = Bukkit.getPlayer(name);
            if (player == null) {
                console.sendMessage(name + " is not online.");
            } else if (text.startsWith("/")) {
                dispatchCommand(player, text.substring(1));
            } else {
                chat(player, text);
            }
        } else {
            dispatchCommand(console, line);
        }
        return true;
    }

    private void dispatchCommand(CommandSender sender, String text) {
        String[] words = text.trim().split(" +");
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command.");
        } else {
            command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        }
    }

    // Unless a listener cancels it, the line goes to every online player.
    private void chat(Player player, String text) {
        // Runs the listeners on this thread and sends the original text in a fixed format to every
        // player. Bukkit usually fires this event off the main thread and sends its message, in
        // its format, to its recipients.
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, text);
        pluginManager.callEvent(event);
        if (!event.isCancelled()) {
            for (Player receiver : players) {
                receiver.sendMessage("<" + player.getName() + "> " + text);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."));
        server.start();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        String line = input.readLine();
        while (line != null && server.line(line)) {
            line = input.readLine();
        }
        server.plugin.onDisable();
    }
}
