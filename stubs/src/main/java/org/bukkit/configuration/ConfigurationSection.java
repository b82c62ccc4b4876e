// Stand-in for the Bukkit API's org.bukkit.configuration.ConfigurationSection, written from its callers.
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

/**
 * Lacks many of Bukkit's getters, such as getDouble and getList, so callers must stay within
 * these.
 */
public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);

    boolean contains(String path);

    boolean isSet(String path);

    Object get(String path);

    Object get(String path, Object def);

    void set(String path, Object value);

    ConfigurationSection createSection(String path);

    ConfigurationSection getConfigurationSection(String path);

    boolean isConfigurationSection(String path);

    boolean isList(String path);

    String getString(String path);

    String getString(String path, String def);

    int getInt(String path);

    int getInt(String path, int def);

    long getLong(String path, long def);

    boolean getBoolean(String path);

    boolean getBoolean(String path, boolean def);

    List<String> getStringList(String path);

    void addDefault(String path, Object value);
}
