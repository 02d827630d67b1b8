package app.bridge;

import app.web.JsonCallback;

/**
 * Holds the web view and the page's request id to answer once the JSON reply arrives.
 */
public class ReplyCallback implements JsonCallback {
    public ReplyCallback(WebClientBridge webView, String requestId) {
        this.webView = webView;
        this.requestId = requestId;
    }

    public final WebClientBridge webView;

    public final String requestId;
}
