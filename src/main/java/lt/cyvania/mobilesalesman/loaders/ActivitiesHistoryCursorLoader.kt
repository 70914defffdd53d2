/*
 * Loads the activity history list for a search text, a type filter and a date filter, and queries
 * the history view through the content resolver. Each input that is present becomes one SQL
 * condition. The conditions are joined with AND in a fixed order: search, then type, then date.
 * Any mix of inputs gives a valid selection, including none at all.
 */
package lt.cyvania.mobilesalesman.loaders

import android.content.Context
import android.database.Cursor
import android.text.TextUtils

import lt.cyvania.mobilesalesman.data.models.ActivityHistoryView
import lt.cyvania.mobilesalesman.data.models.MSMActivity
import lt.cyvania.mobilesalesman.data.models.MSMOrder
import lt.cyvania.mobilesalesman.helpers.TimeHelper
import lt.cyvania.utils.AppString

/**
 * The three filters are fixed when the loader is built. A null type or date skips that filter,
 * while the search text is never null but may be empty.
 */
class ActivitiesHistoryCursorLoader(context: Context, private val mSearchQuery: String, private val mTypeSelected: String?, private val mDateSelected: String?) : BaseCursorLoader(context) {

    override fun loadInBackground(): Cursor? {

        // Stays null when no filter applies, so the query runs with no WHERE condition.
        var selection: String? = null

        if (false == AppString.isEmpty(mSearchQuery)) {
            val terms = StringBuilder()
            // Quotes are turned into spaces so the text cannot end the SQL literal early.
            // Splitting on single spaces leaves empty words where spaces repeat, and those are
            // skipped.
            for (word in TextUtils.split(mSearchQuery.replace("\"", " ").replace("'", " "), " ")) {
                if (word.isEmpty()) continue
                // Each word gets a trailing star, which makes it a prefix term in the SQLite
                // full-text match; for example, the input ab  cd gives the terms ab* cd*.
                terms.append(word).append("*").append(" ")
            }
            // Matching against the table name searches all of its indexed columns. The space left
            // after the last term is trimmed off.
            val match = ActivityHistoryView.TABLE_NAME + " MATCH " + "'" + terms.toString().trim { it <= ' ' } + "'"

            selection = match
        }

        if (mTypeSelected != null) {
            var selectionType: String? = null

            // Type names are compared ignoring case. A value that matches no branch leaves
            // selectionType null, so no type condition is added.
            when {
                mTypeSelected.equals("Call", ignoreCase = true) -> selectionType = ActivityHistoryView.Columns.TYPE + "=" + ActivityHistoryView.Type.ACTIVITY + " AND " + ActivityHistoryView.Columns.RECORD_TYPE + "='" + MSMActivity.Types.CALL + "'"
                mTypeSelected.equals("Meeting", ignoreCase = true) -> selectionType = ActivityHistoryView.Columns.TYPE + "=" + ActivityHistoryView.Type.ACTIVITY + " AND " + ActivityHistoryView.Columns.RECORD_TYPE + "='" + MSMActivity.Types.MEETING + "'"
                mTypeSelected.equals("Task", ignoreCase = true) -> selectionType = ActivityHistoryView.Columns.TYPE + "=" + ActivityHistoryView.Type.ACTIVITY + " AND " + ActivityHistoryView.Columns.RECORD_TYPE + "='" + MSMActivity.Types.TASK + "'"

                // The OR pair is wrapped in parentheses so it stays one condition once it is
                // joined by AND with the search or date clause.
                mTypeSelected.equals("QuestionnaireAndMerchandisingReport", ignoreCase = true) -> selectionType = "(" + ActivityHistoryView.Columns.TYPE + "=" + ActivityHistoryView.Type.QUESTIONNAIRE + " OR " + ActivityHistoryView.Columns.TYPE + "=" + ActivityHistoryView.Type.MERCHANDISING + ")"

                mTypeSelected.equals(MSMOrder.Types.DEGUSTATION, ignoreCase = true) -> selectionType = ActivityHistoryView.Columns.TYPE + "=" + ActivityHistoryView.Type.ORDER + " AND " + ActivityHistoryView.Columns.RECORD_TYPE + "='" + MSMOrder.Types.DEGUSTATION + "'"
                mTypeSelected.equals(MSMOrder.Types.ORDER, ignoreCase = true) -> selectionType = ActivityHistoryView.Columns.TYPE + "=" + ActivityHistoryView.Type.ORDER + " AND " + ActivityHistoryView.Columns.RECORD_TYPE + "='" + MSMOrder.Types.ORDER + "'"
                mTypeSelected.equals(MSMOrder.Types.PRICE_OFFER, ignoreCase = true) -> selectionType = ActivityHistoryView.Columns.TYPE + "=" + ActivityHistoryView.Type.ORDER + " AND " + ActivityHistoryView.Columns.RECORD_TYPE + "='" + MSMOrder.Types.PRICE_OFFER + "'"
                mTypeSelected.equals(MSMOrder.Types.PRICES_CHANGE, ignoreCase = true) -> selectionType = ActivityHistoryView.Columns.TYPE + "=" + ActivityHistoryView.Type.ORDER + " AND " + ActivityHistoryView.Columns.RECORD_TYPE + "='" + MSMOrder.Types.PRICES_CHANGE + "'"
                mTypeSelected.equals(MSMOrder.Types.PRODUCTS_RETURN, ignoreCase = true) -> selectionType = ActivityHistoryView.Columns.TYPE + "=" + ActivityHistoryView.Type.ORDER + " AND " + ActivityHistoryView.Columns.RECORD_TYPE + "='" + MSMOrder.Types.PRODUCTS_RETURN + "'"
                mTypeSelected.equals(MSMOrder.Types.SALES_REQUEST, ignoreCase = true) -> selectionType = ActivityHistoryView.Columns.TYPE + "=" + ActivityHistoryView.Type.ORDER + " AND " + ActivityHistoryView.Columns.RECORD_TYPE + "='" + MSMOrder.Types.SALES_REQUEST + "'"
                mTypeSelected.equals(MSMOrder.Types.TARE_LENDING, ignoreCase = true) -> selectionType = ActivityHistoryView.Columns.TYPE + "=" + ActivityHistoryView.Type.ORDER + " AND " + ActivityHistoryView.Columns.RECORD_TYPE + "='" + MSMOrder.Types.TARE_LENDING + "'"
                mTypeSelected.equals(MSMOrder.Types.TARE_RETURN, ignoreCase = true) -> selectionType = ActivityHistoryView.Columns.TYPE + "=" + ActivityHistoryView.Type.ORDER + " AND " + ActivityHistoryView.Columns.RECORD_TYPE + "='" + MSMOrder.Types.TARE_RETURN + "'"

            }

            // Joins with AND when a search clause already exists; otherwise the type clause
            // becomes the whole selection.
            if (selection != null && selectionType != null)
                selection += " AND " + selectionType
            else if (selectionType != null)
                selection = selectionType
        }
        if (mDateSelected != null) {
            var selectionDate: String? = null
            // Each date choice compares the record date with the current time from TimeHelper,
            // using SQLite date functions. A choice that matches no branch adds nothing.
            if (mDateSelected.equals("Future", ignoreCase = true)) {
                // Future and Previous compare whole seconds since the epoch, so a record at
                // exactly the current second matches neither.
                selectionDate = "strftime('%s', " + ActivityHistoryView.Columns.RECORD_DATE + ") > strftime('%s', '" + TimeHelper.getNowDate(TimeHelper.DATE_FORMAT) + "')"
            } else if (mDateSelected.equals("Previous", ignoreCase = true)) {
                selectionDate = "strftime('%s', " + ActivityHistoryView.Columns.RECORD_DATE + ") < strftime('%s', '" + TimeHelper.getNowDate(TimeHelper.DATE_FORMAT) + "')"
            } else if (mDateSelected.equals("Today", ignoreCase = true)) {
                // Today compares only the year, month and day, so any time of day on the current
                // date matches.
                selectionDate = "strftime('%Y-%m-%d', " + ActivityHistoryView.Columns.RECORD_DATE + ") = strftime('%Y-%m-%d', '" + TimeHelper.getNowDate(TimeHelper.DATE_FORMAT) + "')"
            } else if (mDateSelected.equals("Yesterday", ignoreCase = true)) {
                // Yesterday takes the current date in the short format and steps it back one day
                // with the DATE modifier.
                selectionDate = "strftime('%Y-%m-%d', " + ActivityHistoryView.Columns.RECORD_DATE + ") = DATE('" + TimeHelper.getNowDate(TimeHelper.DATE_FORMAT_SHORT) + "', '-1 day')"
            } else if (mDateSelected.equals("ThisWeek", ignoreCase = true)) {
                // The week number from %W starts weeks on Monday. It is paired with the year so
                // that the same week number in another year does not match.
                selectionDate = "strftime('%Y-%W', " + ActivityHistoryView.Columns.RECORD_DATE + ") = strftime('%Y-%W', '" + TimeHelper.getNowDate(TimeHelper.DATE_FORMAT) + "')"
            } else if (mDateSelected.equals("PreviousWeek", ignoreCase = true)) {
                // Both sides are moved to the Monday of their week, with now taken back one week
                // first, so the previous week also matches across a year end.
                selectionDate = "DATE(" + ActivityHistoryView.Columns.RECORD_DATE + ", '-6 days', 'weekday 1') = DATE('" + TimeHelper.getNowDate(TimeHelper.DATE_FORMAT) + "', '-13 days', 'weekday 1')"
            } else if (mDateSelected.equals("ThisMonth", ignoreCase = true)) {
                selectionDate = "strftime('%Y-%m', " + ActivityHistoryView.Columns.RECORD_DATE + ") = strftime('%Y-%m', '" + TimeHelper.getNowDate(TimeHelper.DATE_FORMAT) + "')"
            } else if (mDateSelected.equals("PreviousMonth", ignoreCase = true))
                // Compares the year and month of the record with those of the month before the
                // current one, so the year rollover is handled.
                selectionDate = "strftime('%Y-%m', " + ActivityHistoryView.Columns.RECORD_DATE + ") = strftime('%Y-%m', '" + TimeHelper.getNowDate(TimeHelper.DATE_FORMAT) + "', 'start of month', '-1 month')"

            if (selection != null && selectionDate != null)
                selection += " AND " + selectionDate
            else if (selectionDate != null)
                selection = selectionDate
        }


        // The row cap travels in the sort-order argument. Ordering by record date ascending and
        // then applying LIMIT 1000 keeps the 1000 oldest matching records.
        return this.context.contentResolver.query(
                ActivityHistoryView.CONTENT_URI,
                arrayOf("*"),
                selection,
                null,
                ActivityHistoryView.Columns.RECORD_DATE + " ASC LIMIT 1000"
        )
    }
}
