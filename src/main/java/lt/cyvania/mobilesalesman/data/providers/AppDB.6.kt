package lt.cyvania.mobilesalesman.data.providers

import android.content.Context
import android.database.Cursor
import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.data.models.MSMCompetitor
import lt.cyvania.mobilesalesman.data.models.MSMMerchandisingAnswer
import lt.cyvania.mobilesalesman.data.models.MSMMerchandisingProduct
import lt.cyvania.mobilesalesman.data.models.MSMQuestionnaireQuestion
import lt.cyvania.mobilesalesman.data.models.MSMQuestionnaireQuestionAnswer
import lt.cyvania.mobilesalesman.data.models.PricebookProductView

object AppDB {

    fun getCompetitors(context: Context): ArrayList<MSMCompetitor> {
        val list: ArrayList<MSMCompetitor> = ArrayList()
        // ContentResolver.query returns null when the provider cannot be reached, and the !! turns
        // that into an exception.
        val cursor = context.contentResolver.query(MSMCompetitor.CONTENT_URI, arrayOf("*"), null, null, null)!!
        // With no rows moveToFirst fails and isAfterLast is already true, so an empty list is
        // returned.
        cursor.moveToFirst()
        while (!cursor.isAfterLast) {
            val competitor = MSMCompetitor.newInstance(cursor)
            list.add(competitor)
            cursor.moveToNext()
        }
        cursor.close()
        return list
    }

    fun getVolfasCategory(context: Context, competitor: String): ArrayList<String> {
        val list: ArrayList<String> = ArrayList()
        // The selection closes its parenthesis early so a GROUP BY clause can be appended
        val cursor = context.contentResolver.query(
            MSMCompetitor.CONTENT_URI,
            arrayOf(MSMCompetitor.Columns.CATEGORY),
            MSMCompetitor.Columns.COMPETITOR + "=? ) GROUP BY (" + MSMCompetitor.Columns.CATEGORY,
            arrayOf(competitor),
            null
        )!!
        cursor.moveToFirst()
        while (!cursor.isAfterLast) {
            // A null category on any row throws here.
            val category: String = MSMCompetitor.newInstance(cursor).category!!
            list.add(category)
            cursor.moveToNext()
        }
        cursor.close()
        return list
    }

    fun getVolfasType(context: Context, category: String, competitor: String): ArrayList<String> {
        val list: ArrayList<String> = ArrayList()
        // This uses the same early-closed selection plus GROUP BY as the category query, so each
        // type is returned once.
        val cursor = context.contentResolver.query(
            MSMCompetitor.CONTENT_URI,
            arrayOf(MSMCompetitor.Columns.TYPE),
            MSMCompetitor.Columns.CATEGORY + "=? AND " +
                    MSMCompetitor.Columns.COMPETITOR + "=? ) GROUP BY (" + MSMCompetitor.Columns.TYPE,
            arrayOf(category, competitor),
            null
        )!!
        cursor.moveToFirst()
        while (!cursor.isAfterLast) {
            val type: String = MSMCompetitor.newInstance(cursor).type!!
            list.add(type)
            cursor.moveToNext()
        }
        cursor.close()
        return list
    }

    fun getVolfasProducts(
        context: Context,
        category: String,
        competitor: String,
        type: String
    ): ArrayList<String> {
        val list: ArrayList<String> = ArrayList()
        // This uses the same early-closed selection plus GROUP BY, so each product name is
        // returned once for the category, competitor and type.
        val cursor = context.contentResolver.query(
            MSMCompetitor.CONTENT_URI,
            arrayOf(MSMCompetitor.Columns.PRODUCT),
            MSMCompetitor.Columns.CATEGORY + "=? AND " +
                    MSMCompetitor.Columns.COMPETITOR + "=? AND " +
                    MSMCompetitor.Columns.TYPE + "=?) GROUP BY (" + MSMCompetitor.Columns.PRODUCT,
            arrayOf(category, competitor, type),
            null
        )!!
        cursor.moveToFirst()
        while (!cursor.isAfterLast) {
            val product: String = MSMCompetitor.newInstance(cursor).product!!
            list.add(product)
            cursor.moveToNext()
        }
        cursor.close()
        return list
    }

    /**
     * Only the first matching unsubmitted row is returned. This overload matches one
     * questionnaire, while the next matches rows with no questionnaire.
     */
    fun getProductCheckDetails(context: Context, customerID: String, productID: Long?, qtnrID: String): MSMMerchandisingProduct? {
        var obj: MSMMerchandisingProduct? = null
        val cursor = context.contentResolver.query(
            MSMMerchandisingProduct.CONTENT_URI,
            arrayOf("*"),
            MSMMerchandisingProduct.Columns.PRODUCT_ID + "=" + productID + " AND " +
                    MSMMerchandisingProduct.Columns.CUSTOMER_ID + "=?  AND " +
                    MSMMerchandisingProduct.Columns.QUESTIONNAIRE_ID + "=?  AND " +
                    MSMMerchandisingProduct.Columns.MERCHANDISING_ID + " IS NULL ",
            arrayOf(customerID, qtnrID),
            null
        )!!
        if (cursor.moveToFirst()) {
            obj = MSMMerchandisingProduct.newInstance(cursor)
        }
        cursor.close()
        return obj
    }

    fun getProductCheckDetails(context: Context, customerID: String, productID: Long?): MSMMerchandisingProduct? {
        var obj: MSMMerchandisingProduct? = null
        val cursor = context.contentResolver.query(
            MSMMerchandisingProduct.CONTENT_URI,
            arrayOf("*"),
            MSMMerchandisingProduct.Columns.PRODUCT_ID + "=" + productID + " AND " +
                    MSMMerchandisingProduct.Columns.CUSTOMER_ID + "=?  AND " +
                    MSMMerchandisingProduct.Columns.QUESTIONNAIRE_ID + " IS NULL  AND " +
                    MSMMerchandisingProduct.Columns.MERCHANDISING_ID + " IS NULL ",
            arrayOf(customerID),
            null
        )!!
        if (cursor.moveToFirst()) {
            obj = MSMMerchandisingProduct.newInstance(cursor)
        }
        cursor.close()
        return obj
    }

    /**
     * The questionnaire counts as filled when the unsubmitted product row for it has at least one
     * answer row with the same questionnaire id.
     */
    fun isMerchandisingQuestionnaireFilled(
        context: Context,
        customerID: String,
        questionnaireID: Long?,
        productID: Long?
    ): Boolean {
        var count = 0
        // A null questionnaireID is passed on as the text "null".
        val obj =
            getProductCheckDetails(context, customerID, productID, questionnaireID.toString())
        if (obj != null) {
            val cursor = context.contentResolver.query(
                MSMMerchandisingAnswer.CONTENT_URI,
                arrayOf("*"),
                MSMMerchandisingAnswer.Columns.MERCHANDISING_PRODUCT_ID + "='" + obj.merchandisingProductId + "' AND " +
                        MSMMerchandisingAnswer.Columns.QUSTIONNAIRE_ID + "='" + questionnaireID + "'",
                null,
                null
            )!!
            cursor.moveToFirst()
            count = cursor.count
            cursor.close()
        }
        return count > 0
    }

    fun getMerchandisingAnswer(
        context: Context,
        aCustomerId: String,
        aProductId: String,
        aQtnrId: String,
        aQuestionId: String
    ): MSMMerchandisingAnswer? {
        var obj: MSMMerchandisingAnswer? = null
        val sql: String =
            "SELECT " + MSMMerchandisingAnswer.TABLE_NAME + ".* " +
                    " FROM " + MSMMerchandisingProduct.TABLE_NAME + " " +
                    " JOIN " + MSMMerchandisingAnswer.TABLE_NAME + " " +
                    " ON " + MSMMerchandisingProduct.Columns.MERCHANDISING_PRODUCT_ID + "=" + MSMMerchandisingAnswer.Columns.MERCHANDISING_PRODUCT_ID + " " +
                    " WHERE " + MSMMerchandisingProduct.Columns.CUSTOMER_ID + "= ? AND " + MSMMerchandisingProduct.Columns.PRODUCT_ID + "= ? AND " +
                    MSMMerchandisingAnswer.Columns.QUSTIONNAIRE_ID + "= ? AND " + MSMMerchandisingAnswer.Columns.QUESTION_ID + "= ?" +
                    " ORDER BY " + MSMMerchandisingAnswer.Columns.CREATED + " DESC "
        val cursor = DataProvider.getDataBaseAccess(context)
            .rawQuery(sql, arrayOf(aCustomerId, aProductId, aQtnrId, aQuestionId))
        if (cursor.moveToFirst()) {
            obj = MSMMerchandisingAnswer.newInstance(cursor)
        }
        cursor.close()
        return obj
    }

    fun getMerchandisingAnswer(context: Context, merchandisingId: String, aQtnrId: String, aQuestion: String): MSMMerchandisingAnswer? {
        var obj: MSMMerchandisingAnswer? = null
        val sql: String =
            "SELECT " + MSMMerchandisingAnswer.TABLE_NAME + ".* " +
                    " FROM " + MSMMerchandisingAnswer.TABLE_NAME + " " +
                    " WHERE " + MSMMerchandisingAnswer.Columns.MERCHANDISING_PRODUCT_ID + "= ? AND " +
                    MSMMerchandisingAnswer.Columns.QUSTIONNAIRE_ID + "= ? AND " + MSMMerchandisingAnswer.Columns.QUESTION + " LIKE ?"
        val cursor = DataProvider.getDataBaseAccess(context)
            .rawQuery(sql, arrayOf(merchandisingId, aQtnrId, "%" + aQuestion + "%"))
        if (cursor.moveToFirst()) {
            obj = MSMMerchandisingAnswer.newInstance(cursor)
        }
        cursor.close()
        return obj
    }

    fun getQuestionnaireQuestionsWithAnswers(
        context: Context,
        aCustomerId: String,
        aProductId: String,
        aQtnrId: String
    ): ArrayList<MSMQuestionnaireQuestion> {
        val list: ArrayList<MSMQuestionnaireQuestion> = ArrayList()
        val cursor = context.contentResolver.query(
            MSMQuestionnaireQuestion.CONTENT_URI,
            arrayOf("*"),
            MSMQuestionnaireQuestion.Columns.QUESTIONAIRE_ID + "=?",
            arrayOf(aQtnrId),
            MSMQuestionnaireQuestion.Columns.SORT_ORDER + " ASC"
        )!!
        if (cursor.moveToFirst()) {
            do {
                val question = MSMQuestionnaireQuestion.newInstance(cursor)
                val answer = getMerchandisingAnswer(
                    context,
                    aCustomerId,
                    aProductId,
                    aQtnrId,
                    question.questionId.toString()
                )
                // answerComment stays unset when the customer has no answer for the question.
                if (answer != null) question.answerComment = answer.comment
                val answerCursor = context.contentResolver.query(
                    MSMQuestionnaireQuestionAnswer.CONTENT_URI,
                    arrayOf("*"),
                    MSMQuestionnaireQuestionAnswer.Columns.QUESTION_ID + "=" + question.questionId,
                    null,
                    MSMQuestionnaireQuestionAnswer.Columns.SORT_ORDER + " ASC"
                )!!
                // The hint is added only when the question has answers, so it always sits at index
                // 0 of a non-empty list. Questions without answers keep an empty list.
                if (answerCursor.moveToFirst()) {
                    // First entry is the "select answer" hint
                    val placeholder = MSMQuestionnaireQuestionAnswer()
                    placeholder.title = context.getString(R.string.ui_placeholder_select_answer)
                    question.answers.add(placeholder)
                    do {
                        val qtnrAnswer = MSMQuestionnaireQuestionAnswer.newInstance(answerCursor)
                        question.answers.add(qtnrAnswer)
                    } while (answerCursor.moveToNext())
                }
                answerCursor.close()
                list.add(question)
            } while (cursor.moveToNext())
        }
        cursor.close()
        return list
    }

    fun getQuestionnaireQuestions(
        context: Context,
        questionnaireID: Long?,
        mCustomerID: String?,
        getMantingaCustomerInventory: Boolean
    ): ArrayList<MSMQuestionnaireQuestion> {
        val list: ArrayList<MSMQuestionnaireQuestion> = ArrayList()
        val cursor = context.contentResolver.query(
            MSMQuestionnaireQuestion.CONTENT_URI,
            arrayOf("*"),
            MSMQuestionnaireQuestion.Columns.QUESTIONAIRE_ID + "=" + questionnaireID,
            null,
            MSMQuestionnaireQuestion.Columns.SORT_ORDER + " ASC"
        )!!
        if (cursor.moveToFirst()) {
            var i = 0
            do {
                val questionnaireQuestion = MSMQuestionnaireQuestion.newInstance(cursor)
                var answerCursor: Cursor?
                if (i > 0 && getMantingaCustomerInventory) {
                    // Questions after the first offer the customer's equipment as answers
                    val sql = "SELECT \n" + "_id, \n" + "sync_required,\n" + "update_required,\n" +
                            "'" + questionnaireQuestion.questionId + "' as questionnaire_question_answer_question_id,\n" +
                            "_id as questionnaire_question_answer_answer_id,\n" +
                            "equipment_equipment_id as questionnaire_question_answer_code,\n" +
                            "(equipment_name || \", \" || equipment_serial_number) as questionnaire_question_answer_title,\n" +
                            "_id as questionnaire_question_answer_sort_order\n" +
                            "FROM equipment WHERE equipment_customer_id = ?"
                    // A null mCustomerID becomes the text "null" here, so it matches no equipment
                    // row.
                    answerCursor = DataProvider.getDataBaseAccess(context).rawQuery(sql, arrayOf(mCustomerID.toString()))
                } else {
                    answerCursor = context.contentResolver.query(
                        MSMQuestionnaireQuestionAnswer.CONTENT_URI,
                        arrayOf("*"),
                        MSMQuestionnaireQuestionAnswer.Columns.QUESTION_ID + "=" + questionnaireQuestion.questionId,
                        null,
                        MSMQuestionnaireQuestionAnswer.Columns.SORT_ORDER + " ASC"
                    )
                }
                // A null cursor from the provider throws here.
                if (answerCursor!!.moveToFirst()) {
                    val hintAnswer = MSMQuestionnaireQuestionAnswer()
                    hintAnswer.title = context.getString(R.string.ui_placeholder_select_answer)
                    questionnaireQuestion.answers.add(hintAnswer)
                    do {
                        val questionnaireQuestionAnswer =
                            MSMQuestionnaireQuestionAnswer.newInstance(answerCursor)
                        questionnaireQuestion.answers.add(questionnaireQuestionAnswer)
                    } while (answerCursor.moveToNext())
                }
                answerCursor.close()
                list.add(questionnaireQuestion)
                i++
            } while (cursor.moveToNext())
        }
        cursor.close()
        return list
    }

    fun getCustomerProductsCount(context: Context, pricebookID: Long?): Int {
        var count = 0
        val cursor = context.contentResolver.query(
            PricebookProductView.CONTENT_URI,
            arrayOf("*"),
            PricebookProductView.Columns.PRICEBOOK_ID + "=" + pricebookID,
            null,
            null
        )!!
        // This returns 0 for no rows. A null pricebookID renders "=null" and also yields 0.
        if (cursor.moveToFirst()) {
            count = cursor.count
        }
        cursor.close()
        return count
    }

    /**
     * This discards all unsubmitted checks for the customer, meaning product rows whose
     * MERCHANDISING_ID is still NULL, along with their answers.
     */
    fun cancelMerchandising(context: Context, customerID: String) {
        val cursor = context.contentResolver.query(
            MSMMerchandisingProduct.CONTENT_URI,
            arrayOf("*"),
            MSMMerchandisingProduct.Columns.CUSTOMER_ID + "=? AND " +
                    MSMMerchandisingProduct.Columns.MERCHANDISING_ID + " IS NULL ",
            arrayOf(customerID),
            null
        )!!
        if (cursor.moveToFirst()) {
            do {
                context.contentResolver.delete(
                    MSMMerchandisingAnswer.CONTENT_URI,
                    MSMMerchandisingAnswer.Columns.MERCHANDISING_PRODUCT_ID + "='" + MSMMerchandisingProduct.newInstance(
                        cursor
                    ).merchandisingProductId + "'", null
                )
            } while (cursor.moveToNext())
            // Answer rows are deleted first, while the product rows that give their
            // merchandisingProductId still exist. The product rows are deleted only if at least
            // one was found.
            context.contentResolver.delete(
                MSMMerchandisingProduct.CONTENT_URI, " " +
                        MSMMerchandisingProduct.Columns.CUSTOMER_ID + "=? AND " +
                        MSMMerchandisingProduct.Columns.MERCHANDISING_ID + " IS NULL ", arrayOf(customerID)
            )
        }
        cursor.close()
    }

    /**
     * Only the first matching unsubmitted row is cleaned, with any questionnaire id. Its answers
     * go before the row itself, which is removed by its auto-increment id.
     */
    fun cleanProductCheck(context: Context, customerID: String, productID: Long?) {
        val cursor = context.contentResolver.query(
            MSMMerchandisingProduct.CONTENT_URI,
            arrayOf("*"),
            MSMMerchandisingProduct.Columns.PRODUCT_ID + "=" + productID + " AND " +
                    MSMMerchandisingProduct.Columns.CUSTOMER_ID + "=?  AND " +
                    MSMMerchandisingProduct.Columns.MERCHANDISING_ID + " IS NULL ",
            arrayOf(customerID),
            null
        )!!
        if (cursor.moveToFirst()) {
            val obj = MSMMerchandisingProduct.newInstance(cursor)
            context.contentResolver.delete(
                MSMMerchandisingAnswer.CONTENT_URI,
                MSMMerchandisingAnswer.Columns.MERCHANDISING_PRODUCT_ID + "='" + obj.merchandisingProductId + "'",
                null
            )
            context.contentResolver.delete(
                MSMMerchandisingProduct.CONTENT_URI,
                MSMMerchandisingProduct.Columns._ID + "=" + obj.autoIncrementId, null
            )
        }
        cursor.close()
    }

}
