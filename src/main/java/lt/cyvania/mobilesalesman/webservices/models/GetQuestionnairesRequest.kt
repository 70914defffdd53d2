/*
 * Turns a questionnaire reply into stored rows from ApiRequest's background hooks. Both hooks
 * parse the JSON into a GetQuestionnairesResponse and save it with applyBatch. doInBackground
 * always passes false for isPartial, so it replaces everything stored, then wraps the model in a
 * Volley success. A JSONException is logged in both, but only doInBackground turns it into an
 * error response.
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

class GetQuestionnairesRequest(context: Context, url: String, jsonRequest: JSONObject, listener: Response.Listener<GetQuestionnairesResponse>, errorListener: Response.ErrorListener) : ApiRequest<GetQuestionnairesResponse>(context, url, jsonRequest, listener, errorListener) {

    override fun doInBackground(json: JSONObject, cacheEntry: Cache.Entry): Response<GetQuestionnairesResponse> {
        try {
            val model = GetQuestionnairesResponse.newInstance(json, false)
            model.applyBatch(context)
            return Response.success(model, cacheEntry)
        } catch (e: JSONException) {
            AppLog.e(e)
            return Response.error(ApiError(e))
        }

    }

    /**
     * Returns nothing, so a parse failure here shows up only in the log.
     */
    override fun doInBackgroundF(json: JSONObject, isPartial: Boolean) {
        try {
            val model = GetQuestionnairesResponse.newInstance(json, isPartial)
            model.applyBatch(context)
        } catch (e: JSONException) {
            AppLog.e(e)
        }

    }
}
