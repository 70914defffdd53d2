package lt.cyvania.utils

object AppString {

    /**
     * Removes X symbols at end of the string
     * @param str String to remove symbols
     * @param symbolsCountToRemove Number of symbols to remove
     */
    fun removeAtEnd(str: String, symbolsCountToRemove: Int): String {
        var value: String = str
        // Blank or "null" text, or a count longer than the string, returns str unchanged. For
        // example, ("abc", 2) gives "a" and ("abc", 5) gives "abc".
        if (!AppString.isEmpty(str) && str.length >= symbolsCountToRemove) {
            value = str.substring(0, str.length - symbolsCountToRemove)
        }
        return value
    }

    /**
     * Removes X symbols at beginning of the string
     * @param str String to remove symbols
     * @param symbolsCountToRemove Number of symbols to remove
     */
    fun removeAtBeginning(str: String, symbolsCountToRemove: Int): String {
        var value: String = str
        if (!AppString.isEmpty(str) && str.length >= symbolsCountToRemove) {
            value = str.substring(symbolsCountToRemove, str.length)
        }
        return value
    }

    /**
     * Cut string from 'start' to 'end'
     */
    fun cut(str: String, start: Int, end: Int): String {
        var value: String = str
        if (!AppString.isEmpty(str) && start >= 0 && str.length >= end) {
            value = str.substring(start, end)
        }
        return value
    }

    /**
     * Check if string are empty, blank, "null" or null
     * @param text String to check
     * @return True if string are empty, blank, "null" or null
     */
    fun isEmpty(text: String?): Boolean {
        var startPosition = 0
        // Skips characters at or below ' ' from both ends, as String.trim() does, and then checks
        // what is left. "  " counts as empty, but " null " does not, because the "null" test uses
        // the untrimmed text.
        text?.let { its ->
            var endPosition = its.length - 1
            var startSearchForNonWhitespaceCharacter = false
            while (startPosition <= endPosition) {
                val b = if (!startSearchForNonWhitespaceCharacter) its[startPosition] else its[endPosition]
                val isBlank = b <= ' '
                if (!startSearchForNonWhitespaceCharacter) {
                    if (!isBlank) {
                        startSearchForNonWhitespaceCharacter = true
                    } else {
                        startPosition++
                    }
                } else {
                    if (!isBlank) {
                        break
                    } else {
                        endPosition--
                    }
                }
            }
            val length = text.subSequence(startPosition, endPosition + 1).toString().length
            return length == 0 || text.equals("null", ignoreCase = true)
        }
        return true
    }

    /**
     * Check if string are null
     * @param text String to check
     * @return True if string are null
     */
    fun isNull(text: String?): Boolean {
        // Unlike isEmpty, "NULL" and "" both give false here.
        return text == null || text == "null"
    }
}
