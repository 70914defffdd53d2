/*
 * A messages request whose two background hooks both parse the JSON reply into a
 * GetMessagesResponse and call its applyBatch before returning. doInBackground always treats the
 * reply as complete and returns the response as a success with the cache entry. doInBackgroundF
 * passes the given isPartial flag and returns nothing.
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

class GetMessagesRequest(
        context: Context,
        url: String,
        jsonRequest: JSONObject,
        listener: Response.Listener<GetMessagesResponse>,
        errorListener: Response.ErrorListener
): ApiRequest<GetMessagesResponse>(context, url, jsonRequest, listener, errorListener) {

    override fun doInBackground(json: JSONObject, cacheEntry: Cache.Entry): Response<GetMessagesResponse> {
        try {
            val response = GetMessagesResponse.newInstance(json, false)

            val context: Context = context
            response.applyBatch(context)

            return Response.success(response, cacheEntry)
        } catch (e: JSONException) {
            AppLog.e(e)
            return Response.error<GetMessagesResponse>(ApiError(e))
        }
    }

    override fun doInBackgroundF(json: JSONObject, isPartial: Boolean) {
        try {
            val response = GetMessagesResponse.newInstance(json, isPartial)

            val context: Context = context
            response.applyBatch(context)
        } catch (e: JSONException) {
            AppLog.e(e)
        }
    }
}
