/*
 * Stand-in for minified Kotlin string helpers: split on characters and substringAfterLast.
 */
package T1;

import java.util.ArrayList;
import java.util.List;

public final class d_2 {
    private d_2() {}

    /** Splits at every occurrence of any of the delimiters, keeping empty parts. */
    public static List t0(String text, char[] delimiters) {
        List<String> parts = new ArrayList<>();
        int start = 0;
        for (int index = 0; index < text.length(); index++) {
            for (char delimiter : delimiters) {
                if (text.charAt(index) == delimiter) {
                    parts.add(text.substring(start, index));
                    start = index + 1;
                    break;
                }
            }
        }
        parts.add(text.substring(start));
        return parts;
    }

    /** The part after the last delimiter, or missing when there is none. */
    public static String v0(String text, char delimiter, String missing) {
        int index = text.lastIndexOf(delimiter);
        return index < 0 ? missing : text.substring(index + 1);
    }
}
