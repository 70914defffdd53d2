/*
 * Builds an SQL filter and sort order for the customers view from up to five optional filter
 * strings, then queries the content provider in the background. Each condition is added to one
 * where string and joined with AND, in this order: text search, then either a nearby bounding box
 * or a city match, then the last-visit period, then the sign of the turnover change. The debt
 * value builds a separate selection that is added last in parentheses; it can also change the sort
 * order or run a second query on questionnaire reports. All values are written straight into the
 * SQL, so no selection arguments are passed.
 */
package lt.cyvania.mobilesalesman.loaders

import android.annotation.SuppressLint
import android.content.Context
import android.content.CursorLoader
import android.database.Cursor
import android.graphics.PointF
import android.location.Location
import lt.cyvania.mobilesalesman.data.models.CustomersView
import lt.cyvania.mobilesalesman.data.models.MSMQuestionnaireReport
import lt.cyvania.mobilesalesman.helpers.LocationUpdatesHelper
import lt.cyvania.mobilesalesman.helpers.SortingHelper
import lt.cyvania.mobilesalesman.helpers.TimeHelper
import lt.cyvania.mobilesalesman.system.configurations.CRMConfig
import lt.cyvania.utils.AppCursor
import lt.cyvania.utils.AppDistance
import lt.cyvania.utils.AppString

/**
 * Each filter argument may be null, and a null value turns that filter off.
 */
class CustomersCursorLoader(
    @field:SuppressLint("StaticFieldLeak")
    private var parent: Context, private var search: String?, private var debt: String?,
    private var city: String?, private val lastActivity: String?, private var turnover: String?
) : CursorLoader(parent) {
    /**
     * Runs on the loader's worker thread and returns the provider's cursor, or whatever the
     * provider returns when it has no result.
     */
    override fun loadInBackground(): Cursor? {
        val contentResolver = parent.contentResolver
        val projection = arrayOf("*")
        var sortOrder: String? =
            SortingHelper.getCustomerSortBy(parent) + " " + SortingHelper.getCustomerSortOrder(
                parent
            )
        // A null sort order lets the provider use its default ordering.
        if (AppString.isEmpty(sortOrder)) {
            sortOrder = null
        }
        var where: String? = null
        if (search != null && search!!.isNotEmpty()) {
            // Single quotes are removed because the text goes inside a quoted SQL literal, where a
            // quote would end the literal early.
            search = search?.replace("'", "")
            where =
                "(" + CustomersView.Columns.CUSTOMER_NAME + " LIKE '%" + search + "%' OR " + CustomersView.Columns.CUSTOMER_CITY + " LIKE '%" + search + "%' OR " + CustomersView.Columns.CUSTOMER_STREET + " LIKE '%" + search + "%' )"
        }
        // Any city value containing "nearby" switches from a name match to a coordinate box around
        // the device's current location.
        if (city != null && city!!.contains("nearby")) {
            val currentLocation: Location =
                LocationUpdatesHelper.getInstance(parent).getCurrentLocation()
            // The radius comes from the configuration as a string, so a value that is not a number
            // throws here.
            val distance: Double =
                CRMConfig.getInstance(parent).getString(CRMConfig.Params.LOCATION_RADIUS)
                    .toDouble()
            val startPoint = PointF(
                currentLocation.longitude.toFloat(),
                currentLocation.latitude.toFloat()
            )
            // Four points are derived at bearings 0, 90, 180 and 270 degrees, at the configured
            // distance from the start point; their coordinates become the box's limits.
            val north = AppDistance.calculateDerivedPosition(
                startPoint,
                distance * 1.0,
                0.0
            )
            val east = AppDistance.calculateDerivedPosition(
                startPoint,
                distance * 1.0,
                90.0
            )
            val south = AppDistance.calculateDerivedPosition(
                startPoint,
                distance * 1.0,
                180.0
            )
            val west = AppDistance.calculateDerivedPosition(
                startPoint,
                distance * 1.0,
                270.0
            )
            val area =
                CustomersView.Columns.CUSTOMER_LOCATION_LONG + " > " + south.x + " AND " + CustomersView.Columns.CUSTOMER_LOCATION_LONG + " < " + north.x + " AND " + CustomersView.Columns.CUSTOMER_LOCATION_LAT + " < " + east.y + " AND " + CustomersView.Columns.CUSTOMER_LOCATION_LAT + " > " + west.y
            if (where != null) {
                where = "$where AND $area"
            } else {
                where = area
            }
        } else if (city != null) {
            // City text is stripped of quotes for the same reason as the search text, then matched
            // as a substring of the customer's city.
            city = city?.replace("'", "")
            if (where != null) {
                where =
                    where + " AND " + CustomersView.Columns.CUSTOMER_CITY + " LIKE '%" + city + "%'"
            } else {
                where = CustomersView.Columns.CUSTOMER_CITY + " LIKE '%" + city + "%'"
            }
        }
        if (lastActivity != null) {
            var act: String? = null
            // Compares only the year, month and day of the last visit with today's date.
            if (lastActivity.contains("Šiandien")) {
                act =
                    "strftime('%Y-%m-%d', " + CustomersView.Columns.CUSTOMER_LAST_VISIT_DATE + ") = strftime('%Y-%m-%d', '" + TimeHelper.getNowDate(
                        TimeHelper.DATE_FORMAT
                    ) + "')"
            } else if (lastActivity.contains("Vakar")) {
                // Matches visits on the day before the current date.
                act =
                    "strftime('%Y-%m-%d', " + CustomersView.Columns.CUSTOMER_LAST_VISIT_DATE + ") = DATE('" + TimeHelper.getNowDate(
                        TimeHelper.DATE_FORMAT_SHORT
                    ) + "', '-1 day')"
            } else if (lastActivity.contains("Šią savaitę")) {
                // %W numbers weeks starting on Monday, so the visit must fall in the same year and
                // week number as now.
                act =
                    "strftime('%Y-%W', " + CustomersView.Columns.CUSTOMER_LAST_VISIT_DATE + ") = strftime('%Y-%W', '" + TimeHelper.getNowDate(
                        TimeHelper.DATE_FORMAT
                    ) + "')"
            } else if (lastActivity.contains("Praeitą savaitę")) {
                // Both sides are moved to the Monday of their week, with now taken back one week
                // first, so the previous week also matches across a year end.
                act =
                    "DATE(" + CustomersView.Columns.CUSTOMER_LAST_VISIT_DATE + ", '-6 days', 'weekday 1') = DATE('" + TimeHelper.getNowDate(
                        TimeHelper.DATE_FORMAT
                    ) + "', '-13 days', 'weekday 1')"
            } else if (lastActivity.contains("Šį mėnesį")) {
                // Matches visits in the same year and month as now.
                act =
                    "strftime('%Y-%m', " + CustomersView.Columns.CUSTOMER_LAST_VISIT_DATE + ") = strftime('%Y-%m', '" + TimeHelper.getNowDate(
                        TimeHelper.DATE_FORMAT
                    ) + "')"
            } else if (lastActivity.contains("Praeitą mėnesį")) {
                // Matches the year and month of the month before the current one.
                act =
                    "strftime('%Y-%m', " + CustomersView.Columns.CUSTOMER_LAST_VISIT_DATE + ") = strftime('%Y-%m', '" + TimeHelper.getNowDate(
                        TimeHelper.DATE_FORMAT
                    ) + "', 'start of month', '-1 month')"
            }
            // A lastActivity value that matches none of the labels adds no condition.
            if (where != null && act != null) {
                where = where + " AND " + act
            } else if (act != null) {
                where = act
            }
        }
        if (turnover != null && turnover!!.contains("Teigiami")) {
            // Empty turnover values become NULL, which a WHERE clause treats as false, so such
            // rows are dropped. For example, '' gives NULL and is excluded, while '12.5' passes
            // the > 0 test.
            val turnoverQuery =
                "CASE WHEN " + CustomersView.Columns.CUSTOMER_TURNOVER_DELTA + " IS '' THEN NULL ELSE CAST(" + CustomersView.Columns.CUSTOMER_TURNOVER_DELTA + " AS REAL) > 0 END"
            if (where != null) {
                where = "$where AND $turnoverQuery"
            } else {
                where = turnoverQuery
            }
        } else if (turnover != null && turnover!!.contains("Neigiami")) {
            val turnoverQuery =
                "CASE WHEN " + CustomersView.Columns.CUSTOMER_TURNOVER_DELTA + " IS '' THEN NULL ELSE CAST(" + CustomersView.Columns.CUSTOMER_TURNOVER_DELTA + " AS REAL) < 0 END"
            if (where != null) {
                where = "$where AND $turnoverQuery"
            } else {
                where = turnoverQuery
            }
        } else if (turnover != null && turnover!!.contains("Nepakitę")) {
            val turnoverQuery =
                "CASE WHEN " + CustomersView.Columns.CUSTOMER_TURNOVER_DELTA + " IS '' THEN NULL ELSE CAST(" + CustomersView.Columns.CUSTOMER_TURNOVER_DELTA + " AS REAL) = 0 END"
            if (where != null) {
                where = "$where AND $turnoverQuery"
            } else {
                where = turnoverQuery
            }
        }

        // The debt filter is built apart from the others and added in parentheses at the end, so
        // its own ORs cannot mix with the earlier ANDs.
        var selection: String? = null
        if (debt != null) {
            when (debt) {
                "Su praterminuotomis skolomis" -> {
                    // Keeps only customers whose overdue debt is a positive number; empty values
                    // are dropped, as in the turnover filter.
                    selection =
                        "CASE WHEN " + CustomersView.Columns.CUSTOMER_OUTDATED_DEBT + " IS '' THEN NULL ELSE CAST(" + CustomersView.Columns.CUSTOMER_OUTDATED_DEBT + " AS REAL) > 0 END"
                }
                "Be praterminuotų skolų" -> {
                    selection = """ ${CustomersView.Columns.CUSTOMER_OUTDATED_DEBT}='' """
                }
                "Blokuoti" -> {
                    selection =
                        """ ${CustomersView.Columns.CUSTOMER_BLOCKED} IN (1, 2, 3) """
                }
                "Klientai su įranga" -> {
                    selection =
                        """ ${CustomersView.Columns.CUSTOMER_EQUIPMENT_COUNT} > 0 """
                    // Customers whose equipment changed are listed first, and the user's chosen
                    // order follows.
                    sortOrder =
                        CustomersView.Columns.CUSTOMER_WAS_EQUIPMENT_CHANGE + " DESC, " + sortOrder
                }
                "Clients with new product presentation", "Klientai su naujo produkto pristatymu" -> {
                    // Collects the distinct customer IDs that have a new-product-presentation
                    // report, to build an OR list of IDs.
                    val cursor = contentResolver.query(
                        MSMQuestionnaireReport.CONTENT_URI,
                        arrayOf("DISTINCT " + MSMQuestionnaireReport.Columns.CUSTOMER_ID),
                        MSMQuestionnaireReport.Columns.TYPE + " = ?",
                        arrayOf("NEW_PRODUCT_PRESENTATION"), null
                    )
                    val count = cursor!!.count
                    cursor.moveToFirst()
                    val stringBuilder = StringBuilder()
                    var i = 0
                    // The loop stops at the row count or when the cursor passes the last row,
                    // whichever comes first.
                    while (i < count && !cursor.isAfterLast) {
                        stringBuilder.append(CustomersView.Columns.CUSTOMER_ID)
                        stringBuilder.append(" = ")
                        stringBuilder.append(
                            AppCursor.getString(
                                cursor,
                                MSMQuestionnaireReport.Columns.CUSTOMER_ID
                            )
                        )
                        cursor.moveToNext()
                        // An OR is always added after each ID, so the list must be closed with one
                        // more term after the loop.
                        stringBuilder.append(" OR ")
                        i++
                    }
                    cursor.close()
                    // The final "= 0" term closes the trailing OR and still gives a valid
                    // condition when no reports exist. For example, IDs 5 and 7 give "id = 5 OR id
                    // = 7 OR id = 0".
                    stringBuilder.append(CustomersView.Columns.CUSTOMER_ID).append(" = 0")
                    selection = stringBuilder.toString()

                }
            }
        }
        // Parentheses keep the selection's OR terms inside the AND with the earlier conditions.
        if (where != null && selection != null) {
            where += " AND ($selection)"
        } else if (selection != null) {
            where = selection
        }
        // A where value that is still null asks the provider for every customer row.
        return contentResolver.query(
            CustomersView.CONTENT_URI,
            projection,
            where,
            null,
            sortOrder
        )
    }
}
