// Stand-in of the Bukkit API, not the real server: the static entry points that the plug-in
// calls, handed on to the running stub.Server.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;

import stub.Server;

public final class Bukkit {
    private static Server server;

    private Bukkit() {}

    /**
     * Overwrites; Bukkit throws if a server is already set.
     */
    public static void setServer(Server server) { Bukkit.server = server; }

    public static PluginManager getPluginManager() { return server.pluginManager; }
    public static BukkitScheduler getScheduler() { return server.scheduler; }
    public static Messenger getMessenger() { return server.messenger; }

    public static Player getPlayer(UUID uuid) {
        return server.getOnlinePlayers().stream().filter(p -> p.getUniqueId().equals(uuid)).findFirst().orElse(null);
    }

    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
}
