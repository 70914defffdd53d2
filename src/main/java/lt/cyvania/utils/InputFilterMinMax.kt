package lt.cyvania.utils

import android.text.InputFilter
import android.text.Spanned
import java.math.BigDecimal

class InputFilterMinMax(protected var bigMin: BigDecimal, protected var bigMax: BigDecimal) : InputFilter {

    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
        try {
            // The new characters replace dest between dstart and dend, e.g. "10" + "5" gives 105,
            // rejected when max is 100.
            val input = BigDecimal(dest.subSequence(0, dstart).toString() + source.subSequence(start, end).toString() + dest.subSequence(dend, dest.length).toString())
            // null accepts the input when it lies within [bigMin, bigMax]

            if (input.compareTo(bigMin) == 1 || input.compareTo(bigMin) == 0) {
                if (input.compareTo(bigMax) == -1 || input.compareTo(bigMax) == 0) {
                    return null
                }
            }
        } catch (e: Exception) {
            AppLog.e(e)
        }

        // Empty result discards the typed characters; unparsable text like "-" also ends here.
        return ""
    }
}
