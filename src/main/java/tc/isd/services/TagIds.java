/*
 * Static helpers that reduce tag ids to lowercase ASCII letters and digits, test for purely
 * numeric ids, and build permission node strings from sanitized ids.
 */
package tc.isd.services;

import java.util.Locale;
import java.util.regex.Pattern;

public final class TagIds {

    private static final Pattern SANITIZE_ID_PATTERN = Pattern.compile("[^a-z0-9]");
    private static final Pattern NUMERIC_ID_PATTERN = Pattern.compile("\\d+");

    private TagIds() {
    }

    public static String sanitize(final String input) {
        if (input == null) {
            return "";
        }
        // Lowercasing first keeps uppercase letters; everything else, accented letters and spaces
        // included, is removed, so "Tag_1 Ñ" becomes "tag1".
        return SANITIZE_ID_PATTERN.matcher(input.toLowerCase(Locale.ROOT)).replaceAll("");
    }

    public static boolean isNumeric(final String input) {
        // Input is trimmed before matching, so " 42 " counts as numeric while an empty string does
        // not.
        return input != null && NUMERIC_ID_PATTERN.matcher(input.trim()).matches();
    }

    public static String permissionNode(final String tagId) {
        return "tagcustom.tags.use." + sanitize(tagId);
    }

    /**
     * The same node without the ".use" segment.
     */
    public static String legacyPermissionNode(final String tagId) {
        return "tagcustom.tags." + sanitize(tagId);
    }
}
