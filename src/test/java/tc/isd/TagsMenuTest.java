/*
 * Starts a fresh stub server with the TagCustom plugin for each test and drives it with text lines
 * such as "join", "perm", "click", "tab" and "/tags" commands, sent as a player or as the console.
 * Each test then reads back what the plugin produced: the items, names and lore in the player's
 * open top inventory, the player list name, the messages each player received, the printed output
 * and the tag files in the data folder. Steve is an operator and Alex holds only
 * tagcustom.tags.gui, so most tests compare what an admin and a plain player may do.
 */
package tc.isd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TagsMenuTest {
    /**
     * JUnit gives each test its own empty folder, so tag files written by one test never reach the
     * next one's server.
     */
    @TempDir
    Path folder;
    TestServer test;

    @BeforeEach
    void start() throws Exception {
        test = TestServer.start(folder);
        // Steve runs the admin commands; Alex needs an extra tagcustom.tags.use node before a tag
        // counts as unlocked for him.
        test.run("join Steve", "op Steve", "join Alex", "perm Alex tagcustom.tags.gui");
    }

    private Inventory menu(String name) {
        // A null open inventory means no menu, and this fails with a clear message rather than a
        // NullPointerException on the next line.
        assertNotNull(test.server.player(name).getOpenInventory(), "no menu open");
        return test.server.player(name).getOpenInventory().getTopInventory();
    }

    private String nameAt(String player, int slot) {
        ItemStack item = menu(player).getItem(slot);
        // An empty slot gives null instead of throwing; colour codes are stripped so expectations
        // are plain text such as "[VIP] ".
        return item == null ? null : TagCustom.stripColor(item.getItemMeta().getDisplayName());
    }

    private String loreAt(String player, int slot) {
        // Lore lines are joined with "|", so a two-line lore compares as one string such as "This
        // tag is locked|ID: vip"; an empty slot throws here.
        return TagCustom.stripColor(String.join("|", menu(player).getItem(slot).getItemMeta().getLore()));
    }

    @Test
    void menuShowsTheTagsLockedOrUnlockedWithLoreAndNavigation() {
        // The personal tag follows the three predefined tags in slots 0 to 2, so it lands in slot
        // 3, and the count in slot 51 is 3 + 1 = 4.
        test.plugin.addCustomTag(test.server.player("Alex").getUniqueId(), "&eOwn");
        test.run("perm Alex tagcustom.tags.use.mvp", "Alex /tags");
        Inventory menu = menu("Alex");
        assertEquals(54, menu.getSize());
        assertEquals("[VIP] ", nameAt("Alex", 0));
        assertEquals("This tag is locked|ID: vip", loreAt("Alex", 0));
        assertEquals("Click to use this tag|ID: mvp", loreAt("Alex", 1));
        assertEquals("[Legend] ", nameAt("Alex", 2));
        assertEquals("Own ", nameAt("Alex", 3));
        assertEquals(Material.PLAYER_HEAD, menu.getItem(3).getType());
        assertEquals("Page 1/1", nameAt("Alex", 47));
        assertEquals("Close menu", nameAt("Alex", 49));
        assertEquals("Available tags: 4", nameAt("Alex", 51));
        // With a single page, slot 53 holds a filler pane rather than a next-page button.
        assertEquals(Material.GRAY_STAINED_GLASS_PANE, menu.getItem(53).getType());
    }

    @Test
    void clicksChooseRemoveAndNeverTakeItems() {
        // Alex may use only vip, so the click on the locked mvp in slot 1 is refused.
        test.run("perm Alex tagcustom.tags.use.vip", "Alex /tags", "click Alex 1");
        assertTrue(test.last("Alex").endsWith("You do not have permission to use this tag."));
        // No printed line may contain "took", which is how this test checks that a click never
        // takes an item out of the menu.
        assertFalse(test.output().contains("took"));
        // Choosing a tag prefixes the list name and closes the menu.
        test.run("click Alex 0");
        assertEquals("[VIP] Alex", test.listName("Alex"));
        assertNull(test.server.player("Alex").getOpenInventory());
        // A click on the tag already worn removes it again.
        test.run("Alex /tags", "click Alex 0");
        assertEquals("Alex", test.listName("Alex"));
        test.run("Alex /tags", "click Alex 49");
        assertNull(test.server.player("Alex").getOpenInventory());
    }

    @Test
    void pagesHoldFortyFiveTagsAfterThePinnedOnes() {
        for (int i = 0; i < 50; i++) {
            // Fifty global tags plus the three predefined ones make 53 tags in all.
            test.plugin.addGlobalCustomTag("t" + i, "T" + i);
        }
        // Pinned t49 holds slot 4, and the unpinned tags flow around it, which moves T1 from slot
        // 4 to slot 5.
        test.plugin.setTagSlot("t49", 4);
        test.run("Steve /tags");
        assertEquals("T49 ", nameAt("Steve", 4));
        assertEquals("[VIP] ", nameAt("Steve", 0));
        assertEquals("T0 ", nameAt("Steve", 3));
        assertEquals("T1 ", nameAt("Steve", 5));
        assertEquals("Page 1/2", nameAt("Steve", 47));
        // Slot 53 turns the page forward and slot 45, below, turns it back.
        test.run("click Steve 53");
        assertEquals("Page 2/2", nameAt("Steve", 47));
        // 53 tags, 45 on the first page: the second holds T41 to T48.
        assertEquals("T41 ", nameAt("Steve", 0));
        assertEquals("T48 ", nameAt("Steve", 7));
        assertNull(menu("Steve").getItem(8));
        test.run("click Steve 45");
        assertEquals("Page 1/2", nameAt("Steve", 47));
    }

    @Test
    void menuCooldownOfADefinitionRefusesTheNextChange() throws Exception {
        // Written before the reload so the new definition is read; the key stays "dias" as the
        // plugin expects it.
        TestServer.write(folder, "tags/star.yml", "tag: '&eStar'\ncooldown:\n  dias: 2\n");
        test.run("Steve /tags reload", "perm Alex tagcustom.tags.use.star", "Alex /tags", "click Alex 3");
        assertEquals("Star Alex", test.listName("Alex"));
        // The cooldown is checked before a click on the worn tag removes it.
        test.run("Alex /tags", "click Alex 3");
        // The two-day cooldown has just begun, so a little under 48 hours remain, shown as 1d 23h.
        assertTrue(test.last("Alex").endsWith("You must wait 1d 23h before changing your tag again."), test.last("Alex"));
    }

    @Test
    void menuOfAnotherPlayerOpensForTheNodeOrTheConsole() {
        test.run("Alex /tags open Steve");
        assertTrue(test.last("Alex").endsWith("You do not have permission to use this command."));
        test.run("Steve /tags open Alex");
        assertTrue(test.last("Steve").endsWith("Opened the tag menu for Alex."));
        assertNotNull(test.server.player("Alex").getOpenInventory());
        // The console can name the player without "open"; an offline name answers only on the
        // console output.
        test.run("console /tags Steve", "console /tags Nobody");
        assertNotNull(test.server.player("Steve").getOpenInventory());
        assertTrue(test.output().endsWith("[console] TAGCUSTOM That player is not online."));
    }

    @Test
    void createMakesAGlobalTagWithItsFilesAndRefusesTakenOrInvalidIds() {
        test.run("Steve /tags create gold &6Gold");
        // Tag names end with a space, as "Gold " here and "[VIP] " elsewhere.
        assertTrue(test.last("Steve").endsWith("Tag gold created: Gold "));
        assertTrue(new File(test.dataFolder, "tags/gold.yml").isFile());
        assertTrue(new File(test.dataFolder, "messagetags/gold.yml").isFile());
        // GOLD clashes with gold regardless of case, vip clashes with a predefined tag, and "!!"
        // is no valid ID; indexes 1 and 2 pick the replies to the second and third commands.
        test.run("Steve /tags create GOLD &eOther", "Steve /tags create vip x", "Steve /tags create !! x");
        assertTrue(test.received("Steve").get(1).endsWith("A tag with that ID already exists."));
        assertTrue(test.received("Steve").get(2).endsWith("A tag with that ID already exists."));
        assertTrue(test.last("Steve").endsWith("The tag ID is invalid. Example: vip"));
        test.run("Alex /tags");
        assertEquals("Gold ", nameAt("Alex", 3));
    }

    @Test
    void deleteRemovesAGlobalTagHidesAPredefinedOneAndClearsWearers() {
        // The slot edit and the wearer make sure that deleting gold also clears its pin and Alex's
        // list name.
        test.run("Steve /tags create gold &6Gold", "Steve /tags edit gold slot 5", "Steve /tag Alex &6Gold");
        assertEquals("Gold Alex", test.listName("Alex"));
        test.run("Steve /tags delete gold");
        assertTrue(test.last("Steve").endsWith("Tag deleted: gold"));
        assertEquals("Alex", test.listName("Alex"));
        assertFalse(new File(test.dataFolder, "tags/gold.yml").exists());
        assertFalse(test.plugin.tagExists("gold"));
        assertEquals(-1, test.plugin.getTagSlot("gold"));

        // Display text is not an ID; after these commands vip no longer shows, so MVP moves up to
        // slot 0.
        test.run("Steve /tags delete &6[VIP]", "Steve /tags delete vip", "Alex /tags");
        assertTrue(test.last("Steve").endsWith("No tag was found with that ID."));
        assertEquals("[MVP] ", nameAt("Alex", 0));
        assertTrue(test.plugin.restorePredefinedTag("vip"));
    }

    @Test
    void skullEditsChangeTheUnlockedHead() {
        // A player skull shows in the item's text as owner=<name>.
        test.run("Steve /tags edit mvp skull player Notch", "Steve /tags");
        assertTrue(menu("Steve").getItem(1).toString().endsWith("owner=Notch"));
        // The texture- prefix expands to a full textures.minecraft.net URL.
        test.run("Steve /tags edit mvp skull texture-4a8f0c2d9e1b3a5c7d9e0f1a2b3c4d5e", "Steve /tags");
        assertTrue(menu("Steve").getItem(1).toString()
                .endsWith("texture=http://textures.minecraft.net/texture/4a8f0c2d9e1b3a5c7d9e0f1a2b3c4d5e"));
        // "skull player" without a name is refused with the usage line; "clear" goes back to the
        // default head texture.
        test.run("Steve /tags edit mvp skull player", "Steve /tags edit mvp skull clear", "Steve /tags");
        assertTrue(test.received("Steve").get(2).contains("Usage: /tags edit <id> skull"));
        assertTrue(menu("Steve").getItem(1).toString().endsWith("a79a5c95ee17abfef45c8dc224189964944d560f19a44f19f8a46aef3fee4756"));
    }

    @Test
    void typedTextureSkullsKeepTheirTypeAfterReload() {
        // One head is set by URL and one by base64; the reload checks that each keeps its own
        // form.
        test.run("Steve /tags create gold &6Gold", "Steve /tags create silver &7Silver",
                "Steve /tags edit gold skull texture-url 4a8f0c2d9e1b3a5c7d9e0f1a2b3c4d5e",
                "Steve /tags edit silver skull texture-base64 eyJ0ZXh0dXJlcyI6e319", "Steve /tags reload", "Steve /tags");
        assertTrue(menu("Steve").getItem(3).toString()
                .endsWith(" texture=http://textures.minecraft.net/texture/4a8f0c2d9e1b3a5c7d9e0f1a2b3c4d5e"));
        assertTrue(menu("Steve").getItem(4).toString().endsWith(" texture-base64=eyJ0ZXh0dXJlcyI6e319"));
    }

    @Test
    void slotEditPinsTheTagOnTheFirstPage() {
        // 45 fails because the first page has only slots 0 to 44, and "nothing" is an unknown ID.
        test.run("Steve /tags edit legend slot 20", "Steve /tags edit legend slot 45", "Steve /tags edit nothing slot 1");
        assertTrue(test.received("Steve").get(1).endsWith("The slot must be between 0 and 44."));
        assertTrue(test.last("Steve").endsWith("No tag was found with that ID."));
        test.run("Steve /tags");
        assertEquals("[Legend] ", nameAt("Steve", 20));
        // Legend left slot 2 for its pinned slot 20, and no unpinned tag is left to fill slot 2.
        assertNull(menu("Steve").getItem(2));
    }

    @Test
    void helpAndReloadAnswer() {
        test.run("Steve /tags help");
        // The help answer to an operator is ten messages.
        assertEquals(10, test.received("Steve").size());
        test.run("Steve /tags reload", "Alex /tags reload");
        assertTrue(test.last("Steve").endsWith("Configuration reloaded successfully."));
        assertTrue(test.last("Alex").endsWith("You do not have permission to use this command."));
    }

    @Test
    void tabCompletesByPermission() {
        test.run("tab Steve /tags ", "tab Alex /tags ", "tab Steve /tags edit l", "tab Steve /tags grant A",
                "tab Steve /tags edit vip perm");
        // Each tab line prints as "[name] tab: " followed by the completions; Alex gets an empty
        // list, and player names complete after grant.
        assertTrue(test.output().endsWith("[Steve] tab: open, grant, revoke, help, reload, create, delete, edit\n"
                + "[Alex] tab: \n[Steve] tab: legend\n[Steve] tab: Alex\n[Steve] tab: permission"));
    }
}
