/*
 * Maps one questionnaire answer in a report between a SQLite row, a content-provider insert and a
 * JSON object. The companion creates the table and builds instances from a Cursor or from JSON.
 * fillContentValues writes the model's own columns, and getBatch wraps the model's contentValues
 * in a single insert against CONTENT_URI. The JSON form carries only the question, answer, comment
 * and sort-order fields. reportID and customerID are not in it, so they must be set separately
 * after parsing before the row is stored.
 */
package lt.cyvania.mobilesalesman.data.models

import android.content.ContentProviderOperation
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri

import java.util.ArrayList

import lt.cyvania.mobilesalesman.webservices.Api
import lt.cyvania.utils.AppCursor
import lt.cyvania.utils.AppJson
import lt.cyvania.utils.AppLog
import lt.cyvania.utils.AppString

import org.json.JSONException
import org.json.JSONObject

class MSMQuestionnaireReportAnswer: DbModel {

    companion object {
        
        val TABLE_NAME = "questionnaire_report_answer"
        val COLUMN_PREFIX = "questionnaire_report_answer_"
        /**
         * getBatch uses this URI as the insert target for every answer.
         */
        val CONTENT_URI = Uri.parse("content://${DbModel.AUTHORITY}/$TABLE_NAME")
        val CONTENT_TYPE = "vnd.android.cursor.dir/vnd.${DbModel.AUTHORITY}.$TABLE_NAME"
        val CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.${DbModel.AUTHORITY}.$TABLE_NAME"

        // JSON

        private var jQuestionID = "question_id"
        /**
         * These keys are shared by the JSON constructor and toJSON, so renaming one changes both
         * reading and writing. The sort-order key is "question_sort_no", which differs from the
         * SQL column name.
         */
        private var jQuestionTitle = "question_title"
        private var jQuestionCode = "question_code"
        private var jAnswerID = "answer_id"
        private var jAnswerTitle = "answer_title"
        private var jAnswerCode = "answer_code"
        private var jComment = "comment"
        private var jSortOrder = "question_sort_no"

        fun getIndexScript() {}

        /**
         * CREATE TABLE IF NOT EXISTS leaves an existing table untouched, so columns added here
         * later never reach an already-created table. SORT_ORDER is TEXT, so ordering by it is
         * lexical: "10" sorts before "9".
         */
        fun getCreatedScript(db: SQLiteDatabase) {
            var script = "CREATE TABLE IF NOT EXISTS ${TABLE_NAME}(" +
                    "${Columns._ID} INTEGER PRIMARY KEY , " +
                    "${Columns.CREATED} INTEGER, " +
                    "${Columns.MODIFIED} INTEGER, " +
                    "${Columns.SYNC_REQUIRED} INTEGER DEFAULT 0, " +
                    "${Columns.UPDATE_REQUIRED} INTEGER DEFAULT 0, " +
                    "${Columns.REPORT_ID} INTEGER, " +
                    "${Columns.QUESTION_ID} INTEGER, " +
                    "${Columns.QUESTION_TITLE} TEXT, " +
                    "${Columns.QUESTION_CODE} TEXT, " +
                    "${Columns.ANSWER_ID} INTEGER, " +
                    "${Columns.ANSWER_TITLE} TEXT, " +
                    "${Columns.ANSWER_CODE} TEXT, " +
                    "${Columns.COMMENT} TEXT, " +
                    "${Columns.SORT_ORDER} TEXT, " +
                    "${Columns.CUSTOMER_ID} TEXT);"
            // Logs the full script before running it.
            AppLog.d(Api.LOG_TAG + script)
            db.execSQL(script)
        }

        /**
         * Reads each column by name through AppCursor, so the cursor's projection should include
         * every column listed. created and modified fall back to "" when the read gives null. The
         * other string fields stay null.
         */
        fun newInstance(c: Cursor): MSMQuestionnaireReportAnswer {
            var i = MSMQuestionnaireReportAnswer()
            i.autoIncrementId = AppCursor.getLong(c, Columns._ID)
            i.created = AppCursor.getString(c, Columns.CREATED) ?: ""
            i.modified = AppCursor.getString(c, Columns.MODIFIED) ?: ""
            i.syncRequired = AppCursor.getInt(c, Columns.SYNC_REQUIRED)
            i.updateRequired = AppCursor.getInt(c, Columns.UPDATE_REQUIRED)
            i.reportID = AppCursor.getInt(c, Columns.REPORT_ID)
            i.questionID = AppCursor.getLong(c, Columns.QUESTION_ID)
            i.questionTitle = AppCursor.getString(c, Columns.QUESTION_TITLE)
            i.questionCode = AppCursor.getString(c, Columns.QUESTION_CODE)
            i.answerID = AppCursor.getInt(c, Columns.ANSWER_ID)
            i.answerTitle = AppCursor.getString(c, Columns.ANSWER_TITLE)
            i.answerCode = AppCursor.getString(c, Columns.ANSWER_CODE)
            i.comment = AppCursor.getString(c, Columns.COMMENT)
            i.sortOrder = AppCursor.getString(c, Columns.SORT_ORDER)
            i.customerID = AppCursor.getString(c, Columns.CUSTOMER_ID)
            return i
        }

        /**
         * Delegates to the protected JSON constructor, which may throw JSONException.
         */
        @Throws(JSONException::class)
        fun newInstance(json: JSONObject): MSMQuestionnaireReportAnswer {
            return MSMQuestionnaireReportAnswer(json)
        }

    }

    //region Columns

    class Columns private constructor(): DbModel.Columns() {
        companion object {
            val CREATED = "created"
            val MODIFIED = "modified"
            val SYNC_REQUIRED = "sync_required"
            val UPDATE_REQUIRED = "update_required"
            val _ID = "_id"
            /**
             * Model columns carry COLUMN_PREFIX, while the bookkeeping columns above do not.
             * COMMENT maps to "questionnaire_report_answer_answer_comment", not "..._comment".
             */
            val REPORT_ID = COLUMN_PREFIX + "report_id"
            val QUESTION_ID = COLUMN_PREFIX + "question_id"
            val QUESTION_TITLE = COLUMN_PREFIX + "question_title"
            val QUESTION_CODE = COLUMN_PREFIX + "question_code"
            val ANSWER_ID = COLUMN_PREFIX + "answer_id"
            val ANSWER_TITLE = COLUMN_PREFIX + "answer_title"
            val ANSWER_CODE = COLUMN_PREFIX + "answer_code"
            val COMMENT = COLUMN_PREFIX + "answer_comment"
            val SORT_ORDER = COLUMN_PREFIX + "sort_order"
            val CUSTOMER_ID = COLUMN_PREFIX + "customer_id"
        }
    }

    //endregion

    //region Fields

    var reportID: Int = 0
    /**
     * reportID and answerID default to 0, and every other field defaults to null.
     */
    var questionID: Long? = null
    var questionTitle: String? = null
    var questionCode: String? = null
    var answerID: Int = 0
    var answerTitle: String? = null
    var answerCode: String? = null
    var comment: String? = null
    var sortOrder: String? = null
    var customerID: String? = null

    @JvmName("setReportIDFunction") fun setReportID(value: Int) { reportID = value }
    @JvmName("setQuestionIDFunction") fun setQuestionID(value: Long?) { questionID = value }
    @JvmName("setQuestionCodeFunction") fun setQuestionCode(value: String?) { questionCode = value }
    @JvmName("setQuestionTitleFunction") fun setQuestionTitle(value: String?) { questionTitle = value }
    @JvmName("setAnswerIDFunction") fun setAnswerID(value: Int) { answerID = value }
    @JvmName("setAnswerCodeFunction") fun setAnswerCode(value: String?) { answerCode = value }
    @JvmName("setAnswerTitleFunction") fun setAnswerTitle(value: String?) { answerTitle = value }
    @JvmName("setCommentFunction") fun setComment(value: String?) { comment = value }
    @JvmName("setSortOrderFunction") fun setSortOrder(value: String?) { sortOrder = value }

    //endregion

    //region Life cycle

    constructor() {}

    /**
     * Only the model's own columns are written here. created, modified and the sync flags are not
     * put, and a null questionID is stored as SQL NULL.
     */
    override fun fillContentValues(values: ContentValues) {
        values.put(MSMQuestionnaireReportAnswer.Columns.REPORT_ID, reportID)
        values.put(MSMQuestionnaireReportAnswer.Columns.QUESTION_ID, questionID)
        values.put(MSMQuestionnaireReportAnswer.Columns.QUESTION_TITLE, questionTitle)
        values.put(MSMQuestionnaireReportAnswer.Columns.QUESTION_CODE, questionCode)
        values.put(MSMQuestionnaireReportAnswer.Columns.ANSWER_ID, answerID)
        values.put(MSMQuestionnaireReportAnswer.Columns.ANSWER_TITLE, answerTitle)
        values.put(MSMQuestionnaireReportAnswer.Columns.ANSWER_CODE, answerCode)
        values.put(MSMQuestionnaireReportAnswer.Columns.COMMENT, comment)
        values.put(MSMQuestionnaireReportAnswer.Columns.SORT_ORDER, sortOrder)
        values.put(MSMQuestionnaireReportAnswer.Columns.CUSTOMER_ID, customerID)
    }

    /**
     * Reads eight keys. reportID stays 0 and customerID stays null, because the JSON carries
     * neither.
     */
    @Throws(JSONException::class)
    protected constructor(json: JSONObject) {
        questionID = AppJson.getLong(json, jQuestionID)
        questionTitle = AppJson.getString(json, jQuestionTitle)
        questionCode = AppJson.getString(json, jQuestionCode)
        answerID = AppJson.getInt(json, jAnswerID)
        answerTitle = AppJson.getString(json, jAnswerTitle)
        answerCode = AppJson.getString(json, jAnswerCode)
        comment = AppJson.getString(json, jComment)
        sortOrder = AppJson.getString(json, jSortOrder)
    }

    //endregion

    //region Methods

    @Throws(JSONException::class)
    fun toJSON(): JSONObject {
        // org.json drops a key when put is given a null value, so null fields such as a missing
        // comment are left out of the output rather than written as null.
        val json = JSONObject()
        json.put(jQuestionID, questionID)
        json.put(jQuestionTitle, questionTitle)
        json.put(jQuestionCode, questionCode)
        json.put(jAnswerID, answerID)
        json.put(jAnswerTitle, answerTitle)
        json.put(jAnswerCode, answerCode)
        json.put(jComment, comment)
        json.put(jSortOrder, sortOrder)
        return json
    }

    fun describeContents(): Int {
        return 0
    }

    /**
     * Always returns a one-element list holding a single insert, even though the return type
     * allows null. withYieldAllowed(true) lets the provider yield its transaction after this
     * operation when the list is applied as a batch.
     */
    override fun getBatch(context: Context): ArrayList<ContentProviderOperation>? {
        var list = ArrayList<ContentProviderOperation>()
        var builder = ContentProviderOperation.newInsert(CONTENT_URI)
        builder.withValues(contentValues)
        builder.withYieldAllowed(true)
        list.add(builder.build())
        return list
    }

    /**
     * An answer passes if it has either a comment or an answer title. For example, answerTitle
     * "Yes" with comment null passes, because "Yes" is not empty.
     */
    override fun validate(context: Context): Boolean {
        return  !AppString.isEmpty(comment) || !AppString.isEmpty(answerTitle)
    }

    /**
     * Prints every model field, including reportID and customerID, and appends the superclass's
     * own string.
     */
    override fun toString(): String {
        return "${javaClass.simpleName}{\n reportID=$reportID,\n questionID=$questionID,\n questionTitle=$questionTitle,\n questionCode=$questionCode,\n answerID=$answerID,\n answerTitle=$answerTitle,\n answerCode=$answerCode,\n comment=$comment,\n sortOrder=$sortOrder,\n customerID=$customerID} ${super.toString()}"
    }

    //endregion

}
