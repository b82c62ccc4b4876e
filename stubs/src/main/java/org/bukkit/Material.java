// Stand-in for the Bukkit API's org.bukkit.Material: the item types the plugin names.
package org.bukkit;

public enum Material {
    AIR,
    STONE,
    GLASS,
    BARRIER,
    PLAYER_HEAD,
    GRAY_STAINED_GLASS_PANE
}
