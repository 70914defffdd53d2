/*
 * Parses customer equipment JSON into MSMEquipment objects and saves them in one content-provider
 * batch, together with a per-customer "equipment changed" flag. As it parses, newInstance fills
 * the private list and marks customers whose equipment quantity changed recently. applyBatch then
 * writes the equipment rows and the flag updates together and recomputes customer equipment
 * counts. A non-partial load first deletes all equipment rows.
 */
package lt.cyvania.mobilesalesman.webservices.models

import android.content.ContentProviderOperation
import android.content.Context
import android.content.OperationApplicationException
import android.os.RemoteException

import lt.cyvania.mobilesalesman.Manager
import lt.cyvania.mobilesalesman.data.models.DbModel
import lt.cyvania.mobilesalesman.data.models.MSMCustomer
import lt.cyvania.mobilesalesman.data.models.MSMEquipment
import lt.cyvania.mobilesalesman.data.providers.AppDB
import lt.cyvania.mobilesalesman.helpers.TimeHelper
import lt.cyvania.mobilesalesman.webservices.WSStat
import lt.cyvania.utils.AppJson
import lt.cyvania.utils.AppLog

import org.json.JSONException
import org.json.JSONObject

class GetCustomerEquipmentResponse {
    private val mEquipment = ArrayList<MSMEquipment>()
    var isPartial: Boolean = false

    fun applyBatch(context: Context): Int {
        val t1 = System.currentTimeMillis()

        ArrayList<ContentProviderOperation>().apply {
            if (!isPartial) {
                add(ContentProviderOperation.newDelete(MSMEquipment.CONTENT_URI).build())
            }

            try {
                for (equipment in mEquipment) {
                    // Items with quantity "0" are skipped, so no row is written for them: "0" is
                    // dropped while "3" is kept. On a full load this means zero-quantity equipment
                    // disappears from the table.
                    if (equipment.validate(context) && Integer.parseInt(equipment.quantity) != 0) {
                        addAll(equipment.getBatch(context)!!)
                    }
                }
                // mCustomerMap lives in the companion object, so it is shared by every response
                // instance. Entries added by earlier parses are written again here along with the
                // current ones.
                for ((key, value) in mCustomerMap) {
                    add(ContentProviderOperation.newUpdate(MSMCustomer.CONTENT_URI)
                            .withSelection(MSMCustomer.Columns.CUSTOMER_ID + "=?", arrayOf(key))
                            .withValue(MSMCustomer.Columns.WAS_EQUIPMENT_CHANGE, if (value) "1" else "0").build())
                }
                context.contentResolver.applyBatch(DbModel.AUTHORITY, this)
                // Counts are recomputed only after the batch has committed, so they reflect the
                // new equipment rows.
                AppDB.updateCustomersEquipmentCounts(context)
                context.contentResolver.notifyChange(MSMEquipment.CONTENT_URI, null)
            } catch (e: RemoteException) {
                AppLog.e(e)
                throw RuntimeException("Problem applying batch operation", e)
            } catch (e: OperationApplicationException) {
                AppLog.e(e)
                throw RuntimeException("Problem applying batch operation", e)
            }
        }
        WSStat.log("get_customer_equipment2", "Data save took (ms): " + (System.currentTimeMillis() - t1))

        return DbModel.DATA_SAVED
    }

    companion object {

        // Customer IDs whose equipment quantity changed recently
        private val mCustomerMap = HashMap<String, Boolean>()

        @Throws(JSONException::class)
        fun newInstance(json: JSONObject, isPartial: Boolean): GetCustomerEquipmentResponse {

            with(GetCustomerEquipmentResponse()) {
                this@with.isPartial = isPartial
                val customerEquipmentLastActionDays = Manager.instance!!.crmConfiguration!!.customerEquipmentLastActionDays
                val t1 = System.currentTimeMillis()

                val array = AppJson.getJsonArray(json, MSMEquipment.jArray)
                val count = array.length()

                // Each new instance starts with an empty list, so mEquipment[i] is always the item
                // added just above.
                for (i in 0 until count) {
                    mEquipment.add(MSMEquipment.newInstance(array.getJSONObject(i)))

                    // A customer is flagged only when quantity differs from quantityOld, the new
                    // quantity is nonzero, and lastActionDate lies fewer days back than the
                    // configured threshold. With a threshold of 7, a change 3 days old sets the
                    // flag and one 10 days old does not.
                    if (mEquipment[i].quantity != mEquipment[i].quantityOld && Integer.parseInt(mEquipment[i].quantity) != 0) {

                        if (TimeHelper.getDiffDays(mEquipment[i].lastActionDate!!) < customerEquipmentLastActionDays) {
                            mCustomerMap.put(mEquipment[i].customerID!!, true)
                        }
                    }
                }

                WSStat.log("get_customer_equipment2", "Data parse took (ms): " + (System.currentTimeMillis() - t1))

                return@newInstance this
            }
        }
    }
}
