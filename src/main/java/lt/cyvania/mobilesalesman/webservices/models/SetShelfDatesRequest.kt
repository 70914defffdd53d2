/*
 * Sends one merchandising answer through ApiRequest and, once the service replies, clears that
 * answer's sync flag in the local content provider. It then hands back the same answer object it
 * was given as the success result. The reply JSON is never read here.
 */
package lt.cyvania.mobilesalesman.webservices.models

import android.content.ContentValues
import android.content.Context

import com.android.volley.Cache
import com.android.volley.Response

import lt.cyvania.mobilesalesman.data.models.MSMMerchandisingAnswer
import lt.cyvania.mobilesalesman.webservices.ApiRequest

import org.json.JSONObject

/**
 * Class for request with MSMMerchandisingAnswer object. When the web service responds, the answer is marked
 * as synced in the local database and passed to the UI thread listener.
 */
class SetShelfDatesRequest(`object`: MSMMerchandisingAnswer, mContext: Context, url: String, jsonRequest: JSONObject,
                           listener: Response.Listener<MSMMerchandisingAnswer>,
                           errorListener: Response.ErrorListener)
    : ApiRequest<MSMMerchandisingAnswer>(mContext, url, jsonRequest, listener, errorListener) {
    var mContext: Context
    var `object`: MSMMerchandisingAnswer = MSMMerchandisingAnswer()

    init {
        this.mContext = mContext
        this.`object` = `object`
    }

    override fun doInBackground(json: JSONObject, cacheEntry: Cache.Entry): Response<MSMMerchandisingAnswer> {
        val values = ContentValues()
        values.put(MSMMerchandisingAnswer.Columns.SYNC_REQUIRED, 0)

        // Only rows whose ANSWER_ID equals this answer's id are updated. The id is passed as a
        // bound selection argument. If no row matches, nothing changes and success is still
        // returned.
        mContext.contentResolver.update(MSMMerchandisingAnswer.CONTENT_URI, values,
                MSMMerchandisingAnswer.Columns.ANSWER_ID + " = ?", arrayOf(`object`.answerId.toString()))
        return Response.success(`object`, cacheEntry)
    }

    override fun doInBackgroundF(json: JSONObject, isPartial: Boolean) {}


}
