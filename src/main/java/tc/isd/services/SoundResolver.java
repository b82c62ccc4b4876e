/*
 * Turns a free-form sound name into a Sound constant, for example
 * "minecraft:entity.player.levelup" into ENTITY_PLAYER_LEVELUP, and returns null for blank or
 * unknown names.
 */
package tc.isd.services;

import java.util.Locale;

import org.bukkit.Sound;

public final class SoundResolver {

    public Sound resolve(final String soundName) {
        if (soundName == null || soundName.trim().isEmpty()) {
            return null;
        }

        // The "minecraft:" text is removed wherever it occurs, not only as a prefix.
        final String normalized = soundName.trim()
                .replace("minecraft:", "")
                .replace('.', '_')
                .toUpperCase(Locale.ROOT);

        return resolveByName(normalized);
    }

    private Sound resolveByName(final String name) {
        try {
            return Sound.valueOf(name);
        } catch (final IllegalArgumentException ex) {
            return null;
        }
    }
}
