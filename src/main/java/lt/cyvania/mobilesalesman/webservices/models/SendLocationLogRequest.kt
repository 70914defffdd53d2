/*
 * Confirms that a batch of location log records was accepted by the server. The reply's boolean
 * response field decides the outcome. True returns the same list the request was built with, so
 * the listener knows which records were sent. False or a missing field yields an ApiError with the
 * ERROR_RESPONSE_FALSE code and a localized message.
 */
package lt.cyvania.mobilesalesman.webservices.models

import android.content.Context

import com.android.volley.Cache
import com.android.volley.Response

import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.data.models.MSMLocationLog
import lt.cyvania.mobilesalesman.webservices.Api
import lt.cyvania.mobilesalesman.webservices.ApiError
import lt.cyvania.mobilesalesman.webservices.ApiRequest
import lt.cyvania.utils.AppLog

import org.json.JSONException
import org.json.JSONObject

class SendLocationLogRequest(var mLocationLogList: List<MSMLocationLog>, context: Context, url: String, jsonRequest: JSONObject, listener: Response.Listener<List<MSMLocationLog>>, errorListener: Response.ErrorListener) : ApiRequest<List<MSMLocationLog>>(context, url, jsonRequest, listener, errorListener) {
    /**
     * Stays false unless the reply carries response set to true, so a reply without that key
     * counts as a failure.
     */
    var mIsSuccessful = false

    override fun doInBackground(json: JSONObject, cacheEntry: Cache.Entry): Response<List<MSMLocationLog>> {
        try {
            if (json.has("response")) {
                // getBoolean throws JSONException when the value is not a boolean or a
                // "true"/"false" string, which ends in the catch below.
                mIsSuccessful = json.getBoolean("response")
            }

            // successful; return object itself.
            return if (mIsSuccessful) {
                Response.success(mLocationLogList, cacheEntry)
            } else {
                // The message text comes from the error_response_false string resource, looked up
                // through the request's context.
                Response.error(ApiError(Api.ERROR_RESPONSE_FALSE, context.getString(R.string.error_response_false)))
            }
        } catch (e: JSONException) {
            AppLog.e(e)
            return Response.error(ApiError(e))
        }
    }

    override fun doInBackgroundF(json: JSONObject, isPartial: Boolean) {

    }
}
