/*
 * Maps one questionnaire question between web-service JSON, a SQLite row and content provider
 * operations. JSON enters through newInstance(JSONObject) and the protected constructor, cursor
 * rows through newInstance(Cursor), and toJSON writes the same three fields back out under the
 * same keys. For storage, fillContentValues supplies the column values and getBatch wraps the
 * inherited contentValues in an insert. Column names, URIs and MIME types are all derived from
 * TABLE_NAME.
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

class MSMQuestion : DbModel {

    var type: Int? = null
    var question: String? = null
    var answers: String? = null

    /**
     * Sets only the type; newInstance(Cursor) fills every other field after construction.
     */
    private constructor(type: Int?) {
        this.type = type
    }

    @Throws(JSONException::class)
    protected constructor(json: JSONObject) : super() {
        // JSON keys are unprefixed, unlike the columns, so "question" here maps to the
        // "question_question" column.
        this.type = AppJson.getInt(json, jType)
        this.question = AppJson.getString(json, jQuestion)
        this.answers = AppJson.getString(json, jAnswers)
    }

    override fun fillContentValues(values: ContentValues) {
        values.put(Columns.TYPE, type)
        values.put(Columns.QUESTION, question)
        values.put(Columns.ANSWERS, answers)
    }

    @Throws(JSONException::class)
    fun toJSON(): JSONObject {
        val obj = JSONObject()
        obj.put(jType, type)
        obj.put(jQuestion, question)
        obj.put(jAnswers, answers)
        return obj
    }

    /**
     * Always returns a one-element list holding a single insert into CONTENT_URI. Yield is allowed
     * so the provider may yield the transaction after this operation in a larger batch.
     */
    override fun getBatch(context: Context): ArrayList<ContentProviderOperation>? {
        val list = ArrayList<ContentProviderOperation>()
        val builder = ContentProviderOperation.newInsert(CONTENT_URI)
        builder.withValues(contentValues)
        builder.withYieldAllowed(true)
        list.add(builder.build())
        return list
    }

    override fun validate(context: Context): Boolean {
        // Returns false for a null or empty question; type and answers are not checked.
        return !(question == null || question!!.length == 0)
    }

    override fun toString(): String {
        return "Question{\n type=$type,\n question=$question,\n answers=$answers} ${super.toString()}"
    }

    fun describeContents(): Int {
        return 0
    }

    object Types {
        val MERCHANDISING = 1
    }

    /**
     * Accessible columns
     */
    class Columns private constructor() : DbModel.Columns() {

        companion object {

            val _ID = "_id"

            val CREATED = "created"
            val MODIFIED = "modified"
            val SYNC_REQUIRED = "sync_required"
            val UPDATE_REQUIRED = "update_required"

            val TYPE = COLUMN_PREFIX + "questionnaire_type"
            val QUESTION = COLUMN_PREFIX + "question"
            val ANSWERS = COLUMN_PREFIX + "answers"
        }
    }

    companion object {

        // DB NAMES
        val TABLE_NAME = "questions"
        /**
         * "questions" minus its last character plus "_" gives "question_", so TYPE becomes
         * "question_questionnaire_type".
         */
        val COLUMN_PREFIX = TABLE_NAME.substring(0, TABLE_NAME.length - 1) + "_"

        // API NAMES
        private val jType = "questionnaire_type"
        private val jQuestion = "question"
        private val jAnswers = "answers"

        // URI
        val CONTENT_URI = Uri.parse("content://$AUTHORITY/$TABLE_NAME")
        /**
         * Language-specific variant of CONTENT_URI, formed by appending the LANGUAGE path segment.
         */
        val CONTENT_URI_LANG = CONTENT_URI.buildUpon().appendPath(DbModel.UriPath.LANGUAGE).build()

        //MIME TYPES
        val CONTENT_TYPE = "vnd.android.cursor.dir/vnd.$AUTHORITY.$TABLE_NAME"
        val CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.$AUTHORITY.$TABLE_NAME"

        fun getCreatedScript(db: SQLiteDatabase) {
            // IF NOT EXISTS leaves an existing table unchanged. SYNC_REQUIRED defaults to 0 and
            // ANSWERS to NULL.
            val sql = ("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" +
                    Columns._ID + " INTEGER PRIMARY KEY , " +
                    Columns.CREATED + " INTEGER, " +
                    Columns.MODIFIED + " INTEGER, " +
                    Columns.SYNC_REQUIRED + " INTEGER DEFAULT 0, " +
                    Columns.TYPE + " INTEGER, " +
                    Columns.QUESTION + " TEXT, " +
                    Columns.ANSWERS + " TEXT DEFAULT NULL" +
                    ");")
            AppLog.d(Api.LOG_TAG + sql)
            db.execSQL(sql)
        }

        fun getIndexScript() {

        }

        fun newInstance(c: Cursor): MSMQuestion {
            // The type is read first because only the constructor assigns it.
            val entry = MSMQuestion(AppCursor.getInt(c, Columns.TYPE))

            entry.setAutoIncrementId(AppCursor.getLong(c, Columns._ID))
            // Timestamps are read as strings even though they are stored as INTEGER. A null value
            // becomes an empty string.
            entry.created = AppCursor.getString(c, Columns.CREATED) ?: ""
            entry.modified = AppCursor.getString(c, Columns.MODIFIED) ?: ""
            entry.syncRequired = AppCursor.getInt(c, Columns.SYNC_REQUIRED)

            entry.question = AppCursor.getString(c, Columns.QUESTION)
            entry.answers = AppCursor.getString(c, Columns.ANSWERS)

            return entry
        }

        @Throws(JSONException::class)
        fun newInstance(json: JSONObject): MSMQuestion {
            // Delegates to the protected constructor, so any JSONException raised while parsing
            // propagates to the caller.
            return MSMQuestion(json)
        }
    }
}
