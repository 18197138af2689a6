/*
 * Robolectric tests for three kinds of relay. CallbackTask and ChannelResultHolder pass errors and
 * prewarm results to a ResultCallback. WebViewClientHost forwards WebView callbacks to Dart
 * channels through the PigeonMessenger pair. AttachStateListener acts when a view attaches and on
 * the view's first draw. Answers records every callback as a string, so a test can compare an
 * ordered list; work posted to the main looper shows up only after idle(), so the tests check
 * state before and after idling to tell direct delivery from posted delivery.
 */
package buzz.linkx.linkx_flutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.http.SslError;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.cloudwebrtc.webrtc.utils.AnyThreadResult;
import com.cloudwebrtc.webrtc.utils.AnyThreadSink;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.webrtc.audio.AudioProcessingOptions;
import org.webrtc.audio.JavaAudioDeviceModule;

import unnamed.ActivityTokenRegistry;
import unnamed.AttachStateListener;
import unnamed.CallbackTask;
import unnamed.ChannelResultHolder;
import unnamed.InstanceRegistry;
import unnamed.ModuleHolder;
import unnamed.PigeonHelper;
import unnamed.PigeonMessenger;
import unnamed.ResultCallback;
import unnamed.WebViewClientApi;
import unnamed.WebViewClientHost;

@RunWith(RobolectricTestRunner.class)
public class RelayTest {
    /** Writes down each answer. */
    private static final class Answers implements ResultCallback {
        /**
         * Every answer in arrival order; notImplemented adds nothing, so it leaves no trace.
         */
        final List<String> answers = new ArrayList<>();

        public void success(Object result) {
            // A success with true becomes "success true".
            answers.add("success " + result);
        }

        public void error(String errorCode, String errorMessage, Object errorDetails) {
            // An error becomes its three parts joined by spaces, e.g. "c0 m0 d0".
            answers.add(errorCode + " " + errorMessage + " " + errorDetails);
        }

        public void notImplemented() {
        }
    }

    @Test
    public void relaysDeliverErrorsAndAnswers() throws Exception {
        Answers answers = new Answers();
        // Each of these four tasks is given its code, message and details and must hand them to
        // answers before run() returns, as the count of 4 after the worker shows.
        new CallbackTask(0, new AnyThreadResult(answers), "c0", "m0", "d0").run();
        new CallbackTask(1, new AnyThreadSink(answers), "c1", "m1", "d1").run();
        new CallbackTask(2, answers, "c2", "m2", "d2").run();
        new CallbackTask(6, new ChannelResultHolder(answers), "c6", "m6", "d6").run();
        // An error from a thread that is not the main one, which must not reach answers directly.
        Thread worker = new Thread(() -> new ChannelResultHolder(answers).error("c3", "m3", "d3"));
        worker.start();
        // Joined before counting, so the worker's call has returned and the missing fifth answer
        // is waiting on the main looper rather than still running.
        worker.join();
        // The worker's error waits for the main thread.
        assertEquals(4, answers.answers.size());
        // Running the main looper delivers the worker's error last, after the four direct ones.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("c0 m0 d0", "c1 m1 d1", "c2 m2 d2", "c6 m6 d6", "c3 m3 d3"), answers.answers);

        Answers prewarm = new Answers();
        // The stub module throws SecurityException from prewarmRecording until RECORD_AUDIO is
        // granted.
        JavaAudioDeviceModule module = new JavaAudioDeviceModule(RuntimeEnvironment.getApplication());
        // The first prewarm runs without the permission and the second with it.
        new CallbackTask(4, module, new AudioProcessingOptions(), new ModuleHolder(), prewarm).run();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.RECORD_AUDIO");
        new CallbackTask(4, module, new AudioProcessingOptions(), new ModuleHolder(), prewarm).run();
        // Neither run answers before the main looper runs.
        assertTrue(prewarm.answers.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        // The failing prewarm answers "success false" and the granted one "success true", in run
        // order.
        assertEquals(Arrays.asList("success false", "success true"), prewarm.answers);
        // Exactly one entry is logged under the LiveKitPlugin tag across both runs.
        assertTrue(ShadowLog.getLogsForTag("LiveKitPlugin").size() == 1);
    }

    @Test
    public void webViewEventsReachDartWhileRegistered() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // The app's end of a messenger pair; the handlers set on messenger.other below stand for
        // Dart.
        PigeonMessenger messenger = new PigeonMessenger();
        InstanceRegistry registry = new InstanceRegistry();
        // The host sends through the API and helper, which turn objects into ids in registry.
        WebViewClientHost host = new WebViewClientHost(new WebViewClientApi(new PigeonHelper(registry, messenger)));
        Map<String, List<?>> sent = new HashMap<>();
        for (String event : Arrays.asList("onFormResubmission", "onReceivedSslError", "onReceivedRequestError", "onReceivedHttpError")) {
            String channel = "dev.flutter.pigeon.webview_flutter_android.WebViewClient." + event;
            // Each handler keeps the message it got under the event's name.
            messenger.other.setMessageHandler(channel, (message, reply) -> {
                sent.put(event, (List<?>) message);
                // Dart answers with an error list of code, message and details; the host must log
                // each one, which gives the four log lines checked at the end.
                reply.reply(Arrays.asList("dart-error", "Dart failed", null));
            });
        }
        WebView view = new WebView(activity);
        Message dontResend = Message.obtain();
        Message resend = Message.obtain();
        // SslErrorHandler has no public constructor, so Robolectric makes the instance.
        SslErrorHandler sslHandler = Shadow.newInstanceOf(SslErrorHandler.class);
        SslError sslError = new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, "https://localhost/");
        // Every method of this request returns null; only the object itself matters, since its id
        // is what Dart gets.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> null);
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() {
                return android.webkit.WebViewClient.ERROR_HOST_LOOKUP;
            }

            public CharSequence getDescription() {
                return "lookup failed";
            }
        };
        // Status 500 with no headers or body.
        WebResourceResponse response = new WebResourceResponse("text/html", "utf-8", 500, "Server Error", null, null);

        // An unregistered host sends nothing.
        host.onFormResubmission(view, dontResend, resend);
        // Idled so that anything the host might have posted has run before sent is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sent.isEmpty());

        // Asking the registry for the host's id registers it; from here on, the same calls reach
        // Dart.
        long hostId = registry.identifierOf(host);
        host.onFormResubmission(view, dontResend, resend);
        host.onReceivedSslError(view, sslHandler, sslError);
        host.onReceivedError(view, request, error);
        host.onReceivedHttpError(view, request, response);
        shadowOf(Looper.getMainLooper()).idle();
        // identifierOf gives each object the same id it was sent with, so the expected lists can
        // be built after the calls.
        long viewId = registry.identifierOf(view);
        // Each message is the host id, the view id, then the ids of the callback's two other
        // arguments.
        assertEquals(Arrays.asList(hostId, viewId, registry.identifierOf(dontResend), registry.identifierOf(resend)), sent.get("onFormResubmission"));
        assertEquals(Arrays.asList(hostId, viewId, registry.identifierOf(sslHandler), registry.identifierOf(sslError)), sent.get("onReceivedSslError"));
        // onReceivedError with a request is sent on the onReceivedRequestError channel.
        assertEquals(Arrays.asList(hostId, viewId, registry.identifierOf(request), registry.identifierOf(error)), sent.get("onReceivedRequestError"));
        assertEquals(Arrays.asList(hostId, viewId, registry.identifierOf(request), registry.identifierOf(response)), sent.get("onReceivedHttpError"));
        // One log line for each error reply from Dart.
        assertEquals(4, ShadowLog.getLogsForTag("WebViewClientHost").size());
    }

    @Test
    public void attachListenerRegistersOnceAndRunsAfterTheFirstDraw() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // Maps window tokens to their activities.
        ActivityTokenRegistry registry = new ActivityTokenRegistry();
        View view = new View(activity);
        // Registers the activity under its window token once the view is attached.
        view.addOnAttachStateChangeListener(new AttachStateListener(registry, activity));
        AtomicInteger runs = new AtomicInteger();
        // The stub a only runs the counter, so runs counts how often the listener starts its work.
        view.addOnAttachStateChangeListener(new AttachStateListener(view, new io.flutter.plugin.platform.a(runs::incrementAndGet)));
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(view.isAttachedToWindow());
        // The token exists only once the window is attached, so the registry is read after idling.
        assertNotNull(activity.getWindow().getAttributes().token);
        assertSame(activity, registry.activities.get(activity.getWindow().getAttributes().token));

        // The first draw starts the work, and the idle lets anything it posted run.
        view.getViewTreeObserver().dispatchOnDraw();
        shadowOf(Looper.getMainLooper()).idle();
        // A second draw must not run the work again, so runs stays at 1.
        view.getViewTreeObserver().dispatchOnDraw();
        assertEquals(1, runs.get());

        // Both listeners have removed themselves: attaching again registers and runs nothing.
        registry.activities.clear();
        // Swapping views detaches view and then reattaches it, which would call any listener still
        // added.
        activity.setContentView(new View(activity));
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        view.getViewTreeObserver().dispatchOnDraw();
        assertTrue(registry.activities.isEmpty());
        assertEquals(1, runs.get());
    }
}
