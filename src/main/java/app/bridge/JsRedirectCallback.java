/*
 * Handles the result of a web call that should replace the current page: on status OK it loads the
 * returned HTML under the returned URL in the bridge's web view. On failure, showMessage picks who
 * reports it: true hands the message to the page's redirect_ErrorResponse, false shows a native
 * error dialog.
 */
package app.bridge;

import org.json.JSONObject;

import app.web.ResultCallback;
import app.dialog.MessageDialog;
import app.web.WebApi.WebResult;

public class JsRedirectCallback implements ResultCallback {
    public JsRedirectCallback(WebClientBridge webView, boolean showMessage) {
        this.webView = webView;
        this.showMessage = showMessage;
    }

    public final WebClientBridge webView;

    public final boolean showMessage;

    @Override
    public void onResult(WebResult result) {
        if (!result.status.equals("OK")) {
            if (showMessage) {
                JSONObject jData = new JSONObject();
                try {
                    jData.put("message", result.message);
                } catch (Exception ex) { }
                webView.loadScript("javascript:window.JsClient.redirect_ErrorResponse(" + jData.toString() + ")");
            } else {
                MessageDialog.showError(webView.context, result.message, "", "", null);
            }
        } else {
            webView.loadHtml(result.url, result.html);
        }
    }
}
