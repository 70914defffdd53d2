/*
 * Maps one customer-to-pricebook link between web-service JSON, a SQLite table and
 * content-provider writes. The JSON path reads only the pricebook id and default flag, so
 * newInstance(customerId, json) must attach the customer id before getBatch runs. getBatch can
 * delete the customer's existing rows and then inserts this one. newInstance(Cursor) rebuilds a
 * model from a stored row. getCreatedScript must run before getIndexScript, because the index is
 * built on this table.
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

@SuppressLint("ParcelCreator")
class MSMCustomerPricebook : DbModel {

    class Columns private constructor() : DbModel.Columns() {
        companion object {
            val CREATED = "created"
            val MODIFIED = "modified"
            val SYNC_REQUIRED = "sync_required"
            val UPDATE_REQUIRED = "update_required"
            val _ID = "_id"
            /**
             * Model columns get the table prefix, so CUSTOMER_ID is
             * "customer_pricebook_customer_id", while the bookkeeping columns above keep bare
             * names.
             */
            val CUSTOMER_ID = COLUMN_PREFIX + "customer_id"
            val PRICEBOOK_ID = COLUMN_PREFIX + "pricebook_id"
            val DEFAULT_PRICEBOOK = COLUMN_PREFIX + "default_pricebook"
        }
    }

    // localy used columns
    var customerId: String? = null

    // columns
    var pricebookId: Long? = null
    var defaultPricebook: Int = 0

    constructor()

    @Throws(JSONException::class)
    protected constructor(json: JSONObject) {
        pricebookId = AppJson.getLong(json, jPricebookID)
        defaultPricebook = AppJson.getInt(json, jDefaultPricebook)
    }

    override fun fillContentValues(values: ContentValues) {
        values.put(Columns.CUSTOMER_ID, customerId)
        values.put(Columns.PRICEBOOK_ID, pricebookId)
        values.put(Columns.DEFAULT_PRICEBOOK, defaultPricebook)
    }

    override fun getBatch(context: Context): ArrayList<ContentProviderOperation> {
        val bBatch = ArrayList<ContentProviderOperation>()

        // On a partial update, a delete of every row with this customer id goes into the batch
        // first, so it runs before the insert below; customerId!! throws if no customer id was
        // set.
        if (isPartialUpdate) {
            val bOp = ContentProviderOperation.newDelete(CONTENT_URI)
            bOp.withSelection(Columns.CUSTOMER_ID + "=?", arrayOf(customerId!!))
            bOp.withYieldAllowed(true)
            bBatch.add(bOp.build())
        }

        // The insert takes the model's contentValues, which include CUSTOMER_ID, PRICEBOOK_ID and
        // DEFAULT_PRICEBOOK as set in fillContentValues.
        val bOp = ContentProviderOperation.newInsert(MSMCustomerPricebook.CONTENT_URI)
        bOp.withValues(contentValues)
        bOp.withYieldAllowed(true)
        bBatch.add(bOp.build())

        return bBatch
    }

    override fun toString(): String {
        return "${javaClass.simpleName}{" +
                "\n customerId=$customerId," +
                "\n pricebookId=$pricebookId," +
                "\n defaultPricebook=$defaultPricebook" +
                "} ${super.toString()}"
    }

    /**
     * The flag is kept as 1 or 0 because DEFAULT_PRICEBOOK is an INTEGER column; for example,
     * setDefault(true) stores 1.
     */
    fun setDefault(pIsDefault : Boolean)
    {
        if(pIsDefault)
            defaultPricebook = 1
        else
            defaultPricebook = 0
    }

    override fun validate(context: Context): Boolean {
        return true
    }

    companion object {
        val TABLE_NAME = "customer_pricebook"
        val COLUMN_PREFIX = "${TABLE_NAME}_"
        val CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME)
        val CONTENT_TYPE = "vnd.android.cursor.dir/vnd.$AUTHORITY.$TABLE_NAME"
        val CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.$AUTHORITY.$TABLE_NAME"

        // JSON columns
        val jPricebookID = "pricebook_id"
        /**
         * The JSON key "default" differs from the database column name, so incoming data goes
         * through this key only.
         */
        private val jDefaultPricebook = "default"

        val jPricebooksArray = "pricebooks"

        fun getCreatedScript(db: SQLiteDatabase) {
            // CUSTOMER_ID is TEXT and PRICEBOOK_ID is INTEGER, which matches the String and Long
            // fields; the default flag falls back to 0 when it is not supplied.
            val script = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" +
                    Columns._ID + " INTEGER PRIMARY KEY , " +
                    Columns.CREATED + " INTEGER, " +
                    Columns.MODIFIED + " INTEGER, " +
                    Columns.SYNC_REQUIRED + " INTEGER DEFAULT 0, " +
                    Columns.UPDATE_REQUIRED + " INTEGER DEFAULT 0, " +
                    Columns.CUSTOMER_ID + " TEXT, " +
                    Columns.PRICEBOOK_ID + " INTEGER, " +
                    Columns.DEFAULT_PRICEBOOK + " INTEGER DEFAULT 0" + ");"

            AppLog.d(Api.LOG_TAG + script)
            db.execSQL(script)
        }

        fun getIndexScript(db: SQLiteDatabase) {
            // The index takes the same name as the column, and the statement has no IF NOT EXISTS,
            // so it can run only once per database and only after the table exists.
            val script = "CREATE INDEX " + Columns.CUSTOMER_ID + " ON " +
                    TABLE_NAME + "(" +
                    Columns.CUSTOMER_ID + ")"

            db.execSQL(script)
        }

        fun newInstance(c: Cursor): MSMCustomerPricebook {
            val customerPricebook = MSMCustomerPricebook()

            customerPricebook.setAutoIncrementId(AppCursor.getLong(c, Columns._ID))
            // A null created or modified value is stored in the model as an empty string.
            customerPricebook.setCreated(AppCursor.getString(c, Columns.CREATED) ?: "")
            customerPricebook.setModified(AppCursor.getString(c, Columns.MODIFIED) ?: "")
            customerPricebook.setSyncRequired(AppCursor.getInt(c, Columns.SYNC_REQUIRED))
            customerPricebook.setUpdateRequired(AppCursor.getInt(c, Columns.UPDATE_REQUIRED))
            customerPricebook.customerId = AppCursor.getString(c, Columns.CUSTOMER_ID)
            customerPricebook.pricebookId = AppCursor.getLong(c, Columns.PRICEBOOK_ID)
            customerPricebook.defaultPricebook = AppCursor.getInt(c, Columns.DEFAULT_PRICEBOOK)

            return customerPricebook
        }

        @Throws(JSONException::class)
        fun newInstance(_customerId: String, json: JSONObject): MSMCustomerPricebook {
            // The JSON constructor is protected, so this factory is how outside code builds from
            // JSON and attaches the customer id in one step.
            val customerPricebook = MSMCustomerPricebook(json)
            customerPricebook.customerId = _customerId
            return customerPricebook
        }
    }
}
