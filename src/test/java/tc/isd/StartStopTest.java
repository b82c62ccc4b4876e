/*
 * Covers the plugin's start and stop on a stub server. It checks the files and commands that
 * enable creates, data being saved on stop, migration of old files with backups, and the bStats
 * switch.
 */
package tc.isd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubserver.StubPlayer;

class StartStopTest {
    @TempDir
    Path folder;

    @Test
    void enableWritesTheFilesAndRegistersCommandsAndDisableSavesData() throws Exception {
        TestServer test = TestServer.start(folder);
        for (String name : new String[] {"config.yml", "messages.yml", "data.yml", "tag/config.yml"}) {
            assertTrue(new File(test.dataFolder, name).isFile(), name);
        }
        assertTrue(new File(test.dataFolder, "tags").isDirectory());
        assertTrue(new File(test.dataFolder, "messagetags").isDirectory());
        assertNotNull(test.server.getPluginCommand("tag"));
        assertNotNull(test.server.getPluginCommand("tags"));
        // Only the plain command names resolve; the namespaced forms are expected to be absent.
        assertNull(test.server.getPluginCommand("tagcustom:tag"));
        assertNull(test.server.getPluginCommand("tagcustom:tags"));
        assertTrue(test.output().contains("TagCustom enabled successfully."));

        test.run("join Steve", "op Steve", "Steve /tag &6Star");
        // data.yml is deleted before stopping, so its presence afterwards shows it is written
        // again from memory at shutdown.
        Files.delete(test.dataFolder.toPath().resolve("data.yml"));
        test.server.stop();
        assertTrue(test.file("data.yml").contains("&6Star"));
    }

    @Test
    void oldFilesAreBackedUpAndMigrated() throws Exception {
        // These files use the old layout: data with no data-version, messages at version 12, and a
        // config that still holds player, custom and global tags.
        TestServer.write(folder, "data.yml", "cooldowns:\n  someone: '2020-01-01T00:00'\n");
        TestServer.write(folder, "messages.yml", "messages-version: 12\n");
        TestServer.write(folder, "config.yml", "player-tags:\n  " + StubPlayer.offlineUuid("Steve") + ": '&aOld'\n"
                + "custom-tags-global:\n  legacy: '&dLegacy'\ncustom-tags:\n  " + StubPlayer.offlineUuid("Steve") + ": ['&bMine']\n");
        TestServer test = TestServer.start(folder);

        // Both old files are copied to "-old" names before they are migrated.
        assertTrue(test.file("data-old.yml").contains("someone"));
        assertTrue(test.file("messages-old.yml").contains("messages-version: 12"));
        assertTrue(test.file("messages.yml").contains("messages-version: 13"));
        YamlConfiguration data = YamlConfiguration.loadConfiguration(new File(test.dataFolder, "data.yml"));
        // Data moves to version 2, keeps the cooldowns, and takes the global tags from
        // custom-tags-global into global-custom-tags.
        assertEquals(2, data.getInt("data-version"));
        assertEquals("2020-01-01T00:00", data.getString("cooldowns.someone"));
        assertEquals("&dLegacy", data.getString("global-custom-tags.legacy"));
        test.run("join Steve");
        // The migrated player tag is applied on join.
        assertTrue(test.listName("Steve").startsWith("Old"));
        assertTrue(test.plugin.getCustomTags(Bukkit.getPlayerExact("Steve").getUniqueId()).contains("&bMine"));
        // The migrated global tag is deleted, and after a restart it is still gone.
        test.run("op Steve", "Steve /tags delete legacy", "stop");

        test = TestServer.start(folder);
        assertFalse(test.plugin.tagExists("legacy"));
    }

    @Test
    void metricsFollowTheBstatsSettings() throws Exception {
        // With the default config, bStats is ready but disabled.
        assertTrue(TestServer.start(folder).output().contains("bStats is ready but disabled"));

        Path second = folder.resolve("second");
        TestServer.write(second, "config.yml", "bstats:\n  enabled: false\n  plugin-id: 5\n");
        // When bStats is disabled with an id set, no bStats line appears at all.
        assertFalse(TestServer.start(second).output().contains("bStats"));

        // The test class path holds bStats unrelocated; the jar's relocation is checked by the build.
        System.setProperty("bstats.relocatecheck", "false");
        Path third = folder.resolve("third");
        TestServer.write(third, "config.yml", "bstats:\n  plugin-id: 5\n");
        TestServer test = TestServer.start(third);
        assertTrue(test.output().contains("bStats enabled."));
        // The shared bStats config file that is created holds enabled: false.
        assertTrue(Files.readString(third.resolve("plugins/bStats/config.yml")).contains("enabled: false"));
        test.server.stop();
    }
}
