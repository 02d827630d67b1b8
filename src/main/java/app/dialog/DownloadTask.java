/*
 * Reruns the activity's initialization for UpdateConfirmListener. It feeds progress into the
 * activity's progress bar and hands the final result to showResult.
 */
package app.dialog;

import com.elnonia.olo.views.ActInit;

public class DownloadTask extends ActInit.InitTask {

    public final UpdateConfirmListener listener;

    public DownloadTask(UpdateConfirmListener listener) {
        // InitTask is an inner class of ActInit, so this qualified super call makes the listener's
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
