/*
 * unpack matches PACKED once, unescapes the payload and the word list, then rewrites each word of
 * the payload through decode; indexes are bounded by the length of the split list rather than by
 * the count the script states.
 */
package unpacker;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Unpacks the eval(function(p,a,c,k,e,d){...}('payload',radix,count,'w0|w1|...'.split('|'),...))
 * scripts that the video hosts' pages carry: each word of the payload, read as a number in the
 * radix, is replaced by its entry in the word list where that entry is not empty.
 */
public class JsUnpacker {

    /**
     * Groups: 1 payload, 2 radix, 3 count, 4 word list. The quoted groups accept backslash escapes
     * such as \', and DOTALL lets them span lines.
     */
    private static final Pattern PACKED = Pattern.compile(
            "\\}\\s*\\(\\s*'((?:[^'\\\\]|\\\\.)*)'\\s*,\\s*(\\d+)\\s*,\\s*(\\d+)\\s*,\\s*'((?:[^'\\\\]|\\\\.)*)'\\.split\\('\\|'\\)",
            Pattern.DOTALL);
    private static final Pattern WORD = Pattern.compile("\\b\\w+\\b");
    private static final String DIGITS =
            "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

    private final String packedScript;

    public JsUnpacker(String packedScript) {
        this.packedScript = packedScript;
    }

    /** The unpacked source, or null when the text is not in the packed format. */
    public String unpack() {
        if (packedScript == null) return null;
        Matcher packed = PACKED.matcher(packedScript);
        if (!packed.find()) return null;

        String payload = unescape(packed.group(1));
        int radix = Integer.parseInt(packed.group(2));
        // The -1 limit keeps trailing empty entries: 'var|...|load|||' gives 11 entries, so
        // indexes 8 to 10 still exist and map to empty strings.
        String[] words = unescape(packed.group(4)).split("\\|", -1);

        Matcher word = WORD.matcher(payload);
        StringBuilder out = new StringBuilder();
        while (word.find()) {
            int index = decode(word.group(), radix);
            // Example from a radix 36 script: word 1 gives index 1, file; word a gives index 10,
            // whose entry is empty, so a stays a.
            String replacement = index >= 0 && index < words.length && !words[index].isEmpty()
                    ? words[index] : word.group();
            // quoteReplacement keeps any $ and \ in the words literal.
            word.appendReplacement(out, Matcher.quoteReplacement(replacement));
        }
        word.appendTail(out);
        return out.toString();
    }

    // The word read as a number in the radix (digits 0-9, a-z, A-Z), or -1 when it is not one.
    private static int decode(String word, int radix) {
        long value = 0;
        for (int i = 0; i < word.length(); i++) {
            int digit = DIGITS.indexOf(word.charAt(i));
            if (digit < 0 || digit >= radix) return -1;
            value = value * radix + digit;
            // Checked after each digit, so a very long word gives -1 instead of wrapping around.
            if (value > Integer.MAX_VALUE) return -1;
        }
        return (int) value;
    }

    private static String unescape(String text) {
        return text.replace("\\'", "'").replace("\\\\", "\\");
    }
}
