/*
 * Volley request whose background step parses the customer equipment response and saves it to the
 * database before the result is delivered. doInBackground always treats the data as a full load
 * and turns a JSONException into an error response carrying ApiError. doInBackgroundF takes the
 * partial flag from its caller and only logs a JSONException, so nothing is reported back. A
 * RuntimeException from a failed save is caught in neither method.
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

class GetCustomerEquipmentRequest(
        context: Context,
        url: String,
        jsonRequest: JSONObject,
        listener: Response.Listener<GetCustomerEquipmentResponse>,
        errorListener: Response.ErrorListener) :

        ApiRequest<GetCustomerEquipmentResponse>(context, url, jsonRequest, listener, errorListener) {

    override fun doInBackground(json: JSONObject, cacheEntry: Cache.Entry): Response<GetCustomerEquipmentResponse> {
        return try {
            val data = GetCustomerEquipmentResponse.newInstance(json, false)
            // Saving happens before Response.success, so the listener receives data that is
            // already stored.
            data.applyBatch(this.context)
            Response.success(data, cacheEntry)
        } catch (e: JSONException) {
            AppLog.e("EQUIPMENT_DEBUG JSONException: " + e + ", cause: " + e.cause)
            Response.error<GetCustomerEquipmentResponse>(ApiError(e))
        }

    }

    override fun doInBackgroundF(json: JSONObject, isPartial: Boolean) {
        try {
            val data = GetCustomerEquipmentResponse.newInstance(json, isPartial)
            data.applyBatch(this.context)
        } catch (e: JSONException) {
            AppLog.e("EQUIPMENT_DEBUG JSONException: " + e + ", cause: " + e.cause)
        }

    }
}
