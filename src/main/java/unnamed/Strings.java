/*
 * Offers small CharSequence helpers for emptiness, splitting on a set of single characters, and
 * substring search.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class Strings {
    private Strings() {
    }

    public static boolean isEmpty(CharSequence text) {
        // A null text throws NullPointerException instead of counting as empty.
        return text.length() == 0;
    }

    /**
     * Splits at each of the delimiters; empty parts are kept.
     */
    public static List<String> split(CharSequence text, char[] delimiters) {
        List<String> parts = new ArrayList<>();
        // The delimiters become a String only so that indexOf can test whether a char is one of
        // them.
        String delimiterSet = new String(delimiters);
        int start = 0;
        for (int index = 0; index < text.length(); index++) {
            if (delimiterSet.indexOf(text.charAt(index)) >= 0) {
                parts.add(text.subSequence(start, index).toString());
                start = index + 1;
            }
        }
        // The last part is always added, so "a,,b" split on ',' gives [a, "", b], and empty text
        // gives one empty part.
        parts.add(text.subSequence(start, text.length()).toString());
        return parts;
    }

    public static boolean contains(CharSequence text, CharSequence other) {
        return text.toString().contains(other);
    }
}
