/*
 * When the menu dialog closes with an OK result, sends its message to the page as the code field
 * of a JSON object through JsClient.showListDialog_Response; any other result sends nothing.
 */
package app.bridge;

import android.content.DialogInterface;

import app.dialog.MenuDialog;
import app.dialog.MessageDialog;

import org.json.JSONObject;

public class ChoiceDismissListener implements DialogInterface.OnDismissListener {
    public ChoiceDismissListener(WebClientBridge webView, MenuDialog choiceDialog) {
        this.webView = webView;
        this.choiceDialog = choiceDialog;
    }

    public final WebClientBridge webView;

    public final MenuDialog choiceDialog;

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        if (choiceDialog.result == MenuDialog.Result.OK) {
            JSONObject jData = new JSONObject();
            try {
                jData.put("code", choiceDialog.message);
            } catch (Exception ex) {
                // If building the JSON fails, the error is shown in a native dialog and the page
                // gets no response at all.
                MessageDialog.showException(webView.context, ex, null);
                return;
            }
            webView.loadScript("javascript:window.JsClient.showListDialog_Response(" + jData.toString() + ")");
        }
    }
}
