/*
 * Checks colour translation and per-world tag rules, each on a fresh stub server.
 */
package tc.isd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RulesTest {
    @TempDir
    Path folder;

    @Test
    void everyColourFormBecomesSectionCodes() throws Exception {
        TagCustom plugin = TestServer.start(folder).plugin;
        // "&L" is lower-cased to "§l".
        assertEquals("\u00a76Gold \u00a7lB", plugin.color("&6Gold &LB"));
        assertEquals("\u00a7x\u00a71\u00a72\u00a7a\u00a7b\u00a7c\u00a7dHex", plugin.color("&#12ABcdHex"));
        // A closing hex tag writes §r.
        assertEquals("\u00a7x\u00a71\u00a72\u00a7a\u00a7b\u00a7c\u00a7dHex\u00a7r!", plugin.color("<#12abcd>Hex</#12abcd>!"));
        assertEquals("\u00a7lBold\u00a7r plain", plugin.color("<bold>Bold</bold> plain"));
        // Angle-bracket text that is not a known tag, and an "&" with no code letter after it, are
        // left unchanged.
        assertEquals("<player> & <tag>", plugin.color("<player> & <tag>"));
        // Gradient, decoration and "&" output are all stripped, and "<x>" stays as text.
        assertEquals("Ab <x>", TagCustom.stripColor("<gradient:#000000:#ffffff><bold>A</bold>b</gradient> &a<x>"));
    }

    @Test
    void worldRulesAllowListedTagsPerWorld() throws Exception {
        TestServer.write(folder, "config.yml", "predefined-tags: ['&6[VIP]', '&b[MVP]']\n"
                + "world-tags:\n  world_nether: [tags-vip]\n  lobby:\n    tags: ['*']\nglobal-tags: [mvp]\n");
        TestServer.write(folder, "tags/event.yml", "tag: Event\nmundos-permitidos: [arena]\n");
        TestServer test = TestServer.start(folder).run("join Steve world-nether", "join Alex end", "join Ann lobby",
                "join Bob arena");
        Player steve = test.server.player("Steve");
        Player alex = test.server.player("Alex");
        // A rule written with the tags- prefix still allows vip.
        assertTrue(test.plugin.isTagEnabledInWorld(steve, "vip"));
        assertTrue(test.plugin.isTagEnabledInWorld(alex, "mvp"));
        // Alex's world has no rule, so only the global mvp passes.
        assertFalse(test.plugin.isTagEnabledInWorld(alex, "vip"));
        // In lobby, '*' lets any id pass.
        assertTrue(test.plugin.isTagEnabledInWorld(test.server.player("Ann"), "anything"));
        // A definition's own world list overrides the rules.
        assertFalse(test.plugin.isTagEnabledInWorld(test.server.player("Ann"), "event"));
        assertTrue(test.plugin.isTagEnabledInWorld(test.server.player("Bob"), "event"));
    }
}
