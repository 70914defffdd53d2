/*
 * Turns a pricebook JSON reply into a GetPricebooksResponse and saves it to the content provider
 * through applyBatch, always parsing before saving. doInBackground wraps the result in a Volley
 * Response, while doInBackgroundF only saves one page and passes on the caller's isPartial flag.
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

class GetPricebooksRequest : ApiRequest<GetPricebooksResponse> {
  constructor(
    context: Context,
    url: String,
    jsonRequest: JSONObject,
    listener: Response.Listener<GetPricebooksResponse>,
    errorListener: Response.ErrorListener
  ) : super(context, url, jsonRequest, listener, errorListener)

  override fun doInBackground(
    json: JSONObject,
    cacheEntry: Cache.Entry
  ): Response<GetPricebooksResponse> {
    var response: GetPricebooksResponse

    try {
      // isPartial is fixed to false on this path; only doInBackgroundF passes the caller's flag.
      response = GetPricebooksResponse.newInstance(json, false)
      response.applyBatch(context)
    } catch (e: JSONException) {
      AppLog.e(e)
      // Only a JSONException becomes an error Response; the RuntimeException that applyBatch
      // throws on a failed save is not caught here and propagates.
      return Response.error(ApiError(e))
    }

    return Response.success(response, cacheEntry)
  }

  override fun doInBackgroundF(json: JSONObject, isPartial: Boolean) {
    try {
      val response = GetPricebooksResponse.newInstance(json, isPartial)
      response.applyBatch(context)
    } catch (e: JSONException) {
      // Parse errors are only logged, so the caller gets no signal that this page was skipped.
      AppLog.e(e)
    }
  }
}
