/*
 * Finishes a customer save by combining the customer and contact held by this request with the
 * server's reply into a SetCustomerResponse for the listener. SetCustomerResponse.newInstance does
 * the merging, and any JSONException it throws is reported as an ApiError.
 */
package lt.cyvania.mobilesalesman.webservices.models

import android.content.Context

import com.android.volley.Cache
import com.android.volley.Response

import lt.cyvania.mobilesalesman.data.models.MSMContact
import lt.cyvania.mobilesalesman.data.models.MSMCustomer
import lt.cyvania.mobilesalesman.webservices.ApiError
import lt.cyvania.mobilesalesman.webservices.ApiRequest
import lt.cyvania.utils.AppLog

import org.json.JSONException
import org.json.JSONObject

/**
 * Custom network request. We need to
 * access MSMCustomer and its MSMContact object.
 */
class SetCustomerRequest(var customer: MSMCustomer, var contact: MSMContact, context: Context, url: String, jsonRequest: JSONObject, listener: Response.Listener<SetCustomerResponse>, errorListener: Response.ErrorListener) : ApiRequest<SetCustomerResponse>(context, url, jsonRequest, listener, errorListener) {
    /**
     * customer and contact are read only when the reply is parsed, so reassigning these public
     * vars before then changes what gets merged.
     */
    override fun doInBackground(json: JSONObject, cacheEntry: Cache.Entry): Response<SetCustomerResponse> {
        try {
            // build response from customer, contact and server data
            return Response.success(SetCustomerResponse.newInstance(customer, contact, json), cacheEntry)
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
