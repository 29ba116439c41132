/*
 * Drives the plugin end to end through the Server class. Each test starts a server in a fresh
 * temporary folder, has Alice and Bob join, and feeds console lines such as "Alice: /sharekey
 * Bob". It then checks the messages each sender collected and the sharekeys.yml the plugin wrote.
 * Players are looked up by name through Bukkit's static server, so the helpers only work after
 * start. Calling start twice builds a second server on the same folder, as a restart would, and
 * the earlier players can no longer be reached through Bukkit.
 */
package org.lordavo.chatencryptor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChatEncryptorTest {

    /**
     * The file expected right after the two joins: each player's shared_with list holds only their
     * own name, written as block YAML.
     */
    private static final String JOINED = "Alice:\n  shared_with:\n  - Alice\nBob:\n  shared_with:\n  - Bob\n";

    @TempDir
    File folder;

    // Starts the stand-in server as the console does, lets Alice and Bob join and runs the lines.
    private void start(String... lines) throws Exception {
        Server server = new Server(folder);
        server.start();
        server.line("join Alice");
        server.line("join Bob");
        for (String line : lines) {
            server.line(line);
        }
    }

    /**
     * Returns the player's live list, so it also shows messages from later lines. A name that
     * never joined gives a null player and a NullPointerException.
     */
    private List<String> received(String name) {
        return Bukkit.getPlayer(name).received;
    }

    /**
     * Throws IndexOutOfBoundsException when the player received nothing.
     */
    private String last(String name) {
        return received(name).get(received(name).size() - 1);
    }

    /**
     * Server.start gives the plugin the folder plugins/<name from plugin.yml>, so this path holds
     * only while that name is ChatEncryptor.
     */
    private String sharekeys() throws Exception {
        return Files.readString(folder.toPath().resolve("plugins/ChatEncryptor/sharekeys.yml"));
    }

    @Test
    void firstJoinSavesOwnName() throws Exception {
        start();
        assertEquals(JOINED, sharekeys());
    }

    @Test
    void sharekeyAndCeallowSaveAndTellBoth() throws Exception {
        start("Alice: /sharekey Bob", "Bob: /ceallow");
        assertEquals(List.of("§aKey share request sent to Bob.", "§aBob has accepted your key share."), received("Alice"));
        assertEquals("§aYou have accepted the key share from Alice.", last("Bob"));
        assertTrue(sharekeys().startsWith("Alice:\n  shared_with:\n  - Alice\n  - Bob\n"));
    }

    @Test
    void secondStartReadsSharesBackForViewkeyshares() throws Exception {
        start("Alice: /sharekey Bob", "Bob: /ceallow");
        // Builds a new server and a new plugin instance on the same folder, and Alice joins again.
        start("Alice: /viewkeyshares");
        assertEquals("§aYou have shared keys with: Alice, Bob", last("Alice"));
    }

    @Test
    void cedenyTellsBothAndSavesNothing() throws Exception {
        start("Alice: /sharekey Bob", "Bob: /cedeny");
        assertEquals("§cBob has denied your key share.", last("Alice"));
        assertEquals("§cYou have denied the key share from Alice.", last("Bob"));
        assertEquals(JOINED, sharekeys());
    }

    @Test
    void delkeyshareRemovesAndSaves() throws Exception {
        start("Alice: /sharekey Bob", "Bob: /ceallow", "Alice: /delkeyshare Bob");
        assertEquals("§aYou have removed the key share with Bob.", last("Alice"));
        assertEquals(JOINED, sharekeys());
    }

    @Test
    void chatIsPlainToSharedAndCipherToOthers() throws Exception {
        start("Alice: /sharekey Bob", "Bob: /ceallow", "Alice: hello", "Bob: hi");
        assertTrue(received("Bob").contains("§7[Alice] §fhello"));
        // Bob accepted Alice's share, but his own list still holds only Bob. His line therefore
        // reaches her as 25 Base64-alphabet characters after the red code.
        assertTrue(last("Alice").matches("§7\\[Bob] §c[A-Za-z0-9+/]{25}"));
    }

    @Test
    void chatLineOver245BytesReachesEveryone() throws Exception {
        // 300 single-byte characters, past the 245 bytes named in the test. Both other players get
        // the red prefix with nothing after it.
        start("join Carol", "Alice: " + "x".repeat(300));
        assertEquals("§7[Alice] §c", last("Bob"));
        assertEquals("§7[Alice] §c", last("Carol"));
    }

    @Test
    void sharekeyRefusals() throws Exception {
        // Zed never joined, so Alice's first reply is the not-found error. Alice's request to Bob
        // is still open when Carol asks, so Carol is refused.
        start("join Carol", "Alice: /sharekey Zed", "Alice: /sharekey Bob", "Carol: /sharekey Bob");
        assertEquals("§cPlayer not found.", received("Alice").get(0));
        assertEquals("§cBob already has a pending key share request.", last("Carol"));
    }

    @Test
    void answersWithNothingPendingOrAlreadyShared() throws Exception {
        start("Bob: /ceallow", "Bob: /cedeny", "Alice: /sharekey Alice", "Alice: /ceallow");
        assertEquals(List.of("§cYou have no pending key shares.", "§cYou have no pending key shares."), received("Bob").subList(0, 2));
        // Her own name is already in her list from joining (see JOINED), and the last reply she
        // gets is the already-shared message.
        assertEquals("§cYou have already shared keys with Alice.", last("Alice"));
    }

    @Test
    void delkeyshareAndViewkeysharesOfNoShare() throws Exception {
        start("Alice: /delkeyshare Bob", "Alice: /delkeyshare Alice", "Alice: /viewkeyshares");
        // Removing Alice succeeds because the join put her name in her own list. That leaves the
        // list empty, so viewkeyshares reports no one.
        assertEquals(List.of("§cYou haven't shared your key with Bob.", "§aYou have removed the key share with Alice.", "§cYou haven't shared your key with anyone."), received("Alice"));
    }

    @Test
    void usageForWrongArgumentCountOrConsole() throws Exception {
        // The bare "ceallow" has no "Name:" prefix, so Server.line dispatches it for the console.
        // The usage strings come from plugin.yml and are sent by PluginCommand when the executor
        // returns false.
        start("Alice: /sharekey", "Alice: /delkeyshare Bob Carol", "ceallow");
        assertEquals(List.of("/sharekey <player>", "/delkeyshare <player>"), received("Alice"));
        assertEquals(List.of("/ceallow"), Bukkit.getConsoleSender().received);
    }
}
