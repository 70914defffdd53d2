package lt.cyvania.mobilesalesman.webservices.models

import android.content.Context

import com.android.volley.Cache
import com.android.volley.Response

import lt.cyvania.mobilesalesman.auth.Auth
import lt.cyvania.mobilesalesman.webservices.ApiError
import lt.cyvania.mobilesalesman.webservices.ApiRequest
import lt.cyvania.utils.AppLog

import org.json.JSONException
import org.json.JSONObject

class SyncMainUserDetailsRequest  // Constructor.
(private val authorization: Auth, private var mContext: Context, url: String, jsonRequest: JSONObject,
    listener: Response.Listener<Auth>,
    errorListener: Response.ErrorListener) : ApiRequest<Auth>(mContext, url, jsonRequest, listener, errorListener) {

    // Parses the configuration into the shared Auth object and returns that same instance on
    // success.
    override fun doInBackground(json: JSONObject, cacheEntry: Cache.Entry): Response<Auth> {
        try {
            // Parsing json response and set data from it to class parameters.
            authorization.parseMainCRMConfiguration(json, mContext)
            return Response.success(this.authorization, cacheEntry)
        } catch (e: JSONException) {
            // A JSONException becomes a Volley error response, so the error listener gets it
            // instead of the success listener.
            return Response.error(ApiError(e))
        }

    }

    /**
     * Background task.
     *
     * @param json json to be parsed.
     * @param isPartial
     */
    override fun doInBackgroundF(json: JSONObject, isPartial: Boolean) {
        try {
            // Parsing json response and set data from it to class parameters.
            authorization.parseMainCRMConfiguration(json, mContext)
        } catch (e: JSONException) {
            // On this path a parse failure is only logged; the caller receives no error signal.
            AppLog.e(e)
        }

    }

}
