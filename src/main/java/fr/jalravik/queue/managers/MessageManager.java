package fr.jalravik.queue.managers;

import fr.jalravik.queue.Queue;
import fr.jalravik.queue.utils.ColorUtils;

import org.bukkit.configuration.ConfigurationSection;

public class MessageManager {
    private final Queue plugin;
    private ConfigurationSection config;

    public MessageManager(Queue plugin) {
        this.plugin = plugin;
        reloadMessages();
    }

    /**
     * reloadConfig replaces the configuration object, so the new one is taken up here.
     */
    public void reloadMessages() {
        this.config = plugin.getConfig();
    }

    // Message coloré, %prefix% remplacé par le préfixe
    public String getMessage(String key) {
        // The prefix is looked up on every call. A missing "prefix" key therefore shows the word
        // prefix.
        return ColorUtils.colorize(text(key).replace("%prefix%", text("prefix")));
    }

    // Message coloré sans le préfixe (barre d'action)
    public String getRawMessage(String key) {
        // trim drops the space left where %prefix% stood, so "%prefix% Hi" gives "Hi".
        return ColorUtils.colorize(text(key).replace("%prefix%", "").trim());
    }

    /**
     * A key with no message comes back as the key itself; a message set to '' stays empty.
     */
    private String text(String key) {
        return config.getString(key, key);
    }
}
