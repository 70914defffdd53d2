/*
 * Sends one activity through ApiRequest and, when the reply arrives, clears its update flag and
 * writes its values back to its own provider row. It then notifies observers of the activity
 * table. The reply JSON is ignored, and any exception during the local write becomes an ApiError
 * response.
 */
package lt.cyvania.mobilesalesman.webservices.models

import android.content.Context
import android.net.Uri

import com.android.volley.Cache
import com.android.volley.Response

import lt.cyvania.mobilesalesman.data.models.MSMActivity
import lt.cyvania.mobilesalesman.webservices.ApiError
import lt.cyvania.mobilesalesman.webservices.ApiRequest
import lt.cyvania.utils.AppLog

import org.json.JSONObject

class UpdateActivityRequest  //Konstruktorius
    (activity: MSMActivity,
     private val mContext: Context, url: String, jsonRequest: JSONObject,
     listener: Response.Listener<MSMActivity>, errorListener: Response.ErrorListener) : ApiRequest<MSMActivity>(mContext, url, jsonRequest, listener, errorListener) {
    private var objectToSend: MSMActivity = MSMActivity()

    init {
        this.objectToSend = activity
    }

    override fun doInBackground(json: JSONObject, cacheEntry: Cache.Entry): Response<MSMActivity> {
        try {
            this.objectToSend.setUpdateRequired(false)

            // The row URI is the table URI plus the local auto-increment id; an id of 15 gives
            // CONTENT_URI followed by "/15".
            val inDBUri = Uri.parse(MSMActivity.CONTENT_URI.toString() + "/" + objectToSend.getAutoIncrementId())
            mContext.contentResolver.update(inDBUri, objectToSend.contentVals, null, null)
            // The notification goes to the table URI, not only to the single row's URI.
            mContext.contentResolver.notifyChange(MSMActivity.CONTENT_URI, null)

            return Response.success(objectToSend, cacheEntry)
        } catch (e: Exception) {
            AppLog.e(e)
            return Response.error(ApiError(e))
        }

    }

    override fun doInBackgroundF(json: JSONObject, isPartial: Boolean) {}

}
