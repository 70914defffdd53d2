/*
 * Holds one page of product turnovers from a server reply and persists them into the
 * MSMCustomerTurnovers content provider. newInstance reads the optional page and has-next values.
 * It marks each array element as PRODUCT_TURNOVER, copies its product name and id into the entity
 * name and id fields, and builds MSMCustomerTurnovers objects. applyBatch must run afterwards on
 * the same instance, because page and isPartial decide whether old product rows are deleted before
 * insertion.
 */
package lt.cyvania.mobilesalesman.webservices.models

import android.content.ContentProviderOperation
import android.content.Context
import android.content.OperationApplicationException
import android.os.RemoteException

import lt.cyvania.mobilesalesman.data.models.DbModel
import lt.cyvania.mobilesalesman.data.models.MSMCustomerTurnovers
import lt.cyvania.mobilesalesman.webservices.Api
import lt.cyvania.mobilesalesman.webservices.WSStat
import lt.cyvania.utils.AppJson
import lt.cyvania.utils.AppLog
import lt.cyvania.utils.AppString

import org.json.JSONException
import org.json.JSONObject

class GetCustomerTurnoversByProductResponse {
    var page: Int = 0
    var hasNext: Boolean = false
    var mTurnoversByProduct: ArrayList<MSMCustomerTurnovers> = ArrayList()
    /**
     * Scratch values rewritten for each element during parsing; afterwards they hold only the last
     * element's name and id.
     */
    private var mProductName: String? = null
    private var mProductID: String? = null
    /**
     * When true, applyBatch skips the delete, so the parsed rows are added to existing product
     * turnovers.
     */
    var isPartial: Boolean = false


    fun applyBatch(context: Context): Int {
        val benchmark = System.currentTimeMillis()
        try {
            // Only page 0 of a non-partial load wipes stored product turnovers; category rows
            // survive because the delete filters on the product type. A missing page field also
            // counts as page 0.
            if (page == 0 && !isPartial) {
                context.contentResolver.delete(MSMCustomerTurnovers.CONTENT_URI,
                        MSMCustomerTurnovers.Columns.TURNOVER_TYPE + "=?",
                        arrayOf(MSMCustomerTurnovers.Type.PRODUCT_TURNOVER.toString()))
            }
            val batch = ArrayList<ContentProviderOperation>()
            for (obj in mTurnoversByProduct) {
                // Invalid elements are skipped silently, and the loop goes on with the next one.
                if (obj.validate(context)) {
                    val ops = obj.getBatch(context)
                    batch.addAll(ops)
                }
                // flush large batches in chunks
                if (batch.size > 1000) {
                    context.contentResolver.applyBatch(DbModel.AUTHORITY, batch)
                    batch.clear()
                }
            }
            // Flushes what is left, possibly nothing, then sends one change notification for the
            // whole save.
            context.contentResolver.applyBatch(DbModel.AUTHORITY, batch)
            context.contentResolver.notifyChange(MSMCustomerTurnovers.CONTENT_URI, null)
        } catch (e: RemoteException) {
            AppLog.e(e)
            throw RuntimeException("Problem applying batch operation", e)
        } catch (e: OperationApplicationException) {
            AppLog.e(e)
            throw RuntimeException("Problem applying batch operation", e)
        }

        WSStat.log("get_customer_turnovers_by_product2", "Data save took (ms): " + (System.currentTimeMillis() - benchmark))
        return DbModel.DATA_SAVED
    }

    companion object {

        @Throws(JSONException::class)
        fun newInstance(json: JSONObject, isPartial: Boolean): GetCustomerTurnoversByProductResponse {
            val resp = GetCustomerTurnoversByProductResponse()
            resp.isPartial = isPartial
            val benchmark = System.currentTimeMillis()
            resp.page = 0
            // A missing or unreadable page falls back to 0, which applyBatch treats as the first
            // page.
            try {
                resp.page = AppJson.getInt(json, Api.jPAGE)
            } catch (e: Exception) {
                //no pagination
            }

            resp.hasNext = false
            // Without the field, hasNext stays false.
            try {
                resp.hasNext = AppJson.getBooleanFromInt(json, Api.jHAS_NEXT)
            } catch (e: Exception) {
                //no pagination
            }
            // Not wrapped in a try, so a missing turnovers array makes newInstance fail as a
            // whole.
            val turnoversJson = AppJson.getJsonArray(json, MSMCustomerTurnovers.jTurnovers)
            val length = turnoversJson.length()
            // An empty array gives an empty range and no rows, but page 0 still clears old product
            // turnovers on save.
            for (i in 0..length - 1) {
                val objJson = turnoversJson.getJSONObject(i)
                // The element's JSON is edited in place before MSMCustomerTurnovers.newInstance
                // reads it, so the type always comes from this code.
                objJson.put(MSMCustomerTurnovers.jTurnoverType, MSMCustomerTurnovers.Type.PRODUCT_TURNOVER)
                resp.mProductName = AppJson.getString(objJson, MSMCustomerTurnovers.jProductName)
                resp.mProductID = AppJson.getString(objJson, MSMCustomerTurnovers.jProductId)
                // An empty product name or id leaves the server's own entity name or id, if any,
                // as it was.
                if (!AppString.isEmpty(resp.mProductName)) {
                    objJson.put(MSMCustomerTurnovers.jEntityName, resp.mProductName)
                }

                if (!AppString.isEmpty(resp.mProductID)) {
                    objJson.put(MSMCustomerTurnovers.jEntityId, resp.mProductID)
                }

                val turnovers = MSMCustomerTurnovers.newInstance(objJson)
                resp.mTurnoversByProduct.add(turnovers)
            }
            System.gc()
            WSStat.log("get_customer_turnovers_by_product2", "Data parse took (ms): " + (System.currentTimeMillis() - benchmark))
            return resp
        }
    }
}
