/*
 * Bukkit plugin entry point that wires the queue system together and drives it on a timer. On
 * enable it writes the default config, builds the message, manager and Bungee services, loads
 * server entries from settings.server, registers the queue command and quit listener, then starts
 * a repeating sync task. Each run of that task calls requestPlayerCount for every enabled server
 * and then lets the queue manager dispatch waiting players. The managers object must exist before
 * loadServersFromConfig runs, because loading replaces its server registry.
 */
package fr.jalravik.queue;

import fr.jalravik.queue.commands.QueueCommand;
import fr.jalravik.queue.core.Bungee;
import fr.jalravik.queue.core.QueueServer;
import fr.jalravik.queue.listeners.QueueListeners;
import fr.jalravik.queue.managers.MessageManager;
import fr.jalravik.queue.managers.QueueManagers;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.java.JavaPlugin;

public class Queue extends JavaPlugin {

    /**
     * Set in onEnable and returned by get(); null until the plugin has been enabled.
     */
    private static Queue instance;

    private QueueManagers managers;
    private Bungee bungee;
    private MessageManager messageManager;

    /**
     * Scheduler id of the repeating poll task; -1 means no task is scheduled, which onDisable
     * checks before cancelling.
     */
    private int pollTaskId = -1;

    @Override
    public void onEnable() {
        instance = this;

        saveDefaultConfig();

        // Initialize message manager
        this.messageManager = new MessageManager(this);

        // Initialize managers and services
        this.managers = new QueueManagers(this);
        this.bungee = new Bungee(this);

        // Load config-driven servers
        loadServersFromConfig();

        // Register commands & listeners
        getCommand("queue").setExecutor(new QueueCommand(this));
        getCommand("queue").setTabCompleter(new QueueCommand(this));
        Bukkit.getPluginManager().registerEvents(new QueueListeners(this), this);

        // Start repeating scheduler
        startPolling();

        getLogger().info("Queue activé.");
    }

    @Override
    public void onDisable() {
        if (pollTaskId != -1) {
            Bukkit.getScheduler().cancelTask(pollTaskId);
            pollTaskId = -1;
        }
        getLogger().info("Queue désactivé.");
    }

    public static Queue get() {
        return instance;
    }

    public QueueManagers managers() {
        return managers;
    }

    public Bungee bungee() {
        return bungee;
    }

    public MessageManager messageManager() {
        return messageManager;
    }

    private void loadServersFromConfig() {
        // Each child key of settings.server becomes one server; if the section is absent the
        // registry is left unchanged.
        ConfigurationSection servers = getConfig().getConfigurationSection("settings.server");
        if (servers != null) {
            Map<String, QueueServer> map = new HashMap<>();
            for (String key : servers.getKeys(false)) {
                ConfigurationSection s = servers.getConfigurationSection(key);
                // Skips keys whose value is a plain value rather than a nested section.
                if (s == null) continue;

                boolean enabled = s.getBoolean("enabled", true);
                // The soft cap goes straight to the constructor, so a configured 0 or negative
                // value is kept, unlike setSoftCap which clamps to at least 1.
                int softCap = s.getInt("soft_cap", 50);
                s.getInt("priority", 1);
                boolean paused = s.getBoolean("paused", false);

                // The key is lower-cased for lookups, while the QueueServer keeps the spelling
                // from the config as its name.
                map.put(key.toLowerCase(), new QueueServer(key, enabled, softCap, paused));

            }
            managers.servers().replaceAll(map);
        }
    }

    private void startPolling() {
        // Interval in ticks, floored at 1 (0 or -5 both become 1, default 10), used as both the
        // initial delay and the period.
        int interval = Math.max(1, getConfig().getInt("settings.queue_tick_interval", 10));
        this.pollTaskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(this, () -> {
            // Refresh counts for all servers
            for (QueueServer s : managers.servers().all()) {
                if (s.isEnabled()) bungee.requestPlayerCount(s.getName());
            }

            // Process queues (dispatch if room)
            managers.queue().tickAllQueues();
        }, interval, interval);
    }

    // Helpers for messages
    public String msg(String key) {
        return messageManager.getMessage(key);
    }

    public String raw(String key) {
        return messageManager.getRawMessage(key);
    }

    /**
     * reloadConfig must come first because loadServersFromConfig reads getConfig(); the poll task
     * is not restarted, so a changed queue_tick_interval only applies on the next enable.
     */
    public void reloadPlugin() {
        reloadConfig();
        messageManager.reloadMessages();
        loadServersFromConfig();
    }
}
