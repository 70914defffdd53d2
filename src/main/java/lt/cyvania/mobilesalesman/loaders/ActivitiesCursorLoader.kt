/*
 * Loads activity rows from the activities view content URI as a Cursor, filtered by a free-text
 * search, an activity type or status label, a start-date label or short date, and a region that is
 * either a city fragment or a request for nearby customers. The constructor stores the context and
 * filter values. loadInBackground then builds one SQL selection string in a fixed order: search,
 * then type, then date, then region. Each stage that matches either starts the selection or
 * appends to it with AND. Sorting comes from SortingHelper, and the finished selection goes to the
 * content resolver with no selection arguments.
 */
package lt.cyvania.mobilesalesman.loaders

import android.annotation.SuppressLint
import android.content.Context
import android.database.Cursor
import android.graphics.PointF
import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.data.models.ActivitiesView
import lt.cyvania.mobilesalesman.data.models.MSMActivity
import lt.cyvania.mobilesalesman.helpers.LocationUpdatesHelper
import lt.cyvania.mobilesalesman.helpers.SortingHelper
import lt.cyvania.mobilesalesman.helpers.TimeHelper
import lt.cyvania.mobilesalesman.system.configurations.CRMConfig
import lt.cyvania.utils.AppDistance
import lt.cyvania.utils.AppLog
import lt.cyvania.utils.AppString

/**
 * Each filter may be null, and a null filter adds no condition. search and region are vars because
 * loadInBackground overwrites them with their quote-stripped values, so a later load reuses the
 * stripped text.
 */
class ActivitiesCursorLoader(parent: Context,
                             private var search: String?,
                             private val type: String?,
                             private val startDate: String?,
                             private var region: String?) : BaseCursorLoader(parent) {

    /**
     * Holds the constructor's Context for the content resolver, SortingHelper,
     * LocationUpdatesHelper and CRMConfig calls. The annotation only silences lint's warning about
     * keeping a Context in a field.
     */
    @SuppressLint("StaticFieldLeak")
    protected var parent: Context

    init {
        this.parent = parent
        AppLog.fd(TAG, "ActivitiesCursorLoader")
    }

    /**
     * Runs the four filter stages in order and returns whatever the resolver returns, which may be
     * null. With every filter null, selection stays null and the query returns all rows of the
     * view.
     */
    override fun loadInBackground(): Cursor? {
        AppLog.fd(TAG, "loadInBackground+++")
        val cr = parent.contentResolver

        val projection =
                arrayOf("*")
        val sortBy = SortingHelper.getActivitySortBy(parent) + " " + SortingHelper.getActivitySortOrder(parent)
        // A null sort order leaves the ordering to the provider's default.
        val sortOrder = if (AppString.isEmpty(sortBy)) null else sortBy
        var selection: String? = null
        // An empty search string is treated like null. Single quotes are removed so the term
        // cannot end the quoted LIKE literal early; for example, O'Neil becomes ONeil. The
        // resulting condition is "(subject LIKE '%ONeil%' OR ... street LIKE '%ONeil%' )". The
        // parentheses keep the five ORs grouped when later stages append AND clauses.
        if (search != null && search!!.length != 0) {
            search = search!!.replace("'", "")
            selection =
                    "(" + ActivitiesView.Columns.ACTIVITY_SUBJECT + " LIKE '%" + search + "%' OR " +
                            ActivitiesView.Columns.ACTIVITY_COMMENT + " LIKE '%" + search + "%' OR " +
                            ActivitiesView.Columns.CUSTOMER_NAME + " LIKE '%" + search + "%' OR " +
                            ActivitiesView.Columns.CUSTOMER_CITY + " LIKE '%" + search + "%' OR " +
                            ActivitiesView.Columns.CUSTOMER_STREET + " LIKE '%" + search + "%' ) "
        }

        // The type is matched against localized resource labels. This branch appends to an
        // existing search condition, and the else branch below builds the same conditions as a
        // fresh selection. A label that matches none of the six cases adds nothing.
        if (selection != null && type != null) {
            if (type == context.getText(R.string.activity_type_call)) {
                selection += " AND " +
                        ActivitiesView.Columns.ACTIVITY_TYPE + " = '" + MSMActivity.Types.CALL + "' "
            } else if (type == context.getText(R.string.activity_type_meeting)) {
                selection += " AND " +
                        ActivitiesView.Columns.ACTIVITY_TYPE + " = '" + MSMActivity.Types.MEETING + "' "
            }
            else if (type == context.getText(R.string.activity_type_task)) {
                // The task label selects only tasks that are also in the planned status, not every
                // task.
                selection += " AND " +
                        ActivitiesView.Columns.ACTIVITY_TYPE + " = '" + MSMActivity.Types.TASK + "' " +
                                "AND " +
                                ActivitiesView.Columns.ACTIVITY_STATUS + " = '" +
                                    MSMActivity.Statuses.TASK_PLANNED + "' "
            } else if (type == context.getText(R.string.activity_type_status_held)) {
                // The held, in-progress and planned labels each filter by status across all three
                // activity kinds. They are OR'd inside parentheses so the group stays intact when
                // ANDed.
                selection += " AND " + "(" + ActivitiesView.Columns.ACTIVITY_STATUS + " = '" + MSMActivity.Statuses.CALL_HELD + "' OR " +
                        ActivitiesView.Columns.ACTIVITY_STATUS + " = '" + MSMActivity.Statuses.MEETING_HELD + "' OR " +
                        ActivitiesView.Columns.ACTIVITY_STATUS + " = '" + MSMActivity.Statuses.TASK_COMPLETED + "'  ) "
            } else if (type == context.getText(R.string.activity_type_status_in_progress)) {
                selection += " AND " + "(" + ActivitiesView.Columns.ACTIVITY_STATUS + " = '" + MSMActivity.Statuses.CALL_IN_PROGRESS + "' OR " +
                        ActivitiesView.Columns.ACTIVITY_STATUS + " = '" + MSMActivity.Statuses.MEETING_IN_PROGRESS + "' OR " +
                        ActivitiesView.Columns.ACTIVITY_STATUS + " = '" + MSMActivity.Statuses.TASK_IN_PROGRESS + "'  ) "
            } else if (type == context.getText(R.string.activity_type_status_planned)) {
                selection += " AND " + "(" + ActivitiesView.Columns.ACTIVITY_STATUS + " = '" + MSMActivity.Statuses.CALL_PLANNED + "' OR " +
                        ActivitiesView.Columns.ACTIVITY_STATUS + " = '" + MSMActivity.Statuses.MEETING_PLANNED + "' OR " +
                        ActivitiesView.Columns.ACTIVITY_STATUS + " = '" + MSMActivity.Statuses.TASK_PLANNED + "'  ) "
            }
        } else {
            // Reached when no search condition exists, or when type is null. In that case this if
            // skips, and selection keeps whatever the search stage produced.
            if (type != null) {
                if (type == context.getText(R.string.activity_type_call)) {
                    selection = ActivitiesView.Columns.ACTIVITY_TYPE + " = '" + MSMActivity.Types.CALL + "' "
                } else if (type == context.getText(R.string.activity_type_meeting)) {
                    selection = ActivitiesView.Columns.ACTIVITY_TYPE + " = '" + MSMActivity.Types.MEETING + "' "
                } else if (type == context.getText(R.string.activity_type_task)) {
                    selection = ActivitiesView.Columns.ACTIVITY_TYPE + " = '" + MSMActivity.Types.TASK + "' " +
                            "AND " +
                            ActivitiesView.Columns.ACTIVITY_STATUS + " = '" +
                            MSMActivity.Statuses.TASK_PLANNED + "' "
                } else if (type == context.getText(R.string.activity_type_status_held)) {
                    selection = "(" + ActivitiesView.Columns.ACTIVITY_STATUS + " = '" + MSMActivity.Statuses.CALL_HELD + "' OR " +
                            ActivitiesView.Columns.ACTIVITY_STATUS + " = '" + MSMActivity.Statuses.MEETING_HELD + "' OR " +
                            ActivitiesView.Columns.ACTIVITY_STATUS + " = '" + MSMActivity.Statuses.TASK_COMPLETED + "') "
                } else if (type == context.getText(R.string.activity_type_status_in_progress)) {
                    selection = "(" + ActivitiesView.Columns.ACTIVITY_STATUS + " = '" + MSMActivity.Statuses.CALL_IN_PROGRESS + "' OR " +
                            ActivitiesView.Columns.ACTIVITY_STATUS + " = '" + MSMActivity.Statuses.MEETING_IN_PROGRESS + "' OR " +
                            ActivitiesView.Columns.ACTIVITY_STATUS + " = '" + MSMActivity.Statuses.TASK_IN_PROGRESS + "') "
                } else if (type == context.getText(R.string.activity_type_status_planned)) {
                    selection = "(" + ActivitiesView.Columns.ACTIVITY_STATUS + " = '" + MSMActivity.Statuses.CALL_PLANNED + "' OR " +
                            ActivitiesView.Columns.ACTIVITY_STATUS + " = '" + MSMActivity.Statuses.MEETING_PLANNED + "' OR " +
                            ActivitiesView.Columns.ACTIVITY_STATUS + " = '" + MSMActivity.Statuses.TASK_PLANNED + "') "
                }
            }
        }

        // Each fixed label picks a SQLite comparison between the activity start date and the
        // current time from TimeHelper. The '%s' comparisons use epoch seconds, so they order by
        // full timestamp. The '%Y-%m-%d', '%Y-%W' and '%Y-%m' forms compare calendar day, year
        // plus week number, and year plus month.
        if (startDate != null) {
            var dateSelection: String? = null
            if (startDate.equals("B\u016bsimos veiklos")) {
                dateSelection = "strftime('%s', " + ActivitiesView.Columns.ACTIVITY_START_DATE + ")" + " > " + "strftime('%s', " +
                        "'" + TimeHelper.getNowDate(TimeHelper.DATE_FORMAT) + "')"
            } else if (startDate.equals("Pra\u0117jusios veiklos")) {
                dateSelection = "strftime('%s', " + ActivitiesView.Columns.ACTIVITY_START_DATE + ")" + " < " +
                        "strftime('%s', " + "'" + TimeHelper.getNowDate(TimeHelper.DATE_FORMAT) + "')"
            } else if (startDate.equals("\u0160iandienos")) {
                dateSelection = "strftime('%Y-%m-%d', " + ActivitiesView.Columns.ACTIVITY_START_DATE + ")" + " = " +
                        "strftime('%Y-%m-%d', '" + TimeHelper.getNowDate(TimeHelper.DATE_FORMAT) + "')"
            } else if (startDate.equals("Vakar dienos")) {
                // This branch uses the short date format and SQLite DATE(..., '-1 day') to get the
                // day before today. The start date's day is then compared with it.
                dateSelection = "strftime('%Y-%m-%d', " + ActivitiesView.Columns.ACTIVITY_START_DATE + ") = " +
                        "DATE('" + TimeHelper.getNowDate(TimeHelper.DATE_FORMAT_SHORT) + "', '-1 day')"
            } else if (startDate.equals("\u0160ios savait\u0117s")) {
                // '%Y-%W' joins the year with its week number, so the same week number in another
                // year does not match.
                dateSelection = "strftime('%Y-%W', " + ActivitiesView.Columns.ACTIVITY_START_DATE + ")" + " = " +
                        "strftime('%Y-%W', '" + TimeHelper.getNowDate(TimeHelper.DATE_FORMAT) + "')"
            } else if (startDate.equals("Praeitos savait\u0117s")) {
                // Both sides are moved to the Monday of their week, with now taken back one week
                // first, so the previous week also matches across a year end.
                dateSelection = "DATE(" + ActivitiesView.Columns.ACTIVITY_START_DATE + ", '-6 days', 'weekday 1') = DATE(" +
                        "'" + TimeHelper.getNowDate(TimeHelper.DATE_FORMAT) + "', '-13 days', 'weekday 1')"
            } else if (startDate.equals("\u0160io m\u0117nesio")) {
                dateSelection = "strftime('%Y-%m', " + ActivitiesView.Columns.ACTIVITY_START_DATE + ")" + " = " +
                        "strftime('%Y-%m', '" + TimeHelper.getNowDate(TimeHelper.DATE_FORMAT) + "')"
            } else if (startDate.equals("Praeito m\u0117nesio")) {
                // Year and month are compared with now moved to the start of the previous month,
                // so January matches December of the year before.
                dateSelection = "strftime('%Y-%m', " + ActivitiesView.Columns.ACTIVITY_START_DATE + ") = strftime('%Y-%m', " +
                        "'" + TimeHelper.getNowDate(TimeHelper.DATE_FORMAT) + "', 'start of month', '-1 month')"
            } else if (TimeHelper.isShortDateValid(startDate)) {
                // Any other value that TimeHelper accepts as a short date is matched by calendar
                // day. A value that is neither a known label nor a valid date leaves dateSelection
                // null and adds no date condition.
                dateSelection = "strftime('%Y-%m-%d', " + ActivitiesView.Columns.ACTIVITY_START_DATE + ")" + " = " +
                        "strftime('%Y-%m-%d', " + "'" + startDate + "')"
            }

            // The date condition joins any earlier conditions with AND, or becomes the whole
            // selection when there are none.
            if (selection != null && dateSelection != null) {
                selection += " AND " + dateSelection
            } else if (dateSelection != null) {
                selection = dateSelection
            }
        }

        // A region containing "nearby" switches to a coordinate bounding box around the current
        // location. Any other non-null region is treated as a city substring.
        if (region != null && region!!.contains("nearby")) {
            // Get coordinates
            val currentLocation = LocationUpdatesHelper.getInstance(parent).getCurrentLocation()
            // The PointF passed to calculateDerivedPosition carries longitude as x and latitude as
            // y. The box conditions below rely on that.
            val longitude = currentLocation.longitude
            val latitude = currentLocation.latitude

            // Get radius
            val radius =
                    CRMConfig.getInstance(parent).getString(CRMConfig.Params.LOCATION_RADIUS).toDouble()

            // Calculate east
            val eastCoordinates = AppDistance.calculateDerivedPosition(PointF(longitude.toFloat(), latitude.toFloat()), radius * 1.0, 0.0)

            // Calculate north
            val northCoordinates = AppDistance.calculateDerivedPosition(PointF(longitude.toFloat(), latitude.toFloat()), radius * 1.0, 90.0)

            // Calculate west
            val westCoordinates = AppDistance.calculateDerivedPosition(PointF(longitude.toFloat(), latitude.toFloat()), radius * 1.0, 180.0)

            // Calculate south
            val southCoordinates = AppDistance.calculateDerivedPosition(PointF(longitude.toFloat(), latitude.toFloat()), radius * 1.0, 270.0)

            // The box uses the x of the points at bearings 180 and 0 as longitude bounds, and the
            // y of those at 90 and 270 as latitude bounds. For example, x values 25.1 and 25.3
            // give "LONG > 25.1 AND LONG < 25.3". The comparisons are strict, so customers exactly
            // on an edge are excluded.
            if (selection != null) {
                selection +=
                        " AND " + ActivitiesView.Columns.CUSTOMER_LOCATION_LONG + " > " + westCoordinates.x.toString() +
                                " AND " + ActivitiesView.Columns.CUSTOMER_LOCATION_LONG + " < " + eastCoordinates.x.toString() +
                                " AND " + ActivitiesView.Columns.CUSTOMER_LOCATION_LAT + " < " + northCoordinates.y.toString() +
                                " AND " + ActivitiesView.Columns.CUSTOMER_LOCATION_LAT + " > " + southCoordinates.y.toString()
            } else {
                // The same four box conditions, used as the whole selection when no earlier stage
                // produced one.
                selection =
                        ActivitiesView.Columns.CUSTOMER_LOCATION_LONG + " > " + westCoordinates.x.toString() +
                                " AND " + ActivitiesView.Columns.CUSTOMER_LOCATION_LONG + " < " + eastCoordinates.x.toString() +
                                " AND " + ActivitiesView.Columns.CUSTOMER_LOCATION_LAT + " < " + northCoordinates.y.toString() +
                                " AND " + ActivitiesView.Columns.CUSTOMER_LOCATION_LAT + " > " + southCoordinates.y.toString()
            }
        } else if (region != null) {
            if (selection != null) {
                // Quotes are stripped before the city substring is built, for the same reason as
                // the search term. The field is reassigned, so the stripped value stays for later
                // loads.
                region = region!!.replace("'", "")
                selection +=
                        " AND " + ActivitiesView.Columns.CUSTOMER_CITY + " LIKE '%" + region + "%' "
            } else {
                region = region!!.replace("'", "")
                selection =
                        ActivitiesView.Columns.CUSTOMER_CITY + " LIKE '%" + region + "%' "
            }
        }

        // All columns are requested with "*", and every filter value is already inlined, which is
        // why no selection arguments are passed.
        val c = cr.query(ActivitiesView.CONTENT_URI, projection, selection, null, sortOrder)

        AppLog.fd(TAG, "loadInBackground---")

        return c
    }

    companion object {
        /**
         * Log tag taken from the class's simple name, used for the entry and exit log lines.
         */
        protected val TAG = ActivitiesCursorLoader::class.java.simpleName
    }
}
