/*
 * Drives the /tag command through a stub server as Alex, who starts with the use, help and
 * language permissions. The tests cover setting, refusing and removing tags, world rules,
 * cooldowns, tags for other players, languages, reload and tab completion.
 */
package tc.isd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.LocalDateTime;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TagCommandTest {
    @TempDir
    Path folder;
    TestServer test;

    @BeforeEach
    void start() throws Exception {
        test = TestServer.start(folder);
        test.run("join Alex", "perm Alex tagcustom.tag.use", "perm Alex tagcustom.tag.help",
                "perm Alex tagcustom.language");
    }

    @Test
    void helpListsTheCommandsInThePlayersLanguage() {
        test.run("Alex /tag help");
        assertTrue(test.last("Alex").contains("/tags - open the tag menu"), test.last("Alex"));
        // Help sends seven lines.
        assertEquals(7, test.received("Alex").size());
    }

    @Test
    void ownTagIsSetAndShownInThePlayerList() {
        test.run("Alex /tag &aHero");
        // The reply shows the stripped tag with its trailing space.
        assertEquals("TAGCUSTOM | Tag changed to: Hero ", test.last("Alex"));
        assertEquals("Hero Alex", test.listName("Alex"));
    }

    @Test
    void invalidTagsAreRefused() {
        // The refusals come in order: colour-only text, eleven visible characters, and a forbidden
        // word inside the text.
        test.run("Alex /tag &c&l", "Alex /tag abcdefghijk", "Alex /tag theadmin");
        assertTrue(test.received("Alex").get(0).endsWith("cannot be empty or color-only."));
        assertTrue(test.received("Alex").get(1).endsWith("too long."));
        assertTrue(test.received("Alex").get(2).endsWith("cannot be used."));
        // Colour codes do not count toward the length.
        test.run("Alex /tag &a&l&oabcdefghij");
        // Ten visible characters pass even with three colour codes before them, so the limit is
        // ten.
        assertEquals("abcdefghij Alex", test.listName("Alex"));
    }

    @Test
    void personalTagsFollowTheWorldListOfTagConfig() throws Exception {
        // tag/config.yml allows personal tags only in world. In the nether the tag is hidden and
        // new ones are refused, and the tag returns on coming back.
        TestServer.write(folder, "tag/config.yml", "mundos-permitidos: [world]\n");
        test.run("op Alex", "Alex /tag reload", "Alex /tag &aHero", "world Alex world_nether");
        assertEquals("Alex", test.listName("Alex"));
        test.run("Alex /tag &bOther");
        assertTrue(test.last("Alex").endsWith("not available in this world."));
        test.run("world Alex world");
        assertEquals("Hero Alex", test.listName("Alex"));
    }

    @Test
    void cooldownReportsDaysAndHoursLeft() {
        test.run("Alex /tag One", "Alex /tag Two");
        // The default wait is 14 days. Straight after a change, 13d 23h remain, because the hours
        // are truncated.
        assertTrue(test.last("Alex").endsWith("You must wait 13d 23h before changing your tag again."), test.last("Alex"));
        assertEquals("One Alex", test.listName("Alex"));
    }

    @Test
    void cooldownDaysComeFromTheSmallestNodeAndBypassSkipsIt() {
        var alex = Bukkit.getPlayerExact("Alex");
        // The last change was 4 days ago. With nodes 7 and 3, the smaller one applies, so "Free"
        // goes through.
        test.plugin.setCooldown(alex.getUniqueId(), LocalDateTime.now().minusDays(4));
        test.run("perm Alex tagcustom.tag.cooldown.7", "perm Alex tagcustom.tag.cooldown.3", "Alex /tag Free");
        assertEquals("Free Alex", test.listName("Alex"));
        test.run("perm Alex tagcustom.tag.cooldown.3 false", "Alex /tag Blocked");
        // With node 3 denied, only 7 applies. "Free" just reset the clock, so 6d and some hours
        // remain.
        assertTrue(test.last("Alex").contains("You must wait 6d"), test.last("Alex"));
        test.run("perm Alex tagcustom.bypass", "Alex /tag Bypass");
        // The bypass node skips the wait.
        assertEquals("Bypass Alex", test.listName("Alex"));
    }

    @Test
    void anotherPlayersTagNeedsTheOthersNode() {
        test.run("join Steve", "Alex /tag Steve &dFriend");
        // Setting another player's tag needs the others node.
        assertTrue(test.last("Alex").endsWith("You do not have permission to use this command."));
        test.run("perm Alex tagcustom.tag.others", "Alex /tag Steve &dFriend");
        assertEquals("TAGCUSTOM | Changed Steve's tag to: Friend ", test.last("Alex"));
        // Both the sender and the target get a message.
        assertEquals("TAGCUSTOM | Tag changed to: Friend ", test.last("Steve"));
        assertEquals("Friend Steve", test.listName("Steve"));
    }

    @Test
    void noneRemovesTheTag() {
        test.run("Alex /tag &aHero", "Alex /tag none");
        assertEquals("Alex", test.listName("Alex"));
        // The second message is the one confirming removal.
        assertTrue(test.received("Alex").get(1).endsWith("Your tag has been removed."));
    }

    @Test
    void languageIsStoredAndUnknownOnesAreRefused() {
        test.run("Alex /tag lang klingon");
        // An unknown language is refused with the list of the four supported ones.
        assertTrue(test.last("Alex").endsWith("Unknown language. Use english, spanish, portuguese or french."));
        test.run("Alex /tag lang french");
        assertEquals("french", test.plugin.getPlayerLanguage(Bukkit.getPlayerExact("Alex")));
    }

    @Test
    void eachLanguageGivesItsHelpRefusalsAndMenu() {
        // For each language: the last line of help, the refusal for colour-only "&a", the menu
        // title, and the lore of the first item.
        String[][] expected = {
            {"spanish", "/tags - abre el menú de tags", "Tu tag no puede estar vacío ni ser solo colores.", "Elige tu tag",
                "Haz clic para usar este tag"},
            {"portuguese", "/tags - abre o menu de tags", "Sua tag não pode estar vazia nem ter só cores.", "Escolha sua tag",
                "Clique para usar esta tag"},
            {"french", "/tags - ouvre le menu des tags", "Votre tag ne peut pas être vide ni fait seulement de couleurs.",
                "Choisissez votre tag", "Cliquez pour utiliser ce tag"}};
        test.run("op Alex");
        for (String[] language : expected) {
            test.run("Alex /tag lang " + language[0], "Alex /tag help");
            assertTrue(test.last("Alex").endsWith(language[1]), test.last("Alex"));
            test.run("Alex /tag &a", "Alex /tags");
            assertTrue(test.last("Alex").endsWith(language[2]), test.last("Alex"));
            var view = test.server.player("Alex").getOpenInventory();
            assertEquals(language[3], TagCustom.stripColor(view.getTitle()));
            assertEquals(language[4], TagCustom.stripColor(view.getTopInventory().getItem(0).getItemMeta().getLore().get(0)));
        }
    }

    @Test
    void reloadReadsTheFilesAgainAndRebuildsListNames() throws Exception {
        test.run("Alex /tag Hero");
        TestServer.write(folder, "config.yml", "player-list:\n  format: '%player% %tag%'\n");
        test.run("op Alex", "Alex /tag reload");
        // Reload applies the new player-list format to the online player, so the tag now follows
        // the name.
        assertEquals("Alex Hero ", test.listName("Alex"));
    }

    @Test
    void tabCompletesSubcommandsNamesLanguagesAndGroups() {
        test.run("tab Alex /tag l");
        // Suggestions are filtered by prefix, so "l" gives lang and len.
        assertEquals("[Alex] tab: lang, len", test.server.output().get(test.server.output().size() - 1));
        test.run("perm Alex tagcustom.tag.others", "tab Alex /tag A", "tab Alex /tag lang f");
        // Player names are suggested only with the others node.
        assertTrue(test.output().endsWith("[Alex] tab: Alex\n[Alex] tab: french"));
        test.plugin.setGroupTag("vip", "&6VIP");
        test.run("tab Alex /tag group ");
        // Group names are suggested once a group tag exists.
        assertTrue(test.output().endsWith("[Alex] tab: vip"));
    }
}
