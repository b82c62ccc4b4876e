// Stand-in for the Bukkit API's org.bukkit.plugin.Plugin.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

/**
 * Unlike Bukkit's, does not extend TabExecutor.
 */
public interface Plugin {
    String getName();

    PluginDescriptionFile getDescription();

    Logger getLogger();

    File getDataFolder();

    boolean isEnabled();

    void onEnable();

    void onDisable();
}
