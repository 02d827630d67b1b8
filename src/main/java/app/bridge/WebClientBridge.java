/*
 * Exposes itself to page scripts as the WebClientBridge object, so each @JavascriptInterface
 * method is a call the page can make. Those calls arrive off the UI thread, so every one of them
 * hands its work to runOnUi. Requests go out through JsonTask or CommonUtils.request with a 30 s
 * timeout and 2 retries. Location answers and stored notifications go back to the page as
 * javascript: URLs run by loadScript. The owning activity must forward its permission results to
 * onRequestPermissionsResult, because getLocation may only ask for permission, and the answer then
 * arrives there.
 */
package app.bridge;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.dialog.DateTimeDialog;
import app.dialog.ListDialog;
import app.dialog.MenuDialog;
import app.dialog.MessageDialog;
import app.platform.base.common.util.helper.CommonUtils;
import app.web.JsonTask;
import app.web.ResultCallback;
import app.web.WebApi;

import com.elnonia.olo.App;
import com.elnonia.olomobile.app.neptunepalace.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A web view whose page scripts reach native dialogs, requests and location through the
 * "WebClientBridge" JavaScript interface. Answers go back through window.JsClient.*_Response.
 */
public class WebClientBridge {

    /**
     * Request code passed to requestPermissions in getLocation; onRequestPermissionsResult acts
     * only on results that carry it.
     */
    public static final int LOCATION_PERMISSION_REQUEST = 1001;

    /**
     * A bar button whose click goes to the listener it holds at click time.
     */
    public static class FnButton {
        public final Button button;
        /**
         * Null until assigned; the constructor assigns it before wiring the button.
         */
        public View.OnClickListener clickListener = null;

        public FnButton(Button button) {
            this.button = button;
        }
    }

    /**
     * The owning activity, used for UI-thread posting, dialogs and permission checks.
     */
    public final Activity context;
    public final WebView webView;
    /**
     * Set only when the bridge is built as a dialog; otherwise null, which hideDialogClose
     * tolerates.
     */
    public FnButton closeButton = null;

    /**
     * The web view goes into root; full screen puts it at index 0 so the bars stay above it. A
     * dialog's close button finishes the activity.
     */
    public WebClientBridge(final Activity activity, ViewGroup root, boolean dialog, boolean fullScreen) {
        this.context = activity;
        this.webView = new WebView(activity);
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setDomStorageEnabled(true);
        this.webView.addJavascriptInterface(this, "WebClientBridge");
        // Index -1 appends the web view after the existing children; 0 puts it first.
        root.addView(this.webView, fullScreen ? 0 : -1,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        if (dialog) {
            // The layout must contain this button when dialog is true; otherwise findViewById
            // returns null and wiring the click fails with a NullPointerException.
            closeButton = new FnButton((Button) activity.findViewById(R.id.c_btnClose));
            closeButton.clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.finish();
                }
            };
            closeButton.button.setOnClickListener(new ButtonClickListener(closeButton));
        }
    }

    public void hideDialogClose() {
        if (closeButton != null) closeButton.button.setVisibility(View.GONE);
    }

    public void loadHtml(String url, String html) {
        // The url serves only as the base for the HTML's relative links and scripts; no history
        // URL is given.
        webView.loadDataWithBaseURL(url, html, "text/html", "UTF-8", null);
    }

    /**
     * Scripts run by loading a javascript: URL, and loadUrl must happen on the UI thread, so any
     * thread may call this.
     */
    public void loadScript(final String script) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(script);
            }
        });
    }

    public void destroy() {
        webView.destroy();
    }

    /**
     * Hands each kept push message to the page, oldest first, and forgets it.
     */
    public void dispatchNotifications() {
        List<String> keys = App.keysWithPrefix("Notification_");
        // Keys are "Notification_" plus a number, and substring(13) skips that 13-character
        // prefix. As a result, Notification_10 sorts after Notification_9 by number rather than as
        // text.
        keys.sort((a, b) -> Integer.parseInt(a.substring(13)) - Integer.parseInt(b.substring(13)));
        for (String key : keys) {
            // Each stored value is pasted into the script as it stands, so it must already be a
            // JavaScript expression such as JSON.
            loadScript("javascript:window.JsClient.notification_Response(" + App.getValue(key) + ")");
            App.removeValue(key);
        }
    }

    public void onRequestPermissionsResult(int requestCode, int[] grantResults) {
        if (requestCode != LOCATION_PERMISSION_REQUEST) return;
        // An empty grantResults, as when the prompt is cancelled, counts as denied and answers
        // result 5 with no location.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startLocation();
        } else {
            answerLocation(5, LocationHelper.localize("Location permission denied.", new Object[0]), null);
        }
    }

    // Runs page requests on the UI thread; a failure is shown as an error dialog.
    public void runOnUi(final Action action) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any exception from the action, such as malformed JSON from the page, stops
                    // here and never reaches the page's call.
                    action.run();
                } catch (Exception ex) {
                    MessageDialog.showException(context, ex, null);
                }
            }
        });
    }

    public interface Action {
        void run() throws Exception;
    }

    @JavascriptInterface
    public void ajax(final String requestId, final String method, final String url, final String paramsJson, final boolean encrypted) {
        runOnUi(new Action() {
            @Override
            public void run() throws Exception {
                // The page's URL is wrapped with WebApi.buildApiUrl. The requestId travels in the
                // ReplyCallback so the reply can be matched to its call.
                new JsonTask(method, WebApi.buildApiUrl(url), encrypted, toMap(paramsJson), 30000, 2, null,
                        new ReplyCallback(WebClientBridge.this, requestId)).execute();
            }
        });
    }

    // Reads a page in the background; the callback shows it.
    public void requestPage(final String url, final String paramsJson, final ResultCallback callback) {
        runOnUi(new Action() {
            @Override
            public void run() throws Exception {
                // Shows a progress dialog and posts the parameters to the API URL; the given
                // callback decides what happens to the page.
                CommonUtils.request(context, true, "POST", WebApi.buildApiUrl(url), true, toMap(paramsJson), 30000, 2, callback);
            }
        });
    }

    @JavascriptInterface
    public void redirect(String url, String paramsJson, boolean showMessage) {
        requestPage(url, paramsJson, new JsRedirectCallback(this, showMessage));
    }

    @JavascriptInterface
    public void openDialog(String url, String paramsJson, boolean fullScreen) {
        requestPage(url, paramsJson, new WebDialogCallback(this, fullScreen));
    }

    @JavascriptInterface
    public void showListDialog(final String title, final String itemsJson) {
        runOnUi(new Action() {
            @Override
            public void run() throws Exception {
                List<ListDialog.ListItem> items = new ArrayList<ListDialog.ListItem>();
                JSONArray array = new JSONArray(itemsJson);
                for (int i = 0; i < array.length(); i++) {
                    // Each element needs string fields value and label. A missing one throws, and
                    // runOnUi shows an error dialog instead of the list.
                    items.add(new ListDialog.ListItem(array.getJSONObject(i).getString("value"), array.getJSONObject(i).getString("label")));
                }
                ListDialog dialog = new ListDialog(context, title, items);
                dialog.setOnDismissListener(new ListDismissListener(WebClientBridge.this, dialog));
                dialog.show();
            }
        });
    }

    @JavascriptInterface
    public void showMenuDialog(final String itemsJson) {
        runOnUi(new Action() {
            @Override
            public void run() throws Exception {
                List<MenuDialog.MenuItem> items = new ArrayList<MenuDialog.MenuItem>();
                JSONArray array = new JSONArray(itemsJson);
                for (int i = 0; i < array.length(); i++) {
                    // Items take the same value/label shape as the list dialog.
                    items.add(new MenuDialog.MenuItem(array.getJSONObject(i).getString("value"), array.getJSONObject(i).getString("label")));
                }
                MenuDialog dialog = new MenuDialog(context, items);
                dialog.setOnDismissListener(new ChoiceDismissListener(WebClientBridge.this, dialog));
                dialog.show();
            }
        });
    }

    @JavascriptInterface
    public void showDateTimeDialog() {
        runOnUi(new Action() {
            @Override
            public void run() throws Exception {
                DateTimeDialog dialog = new DateTimeDialog(context);
                dialog.setOnDismissListener(new DateTimeDismissListener(WebClientBridge.this, dialog));
                dialog.show();
            }
        });
    }

    @JavascriptInterface
    public void getLocation() {
        runOnUi(new Action() {
            @Override
            public void run() throws Exception {
                // With the permission already held, location starts at once. Otherwise the system
                // prompt is shown, and the flow resumes in onRequestPermissionsResult.
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    startLocation();
                } else {
                    ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_REQUEST);
                }
            }
        });
    }

    public void startLocation() {
        new LocationHelper().start(context, true, new LocationHelper.LocationListener() {
            @Override
            public void onLocationResult(int result, String message, JSONObject locationInfo) {
                // Every result, success or failure, reaches the page through answerLocation.
                answerLocation(result, message, locationInfo);
            }
        });
    }

    public void answerLocation(int result, String message, JSONObject location) {
        JSONObject jData = new JSONObject();
        try {
            jData.put("result", result);
            jData.put("message", message);
            // JSONObject.NULL keeps the key present with a null value; putting a Java null would
            // remove the key instead.
            jData.put("location", location == null ? JSONObject.NULL : location);
        } catch (Exception ex) { }
        // The page receives an object such as {"result":5,"message":"…","location":null}.
        loadScript("javascript:window.JsClient.getLocation_Response(" + jData.toString() + ")");
    }

    // Page parameters arrive as a JSON object of strings.
    public static Map<String, String> toMap(String paramsJson) throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        // Null or blank input yields an empty map, so pages may pass nothing.
        if (paramsJson == null || paramsJson.trim().isEmpty()) return params;
        JSONObject json = new JSONObject(paramsJson);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Example: {"a":"1","b":"x"} gives a=1 and b=x. A parse error propagates, and runOnUi
            // turns it into an error dialog.
            params.put(key, json.getString(key));
        }
        return params;
    }
}
