/*
 * Completes the upload of one activity. When the reply arrives, it clears the activity's
 * sync-required flag, stores the server-assigned activity_id on it and passes that same object to
 * the listener.
 */
package lt.cyvania.mobilesalesman.webservices.models

import android.content.Context

import com.android.volley.Cache
import com.android.volley.Response

import lt.cyvania.mobilesalesman.data.models.MSMActivity
import lt.cyvania.mobilesalesman.webservices.ApiError
import lt.cyvania.mobilesalesman.webservices.ApiRequest
import lt.cyvania.utils.AppLog

import org.json.JSONException
import org.json.JSONObject

/**
 * Parses response and extracts data.
 */
class SetActivityRequest(var activity: MSMActivity, context: Context, url: String, jsonRequest: JSONObject, listener: Response.Listener<MSMActivity>, errorListener: Response.ErrorListener) : ApiRequest<MSMActivity>(context, url, jsonRequest, listener, errorListener) {
    override fun doInBackground(json: JSONObject, cacheEntry: Cache.Entry): Response<MSMActivity> {
        try {
            // set sync NOT required alt. set data saved
            activity.setSyncRequired(false)

            // parse activity ID
            val serverID = json.getString("activity_id")
            // getString throws JSONException when activity_id is missing, and the catch below
            // turns that into an ApiError.
            activity.activityId = serverID

            // return whole activity object
            return Response.success(activity, cacheEntry)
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
