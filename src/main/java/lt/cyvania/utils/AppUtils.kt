package lt.cyvania.utils

import android.text.Html

import java.math.BigDecimal

object AppUtils {

    /**
     * Round double to certain decimal positions HALF_UP rounding mode
     * @param value   value to round
     * @param decimalPlace   decimal places
     * @return rounded value
     */
    fun round(value: Double, decimalPlace: Int): Double {
        if (decimalPlace < 0) throw IllegalArgumentException()
        // BigDecimal(value) keeps the exact binary value, so 2.675 at 2 places gives 2.67, not
        // 2.68.
        return BigDecimal(value).setScale(decimalPlace, BigDecimal.ROUND_HALF_UP).toDouble()
    }

    /**
     * Acts like ((n/total)*100). Result may be desired decimal place, default - rounded to int
     * @param n part of the total
     * @param total value to be 100%
     * @param precision decimal places
     * @return (n/total)*100 eg. (20% of 50 = 10)
     */
    fun getPercentage(n: Double, total: Double, precision: Int): Double {
        val percentage = (n / total) * 100
        // For example, n=1 and total=3 gives 33.0 at precision 0 and 33.33 at precision 2. If
        // total is 0 and precision is positive, BigDecimal throws.
        return if (precision <= 0) Math.round(percentage).toDouble() else round(percentage, precision)
    }

    /**
     * Removes HTML tags from the string
     */
    fun stripHtml(html: String): String {
        return Html.fromHtml(html).toString()
    }
}
