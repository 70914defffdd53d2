package lt.cyvania.utils

object AppNumber {

    var mDecimalSeparator = '.'.toString()
        private set
    var mThousandsSeparator = ','.toString()
        private set

    //checks if string is number
    fun isNumeric(str: String?): Boolean {
        // The separator is escaped so '.' matches only itself and not any character. For example,
        // "-12.5" matches, but "1.", ".5" and "" do not.
        return str?.matches(("-?\\d+(\\" + mDecimalSeparator + "\\d+)?").toRegex()) ?: false //match a number with optional '-' and decimal.
    }

    //validates dot, returns valid number or null
    fun validateDot(numberToValidate: String?): String? {
        if (isNumeric(numberToValidate)) {
            return numberToValidate
        } else if (numberToValidate != null && numberToValidate.endsWith(mDecimalSeparator) && isNumeric(numberToValidate + "0")) {
            return numberToValidate + "0"
        } else if (numberToValidate != null && numberToValidate.startsWith(mDecimalSeparator) && isNumeric("0" + numberToValidate)) {
            return "0" + numberToValidate
        }
        return null
    }
}
