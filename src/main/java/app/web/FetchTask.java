package app.web;

import android.os.AsyncTask;

import app.dialog.ProgressDialog;

import java.util.Map;

/**
 * Runs readHtml on a background thread and delivers the result to the callback on the main thread.
 */
public final class FetchTask extends AsyncTask {

    public final String url;
    public final String path;
    public final boolean encrypted;
    public final Map headers;
    public final int connectTimeout;
    public final int readTimeout;
    public final ProgressDialog dialog;
    public final ResultCallback callback;
    public WebApi.WebResult result = null;

    public FetchTask(
            String url,
            String path,
            boolean encrypted,
            Map headers,
            int connectTimeout,
            int readTimeout,
            ProgressDialog dialog,
            ResultCallback callback) {
        super();
        this.url = url;
        this.path = path;
        this.encrypted = encrypted;
        this.headers = headers;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        this.dialog = dialog;
        this.callback = callback;
    }

    @Override
    public Object doInBackground(Object... params) {
        // Kept in a field because doInBackground returns null, so onPostExecute reads this.result
        // instead of its argument.
        result = WebApi.readHtml(
                url,
                path,
                encrypted,
                headers,
                connectTimeout,
                readTimeout);
        return null;
    }

    @Override
    public void onPostExecute(Object result) {
        // The dialog is dismissed before the callback runs, so the callback may open another one.
        if (dialog != null) dialog.dismiss();
        callback.onResult(this.result);
    }
}
