/*
 * Connects tag management to LuckPerms. setup must run first to fetch the LuckPerms API from
 * Bukkit's services manager. Until it succeeds, the permission setters return failure results and
 * the other methods do nothing. The two permission setters write the tag's permission node onto a
 * group named after the tag, or onto one player. Each returns a future that turns any failure into
 * a LuckPermsPermissionUpdate. setPrefix keeps one tag prefix node per player at a fixed priority
 * and skips repeated identical requests. getPlayerGroups reads only users LuckPerms already holds
 * in memory. subscribeToUserUpdates passes LuckPerms recalculations on to a per-player refresh
 * through the task runner.
 */
package tc.isd.services;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.logging.Level;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.event.user.UserDataRecalculateEvent;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.group.GroupManager;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.NodeType;
import net.luckperms.api.node.types.InheritanceNode;
import net.luckperms.api.node.types.PermissionNode;
import net.luckperms.api.node.types.PrefixNode;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

public final class LuckPermsTagPermissionService {
    /**
     * This priority is what marks a prefix node as managed here. Any prefix node at priority 100
     * is treated as this service's node and may be replaced or removed.
     */
    private static final int TAG_PREFIX_PRIORITY = 100;

    private final JavaPlugin plugin;
    private final ServerTaskRunner taskRunner;
    /**
     * Remembers the last prefix requested for each player. A read refreshes the access time, so
     * repeating the same prefix within 5 seconds of the last request keeps suppressing the call to
     * LuckPerms.
     */
    private final BoundedCache<UUID, String> recentPrefixRequests = new BoundedCache<>(
            2048, 5, TimeUnit.SECONDS);
    /**
     * Stays null when setup found no LuckPerms provider. Every public method checks for that case.
     */
    private LuckPerms luckPerms;

    public LuckPermsTagPermissionService(JavaPlugin plugin, ServerTaskRunner taskRunner) {
        this.plugin = plugin;
        this.taskRunner = taskRunner;
    }

    public void setup() {
        RegisteredServiceProvider<LuckPerms> provider = Bukkit.getServicesManager().getRegistration(LuckPerms.class);
        if (provider == null) {
            plugin.getLogger().severe("LuckPerms was not found. TagCustom will not work correctly.");
            return;
        }
        this.luckPerms = provider.getProvider();
        plugin.getLogger().info("LuckPerms found and loaded.");
    }

    public CompletableFuture<LuckPermsPermissionUpdate> setGroupTagPermission(String tagId, boolean enabled) {
        final String cleanId = TagIds.sanitize(tagId);
        final String permission = TagIds.permissionNode(cleanId);
        // The permission string is built before this check, so even the invalid-ID result reports
        // which node would have been written.
        if (cleanId.trim().isEmpty()) {
            return CompletableFuture.completedFuture(new LuckPermsPermissionUpdate(
                    false, "", permission, enabled, false, "Invalid tag ID."));
        }
        if (luckPerms == null) {
            return CompletableFuture.completedFuture(new LuckPermsPermissionUpdate(
                    false, cleanId, permission, enabled, false, "LuckPerms is not loaded."));
        }

        final GroupManager groupManager = luckPerms.getGroupManager();
        // An existing group is reused. Otherwise it is created, and createdGroup records which
        // path was taken.
        return groupManager.loadGroup(cleanId).thenCompose(optionalGroup -> {
            final CompletableFuture<Group> groupFuture =
                    optionalGroup.isPresent()
                            ? CompletableFuture.completedFuture(optionalGroup.get())
                            : groupManager.createAndLoadGroup(cleanId);
            final boolean createdGroup = !optionalGroup.isPresent();
            return groupFuture.thenCompose(group -> {
                // Every permission node whose key matches, ignoring case and regardless of its
                // value, is removed. The single node added next then decides the outcome.
                group.data().clear(new Predicate<Node>() {
                    @Override
                    public boolean test(Node node) {
                        return node instanceof PermissionNode
                                && node.getKey().equalsIgnoreCase(permission);
                    }
                });
                group.data().add(PermissionNode.builder(permission).value(enabled).build());
                // The success result is built only after the save future completes.
                return groupManager.saveGroup(group).thenApply(ignored -> new LuckPermsPermissionUpdate(
                        true, cleanId, permission, enabled, createdGroup, ""));
            });
        }).exceptionally(exception -> {
            // Failures from load, create or save all end here. The result reports createdGroup as
            // false, even when the group was created before a later step failed.
            plugin.getLogger().log(Level.SEVERE, "Could not update LuckPerms permission for tag " + cleanId, exception);
            return new LuckPermsPermissionUpdate(
                    false, cleanId, permission, enabled, false, "Could not save the permission in LuckPerms.");
        });
    }

    public CompletableFuture<LuckPermsPermissionUpdate> setUserTagPermission(
            String playerName, String tagId, boolean enabled) {
        final String cleanId = TagIds.sanitize(tagId);
        final String permission = TagIds.permissionNode(cleanId);
        final String cleanPlayerName = playerName == null ? "" : playerName.trim();
        if (cleanId.trim().isEmpty() || cleanPlayerName.isEmpty()) {
            // Here the groupName slot of the result carries the player name.
            return CompletableFuture.completedFuture(new LuckPermsPermissionUpdate(
                    false, cleanPlayerName, permission, enabled, false, "Invalid player name or tag ID."));
        }
        if (luckPerms == null) {
            return CompletableFuture.completedFuture(new LuckPermsPermissionUpdate(
                    false, cleanPlayerName, permission, enabled, false, "LuckPerms is not loaded."));
        }

        // The name is resolved to a UUID through Bukkit, and the user data is loaded from
        // LuckPerms by that UUID.
        final OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(cleanPlayerName);
        return luckPerms.getUserManager().loadUser(offlinePlayer.getUniqueId()).thenCompose(user -> {
            user.data().clear(new Predicate<Node>() {
                @Override
                public boolean test(Node node) {
                    return node instanceof PermissionNode
                            && node.getKey().equalsIgnoreCase(permission);
                }
            });
            user.data().add(PermissionNode.builder(permission).value(enabled).build());
            return luckPerms.getUserManager().saveUser(user).thenApply(ignored -> new LuckPermsPermissionUpdate(
                    true, cleanPlayerName, permission, enabled, false, ""));
        }).exceptionally(exception -> {
            plugin.getLogger().log(Level.SEVERE, "Could not update LuckPerms permission for player " + cleanPlayerName, exception);
            return new LuckPermsPermissionUpdate(
                    false, cleanPlayerName, permission, enabled, false, "Could not save the permission in LuckPerms.");
        });
    }

    public void setPrefix(final Player player, String tag) {
        if (luckPerms == null || player == null || !plugin.isEnabled()) {
            return;
        }
        final UUID playerId = player.getUniqueId();
        final String playerName = player.getName();
        // A null tag becomes an empty prefix, which means any managed prefix is removed.
        final String prefix = tag == null ? "" : tag;
        final String recentPrefix = recentPrefixRequests.getIfPresent(playerId);
        if (prefix.equals(recentPrefix)) {
            return;
        }
        // The request is recorded before the asynchronous work starts. A failed save therefore
        // still blocks an identical retry until the entry expires.
        recentPrefixRequests.put(playerId, prefix);
        final UserManager userManager = luckPerms.getUserManager();
        // A user already in LuckPerms memory is used directly, which avoids a load.
        User cachedUser = userManager.getUser(playerId);
        CompletableFuture<User> userFuture = cachedUser == null
                ? userManager.loadUser(playerId)
                : CompletableFuture.completedFuture(cachedUser);
        userFuture.thenCompose(user -> {
                    // The future may complete after the plugin has been disabled. In that case the
                    // user is left untouched.
                    if (!plugin.isEnabled()) {
                        return CompletableFuture.completedFuture(null);
                    }
                    // A non-empty prefix is stored with a trailing space, so "&aVIP" is stored as
                    // "&aVIP ".
                    String storedPrefix = prefix.trim().isEmpty() ? "" : prefix + " ";
                    // This starts as true only when the goal is to clear the prefix. The loop then
                    // overturns it if any managed node exists.
                    boolean hasExactPrefix = storedPrefix.trim().isEmpty();
                    boolean hasManagedPrefix = false;
                    // Example with the goal "&aVIP ": a priority-100 node holding "&aVIP " sets
                    // both flags, and the method returns early. A node holding "&cOld " sets
                    // hasExactPrefix to false, and the prefix is rewritten. When clearing, any
                    // managed node fails the equality test, so the removal goes ahead.
                    for (PrefixNode node : user.getNodes(NodeType.PREFIX)) {
                        if (node.getPriority() != TAG_PREFIX_PRIORITY) {
                            continue;
                        }
                        hasManagedPrefix = true;
                        if (!node.getMetaValue().equals(storedPrefix)) {
                            hasExactPrefix = false;
                            break;
                        }
                        hasExactPrefix = true;
                    }
                    if (hasExactPrefix && (hasManagedPrefix || storedPrefix.trim().isEmpty())) {
                        return CompletableFuture.completedFuture(null);
                    }
                    // Removes every managed prefix node, so at most one remains after the add
                    // below.
                    user.data().clear(new Predicate<Node>() {
                        @Override
                        public boolean test(Node node) {
                            return node instanceof PrefixNode prefixNode
                                    && prefixNode.getPriority() == TAG_PREFIX_PRIORITY;
                        }
                    });
                    if (!prefix.trim().isEmpty()) {
                        user.data().add(PrefixNode.builder(storedPrefix, TAG_PREFIX_PRIORITY).build());
                    }
                    // The plugin state is checked again right before saving, so a plugin disabled
                    // during the edits does not write.
                    if (!plugin.isEnabled()) {
                        return CompletableFuture.completedFuture(null);
                    }
                    return userManager.saveUser(user);
                })
                .exceptionally(exception -> {
                    // Errors that arrive after the plugin is disabled are dropped without logging.
                    if (!plugin.isEnabled()) {
                        return null;
                    }
                    plugin.getLogger().log(
                            Level.SEVERE,
                            "Could not update LuckPerms user " + playerName,
                            exception);
                    return null;
                });
    }

    /**
     * Only users already in LuckPerms memory are read. For any other player the set is empty. The
     * LinkedHashSet puts the primary group first and merges duplicates. Inheritance nodes set to
     * false are skipped.
     */
    public Set<String> getPlayerGroups(Player player) {
        Set<String> groups = new LinkedHashSet<>();
        if (luckPerms == null || player == null) {
            return groups;
        }

        User user = luckPerms.getUserManager().getUser(player.getUniqueId());
        if (user == null) {
            return groups;
        }

        groups.add(user.getPrimaryGroup());
        for (InheritanceNode node : user.getNodes(NodeType.INHERITANCE)) {
            if (node.getValue()) {
                groups.add(node.getGroupName());
            }
        }
        return groups;
    }

    public void subscribeToUserUpdates(final Consumer<Player> refreshPlayer) {
        if (luckPerms == null || refreshPlayer == null) {
            return;
        }
        // Players who are not online are ignored. The refresh goes through taskRunner.runForPlayer
        // and does not run inside the event callback.
        luckPerms.getEventBus().subscribe(plugin, UserDataRecalculateEvent.class, event -> {
            final Player player = Bukkit.getPlayer(event.getUser().getUniqueId());
            if (player == null) {
                return;
            }
            taskRunner.runForPlayer(player, new Runnable() {
                @Override
                public void run() {
                    refreshPlayer.accept(player);
                }
            });
        });
    }

    /**
     * Result of a permission change. groupName holds the player name for user updates, and
     * errorMessage is empty on success.
     */
    public static final class LuckPermsPermissionUpdate {
        private final boolean success;
        private final String groupName;
        private final String permission;
        private final boolean enabled;
        private final boolean createdGroup;
        private final String errorMessage;

        public LuckPermsPermissionUpdate(
                boolean success,
                String groupName,
                String permission,
                boolean enabled,
                boolean createdGroup,
                String errorMessage) {
            this.success = success;
            this.groupName = groupName;
            this.permission = permission;
            this.enabled = enabled;
            this.createdGroup = createdGroup;
            this.errorMessage = errorMessage;
        }

        public boolean success() {
            return success;
        }

        public String groupName() {
            return groupName;
        }

        public String permission() {
            return permission;
        }

        public boolean enabled() {
            return enabled;
        }

        public boolean createdGroup() {
            return createdGroup;
        }

        public String errorMessage() {
            return errorMessage;
        }
    }
}
