/*
 * Turns the reply to a merchandising report upload into product records with their answers, then
 * rewrites local ids to the server's ones. newInstance must run first to fill products. applyBatch
 * then walks those products and issues content resolver updates against the documents,
 * merchandising products and answers tables, each keyed by a product's old record id.
 */
package lt.cyvania.mobilesalesman.webservices.models

import android.content.ContentValues
import android.content.Context
import lt.cyvania.mobilesalesman.data.models.DbModel
import lt.cyvania.mobilesalesman.data.models.MSMDocument
import lt.cyvania.mobilesalesman.data.models.MSMMerchandisingAnswer
import lt.cyvania.mobilesalesman.data.models.MSMMerchandisingProduct
import lt.cyvania.mobilesalesman.webservices.Api
import lt.cyvania.utils.AppJson
import lt.cyvania.utils.AppLog
import org.json.JSONException
import org.json.JSONObject

class SetMerchandisingReportResponse {
    /**
     * Filled by newInstance, one entry per element of the reply's "products" array, each holding
     * the answers matched to it.
     */
    var products : ArrayList<MSMMerchandisingProduct> = ArrayList()

    /**
     * Replaces the old record ids with the received ones in the documents,
     * merchandising products and answers tables.
     * @param context Context
     * @return {Int}
     */
    fun applyBatch(context: Context): Int {
        val timeStart = System.currentTimeMillis()
        // Documents related to a product's old id are relinked to its new id and flagged with
        // HAS_CRM_ID 1. Product and answer rows change their product id from old to new. For
        // example, recordIdOld 40 and new id 900 move all three tables from 40 to 900.
        for (p in products) {
            val results: ContentValues = ContentValues()
            results.put(MSMDocument.Columns.RELATION_ID,p.merchandisingProductId)
            results.put(MSMDocument.Columns.HAS_CRM_ID,1)

            //Update Documents table
            context.contentResolver.update(MSMDocument.CONTENT_URI, results, " " +
                    MSMDocument.Columns.RELATION_ID + "=?", arrayOf(p.recordIdOld.toString()))

            //Update merchandising products table
            val productResults: ContentValues = ContentValues()
            productResults.put(MSMMerchandisingProduct.Columns.MERCHANDISING_PRODUCT_ID, p.merchandisingProductId)
            context.contentResolver.update(MSMMerchandisingProduct.CONTENT_URI, productResults, " " + MSMMerchandisingProduct
            .Columns.MERCHANDISING_PRODUCT_ID + "=?", arrayOf(p.recordIdOld.toString()))
            //Update Answer table
            val answer: ContentValues = ContentValues()
            answer.put(MSMMerchandisingAnswer.Columns.MERCHANDISING_PRODUCT_ID, p.merchandisingProductId)
            context.contentResolver.update(MSMMerchandisingAnswer.CONTENT_URI,
                    answer, " " + MSMMerchandisingAnswer.Columns.MERCHANDISING_PRODUCT_ID
                    + "=?", arrayOf(p.recordIdOld.toString()))
            // Must run after the answers table update above, because it selects rows by the new
            // product id. The server lists a product's answers in the order they were sent, which
            // is the rows' stored order, so each answer id goes to the next of those rows.
            val rows = context.contentResolver.query(MSMMerchandisingAnswer.CONTENT_URI, arrayOf(MSMMerchandisingAnswer.Columns._ID),
                    MSMMerchandisingAnswer.Columns.MERCHANDISING_PRODUCT_ID + "=?", arrayOf(p.merchandisingProductId.toString()),
                    MSMMerchandisingAnswer.Columns._ID)!!
            // Answers and stored rows are paired one to one. With answers 11 and 12 and rows _ID 3
            // and 7, row 3 gets 11 and row 7 gets 12. If there are fewer rows than answers, the
            // extra answers are skipped; surplus rows keep their current answer id.
            for (a in p.answers) {
                if (!rows.moveToNext()) break
                //Update Answer table
                val answer1: ContentValues = ContentValues()
                answer1.put(MSMMerchandisingAnswer.Columns.ANSWER_ID, a.answerId)
                context.contentResolver.update(MSMMerchandisingAnswer.CONTENT_URI,
                        answer1,
                        " " + MSMMerchandisingAnswer.Columns._ID
                                + "=?", arrayOf(rows.getLong(0).toString()))
            }
            // Reached whether the loop ran out of answers or broke early because the rows ran out,
            // so the cursor is closed for every product.
            rows.close()
        }

        val timeDuration = System.currentTimeMillis() - timeStart
        AppLog.d(Api.LOG_TAG + "Duration: " + SetMerchandisingReportResponse::class.java.simpleName
                + " " + "Update Batch took:" + timeDuration + " ms")
        // Returned whatever the update counts were; none of the resolver results are checked.
        return DbModel.DATA_SAVED
    }

    companion object {
        @Throws(JSONException::class)
        fun newInstance(params: JSONObject): SetMerchandisingReportResponse {
            val response = SetMerchandisingReportResponse()

            AppLog.d(Api.LOG_TAG + "Response: " + params)
            val timeStart = System.currentTimeMillis()

            val jMerchandisingProducts = AppJson.getJsonArray(params, "products")
            val jMerchandisingAnswers = AppJson.getJsonArray(params, "answers")

            // Every answer is checked against every product, so the work grows as products times
            // answers. An answer whose "record_id" matches no product is dropped, and one matching
            // several products is attached to each.
            for (i in 0 until jMerchandisingProducts.length()) {
                val jMerchandisingProduct = jMerchandisingProducts.getJSONObject(i)
                val merchandisingProduct = MSMMerchandisingProduct.newInstance(jMerchandisingProduct,null,null,null,null)
                for (j in 0 until jMerchandisingAnswers.length()) {
                    val merchAnsRecordId = jMerchandisingAnswers.getJSONObject(j).getString("record_id")
                    // The comparison ignores case, so a record id "ab1" matches product id "AB1".
                    if (merchandisingProduct.merchandisingProductId
                                    .equals(merchAnsRecordId,true)) {
                        val answer : MSMMerchandisingAnswer = MSMMerchandisingAnswer()
                        val aid = jMerchandisingAnswers.getJSONObject(j).getString("answer_id")
                         // toLongOrNull leaves answerId null when "answer_id" is not a plain
                         // integer, and that null is what applyBatch later writes.
                         answer.answerId = aid.toLongOrNull();
                        answer.merchandisingProductID = jMerchandisingAnswers.getJSONObject(j).getString("record_id");
                        merchandisingProduct.answers.add(answer)
                    }
                }
                response.products.add(merchandisingProduct);
            }

            val timeEnd = System.currentTimeMillis()
            val timeDuration = timeEnd - timeStart
            AppLog.d(Api.LOG_TAG + "Duration: "
                    + response.javaClass.simpleName + ".products ["
                    + response.products.size
                    + "], took: " + timeDuration + " ms")

            return response
        }
    }
}
