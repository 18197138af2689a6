/*
 * Defers building a value until it is first needed and then returns the same value on every call.
 */
package unnamed;

import java.util.function.Supplier;

/**
 * Builds its value on the first get(); until then value is Sentinels.UNINITIALIZED.
 */
public final class LazyProvider {
    public final Supplier<Object> initializer;
    /**
     * A private sentinel marks the unbuilt state, so an initializer that returns null is stored
     * and not run again.
     */
    public volatile Object value = Sentinels.UNINITIALIZED;

    public LazyProvider(Supplier<Object> initializer) {
        this.initializer = initializer;
    }

    /**
     * Synchronized, so the initializer runs at most once even when several threads call get first.
     */
    public synchronized Object get() {
        if (value == Sentinels.UNINITIALIZED) {
            value = initializer.get();
        }
        return value;
    }
}
