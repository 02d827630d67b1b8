/*
 * Performs a JSON HTTP request on an AsyncTask worker thread and delivers the outcome to a page
 * script in a WebView. doInBackground adds any requested web cache values to the caller's params
 * map, and also the common parameters for encrypted calls. It then sends the request, parses the
 * body and turns every failure into an error response. onPostExecute dismisses the dialog and
 * injects the JSON into the page. The callback must be a ReplyCallback, because it is cast to one
 * to find the WebView and the request ID.
 */
package app.web;

import android.os.AsyncTask;

import app.bridge.ReplyCallback;
import app.dialog.ProgressDialog;
import app.errors.BridgeException;
import app.errors.DialogException;
import app.errors.NetworkException;
import app.errors.ScriptException;
import app.model.ResponseData;

import app.platform.base.common.util.helper.CommonUtils;

import com.elnonia.olo.App;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class JsonTask extends AsyncTask {

    public final String method;
    public final String url;
    public final boolean encrypted;
    public final Map params;
    public final int timeout;
    public final int retries;
    public final ProgressDialog dialog;
    public final JsonCallback callback;
    public JSONObject result = null;

    public JsonTask(
            String method,
            String url,
            boolean encrypted,
            Map params,
            int timeout,
            int retries,
            ProgressDialog dialog,
            JsonCallback callback) {
        super();
        this.method = method;
        this.url = url;
        this.encrypted = encrypted;
        this.params = params;
        this.timeout = timeout;
        this.retries = retries;
        this.dialog = dialog;
        this.callback = callback;
    }

    @Override
    public Object doInBackground(Object... values) {
        try {
            // The request blocks, so running on the main thread is refused; this plain Exception
            // is caught below and becomes an _APP_SYSTEM error response.
            if (CommonUtils.isMainThread()) {
                throw new Exception("Can't call it in main thread for readJson.");
            }
            // This local map carries fixed request headers and is separate from this.params,
            // which holds the caller's values plus any cached entries.
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("X-Requested-With", "XMLHttpRequest");

            // The URL may name a comma-separated list of cache keys. These are matched
            // case-insensitively, but the stored spelling is sent, so "primarycolor" adds
            // "PrimaryColor". The entries are added to the caller's map.
            String wcCacheHeaders = CommonUtils.decodeUrl(CommonUtils.getUrlParam(url, "wcCacheDataKeys"), true);
            if (!"".equals(wcCacheHeaders)) {
                String[] wcCacheHeaderList = wcCacheHeaders.split(",");
                Map<String, String> webCaches = AppConfig.getWebCaches();
                for (String headerName : wcCacheHeaderList) {
                    for (String key : webCaches.keySet()) {
                        if (key.toLowerCase().equals(headerName.toLowerCase())) {
                            this.params.put(key, webCaches.get(key));
                            break;
                        }
                    }
                }
            }
            // this.params must be a non-null, mutable map, because both the cache lookup above and
            // addCommonParams write into it.
            if (encrypted) {
                WebApi.addCommonParams(this.params);
            }
            JSONObject jsonObject;
            ResponseData data;
            try {
                data = CommonUtils.request(App.context, method, url, this.params, headers, timeout, retries);
            } catch (Exception ex) {
                WebApi.handleNetworkError(ex);
                throw null;
            }
            try {
                // A body that is not a JSON object is reported as a system exception rather than
                // passed on to the page.
                jsonObject = new JSONObject(data.body);
            } catch (Exception ex) {
                throw WebApi.createSystemException("Invalid json data.");
            }
            // Encrypted replies are inspected by checkResult. Plain replies are not inspected and
            // are wrapped as a success response.
            if (encrypted) {
                WebApi.checkResult(jsonObject);
            } else {
                jsonObject = WebApi.wrapOkResponse(jsonObject);
            }
            this.result = jsonObject;
        } catch (ScriptException e) {
            // Each exception type maps to a fixed error code. The catches are tried in order, so
            // the first matching type decides, and anything else becomes _APP_SYSTEM. Every normal
            // path leaves result set, which onPostExecute relies on when it calls toString.
            result = WebApi.buildErrorResponse(
                    "_NETWORK",
                    e.getMessage());
        } catch (NetworkException e) {
            result = WebApi.buildErrorResponse(
                    "_SERVER_AVAILABLE",
                    e.getMessage());
        } catch (BridgeException e) {
            result = WebApi.buildErrorResponse(
                    "_SERVER_SYSTEM",
                    e.getMessage());
        } catch (DialogException e) {
            result = WebApi.buildErrorResponse(
                    "_SERVER_BIZ",
                    e.getMessage());
        } catch (Exception e) {
            result = WebApi.buildErrorResponse(
                    "_APP_SYSTEM",
                    e.getMessage());
        }
        return null;
    }

    @Override
    public void onPostExecute(Object result) {
        if (dialog != null) dialog.dismiss();
        // Hands the JSON result back to the page script
        ReplyCallback reply = (ReplyCallback) callback;
        // The request ID is escaped before being placed inside the single-quoted JS string. The
        // result is inserted as a raw JSON literal, so the page receives an object rather than a
        // string.
        reply.webView.loadScript("javascript:window.JsClient.ajax_Response('"
                + escapeJsString(String.valueOf(reply.requestId)) + "'," + this.result.toString() + ")");
    }

    private static String escapeJsString(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c < 128 && Character.isLetterOrDigit(c)) {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }
}
