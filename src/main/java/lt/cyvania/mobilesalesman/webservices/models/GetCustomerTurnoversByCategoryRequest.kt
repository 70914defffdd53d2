/*
 * Volley request whose background hooks turn a JSON reply into a
 * GetCustomerTurnoversByCategoryResponse and save its rows through the content resolver.
 * doInBackground parses with the partial flag fixed to false and returns a Volley Response;
 * doInBackgroundF uses the caller's flag and returns nothing.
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

class GetCustomerTurnoversByCategoryRequest(context: Context, url: String, jsonRequest: JSONObject,
                                            listener: Response.Listener<GetCustomerTurnoversByCategoryResponse>,
                                            errorListener: Response.ErrorListener) : ApiRequest<GetCustomerTurnoversByCategoryResponse>(context, url, jsonRequest, listener, errorListener) {
    /**
     * Parsing and saving both happen here. A JSONException becomes Response.error wrapping
     * ApiError, but the RuntimeException that applyBatch throws on provider failure is not caught.
     */
    override fun doInBackground(json: JSONObject, cacheEntry: Cache.Entry): Response<GetCustomerTurnoversByCategoryResponse> {
        try {
            val response = GetCustomerTurnoversByCategoryResponse.newInstance(json, false)
            response.applyBatch(context)
            return Response.success(response, cacheEntry)

        } catch (e: JSONException) {
            AppLog.e(e)
            return Response.error(ApiError(e))
        }

    }

    /**
     * Unlike doInBackground, a JSONException is only logged and dropped, so the caller gets no
     * sign that the reply failed.
     */
    override fun doInBackgroundF(json: JSONObject, isPartial: Boolean) {
        try {
            val response = GetCustomerTurnoversByCategoryResponse.newInstance(json, isPartial)
            response.applyBatch(context)
        } catch (e: JSONException) {
            AppLog.e(e)
        }

    }
}
