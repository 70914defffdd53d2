/*
 * Volley request for questionnaire history that passes the JSON reply to
 * GetQuestionnairesHistoryResponse, which parses it and saves the reports together with their
 * answers. The two overrides share that path and differ in whether they use the caller's partial
 * flag and whether they produce a response.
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

class GetQuestionnairesHistoryRequest(context: Context, url: String, jsonRequest: JSONObject,
                                      listener: Response.Listener<GetQuestionnairesHistoryResponse>,
                                      errorListener: Response.ErrorListener) :
        ApiRequest<GetQuestionnairesHistoryResponse>(context, url, jsonRequest, listener, errorListener)
{
    /**
     * Passes the caller's isPartial through. JSON errors are logged and swallowed, and nothing is
     * returned.
     */
    override fun doInBackgroundF(json: JSONObject, isPartial: Boolean)
    {
        try
        {
            val getQuestionnairesHistory = GetQuestionnairesHistoryResponse.newInstance(json, isPartial)
            getQuestionnairesHistory.applyBatch(context)
        }
        catch (e: JSONException)
        {
            AppLog.e(e)
        }
    }

    /**
     * Always uses isPartial = false, so a reply whose page is 0 deletes all stored reports and
     * answers before saving. A JSONException is turned into an ApiError response.
     */
    override fun doInBackground(json: JSONObject, cacheEntry: Cache.Entry): Response<GetQuestionnairesHistoryResponse>
    {
        try
        {
            val getQuestionnairesHistory = GetQuestionnairesHistoryResponse.newInstance(json, false)
            getQuestionnairesHistory.applyBatch(context)

            return Response.success(getQuestionnairesHistory, cacheEntry)
        }
        catch (e: JSONException)
        {
            AppLog.e(e)
            return Response.error(ApiError(e))
        }
    }
}
