/*
 * Formats and parses date strings and converts between them and Unix timestamps. Most parsing
 * assumes the "yyyy-MM-dd HH:mm:ss" pattern, while isShortDateValid checks the short pattern and
 * addDays takes its own. Failed parses are logged and answered with a fallback that depends on the
 * method: the current time, the input unchanged, false or null. Timestamps passed in or returned
 * are in seconds, while nowTime is in milliseconds.
 */
package lt.cyvania.mobilesalesman.helpers

import android.annotation.SuppressLint
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import lt.cyvania.utils.AppLog
import lt.cyvania.utils.AppString

object TimeHelper {

    val DATE_FORMAT = "yyyy-MM-dd HH:mm:ss"
    val DATE_FORMAT_SHORT = "yyyy-MM-dd"
    val DATE_FORMAT_DATETIME = "yyyyMMddHHmmss"

    /**
     * Midnight of today in the full pattern, built by appending a fixed time to the short date.
     */
    fun getNowDateBeginning() = getNowDate(DATE_FORMAT_SHORT) + " 00:00:00"

    val nowDate: String
        get() = getNowDate(DATE_FORMAT)

    /**
     * Milliseconds, so divide by 1000 before comparing with the second-based timestamps below.
     */
    val nowTime: Long
        get() = Date().time

    val nowTimestamp: Long
        get() = Date().time / 1000

    /**
     * Computed once on first access and cached, so it keeps that moment's month name for the rest
     * of the process. The name is in the device's default language.
     */
    val monthName: String by lazy {
        val calendar = Calendar.getInstance()
        val sdf = SimpleDateFormat("MMMM", Locale.getDefault())

        sdf.format(calendar.time)
    }

    fun getYear(): String {
        return Calendar.getInstance().get(Calendar.YEAR).toString()
    }

    fun getMonth(): String {
        // Calendar.MONTH counts from 0, so the +1 gives 1 to 12, without zero padding.
        return (Calendar.getInstance().get(Calendar.MONTH) + 1).toString()
    }

    fun getDay(): String {
        return Calendar.getInstance().get(Calendar.DATE).toString()
    }

    fun getNowDate(format: String = DATE_FORMAT): String {


        // An empty pattern falls back to the full date-time pattern.
        var format = format

        if (AppString.isEmpty(format)) {

            format = DATE_FORMAT
        }

        val calendar = Calendar.getInstance()
        // Without an explicit Locale, the device's default locale is used.
        val sdf = SimpleDateFormat(format)

        return sdf.format(calendar.time)

    }

    @SuppressLint("DefaultLocale")
    private fun getTimeFromDuration(duration: Long): String {

        // Splits a duration in seconds into days, hours, minutes and seconds. For 93784 it gets 1
        // day, 2 hours, 3 minutes and 4 seconds and returns "1 d. 2:03:04". Hours are not padded,
        // and the day part appears only when at least one whole day is present.
        val diffDays = TimeUnit.SECONDS.toDays(duration)
        val diffHours = TimeUnit.SECONDS.toHours(duration) - diffDays * 24
        val diffMinutes = TimeUnit.SECONDS.toMinutes(duration) - (diffDays * 24 * 60) - diffHours * 60
        val diffSeconds = TimeUnit.SECONDS.toSeconds(duration) - (diffDays * 24 * 60 * 60) - diffHours * 60 * 60 - diffMinutes * 60

        var result = ""

        if (diffDays > 0) result = "$diffDays d. "

        result = "$result$diffHours:${String.format("%02d", diffMinutes)}:${String.format("%02d", diffSeconds)}"

        return result
    }

    fun getDiffDays(fromDateStr: String): Long {

        // Whole days are truncated, so 47 hours gives 1. A future date gives 0 or less, and an
        // empty or unreadable date gives 0 because getTimestamp then returns the current time.
        val diffSeconds = nowTime / 1000 - getTimestamp(fromDateStr)

        return TimeUnit.SECONDS.toDays(diffSeconds)
    }

    fun getTimestamp(dateString: String): Long {

        if (AppString.isEmpty(dateString))
            // Empty input counts as now rather than as an error.
            return nowTimestamp

        val sdf = SimpleDateFormat(DATE_FORMAT)

        try {

            val date = sdf.parse(dateString)

            // Date.time is in milliseconds, and the division converts it to seconds.
            return date.time / 1000

        } catch (e: ParseException) {

            AppLog.e(e)
        }

        return nowTimestamp
    }

    fun getShortDate(dateFrom: String): String {

        if (AppString.isEmpty(dateFrom))
            return dateFrom

        val sdf = SimpleDateFormat(DATE_FORMAT)
        val sdf2 = SimpleDateFormat(DATE_FORMAT_SHORT)

        try {

            val date = sdf.parse(dateFrom)

            // Only the date portion survives; the time is discarded.
            return sdf2.format(date)

        } catch (e: ParseException) {

            AppLog.e(e)
        }

        return dateFrom
    }

    @SuppressLint("DefaultLocale")
    fun getShortDate(year: Int, monthOfYear: Int, dayOfMonth: Int): String {

        // monthOfYear is zero-based as in Calendar, hence the +1. Month 0 and day 5 produce
        // "-01-05" after the year, and the year itself is not padded.
        var result = year.toString()
        result = result + "-" + String.format("%02d", (monthOfYear + 1))
        result = result + "-" + String.format("%02d", dayOfMonth)

        return result
    }

    @JvmOverloads
    fun getDateFromTimestamp(timestamp: Long, format: String = DATE_FORMAT): String {

        // The argument is in seconds and is converted to the milliseconds Date expects.
        val date = Date(timestamp * 1000)

        val sdf = SimpleDateFormat(format)

        return sdf.format(date)
    }

    fun convertStringDateFormat(dateFrom: String, format: String): String {

        if (AppString.isEmpty(dateFrom) || AppString.isEmpty(format))
            return dateFrom

        // The input must be in the full date-time pattern; the caller chooses only the output
        // pattern.
        val sdf = SimpleDateFormat(DATE_FORMAT)
        val sdf2 = SimpleDateFormat(format)

        try {

            val date = sdf.parse(dateFrom)

            return sdf2.format(date)

        } catch (e: ParseException) {

            AppLog.e(e)
        }

        return dateFrom
    }

    fun isShortDateValid(dateToValidate: String): Boolean {

        return isDateValid(dateToValidate, DATE_FORMAT_SHORT)
    }

    private fun isDateValid(dateToValidate: String?, dateFromat: String): Boolean {

        if (dateToValidate == null)
            return false

        val sdf = SimpleDateFormat(dateFromat)
        // Non-lenient parsing rejects out-of-range fields, such as month 13, instead of rolling
        // them into the next year.
        sdf.isLenient = false

        try {

            sdf.parse(dateToValidate)

            return true

        } catch (e: ParseException) {

            AppLog.e(e)
        }

        return false
    }

    /**
     * Returns year with applied summand.
     *
     * @param summand can be negative (subtraction will be applied)
     */
    fun getYear(summand: Int?): String {

        val calendar = Calendar.getInstance()

        if (summand != null)
            calendar.add(Calendar.YEAR, summand)

        return calendar.get(Calendar.YEAR).toString()
    }

    /**
     * Returns month number with applied summand.
     *
     * @param summand can be negative (subtraction will be applied)
     */
    fun getMonth(summand: Int?): String {

        val calendar = Calendar.getInstance()

        if (summand != null)
            // Calendar.add carries into the year, so in January a summand of -1 returns "12".
            calendar.add(Calendar.MONTH, summand)

        return (calendar.get(Calendar.MONTH) + 1).toString()
    }

    fun addDays(currentDate: String, dateFormat: String, daysToAdd: Int): String? {

        try {

            // The same pattern is used both to parse the input and to format the result.
            val sdf = SimpleDateFormat(dateFormat)
            val cal = Calendar.getInstance()

            cal.time = sdf.parse(currentDate)
            // Adding rolls across month and year ends, and a negative count subtracts days.
            cal.add(Calendar.DATE, daysToAdd)

            return sdf.format(cal.time)

        } catch (e: ParseException) {

            AppLog.e(e)
        }

        // Null signals an input that did not match the pattern.
        return null
    }
}
