/*
 * A WebViewClient that does no work inside its callbacks. Each callback is wrapped in a
 * CallbackTask that carries a kind number, this host and the callback's arguments, and the task is
 * posted to LinkxCallService.mainHandler. The overrides do not call super, so the platform
 * defaults are not applied here. Every callback returns at once, and the posted task runs later on
 * the main thread.
 */
package unnamed;

import android.net.http.SslError;
import android.os.Message;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import buzz.linkx.linkx_flutter.LinkxCallService;

/**
 * Hands a web view's events to Dart through api. They are sent from the main thread, where the
 * messenger is used.
 */
public final class WebViewClientHost extends WebViewClient {
    public final WebViewClientApi api;

    public WebViewClientHost(WebViewClientApi api) {
        this.api = api;
    }

    @Override
    public void onFormResubmission(WebView view, Message dontResend, Message resend) {
        // Both the dontResend and resend messages go with the task, so whoever runs it chooses
        // which one to send.
        LinkxCallService.mainHandler.post(new CallbackTask(7, this, view, dontResend, resend));
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // The SslErrorHandler is passed along, so proceed or cancel is decided only when the task
        // runs, after this method has returned.
        LinkxCallService.mainHandler.post(new CallbackTask(8, this, view, handler, error));
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Only this variant of onReceivedError, the one that takes a request, is overridden.
        LinkxCallService.mainHandler.post(new CallbackTask(9, this, view, request, error));
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        LinkxCallService.mainHandler.post(new CallbackTask(10, this, view, request, errorResponse));
    }
}
