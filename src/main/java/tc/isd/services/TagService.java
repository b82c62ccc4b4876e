package tc.isd.services;

import java.util.List;
import java.util.Locale;

/**
 * Tag text rules: the stored form, the id, and the checks a new tag must pass.
 */
public final class TagService {
    private final TextFormatter textFormatter;

    public TagService(TextFormatter textFormatter) {
        this.textFormatter = textFormatter;
    }

    /**
     * The stored form is the trimmed text followed by one space, so "%tag%%player%" keeps the tag
     * apart from the name. Applying it again gives the same text, and blank input gives "".
     */
    public String normalizeTag(String rawTag) {
        String tag = rawTag == null ? "" : rawTag.trim();
        return tag.isEmpty() ? "" : tag + " ";
    }

    /**
     * "&6VIP" gives "vip": the visible text, sanitized like every other tag id.
     */
    public String generateTagId(String tag) {
        return TagIds.sanitize(visibleText(tag));
    }

    /**
     * False for empty or colour-only text.
     */
    public boolean isValidTag(String tag) {
        return !visibleText(tag).isEmpty();
    }

    /**
     * Only visible characters count toward the maximum.
     */
    public boolean isValidLength(String tag, int maxLength) {
        return visibleText(tag).length() <= maxLength;
    }

    /**
     * The words are already lower case and are looked for anywhere in the lower-cased visible text.
     */
    public boolean containsForbiddenWords(String tag, List<String> forbiddenWords) {
        String visible = visibleText(tag).toLowerCase(Locale.ROOT);
        for (String word : forbiddenWords) {
            if (word != null && !word.trim().isEmpty() && visible.contains(word.trim())) {
                return true;
            }
        }
        return false;
    }

    private String visibleText(String tag) {
        return textFormatter.stripColor(tag == null ? "" : tag).trim();
    }
}
