/*
 * Supplies a new OkHttpClient on each get; sharing one client needs a wrapper such as
 * LazyProvider, which calls get only once.
 */
package unnamed;

import java.util.function.Supplier;

import okhttp3.OkHttpClient;

/**
 * Builds the push service's HTTP client.
 */
public final class ClientFactoryProvider implements Supplier<Object> {
    public final int kind;

    public ClientFactoryProvider(int kind) {
        this.kind = kind;
    }

    @Override
    public Object get() {
        return new OkHttpClient();
    }
}
