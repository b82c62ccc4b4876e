// Stand-in for the Bukkit API's org.bukkit.entity.Player: the members the plugin calls.
package org.bukkit.entity;

import java.util.Set;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.permissions.PermissionAttachmentInfo;

/**
 * Declares getWorld and getEffectivePermissions itself, which Bukkit's Player inherits through
 * Entity and Permissible.
 */
public interface Player extends HumanEntity, OfflinePlayer, CommandSender {
    @Override
    String getName();

    String getDisplayName();

    String getPlayerListName();

    void setPlayerListName(String name);

    World getWorld();

    Location getLocation();

    void playSound(Location location, Sound sound, float volume, float pitch);

    Set<PermissionAttachmentInfo> getEffectivePermissions();
}
