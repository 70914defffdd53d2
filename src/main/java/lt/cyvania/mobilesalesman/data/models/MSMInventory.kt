/*
 * MSMInventory holds one customer inventory row and converts it between three forms: a server JSON
 * object, a SQLite row read through a Cursor, and ContentValues for writing. The JSON constructor
 * and the two newInstance factories build instances, while fillContentValues maps fields back to
 * prefixed column names and getBatch wraps those values in one insert against CONTENT_URI. The
 * companion's table name, column prefix, URIs and MIME types are shared by the create and index
 * scripts and the Cursor reader, so a column renamed in one place must match the others. Status is
 * never read from JSON; only callers or the database set it.
 */
package lt.cyvania.mobilesalesman.data.models

import android.annotation.SuppressLint
import android.content.ContentProviderOperation
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri

import lt.cyvania.utils.AppCursor
import lt.cyvania.utils.AppJson
import lt.cyvania.utils.AppLog

import org.json.JSONException
import org.json.JSONObject

/**
 * <code>Inventory</code> data model class
 *
 * <p>
 * A Class contains <code>Inventory</code> details.
 * </p>
 */
@SuppressLint("ParcelCreator")
class MSMInventory : DbModel {
    /**
     * These status values are plain mutable strings meant for the status column; nothing in this
     * class assigns them.
     */
    object Status {
        var CREATED = "Created"
        var SENT = "Sent"
    }
    var customerID: String? = null
    var inventoryID: Long = 0
    var status: String? = null
    var name: String? = null
    var category_path: String? = null
    var serialNumber: String? = null
    /**
     * Quantity is kept as text: the JSON constructor turns an integer such as 5 into "5", and the
     * Cursor reader falls back to "0".
     */
    var quantity: String? = null
    var inventoryBarcode: String? = null
    var inventoryType: String? = null
    var inventoryComment: String? = null


    /**
     * Default empty constructor.
     */
    constructor()
    /**
     * Create a new instance from JSON representation.
     *
     * @param json JSON object.
     */
    @Throws(JSONException::class)
    protected constructor(json: JSONObject) {
        // Status is left null here, so a JSON-built instance writes a NULL status unless a caller
        // sets one before saving.
        customerID = AppJson.getString(json, jCustomerId)
        inventoryID = AppJson.getLong(json, jEquipmentId)
        name = AppJson.getString(json, jName)
        category_path = AppJson.getString(json, jCategoryPath)
        serialNumber = AppJson.getString(json, jSerialNumber)
        // The "qty" tag is read as an integer and stored as text, matching the TEXT type of the
        // quantity column.
        quantity = AppJson.getInt(json, jQuantity).toString()
        inventoryBarcode = AppJson.getString(json, jInventoryBarcode).toString()
        inventoryType = AppJson.getString(json, jInventoryType).toString()
        inventoryComment = AppJson.getString(json, jInventoryComment).toString()
    }

    /**
     * Write object data into ContentValues.
     *
     * @param values ContentValues to write data to.
     */
    override fun fillContentValues(values: ContentValues) {
        // Each key is a prefixed name from Columns and must match a column in getCreatedScript;
        // the _id, created, modified and sync flag columns are not written here.
        values.put(Columns.CUSTOMER_ID, customerID)
        values.put(Columns.INVENTORY_ID, inventoryID)
        values.put(Columns.STATUS, status)
        values.put(Columns.NAME, name)
        values.put(Columns.CATEGORY_PATH, category_path)
        values.put(Columns.SERIAL_NUMBER, serialNumber)
        values.put(Columns.QUANTITY, quantity)
        values.put(Columns.INVENTORY_BARCODE, inventoryBarcode)
        values.put(Columns.INVENTORY_TYPE, inventoryType)
        values.put(Columns.COMMENT, inventoryComment)
    }

    /**
     * Returns a one-element list holding an insert of the DbModel contentValues into CONTENT_URI.
     */
    override fun getBatch(context: Context): ArrayList<ContentProviderOperation>? {
        val output = ArrayList<ContentProviderOperation>()

        val contentBuilder = ContentProviderOperation.newInsert(CONTENT_URI)
        contentBuilder.withValues(contentValues)
        // Lets ContentResolver.applyBatch yield its transaction after this insert, so a long batch
        // of inventory rows can let other database work run between them.
        contentBuilder.withYieldAllowed(true)
        output.add(contentBuilder.build())

        return output
    }

    /**
     * Prints only the identifying and quantity fields, followed by the superclass string.
     */
    override fun toString(): String {
        return this.javaClass.simpleName + "{ " +
                "customerID=" + customerID +
                ", inventoryID=" + inventoryID +
                ", name=" + name +
                ", serialNumber=" + serialNumber +
                ", quantity=" + quantity +
                "} " + super.toString()
    }

    /**
     * Validate object.
     */
    override fun validate(context: Context): Boolean {
        // Every instance passes validation, whatever its field values.
        return true
    }

    /**
     * <code>Inventory</code> table columns class.
     */
    class Columns private constructor() : DbModel.Columns() {
        /**
         * The unprefixed names are shared bookkeeping columns, while each domain column gets
         * COLUMN_PREFIX, so CUSTOMER_ID becomes "inventory_customer_id".
         */
        companion object {
            var CREATED = "created"
            var MODIFIED = "modified"
            var SYNC_REQUIRED = "sync_required"
            var UPDATE_REQUIRED = "update_required"
            var _ID = "_id"

            /**
             * customerID column name
             */
            var CUSTOMER_ID = COLUMN_PREFIX + "customer_id"

            /**
             * inventoryId column name
             */
            var INVENTORY_ID = COLUMN_PREFIX + "inventory_id"

            /**
             * status column name
             */
            var STATUS = COLUMN_PREFIX + "status"

            /**
             * name column name
             */
            var NAME = COLUMN_PREFIX + "name"

            /**
             * category_path column name
             */
            var CATEGORY_PATH = COLUMN_PREFIX + "category_path"

            /**
             * serialNumber column name
             */
            var SERIAL_NUMBER = COLUMN_PREFIX + "serial_number"

            /**
             * quantity column name
             */
            var QUANTITY = COLUMN_PREFIX + "quantity"

            /**
             * comments column name
             */
            var COMMENT = COLUMN_PREFIX + "comment"

            /**
             * inventoryBarcode column name
             */
            var INVENTORY_BARCODE = COLUMN_PREFIX + "inventory_barcode"

            /**
             * inventoryType column name
             */
            var INVENTORY_TYPE = COLUMN_PREFIX + "inventory_type"
        }
    }

    companion object {
        protected val TAG = MSMInventory::class.java.simpleName

        /**
         * Database names
         */
        var DB_NAME = "inventory.db"
        var DB_NAME_ALIAS = "inventory"
        var TABLE_NAME = "inventory"
        /**
         * Prepended to every domain column name in Columns and therefore also to the index names
         * in getIndexScript.
         */
        var COLUMN_PREFIX = "inventory_"

        /**
         * URI for the data table
         */
        val CONTENT_URI: Uri
        val CONTENT_URI_LANG: Uri
        /**
         * MIME data type for multiple record table
         */
        var CONTENT_TYPE = "vnd.android.cursor.dir/vnd.lt.cyvania.mobilesalesman.inventory"
        /**
         * MIME data type for single record table
         */
        var CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.lt.cyvania.mobilesalesman.inventory"


        /**
         * JSON object data tags
         */
        var jArray = "inventory"
        /**
         * JSON tags read by the JSON constructor; "eid" fills inventoryID and "cid" fills
         * customerID.
         */
        private var jCustomerId = "cid"
        private var jEquipmentId = "eid"
        private var jName = "name"
        private var jCategoryPath = "category_path"
        private var jSerialNumber = "sn"
        private var jQuantity = "qty"
        private var jInventoryBarcode = "barcode"
        private var jInventoryType = "type"
        private var jInventoryComment = "comment"



        init {
            CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME)
            CONTENT_URI_LANG = CONTENT_URI.buildUpon().appendPath(UriPath.LANGUAGE).build()
            CONTENT_TYPE = "vnd.android.cursor.dir/vnd.$AUTHORITY.$TABLE_NAME"
            CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.$AUTHORITY.$TABLE_NAME"
        }

        /**
         * Create the table if it does not exist.
         *
         * @param db SQLiteDatabase.
         */
        fun getCreatedScript(db: SQLiteDatabase) {
            // IF NOT EXISTS means a repeat call leaves an existing table unchanged; the sync flags
            // default to 0 and quantity and comment default to NULL.
            val sql = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" +
                    Columns._ID + " INTEGER PRIMARY KEY , " +
                Columns.CREATED + " INTEGER, " +
                Columns.MODIFIED + " INTEGER, " +
                Columns.SYNC_REQUIRED + " INTEGER DEFAULT 0, " +
                Columns.UPDATE_REQUIRED + " INTEGER DEFAULT 0, " +
                Columns.CUSTOMER_ID + " TEXT, " +
                Columns.INVENTORY_ID + " INTEGER, " +
                Columns.STATUS + " TEXT, " +
                Columns.NAME + " TEXT, " +
                Columns.CATEGORY_PATH + " TEXT, " +
                Columns.INVENTORY_BARCODE + " TEXT, " +
                Columns.INVENTORY_TYPE + " TEXT, " +
                Columns.SERIAL_NUMBER + " TEXT, " +
                Columns.QUANTITY + " TEXT DEFAULT NULL, " +
                Columns.COMMENT + " TEXT DEFAULT NULL);"
            // Logs the full CREATE statement before it runs.
            AppLog.fd(TAG, sql)
            db.execSQL(sql)
        }

        fun getIndexScript(db: SQLiteDatabase) {
            // Each index is named after its column, for example "inventory_customer_id"; with no
            // IF NOT EXISTS these must run once per database after the table exists, since a
            // repeat run raises an SQLiteException.
            db.execSQL("CREATE INDEX " + Columns.CUSTOMER_ID + " ON " + TABLE_NAME + "(" + Columns.CUSTOMER_ID + ")")
            db.execSQL("CREATE INDEX " + Columns.CATEGORY_PATH + " ON " + TABLE_NAME + "(" + Columns.CATEGORY_PATH + ")")
        }

        /**
         * Returns this constructor initialised entity of [MSMInventory].
         *
         * @param c [Cursor] element.
         * @return initialised entity.
         */
        fun newInstance(c: Cursor): MSMInventory {
            val inventory = MSMInventory()

            // autoIncrementId, syncRequired and updateRequired come from DbModel; the created and
            // modified columns are not read back.
            inventory.autoIncrementId = AppCursor.getLong(c, Columns._ID, 0L)
            inventory.syncRequired = AppCursor.getInt(c, Columns.SYNC_REQUIRED, 0)
            inventory.updateRequired = AppCursor.getInt(c, Columns.UPDATE_REQUIRED, 0)
            inventory.customerID = AppCursor.getString(c, Columns.CUSTOMER_ID, "")
            inventory.inventoryID = AppCursor.getLong(c, Columns.INVENTORY_ID, 0L)
            // Unlike the other text columns, status is read with no fallback value.
            inventory.status = AppCursor.getString(c, Columns.STATUS)
            inventory.name = AppCursor.getString(c, Columns.NAME, "")
            inventory.category_path = AppCursor.getString(c, Columns.CATEGORY_PATH, "")
            inventory.serialNumber = AppCursor.getString(c, Columns.SERIAL_NUMBER, "")
            // A missing quantity falls back to "0" rather than an empty string, so callers parsing
            // it as a number get zero.
            inventory.quantity = AppCursor.getString(c, Columns.QUANTITY, "0")
            inventory.inventoryBarcode = AppCursor.getString(c, Columns.INVENTORY_BARCODE, "")
            inventory.inventoryType = AppCursor.getString(c, Columns.INVENTORY_TYPE, "")
            inventory.inventoryComment = AppCursor.getString(c, Columns.COMMENT, "")


            return inventory
        }

        /**
         * Returns a new instance of [MSMInventory].
         *
         * @param json [JSONObject] element.
         * @return a new instance of [MSMInventory].
         */
        @Throws(JSONException::class)
        fun newInstance(json: JSONObject): MSMInventory {
            // Delegates to the protected constructor and passes on any JSONException it raises.
            return MSMInventory(json)
        }

    }

}
