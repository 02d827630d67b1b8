/*
 * On yes, opens filePath through the activity and finishes it. On no, sets forceCheck and reruns
 * initialization with UpdateDownloadTask, whose result goes to showResult.
 */
package app.dialog;

import com.elnonia.olo.views.ActInit;

public class UpdateCheckListener implements MessageDialog.ConfirmCallback {

    public final ActInit activity;
    public final String filePath;

    public UpdateCheckListener(ActInit activity, String filePath) {
        this.activity = activity;
        this.filePath = filePath;
    }

    @Override
    public void onConfirm(boolean confirm) {
        if (confirm) {
            this.activity.openUrl(this.filePath);
            this.activity.finish();
        } else {
            // Set before the task starts, so the flag is already true when initialize runs.
            this.activity.forceCheck = true;
            new UpdateDownloadTask(this).execute();
        }
    }
}
