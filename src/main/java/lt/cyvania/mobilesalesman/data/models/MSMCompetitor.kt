/*
 * Maps one row of the "competitor" table to an object with four text fields and an integer id, and
 * builds that object either from a JSON object or from a database cursor. The companion object
 * holds the table name, content URIs, MIME types and the SQL that creates the table. Column names
 * come from the nested Columns class, so the cursor reader, fillContentValues and the create
 * script all use the same names. Before an object is inserted, validate should accept it, and
 * getBatch then wraps it in one content provider insert.
 */
package lt.cyvania.mobilesalesman.data.models

import android.annotation.SuppressLint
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

import org.json.JSONObject

@SuppressLint("ParcelCreator")
class MSMCompetitor : DbModel {

    /**
     * Only the cursor path sets id, from _id; objects built from JSON or the no-argument
     * constructor keep 0.
     */
    var id : Int = 0
    var competitor : String? = null
    var product : String? = null
    var category : String? = null
    var type : String? = null

    constructor()
    /**
     * Reached through newInstance(json); each field is read by its own JSON key and id is left at
     * 0.
     */
    private constructor(json: JSONObject) {
        competitor = AppJson.getString(json, jCompetitor)
        product = AppJson.getString(json, jProduct)
        category = AppJson.getString(json, jCategory)
        type = AppJson.getString(json, jType)
    }

    /**
     * Returns a one-element list holding a single insert into CONTENT_URI built from the inherited
     * contentValues. withYieldAllowed marks the insert as a point where a batch transaction may
     * yield.
     */
    override fun getBatch(context: Context): ArrayList<ContentProviderOperation> {
        val list = ArrayList<ContentProviderOperation>()
        val builder = ContentProviderOperation.newInsert(CONTENT_URI)
        builder.withValues(contentValues)
        builder.withYieldAllowed(true)
        list.add(builder.build())
        return list
    }

    override fun validate(context: Context): Boolean {
        // A null or empty name fails
        // validation.
        return !competitor.isNullOrEmpty()
    }

    /**
     * Only the four text columns are written; _id, created, modified and both flag columns are not
     * set here.
     */
    override fun fillContentValues(values: ContentValues) {
        values.put(Columns.COMPETITOR, competitor)
        values.put(Columns.PRODUCT, product)
        values.put(Columns.CATEGORY, category)
        values.put(Columns.TYPE, type)
    }

    companion object {
        val TABLE_NAME = "competitor"
        /**
         * With this prefix, PRODUCT becomes "competitor_product" and COMPETITOR becomes
         * "competitor_competitor".
         */
        val COLUMN_PREFIX = TABLE_NAME + "_"
        val CONTENT_URI = Uri.parse("content://" + DbModel.AUTHORITY + "/" + TABLE_NAME)
        /**
         * Adds the LANGUAGE path segment to CONTENT_URI.
         */
        val CONTENT_URI_LANG = CONTENT_URI.buildUpon().appendPath(DbModel.UriPath.LANGUAGE).build()
        val CONTENT_TYPE = "vnd.android.cursor.dir/vnd." + DbModel.AUTHORITY + "." + TABLE_NAME
        val CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd." + DbModel.AUTHORITY + "." + TABLE_NAME

        /**
         * Runs the statement rather than returning it. IF NOT EXISTS leaves an existing table
         * unchanged, both flags default to 0 and the text columns default to NULL.
         */
        fun getCreatedScript(db: SQLiteDatabase) {
            val str: String = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" +
                    Columns._ID + " INTEGER PRIMARY KEY , " +
                    Columns.CREATED + " INTEGER, " +
                    Columns.MODIFIED + " INTEGER, " +
                    Columns.SYNC_REQUIRED + " INTEGER DEFAULT 0, " +
                    Columns.UPDATE_REQUIRED + " INTEGER DEFAULT 0, " +
                    Columns.COMPETITOR + " TEXT DEFAULT NULL, " +
                    Columns.PRODUCT + " TEXT DEFAULT NULL, " +
                    Columns.CATEGORY + " TEXT DEFAULT NULL, " +
                    Columns.TYPE + " TEXT DEFAULT NULL" +
                    ");"
            AppLog.d(Api.LOG_TAG + str)
            db.execSQL(str)
        }

        /**
         * Reads the row the cursor currently points at, looking each column up by name.
         */
        fun newInstance(c: Cursor): MSMCompetitor {
            val competitor = MSMCompetitor()
            competitor.id = AppCursor.getInt(c, Columns._ID)
            competitor.competitor = AppCursor.getString(c, Columns.COMPETITOR)
            competitor.product = AppCursor.getString(c, Columns.PRODUCT)
            competitor.category = AppCursor.getString(c, Columns.CATEGORY)
            competitor.type = AppCursor.getString(c, Columns.TYPE)
            return competitor
        }

        fun newInstance(json: JSONObject) : MSMCompetitor {
            return MSMCompetitor(json)
        }

        private val jCompetitor = "competitor"
        private val jProduct = "product"
        private val jCategory = "category"
        private val jType = "type"
    }

    /**
     * Holds only constants. The bookkeeping columns have no prefix, while the data columns carry
     * the "competitor_" prefix.
     */
    class Columns private constructor() : DbModel.Columns() {
        companion object {
            val CREATED = "created"
            val MODIFIED = "modified"
            val SYNC_REQUIRED = "sync_required"
            val UPDATE_REQUIRED = "update_required"
            val _ID = "_id"
            val COMPETITOR = COLUMN_PREFIX + "competitor"
            val PRODUCT = COLUMN_PREFIX + "product"
            val CATEGORY = COLUMN_PREFIX + "category"
            val TYPE = COLUMN_PREFIX + "type"
        }
    }
}
