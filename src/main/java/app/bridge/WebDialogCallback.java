/*
 * Opens the result of a web call in a separate web-view activity: on status OK it starts
 * ActDialogWebView with the returned URL, HTML and a full-screen flag, then plays a slide
 * transition; otherwise it shows the message in a native error dialog.
 */
package app.bridge;

import android.content.Intent;

import app.web.ResultCallback;
import app.dialog.MessageDialog;
import app.web.WebApi.WebResult;

import com.elnonia.olo.views.ActDialogWebView;
import com.elnonia.olomobile.app.neptunepalace.R;

public class WebDialogCallback implements ResultCallback {
    public WebDialogCallback(WebClientBridge webView, boolean fullScreen) {
        this.webView = webView;
        this.fullScreen = fullScreen;
    }

    public final WebClientBridge webView;

    public final boolean fullScreen;

    @Override
    public void onResult(WebResult result) {
        if (!result.status.equals("OK")) {
            MessageDialog.showError(webView.context, result.message, "", "", null);
        } else {
            Intent intent = new Intent(webView.context, ActDialogWebView.class);
            ActDialogWebView.setUrlExtra(intent, result.url);
            ActDialogWebView.setHtmlExtra(intent, result.html);
            // The flag travels as the string Y or N under IsFullScreen, not as a boolean extra.
            intent.putExtra("IsFullScreen", this.fullScreen ? "Y" : "N");
            webView.context.startActivity(intent);
            // overridePendingTransition has to come right after startActivity to apply to this
            // launch, which means context is an Activity here.
            webView.context.overridePendingTransition(R.animator.app_activity_slide_right_in_animator, R.animator.app_activity_slide_left_out_animator);
        }
    }
}
