/*
 * Maps one pricebook product between a server JSON object, a SQLite row read through a Cursor, and
 * ContentValues and ContentProvider operations used to write it. JSON data enters through
 * newInstance(json), which calls the protected JSON constructor. Stored rows come back either in
 * full through newInstance(cursor) or in part through the Cursor constructor. On the way out,
 * fillContentValues sets the column values and getBatch builds an optional delete followed by an
 * insert against CONTENT_URI. The companion creates the table and its indexes, and Columns names
 * every column with the table prefix.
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

import org.json.JSONObject

/**
 * Model for table MSMPricebook Product
 */
class MSMPricebookProduct : DbModel {

    // Fields
    var pricebookId: Long? = null
    /**
     * The only field validate requires; filled from the JSON key "pid".
     */
    var productId: Long? = null
    /**
     * Kept as the text received and never parsed, unlike maxDiscount, stock and generalSale.
     */
    var listPrice: String? = null
    var sale: String? = null
    var saleStartDate: String? = null
    var saleEndDate: String? = null
    /**
     * Null when the source text is missing or empty; stored as TEXT through BigDecimal.toString,
     * so "12.50" keeps its scale and is written back as "12.50".
     */
    var maxDiscount: BigDecimal? = null
    var comment: String? = null
    var tags: String? = null
    /**
     * Held as a String although the LEVEL_NO column is declared INTEGER DEFAULT 0.
     */
    var levelNo: String? = null
    var stock: BigDecimal? = null
    var generalSale: BigDecimal? = null
    /**
     * The JSON constructor sets these warehouse fields to "" when the key is absent. So rows built
     * from JSON store "" here, while a missing column read from a cursor yields whatever AppCursor
     * returns.
     */
    var warehouseK002: String? = null
    var warehouseL001: String? = null
    var warehouseV001: String? = null
    /**
     * Quantities for warehouse slots 1 to 4, kept as raw text from the "W1QTY".."W4QTY" keys.
     */
    var w1quantity: String? = null
    var w2quantity: String? = null
    var w3quantity: String? = null
    var w4quantity: String? = null
    /**
     * Names for the same four slots, paired by index with w1quantity..w4quantity.
     */
    var w1name: String? = null
    var w2name: String? = null
    var w3name: String? = null
    var w4name: String? = null

    /**
     * Used by newInstance(cursor), which then assigns every field itself.
     */
    constructor() {}

    /**
     * pricebookId is not read from JSON. The delete selection in getBatch and the PRICEBOOK_ID
     * value in fillContentValues both use whatever the caller assigns before the batch is built.
     */
    protected constructor(json: JSONObject) {
        productId = AppJson.getLong(json, jProductId)
        listPrice = AppJson.getString(json, jListPrice)
        val maxDiscountStr = AppJson.getString(json, jMaxDiscount)
        if (!AppString.isEmpty(maxDiscountStr)) {
            // BigDecimal(String) throws NumberFormatException on non-numeric text such as "12,5",
            // and that exception propagates out of the constructor.
            maxDiscount = BigDecimal(maxDiscountStr)
        }
        sale = AppJson.getString(json, jSale)
        saleStartDate = AppJson.getString(json, jSaleStartDate)
        saleEndDate = AppJson.getString(json, jSaleEndDate)
        comment = AppJson.getString(json, jComment)
        tags = AppJson.getString(json, jTags)
        // Preset to "" so the field is "" rather than null if reading the "level" key throws and
        // the catch below swallows the exception.
        levelNo = ""
        try {
            levelNo = AppJson.getString(json, jLevelNo)
        } catch(e:Exception) {
            // ignore
        }
        // Same rule as maxDiscount: the text is parsed only when non-empty, otherwise stock stays
        // null.
        val stockStr = AppJson.getString(json, jStock)
        if (!AppString.isEmpty(stockStr)) {
            stock = BigDecimal(stockStr)
        }
        // general sale for each item
        val generalSaleStr = AppJson.getString(json, jGeneralSale)
        if (!AppString.isEmpty(generalSaleStr)) {
            generalSale = BigDecimal(generalSaleStr)
        }
        // The has() check makes a missing key give "" instead of relying on AppJson.getString for
        // absent keys. Each of the eleven warehouse fields below follows the same pattern.
        if (json.has(jK002)) {
            warehouseK002 = AppJson.getString(json, jK002)
        } else {
            warehouseK002 = ""
        }
        if (json.has(jL001)) {
            warehouseL001 = AppJson.getString(json, jL001)
        } else {
            warehouseL001 = ""
        }
        if (json.has(jV001)) {
            warehouseV001 = AppJson.getString(json, jV001)
        } else {
            warehouseV001 = ""
        }
        if (json.has(jW1quantity)) {
            w1quantity = AppJson.getString(json, jW1quantity)
        } else {
            w1quantity = ""
        }
        if (json.has(jW2quantity)) {
            w2quantity = AppJson.getString(json, jW2quantity)
        } else {
            w2quantity = ""
        }
        if (json.has(jW3quantity)) {
            w3quantity = AppJson.getString(json, jW3quantity)
        } else {
            w3quantity = ""
        }
        if (json.has(jW4quantity)) {
            w4quantity = AppJson.getString(json, jW4quantity)
        } else {
            w4quantity = ""
        }
        if (json.has(jW1name)) {
            w1name = AppJson.getString(json, jW1name)
        } else {
            w1name = ""
        }
        if (json.has(jW2name)) {
            w2name = AppJson.getString(json, jW2name)
        } else {
            w2name = ""
        }
        if (json.has(jW3name)) {
            w3name = AppJson.getString(json, jW3name)
        } else {
            w3name = ""
        }
        if (json.has(jW4name)) {
            w4name = AppJson.getString(json, jW4name)
        } else {
            w4name = ""
        }
    }

    /**
     * Reads only the timestamps, the sync flag, both ids, the price and the sale fields. _ID,
     * update_required, maxDiscount, stock, the warehouse columns and the rest stay at their
     * defaults, so use newInstance(cursor) when the full row is needed.
     */
    constructor(c:Cursor) {
        // A null timestamp is replaced with "" before it reaches setCreated and setModified.
        var created = AppCursor.getString(c, Columns.CREATED)
        if ( created == null ) {
            created = ""
        }
        setCreated(created)
        var modified = AppCursor.getString(c, Columns.MODIFIED)
        if ( modified == null ) {
            modified = ""
        }
        setModified(modified)
        setSyncRequired(AppCursor.getInt(c, Columns.SYNC_REQUIRED))
        pricebookId = AppCursor.getLong(c, Columns.PRICEBOOK_ID)
        productId = AppCursor.getLong(c, Columns.PRODUCT_ID)
        listPrice = AppCursor.getString(c, Columns.LIST_PRICE)
        sale = AppCursor.getString(c, Columns.SALE)
        saleStartDate = AppCursor.getString(c, Columns.SALE_START_DATE)
        saleEndDate = AppCursor.getString(c, Columns.SALE_END_DATE)
    }

    fun toJSON(): JSONObject {
        return JSONObject()
    }

    /**
     * Nullable BigDecimals are put only when set, so a null value leaves the key out and the
     * column falls back to DEFAULT NULL on insert. Every other field is put even when null. For
     * example, stock = BigDecimal("3.0") is written as the text "3.0".
     */
    override fun fillContentValues(values: ContentValues) {
        values.put(Columns.PRICEBOOK_ID, pricebookId)
        values.put(Columns.PRODUCT_ID, productId)
        values.put(Columns.LIST_PRICE, listPrice)
        if (maxDiscount != null) {
            values.put(Columns.MAX_DISCOUNT, maxDiscount!!.toString())
        }
        values.put(Columns.SALE, sale)
        values.put(Columns.SALE_START_DATE, saleStartDate)
        values.put(Columns.SALE_END_DATE, saleEndDate)
        values.put(Columns.COMMENT, comment)
        values.put(Columns.TAGS, tags)
        values.put(Columns.LEVEL_NO, levelNo)
        if (stock != null) {
            values.put(Columns.STOCK, stock!!.toString())
        }
        if (generalSale != null) {
            values.put(Columns.GENERAL_SALE, generalSale!!.toString())
        }
        values.put(Columns.WAREHOUSE_K002, warehouseK002)
        values.put(Columns.WAREHOUSE_L001, warehouseL001)
        values.put(Columns.WAREHOUSE_V001, warehouseV001)
        values.put(Columns.W1QUANTITY, w1quantity)
        values.put(Columns.W2QUANTITY, w2quantity)
        values.put(Columns.W3QUANTITY, w3quantity)
        values.put(Columns.W4QUANTITY, w4quantity)
        values.put(Columns.W1NAME, w1name)
        values.put(Columns.W2NAME, w2name)
        values.put(Columns.W3NAME, w3name)
        values.put(Columns.W4NAME, w4name)
    }

    /**
     * Returns one or two operations. With isPartialUpdate set, a delete of every row sharing this
     * pricebookId comes first and then the insert of this model. The delete must stay ahead of the
     * insert, otherwise it would remove the row just inserted.
     */
    override fun getBatch(context: Context): ArrayList<ContentProviderOperation>? {
        var batch: ArrayList<ContentProviderOperation>? = ArrayList<ContentProviderOperation>()
        // If deletion is required - we ensure to delete existing items and
        // store only new ones
        if (isPartialUpdate) {
            var builder = ContentProviderOperation.newDelete(CONTENT_URI)
            // Binds pricebookId as a string argument to the "=?" placeholder rather than splicing
            // it into the SQL.
            builder.withSelection(Columns.PRICEBOOK_ID + "=?", arrayOf(pricebookId.toString()))
            // Lets a batch applied through ContentResolver.applyBatch yield its transaction at
            // this operation, so long batches can let other database work in between.
            builder.withYieldAllowed(true)
            batch!!.add(builder.build())
        }
        var builder = ContentProviderOperation.newInsert(CONTENT_URI)
        builder.withValues(contentValues)
        builder.withYieldAllowed(true)
        batch!!.add(builder.build())
        return batch
    }

    /**
     * Only productId is checked; pricebookId, prices and warehouse data may all be null and still
     * pass.
     */
    override fun validate(context: Context): Boolean {
        return (productId != null)
    }

    /**
     * Prints one field per line and then appends the DbModel representation from super.toString().
     */
    override fun toString(): String {
        return "${javaClass.simpleName}{" + "\n" +
                " pricebookId=${pricebookId},\n" +
                " productId=${productId},\n" +
                " listPrice=${listPrice},\n" +
                " maxDiscount=${maxDiscount},\n" +
                " sale=${sale},\n" +
                " saleStartDate=${saleStartDate},\n" +
                " saleEndDate=${saleEndDate},\n" +
                " comment=${comment},\n" +
                " tags=${tags},\n" +
                " stock=${stock},\n" +
                " generalSale=${generalSale},\n" +
                " warehouseK002 =${warehouseK002},\n" +
                " warehouseL001 =${warehouseL001},\n" +
                " warehouseV001 =${warehouseV001},\n" +
                " w1quantity =${w1quantity},\n" +
                " w2quantity =${w2quantity},\n" +
                " w3quantity =${w3quantity},\n" +
                " w4quantity =${w4quantity},\n" +
                " w1name =${w1name},\n" +
                " w2name =${w2name},\n" +
                " w3name =${w3name},\n" +
                " w4name =${w4name}" +
                "} " +
                super.toString()
    }

    fun describeContents(): Int {
        return 0
    }

    companion object {
        /**
         * Both the table name and the column name prefix are built from this value.
         */
        val TABLE_NAME = "pricebook_product"
        /**
         * Gives "pricebook_product_", so for example PRICEBOOK_ID becomes
         * "pricebook_product_pricebook_id".
         */
        val COLUMN_PREFIX = "${TABLE_NAME}_"

        /**
         * The content URI is built from DbModel.AUTHORITY and the table name. It is the target of
         * both the delete and the insert in getBatch.
         */
        val CONTENT_URI = Uri.parse("content://${DbModel.AUTHORITY}/$TABLE_NAME")
        /**
         * MIME types follow the Android cursor convention: "dir" for a set of rows, "item" for one
         * row.
         */
        val CONTENT_TYPE = "vnd.android.cursor.dir/vnd.${DbModel.AUTHORITY}.$TABLE_NAME"
        val CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.${DbModel.AUTHORITY}.$TABLE_NAME"

        /** JSON Fields **/
        private val jProductId = "pid"
        /**
         * JSON keys read by the JSON constructor; each one maps to the field named after it.
         */
        private val jListPrice = "price"
        private val jMaxDiscount = "max_discount"
        private val jSale = "sale"
        private val jSaleStartDate = "start"
        private val jSaleEndDate = "end"
        private val jComment = "comment"
        private val jTags = "tags"
        private val jLevelNo = "level"
        private val jStock = "stock"
        private val jGeneralSale = "general_sale"
        private val jK002 = "K002"
        private val jL001 = "L001"
        private val jV001 = "V001"
        private val jW1quantity = "W1QTY"
        private val jW2quantity = "W2QTY"
        private val jW3quantity = "W3QTY"
        private val jW4quantity = "W4QTY"
        private val jW1name = "W1NAME"
        private val jW2name = "W2NAME"
        private val jW3name = "W3NAME"
        private val jW4name = "W4NAME"
        /**
         * Key of the products array in the server response; public so code outside this class can
         * use it.
         */
        val jProductsArray = "products"

        /**
         * IF NOT EXISTS makes a second call do nothing. created and modified are declared INTEGER
         * even though the model reads them as strings. The statement is logged under Api.LOG_TAG
         * before it runs.
         */
        fun getCreatedScript(db: SQLiteDatabase) {
            val q = "CREATE TABLE IF NOT EXISTS $TABLE_NAME(" +
                    "${Columns._ID} INTEGER PRIMARY KEY , " +
                    "${Columns.CREATED} INTEGER, " +
                    "${Columns.MODIFIED} INTEGER, " +
                    "${Columns.SYNC_REQUIRED} INTEGER DEFAULT 0, " +
                    "${Columns.UPDATE_REQUIRED} INTEGER DEFAULT 0, " +
                    "${Columns.PRICEBOOK_ID} INTEGER, " +
                    "${Columns.PRODUCT_ID} INTEGER, " +
                    "${Columns.LIST_PRICE} TEXT DEFAULT NULL, " +
                    "${Columns.MAX_DISCOUNT} TEXT DEFAULT NULL, " +
                    "${Columns.SALE} TEXT DEFAULT NULL, " +
                    "${Columns.SALE_START_DATE} TEXT DEFAULT NULL, " +
                    "${Columns.SALE_END_DATE} TEXT DEFAULT NULL, " +
                    "${Columns.COMMENT} TEXT DEFAULT NULL, " +
                    "${Columns.TAGS} TEXT DEFAULT NULL, " +
                    "${Columns.LEVEL_NO} INTEGER DEFAULT 0 , " +
                    "${Columns.STOCK} TEXT DEFAULT NULL, " +
                    "${Columns.GENERAL_SALE} TEXT DEFAULT NULL, " +
                    "${Columns.WAREHOUSE_K002} TEXT DEFAULT NULL, " +
                    "${Columns.WAREHOUSE_L001} TEXT DEFAULT NULL, " +
                    "${Columns.WAREHOUSE_V001} TEXT DEFAULT NULL, " +
                    "${Columns.W1QUANTITY} TEXT DEFAULT NULL, " +
                    "${Columns.W2QUANTITY} TEXT DEFAULT NULL, " +
                    "${Columns.W3QUANTITY} TEXT DEFAULT NULL, " +
                    "${Columns.W4QUANTITY} TEXT DEFAULT NULL, " +
                    "${Columns.W1NAME} TEXT DEFAULT NULL, " +
                    "${Columns.W2NAME} TEXT DEFAULT NULL, " +
                    "${Columns.W3NAME} TEXT DEFAULT NULL, " +
                    "${Columns.W4NAME} TEXT DEFAULT NULL);"
            AppLog.d(Api.LOG_TAG + q)
            db.execSQL(q)
        }

        /**
         * Each index is named after its column, for example "pricebook_product_level" on LEVEL_NO.
         * The statements have no IF NOT EXISTS, so running this on a database that already has the
         * indexes makes execSQL throw.
         */
        fun getIndexScript(db: SQLiteDatabase) {
            var q = "CREATE INDEX " + "${Columns.PRICEBOOK_ID}" +
                    " ON ${TABLE_NAME}(${Columns.PRICEBOOK_ID})"
            db.execSQL(q)
            q = "CREATE INDEX " + "${Columns.PRODUCT_ID}" +
                    " ON ${TABLE_NAME}(${Columns.PRODUCT_ID})"
            db.execSQL(q)
            q = "CREATE INDEX " + "${Columns.LEVEL_NO}" +
                    " ON ${TABLE_NAME}(${Columns.LEVEL_NO})"
            db.execSQL(q)
        }

        /**
         * Reads every column the table defines, including _ID and update_required, which the
         * Cursor constructor skips. The cursor must be positioned on a row.
         */
        fun newInstance(c: Cursor): MSMPricebookProduct {
            var model: MSMPricebookProduct
            model = MSMPricebookProduct()
            // The row id goes into the DbModel auto-increment id rather than into a field of this
            // class.
            model.setAutoIncrementId(AppCursor.getLong(c, Columns._ID))
            var created = AppCursor.getString(c, Columns.CREATED)
            if ( created == null ) {
                created = ""
            }
            model.setCreated(created)
            var modified = AppCursor.getString(c, Columns.MODIFIED)
            if ( modified == null ) {
                modified = ""
            }
            model.setModified(modified)
            model.setSyncRequired(AppCursor.getInt(c, Columns.SYNC_REQUIRED))
            model.setUpdateRequired(AppCursor.getInt(c, Columns.UPDATE_REQUIRED))
            model.pricebookId = AppCursor.getLong(c, Columns.PRICEBOOK_ID)
            model.productId = AppCursor.getLong(c, Columns.PRODUCT_ID)
            model.listPrice = AppCursor.getString(c, Columns.LIST_PRICE)
            // Parsed back from TEXT with the same empty check used on the JSON path, so a NULL or
            // empty column leaves maxDiscount null.
            val maxDiscountStr = AppCursor.getString(c, Columns.MAX_DISCOUNT)
            if (!AppString.isEmpty(maxDiscountStr)) {
                model.maxDiscount = BigDecimal(maxDiscountStr)
            }
            model.sale = AppCursor.getString(c, Columns.SALE)
            model.saleStartDate = AppCursor.getString(c, Columns.SALE_START_DATE)
            model.saleEndDate = AppCursor.getString(c, Columns.SALE_END_DATE)
            model.comment = AppCursor.getString(c, Columns.COMMENT)
            model.tags = AppCursor.getString(c, Columns.TAGS)
            // LEVEL_NO has INTEGER affinity, so a numeric string such as "3" written by
            // fillContentValues is stored as the integer 3 and read back here as text.
            model.levelNo = AppCursor.getString(c, Columns.LEVEL_NO)
            val stockStr = AppCursor.getString(c, Columns.STOCK)
            if (!AppString.isEmpty(stockStr)) {
                model.stock = BigDecimal(stockStr)
            }
            val generalSaleStr = AppCursor.getString(c, Columns.GENERAL_SALE)
            if (!AppString.isEmpty(generalSaleStr)) {
                model.generalSale = BigDecimal(generalSaleStr)
            }
            model.warehouseK002 = AppCursor.getString(c, Columns.WAREHOUSE_K002)
            model.warehouseL001 = AppCursor.getString(c, Columns.WAREHOUSE_L001)
            model.warehouseV001 = AppCursor.getString(c, Columns.WAREHOUSE_V001)
            model.w1quantity = AppCursor.getString(c, Columns.W1QUANTITY)
            model.w2quantity = AppCursor.getString(c, Columns.W2QUANTITY)
            model.w3quantity = AppCursor.getString(c, Columns.W3QUANTITY)
            model.w4quantity = AppCursor.getString(c, Columns.W4QUANTITY)
            model.w1name = AppCursor.getString(c, Columns.W1NAME)
            model.w2name = AppCursor.getString(c, Columns.W2NAME)
            model.w3name = AppCursor.getString(c, Columns.W3NAME)
            model.w4name = AppCursor.getString(c, Columns.W4NAME)
            return model
        }

        /**
         * Public entry point for JSON parsing, since the JSON constructor is protected.
         */
        fun newInstance(json: JSONObject): MSMPricebookProduct {
            return MSMPricebookProduct(json)
        }
    }

    /**
     * The private constructor prevents instances; all names live in the companion object.
     */
    class Columns private constructor() : DbModel.Columns() {
        companion object {

            /**
             * The timestamp and flag column names carry no prefix, unlike the table-specific
             * columns below.
             */
            val CREATED = "created"
            val MODIFIED = "modified"
            val SYNC_REQUIRED = "sync_required"
            val UPDATE_REQUIRED = "update_required"

            /* Table Candidate Fields */
            val _ID = "_id"
            val PRICEBOOK_ID = "${COLUMN_PREFIX}pricebook_id"
            val PRODUCT_ID = "${COLUMN_PREFIX}product_id"
            val LIST_PRICE = "${COLUMN_PREFIX}list_price"
            val MAX_DISCOUNT = "${COLUMN_PREFIX}max_discount"
            val SALE = "${COLUMN_PREFIX}sale"
            val SALE_START_DATE = "${COLUMN_PREFIX}sale_start_date"
            val SALE_END_DATE = "${COLUMN_PREFIX}sale_end_date"
            val COMMENT = "${COLUMN_PREFIX}comment"
            val TAGS = "${COLUMN_PREFIX}tags"
            /**
             * The column name ends in "level", matching the JSON key, while the property is named
             * levelNo.
             */
            val LEVEL_NO = "${COLUMN_PREFIX}level"
            val STOCK = "${COLUMN_PREFIX}stock"
            val GENERAL_SALE = "${COLUMN_PREFIX}general_sale"
            val WAREHOUSE_K002 = "${COLUMN_PREFIX}warehouse_K002"
            val WAREHOUSE_L001 = "${COLUMN_PREFIX}warehouse_L001"
            val WAREHOUSE_V001 = "${COLUMN_PREFIX}warehouse_V001"
            val W1QUANTITY = "${COLUMN_PREFIX}w1quantity"
            val W2QUANTITY = "${COLUMN_PREFIX}w2quantity"
            val W3QUANTITY = "${COLUMN_PREFIX}w3quantity"
            val W4QUANTITY = "${COLUMN_PREFIX}w4quantity"
            val W1NAME = "${COLUMN_PREFIX}w1name"
            val W2NAME = "${COLUMN_PREFIX}w2name"
            val W3NAME = "${COLUMN_PREFIX}w3name"
            val W4NAME = "${COLUMN_PREFIX}w4name"
        }
    }
}
