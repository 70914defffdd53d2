package lt.cyvania.mobilesalesman.webservices.models

import android.content.Context

import com.android.volley.Cache
import com.android.volley.Response

import lt.cyvania.mobilesalesman.data.models.MSMReportResend
import lt.cyvania.mobilesalesman.webservices.ApiRequest

import org.json.JSONObject

/**
 * Class for requests with MSMReportResend object.
 */
class SetReportResendRequest(`object`: MSMReportResend, context: Context, url: String, jsonRequest: JSONObject,
        listener: Response.Listener<MSMReportResend>, errorListener: Response.ErrorListener) : ApiRequest<MSMReportResend>(context, url, jsonRequest, listener, errorListener) {
    var `object`: MSMReportResend

    init {
        this.`object` = `object`
    }

    /**
     * Marks the sent object as synced
     * and passes it to the listener of this class.
     *
     * @param json json loaded from web.
     * @param cacheEntry
     * @return successful response with the sent object.
     */
    override fun doInBackground(json: JSONObject, cacheEntry: Cache.Entry): Response<MSMReportResend> {
        // Only the in-memory object is flagged; unlike SetShelfDatesRequest, nothing is written to
        // the database here.
        `object`.setSyncRequired(false)

        // The object that was sent is returned, not one built from the response JSON.
        return Response.success(`object`, cacheEntry)
    }

    /**
     * Intentionally empty: this request does no work on the doInBackgroundF path.
     */
    override fun doInBackgroundF(json: JSONObject, isPartial: Boolean) {}
}
