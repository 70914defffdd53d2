/*
 * Builds a SQL selection over stored messages from three optional filters and queries the message
 * provider in the background, newest first. A free-text term matches the message text or date, a
 * date label picks one relative period, and a status label picks new or read messages. Each filter
 * that yields a clause is joined to the rest with AND. With none, the selection stays null and
 * every message is eligible.
 */
package lt.cyvania.mobilesalesman.loaders

import android.annotation.SuppressLint
import android.content.Context
import android.database.Cursor
import lt.cyvania.mobilesalesman.data.models.MSMMessage
import lt.cyvania.mobilesalesman.helpers.TimeHelper

class MessagesCursorLoader(parent: Context, private var search: String?, private var date: String?, private var status: String?) : BaseCursorLoader(parent) {

    /**
     * Kept so loadInBackground can reach the content resolver; the annotation only silences lint's
     * warning about a Context held in a field.
     */
    @SuppressLint("StaticFieldLeak")
    private val parent: Context = parent

    override fun loadInBackground(): Cursor? {
        // Query data in Background
        val contentResolver = parent.contentResolver
        val projection = arrayOf("*")
        var selection :String? = null
        val order = MSMMessage.Columns.DATE + " DESC"

        // Apostrophes are stripped so the term cannot close the quoted LIKE literal early, and the
        // cleaned value is written back to the field. The OR pair is parenthesised so later AND
        // clauses apply to both branches.
        if (!search.isNullOrEmpty()) {
            search = search!!.replace("'", "")
            val searchSelection = "("+MSMMessage.Columns.MESSAGE + " LIKE '%" + search + "%' OR " +
                                                   MSMMessage.Columns.DATE + " LIKE '%" + search + "%' )"

            selection = searchSelection
        }

        if (date != null) {
            // Ranges compare Unix seconds from strftime('%s'). If SQLite cannot parse the
            // current-date string, the bound becomes NULL and nothing matches. BETWEEN is
            // inclusive, so a message stamped exactly at a boundary midnight counts in both
            // adjacent ranges.
            val today = "strftime('%s', DATETIME("+MSMMessage.Columns.DATE + ")) BETWEEN " +
                                "strftime('%s', DATETIME('"+ TimeHelper.getNowDate(TimeHelper.DATE_FORMAT_SHORT) +"')) AND " +
                                "strftime('%s', DATETIME('"+ TimeHelper.getNowDate(TimeHelper.DATE_FORMAT_SHORT) +"', '+1 day'))"

            val yesterday = "strftime('%s', DATETIME("+MSMMessage.Columns.DATE + ")) BETWEEN " +
                                    "strftime('%s', DATETIME('"+ TimeHelper.getNowDate(TimeHelper.DATE_FORMAT_SHORT) +"', '-1 day')) AND " +
                                    "strftime('%s', DATETIME('"+ TimeHelper.getNowDate(TimeHelper.DATE_FORMAT_SHORT) +"'))"

            // If today is Wednesday, '+1 day' gives Thursday, 'weekday 1' moves on to next Monday,
            // and '-7 days' gives this Monday. On a Sunday, '+1 day' already lands on Monday,
            // which 'weekday 1' keeps, so Sunday stays in the current week.
            val thisWeek = "strftime('%s', DATETIME("+MSMMessage.Columns.DATE + ")) BETWEEN " +
                                    "strftime('%s', DATE('" + TimeHelper.getNowDate(TimeHelper.DATE_FORMAT_SHORT) + "', '+1 day', 'weekday 1', '-7 days')) AND " +
                                    "strftime('%s', DATE('" + TimeHelper.getNowDate(TimeHelper.DATE_FORMAT_SHORT) + "', '+1 day', 'weekday 1', '-0 days'))"

            // The previous week uses the same anchor Monday shifted back seven more days, so it
            // ends where this week begins.
            val lastWeek = "strftime('%s', DATETIME("+MSMMessage.Columns.DATE + ")) BETWEEN " +
                                    "strftime('%s', DATE('" + TimeHelper.getNowDate(TimeHelper.DATE_FORMAT_SHORT) + "', '+1 day', 'weekday 1', '-14 days')) AND " +
                                    "strftime('%s', DATE('" + TimeHelper.getNowDate(TimeHelper.DATE_FORMAT_SHORT) + "', '+1 day', 'weekday 1', '-7 days')) "

            // 'start of month', '+1 month' gives the next month's first day at 00:00. For a
            // 31-day month the range runs from day 1 00:00 to the next month's day 1 00:00.
            val thisMonth = "strftime('%s', DATETIME("+MSMMessage.Columns.DATE + ")) BETWEEN " +
                                    "strftime('%s', DATE('" + TimeHelper.getNowDate(TimeHelper.DATE_FORMAT_SHORT) + "', 'start of month', '-0 month', '-0 day')) AND " +
                                    "strftime('%s', DATE('" + TimeHelper.getNowDate(TimeHelper.DATE_FORMAT_SHORT) + "', 'start of month', '+1 month', '-0 day'))"

            val lastMonth = "strftime('%s', DATETIME("+MSMMessage.Columns.DATE + ")) BETWEEN " +
                                    "strftime('%s', DATE('" + TimeHelper.getNowDate(TimeHelper.DATE_FORMAT_SHORT) + "', 'start of month', '-1 month', '-0 day')) AND " +
                                    "strftime('%s', DATE('" + TimeHelper.getNowDate(TimeHelper.DATE_FORMAT_SHORT) + "', 'start of month', '-0 month', '-0 day'))"

            // Labels are tested in order with contains and the first match wins. A label matching
            // none gives null, and no date clause is added.
            val dateSelection =
            when {
                date!!.contains("\u0160iandien") -> today
                date!!.contains("Vakar") -> yesterday
                date!!.contains("\u0160i\u0105 savait\u0119") -> thisWeek
                date!!.contains("Praeit\u0105 savait\u0119") -> lastWeek
                date!!.contains("\u0160\u012f m\u0117nes\u012f") -> thisMonth
                date!!.contains("Praeit\u0105 m\u0117nes\u012f") -> lastMonth
                else -> null
            }
            
            if (selection != null && dateSelection != null) {
                selection += " AND $dateSelection"
            }
            else if (dateSelection != null) {
                selection = dateSelection
            }
        }
        
        if (status != null) {
            // Only these two exact strings add a clause; any other status leaves the selection as
            // it was.
            val statusSelection: String? = when {
                status == "Neskaityti" -> {
                    MSMMessage.Columns.STATUS + "=" + MSMMessage.Status.NEW
                }
                status == "Skaityti" -> {
                    MSMMessage.Columns.STATUS + "=" + MSMMessage.Status.READ
                }
                else -> null
            }

            if (selection != null && statusSelection != null) {
                selection += " AND $statusSelection"
            }
            else if (statusSelection != null) {
                selection = statusSelection
            }
        }

        // Appending LIMIT to the sort argument caps the result at 200 rows when the provider
        // places the sort string verbatim at the end of its SQL.
        return contentResolver.query(MSMMessage.CONTENT_URI, projection, selection, null, "$order LIMIT 200")
    }
}
