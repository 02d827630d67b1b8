/*
 * A Volley request that sends a map of params as a URL-encoded body with custom headers, and
 * delivers the response as a ResponseData holding the decoded body text and the request URL.
 * Volley calls getHeaders and getBody when it sends, parseNetworkResponse when the reply arrives,
 * then deliverResponse, which hands the data to the listener. Caching is turned off in the
 * constructor.
 */
package app.model;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class FormRequest extends Request<ResponseData> {

    public final Response.Listener<ResponseData> listener;

    /**
     * The caller's map, used as is; it must not be null for POST because its size is read, and an
     * empty POST map gets a placeholder entry added to it.
     */
    public final Map<String, String> params;

    public final Map<String, String> headers;

    /**
     * Make a request that sends the params form-encoded and returns the response body as text.
     *
     * @param method        request method
     * @param url           URL of the request to make
     * @param params        Map of request parameters
     * @param headers       Map of request headers
     * @param listener      Listener to receive the response data
     * @param errorListener Error listener
     */
    public FormRequest(int method, String url, Map<String, String> params,
                       Map<String, String> headers,
                       Response.Listener<ResponseData> listener,
                       Response.ErrorListener errorListener) {
        super(method, url, errorListener);

        this.listener = listener;
        this.params = params;
        this.headers = headers;

        // With caching off, Volley neither serves this request from its cache nor stores the
        // reply.
        setShouldCache(false);

        // Keep a POST's body from being empty
        if (method == Request.Method.POST && this.params.size() == 0) {
            // The placeholder makes getBody produce __volley_empty_key= instead of returning null.
            this.params.put("__volley_empty_key", "");
        }
    }

    @Override
    public void deliverResponse(ResponseData response) {
        listener.onResponse(response);
    }

    @Override
    public byte[] getBody() {
        // Null or empty params mean no body, which is the usual case for GET.
        if (this.params != null && this.params.size() > 0) {
            StringBuilder encodedParams = new StringBuilder();
            try {
                boolean firstParam = true;
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    // A null key or value throws IllegalArgumentException rather than being
                    // encoded as the text null.
                    if ((entry.getKey() == null) || (entry.getValue() == null)) {
                        throw new IllegalArgumentException(String.format("Request#getParams() or Request#getPostParams() returned a map " +
                                "containing a null key or value: (%s, %s). All keys " +
                                "and values must be non-null.", entry.getKey(), entry.getValue()));
                    }
                    if (firstParam) {
                        firstParam = false;
                    } else {
                        encodedParams.append('&');
                    }
                    // Keys and values are URL-encoded and joined in the map's iteration order, so
                    // {a: "x y", b: "1&2"} becomes a=x+y&b=1%262.
                    encodedParams.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                    encodedParams.append('=');
                    encodedParams.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                }
                return encodedParams.toString().getBytes("UTF-8");
            } catch (UnsupportedEncodingException uee) {
                throw new RuntimeException("Encoding not supported: " + "UTF-8", uee);
            }
        } else {
            return null;
        }
    }

    @Override
    public Response<ResponseData> parseNetworkResponse(NetworkResponse response) {
        try {
            // Falls back to UTF-8 when the Content-Type header names no charset.
            String charset = HttpHeaderParser.parseCharset(response.headers, "utf-8");

            ResponseData data = new ResponseData();
            data.body = new String(response.data, charset);
            // Records the URL this request was made with.
            data.url = getUrl();

            Cache.Entry cacheEntry = HttpHeaderParser.parseCacheHeaders(response);
            return Response.success(data, cacheEntry);
        } catch (UnsupportedEncodingException e) {
            ParseError error = new ParseError(e);
            return Response.error(error);
        }
    }

    @Override
    public Map<String, String> getHeaders() {
        // Builds a fresh copy on each call, so changes to the returned map leave the stored
        // headers alone; null headers give an empty map.
        Map<String, String> headers = new HashMap<>();
        if (this.headers != null) {
            for (String key : this.headers.keySet()) {
                headers.put(key, this.headers.get(key));
            }
        }
        return headers;
    }
}
