package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

public final class ListUtils {
    private ListUtils() {
    }

    public static <T> ArrayList<T> plus(Collection<? extends T> items, T element) {
        ArrayList<T> result = new ArrayList<>(items);
        result.add(element);
        return result;
    }

    public static <T> List<T> toList(Iterable<? extends T> items) {
        ArrayList<T> result = new ArrayList<>();
        for (T item : items) {
            result.add(item);
        }
        return result;
    }

    /**
     * A null prefix, postfix or transform takes its default: "", "" and String.valueOf. The
     * defaults mask marks those arguments for the caller and changes nothing here.
     */
    public static <T> String joinToString(Iterable<? extends T> items, CharSequence separator, CharSequence prefix,
                                          CharSequence postfix, Function<? super T, ? extends CharSequence> transform,
                                          int defaults) {
        StringBuilder builder = new StringBuilder(prefix == null ? "" : prefix);
        boolean first = true;
        for (T item : items) {
            if (!first) {
                builder.append(separator);
            }
            first = false;
            builder.append(transform == null ? String.valueOf(item) : transform.apply(item));
        }
        return builder.append(postfix == null ? "" : postfix).toString();
    }
}
