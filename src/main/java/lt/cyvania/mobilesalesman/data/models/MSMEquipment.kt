/*
 * Converts equipment records between three forms: JSON objects from the web service, rows of the
 * local "equipment" SQLite table, and ContentValues and insert operations for the content
 * provider. JSON goes through the private constructor via newInstance(JSONObject), and cursor rows
 * go through newInstance(Cursor). getBatch turns an instance into a single insert against
 * CONTENT_URI. getCreatedScript must run before getIndexScript, because the index is built on the
 * table that the first script creates.
 */
package lt.cyvania.mobilesalesman.data.models

import android.annotation.SuppressLint
import android.content.ContentProviderOperation
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri

import lt.cyvania.mobilesalesman.webservices.Api
import lt.cyvania.utils.AppCursor
import lt.cyvania.utils.AppJson
import lt.cyvania.utils.AppLog

import org.json.JSONException
import org.json.JSONObject

/**
 * Models - data holders that correspond to database tables
 */
@SuppressLint("ParcelCreator")
class MSMEquipment() : DbModel() {
    var customerID: String? = null
    var equipmentID = 0L
    var status: String? = null
    var name: String? = null
    var serialNumber: String? = null
    var quantity: String? = null
    var quantityOld: String? = null
    var lastActionDate: String? = null
    var inventoryBarcode: String? = null
    var inventoryType: String? = null
    /**
     * Set to "0" for records parsed from JSON, but read back as "" when a cursor row has no value.
     */
    var inventoryDiscrepancy: String? = null
    /**
     * Starts equal to quantity for JSON records, so an item that has not been edited shows no
     * change against quantity.
     */
    var newQuantity: String? = null

    class Columns : DbModel.Columns {
        companion object {
            /**
             * These five names carry no prefix, unlike the data columns below, and must match the
             * bookkeeping columns in the CREATE TABLE script.
             */
            val CREATED = "created"
            val MODIFIED = "modified"
            val SYNC_REQUIRED = "sync_required"
            val UPDATE_REQUIRED = "update_required"
            val _ID = "_id"
            /**
             * Each data column gets the table prefix, so this one becomes "equipment_customer_id".
             */
            val CUSTOMER_ID = COLUMN_PREFIX + "customer_id"
            val EQUIPMENT_ID = COLUMN_PREFIX + "equipment_id"
            val STATUS = COLUMN_PREFIX + "status"
            val NAME = COLUMN_PREFIX + "name"
            val SERIAL_NUMBER = COLUMN_PREFIX + "serial_number"
            val QUANTITY = COLUMN_PREFIX + "quantity"
            val QUANTITY_OLD = COLUMN_PREFIX + "quantity_old"
            val LAST_ACTION_DATE = COLUMN_PREFIX + "last_action_date"
            val INVENTORY_BARCODE = COLUMN_PREFIX + "inventory_barcode"
            val INVENTORY_TYPE = COLUMN_PREFIX + "inventory_type"
            val INVENTORY_DISCREPANCY = COLUMN_PREFIX + "inventory_discrepancy"
            val NEW_QUANTITY = COLUMN_PREFIX + "new_quantity"
        }

        /**
         * The private constructor leaves this class as a holder for column-name constants only.
         */
        private constructor() : super()
    }

    /**
     * Writes every data column except status, so status is not set by writes that use these
     * values. Null String fields are stored as SQL NULL.
     */
    override fun fillContentValues(values: ContentValues) {
        values.put(Columns.CUSTOMER_ID, customerID)
        values.put(Columns.EQUIPMENT_ID, equipmentID)
        values.put(Columns.NAME, name)
        values.put(Columns.SERIAL_NUMBER, serialNumber)
        values.put(Columns.QUANTITY, quantity)
        values.put(Columns.QUANTITY_OLD, quantityOld)
        values.put(Columns.LAST_ACTION_DATE, lastActionDate)
        values.put(Columns.INVENTORY_BARCODE, inventoryBarcode)
        values.put(Columns.INVENTORY_TYPE, inventoryType)
        values.put(Columns.INVENTORY_DISCREPANCY, inventoryDiscrepancy)
        values.put(Columns.NEW_QUANTITY, newQuantity)
    }

    /**
     * Always returns a one-element list holding a single insert, built from contentValues, with no
     * update or delete. Allowing a yield lets a provider's applyBatch give up the database between
     * operations when it runs many of these in a row.
     */
    override fun getBatch(context: Context): ArrayList<ContentProviderOperation>? {
        val list = ArrayList<ContentProviderOperation>()
        var builder: ContentProviderOperation.Builder
        builder = ContentProviderOperation.newInsert(CONTENT_URI)
        builder.withValues(contentValues)
        builder.withYieldAllowed(true)
        list.add(builder.build())
        return list
    }

    /**
     * Only customerID, equipmentID, name, serialNumber and quantity appear here, followed by the
     * base class text.
     */
    override fun toString(): String {
        return javaClass.simpleName + "{" +
                " customerID=" + customerID +
                ", equipmentID=" + equipmentID +
                ", name=" + name +
                ", serialNumber=" + serialNumber +
                ", quantity=" + quantity +
                "} " + super.toString()
    }

    /**
     * Every instance passes validation, whatever its field values.
     */
    override fun validate(context: Context): Boolean = true

    @Throws(JSONException::class)
    private constructor(json: JSONObject) : this() {
        customerID = AppJson.getString(json, jCustomerId)
        equipmentID = AppJson.getLong(json, jEquipmentId)
        name = AppJson.getString(json, jName)
        serialNumber = AppJson.getString(json, jSerialNumber)
        quantity = AppJson.getInt(json, jQuantity).toString()
        quantityOld = AppJson.getInt(json, jQuantityOld).toString()
        lastActionDate = AppJson.getString(json, jLastActionDate).toString()
        inventoryBarcode = AppJson.getString(json, jInventoryBarcode).toString()
        inventoryType = AppJson.getString(json, jInventoryType).toString()
        inventoryDiscrepancy = "0"
        newQuantity = quantity
    }

    companion object {
        val TABLE_NAME = "equipment"
        val COLUMN_PREFIX = TABLE_NAME + "_"
        /**
         * CONTENT_URI_LANG is this URI with the UriPath.LANGUAGE segment appended.
         */
        val CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME)
        val CONTENT_URI_LANG = CONTENT_URI.buildUpon().appendPath(UriPath.LANGUAGE).build()
        /**
         * These are the directory and single-item MIME types, following Android's
         * vnd.android.cursor naming.
         */
        val CONTENT_TYPE = "vnd.android.cursor.dir/vnd.$AUTHORITY.$TABLE_NAME"
        val CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.$AUTHORITY.$TABLE_NAME"

        /**
         * IF NOT EXISTS makes repeated calls harmless on an existing database. The quantity
         * columns are TEXT to match the String fields.
         */
        fun getCreatedScript(db: SQLiteDatabase) {
            val s = ("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "("
                    + Columns._ID + " INTEGER PRIMARY KEY , "
                    + Columns.CREATED + " INTEGER, "
                    + Columns.MODIFIED + " INTEGER, "
                    + Columns.SYNC_REQUIRED + " INTEGER DEFAULT 0, "
                    + Columns.UPDATE_REQUIRED + " INTEGER DEFAULT 0, "
                    + Columns.CUSTOMER_ID + " TEXT, "
                    + Columns.EQUIPMENT_ID + " INTEGER, "
                    + Columns.STATUS + " TEXT, "
                    + Columns.NAME + " TEXT, "
                    + Columns.INVENTORY_BARCODE + " TEXT, "
                    + Columns.INVENTORY_TYPE + " TEXT, "
                    + Columns.SERIAL_NUMBER + " TEXT, "
                    + Columns.QUANTITY + " TEXT DEFAULT NULL, "
                    + Columns.QUANTITY_OLD + " TEXT DEFAULT NULL, "
                    + Columns.LAST_ACTION_DATE + " TEXT DEFAULT NULL, "
                    + Columns.INVENTORY_DISCREPANCY + " TEXT DEFAULT NULL, "
                    + Columns.NEW_QUANTITY + " TEXT DEFAULT NULL);")
            AppLog.d(Api.LOG_TAG + s)
            db.execSQL(s)
        }

        fun getIndexScript(db: SQLiteDatabase) {
            // The index takes the column's own name and has no IF NOT EXISTS, so it can be created
            // only once per database.
            db.execSQL("CREATE INDEX " + Columns.CUSTOMER_ID + " ON " + TABLE_NAME + "(" + Columns.CUSTOMER_ID +
                    ")")
        }

        // Cursor to instance conversions
        fun newInstance(c: Cursor): MSMEquipment {
            // A missing or null column falls back to a default: "" for text, "0" for the quantity
            // columns, and 0 for ids and flags. status is not read, so it stays null.
            val equipment = MSMEquipment()
            equipment.autoIncrementId = AppCursor.getLong(c, Columns._ID, 0)
            equipment.syncRequired = AppCursor.getInt(c, Columns.SYNC_REQUIRED, 0)
            equipment.updateRequired = AppCursor.getInt(c, Columns.UPDATE_REQUIRED, 0)
            equipment.customerID = AppCursor.getString(c, Columns.CUSTOMER_ID, "")
            equipment.equipmentID = AppCursor.getLong(c, Columns.EQUIPMENT_ID, 0)
            equipment.name = AppCursor.getString(c, Columns.NAME, "")
            equipment.serialNumber = AppCursor.getString(c, Columns.SERIAL_NUMBER, "")
            equipment.quantity = AppCursor.getString(c, Columns.QUANTITY, "0")
            equipment.quantityOld = AppCursor.getString(c, Columns.QUANTITY_OLD, "0")
            equipment.lastActionDate = AppCursor.getString(c, Columns.LAST_ACTION_DATE, "")
            equipment.inventoryBarcode = AppCursor.getString(c, Columns.INVENTORY_BARCODE, "")
            equipment.inventoryType = AppCursor.getString(c, Columns.INVENTORY_TYPE, "")
            equipment.inventoryDiscrepancy = AppCursor.getString(c, Columns.INVENTORY_DISCREPANCY, "")
            equipment.newQuantity = AppCursor.getString(c, Columns.NEW_QUANTITY, "0")
            return equipment
        }

        // JSON to instance conversions
        @Throws(JSONException::class)
        fun newInstance(json: JSONObject): MSMEquipment {
            return MSMEquipment(json)
        }

        // JSON object field naming
        val jArray = "equipment"
        /**
         * These keys are the short field names read from each JSON object by the private
         * constructor.
         */
        private val jCustomerId = "cid"
        private val jEquipmentId = "eid"
        private val jName = "name"
        private val jSerialNumber = "sn"
        private val jQuantity = "qty"
        private val jQuantityOld = "qty_old"
        private val jLastActionDate = "date"
        private val jInventoryBarcode = "barcode"
        private val jInventoryType = "type"
    }
}
