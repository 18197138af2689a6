/*
 * Gives each native instance a number that Dart uses to name it, adding unknown instances on first
 * lookup.
 */
package unnamed;

import java.util.IdentityHashMap;

/**
 * The identifiers by which Dart knows native instances. Instances are told apart by identity.
 */
public final class InstanceRegistry {
    /**
     * Keyed by identity, so two equal but distinct objects get different identifiers.
     */
    public final IdentityHashMap<Object, Long> identifiers = new IdentityHashMap<>();
    /**
     * Identifiers start at 0 and only grow; none is reused for a new instance.
     */
    public long nextIdentifier;

    public boolean containsInstance(Object instance) {
        return identifiers.containsKey(instance);
    }

    /**
     * The instance's identifier; an instance the registry lacks is added first.
     */
    public synchronized long identifierOf(Object instance) {
        Long identifier = identifiers.get(instance);
        if (identifier == null) {
            identifier = nextIdentifier++;
            identifiers.put(instance, identifier);
        }
        return identifier;
    }
}
