/*
 * Handles the yes/no answer to an install prompt. Yes hands filePath to ApkDownloader and shows a
 * warning that finishes the activity when dismissed. No finishes the activity right away.
 */
package app.dialog;

import app.web.ApkDownloader;

import com.elnonia.olo.views.ActInit;

public class InstallPromptListener implements MessageDialog.ConfirmCallback {

    public final ActInit activity;
    public final String filePath;

    public InstallPromptListener(ActInit activity, String filePath) {
        this.activity = activity;
        this.filePath = filePath;
    }

    @Override
    public void onConfirm(boolean confirm) {
        if (confirm) {
            ApkDownloader.download(this.activity.context, this.filePath);
            // With a null title the warning shows no title bar. Finishing waits for the warning's
            // dismissal, whether it comes from Exit or the back button.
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
