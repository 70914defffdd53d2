/*
 * Handles the user-details reply. Each background hook first lets the given Auth parse its own
 * fields from the JSON. It then parses the salesman statistics from the same JSON and saves them.
 * doInBackground always does a full replace and returns that same Auth instance as its success
 * value, not the statistics model. doInBackgroundF follows isPartial and returns nothing.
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

class GetUserDetailsRequest(private var authorization: Auth, private var mContext: Context, url: String, jsonRequest: JSONObject, listener: Response.Listener<Auth>, errorListener: Response.ErrorListener) : ApiRequest<Auth>(mContext, url, jsonRequest, listener, errorListener) {

    override fun doInBackground(json: JSONObject, cacheEntry: Cache.Entry): Response<Auth> {
        try {
            // parseDetails runs first. If statistics parsing then throws, the changes it made to
            // authorization are not undone.
            authorization.parseDetails(json, mContext)
            val model = GetUserDetailsResponse.newInstance(json, false)
            model.applyBatch(context)
            return Response.success(authorization, cacheEntry)
        } catch (e: JSONException) {
            AppLog.e(e)
            // Only a JSONException becomes an error response. A RuntimeException from applyBatch
            // passes up uncaught.
            return Response.error(ApiError(e))
        }

    }

    /**
     * Same steps as doInBackground, but the partial flag comes from the caller and failures only
     * reach the log.
     */
    override fun doInBackgroundF(json: JSONObject, isPartial: Boolean) {
        try {
            authorization.parseDetails(json, mContext)
            val model = GetUserDetailsResponse.newInstance(json, isPartial)
            model.applyBatch(context)
        } catch (e: JSONException) {
            AppLog.e(e)
        }

    }
}
