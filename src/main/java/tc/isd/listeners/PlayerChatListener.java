/*
 * Gives each chat event the format that the plugin builds for the player who sent it.
 */
package tc.isd.listeners;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

import tc.isd.TagCustom;

/**
 * Formats chat lines with chat.format and the visible tag.
 */
public class PlayerChatListener implements Listener {
    private final TagCustom plugin;

    public PlayerChatListener(TagCustom plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onChat(AsyncPlayerChatEvent event) {
        // Bukkit fills this format through String.format with the name and the message, so any
        // literal percent sign in it must come back doubled.
        event.setFormat(plugin.formatChatMessage(event.getPlayer()));
    }
}
