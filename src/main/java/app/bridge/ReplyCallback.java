package app.bridge;

import app.web.JsonCallback;

/**
 * Holds the page script to call back once the JSON reply arrives.
 */
public class ReplyCallback implements JsonCallback {
    public ReplyCallback(WebClientBridge webView, String callbackScript) {
        this.webView = webView;
        this.script = callbackScript;
    }

    public final WebClientBridge webView;

    public final String script;
}
