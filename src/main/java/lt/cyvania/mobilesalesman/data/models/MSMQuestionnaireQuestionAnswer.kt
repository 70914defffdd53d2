/*
 * Maps one questionnaire answer between three forms: a row in a local SQLite table exposed under a
 * content URI, a JSON object exchanged with the web service, and ContentValues for writes. Rows
 * come back through newInstance(Cursor). JSON enters through newInstance(JSONObject), which uses
 * the protected constructor. getBatch wraps the row in a single insert operation. getCreatedScript
 * must run before getIndexScript, because the index is built on the created table.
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

import org.json.JSONException
import org.json.JSONObject

class MSMQuestionnaireQuestionAnswer : DbModel {
    var questionId: Long? = null
    var answerId: Int? = null
    var code: String? = null
    var title: String? = null
    var sortOrder: String? = null

    fun describeContents(): Int {
        return 0
    }

    override fun fillContentValues(values: ContentValues) {
        values.put(Columns.QUESTION_ID, questionId)
        values.put(Columns.ANSWER_ID, answerId)
        values.put(Columns.CODE, code)
        values.put(Columns.TITLE, title)
        values.put(Columns.SORT_ORDER, sortOrder)
    }

    @Throws(JSONException::class)
    fun toJSON(): JSONObject {
        val json = JSONObject()
        // JSON keys differ from the column names, and questionId is not written, so the question
        // link exists only locally.
        json.put(jID, answerId)
        json.put(jCode, code)
        json.put(jTitle, title)
        json.put(jSortOrder, sortOrder)
        return json
    }

    /**
     * The batch always holds exactly one insert. Allowing a yield lets the provider end and reopen
     * its transaction at this operation when many answers are applied together.
     */
    override fun getBatch(context: Context): ArrayList<ContentProviderOperation>? {
        val batchOperations = ArrayList<ContentProviderOperation>()
        val builder = ContentProviderOperation.newInsert(CONTENT_URI)
        builder.withValues(contentValues)
        builder.withYieldAllowed(true)
        batchOperations.add(builder.build())
        return batchOperations
    }

    override fun validate(context: Context): Boolean {
        // Both ids must be set before this is called, or the !! throws. A value of 0 passes and -1
        // fails.
        return questionId!! > -1 && answerId!! > -1
    }

    override fun toString(): String {
        // A missing title gives an empty string rather than the text "null".
        return if (title != null) title.toString() else ""
    }

    /**
     * Base bookkeeping columns keep plain names, while this model's columns get the table prefix;
     * for example, QUESTION_ID becomes "questionnaire_question_answer_question_id".
     */
    class Columns private constructor() : DbModel.Columns() {
        companion object {
            val CREATED = "created"
            val MODIFIED = "modified"
            val SYNC_REQUIRED = "sync_required"
            val UPDATE_REQUIRED = "update_required"
            val _ID = "_id"
            val QUESTION_ID = COLUMN_PREFIX + "question_id"
            val ANSWER_ID = COLUMN_PREFIX + "answer_id"
            val CODE = COLUMN_PREFIX + "code"
            val TITLE = COLUMN_PREFIX + "title"
            val SORT_ORDER = COLUMN_PREFIX + "sort_order"
        }
    }

    companion object {
        val TABLE_NAME = "questionnaire_question_answer"
        val COLUMN_PREFIX = TABLE_NAME + "_"
        val CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME)
        val CONTENT_TYPE = "vnd.android.cursor.dir/vnd." + AUTHORITY + "." + TABLE_NAME
        val CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd." + AUTHORITY + "." + TABLE_NAME
        val jID = "answer_id"
        val jCode = "answer_code"
        val jTitle = "answer_title"
        val jSortOrder = "answer_sort_no"

        fun getCreatedScript(db: SQLiteDatabase) {
            // IF NOT EXISTS makes repeated calls harmless. SORT_ORDER is TEXT, so ordering by it
            // compares strings, which puts "10" before "2".
            val sql =
                    "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" + Columns._ID + " INTEGER PRIMARY KEY , " + Columns.CREATED + " INTEGER, " + Columns.MODIFIED + " INTEGER, " + Columns.SYNC_REQUIRED + " INTEGER DEFAULT 0, " + Columns.UPDATE_REQUIRED + " INTEGER DEFAULT 0, " + Columns.QUESTION_ID + " INTEGER, " + Columns.ANSWER_ID + " INTEGER, " + Columns.CODE + " TEXT, " + Columns.TITLE + " TEXT, " + Columns.SORT_ORDER + " TEXT);"
            AppLog.d(Api.LOG_TAG + sql)
            db.execSQL(sql)
        }

        fun getIndexScript(db: SQLiteDatabase) {
            // There is no IF NOT EXISTS here, so a second call fails. The unique index also makes
            // an insert with an existing answer id fail.
            db.execSQL("CREATE UNIQUE INDEX " + Columns.ANSWER_ID + " ON " + TABLE_NAME + "(" + Columns.ANSWER_ID + ")")
        }

        fun newInstance(c: Cursor): MSMQuestionnaireQuestionAnswer {
            val instance = MSMQuestionnaireQuestionAnswer()
            instance.autoIncrementId = AppCursor.getLong(c, Columns._ID)
            // A missing created or modified value becomes an empty string, so these fields are
            // never null after loading.
            instance.created = AppCursor.getString(c, Columns.CREATED) ?: ""
            instance.modified = AppCursor.getString(c, Columns.MODIFIED) ?: ""
            instance.syncRequired = AppCursor.getInt(c, Columns.SYNC_REQUIRED)
            instance.updateRequired = AppCursor.getInt(c, Columns.UPDATE_REQUIRED)
            instance.questionId = AppCursor.getLong(c, Columns.QUESTION_ID)
            instance.answerId = AppCursor.getInt(c, Columns.ANSWER_ID)
            instance.code = AppCursor.getString(c, Columns.CODE)
            instance.title = AppCursor.getString(c, Columns.TITLE)
            instance.sortOrder = AppCursor.getString(c, Columns.SORT_ORDER)
            return instance
        }

        @Throws(JSONException::class)
        fun newInstance(json: JSONObject): MSMQuestionnaireQuestionAnswer {
            return MSMQuestionnaireQuestionAnswer(json)
        }
    }

    constructor() : super() {}

    @Throws(JSONException::class)
    protected constructor(json: JSONObject) : super() {
        // The JSON carries no question id, so the caller must set questionId before validate or
        // insert.
        answerId = AppJson.getInt(json, jID)
        code = AppJson.getString(json, jCode)
        title = AppJson.getString(json, jTitle)
        sortOrder = AppJson.getString(json, jSortOrder)
    }
}
