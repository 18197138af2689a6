/*
 * Holds the PigeonHelper through which the web view client's events are sent.
 */
package unnamed;

public final class WebViewClientApi {
    public final PigeonHelper helper;

    public WebViewClientApi(PigeonHelper helper) {
        this.helper = helper;
    }
}
