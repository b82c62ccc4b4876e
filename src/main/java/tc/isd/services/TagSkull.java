/*
 * Describes the head a tag uses, as one of four source types with a value, or as the empty skull.
 * Every factory ends in `of`, so the rules live in one place: a null or NONE type, or a blank
 * value, gives the empty skull. A TEXTURE_URL value given as a bare hash or as "texture-<hash>"
 * becomes a full texture URL. Callers read `type()` and `value()`, or use `describe()`, whose
 * "type:value" text `fromString` reads back.
 */
package tc.isd.services;

import java.util.Locale;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

public final class TagSkull {
   private final Type type;
   private final String value;

   /**
    * Nulls are replaced here as well as in the factories, so `type` and `value` are never null on
    * any instance.
    */
   private TagSkull(Type type, String value) {
      this.type = type == null ? Type.NONE : type;
      this.value = value == null ? "" : value.trim();
   }

   public static TagSkull none() {
      return new TagSkull(Type.NONE, "");
   }

   public static TagSkull player(String playerName) {
      return of(Type.PLAYER, playerName);
   }

   public static TagSkull textureUrl(String textureUrl) {
      return of(Type.TEXTURE_URL, textureUrl);
   }

   public static TagSkull textureBase64(String base64) {
      return of(Type.TEXTURE_BASE64, base64);
   }

   public static TagSkull headDatabase(String headId) {
      return of(Type.HEAD_DATABASE, headId);
   }

   /**
    * Example: `of(PLAYER, "  Steve ")` stores "Steve", while `of(PLAYER, "   ")` and `of(null,
    * "Steve")` both give `none()`.
    */
   public static TagSkull of(Type type, String value) {
      String cleanValue = value == null ? "" : value.trim();
      if (type == null || type == Type.NONE || cleanValue.isEmpty()) {
         return none();
      }

      return new TagSkull(type, normalizeValue(type, cleanValue));
   }

   public static TagSkull fromTypeName(String typeName, String value) {
      return of(parseType(typeName), value);
   }

   public static TagSkull fromConfig(FileConfiguration config, String basePath) {
      if (config == null || basePath == null || basePath.trim().isEmpty()) {
         return none();
      }

      return fromSection(config.getConfigurationSection(basePath));
   }

   public static TagSkull fromSection(ConfigurationSection section) {
      if (section == null) {
         return none();
      }

      // Missing "type" or "value" keys read as "", which `of` turns into `none()`.
      return fromTypeName(section.getString("type", ""), section.getString("value", ""));
   }

   /**
    * Accepts both config shapes: a section holding "type" and "value", or a one-line string such
    * as "hdb:1234" that `fromString` parses.
    */
   public static TagSkull fromFlexibleConfig(FileConfiguration config, String path) {
      if (config == null || path == null || path.trim().isEmpty() || !config.contains(path)) {
         return none();
      }

      if (config.isConfigurationSection(path)) {
         return fromSection(config.getConfigurationSection(path));
      }

      return fromString(config.getString(path, ""));
   }

   /**
    * Parse order matters. First come the none/clear keywords, then "type:value", then "type value",
    * then a bare type keyword, then the "texture-<hash>" shortcut, so "texture-url <url>" keeps its
    * type. Any other text is taken as a player name.
    */
   public static TagSkull fromString(String input) {
      if (input == null) {
         return none();
      }

      String value = input.trim();
      if (value.isEmpty() || value.equalsIgnoreCase("none") || value.equalsIgnoreCase("clear")) {
         return none();
      }

      String[] colonParts = value.split(":", 2);
      if (colonParts.length == 2) {
         Type type = parseType(colonParts[0]);
         if (type != Type.NONE) {
            return of(type, colonParts[1]);
         }
      }

      // Handles "type value" with any run of whitespace, for example "hdb 1234" gives
      // HEAD_DATABASE with "1234".
      String[] whitespaceParts = value.split("\\s+", 2);
      if (whitespaceParts.length == 2) {
         Type type = parseType(whitespaceParts[0]);
         if (type != Type.NONE) {
            return of(type, whitespaceParts[1]);
         }
      }

      // A bare keyword such as "url" or "player" has no value, so it gives `none()` rather than a
      // player of that name.
      if (parseType(value) != Type.NONE) {
         return none();
      }

      String lower = value.toLowerCase(Locale.ROOT);
      String texturePrefix = "texture-";
      // The length check makes plain "texture-" fall through to a player name, and a text such as
      // "texture-<hash>" becomes the full texture URL.
      if (lower.startsWith(texturePrefix) && value.length() > texturePrefix.length()) {
         return textureUrl("http://textures.minecraft.net/texture/" + value.substring(texturePrefix.length()));
      }

      return player(value);
   }

   /**
    * Picks the skull for the locked or unlocked state, and a null choice becomes `none()` so
    * callers never receive null.
    */
   public static TagSkull displayForAccess(boolean unlocked, TagSkull lockedSkull, TagSkull unlockedSkull) {
      if (!unlocked) {
         return lockedSkull == null ? none() : lockedSkull;
      }

      return unlockedSkull == null ? none() : unlockedSkull;
   }

   public static Type parseType(String input) {
      if (input == null) {
         return Type.NONE;
      }

      // Underscores and dots become hyphens, so "Head_DB", "head.db" and "head-db" all give
      // HEAD_DATABASE, and "texture_url" gives TEXTURE_URL.
      String normalized = input.trim().toLowerCase(Locale.ROOT).replace("_", "-").replace(".", "-");
      if (normalized.equals("player") || normalized.equals("owner") || normalized.equals("username")) {
         return Type.PLAYER;
      }

      if (normalized.equals("texture-url") || normalized.equals("url") || normalized.equals("texture")) {
         return Type.TEXTURE_URL;
      }

      if (normalized.equals("texture-base64") || normalized.equals("base64") || normalized.equals("value")) {
         return Type.TEXTURE_BASE64;
      }

      if (normalized.equals("headdatabase") || normalized.equals("head-database") || normalized.equals("hdb") || normalized.equals("head-db")) {
         return Type.HEAD_DATABASE;
      }

      return Type.NONE;
   }

   public Type type() {
      return this.type;
   }

   public String value() {
      return this.value;
   }

   /**
    * Factories only produce NONE with an empty value, so this is false exactly for `none()` and
    * true for every other instance they build.
    */
   public boolean isPresent() {
      return this.type != Type.NONE && !this.value.isEmpty();
   }

   public boolean isPlayer() {
      return this.type == Type.PLAYER;
   }

   /**
    * Each name here is accepted by `parseType`, so `describe()` output such as "headdatabase:1234"
    * parses back to the same type and value.
    */
   public String typeName() {
      switch (this.type) {
         case PLAYER:
            return "player";
         case TEXTURE_URL:
            return "texture-url";
         case TEXTURE_BASE64:
            return "texture-base64";
         case HEAD_DATABASE:
            return "headdatabase";
         default:
            return "none";
      }
   }

   public String describe() {
      return this.isPresent() ? this.typeName() + ":" + this.value : "none";
   }

   /**
    * Only TEXTURE_URL values change. "texture-<x>" and bare hex strings of 32 to 128 characters,
    * in either case, get the texture URL prefix. Full URLs and any other text pass through
    * untouched.
    */
   private static String normalizeValue(Type type, String value) {
      if (type == Type.TEXTURE_URL) {
         String lower = value.toLowerCase(Locale.ROOT);
         if (lower.startsWith("texture-") && value.length() > "texture-".length()) {
            return "http://textures.minecraft.net/texture/" + value.substring("texture-".length());
         }

         if (value.matches("(?i)[0-9a-f]{32,128}")) {
            return "http://textures.minecraft.net/texture/" + value;
         }
      }

      return value;
   }

   public enum Type {
      NONE,
      PLAYER,
      TEXTURE_URL,
      TEXTURE_BASE64,
      HEAD_DATABASE
   }
}
