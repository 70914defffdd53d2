/*
 * Volley request that parses and stores customer relations in its background step. doInBackground
 * forces a full load and saves through applyBatch before returning success, so listeners get data
 * that is already stored. It turns a JSONException into an ApiError response. doInBackgroundF
 * passes the caller's partial flag and only logs a JSONException. A RuntimeException from a failed
 * save is caught in neither path.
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

class GetCustomerRelationsRequest(
        context: Context,
        url: String,
        jsonRequest: JSONObject,
        listener: Response.Listener<GetCustomerRelationsResponse>,
        errorListener: Response.ErrorListener) :

        ApiRequest<GetCustomerRelationsResponse>(context, url, jsonRequest, listener, errorListener) {

    override fun doInBackground(json: JSONObject, cacheEntry: Cache.Entry): Response<GetCustomerRelationsResponse> {
        return try {
            val data = GetCustomerRelationsResponse.newInstance(json, false)
            data.applyBatch(this.context)
            Response.success(data, cacheEntry)
        } catch (e: JSONException) {
            AppLog.e(e)
            Response.error<GetCustomerRelationsResponse>(ApiError(e))
        }

    }

    override fun doInBackgroundF(json: JSONObject, isPartial: Boolean) {
        try {
            val data = GetCustomerRelationsResponse.newInstance(json, isPartial)
            data.applyBatch(this.context)
        } catch (e: JSONException) {
            AppLog.e(e)
        }

    }
}
