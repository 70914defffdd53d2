/*
 * Parses a warehouse product info reply and writes it to the local content provider before
 * anything else happens; doInBackground treats the reply as full and hands the result to the
 * listener, while doInBackgroundF uses the caller's isPartial flag and returns nothing.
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

class GetWarehouseProductInfoRequest(context: Context, url: String, jsonRequest: JSONObject, listener: Response.Listener<GetWarehouseProductInfoResponse>, errorListener: Response.ErrorListener) : ApiRequest<GetWarehouseProductInfoResponse>(context, url, jsonRequest, listener, errorListener) {
    override fun doInBackground(json: JSONObject, cacheEntry: Cache.Entry): Response<GetWarehouseProductInfoResponse> {

        try {
            // Passing false marks the reply as full, so applyBatch deletes every stored row before
            // writing the new ones.
            val wpInfo = GetWarehouseProductInfoResponse.newInstance(json, false)
            // Rows are saved before success is returned; a RuntimeException from applyBatch is not
            // caught here.
            wpInfo.applyBatch(getContext())
            return Response.success(wpInfo, cacheEntry)
        } catch (e: JSONException) {
            AppLog.e(e)
            return Response.error(ApiError(e))
        }
    }

    override fun doInBackgroundF(json: JSONObject, isPartial: Boolean) {

        try {

            val wpInfo = GetWarehouseProductInfoResponse.newInstance(json, isPartial)
            wpInfo.applyBatch(getContext())
        } catch (e: JSONException) {
            // Parse failures are only logged, and nothing is written because applyBatch is never
            // reached.
            AppLog.e(e)

        }
    }
}
