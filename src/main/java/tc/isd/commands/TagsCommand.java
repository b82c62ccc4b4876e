/*
 * Handles the /tags command and its tab completion for players and the console. onCommand
 * dispatches on the first argument: open/menu, grant/give and revoke/remove work for any sender,
 * while help, reload, create, delete and edit need a Player sender, and a player with no arguments
 * gets their own tag menu. Each handler checks permissions through the plugin, validates its
 * arguments, calls one plugin method and replies with a keyed message that has an inline fallback,
 * passed through the prefix helpers. Grant, revoke and permission edits finish through a future
 * whose callback is handed to plugin.runSync or plugin.runForPlayer before any reply is sent.
 */
package tc.isd.commands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

import tc.isd.TagCustom;
import tc.isd.services.TagIds;
import tc.isd.services.TagSkull;

public class TagsCommand implements TabExecutor {

    /**
     * Value suggestions for the third argument of edit. editTag also accepts "perm", which is
     * never suggested.
     */
    private static final List<String> EDIT_FIELDS = Arrays.asList("skull", "permission", "slot");
    private static final List<String> ROOT_SUBCOMMANDS = Arrays.asList("help", "reload", "create", "delete", "edit", "open", "grant", "revoke");

    private final TagCustom plugin;

    public TagsCommand(TagCustom plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The console has no menu of its own, so with no arguments it only gets the usage line.
        if (args.length == 0) {
            if (!(sender instanceof Player player)) {
                sender.sendMessage(plugin.prefixed(getMessage(null, "tags-open-usage", "{prefix} &7Usage: /tags <player>")));
                return true;
            }
            return openGui(player);
        }

        // Lowercasing with Locale.ROOT keeps the matching independent of the server's default
        // locale.
        String subcommand = args[0].toLowerCase(Locale.ROOT);
        // These three branches come before the Player check so the console can open menus and
        // grant or revoke tags.
        if ("open".equals(subcommand) || "menu".equals(subcommand)) {
            return openTarget(sender, args.length >= 2 ? args[1] : "");
        }
        if ("grant".equals(subcommand) || "give".equals(subcommand)) {
            return setUserTagAccess(sender, args, true);
        }
        if ("revoke".equals(subcommand) || "remove".equals(subcommand)) {
            return setUserTagAccess(sender, args, false);
        }

        // For a non-player, any other first argument is taken as a player name. Console input
        // "/tags help" therefore looks for an online player named "help" and normally answers "not
        // online".
        if (!(sender instanceof Player player)) {
            return openTarget(sender, args[0]);
        }
        if ("help".equals(subcommand)) {
            return sendHelp(player);
        }
        if ("reload".equals(subcommand)) {
            return reloadTags(player);
        }
        if ("create".equals(subcommand)) {
            return createTag(player, args);
        }
        if ("delete".equals(subcommand)) {
            return deleteTag(player, args);
        }
        if ("edit".equals(subcommand)) {
            return editTag(player, args);
        }

        // A player's unmatched first argument that exactly names an online player opens that
        // player's menu, still subject to openTarget's permission check; anything else is an
        // unknown command.
        Player target = Bukkit.getPlayerExact(args[0]);
        if (target != null) {
            return openTarget(sender, args[0]);
        }

        player.sendMessage(prefixed(player, getMessage(player, "invalid-command", "{prefix} &7Unknown command. Use /tags help.")));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // The console gets no suggestions at all.
        if (!(sender instanceof Player player)) {
            return Collections.emptyList();
        }
        if (args.length == 1) {
            // Suggestions come only from the subcommands this player may use, so aliases such as
            // menu, give or remove are never offered.
            return complete(args[0], getVisibleSubcommands(player));
        }
        if (args.length == 2 && (args[0].equalsIgnoreCase("open") || args[0].equalsIgnoreCase("menu"))) {
            // Returning null lets Bukkit fall back to its default completion of online player
            // names.
            return null;
        }
        if (args.length == 2 && (args[0].equalsIgnoreCase("grant") || args[0].equalsIgnoreCase("give") || args[0].equalsIgnoreCase("revoke") || args[0].equalsIgnoreCase("remove"))) {
            return null;
        }
        if (args.length == 3 && (args[0].equalsIgnoreCase("grant") || args[0].equalsIgnoreCase("give") || args[0].equalsIgnoreCase("revoke") || args[0].equalsIgnoreCase("remove"))) {
            // The third argument of grant/revoke completes against the plugin's known tag IDs.
            return complete(args[2], plugin.getKnownTagIds());
        }
        if (args.length == 2 && (args[0].equalsIgnoreCase("delete") || args[0].equalsIgnoreCase("edit"))) {
            return complete(args[1], plugin.getKnownTagIds());
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("edit")) {
            return complete(args[2], EDIT_FIELDS);
        }
        // Matched only for the exact field "permission", so the "perm" alias gets no value
        // suggestions.
        if (args.length == 4 && args[0].equalsIgnoreCase("edit") && args[2].equalsIgnoreCase("permission")) {
            return complete(args[3], Arrays.asList("true", "false"));
        }
        if (args.length == 4 && args[0].equalsIgnoreCase("edit") && args[2].equalsIgnoreCase("skull")) {
            return complete(args[3], Arrays.asList("player", "texture-url", "texture-base64", "headdatabase", "hdb", "clear"));
        }
        // Everything else, including the arguments of create, gets an empty list.
        return Collections.emptyList();
    }

    /**
     * Either of the two permissions is enough. Both paths return true, so Bukkit never prints the
     * command's usage text.
     */
    private boolean openGui(Player player) {
        if (!plugin.hasAnyPermission(player, "tagcustom.tags.gui", "tagcustom.gui")) {
            player.sendMessage(prefixed(player, getMessage(player, "no-permission-gui", "{prefix} &7You do not have permission to open the tag menu.")));
            return true;
        }
        plugin.getTagSelectionGui().open(player);
        return true;
    }

    /**
     * Permission is checked before the name, so an unauthorized player sees no-permission even
     * with no name. Non-players always pass hasAdmin. Callers pass "" when no name was given,
     * which lands in the usage branch.
     */
    private boolean openTarget(CommandSender sender, String targetName) {
        if (!hasAdmin(sender, "tagcustom.tags.open-others", "tagcustom.tags.admin")) {
            sender.sendMessage(prefixed(sender, getMessage(sender instanceof Player player ? player : null, "no-permission", "{prefix} &7You do not have permission to use this command.")));
            return true;
        }
        if (targetName == null || targetName.trim().isEmpty()) {
            sender.sendMessage(prefixed(sender, getMessage(sender instanceof Player player ? player : null, "tags-open-usage", "{prefix} &7Usage: /tags <player>")));
            return true;
        }
        // getPlayerExact needs the full name, not a prefix, so "Ste" does not find "Steve".
        Player target = Bukkit.getPlayerExact(targetName);
        if (target == null) {
            sender.sendMessage(prefixed(sender, getMessage(sender instanceof Player player ? player : null, "player-not-online", "{prefix} &7That player is not online.")));
            return true;
        }
        plugin.getTagSelectionGui().open(target);
        sender.sendMessage(prefixed(sender, getMessage(sender instanceof Player player ? player : null, "tags-opened-other", "{prefix} &7Opened the tag menu for &f%player%&7.")
            .replace("%player%", target.getName())));
        return true;
    }

    /**
     * Expects args as [subcommand, player, tag]; any further arguments are ignored. The tag
     * argument is resolved and checked before any change, while the player name is passed on as
     * typed and need not be online.
     */
    private boolean setUserTagAccess(CommandSender sender, String[] args, boolean enabled) {
        if (!hasAdmin(sender, "tagcustom.tags.grant", "tagcustom.tags.admin")) {
            sender.sendMessage(prefixed(sender, getMessage(sender instanceof Player player ? player : null, "no-permission", "{prefix} &7You do not have permission to use this command.")));
            return true;
        }
        if (args.length < 3) {
            sender.sendMessage(prefixed(sender, getMessage(sender instanceof Player player ? player : null, "tags-grant-usage", "{prefix} &7Usage: /tags grant <player> <tag>")));
            return true;
        }
        String playerName = args[1];
        String tagId = plugin.resolveTagId(args[2]);
        if (!plugin.tagExists(tagId)) {
            sender.sendMessage(prefixed(sender, getMessage(sender instanceof Player player ? player : null, "tag-not-found", "{prefix} &7No tag exists with that ID.")));
            return true;
        }
        // The reply is built inside a Runnable given to plugin.runSync once the future completes.
        // sender, playerName, tagId and enabled are captured, so the reply reaches the original
        // sender after onCommand has already returned true.
        plugin.setLuckPermsUserTagPermission(playerName, tagId, enabled).thenAccept(result -> plugin.runSync(new Runnable() {
            @Override
            public void run() {
                String key = enabled ? "tags-granted" : "tags-revoked";
                String fallback = enabled
                    ? "{prefix} &7Granted &f%permission% &7to &f%player%&7."
                    : "{prefix} &7Revoked &f%permission% &7from &f%player%&7.";
                // On failure only the error text is shown. On success %permission% comes from the
                // result and %tag% is the resolved ID.
                if (!result.success()) {
                    sender.sendMessage(prefixed(sender, getMessage(sender instanceof Player player ? player : null, "luckperms-update-failed", "{prefix} &7Could not update LuckPerms: &f%error%")
                        .replace("%error%", result.errorMessage())));
                    return;
                }
                sender.sendMessage(prefixed(sender, getMessage(sender instanceof Player player ? player : null, key, fallback)
                    .replace("%player%", playerName)
                    .replace("%permission%", result.permission())
                    .replace("%tag%", tagId)));
            }
        }));
        return true;
    }

    /**
     * Sends every line of the "tags-help-commands" list, each prefixed separately.
     */
    private boolean sendHelp(Player player) {
        if (!plugin.hasAnyPermission(player, "tagcustom.tags.help", "tagcustom.help")) {
            player.sendMessage(prefixed(player, getMessage(player, "no-permission", "&cYou do not have permission to view help.")));
            return true;
        }
        for (String line : plugin.getMessageList(player, "tags-help-commands")) {
            player.sendMessage(plugin.prefixed(player, line));
        }
        return true;
    }

    /**
     * Any one of the three permissions allows a reload.
     */
    private boolean reloadTags(Player player) {
        if (!plugin.hasAnyPermission(player, "tagcustom.tags.admin", "tagcustom.reload", "tagcustom.tags.reload")) {
            player.sendMessage(prefixed(player, getMessage(player, "no-permission", "&cYou do not have permission to use this command.")));
            return true;
        }
        plugin.reloadPluginFiles();
        player.sendMessage(prefixed(player, getMessage(player, "reload-success", "&aConfiguration reloaded successfully.")));
        return true;
    }

    /**
     * Expects [create, id, tag words...]. Needs tagcustom.tags.admin or tagcustom.create.
     */
    private boolean createTag(Player player, String[] args) {
        if (!plugin.hasAnyPermission(player, "tagcustom.tags.admin", "tagcustom.create")) {
            player.sendMessage(prefixed(player, getMessage(player, "no-permission-create", "&cYou do not have permission to create tags.")));
            return true;
        }
        if (args.length < 3) {
            player.sendMessage(prefixed(player, getMessage(player, "tag-create-usage", "&cUsage: /tags create <id> <tag>")));
            return true;
        }

        // The ID is trimmed and sanitized first. Input that sanitizes to nothing, or to blanks
        // only, is rejected with the invalid-ID message.
        String id = TagIds.sanitize(args[1].trim());
        if (id.trim().isEmpty()) {
            player.sendMessage(prefixed(player, getMessage(player, "invalid-tag-id", "&cThe tag ID is invalid. Example: vip")));
            return true;
        }

        // The tag text is every remaining argument joined by single spaces, so "/tags create vip
        // &6VIP Member" gives "&6VIP Member" before normalizeTag runs.
        String tag = plugin.normalizeTag(String.join(" ", Arrays.copyOfRange(args, 2, args.length)).trim());
        if (!validateTag(player, tag)) {
            return true;
        }

        // A false result from addGlobalCustomTag is reported as an ID that already exists.
        if (plugin.addGlobalCustomTag(id, tag)) {
            player.sendMessage(prefixed(player, getMessage(player, "tag-created", "&aTag &f%id% &acreated: &f%tag%")
                .replace("%id%", id)
                .replace("%tag%", tag)));
        } else {
            player.sendMessage(prefixed(player, getMessage(player, "tag-exists", "&cA tag with that ID already exists.")));
        }
        return true;
    }

    /**
     * Only args[1] is used. The ID comes from generateTagId, whereas edit and grant use
     * resolveTagId.
     */
    private boolean deleteTag(Player player, String[] args) {
        if (!plugin.hasAnyPermission(player, "tagcustom.tags.admin", "tagcustom.delete")) {
            player.sendMessage(prefixed(player, getMessage(player, "no-permission-delete", "&cYou do not have permission to delete tags.")));
            return true;
        }
        if (args.length < 2) {
            player.sendMessage(prefixed(player, getMessage(player, "tag-delete-usage", "&cUsage: /tags delete <id>")));
            return true;
        }

        String id = plugin.generateTagId(args[1]);
        if (plugin.deleteTagById(id)) {
            player.sendMessage(prefixed(player, getMessage(player, "tag-deleted", "&aTag deleted: &f%tag%").replace("%tag%", id)));
        } else {
            player.sendMessage(prefixed(player, getMessage(player, "tag-not-found", "&cNo tag was found with that ID.")));
        }
        return true;
    }

    /**
     * Expects [edit, id, field, value...]. The tag must exist before the field is looked at. An
     * unknown field gets the general edit usage line.
     */
    private boolean editTag(Player player, String[] args) {
        if (!plugin.hasAnyPermission(player, "tagcustom.tags.admin", "tagcustom.edit")) {
            player.sendMessage(prefixed(player, getMessage(player, "no-permission-edit", "&cYou do not have permission to edit tags.")));
            return true;
        }
        if (args.length < 4) {
            player.sendMessage(prefixed(player, getMessage(player, "tag-edit-usage", "&cUsage: /tags edit <id> <skull|permission|slot> <value>")));
            return true;
        }

        String tagId = plugin.resolveTagId(args[1]);
        if (!plugin.tagExists(tagId)) {
            player.sendMessage(prefixed(player, getMessage(player, "tag-not-found", "&cNo tag was found with that ID.")));
            return true;
        }

        String field = args[2].toLowerCase(Locale.ROOT);
        // The value is every argument from the fourth on, joined by single spaces and trimmed, so
        // multi-word skull values stay together.
        String value = String.join(" ", Arrays.copyOfRange(args, 3, args.length)).trim();

        if ("skull".equals(field)) {
            return editSkull(player, tagId, value);
        }
        if ("permission".equals(field) || "perm".equals(field)) {
            return editPermission(player, tagId, value);
        }
        if ("slot".equals(field)) {
            return editSlot(player, tagId, value);
        }

        player.sendMessage(prefixed(player, getMessage(player, "tag-edit-usage", "&cUsage: /tags edit <id> <skull|permission|slot> <value>")));
        return true;
    }

    /**
     * A skull with nothing present is accepted only when the user asked for clear or none. Any
     * other unparsable value gets the skull usage line and nothing is stored. Example: "clear"
     * stores TagSkull.none() and sends the cleared message.
     */
    private boolean editSkull(Player player, String tagId, String rawValue) {
        TagSkull skull = parseSkull(rawValue);
        if (!skull.isPresent() && !rawValue.equalsIgnoreCase("clear") && !rawValue.equalsIgnoreCase("none")) {
            player.sendMessage(prefixed(player, getMessage(player, "tag-edit-skull-usage", "&cUsage: /tags edit <id> skull <player|texture-url|texture-base64|headdatabase|clear> <value>")));
            return true;
        }
        plugin.setTagSkull(tagId, skull);
        if (skull.isPresent()) {
            player.sendMessage(prefixed(player, getMessage(player, "tag-skull-updated", "&aUnlocked skull updated for tag &f%tag%&a: &f%skull%")
                .replace("%tag%", tagId)
                .replace("%skull%", skull.describe())));
        } else {
            player.sendMessage(prefixed(player, getMessage(player, "tag-skull-cleared", "&aUnlocked skull cleared for tag &f%tag%&a.")
                .replace("%tag%", tagId)));
        }
        return true;
    }

    /**
     * Only true or false, in any case, is accepted, and the usage line has <id> replaced by the
     * tag ID. The rule "permission:<node>" is stored for both true and false before the LuckPerms
     * group update starts.
     */
    private boolean editPermission(Player player, String tagId, String permissionRule) {
        if (!permissionRule.equalsIgnoreCase("true") && !permissionRule.equalsIgnoreCase("false")) {
            player.sendMessage(prefixed(player, getMessage(player, "tag-edit-permission-usage", "&cUsage: /tags edit <id> permission <true|false>").replace("<id>", tagId)));
            return true;
        }
        boolean enabled = Boolean.parseBoolean(permissionRule);
        String permission = plugin.getTagPermissionNode(tagId);
        plugin.setTagPermissionRule(tagId, "permission:" + permission);
        // The reply runs through plugin.runForPlayer with the captured player once the future
        // completes.
        plugin.setLuckPermsGroupTagPermission(tagId, enabled).thenAccept(result -> plugin.runForPlayer(player, new Runnable() {
            @Override
            public void run() {
                if (result.success()) {
                    // %created% becomes the group-created note only when the result says the group
                    // was made; otherwise it is blank.
                    player.sendMessage(prefixed(player, getMessage(player, "luckperms-permission-updated", "&aLuckPerms group &f%group% &anow has &f%permission% &a= &f%state%&a. %created%")
                        .replace("%group%", result.groupName())
                        .replace("%permission%", result.permission())
                        .replace("%state%", String.valueOf(result.enabled()))
                        .replace("%created%", result.createdGroup() ? getMessage(player, "luckperms-group-created", "&7The group was created.") : "")));
                } else {
                    player.sendMessage(prefixed(player, getMessage(player, "luckperms-update-failed", "&cCould not update LuckPerms: &f%error%")
                        .replace("%error%", result.errorMessage())));
                }
            }
        }));
        return true;
    }

    /**
     * Returns TagSkull.none() for null, "clear" and "none". Otherwise it returns the result of
     * TagSkull.fromString when that is present. Text that parseType still recognizes as a type
     * yields none, and any other text falls through to the non-present parse result.
     */
    private TagSkull parseSkull(String rawValue) {
        if (rawValue == null) {
            return TagSkull.none();
        }
        String value = rawValue.trim();
        if (value.equalsIgnoreCase("clear") || value.equalsIgnoreCase("none")) {
            return TagSkull.none();
        }
        TagSkull parsed = TagSkull.fromString(value);
        if (parsed.isPresent()) {
            return parsed;
        }
        if (TagSkull.parseType(value) != TagSkull.Type.NONE) {
            return TagSkull.none();
        }
        return parsed;
    }

    /**
     * The range is enforced by setTagSlot, not here. Both a rejected slot and non-numeric input
     * get the same invalid-slot message. Example: "9" calls setTagSlot(id, 9), while "abc" throws
     * NumberFormatException and is caught.
     */
    private boolean editSlot(Player player, String tagId, String rawSlot) {
        try {
            int slot = Integer.parseInt(rawSlot);
            if (!plugin.setTagSlot(tagId, slot)) {
                player.sendMessage(prefixed(player, getMessage(player, "invalid-slot", "&cThe slot must be between 0 and 44.")));
                return true;
            }
            sendEditMessage(player, tagId, "slot", String.valueOf(slot));
        } catch (NumberFormatException ex) {
            player.sendMessage(prefixed(player, getMessage(player, "invalid-slot", "&cThe slot must be between 0 and 44.")));
        }
        return true;
    }

    /**
     * The shared success message for field edits; only the slot edit uses it.
     */
    private void sendEditMessage(Player player, String tagId, String field, String value) {
        player.sendMessage(prefixed(player, getMessage(player, "tag-edited", "&aTag &f%tag% &aupdated: &e%field% &7= &f%value%")
            .replace("%tag%", tagId)
            .replace("%field%", field)
            .replace("%value%", value)));
    }

    /**
     * Runs three checks in a fixed order: empty or color-only, then length, then forbidden words.
     * The first failure sends its message and returns false, so each attempt reports at most one
     * problem.
     */
    private boolean validateTag(Player player, String tag) {
        if (!plugin.isValidTag(tag)) {
            player.sendMessage(prefixed(player, getMessage(player, "invalid-empty-tag", "&cYour tag cannot be empty or color-only.")));
            return false;
        }
        if (!plugin.isValidLength(tag)) {
            player.sendMessage(prefixed(player, getMessage(player, "invalid-length", "&cThe tag is too long.")));
            return false;
        }
        if (plugin.containsForbiddenWords(tag)) {
            player.sendMessage(prefixed(player, getMessage(player, "invalid-tag", "&cThe tag contains blocked words.")));
            return false;
        }
        return true;
    }

    /**
     * Player overload, chosen at compile time whenever the argument is statically a Player.
     */
    private String prefixed(Player player, String message) {
        return plugin.prefixed(player, message);
    }

    /**
     * Non-player senders get the plugin's player-less prefix variant.
     */
    private String prefixed(CommandSender sender, String message) {
        return sender instanceof Player player ? plugin.prefixed(player, message) : plugin.prefixed(message);
    }

    /**
     * A null player selects the plugin's player-less message lookup, which every console reply
     * uses.
     */
    private String getMessage(Player player, String key, String fallback) {
        return player == null ? plugin.getMessage(key, fallback) : plugin.getMessage(player, key, fallback);
    }

    /**
     * Non-players, such as the console, always count as admins. A player needs at least one of the
     * listed permissions.
     */
    private boolean hasAdmin(CommandSender sender, String... permissions) {
        return !(sender instanceof Player player) || plugin.hasAnyPermission(player, permissions);
    }

    /**
     * Matching is a case-insensitive prefix test, but each option is returned in its original
     * case. Null options are skipped. An empty token matches every option.
     */
    private List<String> complete(String token, Iterable<String> options) {
        String normalizedToken = token.toLowerCase(Locale.ROOT);
        List<String> matches = new ArrayList<>();
        for (String option : options) {
            if (option != null && option.toLowerCase(Locale.ROOT).startsWith(normalizedToken)) {
                matches.add(option);
            }
        }
        return matches;
    }

    /**
     * Suggestions follow this insertion order, and each subcommand appears only when the player
     * holds one of the same permissions its handler checks.
     */
    private List<String> getVisibleSubcommands(Player player) {
        List<String> commands = new ArrayList<>();
        if (plugin.hasAnyPermission(player, "tagcustom.tags.open-others", "tagcustom.tags.admin")) {
            commands.add("open");
        }
        if (plugin.hasAnyPermission(player, "tagcustom.tags.grant", "tagcustom.tags.admin")) {
            commands.add("grant");
            commands.add("revoke");
        }
        if (plugin.hasAnyPermission(player, "tagcustom.tags.help", "tagcustom.help")) {
            commands.add("help");
        }
        if (plugin.hasAnyPermission(player, "tagcustom.tags.admin", "tagcustom.reload", "tagcustom.tags.reload")) {
            commands.add("reload");
        }
        if (plugin.hasAnyPermission(player, "tagcustom.tags.admin", "tagcustom.create")) {
            commands.add("create");
        }
        if (plugin.hasAnyPermission(player, "tagcustom.tags.admin", "tagcustom.delete")) {
            commands.add("delete");
        }
        if (plugin.hasAnyPermission(player, "tagcustom.tags.admin", "tagcustom.edit")) {
            commands.add("edit");
        }
        return commands;
    }

}
