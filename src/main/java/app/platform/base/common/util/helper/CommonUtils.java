/*
 * Collects stateless helpers plus one shared Volley RequestQueue. Several lookups return "" rather
 * than null when something is missing, so callers can use the result directly. The two request
 * methods differ in threading: the blocking one waits on a RequestFuture and must run off the main
 * thread, while the callback one hands work to FetchTask and returns at once. Colours fall back
 * from the app config to the colour resources, and localize reads the current language from
 * AppConfig on every call.
 */
package app.platform.base.common.util.helper;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.dialog.ProgressDialog;
import app.model.FormRequest;
import app.model.ResponseData;
import app.script.ScriptEntry;
import app.script.ScriptParser;
import app.script.ScriptSection;
import app.web.AppConfig;
import app.web.FetchTask;
import app.web.ResultCallback;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.Volley;
import com.elnonia.olomobile.app.neptunepalace.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers shared by the activities, dialogs and the web API: meta-data, URLs and text, network
 * checks and requests, localization, sizes and colours.
 */
public class CommonUtils {

    /**
     * Shared by every request; getRequestQueue replaces it when the application context changes.
     */
    public static RequestQueue requestQueue = null;
    /**
     * The application context the current queue was built with.
     */
    public static Context requestQueueContext = null;

    /**
     * Application meta-data from the manifest; "" when it is absent.
     */
    public static String getMetaData(Context context, String name) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            Object value = (metaData == null) ? null : metaData.get(name);
            // Non-string values such as numbers come back as their toString text.
            return (value == null) ? "" : value.toString();
        } catch (Exception ex) {
            return "";
        }
    }

    // The build's properties are written into the manifest as meta-data.
    public static String getBuildProperty(Context context, String name) {
        return getMetaData(context, name);
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static String addUrlParam(String url, String name, String value) {
        try {
            // Only the value is encoded; the name is used as given. Example: addUrlParam("a?x=1",
            // "b", "c d") gives "a?x=1&b=c+d", and a null value gives "b=".
            return url + (url.indexOf('?') >= 0 ? "&" : "?") + name + "=" + URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * The raw (still encoded) value of a query parameter; "" when it is absent.
     */
    public static String getUrlParam(String url, String name) {
        int index = url.indexOf('?');
        if (index < 0) return "";
        // The first pair with the name wins, and a bare name gives "". Example: in "p?a=1&b", a
        // gives "1" and b gives "".
        for (String pair : url.substring(index + 1).split("&")) {
            int eq = pair.indexOf('=');
            String key = (eq < 0) ? pair : pair.substring(0, eq);
            if (key.equals(name)) return (eq < 0) ? "" : pair.substring(eq + 1);
        }
        return "";
    }

    public static String decodeUrl(String text, boolean keepOnError) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (Exception ex) {
            // URLDecoder throws on a malformed % escape; keepOnError chooses between returning the
            // input and returning "".
            return keepOnError ? text : "";
        }
    }

    /**
     * The URL without its query, up to and with the last "/" of its path.
     */
    public static String getUrlPath(String url) {
        int query = url.indexOf('?');
        if (query >= 0) url = url.substring(0, query);
        int start = url.indexOf("://");
        int slash = url.lastIndexOf('/');
        if (slash < start + 3) return url + "/";
        return url.substring(0, slash + 1);
    }

    /**
     * The text between the first start marker and the end marker after it; "" when one is missing.
     */
    public static String substringBetween(String text, String start, String end, boolean includeMarkers) {
        int from = text.indexOf(start);
        if (from < 0) return "";
        int to = text.indexOf(end, from + start.length());
        if (to < 0) return "";
        // Example: ("x[a]y", "[", "]") gives "a", or "[a]" with includeMarkers.
        return includeMarkers ? text.substring(from, to + end.length()) : text.substring(from + start.length(), to);
    }

    public static List<String> split(String text, char separator, boolean skipEmpty) {
        List<String> parts = new ArrayList<String>();
        int from = 0;
        // Looping while from equals the length lets a trailing separator yield a final empty part.
        // Example: "a,,b," gives a, "", b, ""; with skipEmpty it gives only a and b. An empty text
        // gives one empty part, or none when empty parts are skipped.
        while (from <= text.length()) {
            int to = text.indexOf(separator, from);
            if (to < 0) to = text.length();
            String part = text.substring(from, to);
            if (!(skipEmpty && part.isEmpty())) parts.add(part);
            from = to + 1;
        }
        return parts;
    }

    /**
     * Matches decimal and hex character references and six named entities; any other entity is
     * left as written.
     */
    public static final Pattern HTML_ENTITY = Pattern.compile("&(#[xX][0-9a-fA-F]+|#[0-9]+|amp|lt|gt|quot|apos|nbsp);");

    public static String decodeHtml(String text) {
        Matcher matcher = HTML_ENTITY.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            String entity = matcher.group(1);
            String value;
            // A reference too large for an int, or outside Unicode, throws from parseInt or
            // toChars.
            if (entity.startsWith("#x") || entity.startsWith("#X")) {
                value = new String(Character.toChars(Integer.parseInt(entity.substring(2), 16)));
            } else if (entity.startsWith("#")) {
                value = new String(Character.toChars(Integer.parseInt(entity.substring(1))));
            } else {
                value = entity.equals("amp") ? "&" : entity.equals("lt") ? "<" : entity.equals("gt") ? ">"
                        : entity.equals("quot") ? "\"" : entity.equals("apos") ? "'" : "\u00a0";
            }
            // quoteReplacement stops a decoded $ or backslash from being read as a group
            // reference. Example: "&lt;b&gt;&#65;" becomes "<b>A".
            matcher.appendReplacement(sb, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    public static boolean isNetworkOpen(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // Reports only that a network is connected, not that the API host answers;
        // isInternetAvailable checks the host.
        return info != null && info.isConnected();
    }

    /**
     * True when a TCP connection to the Web API's host and port opens within three seconds.
     */
    public static boolean isInternetAvailable() {
        try (Socket socket = new Socket()) {
            URI uri = new URI(AppConfig.getWebApiUrl());
            // Without an explicit port, https uses 443 and any other scheme uses 80.
            int port = uri.getPort() > 0 ? uri.getPort() : ("https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80);
            // Any failure, including an unreachable host or an invalid config URL, yields false.
            // Android's block on network calls from the main thread also ends in the catch.
            socket.connect(new InetSocketAddress(uri.getHost(), port), 3000);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    public static synchronized RequestQueue getRequestQueue(Context context) {
        Context appContext = context.getApplicationContext();
        // A different application context stops the old queue and builds a new one bound to the
        // new context.
        if (requestQueue == null || requestQueueContext != appContext) {
            if (requestQueue != null) requestQueue.stop();
            requestQueue = Volley.newRequestQueue(appContext);
            requestQueueContext = appContext;
        }
        return requestQueue;
    }

    /**
     * Blocking form request; must not run on the main thread, where Volley delivers the reply.
     */
    public static ResponseData request(Context context, String method, String url, Map<String, String> params,
                                       Map<String, String> headers, int timeout, int retries) throws Exception {
        RequestFuture<ResponseData> future = RequestFuture.newFuture();
        // A GET carries no body, so its params go into the query.
        if ("GET".equalsIgnoreCase(method)) {
            for (Map.Entry<String, String> param : params.entrySet()) url = addUrlParam(url, param.getKey(), param.getValue());
        }
        // The future serves as both the response listener and the error listener, so either a
        // response or a VolleyError completes it.
        FormRequest request = new FormRequest("GET".equalsIgnoreCase(method) ? Request.Method.GET : Request.Method.POST,
                url, params, headers, future, future);
        // A backoff multiplier of 1 keeps every attempt at the same timeout; retries of 2 allow up
        // to three attempts.
        request.setRetryPolicy(new DefaultRetryPolicy(timeout, retries, 1));
        // Linking the request lets cancelling the future cancel the request.
        future.setRequest(request);
        getRequestQueue(context).add(request);
        try {
            return future.get();
        } catch (ExecutionException ex) {
            // Unwraps the cause so callers see the VolleyError itself; a non-Exception cause keeps
            // the wrapper.
            throw (ex.getCause() instanceof Exception) ? (Exception) ex.getCause() : ex;
        }
    }

    /**
     * Reads a page or JSON in the background (WebApi.readHtml) and hands the result to the callback
     * on the main thread.
     */
    public static void request(Context context, boolean showProgress, String method, String url, boolean window,
                               Map<String, String> params, int timeout, int retries, ResultCallback callback) {
        ProgressDialog dialog = showProgress ? ProgressDialog.showProgress(context) : null;
        // Returns at once; the progress dialog, if any, goes to FetchTask together with the
        // callback.
        new FetchTask(method, url, window, params, timeout, retries, dialog, callback).execute();
    }

    public static String formatDate(Date date, String pattern) {
        // A new formatter is built on each call, since SimpleDateFormat is not thread-safe and
        // this helper is static.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    /**
     * The translation of key in the section of the current language, else the key itself.
     */
    public static String localize(String section, String key, Object... args) {
        String text = key;
        String language = AppConfig.resolveLanguage();
        // Every section is scanned without stopping, so when a key repeats, the last matching
        // entry wins. With no match, the key itself is formatted with args.
        for (ScriptSection scriptSection : ScriptParser.sections) {
            if (scriptSection.source.equals(language) && scriptSection.title.equals(section)) {
                for (ScriptEntry entry : scriptSection.entries) {
                    if (entry.key.equals(key)) text = entry.value;
                }
            }
        }
        return ScriptParser.format(text, args);
    }

    public static int screenWidth(Resources res) {
        return res.getDisplayMetrics().widthPixels;
    }

    public static int screenHeight(Resources res) {
        return res.getDisplayMetrics().heightPixels;
    }

    public static int screenWidth(Resources res, float ratio, int maxDp) {
        // Example: width 1080, ratio 0.9 and maxDp 400 at density 3 give min(972, 1200) = 972.
        return Math.min((int) (screenWidth(res) * ratio), dpToPx(res, maxDp));
    }

    public static int dpToPx(Resources res, int dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 3 dp at density 1.5 gives 5.
        return (int) (dp * res.getDisplayMetrics().density + 0.5f);
    }

    public static int getPrimaryColor(Context context) {
        // A colour in the app config overrides the resource colour; a missing or unparsable one
        // falls back.
        return parseColor(AppConfig.getPrimaryColor(), ContextCompat.getColor(context, R.color.colorPrimary));
    }

    public static int getPrimaryDarkColor(Context context) {
        return parseColor(AppConfig.getPrimaryDarkColor(), ContextCompat.getColor(context, R.color.colorPrimaryDark));
    }

    public static int parseColor(String text, int defaultColor) {
        try {
            return Color.parseColor(text);
        } catch (Exception ex) {
            return defaultColor;
        }
    }

    /**
     * Multiplies each RGB channel by (1 + factor); a negative factor darkens.
     */
    public static int darkenColor(int color, float factor) {
        // Alpha is kept. Example: red 200 with factor -0.2 becomes 160, and results are clamped to
        // 0–255.
        return Color.argb(Color.alpha(color), scaleChannel(Color.red(color), factor),
                scaleChannel(Color.green(color), factor), scaleChannel(Color.blue(color), factor));
    }

    public static int scaleChannel(int channel, float factor) {
        return Math.max(0, Math.min(255, (int) (channel * (1 + factor))));
    }

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static String readAsset(Context context, String path) throws Exception {
        try (InputStream in = context.getAssets().open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads until read returns -1, then decodes the whole buffer as UTF-8;
            // try-with-resources closes the stream.
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) out.write(buffer, 0, n);
            return out.toString("UTF-8");
        }
    }
}
