/*
 * Holds a parsed list of warehouse product info items and saves them to the content provider in
 * one batch. newInstance builds the object from the JSON array and records whether the reply is
 * partial, and applyBatch runs after that. For a full reply it queues a delete of the whole table
 * ahead of the per-item operations, so the table is replaced rather than merged. Parse time and
 * save time are logged under the same stat key.
 */
package lt.cyvania.mobilesalesman.webservices.models

import android.content.ContentProviderOperation
import android.content.Context
import android.content.OperationApplicationException
import android.os.RemoteException

import lt.cyvania.mobilesalesman.data.models.DbModel
import lt.cyvania.mobilesalesman.data.models.MSMWarehouseProductInfo
import lt.cyvania.mobilesalesman.webservices.WSStat
import lt.cyvania.utils.AppJson
import lt.cyvania.utils.AppLog

import org.json.JSONException
import org.json.JSONObject

class GetWarehouseProductInfoResponse {
    /**
     * When false, applyBatch clears the table before writing; a new instance starts as a full
     * reply.
     */
    var isPartial: Boolean = false
    var warehouseProductInfo: ArrayList<MSMWarehouseProductInfo> = arrayListOf()

    /**
     * Returns DbModel DATA_SAVED on success, and batch failures are rethrown as RuntimeException,
     * so no error code is ever returned.
     */
    fun applyBatch(context: Context): Int {
        val startTime = System.currentTimeMillis()

        val ops = arrayListOf<ContentProviderOperation>()

        // This is full response, delete.
        if (!isPartial) {
            // clears warehouse products
            ops.add(ContentProviderOperation.newDelete(MSMWarehouseProductInfo.CONTENT_URI)
                    .build())
        }

        try {
            // filter valid and append/replace data
            warehouseProductInfo.filter { it.validate(context) }.forEach { ops.addAll(it.getBatch(context)!!) }

            // The delete and the item operations go into one applyBatch call in list order, so the
            // delete runs first; a partial reply with no items sends an empty batch.
            context.contentResolver.applyBatch(DbModel.Companion.AUTHORITY, ops)
            // Observers of the product info URI are notified only after the batch has been
            // applied.
            context.contentResolver.notifyChange(MSMWarehouseProductInfo.CONTENT_URI, null)
        } catch (e: RemoteException) {
            AppLog.e(e)
            throw RuntimeException("Problem applying batch operation", e)
        } catch (e: OperationApplicationException) {
            AppLog.e(e)
            throw RuntimeException("Problem applying batch operation", e)
        }

        val now = System.currentTimeMillis()
        val updateTime = now - startTime
        // For example, a start of 1000 and a now of 1250 logs 250 ms.
        WSStat.log("get_customer_warehouse2", "Data save took (ms): " + updateTime)

        return DbModel.Companion.DATA_SAVED
    }

    companion object {

        @Throws(JSONException::class)
        fun newInstance(json: JSONObject, isPartial: Boolean): GetWarehouseProductInfoResponse {
            val warehouseProductInfo = GetWarehouseProductInfoResponse()
            warehouseProductInfo.isPartial = isPartial
            val startTime = System.currentTimeMillis()
            // Each element of the array named by jArray becomes one item, and the array order is
            // kept.
            val customerArr = AppJson.getJsonArray(json, MSMWarehouseProductInfo.Companion.jArray)
            for (i in 0 until customerArr.length()) {
                warehouseProductInfo.warehouseProductInfo.add(MSMWarehouseProductInfo.Companion.newInstance(customerArr.getJSONObject(i)))
            }

            val now = System.currentTimeMillis()
            val updateTime = now - startTime
            WSStat.log("get_customer_warehouse2", "Data parse took (ms): " + updateTime)
            return warehouseProductInfo
        }
    }
}
