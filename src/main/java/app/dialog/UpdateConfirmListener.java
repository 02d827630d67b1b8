/*
 * On yes, downloads filePath with ApkDownloader and shows a warning whose Exit button finishes the
 * activity. On no, sets forceCheck and reruns initialization through DownloadTask.
 */
package app.dialog;

import app.web.ApkDownloader;

import com.elnonia.olo.views.ActInit;

public class UpdateConfirmListener implements MessageDialog.ConfirmCallback {

    public final ActInit activity;
    public final String filePath;

    public UpdateConfirmListener(ActInit activity, String filePath) {
        this.activity = activity;
        this.filePath = filePath;
    }

    @Override
    public void onConfirm(boolean confirm) {
        if (confirm) {
            ApkDownloader.download(this.activity.context, this.filePath);
            // The null title hides the warning's title bar. Finishing waits for this dismissal
            // rather than for the download.
            MessageDialog.showWarning(this.activity.context, ActInit.translate("The new version is downloading, please have a try after re-installed."), ActInit.translate("Exit"), null, new MessageDialog.DismissCallback() {
                @Override
                public void onAction() {
                    activity.finish();
                }
            });
        } else {
            // Set before the task starts, so the flag is already true when initialize runs.
            activity.forceCheck = true;
            new DownloadTask(this).execute();
        }
    }
}
