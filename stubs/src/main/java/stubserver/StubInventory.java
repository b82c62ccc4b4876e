// Stand-in for a server's chest menu and the view a player has of it.
package stubserver;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * Stores items in a plain array; View puts a fresh empty 36-slot inventory below the menu, where
 * Bukkit gives the player's own 41-slot inventory.
 */
public class StubInventory implements Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] items;
    private final String title;

    public StubInventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.items = new ItemStack[size];
        this.title = title;
    }

    @Override
    public int getSize() {
        return items.length;
    }

    @Override
    public ItemStack getItem(int index) {
        return items[index];
    }

    @Override
    public void setItem(int index, ItemStack item) {
        items[index] = item;
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }

    public String getTitle() {
        return title;
    }

    /** The player's view of a menu; the player's own inventory is an empty one below it. */
    public static final class View implements InventoryView {
        private final StubInventory top;
        private final StubInventory bottom = new StubInventory(null, 36, "");
        private final HumanEntity player;

        View(StubInventory top, HumanEntity player) {
            this.top = top;
            this.player = player;
        }

        @Override
        public Inventory getTopInventory() {
            return top;
        }

        @Override
        public Inventory getBottomInventory() {
            return bottom;
        }

        @Override
        public HumanEntity getPlayer() {
            return player;
        }

        @Override
        public String getTitle() {
            return top.getTitle();
        }
    }
}
