/*
 * Formats prices as text with the app's separators, optionally followed by a currency code. Both
 * getString overloads round the value with HALF_UP, then priceWithDecimal picks a two- or
 * three-decimal pattern and formats the result. A null or non-numeric number gives an empty
 * string.
 */
package lt.cyvania.mobilesalesman.helpers

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

import kotlin.jvm.JvmOverloads

import lt.cyvania.utils.AppNumber

object CurrencyHelper {

    private var mDecimalSeparator = "."
    private var mThousandsSeparator = ","

    /**
     * The separators are copied from AppNumber once, when the object is first used, so later
     * changes there are not seen here.
     */
    init {
        mDecimalSeparator = AppNumber.mDecimalSeparator
        mThousandsSeparator = AppNumber.mThousandsSeparator
    }

    fun getString(number: String, currencyCode: String, detailedPrices: Boolean): String {
        val price = if (AppNumber.isNumeric(number))
            number.toBigDecimal()
        else
            null
        return getString(price, currencyCode, detailedPrices)
    }

    @JvmOverloads
    fun getString(number: BigDecimal?, currencyCode: String?, detailedPrices: Boolean, precision: Int = 2): String {
        val out: String
        // Detailed prices ignore precision and keep three decimals, which priceWithDecimal may cut
        // back to two.
        if (number != null && currencyCode != null && detailedPrices) {
            // Scale the number according to currency normal
            val price = number.setScale(3, RoundingMode.HALF_UP).toString()
            out = price.priceWithDecimal(detailedPrices) + " " + currencyCode
        } else if (number != null && currencyCode != null) {
            // Scale the number according to currency normal
            val price = number.setScale(precision, RoundingMode.HALF_UP).toString()
            out = price.priceWithDecimal(detailedPrices) + " " + currencyCode
        } else if (number != null && currencyCode == null) {
            // Scale the number according to currency normal
            val price = number.setScale(precision, RoundingMode.HALF_UP).toString()
            // Without a currency code the number is returned alone, with no trailing space.
            out = price.priceWithDecimal(detailedPrices)
        } else {
            out = ""
        }
        return out
    }

    private fun String.priceWithDecimal(detailedPrices: Boolean): String {
        val symbols = DecimalFormatSymbols(Locale("", ""))
        // Only the first character of each separator string is used.
        symbols.decimalSeparator = mDecimalSeparator[0]
        symbols.groupingSeparator = mThousandsSeparator[0]
        val formatter: DecimalFormat
        // In a pattern ',' and '.' always stand for grouping and decimals; symbols set the
        // characters shown for them.
        formatter = if (detailedPrices && split(*charArrayOf('.'))[1].length > 2 && split(*charArrayOf('.'))[1][2] != '0')
            DecimalFormat("###,###,##0.000", symbols)
        else
            DecimalFormat("###,###,##0.00", symbols)

        val yourFormattedString = formatter.format(toDouble())
        return yourFormattedString
    }

}
