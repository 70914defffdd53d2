/*
 * Represents one product checked during a merchandising visit and converts it between server JSON,
 * SQLite rows, a Parcel and the content provider. Server JSON fills only the product's own fields,
 * so newInstance(JSONObject, ...) then sets the merchandising, customer, questionnaire and finish
 * values. Rows are written either as a single content-provider insert from getBatch or by binding
 * bindInsertData into the statement from getInsertScript, and read back with newInstance(Cursor).
 * The answers list travels separately: fillAnswersFromDb loads it and toJSON nests it.
 */
package lt.cyvania.mobilesalesman.data.models

import android.annotation.SuppressLint
import android.content.ContentProviderOperation
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteStatement
import android.net.Uri
import android.os.Parcel

import lt.cyvania.mobilesalesman.data.providers.AppDB
import lt.cyvania.mobilesalesman.webservices.Api
import lt.cyvania.utils.AppCursor
import lt.cyvania.utils.AppJson
import lt.cyvania.utils.AppLog
import lt.cyvania.utils.AppUUID

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

@SuppressLint("ParcelCreator")
class MSMMerchandisingProduct : DbModel {

    /**
     * Within this class it is set only by the JSON constructor and is not written to the table,
     * the parcel or the toJSON output.
     */
    var recordIdOld: String = ""
    /**
     * Not stored by getBatch or bindInsertData; it is filled by fillAnswersFromDb and written only
     * by toJSON.
     */
    var answers: ArrayList<MSMMerchandisingAnswer> = ArrayList()

    /**
     * Acts as the record's own key: the no-argument constructor gives it a fresh UUID, and in JSON
     * it travels under the key record_id.
     */
    var merchandisingProductId: String? = null
    var merchandisingId: String? = null
    var questionnaireId: String? = null
    var customerId: String? = null
    var productId: Long = 0
    var date: String? = null
    var merchandisingFinished: String? = null

    // Check state: 1 = OK, 0 = not OK, 2 = set by setCheckTo2()
    private var productOK: Int = 0

    // Image count
    var imageCount: Int = 0

    /**
     * After this call isCheckOK reads false, because the getter counts only 1 as OK.
     */
    fun setCheckTo2() {
        this.productOK = 2
    }

    /**
     * Setting this collapses the state to 0 or 1 and so overwrites a 2 from setCheckTo2.
     */
    var isCheckOK: Boolean
        get() = productOK == 1
        set(isOk) {
            productOK = if (isOk) 1 else 0
        }


    /**
     * newInstance(Cursor) uses this constructor and then replaces the generated UUID with the
     * stored id.
     */
    constructor() {
        merchandisingProductId = AppUUID.uuid
    }

    /**
     * Only this table's nine own columns are put here; created, modified and the sync flags are
     * not.
     */
    override fun fillContentValues(values: ContentValues) {
        values.put(Columns.MERCHANDISING_PRODUCT_ID, merchandisingProductId)
        values.put(Columns.MERCHANDISING_ID, merchandisingId)
        values.put(Columns.QUESTIONNAIRE_ID, questionnaireId)
        values.put(Columns.CUSTOMER_ID, customerId)
        values.put(Columns.PRODUCT_ID, productId)
        values.put(Columns.DATE, date)
        values.put(Columns.MERCHANDISING_FINISHED, merchandisingFinished)
        values.put(Columns.PRODUCT_OK, productOK)
        values.put(Columns.IMAGE_COUNT, imageCount)
    }

    /**
     * The answers key is left out entirely when the list is empty, rather than sent as an empty
     * array; a JSONException from any answer's toJSON is passed on to the caller.
     */
    @Throws(JSONException::class)
    fun toJSON(): JSONObject {
        val json = JSONObject()
        json.put(jMerchandisingProductId, merchandisingProductId)
        json.put(jProductId, productId)
        json.put(jProductOK, productOK)
        json.put(jImageCount, imageCount)
        if (answers.size > 0) {
            val jA = JSONArray()
            for (a in answers) {
                jA.put(a.toJSON())
            }
            json.put(jAnswers, jA)
        }
        return json

    }

    /**
     * The product JSON carries no merchandising, customer or questionnaire ids, so those stay null
     * until newInstance sets them; date is never set on this path.
     */
    @Throws(JSONException::class)
    protected constructor(json: JSONObject) {
        merchandisingProductId = AppJson.getString(json, jMerchandisingProductId)
        recordIdOld = AppJson.getString(json, jRecordIdOld)
        productId = AppJson.getLong(json, jProductId)
        productOK = AppJson.getInt(json, jProductOK)
        imageCount = AppJson.getInt(json, jImageCount)
    }

    /**
     * Returns one insert, built from the inherited contentValues; yield is allowed so a long
     * applyBatch may give up the transaction at this step. Answers are not included in the batch.
     */
    override fun getBatch(context: Context): ArrayList<ContentProviderOperation>? {
        val _operations = ArrayList<ContentProviderOperation>()
        val builder = ContentProviderOperation.newInsert(CONTENT_URI)
        builder.withValues(contentValues)
        builder.withYieldAllowed(true)
        _operations.add(builder.build())
        return _operations
    }

    /**
     * Values bind by position, so the order must match the column list in getInsertScript:
     * product_ok is 6th and merchandising_finished 7th. bindString rejects null, so the
     * nullable Strings go through DatabaseUtils.bindObjectToProgram, which binds a null with bindNull.
     */
    fun bindInsertData(_stmt: SQLiteStatement): SQLiteStatement {
        DatabaseUtils.bindObjectToProgram(_stmt, 1, merchandisingProductId)
        DatabaseUtils.bindObjectToProgram(_stmt, 2, merchandisingId)
        DatabaseUtils.bindObjectToProgram(_stmt, 3, questionnaireId)
        DatabaseUtils.bindObjectToProgram(_stmt, 4, customerId)
        // productOK and imageCount are bound as strings; the INTEGER affinity of their columns
        // makes SQLite store them as numbers, for example "1" as 1. The date field has no slot in
        // this statement, so rows written this way keep date NULL.
        _stmt.bindLong(5, productId)
        _stmt.bindString(6, productOK.toString())
        DatabaseUtils.bindObjectToProgram(_stmt, 7, merchandisingFinished)
        _stmt.bindString(8, imageCount.toString())
        return _stmt
    }

    /**
     * Replaces the whole list; a null id is looked up as an empty string.
     */
    fun fillAnswersFromDb(context: Context) {
        answers = AppDB.getMerchandisingProductAnswers(context, merchandisingProductId ?: "")
    }

    /**
     * Passes only when merchandisingId is non-null and non-empty; no other field is checked.
     */
    override fun validate(context: Context): Boolean {
        return merchandisingId != null && merchandisingId!!.length != 0
    }

    /**
     * Reads values by position, so the writer of this parcel must use the same order: _id,
     * created, modified and syncRequired first, then the nine model fields. updateRequired,
     * recordIdOld and answers are not read.
     */
    constructor(p: Parcel) {
        autoIncrementId = p.readLong()
        created = p.readString()
        modified = p.readString()
        syncRequired = p.readInt()
        merchandisingProductId = p.readString()
        merchandisingId = p.readString()
        questionnaireId = p.readString()
        customerId = p.readString()
        productId = p.readLong()
        date = p.readString()
        merchandisingFinished = p.readString()
        productOK = p.readInt()
        imageCount = p.readInt()
    }

    override fun toString(): String {
        return (javaClass.simpleName + "{\n" +
                " merchandisingProductId=" + merchandisingProductId +
                "\n merchandisingId=" + merchandisingId +
                "\n questionnaireId=" + questionnaireId + ",\n" +
                " customerId=" + customerId + ",\n" +
                " productId=" + productId + ",\n" +
                " date=" + date + ",\n" +
                " merchandisingFinished=" + merchandisingFinished + ",\n" +
                " productOK=" + productOK + ",\n" +
                " imageCount=" + imageCount + "} " + super.toString())
    }

    /**
     * Shared columns keep plain names, while model columns get the table prefix; for example
     * PRODUCT_ID becomes "merchandising_product_product_id".
     */
    class Columns private constructor() : DbModel.Columns() {
        companion object {

            var CREATED: String = "created"
                private set
            var MODIFIED: String = "modified"
                private set
            var SYNC_REQUIRED: String = "sync_required"
                private set
            var UPDATE_REQUIRED: String = "update_required"
                private set
            var _ID: String = "_id"
                private set

            var MERCHANDISING_PRODUCT_ID: String = COLUMN_PREFIX + "merchandising_product_id"
                private set
            var MERCHANDISING_ID: String = COLUMN_PREFIX + "merchandising_id"
                private set
            var QUESTIONNAIRE_ID: String = COLUMN_PREFIX + "questionnaire_id"
                private set
            var CUSTOMER_ID: String = COLUMN_PREFIX + "customer_id"
                private set
            var PRODUCT_ID: String = COLUMN_PREFIX + "product_id"
                private set
            var DATE: String = COLUMN_PREFIX + "date"
                private set
            var MERCHANDISING_FINISHED: String = COLUMN_PREFIX + "merchandising_finished"
                private set
            var PRODUCT_OK: String = COLUMN_PREFIX + "product_ok"
                private set
            var IMAGE_COUNT: String = COLUMN_PREFIX + "image_count"
                private set
        }
    }

    companion object {

        var TABLE_NAME: String = "merchandising_product"
            private set
        var COLUMN_PREFIX: String = "merchandising_product_"
            private set

        val CONTENT_URI = Uri.parse("content://" + DbModel.AUTHORITY + "/" + TABLE_NAME)
        val CONTENT_URI_LANG = CONTENT_URI.buildUpon().appendPath(DbModel.UriPath.LANGUAGE).build()

        /**
         * These follow the Android cursor MIME pattern: dir for a set of rows, item for a single
         * row.
         */
        var CONTENT_TYPE: String = "vnd.android.cursor.dir/vnd." + DbModel.AUTHORITY + "." + TABLE_NAME
            private set
        var CONTENT_ITEM_TYPE: String = "vnd.android.cursor.item/vnd." + DbModel.AUTHORITY + "." + TABLE_NAME
            private set

        /**
         * Keys used in the server JSON; the local merchandisingProductId is sent and received as
         * record_id.
         */
        private var jMerchandisingProductId = "record_id"
        private var jRecordIdOld = "record_id_old"
        private var jProductId = "product_id"
        private var jProductOK = "product_ok"
        private var jImageCount = "image_count"
        private var jAnswers = "answers"

        /**
         * The column order fixes the bind positions used by bindInsertData. OR IGNORE makes SQLite
         * skip a row that breaks a constraint instead of failing the statement.
         */
        fun getInsertScript(): String {
            return ("INSERT OR IGNORE INTO " + TABLE_NAME +
                    " (" + Columns.MERCHANDISING_PRODUCT_ID + "," +
                    Columns.MERCHANDISING_ID + "," +
                    Columns.QUESTIONNAIRE_ID + "," +
                    Columns.CUSTOMER_ID + "," +
                    Columns.PRODUCT_ID + "," +
                    Columns.PRODUCT_OK + "," +
                    Columns.MERCHANDISING_FINISHED + "," +
                    Columns.IMAGE_COUNT + " ) values (?, ?, ?, ?, ?, ?, ?, ?);")
        }

        /**
         * IF NOT EXISTS makes a second run do nothing. The _id INTEGER PRIMARY KEY column is
         * SQLite's rowid alias, so it is assigned automatically when inserts leave it out.
         */
        fun getCreatedScript(db: SQLiteDatabase) {
            val sql = ("CREATE TABLE IF NOT EXISTS " + TABLE_NAME +
                    "(" + Columns._ID + " INTEGER PRIMARY KEY , " +
                    Columns.CREATED + " INTEGER, " +
                    Columns.MODIFIED + " INTEGER, " +
                    Columns.SYNC_REQUIRED + " INTEGER DEFAULT 0, " +
                    Columns.UPDATE_REQUIRED + " INTEGER DEFAULT 0, " +
                    Columns.MERCHANDISING_PRODUCT_ID + " TEXT, " +
                    Columns.MERCHANDISING_ID + " TEXT, " +
                    Columns.QUESTIONNAIRE_ID + " TEXT, " +
                    Columns.CUSTOMER_ID + " TEXT, " +
                    Columns.PRODUCT_ID + " INTEGER, " +
                    Columns.DATE + " TEXT, " +
                    Columns.MERCHANDISING_FINISHED + " TEXT, " +
                    Columns.PRODUCT_OK + " INTEGER DEFAULT 0, " +
                    Columns.IMAGE_COUNT + " INTEGER DEFAULT 0);")
            AppLog.d(Api.LOG_TAG + sql)
            db.execSQL(sql)
        }

        fun getIndexScript(db: SQLiteDatabase) {
            // The index names come out as, for example, fk_merchandising_product_customer_id.
            // Because there is no IF NOT EXISTS, this must run only once per database; a second
            // run fails because the indexes already exist.
            db.execSQL("CREATE INDEX fk_" + Columns.CUSTOMER_ID + " ON " + TABLE_NAME + "(" + Columns.CUSTOMER_ID + ")")
            db.execSQL("CREATE INDEX fk_" + Columns.PRODUCT_ID + " ON " + TABLE_NAME + "(" + Columns.PRODUCT_ID + ")")
        }

        /**
         * Fills the parent-level values that the product JSON does not carry; callers pass them
         * from the enclosing merchandising record.
         */
        @Throws(JSONException::class)
        fun newInstance(json: JSONObject, _merchandisingID: String?, _customerID: String?, _qtnrID: String?, merchandisingFinishedDate: String?): MSMMerchandisingProduct {
            val mp = MSMMerchandisingProduct(json)
            mp.merchandisingId = _merchandisingID
            mp.customerId = _customerID
            mp.questionnaireId = _qtnrID
            mp.merchandisingFinished = merchandisingFinishedDate
            return mp
        }

        /**
         * A NULL created or modified value becomes an empty string. The other columns are copied
         * as AppCursor returns them.
         */
        fun newInstance(c: Cursor): MSMMerchandisingProduct {
            val mp = MSMMerchandisingProduct()
            mp.autoIncrementId = AppCursor.getLong(c, Columns._ID)
            mp.created = AppCursor.getString(c, Columns.CREATED) ?: ""
            mp.modified = AppCursor.getString(c, Columns.MODIFIED) ?: ""
            mp.syncRequired = AppCursor.getInt(c, Columns.SYNC_REQUIRED)
            mp.updateRequired = AppCursor.getInt(c, Columns.UPDATE_REQUIRED)
            mp.merchandisingProductId = AppCursor.getString(c, Columns.MERCHANDISING_PRODUCT_ID)
            mp.merchandisingId = AppCursor.getString(c, Columns.MERCHANDISING_ID)
            mp.questionnaireId = AppCursor.getString(c, Columns.QUESTIONNAIRE_ID)
            mp.customerId = AppCursor.getString(c, Columns.CUSTOMER_ID)
            mp.productId = AppCursor.getLong(c, Columns.PRODUCT_ID)
            mp.date = AppCursor.getString(c, Columns.DATE)
            mp.merchandisingFinished = AppCursor.getString(c, Columns.MERCHANDISING_FINISHED)
            mp.productOK = AppCursor.getInt(c, Columns.PRODUCT_OK)
            mp.imageCount = AppCursor.getInt(c, Columns.IMAGE_COUNT)
            return mp
        }
    }
}
