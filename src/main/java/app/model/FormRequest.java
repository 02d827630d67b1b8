package app.model;

import a.a.a.b.a_2;
import c.a.b.b_2;
import c.a.b.l;
import c.a.b.n;
import c.a.b.o;
import c.a.b.q;
import c.a.b.w.i;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends params form-encoded and hands the response body back as text, with its URL.
 */
public class FormRequest extends o {

    public final q.b_2<ResponseData> listener;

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
                       q.b_2<ResponseData> listener,
                       q.a_2 errorListener) {
        super(method, url, errorListener);

        this.listener = listener;
        this.params = params;
        this.headers = headers;

        // The params map is filled in for empty POSTs, so it must be mutable and non-null.
        j = false;

        // 1 is POST; keep its body from being empty
        if (method == 1 && this.params.size() == 0) {
            // A dummy pair makes the body "__volley_empty_key=" rather than none.
            this.params.put("__volley_empty_key", "");
        }
    }

    @Override
    public void a(Object response) {
        ResponseData data = (ResponseData) response;
        ((i) listener).a(data);
    }

    @Override
    public byte[] b() {
        if (this.params != null && this.params.size() > 0) {
            StringBuilder encodedParams = new StringBuilder();
            try {
                boolean firstParam = true;
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    // A null key or value would make the output ambiguous, so the request fails
                    // fast.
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
                    encodedParams.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                    encodedParams.append('=');
                    encodedParams.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                }
                return encodedParams.toString().getBytes("UTF-8");
            } catch (UnsupportedEncodingException uee) {
                // UTF-8 is always supported on Java, so this path is not expected to run.
                throw new RuntimeException("Encoding not supported: " + "UTF-8", uee);
            }
        } else {
            return null;
        }
    }

    @Override
    public q<ResponseData> a(l response) {
        try {
            String charset;
            {
                // Uses the charset from the response headers, with UTF-8 as the fallback.
                charset = a_2.a(response.b, "utf-8");
            }

            ResponseData data = new ResponseData();
            data.body = new String(response.a, charset);
            // The URL recorded is the request's own URL.
            data.url = d;

            b_2.a_2 cacheEntry = a_2.a(response);
            return new q<ResponseData>(data, cacheEntry);
        } catch (UnsupportedEncodingException e) {
            n error = new n(e);
            return new q<ResponseData>(error);
        }
    }

    @Override
    public Map<String, String> e() {
        Map<String, String> headers = new HashMap<>();
        if (this.headers != null) {
            for (String key : this.headers.keySet()) {
                headers.put(key, this.headers.get(key));
            }
        }
        return headers;
    }
}
