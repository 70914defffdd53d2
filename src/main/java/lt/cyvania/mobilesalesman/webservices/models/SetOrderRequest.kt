/*
 * Handles the reply to an order upload. The order's local id is moved into orderIdTemp, and
 * "order_id" from the reply becomes the new id, which is then copied onto every order product. The
 * order is marked as synced and returned as a success even when no id comes back. Only a
 * JSONException gives an error response.
 */
package lt.cyvania.mobilesalesman.webservices.models

import android.content.Context
import com.android.volley.Cache
import com.android.volley.Response
import lt.cyvania.mobilesalesman.data.models.MSMOrder
import lt.cyvania.mobilesalesman.webservices.ApiError
import lt.cyvania.mobilesalesman.webservices.ApiRequest
import lt.cyvania.utils.AppLog
import org.json.JSONException
import org.json.JSONObject

class SetOrderRequest (
        var `object`:   MSMOrder, context: Context, url: String, jsonRequest: JSONObject,
        listener: Response.Listener<MSMOrder>, errorListener: Response.ErrorListener
) : ApiRequest<MSMOrder>(context, url, jsonRequest, listener, errorListener) {

    override fun doInBackground(json: JSONObject, cacheEntry: Cache.Entry): Response<MSMOrder> {
        try {
            `object`.setSyncRequired(false);
            `object`.orderIdTemp = `object`.orderId;
            `object`.orderId = null;
            // orderId stays null when the reply has no "order_id" key, and that null is what the
            // order products receive below.
            if(json.has("order_id")) `object`.orderId = json.getString("order_id");
            if(`object`.orderId.isNullOrEmpty() || `object`.orderId === "") {
                // A missing or empty id marks the order through invoiceNo rather than failing the
                // response.
                `object`.invoiceNo = "error";
            }
            for (i in 0 until `object`.orderProducts.size) {
                `object`.orderProducts[i].orderID=`object`.orderId;
            }
            return Response.success(`object`,cacheEntry);
        } catch (ex:JSONException) {
            AppLog.e(ex);
            return Response.error<MSMOrder>(ApiError(ex))
        }
    }

    override fun doInBackgroundF(json: JSONObject, isPartial: Boolean) {

    }
}
