// Stand-in for the Bukkit API's org.bukkit.plugin.PluginDescriptionFile: the fields of plugin.yml.
package org.bukkit.plugin;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public final class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;
    private final List<String> commands = new ArrayList<>();

    public PluginDescriptionFile(String name, String version, String main) {
        this.name = name;
        this.version = version;
        this.main = main;
    }

    public PluginDescriptionFile(InputStream stream) throws java.io.IOException {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.loadFromString(new String(stream.readAllBytes(), StandardCharsets.UTF_8));
        this.name = yaml.getString("name");
        // A missing version gives an empty string; Bukkit rejects such a file.
        this.version = yaml.getString("version", "");
        this.main = yaml.getString("main");
        ConfigurationSection section = yaml.getConfigurationSection("commands");
        if (section != null) {
            commands.addAll(section.getKeys(false));
        }
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    /**
     * Bukkit returns a map from each command name to its settings.
     */
    public List<String> getCommands() {
        return commands;
    }

}
