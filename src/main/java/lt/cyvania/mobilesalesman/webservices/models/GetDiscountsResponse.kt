/*
 * Parses one page of a discounts JSON response into MSMDiscount models and writes them locally.
 * For page 0 of a full load, applyBatch first deletes all discounts through the content provider.
 * Full loads then insert rows with one compiled SQLite statement inside a transaction, while
 * partial loads go through content-provider batch operations built by each discount. The change
 * notification is sent only after the last page.
 */
package lt.cyvania.mobilesalesman.webservices.models

import android.content.ContentProviderOperation
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteStatement

import lt.cyvania.mobilesalesman.data.models.DbModel
import lt.cyvania.mobilesalesman.data.models.MSMDiscount
import lt.cyvania.mobilesalesman.data.providers.DataProvider
import lt.cyvania.mobilesalesman.webservices.Api
import lt.cyvania.mobilesalesman.webservices.WSStat
import lt.cyvania.utils.AppJson
import lt.cyvania.utils.AppLog

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class GetDiscountsResponse {

    var page: Int = 0
    var hasNext: Boolean = false
    var isPartial: Boolean = false
    var discounts: ArrayList<MSMDiscount> = ArrayList<MSMDiscount>()

    companion object {
        @Throws(JSONException::class)
        fun newInstance(json: JSONObject, isPartial: Boolean): GetDiscountsResponse {
            val resp = GetDiscountsResponse()
            resp.isPartial = isPartial
            val stime: Long = System.currentTimeMillis()

            // Parsing data
            resp.page = 0
            // Missing or unreadable values fall back to page 0 and hasNext false, so such a
            // response is handled as a lone first page.
            try { resp.page = AppJson.getInt(json, Api.jPAGE) } catch (e: Exception) {}

            resp.hasNext = false
            try { resp.hasNext = AppJson.getBooleanFromInt(json, Api.jHAS_NEXT) } catch (e: Exception) {}


            val jdiscounts: JSONArray = AppJson.getJsonArray(json, MSMDiscount.jDiscountArray)
            val jsizec: Int = jdiscounts.length()
            for (i in 0 until jsizec) {
                val jcur = jdiscounts.getJSONObject(i)
                val cur: MSMDiscount = MSMDiscount.newInstance(jcur)
                resp.discounts.add(cur)
            }

            WSStat.log("get_customer_discounts2", "Data parse took (ms): " + (System.currentTimeMillis() - stime))

            return resp
        }
    }

    fun applyBatch(context: Context): Int {
        val stime: Long = System.currentTimeMillis()
        val res: ArrayList<ContentProviderOperation> = ArrayList<ContentProviderOperation>()
        if (page == 0 && !isPartial) {
            // A failed delete is only logged, so the inserts still run on top of whatever rows
            // remain. res is not cleared afterwards, but it is reused only in the partial branch,
            // which never follows this delete.
            res.add(ContentProviderOperation.newDelete(MSMDiscount.CONTENT_URI).build())
            try { context.contentResolver.applyBatch(DbModel.AUTHORITY, res) } catch (e: Exception) {
                AppLog.e(e)
            }
        }

        if (isPartial) {
            try {
                for (discount in discounts) {
                    if (discount.validate(context)) {
                        discount.isPartialUpdate = isPartial
                        // The !! turns a null batch into a NullPointerException, which the catch
                        // below rewraps like any other failure.
                        val ops: ArrayList<ContentProviderOperation> = discount.getBatch(context)!!
                        res.addAll(ops)
                    }
                }
                context.contentResolver.applyBatch(DbModel.AUTHORITY, res)
            } catch (e: Exception) {
                AppLog.e(e)
                throw RuntimeException("Problem applying batch operation", e)
            }
        } else {
            val db: SQLiteDatabase = DataProvider.getDataBaseAccess(context)
            db.beginTransaction()
            try {
                // bindInsertData returns the statement to use next, hence the reassignment;
                // clearBindings then resets its parameters so values from one row do not carry
                // over to the next.
                var insertStatement: SQLiteStatement = db.compileStatement(MSMDiscount.getInsertScript())
                try {
                    for (discount in discounts) {
                        if (discount.validate(context)) {
                            insertStatement = discount.bindInsertData(insertStatement)
                            insertStatement.execute()
                            insertStatement.clearBindings()
                        }
                    }
                } finally {
                    insertStatement.close()
                }
                // Reached only if every insert succeeded; any exception skips it, so
                // endTransaction rolls back this page's inserts while page 0's earlier delete
                // stays applied.
                db.setTransactionSuccessful()
            } catch (e: Exception) {
                AppLog.e(e)
                throw RuntimeException("Problem applying batch operation", e)
            } finally {
                db.endTransaction()
            }
        }

        // Observers refresh once, after the page that has no next page.
        if (!hasNext) {
            context.contentResolver.notifyChange(MSMDiscount.CONTENT_URI, null)
        }

        WSStat.log("get_customer_discounts2", "Data save took (ms): " + (System.currentTimeMillis() - stime))
        return DbModel.DATA_SAVED
    }
}
