/*
 * Turns TagSkull values and fixed texture URLs into player-head ItemStacks with a colored display
 * name. Player, texture-URL and base64 heads are built once per key through a shared BoundedCache,
 * constructed with 1024 and 10 minutes. `withDisplayName` hands each caller a renamed clone, so
 * the stacks in the cache are never changed here. Head-database heads come from HeadDatabaseHook
 * on every call and skip this cache. `clearCache` empties both this cache and TagProfileCache.
 */
package tc.isd.utils;

import java.util.concurrent.TimeUnit;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.plugin.java.JavaPlugin;

import tc.isd.services.BoundedCache;
import tc.isd.services.HeadDatabaseHook;
import tc.isd.services.TagProfileCache;
import tc.isd.services.TagSkull;
import tc.isd.services.TextFormatter;

public final class CustomHeads {
   /**
    * Shared formatter that colors every display name set in this class.
    */
   private static final TextFormatter FORMATTER = new TextFormatter(true);
   /**
    * Keys carry a kind prefix such as "player:" or "texture-url:", so the same string under two
    * head kinds never shares an entry.
    */
   private static final BoundedCache<String, ItemStack> HEAD_ITEM_CACHE = new BoundedCache<>(1024, 10L, TimeUnit.MINUTES);
   /**
    * Fixed texture URLs that the public getters pass to `getHead`, where they are cached like any
    * configured texture URL.
    */
   private static final String CHECK_TEXTURE_URL = "http://textures.minecraft.net/texture/a79a5c95ee17abfef45c8dc224189964944d560f19a44f19f8a46aef3fee4756";
   private static final String CROSS_TEXTURE_URL = "http://textures.minecraft.net/texture/27548362a24c0fa8453e4d93e68c5969ddbde57bf6666c0319c1ed1e84d89065";
   private static final String ARROW_LEFT_TEXTURE_URL = "http://textures.minecraft.net/texture/76ebaa41d1d405eb6b60845b9ac724af70e85eac8a96a5544b9e23ad6c96c62";
   private static final String ARROW_RIGHT_TEXTURE_URL = "http://textures.minecraft.net/texture/8399e5da82ef7765fd5e472f3147ed118d981887730ea7bb80d7a1bed98d5ba";
   private static final String QUESTION_TEXTURE_URL = "http://textures.minecraft.net/texture/d5d20330da59c207d78352838e91a48ea1e42b45a9893226144b251fe9b9d535";

   private CustomHeads() {
   }

   public static ItemStack getCheckHead(String displayName) {
      return getHead(CHECK_TEXTURE_URL, displayName);
   }

   public static ItemStack getCrossHead(String displayName) {
      return getHead(CROSS_TEXTURE_URL, displayName);
   }

   public static ItemStack getArrowLeftHead(String displayName) {
      return getHead(ARROW_LEFT_TEXTURE_URL, displayName);
   }

   public static ItemStack getArrowRightHead(String displayName) {
      return getHead(ARROW_RIGHT_TEXTURE_URL, displayName);
   }

   public static ItemStack getQuestionHead(String displayName) {
      return getHead(QUESTION_TEXTURE_URL, displayName);
   }

   /**
    * Branches on the skull type to pick a builder. An absent skull returns the fallback as given,
    * neither cloned nor renamed, or a plain head when no fallback is passed. HEAD_DATABASE lookups
    * also receive the fallback for when the head can't be found.
    */
   public static ItemStack getSkull(TagSkull skull, String displayName, ItemStack fallback) {
      if (skull == null || !skull.isPresent()) {
         return fallback == null ? createHeadItem() : fallback;
      }

      if (skull.type() == TagSkull.Type.PLAYER) {
         return getPlayerHead(skull.value(), displayName);
      }

      if (skull.type() == TagSkull.Type.TEXTURE_URL) {
         return getHead(skull.value(), displayName);
      }

      if (skull.type() == TagSkull.Type.TEXTURE_BASE64) {
         return getBase64Head(skull.value(), displayName);
      }

      if (skull.type() == TagSkull.Type.HEAD_DATABASE) {
         return getHeadDatabaseHead(skull.value(), displayName, fallback);
      }

      return fallback == null ? createHeadItem() : fallback;
   }

   public static ItemStack getPlayerHead(String playerName, String displayName) {
      String cleanName = playerName == null ? "" : playerName.trim();
      if (cleanName.isEmpty()) {
         return withDisplayName(createHeadItem(), displayName);
      }

      // The name is lowercased only in the key, so "Steve" and "steve" share one cached head. It
      // is built from whichever spelling was asked for first.
      ItemStack cached = HEAD_ITEM_CACHE.get("player:" + cleanName.toLowerCase(), key -> createPlayerHead(cleanName));

      return withDisplayName(cached, displayName);
   }

   /**
    * Cache loader for player heads. If the item's meta is not SkullMeta, the plain item is
    * returned and cached as it is.
    */
   private static ItemStack createPlayerHead(String playerName) {
      ItemStack head = createHeadItem();
      ItemMeta itemMeta = head.getItemMeta();
      if (!(itemMeta instanceof SkullMeta meta)) {
         return head;
      }

      TagProfileCache.applyOwner(meta, playerName);
      head.setItemMeta(meta);
      return head;
   }

   private static ItemStack getHead(String textureUrl, String displayName) {
      String cleanUrl = textureUrl == null ? "" : textureUrl.trim();
      if (cleanUrl.isEmpty()) {
         return withDisplayName(createHeadItem(), displayName);
      }

      // The key uses the trimmed URL exactly, with no case folding, so URLs that differ only in
      // case get separate entries.
      ItemStack cached = HEAD_ITEM_CACHE.get("texture-url:" + cleanUrl, key -> createTextureHead(cleanUrl));

      return withDisplayName(cached, displayName);
   }

   /**
    * Cache loader for texture URLs, which leaves the item plain if it has no SkullMeta.
    */
   private static ItemStack createTextureHead(String textureUrl) {
      ItemStack head = createHeadItem();
      ItemMeta itemMeta = head.getItemMeta();
      if (!(itemMeta instanceof SkullMeta meta)) {
         return head;
      }

      TagProfileCache.applyTexture(meta, textureUrl);
      head.setItemMeta(meta);
      return head;
   }

   private static ItemStack getBase64Head(String textureValue, String displayName) {
      String cleanValue = textureValue == null ? "" : textureValue.trim();
      if (cleanValue.isEmpty()) {
         return withDisplayName(createHeadItem(), displayName);
      }

      ItemStack cached = HEAD_ITEM_CACHE.get("texture-base64:" + cleanValue, key -> createBase64Head(cleanValue));

      return withDisplayName(cached, displayName);
   }

   /**
    * Cache loader for base64 texture values, with the same SkullMeta check as the other loaders.
    */
   private static ItemStack createBase64Head(String textureValue) {
      ItemStack head = createHeadItem();
      ItemMeta itemMeta = head.getItemMeta();
      if (!(itemMeta instanceof SkullMeta meta)) {
         return head;
      }

      TagProfileCache.applyBase64Texture(meta, textureValue);
      head.setItemMeta(meta);
      return head;
   }

   /**
    * Looks up the plugin that loaded this class to reach its logger, then asks the hook for the
    * head on every call. When the lookup returns null, the fallback is used unnamed, or a plain
    * head if there is none.
    */
   private static ItemStack getHeadDatabaseHead(String headId, String displayName, ItemStack fallback) {
      JavaPlugin plugin = JavaPlugin.getProvidingPlugin(CustomHeads.class);
      ItemStack headItem = HeadDatabaseHook.getHead(headId, plugin.getLogger());
      if (headItem == null) {
         return fallback == null ? createHeadItem() : fallback;
      }

      ItemMeta meta = headItem.getItemMeta();
      if (meta != null) {
         // The display name is set directly on the item the hook returned, with no clone, because
         // that item is never cached here.
         meta.setDisplayName(FORMATTER.color(displayName));
         headItem.setItemMeta(meta);
      }

      return headItem;
   }

   /**
    * Cloning keeps the cached base unchanged, so each caller's display name stays on its own copy.
    * A null base gives a fresh plain head instead.
    */
   private static ItemStack withDisplayName(ItemStack base, String displayName) {
      ItemStack head = base == null ? createHeadItem() : base.clone();
      ItemMeta meta = head.getItemMeta();
      if (meta != null) {
         meta.setDisplayName(FORMATTER.color(displayName));
         head.setItemMeta(meta);
      }

      return head;
   }

   public static ItemStack createHeadItem() {
      ItemStack head = CompatibleItems.playerHead();
      // Falls back to a stone item if no player head is supplied, so callers always get a non-null
      // stack.
      return head == null ? new ItemStack(Material.STONE) : head;
   }

   /**
    * Empties both this item cache and TagProfileCache, so the next request rebuilds heads and
    * their profiles.
    */
   public static void clearCache() {
      HEAD_ITEM_CACHE.invalidateAll();
      TagProfileCache.clearCaches();
   }

   public static boolean isPlayerSkinReady(String playerName) {
      return TagProfileCache.isPlayerSkinReady(playerName);
   }
}
