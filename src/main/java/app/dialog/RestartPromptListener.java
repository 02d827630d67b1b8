/*
 * Handles the answer to a restart prompt. Yes downloads filePath through ApkDownloader and shows a
 * warning that finishes the activity once dismissed. No finishes the activity immediately.
 */
package app.dialog;

import app.web.ApkDownloader;

import com.elnonia.olo.views.ActInit;

public class RestartPromptListener implements MessageDialog.ConfirmCallback {

    public final ActInit activity;
    public final String filePath;

    public RestartPromptListener(ActInit activity, String filePath) {
        this.activity = activity;
        this.filePath = filePath;
    }

    @Override
    public void onConfirm(boolean confirm) {
        if (confirm) {
            ApkDownloader.download(this.activity.context, this.filePath);
            // The title is null, so the warning has no title bar. The activity finishes only after
            // the warning closes.
            MessageDialog.showWarning(this.activity.context, ActInit.translate("The new version is downloading, please have a try after re-installed."), ActInit.translate("Exit"), null, new MessageDialog.DismissCallback() {
                @Override
                public void onAction() {
                    activity.finish();
                }
            });
        } else {
            this.activity.finish();
        }
    }
}
