/*
 * Turns a list of arguments into the identifiers that the shared InstanceRegistry gives them.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes a message's instances as their identifiers in the registry, so that Dart can name them.
 */
public final class PigeonCodec {
    public final InstanceRegistry registry;

    public PigeonCodec(InstanceRegistry registry) {
        this.registry = registry;
    }

    public Object encode(Object message) {
        List<Object> encoded = new ArrayList<>();
        for (Object argument : (List<?>) message) {
            // Nulls stay null and instances not yet known are added; for example [a, null, a]
            // becomes [0, null, 0] in an empty registry.
            encoded.add(argument == null ? null : registry.identifierOf(argument));
        }
        return encoded;
    }
}
