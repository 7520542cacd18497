// Stand-in of the Bukkit API, not the real server: a configuration read from a YAML file, the
// parsing handed on to SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration extends ConfigurationSection {
    private FileConfiguration(Map<?, ?> values) {
        super(values);
    }

    /**
     * A missing or empty file gives an empty configuration.
     */
    public static FileConfiguration loadConfiguration(File file) {
        if (!file.exists()) return new FileConfiguration(Map.of());
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            Object root = new Yaml().load(reader);
            return new FileConfiguration(root instanceof Map<?, ?> map ? map : Map.of());
        } catch (IOException e) {
            // Throws here; Bukkit logs read errors and returns empty.
            throw new UncheckedIOException(e);
        }
    }
}
