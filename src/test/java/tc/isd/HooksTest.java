/*
 * Checks the plugin's hooks into permission groups, placeholders and skull heads through the stub
 * server, which prints their state as console lines. Each test starts with a definition file
 * tags/staff.yml limited to the staff group, Steve as operator, and Alex holding only the menu and
 * tag-use permissions.
 */
package tc.isd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HooksTest {
    @TempDir
    Path folder;
    TestServer test;

    @BeforeEach
    void start() throws Exception {
        // The groups list limits this tag to members of staff. It shows up in slot 3 of the menu.
        TestServer.write(folder, "tags/staff.yml", "tag: '&5Staff'\ngroups: [staff]\n");
        test = TestServer.start(folder).run("join Steve", "op Steve", "join Alex", "perm Alex tagcustom.tags.gui",
                "perm Alex tagcustom.tag.use");
    }

    /**
     * Opens Alex's menu again and joins the lore lines with "|" after stripping colour. The state
     * line and the id line then compare as one string.
     */
    private String loreAt(int slot) {
        test.run("Alex /tags");
        return TagCustom.stripColor(String.join("|",
                test.server.player("Alex").getOpenInventory().getTopInventory().getItem(slot).getItemMeta().getLore()));
    }

    @Test
    void groupTagShowsForMembersWithoutAPersonalTag() {
        test.run("Steve /tag group vip &6VIP", "lp parent Alex vip");
        // The group tag shows without the trailing space that personal tags get, hence "VIPAlex".
        assertEquals("VIPAlex", test.listName("Alex"));
        // Once the personal tag is removed with none, the group tag is shown again.
        test.run("Alex /tag &aHero", "Alex /tag none");
        assertEquals("VIPAlex", test.listName("Alex"));
        // Steve is outside the group and so has no tag.
        assertEquals("Steve", test.listName("Steve"));
    }

    @Test
    void grantAndRevokeSetTheUserNodeAndLockTheMenu() {
        test.run("Steve /tags grant Alex mvp");
        assertTrue(test.last("Steve").endsWith("Granted tagcustom.tags.use.mvp to Alex."));
        // Slot 1 is mvp, and it unlocks once the node is granted.
        assertEquals("Click to use this tag|ID: mvp", loreAt(1));
        test.run("Steve /tags revoke Alex mvp", "lp info Alex");
        assertEquals("This tag is locked|ID: mvp", loreAt(1));
        // Revoking sets the node to false instead of unsetting it, as lp info shows.
        assertTrue(test.output().contains("[LuckPerms]   permission tagcustom.tags.use.mvp = false"));
        test.run("Steve /tags grant Alex nothing");
        assertTrue(test.last("Steve").endsWith("No tag was found with that ID."));
    }

    @Test
    void permissionEditGivesTheTagsGroupItsNode() {
        // Setting permission to true creates a group named after the tag that holds its node. Alex
        // sees the tag unlocked only after joining that group.
        test.run("Steve /tags edit legend permission true");
        assertTrue(test.last("Steve").endsWith("LuckPerms group legend now has tagcustom.tags.use.legend = true. The group was created."));
        assertEquals("This tag is locked|ID: legend", loreAt(2));
        test.run("lp parent Alex legend");
        assertEquals("Click to use this tag|ID: legend", loreAt(2));
        test.run("Steve /tags edit legend permission yes");
        // Only true or false are accepted.
        assertTrue(test.last("Steve").endsWith("Usage: /tags edit legend permission <true|false>"));
    }

    @Test
    void definitionGroupsUnlockTheTag() {
        assertEquals("This tag is locked|ID: staff", loreAt(3));
        test.run("lp parent Alex staff");
        assertEquals("Click to use this tag|ID: staff", loreAt(3));
    }

    @Test
    void shownTagBecomesThePrefixNodeWhenSynced() throws Exception {
        TestServer.write(folder, "config.yml", "luckperms:\n  sync-player-prefix: true\n");
        // sync-player-prefix takes effect after reload. The expected prefix text, spacing
        // included, and priority 100 are matched exactly.
        test.run("Steve /tag reload", "Alex /tag &aHero", "lp info Alex");
        assertTrue(test.server.output().contains("[LuckPerms]   prefix \"&aHero  \" priority 100"));
        test.run("Alex /tag none", "lp info Alex");
        // After none the prefix node is gone, and only the default group is left.
        assertTrue(test.output().endsWith("[LuckPerms] Alex: groups [default]"));
    }

    @Test
    void placeholdersAnswerEveryParameter() {
        test.run("Steve /tag &6Sun", "papi Steve %tagcustom_prefix%|%tagcustom_raw_tag%|%tagcustom_stripped_prefix%|"
                + "%tagcustom_id%|%tagcustom_has_tag%|%tagcustomprefix%|%tagcustom_other%", "papi Alex %tagcustom_has_tag%");
        // In order: the coloured prefix, the raw stored text, the stripped text, the id and
        // has_tag. The form without an underscore also gives the prefix, and an unknown parameter
        // is left as typed. Alex has no tag, so has_tag is false.
        assertTrue(test.server.output().contains("[papi] \u00a76Sun |&6Sun |Sun |sun|true|\u00a76Sun |%tagcustom_other%"));
        assertTrue(test.server.output().contains("[papi] false"));
    }

    @Test
    void headDatabaseHeadsShowWithAFallbackForUnknownIds() {
        // Both "headdatabase" and "hdb" name the skull source. A numeric id becomes a profile
        // named after it, and the non-numeric id falls back to the fixed texture that the second
        // assertion matches.
        test.run("Steve /tags edit mvp skull headdatabase 1234", "Steve /tags edit legend skull hdb abc", "Steve /tags");
        var menu = test.server.player("Steve").getOpenInventory().getTopInventory();
        assertTrue(menu.getItem(1).toString().endsWith("profile=hdb-1234"));
        assertTrue(menu.getItem(2).toString().endsWith("a79a5c95ee17abfef45c8dc224189964944d560f19a44f19f8a46aef3fee4756"));
    }
}
