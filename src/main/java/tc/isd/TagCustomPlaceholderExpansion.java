/*
 * Exposes a player's visible tag to PlaceholderAPI. Each request is resolved against the online
 * player. The parameter then picks the output: the colored tag, the raw tag, the tag with colors
 * stripped, a generated id, or a true/false flag for whether a tag is set. When compactPrefixOnly
 * is set, the parameter is ignored and every request for an online player gets the colored tag.
 */
package tc.isd;

import java.util.Locale;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * PlaceholderAPI expansion.
 */
public final class TagCustomPlaceholderExpansion extends PlaceholderExpansion {
    private final TagCustom plugin;
    private final String identifier;
    private final boolean compactPrefixOnly;

    public TagCustomPlaceholderExpansion(TagCustom plugin, String identifier, boolean compactPrefixOnly) {
        this.plugin = plugin;
        this.identifier = identifier;
        this.compactPrefixOnly = compactPrefixOnly;
    }

    @Override
    public String getIdentifier() {
        return identifier;
    }

    @Override
    public String getAuthor() {
        return "ExampleAuthor";
    }

    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        // Returning true keeps the expansion registered when PlaceholderAPI reloads its
        // expansions.
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer offlinePlayer, String params) {
        Player online = offlinePlayer == null ? null : offlinePlayer.getPlayer();
        // Offline players and a null player render as an empty string instead of null, so the
        // placeholder shows blank rather than unreplaced.
        if (online == null) return "";

        if (compactPrefixOnly) {
            return plugin.getColoredVisiblePlayerTag(online);
        }

        // Trimming and root-locale lowercasing make " Raw_Tag " match raw_tag. A null parameter
        // becomes "", which matches no mode and ends in null.
        String mode = params == null ? "" : params.trim().toLowerCase(Locale.ROOT);
        if (mode.equals("prefix") || mode.equals("tag") || mode.equals("current")) {
            return plugin.getColoredVisiblePlayerTag(online);
        }

        String raw = plugin.getVisiblePlayerTag(online);
        if (mode.equals("raw_prefix") || mode.equals("raw_tag")) {
            return raw;
        }
        if (mode.equals("stripped_prefix") || mode.equals("stripped_tag")) {
            return TagCustom.stripColor(raw);
        }
        if (mode.equals("tag_id") || mode.equals("id")) {
            return plugin.generateTagId(raw);
        }
        if (mode.equals("has_tag")) {
            // A tag made only of whitespace counts as no tag.
            return raw.trim().isEmpty() ? "false" : "true";
        }
        // An unrecognized parameter returns null, which PlaceholderAPI treats as an unknown
        // placeholder.
        return null;
    }
}
