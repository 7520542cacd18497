/*
 * Removes a disconnecting player from whatever queue they are in, without a notice since they can
 * no longer receive it.
 */
package fr.jalravik.queue.listeners;

import fr.jalravik.queue.Queue;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

public class QueueListeners implements Listener {
    private final Queue plugin;

    public QueueListeners(Queue plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        plugin.managers().queue().leave(e.getPlayer().getUniqueId(), false);
    }
}
