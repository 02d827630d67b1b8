/*
 * Runs WebApi.readHtml on an AsyncTask worker thread and hands the resulting WebResult to a
 * ResultCallback on the main thread. doInBackground stores the result in the result field and
 * returns null, so onPostExecute ignores its own argument and reads the field instead. The
 * optional progress dialog is dismissed before the callback runs. The callback is invoked without
 * a null check, so it must be supplied.
 */
package app.web;

import android.os.AsyncTask;

import app.dialog.ProgressDialog;

import java.util.Map;

public final class FetchTask extends AsyncTask {

    public final String method;
    public final String url;
    public final boolean window;
    public final Map params;
    public final int timeout;
    public final int retries;
    public final ProgressDialog dialog;
    public final ResultCallback callback;
    public WebApi.WebResult result = null;

    public FetchTask(
            String method,
            String url,
            boolean window,
            Map params,
            int timeout,
            int retries,
            ProgressDialog dialog,
            ResultCallback callback) {
        super();
        this.method = method;
        this.url = url;
        this.window = window;
        this.params = params;
        this.timeout = timeout;
        this.retries = retries;
        this.dialog = dialog;
        this.callback = callback;
    }

    @Override
    public Object doInBackground(Object... values) {
        result = WebApi.readHtml(
                method,
                url,
                window,
                params,
                timeout,
                retries);
        return null;
    }

    @Override
    public void onPostExecute(Object result) {
        if (dialog != null) dialog.dismiss();
        callback.onResult(this.result);
    }
}
