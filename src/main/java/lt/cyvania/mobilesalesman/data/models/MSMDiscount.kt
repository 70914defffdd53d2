/*
 * Represents one discount row and moves it between server JSON, a SQLite table and
 * content-provider operations. The JSON path goes through newInstance(json) into the protected
 * constructor, and getBatch then turns the object into delete and insert operations keyed by
 * discount ID. Rows come back through newInstance(cursor). getCreatedScript and getIndexScript
 * build the table, and getInsertScript together with bindInsertData gives a prepared-statement
 * path whose ten placeholders must stay in step. maxDiscount is kept as text in the database and
 * parsed back into a BigDecimal, so its exact decimal value survives the round trip.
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

import java.math.BigDecimal
import java.util.ArrayList

import kotlin.jvm.JvmField

import lt.cyvania.mobilesalesman.webservices.Api
import lt.cyvania.utils.AppCursor
import lt.cyvania.utils.AppJson
import lt.cyvania.utils.AppLog
import lt.cyvania.utils.AppString

import org.json.JSONException
import org.json.JSONObject

/**
 * Implements Comparable on maxDiscount so that a list of discounts can be sorted with the largest
 * limit first.
 */
@SuppressLint("ParcelCreator")
class MSMDiscount() : DbModel(), Comparable<MSMDiscount>
{
    /**
     * Reads fields from the short server keys. discountStatus is read here but is never persisted:
     * it only steers getBatch.
     */
    @Throws(JSONException::class)
    protected constructor(json : JSONObject) : this() {

        this.customerId = AppJson.getLong(json, MSMDiscount.jCustomerId)
        this.productId = AppJson.getLong(json, MSMDiscount.jProductId)
        val discount : String = AppJson.getString(json,MSMDiscount.jMaxDiscount)
        // An empty "max" value leaves maxDiscount null, so a missing limit stays distinct from a
        // zero limit. Non-numeric text makes the BigDecimal constructor throw
        // NumberFormatException.
        if(!AppString.isEmpty(discount))
        {
            this.maxDiscount = BigDecimal(discount)
        }
        this.startingDate = AppJson.getString(json,MSMDiscount.jStartingDate)
        this.endingDate = AppJson.getString(json,MSMDiscount.jEndingDate)
        this.discountType = AppJson.getInt(json,MSMDiscount.jDiscountType)
        this.comment = AppJson.getString(json,MSMDiscount.jComment)
        this.sortNo = AppJson.getString(json,MSMDiscount.jSort)
        this.discountId = AppJson.getString(json,MSMDiscount.jDiscountId)
        this.discountStatus = AppJson.getString(json,MSMDiscount.jDiscountStatus)
        this.sale = AppJson.getLong(json,MSMDiscount.jsale)

    }

    class Columns private constructor() : DbModel.Columns() {

        /* models columns */
        companion object {
            /**
             * The bookkeeping columns CREATED through _ID carry no prefix. The discount columns
             * do, so CUSTOMER_ID becomes "discount_customer_id".
             */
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
            var CUSTOMER_ID: String = MSMDiscount.COLUMN_PREFIX + "customer_id"
                private set
            var PRODUCT_ID: String = MSMDiscount.COLUMN_PREFIX + "product_id"
                private set
            var MAX_DISCOUNT: String = MSMDiscount.COLUMN_PREFIX + "max_discount"
                private set
            var STARTING_DATE: String = MSMDiscount.COLUMN_PREFIX + "starting_date"
                private set
            var ENDING_DATE: String = MSMDiscount.COLUMN_PREFIX + "ending_date"
                private set
            var DISCOUNT_TYPE: String = MSMDiscount.COLUMN_PREFIX + "discount_type"
                private set
            var COMMENT: String = MSMDiscount.COLUMN_PREFIX + "comment"
                private set
            var SORTNO: String = MSMDiscount.COLUMN_PREFIX + "sortno"
                private set
            var DISCOUNT_ID: String = MSMDiscount.COLUMN_PREFIX + "discount_id"
                private set
            var DISCOUNT_FOR_SALE: String = MSMDiscount.COLUMN_PREFIX + "sale"
                private set
        }
    }

    var customerId: Long? = null
    var productId: Long? = null
    var maxDiscount : BigDecimal ?= null
    var startingDate: String? = null
    var endingDate: String? = null
    var discountType: Int = 0
    var comment: String? = null
    var sortNo: String? = null
    var discountId: String? = null
    /**
     * Defaults to the empty string, which matches neither "DEL" nor "UPD". A discount built from a
     * cursor or with no status therefore takes the plain insert branch in getBatch.
     */
    var discountStatus = ""
    var manualDiscountAmount : BigDecimal? = null
    var sale : Long = 0

    /**
     * Bind indexes 1 to 10 follow the column order of getInsertScript. A column moved in one place
     * must be moved in the other. A null customerId or productId throws NullPointerException.
     */
    fun bindInsertData(_stmt : SQLiteStatement): SQLiteStatement {

        _stmt.bindLong(1,customerId ?: throw NullPointerException())
        _stmt.bindLong(2,productId ?: throw NullPointerException())
        if(maxDiscount != null) {
            _stmt.bindString(3,maxDiscount?.toString() ?: throw NullPointerException())
        } else {
            // Binds SQL NULL when there is no limit, matching the nullable TEXT column.
            _stmt.bindNull(3)
        }
        _stmt.bindString(4,startingDate)
        _stmt.bindString(5,endingDate)
        // Bound as text, but the INTEGER affinity of the column makes SQLite store "2" as the
        // integer 2.
        _stmt.bindString(6,discountType.toString())
        _stmt.bindString(7,comment)
        _stmt.bindString(8,sortNo)
        _stmt.bindString(9,discountId)
        _stmt.bindLong(10,sale)

        return _stmt
    }

    override fun fillContentValues(values: ContentValues)
    {
        values.put(Columns.CUSTOMER_ID, customerId)
        values.put(Columns.PRODUCT_ID, productId)
        // When maxDiscount is null the key is left out entirely, so an insert gives the column its
        // DEFAULT NULL.
        if(maxDiscount != null) {
            values.put(Columns.MAX_DISCOUNT, maxDiscount?.toString() ?: throw NullPointerException())
        }
        values.put(Columns.STARTING_DATE, startingDate)
        values.put(Columns.ENDING_DATE, endingDate)
        values.put(Columns.DISCOUNT_TYPE, discountType)
        values.put(Columns.COMMENT, comment)
        values.put(Columns.SORTNO, sortNo)
        values.put(Columns.DISCOUNT_ID, discountId)
        values.put(Columns.DISCOUNT_FOR_SALE, sale)

    }

    @Throws(JSONException::class)
    fun toJSON(): JSONObject {
        val json = JSONObject()

        return json
    }

    /**
     * When isPartialUpdate is false, every discount becomes a single insert. For partial updates,
     * "DEL" removes all rows with this discountId, "UPD" replaces them, and any other status
     * inserts. withYieldAllowed lets the provider yield between operations.
     */
    override fun getBatch(context: Context): ArrayList<ContentProviderOperation>? {
        val batch = ArrayList<ContentProviderOperation>()
        if(isPartialUpdate)
        {
            if(discountStatus == MSMDiscount.DISCOUNT_STATUS_DELETE)
            {
                // Deletion matches on discountId, not _id, so every local row with that ID goes.
                // The ID column is indexed but not unique. A null discountId throws
                // NullPointerException.
                batch.add(ContentProviderOperation.newDelete(MSMDiscount.CONTENT_URI)
                        .withSelection(MSMDiscount.Columns.DISCOUNT_ID + "=?", arrayOf(discountId ?: throw NullPointerException()))
                        .withYieldAllowed(true).build())
            }
            else if(discountStatus == MSMDiscount.DISCOUNT_STATUS_UPDATE)
            {
                // The delete must come before the insert. If the order were reversed, the delete
                // would also remove the row that was just inserted, because both share the same
                // discountId.
                batch.add(ContentProviderOperation.newDelete(MSMDiscount.CONTENT_URI)
                        .withSelection(MSMDiscount.Columns.DISCOUNT_ID + "=?", arrayOf(discountId ?: throw NullPointerException()))
                        .withYieldAllowed(true).build())
                batch.add(ContentProviderOperation.newInsert(MSMDiscount.CONTENT_URI)
                        .withValues(this.getContentValues())
                        .withYieldAllowed(true).build())
            }
            else {
                batch.add(ContentProviderOperation.newInsert(MSMDiscount.CONTENT_URI).withValues(this.getContentValues() ).withYieldAllowed(true).build())
            }
        }
        else
        {
            batch.add(ContentProviderOperation.newInsert(MSMDiscount.CONTENT_URI).withValues(this.getContentValues()).withYieldAllowed(true).build())

        }
        return batch
    }

    /**
     * Only productId is required here, even though bindInsertData also throws when customerId is
     * null.
     */
    override fun validate(context: Context): Boolean {
        return productId != null
    }

    /**
     * Lists the main fields only. discountId, sale and discountStatus are not included.
     */
    override fun toString(): String {
        return ((((((((((javaClass.simpleName + "{\n customerId=" + customerId) + ",\n productId="
                + productId) + ",\n maxDiscount=" + maxDiscount) + ",\n startingDate="
                + startingDate) + ",\n endingDate=" + endingDate) + ",\n discountType="
                + discountType) + ",\n comment=" + comment) + ",\n sortNo=" + sortNo) + "} "
                + super.toString()))
    }

    fun debug(filter: String) {
        AppLog.d(filter +
                " customerId: "+customerId+
                " productID: "+productId+
                " discount: "+maxDiscount+
                " type: "+discountType)
    }

    /**
     * Codes for discountType. NONE is -1, outside the 0 to 2 range used by the other three.
     */
    object Types {
        @JvmField
        val INSTANT = 0

        @JvmField
        var ADJUSTED = 1

        @JvmField
        var AVAILABLE_FOR_REQUEST = 2

        @JvmField
        val NONE = -1
    }

    /**
     * Sorts in descending order of maxDiscount, largest first. For example, with this = 5 and
     * other = 10 the result is 1, so this sorts after other. Two null maxDiscount values compare
     * equal. A null on exactly one side sorts after the value, as the smallest.
     */
    override fun compareTo(other: MSMDiscount): Int {
        return compareValues(other.maxDiscount, this.maxDiscount)
    }

    companion object {
        var TABLE_NAME = "discount"
            private set

        var COLUMN_PREFIX = "discount_"
            private set

        val CONTENT_URI = Uri.parse("content://" + DbModel.AUTHORITY + "/" + MSMDiscount.TABLE_NAME)
        var CONTENT_TYPE = "vnd.android.cursor.dir/vnd." + DbModel.AUTHORITY + "." + MSMDiscount.TABLE_NAME
            private set
        var CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd." + DbModel.AUTHORITY + "." + MSMDiscount.TABLE_NAME
            private set

        /**
         * Name of the JSON array that holds the discount objects.
         */
        var jDiscountArray = "discounts"
            private set
        private var jCustomerId = "cid"
        private var jProductId = "pid"
        private var jMaxDiscount = "max"
        private var jStartingDate = "start"
        private var jEndingDate = "end"
        private var jDiscountType = "type"
        private var jComment = "cm"
        private var jSort = "sort"
        private var jDiscountId = "did"
        private var jDiscountStatus = "status"
        private var jsale = "sale"
        val AUTOMATIC_DISCOUNT = 0
        /**
         * Status codes compared with discountStatus in getBatch. Comparison is exact and
         * case-sensitive, so "del" falls through to the insert branch.
         */
        private var DISCOUNT_STATUS_DELETE = "DEL"
        private var DISCOUNT_STATUS_UPDATE = "UPD"
        private val DISCOUNT_STATUS_INSERT = "INS"

        /**
         * IF NOT EXISTS makes this step harmless to repeat. SORTNO is TEXT with default '999', so
         * ordering by it compares strings: for example, "10" sorts before "9". MAX_DISCOUNT is
         * TEXT so that BigDecimal values keep their exact scale.
         */
        fun getCreatedScript(db: SQLiteDatabase) {
            val sql = ("CREATE TABLE IF NOT EXISTS "
                    + MSMDiscount.TABLE_NAME + "("
                    + MSMDiscount.Columns._ID + " INTEGER PRIMARY KEY , "
                    + MSMDiscount.Columns.DISCOUNT_ID + " TEXT, "
                    + MSMDiscount.Columns.CREATED + " INTEGER, "
                    + MSMDiscount.Columns.MODIFIED + " INTEGER, "
                    + MSMDiscount.Columns.SYNC_REQUIRED + " INTEGER DEFAULT 0, "
                    + MSMDiscount.Columns.UPDATE_REQUIRED + " INTEGER DEFAULT 0, "
                    + MSMDiscount.Columns.CUSTOMER_ID + " INTEGER, "
                    + MSMDiscount.Columns.PRODUCT_ID + " INTEGER, "
                    + MSMDiscount.Columns.MAX_DISCOUNT + " TEXT DEFAULT NULL, "
                    + MSMDiscount.Columns.STARTING_DATE + " TEXT DEFAULT NULL, "
                    + MSMDiscount.Columns.ENDING_DATE + " TEXT DEFAULT NULL, "
                    + MSMDiscount.Columns.DISCOUNT_TYPE + " INTEGER DEFAULT 0, "
                    + MSMDiscount.Columns.COMMENT + " TEXT DEFAULT NULL, "
                    + MSMDiscount.Columns.SORTNO + " TEXT DEFAULT '999', "
                    + MSMDiscount.Columns.DISCOUNT_FOR_SALE + " INTEGER DEFAULT 0);")
            AppLog.d(Api.LOG_TAG + sql)
            db.execSQL(sql)
        }

        /**
         * Must run after getCreatedScript and only once per database. CREATE INDEX without IF NOT
         * EXISTS fails when the index already exists. Each index is named after the column it
         * covers.
         */
        fun getIndexScript(db: SQLiteDatabase) {
            db.execSQL("CREATE INDEX " + MSMDiscount.Columns.CUSTOMER_ID + " ON " + MSMDiscount.TABLE_NAME + "(" + MSMDiscount.Columns.CUSTOMER_ID + ")")
            db.execSQL("CREATE INDEX " + MSMDiscount.Columns.PRODUCT_ID + " ON " + MSMDiscount.TABLE_NAME + "(" + MSMDiscount.Columns.PRODUCT_ID + ")")
            db.execSQL("CREATE INDEX " + MSMDiscount.Columns.DISCOUNT_ID + " ON " + MSMDiscount.TABLE_NAME + "(" + MSMDiscount.Columns.DISCOUNT_ID + ")")
        }

        /**
         * Reads each column by name into a new object. A null or empty MAX_DISCOUNT leaves
         * maxDiscount null, mirroring how fillContentValues and bindInsertData write it.
         * discountStatus stays empty, so a loaded row passed to getBatch is inserted again rather
         * than replaced.
         */
        fun newInstance(c: Cursor): MSMDiscount {
            val discount = MSMDiscount()
            discount.setAutoIncrementId(AppCursor.getLong(c, MSMDiscount.Columns._ID))
            discount.setCreated(AppCursor.getString(c, MSMDiscount.Columns.CREATED) ?: "")
            discount.setModified(AppCursor.getString(c, MSMDiscount.Columns.MODIFIED) ?: "")
            discount.setSyncRequired(AppCursor.getInt(c, MSMDiscount.Columns.SYNC_REQUIRED))
            discount.setUpdateRequired(AppCursor.getInt(c, MSMDiscount.Columns.UPDATE_REQUIRED))
            discount.customerId = AppCursor.getLong(c, MSMDiscount.Columns.CUSTOMER_ID)
            discount.productId = AppCursor.getLong(c, MSMDiscount.Columns.PRODUCT_ID)
            val md : String? = AppCursor.getString(c, MSMDiscount.Columns.MAX_DISCOUNT)
            // The null check comes first so that AppString.isEmpty is only called with a non-null
            // value.
            if(md != null && !AppString.isEmpty(md)) {
                discount.maxDiscount = BigDecimal(md)
            }
            discount.startingDate = AppCursor.getString(c, MSMDiscount.Columns.STARTING_DATE)
            discount.endingDate = AppCursor.getString(c, MSMDiscount.Columns.ENDING_DATE)
            discount.discountType = AppCursor.getInt(c, MSMDiscount.Columns.DISCOUNT_TYPE)
            discount.comment = AppCursor.getString(c, MSMDiscount.Columns.COMMENT)
            discount.sortNo = AppCursor.getString(c, MSMDiscount.Columns.SORTNO)
            discount.discountId = AppCursor.getString(c, MSMDiscount.Columns.DISCOUNT_ID)
            discount.sale = AppCursor.getLong(c, MSMDiscount.Columns.DISCOUNT_FOR_SALE)

            return discount
        }

        /**
         * Wraps the protected JSON constructor and propagates its JSONException. A non-numeric
         * "max" value surfaces here as NumberFormatException.
         */
        @Throws(JSONException::class)
        fun newInstance(json: JSONObject): MSMDiscount {
            return MSMDiscount(json)
        }


        /**
         * Names ten columns in the same order that bindInsertData binds them. _id, created,
         * modified and the sync flags are left out. _id is filled automatically by the INTEGER
         * PRIMARY KEY, and the two flags default to 0.
         */
        fun getInsertScript(): String {
            return ("INSERT INTO " + MSMDiscount.TABLE_NAME + " ("
                    + MSMDiscount.Columns.CUSTOMER_ID + ","
                    + MSMDiscount.Columns.PRODUCT_ID + ","
                    + MSMDiscount.Columns.MAX_DISCOUNT + ","
                    + MSMDiscount.Columns.STARTING_DATE + ","
                    + MSMDiscount.Columns.ENDING_DATE + ","
                    + MSMDiscount.Columns.DISCOUNT_TYPE + ","
                    + MSMDiscount.Columns.COMMENT + ","
                    + MSMDiscount.Columns.SORTNO + ","
                    + MSMDiscount.Columns.DISCOUNT_ID + ","
                    + MSMDiscount.Columns.DISCOUNT_FOR_SALE + " ) "
                    + "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?);")
        }
    }
}
