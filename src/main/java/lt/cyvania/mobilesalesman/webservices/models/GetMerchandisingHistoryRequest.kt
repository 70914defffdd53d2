/*
 * A merchandising history request whose two background hooks both parse the JSON reply into a
 * GetMerchandisingHistoryResponse and store it in the database before returning. doInBackground
 * always treats the reply as complete and wraps the saved response in a success result with the
 * given cache entry. doInBackgroundF uses the caller's isPartial flag and returns nothing.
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

class GetMerchandisingHistoryRequest(
        context: Context,
        url: String,
        jsonRequest: JSONObject,
        listener: Response.Listener<GetMerchandisingHistoryResponse>,
        errorListener: Response.ErrorListener
): ApiRequest<GetMerchandisingHistoryResponse>(context, url, jsonRequest, listener, errorListener) {

    override fun doInBackground(json: JSONObject, cacheEntry: Cache.Entry): Response<GetMerchandisingHistoryResponse> {
        try {
            val response = GetMerchandisingHistoryResponse.newInstance(json, false)

            val context: Context = context
            response.applyBatch(context)

            return Response.success(response, cacheEntry)
        } catch (e: JSONException) {
            AppLog.e(e)
            return Response.error<GetMerchandisingHistoryResponse>(ApiError(e))
        }
    }

    override fun doInBackgroundF(json: JSONObject, isPartial: Boolean) {
        try {
            val response = GetMerchandisingHistoryResponse.newInstance(json, isPartial)

            val context: Context = context
            response.applyBatch(context)
        } catch (e: JSONException) {
            AppLog.e(e)
        }
    }
}
