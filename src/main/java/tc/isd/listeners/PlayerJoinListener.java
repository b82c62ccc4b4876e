package tc.isd.listeners;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;

import tc.isd.TagCustom;

/**
 * Applies the tag on join, and again by the new world's rules on a change of world.
 */
public class PlayerJoinListener implements Listener {
    private final TagCustom plugin;

    public PlayerJoinListener(TagCustom plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        plugin.applyTag(event.getPlayer());
    }

    @EventHandler
    public void onWorldChange(PlayerChangedWorldEvent event) {
        plugin.refreshWorldTagState(event.getPlayer());
    }
}
