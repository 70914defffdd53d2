/*
 * A Volley request for competitors that parses the reply into a GetCompetitorsResponse and runs
 * its applyBatch before delivering a result. doInBackground treats the reply as a full load and
 * turns JSON errors into ApiError responses. It also reports the error to Crashlytics when the CRM
 * configuration turns on caught-exception reporting. doInBackgroundF passes on the caller's
 * partial flag and only logs parse errors.
 */
package lt.cyvania.mobilesalesman.webservices.models

import android.content.Context

import com.android.volley.Cache
import com.android.volley.Response
import com.crashlytics.android.Crashlytics

import lt.cyvania.mobilesalesman.Manager
import lt.cyvania.mobilesalesman.system.configurations.CRMConfig
import lt.cyvania.mobilesalesman.webservices.ApiError
import lt.cyvania.mobilesalesman.webservices.ApiRequest
import lt.cyvania.utils.AppLog

import org.json.JSONException
import org.json.JSONObject

class GetCompetitorsRequest(
        context: Context,
        url: String,
        jsonRequest: JSONObject,
        listener: Response.Listener<GetCompetitorsResponse>,
        errorListener: Response.ErrorListener
) : ApiRequest<GetCompetitorsResponse>(context, url, jsonRequest, listener, errorListener) {

    override protected fun doInBackground(json: JSONObject, cacheEntry: Cache.Entry): Response<GetCompetitorsResponse> {
        try {
            var response = GetCompetitorsResponse.newInstance(json, false)
            // applyBatch runs before success is returned, so its work has finished when the
            // listener receives the response.
            response.applyBatch(context)

            return Response.success(response, cacheEntry)
        } catch (e: JSONException) {
            // Requires both the manager and its CRM configuration to be present, since both are
            // dereferenced with !! inside this catch.
            val crmConfig = Manager.getInstance()!!.crmConfiguration

            // The Crashlytics report is optional, but the error is always logged locally and
            // returned as an ApiError.
            if (crmConfig!!.getBoolean(CRMConfig.Params.CRASHLYTICS_CAUGHT_EXCEPTION_STATUS))
                Crashlytics.logException(e)

            AppLog.e(e)
            return Response.error(ApiError(e))
        }

    }

    override protected fun doInBackgroundF(json: JSONObject, isPartial: Boolean) {
        try {
            val response = GetCompetitorsResponse.newInstance(json, isPartial)
            // A JSON error here is only logged, and nothing is delivered for this page.
            response.applyBatch(context)
        } catch (e: JSONException) {
            AppLog.e(e)
        }

    }
}
