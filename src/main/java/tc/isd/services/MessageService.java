/*
 * Manages the plugin's message text. load creates messages.yml from the bundled resource if it is
 * missing. If an existing file's messages-version is below 13, load renames it to a numbered
 * backup and writes a fresh copy. load must run before any lookup; until then get returns its
 * fallback and getList an empty list. Lookups try the player's language section, then the English
 * section, then a top-level key. The class also normalizes language aliases, adds the coloured
 * prefix and fills in player and tag placeholders.
 */
package tc.isd.services;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class MessageService {
    /**
     * Existing files with a lower messages-version are backed up and replaced on load. This number
     * must rise whenever the bundled messages.yml changes in a way that old files should not keep.
     */
    public static final int CURRENT_MESSAGES_VERSION = 13;
    public static final String ENGLISH = "english";
    public static final String SPANISH = "spanish";
    public static final String PORTUGUESE = "portuguese";
    public static final String FRENCH = "french";
    /**
     * An extra spelling of the player placeholder, which placeholders replaces along with <player>
     * and %player%.
     */
    private static final String LEGACY_PLAYER_PLACEHOLDER =
            "<" + new String(new char[] {'j', 'u', 'g', 'a', 'd', 'o', 'r'}) + ">";

    private final JavaPlugin plugin;
    private final TextFormatter textFormatter;
    private FileConfiguration messagesConfig;

    public MessageService(JavaPlugin plugin, TextFormatter textFormatter) {
        this.plugin = plugin;
        this.textFormatter = textFormatter;
    }

    public void load() {
        File messagesFile = new File(plugin.getDataFolder(), "messages.yml");
        if (!messagesFile.exists()) {
            plugin.saveResource("messages.yml", false);
        } else {
            YamlConfiguration existingMessages = YamlConfiguration.loadConfiguration(messagesFile);
            // A file with no messages-version reads as 0, so it is always regenerated.
            if (existingMessages.getInt("messages-version", 0) < CURRENT_MESSAGES_VERSION) {
                backupAndRegenerate(messagesFile);
            }
        }
        // The file is read back from disk on every path, so the new copy or the kept file is what
        // gets used.
        messagesConfig = YamlConfiguration.loadConfiguration(messagesFile);
    }

    public FileConfiguration config() {
        return messagesConfig;
    }

    public String get(String language, String key, String fallback) {
        if (messagesConfig == null) {
            return fallback;
        }
        String normalizedLanguage = normalizeLanguage(language);
        // For example, get("es", "join", x) tries languages.spanish.join, then
        // languages.english.join, then the top-level join, and finally x.
        String languageValue = messagesConfig.getString("languages." + normalizedLanguage + "." + key);
        if (languageValue != null) {
            return languageValue;
        }
        String englishValue = messagesConfig.getString("languages." + ENGLISH + "." + key);
        if (englishValue != null) {
            return englishValue;
        }
        return messagesConfig.getString(key, fallback);
    }

    public List<String> getList(String language, String key) {
        if (messagesConfig == null) {
            return Collections.emptyList();
        }
        String normalizedLanguage = normalizeLanguage(language);
        List<String> languageList = messagesConfig.getStringList("languages." + normalizedLanguage + "." + key);
        // An empty list counts as missing, because getStringList gives an empty list for an absent
        // key.
        if (!languageList.isEmpty()) {
            return languageList;
        }
        List<String> englishList = messagesConfig.getStringList("languages." + ENGLISH + "." + key);
        if (!englishList.isEmpty()) {
            return englishList;
        }
        return messagesConfig.getStringList(key);
    }

    public String rawPrefix(String language) {
        return get(language, "prefix", "&#7280f5&lTAGCUSTOM");
    }

    public String prefix(String language) {
        return textFormatter.color(rawPrefix(language) + " ");
    }

    public String withPrefix(String language, String message) {
        String safeMessage = message == null ? "" : message;
        String rawPrefix = rawPrefix(language);
        // When the message contains {prefix}, the prefix goes there. Otherwise "hi" becomes the
        // prefix followed by " &8| &7hi", and the whole string is then coloured.
        if (safeMessage.contains("{prefix}")) {
            return textFormatter.color(safeMessage.replace("{prefix}", rawPrefix));
        }
        return textFormatter.color(rawPrefix + " &8| &7" + safeMessage);
    }

    public String placeholders(String message, String playerName, String tag) {
        String safeMessage = message == null ? "" : message;
        String safePlayer = playerName == null ? "" : playerName;
        String safeTag = tag == null ? "" : tag;
        return safeMessage
                .replace("<player>", safePlayer)
                .replace("%player%", safePlayer)
                .replace(LEGACY_PLAYER_PLACEHOLDER, safePlayer)
                .replace("<tag>", safeTag)
                .replace("%tag%", safeTag);
    }

    public static String normalizeLanguage(String input) {
        if (input == null) {
            return ENGLISH;
        }
        // Lower-casing happens first, so "ESPAÑOL" becomes "español" and then "espanol", which
        // maps to Spanish. Only lower-case accented letters are replaced.
        String normalized = input.trim().toLowerCase(Locale.ROOT)
                .replace("á", "a")
                .replace("é", "e")
                .replace("í", "i")
                .replace("ó", "o")
                .replace("ú", "u")
                .replace("ñ", "n");
        if (normalized.equals("spanish") || normalized.equals("es") || normalized.equals("espanol")) {
            return SPANISH;
        }
        if (normalized.equals("portuguese") || normalized.equals("portugues")
                || normalized.equals("pt") || normalized.equals("ptbr")) {
            return PORTUGUESE;
        }
        if (normalized.equals("french") || normalized.equals("fr")
                || normalized.equals("francais") || normalized.equals("frances")) {
            return FRENCH;
        }
        // Anything not matched above maps to English, including "en", "ingles" and unknown or
        // empty input. Use isSupportedLanguage to tell these apart.
        return ENGLISH;
    }

    public static boolean isSupportedLanguage(String input) {
        if (input == null) {
            return false;
        }
        String normalized = input.trim().toLowerCase(Locale.ROOT)
                .replace("á", "a")
                .replace("é", "e")
                .replace("í", "i")
                .replace("ó", "o")
                .replace("ú", "u")
                .replace("ñ", "n");
        return normalized.equals("english") || normalized.equals("en") || normalized.equals("ingles")
                || normalized.equals("spanish") || normalized.equals("es") || normalized.equals("espanol")
                || normalized.equals("portuguese") || normalized.equals("portugues")
                || normalized.equals("pt") || normalized.equals("ptbr")
                || normalized.equals("french") || normalized.equals("fr")
                || normalized.equals("francais") || normalized.equals("frances");
    }

    private void backupAndRegenerate(File messagesFile) {
        File backupFile = nextBackupFile("messages-old", ".yml");
        // If the rename fails, the file is overwritten in place and no backup is kept.
        if (!messagesFile.renameTo(backupFile)) {
            plugin.getLogger().warning("Could not back up old messages.yml. Regenerating it in place.");
            plugin.saveResource("messages.yml", true);
            return;
        }
        try {
            // The old file has been moved away, so saving without replace still writes. If it
            // fails, only the backup remains, and load then reads a missing file.
            plugin.saveResource("messages.yml", false);
            plugin.getLogger().info("messages.yml updated. Backup created as " + backupFile.getName() + ".");
        } catch (IllegalArgumentException exception) {
            plugin.getLogger().log(Level.WARNING, "Could not regenerate messages.yml.", exception);
        }
    }

    /**
     * Candidate names run messages-old.yml, messages-old-2.yml and so on up to
     * messages-old-99.yml. After those, the current millisecond time is used as the suffix.
     */
    private File nextBackupFile(String baseName, String extension) {
        File first = new File(plugin.getDataFolder(), baseName + extension);
        if (!first.exists()) {
            return first;
        }
        for (int i = 2; i < 100; i++) {
            File candidate = new File(plugin.getDataFolder(), baseName + "-" + i + extension);
            if (!candidate.exists()) {
                return candidate;
            }
        }
        return new File(plugin.getDataFolder(), baseName + "-" + System.currentTimeMillis() + extension);
    }
}
