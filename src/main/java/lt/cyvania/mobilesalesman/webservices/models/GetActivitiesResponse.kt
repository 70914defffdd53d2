/*
 * Holds one page of user activities parsed from a web-service reply and writes them into the app's
 * content provider. newInstance reads the page number, the hasNext flag and the user_activities
 * array, defaulting page to 0 and hasNext to false when they can't be read. applyBatch then runs
 * the steps in order: it deletes stored activities with no pending sync or update on page 0 of a
 * full load, and applies every activity's operations in one batch. It then refreshes customers'
 * last-visit dates and notifies observers only after the last page. The time taken to parse and to
 * save is logged through WSStat.
 */
package lt.cyvania.mobilesalesman.webservices.models

import android.content.ContentProviderOperation
import android.content.Context
import android.content.OperationApplicationException
import android.database.sqlite.SQLiteConstraintException
import android.os.RemoteException

import lt.cyvania.mobilesalesman.data.models.ActivitiesView
import lt.cyvania.mobilesalesman.data.models.CustomersView
import lt.cyvania.mobilesalesman.data.models.DbModel
import lt.cyvania.mobilesalesman.data.models.MSMActivity
import lt.cyvania.mobilesalesman.data.providers.AppDB
import lt.cyvania.mobilesalesman.webservices.Api
import lt.cyvania.mobilesalesman.webservices.WSStat
import lt.cyvania.utils.AppJson
import lt.cyvania.utils.AppLog

import org.json.JSONException
import org.json.JSONObject

class GetActivitiesResponse {

    /**
     * When true, each activity is marked as a partial update, and the page-0 delete is skipped.
     */
    var isPartial: Boolean = false
    var page: Int = 0
    /**
     * False marks the last page, and only that page notifies the three content URIs.
     */
    var hasNext: Boolean = false
    var activities = ArrayList<MSMActivity>()

    fun applyBatch(context: Context): Int {
        val testTimestamp = System.currentTimeMillis()

        // clear existing data when first page fetched and not partial data got applied
        // check for *awaiting synchronization* or *awaiting update* records
        if (page == 0 && !isPartial)
            // Example: page 0 with isPartial false deletes the rows whose SYNC_REQUIRED and
            // UPDATE_REQUIRED are both '0', so local records awaiting upload are kept. Page 1, or
            // any partial reply, deletes nothing. This call is outside the try, so its exceptions
            // go to the caller.
            context.getContentResolver().delete(MSMActivity.CONTENT_URI
                    , MSMActivity.Columns.SYNC_REQUIRED + "='0' AND " + MSMActivity.Columns.UPDATE_REQUIRED + "='0'"
                    , null)

        val operations = ArrayList<ContentProviderOperation>()

        try {
            for (activity in this.activities) {
                activity.isPartialUpdate = this.isPartial
                // Each activity takes the response's partial flag before its operations are built.
                operations.addAll(activity.getBatch(context))
            }

            // All activities of this page are applied in a single batch call.
            context.getContentResolver().applyBatch(DbModel.AUTHORITY, operations)

            AppDB.updateCustomersLastVisitDate(context)

            if (!this.hasNext) {
                context.getContentResolver().notifyChange(MSMActivity.CONTENT_URI, null)
                context.getContentResolver().notifyChange(ActivitiesView.CONTENT_URI, null)
                context.getContentResolver().notifyChange(CustomersView.CONTENT_URI, null)
            }

        } catch (e: RemoteException) {
            AppLog.e(e)
            // Wrapped in a RuntimeException, so callers that catch only JSONException do not stop
            // it.
            throw RuntimeException("Problem applying batch operation", e)
        } catch (e: OperationApplicationException) {
            AppLog.e(e)
            throw RuntimeException("Problem applying batch operation", e)
        } catch (e: SQLiteConstraintException) {
            // A constraint violation is logged at debug level and swallowed. The customer date
            // update and the notifications for this page are then skipped, but the method still
            // returns DATA_SAVED.
            AppLog.d("6x GetActivitiesResponse.java exception: " + e)
        }

        WSStat.log("get_user_activities2", "Data save took (ms): " + (System.currentTimeMillis() - testTimestamp))

        return DbModel.DATA_SAVED
    }

    companion object {

        @Throws(JSONException::class)
        fun newInstance(json: JSONObject, isPartial: Boolean): GetActivitiesResponse {
            val response = GetActivitiesResponse()
            response.isPartial = isPartial
            val testTimestamp = System.currentTimeMillis()

            response.page = 0

            try {
                // A missing or unreadable page leaves 0. That makes the reply count as the first
                // page, which triggers the delete in a full load.
                response.page = AppJson.getInt(json, Api.jPAGE)
            } catch (e: Exception) {
            }

            response.hasNext = false
            try {
                // A missing flag leaves false, so the reply counts as the last page.
                response.hasNext = AppJson.getBooleanFromInt(json, Api.jHAS_NEXT)
            } catch (e: Exception) {
            }

            // Errors from this lookup and from parsing each item are not caught here. The @Throws
            // declaration passes JSONException on to the caller.
            val jActivities = AppJson.getJsonArray(json, "user_activities")
            val count = jActivities.length()

            for (i in 0 until count) {
                response.activities.add(MSMActivity.newInstance(jActivities.getJSONObject(i)))
            }

            WSStat.log("get_user_activities2", "Data parse took (ms): " + (System.currentTimeMillis() - testTimestamp))

            return response
        }
    }
}
