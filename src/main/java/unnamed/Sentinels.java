/*
 * Holds one marker object that equals nothing but itself.
 */
package unnamed;

public final class Sentinels {
    // Marks a lazy value that was never built.
    public static final Object UNINITIALIZED = new Object();

    private Sentinels() {
    }
}
