/*
 * Supplies a Handler bound to the main looper for posting work onto the main thread.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

/**
 * Where the audio module answers: the main thread.
 */
public final class ModuleHolder {
    public final Handler handler = new Handler(Looper.getMainLooper());
}
