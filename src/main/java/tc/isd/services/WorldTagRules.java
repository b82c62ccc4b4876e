/*
 * Decides whether a tag id may be used in a given world, from allow-lists read out of the plugin
 * config. Lists come from entries under "world-tags" and from root keys named "<world>-tags". Both
 * are merged into one map, keyed by normalized world name, before being frozen. `isAllowed` leans
 * toward allowing: a disabled feature, an empty rule map or a blank tag id all pass. Lists for
 * "global" or "all" apply to every world, and the queried world is matched under its hyphen and
 * underscore spellings.
 */
package tc.isd.services;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

public final class WorldTagRules {
   private static final String WORLD_TAGS_SECTION = "world-tags";
   private static final String ROOT_TAGS_SUFFIX = "-tags";
   /**
    * Read from "world-tags.enabled", which defaults to true when the key is absent.
    */
   private final boolean enabled;
   /**
    * Keys are normalized world names, and values are sanitized tag ids plus a literal "*". The map
    * and its sets are unmodifiable once built.
    */
   private final Map<String, Set<String>> rules;

   private WorldTagRules(boolean enabled, Map<String, Set<String>> rules) {
      this.enabled = enabled;
      this.rules = rules;
   }

   /**
    * With no rules, `isAllowed` returns true for every world and tag.
    */
   public static WorldTagRules unrestricted() {
      return new WorldTagRules(true, Collections.emptyMap());
   }

   public static WorldTagRules fromConfig(FileConfiguration config) {
      if (config == null) {
         return unrestricted();
      }

      boolean enabled = config.getBoolean("world-tags.enabled", true);
      Map<String, Set<String>> parsed = new LinkedHashMap<>();

      ConfigurationSection worldTagsSection = config.getConfigurationSection(WORLD_TAGS_SECTION);
      if (worldTagsSection != null) {
         // Only direct children are read. The "enabled" flag shares this section, so it is skipped
         // rather than read as a world named "enabled".
         for (String key : worldTagsSection.getKeys(false)) {
            if ("enabled".equalsIgnoreCase(key)) {
               continue;
            }

            List<String> tags = readWorldTagList(worldTagsSection, key);
            addRule(parsed, key, tags);
         }
      }

      // Root keys like "nether-tags: [vip]" add a rule for world "nether". The "world-tags"
      // section key also matches the suffix, but it holds a section rather than a list, so
      // `getStringList` gives an empty list and `addRule` ignores it.
      for (String key : config.getKeys(false)) {
         String normalizedKey = key.toLowerCase(Locale.ROOT);
         if (!normalizedKey.endsWith(ROOT_TAGS_SUFFIX) || "predefined-tags".equals(normalizedKey)) {
            continue;
         }

         // The suffix is cut from the key as written, and `addRule` then lowercases the remaining
         // world name.
         String worldName = key.substring(0, key.length() - ROOT_TAGS_SUFFIX.length());
         addRule(parsed, worldName, config.getStringList(key));
      }

      return new WorldTagRules(enabled, immutableCopy(parsed));
   }

   public boolean isAllowed(String worldName, String tagId) {
      String cleanTagId = sanitizeTagId(tagId);
      // Without this early return, an empty rule map would deny every tag, because no world lookup
      // could succeed.
      if (!this.enabled || this.rules.isEmpty() || cleanTagId.isEmpty()) {
         return true;
      }

      // The world keys "global" and "all" act as shared lists that are checked before the world's
      // own list.
      if (this.ruleAllows("global", cleanTagId) || this.ruleAllows("all", cleanTagId)) {
         return true;
      }

      for (String alias : worldAliases(worldName)) {
         if (this.ruleAllows(alias, cleanTagId)) {
            return true;
         }
      }

      // Once any rule exists, a world with no matching list denies the tag, even if that world has
      // no list of its own.
      return false;
   }

   public boolean hasRules() {
      return !this.rules.isEmpty();
   }

   /**
    * Two shapes are accepted: "world: [a, b]" or "world: { tags: [a, b] }". Any other value gives
    * an empty list, which `addRule` skips.
    */
   private static List<String> readWorldTagList(ConfigurationSection parent, String key) {
      if (parent.isList(key)) {
         return parent.getStringList(key);
      }

      ConfigurationSection nested = parent.getConfigurationSection(key);
      if (nested != null) {
         return nested.getStringList("tags");
      }

      return Collections.emptyList();
   }

   /**
    * Entries for the same world from both config places merge into one set. Empty or missing lists
    * add no key at all, so they can't turn an empty map into a deny-all one.
    */
   private static void addRule(Map<String, Set<String>> rules, String worldName, List<String> rawTags) {
      String cleanWorldName = normalizeWorldName(worldName);
      if (cleanWorldName.isEmpty() || rawTags == null || rawTags.isEmpty()) {
         return;
      }

      Set<String> tags = rules.get(cleanWorldName);
      if (tags == null) {
         tags = new LinkedHashSet<>();
         rules.put(cleanWorldName, tags);
      }

      for (String rawTag : rawTags) {
         addTagId(tags, rawTag);
      }
   }

   private static void addTagId(Set<String> tags, String rawTag) {
      if (rawTag == null) {
         return;
      }

      String value = rawTag.trim();
      // The wildcard is checked before sanitizing, so it is stored exactly as "*".
      if (value.equals("*")) {
         tags.add("*");
         return;
      }

      String cleanTagId = sanitizeTagId(value);
      if (!cleanTagId.isEmpty()) {
         tags.add(cleanTagId);
      }

      // Entries written as "tags-<id>" also allow the bare id
      String lower = value.toLowerCase(Locale.ROOT);
      if (lower.startsWith("tags-")) {
         String withoutAlias = sanitizeTagId(value.substring("tags-".length()));
         if (!withoutAlias.isEmpty()) {
            tags.add(withoutAlias);
         }
      }
   }

   /**
    * Inside a world's set, "*", "all" and "global" each allow every tag.
    */
   private boolean ruleAllows(String worldName, String cleanTagId) {
      Set<String> tags = this.rules.get(normalizeWorldName(worldName));
      return tags != null && (tags.contains("*") || tags.contains("all") || tags.contains("global") || tags.contains(cleanTagId));
   }

   /**
    * Example: "my_world" gives "my_world" and "my-world". A name with neither character collapses
    * to one alias in the set.
    */
   private static Set<String> worldAliases(String worldName) {
      String cleanWorldName = normalizeWorldName(worldName);
      if (cleanWorldName.isEmpty()) {
         return Collections.emptySet();
      }

      Set<String> aliases = new LinkedHashSet<>();
      aliases.add(cleanWorldName);
      aliases.add(cleanWorldName.replace('_', '-'));
      aliases.add(cleanWorldName.replace('-', '_'));
      return aliases;
   }

   /**
    * Null gives "", which `addRule` and `worldAliases` treat as no world. "My World" becomes
    * "my-world".
    */
   private static String normalizeWorldName(String worldName) {
      if (worldName == null) {
         return "";
      }

      return worldName.trim().toLowerCase(Locale.ROOT).replace(' ', '-');
   }

   private static String sanitizeTagId(String input) {
      return TagIds.sanitize(input);
   }

   /**
    * The sets filled while parsing are copied, so later changes to them can't reach the rules.
    * LinkedHashMap keeps the config order.
    */
   private static Map<String, Set<String>> immutableCopy(Map<String, Set<String>> source) {
      Map<String, Set<String>> copy = new LinkedHashMap<>();
      for (Map.Entry<String, Set<String>> entry : source.entrySet()) {
         copy.put(entry.getKey(), Collections.unmodifiableSet(new LinkedHashSet<>(entry.getValue())));
      }

      return Collections.unmodifiableMap(copy);
   }
}
