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

/**
 * Performs a JSON request in the background and always answers the page script, either with data
 * or with an error response.
 */
public final class JsonTask extends AsyncTask {

    public final String url;
    public final String path;
    public final boolean encrypted;
    public final Map headers;
    public final int connectTimeout;
    public final int readTimeout;
    public final ProgressDialog dialog;
    public final JsonCallback callback;
    public JSONObject result = null;

    public JsonTask(
            String url,
            String path,
            boolean encrypted,
            Map headers,
            int connectTimeout,
            int readTimeout,
            ProgressDialog dialog,
            JsonCallback callback) {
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
        try {
            if (CommonUtils.isMainThread()) {
                throw new Exception("Can't call it in main thread for readJson.");
            }
            // This local map carries fixed request headers and is separate from this.headers,
            // which holds the caller's values plus any cached entries.
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("X-Requested-With", "XMLHttpRequest");

            // The path may name a comma-separated list of cache keys. These are matched
            // case-insensitively, but the stored spelling is sent, so "primarycolor" adds
            // "PrimaryColor". The entries are added to the caller's map.
            String wcCacheHeaders = CommonUtils.decodeUrl(CommonUtils.getUrlParam(path, "wcCacheDataKeys"), true);
            if (!"".equals(wcCacheHeaders)) {
                String[] wcCacheHeaderList = wcCacheHeaders.split(",");
                Map<String, String> webCaches = AppConfig.getWebCaches();
                for (String headerName : wcCacheHeaderList) {
                    for (String key : webCaches.keySet()) {
                        if (key.toLowerCase().equals(headerName.toLowerCase())) {
                            this.headers.put(key, webCaches.get(key));
                            break;
                        }
                    }
                }
            }
            if (encrypted) {
                // Common parameters are added only for encrypted calls.
                WebApi.addCommonParams(this.headers);
            }
            JSONObject jsonObject;
            ResponseData result;
            try {
                result = CommonUtils.request(App.context, url, path, this.headers, headers, connectTimeout, readTimeout);
            } catch (Exception ex) {
                WebApi.handleNetworkError(ex);
                throw null;
            }
            try {
                jsonObject = new JSONObject(result.body);
            } catch (Exception ex) {
                throw WebApi.createSystemException("Invalid json data.");
            }
            // Encrypted replies are validated by checkResult; plain replies are wrapped in an ok
            // envelope so both shapes look alike to the script.
            if (encrypted) {
                WebApi.checkResult(jsonObject);
            } else {
                jsonObject = WebApi.wrapOkResponse(jsonObject);
            }
            this.result = jsonObject;
        } catch (ScriptException e3) {
            result = WebApi.buildErrorResponse(
                    "_NETWORK",
                    e3.getMessage());
        } catch (NetworkException e) {
            result = WebApi.buildErrorResponse(
                    "_SERVER_AVAILABLE",
                    e.getMessage());
        } catch (BridgeException e2) {
            result = WebApi.buildErrorResponse(
                    "_SERVER_SYSTEM",
                    e2.getMessage());
        } catch (DialogException e4) {
            result = WebApi.buildErrorResponse(
                    "_SERVER_BIZ",
                    e4.getMessage());
        } catch (Exception e5) {
            result = WebApi.buildErrorResponse(
                    "_APP_SYSTEM",
                    e5.getMessage());
        }
        return null;
    }

    @Override
    public void onPostExecute(Object result) {
        if (dialog != null) dialog.dismiss();
        // Hands the JSON result back to the page script
        ReplyCallback reply = (ReplyCallback) callback;
        // The request id is escaped because it sits inside a single-quoted JS string. The result
        // is inserted as a raw object literal.
        reply.webView.loadScript(new StringBuilder("javascript:window.JsClient.ajax_Response('")
                .append(escapeJsString(String.valueOf(reply.script))).append("',")
                .append(this.result.toString()).append(")").toString());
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
