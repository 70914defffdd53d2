/*
 * A Volley request for authentication whose parsing fills the Auth object passed to the
 * constructor and delivers that same object to the listener. A JSON error becomes an ApiError
 * response. The paged callback doInBackgroundF does nothing for this request.
 */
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

class AuthRequest(
        protected var authorization: Auth,
        context: Context,
        url: String,
        jsonRequest: JSONObject,
        listener: Response.Listener<Auth>,
        errorListener: Response.ErrorListener
) : ApiRequest<Auth>(context, url, jsonRequest, listener, errorListener) {

    override protected fun doInBackground(json: JSONObject, cacheEntry: Cache.Entry): Response<Auth> {
        try {
            // Fills the existing authorization object from the reply rather than creating a new
            // one.
            authorization.parseBasic(json)

            // The success result is the same instance the caller passed in.
            return Response.success(authorization, cacheEntry)
        } catch (e: JSONException) {
            AppLog.e(e)
            return Response.error(ApiError(e))
        }

    }

    override protected fun doInBackgroundF(json: JSONObject, isPartial: Boolean) {}
}
