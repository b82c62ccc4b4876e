/*
 * Deletes all stored data for one tag id from a loaded data configuration in one pass. It clears
 * the global definition and its options, entries in players' custom lists and active player tags,
 * and adds an active predefined tag to the hidden list. The caller supplies the id function and
 * the predefined check. The result reports whether anything changed, whether a global definition
 * existed and which players' active tags were emptied. Nothing is written to disk here; the caller
 * must save the configuration.
 */
package tc.isd.services;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Removes every trace of one tag id from data.yml.
 */
public final class TagDataMaintenance {

    private TagDataMaintenance() {
    }

    /**
     * Drops the id from global-custom-tags and tag-options and from every player's custom-tags,
     * empties the player-tags entries whose tag has that id, and hides an active predefined tag of
     * that id. Ids are compared ignoring case.
     */
    public static DeleteResult deleteTagData(FileConfiguration data, String cleanId,
                                             Function<String, String> generateTagId,
                                             Predicate<String> isActivePredefinedTag) {
        // These two path lookups use cleanId as it is given, while the list scans below compare
        // ids through generateTagId ignoring case.
        boolean removedGlobal = data.contains("global-custom-tags." + cleanId);
        boolean changed = removedGlobal;
        // Setting a path that does not exist to null does nothing, so this runs without a check.
        data.set("global-custom-tags." + cleanId, null);
        if (data.contains("tag-options." + cleanId)) {
            data.set("tag-options." + cleanId, null);
            changed = true;
        }

        ConfigurationSection customTags = data.getConfigurationSection("custom-tags");
        if (customTags != null) {
            for (String uuid : customTags.getKeys(false)) {
                List<String> tags = customTags.getStringList(uuid);
                List<String> remaining = new ArrayList<>(tags);
                // Each stored text is mapped to its id before the comparison. With an id function
                // that strips colour, "&6VIP " and "&cvip " both match "vip".
                remaining.removeIf(tag -> generateTagId.apply(tag).equalsIgnoreCase(cleanId));
                // Only a list that got shorter is written back, so the entries of untouched
                // players keep their stored form and do not mark the data as changed.
                if (remaining.size() != tags.size()) {
                    data.set("custom-tags." + uuid, remaining);
                    changed = true;
                }
            }
        }

        List<String> clearedPlayerUuids = new ArrayList<>();
        ConfigurationSection playerTags = data.getConfigurationSection("player-tags");
        if (playerTags != null) {
            for (String uuid : playerTags.getKeys(false)) {
                if (generateTagId.apply(playerTags.getString(uuid, "")).equalsIgnoreCase(cleanId)) {
                    // The entry becomes an empty string rather than being removed, so the player's
                    // key stays under player-tags.
                    data.set("player-tags." + uuid, "");
                    clearedPlayerUuids.add(uuid);
                    changed = true;
                }
            }
        }

        if (isActivePredefinedTag.test(cleanId)) {
            // The list is copied and set back because the result of getStringList is not stored by
            // itself. The id is added without a presence check, so each call for an active id adds
            // one entry.
            List<String> hiddenTags = new ArrayList<>(data.getStringList("hidden-predefined-tags"));
            hiddenTags.add(cleanId);
            data.set("hidden-predefined-tags", hiddenTags);
            changed = true;
        }
        // removedGlobal reflects only the global-custom-tags entry. changed is true if any of the
        // steps above wrote something.
        return new DeleteResult(changed, removedGlobal, Collections.unmodifiableList(clearedPlayerUuids));
    }

    /**
     * Outcome of deleteTagData. Its UUID list is an unmodifiable view.
     */
    public static final class DeleteResult {
        private final boolean changed;
        private final boolean removedGlobal;
        private final List<String> clearedPlayerUuids;

        /**
         * Private, so only deleteTagData creates results.
         */
        private DeleteResult(boolean changed, boolean removedGlobal, List<String> clearedPlayerUuids) {
            this.changed = changed;
            this.removedGlobal = removedGlobal;
            this.clearedPlayerUuids = clearedPlayerUuids;
        }

        public boolean changed() {
            return changed;
        }

        public boolean removedGlobal() {
            return removedGlobal;
        }

        public List<String> clearedPlayerUuids() {
            return clearedPlayerUuids;
        }
    }
}
