/*
 * Supplies the plain item stacks used elsewhere: an unnamed player head and a gray stained glass
 * pane.
 */
package tc.isd.utils;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

public final class CompatibleItems {
   private CompatibleItems() {
   }

   public static ItemStack playerHead() {
      return new ItemStack(Material.PLAYER_HEAD);
   }

   public static ItemStack grayGlassPane() {
      return new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
   }
}
