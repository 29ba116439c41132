// Stand-in for the Bukkit API, written from its callers.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

public class CommandSender {

    // What this sender received, for the tests to read.
    public final List<String> received = new ArrayList<>();
    private final String name;

    public CommandSender(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void sendMessage(String message) {
        received.add(message);
        System.out.println("[" + name + "] " + message);
    }
}
