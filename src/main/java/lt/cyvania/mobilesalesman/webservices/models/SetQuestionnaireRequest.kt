/*
 * Handles the reply to a questionnaire report upload. The report is marked as synced, its current
 * id is kept in oldReportID and replaced by the "report_id" from the reply. The same object is
 * returned as a success.
 */
package lt.cyvania.mobilesalesman.webservices.models

import android.content.Context
import com.android.volley.Cache
import com.android.volley.Response
import lt.cyvania.mobilesalesman.data.models.MSMQuestionnaireReport
import lt.cyvania.mobilesalesman.webservices.ApiError
import lt.cyvania.mobilesalesman.webservices.ApiRequest
import lt.cyvania.utils.AppLog
import org.json.JSONException
import org.json.JSONObject

class SetQuestionnaireRequest  (
        var `object`: MSMQuestionnaireReport, context: Context, url: String, jsonRequest: JSONObject,
        listener: Response.Listener<MSMQuestionnaireReport>, errorListener: Response.ErrorListener
) : ApiRequest<MSMQuestionnaireReport>(context, url, jsonRequest, listener, errorListener) {
    override fun doInBackground(json: JSONObject, cacheEntry: Cache.Entry): Response<MSMQuestionnaireReport> {
        // Update reportID
        try {
            `object`.setSyncRequired(false);
            `object`.oldReportID = `object`.reportID;
            // A missing "report_id" throws JSONException, which the catch logs and returns as an
            // error response wrapping ApiError. In that case reportID keeps its previous value.
            `object`.reportID = json.getString("report_id");
            return Response.success(`object`,cacheEntry);
        } catch (ex:JSONException) {
            AppLog.e(ex);
            return Response.error<MSMQuestionnaireReport>(ApiError(ex))
        }
    }

    override fun doInBackgroundF(json: JSONObject, isPartial: Boolean) {

    }


}
