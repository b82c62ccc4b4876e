// Stand-in for the Bukkit API's org.bukkit.configuration.file.YamlConfiguration; SnakeYAML reads and
// writes the text.
package org.bukkit.configuration.file;

import java.io.File;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends FileConfiguration {
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (file.exists()) {
            try {
                config.load(file);
            } catch (Exception ex) {
                Logger.getLogger("Server").log(Level.SEVERE, "Cannot load " + file, ex);
            }
        }
        return config;
    }

    public YamlConfigurationOptions options() {
        return options;
    }

    @Override
    public String saveToString() {
        // Missing defaults are set into this configuration itself, so they stay after saving;
        // Bukkit only adds them to the written text.
        if (options.copyDefaults() && defaults != null) {
            for (String key : defaults.getKeys(true)) {
                if (!defaults.isConfigurationSection(key) && !isSet(key)) {
                    set(key, defaults.get(key, null));
                }
            }
        }
        DumperOptions dumper = new DumperOptions();
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumper.setIndent(2);
        dumper.setWidth(Integer.MAX_VALUE);
        Yaml yaml = new Yaml(new SafeConstructor(new LoaderOptions()), new Representer(dumper), dumper);
        Map<String, Object> values = toMap();
        String body = values.isEmpty() ? "" : yaml.dump(values);
        if (options.header() == null) {
            return body;
        }
        return "# " + options.header().replace("\n", "\n# ") + "\n\n" + body;
    }

    @Override
    public void loadFromString(String contents) {
        map.clear();
        Object loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(contents);
        if (loaded instanceof Map<?, ?> values) {
            for (Map.Entry<?, ?> entry : values.entrySet()) {
                set(String.valueOf(entry.getKey()), entry.getValue());
            }
        } else if (loaded != null) {
            // Bukkit throws its checked InvalidConfigurationException here instead.
            throw new IllegalArgumentException("Top level is not a map.");
        }
    }
}
