// Stand-in for the Bukkit API's org.bukkit.inventory.InventoryView: an open menu over the player's own inventory.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public interface InventoryView {
    Inventory getTopInventory();

    Inventory getBottomInventory();

    HumanEntity getPlayer();

    String getTitle();
}
