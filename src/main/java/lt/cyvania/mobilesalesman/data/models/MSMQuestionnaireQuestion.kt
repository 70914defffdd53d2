/*
 * Holds one questionnaire question and moves it between three forms: server JSON, a SQLite row
 * reached through a content provider, and an in-memory object. JSON enters through
 * newInstance(JSONObject), which fills the fields. fillContentValues maps those fields onto
 * columns, and getBatch wraps them in one insert against CONTENT_URI. newInstance(Cursor) reads a
 * stored row back, including the shared bookkeeping columns. getCreatedScript must run before
 * getIndexScript, and the answer fields are never written to JSON or to the table by this code.
 */
package lt.cyvania.mobilesalesman.data.models

import android.content.ContentProviderOperation
import android.content.ContentResolver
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

import org.json.JSONException
import org.json.JSONObject

class MSMQuestionnaireQuestion : DbModel {

    /**
     * The first five names are unprefixed shared columns; the rest get COLUMN_PREFIX, so TITLE
     * becomes "questionnaire_question_title".
     */
    class Columns private constructor() : DbModel.Columns() {

        companion object {

            val _ID = "_id"

            val CREATED = "created"

            val MODIFIED = "modified"

            val SYNC_REQUIRED = "sync_required"

            val UPDATE_REQUIRED = "update_required"

            val QUESTIONAIRE_ID = COLUMN_PREFIX + "questionnaire_id"

            val QUESTION_ID = COLUMN_PREFIX + "question_id"

            val CODE = COLUMN_PREFIX + "code"

            val TITLE = COLUMN_PREFIX + "title"

            val SORT_ORDER = COLUMN_PREFIX + "sort_order"

            val ANSWER_REQUIRED = COLUMN_PREFIX + "answer_required"

            val FIELD_TYPE = COLUMN_PREFIX + "field_type"

            val SHOW_COMMENT = COLUMN_PREFIX + "show_comment"

            val SHOW_SUGGESTIONS = COLUMN_PREFIX + "show_suggestions"

        }

    }


    /**
     * Codes meant for fieldType, but fieldType stays a plain Int, so any other value from JSON or
     * a cursor passes through unchecked.
     */
    object FieldType {
        val TEXT = 0x00
        val NUMBER = 0x01
        val PRODUCT = 0x02
        val DATE = 0x03
        val EQUIPMENT = 0x04
        val CUSTOMER = 0x05
        val DOUBLENUMBER=0x06
    }

    /**
     * Only the cursor path or a direct assignment sets this; the JSON constructor leaves it null.
     */
    var questionaireId: Long? = null

    var questionId: Long? = null

    var code: String? = null

    var title: String? = null

    /**
     * Kept as text in JSON and in a TEXT column, so any comparison on it is a string comparison,
     * where "10" sorts before "2".
     */
    var sortOrder: String? = null

    /**
     * Only the value 1 counts as required in isRequired; 0, 2 or any other value means optional.
     */
    var answerRequired: Int=0

    var fieldType: Int=0

    var showComment: Int=0

    var showSuggestions: Int=0

    /**
     * These answer fields exist only in memory: neither toJSON, fillContentValues nor
     * newInstance(Cursor) touches them.
     */
    var answers: ArrayList<MSMQuestionnaireQuestionAnswer> = arrayListOf()

    var answerIdSpinner=0

    var answerID: Int = 0

    var answerCode: String? = null
    var answerTitle: String? = null
    var answerComment: String? = null


    val isRequired: Boolean get() {
        return answerRequired == 1
    }

    constructor() : super() {
    }

    /**
     * Reached through newInstance(JSONObject) and reads the keys named by the j-constants;
     * questionaireId has no JSON key, so it stays null.
     */
    @Throws(JSONException::class)
    protected constructor(jo: JSONObject) : super() {
        questionId = AppJson.getLong(jo, jID)
        code = AppJson.getString(jo, jCode)
        title = AppJson.getString(jo, jTitle)
        sortOrder = AppJson.getString(jo, jSortOrder)
        answerRequired = AppJson.getInt(jo, jAnswerRequired)
        fieldType = AppJson.getInt(jo, jFieldType)
        showComment = AppJson.getInt(jo, jShowComment)
        showSuggestions = AppJson.getInt(jo, jShowSuggestions)
    }

    /**
     * Kotlin allows this function to share the property's name; it turns the stored int into a
     * flag where only 1 is true.
     */
    fun showComment(): Boolean {
        return showComment == 1
    }

    fun showSuggestions(): Boolean {
        return showSuggestions == 1
    }

    /**
     * Null ids or texts go in as SQL NULL; the Int flags always carry a value, 0 by default.
     */
    override fun fillContentValues(cv: ContentValues) {
        cv.put(Columns.QUESTIONAIRE_ID, questionaireId)
        cv.put(Columns.QUESTION_ID, questionId)
        cv.put(Columns.CODE, code)
        cv.put(Columns.TITLE, title)
        cv.put(Columns.SORT_ORDER, sortOrder)
        cv.put(Columns.ANSWER_REQUIRED, answerRequired)
        cv.put(Columns.FIELD_TYPE, fieldType)
        cv.put(Columns.SHOW_COMMENT, showComment)
        cv.put(Columns.SHOW_SUGGESTIONS, showSuggestions)
    }


    /**
     * Uses the same keys the JSON constructor reads, so a round trip keeps these eight fields.
     * JSONObject.put with a null value removes the key, so a null questionId, code, title or
     * sortOrder is simply absent.
     */
    @Throws(JSONException::class)
    fun toJSON(): JSONObject {
        val jo = JSONObject()
        jo.put(jID, questionId)
        jo.put(jCode, code)
        jo.put(jTitle, title)
        jo.put(jSortOrder, sortOrder)
        jo.put(jAnswerRequired, answerRequired)
        jo.put(jFieldType, fieldType)
        jo.put(jShowComment, showComment)
        jo.put(jShowSuggestions, showSuggestions)
        return jo
    }


    /**
     * Always builds a one-element list with a plain insert. Once getIndexScript has run, inserting
     * a second row with the same questionId breaks the unique index and the insert fails. Allowing
     * a yield lets the provider yield when this batch is applied with others.
     */
    override fun getBatch(context: Context): ArrayList<ContentProviderOperation>? {
        val batch = ArrayList<ContentProviderOperation>()

        var builder = ContentProviderOperation.newInsert(CONTENT_URI)
        builder.withValues(this.contentValues)
        builder.withYieldAllowed(true)
        batch.add(builder.build())
        return batch
    }

    /**
     * Both ids must be non-negative: 0 passes, -1 fails, and a null id throws at the !!
     * dereference.
     */
    override fun validate(context: Context): Boolean {
        return questionaireId!! > -1 && questionId!! > -1
    }

    override fun toString(): String {

        return javaClass.simpleName + "{" +
                "\n questionaireId=" + questionaireId +
                ",\n questionId=" + questionId +
                ",\n code=" + code +
                ",\n title=" + title +
                ",\n sortOrder=" + sortOrder +
                ",\n answerRequired=" + answerRequired +
                ",\n fieldType=" + fieldType +
                ",\n showComment=" + showComment +
                ",\n showSuggestions=" + showSuggestions +
                "} " + super.toString()
    }

    fun describeContents(): Int {
        return 0
    }

    companion object {

        val TABLE_NAME = "questionnaire_question"

        val COLUMN_PREFIX = "questionnaire_question_"

        /**
         * Both MIME types combine the standard cursor base type with AUTHORITY and the table name;
         * CONTENT_URI is built on the same two parts.
         */
        val CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd." + AUTHORITY + "." + TABLE_NAME
        val CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd." + AUTHORITY + "." + TABLE_NAME

        val CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME)

        /**
         * IF NOT EXISTS makes calling this again on an existing table a no-op; the statement is
         * logged before it runs.
         */
        fun getCreatedScript(db: SQLiteDatabase) {
            val sql = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" +
                    Columns._ID + " INTEGER PRIMARY KEY , " +
                    Columns.CREATED + " INTEGER, " +
                    Columns.MODIFIED + " INTEGER, " +
                    Columns.SYNC_REQUIRED + " INTEGER DEFAULT 0, " +
                    Columns.UPDATE_REQUIRED + " INTEGER DEFAULT 0, " +
                    Columns.QUESTIONAIRE_ID + " INTEGER, " +
                    Columns.QUESTION_ID + " INTEGER, " +
                    Columns.CODE + " TEXT, " +
                    Columns.TITLE + " TEXT, " +
                    Columns.SORT_ORDER + " TEXT, " +
                    Columns.ANSWER_REQUIRED + " INTEGER DEFAULT 0, " +
                    Columns.FIELD_TYPE + " INTEGER DEFAULT 0, " +
                    Columns.SHOW_COMMENT + " INTEGER DEFAULT 0, " +
                    Columns.SHOW_SUGGESTIONS + " INTEGER DEFAULT 0);"
            AppLog.d(Api.LOG_TAG + sql)
            db.execSQL(sql)
        }


        /**
         * Has no IF NOT EXISTS, so running it a second time on the same database raises an error
         * because the index already exists. The index takes the column's own name.
         */
        fun getIndexScript(db: SQLiteDatabase) {
            val sql = "CREATE UNIQUE INDEX " + Columns.QUESTION_ID + " ON " + TABLE_NAME + "(" +
                    Columns.QUESTION_ID + ")"
            db.execSQL(sql)
        }

        /**
         * The JSON keys differ from the column names; for example, jSortOrder is
         * "question_sort_no" while the column is "questionnaire_question_sort_order".
         */
        val jID = "question_id"

        val jCode = "question_code"

        val jTitle = "question_title"

        val jSortOrder = "question_sort_no"

        val jAnswerRequired = "answer_required"

        val jFieldType = "field_type"

        val jShowComment = "show_comment"

        val jShowSuggestions = "show_suggestions"

        @Throws(JSONException::class)
        fun newInstance(jo: JSONObject): MSMQuestionnaireQuestion {
            return MSMQuestionnaireQuestion(jo)
        }

        /**
         * Reads each value by column name, so the cursor's projection must include all fourteen
         * columns. Created and modified are read as strings from INTEGER columns, and a null
         * becomes "". The answer fields stay at their defaults.
         */
        fun newInstance(c: Cursor): MSMQuestionnaireQuestion {
            val msmQuestionnaireQuestion = MSMQuestionnaireQuestion()
            msmQuestionnaireQuestion.autoIncrementId = AppCursor.getLong(c, Columns._ID)
            msmQuestionnaireQuestion.created = AppCursor.getString(c, Columns.CREATED) ?: ""
            msmQuestionnaireQuestion.modified = AppCursor.getString(c, Columns.MODIFIED) ?: ""
            msmQuestionnaireQuestion.syncRequired = AppCursor.getInt(c, Columns.SYNC_REQUIRED)
            msmQuestionnaireQuestion.updateRequired = AppCursor.getInt(c, Columns.UPDATE_REQUIRED)
            msmQuestionnaireQuestion.questionaireId = AppCursor.getLong(c, Columns.QUESTIONAIRE_ID)
            msmQuestionnaireQuestion.questionId = AppCursor.getLong(c, Columns.QUESTION_ID)
            msmQuestionnaireQuestion.code = AppCursor.getString(c, Columns.CODE)
            msmQuestionnaireQuestion.title = AppCursor.getString(c, Columns.TITLE)
            msmQuestionnaireQuestion.sortOrder = AppCursor.getString(c, Columns.SORT_ORDER)
            msmQuestionnaireQuestion.answerRequired = AppCursor.getInt(c, Columns.ANSWER_REQUIRED)
            msmQuestionnaireQuestion.fieldType = AppCursor.getInt(c, Columns.FIELD_TYPE)
            msmQuestionnaireQuestion.showComment = AppCursor.getInt(c, Columns.SHOW_COMMENT)
            msmQuestionnaireQuestion.showSuggestions = AppCursor.getInt(c, Columns.SHOW_SUGGESTIONS)
            return msmQuestionnaireQuestion
        }
    }


}
