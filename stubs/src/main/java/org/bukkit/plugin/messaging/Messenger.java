// Stand-in of the Bukkit API, not the real server: the plug-in channels that a plug-in may send
// on, and the listeners that receive what comes back on them.
package org.bukkit.plugin.messaging;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class Messenger {
    private final Set<String> outgoing = new HashSet<>();
    private final Map<String, List<PluginMessageListener>> incoming = new HashMap<>();

    public void registerOutgoingPluginChannel(Plugin plugin, String channel) {
        // Shared by all plug-ins here; Bukkit keeps channels per plug-in.
        outgoing.add(channel);
    }

    public void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        incoming.computeIfAbsent(channel, k -> new ArrayList<>()).add(listener);
    }

    public boolean isOutgoing(String channel) { return outgoing.contains(channel); }

    public void dispatchIncoming(String channel, Player player, byte[] message) {
        for (PluginMessageListener l : incoming.getOrDefault(channel, List.of())) {
            l.onPluginMessageReceived(channel, player, message);
        }
    }
}
