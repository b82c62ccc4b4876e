// Stand-in for a server's online player: name, world, list name, permissions, messages and open menu.
package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.permissions.PermissionAttachmentInfo;

/**
 * Answers a permission from its own nodes first, then those a permissions plugin set, then op
 * status; getEffectivePermissions lists only these explicit nodes, without the defaults and child
 * permissions Bukkit adds.
 */
public class StubPlayer implements Player {
    private final StubServer server;
    private final String name;
    private final UUID uniqueId;
    private final Map<String, Boolean> permissions = new LinkedHashMap<>();
    private final Map<String, Boolean> groupPermissions = new LinkedHashMap<>();
    private final List<String> received = new ArrayList<>();
    private World world;
    private boolean op;
    private boolean online = true;
    private String listName;
    private StubInventory.View openView;

    StubPlayer(StubServer server, String name, World world) {
        this.server = server;
        this.name = name;
        this.uniqueId = offlineUuid(name);
        this.world = world;
        this.listName = name;
    }

    /** The id an offline-mode server gives a name. */
    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** Every message this player has received, in order. */
    public List<String> received() {
        return received;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    public void setPermission(String node, boolean value) {
        permissions.put(node.toLowerCase(Locale.ROOT), value);
    }

    /** The nodes a permissions plugin gives this player, replacing the ones it gave before. */
    public void setGroupPermissions(Map<String, Boolean> nodes) {
        groupPermissions.clear();
        nodes.forEach((node, value) -> groupPermissions.put(node.toLowerCase(Locale.ROOT), value));
    }

    void setWorld(World world) {
        this.world = world;
    }

    void setOnline(boolean online) {
        this.online = online;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public Player getPlayer() {
        return online ? this : null;
    }

    @Override
    public boolean isOp() {
        return op;
    }

    @Override
    public boolean hasPermission(String node) {
        String key = node.toLowerCase(Locale.ROOT);
        Boolean value = permissions.containsKey(key) ? permissions.get(key) : groupPermissions.get(key);
        return value != null ? value : op;
    }

    @Override
    public Set<PermissionAttachmentInfo> getEffectivePermissions() {
        Map<String, Boolean> all = new LinkedHashMap<>(groupPermissions);
        all.putAll(permissions);
        Set<PermissionAttachmentInfo> result = new LinkedHashSet<>();
        all.forEach((node, value) -> result.add(new PermissionAttachmentInfo(node, value)));
        return result;
    }

    @Override
    public void sendMessage(String message) {
        received.add(message);
        server.print("[" + name + "] " + message);
    }

    @Override
    public String getDisplayName() {
        return name;
    }

    @Override
    public String getPlayerListName() {
        return listName;
    }

    @Override
    public void setPlayerListName(String listName) {
        this.listName = listName == null ? name : listName;
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public Location getLocation() {
        // Always 0, 64, 0 in the current world rather than a tracked position.
        return new Location(world, 0, 64, 0);
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        server.print("[" + name + "] sound " + sound);
    }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        // Fires no events: Bukkit calls InventoryOpenEvent here and InventoryCloseEvent in
        // closeInventory, while this only swaps the view.
        openView = new StubInventory.View((StubInventory) inventory, this);
        return openView;
    }

    @Override
    public InventoryView getOpenInventory() {
        return openView;
    }

    @Override
    public void closeInventory() {
        if (openView != null) {
            server.print("[" + name + "] menu closed");
        }
        openView = null;
    }
}
