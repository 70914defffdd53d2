/*
 * Loads the discounts that apply to one customer and product into an in-memory list, answers
 * lookups on that list by discount type, and formats discount percentages. A helper is built only
 * through one of the companion init overloads. Each overload sets the context, the customer, the
 * product and the pricebook, then fills the list once, either through populateList or through
 * addDiscountsToListForVolfas, depending on a CRMConfig flag. The type lookups read only that
 * list, so they reflect the data as it was at init time, while automaticDiscount queries the
 * provider again on every read. The companion's static helpers compute discounted prices and
 * format percentages.
 */
package lt.cyvania.mobilesalesman.helpers

import android.content.Context
import android.database.Cursor
import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

import lt.cyvania.mobilesalesman.data.models.MSMDiscount
import lt.cyvania.mobilesalesman.data.models.MSMOrder
import lt.cyvania.mobilesalesman.data.models.MSMPricebookProduct
import lt.cyvania.mobilesalesman.data.providers.AppDB
import lt.cyvania.mobilesalesman.system.configurations.CRMConfig
import lt.cyvania.utils.AppLog
import lt.cyvania.utils.AppNumber

/**
 * The private constructor forces creation through the companion init overloads. An instance built
 * any other way would have a null context and customer, and the !! dereferences below would throw.
 */
class DiscountHelper private constructor() {

    /**
     * The order of entries matters, because getDiscount and getComment return the first entry of a
     * type. After populateList, the provider rows come first, sorted by SORTNO and then by
     * MAX_DISCOUNT, and the pricebook-derived rows follow them.
     */
    var list = ArrayList<MSMDiscount>()
    /**
     * Only the four-argument init sets this. It decides whether populateList keeps rows with
     * DISCOUNT_FOR_SALE equal to '1' or all other rows.
     */
    var isForSale = false

    private var context: Context? = null
    private var customerID: String? = null
    private var productID: Long? = null
    private var pricebookID: Long? = null

    /**
     * Runs a new provider query on every read. The result is ZERO when no AUTOMATIC_DISCOUNT row
     * exists for this customer and product. If several rows match, the first one the cursor
     * returns is used, since no sort order is given.
     */
    val automaticDiscount: BigDecimal?
        get() {
            var maxDiscount: BigDecimal? = BigDecimal.ZERO

            // customerID!! throws when the helper was built with a null customer.
            val cursor = context!!.contentResolver.query(MSMDiscount.CONTENT_URI,
                    arrayOf(MSMDiscount.Columns.MAX_DISCOUNT),
                    MSMDiscount.Columns.CUSTOMER_ID + "=? AND " + MSMDiscount.Columns.PRODUCT_ID + "=? AND " + MSMDiscount.Columns.DISCOUNT_TYPE + "=?",
                    arrayOf(customerID!!, productID.toString(), MSMDiscount.AUTOMATIC_DISCOUNT.toString()),
                    null)!!
            if (cursor.moveToFirst()) {
                maxDiscount = MSMDiscount.newInstance(cursor).maxDiscount
            }
            cursor.close()
            return maxDiscount
        }

    private fun populateList() {

        //////////////////////////////////////////////////////////////////////////////////////
        // Pildo nuolaidas i sarasa
        var sel = ""

        if (!isForSale) {

            // A row counts as active now when now lies between its start and end dates, when its
            // start is empty and its end is still ahead, when its end is empty and its start has
            // passed, or when both dates are empty. strftime('%s') turns each date into epoch
            // seconds, so the dates are compared as numbers. Matching rows are for this product
            // and either the bound customer or the customer '-1'.
            sel = " ( " + "(strftime('%s', " + MSMDiscount.Columns.STARTING_DATE + ") <= strftime('%s', DATETIME('" + TimeHelper.getNowDate(TimeHelper.DATE_FORMAT) + "')) AND " +
                    "strftime('%s', " + MSMDiscount.Columns.ENDING_DATE + ") >= strftime('%s', DATETIME('" + TimeHelper.getNowDate(TimeHelper.DATE_FORMAT) + "')))  " +
                    "OR (strftime('%s', " + MSMDiscount.Columns.ENDING_DATE + ") >= strftime('%s', DATETIME('" + TimeHelper.getNowDate(TimeHelper.DATE_FORMAT) + "')) AND " + MSMDiscount.Columns.STARTING_DATE + "='') " +
                    " OR (strftime('%s', " + MSMDiscount.Columns.STARTING_DATE + ") <= strftime('%s', DATETIME('" + TimeHelper.getNowDate(TimeHelper.DATE_FORMAT) + "')) AND " + MSMDiscount.Columns.ENDING_DATE + "='') " +
                    " OR (" + MSMDiscount.Columns.STARTING_DATE + "='' AND " + MSMDiscount.Columns.ENDING_DATE + "='') " +
                    " ) " +
                    " AND (" +
                    "(" + MSMDiscount.Columns.PRODUCT_ID + "=" + productID + " AND " + MSMDiscount.Columns.CUSTOMER_ID + "=? AND " + MSMDiscount.Columns.DISCOUNT_FOR_SALE + "!= '1' ) " +
                    "OR (" + MSMDiscount.Columns.PRODUCT_ID + "=" + productID + " AND " + MSMDiscount.Columns.CUSTOMER_ID + "='-1' AND " + MSMDiscount.Columns.DISCOUNT_FOR_SALE + "!= '1' )" +
                    ")"

        } else {

            // Identical to the other branch except that it requires DISCOUNT_FOR_SALE = '1'. The
            // two branches therefore select disjoint sets of rows.
            sel = " ( " + "(strftime('%s', " + MSMDiscount.Columns.STARTING_DATE + ") <= strftime('%s', DATETIME('" + TimeHelper.getNowDate(TimeHelper.DATE_FORMAT) + "')) AND " +
                    "strftime('%s', " + MSMDiscount.Columns.ENDING_DATE + ") >= strftime('%s', DATETIME('" + TimeHelper.getNowDate(TimeHelper.DATE_FORMAT) + "')))  " +
                    "OR (strftime('%s', " + MSMDiscount.Columns.ENDING_DATE + ") >= strftime('%s', DATETIME('" + TimeHelper.getNowDate(TimeHelper.DATE_FORMAT) + "')) AND " + MSMDiscount.Columns.STARTING_DATE + "='') " +
                    " OR (strftime('%s', " + MSMDiscount.Columns.STARTING_DATE + ") <= strftime('%s', DATETIME('" + TimeHelper.getNowDate(TimeHelper.DATE_FORMAT) + "')) AND " + MSMDiscount.Columns.ENDING_DATE + "='') " +
                    " OR (" + MSMDiscount.Columns.STARTING_DATE + "='' AND " + MSMDiscount.Columns.ENDING_DATE + "='') " +
                    " ) " +
                    " AND (" +
                    "(" + MSMDiscount.Columns.PRODUCT_ID + "=" + productID + " AND " + MSMDiscount.Columns.CUSTOMER_ID + "=? AND " + MSMDiscount.Columns.DISCOUNT_FOR_SALE + "= '1' ) " +
                    "OR (" + MSMDiscount.Columns.PRODUCT_ID + "=" + productID + " AND " + MSMDiscount.Columns.CUSTOMER_ID + "='-1' AND " + MSMDiscount.Columns.DISCOUNT_FOR_SALE + "= '1' )" +
                    ")"
        }

        AppLog.d("DISCOUNT_TIME_DEBUG starting")

        // customerID.toString() turns a null customer into the text "null". In that case the
        // customer-specific branch compares against that text, and the '-1' rows still match.
        // Sorting by SORTNO, with ties broken by MAX_DISCOUNT cast to a float, makes the lowest
        // SORTNO come first, and the smallest discount within it.
        var cursor = context!!.contentResolver.query(MSMDiscount.CONTENT_URI,
                arrayOf("*"),
                sel,
                arrayOf(customerID.toString()),
                MSMDiscount.Columns.SORTNO + " ASC, CAST(" + MSMDiscount.Columns.MAX_DISCOUNT + " AS FLOAT) ASC")!!
        if (cursor.moveToFirst()) {
            do {
                list.add(MSMDiscount.newInstance(cursor))
            } while (cursor.moveToNext())
        }
        cursor.close()

        AppLog.d("DISCOUNT_TIME_DEBUG ending")
        //////////////////////////////////////////////////////////////////////////////////////
        // Prideda is kainu sarasu nuolaidas
        sel = (MSMPricebookProduct.Columns.PRICEBOOK_ID + "='" + pricebookID + "'  AND "
                + MSMPricebookProduct.Columns.PRODUCT_ID + "=" + productID + "  AND "
                + MSMPricebookProduct.Columns.MAX_DISCOUNT + " IS NOT NULL ) GROUP BY (" + MSMPricebookProduct.Columns.PRODUCT_ID)

        cursor = context!!.contentResolver.query(MSMPricebookProduct.CONTENT_URI,
                arrayOf("*"),
                sel,
                null,
                null)!!
        if (cursor.moveToFirst()) {
            do {
                val price = MSMPricebookProduct.newInstance(cursor)
                // Each pricebook row becomes a synthetic AVAILABLE_FOR_REQUEST discount that
                // carries the pricebook's maximum. toLong throws NumberFormatException when the
                // customer id is not numeric.
                val discount = MSMDiscount()
                if (customerID != null) {
                    discount.customerId = customerID!!.toLong()
                }
                discount.productId = price.productId
                discount.maxDiscount = price.maxDiscount
                discount.discountType = MSMDiscount.Types.AVAILABLE_FOR_REQUEST
                list.add(discount)

            } while (cursor.moveToNext())
        }
        cursor.close()
    }

    /**
     * Unlike populateList, this path applies no date filter, no for-sale filter and no '-1'
     * customer rows, and it adds no pricebook entries. It makes two passes over one cursor: the
     * first pass finds the first AUTOMATIC_DISCOUNT row in SORTNO order, and the second pass
     * rewrites every row into the list.
     */
    private fun addDiscountsToListForVolfas() {
        var cursor: Cursor? = null
        var mainDiscount: MSMDiscount? = null
        cursor = context!!.contentResolver
                .query(MSMDiscount.CONTENT_URI,
                        arrayOf(MSMDiscount.Columns.MAX_DISCOUNT, MSMDiscount.Columns.DISCOUNT_TYPE, MSMDiscount.Columns.CUSTOMER_ID, MSMDiscount.Columns.PRODUCT_ID),
                        MSMDiscount.Columns.CUSTOMER_ID + "=? AND " + MSMDiscount.Columns.PRODUCT_ID + "=" + productID,
                        arrayOf(customerID.toString()),
                        MSMDiscount.Columns.SORTNO + " ASC")
        if (cursor != null && cursor.count > 0) {

            if (cursor.moveToFirst()) {
                do {
                    val d = MSMDiscount.newInstance(cursor)
                    if (d.discountType == MSMDiscount.AUTOMATIC_DISCOUNT) {
                        mainDiscount = d
                        break
                    }
                } while (cursor.moveToNext())
            }


            // For example, with an automatic row of 5 and another row of 3, the list receives an
            // ADJUSTED entry with max 5 and manual 5. It also receives the other entry with manual
            // 3 and max 8, because the automatic value is stacked on top.
            if (cursor.moveToFirst()) {
                do {

                    val discount = MSMDiscount.newInstance(cursor)

                    // The automatic row is relabelled ADJUSTED, which is what makes
                    // getAdjustedDiscounts show it.
                    if (discount.discountType == MSMDiscount.AUTOMATIC_DISCOUNT) {
                        discount.discountType = MSMDiscount.Types.ADJUSTED
                        discount.manualDiscountAmount = discount.maxDiscount
                        list.add(discount)
                    } else {
                        // A null maxDiscount on either row throws here. The exception is logged
                        // and only that row is left out of the list.
                        try {
                            discount.manualDiscountAmount = discount.maxDiscount
                            discount.maxDiscount = discount.maxDiscount!!.add(if (mainDiscount == null) BigDecimal.ZERO else mainDiscount.maxDiscount)
                            list.add(discount)
                        } catch (e: Exception) {
                            AppLog.e("addDiscountsToListForVolfas() exception: $e")
                        }

                    }
                } while (cursor.moveToNext())
            }
        }
        cursor?.close()
    }


    /**
     * Scans the whole list and returns true if any entry has the given type.
     */
    fun hasType(type: Int): Boolean {
        var has = false
        for (discount in list) {
            if (discount.discountType == type) has = true
        }
        return has
    }

    /**
     * Returns the first matching entry's maxDiscount, or null when nothing matches. It can also
     * return null when hasType is true, if that entry's maxDiscount is null.
     */
    fun getDiscount(type: Int): BigDecimal? {
        var discount: MSMDiscount? = null
        for (d in list) {
            if (d.discountType == type) {
                discount = d
                break
            }
        }
        return discount?.maxDiscount
    }

    /**
     * Uses the same first-match rule as getDiscount, so both return data from the same entry.
     */
    fun getComment(type: Int): String? {
        var comment: String? = null
        for (d in list) {
            if (d.discountType == type) {
                comment = d.comment
                break
            }
        }
        return comment
    }

    fun getDiscountsCount(type: Int): Int {
        var count = 0
        for (discount in list) {
            if (discount.discountType == type) {
                count++
            }
        }
        return count
    }

    /**
     * Every order type listed here gets the same treatment: the INSTANT discount when the list has
     * one. An unlisted order type, or a list without an INSTANT entry, gives null.
     */
    fun getDefaultDiscount(orderType: String): BigDecimal? {

        if (orderType.equals(MSMOrder.Types.ORDER, ignoreCase = true)) {

            if (hasType(MSMDiscount.Types.INSTANT)) return getDiscount(MSMDiscount.Types.INSTANT)

        } else if (orderType.equals(MSMOrder.Types.PRICES_CHANGE, ignoreCase = true)) {

            if (hasType(MSMDiscount.Types.INSTANT)) return getDiscount(MSMDiscount.Types.INSTANT)

        } else if (orderType.equals(MSMOrder.Types.SALES_REQUEST, ignoreCase = true)) {

            if (hasType(MSMDiscount.Types.INSTANT)) return getDiscount(MSMDiscount.Types.INSTANT)

        } else if (orderType.equals(MSMOrder.Types.PRICE_OFFER, ignoreCase = true)) {

            if (hasType(MSMDiscount.Types.INSTANT)) return getDiscount(MSMDiscount.Types.INSTANT)

        } else if (orderType.equals(MSMOrder.Types.PRODUCTS_RETURN, ignoreCase = true)) {

            if (hasType(MSMDiscount.Types.INSTANT)) return getDiscount(MSMDiscount.Types.INSTANT)

        } else if (orderType.equals(MSMOrder.Types.REVALUATION, ignoreCase = true)) {

            if (hasType(MSMDiscount.Types.INSTANT)) return getDiscount(MSMDiscount.Types.INSTANT)

        } else if (orderType.equals(MSMOrder.Types.EXCHANGE, ignoreCase = true)) {

            if (hasType(MSMDiscount.Types.INSTANT)) return getDiscount(MSMDiscount.Types.INSTANT)

        } else if (orderType.equals(MSMOrder.Types.SALE, ignoreCase = true)) {

            if (hasType(MSMDiscount.Types.INSTANT)) return getDiscount(MSMDiscount.Types.INSTANT)

        }
        return null
    }

    /**
     * Appends one adapter entry per ADJUSTED discount. The key is the percentage rounded half-up
     * to the configured scale, and the label is that percentage plus "%", a marker and the
     * comment. For example, 12.345 at scale 2 gives the key "12.35". A null comment is appended as
     * the text "null", and a null endingDate throws.
     */
    fun getAdjustedDiscounts(_adapter: KeyValueArrayAdapter) {
        var endDate: String
        for (discount in list) {

            if (discount.discountType == MSMDiscount.Types.ADJUSTED) {

                if (TimeHelper.isShortDateValid(discount.endingDate!!)) {
                    // The red "(!)" marker is shown when the ending date contains today's short
                    // date, meaning the discount ends today.
                    endDate = if (discount.endingDate!!.contains(TimeHelper.getNowDate(TimeHelper.DATE_FORMAT_SHORT))) " <font color=red>(!)</font>" else ""
                } else
                    endDate = ""

                _adapter.add(_adapter.KeyValue(
                        discount.maxDiscount!!.setScale(CRMConfig.getInstance(context!!).getInt(CRMConfig.Params.PRODUCT_DISCOUNT_PERCENT_SCALE), RoundingMode.HALF_UP).toString(),
                        discount.maxDiscount!!.setScale(CRMConfig.getInstance(context!!).getInt(CRMConfig.Params.PRODUCT_DISCOUNT_PERCENT_SCALE), RoundingMode.HALF_UP).toString() + "%" + endDate + discount.comment)
                )
            }
        }
    }

    companion object {

        /**
         * These are overwritten once, from AppNumber, when the companion is initialised. Later
         * changes to AppNumber's separators are not picked up.
         */
        private var mDecimalSeparator = "."
        private var mThousandsSeparator = ","

        init {
            mDecimalSeparator = AppNumber.mDecimalSeparator
            mThousandsSeparator = AppNumber.mThousandsSeparator
        }

        /**
         * The customer's default pricebook is used when a customer is given, and the configured
         * default pricebook otherwise. The forSale argument only affects populateList; the other
         * path ignores it.
         */
        fun init(context: Context, customerID: String?, productID: Long?, forSale: Boolean): DiscountHelper {
            val d = DiscountHelper()
            d.context = context
            d.customerID = customerID
            d.productID = productID
            d.isForSale = forSale

            if (customerID != null) {
                d.pricebookID = AppDB.getDefaultCustomerPricebookId(context, customerID)
            } else {
                d.pricebookID = CRMConfig.getInstance(context).getLong(CRMConfig.Params.DEFAULT_PRICEBOOK_ID)
            }

            if (CRMConfig.getInstance(context).getBoolean(CRMConfig.Params.WOLFAS_SPECIAL_DISCOUNT)) {
                d.addDiscountsToListForVolfas()
            } else {
                d.populateList()
            }

            return d
        }

        /**
         * Same as the four-argument init, except that isForSale stays false, so populateList
         * selects the rows where DISCOUNT_FOR_SALE is not '1'.
         */
        fun init(context: Context, customerID: String?, productID: Long?): DiscountHelper {
            val d = DiscountHelper()
            d.context = context
            d.customerID = customerID
            d.productID = productID

            if (customerID != null) {
                d.pricebookID = AppDB.getDefaultCustomerPricebookId(context, customerID)
            } else {
                d.pricebookID = CRMConfig.getInstance(context).getLong(CRMConfig.Params.DEFAULT_PRICEBOOK_ID)
            }

            if (CRMConfig.getInstance(context).getBoolean(CRMConfig.Params.WOLFAS_SPECIAL_DISCOUNT)) {
                d.addDiscountsToListForVolfas()
            } else {
                d.populateList()
            }

            return d
        }

        /**
         * Computes price × (100 − percent) / 100 with 128-bit precision, then rounds half-up to
         * cents. For example, 19.99 at 15% gives 1699.15 / 100 = 16.9915, which becomes 16.99. A
         * percent above 100 yields a negative price.
         */
        fun getPriceWithDiscount(productPrice: BigDecimal, discountPercent: BigDecimal): BigDecimal {
            return productPrice.multiply(BigDecimal("100").subtract(discountPercent)).divide(BigDecimal("100"), MathContext.DECIMAL128).setScale(2, RoundingMode.HALF_UP)
        }

        /**
         * The number is rounded to the given precision first, but the final format always shows
         * exactly two decimals. For example, 7.456 with precision 1 becomes "7.5" and is printed
         * as "7.50". A null number gives "-" even when a code is given.
         */
        fun getString(number: BigDecimal?, discCode: String?, precision: Int): String {
            return if (number != null && discCode != null) {
                discountPercentWithDecimal(number.setScale(precision, RoundingMode.HALF_UP).toString()) + " " + discCode
            } else if (number != null && discCode == null) {
                discountPercentWithDecimal(number.setScale(precision, RoundingMode.HALF_UP).toString())
            } else "-"
        }

        /**
         * Parses the text as a double and formats it with thousands grouping and exactly two
         * fraction digits. Only the first character of each configured separator is used. With "."
         * and ",", the input "1234.5" becomes "1,234.50".
         */
        fun discountPercentWithDecimal(value: String): String {
            val locale = Locale("lt", "LT")
            val symbols = DecimalFormatSymbols(locale)
            symbols.decimalSeparator = mDecimalSeparator[0]
            symbols.groupingSeparator = mThousandsSeparator[0]
            val format = DecimalFormat("###,###,##0.00", symbols)
            return format.format(java.lang.Double.parseDouble(value))
        }
    }
}
