/*
 * Processes the reply to a merchandising report upload. SetMerchandisingReportResponse parses the
 * reply's products and answers, and its applyBatch writes their new ids into the local tables. The
 * report then takes the server's report id and its row is saved. Every merchandising product row
 * still pointing at the old report id is moved to the new one. Only a JSONException becomes an
 * error response.
 */
package lt.cyvania.mobilesalesman.webservices.models

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import com.android.volley.Cache
import com.android.volley.Response
import lt.cyvania.mobilesalesman.data.models.MSMMerchandising
import lt.cyvania.mobilesalesman.data.models.MSMMerchandisingProduct
import lt.cyvania.mobilesalesman.webservices.ApiError
import lt.cyvania.mobilesalesman.webservices.ApiRequest
import lt.cyvania.utils.AppLog
import org.json.JSONException
import org.json.JSONObject

class SetMerchandisingReportRequest (
        var report:MSMMerchandising, var mContext: Context, url: String, jsonRequest: JSONObject,
        listener: Response.Listener<MSMMerchandising>, errorListener: Response.ErrorListener)
    : ApiRequest<MSMMerchandising>(mContext, url, jsonRequest, listener, errorListener) {

    override fun doInBackground(json: JSONObject, cacheEntry: Cache.Entry): Response<MSMMerchandising> {
        var response: Response<MSMMerchandising>

        try {
            val reportId = json.getString("report_id")
            val mr = SetMerchandisingReportResponse.newInstance(json)
            mr.applyBatch(mContext)

            report.setSyncRequired(false);
            // Must be captured before the assignment below, because the final update selects
            // product rows by this old value. For example, rows with merchandising id "12" are
            // rewritten to a new id "A7".
            report.merchandisingIdOld = report.merchandisingId!!
            // "report_id" was read above, before the product batch ran and syncRequired was
            // cleared.
            report.merchandisingId = reportId
            response = Response.success(report,cacheEntry);
            // The row is addressed by its local auto-increment id because the merchandising id has
            // just changed. For example, id 5 gives CONTENT_URI followed by "/5".
            val uri = Uri.parse(MSMMerchandising.CONTENT_URI.toString() + "/" + report.autoIncrementId)
            mContext.contentResolver.update(uri, report.contentVals, null, null)
            //Update Merchandising Id in merch. products columns
            val merchangingProdResults: ContentValues = ContentValues()
            merchangingProdResults.put(MSMMerchandisingProduct.Columns.MERCHANDISING_ID,report.merchandisingId)
            mContext.contentResolver.update(MSMMerchandisingProduct.CONTENT_URI, merchangingProdResults,
                    MSMMerchandisingProduct.Columns.MERCHANDISING_ID + " = ?",
                    arrayOf(report.merchandisingIdOld.toString()))

        } catch ( ex:JSONException) {
            response = Response.error<MSMMerchandising>(ApiError(ex))
            AppLog.e(ex)
        }
        return response
    }

    override fun doInBackgroundF(json: JSONObject, isPartial: Boolean) {
    }


}
