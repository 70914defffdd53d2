/*
 * Parses a competitors JSON payload into MSMCompetitor objects and writes them to the app's
 * content provider in one batch. newInstance must run first, because it fills the competitor list
 * and records whether the data is partial, and applyBatch then reads both. A full (non-partial)
 * load starts the batch with a delete of every competitor row, so the table is replaced by this
 * response. A partial load only adds each valid competitor's operations on top of the existing
 * rows. Parse time and save time are logged separately under the same statistics key.
 */
package lt.cyvania.mobilesalesman.webservices.models

import android.content.ContentProviderOperation
import android.content.Context
import android.content.OperationApplicationException
import android.os.RemoteException

import com.crashlytics.android.Crashlytics

import lt.cyvania.mobilesalesman.Manager
import lt.cyvania.mobilesalesman.data.models.DbModel
import lt.cyvania.mobilesalesman.data.models.MSMCompetitor
import lt.cyvania.mobilesalesman.system.configurations.CRMConfig
import lt.cyvania.mobilesalesman.webservices.WSStat
import lt.cyvania.utils.AppJson
import lt.cyvania.utils.AppLog

import org.json.JSONException
import org.json.JSONObject

class GetCompetitorsResponse {
    var isPartial: Boolean = false
    var competitors = ArrayList<MSMCompetitor>()

    fun applyBatch(context: Context): Int {
        val t1 = System.currentTimeMillis()

        ArrayList<ContentProviderOperation>().apply {
            // The delete goes first because applyBatch runs operations in list order, so the wipe
            // happens before any insert in the same batch.
            if (!isPartial) {
                add(ContentProviderOperation.newDelete(MSMCompetitor.CONTENT_URI).build())
            }

            try {
                // Competitors that fail validate are left out silently instead of failing the
                // whole batch.
                competitors.filter { it.validate(context) }.forEach {
                    addAll(it.getBatch(context))
                }

                // notifyChange runs only after applyBatch returns, so observers reload data that
                // is already committed.
                context.contentResolver.applyBatch(DbModel.AUTHORITY, this)
                context.contentResolver.notifyChange(MSMCompetitor.CONTENT_URI, null)
            } catch (e: RemoteException) {
                if (Manager.instance!!.crmConfiguration!!.getBoolean(CRMConfig.Params.CRASHLYTICS_CAUGHT_EXCEPTION_STATUS))
                    Crashlytics.logException(e)
                AppLog.e(e)
                throw RuntimeException("Problem applying batch operation", e)
            } catch (e: OperationApplicationException) {
                if (Manager.instance!!.crmConfiguration!!.getBoolean(CRMConfig.Params.CRASHLYTICS_CAUGHT_EXCEPTION_STATUS))
                    Crashlytics.logException(e)
                AppLog.e(e)
                throw RuntimeException("Problem applying batch operation", e)
            }
        }
        WSStat.log("get_competitors2", "Data save took (ms): " + (System.currentTimeMillis() - t1))

        return DbModel.DATA_SAVED
    }

    companion object {

        @Throws(JSONException::class)
        fun newInstance(json: JSONObject, isPartial: Boolean): GetCompetitorsResponse {
            with(GetCompetitorsResponse()) {
                this@with.isPartial = isPartial

                val t1 = System.currentTimeMillis()

                val array = AppJson.getJsonArray(json, "competitors")
                val count = array.length()

                for (i in 0 until count) {
                    competitors.add(MSMCompetitor.newInstance(array.getJSONObject(i)))
                }

                WSStat.log("get_competitors2", "Data parse took (ms): " + (System.currentTimeMillis() - t1))

                return@newInstance this
            }
        }
    }
}
