/*
 * Volley request whose background hooks parse a JSON reply into a GetCustomersResponse and call
 * its applyBatch with the request's context. doInBackground always passes false as the partial
 * flag and returns a Volley Response. doInBackgroundF passes the caller's flag and returns
 * nothing.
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

class GetCustomersRequest(context: Context, url: String, jsonRequest: JSONObject,
                          listener: Response.Listener<GetCustomersResponse>,
                          errorListener: Response.ErrorListener) : ApiRequest<GetCustomersResponse>(context, url, jsonRequest, listener, errorListener) {
    /**
     * Only a JSONException from parsing or saving becomes Response.error wrapping ApiError; any
     * other exception passes through.
     */
    override fun doInBackground(json: JSONObject, cacheEntry: Cache.Entry): Response<GetCustomersResponse> {
        try {
            val response = GetCustomersResponse.newInstance(json, false)
            response.applyBatch(context)
            return Response.success(response, cacheEntry)

        } catch (e: JSONException) {
            AppLog.e(e)
            return Response.error(ApiError(e))
        }

    }

    /**
     * A JSONException here is logged and swallowed, so the caller gets no error signal.
     */
    override fun doInBackgroundF(json: JSONObject, isPartial: Boolean) {
        try {
            val response = GetCustomersResponse.newInstance(json, isPartial)
            response.applyBatch(context)
        } catch (e: JSONException) {
            AppLog.e(e)
        }

    }
}
