/*
 * Turns a paged merchandising history reply into a tree of reports, their products and each
 * product's answers, and writes that tree straight into the database. newInstance reads the page
 * number and has-next flag. For each "merchandising" entry it builds an MSMMerchandising, its
 * products and their "answers", passing the report's ids and finished flag down to the children.
 * applyBatch clears old synced data only on the first page of a full load. It then inserts the
 * validated tree in one transaction using reused compiled statements, and notifies observers only
 * when no further page follows.
 */
package lt.cyvania.mobilesalesman.webservices.models

import android.content.Context
import android.database.sqlite.SQLiteStatement

import lt.cyvania.mobilesalesman.data.models.DbModel
import lt.cyvania.mobilesalesman.data.models.MSMMerchandising
import lt.cyvania.mobilesalesman.data.models.MSMMerchandisingAnswer
import lt.cyvania.mobilesalesman.data.models.MSMMerchandisingProduct
import lt.cyvania.mobilesalesman.data.providers.DataProvider
import lt.cyvania.mobilesalesman.webservices.Api
import lt.cyvania.mobilesalesman.webservices.WSStat
import lt.cyvania.utils.AppJson
import lt.cyvania.utils.AppLog

import org.json.JSONObject

class GetMerchandisingHistoryResponse {
    var reports: ArrayList<MSMMerchandising> = ArrayList()
    var isPartial = false
    var page = 0
    var hasNext = false

    companion object {
        fun newInstance(json: JSONObject, isPartial: Boolean): GetMerchandisingHistoryResponse {
            val response = GetMerchandisingHistoryResponse()
            response.isPartial = isPartial

            val timeStart = System.currentTimeMillis()

            // Any exception from either read is ignored and the default stays, so a reply without
            // paging fields is handled as page 0 with no next page, which triggers both the
            // cleanup and the notifications in applyBatch.
            response.page = 0
            try {
                response.page = AppJson.getInt(json, Api.jPAGE)
            } catch (e: Exception) { }

            response.hasNext = false
            try {
                response.hasNext = AppJson.getBooleanFromInt(json, Api.jHAS_NEXT)
            } catch (e: Exception) { }

            val ja = AppJson.getJsonArray(json, "merchandising")
            for (i in 0 until ja.length()) {
                val jo = ja.getJSONObject(i)
                val merchandising = MSMMerchandising.newInstance(jo)

                val joProducts = ja.getJSONObject(i)
                val jaProducts = AppJson.getJsonArray(joProducts, MSMMerchandising.jProducts)

                for (j in 0 until jaProducts.length()) {
                    val joProduct = jaProducts.getJSONObject(j)
                    // Each product takes the report's merchandisingId, customerId and finished
                    // flag, which must be non-null here or the !! throws; the fourth argument is
                    // always an empty string.
                    val product = MSMMerchandisingProduct.newInstance(joProduct,
                            merchandising.merchandisingId!!,
                            merchandising.customerId!!,
                            "",
                            merchandising.merchandisingFinished!!
                    )

                    val joAnswers = jaProducts.getJSONObject(j)
                    val jaAnswers = AppJson.getJsonArray(joAnswers, "answers")
                    for (k in 0 until jaAnswers.length()) {
                        // Answers are tied to the product's own id, and the customer id falls back
                        // to an empty string when the report has none.
                        product.answers.add(MSMMerchandisingAnswer.newInstance(jaAnswers.getJSONObject(k), product.merchandisingProductId!!, merchandising.customerId ?: ""))
                    }
                    merchandising.products.add(product)
                }

                response.reports.add(merchandising)
            }

            WSStat.log("get_merchandising_history2", "Data parse took (ms): ${System.currentTimeMillis() - timeStart}")
            return response
        }
    }

    fun applyBatch(context: Context): Int {
        val timeStart = System.currentTimeMillis()

        // Cleanup runs only for page 0 of a full load, so later pages and partial replies add to
        // what earlier pages stored; a three-page load clears on page 0 and appends on pages 1 and
        // 2.
        if (page == 0 && !isPartial) {
            // Reports still flagged for sync or for update are kept.
            context.contentResolver.delete(MSMMerchandising.CONTENT_URI,
                    "${MSMMerchandising.Columns.SYNC_REQUIRED}=0 AND ${MSMMerchandising.Columns.UPDATE_REQUIRED}=0",
                    null)
            // Products of the reports kept above, which still wait to be sent, are kept too.
            val oldProducts = "${MSMMerchandisingProduct.Columns.MERCHANDISING_ID} IS NOT NULL AND ${MSMMerchandisingProduct.Columns.MERCHANDISING_ID}" +
                    " NOT IN (SELECT ${MSMMerchandising.Columns.MERCHANDISING_ID} FROM ${MSMMerchandising.TABLE_NAME})"
            // Answers of each orphaned product are deleted first because they are found through
            // the product ids, which this query can only return while the products still exist.
            var cursor = context.contentResolver.query(MSMMerchandisingProduct.CONTENT_URI,
                    arrayOf("*"),
                    oldProducts,
                    null,
                    null
            )!!
            if (cursor.moveToFirst()) {
                do {
                    val p = MSMMerchandisingProduct.newInstance(cursor)
                    context.contentResolver.delete(MSMMerchandisingAnswer.CONTENT_URI,
                            "${MSMMerchandisingAnswer.Columns.MERCHANDISING_PRODUCT_ID}=?",
                            arrayOf(p.merchandisingProductId.toString()))
                } while (cursor.moveToNext())
            }
            cursor.close()
            // Must run after the answer loop; deleting the products first would leave the query
            // above with nothing to find and their answers would remain.
            context.contentResolver.delete(MSMMerchandisingProduct.CONTENT_URI,
                    oldProducts,
                    null)
        }

        // Inserts go through the raw database rather than the content resolver, so observers hear
        // nothing until the explicit notifyChange calls below.
        val db = DataProvider.getDataBaseAccess(context)
        // Every compiled statement is collected here so the finally block closes all of them
        // whether or not the transaction succeeds.
        val stats = ArrayList<SQLiteStatement>()
        db.beginTransaction()
        try {
            // bindInsertData returns the statement that is executed, so the variables are
            // reassigned on each use; clearBindings after each execute keeps one row's values from
            // carrying into the next.
            var statMerchandising = db.compileStatement(MSMMerchandising.getInsertScript()).also { stats.add(it) }
            var statProduct = db.compileStatement(MSMMerchandisingProduct.getInsertScript()).also { stats.add(it) }
            var statProductAnswer = db.compileStatement(MSMMerchandisingAnswer.getInsertScript()).also { stats.add(it) }

            for (merchandising in reports) {
                // An invalid report is skipped together with all its products and answers; an
                // invalid product likewise skips its answers, while an invalid answer only skips
                // itself.
                if (merchandising.validate(context)) {
                    statMerchandising = merchandising.bindInsertData(statMerchandising)
                    statMerchandising.execute()
                    statMerchandising.clearBindings()
                } else
                    continue

                for (product in merchandising.products) {
                    if (product.validate(context)) {
                        statProduct = product.bindInsertData(statProduct)
                        statProduct.execute()
                        statProduct.clearBindings()
                    } else
                        continue

                    for (productAnswer in product.answers) {
                        if (productAnswer.validate(context)) {
                            statProductAnswer = productAnswer.bindInsertData(statProductAnswer)
                            statProductAnswer.execute()
                            statProductAnswer.clearBindings()
                        }
                    }

                }
            }

            // Without this mark, endTransaction rolls back every insert of this page.
            db.setTransactionSuccessful()
        } catch (e: Exception) {
            AppLog.e(e)
            // Any failure is logged and rethrown as unchecked; the rollback and the closing of the
            // statements still happen in finally.
            throw RuntimeException("Problem applying batch operation", e)
        } finally {
            db.endTransaction()
            stats.forEach { it.close() }
        }

        // Notifications wait for the last page, so observers react to the fully loaded history
        // rather than after each page.
        if (!hasNext) {
            context.contentResolver.notifyChange(MSMMerchandising.CONTENT_URI, null)
            context.contentResolver.notifyChange(MSMMerchandisingProduct.CONTENT_URI, null)
            context.contentResolver.notifyChange(MSMMerchandisingAnswer.CONTENT_URI, null)
        }

        WSStat.log("get_merchandising_history2", "Data save took (ms): ${System.currentTimeMillis() - timeStart}")
        return DbModel.DATA_SAVED
    }
}
