/*
 * Volley request for the product list that hands the JSON reply to GetProductsResponse for parsing
 * and storing. Both overrides run newInstance and then applyBatch; they differ in how partiality
 * is chosen and in what they return.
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

class GetProductsRequest(context: Context, url: String, jsonRequest: JSONObject,
                        listener: Response.Listener<GetProductsResponse>,
                        errorListener: Response.ErrorListener) :
        ApiRequest<GetProductsResponse>(context, url, jsonRequest, listener, errorListener)
{
    /**
     * Uses the caller's isPartial flag and returns nothing. A JSONException is only logged, and
     * since parsing fails before applyBatch runs, the product table is left as it was.
     */
    override fun doInBackgroundF(json: JSONObject, isPartial: Boolean)
    {
        try
        {
            val getProductsResponse = GetProductsResponse.newInstance(json, isPartial)
            getProductsResponse.applyBatch(context)
        }
        catch (e: JSONException)
        {
            AppLog.e(e)
        }
    }

    /**
     * Always treats the reply as a full sync, so the product table is rebuilt. Only a
     * JSONException becomes an error response; a RuntimeException from applyBatch propagates.
     */
    override fun doInBackground(json: JSONObject, cacheEntry: Cache.Entry): Response<GetProductsResponse>
    {
        try
        {
            val getProductsResponse = GetProductsResponse.newInstance(json, false)
            getProductsResponse.applyBatch(context)
            return Response.success(getProductsResponse, cacheEntry)
        }
        catch (e: JSONException)
        {
            AppLog.e(e)
            return Response.error(ApiError(e))
        }
    }
}
