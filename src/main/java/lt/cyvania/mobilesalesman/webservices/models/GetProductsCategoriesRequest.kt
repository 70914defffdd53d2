/*
 * Parses a product categories JSON reply into a GetProductsCategoriesResponse and saves it with
 * applyBatch, following the same flow as the pricebook and tag requests. doInBackground always
 * parses with isPartial set to false and returns a Volley Response, while doInBackgroundF forwards
 * the caller's flag and returns nothing.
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

class GetProductsCategoriesRequest : ApiRequest<GetProductsCategoriesResponse> {
  constructor(
    context: Context,
    url: String,
    jsonRequest: JSONObject,
    listener: Response.Listener<GetProductsCategoriesResponse>,
    errorListener: Response.ErrorListener
  ) : super(context, url, jsonRequest, listener, errorListener)

  override fun doInBackground(
    json: JSONObject,
    cacheEntry: Cache.Entry
  ): Response<GetProductsCategoriesResponse> {
    var response: GetProductsCategoriesResponse

    try {
      response = GetProductsCategoriesResponse.newInstance(json, false)
      response.applyBatch(context)
    } catch (e: JSONException) {
      AppLog.e(e)
      // Only a JSONException is turned into an ApiError; any other exception from parsing or
      // saving leaves this method.
      return Response.error(ApiError(e))
    }

    return Response.success(response, cacheEntry)
  }

  override fun doInBackgroundF(json: JSONObject, isPartial: Boolean) {
    try {
      //Parse response data into object
      val getProductsCategoriesResponse =
        GetProductsCategoriesResponse.newInstance(json, isPartial)

      //Apply the batch in background
      getProductsCategoriesResponse.applyBatch(context)

    } catch (e: JSONException) {
      // Failures are logged but not reported back, so the caller is not told that this page was
      // skipped.
      AppLog.e(e)
    }

  }
}
