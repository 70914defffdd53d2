/*
 * Handles the server reply to a document upload. On success the same document object is returned,
 * marked as synced and holding the "file_id" from the reply. A JSON parse failure is logged and
 * returned as an error response wrapping ApiError.
 */
package lt.cyvania.mobilesalesman.webservices.models

import android.content.Context
import com.android.volley.Cache
import com.android.volley.Response
import lt.cyvania.mobilesalesman.data.models.MSMDocument
import lt.cyvania.mobilesalesman.webservices.ApiError
import lt.cyvania.mobilesalesman.webservices.ApiRequest
import lt.cyvania.utils.AppLog
import org.json.JSONException
import org.json.JSONObject

class SetDocumentRequest(
        var document: MSMDocument, context: Context, url: String, jsonRequest: JSONObject,
        listener: Response.Listener<MSMDocument>, errorListener: Response.ErrorListener)
    : ApiRequest<MSMDocument>(context, url, jsonRequest, listener, errorListener) {

     override fun doInBackground(json: JSONObject, cacheEntry: Cache.Entry): Response<MSMDocument> {
        var response: Response<MSMDocument>
        try {
            document.setSyncRequired(false)
            // getLong throws JSONException when "file_id" is absent or cannot be read as a number,
            // which lands in the catch below.
            document.fileId = json.getLong("file_id")
            response = Response.success(document, cacheEntry)
        }catch ( ex:JSONException ) {
            response =  Response.error(ApiError(ex))
            AppLog.e(ex);
        }
        return response;
    }


    override fun doInBackgroundF(json: JSONObject, isPartial: Boolean) {

    }
}
