/*
 * A Volley request for user activities that parses the reply into a GetActivitiesResponse and
 * writes it through the content provider before delivering a result. doInBackground always treats
 * the reply as a full load and turns JSON errors into ApiError responses. doInBackgroundF passes
 * on the caller's partial flag and only logs parse errors.
 */
package lt.cyvania.mobilesalesman.webservices.models

import android.content.Context

import com.android.volley.Cache
import com.android.volley.Response

import lt.cyvania.mobilesalesman.webservices.ApiError
import lt.cyvania.mobilesalesman.webservices.ApiRequest
import lt.cyvania.utils.AppLog

import org.json.JSONException
import org.json.JSONObject

class GetActivitiesRequest(
        context: Context,
        url: String,
        jsonRequest: JSONObject,
        listener: Response.Listener<GetActivitiesResponse>,
        errorListener: Response.ErrorListener
) : ApiRequest<GetActivitiesResponse>(context, url, jsonRequest, listener, errorListener) {

    override protected fun doInBackground(json: JSONObject, cacheEntry: Cache.Entry): Response<GetActivitiesResponse> {
        try {
            // With partial set to false, a reply for page 0 makes applyBatch first delete the
            // stored activities that have no pending sync or update.
            var response = GetActivitiesResponse.newInstance(json, false)
            response.applyBatch(context)

            return Response.success(response, cacheEntry)
        } catch (e: JSONException) {
            AppLog.e(e)
            return Response.error(ApiError(e))
        }

    }

    override protected fun doInBackgroundF(json: JSONObject, isPartial: Boolean) {
        try {
            val response = GetActivitiesResponse.newInstance(json, isPartial)
            // Keeps the caller's partial flag. A JSON error is only logged, and no response object
            // is produced.
            response.applyBatch(context)
        } catch (e: JSONException) {
            AppLog.e(e)
        }

    }
}
