/*
 * Moves players to other servers and asks the proxy for server player counts, both as plug-in
 * messages on the BungeeCord channel. The constructor registers the channel for sending and
 * registers this object to receive answers, so an instance can be used as soon as it is built.
 * Each outgoing request is a subchannel name followed by a server name, written by send. Incoming
 * PlayerCount answers are parsed in onPluginMessageReceived and stored on the matching
 * QueueServer.
 */
package fr.jalravik.queue.core;

import fr.jalravik.queue.Queue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Iterator;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.messaging.PluginMessageListener;

/**
 * Speaks to the proxy on the "BungeeCord" plug-in channel.
 */
public class Bungee implements PluginMessageListener {
    private static final String CHANNEL = "BungeeCord";

    private final Queue plugin;

    public Bungee(Queue plugin) {
        this.plugin = plugin;
        // Sending needs the outgoing registration; the incoming registration routes the proxy's
        // answers to onPluginMessageReceived on this instance.
        Bukkit.getMessenger().registerOutgoingPluginChannel(plugin, CHANNEL);
        Bukkit.getMessenger().registerIncomingPluginChannel(plugin, CHANNEL, this);
    }

    public void sendPlayerToServer(Player p, String server) {
        // The proxy reads Connect followed by a server name and moves that player there.
        send(p, "Connect", server);
    }

    public void requestPlayerCount(String server) {
        // A plug-in message travels through a player's connection, so with nobody online nothing
        // is sent and the last count stays.
        Iterator<? extends Player> online = Bukkit.getOnlinePlayers().iterator();
        if (online.hasNext()) send(online.next(), "PlayerCount", server);
    }

    private void send(Player through, String subchannel, String server) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            // writeUTF writes a two-byte length and then the modified UTF-8 bytes, which is the
            // framing the proxy reads for each field.
            out.writeUTF(subchannel);
            out.writeUTF(server);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        through.sendPluginMessage(plugin, CHANNEL, bytes.toByteArray());
    }

    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] message) {
        // The listener is only registered for this channel, so this check only guards against
        // other channels reaching it.
        if (!CHANNEL.equals(channel)) return;
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(message));
        try {
            if (!in.readUTF().equals("PlayerCount")) return;
            // The name is read before the count because the answer carries them in that order.
            QueueServer s = plugin.managers().servers().get(in.readUTF());
            int count = in.readInt();
            // A count for a server the plug-in does not know is read and then dropped.
            if (s != null) s.setOnline(count);
        } catch (IOException e) {
            // A truncated message ends in an EOFException, which is logged here, and no count
            // changes.
            plugin.getLogger().warning("Message BungeeCord illisible : " + e.getMessage());
        }
    }
}
