/*
 * Loads, migrates and saves the plugin's data.yml, which is kept apart from the settings file.
 * Loading seeds the file from the bundled resource when it is absent, backs it up and stamps the
 * current data-version when it is older, copies legacy sections in from settings, and folds an old
 * global-tag key into its new name. Any of these changes triggers a save. save hands the write to
 * the task runner and coalesces repeat requests with a pending flag, while saveNow writes at once.
 * load must run first, because config returns null before it, and save and saveNow do nothing
 * until then.
 */
package tc.isd.services;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.logging.Level;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class TagRepository {
    /**
     * Written to the "data-version" key, and a file missing that key reads as 0 and so is always
     * migrated.
     */
    public static final int CURRENT_DATA_VERSION = 2;

    private final JavaPlugin plugin;
    private final ServerTaskRunner taskRunner;
    private File dataFile;
    private FileConfiguration dataConfig;
    private boolean saveQueued;

    public TagRepository(JavaPlugin plugin, ServerTaskRunner taskRunner) {
        this.plugin = plugin;
        this.taskRunner = taskRunner;
    }

    public FileConfiguration load(FileConfiguration settingsConfig) {
        dataFile = new File(plugin.getDataFolder(), "data.yml");
        boolean seeded = !dataFile.exists();
        if (seeded) {
            // The false flag means an existing file is never overwritten, and seeded records that
            // the file came from the bundled default.
            plugin.saveResource("data.yml", false);
        }
        dataConfig = YamlConfiguration.loadConfiguration(dataFile);
        boolean migrated = false;
        if (dataConfig.getInt("data-version", 0) < CURRENT_DATA_VERSION) {
            // The backup is taken before the version is changed in memory, so it holds the file
            // exactly as it was on disk.
            backupDataFile();
            dataConfig.set("data-version", CURRENT_DATA_VERSION);
            migrated = true;
        }
        // Uses |= rather than || so every migration runs even after an earlier one reports a
        // change. The settings file's legacy sections are copied only into a new or older
        // data.yml, so entries later removed from data.yml stay removed.
        if (seeded || migrated) {
            migrated |= migrateLegacyData(settingsConfig);
        }
        migrated |= migrateLegacyGlobalTagAlias();
        if (migrated) {
            save();
            plugin.getLogger().info("data.yml updated to data-version " + CURRENT_DATA_VERSION + ".");
        }
        return dataConfig;
    }

    public FileConfiguration config() {
        return dataConfig;
    }

    public void save() {
        if (dataConfig == null || dataFile == null) {
            return;
        }
        // While a save is pending, further calls are dropped, so many changes made before the task
        // runs lead to one write.
        if (saveQueued) {
            return;
        }
        saveQueued = true;
        taskRunner.runSync(new Runnable() {
            @Override
            public void run() {
                // The flag is cleared before writing, so a save requested during or after this
                // write queues a fresh one.
                saveQueued = false;
                saveNow();
            }
        });
    }

    public void saveNow() {
        if (dataConfig == null || dataFile == null) {
            return;
        }
        try {
            dataConfig.save(dataFile);
        } catch (IOException e) {
            // Failures are logged rather than thrown, so callers cannot tell whether the write
            // succeeded.
            plugin.getLogger().log(Level.SEVERE,
                    "Could not save data.yml. Check disk permissions and available space.", e);
        }
    }

    /**
     * Copies legacy sections out of the settings file without changing it. Both global names land
     * in "global-custom-tags". Existing values always win.
     */
    private boolean migrateLegacyData(FileConfiguration settingsConfig) {
        if (settingsConfig == null || dataConfig == null) {
            return false;
        }
        boolean migrated = false;
        migrated |= copyConfigPath(settingsConfig, dataConfig, "player-tags", "player-tags");
        migrated |= copyConfigPath(settingsConfig, dataConfig, "cooldowns", "cooldowns");
        migrated |= copyConfigPath(settingsConfig, dataConfig,
                "temporary-tags", "temporary-tags");
        migrated |= copyConfigPath(settingsConfig, dataConfig, "custom-tags", "custom-tags");
        migrated |= copyConfigPath(settingsConfig, dataConfig,
                "player-languages", "player-languages");
        migrated |= copyConfigPath(settingsConfig, dataConfig,
                "global-custom-tags", "global-custom-tags");
        // This runs after the "global-custom-tags" copy, so when both names define the same key,
        // the value from "global-custom-tags" is kept.
        migrated |= copyConfigPath(settingsConfig, dataConfig,
                "custom-tags-global", "global-custom-tags");
        return migrated;
    }

    private boolean migrateLegacyGlobalTagAlias() {
        if (dataConfig == null || !dataConfig.isConfigurationSection("custom-tags-global")) {
            return false;
        }
        // Copying within the same configuration keeps any key already under the new name, and the
        // old section is then removed.
        copyConfigPath(dataConfig, dataConfig, "custom-tags-global", "global-custom-tags");
        dataConfig.set("custom-tags-global", null);
        // Reports a change whenever the old section existed, even if nothing was copied, so the
        // removal of that section is saved.
        return true;
    }

    private boolean copyConfigPath(ConfigurationSection source, FileConfiguration target,
                                   String sourcePath, String targetPath) {
        if (!source.contains(sourcePath)) {
            return false;
        }
        if (!source.isConfigurationSection(sourcePath)) {
            if (target.contains(targetPath)) {
                return false;
            }
            target.set(targetPath, source.get(sourcePath));
            return true;
        }
        ConfigurationSection sourceSection = source.getConfigurationSection(sourcePath);
        if (sourceSection == null) {
            return false;
        }
        boolean changed = false;
        // Deep keys include nested sections, but only leaves are copied. Example:
        // "player-tags.abc.tag" is set only when the target lacks that exact path.
        for (String key : sourceSection.getKeys(true)) {
            String childSourcePath = sourcePath + "." + key;
            String childTargetPath = targetPath + "." + key;
            if (!source.isConfigurationSection(childSourcePath) && !target.contains(childTargetPath)) {
                target.set(childTargetPath, source.get(childSourcePath));
                changed = true;
            }
        }
        return changed;
    }

    private void backupDataFile() {
        if (dataFile == null || !dataFile.exists()) {
            return;
        }
        File backup = nextBackupFile();
        try {
            Files.copy(dataFile.toPath(), backup.toPath());
            plugin.getLogger().info("data.yml backup created as " + backup.getName() + ".");
        } catch (IOException ex) {
            plugin.getLogger().log(Level.WARNING, "Could not back up data.yml.", ex);
        }
    }

    private File nextBackupFile() {
        File first = new File(plugin.getDataFolder(), "data-old.yml");
        if (!first.exists()) {
            return first;
        }
        // Tries data-old-2.yml through data-old-99.yml in order, and only when all of them exist
        // does it fall back to a millisecond timestamp name.
        for (int i = 2; i < 100; i++) {
            File candidate = new File(plugin.getDataFolder(), "data-old-" + i + ".yml");
            if (!candidate.exists()) {
                return candidate;
            }
        }
        return new File(plugin.getDataFolder(), "data-old-" + System.currentTimeMillis() + ".yml");
    }
}
