/*
 * Runs the activity's initialization as an InitTask. It shows progress on the activity's progress
 * bar and passes the final result to showResult.
 */
package app.dialog;

import com.elnonia.olo.views.ActInit;

public class ProgressTask extends ActInit.InitTask {

    public final ActInit activity;

    public ProgressTask(ActInit activity) {
        // The qualified super call makes this activity the enclosing instance of the inner
        // InitTask.
        activity.super();
        this.activity = activity;
    }

    @Override
    public ActInit.InitResult doInBackground(Void... values) {
        return this.activity.initialize(this);
    }

    @Override
    public void onProgressUpdate(Integer... values) {
        // Only the first progress value is shown.
        this.activity.progressBar.setProgress(values[0]);
    }

    @Override
    public void onPostExecute(ActInit.InitResult result) {
        this.activity.showResult(result);
    }
}
