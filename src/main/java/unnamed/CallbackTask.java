/*
 * Runs one of several deferred jobs, chosen by the kind field, reading four untyped fields whose
 * meaning depends on that kind. Kinds 0 to 2 hand the fields to static helpers, and kinds 3 and 6
 * report an error through a channel result. Kind 4 prewarms audio recording and posts the outcome
 * to a handler. Kind 5 decodes a video frame, writes a JPEG thumbnail inside the app's data
 * directory and replies on the UI thread. Kinds 7 to 9 and the default forward WebViewClient
 * callbacks over a Flutter BasicMessageChannel, after checking that the host is registered.
 */
package unnamed;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import buzz.linkx.linkx_flutter.MainActivity;

import com.cloudwebrtc.webrtc.utils.AnyThreadResult;
import com.cloudwebrtc.webrtc.utils.AnyThreadSink;

import io.openim.flutter_openim_sdk.util.CommonUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.UUID;

import org.webrtc.audio.AudioProcessingOptions;
import org.webrtc.audio.JavaAudioDeviceModule;

public final class CallbackTask implements Runnable {
    // Selects which work run() performs; the other fields are read according to it.
    public final int kind;
    /**
     * The type of message, handler, task and result depends on kind; for kind 5, for example,
     * message holds the video path and handler holds the output directory.
     */
    public final Object message;
    public final Object handler;
    public final Object task;
    public final Object result;

    /**
     * Fixes kind 5, the thumbnail job; task is the activity that supplies the data directory and
     * the UI thread, and result receives the reply.
     */
    public CallbackTask(String videoPath, String outputDir, MainActivity mainActivity, ResultCallback resultCallback) {
        this.kind = 5;
        this.message = videoPath;
        this.handler = outputDir;
        this.task = mainActivity;
        this.result = resultCallback;
    }

    /**
     * The caller picks kind and must pass objects that match the casts that kind uses in run(); a
     * mismatch fails there with a ClassCastException.
     */
    public CallbackTask(int kind, Object task, Object message, Object handler, Object result) {
        this.kind = kind;
        this.task = task;
        this.message = message;
        this.handler = handler;
        this.result = result;
    }

    @Override
    public final void run() {

        // Kind values with no case of their own fall into the default branch and are treated as
        // the HTTP-error callback.
        switch (this.kind) {
            case 0:
                AnyThreadResult.a((AnyThreadResult) this.task, (String) this.message, (String) this.handler, this.result);
                return;
            case 1:
                AnyThreadSink.b((AnyThreadSink) this.task, (String) this.message, (String) this.handler, this.result);
                return;
            case 2:
                CommonUtil.b((ResultCallback) this.task, (String) this.message, (String) this.handler, this.result);
                return;
            case 3: {
                String errorCode = (String) this.message;
                String errorMessage = (String) this.handler;
                ChannelResultHolder channelResultHolder = (ChannelResultHolder) task;
                // The third field is passed through unchanged as the error details.
                channelResultHolder.result.error(errorCode, errorMessage, this.result);
                return;
            }
            case 4: {
                JavaAudioDeviceModule audioDeviceModule = (JavaAudioDeviceModule) this.task;
                AudioProcessingOptions options = (AudioProcessingOptions) this.message;
                Handler mainHandler = ((ModuleHolder) this.handler).handler;
                ResultCallback channelResult = (ResultCallback) this.result;
                // prewarmRecording runs on whichever thread runs this task, and the outcome is
                // posted to the module's handler. Any Throwable is logged and reported through
                // that handler rather than rethrown.
                try {
                    audioDeviceModule.prewarmRecording(options);
                    mainHandler.post(new ResultRunnable(channelResult, 4));
                } catch (Throwable throwable) {
                    Log.w("LiveKitPlugin", "Failed to prewarm local recording, continuing without it", throwable);
                    mainHandler.post(new ResultRunnable(channelResult, 5));
                }
                return;
            }

            case 5: {
                String videoPath = (String) message;
                String outDir = (String) handler;
                MainActivity activity = (MainActivity) task;
                ResultCallback result = (ResultCallback) this.result;

                Bitmap frame = null;
                Bitmap thumbnail = null;
                File outputFile = null;
                MediaMetadataRetriever retriever = null;

                try {
                    retriever = new MediaMetadataRetriever();
                    retriever.setDataSource(videoPath);

                    // Each dimension stays 0 when its metadata is missing or cannot be parsed,
                    // which sends the job down the unscaled branch below.
                    int width = 0;
                    int height = 0;
                    String widthStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                    if (widthStr != null) {
                        Integer w = NumberUtils.parseInt(widthStr);
                        width = w != null ? w : 0;
                    }
                    String heightStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                    if (heightStr != null) {
                        Integer h = NumberUtils.parseInt(heightStr);
                        height = h != null ? h : 0;
                    }

                    // On API 27 or later, with both dimensions known, the frame is decoded already
                    // scaled so its longer side is at most 640. For example, 1280x720 gives a
                    // scale of 0.5 and a target of 640x360, while 320x240 keeps a scale of 1.0.
                    // Otherwise, the closest sync frame at time 0 is taken at full size.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 && width > 0 && height > 0) {
                        double scale = Math.min(1.0, 640.0 / Math.max(width, height));
                        int targetW = Math.max(1, (int) (width * scale));
                        int targetH = Math.max(1, (int) (height * scale));
                        frame = FrameExtractor.scaledFrame(retriever, targetW, targetH);
                    } else {
                        frame = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                    }

                    // Turning a null frame into an exception sends it through the same catch path
                    // as every other failure.
                    if (frame == null) throw new IllegalStateException("No decodable video frame");

                    // This second pass limits the saved image to 640 on its longer side even when
                    // the frame came back unscaled. When no resize is needed, createScaledBitmap
                    // can return the frame itself, which the finally block allows for.
                    double thumbScale = Math.min(1.0, 640.0 / Math.max(frame.getWidth(), frame.getHeight()));
                    thumbnail = Bitmap.createScaledBitmap(
                            frame,
                            Math.max(1, (int) (frame.getWidth() * thumbScale)),
                            Math.max(1, (int) (frame.getHeight() * thumbScale)),
                            true
                    );

                    // Both paths are canonicalised before comparison, so "." and ".." segments and
                    // symbolic links are resolved first. The separator appended to the data
                    // directory means the data directory itself does not match, so the output
                    // directory must lie strictly below it.
                    File directory = new File(outDir).getCanonicalFile();
                    File appDataDir = new File(activity.getApplicationInfo().dataDir).getCanonicalFile();
                    String directoryPath = directory.getPath();
                    String appDataPrefix = appDataDir.getPath() + File.separator;

                    // The output directory must lie inside the app's data directory.
                    if (!UrlUtils.startsWith(directoryPath, appDataPrefix, false)) {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                    // A random UUID in the file name keeps concurrent jobs from writing to the
                    // same file.
                    outputFile = new File(directory, "video-" + UUID.randomUUID() + ".jpg");

                    try (FileOutputStream outputStream = new FileOutputStream(outputFile)) {
                        // Quality is 80. A false return becomes an exception, so the catch block
                        // deletes the partly written file.
                        boolean compressed = thumbnail.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
                        if (!compressed) {
                            throw new IllegalArgumentException("Failed requirement.");
                        }
                    }

                    String path = outputFile.getAbsolutePath();
                    // The absolute path of the written thumbnail is delivered on the UI thread.
                    activity.runOnUiThread(new ReplyRunnable(29, result, path));

                } catch (Exception e) {
                    // Any exception, including a failed directory check or compression, deletes a
                    // file that may already exist and then reports failure on the UI thread.
                    // OutOfMemoryError is not an Exception, so it has its own handler, which
                    // passes a different argument.
                    if (outputFile != null) {
                        outputFile.delete();
                    }
                    activity.runOnUiThread(new ResultRunnable(result, 6));
                } catch (OutOfMemoryError e) {
                    if (outputFile != null) {
                        outputFile.delete();
                    }
                    activity.runOnUiThread(new ResultRunnable(result, 7));
                } finally {
                    // frame and thumbnail may be the same bitmap, so the thumbnail is recycled
                    // only when it is a separate object. Errors from release are swallowed so that
                    // they do not escape run() after a reply has been sent.
                    if (thumbnail != frame && thumbnail != null) {
                        thumbnail.recycle();
                    }
                    if (frame != null) {
                        frame.recycle();
                    }
                    if (retriever != null) {
                        try {
                            retriever.release();
                        } catch (Exception ignored) {}
                    }
                }

                return;
            }
            // Performs the same error reply as kind 3.
            case 6: {
                String err = (String) this.message;
                String errMsg  = (String) this.handler;
                ((ChannelResultHolder) task).result.error(
                        err,
                        errMsg,
                        this.result
                );
                return;
            }
            case 7: {
                // Forwards onFormResubmission, where message is the WebView, handler is the
                // message to not resend and result is the message to resend.
                WebViewClientHost host          = (WebViewClientHost) task;
                WebView view           = (WebView) message;
                Message  msg      = (Message) handler;
                Message  resend = (Message) this.result;

                WebViewClientApi api  = host.api;
                ReplyCallback            reply = new ReplyCallback(6);

                PigeonHelper pigeon = api.helper;
                String channelName = "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onFormResubmission";

                // The call is forwarded only while the host is still in the pigeon instance
                // manager; otherwise nothing is sent on the channel.
                if (!pigeon.instanceManager.containsInstance(host)) {

                    PlatformError error = new PlatformError(
                            "missing-instance-error",
                            "Callback to `WebViewClient.onFormResubmission` "
                                    + "failed because native instance was not in the instance manager.",
                            "");

                } else {
                    PigeonMessenger messenger = pigeon.binaryMessenger;
                    PigeonCodec messageCodec = pigeon.createCodec();

                    // A new channel is built for each call from the helper's messenger and codec.
                    // The arguments are the host followed by the callback's parameters in order,
                    // and the reply goes to an adapter that wraps a ReplyCallback.
                    BasicMessageChannel channel = new BasicMessageChannel(
                            messenger,
                            channelName,
                            messageCodec,
                            null);

                    channel.send(Pigeon.wrapArguments(host, view, msg, resend), new ReplyAdapter(29, reply));
                }
                return;
            }
            // Forwards onReceivedSslError; it sends the SslErrorHandler together with the error.
            case 8: {
                WebViewClientHost host2  = (WebViewClientHost) this.task;
                WebView           view2   = (WebView) this.message;
                SslErrorHandler   sslHandler    = (SslErrorHandler) this.handler;
                SslError          sslError    = (SslError) this.result;

                WebViewClientApi api2  = host2.api;
                ReplyCallback      reply2 = new ReplyCallback(6);

                PigeonHelper pigeon2 = api2.helper;
                String channelName = "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedSslError";

                // As in kind 7, an unregistered host means no message is sent.
                if (!pigeon2.instanceManager.containsInstance(host2)) {

                    PlatformError noInstance = new PlatformError(
                            "missing-instance-error",
                            "Callback to `WebViewClient.onReceivedSslError` "
                                    + "failed because native instance was not in the instance manager.",
                            "");

                } else {
                    PigeonMessenger messenger2 = pigeon2.binaryMessenger;
                    PigeonCodec codec = pigeon2.createCodec();

                    BasicMessageChannel channel = new BasicMessageChannel(
                            messenger2,
                            channelName,
                            codec,
                            null);

                    channel.send(Pigeon.wrapArguments(host2, view2, sslHandler, sslError), new ReplyAdapter(0, reply2));
                }
                return;
            }
            // Forwards onReceivedRequestError with the request and the WebResourceError.
            case 9: {
                WebViewClientHost host3    = (WebViewClientHost) this.task;
                WebView view3     = (WebView) this.message;
                WebResourceRequest req     = (WebResourceRequest) this.handler;
                WebResourceError   error   = (WebResourceError) this.result;

                WebViewClientApi api3  = host3.api;
                ReplyCallback    reply3 = new ReplyCallback(6);

                PigeonHelper pigeon3 = api3.helper;
                String channelName = "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedRequestError";

                if (!pigeon3.instanceManager.containsInstance(host3)) {

                    PlatformError noInstance = new PlatformError(
                            "missing-instance-error",
                            "Callback to `WebViewClient.onReceivedRequestError` "
                                    + "failed because native instance was not in the instance manager.",
                            "");

                } else {
                    PigeonMessenger messenger3 = pigeon3.binaryMessenger;
                    PigeonCodec codec = pigeon3.createCodec();

                    BasicMessageChannel channel = new BasicMessageChannel(
                            messenger3,
                            channelName,
                            codec,
                            null);

                    channel.send(Pigeon.wrapArguments(host3, view3, req, error), new ReplyAdapter(26, reply3));
                }
                return;
            }

            // Forwards onReceivedHttpError with the request and the error response, and follows
            // the same instance check as the other WebView kinds.
            default: {
                WebViewClientHost host4       = (WebViewClientHost) this.task;
                WebView view4        = (WebView) this.message;
                WebResourceRequest  req     = (WebResourceRequest)  this.handler;
                WebResourceResponse resp    = (WebResourceResponse) this.result;

                WebViewClientApi api4  = host4.api;
                ReplyCallback    reply4 = new ReplyCallback(6);

                PigeonHelper pigeon4 = api4.helper;
                String channelName = "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedHttpError";

                if (!pigeon4.instanceManager.containsInstance(host4)) {

                    PlatformError noInstance4 = new PlatformError(
                            "missing-instance-error",
                            "Callback to `WebViewClient.onReceivedHttpError` "
                                    + "failed because native instance was not in the instance manager.",
                            "");

                } else {
                    PigeonMessenger messenger = pigeon4.binaryMessenger;
                    PigeonCodec codec = pigeon4.createCodec();

                    BasicMessageChannel channel = new BasicMessageChannel(
                            messenger,
                            channelName,
                            codec,
                            null);

                    // Each WebView kind passes a different first argument to ReplyAdapter but
                    // wraps the same kind of ReplyCallback.
                    channel.send(Pigeon.wrapArguments(host4, view4, req, resp), new ReplyAdapter(19, reply4));
                }
            }
        }

    }
}
