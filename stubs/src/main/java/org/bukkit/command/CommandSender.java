// Stand-in of the Bukkit API, not the real server: a player or the console.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);

    boolean hasPermission(String permission);
}
