/*
 * Parses customer relation JSON into MSMCustomerRelation objects and saves them to the content
 * provider in one batch. newInstance must run first, because it sets the partial flag and fills
 * the relation list that applyBatch reads. On a full load the batch begins with a delete of all
 * relation rows, so the table ends up holding only the valid relations from this response. A
 * partial load adds its operations over the existing rows. Parse time and save time are logged
 * under one statistics key.
 */
package lt.cyvania.mobilesalesman.webservices.models

import android.content.ContentProviderOperation
import android.content.Context
import android.content.OperationApplicationException
import android.os.RemoteException

import lt.cyvania.mobilesalesman.data.models.DbModel
import lt.cyvania.mobilesalesman.data.models.MSMCustomerRelation
import lt.cyvania.mobilesalesman.webservices.WSStat
import lt.cyvania.utils.AppJson
import lt.cyvania.utils.AppLog

import org.json.JSONException
import org.json.JSONObject

class GetCustomerRelationsResponse {
    var isPartial: Boolean = false
    var relations = ArrayList<MSMCustomerRelation>()

    fun applyBatch(context: Context): Int {
        val t1 = System.currentTimeMillis()

        ArrayList<ContentProviderOperation>().apply {
            if (!isPartial) {
                add(ContentProviderOperation.newDelete(MSMCustomerRelation.CONTENT_URI).build())
            }

            try {
                for (relation in relations) {
                    // Invalid relations are skipped instead of failing the batch.
                    if (relation.validate(context)) {
                        addAll(relation.getBatch(context))
                    }
                }

                // The delete and the inserts go into the same applyBatch call, which runs them in
                // list order. notifyChange runs only after that call returns, so observers see
                // committed data.
                context.contentResolver.applyBatch(DbModel.AUTHORITY, this)
                context.contentResolver.notifyChange(MSMCustomerRelation.CONTENT_URI, null)

            } catch (e: RemoteException) {
                AppLog.e(e)
                throw RuntimeException("Problem applying batch operation", e)
            } catch (e: OperationApplicationException) {
                AppLog.e(e)
                throw RuntimeException("Problem applying batch operation", e)
            }

        }
        WSStat.log("get_customer_relations2", "Data save took (ms): " + (System.currentTimeMillis() - t1))

        return DbModel.DATA_SAVED
    }

    companion object {
        @Throws(JSONException::class)
        fun newInstance(json: JSONObject, isPartial: Boolean): GetCustomerRelationsResponse {
            with(GetCustomerRelationsResponse()) {
                this@with.isPartial = isPartial

                val t1 = System.currentTimeMillis()

                val array = AppJson.getJsonArray(json, MSMCustomerRelation.jArray)
                val count = array.length()

                for (i in 0 until count) {
                    relations.add(MSMCustomerRelation.newInstance(array.getJSONObject(i)))
                }

                WSStat.log("get_customer_relations2", "Data parse took (ms): " + (System.currentTimeMillis() - t1))

                return@newInstance this
            }
        }
    }
}
