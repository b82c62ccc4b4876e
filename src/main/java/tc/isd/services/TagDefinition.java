/*
 * Holds one tag's settings read from a YAML file and writes them back. load tries several
 * alternative keys per setting, Spanish and English, and fills defaults. The constructor
 * normalizes the id, the tag text and the heads and keeps unmodifiable copies of the lists. save
 * writes every value under a single canonical key. isWorldAllowed is shared static logic that
 * matches a world name against configured entries, using wildcards and separator aliases.
 */
package tc.isd.services;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.file.YamlConfiguration;

public final class TagDefinition {

    /**
     * Used by create and written by save when no blocked head is present; load itself never
     * substitutes it.
     */
    public static final String DEFAULT_BLOCKED_HEAD = "texture-413e96df6ed4b70a5a70fc29dcde9314dbe976696474f120e0b30ea5d7b96b3a";

    private final String id;
    private final String tag;
    private final List<String> worlds;
    private final TagSkull unlockedHead;
    private final TagSkull blockedHead;
    private final List<String> groups;
    /**
     * Never negative when built by load, which clamps it at zero; create uses 0.
     */
    private final int cooldownDays;

    private TagDefinition(final String id,
                          final String tag,
                          final List<String> worlds,
                          final TagSkull unlockedHead,
                          final TagSkull blockedHead,
                          final List<String> groups,
                          final int cooldownDays) {
        // The id is sanitized again here, which is what cleans the raw id passed to create.
        this.id = TagIds.sanitize(id);
        this.tag = tag == null ? "" : tag.trim();
        // worlds and groups must be non-null; copying keeps later changes to the caller's list out
        // of this object.
        this.worlds = Collections.unmodifiableList(new ArrayList<>(worlds));
        this.unlockedHead = unlockedHead == null ? TagSkull.none() : unlockedHead;
        this.blockedHead = blockedHead == null ? TagSkull.none() : blockedHead;
        this.groups = Collections.unmodifiableList(new ArrayList<>(groups));
        this.cooldownDays = cooldownDays;
    }

    public static TagDefinition load(final File file, final String fallbackId) {
        final YamlConfiguration config = YamlConfiguration.loadConfiguration(file);

        // fallbackId applies only when "id" is absent; either way only lowercase letters and
        // digits remain, so "Vip-Gold" becomes "vipgold".
        final String id = TagIds.sanitize(config.getString("id", fallbackId));
        // The tag text defaults to the sanitized id, not the raw one.
        final String tag = config.getString("tag", id);
        final List<String> worlds = readWorlds(config);
        final TagSkull unlockedHead = readUnlockedHead(config);
        final TagSkull blockedHead = readBlockedHead(config);
        // The first of these keys that holds a list wins, so "groups" takes priority over
        // "grupos".
        final List<String> groups = readStringList(config, "groups", "grupos");
        // "cooldown.dias" wins; "cooldown.days" only serves as its default. Negative values are
        // clamped, so -3 becomes 0.
        final int cooldownDays = Math.max(0,
                config.getInt("cooldown.dias", config.getInt("cooldown.days", 0)));

        return new TagDefinition(id, tag, worlds, unlockedHead, blockedHead, groups, cooldownDays);
    }

    public static TagDefinition create(final String id, final String tag) {
        return new TagDefinition(
                id,
                tag,
                Collections.singletonList("all"),
                TagSkull.none(),
                TagSkull.fromString(DEFAULT_BLOCKED_HEAD),
                Collections.emptyList(),
                0);
    }

    public void save(final File folder, final Logger logger) {
        // A failed mkdirs only logs a warning; the save below is still attempted.
        if (!folder.exists() && !folder.mkdirs() && logger != null) {
            logger.warning("Could not create tags folder: " + folder.getAbsolutePath());
        }

        final File file = new File(folder, id + ".yml");
        final YamlConfiguration config = new YamlConfiguration();
        // Each key written is the first alternative load reads. The id itself is not stored, so on
        // reload it comes from fallbackId.
        config.set("mundos-permitidos", worlds.isEmpty() ? Collections.singletonList("all") : worlds);
        // An absent unlocked head is stored as an empty string, while an absent blocked head is
        // written as the default texture.
        config.set("cabezas.desbloqueada", unlockedHead.isPresent() ? unlockedHead.describe() : "");
        config.set("cabezas.bloqueada", blockedHead.isPresent() ? blockedHead.describe() : DEFAULT_BLOCKED_HEAD);
        config.set("cooldown.dias", cooldownDays);
        config.set("groups", groups);
        config.set("tag", tag);

        try {
            config.save(file);
        } catch (final IOException ex) {
            if (logger != null) {
                logger.log(Level.SEVERE, "Could not save tag file: " + file.getAbsolutePath(), ex);
            }
        }
    }

    public boolean isAllowedInWorld(final String worldName) {
        return isWorldAllowed(worlds, worldName);
    }

    public static boolean isWorldAllowed(final List<String> worlds, final String worldName) {
        // A null or empty list means no world restriction.
        if (worlds == null || worlds.isEmpty()) {
            return true;
        }

        // Aliases are built once; a null or blank world name yields none, so only wildcard entries
        // can match it.
        final Set<String> aliases = worldAliases(worldName);
        for (final String rawWorld : worlds) {
            final String world = normalizeWorld(rawWorld);
            // Entries are normalized like the world name; "*", "all" and "global" match any world,
            // even a null name.
            if (world.equals("*") || world.equals("all") || world.equals("global")) {
                return true;
            }
            // Entry "My World" becomes "my-world"; world "my_world" yields aliases {"my_world",
            // "my-world"}, so the two match.
            if (aliases.contains(world)) {
                return true;
            }
        }
        return false;
    }

    private static List<String> readWorlds(final YamlConfiguration config) {
        final List<String> worlds = readStringList(config, "mundos-permitidos", "allowed-worlds", "worlds");
        // Missing keys or an empty list become ["all"], so a loaded definition is unrestricted by
        // default.
        return worlds.isEmpty() ? Collections.singletonList("all") : worlds;
    }

    private static TagSkull readUnlockedHead(final YamlConfiguration config) {
        // The four keys are tried in order and the first present skull wins; the last lookup is
        // returned even when absent.
        TagSkull skull = TagSkull.fromFlexibleConfig(config, "cabezas.desbloqueada");
        if (skull.isPresent()) {
            return skull;
        }

        skull = TagSkull.fromFlexibleConfig(config, "cabezas.head-desbloqueada");
        if (skull.isPresent()) {
            return skull;
        }

        skull = TagSkull.fromFlexibleConfig(config, "head-desbloqueada");
        if (skull.isPresent()) {
            return skull;
        }

        return TagSkull.fromFlexibleConfig(config, "head-unlocked");
    }

    private static TagSkull readBlockedHead(final YamlConfiguration config) {
        // Same fallback order as the unlocked head; if nothing is present, an absent skull is
        // returned rather than the default texture.
        TagSkull skull = TagSkull.fromFlexibleConfig(config, "cabezas.bloqueada");
        if (skull.isPresent()) {
            return skull;
        }

        skull = TagSkull.fromFlexibleConfig(config, "cabezas.bloqueado");
        if (skull.isPresent()) {
            return skull;
        }

        skull = TagSkull.fromFlexibleConfig(config, "head-blocked");
        if (skull.isPresent()) {
            return skull;
        }

        return TagSkull.fromFlexibleConfig(config, "head-bloqueada");
    }

    private static List<String> readStringList(final YamlConfiguration config, final String... paths) {
        for (final String path : paths) {
            // isList skips a key that holds a scalar, so the next path is tried.
            if (config.isList(path)) {
                return sanitizeList(config.getStringList(path));
            }
        }
        return Collections.emptyList();
    }

    private static List<String> sanitizeList(final List<String> input) {
        final List<String> output = new ArrayList<>();
        for (final String value : input) {
            // Null and blank entries are dropped and the rest are trimmed; duplicates are kept.
            if (value != null && !value.trim().isEmpty()) {
                output.add(value.trim());
            }
        }
        return output;
    }

    private static Set<String> worldAliases(final String worldName) {
        final String normalized = normalizeWorld(worldName);
        if (normalized.isEmpty()) {
            return Collections.emptySet();
        }

        final Set<String> aliases = new LinkedHashSet<>();
        aliases.add(normalized);
        // Both separator variants are added; when the name has neither separator, the set
        // collapses to a single entry.
        aliases.add(normalized.replace('_', '-'));
        aliases.add(normalized.replace('-', '_'));
        return aliases;
    }

    private static String normalizeWorld(final String worldName) {
        if (worldName == null) {
            return "";
        }
        // Spaces become hyphens, so "My World" turns into "my-world".
        return worldName.trim().toLowerCase(Locale.ROOT).replace(' ', '-');
    }

    public String id() {
        return id;
    }

    public String tag() {
        return tag;
    }

    public TagSkull unlockedHead() {
        return unlockedHead;
    }

    public TagSkull blockedHead() {
        return blockedHead;
    }

    /**
     * Unmodifiable; changes must go through a new definition.
     */
    public List<String> groups() {
        return groups;
    }

    public int cooldownDays() {
        return cooldownDays;
    }
}
