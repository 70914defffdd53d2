/*
 * Builds an AND-joined SQL selection over the orders view and queries it on a background thread,
 * sorted by the saved sort column and direction. Filters are applied in fixed order: free text,
 * region, relative creation-date label, order type and status label. A region containing "nearby"
 * becomes a coordinate box around the device's current location; any other region becomes a city
 * substring. Every query finally requires a positive product count, so orders without products are
 * never returned.
 */
package lt.cyvania.mobilesalesman.loaders

import android.annotation.SuppressLint
import android.content.Context
import android.content.CursorLoader
import android.database.Cursor
import android.graphics.PointF
import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.data.models.CustomersView
import lt.cyvania.mobilesalesman.data.models.MSMOrder
import lt.cyvania.mobilesalesman.data.models.OrdersView
import lt.cyvania.mobilesalesman.helpers.LocationUpdatesHelper
import lt.cyvania.mobilesalesman.helpers.SortingHelper
import lt.cyvania.mobilesalesman.helpers.TimeHelper
import lt.cyvania.mobilesalesman.system.configurations.CRMConfig
import lt.cyvania.utils.AppDistance
import lt.cyvania.utils.AppString

class OrdersCursorLoader(parent: Context, private var search: String?, private var region: String?, private val createdDate: String?, private val type: String, private val status: String) : CursorLoader(parent) {

    @SuppressLint("StaticFieldLeak")
    protected var parent: Context = parent


    // Query data in Background
    override fun loadInBackground(): Cursor? {
        val contentResolver = this.parent.contentResolver
        val projection = arrayOf("*")

        // The column and direction come from saved sorting preferences. When the result counts as
        // empty, null is passed so the provider's default ordering applies.
        var order:String? = SortingHelper.getOrderSortBy(this.parent) + " " + SortingHelper.getOrderSortOrder(this.parent)
        if (AppString.isEmpty(order)) {
            order = null
        }

        var selection: String? = null
        var searchSelection: String?

        if (!AppString.isEmpty(this.search)) {
            this.search = this.search!!.replace("'", "")
            searchSelection = "("+OrdersView.Columns.ORDER_ID + " LIKE '%" + this.search + "%' OR "
            searchSelection += OrdersView.Columns.ORDER_COMMENT + " LIKE '%" + this.search + "%' OR "
            searchSelection += OrdersView.Columns.ORDER_CREATE_DATE + " LIKE '%" + this.search + "%' OR "
            searchSelection += OrdersView.Columns.ORDER_INVOICE_NO + " LIKE '%" + this.search + "%' OR "
            searchSelection += OrdersView.Columns.CUSTOMER_NAME + " LIKE '%" + this.search + "%' OR "
            searchSelection += OrdersView.Columns.CUSTOMER_CITY + " LIKE '%" + this.search + "%' OR "
            searchSelection += OrdersView.Columns.CUSTOMER_STREET + " LIKE '%" + this.search + "%' ) "

            selection = searchSelection
        }

        if (!AppString.isEmpty(this.region) && this.region!!.contains("nearby")) {

            val currentLocation = LocationUpdatesHelper.getInstance(this.parent).getCurrentLocation()
            val radius = CRMConfig.getInstance(this.parent).getString(CRMConfig.Params.LOCATION_RADIUS).toDouble()

            val mCenterPoint = PointF(currentLocation.longitude.toFloat(), currentLocation.latitude.toFloat())

            val RDistance = radius * 1.0

            // Four points are derived from the current position (x as longitude, y as latitude),
            // each at the radius distance along bearings 0, 90, 180 and 270 degrees.
            val NorthRightDistancePoint = AppDistance.calculateDerivedPosition(mCenterPoint, RDistance, 0.0)
            val EastRightDistancePoint = AppDistance.calculateDerivedPosition(mCenterPoint, RDistance, 90.0)
            val SouthLeftDistancePoint = AppDistance.calculateDerivedPosition(mCenterPoint, RDistance, 180.0)
            val WestLeftDistancePoint = AppDistance.calculateDerivedPosition(mCenterPoint, RDistance, 270.0)

            // Comparisons are strict. Longitude is tested against the x of the 180 and 0 degree
            // points, and latitude against the y of the 270 and 90 degree points. These
            // CustomersView columns must also exist in the orders view being queried.
            searchSelection = CustomersView.Columns.CUSTOMER_LOCATION_LONG + " > " + SouthLeftDistancePoint.x + " AND " + CustomersView.Columns.CUSTOMER_LOCATION_LONG + " < " + NorthRightDistancePoint.x
            searchSelection += " AND " + CustomersView.Columns.CUSTOMER_LOCATION_LAT + " < " + EastRightDistancePoint.y + " AND " + CustomersView.Columns.CUSTOMER_LOCATION_LAT + " > " + WestLeftDistancePoint.y

            if (selection != null) {
                selection += " AND $searchSelection"
            }
            else {
                selection = searchSelection
            }
        }
        else if (!AppString.isEmpty(this.region)) {
            // Apostrophes are removed before the city LIKE, as with the search term.
            this.region = this.region!!.replace("'", "")
            searchSelection = "" + OrdersView.Columns.CUSTOMER_CITY + " LIKE '%" + this.region + "%' "

            if (!AppString.isEmpty(selection)) {
                selection += " AND $searchSelection"
            }
            else {
                selection = searchSelection
            }
        }



        if (createdDate != null) {
            // Today and yesterday compare only the date part, so an order created at any time of
            // day matches.
            val today = "strftime('%Y-%m-%d', " + OrdersView.Columns.ORDER_CREATE_DATE + ") = strftime('%Y-%m-%d', '" + TimeHelper.getNowDate(TimeHelper.DATE_FORMAT) + "')"
            val yesterday = "strftime('%Y-%m-%d', " + OrdersView.Columns.ORDER_CREATE_DATE + ") = DATE('" + TimeHelper.getNowDate(TimeHelper.DATE_FORMAT_SHORT) + "', '-1 day')"
            // %W numbers weeks from Monday, so Monday to Sunday share one value. Days before a
            // year's first Monday are week 00, so near New Year this range only covers days of the
            // current year.
            val thisWeek = "strftime('%Y-%W', " + OrdersView.Columns.ORDER_CREATE_DATE + ") = strftime('%Y-%W', '" + TimeHelper.getNowDate(TimeHelper.DATE_FORMAT) + "')"
            // The previous week (Monday to Sunday) and the previous month are worked out from the
            // current date, so they may fall in the previous year.
            val lastWeek = "strftime('%Y-%m-%d', "+OrdersView.Columns.ORDER_CREATE_DATE+") BETWEEN DATE('"+ TimeHelper.getNowDate(TimeHelper.DATE_FORMAT)+"', '-6 days', 'weekday 1', '-7 days') AND DATE('"+ TimeHelper.getNowDate(TimeHelper.DATE_FORMAT)+"', '-6 days', 'weekday 1', '-1 day')"
            // For the previous-week range: on a Wednesday, '-6 days' gives last Thursday, and
            // 'weekday 1' moves to this Monday. From there, '-7 days' gives last Monday and '-1
            // day' gives last Sunday. On a Monday the steps land on the same pair. BETWEEN on
            // Y-m-d strings includes both ends.
            val thisMonth = "strftime('%Y-%m', "+OrdersView.Columns.ORDER_CREATE_DATE+") = strftime('%Y-%m', '"+ TimeHelper.getNowDate(TimeHelper.DATE_FORMAT)+"')"
            // Months match on year-month text, so from any day in March, 'start of month', '-1
            // month' selects February.
            val lastMonth = "strftime('%Y-%m', "+OrdersView.Columns.ORDER_CREATE_DATE+") = strftime('%Y-%m', '"+ TimeHelper.getNowDate(TimeHelper.DATE_FORMAT)+"', 'start of month', '-1 month')"

            // Labels are tested in order with contains and the first match wins. An unmatched
            // label adds no date clause.
            val dateSelection =
                    when {
                        createdDate.contains("\u0160iandien") -> {
                            today
                        }
                        createdDate.contains("Vakar") -> {
                            yesterday
                        }
                        createdDate.contains("\u0160i\u0105 savait\u0119") -> {
                            thisWeek
                        }
                        createdDate.contains("Praeit\u0105 savait\u0119") -> {
                            lastWeek
                        }
                        createdDate.contains("\u0160\u012f m\u0117nes\u012f") -> {
                            thisMonth
                        }
                        createdDate.contains("Praeit\u0105 m\u0117nes\u012f") -> {
                            lastMonth
                        }
                        else -> null
                    }

            if (selection != null && dateSelection != null) {
                selection += " AND $dateSelection"
            }
            else if (dateSelection != null) {
                selection = dateSelection
            }
        }


        var typeSelection: String? = null
        // An empty type adds no type clause.
        if (!AppString.isEmpty(this.type)) {
            // Quotes are doubled so the type stays inside the SQL literal
            typeSelection = "" + OrdersView.Columns.ORDER_TYPE + " = '" + this.type.replace("'", "''") + "' "
        }
        if (!AppString.isEmpty(selection) && !AppString.isEmpty(typeSelection)) {
            selection += " AND $typeSelection"
        }
        else if (!AppString.isEmpty(typeSelection)) {
            selection = typeSelection
        }


        // The status is matched by position in the order_status array. Position 1 selects orders
        // with no status at all. Position 0, or a label not found in positions 1 to 6, adds no
        // status clause. Such a label reaches index 6, so the array needs at least seven entries.
        val statuses = this.parent.resources.getStringArray(R.array.order_status)
        var statusSelection: String? = null
        if (!AppString.isEmpty(this.status)) {
            if (this.status == statuses[1]) {
                statusSelection = OrdersView.Columns.ORDER_STATUS + " IS NULL"
            } else if (this.status == statuses[2]) {
                statusSelection = OrdersView.Columns.ORDER_STATUS + " = '" + MSMOrder.Status.CREATED + "' "
            } else if (this.status == statuses[3]) {
                statusSelection = OrdersView.Columns.ORDER_STATUS + " = '" + MSMOrder.Status.MERGED + "' "
            } else if (this.status == statuses[4]) {
                statusSelection = OrdersView.Columns.ORDER_STATUS + " = '" + MSMOrder.Status.APPROVED + "' "
            } else if (this.status == statuses[5]) {
                statusSelection = OrdersView.Columns.ORDER_STATUS + " = '" + MSMOrder.Status.DELIVERED + "' "
            } else if (this.status == statuses[6]) {
                statusSelection = OrdersView.Columns.ORDER_STATUS + " = '" + MSMOrder.Status.CANCELLED + "' "
            }
        }
        if (!AppString.isEmpty(selection) && !AppString.isEmpty(statusSelection)) {
            selection += " AND $statusSelection"
        }
        else if (!AppString.isEmpty(statusSelection)) {
            selection = statusSelection
        }

        // This clause is always added, so orders with no products never appear and the selection
        // passed to the query is never null.
        if (!AppString.isEmpty(selection)) {
            selection += " AND " + OrdersView.Columns.PRODUCT_COUNT+" > 0 "
        }
        else {
            selection = OrdersView.Columns.PRODUCT_COUNT+" > 0 "
        }

        return contentResolver.query(OrdersView.CONTENT_URI, projection, selection, null, order)
    }
}
