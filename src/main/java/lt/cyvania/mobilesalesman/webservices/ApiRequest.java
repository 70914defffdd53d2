package lt.cyvania.mobilesalesman.webservices;

import android.content.Context;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

/**
 * A web-service call: POSTs its JSON body and hands the reply's "result" object to
 * doInBackground on Volley's network thread, where the subclass parses and stores it. A reply
 * with an "error" object, or one that is not JSON, goes to the error listener as an ApiError.
 * The saved page files of a sync skip the network and go through doInBackgroundF.
 */
public abstract class ApiRequest<T> extends Request<T> {

    private static final String CONTENT_TYPE = "application/json; charset=utf-8";

    private final Context context;
    private final JSONObject jsonRequest;
    private final Response.Listener<T> listener;

    public ApiRequest(Context context, String url, JSONObject jsonRequest,
                      Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        this.context = context;
        this.jsonRequest = jsonRequest;
        this.listener = listener;
        // Every call POSTs to the same URL, so a cached reply would answer another call.
        setShouldCache(false);
    }

    /** Parses and stores a reply; runs off the UI thread. */
    protected abstract Response<T> doInBackground(JSONObject json, Cache.Entry cacheEntry);

    /** Parses and stores one saved page ("result" of a page file) of a sync. */
    protected abstract void doInBackgroundF(JSONObject json, boolean isPartial);

    public Context getContext() {
        return context;
    }

    /** The envelope's "method", which also names the saved page files. */
    public String getWebServiceMethod() {
        return jsonRequest.optString("method");
    }

    @Override
    public String getBodyContentType() {
        return CONTENT_TYPE;
    }

    @Override
    public byte[] getBody() {
        return jsonRequest.toString().getBytes(StandardCharsets.UTF_8);
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            JSONObject json = new JSONObject(
                    new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8")));
            JSONObject error = json.optJSONObject("error");
            if (error != null) {
                return Response.error(new ApiError(error.optString("code"), error.optString("message")));
            }
            // The SaaS login may answer without the envelope; its keys then sit at the top.
            JSONObject result = json.optJSONObject("result");
            Cache.Entry cacheEntry = HttpHeaderParser.parseCacheHeaders(response);
            return doInBackground(result != null ? result : json,
                    cacheEntry != null ? cacheEntry : new Cache.Entry());
        } catch (UnsupportedEncodingException | JSONException e) {
            return Response.error(new ApiError(e));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        listener.onResponse(response);
    }
}
