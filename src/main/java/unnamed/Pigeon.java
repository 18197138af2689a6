/*
 * Helper for building argument lists to send on message channels.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Pigeon {
    private Pigeon() {
    }

    public static List<Object> wrapArguments(Object... arguments) {
        // Returns a growable ArrayList, unlike the fixed-size list that Arrays.asList returns.
        return new ArrayList<>(Arrays.asList(arguments));
    }
}
