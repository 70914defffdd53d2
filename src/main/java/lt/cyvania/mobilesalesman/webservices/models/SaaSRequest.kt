/*
 * Fills an existing Auth object from the server's SaaS reply and passes that same object back
 * through the listener.
 */
package lt.cyvania.mobilesalesman.webservices.models

import android.content.Context

import com.android.volley.Cache
import com.android.volley.Response

import lt.cyvania.mobilesalesman.auth.Auth
import lt.cyvania.mobilesalesman.webservices.ApiError
import lt.cyvania.mobilesalesman.webservices.ApiRequest
import lt.cyvania.utils.AppLog

import org.json.JSONException
import org.json.JSONObject

/**
 * The listener receives the very instance the caller passed in, after parseSaaS has updated it.
 */
class SaaSRequest(private var authorization: Auth, context: Context, url: String, jsonRequest: JSONObject, listener: Response.Listener<Auth>, errorListener: Response.ErrorListener) : ApiRequest<Auth>(context, url, jsonRequest, listener, errorListener) {

    override fun doInBackground(json: JSONObject, cacheEntry: Cache.Entry): Response<Auth> {
        try {
            // A JSONException from parseSaaS is reported as an ApiError below instead of a
            // success.
            authorization.parseSaaS(json)
            return Response.success(authorization, cacheEntry)
        } catch (e: JSONException) {
            AppLog.e(e)
            return Response.error(ApiError(e))
        }
    }

    /**
     * This request does no work on this path.
     */
    override fun doInBackgroundF(json: JSONObject, isPartial: Boolean) {
    }
}
