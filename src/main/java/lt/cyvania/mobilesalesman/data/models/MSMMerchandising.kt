/*
 * Holds one merchandising report for a customer and moves it between three forms: a JSON object
 * from or for the API, a row in the local SQLite table, and content-provider operations. New
 * reports come from the no-argument constructor, which assigns a fresh UUID. Server data comes
 * through newInstance(JSONObject), and stored rows through newInstance(Cursor). Data leaves
 * through toJSON for upload, through getBatch or fillContentValues for provider inserts, or
 * through getInsertScript paired with bindInsertData for statement inserts, whose column order and
 * bind indexes must stay in step.
 */
package lt.cyvania.mobilesalesman.data.models

import android.annotation.SuppressLint
import android.content.ContentProviderOperation
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteStatement
import android.net.Uri

import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.webservices.Api
import lt.cyvania.utils.AppCursor
import lt.cyvania.utils.AppJson
import lt.cyvania.utils.AppLog
import lt.cyvania.utils.AppString
import lt.cyvania.utils.AppUUID

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * One merchandising report, with its product lines kept in products and its counters and status
 * kept as plain integers.
 */
@SuppressLint("ParcelCreator")
class MSMMerchandising : DbLocationModel {

    var merchandisingId: String? = null
    var customerId: String? = null
    /**
     * Stored as 1 or 0 (see setIsComfirmed); it is written by fillContentValues but not by the
     * insert statement or toJSON.
     */
    var isConfirmed: Int = 0
    var merchandisingStarted: String? = null
    var merchandisingFinished: String? = null
    /**
     * Report state code: getSendStatus maps 0, 1 and 2 to the save, send and sent labels.
     */
    var send: Int = 0
    var comment: String? = null
    /**
     * One of the FilledAt codes; it starts as PHONE (0) until changed or loaded.
     */
    var fillPlace: Int = FilledAt.PHONE
    var emailForward: String? = null
    var productsChecked: Int = 0
    var productsNotChecked: Int = 0
    var productsTotal: Int = 0
    var productsNotSuitable: Int = 0
    var activityId: String? = null
    /**
     * Product lines sent under jProducts by toJSON; neither constructor nor newInstance(Cursor)
     * fills them, and getBatch does not store them.
     */
    var products = ArrayList<MSMMerchandisingProduct>()

    //Local
    var merchandisingIdOld: String? = null

    /**
     * A fresh UUID makes a new report pass validate at once.
     */
    constructor() : super() {
        merchandisingId = AppUUID.uuid
    }

    /**
     * Used by newInstance(Cursor) so a loaded row keeps its stored id instead of getting a new
     * UUID.
     */
    private constructor(_id: String) : super() {
        merchandisingId = _id
    }

    /**
     * Reads only the API keys listed in the companion. isConfirmed, merchandisingStarted and
     * products keep their defaults (0, null, empty list), and the location and bookkeeping fields
     * are left to the base class.
     */
    protected constructor(json: JSONObject) {
        merchandisingId = AppJson.getString(json, jMerchandisingId)
        merchandisingFinished = AppJson.getString(json, jInspectionFinished)
        customerId = AppJson.getString(json, jCustomerId)
        send = AppJson.getInt(json, jSend)
        comment = AppJson.getString(json, jComment)
        fillPlace = AppJson.getInt(json, jFillPlace)
        emailForward = AppJson.getString(json, jEmailForward)
        productsChecked = AppJson.getInt(json, jProductsChecked)
        productsNotChecked = AppJson.getInt(json, jProductsNotChecked)
        productsTotal = AppJson.getInt(json, jProductsTotal)
        productsNotSuitable = AppJson.getInt(json, jProductsNotSuitable)
        activityId = AppJson.getString(json, jActivityId)
    }

    /**
     * Turns the flag into the 1/0 integer form used by the IS_CONFIRMED column.
     */
    fun setIsComfirmed(isConfirmed: Boolean) {
        if (isConfirmed) {
            this.isConfirmed = 1
        } else {
            this.isConfirmed = 0
        }
    }

    /**
     * Fills the 12 placeholders of getInsertScript by position, so index n here must name the same
     * column as the n-th name there; for example, index 12 is ACTIVITY_ID in both. The integers
     * are bound as text and left to the INTEGER column affinity. bindString rejects null, so every
     * string field bound here must be non-null before the call.
     */
    fun bindInsertData(_stmt: SQLiteStatement): SQLiteStatement {
        _stmt.bindString(1, merchandisingId)
        _stmt.bindString(2, merchandisingFinished)
        _stmt.bindString(3, customerId)
        _stmt.bindString(4, send.toString())
        _stmt.bindString(5, comment)
        _stmt.bindString(6, fillPlace.toString())
        _stmt.bindString(7, emailForward)
        _stmt.bindString(8, productsChecked.toString())
        _stmt.bindString(9, productsNotChecked.toString())
        _stmt.bindString(10, productsTotal.toString())
        _stmt.bindString(11, productsNotSuitable.toString())
        _stmt.bindString(12, activityId)
        return _stmt
    }

    /**
     * Unlike bindInsertData, this includes IS_CONFIRMED and STARTED, so a provider insert keeps
     * those two values while a statement insert leaves them at their column defaults.
     */
    override fun fillContentValues(values: ContentValues) {
        values.put(Columns.MERCHANDISING_ID, merchandisingId);
        values.put(Columns.CUSTOMER_ID, customerId);
        values.put(Columns.IS_CONFIRMED, isConfirmed);
        values.put(Columns.STARTED, merchandisingStarted);
        values.put(Columns.FINISHED, merchandisingFinished);
        values.put(Columns.SEND, send);
        values.put(Columns.COMMENT, comment);
        values.put(Columns.FILL_PLACE, fillPlace);
        values.put(Columns.EMAIL_FORWARD, emailForward);
        values.put(Columns.PRODUCTS_CHECKED, productsChecked);
        values.put(Columns.PRODUCTS_NOT_CHECKED, productsNotChecked);
        values.put(Columns.PRODUCTS_TOTAL, productsTotal);
        values.put(Columns.PRODUCTS_NOT_SUITABLE, productsNotSuitable);
        values.put(Columns.ACTIVITY_ID, activityId);
    }

    @Throws(JSONException::class)
    override fun toJSON(): JSONObject {
        // Base-class fields come first and the report fields are added on top; the id key
        // jMerchandisingId is not written here.
        val `object` = super.toJSON()
        `object`.put(jInspectionFinished, merchandisingFinished)
        `object`.put(jCustomerId, customerId)
        `object`.put(jSend, send)
        `object`.put(jComment, comment)
        `object`.put(jFillPlace, fillPlace)
        `object`.put(jEmailForward, emailForward)
        `object`.put(jProductsChecked, productsChecked)
        `object`.put(jProductsNotChecked, productsNotChecked)
        `object`.put(jProductsTotal, productsTotal)
        `object`.put(jProductsNotSuitable, productsNotSuitable)
        `object`.put(jActivityId, activityId)
        // The products key is left out entirely when the list is empty, rather than sent as an
        // empty array.
        if (products.size > 0) {
            val array = JSONArray()
            for (product in products) {
                array.put(product.toJSON())
            }
            `object`.put(jProducts, array)
        }
        return `object`
    }

    /**
     * Returns a one-item list with a single insert of the report row; yield is allowed after it so
     * a long batch can release the provider transaction at this point.
     */
    override fun getBatch(context: Context): ArrayList<ContentProviderOperation>? {
        val list = ArrayList<ContentProviderOperation>()
        val builder = ContentProviderOperation.newInsert(CONTENT_URI)
        builder.withValues(contentVals)
        builder.withYieldAllowed(true)
        list.add(builder.build())
        return list
    }

    /**
     * A report is valid only when it has a non-null, non-empty id; no other field is checked.
     */
    override fun validate(context: Context): Boolean {
        return merchandisingId != null && merchandisingId!!.length != 0
    }

    override fun toString(): String {
        return javaClass.simpleName + "{" +
                "\n merchandisingId=" + merchandisingId +
                ",\n customerId=" + customerId +
                ",\n isConfirmed=" + isConfirmed +
                ",\n merchandisingStarted=" + merchandisingStarted +
                ",\n merchandisingFinished=" + merchandisingFinished +
                ",\n send=" + send +
                ",\n comment=" + comment +
                ",\n fillPlace=" + fillPlace +
                ",\n emailForward=" + emailForward +
                ",\n productsChecked=" + productsChecked +
                ",\n productsNotChecked=" + productsNotChecked +
                ",\n productsTotal=" + productsTotal +
                ",\n productsNotSuitable=" + productsNotSuitable +
                "} " + super.toString()
    }

    /**
     * Any code other than 0, 1 or 2 gives an empty string here, while the companion getSendStatus
     * gives the not-available text instead.
     */
    fun getSendStatus(context: Context): String {
        return when (send) {
            0 -> context.getString(R.string.content_questionnaire_report_status_save)
            1 -> context.getString(R.string.content_questionnaire_report_status_send)
            2 -> context.getString(R.string.content_questionnaire_report_status_sent)
            else -> ""
        }
    }

    /**
     * Codes stored in fillPlace and its column: PHONE is 0 and CUSTOMER is 1.
     */
    object FilledAt {
        val PHONE = 0
        val CUSTOMER = 1
    }


    /**
     * Values other than the two FilledAt codes, such as a 2 read from a row, show the
     * not-available text.
     */
    fun getFillPlace(context: Context): String {
        return when {
            fillPlace == FilledAt.CUSTOMER -> context.getString(R.string.ui_dialog_save_send_report_fill_place_customer)
            fillPlace == FilledAt.PHONE -> context.getString(R.string.ui_dialog_save_send_report_fill_place_phone)
            else -> context.getString(R.string.content_not_available)
        }
    }

    /**
     * Falls back to the not-available text whenever AppString.isEmpty reports emailForward as
     * empty, so the caller gets a value to display.
     */
    fun getEmailForward(context: Context): String? {
        return if (!AppString.isEmpty(emailForward)) emailForward else context.getString(R.string.content_not_available)
    }

    //Database
    class Columns private constructor() : DbLocationModel.Columns() {
        /**
         * The location and bookkeeping names are spelled out again with their literal values. The
         * report's own columns carry COLUMN_PREFIX, so MERCHANDISING_ID becomes "merchandising_id"
         * and SEND becomes "merchandising_send".
         */
        companion object {
            val LOCATION_LAT: String = "location_lat"
            val LOCATION_LONG: String = "location_long"
            val LOCATION_ACCURACY: String = "location_accuracy"
            val LOCATION_DATETIME: String = "location_datetime"
            val CREATED: String = "created"
            val MODIFIED: String = "modified"
            val SYNC_REQUIRED: String = "sync_required"
            val UPDATE_REQUIRED: String = "update_required"
            val _ID: String = "_id"
            val MERCHANDISING_ID: String = COLUMN_PREFIX + "id"
            val ACTIVITY_ID: String = COLUMN_PREFIX + "activity_id"
            val CUSTOMER_ID: String = COLUMN_PREFIX + "customer_id"
            val IS_CONFIRMED: String = COLUMN_PREFIX + "is_confirmed"
            val STARTED: String = COLUMN_PREFIX + "started"
            val FINISHED: String = COLUMN_PREFIX + "finished"
            val SEND: String = COLUMN_PREFIX + "send"
            val COMMENT: String = COLUMN_PREFIX + "comment"
            val FILL_PLACE: String = COLUMN_PREFIX + "fill_place"
            val EMAIL_FORWARD: String = COLUMN_PREFIX + "email_forward"
            val PRODUCTS_CHECKED: String = COLUMN_PREFIX + "products_checked"
            val PRODUCTS_NOT_CHECKED: String = COLUMN_PREFIX + "products_not_checked"
            val PRODUCTS_TOTAL: String = COLUMN_PREFIX + "products_total"
            val PRODUCTS_NOT_SUITABLE: String = COLUMN_PREFIX + "products_not_suitable"
        }
    }

    companion object {

        val TABLE_NAME = "merchandising"
        val COLUMN_PREFIX = "merchandising_"

        val CONTENT_URI = Uri.parse("content://" + DbLocationModel.AUTHORITY + "/" + TABLE_NAME)
        /**
         * Same table URI with the language path segment appended as one extra segment.
         */
        val CONTENT_URI_LANG = CONTENT_URI.buildUpon().appendPath(DbModel.UriPath.LANGUAGE).build()
        val CONTENT_TYPE = "vnd.android.cursor.dir/vnd." + DbLocationModel.AUTHORITY + "." + TABLE_NAME
        val CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd." + DbLocationModel.AUTHORITY + "." + TABLE_NAME

        //API
        private val jMerchandisingId = "report_id"
        private val jActivityId = "activity_id"
        private val jInspectionFinished = "inspection_date"
        private val jCustomerId = "customer_id"
        val jProducts = "products"
        private val jSend = "questionnaire_send"
        private val jComment = "questionnaire_comment"
        private val jFillPlace = "fill_place"
        private val jEmailForward = "email_forward"
        private val jProductsChecked = "products_checked"
        private val jProductsNotChecked = "products_not_checked"
        private val jProductsTotal = "total_products"
        private val jProductsNotSuitable = "products_not_suitable"

        //SQLite
        fun getCreatedScript(db: SQLiteDatabase) {
            // Because of IF NOT EXISTS, running this again on an existing database is a no-op. The
            // location columns from DbLocationModel.columnsCreatedScript are spliced in directly
            // before MERCHANDISING_ID. The IS_CONFIRMED, SEND and counter columns default to 0, so
            // rows inserted through getInsertScript still get IS_CONFIRMED as 0.
            val sql = "CREATE TABLE IF NOT EXISTS $TABLE_NAME(" +
                    Columns._ID + " INTEGER PRIMARY KEY , " +
                    Columns.CREATED + " INTEGER, " +
                    Columns.MODIFIED + " INTEGER, " +
                    Columns.SYNC_REQUIRED + " INTEGER DEFAULT 0, " +
                    Columns.UPDATE_REQUIRED + " INTEGER DEFAULT 0, " +
                    DbLocationModel.columnsCreatedScript + Columns.MERCHANDISING_ID + " TEXT, " +
                    Columns.CUSTOMER_ID + " TEXT, " +
                    Columns.ACTIVITY_ID + " TEXT, " +
                    Columns.IS_CONFIRMED + " INTEGER DEFAULT 0, " +
                    Columns.STARTED + " TEXT DEFAULT NULL, " +
                    Columns.FINISHED + " TEXT DEFAULT NULL, " +
                    Columns.SEND + " INTEGER DEFAULT 0, " +
                    Columns.COMMENT + " TEXT, " +
                    Columns.FILL_PLACE + " INTEGER, " +
                    Columns.EMAIL_FORWARD + " TEXT, " +
                    Columns.PRODUCTS_CHECKED + " INTEGER DEFAULT 0, " +
                    Columns.PRODUCTS_NOT_CHECKED + " INTEGER DEFAULT 0, " +
                    Columns.PRODUCTS_TOTAL + " INTEGER DEFAULT 0, " +
                    Columns.PRODUCTS_NOT_SUITABLE + " INTEGER DEFAULT 0 );"
            // The full statement is logged before it runs.
            AppLog.d(Api.LOG_TAG + sql)
            db.execSQL(sql)
        }

        fun getIndexScript(db: SQLiteDatabase) {
            // The index has the same name as the column, and without IF NOT EXISTS a second run
            // fails, so it must run once per database. Its uniqueness is what makes the INSERT OR
            // IGNORE in getInsertScript skip a report whose id is already stored.
            val sql = "CREATE UNIQUE INDEX " + Columns.MERCHANDISING_ID + " ON " + TABLE_NAME + "(" + Columns.MERCHANDISING_ID + ")"
            db.execSQL(sql)
        }

        /**
         * The numbered markers give the 1-based bind position of the column that follows them,
         * matching the indexes in bindInsertData.
         */
        fun getInsertScript(): String {
            val rawValues = Columns.MERCHANDISING_ID + "," +  /*2*/
                    Columns.FINISHED + "," +  /*3*/
                    Columns.CUSTOMER_ID + "," +
                    Columns.SEND + "," +  /*5*/
                    Columns.COMMENT + "," +
                    Columns.FILL_PLACE + "," +  /*7*/
                    Columns.EMAIL_FORWARD + "," +
                    Columns.PRODUCTS_CHECKED + "," +  /*9*/
                    Columns.PRODUCTS_NOT_CHECKED + "," +
                    Columns.PRODUCTS_TOTAL + "," +  /*11*/
                    Columns.PRODUCTS_NOT_SUITABLE + "," +
                    Columns.ACTIVITY_ID
            // There are twelve placeholders, one for each of the twelve columns listed above.
            val values = "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?"
            // A duplicate report id is silently skipped rather than replacing the row or raising
            // an error.
            return "INSERT OR IGNORE INTO $TABLE_NAME ($rawValues ) values ($values);"
        }

        /**
         * The cursor must already be on a row. A null MERCHANDISING_ID makes the !! throw a
         * NullPointerException, while null CREATED or MODIFIED become empty strings.
         */
        fun newInstance(c: Cursor): MSMMerchandising {
            val questionnaire = MSMMerchandising(AppCursor.getString(c, Columns.MERCHANDISING_ID)!!)

            // The local row key is kept so later updates can address this exact row.
            questionnaire.setAutoIncrementId(AppCursor.getLong(c, Columns._ID))
            questionnaire.created = AppCursor.getString(c, Columns.CREATED) ?: ""
            questionnaire.modified = AppCursor.getString(c, Columns.MODIFIED) ?: ""
            questionnaire.syncRequired = AppCursor.getInt(c, Columns.SYNC_REQUIRED)
            questionnaire.updateRequired = AppCursor.getInt(c, Columns.UPDATE_REQUIRED)
            questionnaire.locationLat = AppCursor.getString(c, Columns.LOCATION_LAT)
            questionnaire.locationLong = AppCursor.getString(c, Columns.LOCATION_LONG)
            questionnaire.locationAccuracy = AppCursor.getString(c, Columns.LOCATION_ACCURACY)
            questionnaire.locationDateTime = AppCursor.getString(c, Columns.LOCATION_DATETIME)

            questionnaire.customerId = AppCursor.getString(c, Columns.CUSTOMER_ID)
            questionnaire.isConfirmed = AppCursor.getInt(c, Columns.IS_CONFIRMED)
            questionnaire.merchandisingStarted = AppCursor.getString(c, Columns.STARTED)
            questionnaire.merchandisingFinished = AppCursor.getString(c, Columns.FINISHED)
            questionnaire.send = AppCursor.getInt(c, Columns.SEND)
            questionnaire.comment = AppCursor.getString(c, Columns.COMMENT)
            questionnaire.fillPlace = AppCursor.getInt(c, Columns.FILL_PLACE)
            questionnaire.emailForward = AppCursor.getString(c, Columns.EMAIL_FORWARD)
            questionnaire.productsChecked = AppCursor.getInt(c, Columns.PRODUCTS_CHECKED)
            questionnaire.productsNotChecked = AppCursor.getInt(c, Columns.PRODUCTS_NOT_CHECKED)
            questionnaire.productsTotal = AppCursor.getInt(c, Columns.PRODUCTS_TOTAL)
            questionnaire.productsNotSuitable = AppCursor.getInt(c, Columns.PRODUCTS_NOT_SUITABLE)
            questionnaire.activityId = AppCursor.getString(c, Columns.ACTIVITY_ID)
            return questionnaire
        }

        /**
         * Thin wrapper that exposes the protected JSON constructor to callers outside the class.
         */
        fun newInstance(json: JSONObject): MSMMerchandising {
            return MSMMerchandising(json)
        }

        /**
         * Works like the instance getSendStatus for a bare code, but unknown codes yield the
         * not-available text; for example, 3 gives that text here and an empty string from the
         * instance method.
         */
        fun getSendStatus(context: Context, _send: Int): String {
            return when (_send) {
                0 -> context.getString(R.string.content_questionnaire_report_status_save)
                1 -> context.getString(R.string.content_questionnaire_report_status_send)
                2 -> context.getString(R.string.content_questionnaire_report_status_sent)
                else -> context.resources.getString(R.string.content_not_available)
            }
        }
    }
}
