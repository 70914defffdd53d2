/*
 * Maps one warehouse's stock quantity of one product between three forms: a JSON object keyed wid,
 * pid and qty, a row of the warehouse_product_info table, and an insert operation for the content
 * provider. The JSON constructor and the Cursor factory both turn the quantity text into a
 * BigDecimal only when it is non-empty, and leave it null otherwise. fillContentValues writes the
 * quantity back as text and skips the column when it is null. The companion object creates the
 * table and its warehouse index, which needs the table to exist first, and holds the content URIs
 * and MIME types.
 */
package lt.cyvania.mobilesalesman.data.models

import android.content.ContentProviderOperation
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri

import java.math.BigDecimal
import java.util.ArrayList

import lt.cyvania.mobilesalesman.webservices.Api
import lt.cyvania.utils.AppCursor
import lt.cyvania.utils.AppJson
import lt.cyvania.utils.AppLog
import lt.cyvania.utils.AppString

import org.json.JSONException
import org.json.JSONObject

/**
 * Product quantity on Warehouses structure
 */
class MSMWarehouseProductInfo(): DbModel(){

    var warehouseID: String? = null

    var productID: String? = null

    var quantity: BigDecimal? = null

    /**
     * Quantity is stored as the text of BigDecimal.toString, so the scale is kept: 2.50 is stored
     * as "2.50", not "2.5". When quantity is null the column is left out, so an insert leaves it
     * NULL.
     */
    override fun fillContentValues(values: ContentValues) {

        // COLUMN_PREFIX + "warehouse_id"
        values.put(Columns.WAREHOUSE_ID, warehouseID)

        // COLUMN_PREFIX + "product_id"
        values.put(Columns.PRODUCT_ID, productID)

        // COLUMN_PREFIX + "quantity"
        if (quantity != null) {
            values.put(Columns.QUANTITY, quantity!!.toString())
        }

    }

    /**
     * Wraps this object in a single insert on CONTENT_URI. Allowing yield lets the provider yield
     * its transaction after this operation when the list is applied as part of a larger batch.
     */
    override fun getBatch(context: Context): ArrayList<ContentProviderOperation>? {
        val arrayList = ArrayList<ContentProviderOperation>()
        val builder = ContentProviderOperation.newInsert(CONTENT_URI)
        builder.withValues(contentValues)
        builder.withYieldAllowed(true)
        arrayList.add(builder.build())

        return arrayList
    }

    override fun validate(context: Context): Boolean {
        return true
    }

    /**
     * Callers reach this protected constructor through newInstance(json). A qty that is present
     * but not numeric makes BigDecimal throw NumberFormatException, which is not the declared
     * JSONException.
     */
    @Throws(JSONException::class)
    protected constructor (json: JSONObject) : this() {

        // wid
        warehouseID = AppJson.getString(json, jWarehouseId)

        // pid
        productID = AppJson.getString(json, jProductId)

        // qty
        val string = AppJson.getString(json, jQuantity)
        // A missing or empty qty leaves quantity null rather than zero, so the row later stores
        // NULL.
        if (!AppString.isEmpty(string)) {
            quantity = BigDecimal(string)
        }

    }

    override fun toString(): String {
        return "" + javaClass.simpleName + "{" +
                "\n warehouseID=" + warehouseID +
                ",\n productID=" + productID +
                ",\n quantity=" + quantity + "}" + " " +
                super.toString()
    }

    fun describeContents(): Int {
        return 0
    }

    /**
     * The bookkeeping columns keep plain names, while the three data columns carry the whpi_
     * prefix, as in whpi_quantity.
     */
    class Columns private constructor() : DbModel.Columns() {

        companion object {

            val CREATED = "created"
            val MODIFIED = "modified"
            val SYNC_REQUIRED = "sync_required"
            val UPDATE_REQUIRED = "update_required"
            val _ID = "_id"

            // whpi_warehouse_id
            val WAREHOUSE_ID = COLUMN_PREFIX + "warehouse_id"
            // whpi_product_id
            val PRODUCT_ID = COLUMN_PREFIX + "product_id"
            // whpi_quantity
            val QUANTITY = COLUMN_PREFIX + "quantity"

        }

    }

    companion object {

        val TABLE_NAME = "warehouse_product_info"

        val jArray = "warehouses"

        private val jWarehouseId = "wid"
        private val jProductId = "pid"
        private val jQuantity = "qty"




        val COLUMN_PREFIX = "whpi_"


        /**
         * Reads the row at the cursor's current position without moving it. Created and modified
         * are not read back. Quantity is parsed the same way as on the JSON path.
         */
        fun newInstance(c: Cursor): MSMWarehouseProductInfo {
            val mSMWarehouseProductInfo = MSMWarehouseProductInfo()

            // _id
            mSMWarehouseProductInfo.autoIncrementId = AppCursor.getLong(c, Columns._ID)

            // sync_required
            mSMWarehouseProductInfo.syncRequired = AppCursor.getInt(c, Columns.SYNC_REQUIRED)

            // update_required
            mSMWarehouseProductInfo.updateRequired = AppCursor.getInt(c, Columns.UPDATE_REQUIRED)

            // whpi_warehouse_id
            mSMWarehouseProductInfo.warehouseID = AppCursor.getString(c, Columns.WAREHOUSE_ID)

            // whpi_product_id
            mSMWarehouseProductInfo.productID = AppCursor.getString(c, Columns.PRODUCT_ID)

            // whpi_quantity
            val string = AppCursor.getString(c, Columns.QUANTITY)
            if (!AppString.isEmpty(string)) {
                mSMWarehouseProductInfo.quantity = BigDecimal(string)
            }

            return mSMWarehouseProductInfo
        }

        @Throws(JSONException::class)
        fun newInstance(json: JSONObject): MSMWarehouseProductInfo {
            return MSMWarehouseProductInfo(json)
        }

        val CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd." + AUTHORITY + "." + TABLE_NAME
        val CONTENT_TYPE = "vnd.android.cursor.dir/vnd." + AUTHORITY + "." + TABLE_NAME

        val CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME)

        val CONTENT_URI_LANG = CONTENT_URI.buildUpon().appendPath(UriPath.LANGUAGE).build()

        fun getCreatedScript(db: SQLiteDatabase) {

            // IF NOT EXISTS makes this statement harmless to run again on an existing database.
            val script = "CREATE TABLE IF NOT EXISTS " +

                    TABLE_NAME + "(" +
                    Columns._ID + " INTEGER PRIMARY KEY , " +
                    Columns.CREATED + " INTEGER, " +
                    Columns.MODIFIED + " INTEGER, " +
                    Columns.SYNC_REQUIRED + " INTEGER DEFAULT 0, " +
                    Columns.UPDATE_REQUIRED + " INTEGER DEFAULT 0, " +
                    Columns.WAREHOUSE_ID + " TEXT, " +
                    Columns.PRODUCT_ID + " INTEGER, " +
                    Columns.QUANTITY + " TEXT" +
                    ");"
            AppLog.d("" + Api.LOG_TAG + script)
            db.execSQL(script)
        }

        /**
         * This is a plain CREATE INDEX named after the column, whpi_warehouse_id, so it must run
         * once, after getCreatedScript. A second call on the same database throws.
         */
        fun getIndexScript(db: SQLiteDatabase) {

            val script = "CREATE INDEX " +
                    Columns.WAREHOUSE_ID +
                    " ON " + TABLE_NAME + "(" + Columns.WAREHOUSE_ID + ")"
            db.execSQL(script)
        }
    }


}
