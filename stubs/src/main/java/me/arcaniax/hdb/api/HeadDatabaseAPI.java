// Stand-in for the HeadDatabase plugin's API: a numeric id gives a player head marked with that id,
// any other id none.
package me.arcaniax.hdb.api;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;

public class HeadDatabaseAPI {
    public ItemStack getItemHead(String id) {
        if (id == null || !id.matches("\\d+")) {
            return null;
        }
        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) head.getItemMeta();
        meta.setOwnerProfile(Bukkit.createPlayerProfile(
                UUID.nameUUIDFromBytes(("hdb:" + id).getBytes(StandardCharsets.UTF_8)), "hdb-" + id));
        head.setItemMeta(meta);
        return head;
    }
}
