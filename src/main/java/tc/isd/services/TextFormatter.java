/*
 * Converts colour markup into Bukkit section-sign codes in up to three passes. First "&#rrggbb"
 * becomes the "§x" form with six digits. Then "&" codes become "§" codes in lower case. When tag
 * parsing is on, applyTags walks the text once and tracks the open hex colour, the set of
 * decorations and any gradient. stripColor runs color first and then deletes every section code,
 * so the visible text follows the same parsing. The only field is the final flag.
 */
package tc.isd.services;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns the colour forms of the settings and messages into the section-sign codes Bukkit shows:
 * "&6", "&#rrggbb", and the MiniMessage tags "<#rrggbb>", "<bold>", "<gradient:#a:#b>" with their
 * closing tags. Any other text in angle brackets stays as it is.
 */
public final class TextFormatter {
    private static final char SECTION = '\u00a7';
    /**
     * Upper-case code letters are accepted and lower-cased on replacement, so "&L" becomes "§l".
     */
    private static final Pattern LEGACY_CODE = Pattern.compile("&([0-9a-fk-orA-FK-OR])");
    private static final Pattern LEGACY_HEX = Pattern.compile("&#([0-9a-fA-F]{6})");
    /**
     * Group 1 is the slash of a closing tag and group 2 is the name. Only these names count as
     * tags, so "<player>" stays plain text. The two-colour gradient has the fixed layout that
     * applyTags slices.
     */
    private static final Pattern TAG = Pattern.compile(
            "<(/?)(#[0-9a-fA-F]{6}|gradient:#[0-9a-fA-F]{6}:#[0-9a-fA-F]{6}|gradient|bold|italic|underlined|strikethrough|obfuscated|reset)>");
    /**
     * Matches a section sign followed by one lower-case code character. This includes the x that
     * starts a hex code, and each digit after it is matched as its own code, so a whole hex code
     * is removed.
     */
    private static final Pattern ANY_CODE = Pattern.compile(SECTION + "[0-9a-fk-orx]");
    /**
     * Maps each decoration tag to its Bukkit code letter.
     */
    private static final Map<String, Character> DECORATIONS = Map.of(
            "bold", 'l', "italic", 'o', "underlined", 'n', "strikethrough", 'm', "obfuscated", 'k');

    /**
     * Without MiniMessage only the "&" forms are translated.
     */
    private final boolean miniMessage;

    /**
     * Tag parsing is on by default.
     */
    public TextFormatter() {
        this(true);
    }

    public TextFormatter(boolean miniMessage) {
        this.miniMessage = miniMessage;
    }

    public String color(String text) {
        // Null or empty input gives "".
        if (text == null || text.isEmpty()) {
            return "";
        }
        Matcher hex = LEGACY_HEX.matcher(text);
        StringBuilder withHex = new StringBuilder();
        while (hex.find()) {
            // quoteReplacement keeps the replacement literal, so none of its characters is read as
            // a group reference. Example: "&#12ABcd" becomes "§x§1§2§a§b§c§d".
            hex.appendReplacement(withHex, Matcher.quoteReplacement(hexCode(hex.group(1))));
        }
        hex.appendTail(withHex);
        String legacy = LEGACY_CODE.matcher(withHex).replaceAll(code -> SECTION + code.group(1).toLowerCase());
        // Tags are parsed after the "&" passes. The section codes those passes produce are copied
        // through by applyTags unchanged.
        return miniMessage ? applyTags(legacy) : legacy;
    }

    public String stripColor(String text) {
        // Example: "&6Gold" is coloured to "§6Gold" and then stripped to "Gold".
        return ANY_CODE.matcher(color(text)).replaceAll("");
    }

    /**
     * Walks the text once, keeping the open colour and decorations. A gradient colours each visible
     * character between its start and end colour.
     */
    private String applyTags(String text) {
        StringBuilder out = new StringBuilder();
        // Insertion order keeps the decorations in the order they were opened, so they are written
        // again in that order.
        Set<Character> decorations = new LinkedHashSet<>();
        String color = "";
        int[] gradient = null;
        int gradientIndex = 0;
        int gradientLength = 0;
        Matcher matcher = TAG.matcher(text);
        int position = 0;
        while (position < text.length()) {
            // find searches onward from position. Only a match that starts exactly here is a tag;
            // otherwise the character is handled as text below.
            if (matcher.find(position) && matcher.start() == position) {
                boolean closing = !matcher.group(1).isEmpty();
                String name = matcher.group(2);
                if (name.startsWith("gradient")) {
                    // Any gradient tag first ends the current gradient. Only an opening tag with
                    // two colours starts a new one, so a bare "<gradient>" simply clears it.
                    gradient = null;
                    if (!closing && name.contains(":")) {
                        // In "gradient:#rrggbb:#rrggbb" the first colour sits at characters 10 to
                        // 15 and the second at 18 to 23.
                        gradient = new int[] {Integer.parseInt(name.substring(10, 16), 16),
                                Integer.parseInt(name.substring(18, 24), 16)};
                        gradientIndex = 0;
                        // The count covers the visible characters up to the next closing gradient
                        // tag, so the last of them receives the end colour.
                        gradientLength = visibleLength(text, matcher.end());
                    }
                } else if (name.startsWith("#")) {
                    color = closing ? "" : hexCode(name.substring(1));
                    // In Minecraft both a colour code and §r clear formatting, so the open
                    // decorations are written again after either one.
                    out.append(closing ? SECTION + "r" : color).append(decorationCodes(decorations));
                } else if (name.equals("reset")) {
                    color = "";
                    decorations.clear();
                    out.append(SECTION).append('r');
                } else if (closing) {
                    decorations.remove(DECORATIONS.get(name));
                    // Only §r can undo a decoration. So the code resets, then writes back the
                    // colour and the decorations that remain. Example: "<bold>Bold</bold> plain"
                    // gives "§lBold§r plain".
                    out.append(SECTION).append('r').append(color).append(decorationCodes(decorations));
                } else {
                    decorations.add(DECORATIONS.get(name));
                    out.append(SECTION).append(DECORATIONS.get(name));
                }
                position = matcher.end();
                continue;
            }
            char current = text.charAt(position);
            // A two-character section code from the earlier passes is copied whole, so a gradient
            // never puts a colour between the sign and its letter.
            if (current == SECTION && position + 1 < text.length()) {
                out.append(current).append(text.charAt(position + 1));
                position += 2;
                continue;
            }
            if (gradient != null) {
                // ratio goes from 0 at the first visible character to 1 at the last. With one
                // character or none, the start colour is used. Example: "Ab" from #ff0000 to
                // #0000ff gives A red (ratio 0) and b blue (ratio 1).
                double ratio = gradientLength <= 1 ? 0 : (double) gradientIndex / (gradientLength - 1);
                // Every character gets its own hex code followed by the open decorations, because
                // the colour code cancels them. %06x pads the value to six lower-case digits.
                out.append(hexCode(String.format("%06x", blend(gradient[0], gradient[1], ratio))))
                        .append(decorationCodes(decorations));
                gradientIndex++;
            }
            out.append(current);
            position++;
        }
        return out.toString();
    }

    /**
     * Visible characters from the given index up to the next closing gradient tag.
     */
    private static int visibleLength(String text, int from) {
        // With no closing tag, the count runs to the end of the text. Tags and section codes are
        // removed before counting.
        int end = text.indexOf("</gradient>", from);
        String inner = text.substring(from, end < 0 ? text.length() : end);
        return ANY_CODE.matcher(TAG.matcher(inner).replaceAll("")).replaceAll("").length();
    }

    /**
     * Interpolates each 8-bit channel, red at shift 16 down to blue at 0, and rounds the result.
     * Example: 0xff0000 to 0x0000ff at ratio 0.5 gives 128 for red and blue, so 0x800080.
     */
    private static int blend(int from, int to, double ratio) {
        int result = 0;
        for (int shift = 16; shift >= 0; shift -= 8) {
            int start = (from >> shift) & 0xff;
            int end = (to >> shift) & 0xff;
            result |= ((int) Math.round(start + (end - start) * ratio)) << shift;
        }
        return result;
    }

    private static String decorationCodes(Set<Character> decorations) {
        StringBuilder codes = new StringBuilder();
        for (char code : decorations) {
            codes.append(SECTION).append(code);
        }
        return codes.toString();
    }

    /**
     * Builds the hex form "§x" with each digit prefixed by "§", in lower case. Every caller passes
     * exactly six digits.
     */
    private static String hexCode(String hex) {
        StringBuilder code = new StringBuilder().append(SECTION).append('x');
        for (char digit : hex.toLowerCase().toCharArray()) {
            code.append(SECTION).append(digit);
        }
        return code.toString();
    }
}
