// Stand-in of the Bukkit API, not the real server: the base of a plug-in's main class, which
// stub.Server sets up from plugin.yml before onEnable.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private File dataFolder;
    private Map<String, PluginCommand> commands;
    private Logger logger;
    private FileConfiguration config;

    public final void init(File dataFolder, Map<String, PluginCommand> commands, Logger logger) {
        this.dataFolder = dataFolder;
        this.commands = commands;
        this.logger = logger;
    }

    public void onEnable() {}

    public void onDisable() {}

    /**
     * Copies config.yml from the plug-in's jar into the data folder, unless it is there already.
     */
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) return;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            Files.createDirectories(dataFolder.toPath());
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /**
     * No defaults from the jar's config.yml are attached, unlike Bukkit, so missing keys give the
     * caller's default.
     */
    public void reloadConfig() {
        config = FileConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
    }

    public PluginCommand getCommand(String name) { return commands.get(name.toLowerCase()); }

    public Logger getLogger() { return logger; }
}
