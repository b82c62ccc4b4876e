/*
 * Handles the /tag command for players. The first argument picks help, reload, clearing the tag,
 * changing language, or setting a group tag. Any other first word is treated as a tag, or as an
 * online player's name followed by a tag. Every branch checks that the sender holds one of two
 * permissions before doing anything, and replies with localized messages that fall back to English
 * defaults. Setting a tag normalizes it, validates it, checks the target's world, then checks the
 * cooldown, and only then calls changePlayerTag. Tab completion suggests subcommands, player names
 * for senders allowed to tag others, languages, and known group ids.
 */
package tc.isd.commands;

import java.time.Duration;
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

public class MainCommand implements TabExecutor {
    /**
     * Used only for tab completion. "len" is accepted as an alias of "lang".
     */
    private static final List<String> SUBCOMMANDS = Arrays.asList("help", "reload", "none", "lang", "len", "group");
    /**
     * These are suggestions only; setPlayerLanguage decides which inputs are accepted.
     */
    private static final List<String> LANGUAGES = Arrays.asList("english", "spanish", "portuguese", "french");

    private final TagCustom plugin;

    public MainCommand(TagCustom plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Non-players get the message through the overloads that take no player, since there is no
        // per-player language to use.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.prefixed(plugin.getMessage("only-player", "&cOnly players can use this command.")));
            return true;
        }

        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            return sendHelp(player);
        }

        String sub = args[0].toLowerCase(Locale.ROOT);
        if ("reload".equals(sub)) return reload(player);
        if ("none".equals(sub)) return clearTag(player);
        if ("lang".equals(sub) || "len".equals(sub)) return changeLanguage(player, args);
        if ("group".equals(sub)) return setGroupTag(player, args);
        // Matching is case-insensitive, so a tag whose first word is a subcommand name, for
        // example "Reload", is run as that subcommand instead of being set.
        return changeTag(player, args);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!(sender instanceof Player player)) return Collections.emptyList();

        if (args.length == 1) {
            List<String> values = new ArrayList<>(SUBCOMMANDS);
            // Online player names are suggested only to senders who may change other players'
            // tags.
            if (plugin.hasAnyPermission(player, "tagcustom.tag.others", "tagcustom.set.others")) {
                for (Player online : Bukkit.getOnlinePlayers()) values.add(online.getName());
            }
            return complete(args[0], values);
        }

        if (args.length == 2 && (args[0].equalsIgnoreCase("lang") || args[0].equalsIgnoreCase("len"))) {
            return complete(args[1], LANGUAGES);
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("group")) {
            return complete(args[1], plugin.getKnownGroupTagIds());
        }

        // When the first argument exactly names an online player, the suggested tags are the ones
        // available to the sender, not to that target.
        if (args.length == 2 && plugin.hasAnyPermission(player, "tagcustom.tag.others", "tagcustom.set.others")
                && Bukkit.getPlayerExact(args[0]) != null) {
            return complete(args[1], plugin.getAvailableTags(player));
        }

        return Collections.emptyList();
    }

    private boolean sendHelp(Player player) {
        if (!plugin.hasAnyPermission(player, "tagcustom.tag.help", "tagcustom.help")) {
            player.sendMessage(prefixed(player, plugin.getMessage(player, "no-permission", "&cYou do not have permission to use this command.")));
            return true;
        }

        for (String line : plugin.getMessageList(player, "help-commands")) {
            player.sendMessage(plugin.prefixed(player, line));
        }
        return true;
    }

    private boolean setGroupTag(Player player, String[] args) {
        if (!plugin.hasAnyPermission(player, "tagcustom.tag.group", "tagcustom.group")) {
            player.sendMessage(prefixed(player, plugin.getMessage(player, "no-permission-group", "&cYou do not have permission to set group tags.")));
            return true;
        }
        if (args.length < 3) {
            player.sendMessage(prefixed(player, plugin.getMessage(player, "tag-group-usage", "&cUsage: /tag group <luckperms group> <tag>")));
            return true;
        }

        String group = args[1];
        // Every word from the third argument on is joined with spaces, so multi-word tags survive.
        // For example, "/tag group vip &6Gold Member" gives group "vip" and tag "&6Gold Member"
        // before normalizeTag runs.
        String tag = plugin.normalizeTag(String.join(" ", Arrays.copyOfRange(args, 2, args.length)).trim());
        // Group tags go through validateGroupTag, which skips the forbidden-word check that
        // personal tags get.
        if (!validateGroupTag(player, tag)) return true;

        plugin.setGroupTag(group, tag);
        player.sendMessage(prefixed(player, plugin.getMessage(player, "tag-group-set", "&aGroup &f%group% &anow uses tag: &f%tag%")
                .replace("%group%", group)
                .replace("%tag%", tag)));
        return true;
    }

    private boolean reload(Player player) {
        if (!plugin.hasAnyPermission(player, "tagcustom.reload", "tagcustom.tag.reload")) {
            player.sendMessage(prefixed(player, plugin.getMessage(player, "no-permission", "&cYou do not have permission to use this command.")));
            return true;
        }

        plugin.reloadPluginFiles();
        player.sendMessage(prefixed(player, plugin.getMessage(player, "reload-success", "&aConfiguration reloaded successfully.")));
        return true;
    }

    private boolean clearTag(Player player) {
        if (!plugin.hasAnyPermission(player, "tagcustom.tag.use", "tagcustom.none")) {
            player.sendMessage(prefixed(player, plugin.getMessage(player, "no-permission", "&cYou do not have permission to use this command.")));
            return true;
        }

        plugin.clearPlayerTag(player);
        player.sendMessage(prefixed(player, plugin.getMessage(player, "tag-removed", "&aYour tag has been removed.")));
        // The cooldown notice is only colored and has no prefix, so it reads as a continuation of
        // the line above.
        player.sendMessage(plugin.color(plugin.getMessage(player, "tag-removed-cooldown", "&7Your cooldown remains active until it expires.")));
        return true;
    }

    private boolean changeLanguage(Player player, String[] args) {
        if (!plugin.hasAnyPermission(player, "tagcustom.language", "tagcustom.tag.language")) {
            player.sendMessage(prefixed(player, plugin.getMessage(player, "no-permission", "&cYou do not have permission to use this command.")));
            return true;
        }
        if (args.length < 2) {
            player.sendMessage(prefixed(player, plugin.getMessage(player, "language-usage", "&cUsage: /tag lang <english|spanish|portuguese>")));
            return true;
        }
        // A false return means the language was not recognized. On success the confirmation reads
        // the stored language back, so it shows the plugin's own name for it rather than the raw
        // argument.
        if (!plugin.setPlayerLanguage(player, args[1])) {
            player.sendMessage(prefixed(player, plugin.getMessage(player, "invalid-language", "&cUnknown language. Use english, spanish, or portuguese.")));
            return true;
        }

        player.sendMessage(prefixed(player, plugin.getMessage(player, "language-changed", "&aLanguage changed to &f%language%&a.")
                .replace("%language%", plugin.getPlayerLanguage(player))));
        return true;
    }

    private boolean changeTag(Player player, String[] args) {
        Player target = player;
        int tagStart = 0;

        // A target is looked for only when there is more than one argument. So "/tag Steve" sets
        // the sender's own tag to "Steve" even if Steve is online, while "/tag Steve Hero" targets
        // Steve.
        if (args.length > 1) {
            Player possibleTarget = Bukkit.getPlayerExact(args[0]);
            if (possibleTarget != null && possibleTarget.isOnline()) {
                // If the first word names an online player and the sender lacks permission for
                // others, the command is refused outright; the word is not reused as part of the
                // tag.
                if (!plugin.hasAnyPermission(player, "tagcustom.tag.others", "tagcustom.set.others")) {
                    player.sendMessage(prefixed(player, plugin.getMessage(player, "no-permission", "&cYou do not have permission to use this command.")));
                    return true;
                }
                target = possibleTarget;
                tagStart = 1;
            }
        }

        // The use permission is required only when the sender changes their own tag; changing
        // another player's tag needs only the permission for others.
        if (target.equals(player) && !plugin.hasAnyPermission(player, "tagcustom.tag.use", "tagcustom.tag")) {
            player.sendMessage(prefixed(player, plugin.getMessage(player, "no-permission-set", "&cYou do not have permission to change tags.")));
            return true;
        }

        if (args.length <= tagStart) {
            player.sendMessage(prefixed(player, plugin.getMessage(player, "usage", "&cUsage: /tag [player] <tag>")));
            return true;
        }

        String tag = plugin.normalizeTag(String.join(" ", Arrays.copyOfRange(args, tagStart, args.length)).trim());
        // Validation messages go to the sender, using the sender's language.
        if (!validateTag(player, tag)) return true;

        // The world check applies to the target, not to the sender.
        if (!plugin.isPersonalTagEnabledInWorld(target)) {
            player.sendMessage(prefixed(player, plugin.getMessage(player, "tag-not-available-world", "&cThis tag is not available in this world.")));
            return true;
        }

        // Bypass depends on the sender's permissions, while the cooldown length and the remaining
        // time are read from the target.
        boolean bypass = plugin.hasAnyPermission(player, "tagcustom.tag.bypass", "tagcustom.bypass", "tagcustom.bypass.cooldown");
        // The cooldown is enforced only when the sender has no bypass and the target's cooldown is
        // more than zero days. The same flag is passed on to changePlayerTag.
        boolean consumeCooldown = !bypass && plugin.getPersonalTagCooldownDays(target) > 0;
        if (consumeCooldown) {
            Duration remaining = plugin.getCooldownRemaining(target);
            // Any remaining time blocks the change, and the sender is told how long is left.
            if (!remaining.isZero()) {
                player.sendMessage(prefixed(player, plugin.formatCooldownMessage(player, remaining)));
                return true;
            }
        }

        plugin.changePlayerTag(target, tag, false, consumeCooldown);
        notifyTagChanged(player, target, tag);
        return true;
    }

    /**
     * Checks run in a fixed order: empty or color-only, then length, then forbidden words. The
     * first failure is reported, and false makes the caller stop.
     */
    private boolean validateTag(Player player, String tag) {
        if (!plugin.isValidTag(tag)) {
            player.sendMessage(prefixed(player, plugin.getMessage(player, "invalid-empty-tag", "&cYour tag cannot be empty or color-only.")));
            return false;
        }
        if (!plugin.isValidLength(tag)) {
            player.sendMessage(prefixed(player, plugin.getMessage(player, "invalid-length", "&cYour tag is too long.")));
            return false;
        }
        if (plugin.containsForbiddenWords(tag)) {
            player.sendMessage(prefixed(player, plugin.getMessage(player, "invalid-tag", "&cThat tag cannot be used.")));
            return false;
        }
        return true;
    }

    private boolean validateGroupTag(Player player, String tag) {
        if (!plugin.isValidTag(tag)) {
            player.sendMessage(prefixed(player, plugin.getMessage(player, "invalid-empty-tag", "&cYour tag cannot be empty or color-only.")));
            return false;
        }
        if (!plugin.isValidLength(tag)) {
            player.sendMessage(prefixed(player, plugin.getMessage(player, "invalid-length", "&cYour tag is too long.")));
            return false;
        }
        return true;
    }

    private void notifyTagChanged(Player sender, Player target, String tag) {
        // Built in the target's language. It is reused as the only message when players change
        // their own tag.
        String messageForTarget = plugin.getMessage(target, "tag-changed", "&aTag changed to: &f%tag%").replace("%tag%", tag);
        if (target.equals(sender)) {
            sender.sendMessage(prefixed(sender, messageForTarget));
            return;
        }

        // The sender gets their own message in their own language, naming the target, and the
        // target is told separately.
        sender.sendMessage(prefixed(sender, plugin.getMessage(sender, "tag-changed-other", "&aChanged %player%'s tag to: &f%tag%")
                .replace("%player%", target.getName())
                .replace("%tag%", tag)));
        target.sendMessage(prefixed(target, messageForTarget));
    }

    private String prefixed(Player player, String message) {
        return plugin.prefixed(player, message);
    }

    /**
     * Case-insensitive prefix filter that keeps each value's original casing and order and skips
     * nulls. For example, the token "Re" over SUBCOMMANDS yields ["reload"], and an empty token
     * returns every non-null value.
     */
    private List<String> complete(String token, Iterable<String> values) {
        String lower = token.toLowerCase(Locale.ROOT);
        List<String> result = new ArrayList<>();
        for (String value : values) {
            if (value != null && value.toLowerCase(Locale.ROOT).startsWith(lower)) result.add(value);
        }
        return result;
    }
}
