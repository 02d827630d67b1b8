/*
 * Reruns the activity's initialization for UpdateCheckListener. It shows progress on the
 * activity's progress bar and passes the final result to showResult.
 */
package app.dialog;

import com.elnonia.olo.views.ActInit;

public class UpdateDownloadTask extends ActInit.InitTask {

    public final UpdateCheckListener listener;

    public UpdateDownloadTask(UpdateCheckListener listener) {
        // InitTask is an inner class of ActInit, so this qualified call makes the listener's
        // activity its enclosing instance.
        listener.activity.super();
        this.listener = listener;
    }

    @Override
    public ActInit.InitResult doInBackground(Void... values) {
        return this.listener.activity.initialize(this);
    }

    @Override
    public void onProgressUpdate(Integer... values) {
        // Only the first progress value is used.
        this.listener.activity.progressBar.setProgress(values[0]);
    }

    @Override
    public void onPostExecute(ActInit.InitResult result) {
        this.listener.activity.showResult(result);
    }
}
