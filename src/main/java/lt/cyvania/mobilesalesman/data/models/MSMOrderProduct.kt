/*
 * Holds one product line of an order and converts it between a SQLite row, a JSON object for the
 * web service and a Parcel. Rows come in through the Cursor constructor or newInstance(Cursor).
 * They go out through fillContentValues, getBatch, or bindInsertData with insertScript, whose
 * column order must match. The price getters derive unit and total prices from list prices,
 * discount percent, VAT and quantity. They read the global CRM configuration for detailed-price
 * mode and the auth company code for rounding. The companion object owns the table schema and a
 * one-row side table that remembers a current product id.
 */
package lt.cyvania.mobilesalesman.data.models

import android.annotation.SuppressLint
import android.content.ContentProviderOperation
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteStatement
import android.net.Uri
import android.os.Parcel
import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode
import lt.cyvania.mobilesalesman.Manager
import lt.cyvania.mobilesalesman.auth.Auth
import lt.cyvania.mobilesalesman.data.providers.DataProvider
import lt.cyvania.mobilesalesman.webservices.Api
import lt.cyvania.utils.AppCursor
import lt.cyvania.utils.AppJson
import lt.cyvania.utils.AppLog
import lt.cyvania.utils.AppNumber
import lt.cyvania.utils.AppString
import org.json.JSONException
import org.json.JSONObject

/**
 * Suppresses the lint check that asks for a Parcelable CREATOR; instances are rebuilt from a
 * Parcel through the Parcel constructor below.
 */
@SuppressLint("ParcelCreator")
class MSMOrderProduct : DbModel {

    /**
     * Order this line belongs to; the JSON input carries no order id, so newInstance(orderID,
     * json) sets it after parsing.
     */
    var orderID: String? = null


    var productID: Long = 0
    @JvmName("getProductIDFunction") fun getProductID(): Long = productID

    var productIDExternal: String? = null
    var productName: String? = null

    /**
     * Position of the line; bindInsertData writes it as text into an INTEGER column, and SQLite's
     * type affinity converts it back to a number.
     */
    var sequenceNo: Int = 0

    /**
     * Gross unit price (VAT included) beside the net one below; setVat and setUnitPriceWithVat
     * derive one from the other through taxVat.
     */
    var listPrice: BigDecimal? = null
    var listPriceNoVat: BigDecimal? = null

    /**
     * Discount as a percentage, e.g. 15 means 15% off. Every price getter treats null and zero the
     * same way, as an undiscounted line.
     */
    var productDiscountPercent: BigDecimal? = null
    /**
     * Separate discount percent kept in its own column; toJSON adds it only when the auth company
     * matches one specific code.
     */
    var productDiscountPercentForJungent: BigDecimal? = null
    var productDiscountAmount: BigDecimal? = null
    /**
     * Ordered quantity, 0 by default. setQuantity sets it to null on rejected input, and every
     * total getter then returns ZERO.
     */
    var quantity: BigDecimal? = BigDecimal(0)
    /**
     * Quantity held before the latest setQuantity call, recorded even when that call rejects its
     * input.
     */
    var prevQuantity: BigDecimal? = BigDecimal(0)
    var quantityPacks: BigDecimal? = BigDecimal(0)
    /**
     * mergedEanQuantity is read from and sent as the JSON ean_quantity key; currentEanQuantity is
     * not part of the JSON exchange and travels only through the database columns.
     */
    var mergedEanQuantity: BigDecimal? = BigDecimal(0)
    var currentEanQuantity: BigDecimal? = BigDecimal(0)
    var clientCode: String = ""

    var description: String? = null
    var measurementUnits: String? = null

    /**
     * finalPrice and finalPriceNoVat are carried through storage and JSON; the price getters below
     * compute their own values and do not read them.
     */
    var finalPrice: BigDecimal? = null

    var finalPriceNoVat: BigDecimal? = null

    /**
     * VAT rate as a percent, e.g. 21 for 21%; every formula here adds it to 100 and divides by
     * 100.
     */
    var taxVat: BigDecimal? = null

    var quantityOnShelf: BigDecimal? = null

    /**
     * Whole-number deposit; the database and JSON both carry it as text and it is parsed with
     * toInt, so a value such as "1.5" throws NumberFormatException.
     */
    var deposit: Int = 0

    /**
     * userPriceWithVat derives from this value; toJSON rounds it in place to 2 places and sends it
     * under the decided_price key.
     */
    var userPrice: BigDecimal? = null
    /**
     * Nullable so that a missing pricebook is bound and stored as SQL NULL rather than 0.
     */
    var pricebookID: Long? = null
    var productEan: String? = null
    var inventoryBarcode: String? = null
    var inventoryType: String? = null

    /**
     * Boolean view of the 0/1 discountExceeded flag, which is the form the database and JSON
     * carry.
     */
    var isDiscountExceeded: Boolean
        get() = discountExceeded == 1
        set(isDiscountExceeded) {
            if(isDiscountExceeded)
                discountExceeded = 1
            else
                discountExceeded = 0
        }

    /**
     * Any stored value other than 1 reads back as false through isDiscountExceeded.
     */
    private var discountExceeded: Int = 0

    private var closeoutGood: Int = 0

    private var userPriceIsToSmall: Int = 0

    /**
     * Boolean view of closeoutGood, mapped to 0/1 the same way as isDiscountExceeded.
     */
    var isCloseoutGood: Boolean
        get() = closeoutGood == 1
        set(isCloseoutGood) {
            if(isCloseoutGood)
                closeoutGood = 1
            else
                closeoutGood = 0
        }

    /**
     * Manually entered discount percent, written to its own column and to the
     * discount_manual_percent JSON key; the price getters use productDiscountPercent instead.
     */
    var productManualDiscountPercent: BigDecimal? = null

    val unitFinalPriceNoVat: BigDecimal?
        get() {
            // Copies the properties into locals so smart casts work; Kotlin cannot smart-cast
            // mutable class properties that might change between the null check and their use.
            val listPriceNoVat = listPriceNoVat
            val productDiscountPercent = productDiscountPercent
            // Reads the mode from the app-wide Manager singleton; when Manager or its
            // configuration is null, the non-detailed branch runs.
            val crmConfiguration = Manager.getInstance()?.crmConfiguration
            return if (crmConfiguration!=null && crmConfiguration.isDetailedPricesEnabled) {
                // Discounted net price = (100 − discount) × listPriceNoVat / 100, rounded
                // half-even to 3 places. Example: net 10.00 with 15% off gives 85 × 10.00 / 100 =
                // 8.5, returned as 8.500. DECIMAL128 bounds the division to 34 digits, so a
                // non-terminating quotient cannot throw.
                if (listPriceNoVat != null && productDiscountPercent != null && productDiscountPercent.compareTo(BigDecimal.ZERO) != 0) {
                    BigDecimal("100")
                        .subtract(productDiscountPercent)
                        .multiply(listPriceNoVat)
                        .divide(BigDecimal("100"), MathContext.DECIMAL128)
                        .setScale(3, BigDecimal.ROUND_HALF_EVEN)
                } else if (listPriceNoVat != null && productDiscountPercent != null && productDiscountPercent.compareTo(BigDecimal.ZERO) == 0) {
                    // Undiscounted lines return the net list price at 3 places, e.g. 7.25 becomes
                    // 7.250.
                    listPriceNoVat.setScale(3, BigDecimal.ROUND_HALF_EVEN)
                } else if (listPriceNoVat != null && productDiscountPercent == null) {
                    listPriceNoVat.setScale(3, BigDecimal.ROUND_HALF_EVEN)
                } else {
                    // A missing net list price yields ZERO rather than null, so callers
                    // multiplying by quantity always get a number.
                    BigDecimal.ZERO
                }
            }else{
                // Same four cases and the same rounding as the detailed branch above.
                when {
                    listPriceNoVat != null && productDiscountPercent != null && productDiscountPercent.compareTo(BigDecimal.ZERO) != 0 -> BigDecimal("100")
                        .subtract(productDiscountPercent)
                        .multiply(listPriceNoVat)
                        .divide(BigDecimal("100"), MathContext.DECIMAL128)
                        .setScale(3, BigDecimal.ROUND_HALF_EVEN)
                    listPriceNoVat != null && productDiscountPercent != null && productDiscountPercent.compareTo(BigDecimal.ZERO) == 0 -> listPriceNoVat.setScale(3, BigDecimal.ROUND_HALF_EVEN)
                    listPriceNoVat != null && productDiscountPercent == null -> listPriceNoVat.setScale(3, BigDecimal.ROUND_HALF_EVEN)
                    else -> BigDecimal.ZERO
                }
            }
        }

    val unitFinalPrice: BigDecimal?
        get() {
            val listPrice = listPrice
            val listPriceNoVat = listPriceNoVat
            val productDiscountPercent = productDiscountPercent
            val taxVat = taxVat
            val crmConfiguration = Manager.getInstance()?.crmConfiguration
            return if (crmConfiguration!=null && crmConfiguration.isDetailedPricesEnabled) {
                when {
                    // Discounted gross price = (100 − discount) × listPrice / 100 at 3 places,
                    // e.g. 12.10 with 10% off gives 10.89, returned as 10.890.
                    listPrice != null && productDiscountPercent != null && productDiscountPercent.compareTo(BigDecimal.ZERO) != 0 -> BigDecimal("100")
                        .subtract(productDiscountPercent)
                        .multiply(listPrice)
                        .divide(BigDecimal("100"), MathContext.DECIMAL128)
                        .setScale(3, BigDecimal.ROUND_HALF_EVEN)
                    // Undiscounted lines keep 4 places in detailed mode, e.g. 12.1 becomes
                    // 12.1000.
                    listPrice != null && productDiscountPercent != null && productDiscountPercent.compareTo(BigDecimal.ZERO) == 0 -> listPrice.setScale(4, BigDecimal.ROUND_HALF_EVEN)
                    listPrice != null && productDiscountPercent == null -> listPrice.setScale(4, BigDecimal.ROUND_HALF_EVEN)
                    else -> BigDecimal.ZERO
                }
            }else {
                when {
                    // Cases are checked in order, so a non-zero discount on listPrice wins even
                    // when net price and VAT are also present.
                    listPrice != null && productDiscountPercent != null && productDiscountPercent.compareTo(BigDecimal.ZERO) != 0 -> BigDecimal("100")
                        .subtract(productDiscountPercent)
                        .multiply(listPrice)
                        .divide(BigDecimal("100"), MathContext.DECIMAL128)
                        .setScale(3, BigDecimal.ROUND_HALF_EVEN)
                    // Without a discount, a known net price and VAT rate take precedence over the
                    // stored listPrice: net × (100 + VAT) / 100 at 4 places. Example: 10.00 at 21
                    // gives 10.00 × 1.21 = 12.1000. Dividing by 100 always terminates, so this
                    // exact divide cannot throw.
                    listPriceNoVat != null && taxVat != null -> listPriceNoVat
                        .multiply(BigDecimal("100").add(taxVat).divide(BigDecimal(100)))
                        .setScale(4, BigDecimal.ROUND_HALF_EVEN)
                    // Reached when net price or VAT is missing. Manager and the auth company code
                    // must both be non-null here, or the !! operators throw NullPointerException.
                    listPrice != null && (productDiscountPercent == null || productDiscountPercent.compareTo(BigDecimal.ZERO) == 0) -> {
                        val companyCode = Auth.getInstance(Manager.getInstance()!!).companyCode!!
                        // toLowerCase makes the match case-insensitive; that one company code
                        // rounds to 2 places and every other code to 3.
                        if (companyCode.toLowerCase() == "boslita") {
                            listPrice.setScale(2, BigDecimal.ROUND_HALF_EVEN)
                        } else {
                            listPrice.setScale(3, BigDecimal.ROUND_HALF_EVEN)
                        }
                    }
                    else -> {
                        BigDecimal.ZERO
                    }
                }
            }
        }

    /**
     * A non-zero discount is applied to listPrice, which already includes VAT. For
     * example, 12.10 with 10% off gives 90 × 12.1 / 100 = 10.89. Undiscounted lines return listPrice
     * rounded (3 places in detailed mode, 2 otherwise, half-up).
     */
    val unitFinalPriceWithVat: BigDecimal?
        get() {
            val listPrice = listPrice
            val productDiscountPercent = productDiscountPercent
            val crmConfiguration = Manager.getInstance()?.crmConfiguration
            return if (crmConfiguration!=null && crmConfiguration.isDetailedPricesEnabled) {
                when {
                    // Detailed mode rounds half-up to 3 places, and the else branch rounds the
                    // same cases to 2, e.g. 10.885 stays 10.885 here and becomes 10.89 there.
                    listPrice != null && productDiscountPercent != null && productDiscountPercent.compareTo(BigDecimal.ZERO) != 0 -> BigDecimal("100")
                        .subtract(productDiscountPercent)
                        .multiply(listPrice)
                        .divide(BigDecimal("100"), MathContext.DECIMAL128)
                        .setScale(3, RoundingMode.HALF_UP)
                    listPrice != null && productDiscountPercent != null && productDiscountPercent.compareTo(BigDecimal.ZERO) == 0 -> listPrice.setScale(3, RoundingMode.HALF_UP)
                    listPrice != null && productDiscountPercent == null -> listPrice.setScale(3, RoundingMode.HALF_UP)
                    else -> BigDecimal.ZERO
                }
            }else {
                when {
                    listPrice != null && productDiscountPercent != null && productDiscountPercent.compareTo(BigDecimal.ZERO) != 0 -> BigDecimal("100")
                        .subtract(productDiscountPercent)
                        .multiply(listPrice)
                        .divide(BigDecimal("100"), MathContext.DECIMAL128)
                        .setScale(2, RoundingMode.HALF_UP)
                    listPrice != null && productDiscountPercent != null && productDiscountPercent.compareTo(BigDecimal.ZERO) == 0 -> listPrice.setScale(2, RoundingMode.HALF_UP)
                    listPrice != null && productDiscountPercent == null -> listPrice.setScale(2, RoundingMode.HALF_UP)
                    else -> BigDecimal.ZERO
                }
            }
        }

    val totalPriceNoVat: BigDecimal
        get() {
            val crmConfiguration = Manager.getInstance()?.crmConfiguration
            return if (crmConfiguration!=null && crmConfiguration.isDetailedPricesEnabled) {
                // Net total = unitFinalPriceNoVat × quantity, rounded half-up to 3 places, e.g.
                // 8.500 × 3 = 25.500. A null quantity makes the inner let return null, and the
                // elvis supplies ZERO.
                unitFinalPriceNoVat?.let {
                    quantity?.let { it1 ->
                        it.multiply(it1).setScale(3, RoundingMode.HALF_UP)
                    }
                } ?: BigDecimal.ZERO
            }else{
                // Identical computation to the detailed branch.
                unitFinalPriceNoVat?.let {
                    quantity?.let { it1 ->
                        it.multiply(it1).setScale(3, RoundingMode.HALF_UP)
                    }
                } ?: BigDecimal.ZERO
            }
        }

    val totalPriceWithVat: BigDecimal
        get() {
            val crmConfiguration = Manager.getInstance()?.crmConfiguration
            return if (crmConfiguration!=null && crmConfiguration.isDetailedPricesEnabled){
                // A null quantity gives ZERO. Otherwise unitFinalPrice, which may carry 4 places,
                // is multiplied by quantity and rounded to 3 places here and 2 in the else branch.
                // Example: 12.1000 × 3 = 36.3000 becomes 36.300 or 36.30.
                if (unitFinalPriceWithVat == null || quantity == null) {
                    BigDecimal.ZERO
                } else {
                    unitFinalPrice!!.multiply(quantity).setScale(3, RoundingMode.HALF_UP)
                }
            }else {
                if (unitFinalPriceWithVat == null || quantity == null) {
                    BigDecimal.ZERO
                } else {
                    unitFinalPrice!!.multiply(quantity).setScale(2, RoundingMode.HALF_UP)
                }
            }
        }

    val totalPrice: BigDecimal
        get() {
            val crmConfiguration = Manager.getInstance()?.crmConfiguration
            return if (crmConfiguration!=null && crmConfiguration.isDetailedPricesEnabled){
                // Gross total = unitFinalPrice × quantity at 3 places half-up in both modes;
                // fillContentValues stores it in the total column.
                unitFinalPrice?.let {
                    quantity?.let { it1 ->
                        it.multiply(it1).setScale(3, RoundingMode.HALF_UP)
                    }
                } ?: BigDecimal.ZERO
            }else {
                // Same as the detailed branch, including the 3-place scale.
                unitFinalPrice?.let {
                    quantity?.let { it1 ->
                        it.multiply(it1).setScale(3, RoundingMode.HALF_UP)
                    }
                } ?: BigDecimal.ZERO
            }
        }

    val userPriceWithVat: BigDecimal?
        get() {
            // Adds userPrice × 0.21 to userPrice and rounds half-up to 2 places, e.g. 10.00 gives
            // 10.00 + 2.10 = 12.10. The return inside apply leaves the getter, so a null userPrice
            // falls through to null.
            userPrice?.apply {
                return add(this.multiply(BigDecimal("0.21"), MathContext.DECIMAL128))
                    .setScale(2, RoundingMode.HALF_UP)
            }
            return null
        }

    /**
     * Becomes true only through setDataChange; newInstance(Cursor) sets it to false, and nothing
     * else in this class changes it.
     */
    var isDataChanged: Boolean = false
        private set

    /**
     * Stored as the text "1" or "0" and read back by comparing with "1"; it is not part of the
     * JSON exchange.
     */
    var quantityByBox: Boolean = false

    /**
     * Empty constructor that the other constructors delegate to, so every field starts at its
     * declared default.
     */
    @Suppress("unused")
    constructor() {

    }

    /**
     * Reads fields in a fixed order. The code that writes the Parcel must write the same fields in
     * the same order and types, or later reads shift and return wrong values. pricebookID uses
     * readValue so that a null survives, and quantityByBox is a byte where any non-zero value
     * means true.
     */
    constructor(parcel: Parcel) : this() {
        orderID = parcel.readString()
        productID = parcel.readLong()
        pricebookID = parcel.readValue(Long::class.java.classLoader) as? Long
        productIDExternal = parcel.readString()
        productName = parcel.readString()
        productEan = parcel.readString()
        inventoryBarcode = parcel.readString()
        inventoryType = parcel.readString()
        sequenceNo = parcel.readInt()
        description = parcel.readString()
        measurementUnits = parcel.readString()
        discountExceeded = parcel.readInt()
        closeoutGood = parcel.readInt()
        quantityByBox = parcel.readByte() != 0.toByte()
    }

    /**
     * Builds a line from a row. Each decimal column is read as text and parsed only when
     * non-empty, so NULL or empty text leaves the field at its default. Non-numeric text throws
     * NumberFormatException from the BigDecimal constructor.
     */
    constructor(cursor: Cursor) : this() {
        this.created = AppCursor.getString(cursor, MSMOrderProduct.Columns.CREATED, "")!!
        this.modified = AppCursor.getString(cursor, MSMOrderProduct.Columns.MODIFIED, "")!!
        this.syncRequired = AppCursor.getInt(cursor, MSMOrderProduct.Columns.SYNC_REQUIRED)
        this.updateRequired = AppCursor.getInt(cursor, MSMOrderProduct.Columns.UPDATE_REQUIRED)
        // autoIncrementID OPTIONAL
        this.orderID = AppCursor.getString(cursor, MSMOrderProduct.Columns.ORDER_ID, "")
        this.productID = AppCursor.getLong(cursor, MSMOrderProduct.Columns.PRODUCT_ID)

        this.productIDExternal =
            AppCursor.getString(cursor, MSMOrderProduct.Columns.PRODUCT_ID_EXTERNAL, "")
        this.productName = AppCursor.getString(cursor, MSMOrderProduct.Columns.PRODUCT_NAME, "")

        this.sequenceNo = AppCursor.getInt(cursor, MSMOrderProduct.Columns.SEQUENCE_NO)

        var tmp: String? = AppCursor.getString(cursor, MSMOrderProduct.Columns.LIST_PRICE, "")
        if (!tmp.isNullOrEmpty())
            this.listPrice = BigDecimal(tmp)
        tmp = AppCursor.getString(cursor, MSMOrderProduct.Columns.LIST_PRICE_NO_VAT)
        if (!tmp.isNullOrEmpty())
            this.listPriceNoVat = BigDecimal(tmp)

        tmp = AppCursor.getString(cursor, MSMOrderProduct.Columns.PRODUCT_DISCOUNT_PERCENT)
        if (!tmp.isNullOrEmpty())
            this.productDiscountPercent = BigDecimal(tmp)

        tmp = AppCursor.getString(cursor, MSMOrderProduct.Columns.PRODUCT_DISCOUNT_PERCENT_FOR_JUNGENT)
        if (!tmp.isNullOrEmpty())
            this.productDiscountPercentForJungent = BigDecimal(tmp)

        tmp = AppCursor.getString(cursor, MSMOrderProduct.Columns.PRODUCT_DISCOUNT_AMOUNT)
        if (!tmp.isNullOrEmpty())
            this.productDiscountAmount = BigDecimal(tmp)

        tmp = AppCursor.getString(cursor, MSMOrderProduct.Columns.QUANTITY)
        if (!tmp.isNullOrEmpty())
            this.quantity = BigDecimal(tmp)
        this.description = AppCursor.getString(cursor, MSMOrderProduct.Columns.DESCRIPTION, "")
        this.measurementUnits =
            AppCursor.getString(cursor, MSMOrderProduct.Columns.MEASUREMENT_UNITS, "")

        tmp = AppCursor.getString(cursor, MSMOrderProduct.Columns.FINAL_PRICE)
        if (!tmp.isNullOrEmpty())
            this.finalPrice = BigDecimal(tmp)
        tmp = AppCursor.getString(cursor, MSMOrderProduct.Columns.FINAL_PRICE_NO_VAT, "")
        if (!tmp.isNullOrEmpty())
            this.finalPriceNoVat = BigDecimal(tmp)
        tmp = AppCursor.getString(cursor, MSMOrderProduct.Columns.TAX_VAT, "")
        if (!tmp.isNullOrEmpty())
            this.taxVat = BigDecimal(tmp)

        tmp = AppCursor.getString(cursor, MSMOrderProduct.Columns.QUANTITY_ON_SHELF, "")
        if (!tmp.isNullOrEmpty())
            this.quantityOnShelf = BigDecimal(tmp)

        // Parsed with toInt, so a stored value like "1.5" throws NumberFormatException.
        tmp = AppCursor.getString(cursor, MSMOrderProduct.Columns.DEPOSIT)
        if (!tmp.isNullOrEmpty())
            this.deposit = tmp.toInt()

        tmp = AppCursor.getString(cursor, MSMOrderProduct.Columns.USER_PRICE)
        if (!tmp.isNullOrEmpty())
            this.userPrice = BigDecimal(tmp)
    }

    /**
     * Parses a line from web-service JSON; it is protected, so outside code goes through
     * newInstance(orderID, json), which also sets orderID.
     */
    @Throws(JSONException::class)
    protected constructor(json: JSONObject) : this() {
        this.productID = AppJson.getLong(json, jProductID)
        this.productIDExternal = AppJson.getString(json, jProductIDExternal)
        this.productName = AppJson.getString(json, jProductName)
        this.productEan = AppJson.getString(json, jProductEan)
        this.inventoryBarcode = AppJson.getString(json, jInventoryBarcode)
        this.inventoryType = AppJson.getString(json, jInventoryType)
        this.sequenceNo = AppJson.getInt(json, jSequenceNo)

        // Decimals arrive as strings; when AppString.isEmpty reports a string empty, the field
        // keeps its default instead of becoming zero.
        var tmp = AppJson.getString(json, jListPrice)
        if (!AppString.isEmpty(tmp))
            this.listPrice = BigDecimal(tmp)
        tmp = AppJson.getString(json, jListPriceNoVat)
        if (!AppString.isEmpty(tmp))
            this.listPriceNoVat = BigDecimal(tmp)

        tmp = AppJson.getString(json, jProductDiscountPercent)
        if (!AppString.isEmpty(tmp))
            this.productDiscountPercent = BigDecimal(tmp)

        tmp = AppJson.getString(json, jProductDiscountPercentForJungent)
        if (!AppString.isEmpty(tmp))
            this.productDiscountPercentForJungent = BigDecimal(tmp)

        tmp = AppJson.getString(json, jProductDiscountAmount)
        if (!AppString.isEmpty(tmp))
            this.productDiscountAmount = BigDecimal(tmp)

        tmp = AppJson.getString(json, jQuantity)
        if (!AppString.isEmpty(tmp)) {
            this.quantity = BigDecimal(tmp)
            // Rounds the quantity to a whole number: %.0f formats a BigDecimal with half-up
            // rounding, so "2.5" becomes 3 and "4.4" becomes 4.
            this.quantity = BigDecimal(String.format("%.0f", this.quantity))
        }

        tmp = AppJson.getString(json, jQuantityPacks)
        if (!AppString.isEmpty(tmp))
            this.quantityPacks = BigDecimal(tmp)

        tmp = AppJson.getString(json, jEanQuantity)
        if (!AppString.isEmpty(tmp))
            this.mergedEanQuantity = BigDecimal(tmp)

        this.description = AppJson.getString(json, jDescription)
        this.measurementUnits = AppJson.getString(json, jMeasurementUnits)

        tmp = AppJson.getString(json, jFinalPrice)
        if (!AppString.isEmpty(tmp))
            this.finalPrice = BigDecimal(tmp)
        tmp = AppJson.getString(json, jFinalPriceNoVat)
        if (!AppString.isEmpty(tmp))
            this.finalPriceNoVat = BigDecimal(tmp)
        tmp = AppJson.getString(json, jTaxVat)
        if (!AppString.isEmpty(tmp))
            this.taxVat = BigDecimal(tmp)

        tmp = AppJson.getString(json, jQuantityOnShelf)
        if (!AppString.isEmpty(tmp))
            this.quantityOnShelf = BigDecimal(tmp)

        // Flags arrive as integers; only 1 reads as true through the boolean views.
        this.discountExceeded = AppJson.getInt(json, jDiscountExceeded)
        this.closeoutGood = AppJson.getInt(json, jCloseoutGood)



        tmp = AppJson.getString(json, jUserPrice)
        if (!AppString.isEmpty(tmp))
            this.userPrice = BigDecimal(tmp)

        tmp = AppJson.getString(json, jDeposit)
        if (!AppString.isEmpty(tmp))
            this.deposit = tmp.toInt()

    }

    /**
     * Binds the fields into a statement compiled from insertScript; the bind order must match that
     * script's column list one for one. colIndex starts at 1 because SQLite parameters are
     * 1-based. SQLiteStatement.bindString throws IllegalArgumentException on null, so the plain
     * string fields bound here must be non-null beforehand. Nullable decimals are bound as NULL
     * instead.
     */
    fun bindInsertData(_stmt: SQLiteStatement): SQLiteStatement {

        var colIndex = 1
        _stmt.bindString(colIndex++, orderID)

        _stmt.bindLong(colIndex++, productID)
        // Bound as an integer or as NULL, so the INTEGER column gets a real NULL rather than 0.
        if (pricebookID != null)
            _stmt.bindLong(colIndex++, pricebookID!!)
        else _stmt.bindNull(colIndex++)

        _stmt.bindString(colIndex++, productIDExternal)
        _stmt.bindString(colIndex++, productName)
        _stmt.bindString(colIndex++, inventoryBarcode)
        _stmt.bindString(colIndex++, inventoryType)
        _stmt.bindString(colIndex++, sequenceNo.toString())

        // Decimals are bound as their toString text so the TEXT columns keep exact digits, e.g.
        // 12.100 stays 12.100 rather than becoming a binary double.
        if (listPrice != null)
            _stmt.bindString(colIndex++, listPrice!!.toString())
        else _stmt.bindNull(colIndex++)

        if (listPriceNoVat != null)
            _stmt.bindString(colIndex++, listPriceNoVat!!.toString())
        else _stmt.bindNull(colIndex++)

        if (productDiscountPercent != null)
            _stmt.bindString(colIndex++, productDiscountPercent!!.toString())
        else _stmt.bindNull(colIndex++)

        if (productDiscountAmount != null)
            _stmt.bindString(colIndex++, productDiscountAmount!!.toString())
        else _stmt.bindNull(colIndex++)

        if (quantity != null)
            _stmt.bindString(colIndex++, quantity!!.toString())
        else _stmt.bindNull(colIndex++)
        _stmt.bindString(colIndex++, description)
        _stmt.bindString(colIndex++, measurementUnits)

        if (finalPrice != null)
            _stmt.bindString(colIndex++, finalPrice!!.toString())
        else _stmt.bindNull(colIndex++)
        if (finalPriceNoVat != null)
            _stmt.bindString(colIndex++, finalPriceNoVat!!.toString())
        else _stmt.bindNull(colIndex++)
        if (taxVat != null)
            _stmt.bindString(colIndex++, taxVat!!.toString())
        else _stmt.bindNull(colIndex++)

        if (quantityOnShelf != null)
            _stmt.bindString(colIndex++, quantityOnShelf!!.toString())
        else _stmt.bindNull(colIndex++)

        _stmt.bindString(colIndex++, discountExceeded.toString())
        _stmt.bindString(colIndex++, closeoutGood.toString())
        if (userPrice != null)
            _stmt.bindString(colIndex++, userPrice!!.toString())
        else _stmt.bindNull(colIndex++)

        if (productManualDiscountPercent != null)
            _stmt.bindString(colIndex++, productManualDiscountPercent!!.toString())
        else _stmt.bindNull(colIndex++)

        if (quantityPacks != null)
            _stmt.bindString(colIndex++, quantityPacks!!.toString())
        else _stmt.bindNull(colIndex++)

        if (mergedEanQuantity != null)
            _stmt.bindString(colIndex++, mergedEanQuantity!!.toString())
        else _stmt.bindNull(colIndex++)
        if (currentEanQuantity != null)
            _stmt.bindString(colIndex++, currentEanQuantity!!.toString())
        else _stmt.bindNull(colIndex++)

        _stmt.bindString(colIndex++, productEan)

        if (productDiscountPercentForJungent != null)
            _stmt.bindString(colIndex++, productDiscountPercentForJungent!!.toString())
        else
            _stmt.bindNull(colIndex++)

        // Last parameter, so no increment follows; the statement is returned for the caller to
        // execute.
        _stmt.bindString(colIndex, deposit.toString())
        return _stmt
    }

    /**
     * Fills values for an insert or an update. Null decimals are left out rather than put as null.
     * An insert therefore gets the column default, e.g. quantity '0', and an update leaves the
     * stored value unchanged.
     */
    override fun fillContentValues(values: ContentValues) {


        values.put(MSMOrderProduct.Columns.ORDER_ID, orderID)
        values.put(MSMOrderProduct.Columns.PRODUCT_ID, productID)
        values.put(MSMOrderProduct.Columns.PRICEBOOK_ID, pricebookID)
        values.put(MSMOrderProduct.Columns.PRODUCT_ID_EXTERNAL, productIDExternal)
        values.put(MSMOrderProduct.Columns.PRODUCT_NAME, productName)
        values.put(MSMOrderProduct.Columns.PRODUCT_EAN, productEan)
        values.put(MSMOrderProduct.Columns.INVENTORY_BARCODE, inventoryBarcode)
        values.put(MSMOrderProduct.Columns.INVENTORY_TYPE, inventoryType)
        values.put(MSMOrderProduct.Columns.SEQUENCE_NO, sequenceNo)

        if (listPrice != null)
            values.put(MSMOrderProduct.Columns.LIST_PRICE, listPrice!!.toString())
        if (listPriceNoVat != null)
            values.put(MSMOrderProduct.Columns.LIST_PRICE_NO_VAT, listPriceNoVat!!.toString())
        if (productDiscountPercent != null)
            values.put(
                MSMOrderProduct.Columns.PRODUCT_DISCOUNT_PERCENT,
                productDiscountPercent!!.toString()
            )
        if (productDiscountPercentForJungent != null)
            values.put(
                MSMOrderProduct.Columns.PRODUCT_DISCOUNT_PERCENT_FOR_JUNGENT,
                productDiscountPercentForJungent!!.toString()
            )
        if (productDiscountAmount != null)
            values.put(
                MSMOrderProduct.Columns.PRODUCT_DISCOUNT_AMOUNT,
                productDiscountAmount!!.toString()
            )
        if (quantity != null)
            values.put(MSMOrderProduct.Columns.QUANTITY, quantity!!.toString())
        if (mergedEanQuantity != null)
            values.put(MSMOrderProduct.Columns.MERGED_EAN_QUANTITY, mergedEanQuantity!!.toString())
        if (currentEanQuantity != null)
            values.put(MSMOrderProduct.Columns.CURRENT_EAN_QUANTITY, currentEanQuantity!!.toString())
        if (quantityPacks != null)
            values.put(MSMOrderProduct.Columns.QUANTITY_PACKS, quantityPacks!!.toString())
        values.put(MSMOrderProduct.Columns.DESCRIPTION, description)
        values.put(MSMOrderProduct.Columns.MEASUREMENT_UNITS, measurementUnits)
        if (finalPrice != null)
            values.put(MSMOrderProduct.Columns.FINAL_PRICE, finalPrice!!.toString())
        if (finalPriceNoVat != null)
            values.put(MSMOrderProduct.Columns.FINAL_PRICE_NO_VAT, finalPriceNoVat!!.toString())
        if (taxVat != null)
            values.put(MSMOrderProduct.Columns.TAX_VAT, taxVat!!.toString())
        if (quantityOnShelf != null)
            values.put(MSMOrderProduct.Columns.QUANTITY_ON_SHELF, quantityOnShelf!!.toString())
        values.put(MSMOrderProduct.Columns.DISCOUNT_EXCEEDED, discountExceeded)
        values.put(MSMOrderProduct.Columns.CLOSEOUT_GOOD, closeoutGood)
        if (userPrice != null)
            values.put(MSMOrderProduct.Columns.USER_PRICE, userPrice!!.toString())
        if (productManualDiscountPercent != null)
            values.put(
                MSMOrderProduct.Columns.PRODUCT_MANUAL_DISCOUNT_PERCENT,
                productManualDiscountPercent!!.toString()
            )
        // Written as "1"/"0" because newInstance(Cursor) compares the stored text with "1".
        if (this.quantityByBox) {
            values.put(MSMOrderProduct.Columns.QUANTITY_BY_BOX, "1")
        } else {
            values.put(MSMOrderProduct.Columns.QUANTITY_BY_BOX, "0")
        }
        // Derived totals are stored as well. unitFinalPrice can throw NullPointerException from
        // its !! on Manager or the company code, and catching it keeps the remaining columns in
        // values.
        try {
            values.put(MSMOrderProduct.Columns.PRODUCT_TOTAL, totalPrice.toString())
        } catch (e: NullPointerException) {
            e.printStackTrace()
        }
        try {
            values.put(MSMOrderProduct.Columns.PRODUCT_TOTAL_NO_VAT, totalPriceNoVat.toString())
        } catch (e: NullPointerException) {
            e.printStackTrace()
        }
        // Deposit is written as text into a TEXT column whose default is '0'.
        values.put(MSMOrderProduct.Columns.DEPOSIT, deposit.toString())
    }

    /**
     * Builds the web-service JSON. listPrice and listPriceNoVat are rescaled half-even to 3
     * places, and finalPriceNoVat and userPrice to 2, with the rounded values stored back into the
     * fields. Calling it therefore changes later price results: listPrice 12.3456 becomes 12.346
     * in both the JSON and the object. Null decimals are left out of the object.
     */
    @Throws(JSONException::class)
    fun toJSON(): JSONObject {
        val result = JSONObject()
        result.put(jProductID, productID)
        result.put(jProductIDExternal, productIDExternal)
        result.put(jProductName, productName)
        result.put(jProductEan, productEan)
        result.put(jInventoryBarcode, inventoryBarcode)
        result.put(jInventoryType, inventoryType)
        result.put(jSequenceNo, sequenceNo)
        if (listPrice != null) {
            listPrice = listPrice!!.setScale(3, BigDecimal.ROUND_HALF_EVEN)
            result.put(jListPrice, listPrice.toString())
        }
        if (listPriceNoVat != null) {
            listPriceNoVat = listPriceNoVat!!.setScale(3, BigDecimal.ROUND_HALF_EVEN)
            result.put(jListPriceNoVat, listPriceNoVat.toString())
        }
        if (productDiscountPercent != null)
            result.put(jProductDiscountPercent, productDiscountPercent.toString())
        // Sent only when the auth company matches one code, compared case-insensitively;
        // Auth.company must be non-null whenever this field is set, or !! throws.
        if (productDiscountPercentForJungent != null && Auth.company!!.toLowerCase() == "jungent")
            result.put(jProductDiscountPercentForJungent, productDiscountPercentForJungent.toString())
        if (productDiscountAmount != null)
            result.put(jProductDiscountAmount, productDiscountAmount.toString())
        if (productManualDiscountPercent != null)
            result.put(jProductManualDiscountPercent, productManualDiscountPercent.toString())
        if (quantity != null)
            result.put(jQuantity, quantity.toString())
        if (quantityPacks != null)
            result.put(jQuantityPacks, quantityPacks.toString())
        if (mergedEanQuantity != null)
            result.put(jEanQuantity, mergedEanQuantity.toString())
        result.put(jDescription, description)
        result.put(jMeasurementUnits, measurementUnits)
        if (finalPrice != null)
            result.put(jFinalPrice, finalPrice.toString())
        // Rounded to 2 places rather than the 3 used for list prices, e.g. 8.505 becomes 8.50
        // under half-even.
        if (finalPriceNoVat != null) {
            finalPriceNoVat = finalPriceNoVat!!.setScale(2, BigDecimal.ROUND_HALF_EVEN)
            result.put(jFinalPriceNoVat, finalPriceNoVat.toString())
        }
        if (taxVat != null)
            result.put(jTaxVat, taxVat.toString())
        if (quantityOnShelf != null)
            result.put(jQuantityOnShelf, quantityOnShelf.toString())
        // Flags go out as 0/1 integers, the form the JSON constructor reads.
        result.put(jDiscountExceeded, discountExceeded)
        result.put(jCloseoutGood, closeoutGood)
        if (userPrice != null) {
            userPrice = userPrice!!.setScale(2, BigDecimal.ROUND_HALF_EVEN)
            result.put(jUserPrice, userPrice.toString())
        }
        // Deposit goes out as a string; the JSON constructor parses it back with toInt.
        result.put(jDeposit, deposit.toString())
        return result
    }

    /**
     * Wraps the line in a one-operation batch that inserts contentValues at CONTENT_URI;
     * withYieldAllowed lets a provider running a larger batch yield its transaction at this point.
     */
    override fun getBatch(context: Context): ArrayList<ContentProviderOperation>? {
        val batch = ArrayList<ContentProviderOperation>()
        val operation = ContentProviderOperation
            .newInsert(CONTENT_URI)
            .withValues(this.contentValues)
            .withYieldAllowed(true)
        batch.add(operation.build())
        return batch
    }

    /**
     * Sets both list prices. With a known taxVat and numeric input, the typed gross price is kept
     * and the net price is derived as gross × 100 / (100 + VAT) at 2 places, e.g. 12.10 at 21
     * gives 1210 / 121 = 10.00. Otherwise the pricebook net price is kept and the gross price is
     * derived as net × (100 + VAT) / 100 at 2 places, e.g. 10.00 at 21 gives 12.10.
     */
    fun setUnitPriceWithVat(unitPriceWithVat: String, pricebookPriceNoVat: BigDecimal) {
        if (taxVat != null && AppNumber.isNumeric(unitPriceWithVat)) {
            listPrice = BigDecimal(unitPriceWithVat)
            listPriceNoVat = listPrice!!
                .multiply(BigDecimal("100"))
                .divide(BigDecimal("100").add(taxVat), MathContext.DECIMAL128)
                .setScale(2, BigDecimal.ROUND_HALF_EVEN)
        } else {
            // This branch is also taken when taxVat is null; with no VAT known the gross price
            // equals the net one.
            listPriceNoVat = pricebookPriceNoVat
            listPrice = listPriceNoVat!!
                .multiply(BigDecimal("100").add(taxVat ?: BigDecimal.ZERO))
                .divide(BigDecimal("100"), MathContext.DECIMAL128)
                .setScale(2, BigDecimal.ROUND_HALF_EVEN)
        }
    }

    /**
     * Parses the quantity text and reports success. prevQuantity receives the old value first,
     * whatever the outcome. Text that AppNumber.isNumeric rejects clears quantity to null, which
     * makes every total ZERO.
     */
    fun setQuantity(quantity: String?): Boolean {
        prevQuantity = this.quantity
        return if (AppNumber.isNumeric(quantity)) {
            this.quantity = BigDecimal(quantity)
            true
        } else {
            this.quantity = null
            false
        }
    }

    /**
     * Works like setQuantity but for quantityPacks, and no previous value is kept.
     */
    fun setQuantityPacks(quantity: String?): Boolean {
        return if (AppNumber.isNumeric(quantity)) {
            quantityPacks = BigDecimal(quantity)
            true
        } else {
            quantityPacks = null
            false
        }
    }

    /**
     * Text that AppNumber.isNumeric rejects clears the discount, and the price getters then treat
     * the line as undiscounted, the same as 0.
     */
    fun setDiscountPercent(discountPercent: String) {
        if (AppNumber.isNumeric(discountPercent)) {
            productDiscountPercent = BigDecimal(discountPercent)
        } else {
            productDiscountPercent = null
        }
    }

    /**
     * Stores the VAT rate. When a net price exists, it recomputes the gross listPrice as net ×
     * (100 + VAT) / 100, half-up: net 10.00 at 21 gives 12.10 for one company code and 12.100 for
     * every other. Without a net price, only taxVat changes. Manager and the company code must be
     * non-null on that path.
     */
    fun setVat(_vat: BigDecimal) {
        taxVat = _vat
        // Local copy allows smart casting of the mutable property.
        val vat = taxVat
        if (listPriceNoVat != null && vat != null) {
            val companyCode =
                Auth.getInstance(Manager.getInstance()!!).companyCode!!
            if (companyCode.toLowerCase() == "boslita") {
                listPrice = listPriceNoVat!!
                    .multiply(BigDecimal("100").add(vat))
                    .divide(BigDecimal("100"), MathContext.DECIMAL128)
                    .setScale(2, RoundingMode.HALF_UP)
            } else
                listPrice = listPriceNoVat!!
                    .multiply(BigDecimal("100").add(vat))
                    .divide(BigDecimal("100"), MathContext.DECIMAL128)
                    .setScale(3, RoundingMode.HALF_UP)
        }
    }

    /**
     * Gross list price at 4 places, derived from listPriceNoVat when taxVat is set, e.g. 10.00 at
     * 21 gives 12.1000; otherwise listPrice as stored. The price on the chosen path must be
     * non-null, or !! throws NullPointerException.
     */
    val listPrice4Decimals: BigDecimal
        get() {
            val vat = taxVat
            return vat?.let {
                listPriceNoVat!!
                    .multiply(BigDecimal("100").add(it))
                    .divide(BigDecimal("100"), MathContext.DECIMAL128)
                    .setScale(4, RoundingMode.HALF_UP)
            } ?: listPrice!!
        }


    /**
     * The only way to set isDataChanged, since its setter is private.
     */
    fun setDataChange() {
        isDataChanged = true
    }

    fun productEan(): String? {
        return productEan
    }

    /**
     * Debug text of the main fields, followed by DbModel's own toString.
     */
    override fun toString(): String {
        return "${this.javaClass.simpleName}{ orderID=$orderID, productID=$productID, pricebookID=$pricebookID, productIDExternal=$productIDExternal, productName=$productName, productEan=$productEan, inventoryBarcode=$inventoryBarcode, inventoryType=$inventoryType, sequenceNo=$sequenceNo, listPrice=$listPrice, listPriceNoVat=$listPriceNoVat, productDiscountPercent=$productDiscountPercent, productDiscountPercentForJungent=$productDiscountPercentForJungent, productDiscountAmount=$productDiscountAmount, quantity=$quantity, description=$description, measurementUnits=$measurementUnits, finalPrice=$finalPrice, finalPriceNoVat=$finalPriceNoVat, taxVat=$taxVat, quantityOnShelf=$quantityOnShelf, discountExceeded=$discountExceeded, closeoutGood=$closeoutGood, userPrice=$userPrice, productManualDiscountPercent=$productManualDiscountPercent, dataChanged=$isDataChanged} " + super.toString()
    }

    fun describeContents(): Int {
        return 0
    }

    /**
     * Accepts every line; no field is checked.
     */
    override fun validate(context: Context): Boolean {
        return true
    }

    /**
     * Column names. The four bookkeeping columns and _id are unprefixed, and every other name is
     * COLUMN_PREFIX plus a suffix, e.g. ORDER_ID is order_product_order_id. The private
     * constructor prevents instances, so only the companion constants are used.
     */
    class Columns private constructor() : DbModel.Columns() {
        companion object {
            val CREATED = "created"
            val MODIFIED = "modified"
            val SYNC_REQUIRED = "sync_required"
            val UPDATE_REQUIRED = "update_required"

            val _ID = "_id"

            val ORDER_ID = MSMOrderProduct.COLUMN_PREFIX + "order_id"
            val PRODUCT_ID = MSMOrderProduct.COLUMN_PREFIX + "product_id"

            val PRICEBOOK_ID = MSMOrderProduct.COLUMN_PREFIX + "pricebook_id"
            val PRODUCT_ID_EXTERNAL = MSMOrderProduct.COLUMN_PREFIX + "product_id_external"
            val PRODUCT_NAME = MSMOrderProduct.COLUMN_PREFIX + "product_name"
            val PRODUCT_EAN = MSMOrderProduct.COLUMN_PREFIX + "product_ean"
            val INVENTORY_BARCODE = MSMOrderProduct.COLUMN_PREFIX + "inventory_barcode"
            val INVENTORY_TYPE = MSMOrderProduct.COLUMN_PREFIX + "inventory_type"
            val SEQUENCE_NO = MSMOrderProduct.COLUMN_PREFIX + "sequence_no"
            val LIST_PRICE = MSMOrderProduct.COLUMN_PREFIX + "list_price"
            val LIST_PRICE_NO_VAT = MSMOrderProduct.COLUMN_PREFIX + "list_price_no_vat"
            val PRODUCT_DISCOUNT_PERCENT = MSMOrderProduct.COLUMN_PREFIX + "product_discount_percent"
            val PRODUCT_DISCOUNT_PERCENT_FOR_JUNGENT = MSMOrderProduct.COLUMN_PREFIX + "product_discount_percent_for_jungent"
            val PRODUCT_DISCOUNT_AMOUNT = MSMOrderProduct.COLUMN_PREFIX + "product_discount_amount"
            val QUANTITY = MSMOrderProduct.COLUMN_PREFIX + "quantity"
            val QUANTITY_PACKS = MSMOrderProduct.COLUMN_PREFIX + "quantity_packs"
            val QUANTITY_BY_BOX = MSMOrderProduct.COLUMN_PREFIX + "quantity_by_box"
            val DESCRIPTION = MSMOrderProduct.COLUMN_PREFIX + "description"
            val MEASUREMENT_UNITS = MSMOrderProduct.COLUMN_PREFIX + "measurement_units"
            val FINAL_PRICE = MSMOrderProduct.COLUMN_PREFIX + "final_price"
            val FINAL_PRICE_NO_VAT = MSMOrderProduct.COLUMN_PREFIX + "final_price_no_vat"
            val TAX_VAT = MSMOrderProduct.COLUMN_PREFIX + "tax_vat"
            val QUANTITY_ON_SHELF = MSMOrderProduct.COLUMN_PREFIX + "quantity_on_shelf"
            val DISCOUNT_EXCEEDED = MSMOrderProduct.COLUMN_PREFIX + "discount_exceeded"
            val CLOSEOUT_GOOD = MSMOrderProduct.COLUMN_PREFIX + "closeout_good"
            val USER_PRICE = MSMOrderProduct.COLUMN_PREFIX + "user_price"
            /**
             * Its suffix omits product_, giving order_product_manual_discount_percent.
             */
            val PRODUCT_MANUAL_DISCOUNT_PERCENT = MSMOrderProduct.COLUMN_PREFIX + "manual_discount_percent"
            /**
             * PRODUCT_TOTAL and PRODUCT_TOTAL_NO_VAT hold the derived totals written by
             * fillContentValues; no reader in this class loads them back.
             */
            val PRODUCT_TOTAL = MSMOrderProduct.COLUMN_PREFIX + "total"
            val PRODUCT_TOTAL_NO_VAT = MSMOrderProduct.COLUMN_PREFIX + "total_no_vat"
            val MERGED_EAN_QUANTITY = MSMOrderProduct.COLUMN_PREFIX + "merged_ean_quantity"
            val CURRENT_EAN_QUANTITY = MSMOrderProduct.COLUMN_PREFIX + "current_ean_quantity"
            val DEPOSIT = MSMOrderProduct.COLUMN_PREFIX + "deposit"
        }
    }

    companion object {
        @Suppress("PrivatePropertyName")
        protected val TAG = MSMOrderProduct::class.java.simpleName

        val TABLE_NAME = "msm_order_product"

        /**
         * Side table that holds the current product id; see initCurrentOrderProductDb.
         */
        val TABLE_NAME_EX1 = "msm_order_product_crr"

        val COLUMN_PREFIX = "order_product_"

        val CONTENT_URI = Uri.parse("content://" + DbModel.AUTHORITY + "/" + TABLE_NAME)

        /**
         * MIME types for a set of rows and for a single row, under the same authority and table.
         */
        val CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd." + DbModel.AUTHORITY + "." + TABLE_NAME

        val CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd." + DbModel.AUTHORITY + "." + TABLE_NAME

        /**
         * JSON keys used by toJSON and the JSON constructor; changing one changes the format
         * exchanged with the web service.
         */
        private const val jProductID = "pid"
        private const val jProductIDExternal = "pid_ext"
        private const val jProductName = "name"
        private const val jProductEan = "ean"
        private const val jInventoryBarcode = "barcode"
        private const val jInventoryType = "type"
        private const val jSequenceNo = "sequence_no"
        private const val jListPrice = "price"
        private const val jListPriceNoVat = "price_no_vat"
        private const val jProductDiscountPercent = "dpercent"
        private const val jProductDiscountPercentForJungent = "dpercent"
        private const val jProductManualDiscountPercent = "discount_manual_percent"
        private const val jProductDiscountAmount = "damount"
        private const val jQuantity = "qty"
        private const val jQuantityPacks = "qty_packs"
        private const val jDescription = "description"
        private const val jMeasurementUnits = "measurement_units"
        private const val jFinalPrice = "fprice"
        private const val jFinalPriceNoVat = "fprice_no_vat"
        private const val jTaxVat = "vat"
        private const val jQuantityOnShelf = "qty_on_shelf"
        private const val jDiscountExceeded = "discount_exceeded"
        private const val jCloseoutGood = "closeout_good"
        private const val jUserPrice = "decided_price"
        private const val jDeposit = "deposit"
        private const val jEanQuantity = "ean_quantity"

        /**
         * Creates the main table if it is absent, then the side table. Decimals use TEXT columns
         * so BigDecimal strings keep every digit. The quantity and EAN quantity columns default to
         * '0', which newInstance(Cursor) parses as zero when an insert leaves them out.
         */
        fun getCreatedScript(db: SQLiteDatabase) {
            val sqlTableCreationStatement =
                ("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "("
                        + Columns._ID + " INTEGER PRIMARY KEY , "
                        + Columns.CREATED + " INTEGER, "
                        + Columns.MODIFIED + " INTEGER, "
                        + Columns.SYNC_REQUIRED + " INTEGER DEFAULT 0, "
                        + Columns.UPDATE_REQUIRED + " INTEGER DEFAULT 0, "

                        + Columns.ORDER_ID + " TEXT DEFAULT NULL, "
                        + Columns.PRODUCT_ID + " INTEGER, "
                        + Columns.PRICEBOOK_ID + " INTEGER, "
                        + Columns.PRODUCT_ID_EXTERNAL + " TEXT DEFAULT NULL, "
                        + Columns.PRODUCT_NAME + " TEXT DEFAULT NULL, "
                        + Columns.PRODUCT_EAN + " TEXT DEFAULT NULL, "
                        + Columns.INVENTORY_BARCODE + " TEXT DEFAULT NULL, "
                        + Columns.INVENTORY_TYPE + " TEXT DEFAULT NULL, "
                        + Columns.SEQUENCE_NO + " INTEGER DEFAULT 0, "

                        + Columns.LIST_PRICE + " TEXT DEFAULT NULL, "
                        + Columns.LIST_PRICE_NO_VAT + " TEXT DEFAULT NULL, "
                        + Columns.PRODUCT_DISCOUNT_PERCENT + " TEXT DEFAULT NULL, "
                        + Columns.PRODUCT_DISCOUNT_PERCENT_FOR_JUNGENT + " TEXT DEFAULT NULL, "
                        + Columns.PRODUCT_DISCOUNT_AMOUNT + " TEXT DEFAULT NULL, "
                        + Columns.QUANTITY + " TEXT DEFAULT '0', "
                        + Columns.QUANTITY_PACKS + " TEXT DEFAULT '0', "
                        + Columns.QUANTITY_BY_BOX + " INTEGER DEFAULT 0, "
                        + Columns.DESCRIPTION + " TEXT DEFAULT NULL, "
                        + Columns.MEASUREMENT_UNITS + " TEXT DEFAULT NULL, "

                        + Columns.FINAL_PRICE + " TEXT DEFAULT NULL, "
                        + Columns.FINAL_PRICE_NO_VAT + " TEXT DEFAULT NULL, "
                        + Columns.TAX_VAT + " TEXT DEFAULT NULL, "
                        + Columns.QUANTITY_ON_SHELF + " TEXT DEFAULT NULL, "
                        + Columns.DISCOUNT_EXCEEDED + " INTEGER DEFAULT 0, "
                        + Columns.CLOSEOUT_GOOD + " INTEGER DEFAULT 0, "
                        + Columns.USER_PRICE + " TEXT DEFAULT NULL, "
                        + Columns.PRODUCT_MANUAL_DISCOUNT_PERCENT + " TEXT DEFAULT NULL, "
                        + Columns.PRODUCT_TOTAL + " TEXT DEFAULT NULL, "
                        + Columns.PRODUCT_TOTAL_NO_VAT + " TEXT DEFAULT NULL, "
                        + Columns.MERGED_EAN_QUANTITY + " TEXT DEFAULT '0', "
                        + Columns.CURRENT_EAN_QUANTITY + " TEXT DEFAULT '0', "
                        + Columns.DEPOSIT + " TEXT DEFAULT '0');")
            // Logs the full SQL under the web-service log tag before running it.
            AppLog.d(Api.LOG_TAG + sqlTableCreationStatement)
            db.execSQL(sqlTableCreationStatement)
            initCurrentOrderProductDb(db)
        }

        /**
         * Creates two indexes, named after their columns, on order id and product id; without IF
         * NOT EXISTS, a second call fails because the indexes already exist.
         */
        fun getIndexScript(db: SQLiteDatabase) {
            db.execSQL("CREATE INDEX " + Columns.ORDER_ID + " ON " + TABLE_NAME + "(" + Columns.ORDER_ID + ")")
            db.execSQL("CREATE INDEX " + Columns.PRODUCT_ID + " ON " + TABLE_NAME + "(" + Columns.PRODUCT_ID + ")")
        }

        /**
         * Creates a one-column table that holds the current product id as text. Errors are logged
         * rather than thrown, so getCreatedScript does not fail because of this step.
         */
        fun initCurrentOrderProductDb(db: SQLiteDatabase) {
            try{
                val sqlTableCreationStatement =
                    ("CREATE TABLE IF NOT EXISTS " + TABLE_NAME_EX1 + "("
                            + Columns.PRODUCT_ID + " TEXT NOT NULL "
                            + " ); ")
                AppLog.fd(TAG,sqlTableCreationStatement)
                db.execSQL(sqlTableCreationStatement)
            }catch (e:Exception){
                AppLog.fd(TAG,"ERR1: " + e.message)
            }
        }

        /**
         * Reads the first stored product id. If the table is empty, the query fails, or the text
         * is not a number, ret stays empty or invalid, toLong throws, and the method returns 0
         * rather than null.
         */
        fun getCurrentOrderProductId(context: Context): Long? {
            var ret:String? = ""
            try{

                val query = "SELECT " + Columns.PRODUCT_ID + " FROM "+TABLE_NAME_EX1 + " LIMIT 1 "
                DataProvider.getDataBaseAccess(context).rawQuery(query, null).use { c ->
                    if (c.moveToFirst() ) {
                        ret = AppCursor.getString(c, Columns.PRODUCT_ID)
                        // return@use leaves only the lambda; use still closes the cursor.
                        return@use
                    }
                }
            }catch (e:Exception){
                AppLog.fd(TAG, "ERR2: " + e.message)
            }
            var l = 0L
            try{
                l = ret!!.toLong()
            }catch (e:Exception){

            }
            return l
        }

        /**
         * Replaces the stored id by deleting every row and then inserting prodId, so the table
         * holds at most one row. rawQuery only prepares the statement, and moveToFirst makes the
         * cursor fetch, which runs it. A null prodId is written as VALUES(null), which the NOT
         * NULL column rejects; the error is logged and the table stays empty.
         */
        fun setCurrentOrderProductId(context: Context, prodId: Long?) {
            try{
                var query = " DELETE FROM " + TABLE_NAME_EX1
                DataProvider.getDataBaseAccess(context).rawQuery(query, null).use { c ->
                    c.moveToFirst()
                }
                query = " INSERT INTO " + TABLE_NAME_EX1 + " VALUES(" + prodId + "); "
                DataProvider.getDataBaseAccess(context).rawQuery(query, null).use { c ->
                    c.moveToFirst()
                }
            }catch (e:Exception){
                AppLog.fd(TAG, "ERR3: " + e.message)
            }
        }

        /**
         * INSERT OR IGNORE statement compiled for bindInsertData; this column list sets that
         * method's bind order. OR IGNORE skips a row that breaks a constraint instead of raising
         * an error.
         */
        val insertScript: String
            get() = ("INSERT OR IGNORE INTO " + TABLE_NAME + " ("
                    + Columns.ORDER_ID + ","
                    + Columns.PRODUCT_ID + ","
                    + Columns.PRICEBOOK_ID + ","
                    + Columns.PRODUCT_ID_EXTERNAL + ","
                    + Columns.PRODUCT_NAME + ","
                    + Columns.INVENTORY_BARCODE + ","
                    + Columns.INVENTORY_TYPE + ","
                    + Columns.SEQUENCE_NO + ","

                    + Columns.LIST_PRICE + ","
                    + Columns.LIST_PRICE_NO_VAT + ","
                    + Columns.PRODUCT_DISCOUNT_PERCENT + ","
                    + Columns.PRODUCT_DISCOUNT_AMOUNT + ","
                    + Columns.QUANTITY + ","
                    + Columns.DESCRIPTION + ","
                    + Columns.MEASUREMENT_UNITS + ","

                    + Columns.FINAL_PRICE + ","
                    + Columns.FINAL_PRICE_NO_VAT + ","
                    + Columns.TAX_VAT + ","
                    + Columns.QUANTITY_ON_SHELF + ","
                    + Columns.DISCOUNT_EXCEEDED + ","
                    + Columns.CLOSEOUT_GOOD + ","
                    + Columns.USER_PRICE + ","
                    + Columns.PRODUCT_MANUAL_DISCOUNT_PERCENT + ","
                    + Columns.QUANTITY_PACKS + ","
                    + Columns.MERGED_EAN_QUANTITY + ","
                    + Columns.CURRENT_EAN_QUANTITY + ","
                    + Columns.PRODUCT_EAN + ","
                    + Columns.PRODUCT_DISCOUNT_PERCENT_FOR_JUNGENT + ", "
                    + Columns.DEPOSIT + " " + ") values (" +
                    "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?" + ");")

        /**
         * Builds a line from a row, including _id as autoIncrementId and the flag columns.
         * listPrice is rescaled half-even to 3 places on read, e.g. 12.1 becomes 12.100, while
         * other decimals keep their stored digits. Empty text leaves a decimal at its default, and
         * non-numeric text throws NumberFormatException.
         */
        fun newInstance(c: Cursor): MSMOrderProduct {

            val newInstance = MSMOrderProduct()
            newInstance.autoIncrementId = AppCursor.getLong(c, MSMOrderProduct.Columns._ID)

            newInstance.created = AppCursor.getString(c, MSMOrderProduct.Columns.CREATED) ?: ""
            newInstance.modified = AppCursor.getString(c, MSMOrderProduct.Columns.MODIFIED) ?: ""
            newInstance.syncRequired =
                AppCursor.getInt(c, MSMOrderProduct.Columns.SYNC_REQUIRED)
            newInstance.updateRequired =
                AppCursor.getInt(c, MSMOrderProduct.Columns.UPDATE_REQUIRED)

            newInstance.orderID = AppCursor.getString(c, MSMOrderProduct.Columns.ORDER_ID)
            newInstance.productID = AppCursor.getLong(c, MSMOrderProduct.Columns.PRODUCT_ID)
            newInstance.pricebookID = AppCursor.getLong(c, MSMOrderProduct.Columns.PRICEBOOK_ID)
            newInstance.productIDExternal =
                AppCursor.getString(c, MSMOrderProduct.Columns.PRODUCT_ID_EXTERNAL)
            newInstance.productName =
                AppCursor.getString(c, MSMOrderProduct.Columns.PRODUCT_NAME)
            newInstance.productEan =
                AppCursor.getString(c, MSMOrderProduct.Columns.PRODUCT_EAN)
            newInstance.inventoryBarcode =
                AppCursor.getString(c, MSMOrderProduct.Columns.INVENTORY_BARCODE)
            newInstance.inventoryType =
                AppCursor.getString(c, MSMOrderProduct.Columns.INVENTORY_TYPE)
            newInstance.sequenceNo =
                AppCursor.getInt(c, MSMOrderProduct.Columns.SEQUENCE_NO)

            var tmp: String? = AppCursor.getString(c, MSMOrderProduct.Columns.LIST_PRICE)
            if (!AppString.isEmpty(tmp))
                newInstance.listPrice = BigDecimal(tmp).setScale(3, BigDecimal.ROUND_HALF_EVEN)
            tmp = AppCursor.getString(c, MSMOrderProduct.Columns.LIST_PRICE_NO_VAT)
            if (!AppString.isEmpty(tmp))
                newInstance.listPriceNoVat = BigDecimal(tmp)

            tmp =
                AppCursor.getString(c, MSMOrderProduct.Columns.PRODUCT_DISCOUNT_PERCENT)
            if (!AppString.isEmpty(tmp))
                newInstance.productDiscountPercent = BigDecimal(tmp)

            tmp = AppCursor.getString(
                c,
                MSMOrderProduct.Columns.PRODUCT_DISCOUNT_PERCENT_FOR_JUNGENT
            )
            if (!AppString.isEmpty(tmp))
                newInstance.productDiscountPercentForJungent = BigDecimal(tmp)

            tmp =
                AppCursor.getString(c, MSMOrderProduct.Columns.PRODUCT_DISCOUNT_AMOUNT)
            if (!AppString.isEmpty(tmp))
                newInstance.productDiscountAmount = BigDecimal(tmp)

            tmp = AppCursor.getString(c, MSMOrderProduct.Columns.QUANTITY)
            if (!AppString.isEmpty(tmp))
                newInstance.quantity = BigDecimal(tmp)

            tmp = AppCursor.getString(c, MSMOrderProduct.Columns.QUANTITY_PACKS)
            if (!AppString.isEmpty(tmp))
                newInstance.quantityPacks = BigDecimal(tmp)

            tmp = AppCursor.getString(c, MSMOrderProduct.Columns.MERGED_EAN_QUANTITY)
            if (!AppString.isEmpty(tmp))
                newInstance.mergedEanQuantity = BigDecimal(tmp)

            tmp = AppCursor.getString(c, MSMOrderProduct.Columns.CURRENT_EAN_QUANTITY)
            if (!AppString.isEmpty(tmp))
                newInstance.currentEanQuantity = BigDecimal(tmp)

            newInstance.description = AppCursor.getString(c, Columns.DESCRIPTION)
            newInstance.measurementUnits =
                AppCursor.getString(c, Columns.MEASUREMENT_UNITS)

            tmp = AppCursor.getString(c, Columns.FINAL_PRICE)
            if (!AppString.isEmpty(tmp))
                newInstance.finalPrice = BigDecimal(tmp)
            tmp = AppCursor.getString(c, Columns.FINAL_PRICE_NO_VAT)
            if (!AppString.isEmpty(tmp))
                newInstance.finalPriceNoVat = BigDecimal(tmp)
            tmp = AppCursor.getString(c, MSMOrderProduct.Columns.TAX_VAT)
            if (!AppString.isEmpty(tmp))
                newInstance.taxVat = BigDecimal(tmp)

            tmp = AppCursor.getString(c, MSMOrderProduct.Columns.QUANTITY_ON_SHELF)
            if (!AppString.isEmpty(tmp))
                newInstance.quantityOnShelf = BigDecimal(tmp)

            newInstance.discountExceeded =
                AppCursor.getInt(c, Columns.DISCOUNT_EXCEEDED)
            newInstance.closeoutGood =
                AppCursor.getInt(c, Columns.CLOSEOUT_GOOD)

            tmp = AppCursor.getString(c, Columns.USER_PRICE)
            if (!AppString.isEmpty(tmp))
                newInstance.userPrice = BigDecimal(tmp)

            tmp = AppCursor.getString(
                c,
                MSMOrderProduct.Columns.PRODUCT_MANUAL_DISCOUNT_PERCENT
            )
            if (!AppString.isEmpty(tmp))
                newInstance.productManualDiscountPercent = BigDecimal(tmp)

            // Only the text "1" means true; any other value or NULL reads as false.
            newInstance.quantityByBox =
                AppCursor.getString(c, MSMOrderProduct.Columns.QUANTITY_BY_BOX) == "1"

            // Freshly loaded lines start as unchanged.
            newInstance.isDataChanged = false

            tmp = AppCursor.getString(c, MSMOrderProduct.Columns.DEPOSIT)
            if (!AppString.isEmpty(tmp))
                newInstance.deposit = tmp!!.toInt()

            return newInstance
        }

        /**
         * Public JSON entry point: parses with the protected constructor, then attaches orderID,
         * which the JSON does not carry.
         */
        @Throws(JSONException::class)
        fun newInstance(orderID: String, json: JSONObject): MSMOrderProduct {
            val product = MSMOrderProduct(json)
            product.orderID = orderID
            return product
        }
    }
}
