/*
 * Stands in for the Flutter side in tests. It holds the other end of MainActivity's
 * PigeonMessenger, records what the host sends on the push channel, and sends method calls as
 * [method, arguments] lists. Replies collect in a list that stays empty until the reply comes, so
 * callers expecting asynchronous work poll with waitFor. runStarted plays the system's part: it
 * takes the next started service intent, then creates and starts that service.
 */
package buzz.linkx.linkx_flutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import unnamed.PigeonMessenger;

/** Acts as Dart on the messenger's other end, and as the Android host where a test needs one. */
final class Dart {
    final PigeonMessenger end;
    /**
     * Messages the host pushes, kept in arrival order.
     */
    final List<Object> events = new ArrayList<>();

    Dart(MainActivity activity) {
        end = activity.messenger.other;
        end.setMessageHandler("push", (message, reply) -> events.add(message));
    }

    /** The list gets Dart's encoded answer when it comes. */
    List<Object> call(String channel, String method, Object arguments) {
        List<Object> answer = new ArrayList<>();
        // answer::add appends the reply when it comes, so a list with one element means the call
        // has been answered.
        end.send(channel, Arrays.asList(method, arguments), answer::add);
        return answer;
    }

    static void waitFor(BooleanSupplier condition) {
        // Polls for up to 10 s, idling the main looper each round so posted work runs, and
        // sleeping 20 ms so that other threads can move.
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // fail throws AssertionError, which ends the test.
        fail("timed out");
    }

    /** Runs the next started service as the host would. */
    static <T extends Service> ServiceController<T> runStarted(Class<T> type) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = shadowOf(app).getNextStartedService();
        // Asserts that the queued intent is for the expected service, so a wrong or missing start
        // fails here and not later.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Flags 0 and startId 1 are passed, as for a first start.
        return Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }
}
