/*
 * Sends player events through a stubbed server. It checks that joining applies a tag stored in
 * data.yml, that chat lines carry the tag, and that changing world checks which tags the new world
 * allows.
 */
package tc.isd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubserver.StubPlayer;

class EventsTest {
    @TempDir
    Path folder;

    @Test
    void joinAppliesTheStoredTag() throws Exception {
        // player-tags is keyed by the offline UUID that the stub derives from the name. The stored
        // tag already ends with its space.
        TestServer.write(folder, "data.yml", "data-version: 2\nplayer-tags:\n  " + StubPlayer.offlineUuid("Steve") + ": '&6Sun '\n");
        TestServer test = TestServer.start(folder).run("join Steve");
        assertEquals("Sun Steve", test.listName("Steve"));
    }

    @Test
    void chatLinesCarryTheVisibleTag() throws Exception {
        TestServer test = TestServer.start(folder).run("join Steve", "op Steve", "chat Steve plain",
                "Steve /tag &6100%", "chat Steve hello %s");
        assertTrue(test.server.output().contains("[chat] Steve: plain"));
        // The percent sign in the tag and the "%s" typed in chat both appear literally, so neither
        // was read as a format specifier.
        assertTrue(test.server.output().contains("[chat] \u00a76100% Steve: hello %s"), test.output());
    }

    @Test
    void worldChangeAppliesTheWorldTagRules() throws Exception {
        TestServer.write(folder, "config.yml", "predefined-tags: ['&6[VIP]', '&b[MVP]']\n"
                + "world-tags:\n  world_nether: [vip]\n  world: ['*']\n");
        // Clicking slot 1 picks [MVP], as the list name then shows.
        TestServer test = TestServer.start(folder).run("join Steve", "op Steve", "Steve /tags", "click Steve 1");
        assertEquals("[MVP] Steve", test.listName("Steve"));
        test.run("world Steve world-nether", "Steve /tags");
        // Slot 51 holds the counter item. Under the nether rule that allows only vip, it reports
        // one tag.
        assertEquals("Available tags: 1", TagCustom.stripColor(
                test.server.player("Steve").getOpenInventory().getTopInventory().getItem(51).getItemMeta().getDisplayName()));
        // A picked tag is a personal tag: only tag/config.yml's world list hides it.
        assertEquals("[MVP] Steve", test.listName("Steve"));
    }
}
