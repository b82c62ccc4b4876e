// Stand-in for the Bukkit API's org.bukkit.inventory.ItemFactory: the host makes the meta of each item type.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public interface ItemFactory {
    ItemMeta getItemMeta(Material material);
}
