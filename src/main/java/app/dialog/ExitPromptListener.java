/*
 * Answers the update prompt. Yes starts downloading filePath through ApkDownloader and then shows
 * a warning whose Exit button finishes the activity. No finishes the activity at once.
 */
package app.dialog;

import app.web.ApkDownloader;

import com.elnonia.olo.views.ActInit;

public class ExitPromptListener implements MessageDialog.ConfirmCallback {

    public final ActInit activity;
    public final String filePath;

    public ExitPromptListener(ActInit activity, String filePath) {
        this.activity = activity;
        this.filePath = filePath;
    }

    @Override
    public void onConfirm(boolean confirm) {
        if (confirm) {
            ApkDownloader.download(this.activity.context, this.filePath);
            // The null title makes MessageDialog hide its title bar. The activity finishes only
            // when this warning is dismissed, not when the download starts.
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
