/*
 * Small helpers that build new ArrayLists from collections and iterables.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class ListUtils {
    private ListUtils() {
    }

    /**
     * Copies items and appends element; items itself is never changed.
     */
    public static <T> ArrayList<T> plus(Collection<? extends T> items, T element) {
        ArrayList<T> result = new ArrayList<>(items);
        result.add(element);
        return result;
    }

    /**
     * Copies in iteration order; an empty iterable gives an empty list.
     */
    public static <T> List<T> toList(Iterable<? extends T> items) {
        ArrayList<T> result = new ArrayList<>();
        for (T item : items) {
            result.add(item);
        }
        return result;
    }
}
