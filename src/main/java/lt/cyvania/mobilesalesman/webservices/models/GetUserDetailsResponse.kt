/*
 * Parses salesman statistics from the user-details JSON and stores them through the content
 * provider. newInstance maps each element of the statistics array to an MSMSalesmanStatistics in
 * order. applyBatch then optionally clears the table, inserts the valid rows and notifies the
 * statistics URI. Batch failures are logged and rethrown as RuntimeException.
 */
package lt.cyvania.mobilesalesman.webservices.models

import android.content.ContentProviderOperation
import android.content.Context
import android.content.OperationApplicationException
import android.os.RemoteException

import java.util.ArrayList

import lt.cyvania.mobilesalesman.data.models.DbModel
import lt.cyvania.mobilesalesman.data.models.MSMSalesmanStatistics
import lt.cyvania.mobilesalesman.webservices.Api
import lt.cyvania.utils.AppJson
import lt.cyvania.utils.AppLog

import org.json.JSONException
import org.json.JSONObject

/**
 * Represents the user details response from the api
 *
 */
class GetUserDetailsResponse {
    // -=Properties=-
    var isPartial: Boolean = false

    /**
     * Filled by newInstance in array order. Only its valid entries are written.
     */
    var salesmanStatisticsList: ArrayList<MSMSalesmanStatistics> = ArrayList<MSMSalesmanStatistics>()

    // -=Methods=-
    fun applyBatch(context: Context): Int {
        // Start
        val startInsertBatchTime = System.currentTimeMillis()

        try {
            // Only a full load clears existing statistics. With isPartial true, new rows are
            // inserted next to whatever the table already holds. The delete is its own batch, so
            // it is committed even if the insert batch later fails.
            if (!isPartial) {
                val batchDelete = ArrayList<ContentProviderOperation>()
                batchDelete.add(ContentProviderOperation.newDelete(MSMSalesmanStatistics.CONTENT_URI).build())
                context.contentResolver.applyBatch(DbModel.AUTHORITY, batchDelete)

                AppLog.e("GetUserDetailsResponse; getContentResolver().applyBatch(DbModel.AUTHORITY, batchDelete)")
            }

            // Built only after the delete has been applied, so the two batches never mix.
            val batchInsert = ArrayList<ContentProviderOperation>()

            // Invalid entries are dropped. The !! throws NullPointerException if getBatch returns
            // null, and nothing here catches it.
            salesmanStatisticsList
                    .filter { it.validate(context) }
                    .forEach { batchInsert.addAll(it.getBatch(context)!!) }

            context.contentResolver.applyBatch(DbModel.AUTHORITY, batchInsert)
            // Observers are told only after the inserts, not after the delete alone.
            context.contentResolver.notifyChange(MSMSalesmanStatistics.CONTENT_URI, null)

            // debug Log
            AppLog.d(Api.LOG_TAG + "Duration: " + javaClass.simpleName + " Insert Batch [" + batchInsert.size + "] took:" + (System.currentTimeMillis() - startInsertBatchTime) + " ms")
            // Cleared only after the log above has read the size.
            batchInsert.clear()
        } catch (e: RemoteException) {
            AppLog.e(e)
            throw RuntimeException("Problem applying batch operation", e)
        } catch (e: OperationApplicationException) {
            AppLog.e(e)
            throw RuntimeException("Problem applying batch operation", e)
        }

        // Reached only when both batches succeed. Otherwise the RuntimeException above is thrown.
        return DbModel.DATA_SAVED
    }

    companion object {

        /**
         * Example: a reply whose statistics array is empty gives the range 0..-1, so the list
         * stays empty. A full-load applyBatch then deletes all stored statistics and inserts none.
         */
        @Throws(JSONException::class)
        fun newInstance(json: JSONObject, isPartial: Boolean): GetUserDetailsResponse {
            val model = GetUserDetailsResponse()
            model.isPartial = isPartial

            // Start time
            val startMapdataTime = System.currentTimeMillis()

            // statistics
            val jArrayResults = AppJson.getJsonArray(json, MSMSalesmanStatistics.jStatisticsArray)
            (0..jArrayResults.length() - 1)
                    .map { jArrayResults.getJSONObject(it) }
                    .map { MSMSalesmanStatistics.newInstance(it) }
                    .forEach { model.salesmanStatisticsList.add(it) }


            // Log statistics
            AppLog.d(Api.LOG_TAG + "Duration: " + model.javaClass.simpleName
                    + ".salesmanStatisticsList [" + model.salesmanStatisticsList.size + "]"
                    + " took: " + (System.currentTimeMillis() - startMapdataTime) + " ms")

            return model
        }
    }
}
