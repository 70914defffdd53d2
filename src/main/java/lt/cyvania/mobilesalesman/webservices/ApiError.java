package lt.cyvania.mobilesalesman.webservices;

import android.content.Context;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

import lt.cyvania.mobilesalesman.R;

/**
 * A failed web-service call. mCode holds the service's error code (one of the Api.ERROR_*
 * values) when there is one, and "" otherwise.
 */
public class ApiError extends VolleyError {

    public String mCode = "";

    public ApiError(String code, String message) {
        super(message);
        mCode = code;
    }

    public ApiError(Throwable cause) {
        super(cause.getMessage(), cause);
    }

    /**
     * Wraps a Volley error. An ApiError keeps its code; a reply that the server refused keeps the
     * code and message of its {"error":{"code","message"}} body.
     */
    public ApiError(VolleyError error) {
        super(messageOf(error), error);
        if (error instanceof ApiError) {
            mCode = ((ApiError) error).mCode;
        } else {
            JSONObject body = errorBody(error);
            if (body != null) {
                mCode = body.optString("code");
            }
        }
    }

    private static JSONObject errorBody(VolleyError error) {
        NetworkResponse response = error == null ? null : error.networkResponse;
        if (response == null || response.data == null) {
            return null;
        }
        try {
            return new JSONObject(new String(response.data, StandardCharsets.UTF_8)).optJSONObject("error");
        } catch (JSONException e) {
            return null;
        }
    }

    private static String messageOf(VolleyError error) {
        JSONObject body = errorBody(error);
        if (body != null && body.optString("message").length() > 0) {
            return body.optString("message");
        }
        return error == null ? null : error.getMessage();
    }

    /** Shows the error's message to the user, or its code when it has no message. */
    public static void onError(Context context, VolleyError error) {
        if (context == null) {
            return;
        }
        ApiError apiError = new ApiError(error);
        String message = apiError.getMessage();
        if (message == null || message.length() == 0) {
            message = apiError.mCode.length() > 0 ? apiError.mCode : context.getString(R.string.ui_toast_error_occurred);
        }
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
