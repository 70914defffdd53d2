/*
 * Maps one merchandising answer between a Parcel, a server JSON object, a SQLite row and
 * content-provider operations. Server JSON is read by the protected JSON constructor, and
 * newInstance(JSONObject, ...) adds the product and customer IDs. Rows are read back through
 * newInstance(Cursor) and written either as ContentValues or by binding getInsertScript's
 * statement with bindInsertData, whose thirteen indexes must stay in step with that script.
 * getBatch replaces any stored answer with the same questionnaire, question and product by a
 * delete followed by an insert. getCreatedScript must have created the table before either write
 * path runs.
 */
package lt.cyvania.mobilesalesman.data.models

import android.annotation.SuppressLint
import android.content.ContentProviderOperation
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteStatement
import android.net.Uri
import android.os.Parcel

import java.util.ArrayList

import lt.cyvania.mobilesalesman.webservices.Api
import lt.cyvania.utils.AppCursor
import lt.cyvania.utils.AppJson
import lt.cyvania.utils.AppLog
import lt.cyvania.utils.AppString

import org.json.JSONObject

/**
 * Suppresses the lint check for a missing Parcelable CREATOR; unparceling goes through the Parcel
 * constructor below.
 */
@SuppressLint("ParcelCreator")
class MSMMerchandisingAnswer : DbModel {

    /**
     * Not present in the server JSON; it is set by newInstance(JSONObject, ...) and forms the
     * getBatch delete key together with questionnaireId and questionId.
     */
    var merchandisingProductID : String? = null
    var question : String? = null
    var questionId : Long? = null
    var questionCode : String? = null
    var selectedAnswer : String? = null
    var comment : String? = null
    var sortOrder : String? = null
    var questionnaireId : Long? = null
    var questionnaireType : String? = null
    var questionnaireTitle : String? = null
    var shelfDate : String? = null
    var answerId : Long? = null
    var customerId : Long? = null


    constructor(): super()
    private constructor(_id: Long) {
        autoIncrementId = _id
    }

    /**
     * Reads must stay in exactly the order the writer used. readLong always yields a value, so the
     * nullable Long fields come back non-null after unparceling.
     */
    constructor(p: Parcel) {
        autoIncrementId = p.readLong()
        created = p.readString()
        modified = p.readString()
        syncRequired = p.readInt()
        merchandisingProductID = p.readString()
        question = p.readString()
        questionId = p.readLong()
        questionCode = p.readString()
        selectedAnswer = p.readString()
        comment = p.readString()
        sortOrder = p.readString()
        questionnaireId = p.readLong()
        questionnaireType = p.readString()
        questionnaireTitle = p.readString()
        shelfDate = p.readString()
        answerId = p.readLong()
        customerId = p.readLong()
    }

    /**
     * Reads neither merchandisingProductID nor the row bookkeeping fields; use
     * newInstance(JSONObject, ...) so that the product and customer IDs are filled in.
     */
    protected constructor(json: JSONObject) {
        question = AppJson.getString(json, jQuestion)
        questionId = AppJson.getLong(json, jQuestionId)
        questionCode = AppJson.getString(json, jQuestionCode)
        selectedAnswer = AppJson.getString(json, jSelectedAnswer)
        comment = AppJson.getString(json, jComment)
        sortOrder = AppJson.getString(json, jSortOrder)
        questionnaireId = AppJson.getLong(json, jQuestionnaireID)
        questionnaireType = AppJson.getString(json, jQuestionnaireType)
        questionnaireTitle = AppJson.getString(json, jQuestionnaireTitle)
        shelfDate = AppJson.getString(json, jShelfDate)
        answerId = AppJson.getLong(json, jAnswerId)
        customerId = AppJson.getLong(json, jCustomerId)
    }

    /**
     * Joins the two texts for display, treating both as empty per AppString.isEmpty. For example,
     * answer "Yes" with comment "low stock" gives "Yes, low stock", comment alone gives "low
     * stock", and neither gives "-".
     */
    fun getAnswerAndComment() : String? {
        return if (!AppString.isEmpty(selectedAnswer) && !AppString.isEmpty(comment)){
            "$selectedAnswer, $comment"
        } else if (!AppString.isEmpty(selectedAnswer) && AppString.isEmpty(comment)){
            selectedAnswer
        } else if (AppString.isEmpty(selectedAnswer) && !AppString.isEmpty(comment)){
            comment
        } else {
            "-"
        }
    }

    /**
     * Keys are the Columns names. Row bookkeeping columns (_id, created, modified, sync flags) are
     * not written here.
     */
    override fun fillContentValues(values: ContentValues) {
        values.put(Columns.MERCHANDISING_PRODUCT_ID, merchandisingProductID)
        values.put(Columns.QUESTION, question)
        values.put(Columns.QUESTION_ID, questionId)
        values.put(Columns.QUESTION_CODE, questionCode)
        values.put(Columns.SELECTED_ANSWER, selectedAnswer)
        values.put(Columns.COMMENT, comment)
        values.put(Columns.SORT_ORDER, sortOrder)
        values.put(Columns.QUSTIONNAIRE_ID, questionnaireId)
        values.put(Columns.QUSTIONNAIRE_TYPE, questionnaireType)
        values.put(Columns.QUSTIONNAIRE_TITLE, questionnaireTitle)
        values.put(Columns.SHELF_DATE, shelfDate)
        values.put(Columns.ANSWER_ID, answerId)
        values.put(Columns.CUSTOMER_ID, customerId)
    }

    /**
     * Indexes 1..13 follow the column order of getInsertScript. Nullable Longs go through
     * bindNull, and String fields go through DatabaseUtils.bindObjectToProgram, which binds a null
     * with bindNull, since SQLiteStatement.bindString rejects null.
     */
    fun bindInsertData(_stmt: SQLiteStatement): SQLiteStatement {

        DatabaseUtils.bindObjectToProgram(_stmt, 1, merchandisingProductID)
        DatabaseUtils.bindObjectToProgram(_stmt, 2, question)
        // The !! is needed because Kotlin cannot smart-cast a mutable var property after the null
        // check.
        if (questionId != null) {
            _stmt.bindLong(3, questionId!!)
        } else {
            _stmt.bindNull(3)
        }
        DatabaseUtils.bindObjectToProgram(_stmt, 4, questionCode)
        DatabaseUtils.bindObjectToProgram(_stmt, 5, selectedAnswer)
        DatabaseUtils.bindObjectToProgram(_stmt, 6, comment)
        DatabaseUtils.bindObjectToProgram(_stmt, 7, sortOrder)
        if (questionnaireId != null) {
            _stmt.bindLong(8, questionnaireId!!)
        } else {
            _stmt.bindNull(8)
        }
        DatabaseUtils.bindObjectToProgram(_stmt, 9, questionnaireType)
        DatabaseUtils.bindObjectToProgram(_stmt, 10, questionnaireTitle)
        DatabaseUtils.bindObjectToProgram(_stmt, 11, shelfDate)
        if (answerId != null) {
            _stmt.bindLong(12, answerId!!)
        } else {
            _stmt.bindNull(12)
        }
        if (customerId != null) {
            _stmt.bindLong(13, customerId!!)
        } else {
            _stmt.bindNull(13)
        }
        return _stmt
    }

    /**
     * Uses the same keys the JSON constructor reads, so fields survive a round trip, except
     * merchandisingProductID, which is never written. org.json removes a key when put is given
     * null, so null fields are left out of the object.
     */
    fun toJSON(): JSONObject {
        return JSONObject().apply {
            put(jQuestion, question)
            put(jQuestionId, questionId)
            put(jQuestionCode, questionCode)
            put(jSelectedAnswer, selectedAnswer)
            put(jComment, comment)
            put(jSortOrder, sortOrder)
            put(jQuestionnaireID, questionnaireId)
            put(jQuestionnaireType, questionnaireType)
            put(jQuestionnaireTitle, questionnaireTitle)
            put(jShelfDate, shelfDate)
            put(jAnswerId, answerId)
            put(jCustomerId, customerId)
        }
    }

    /**
     * The delete and insert go in one list so that, applied as a batch, the old answer is removed
     * before the new one is added. Both operations allow the provider to yield between them.
     */
    override fun getBatch(context: Context): ArrayList<ContentProviderOperation>? {
        val list = ArrayList<ContentProviderOperation>()
        var builder: ContentProviderOperation.Builder

        builder = ContentProviderOperation.newDelete(CONTENT_URI)
        val deleteWhere = Columns.QUSTIONNAIRE_ID + "=? AND " + Columns.QUESTION_ID + "=? AND " + Columns.MERCHANDISING_PRODUCT_ID + "=?"
        // Throws NullPointerException if questionnaireId, questionId or merchandisingProductID is
        // null. For example, 5, 12 and "A1" become the selection arguments "5", "12" and "A1".
        val deleteParams = arrayOf(java.lang.Long.toString(questionnaireId!!), java.lang.Long.toString(questionId!!), merchandisingProductID!!)
        list.add(builder.withSelection(deleteWhere, deleteParams).withYieldAllowed(true).build())

        builder = ContentProviderOperation.newInsert(CONTENT_URI)
        // contentValues is the inherited DbModel property, which supplies the inserted row.
        builder.withValues(contentValues)
        builder.withYieldAllowed(true)
        list.add(builder.build())

        return list
    }

    /**
     * Only a non-empty selectedAnswer passes; an answer that has only a comment fails.
     */
    override fun validate(context: Context): Boolean {
        return !selectedAnswer.isNullOrEmpty()
    }

    override fun toString(): String {
        return (javaClass.simpleName + "{\n merchandisingProductID=" + merchandisingProductID
                + ",\n question=" + question
                + ",\n questionId=" + questionId
                + ",\n questionCode=" + questionCode
                + ",\n selectedAnswer=" + selectedAnswer
                + ",\n comment=" + comment
                + ",\n sortOrder=" + sortOrder
                + ",\n questionnaireId=" + questionnaireId
                + ",\n questionnaireType=" + questionnaireType
                + ",\n questionnaireTitle=" + questionnaireTitle
                + ",\n shelfDate=" + shelfDate
                + ",\n answerId=" + answerId
                + ",\n customerId=" + customerId
                + "} " + super.toString())
    }


    companion object {
        /**
         * Also serves as the column prefix's base and as the last URI and MIME type segment, so
         * renaming it changes both the table and the provider paths.
         */
        var TABLE_NAME = "merchandising_answer"
        var COLUMN_PREFIX = "merchandising_answer_"

        /**
         * AUTHORITY comes from outside this class. CONTENT_URI_LANG appends the DbModel language
         * path segment to this URI.
         */
        val CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME)
        val CONTENT_URI_LANG = CONTENT_URI.buildUpon().appendPath(DbModel.UriPath.LANGUAGE).build()
        var CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd." + AUTHORITY + "." + TABLE_NAME
        var CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd." + AUTHORITY + "." + TABLE_NAME


        /**
         * The private constructor sets autoIncrementId from _id. The created, modified and sync
         * columns are not read back.
         */
        fun newInstance(c: Cursor): MSMMerchandisingAnswer {
            return MSMMerchandisingAnswer(
                    AppCursor.getLong(c, Columns._ID)).apply {
                merchandisingProductID = AppCursor.getString(c, Columns.MERCHANDISING_PRODUCT_ID)
                question = AppCursor.getString(c, Columns.QUESTION)
                questionId = AppCursor.getLong(c, Columns.QUESTION_ID)
                questionCode = AppCursor.getString(c, Columns.QUESTION_CODE)
                selectedAnswer = AppCursor.getString(c, Columns.SELECTED_ANSWER)
                comment = AppCursor.getString(c, Columns.COMMENT)
                sortOrder = AppCursor.getString(c, Columns.SORT_ORDER)
                questionnaireId = AppCursor.getLong(c, Columns.QUSTIONNAIRE_ID)
                questionnaireType = AppCursor.getString(c, Columns.QUSTIONNAIRE_TYPE)
                questionnaireTitle = AppCursor.getString(c, Columns.QUSTIONNAIRE_TITLE)
                shelfDate = AppCursor.getString(c, Columns.SHELF_DATE)
                answerId = AppCursor.getLong(c, Columns.ANSWER_ID)
                customerId = AppCursor.getLong(c, Columns.CUSTOMER_ID)
            }
        }


        /**
         * toLongOrNull turns a non-numeric customer ID into null, so "123" gives 123 and "abc"
         * gives null, with no exception.
         */
        fun newInstance(json: JSONObject, _merchandisingProductID: String, _customerId: String): MSMMerchandisingAnswer {
            val instance = MSMMerchandisingAnswer(json).apply {
                merchandisingProductID = _merchandisingProductID
                customerId = _customerId.toLongOrNull()
            }
            return instance
        }

        /**
         * IF NOT EXISTS makes repeat calls no-ops, so column changes here do not reach an existing
         * table. _id is the only key, so nothing at table level prevents duplicate answers;
         * getBatch's delete does that for provider writes.
         */
        fun getCreatedScript(db: SQLiteDatabase) {
            val script = ("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "("
                    + Columns._ID + " INTEGER PRIMARY KEY , "
                    + Columns.CREATED + " INTEGER, "
                    + Columns.MODIFIED + " INTEGER, "
                    + Columns.SYNC_REQUIRED + " INTEGER DEFAULT 0, "
                    + Columns.UPDATE_REQUIRED + " INTEGER DEFAULT 0, "
                    + Columns.MERCHANDISING_PRODUCT_ID + " TEXT, "
                    + Columns.QUESTION + " TEXT DEFAULT NULL, "
                    + Columns.QUESTION_ID + " INTEGER, "
                    + Columns.QUESTION_CODE + " TEXT, "
                    + Columns.SELECTED_ANSWER + " TEXT DEFAULT NULL, "
                    + Columns.COMMENT + " TEXT DEFAULT NULL, "
                    + Columns.SORT_ORDER + " TEXT, "
                    + Columns.QUSTIONNAIRE_ID + " INTEGER, "
                    + Columns.QUSTIONNAIRE_TYPE + " TEXT, "
                    + Columns.QUSTIONNAIRE_TITLE + " TEXT, "
                    + Columns.SHELF_DATE + " TEXT, "
                    + Columns.ANSWER_ID + " INTEGER, "
                    + Columns.CUSTOMER_ID + " INTEGER);")
            // The full DDL is logged under the Api tag before it runs.
            AppLog.d(Api.LOG_TAG + script)
            db.execSQL(script)
        }


        /**
         * Thirteen placeholders, in the order bindInsertData binds them. _id is omitted, so SQLite
         * assigns the INTEGER PRIMARY KEY itself, and the sync flags take their defaults of 0.
         */
        fun getInsertScript(): String {
            return ("INSERT OR IGNORE INTO " + TABLE_NAME + " ("
                    + Columns.MERCHANDISING_PRODUCT_ID + ","
                    + Columns.QUESTION + ","
                    + Columns.QUESTION_ID + ","
                    + Columns.QUESTION_CODE + ","
                    + Columns.SELECTED_ANSWER + ","
                    + Columns.COMMENT + ","
                    + Columns.SORT_ORDER + ","
                    + Columns.QUSTIONNAIRE_ID + ","
                    + Columns.QUSTIONNAIRE_TYPE + ","
                    + Columns.QUSTIONNAIRE_TITLE + ","
                    + Columns.SHELF_DATE + ","
                    + Columns.ANSWER_ID + ","
                    + Columns.CUSTOMER_ID +
                    " ) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);")
        }


        /**
         * These are the server JSON field names. Changing one breaks both parsing and toJSON,
         * because the JSON constructor and toJSON share them.
         */
        private var jQuestion = "question"
        private var jQuestionId = "question_id"
        private var jQuestionCode = "question_code"
        private var jSelectedAnswer = "answer"
        private var jComment = "answer_comment"
        var jSortOrder = "question_sort_no"
        var jQuestionnaireID = "questionnaire_id"
        var jQuestionnaireType = "questionnaire_type"
        var jQuestionnaireTitle = "questionnaire_title"
        var jShelfDate = "shelves_date"
        var jAnswerId = "answer_id"
        var jCustomerId = "customer_id"

    }


    /**
     * The private constructor prevents instances. The strings are the stored column names as they
     * stand in existing tables, so editing one makes queries miss the columns that
     * getCreatedScript already created.
     */
    class Columns private constructor() : DbModel.Columns() {
        companion object {
            var MODIFIED = "modified"
            var SYNC_REQUIRED = "sync_required"
            var UPDATE_REQUIRED = "update_required"
            var _ID = "_id"
            var MERCHANDISING_PRODUCT_ID = COLUMN_PREFIX + "merchandising_product_id"
            var QUESTION = COLUMN_PREFIX + "question"
            var QUESTION_ID = COLUMN_PREFIX + "question_id"
            var QUESTION_CODE = COLUMN_PREFIX + "question_code"
            var SELECTED_ANSWER = COLUMN_PREFIX + "selected_answer"
            var COMMENT = COLUMN_PREFIX + "comment"
            var SORT_ORDER = COLUMN_PREFIX + "sort_order"
            var QUSTIONNAIRE_ID = COLUMN_PREFIX + "qustionnaire_id"
            var QUSTIONNAIRE_TYPE = COLUMN_PREFIX + "qustionnaire_type"
            var QUSTIONNAIRE_TITLE = COLUMN_PREFIX + "qustionnaire_title"
            var SHELF_DATE = COLUMN_PREFIX + "shelf_date"
            var ANSWER_ID = COLUMN_PREFIX + "aswer_id"
            var CUSTOMER_ID = COLUMN_PREFIX + "customer_id"
            var CREATED = "created"
        }
    }

}
