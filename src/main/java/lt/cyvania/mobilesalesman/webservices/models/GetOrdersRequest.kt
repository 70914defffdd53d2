/*
 * Volley request for the orders endpoint that parses the JSON reply into GetOrdersResponse and
 * saves it with applyBatch. The two entry points differ in the partial flag they pass and in
 * whether a Volley Response is returned.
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

class GetOrdersRequest(context: Context,
                       url: String,
                       jsonRequest: JSONObject,
                       listener: Response.Listener<GetOrdersResponse>,
                       errorListener: Response.ErrorListener) : ApiRequest<GetOrdersResponse>(context, url, jsonRequest, listener, errorListener) {

    override fun doInBackground(jResponse: JSONObject, cacheEntry: Cache.Entry): Response<GetOrdersResponse> {
        return try {
            // This path always parses as non-partial, so a reply whose page is 0 takes the
            // clearing path in applyBatch.
            val response = GetOrdersResponse.newInstance(jResponse, false)
            // Apply all batches
            response.applyBatch(context)
            Response.success(response, cacheEntry)
        } catch (je: JSONException) {
            // Only JSON errors become a Volley error; a RuntimeException thrown by applyBatch
            // propagates.
            AppLog.e(je)
            Response.error(ApiError(je))
        }
    }

    override fun doInBackgroundF(jResponse: JSONObject, isPartial: Boolean) {
        try {
            val response = GetOrdersResponse.newInstance(jResponse, isPartial)
            // Apply all batches
            response.applyBatch(context)
        } catch (je: JSONException) {
            AppLog.e(je)
        }
    }
}
