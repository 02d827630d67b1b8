/*
 * When the list dialog closes with OK, sends the chosen resultText to the page as the code field
 * of a JSON object through JsClient.showListDialog_Response; other results send nothing.
 */
package app.bridge;

import android.content.DialogInterface;

import app.dialog.ListDialog;
import app.dialog.MessageDialog;

import org.json.JSONObject;

public class ListDismissListener implements DialogInterface.OnDismissListener {
    public ListDismissListener(WebClientBridge webView, ListDialog listDialog) {
        this.webView = webView;
        this.listDialog = listDialog;
    }

    public final WebClientBridge webView;

    public final ListDialog listDialog;

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        if (listDialog.result == ListDialog.ListResult.OK) {
            JSONObject jData = new JSONObject();
            try {
                jData.put("code", listDialog.resultText);
            } catch (Exception ex) {
                // If building the JSON fails, the error is shown in a native dialog and the page
                // gets no response.
                MessageDialog.showException(webView.context, ex, null);
                return;
            }
            webView.loadScript("javascript:window.JsClient.showListDialog_Response(" + jData.toString() + ")");
        }
    }
}
