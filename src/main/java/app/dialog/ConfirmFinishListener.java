/*
 * Handles a yes/no answer: yes opens filePath through the activity's openUrl, and either answer
 * then finishes the activity.
 */
package app.dialog;

import com.elnonia.olo.views.ActInit;

public class ConfirmFinishListener implements MessageDialog.ConfirmCallback {

    public final ActInit activity;
    public final String filePath;

    public ConfirmFinishListener(ActInit activity, String filePath) {
        this.activity = activity;
        this.filePath = filePath;
    }

    @Override
    public void onConfirm(boolean confirm) {
        if (confirm) {
            this.activity.openUrl(this.filePath);
        }
        // Runs for both answers, after the URL is opened on yes.
        this.activity.finish();
    }
}
