/*
 * Reads push_token back from the server's reply to a token registration and delivers it as a
 * String to the listener; nothing is stored, and doInBackgroundF does no work.
 */
package lt.cyvania.mobilesalesman.webservices.models

import android.content.Context

import com.android.volley.Cache
import com.android.volley.Response

import lt.cyvania.mobilesalesman.webservices.ApiError
import lt.cyvania.mobilesalesman.webservices.ApiRequest
import lt.cyvania.utils.AppJson
import lt.cyvania.utils.AppLog

import org.json.JSONException
import org.json.JSONObject

/**
 * We do not process this data.
 */
class RegisterPushTokenRequest(context: Context, url: String, jsonRequest: JSONObject, listener: Response.Listener<String>, errorListener: Response.ErrorListener) : ApiRequest<String>(context, url, jsonRequest, listener, errorListener) {
    override fun doInBackground(json: JSONObject, cacheEntry: Cache.Entry): Response<String> {
        try {
            // just return whatever we parsed!
            return Response.success(AppJson.getString(json, "push_token"), cacheEntry)
        } catch (e: JSONException) {
            AppLog.e(e)
            return Response.error(ApiError(e))
        }
    }

    /**
     * This reply is never parsed or saved on this path.
     */
    override fun doInBackgroundF(json: JSONObject, isPartial: Boolean) {
        // nothing.
    }
}
