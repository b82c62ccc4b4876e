/*
 * Starts bStats metrics when the config leaves bstats.enabled on and provides a positive
 * bstats.plugin-id, and shuts them down on request.
 */
package tc.isd.services;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

import org.bstats.bukkit.Metrics;

public final class MetricsService {
    private final JavaPlugin plugin;
    private Metrics metrics;

    public MetricsService(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public void start(FileConfiguration config) {
        if (config == null || !config.getBoolean("bstats.enabled", true)) {
            return;
        }

        int pluginId = config.getInt("bstats.plugin-id", 0);
        // A missing plugin-id reads as 0, so metrics stay off and only an info line is logged.
        if (pluginId <= 0) {
            plugin.getLogger().info("bStats is ready but disabled: set bstats.plugin-id after you receive the official ID.");
            return;
        }

        try {
            metrics = new Metrics(plugin, pluginId);
            plugin.getLogger().info("bStats enabled.");
        } catch (RuntimeException exception) {
            plugin.getLogger().warning("Could not start bStats: " + exception.getMessage());
        }
    }

    public void shutdown() {
        if (metrics != null) {
            metrics.shutdown();
            // Clearing the field makes a second shutdown a no-op.
            metrics = null;
        }
    }
}
