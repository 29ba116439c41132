/*
 * A Bukkit plugin that takes over chat delivery. Each chat line is cancelled and sent again to
 * every online player, either as plain text or as a cut RSA ciphertext, depending on whether the
 * speaker's list in sharekeys.yml names that receiver. Players build those lists through a request
 * and answer handshake: /sharekey records a pending request in memory keyed by receiver, /ceallow
 * moves it into the YAML file, and /cedeny drops it. onEnable must load the file before commands
 * or events touch shareKeysConfig. Most methods that read or write share data are synchronized on
 * the plugin, since the async chat handler calls hasSharedKey.
 */
package org.lordavo.chatencryptor;

import java.io.File;
import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class ChatEncryptor extends JavaPlugin implements Listener {

    /**
     * Set once by createShareKeysFile and reused by each save.
     */
    private File shareKeysFile;
    /**
     * Holds one section per player name, each with a "shared_with" string list naming the players
     * who see that player's chat in plain text.
     */
    private FileConfiguration shareKeysConfig;
    /**
     * Maps receiver name to sender name, so a receiver can have at most one open request; it is
     * kept only in memory and is not written to the YAML file.
     */
    private Map<String, String> pendingKeyShares = new HashMap<>();

    @Override
    public void onEnable() {
        getLogger().info("ChatEncryptor plugin enabled!");
        // Runs before the listener and commands are registered, because each of them dereferences
        // shareKeysConfig.
        createShareKeysFile();
        getServer().getPluginManager().registerEvents(this, this);
        // Each executor returns false for a non-player sender or a wrong argument count, which
        // makes Bukkit show the command's usage text.
        getCommand("sharekey").setExecutor((sender, command, label, args) -> {
            if (args.length == 1 && sender instanceof Player) {
                shareKey((Player) sender, args[0]);
                return true;
            }
            return false;
        });
        getCommand("delkeyshare").setExecutor((sender, command, label, args) -> {
            if (args.length == 1 && sender instanceof Player) {
                removeSharedKey((Player) sender, args[0]);
                return true;
            }
            return false;
        });
        // /ceallow and /cedeny ignore any arguments and answer whatever request is pending for the
        // caller.
        getCommand("ceallow").setExecutor((sender, command, label, args) -> {
            if (sender instanceof Player) {
                allowKeyShare((Player) sender);
                return true;
            }
            return false;
        });
        getCommand("cedeny").setExecutor((sender, command, label, args) -> {
            if (sender instanceof Player) {
                denyKeyShare((Player) sender);
                return true;
            }
            return false;
        });
        getCommand("viewkeyshares").setExecutor((sender, command, label, args) -> {
            if (sender instanceof Player) {
                viewKeyShares((Player) sender);
                return true;
            }
            return false;
        });
    }

    @Override
    public void onDisable() {
        getLogger().info("ChatEncryptor plugin disabled!");
    }

    private void createShareKeysFile() {
        File dataFolder = getDataFolder();
        // Both the folder and the file are created if absent. A failed createNewFile only prints a
        // stack trace, and loading still goes ahead.
        if (!dataFolder.exists()) {
            dataFolder.mkdirs();
        }
        shareKeysFile = new File(dataFolder, "sharekeys.yml");
        if (!shareKeysFile.exists()) {
            try {
                if (shareKeysFile.createNewFile()) {
                    getLogger().info("Created sharekeys.yml file.");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        shareKeysConfig = YamlConfiguration.loadConfiguration(shareKeysFile);
    }

    private void saveShareKeysConfig() {
        try {
            // Writes the whole config. An IOException is printed and swallowed, so the in-memory
            // change stays even when the disk copy is stale.
            shareKeysConfig.save(shareKeysFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public synchronized void shareKey(Player sender, String receiverName) {
        Player receiver = Bukkit.getPlayer(receiverName);
        if (receiver == null) {
            sender.sendMessage(ChatColor.RED + "Player not found.");
            return;
        }
        // This empty list is only set in memory and is not saved here; it reaches disk with the
        // next save from another method.
        if (!shareKeysConfig.contains(sender.getName())) {
            shareKeysConfig.set(sender.getName() + ".shared_with", new ArrayList<>());
        }
        // Example: A asks B, then C asks B; C is refused until B runs /ceallow or /cedeny.
        if (pendingKeyShares.containsKey(receiver.getName())) {
            sender.sendMessage(ChatColor.RED + receiver.getName() + " already has a pending key share request.");
            return;
        }
        // Uses receiver.getName() rather than the typed argument, so the key matches the name that
        // /ceallow looks up.
        pendingKeyShares.put(receiver.getName(), sender.getName());
        receiver.sendMessage(ChatColor.YELLOW + sender.getName() + " is trying to share an encryption key with you. Use /ceallow or /cedeny to respond.");
        sender.sendMessage(ChatColor.GREEN + "Key share request sent to " + receiver.getName() + ".");
    }

    public synchronized void removeSharedKey(Player sender, String receiverName) {
        if (!shareKeysConfig.contains(sender.getName())) {
            sender.sendMessage(ChatColor.RED + "You haven't shared your key with anyone.");
            return;
        }
        // The list is edited and then set back under the same path, because the edit must reach
        // the config before the save. The name match is exact, so a player can also remove their
        // own name, after which their own messages reach them in red.
        List<String> sharedWith = shareKeysConfig.getStringList(sender.getName() + ".shared_with");
        if (sharedWith.contains(receiverName)) {
            sharedWith.remove(receiverName);
            shareKeysConfig.set(sender.getName() + ".shared_with", sharedWith);
            saveShareKeysConfig();
            sender.sendMessage(ChatColor.GREEN + "You have removed the key share with " + receiverName + ".");
        } else {
            sender.sendMessage(ChatColor.RED + "You haven't shared your key with " + receiverName + ".");
        }
    }

    public synchronized void allowKeyShare(Player receiver) {
        // remove both reads and clears the request, so a second /ceallow reports that nothing is
        // pending.
        String senderName = pendingKeyShares.remove(receiver.getName());
        if (senderName == null) {
            receiver.sendMessage(ChatColor.RED + "You have no pending key shares.");
            return;
        }
        // Makes sure the sender has a section before the list is read, even if the sender has no
        // entry in the file yet.
        if (!shareKeysConfig.contains(senderName)) {
            shareKeysConfig.set(senderName + ".shared_with", new ArrayList<>());
        }
        List<String> sharedWith = shareKeysConfig.getStringList(senderName + ".shared_with");
        // Refuses duplicates, so each name appears at most once in a list.
        if (!sharedWith.contains(receiver.getName())) {
            sharedWith.add(receiver.getName());
            shareKeysConfig.set(senderName + ".shared_with", sharedWith);
            saveShareKeysConfig();
            receiver.sendMessage(ChatColor.GREEN + "You have accepted the key share from " + senderName + ".");
            // The sender is told only if they are still online; the share is saved either way.
            Player sender = Bukkit.getPlayer(senderName);
            if (sender != null) {
                sender.sendMessage(ChatColor.GREEN + receiver.getName() + " has accepted your key share.");
            }
        } else {
            receiver.sendMessage(ChatColor.RED + "You have already shared keys with " + senderName + ".");
        }
    }

    public void denyKeyShare(Player receiver) {
        // A denial changes only the in-memory map; nothing is written to the file.
        String senderName = pendingKeyShares.remove(receiver.getName());
        if (senderName == null) {
            receiver.sendMessage(ChatColor.RED + "You have no pending key shares.");
            return;
        }
        receiver.sendMessage(ChatColor.RED + "You have denied the key share from " + senderName + ".");
        Player sender = Bukkit.getPlayer(senderName);
        if (sender != null) {
            sender.sendMessage(ChatColor.RED + receiver.getName() + " has denied your key share.");
        }
    }

    public synchronized boolean hasSharedKey(String sender, String receiver) {
        // A player with no section yields an empty list, so the result is false. The check is
        // one-way: if A's list is [A, B], B reads A in plain text, but what A sees of B depends on
        // B's own list.
        List<String> sharedWith = shareKeysConfig.getStringList(sender + ".shared_with");
        return sharedWith.contains(receiver);
    }

    public void viewKeyShares(Player player) {
        if (!shareKeysConfig.contains(player.getName())) {
            player.sendMessage(ChatColor.RED + "You haven't shared your key with anyone.");
            return;
        }
        // The list normally includes the player's own name, added on join, so it is rarely empty
        // after that.
        List<String> sharedWith = shareKeysConfig.getStringList(player.getName() + ".shared_with");
        if (sharedWith.isEmpty()) {
            player.sendMessage(ChatColor.RED + "You haven't shared your key with anyone.");
        } else {
            player.sendMessage(ChatColor.GREEN + "You have shared keys with: " + String.join(", ", sharedWith));
        }
    }

    @EventHandler
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        Player sender = event.getPlayer();
        String message = event.getMessage();
        // Cancelling stops the normal broadcast; delivery happens only through the loop below,
        // including the echo back to the speaker.
        event.setCancelled(true);

        for (Player receiver : Bukkit.getOnlinePlayers()) {
            if (hasSharedKey(sender.getName(), receiver.getName())) {
                // Send the message in plain text if the key is shared
                receiver.sendMessage(ChatColor.GRAY + "[" + sender.getName() + "] " + ChatColor.WHITE + message);
            } else {
                // Encrypt the message using RSA if the key is not shared
                String encryptedMessage = encrypt(message);
                // A 2048-bit RSA block is 256 bytes, which is 344 Base64 characters, so successful
                // output is always cut to its first 25. A line over 245 bytes gives null, so those
                // receivers get an empty red line.
                if (encryptedMessage == null) {
                    encryptedMessage = "";
                } else if (encryptedMessage.length() > 25) {
                    encryptedMessage = encryptedMessage.substring(0, 25);
                }
                receiver.sendMessage(ChatColor.GRAY + "[" + sender.getName() + "] " + ChatColor.RED + encryptedMessage);
            }
        }
    }

    @EventHandler
    public synchronized void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        String playerName = player.getName();
        // Only a first-seen name gets a section, whose list holds the player's own name so they
        // read their own chat in plain text; players who already have a section are left
        // unchanged.
        if (!shareKeysConfig.contains(playerName)) {
            List<String> sharedWith = new ArrayList<>();
            sharedWith.add(playerName);
            shareKeysConfig.set(playerName + ".shared_with", sharedWith);
            saveShareKeysConfig();
        }
    }

    /**
     * Encrypt a message using the RSA algorithm.
     *
     * @param message The message to be encrypted.
     * @return The encrypted message in Base64 format, or null if encryption fails.
     */
    public String encrypt(String message) {
        try {
            // Generate a new RSA key pair
            KeyPairGenerator keyPairGen = KeyPairGenerator.getInstance("RSA");
            keyPairGen.initialize(2048);
            // The pair lives only within this call; the private key is not returned or stored.
            KeyPair pair = keyPairGen.generateKeyPair();

            // Encrypt the message using the public key
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, pair.getPublic());
            // getBytes uses the platform default charset, so the byte count behind the 245-byte
            // limit depends on it, and characters that need several bytes use up that limit
            // faster.
            byte[] encryptedMessage = cipher.doFinal(message.getBytes());
            return Base64.getEncoder().encodeToString(encryptedMessage);
        } catch (Exception e) {
            // Any failure, including input that is too long for one RSA block, is printed and
            // turned into null for the caller to handle.
            e.printStackTrace();
            return null;
        }
    }
}
