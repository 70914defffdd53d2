/*
 * Maps a sales product between three forms: a JSON object from the web service, a row in the
 * SQLite "product" table, and an in-memory MSMProduct. JSON goes in through the protected
 * constructor. fillContentValues and getBatch turn it into content-provider operations, and
 * newInstance(Cursor) rebuilds it from a stored row. The companion owns the table schema, the
 * indexes, the content URIs and the JSON key names, and Columns holds the column names; the JSON
 * keys and the column names differ, so the constructor and fillContentValues do the mapping
 * between them. Up to five extra-info entries are flattened into fifteen fixed title/value/type
 * columns.
 */
package lt.cyvania.mobilesalesman.data.models

import android.content.ContentProviderOperation
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri

import java.math.BigDecimal

import lt.cyvania.mobilesalesman.webservices.Api
import lt.cyvania.utils.AppCursor
import lt.cyvania.utils.AppJson
import lt.cyvania.utils.AppLog

import org.json.JSONObject

/**
 * A DbModel for one product row; the no-arg primary constructor leaves every field at its default,
 * so real instances come from the two newInstance factories.
 */
class MSMProduct() : DbModel() {
    companion object {
        /**
         * Bare column names shared with the base model; the same strings are repeated in Columns,
         * and the schema and cursor code use the Columns copies.
         */
        val CREATED: String = "created"
        val MODIFIED: String = "modified"
        val SYNC_REQUIRED: String = "sync_required"
        val UPDATE_REQUIRED: String = "update_required"
        val _ID: String = "_id"
        /**
         * Table name used both in the SQL scripts and as the last path segment of CONTENT_URI.
         */
        val TABLE_NAME: String = "product"
        val COLUMN_PREFIX: String = "product_"
        val CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME)
        /**
         * Same URI with the DbModel language path segment appended, for queries that go through
         * the provider's language route.
         */
        val CONTENT_URI_LANG = MSMProduct.CONTENT_URI.buildUpon().appendPath(DbModel.UriPath.LANGUAGE).build()
        /**
         * Standard Android MIME strings: the "dir" form describes a set of product rows and the
         * "item" form a single row, both keyed by the authority and table name.
         */
        val CONTENT_TYPE = "vnd.android.cursor.dir/vnd." + AUTHORITY + "." + TABLE_NAME
        val CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd." + AUTHORITY + "." + TABLE_NAME

        /**
         * JSON keys from the server payload, which are not the column names: for example JSON
         * "weight" is stored under column "product_weight", and only the id, ex_id and name keys
         * carry the "product_" prefix here.
         */
        private val jProductId = COLUMN_PREFIX + "id"
        private val jProductExId = COLUMN_PREFIX + "ex_id"
        private val jName = COLUMN_PREFIX + "name"
        private val jInfoUrl = "info_url"
        private val jSortOrder = "sort_order"
        private val jCategoryPath = "category_path"
        private val jWeight = "weight"
        private val jPackaging = "packaging"
        private val jExpiryTerm = "expiry_term"
        private val jStoringConditions = "storing_conditions"
        private val jPrice = "price"
        private val jDescription = "description"
        private val jImportDate = "import_date"
        private val jBarcodeGroup1 = "barcode_group_1"
        private val jBarcode1 = "barcode_1"
        private val jBarcodeGroup2 = "barcode_group_2"
        private val jBarcode2 = "barcode_2"
        private val jBarcodeGroup3 = "barcode_group_3"
        private val jBarcode3 = "barcode_3"
        private val jDefrostingTime = "defrosting_time"
        private val jDefrostingTemp = "defrosting_temp"
        private val jRisingTime = "rising_time"
        private val jRisingTemp = "rising_temp"
        private val jCookingTime = "cooking_time"
        private val jCookingTemp = "cooking_temp"
        private val jSteamTime = "steam_time"
        private val jSteamTemp = "steam_temp"
        private val jTermsAfterDefrosting_6 = "terms_after_defrosting_6"
        private val jTermsAfterDefrosting_25 = "terms_after_defrosting_25"
        private val jUnitsInPack = "units_in_pack"
        private val jQuantityBlock = "quantity_block"
        private val jQuantityBox = "quantity_box"
        private val jQuantityRow = "quantity_row"
        private val jQuantityPallet = "quantity_pallet"
        private val jCountryOfOrigin = "country_of_origin"
        private val jSupplier = "supplier"
        private val jProductManager = "product_manager"
        private val jOrderStep = "order_step"
        /**
         * The server sends the new-product flag under the plain key "new", while it is stored in
         * column "product_is_product_new".
         */
        private val jIsProductNew = "new"
        /**
         * Evaluates to "product_type" in JSON; the matching column is "product_product_type",
         * because Columns adds the prefix a second time.
         */
        private val jProductType = COLUMN_PREFIX + "type"
        private val jdeposit = "deposit"
        /**
         * Key of the extra-info array and the three keys read from each of its objects.
         */
        private val jProductExtraInfo = "product_extra_info"
        private val jProductExtraInfoTitle = "title"
        private val jProductExtraInfoValue = "value"
        private val jProductExtraInfoType = "type"

        /**
         * Creates the product table if it does not exist yet; because of IF NOT EXISTS, an already
         * existing table keeps its old columns and no new columns are added to it.
         */
        fun getCreatedScript(db: SQLiteDatabase) {
            // Price is declared TEXT and holds BigDecimal.toString() output, deposit and the flags
            // are INTEGER, and the last fifteen columns are the five fixed extra-info slots, three
            // columns per slot.
            val sql = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" +
                    Columns._ID               + " INTEGER PRIMARY KEY , " +
                    Columns.CREATED               + " INTEGER, " +
                    Columns.MODIFIED              + " INTEGER, " +
                    Columns.SYNC_REQUIRED         + " INTEGER DEFAULT 0, " +
                    Columns.UPDATE_REQUIRED       + " INTEGER DEFAULT 0, " +
                    Columns.PRODUCT_ID            + " INTEGER, " +
                    Columns.PRODUCT_EX_ID         + " TEXT, " +
                    Columns.NAME                  + " TEXT DEFAULT NULL, " +
                    Columns.CATEGORY_PATH         + " TEXT, " +
                    Columns.INFO_URL              + " TEXT, " +
                    Columns.SORT_ORDER            + " INTEGER, " +
                    Columns.WEIGHT                + " TEXT DEFAULT NULL, " +
                    Columns.PACKAGING             + " TEXT DEFAULT NULL, " +
                    Columns.EXPIRY_TERM           + " TEXT DEFAULT NULL, " +
                    Columns.STORING_CONDITIONS    + " TEXT DEFAULT NULL, " +
                    Columns.PRICE                 + " TEXT DEFAULT NULL, " +
                    Columns.DESCRIPTION           + " TEXT DEFAULT NULL, " +
                    Columns.IMPORT_DATE           + " TEXT DEFAULT NULL, " +
                    Columns.BARCODE_GROUP_1       + " TEXT DEFAULT NULL, " +
                    Columns.BARCODE_1             + " TEXT DEFAULT NULL, " +
                    Columns.BARCODE_GROUP_2       + " TEXT DEFAULT NULL, " +
                    Columns.BARCODE_2             + " TEXT DEFAULT NULL, " +
                    Columns.BARCODE_GROUP_3       + " TEXT DEFAULT NULL, " +
                    Columns.BARCODE_3             + " TEXT DEFAULT NULL, " +
                    Columns.DEFROSTING_TIME       + " TEXT DEFAULT NULL, " +
                    Columns.DEFROSTING_TEMP       + " TEXT DEFAULT NULL, " +
                    Columns.RISING_TIME           + " TEXT DEFAULT NULL, " +
                    Columns.RISING_TEMP           + " TEXT DEFAULT NULL, " +
                    Columns.COOKING_TIME          + " TEXT DEFAULT NULL, " +
                    Columns.COOKING_TEMP          + " TEXT DEFAULT NULL, " +
                    Columns.STEAM_TIME            + " TEXT DEFAULT NULL, " +
                    Columns.STEAM_TEMP            + " TEXT DEFAULT NULL, " +
                    Columns.TERMS_AFTER_DEFROSTING_6 + " TEXT DEFAULT NULL, " +
                    Columns.TERMS_AFTER_DEFROSTING_25 + " TEXT DEFAULT NULL, " +
                    Columns.UNITS_IN_PACK         + " TEXT DEFAULT NULL, " +
                    Columns.QUANTITY_BLOCK        + " TEXT DEFAULT NULL, " +
                    Columns.QUANTITY_BOX          + " TEXT DEFAULT NULL, " +
                    Columns.QUANTITY_ROW          + " TEXT DEFAULT NULL, " +
                    Columns.QUANTITY_PALLET       + " TEXT DEFAULT NULL, " +
                    Columns.COUNTRY_OF_ORIGIN     + " TEXT DEFAULT NULL, " +
                    Columns.SUPPLIER              + " TEXT DEFAULT NULL, " +
                    Columns.PRODUCT_MANAGER       + " TEXT DEFAULT NULL, " +
                    Columns.ORDER_STEP            + " TEXT DEFAULT NULL, " +
                    Columns.IS_PRODUCT_NEW        + " INTEGER DEFAULT 0, " +
                    Columns.PRODUCT_TYPE          + " TEXT DEFAULT NULL, " +
                    Columns.DEPOSIT               + " INTEGER , " +
                    Columns.EXTRA_INFO_TITLE0     + " TEXT DEFAULT NULL, " +
                    Columns.EXTRA_INFO_VALUE0     + " TEXT DEFAULT NULL, " +
                    Columns.EXTRA_INFO_TYPE0      + " TEXT DEFAULT NULL, " +
                    Columns.EXTRA_INFO_TITLE1     + " TEXT DEFAULT NULL, " +
                    Columns.EXTRA_INFO_VALUE1     + " TEXT DEFAULT NULL, " +
                    Columns.EXTRA_INFO_TYPE1      + " TEXT DEFAULT NULL, " +
                    Columns.EXTRA_INFO_TITLE2     + " TEXT DEFAULT NULL, " +
                    Columns.EXTRA_INFO_VALUE2     + " TEXT DEFAULT NULL, " +
                    Columns.EXTRA_INFO_TYPE2      + " TEXT DEFAULT NULL, " +
                    Columns.EXTRA_INFO_TITLE3     + " TEXT DEFAULT NULL, " +
                    Columns.EXTRA_INFO_VALUE3     + " TEXT DEFAULT NULL, " +
                    Columns.EXTRA_INFO_TYPE3      + " TEXT DEFAULT NULL, " +
                    Columns.EXTRA_INFO_TITLE4     + " TEXT DEFAULT NULL, " +
                    Columns.EXTRA_INFO_VALUE4     + " TEXT DEFAULT NULL, " +
                    Columns.EXTRA_INFO_TYPE4      + " TEXT DEFAULT NULL);"

            // The full CREATE statement is written to the debug log, prefixed with the API log
            // tag, before it runs.
            AppLog.d(Api.LOG_TAG + sql)
            db.execSQL(sql)
        }

        /**
         * Adds lookup indexes on product id, category path, name and external id. The statements
         * have no IF NOT EXISTS, so this must run only once per database, directly after the table
         * is created; a second run fails because the index names already exist.
         */
        fun getIndexScript(db: SQLiteDatabase) {
            // Each index is named after its column, so the index on "product_id" is also called
            // "product_id".
            db.execSQL("CREATE INDEX " + Columns.PRODUCT_ID + " ON " + TABLE_NAME + "(" + Columns.PRODUCT_ID + ")")
            db.execSQL("CREATE INDEX " + Columns.CATEGORY_PATH + " ON " + TABLE_NAME + "(" + Columns.CATEGORY_PATH + ")")
            db.execSQL("CREATE INDEX " + Columns.NAME + " ON " + TABLE_NAME + "(" + Columns.NAME + ")")
            db.execSQL("CREATE INDEX " + Columns.PRODUCT_EX_ID + " ON " + TABLE_NAME + "(" + Columns.PRODUCT_EX_ID + ")")
        }

        /**
         * Rebuilds a product from the current cursor row. The cursor must already be positioned on
         * a row, and the AppCursor helpers read each value by column name.
         */
        fun newInstance(c: Cursor): MSMProduct {
            // The private constructor sets productId from the stored server id; the local
            // auto-increment key is assigned separately on the next lines.
            val newItem = MSMProduct(AppCursor.getLong(c, Columns.PRODUCT_ID))

            with(newItem) {
                // autoIncrementId, syncRequired and updateRequired are fields inherited from
                // DbModel; the created and modified columns are not read back here.
                autoIncrementId             = AppCursor.getLong(c, Columns._ID)
                syncRequired                = AppCursor.getInt(c, Columns.SYNC_REQUIRED)
                updateRequired              = AppCursor.getInt(c, Columns.UPDATE_REQUIRED)
                productExId                 = AppCursor.getString(c, Columns.PRODUCT_EX_ID)
                productName                 = AppCursor.getString(c, Columns.NAME)
                productInfoUrl              = AppCursor.getString(c, Columns.INFO_URL)
                sortOrder                   = AppCursor.getInt(c, Columns.SORT_ORDER)
                productCategoryPath         = AppCursor.getString(c, Columns.CATEGORY_PATH)
                productWeight               = AppCursor.getString(c, Columns.WEIGHT)
                productPackaging            = AppCursor.getString(c, Columns.PACKAGING)
                productExpiryTerm           = AppCursor.getString(c, Columns.EXPIRY_TERM)
                productStoringConditions    = AppCursor.getString(c, Columns.STORING_CONDITIONS)
                // Price is stored as text but read as a double and wrapped with
                // BigDecimal.valueOf: text "12.5" comes back as 12.5 and then as BigDecimal 12.5.
                productPrice                = BigDecimal.valueOf(AppCursor.getDouble(c, Columns.PRICE))
                productDescription          = AppCursor.getString(c, Columns.DESCRIPTION)
                productImportDate           = AppCursor.getString(c, Columns.IMPORT_DATE)
                productBarcodeGroup1        = AppCursor.getString(c, Columns.BARCODE_GROUP_1)
                productBarcode1             = AppCursor.getString(c, Columns.BARCODE_1)
                productBarcodeGroup2        = AppCursor.getString(c, Columns.BARCODE_GROUP_2)
                productBarcode2             = AppCursor.getString(c, Columns.BARCODE_2)
                productBarcodeGroup3        = AppCursor.getString(c, Columns.BARCODE_GROUP_3)
                productBarcode3             = AppCursor.getString(c, Columns.BARCODE_3)
                defrostingTime              = AppCursor.getString(c, Columns.DEFROSTING_TIME)
                defrostingTemp              = AppCursor.getString(c, Columns.DEFROSTING_TEMP)
                risingTime                  = AppCursor.getString(c, Columns.RISING_TIME)
                risingTemp                  = AppCursor.getString(c, Columns.RISING_TEMP)
                cookingTime                 = AppCursor.getString(c, Columns.COOKING_TIME)
                cookingTemp                 = AppCursor.getString(c, Columns.COOKING_TEMP)
                steamTime                   = AppCursor.getString(c, Columns.STEAM_TIME)
                steamTemp                   = AppCursor.getString(c, Columns.STEAM_TEMP)
                termsAfterDefrosting_6      = AppCursor.getString(c, Columns.TERMS_AFTER_DEFROSTING_6)
                termsAfterDefrosting_25     = AppCursor.getString(c, Columns.TERMS_AFTER_DEFROSTING_25)
                productUnitsInPack          = AppCursor.getString(c, Columns.UNITS_IN_PACK)
                quantityBlock               = AppCursor.getString(c, Columns.QUANTITY_BLOCK)
                quantityBox                 = AppCursor.getString(c, Columns.QUANTITY_BOX)
                quantityRow                 = AppCursor.getString(c, Columns.QUANTITY_ROW)
                quantityPallet              = AppCursor.getString(c, Columns.QUANTITY_PALLET)
                countryOfOrigin             = AppCursor.getString(c, Columns.COUNTRY_OF_ORIGIN)
                supplier                    = AppCursor.getString(c, Columns.SUPPLIER)
                productManager              = AppCursor.getString(c, Columns.PRODUCT_MANAGER)
                orderStep                   = AppCursor.getString(c, Columns.ORDER_STEP)
                isProductNew                = AppCursor.getInt(c, Columns.IS_PRODUCT_NEW)
                productType                 = AppCursor.getString(c, Columns.PRODUCT_TYPE)
                deposit                     = AppCursor.getInt(c, Columns.DEPOSIT)
                // Clears any existing entries so that the list reflects only this row.
                extraInfoItems.clear()

                // Reads slot 0 to 4 in turn, picking the title, value and type column of the
                // current slot by index; every pass through i = 0..4 adds one entry.
                var i = 0;
                while( i < 5) {
                    val title = when(i) {
                        0 -> AppCursor.getString(c, Columns.EXTRA_INFO_TITLE0)
                        1 -> AppCursor.getString(c, Columns.EXTRA_INFO_TITLE1)
                        2 -> AppCursor.getString(c, Columns.EXTRA_INFO_TITLE2)
                        3 -> AppCursor.getString(c, Columns.EXTRA_INFO_TITLE3)
                        4 -> AppCursor.getString(c, Columns.EXTRA_INFO_TITLE4)
                        else -> { i++; continue }
                    }
                    val value = when(i) {
                        0 -> AppCursor.getString(c, Columns.EXTRA_INFO_VALUE0)
                        1 -> AppCursor.getString(c, Columns.EXTRA_INFO_VALUE1)
                        2 -> AppCursor.getString(c, Columns.EXTRA_INFO_VALUE2)
                        3 -> AppCursor.getString(c, Columns.EXTRA_INFO_VALUE3)
                        4 -> AppCursor.getString(c, Columns.EXTRA_INFO_VALUE4)
                        else -> { i++; continue}
                    }
                    val type = when(i) {
                        0 -> AppCursor.getString(c, Columns.EXTRA_INFO_TYPE0)
                        1 -> AppCursor.getString(c, Columns.EXTRA_INFO_TYPE1)
                        2 -> AppCursor.getString(c, Columns.EXTRA_INFO_TYPE2)
                        3 -> AppCursor.getString(c, Columns.EXTRA_INFO_TYPE3)
                        4 -> AppCursor.getString(c, Columns.EXTRA_INFO_TYPE4)
                        else -> { i++; continue}
                    }
                    // Null columns become empty strings, so after a cursor read the list always
                    // has exactly five entries, including empty ones for slots that were never
                    // filled.
                    extraInfoItems.add(ExtraInfo(title ?: "", value ?: "", type ?: ""))
                    i++
                }
            }

            // The returned instance has all fields filled from the row, while base-class state
            // other than the three fields above keeps its defaults.
            return newItem
        }

        /**
         * Delegates to the protected JSON constructor; this factory is the public way to build a
         * product from a server object.
         */
        fun newInstance(json: JSONObject): MSMProduct {
            return MSMProduct(json)
        }

    }

    /**
     * One extra-info entry as three plain strings; both readers store missing parts as "" and
     * never as null.
     */
    class ExtraInfo(var title: String, var value: String, var type: String)

    /**
     * Server-side product id, separate from the local auto-increment key; validate accepts a
     * product only when this is above zero.
     */
    var productId: Long = 0L
    var productExId: String? = null
    var productName: String? = null
    var productCategoryPath: String? = null
    var productInfoUrl: String? = null
    /**
     * Nullable, so a product built without data writes a null sort order into the row.
     */
    var sortOrder: Int? = null
    var productWeight: String? = null
    var productPackaging: String? = null
    var productExpiryTerm: String? = null
    var productStoringConditions: String? = null
    /**
     * Kept as BigDecimal in memory and written to the row as its string form.
     */
    var productPrice: BigDecimal? = null
    var productDescription: String? = null
    var productImportDate: String? = null
    var productBarcodeGroup1: String? = null
    var productBarcode1: String? = null
    var productBarcodeGroup2: String? = null
    var productBarcode2: String? = null
    var productBarcodeGroup3: String? = null
    var productBarcode3: String? = null
    var defrostingTime: String? = null
    var defrostingTemp: String? = null
    var risingTime: String? = null
    var risingTemp: String? = null
    var cookingTime: String? = null
    var cookingTemp: String? = null
    var steamTime: String? = null
    var steamTemp: String? = null
    var termsAfterDefrosting_6: String? = null
    var termsAfterDefrosting_25: String? = null
    var productUnitsInPack: String? = null
    var quantityBlock: String? = null
    var quantityBox: String? = null
    var quantityRow: String? = null
    var quantityPallet: String? = null
    var countryOfOrigin: String? = null
    var supplier: String? = null
    var productManager: String? = null
    var orderStep: String? = null
    /**
     * Stored as an integer flag; fillContentValues treats -1 as "do not write this column".
     */
    var isProductNew: Int = 0
    var deposit: Int = 0
    /**
     * Any length in memory, but only the first five entries have columns and are persisted.
     */
    var extraInfoItems:ArrayList<ExtraInfo> = arrayListOf()

    /**
     * The only text field that defaults to "" instead of null; the JSON constructor sets it last.
     */
    var productType: String? = ""

    /**
     * Holds the SQL column names; the private constructor prevents instances, so only the
     * companion constants are used.
     */
    class Columns private constructor(): DbModel.Columns() {
        companion object {
            val CREATED = "created"
            val MODIFIED = "modified"
            val SYNC_REQUIRED = "sync_required"
            val UPDATE_REQUIRED = "update_required"
            val _ID = "_id"
            /**
             * Every name below is "product_" plus a suffix, so PRODUCT_ID is "product_id" and NAME
             * is "product_name".
             */
            val PRODUCT_ID = MSMProduct.COLUMN_PREFIX + "id"
            val PRODUCT_EX_ID = COLUMN_PREFIX + "ex_id"
            val NAME = COLUMN_PREFIX + "name"
            val CATEGORY_PATH = COLUMN_PREFIX + "category_path"
            val WEIGHT = COLUMN_PREFIX + "weight"
            val PACKAGING = COLUMN_PREFIX + "packaging"
            val EXPIRY_TERM = COLUMN_PREFIX + "expiry_term"
            val STORING_CONDITIONS = COLUMN_PREFIX + "storing_conditions"
            val PRICE = COLUMN_PREFIX + "price"
            val DESCRIPTION = COLUMN_PREFIX + "description"
            val IMPORT_DATE = COLUMN_PREFIX + "import_date"
            val INFO_URL = COLUMN_PREFIX + "info_url"
            val SORT_ORDER = COLUMN_PREFIX + "sort_order"
            val BARCODE_GROUP_1 = COLUMN_PREFIX + "barcode_group_1"
            val BARCODE_1 = COLUMN_PREFIX + "barcode_1"
            val BARCODE_GROUP_2 = COLUMN_PREFIX + "barcode_group_2"
            val BARCODE_2 = COLUMN_PREFIX + "barcode_2"
            val BARCODE_GROUP_3 = COLUMN_PREFIX + "barcode_group_3"
            val BARCODE_3 = COLUMN_PREFIX + "barcode_3"
            val DEFROSTING_TIME = COLUMN_PREFIX + "defrosting_time"
            val DEFROSTING_TEMP = COLUMN_PREFIX + "defrosting_temp"
            val RISING_TIME = COLUMN_PREFIX + "rising_time"
            val RISING_TEMP = COLUMN_PREFIX + "rising_temp"
            val COOKING_TIME = COLUMN_PREFIX + "cooking_time"
            val COOKING_TEMP = COLUMN_PREFIX + "cooking_temp"
            val STEAM_TIME = COLUMN_PREFIX + "steam_time"
            val STEAM_TEMP = COLUMN_PREFIX + "steam_temp"
            val TERMS_AFTER_DEFROSTING_6 = COLUMN_PREFIX + "terms_after_defrosting_6"
            val TERMS_AFTER_DEFROSTING_25 = COLUMN_PREFIX + "terms_after_defrosting_25"
            val UNITS_IN_PACK = COLUMN_PREFIX + "units_in_pack"
            val QUANTITY_BLOCK = COLUMN_PREFIX + "quantity_block"
            val QUANTITY_BOX = COLUMN_PREFIX + "quantity_box"
            val QUANTITY_ROW = COLUMN_PREFIX + "quantity_row"
            val QUANTITY_PALLET = COLUMN_PREFIX + "quantity_pallet"
            val COUNTRY_OF_ORIGIN = COLUMN_PREFIX + "country_of_origin"
            val SUPPLIER = COLUMN_PREFIX + "supplier"
            val PRODUCT_MANAGER = COLUMN_PREFIX + "product_manager"
            val ORDER_STEP = COLUMN_PREFIX + "order_step"
            /**
             * Column of the flag that arrives from JSON under the key "new".
             */
            val IS_PRODUCT_NEW = COLUMN_PREFIX + "is_product_new"
            val PRODUCT_TYPE = COLUMN_PREFIX + "product_type"
            val DEPOSIT = COLUMN_PREFIX + "deposit"

            /**
             * Fifteen columns that give five fixed extra-info slots, numbered 0 to 4; the cursor
             * loop and fillContentValues pick them by slot index.
             */
            val EXTRA_INFO_TITLE0 = COLUMN_PREFIX + "exinfo_title0"
            val EXTRA_INFO_VALUE0 = COLUMN_PREFIX + "exinfo_value0"
            val EXTRA_INFO_TYPE0 = COLUMN_PREFIX + "exinfo_type0"
            val EXTRA_INFO_TITLE1 = COLUMN_PREFIX + "exinfo_title1"
            val EXTRA_INFO_VALUE1 = COLUMN_PREFIX + "exinfo_value1"
            val EXTRA_INFO_TYPE1 = COLUMN_PREFIX + "exinfo_type1"
            val EXTRA_INFO_TITLE2 = COLUMN_PREFIX + "exinfo_title2"
            val EXTRA_INFO_VALUE2 = COLUMN_PREFIX + "exinfo_value2"
            val EXTRA_INFO_TYPE2 = COLUMN_PREFIX + "exinfo_type2"
            val EXTRA_INFO_TITLE3 = COLUMN_PREFIX + "exinfo_title3"
            val EXTRA_INFO_VALUE3 = COLUMN_PREFIX + "exinfo_value3"
            val EXTRA_INFO_TYPE3 = COLUMN_PREFIX + "exinfo_type3"
            val EXTRA_INFO_TITLE4 = COLUMN_PREFIX + "exinfo_title4"
            val EXTRA_INFO_VALUE4 = COLUMN_PREFIX + "exinfo_value4"
            val EXTRA_INFO_TYPE4 = COLUMN_PREFIX + "exinfo_type4"
        }
    }

    /**
     * Used only by newInstance(Cursor), which sets productId here and fills the rest afterwards.
     */
    private constructor(_id: Long): this() {
        productId = _id
    }

    /**
     * Copies every scalar field from the server object by key, then parses the optional extra-info
     * array. How a missing key is handled depends on the AppJson helpers.
     */
    protected constructor(json: JSONObject): this() {
        // The server id read here is the value validate checks and the key getBatch uses to delete
        // older copies.
        productId                   = AppJson.getLong(json, jProductId)
        productExId                 = AppJson.getString(json, jProductExId)
        productName                 = AppJson.getString(json, jName)
        productCategoryPath         = AppJson.getString(json, jCategoryPath)
        productInfoUrl              = AppJson.getString(json, jInfoUrl)
        // The sort order arrives as a string that AppJson turns into a number, which is then
        // narrowed to Int.
        sortOrder                   = AppJson.getStringAsNumber(json, jSortOrder).toInt()
        productWeight               = AppJson.getString(json, jWeight)
        productPackaging            = AppJson.getString(json, jPackaging)
        productExpiryTerm           = AppJson.getString(json, jExpiryTerm)
        productStoringConditions    = AppJson.getString(json, jStoringConditions)
        // The JSON price is read as a double, and BigDecimal.valueOf uses its shortest decimal
        // string, so 9.99 stays 9.99 and does not become a long binary fraction.
        productPrice                = BigDecimal.valueOf(AppJson.getDouble(json, jPrice))
        productDescription          = AppJson.getString(json, jDescription)
        productImportDate           = AppJson.getString(json, jImportDate)
        productBarcodeGroup1        = AppJson.getString(json, jBarcodeGroup1)
        productBarcode1             = AppJson.getString(json, jBarcode1)
        productBarcodeGroup2        = AppJson.getString(json, jBarcodeGroup2)
        productBarcode2             = AppJson.getString(json, jBarcode2)
        productBarcodeGroup3        = AppJson.getString(json, jBarcodeGroup3)
        productBarcode3             = AppJson.getString(json, jBarcode3)
        defrostingTime              = AppJson.getString(json, jDefrostingTime)
        defrostingTemp              = AppJson.getString(json, jDefrostingTemp)
        risingTime                  = AppJson.getString(json, jRisingTime)
        risingTemp                  = AppJson.getString(json, jRisingTemp)
        cookingTime                 = AppJson.getString(json, jCookingTime)
        cookingTemp                 = AppJson.getString(json, jCookingTemp)
        steamTime                   = AppJson.getString(json, jSteamTime)
        steamTemp                   = AppJson.getString(json, jSteamTemp)
        termsAfterDefrosting_6      = AppJson.getString(json, jTermsAfterDefrosting_6)
        termsAfterDefrosting_25     = AppJson.getString(json, jTermsAfterDefrosting_25)
        productUnitsInPack          = AppJson.getString(json, jUnitsInPack)
        quantityBlock               = AppJson.getString(json, jQuantityBlock)
        quantityBox                 = AppJson.getString(json, jQuantityBox)
        quantityRow                 = AppJson.getString(json, jQuantityRow)
        quantityPallet              = AppJson.getString(json, jQuantityPallet)
        countryOfOrigin             = AppJson.getString(json, jCountryOfOrigin)
        supplier                    = AppJson.getString(json, jSupplier)
        productManager              = AppJson.getString(json, jProductManager)
        orderStep                   = AppJson.getString(json, jOrderStep)
        // The flag comes from the key "new", not from a prefixed key.
        isProductNew                = AppJson.getInt(json, jIsProductNew)
        deposit                     = AppJson.getInt(json, jdeposit)
        // Checking has first avoids the JSONException that org.json's getJSONArray throws for a
        // missing key; a present key whose value is not an array still throws.
        if (json.has(jProductExtraInfo)) {
            json.getJSONArray(jProductExtraInfo)?.let {array ->
                for (i in 0 until array.length()) {

                    // getJSONObject throws if an array element is not an object, which aborts the
                    // whole constructor.
                    val eInfo = array.getJSONObject(i)

                    // A missing title, value or type key becomes "", so each array element always
                    // adds one entry, even an empty object.
                    val title:String = if (eInfo != null && eInfo.has(jProductExtraInfoTitle)) {
                        eInfo.getString(jProductExtraInfoTitle)
                    } else {""}

                    val value:String = if (eInfo != null && eInfo.has(jProductExtraInfoValue)) {
                        eInfo.getString(jProductExtraInfoValue)
                    } else {""}

                    val type:String = if (eInfo != null && eInfo.has(jProductExtraInfoType)) {
                        eInfo.getString(jProductExtraInfoType)
                    } else {""}

                    // All array elements are kept here, with no limit of five; later elements
                    // survive only in memory.
                    extraInfoItems.add(ExtraInfo(title, value, type))
                }
            }
        }
        // Product type is read after the extra info, so an exception while parsing the array
        // leaves it unset.
        productType = AppJson.getString(json, jProductType)
    }

    /**
     * Writes the product's server fields into the values used for insert or update. The local _id,
     * created, modified and sync flag columns are not written here.
     */
    override fun fillContentValues(values: ContentValues) {
        // Nullable fields are put as null, so on an insert the column stores NULL.
        values.put(Columns.PRODUCT_ID, productId)
        values.put(Columns.PRODUCT_EX_ID, productExId)
        values.put(Columns.NAME, productName)
        values.put(Columns.CATEGORY_PATH, productCategoryPath)
        values.put(Columns.INFO_URL, productInfoUrl)
        values.put(Columns.SORT_ORDER, sortOrder)
        values.put(Columns.WEIGHT, productWeight)
        values.put(Columns.PACKAGING, productPackaging)
        values.put(Columns.EXPIRY_TERM, productExpiryTerm)
        values.put(Columns.STORING_CONDITIONS, productStoringConditions)
        // The price goes in as its BigDecimal string, for example "12.50" keeps the trailing zero,
        // or as null when no price is set.
        values.put(Columns.PRICE, productPrice?.toString())
        values.put(Columns.DESCRIPTION, productDescription)
        values.put(Columns.IMPORT_DATE, productImportDate)
        values.put(Columns.BARCODE_GROUP_1, productBarcodeGroup1)
        values.put(Columns.BARCODE_1, productBarcode1)
        values.put(Columns.BARCODE_GROUP_2, productBarcodeGroup2)
        values.put(Columns.BARCODE_2, productBarcode2)
        values.put(Columns.BARCODE_GROUP_3, productBarcodeGroup3)
        values.put(Columns.BARCODE_3, productBarcode3)
        values.put(Columns.DEFROSTING_TIME, defrostingTime)
        values.put(Columns.DEFROSTING_TEMP, defrostingTemp)
        values.put(Columns.RISING_TIME, risingTime)
        values.put(Columns.RISING_TEMP, risingTemp)
        values.put(Columns.COOKING_TIME, cookingTime)
        values.put(Columns.COOKING_TEMP, cookingTemp)
        values.put(Columns.STEAM_TIME, steamTime)
        values.put(Columns.STEAM_TEMP, steamTemp)
        values.put(Columns.TERMS_AFTER_DEFROSTING_6, termsAfterDefrosting_6)
        values.put(Columns.TERMS_AFTER_DEFROSTING_25, termsAfterDefrosting_25)
        values.put(Columns.UNITS_IN_PACK, productUnitsInPack)
        values.put(Columns.QUANTITY_BLOCK, quantityBlock)
        values.put(Columns.QUANTITY_BOX, quantityBox)
        values.put(Columns.QUANTITY_ROW, quantityRow)
        values.put(Columns.QUANTITY_PALLET, quantityPallet)
        values.put(Columns.COUNTRY_OF_ORIGIN, countryOfOrigin)
        values.put(Columns.SUPPLIER, supplier)
        values.put(Columns.PRODUCT_MANAGER, productManager)
        values.put(Columns.ORDER_STEP, orderStep)
        values.put(Columns.PRODUCT_TYPE, productType)
        values.put(Columns.DEPOSIT, deposit)

        //TODO: ziureti ar cia gerai isaugomas arba atliekamas sio lauko updatas
        if (isProductNew != -1)
            // With isProductNew at -1 the column is simply not put, so an insert uses its DEFAULT
            // 0 and an update keeps the stored value.
            values.put(Columns.IS_PRODUCT_NEW, isProductNew)
        // Slot counter that runs alongside the list; it also counts entries past the fifth, so
        // those are skipped and not wrapped around.
        var i = 0;

        // Only the first five extra info entries have columns
        extraInfoItems.forEach { eii ->
            val title = eii.title
            val value = eii.value
            val type = eii.type

            // Maps the entry's position to slot columns; from the sixth entry on (i = 5) the else
            // branch advances the counter and skips the entry.
            val titlecolumn = when (i) {
                0 -> Columns.EXTRA_INFO_TITLE0
                1 -> Columns.EXTRA_INFO_TITLE1
                2 -> Columns.EXTRA_INFO_TITLE2
                3 -> Columns.EXTRA_INFO_TITLE3
                4 -> Columns.EXTRA_INFO_TITLE4
                else -> { i++; return@forEach }
            }

            val valuecolumn = when(i) {
                0 -> Columns.EXTRA_INFO_VALUE0
                1 -> Columns.EXTRA_INFO_VALUE1
                2 -> Columns.EXTRA_INFO_VALUE2
                3 -> Columns.EXTRA_INFO_VALUE3
                4 -> Columns.EXTRA_INFO_VALUE4
                else -> { i++; return@forEach}
            }

            val typecolumn = when(i) {
                0 -> Columns.EXTRA_INFO_TYPE0
                1 -> Columns.EXTRA_INFO_TYPE1
                2 -> Columns.EXTRA_INFO_TYPE2
                3 -> Columns.EXTRA_INFO_TYPE3
                4 -> Columns.EXTRA_INFO_TYPE4
                else -> {i++; return@forEach}
            }

            // Only filled slots are written; with two entries, slots 2 to 4 are not put and so
            // stay NULL on an insert.
            values.put(titlecolumn, title)
            values.put(valuecolumn, value)
            values.put(typecolumn, type)
            i++
        }
    }

    fun toJSON(): JSONObject {
        val json = JSONObject()

        return json
    }

    /**
     * Builds the content-provider operations that store this product: an optional delete followed
     * by an insert, both with yield allowed so a long batch can let other work run between them.
     */
    override fun getBatch(context: Context) : ArrayList<ContentProviderOperation>? {

        val batch = ArrayList<ContentProviderOperation>()

        // For a partial update, every row with the same server product id is deleted first, so the
        // insert replaces the row and does not add a duplicate.
        if (isPartialUpdate) {
            val deleteOperation = ContentProviderOperation.newDelete(CONTENT_URI)
                    .withSelection(Columns.PRODUCT_ID + "=?", arrayOf(productId.toString()))
                    .withYieldAllowed(true)
            batch.add(deleteOperation.build())
        }

        // The insert carries the contentValues property inherited from DbModel and goes to
        // CONTENT_URI.
        val insertOperation = ContentProviderOperation
                .newInsert(CONTENT_URI)
                .withValues(this.contentValues)
                .withYieldAllowed(true)

        batch.add(insertOperation.build())

        // The list returned here is never null and holds one or two operations.
        return batch
    }

    /**
     * A product is accepted only with a positive server id; 0, which is the default when no id was
     * set, fails.
     */
    override fun validate(context: Context): Boolean {
        return productId > 0
    }

    /**
     * Multi-line debug text covering most scalar fields; it leaves out name, info URL, sort order,
     * the defrosting terms, type, deposit and the extra-info entries, and it ends with the base
     * class's toString.
     */
    override fun toString(): String {
        return this.javaClass.simpleName + "{\n productId=" + productId + "\n productExId=" + productExId +
                ",\n productCategoryPath=" + productCategoryPath + ",\n productWeight=" + productWeight +
                ",\n productPackaging=" + productPackaging + ",\n productExpiryTerm=" + productExpiryTerm +
                ",\n productStoringConditions=" + productStoringConditions + ",\n productPrice=" + productPrice +
                ",\n productDescription=" + productDescription + ",\n productImportDate=" + productImportDate +
                ",\n productBarcodeGroup1=" + productBarcodeGroup1 + ",\n productBarcode1=" + productBarcode1 +
                ",\n productBarcodeGroup2=" + productBarcodeGroup2 + ",\n productBarcode2=" + productBarcode2 +
                ",\n productBarcodeGroup3=" + productBarcodeGroup3 + ",\n productBarcode3=" + productBarcode3 +
                ",\n defrostingTime=" + defrostingTime + ",\n defrostingTemp=" + defrostingTemp + ",\n risingTime=" + risingTime +
                ",\n risingTemp=" + risingTemp + ",\n cookingTime=" + cookingTime + ",\n cookingTemp=" + cookingTemp +
                ",\n steamTime=" + steamTime + ",\n steamTemp=" + steamTemp + ",\n productUnitsInPack=" + productUnitsInPack +
                ",\n quantityBlock=" + quantityBlock + ",\n quantityBox=" + quantityBox + ",\n quantityRow=" + quantityRow +
                ",\n quantityPallet=" + quantityPallet + ",\n countryOfOrigin=" + countryOfOrigin + ",\n supplier=" + supplier +
                ",\n productManager=" + productManager + ",\n orderStep=" + orderStep + ",\n isProductNew=" + isProductNew +
                "} " + super.toString()
    }

    /**
     * Always returns 0.
     */
    fun describeContents(): Int {
        return 0
    }
}
