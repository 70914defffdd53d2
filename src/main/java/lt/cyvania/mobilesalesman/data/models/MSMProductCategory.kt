/*
 * Maps a product category between a JSON object, a content-provider insert and a SQLite row. It
 * also owns the SQL that creates the category table, its path index and a derived per-category
 * counts table. Instances come from the two newInstance factories. JSON and ContentValues carry
 * only the id, title and path, while a cursor row also supplies the sync flags and counts.
 * reinitProductCategoryCounts drops, rebuilds, indexes and then counts the counts table in that
 * order, logging each failed step rather than throwing so the later steps still run.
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
 * Holds one category row plus display-only fields. The ten tag name/value pairs are only reset by
 * init here, and no shown mapping reads or writes them.
 */
@SuppressLint("ParcelCreator")
class MSMProductCategory : DbModel {

    /**
     * validate accepts any value above -1, so the default 0 passes.
     */
    var categoryId = 0
    var title: String? = null
    /**
     * Used as a prefix in the counts SQL: a product belongs to this category, or to any category
     * below it, when the product's path starts with this value.
     */
    var path: String? = null
    /**
     * Filled only by the cursor factory; JSON and ContentValues never carry it.
     */
    var productsCount = 0
    /**
     * Holds one of the Types values; cursor-built instances are always set to NORMAL.
     */
    var type = 0
    var tags: String? = null

    var tag1name = ""
    var tag1value = ""
    var tag2name = ""
    var tag2value = ""
    var tag3name = ""
    var tag3value = ""
    var tag4name = ""
    var tag4value = ""
    var tag5name = ""
    var tag5value = ""
    var tag6name = ""
    var tag6value = ""
    var tag7name = ""
    var tag7value = ""
    var tag8name = ""
    var tag8value = ""
    var tag9name = ""
    var tag9value = ""
    var tag10name = ""
    var tag10value = ""

    var subcategoriesCount = 0

    /**
     * NORMAL is a val, while BACK and TAGS have private setters, so code outside this object can
     * only read all three.
     */
    object Types {
        val NORMAL = 0
        var BACK = 1
            private set
        var TAGS = 2
            private set
    }

    constructor() {
        init()
    }

    /**
     * Used by the cursor factory. init touches only the tag fields, so setting the id before it is
     * safe in either order.
     */
    private constructor(_id: Int) {
        categoryId = _id
        init()
    }

    @Throws(JSONException::class)
    protected constructor(json: JSONObject) {
        init()
        categoryId = AppJson.getInt(json, jCategoryId)
        title = AppJson.getString(json, jTitle)
        path = AppJson.getString(json, jPath)
    }

    private fun init() {
        tag1name = ""
        tag1value = ""
        tag2name = ""
        tag2value = ""
        tag3name = ""
        tag3value = ""
        tag4name = ""
        tag4value = ""
        tag5name = ""
        tag5value = ""
        tag6name = ""
        tag6value = ""
        tag7name = ""
        tag7value = ""
        tag8name = ""
        tag8value = ""
        tag9name = ""
        tag9value = ""
        tag10name = ""
        tag10value = ""
    }

    /**
     * Writes only id, title and path, under the prefixed names that getCreatedScript uses as
     * column names.
     */
    override fun fillContentValues(values: ContentValues) {
        values.put(Columns.CATEGORY_ID, categoryId)
        values.put(Columns.CATEGORY_TITLE, title)
        values.put(Columns.CATEGORY_PATH, path)
    }

    /**
     * Uses the same private keys as the JSON constructor, so this output can be read back by
     * newInstance(json) for id, title and path.
     */
    @Throws(JSONException::class)
    fun toJSON(): JSONObject {
        val obj = JSONObject()
        obj.put(jCategoryId, categoryId)
        obj.put(jTitle, title)
        obj.put(jPath, path)
        return obj
    }

    /**
     * Returns a one-element batch that inserts this row into CONTENT_URI, with a yield point
     * allowed after the insert.
     */
    override fun getBatch(context: Context): ArrayList<ContentProviderOperation>? {
        val list = ArrayList<ContentProviderOperation>()
        var builder = ContentProviderOperation.newInsert(CONTENT_URI)
        builder.withValues(contentValues)
        builder.withYieldAllowed(true)
        list.add(builder.build())
        return list

    }

    override fun validate(context: Context): Boolean {
        return categoryId > -1
    }

    override fun toString(): String {
        return javaClass!!.simpleName + "{\n categoryId=" + categoryId + ",\n title=" + title + ",\n productsCount=" + productsCount + ",\n path=" + path + ",\n tags=" + tags + ",\n type=" + type + ",\n subcategoriesCount=" + subcategoriesCount + "} " + super.toString()
    }

    fun describeContents(): Int {
        return 0
    }

    /**
     * Column names for product_category; category-specific names carry COLUMN_PREFIX, so
     * CATEGORY_ID is "product_category_id".
     */
    class Columns private constructor() : DbModel.Columns() {

        companion object {

            var CREATED = "created"
                private set
            var MODIFIED = "modified"
                private set
            var SYNC_REQUIRED = "sync_required"
                private set
            var UPDATE_REQUIRED = "update_required"
                private set
            var _ID = "_id"
                private set
            var CATEGORY_ID = "$COLUMN_PREFIX" + "id"
                private set
            var CATEGORY_TITLE = "$COLUMN_PREFIX" + "title"
                private set
            var PRODUCTS_COUNT = "$COLUMN_PREFIX" + "products_count"
                private set
            var CATEGORY_PATH = "$COLUMN_PREFIX" + "path"
                private set
            var SUBCATEGORIES_COUNT = "$COLUMN_PREFIX" + "subcategories_count"
                private set
        }
    }

    /**
     * Unprefixed column names of the derived counts table built by getCreatedEx1Script.
     */
    object ColumnsEx1 {
        var CATEGORY_ID = "cat_id"
            private set
        var CATEGORY_TITLE = "cat_title"
            private set
        var CATEGORY_PATH = "cat_path"
            private set
        var CUSTOMER_ID = "customer_id"
            private set
        var PRICEBOOK_ID = "pricebook_id"
            private set
        var PRODUCTS_COUNT = "products_count"
            private set
        var SUBCAT_COUNT = "subcat_count"
            private set
    }


    companion object {

        protected val TAG = MSMProductCategory::class.java!!.getSimpleName()
        var TABLE_NAME = "product_category"
            private set
        var TABLE_NAME_EX1 = "product_category_counts"
            private set
        var COLUMN_PREFIX = "product_category_"
            private set
        val CONTENT_URI = Uri.parse("content://" + DbModel.Companion.AUTHORITY + "/" + TABLE_NAME)
        val CONTENT_URI_LANG = CONTENT_URI.buildUpon().appendPath(DbModel.UriPath.Companion.LANGUAGE).build()
        var CONTENT_TYPE = "vnd.android.cursor.dir/vnd." + DbModel.Companion.AUTHORITY + "." + TABLE_NAME
            private set
        var CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd." + DbModel.Companion.AUTHORITY + "." + TABLE_NAME
            private set
        /**
         * JSON keys shared by the JSON constructor and toJSON.
         */
        private var jCategoryId = "category_id"
        private var jTitle = "category_title"
        private var jPath = "category_path"

        /**
         * IF NOT EXISTS makes a repeat call a no-op, and any SQL error propagates to the caller.
         */
        fun getCreatedScript(db: SQLiteDatabase) {
            val sb = StringBuilder()
            sb.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME).append("(").append(Columns._ID).append(" INTEGER PRIMARY KEY , ").append(Columns.CREATED).append(" INTEGER, ").append(Columns.MODIFIED).append(" INTEGER, ").append(Columns.SYNC_REQUIRED).append(" INTEGER DEFAULT 0, ").append(Columns.UPDATE_REQUIRED).append(" INTEGER DEFAULT 0, ").append(Columns.CATEGORY_ID).append(" INTEGER, ").append(Columns.CATEGORY_TITLE).append(" TEXT DEFAULT NULL, ").append(Columns.CATEGORY_PATH).append(" TEXT DEFAULT NULL, ").append(Columns.SUBCATEGORIES_COUNT).append(" TEXT DEFAULT NULL").append(");")
            var query = sb.toString()
            AppLog.d(TAG + query)
            db.execSQL(query)
        }

        // Builds the per-category product and subcategory counts table
        fun getCreatedEx1Script(db: SQLiteDatabase) {
            val sb = StringBuilder()
            sb.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME_EX1).append(" ")
            sb.append("AS ")
            sb.append("SELECT  ")
            sb.append("\t\tpc.").append(Columns.CATEGORY_ID).append(" AS ").append(ColumnsEx1.CATEGORY_ID).append(" ")
            sb.append(",  ")
            sb.append("\t\tpc.").append(Columns.CATEGORY_TITLE).append(" AS ").append(ColumnsEx1.CATEGORY_TITLE).append(" ")
            sb.append(",  ")
            sb.append("\t\tpc.").append(Columns.CATEGORY_PATH).append(" AS ").append(ColumnsEx1.CATEGORY_PATH).append(" ")
            sb.append(",  ")
            // The pricebook id is one of the grouping columns, so each category gets a separate
            // row per pricebook that prices any of its products.
            sb.append("\t\tpbp.").append(MSMPricebookProduct.Columns.PRICEBOOK_ID).append(" AS ").append(ColumnsEx1.PRICEBOOK_ID).append(" ")
            sb.append(",  ")
            // The customer column is always NULL here; it exists so the table has that column and
            // the customer index can be built.
            sb.append("\t\tNULL AS ").append(ColumnsEx1.CUSTOMER_ID).append("")
            sb.append(",  ")
            sb.append("\t\tCOUNT(*) AS ").append(ColumnsEx1.PRODUCTS_COUNT).append(" ")
            sb.append(",  ")
            // A placeholder of 0; the UPDATE below replaces it for every row.
            sb.append("\t\t(0) AS ").append(ColumnsEx1.SUBCAT_COUNT).append("")
            sb.append(" FROM ").append(TABLE_NAME).append(" pc ")
            sb.append(" JOIN ").append(MSMProduct.TABLE_NAME).append(" p ")
            // This is a prefix match: a category with path "A/" matches products with paths "A/x"
            // and "A/B/y", so products in nested categories count toward every ancestor category.
            sb.append(" ON p.").append(MSMProduct.Columns.CATEGORY_PATH).append(" LIKE pc.").append(Columns.CATEGORY_PATH).append(" || '%' ")
            sb.append(" JOIN ").append(MSMPricebookProduct.TABLE_NAME).append(" pbp ")
            sb.append(" ON p.").append(MSMProduct.Columns.PRODUCT_ID).append(" = pbp.").append(MSMPricebookProduct.Columns.PRODUCT_ID).append(" ")
            // Groups by the first five selected columns (id, title, path, pricebook, NULL
            // customer). Because the joins are inner joins, a category with no product and
            // pricebook match gets no row.
            sb.append(" GROUP BY 1, 2, 3, 4, 5 ")

            var query = sb.toString()
            AppLog.d(TAG + query)
            db.execSQL(query)

            //SUBCAT_COUNT
            sb.setLength(0)
            // There is no WHERE clause, so every row is updated. The unqualified cat_path and
            // cat_id refer to the row being updated, so the result counts the other categories
            // below it. For example, with categories "A/", "A/B/" and "A/C/", the "A/" row gets 2.
            sb.append("UPDATE ")
            sb.append(TABLE_NAME_EX1).append(" SET ").append(ColumnsEx1.SUBCAT_COUNT).append(" = ")
            sb.append(" (SELECT COUNT(*) FROM ").append(TABLE_NAME).append(" pc ")
            sb.append(" \t\tWHERE pc.").append(Columns.CATEGORY_PATH).append(" LIKE ").append(ColumnsEx1.CATEGORY_PATH).append(" || '%' ")
            sb.append(" \t\tAND pc.").append(Columns.CATEGORY_ID).append(" != ").append(ColumnsEx1.CATEGORY_ID).append(" ")
            sb.append(")  ")


            query = sb.toString()
            AppLog.d(TAG + query)
            db.execSQL(query)
        }

        fun getDropEx1Script(db: SQLiteDatabase) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_EX1)
        }

        /**
         * Each step has its own try so that one failure is logged and the next step still runs. If
         * the drop fails, the create is skipped by IF NOT EXISTS and only the subcategory UPDATE
         * reruns on the old table.
         */
        fun reinitProductCategoryCounts(db: SQLiteDatabase) {
            try {
                getDropEx1Script(db)
            } catch (e: Exception) {
                AppLog.fd(TAG, "ERR1: " + e.message)
            }

            try {
                getCreatedEx1Script(db)
            } catch (e: Exception) {
                AppLog.fd(TAG, "ERR2: " + e.message)
            }

            try {
                getIndexEx1Script(db)
            } catch (e: Exception) {
                AppLog.fd(TAG, "ERR2.1: " + e.message)
            }

            try {
                // The cursor is closed by use, and the row count is only logged.
                db.rawQuery("SELECT count(*) as cnt  FROM " + TABLE_NAME_EX1, null).use { c ->
                    val valid = c.moveToFirst()
                    if (valid) {
                        val `val` = AppCursor.getString(c, "cnt")
                        AppLog.fd(TAG, "ProductCategoryCounts table rec count: " + `val`!!)
                    }
                }
            } catch (e: Exception) {
                AppLog.fd(TAG, "ERR3: " + e.message)
            }

        }

        /**
         * The index is created without IF NOT EXISTS, so a repeat call raises "index already
         * exists", which is caught and logged here.
         */
        fun getIndexScript(db: SQLiteDatabase) {
            val sb = StringBuilder()
            try {
                sb.append("CREATE INDEX ").append("prod_cat_").append(Columns.CATEGORY_PATH).append(" ON ").append(TABLE_NAME).append("(").append(Columns.CATEGORY_PATH).append(")")
                db.execSQL(sb.toString())
            } catch (e: Exception) {
                AppLog.fd(TAG, "ERR1-b: " + e.message)
            }

        }

        /**
         * Each of the three indexes has its own try, so an error on one does not stop the other
         * two. They go away with the table when getDropEx1Script drops it.
         */
        fun getIndexEx1Script(db: SQLiteDatabase) {
            val sb = StringBuilder()
            try {
                sb.append("CREATE INDEX ").append("pc_ex1_").append(ColumnsEx1.CATEGORY_ID).append(" ON ").append(TABLE_NAME_EX1).append("(").append(ColumnsEx1.CATEGORY_ID).append(")")
                db.execSQL(sb.toString())
            } catch (e: Exception) {
                AppLog.fd(TAG, "ERR1-1: " + e.message)
            }

            try {
                sb.setLength(0)
                sb.append("CREATE INDEX ").append("pc_ex1_").append(ColumnsEx1.CUSTOMER_ID).append(" ON ").append(TABLE_NAME_EX1).append("(").append(ColumnsEx1.CUSTOMER_ID).append(")")
                db.execSQL(sb.toString())
            } catch (e: Exception) {
                AppLog.fd(TAG, "ERR1-2: " + e.message)
            }

            try {
                sb.setLength(0)
                sb.append("CREATE INDEX ").append("pc_ex1_").append(ColumnsEx1.PRICEBOOK_ID).append(" ON ").append(TABLE_NAME_EX1).append("(").append(ColumnsEx1.PRICEBOOK_ID).append(")")
                db.execSQL(sb.toString())
            } catch (e: Exception) {
                AppLog.fd(TAG, "ERR1-3: " + e.message)
            }

        }

        /**
         * Reads every value by column name, so the cursor must include each queried column. type
         * is always set to NORMAL.
         */
        fun newInstance(c: Cursor): MSMProductCategory {
            val category = MSMProductCategory(AppCursor.getInt(c, Columns.CATEGORY_ID))
            category.setAutoIncrementId(AppCursor.getLong(c, Columns._ID))
            category.setSyncRequired(AppCursor.getInt(c, Columns.SYNC_REQUIRED))
            category.setUpdateRequired(AppCursor.getInt(c, Columns.UPDATE_REQUIRED))
            category.title = AppCursor.getString(c, Columns.CATEGORY_TITLE)
            category.productsCount = AppCursor.getInt(c, Columns.PRODUCTS_COUNT)
            category.path = AppCursor.getString(c, Columns.CATEGORY_PATH)
            category.type = Types.NORMAL
            category.subcategoriesCount = AppCursor.getInt(c, Columns.SUBCATEGORIES_COUNT)
            return category
        }

        /**
         * Delegates to the protected JSON constructor, and any JSONException it throws passes to
         * the caller.
         */
        @Throws(JSONException::class)
        fun newInstance(json: JSONObject): MSMProductCategory {
            return MSMProductCategory(json)
        }
    }
}
