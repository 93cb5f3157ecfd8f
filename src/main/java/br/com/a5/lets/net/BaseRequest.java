/*
 * Builds a Volley request that puts its params in the URL query string for any method except POST,
 * where they stay out of the URL and go in the form body through getParams. Given headers replace
 * Volley's defaults. The reply body is decoded with the charset of its Content-Type, UTF-8 when
 * absent, and Gson parses it into modelClass. The parsed object goes to the listener, and a bad
 * charset or bad JSON goes to the error listener as a ParseError.
 */
package br.com.a5.lets.net;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * A request whose params go in the query string, or in the form body of a POST, and whose JSON
 * reply is read by Gson into the model class. Gson reads ISO 8601 dates ("2026-12-31T12:00:00Z")
 * into Date fields by itself.
 */
public class BaseRequest<T> extends Request<T> {

    /**
     * One Gson instance is shared by every request; Gson instances are thread-safe, so parses on
     * different Volley threads can use it together.
     */
    private static final Gson GSON = new Gson();

    private final Class<T> modelClass;
    private final Map<String, String> headers;
    private final Map<String, String> params;
    private final Response.Listener<T> listener;

    public BaseRequest(Class<T> modelClass, int method, String url, Map<String, String> headers,
                       Map<String, String> params, Response.Listener<T> listener,
                       Response.ErrorListener errorListener) {
        // The URL is fixed when the request is constructed, so the query is appended here. For
        // example, a GET with {q: "a b"} gets url + "?q=a+b", while a POST keeps the bare url.
        super(method, method == Method.POST ? url : url + buildQuery(params), errorListener);
        this.params = params;
        this.modelClass = modelClass;
        this.headers = headers;
        this.listener = listener;
    }

    /**
     * "?a=1&b=2", UTF-8 encoded; params with a null value are left out.
     */
    private static String buildQuery(Map<String, String> params) {
        StringBuilder query = new StringBuilder();
        if (params != null) {
            try {
                for (Map.Entry<String, String> param : params.entrySet()) {
                    if (param.getValue() != null) {
                        // The first pair written takes '?' and each later one '&'. A skipped null
                        // value writes nothing, so it never uses up the '?'.
                        query.append(query.length() == 0 ? '?' : '&')
                                .append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                                .append(URLEncoder.encode(param.getValue(), "UTF-8"));
                    }
                }
            } catch (UnsupportedEncodingException e) {
                // UTF-8 support is required on every Java platform, so this only turns the checked
                // exception into an unchecked one.
                throw new IllegalStateException(e);
            }
        }
        // A null or empty map, or one whose values are all null, gives "", which leaves the URL as
        // it is.
        return query.toString();
    }

    @Override
    protected Map<String, String> getParams() {
        // Volley reads this when it builds a request body; for POST it form-encodes the same
        // params that the constructor left out of the URL.
        return params;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // With null headers, Volley's default header map is used.
        return headers != null ? headers : super.getHeaders();
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            return Response.success(GSON.fromJson(json, modelClass), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JsonParseException e) {
            // JsonSyntaxException is a JsonParseException subclass, so malformed JSON also ends
            // here instead of escaping the network thread.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        // The listener must not be null; it gets the object that Gson built, which is null for an
        // empty body.
        listener.onResponse(response);
    }
}
