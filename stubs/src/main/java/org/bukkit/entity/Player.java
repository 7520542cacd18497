// Stand-in of the Bukkit API, not the real server: a player of the stub server, whose messages
// the server prints.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

import stub.Server;

public class Player implements CommandSender {
    private final Server server;
    private final String name;
    private final UUID uuid;
    public final Set<String> permissions = new HashSet<>();
    public boolean online = true;

    public Player(Server server, String name) {
        this.server = server;
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public UUID getUniqueId() { return uuid; }
    public String getName() { return name; }
    public boolean isOnline() { return online; }

    @Override
    public boolean hasPermission(String permission) { return permissions.contains(permission); }

    @Override
    public void sendMessage(String message) { server.print(name, message); }

    public Spigot spigot() { return new Spigot(); }

    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        server.sendPluginMessage(this, channel, message);
    }

    public class Spigot {
        public void sendMessage(ChatMessageType type, BaseComponent... components) {
            String text = BaseComponent.toPlainText(components);
            // Only plain text is printed, so colours and styles are dropped, unlike what the
            // client shows.
            server.print(name, type == ChatMessageType.ACTION_BAR ? "action bar: " + text : text);
        }
    }
}
