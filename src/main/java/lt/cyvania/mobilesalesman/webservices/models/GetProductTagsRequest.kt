/*
 * Parses a product tags JSON reply into a GetProductTagsResponse and saves it through applyBatch
 * on two paths: doInBackground wraps the result in a Volley Response, while doInBackgroundF only
 * saves and uses the caller's isPartial flag. On the Response path, a parse failure is sent to
 * Crashlytics when the CRM configuration enables caught-exception reporting, then it is logged and
 * returned as an ApiError.
 */
package lt.cyvania.mobilesalesman.webservices.models

import android.content.Context
import com.android.volley.Cache
import com.android.volley.Response
import lt.cyvania.mobilesalesman.Manager
import lt.cyvania.mobilesalesman.system.configurations.CRMConfig
import lt.cyvania.mobilesalesman.webservices.ApiError
import lt.cyvania.mobilesalesman.webservices.ApiRequest
import lt.cyvania.utils.AppLog
import com.crashlytics.android.Crashlytics
import org.json.JSONException
import org.json.JSONObject

class GetProductTagsRequest : ApiRequest<GetProductTagsResponse> {
  constructor(
    context: Context,
    url: String,
    jsonRequest: JSONObject,
    listener: Response.Listener<GetProductTagsResponse>,
    errorListener: Response.ErrorListener
  ) : super(context, url, jsonRequest, listener, errorListener)

  override fun doInBackground(
    json: JSONObject,
    cacheEntry: Cache.Entry
  ): Response<GetProductTagsResponse> {
    var productTagsResponse: GetProductTagsResponse

    try {
      //Parse response data into object
      productTagsResponse =
        GetProductTagsResponse.newInstance(json, false)

      //Apply the batch in background
      productTagsResponse.applyBatch(context)
    } catch (e: JSONException) {
      // Both Manager.getInstance() and its crmConfiguration must be non-null here; otherwise a
      // NullPointerException replaces the error Response.
      if (Manager.getInstance()!!.crmConfiguration!!
          .getBoolean(CRMConfig.Params.CRASHLYTICS_CAUGHT_EXCEPTION_STATUS)
      ) {
        //CRASHLYTICS
        Crashlytics.logException(e)
      }
      AppLog.e(e)
      return Response.error(ApiError(e))
    }

    // Reached only after the save succeeded, because the RuntimeException that applyBatch throws
    // on a failed save is not caught above.
    return Response.success(productTagsResponse, cacheEntry)
  }

  override fun doInBackgroundF(json: JSONObject, isPartial: Boolean) {
    try {
      //Parse response data into object
      val productTagsResponse =
        GetProductTagsResponse.newInstance(json, isPartial)

      //Apply the batch in background
      productTagsResponse.applyBatch(context)
    } catch (e: JSONException) {
      // This path skips the Crashlytics check and only logs the parse error.
      AppLog.e(e)
    }

  }
}
