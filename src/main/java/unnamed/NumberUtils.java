/*
 * Parses decimal text into an Integer, returning null instead of throwing.
 */
package unnamed;

public final class NumberUtils {
    private NumberUtils() {
    }

    /**
     * Null when the text is not a decimal int.
     */
    public static Integer parseInt(String text) {
        try {
            return Integer.valueOf(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
