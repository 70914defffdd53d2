/*
 * Converts a pricebook record between web-service JSON, SQLite rows read through a Cursor, and
 * content-provider operations. The JSON and Cursor factories in the companion build instances.
 * fillContentValues supplies the id, type and name columns, and getBatch queues a delete and then
 * an insert against CONTENT_URI. The schema scripts create the table and then a unique index on
 * the pricebook id, so the index script must run after the table exists. Products are kept only in
 * memory and are never written by getBatch.
 */
package lt.cyvania.mobilesalesman.data.models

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

import org.json.JSONObject

class MSMPricebook : DbModel {
    var pricebookId: Long? = null
    var type: Int? = null
    var name: String? = null
    private var products = ArrayList<MSMPricebookProduct>()

    constructor()

    /**
     * Reads only id, type and name from the JSON, leaving every other field at its default. It is
     * reached through newInstance(json).
     */
    protected constructor(json: JSONObject) : super() {
        pricebookId = AppJson.getLong(json, jId)
        type = AppJson.getInt(json, jType)
        name = AppJson.getString(json, jName)
    }

    fun getProducts(): ArrayList<MSMPricebookProduct> {
        return products
    }

    fun setProducts(products: ArrayList<MSMPricebookProduct>) {
        this.products = products
    }

    /**
     * Stamps the product with this pricebook's current id, so set pricebookId first; a product
     * added while the id is null carries a null id.
     */
    fun addProduct(_product: MSMPricebookProduct) {
        _product.pricebookId = this.pricebookId
        products.add(_product)
    }

    override fun fillContentValues(values: ContentValues) {
        values.put(Columns.PRICEBOOK_ID, pricebookId)
        values.put(Columns.TYPE, type)
        values.put(Columns.NAME, name)
    }

    fun toJSON(): JSONObject {
        val json = JSONObject()
        json.put(jId, pricebookId)
        json.put(jType, type)
        json.put(jName, name)
        return json
    }

    /**
     * For a partial update, rows with the same pricebook id are deleted before the insert. Without
     * that delete, the unique index on PRICEBOOK_ID would make the insert of an existing id
     * conflict. The order of the two operations in the list matters.
     */
    override fun getBatch(context: Context): ArrayList<ContentProviderOperation>? {
        val contentProviderOperations = ArrayList<ContentProviderOperation>()
        if (isPartialUpdate) {
            val builder = ContentProviderOperation.newDelete(CONTENT_URI)
            builder.withSelection("${Columns.PRICEBOOK_ID}=?", arrayOf(pricebookId.toString()))
            builder.withYieldAllowed(true)
            contentProviderOperations.add(builder.build())
        }

        val builer = ContentProviderOperation.newInsert(CONTENT_URI)
        builer.withValues(contentValues)
        builer.withYieldAllowed(true)
        contentProviderOperations.add(builer.build())
        return contentProviderOperations
    }

    /**
     * A null pricebook id is the only thing that makes a record invalid.
     */
    override fun validate(context: Context): Boolean {
        return pricebookId != null
    }

    override fun toString(): String {
        return javaClass.simpleName +
                "{\n" +
                " pricebookId=" +
                pricebookId +
                ",\n" +
                " type=" +
                type +
                ",\n" +
                " name=" +
                name +
                "}" + " " + super.toString()
    }

    fun describeContents(): Int {
        return 0
    }

    /**
     * The own columns carry COLUMN_PREFIX, while the bookkeeping columns from CREATED to _ID are
     * plain names.
     */
    class Columns private constructor() : DbModel.Columns() {
        companion object {
            val PRICEBOOK_ID = COLUMN_PREFIX + "id"
            val TYPE = COLUMN_PREFIX + "type"
            val NAME = COLUMN_PREFIX + "name"

            val CREATED = "created"
            val MODIFIED = "modified"
            val SYNC_REQUIRED = "sync_required"
            val UPDATE_REQUIRED = "update_required"
            val _ID = "_id"
        }

    }

    /**
     * These are the values expected in the type field.
     */
    object Types {
        val NORMAL = 1
        val HISTORY = 2
    }

    companion object {

        // db
        val TABLE_NAME = "pricebook"
        /**
         * These follow Android's cursor MIME convention: "dir" covers the whole table and "item"
         * covers a single row.
         */
        val CONTENT_TYPE = "vnd.android.cursor.dir/vnd." + AUTHORITY + "." + TABLE_NAME
        val CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd." + AUTHORITY + "." + TABLE_NAME
        val CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME)

        //DbModel
        val COLUMN_PREFIX = "pricebook_"

        //json
        val jPricebooksArray = "pricebooks"
        private val jId = "id"
        private val jType = "type"
        private val jName = "name"

        /**
         * IF NOT EXISTS makes a repeat call do nothing. The sync and update flags default to 0 in
         * the table.
         */
        fun getCreatedScript(db: SQLiteDatabase) {
            val sql = "CREATE TABLE IF NOT EXISTS $TABLE_NAME(" +
                    "${Columns._ID} INTEGER PRIMARY KEY , " +
                    "${Columns.CREATED} INTEGER, " +
                    "${Columns.MODIFIED} INTEGER, " +
                    "${Columns.SYNC_REQUIRED} INTEGER DEFAULT 0, " +
                    "${Columns.UPDATE_REQUIRED} INTEGER DEFAULT 0, " +
                    "${Columns.PRICEBOOK_ID} INTEGER, " +
                    "${Columns.TYPE} INTEGER, " +
                    "${Columns.NAME} TEXT DEFAULT NULL" +
                    ");"

            AppLog.d(Api.LOG_TAG + sql)
            db.execSQL(sql)
        }

        fun getIndexScript(db: SQLiteDatabase) {
            // The index takes the same name as its column and has no IF NOT EXISTS, so execSQL
            // throws if this runs a second time. It also needs the table to exist first.
            val sql = "CREATE UNIQUE INDEX ${Columns.PRICEBOOK_ID} ON $TABLE_NAME(${Columns.PRICEBOOK_ID})"
            db.execSQL(sql)
        }

        /**
         * Reads columns by name. A null created or modified value becomes an empty string, while
         * the other fields keep whatever AppCursor returns.
         */
        fun newInstance(c: Cursor): MSMPricebook {
            val pricebook = MSMPricebook()
            pricebook.autoIncrementId = AppCursor.getLong(c, Columns._ID)
            pricebook.created = AppCursor.getString(c, Columns.CREATED) ?: ""
            pricebook.modified = AppCursor.getString(c, Columns.MODIFIED) ?: ""
            pricebook.syncRequired = AppCursor.getInt(c, Columns.SYNC_REQUIRED)
            pricebook.updateRequired = AppCursor.getInt(c, Columns.UPDATE_REQUIRED)
            pricebook.pricebookId = AppCursor.getLong(c, Columns.PRICEBOOK_ID)
            pricebook.type = AppCursor.getInt(c, Columns.TYPE)
            pricebook.name = AppCursor.getString(c, Columns.NAME)
            return pricebook

        }

        fun newInstance(json: JSONObject): MSMPricebook {
            return MSMPricebook(json)
        }
    }
}
