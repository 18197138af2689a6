/*
 * Concatenates the given strings with no separator or encoding, so buildUri("a", "/b") gives
 * "a/b".
 */
package unnamed;

public final class UriBuilderUtils {
    private UriBuilderUtils() {
    }

    /**
     * The parts joined in a StringBuilder, so the caller can append more.
     */
    public static StringBuilder buildUri(String... parts) {
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            // A null part appends the text "null".
            builder.append(part);
        }
        return builder;
    }
}
