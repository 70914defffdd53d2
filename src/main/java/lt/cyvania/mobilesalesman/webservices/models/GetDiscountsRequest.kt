/*
 * Volley request for discounts that parses the JSON and stores it through
 * GetDiscountsResponse.applyBatch on the background side, before any Response is returned.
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

class GetDiscountsRequest(context: Context, url: String, jsonRequest: JSONObject, listener: Response.Listener<GetDiscountsResponse>, errorListener: Response.ErrorListener) : ApiRequest<GetDiscountsResponse>(context, url, jsonRequest, listener, errorListener) {

    /**
     * Always parses as a full load (isPartial false); a JSONException becomes an ApiError
     * response, while a RuntimeException from applyBatch is not caught here.
     */
    override fun doInBackground(json: JSONObject, cacheEntry: Cache.Entry): Response<GetDiscountsResponse> {
        try {
            val resp: GetDiscountsResponse = GetDiscountsResponse.newInstance(json, false)
            val context: Context = getContext()
            resp.applyBatch(context)

            return Response.success(resp, cacheEntry);
        } catch (je: JSONException) {
            AppLog.e(je)
            return Response.error(ApiError(je))
        }
    }

    /**
     * Variant that honours isPartial and returns nothing: JSON errors are only logged, so a bad
     * payload saves nothing and reports no error.
     */
    override fun doInBackgroundF(json: JSONObject, isPartial: Boolean) {
        try {
            val resp: GetDiscountsResponse = GetDiscountsResponse.newInstance(json, isPartial)
            val context: Context = getContext()
            resp.applyBatch(context)
        } catch (je: JSONException) {
            AppLog.e(je)
        }
    }

}
