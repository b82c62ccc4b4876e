/*
 * Builds a paged six-row chest menu of the tags a player can see and handles clicks in it to turn
 * pages, close it, or select or remove a tag. open gets TagView snapshots from getTagViews, places
 * pinned tags at their configured slots on the first page, fills the remaining tag slots in list
 * order and adds a navigation row. Each menu gets its own TagInventoryHolder holding its page,
 * page count and slot-to-tag map. onInventoryClick finds that holder on the top inventory to route
 * a click, and selectTag runs permission, world, validity and cooldown checks before clearing or
 * changing the tag through the plugin.
 */
package tc.isd.gui;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

import tc.isd.TagCustom;
import tc.isd.services.TagSkull;
import tc.isd.utils.CompatibleItems;
import tc.isd.utils.CustomHeads;

/**
 * The cache fields below keep a single last-built tag list for the whole instance, so each open by
 * a different player than the previous one rebuilds it.
 */
public class TagSelectionGui implements Listener {

    /**
     * Nine columns by six rows: slots 0–44 hold tags and slots 45–53 form the navigation row.
     */
    private static final int INVENTORY_SIZE = 54;
    private static final int TAGS_PER_PAGE = 45;

    /**
     * Only these five bottom-row slots get items; slots 46, 48, 50 and 52 stay empty.
     */
    private static final int PREVIOUS_PAGE_SLOT = 45;
    private static final int PAGE_INFO_SLOT = 47;
    private static final int CLOSE_SLOT = 49;
    private static final int TAG_COUNT_SLOT = 51;
    private static final int NEXT_PAGE_SLOT = 53;

    private static final String TITLE =
        "<gradient:#3cff89:#38bdf8><bold>Select Your Tag</bold></gradient>";

    private final TagCustom plugin;
    private List<TagView> cachedTags = new ArrayList<>();
    /**
     * Starting at -1 with cachedPlayerId null means the first getTagViews call cannot hit the
     * cache.
     */
    private long cachedTagVersion = -1L;
    private UUID cachedPlayerId;
    private String cachedSelectedTagId = "";
    private String cachedWorldName = "";

    public TagSelectionGui(TagCustom plugin) {
        this.plugin = plugin;
    }

    public void open(Player player) {
        open(player, 0);
    }

    /**
     * requestedPage may be out of range; it is clamped below rather than rejected, so a stale page
     * number after tags were removed still opens the last page.
     */
    private void open(Player player, int requestedPage) {
        List<TagView> tags = getTagViews(player);
        Map<Integer, TagView> pinnedTags = getPinnedTags(tags);

        // Pinned tags are removed from the ordered list so no tag shows both at its pinned slot
        // and in the normal flow.
        Set<String> pinnedIds = new HashSet<>();
        for (TagView tag : pinnedTags.values()) {
            pinnedIds.add(tag.tagId());
        }

        List<TagView> unpinnedTags = new ArrayList<>();

        for (TagView tag : tags) {
            if (!pinnedIds.contains(tag.tagId())) {
                unpinnedTags.add(tag);
            }
        }

        // Pinned tags only appear on the first page and take slots away from the unpinned ones there.
        int firstPageFreeSlots = TAGS_PER_PAGE - pinnedTags.size();
        // Example: 3 pinned and 50 unpinned tags give 53 items and ceil(53 / 45) = 2 pages; page 0
        // shows 3 pinned plus 42 unpinned, and page 1 continues from unpinned index 42.
        int totalDisplayItems = pinnedTags.size() + unpinnedTags.size();
        int totalPages = Math.max(1, (int) Math.ceil(totalDisplayItems / (double) TAGS_PER_PAGE));
        // Clamps into 0..totalPages-1, so a request for page 5 with 2 pages opens page 1, and a
        // negative request opens page 0.
        int page = Math.max(0, Math.min(requestedPage, totalPages - 1));

        Map<Integer, String> displayedTags = new HashMap<>();
        // The holder keeps this same map object, so the entries setTagItem adds while filling the
        // inventory are what later clicks look up.
        TagInventoryHolder holder = new TagInventoryHolder(displayedTags, page);
        holder.setTotalPages(totalPages);

        Inventory gui = Bukkit.createInventory(holder, INVENTORY_SIZE, plugin.color(plugin.getMessage(
            player,
            "gui-title",
            TITLE
        )));

        // The holder needs the inventory after it exists, because createInventory needs the holder
        // first.
        holder.setInventory(gui);

        if (page == 0) {
            for (Map.Entry<Integer, TagView> entry : pinnedTags.entrySet()) {
                setTagItem(player, gui, displayedTags, entry.getKey(), entry.getValue());
            }

            int amountToPlace = Math.min(firstPageFreeSlots, unpinnedTags.size());
            int unpinnedIndex = 0;

            // Occupied slots are skipped so pinned tags keep their positions and the unpinned ones
            // fill the gaps around them, stopping after amountToPlace items.
            for (int slot = 0; slot < TAGS_PER_PAGE && unpinnedIndex < amountToPlace; slot++) {
                if (gui.getItem(slot) != null) {
                    continue;
                }

                setTagItem(player, gui, displayedTags, slot, unpinnedTags.get(unpinnedIndex++));
            }
        } else {
            // Later pages skip the unpinned tags already shown on page 0; with 42 free first-page
            // slots, page 2 starts at index 42 + 45 = 87.
            int start = firstPageFreeSlots + ((page - 1) * TAGS_PER_PAGE);
            int end = Math.min(start + TAGS_PER_PAGE, unpinnedTags.size());

            int slot = 0;

            for (int index = start; index < end && slot < TAGS_PER_PAGE; index++, slot++) {
                setTagItem(player, gui, displayedTags, slot, unpinnedTags.get(index));
            }
        }

        // On the first page a gray pane replaces the arrow; clicking it falls through
        // onInventoryClick and is ignored because slot 45 is not a tag slot.
        gui.setItem(PREVIOUS_PAGE_SLOT, page > 0
            ? CustomHeads.getArrowLeftHead(plugin.getMessage(player, "gui-previous-page", "<#38bdf8><bold>Previous page</bold>"))
            : createDisabledItem(plugin.getMessage(player, "gui-previous-page-disabled", "<#4b5563>Previous page")));

        gui.setItem(PAGE_INFO_SLOT, createInfoItem(plugin.getMessage(
            player,
            "gui-page-info",
            "<#38bdf8>Page <#ffffff>%page%</#ffffff><#9ca3af>/</#9ca3af><#ffffff>%pages%"
        ).replace("%page%", String.valueOf(page + 1)).replace("%pages%", String.valueOf(totalPages))));

        gui.setItem(CLOSE_SLOT, createNavItem(
            plugin.getMessage(player, "gui-close", "<#ff5f6d><bold>Close menu</bold>"),
            Material.BARRIER
        ));

        // The count covers every available tag, pinned ones included, not just those on this page.
        gui.setItem(TAG_COUNT_SLOT, createInfoItem(plugin.getMessage(
            player,
            "gui-total-tags",
            "<#3cff89>Available tags:</#3cff89> <#ffffff>%amount%"
        ).replace("%amount%", String.valueOf(tags.size()))));

        gui.setItem(NEXT_PAGE_SLOT, page + 1 < totalPages
            ? CustomHeads.getArrowRightHead(plugin.getMessage(player, "gui-next-page", "<#38bdf8><bold>Next page</bold>"))
            : createDisabledItem(plugin.getMessage(player, "gui-next-page-disabled", "<#4b5563>Next page")));

        player.openInventory(gui);
        plugin.playSound(player, "ENTITY_CHICKEN_EGG");
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        // The holder is read from the top inventory, so while the menu is open clicks anywhere in
        // the view, including the player's own inventory, reach the cancel below.
        if (!(event.getView().getTopInventory().getHolder() instanceof TagInventoryHolder holder)) {
            return;
        }

        // Cancelling before any other check stops items being taken out of or moved into the menu,
        // whatever slot was clicked.
        event.setCancelled(true);

        // After cancelling, only clicks inside the menu itself go on to trigger actions.
        if (event.getClickedInventory() == null || !event.getClickedInventory().equals(event.getView().getTopInventory())) {
            return;
        }

        ItemStack clicked = event.getCurrentItem();

        // Empty slots and items without meta, such as empty pane positions, do nothing.
        if (clicked == null || !clicked.hasItemMeta()) {
            return;
        }

        int slot = event.getSlot();
        int totalPages = holder.totalPages();

        // The page bounds are checked again because the disabled panes sit in the same slots as
        // the arrows.
        if (slot == PREVIOUS_PAGE_SLOT && holder.page() > 0) {
            open(player, holder.page() - 1);
            return;
        }

        if (slot == NEXT_PAGE_SLOT && holder.page() + 1 < totalPages) {
            open(player, holder.page() + 1);
            return;
        }

        if (slot == CLOSE_SLOT) {
            player.closeInventory();
            return;
        }

        // Navigation-row slots not handled above, such as the info panes, end here.
        if (slot < 0 || slot >= TAGS_PER_PAGE) {
            return;
        }

        // The tag comes from the holder's slot map, not the item's display name, so the colored
        // name on the item never has to be parsed back.
        String tag = holder.displayedTags().get(slot);

        if (tag == null) {
            return;
        }

        selectTag(player, tag);
    }

    /**
     * Checks run in order: permission, world, tag validity, then cooldown; the first failure sends
     * one message and stops. The cooldown check also runs before the toggle-off branch, so an
     * active cooldown blocks removal too.
     */
    private void selectTag(Player player, String selectedTag) {
        // The raw menu text is normalized before its id is derived, so the id matches the one
        // computed when the menu was built.
        String tag = plugin.normalizeTag(selectedTag);
        String tagId = plugin.generateTagId(tag);

        if (!plugin.canUseTag(player, tagId)) {
            player.sendMessage(plugin.prefixed(
                player,
                plugin.getMessage(player, "no-permission-tag", "&cYou do not have permission to use this tag.")
            ));

            return;
        }

        if (!plugin.isTagEnabledInWorld(player, tagId)) {
            player.sendMessage(plugin.prefixed(
                player,
                plugin.getMessage(player, "tag-not-available-world", "&cThis tag is not available in this world.")
            ));

            return;
        }

        if (!plugin.isValidTag(tag) || !plugin.isValidLength(tag) || plugin.containsForbiddenWords(tag)) {
            player.sendMessage(plugin.prefixed(
                player,
                plugin.getMessage(player, "invalid-selected-tag", "&cThat tag is no longer available.")
            ));

            return;
        }

        boolean bypassCooldown = plugin.hasAnyPermission(
            player,
            "tagcustom.tag.bypass",
            "tagcustom.bypass",
            "tagcustom.bypass.cooldown"
        );
        // Cooldown applies only without any of the three bypass permissions and when the tag's
        // menu cooldown is more than zero days; the same flag is later passed to changePlayerTag.
        boolean updateCooldown = !bypassCooldown && plugin.getMenuTagCooldownDays(tagId) > 0;

        if (updateCooldown) {
            Duration remaining = plugin.getMenuTagCooldownRemaining(player, tagId);

            // A non-zero remaining duration means the player is still cooling down; zero lets the
            // selection go ahead.
            if (!remaining.isZero()) {
                player.sendMessage(plugin.prefixed(
                    player,
                    plugin.formatCooldownMessage(player, remaining)
                ));

                return;
            }
        }

        String currentTagId = plugin.generateTagId(plugin.getPlayerTag(player.getUniqueId()));

        // Clicking the tag that is already active removes it instead of reapplying it, matching
        // the "Click to remove" lore shown for selected tags.
        if (currentTagId.equalsIgnoreCase(tagId)) {
            plugin.clearPlayerTag(player);

            player.sendMessage(plugin.prefixed(
                player,
                plugin.getMessage(player, "tag-removed", "&aYour tag has been removed.")
            ));

            player.closeInventory();
            return;
        }

        plugin.changePlayerTag(player, tag, false, updateCooldown);

        player.sendMessage(plugin.prefixed(
            player,
            plugin.getMessage(player, "tag-changed", "&aYour tag has been changed to: &f%tag%").replace("%tag%", tag.trim())
        ));

        player.closeInventory();
    }

    /**
     * Uses the given material and sets only a colored display name; if the item has no meta it is
     * returned unnamed.
     */
    private ItemStack createNavItem(String name, Material material) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();

        if (meta != null) {
            meta.setDisplayName(plugin.color(name));
            item.setItemMeta(meta);
        }

        return item;
    }

    /**
     * Builds the gray placeholder shown in place of an arrow that cannot be used.
     */
    private ItemStack createDisabledItem(String name) {
        ItemStack item = createGrayPane();
        ItemMeta meta = item.getItemMeta();

        if (meta != null) {
            meta.setDisplayName(plugin.color(name));
            item.setItemMeta(meta);
        }

        return item;
    }

    /**
     * Same gray pane as the disabled items, carrying a text line such as page info or the tag
     * count.
     */
    private ItemStack createInfoItem(String name) {
        ItemStack item = createGrayPane();
        ItemMeta meta = item.getItemMeta();

        if (meta != null) {
            meta.setDisplayName(plugin.color(name));
            item.setItemMeta(meta);
        }

        return item;
    }

    /**
     * CompatibleItems.grayGlassPane can return null, in which case plain glass is used so the slot
     * still gets an item.
     */
    private ItemStack createGrayPane() {
        ItemStack pane = CompatibleItems.grayGlassPane();
        return pane == null ? new ItemStack(Material.GLASS) : pane;
    }

    /**
     * Puts the item in the inventory and records the raw tag text for that slot, keeping the slot
     * map in step with what is shown.
     */
    private void setTagItem(
        Player player,
        Inventory gui,
        Map<Integer, String> displayedTags,
        int slot,
        TagView tag
    ) {
        gui.setItem(slot, createTagItem(
            player,
            tag.tag(),
            tag.tagId(),
            tag.hasPermission(),
            tag.selected()
        ));

        displayedTags.put(slot, tag.tag());
    }

    /**
     * TreeMap keeps pinned tags ordered by slot. The first tag to claim a slot wins, a tag id is
     * pinned at most once, and slots outside 0–44 count as not pinned.
     */
    private Map<Integer, TagView> getPinnedTags(List<TagView> tags) {
        Map<Integer, TagView> pinnedTags = new TreeMap<>();
        Set<String> usedTagIds = new HashSet<>();

        for (TagView tag : tags) {
            int slot = tag.slot();

            if (slot < 0 || slot >= TAGS_PER_PAGE) {
                continue;
            }

            if (pinnedTags.containsKey(slot) || usedTagIds.contains(tag.tagId())) {
                continue;
            }

            pinnedTags.put(slot, tag);
            usedTagIds.add(tag.tagId());
        }

        return pinnedTags;
    }

    private List<TagView> getTagViews(Player player) {
        // The selected id and world name are part of the cache key, so a change of tag or world
        // rebuilds the list even when the tag data version is unchanged.
        String selectedTagId = plugin.generateTagId(plugin.getPlayerTag(player.getUniqueId()));
        // A null world is treated as an empty name so the comparison below never hits null.
        String worldName = player.getWorld() == null ? "" : player.getWorld().getName();
        long version = plugin.getTagCacheVersion();

        // Reuse the last built list while player, tag data, selection and world are unchanged.
        if (cachedPlayerId != null
            && cachedPlayerId.equals(player.getUniqueId())
            && cachedTagVersion == version
            && cachedSelectedTagId.equals(selectedTagId)
            && cachedWorldName.equalsIgnoreCase(worldName)) {
            return cachedTags;
        }

        List<TagView> views = new ArrayList<>();

        for (String tag : plugin.getAvailableTags(player)) {
            String tagId = plugin.generateTagId(tag);
            views.add(new TagView(
                tag,
                tagId,
                plugin.canUseTag(player, tagId),
                selectedTagId.equalsIgnoreCase(tagId),
                plugin.getTagSlot(tagId)
            ));
        }

        cachedPlayerId = player.getUniqueId();
        cachedTagVersion = version;
        cachedSelectedTagId = selectedTagId;
        cachedWorldName = worldName;
        // The cache stores a copy and returns that copy; callers only read the list.
        cachedTags = new ArrayList<>(views);

        return cachedTags;
    }

    private ItemStack createTagItem(
        Player player,
        String tag,
        String tagId,
        boolean hasPermission,
        boolean selected
    ) {
        // displayForAccess picks between the locked and normal skull for the tag based on
        // permission.
        TagSkull skull = TagSkull.displayForAccess(
            hasPermission,
            plugin.getLockedTagSkull(tagId),
            plugin.getTagSkull(tagId)
        );
        // Used when the configured skull cannot be built: a check head for usable tags and a
        // question head for locked ones.
        ItemStack fallback = hasPermission ? CustomHeads.getCheckHead(tag) : CustomHeads.getQuestionHead(tag);
        ItemStack head = CustomHeads.getSkull(skull, tag, fallback);
        ItemMeta itemMeta = head.getItemMeta();

        // Without skull meta the head is returned as built, with no name or lore added.
        if (!(itemMeta instanceof SkullMeta meta)) {
            return head;
        }

        meta.setDisplayName(plugin.color(tag));

        List<String> lore = new ArrayList<>();

        // Only one status line is added, and being selected takes precedence over permission.
        if (selected) {
            lore.add(plugin.color(plugin.getMessage(player, "gui-lore-selected", "<#ffb86c>Click to remove this tag")));
        } else if (hasPermission) {
            lore.add(plugin.color(plugin.getMessage(player, "gui-lore-available", "<#9ca3af>Click to use this tag")));
        } else {
            lore.add(plugin.color(plugin.getMessage(player, "gui-lore-locked", "<#ff5f6d>This tag is locked")));
        }

        // For usable tags shown with a player skull whose skin is not ready yet, the lore asks the
        // player to reopen the menu.
        if (hasPermission && skull.isPlayer() && !CustomHeads.isPlayerSkinReady(skull.value())) {
            lore.add(plugin.color(plugin.getMessage(
                player,
                "gui-lore-skin-loading",
                "<#ffb86c>Skin loading, reopen /tags"
            )));
        }

        lore.add(plugin.color(plugin.getMessage(player, "gui-lore-id", "<#4b5563>ID: %id%").replace("%id%", tagId)));

        meta.setLore(lore);
        head.setItemMeta(meta);

        return head;
    }

    /**
     * Attached to each menu so click handling can tell this menu apart and recover its page and
     * slot map.
     */
    private static final class TagInventoryHolder implements InventoryHolder {

        private final Map<Integer, String> displayedTags;
        private final int page;
        /**
         * Defaults to one page until open sets the real count.
         */
        private int totalPages = 1;
        private Inventory inventory;

        private TagInventoryHolder(Map<Integer, String> displayedTags, int page) {
            this.displayedTags = displayedTags;
            this.page = page;
        }

        private Map<Integer, String> displayedTags() {
            return displayedTags;
        }

        private int page() {
            return page;
        }

        private int totalPages() {
            return totalPages;
        }

        private void setTotalPages(int totalPages) {
            this.totalPages = totalPages;
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }

        private void setInventory(Inventory inventory) {
            this.inventory = inventory;
        }
    }

    /**
     * Immutable per-open snapshot of one tag: its text, id, access, selection state and configured
     * pin slot.
     */
    private static final class TagView {

        private final String tag;
        private final String tagId;
        private final boolean hasPermission;
        private final boolean selected;
        private final int slot;

        private TagView(String tag, String tagId, boolean hasPermission, boolean selected, int slot) {
            this.tag = tag;
            this.tagId = tagId;
            this.hasPermission = hasPermission;
            this.selected = selected;
            this.slot = slot;
        }

        private String tag() {
            return tag;
        }

        private String tagId() {
            return tagId;
        }

        private boolean hasPermission() {
            return hasPermission;
        }

        private boolean selected() {
            return selected;
        }

        private int slot() {
            return slot;
        }
    }
}
