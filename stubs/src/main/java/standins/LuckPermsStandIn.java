// Stand-in for the LuckPerms plugin, on the real LuckPerms API: users by UUID (primary group
// "default", loaded when they join), groups, and their permission, prefix and inheritance nodes,
// kept in memory. Saving a user or a group makes the nodes, own and inherited, the permissions of the
// online players concerned, and sends UserDataRecalculateEvent to the subscribers.
package standins;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.event.EventBus;
import net.luckperms.api.event.EventSubscription;
import net.luckperms.api.event.LuckPermsEvent;
import net.luckperms.api.event.user.UserDataRecalculateEvent;
import net.luckperms.api.model.data.DataMutateResult;
import net.luckperms.api.model.data.NodeMap;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.group.GroupManager;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.NodeBuilderRegistry;
import net.luckperms.api.node.NodeType;
import net.luckperms.api.node.types.InheritanceNode;
import net.luckperms.api.node.types.PermissionNode;
import net.luckperms.api.node.types.PrefixNode;
import stubserver.StubPlayer;
import stubserver.StubServer;

/**
 * Keeps users and groups in memory and hands back futures that are already complete, so callbacks
 * attached to them run at once on the calling thread; LuckPerms itself loads and saves through
 * storage and may complete these futures later.
 */
public final class LuckPermsStandIn {
    private final StubServer server;
    private final Map<UUID, Holder> users = new LinkedHashMap<>();
    private final Map<String, Holder> groups = new LinkedHashMap<>();
    private final List<Object[]> subscriptions = new ArrayList<>();
    private final LuckPerms api;

    public LuckPermsStandIn(StubServer server) {
        this.server = server;
        this.api = Proxies.of(LuckPerms.class, this);
        groups.put("default", new Holder("default", null));
    }

    /** The API object, also handed to LuckPermsProvider as the running plugin does. */
    public LuckPerms api() throws ReflectiveOperationException {
        Method register = LuckPermsProvider.class.getDeclaredMethod("register", LuckPerms.class);
        register.setAccessible(true);
        register.invoke(null, api);
        return api;
    }

    /** A joining player's user is loaded and their permissions calculated. */
    public void onJoin(Player player) {
        user(player.getUniqueId(), player.getName());
        recalculate(users.get(player.getUniqueId()));
    }

    /** lp parent <name> <group> and lp info <name>. */
    public void command(String[] words) {
        if (words.length < 3) {
            print("usage: lp parent <name> <group> | lp info <name>");
            return;
        }
        OfflinePlayer player = Bukkit.getOfflinePlayer(words[2]);
        user(player.getUniqueId(), player.getName());
        Holder user = users.get(player.getUniqueId());
        // LuckPerms spells this lp user <name> parent add <group> and refuses a group that does
        // not exist; here any name becomes an inheritance node, so an unknown group just adds no
        // permissions.
        if (words[1].equals("parent") && words.length > 3) {
            user.nodes.add(node("inheritance", "group." + words[3].toLowerCase(), true, 0, ""));
            saveUser(user.proxy(User.class));
            print(words[2] + " now inherits " + words[3].toLowerCase());
        } else if (words[1].equals("info")) {
            print(words[2] + ": groups " + groupsOf(user));
            for (Node node : user.nodes) {
                if (node instanceof PermissionNode permission) {
                    print("  permission " + permission.getPermission() + " = " + permission.getValue());
                } else if (node instanceof PrefixNode prefix) {
                    print("  prefix \"" + prefix.getMetaValue() + "\" priority " + prefix.getPriority());
                }
            }
        } else {
            print("usage: lp parent <name> <group> | lp info <name>");
        }
    }

    private void print(String line) {
        server.print("[LuckPerms] " + line);
    }

    // LuckPerms
    UserManager getUserManager() {
        return Proxies.of(UserManager.class, this);
    }

    GroupManager getGroupManager() {
        return Proxies.of(GroupManager.class, this);
    }

    EventBus getEventBus() {
        return Proxies.of(EventBus.class, this);
    }

    NodeBuilderRegistry getNodeBuilderRegistry() {
        return Proxies.of(NodeBuilderRegistry.class, this);
    }

    // UserManager
    User getUser(UUID id) {
        Holder user = users.get(id);
        return user == null ? null : user.proxy(User.class);
    }

    CompletableFuture<User> loadUser(UUID id) {
        Player online = Bukkit.getPlayer(id);
        return CompletableFuture.completedFuture(user(id, online == null ? null : online.getName()));
    }

    CompletableFuture<Void> saveUser(User user) {
        recalculate(users.get(user.getUniqueId()));
        return CompletableFuture.completedFuture(null);
    }

    // GroupManager
    CompletableFuture<Optional<Group>> loadGroup(String name) {
        Holder group = groups.get(name.toLowerCase());
        return CompletableFuture.completedFuture(Optional.ofNullable(group == null ? null : group.proxy(Group.class)));
    }

    CompletableFuture<Group> createAndLoadGroup(String name) {
        return CompletableFuture.completedFuture(groups.computeIfAbsent(name.toLowerCase(),
                key -> new Holder(key, null)).proxy(Group.class));
    }

    CompletableFuture<Void> saveGroup(Group group) {
        for (Holder user : new ArrayList<>(users.values())) {
            if (groupsOf(user).contains(group.getName())) {
                recalculate(user);
            }
        }
        return CompletableFuture.completedFuture(null);
    }

    // EventBus
    <T extends LuckPermsEvent> EventSubscription<T> subscribe(Object plugin, Class<T> type, Consumer<? super T> handler) {
        Object[] subscription = {type, handler};
        subscriptions.add(subscription);
        return Proxies.of(EventSubscription.class, new Object() {
            void close() {
                subscriptions.remove(subscription);
            }

            boolean isActive() {
                return subscriptions.contains(subscription);
            }
        });
    }

    // NodeBuilderRegistry: each builder is a draft node whose setters return the builder.
    PermissionNode.Builder forPermission() {
        return Proxies.of(PermissionNode.Builder.class, new Draft("permission"));
    }

    PrefixNode.Builder forPrefix() {
        return Proxies.of(PrefixNode.Builder.class, new Draft("prefix"));
    }

    InheritanceNode.Builder forInheritance() {
        return Proxies.of(InheritanceNode.Builder.class, new Draft("inheritance"));
    }

    private User user(UUID id, String name) {
        return users.computeIfAbsent(id, key -> new Holder(name, id)).proxy(User.class);
    }

    /** The primary group, then every group inherited, followed through the groups' own parents. */
    private Set<String> groupsOf(Holder holder) {
        Set<String> result = new LinkedHashSet<>();
        List<Holder> queue = new ArrayList<>(List.of(holder));
        if (holder.uniqueId != null) {
            queue.add(groups.get("default"));
            result.add("default");
        }
        while (!queue.isEmpty()) {
            for (Node node : queue.remove(0).nodes) {
                if (node instanceof InheritanceNode parent && parent.getValue() && result.add(parent.getGroupName())) {
                    Holder group = groups.get(parent.getGroupName());
                    if (group != null) {
                        queue.add(group);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Later puts win, so the user's own nodes beat every group and a group found later by groupsOf
     * beats an earlier one: with the user in vip and vip in staff the order is default, vip,
     * staff, and staff's x=false overrides vip's x=true, whereas LuckPerms favours the nearer
     * group or the higher weight; contexts, expiry and wildcards such as tag.* are not resolved
     * either, a wildcard reaching the player as a literal node.
     */
    private void recalculate(Holder user) {
        Map<String, Boolean> permissions = new LinkedHashMap<>();
        for (String name : groupsOf(user)) {
            Holder group = groups.get(name);
            if (group != null) {
                addPermissions(permissions, group);
            }
        }
        addPermissions(permissions, user);
        Player player = Bukkit.getPlayer(user.uniqueId);
        if (player instanceof StubPlayer stubPlayer) {
            stubPlayer.setGroupPermissions(permissions);
        }
        UserDataRecalculateEvent event = Proxies.of(UserDataRecalculateEvent.class, new Object() {
            User getUser() {
                return user.proxy(User.class);
            }

            LuckPerms getLuckPerms() {
                return api;
            }

            Class<?> getEventType() {
                return UserDataRecalculateEvent.class;
            }
        });
        for (Object[] subscription : new ArrayList<>(subscriptions)) {
            if (((Class<?>) subscription[0]).isInstance(event)) {
                @SuppressWarnings("unchecked")
                Consumer<Object> handler = (Consumer<Object>) subscription[1];
                handler.accept(event);
            }
        }
    }

    private static void addPermissions(Map<String, Boolean> permissions, Holder holder) {
        for (Node node : holder.nodes) {
            if (node instanceof PermissionNode permission) {
                permissions.put(permission.getPermission(), permission.getValue());
            }
        }
    }

    static Node node(String kind, String key, boolean value, int priority, String metaValue) {
        Class<? extends Node> type = switch (kind) {
            case "prefix" -> PrefixNode.class;
            case "inheritance" -> InheritanceNode.class;
            default -> PermissionNode.class;
        };
        return Proxies.of(type, new Object() {
            String getKey() {
                return key;
            }

            boolean getValue() {
                return value;
            }

            String getPermission() {
                return key;
            }

            String getGroupName() {
                return key.substring("group.".length());
            }

            int getPriority() {
                return priority;
            }

            String getMetaValue() {
                return metaValue;
            }

            NodeType<?> getType() {
                return kind.equals("prefix") ? NodeType.PREFIX
                        : kind.equals("inheritance") ? NodeType.INHERITANCE : NodeType.PERMISSION;
            }

            @Override
            public String toString() {
                return key + "=" + value;
            }
        });
    }

    /** A user (with a UUID) or a group, and its nodes. */
    private static final class Holder {
        private final String name;
        private final UUID uniqueId;
        private final Set<Node> nodes = new LinkedHashSet<>();

        Holder(String name, UUID uniqueId) {
            this.name = name;
            this.uniqueId = uniqueId;
        }

        <T> T proxy(Class<T> type) {
            return Proxies.of(type, this);
        }

        UUID getUniqueId() {
            return uniqueId;
        }

        String getUsername() {
            return name;
        }

        String getName() {
            return name;
        }

        String getPrimaryGroup() {
            // Always default here, while LuckPerms stores a primary group for each user that
            // commands can change.
            return "default";
        }

        NodeMap data() {
            return Proxies.of(NodeMap.class, new Object() {
                DataMutateResult add(Node node) {
                    // Nodes are proxies whose equals is identity, so adding a second node built
                    // with the same values gives SUCCESS and a duplicate; LuckPerms compares nodes
                    // by value and answers FAIL_ALREADY_HAS.
                    return nodes.add(node) ? DataMutateResult.SUCCESS : DataMutateResult.FAIL_ALREADY_HAS;
                }

                void clear(Predicate<? super Node> test) {
                    nodes.removeIf(test);
                }
            });
        }

        <T extends Node> Collection<T> getNodes(NodeType<T> type) {
            List<T> result = new ArrayList<>();
            for (Node node : nodes) {
                if (type.matches(node)) {
                    result.add(type.cast(node));
                }
            }
            return result;
        }
    }

    /** A node being built. */
    private static final class Draft {
        private final String kind;
        private String key = "";
        private boolean value = true;
        private int priority;
        private String metaValue = "";

        Draft(String kind) {
            this.kind = kind;
        }

        Draft permission(String permission) {
            key = permission;
            return this;
        }

        Draft prefix(String prefix) {
            metaValue = prefix;
            return this;
        }

        Draft priority(int newPriority) {
            priority = newPriority;
            return this;
        }

        Draft group(String group) {
            key = "group." + group.toLowerCase();
            return this;
        }

        Draft value(boolean newValue) {
            value = newValue;
            return this;
        }

        Node build() {
            String nodeKey = kind.equals("prefix") ? "prefix." + priority + "." + metaValue : key;
            return node(kind, nodeKey, value, priority, metaValue);
        }
    }
}
