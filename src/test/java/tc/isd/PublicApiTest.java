/*
 * Calls the plugin's public methods directly, with Steve joined as operator on a stub server. The
 * tests cover custom, global and predefined tags, message-tag files, cooldowns, the action bar,
 * tag options and the coloured visible tag.
 */
package tc.isd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.List;
import java.util.UUID;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PublicApiTest {
    @TempDir
    Path folder;
    TestServer test;
    TagCustom plugin;
    Player steve;

    @BeforeEach
    void start() throws Exception {
        test = TestServer.start(folder).run("join Steve", "op Steve");
        plugin = test.plugin;
        steve = test.server.player("Steve");
    }

    @Test
    void customTagsBelongToOnePlayer() {
        UUID id = steve.getUniqueId();
        assertTrue(plugin.addCustomTag(id, "&eMine"));
        // A second tag whose id matches ignoring colour and case is refused.
        assertFalse(plugin.addCustomTag(id, "&cMINE"));
        // Adding a custom tag also creates a message-tag file named by its id.
        assertTrue(new File(test.dataFolder, "messagetags/mine.yml").isFile());
        // The tag is stored normalized, with one trailing space.
        assertEquals(List.of("&eMine "), plugin.getCustomTags(id));
        test.run("join Alex", "perm Alex tagcustom.tags.gui", "Alex /tags");
        // Alex's menu counts only the three predefined tags, so Steve's custom tag is not listed
        // for another player.
        assertEquals("Available tags: 3", TagCustom.stripColor(
                test.server.player("Alex").getOpenInventory().getTopInventory().getItem(51).getItemMeta().getDisplayName()));
        // Removing by the plain id matches the coloured tag.
        assertTrue(plugin.removeCustomTag(id, "mine"));
        assertTrue(plugin.addCustomTag(id, "&eMine"));
        // Removal by id matches ignoring case and finds the owner without being told who it is.
        assertTrue(plugin.removeCustomTagById("MINE"));
        assertTrue(plugin.getCustomTags(id).isEmpty());
    }

    @Test
    void predefinedAndGlobalTagsAreLookedUp() {
        assertTrue(plugin.addGlobalCustomTag("gold", "&6Gold"));
        assertEquals("&6Gold ", plugin.getCustomTagMap().get("gold"));
        // Predefined ids come first, then global ones in the order they were added.
        assertEquals(List.of("vip", "mvp", "legend", "gold"), plugin.getKnownTagIds());
        // Resolving "V.I.P" gives "vip", because the dots drop out of the id.
        assertEquals("vip", plugin.resolveTagId("V.I.P"));
        // Removing a predefined id hides it, and restorePredefinedTag below brings it back.
        assertTrue(plugin.removeGlobalCustomTag("vip"));
        assertFalse(plugin.tagExists("vip"));
        assertTrue(plugin.removeGlobalCustomTag("gold"));
        assertFalse(plugin.getCustomTagMap().containsKey("gold"));
        assertFalse(plugin.tagExists("gold"));
        assertTrue(plugin.restorePredefinedTag("vip"));
        assertTrue(plugin.tagExists("vip"));
    }

    @Test
    void applyTagRunsTheMessageTagActions() throws Exception {
        FileConfiguration config = plugin.getMessageTagConfig("star");
        // With the message-tag file for "star" enabled, applyTag broadcasts the change, messages
        // the player and plays a sound. The saved file keeps enabled: true.
        config.set("enabled", true);
        plugin.saveMessageTagConfig("star", config);
        plugin.applyTag(steve, "&eStar");
        assertEquals("Star Steve", test.listName("Steve"));
        assertTrue(test.output().contains("[Broadcast] Steve now uses Star"), test.output());
        assertEquals("Tag applied: Star ", test.last("Steve"));
        assertTrue(test.output().contains("[Steve] sound ENTITY_PLAYER_LEVELUP"));
        assertTrue(test.file("messagetags/star.yml").contains("enabled: true"));
    }

    @Test
    void cooldownsAreStoredAndFormatted() {
        // The wait is 14 days, as TagCommandTest shows. A change 10 days and 3 hours ago leaves
        // just under 3d 21h, which is truncated to the 3d 20h in the message.
        plugin.setCooldown(steve.getUniqueId(), LocalDateTime.now().minusDays(10).minusHours(3));
        Duration left = plugin.getCooldownRemaining(steve.getUniqueId());
        assertEquals(3, left.toDays());
        assertEquals("You must wait 3d 20h before changing your tag again.",
                TagCustom.stripColor(plugin.formatCooldownMessage(left)));
        // Ops hold the bypass nodes.
        assertEquals(Duration.ZERO, plugin.getCooldownRemaining(steve));
    }

    @Test
    void actionBarFallsBackToAChatMessage() {
        // The stub has no action bar, so the coloured text arrives as the first chat message.
        plugin.sendActionBar(steve, "&aHello");
        assertEquals("\u00a7aHello", test.server.player("Steve").received().get(0));
    }

    @Test
    void tagOptionsAndLookups() {
        plugin.setTagSkullPlayer("mvp", "Notch");
        assertEquals("Notch", plugin.getTagSkullPlayer("mvp"));
        // With no rule set, mvp uses its own use-permission node.
        assertEquals("permission:tagcustom.tags.use.mvp", plugin.getTagPermissionRule("mvp"));
        plugin.setTagPermissionRule("mvp", "perm:my.node");
        test.run("join Alex", "perm Alex my.node");
        assertTrue(plugin.canUseTag(test.server.player("Alex"), "mvp"));
        assertFalse(plugin.canUseTag(test.server.player("Alex"), "vip"));
        plugin.removeTagOptions("mvp");
        // removeTagOptions clears the skull setting as well.
        assertEquals("", plugin.getTagSkullPlayer("mvp"));
        plugin.changePlayerTag(steve, "<gradient:#ff0000:#0000ff>Ab</gradient>", false, false);
        assertEquals("<gradient:#ff0000:#0000ff>Ab</gradient> ", plugin.getVisiblePlayerTag(steve));
        // The gradient colours A with the red start and b with the blue end. The trailing space
        // lies outside the gradient and stays uncoloured.
        assertEquals("\u00a7x\u00a7f\u00a7f\u00a70\u00a70\u00a70\u00a70A\u00a7x\u00a70\u00a70\u00a70\u00a70\u00a7f\u00a7fb ",
                plugin.getColoredVisiblePlayerTag(steve));
        assertEquals("Ab ", TagCustom.stripColor(plugin.getColoredVisiblePlayerTag(steve)));
    }
}
