/*
 * Builds the dashboard's widget views and the content-provider queries that feed them, grouped per
 * widget into a query method, a build method that assembles the empty view with its click
 * listeners, and a set...Data method that fills the view from a cursor. The nested CursorLoader
 * subclasses run the query methods in loadInBackground. A caller builds a widget, starts the
 * matching loader, then passes the delivered cursor to the matching set...Data method. Six list
 * widgets share getListWidget1 and ListWidgetView and differ in query, item type and listeners.
 * The salesman statistics and collected money widgets wrap their own inflated layouts in
 * BaseWidget, and their set...Data methods find views by the same ids.
 */
package lt.cyvania.mobilesalesman.components.factories

import android.annotation.SuppressLint
import android.content.Context
import android.content.CursorLoader
import android.database.Cursor
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.adapters.items.WidgetStatItem
import lt.cyvania.mobilesalesman.adapters.widgets.WidgetCursorAdapter
import lt.cyvania.mobilesalesman.adapters.widgets.WidgetStatsResumeAdapter
import lt.cyvania.mobilesalesman.auth.Auth
import lt.cyvania.mobilesalesman.components.views.DataBarView
import lt.cyvania.mobilesalesman.components.views.LinearListView
import lt.cyvania.mobilesalesman.components.views.ListWidgetView
import lt.cyvania.mobilesalesman.components.widgets.abstracts.BaseWidget
import lt.cyvania.mobilesalesman.data.models.ActivitiesView
import lt.cyvania.mobilesalesman.data.models.CustomersView
import lt.cyvania.mobilesalesman.data.models.MSMActivity
import lt.cyvania.mobilesalesman.data.models.MSMDebtItem
import lt.cyvania.mobilesalesman.data.models.MSMOrder
import lt.cyvania.mobilesalesman.data.models.MSMSalesmanStatistics
import lt.cyvania.mobilesalesman.data.models.OrdersView
import lt.cyvania.mobilesalesman.data.providers.UserDB
import lt.cyvania.mobilesalesman.helpers.TimeHelper
import lt.cyvania.mobilesalesman.system.configurations.CRMConfig
import lt.cyvania.mobilesalesman.system.configurations.Globals
import lt.cyvania.utils.AnimationLauncher
import lt.cyvania.utils.AppLog
import lt.cyvania.utils.AppString
import lt.cyvania.utils.AppUtils

/**
 * Stateless holder: every method works only on its arguments, the shared singletons it calls and
 * the content provider, so calls from any widget are independent of each other.
 */
object WidgetFactory {

    //PRIVATE Methods

    private fun getListWidget1(context: Context,
                               widgetTitle: String,
                               widgetColorARGB: Int,
                               primaryActionIconResource: Int?, onPrimaryActionClickListener: View.OnClickListener?,
                               secondaryActionIconResource: Int?, onSecondaryActionClickListener: View.OnClickListener?,
                               widgetItemType: WidgetCursorAdapter.Companion.WIDGET_ITEM_TYPE,
                               onWidgetListItemClickListener: LinearListView.OnItemClickListener): ListWidgetView {
        // The same ListWidgetView is configured through a chained call and then returned. Both
        // action button texts are passed as null, so only icons and listeners vary per widget;
        // widgets without a second action pass null for both of its arguments.
        val androidContainer = ListWidgetView(context)
        androidContainer.setData(widgetTitle, widgetColorARGB, widgetItemType, onWidgetListItemClickListener)
                .setActionButtons(null, primaryActionIconResource, onPrimaryActionClickListener,
                        null, secondaryActionIconResource, onSecondaryActionClickListener)

        return androidContainer
    }

    //CURSOR PROVIDING METHODS

    fun getSalesmanStatsWidgetThreeSidedCursor(context: Context): Cursor {
        // With no active worker the statistics are the signed-in user's own.
        val salesmanId = UserDB.getActiveUserId(context) ?: Auth.getInstance(context).userInfoField ?: -1L

        // All columns are requested because the statistics widget reads twelve different columns
        // from the single matching row.
        val allColumns = arrayOf("*")
        // The user id is bound through the ? placeholder rather than spliced into the SQL; the -1
        // fallback simply selects rows whose USER_ID is -1.
        val where = MSMSalesmanStatistics.Columns.USER_ID + " = ?"
        val whereArgs = arrayOf(salesmanId.toString())
        val sortOrder: String? = null

        // A null cursor from the resolver becomes a NullPointerException here, so the statistics
        // loader fails instead of delivering null.
        val crs = context.contentResolver.query(MSMSalesmanStatistics.CONTENT_URI, allColumns, where, whereArgs, sortOrder)
                ?: throw NullPointerException()

        val rowCount = crs.count
        AppLog.d("salesmanStatsWidget $rowCount")

        // Positions on the first row; setSalesmanStatsWidgetThreeSidedData calls moveToFirst again
        // itself, so it does not depend on this.
        crs.moveToFirst()
        return crs
    }

    /**
     * Creates the statistics widget with no numbers in it. The three side layouts are handed to
     * the primary action listener together with an AnimationLauncher, so moving between sides is
     * left to that listener. The values arrive later through setSalesmanStatsWidgetThreeSidedData,
     * which finds the same side ids inside this widget.
     */
    fun salesmanStatsWidgetThreeSided(context: Context): BaseWidget {
        val widget = BaseWidget(context)

        val title = context.resources.getString(R.string.widget_title_salesman_stats)

        val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflated without a parent, so the layout_* attributes of the XML root are not applied;
        // BaseWidget.setData places the view later.
        val contentLayout = layoutInflater.inflate(R.layout.widget_three_sides_content, null, false)

        val topSideLayout = contentLayout.findViewById<View>(R.id.top_side_layout)
        val centerSideLayout = contentLayout.findViewById<View>(R.id.center_side_layout)
        val bottomSideLayout = contentLayout.findViewById<View>(R.id.bottom_side_layout)

        val animationLauncher = AnimationLauncher(context)

        // region PRIMARY ACTION
        val onPrimaryActionClickListener = SalesmanStatsThreeSidedClickListener(topSideLayout, centerSideLayout, bottomSideLayout, animationLauncher)
        // endregion

        widget.setData(title, contentLayout, R.color.widget_color_violet)
        widget.setPrimaryActionIconDrawable(R.drawable.ic_content_import_export)
        widget.setOnPrimaryActionClickListener(onPrimaryActionClickListener)

        return widget
    }

    /**
     * Fills the three sides from the first cursor row. When the cursor is empty every value stays
     * zero, so the bars and rows still render with zeros instead of failing. Percentages are
     * computed by AppUtils.getPercentage with precision argument 0; for example turnoverFact
     * 7500.0 and turnoverRequirement 10000.0 are passed as the done pair, and turnoverPlanned with
     * the same requirement as the planned pair.
     */
    fun setSalesmanStatsWidgetThreeSidedData(context: Context, wdgt: BaseWidget, crs: Cursor) {
        val crsCount = crs.count
        // moveToFirst is repeated because a delivered cursor may already have been moved by
        // earlier reads; its result, together with the count, guards every column read below.
        val crsHasData = crs.moveToFirst()


        var turnoverRequirement: Double = 0.0
        var turnoverFact: Double = 0.0
        var turnoverPlanned: Double = 0.0

        var visitRequirement: Int = 0
        var visitFact: Int = 0
        var visitPlanned: Int = 0

        if (crsCount > 0 && crsHasData) {
            turnoverRequirement = crs.getDouble(crs.getColumnIndex(MSMSalesmanStatistics.Columns.TURNOVER_REQUIREMENT))
            turnoverFact = crs.getDouble(crs.getColumnIndex(MSMSalesmanStatistics.Columns.TURNOVER_FACT))
            turnoverPlanned = crs.getDouble(crs.getColumnIndex(MSMSalesmanStatistics.Columns.TURNOVER_PLANNED))
            visitRequirement = crs.getInt(crs.getColumnIndex(MSMSalesmanStatistics.Columns.VISITS_REQUIREMENT))
            visitFact = crs.getInt(crs.getColumnIndex(MSMSalesmanStatistics.Columns.VISITS_FACT))
            visitPlanned = crs.getInt(crs.getColumnIndex(MSMSalesmanStatistics.Columns.VISITS_PLANNED))
        }

        val turnoverPercDone = AppUtils.getPercentage(turnoverFact.toDouble(), turnoverRequirement.toDouble(), 0)
        val turnoverPercPlanned = AppUtils.getPercentage(turnoverPlanned, turnoverRequirement, 0)
        val visitPercDone = AppUtils.getPercentage(visitFact.toDouble(), visitRequirement.toDouble(), 0)
        val visitPercPlanned = AppUtils.getPercentage(visitPlanned.toDouble(), visitRequirement.toDouble(), 0)


        // SET TOP SIDE VIEW
        var turnoverDeltaMM: Double = 0.0
        var turnoverDeltaYY: Double = 0.0
        var visitsDeltaMM: Double = 0.0
        var visitsDeltaYY: Double = 0.0

        // Same guard as above; the four delta values feed only the top side's list.
        if (crsCount > 0 && crsHasData) {
            turnoverDeltaMM = crs.getDouble(crs.getColumnIndex(MSMSalesmanStatistics.Columns.TURNOVER_DELTA_MM))
            turnoverDeltaYY = crs.getDouble(crs.getColumnIndex(MSMSalesmanStatistics.Columns.TURNOVER_DELTA_YY))
            visitsDeltaMM = crs.getDouble(crs.getColumnIndex(MSMSalesmanStatistics.Columns.VISITS_DELTA_MM))
            visitsDeltaYY = crs.getDouble(crs.getColumnIndex(MSMSalesmanStatistics.Columns.VISITS_DELTA_YY))
        }

        // Works only on a widget built by salesmanStatsWidgetThreeSided, because these ids exist
        // only in its inflated content.
        val topSideLayout = wdgt.findViewById<View>(R.id.top_side_layout)
        bindSalesmanStatsWidgetTopSideViews(context, topSideLayout, turnoverDeltaMM, turnoverDeltaYY, visitsDeltaMM, visitsDeltaYY)

        // SET CENTER SIDE VIEW (side 1 = planned values)
        val centerSideLayout = wdgt.findViewById<View>(R.id.center_side_layout)
        // Centre side pairs the planned percentage with the planned amount; the bottom side below
        // pairs the done percentage with the fact amount.
        bindSalesmanStatsWidgetSingleSideViews(context, centerSideLayout, 1, turnoverPercPlanned, turnoverPlanned, visitPercPlanned, visitPlanned)

        // SET BOTTOM SIDE VIEW (side 0 = actual values)
        val bottomSideLayout = wdgt.findViewById<View>(R.id.bottom_side_layout)
        bindSalesmanStatsWidgetSingleSideViews(context, bottomSideLayout, 0, turnoverPercDone, turnoverFact, visitPercDone, visitFact)
    }

    /**
     * Builds four text rows: turnover and visit deltas, each labelled with two year-month strings.
     * Each label is TimeHelper's year plus a two-digit month, so a month of 3 is padded by "%02d"
     * to "03". The offset -1 form and the no-argument form of getYear and getMonth give the two
     * labels, which are formatted into the turnover and visits title strings.
     */
    fun bindSalesmanStatsWidgetTopSideViews(context: Context, viewToBind: View, turnoverDeltaMM: Double, turnoverDeltaYY: Double, visitsDeltaMM: Double, visitsDeltaYY: Double) {

        val dateLastYear = TimeHelper.getYear(-1) + "-" + String.format("%02d", TimeHelper.getMonth(-1).toInt())
        val dateLastMonth = TimeHelper.getYear() + "-" + String.format("%02d", TimeHelper.getMonth().toInt())

        AppLog.d("211x dateLastYear -> $dateLastYear")
        AppLog.d("211x dateLastMonth -> $dateLastMonth")

        val turnoverDeltaMMTitle = context.getString(R.string.widget_title_stat_resume_turnover, dateLastMonth)
        val turnoverDeltaYYTitle = context.getString(R.string.widget_title_stat_resume_turnover, dateLastYear)
        val visitsDeltaMMTitle = context.getString(R.string.widget_title_stat_resume_visits, dateLastMonth)
        val visitsDeltaYYTitle = context.getString(R.string.widget_title_stat_resume_visits, dateLastYear)

        val listView = viewToBind.findViewById<LinearListView>(R.id.widget_list)

        val items = ArrayList<WidgetStatItem>()
        // Math.round on a Double returns a Long, rounding halves upward: 12.5 shows as "13" and
        // -12.5 as "-12"; concatenation with "" turns it into text.
        items.add(WidgetStatItem.create(turnoverDeltaMMTitle, "" + Math.round(turnoverDeltaMM)))
        items.add(WidgetStatItem.create(turnoverDeltaYYTitle, "" + Math.round(turnoverDeltaYY)))
        items.add(WidgetStatItem.create(visitsDeltaMMTitle, "" + Math.round(visitsDeltaMM)))
        items.add(WidgetStatItem.create(visitsDeltaYYTitle, "" + Math.round(visitsDeltaYY)))

        // Replacing the adapter each call rebuilds the list from the new four items.
        val adapter = WidgetStatsResumeAdapter(context, R.string.unknown, items)
        listView.setAdapter(adapter)
    }

    /**
     * The same three format arguments, the bar's measured progress text, the actual value and the
     * currency code, are passed to whichever title string the side selects.
     */
    @SuppressLint("StringFormatInvalid")
    fun bindSalesmanStatsWidgetSingleSideViews(context: Context, viewToBind: View, side: Int, firstProgressValue: Double, firstActualValue: Double,
                                               secondProgressValue: Double, secondActualValue: Int) {

        // Any side other than 0 or 1 keeps the R.string.unknown titles, which are still formatted
        // with the same three arguments.
        var firstBarTitleStringId = R.string.unknown
        var secondBarTitleStringId = R.string.unknown

        if (side == 0) {

            firstBarTitleStringId = R.string.widget_bar_title_turnover_fact
            secondBarTitleStringId = R.string.widget_bar_title_visit_fact

        } else if (side == 1) {

            firstBarTitleStringId = R.string.widget_bar_title_turnover_plan
            secondBarTitleStringId = R.string.widget_bar_title_visit_plan
        }

        val firstBarDataView = viewToBind.findViewById<DataBarView>(R.id.first_bar_view)
        val secondBarDataView = viewToBind.findViewById<DataBarView>(R.id.second_bar_view)
        val firstBarTitleTextView = viewToBind.findViewById<TextView>(R.id.first_bar_title_text)
        val secondBarTitleTextView = viewToBind.findViewById<TextView>(R.id.second_bar_title_text)

        // The bar's range is fixed at 0 to 100, so the progress value is treated as a percentage.
        firstBarDataView.setData(0.0, 100.0, firstProgressValue)
        firstBarDataView.mPrecision = 0
        firstBarDataView.setMeasurementUnit(context.getString(R.string.mu_percent))
        // Html.fromHtml lets the title strings carry markup. The Double actual value is
        // concatenated as Kotlin prints it, so 7500.0 appears as "7500.0", while the Int visit
        // count below appears as "12".
        firstBarTitleTextView.text = Html.fromHtml(context.getString(firstBarTitleStringId, firstBarDataView.getMeasuredProgressValue(), "" + firstActualValue, Auth.getInstance(context).currCode))


        secondBarDataView.setData(0.0, 100.0, secondProgressValue)
        secondBarDataView.mPrecision = 0
        secondBarDataView.setMeasurementUnit(context.getString(R.string.mu_percent))
        secondBarTitleTextView.text = Html.fromHtml(context.getString(secondBarTitleStringId, secondBarDataView.getMeasuredProgressValue(), "" + secondActualValue, Auth.getInstance(context).currCode))
    }

    /**
     * Delegates entirely to MSMDebtItem with a null argument; no Context is needed here, so the
     * loader does not pass one.
     */
    fun getSalesmanCollectedMoneyWidgetCursor(): Cursor {
        return MSMDebtItem.getCollectedAndSubmitedCashSumCursor(null)
    }

    /**
     * Builds the collected money widget showing "0" until data arrives. The single reset button
     * starts disabled and nothing here enables it; only the reset-all button gets a listener,
     * which receives the context.
     */
    fun salesmanCollectedMoneyWidget(context: Context): BaseWidget {
        val widget = BaseWidget(context)

        val title = context.resources.getString(R.string.widget_title_salesman_money)

        val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val contentLayout = layoutInflater.inflate(R.layout.widget_money_content, null, false)

        val collectedMoneyAmount = contentLayout.findViewById<EditText>(R.id.collected_money_amount)
        val resetCollectedMoneyButton = contentLayout.findViewById<Button>(R.id.button_reset_collected_money)
        resetCollectedMoneyButton.isEnabled = false
        val resetCollectedMoneyButtonAll = contentLayout.findViewById<Button>(R.id.button_reset_collected_money_all)
        val onResetAllButtonClick = SalesmanCollectedMoneyWidgetClickListener(context)
        resetCollectedMoneyButtonAll.setOnClickListener(onResetAllButtonClick)

        val initialSum = "0"
        collectedMoneyAmount.setText(initialSum)

        val currencyLabel = contentLayout.findViewById<TextView>(R.id.collected_money_currency_label)
        // Label text is the sum, a space, the user's currency code and a trailing space, for
        // example "0 EUR ".
        currencyLabel.text = initialSum + " " + Auth.getInstance(context).currCode + " "

        AppLog.fd("WidgetFactory", "collected money: $initialSum")

        widget.setData(title, contentLayout, R.color.activity_green)

        return widget
    }

    /**
     * A null widget is ignored, so a cursor delivered after the widget is gone does nothing. The
     * sum computed by MSMDebtItem from the cursor fills both the amount field and the currency
     * label in the same form as the initial "0".
     */
    fun setSalesmanCollectedMoneyWidgetData(context: Context, wdgt: BaseWidget?, crs: Cursor) {
        if (wdgt == null) return

        val collectedMoneyAmount = wdgt.findViewById<EditText>(R.id.collected_money_amount)
        val sum = MSMDebtItem.getCollectedAndSubmitedCashSumFromCursor(crs)
        collectedMoneyAmount.setText(sum)

        val currencyLabel = wdgt.findViewById<TextView>(R.id.collected_money_currency_label)
        currencyLabel.text = sum + " " + Auth.getInstance(context).currCode + " "

        AppLog.fd("WidgetFactory", "collected money: $sum")
    }

    fun getPendingVisitsWidgetCursor(context: Context): Cursor? {
        val allColumns = arrayOf("*")
        // The current time is spliced into the SQL as a literal formatted with
        // TimeHelper.DATE_FORMAT, so that format must be one SQLite's strftime can parse. If it
        // cannot be parsed, strftime yields NULL, every comparison is false, and no rows are
        // returned. The '%s' part compares epoch seconds; the '%Y-%m-%d' part compares the full
        // calendar date.
        val where = ActivitiesView.Columns.ACTIVITY_START_DATE + " NOT NULL AND " +
                "(strftime('%s', " + ActivitiesView.Columns.ACTIVITY_START_DATE + ") > strftime('%s', '" + TimeHelper.getNowDate(TimeHelper.DATE_FORMAT) + "') " +
                "OR strftime('%Y-%m-%d', " + ActivitiesView.Columns.ACTIVITY_START_DATE + ") = strftime('%Y-%m-%d', '" + TimeHelper.getNowDate(TimeHelper.DATE_FORMAT) + "'))"
        // No selection arguments, because the current time is already spliced into the SQL.
        val whereArgs: Array<String>? = null
        val sortOrder = ActivitiesView.Columns.ACTIVITY_START_DATE + " " + Globals.SORT_ASC
        // ContentResolver.query has no limit parameter, so the limit is appended to the sort
        // order; this works only if the provider places sortOrder at the end of its SQL. With a
        // limit of 5 the string becomes the start date column, SORT_ASC and "LIMIT 5".
        val limit = "LIMIT " + Globals.WIDGET_LIST_ITEM_LIMIT
        // sortOrder is built from a column name, so the else branch is taken; the _ID fallback
        // applies only to an empty sortOrder.
        val orderBy = if (AppString.isEmpty(sortOrder)) ActivitiesView.Columns._ID + " " + Globals.SORT_ASC + " " + limit else sortOrder + " " + limit

        return context.contentResolver.query(ActivitiesView.CONTENT_URI, allColumns, where, whereArgs, orderBy)
    }

    /**
     * Pending visits is the only customer-facing list with a second action, which receives the
     * context like the other listeners.
     */
    fun pendingVisitsWidget(context: Context): ListWidgetView {
        val title = context.resources.getString(R.string.widget_title_pending_visits)
        val color = context.resources.getColor(R.color.widget_color_blue)

        val onWidgetListItemClickListener = PendingVisitsWidgetItemClickListener(context)
        val onPrimaryActionClickListener = PendingVisitsWidgetPrimaryActionClickListener(context)
        val onSecondaryActionClickListener = PendingVisitsWidgetSecondaryActionClickListener(context)

        return getListWidget1(context, title, color,
                R.drawable.ic_navigation_next_item, onPrimaryActionClickListener,
                R.drawable.ic_collections_go_to_today, onSecondaryActionClickListener,
                WidgetCursorAdapter.Companion.WIDGET_ITEM_TYPE.PENDING_VISIT_WIDGET,
                onWidgetListItemClickListener)
    }

    /**
     * Does nothing if either argument is null. An empty cursor hides the widget without calling
     * setCursor, so the view keeps whatever cursor it had before while hidden.
     */
    fun setPendingVisitsWidgetData(listWidget: ListWidgetView?, crs: Cursor?) {
        if (listWidget != null && crs != null) {
            if (crs.count > 0) {
                listWidget.visibility = View.VISIBLE
                listWidget.setCursor(crs)
            } else {
                listWidget.visibility = View.GONE
            }
        }
    }

    /**
     * Selects customers that have a last visit date. ifnull(length(x), 0) is 0 both for NULL and
     * for an empty string, so both are excluded. Rows are sorted by that date ascending, so the
     * earliest stored values come first, and the result is capped at the widget list limit.
     */
    fun getMostForgottenCustomersWidgetCursor(context: Context): Cursor {
        val allColumns = arrayOf("*")
        val where = " ifnull(length(" + CustomersView.Columns.CUSTOMER_LAST_VISIT_DATE + "), 0) != 0"
        val whereArgs: Array<String>? = null
        val sortOrder = CustomersView.Columns.CUSTOMER_LAST_VISIT_DATE + " " + Globals.SORT_ASC
        val limit = "LIMIT " + Globals.WIDGET_LIST_ITEM_LIMIT
        val orderBy = if (AppString.isEmpty(sortOrder)) CustomersView.Columns._ID + " " + Globals.SORT_DESC + " " + limit else sortOrder + " " + limit

        // As with the statistics query, a null cursor becomes a NullPointerException that the
        // loader propagates.
        val crs = context.contentResolver.query(CustomersView.CONTENT_URI, allColumns, where, whereArgs, orderBy)
                ?: throw NullPointerException()

        val rowCount = crs.count
        AppLog.d("mostForgottenCustomersWidget $rowCount")

        return crs
    }

    fun mostForgottenCustomersWidget(context: Context): ListWidgetView {
        val title = context.resources.getString(R.string.widget_title_most_forgotten_customers)
        val color = context.resources.getColor(R.color.widget_color_orange)

        val onWidgetListItemClickListener = MostForgottenCustomersWidgetItemClickListener(context)
        val onPrimaryActionClickListener = MostForgottenCustomersWidgetPrimaryActionClickListener(context)


        return getListWidget1(context, title, color,
                R.drawable.ic_navigation_next_item, onPrimaryActionClickListener,
                null, null,
                WidgetCursorAdapter.Companion.WIDGET_ITEM_TYPE.MOST_FORGOTEN_CUSTOMERS_WIDGET,
                onWidgetListItemClickListener)
    }

    fun setMostForgottenCustomersWidgetData(listWidget: ListWidgetView?, crs: Cursor?) {
        if (listWidget != null && crs != null) {
            if (crs.count > 0) {
                listWidget.visibility = View.VISIBLE
                listWidget.setCursor(crs)
            } else {
                listWidget.visibility = View.GONE
            }
        }
    }

    /**
     * The CRMConfig flag picks the measure. When it is true, customers with a negative percentage
     * turnover delta are selected; when it is false, customers with a negative monthly delta
     * amount are selected. The false branch has no NOT NULL test, yet NULL < 0 evaluates to NULL
     * in SQL, so null rows are still excluded. Both branches sort ascending, so deltas -500, -20
     * and -3 are listed in that order.
     */
    fun getWorstTurnoverWidgetCursor(context: Context): Cursor? {
        val allColumns = arrayOf("*")
        // CAST(... AS REAL) gives the left side REAL affinity, so the text argument "0" is
        // compared as the number 0 rather than as a string.
        var where = "CAST(" + CustomersView.Columns.CUSTOMER_TURNOVER_DELTA + " AS REAL) NOT NULL AND CAST(" + CustomersView.Columns.CUSTOMER_TURNOVER_DELTA + " AS REAL) < ?"
        val whereArgs = arrayOf("0")
        var sortOrder = "CAST(" + CustomersView.Columns.CUSTOMER_TURNOVER_DELTA + " AS REAL) " + Globals.SORT_ASC
        val limit = "LIMIT " + Globals.WIDGET_LIST_ITEM_LIMIT

        val turnoverDeltaAsPercentage = CRMConfig.getInstance(context).getBoolean(CRMConfig.Params.DASHBOARD_SHOW_WORST_TURNOVER_WIDGET_PERCENTAGE_VALUE)

        if (!turnoverDeltaAsPercentage) {
            where = "CAST(" + CustomersView.Columns.CUSTOMER_TURNOVER_DELTA_AMOUNT_MM + " AS REAL) < ?"
            sortOrder = "CAST(" + CustomersView.Columns.CUSTOMER_TURNOVER_DELTA_AMOUNT_MM + " AS REAL) " + Globals.SORT_ASC
        }

        val orderBy = if (AppString.isEmpty(sortOrder)) CustomersView.Columns._ID + " " + Globals.SORT_DESC + " " + limit else sortOrder + " " + limit

        return context.contentResolver.query(CustomersView.CONTENT_URI, allColumns, where, whereArgs, orderBy)
    }

    fun worstTurnoverWidget(context: Context): ListWidgetView {
        val title = context.resources.getString(R.string.widget_title_worst_turnover)
        val color = context.resources.getColor(R.color.widget_color_red)

        val onWidgetListItemClickListener = WorstTurnoverListItemClickListener(context)
        val onPrimaryActionClickListener = WorstTurnoverPrimaryActionClickListener(context)

        return getListWidget1(context, title, color,
                R.drawable.ic_navigation_next_item, onPrimaryActionClickListener,
                null, null,
                WidgetCursorAdapter.Companion.WIDGET_ITEM_TYPE.WORST_TURNOVER_WIDGET,
                onWidgetListItemClickListener)
    }

    fun setWorstTurnoverWidgetData(listWidget: ListWidgetView?, crs: Cursor?) {
        if (listWidget != null && crs != null) {
            if (crs.count > 0) {
                listWidget.visibility = View.VISIBLE
                listWidget.setCursor(crs)
            } else {
                listWidget.visibility = View.GONE
            }
        }
    }

    /**
     * Selects orders that are still open, status NULL or CREATED, and contain at least one
     * product. When AppString.isEmpty accepts the null sortOrder, orderBy becomes _ID descending
     * plus the limit, so the highest ids come first.
     */
    internal fun getSavedOrdersWidgetCursor(context: Context): Cursor? {
        val allColumns = arrayOf("*")
        val where = " (" + OrdersView.Columns.ORDER_STATUS + " IS NULL OR " + OrdersView.Columns.ORDER_STATUS + " = ?) AND " + OrdersView.Columns.PRODUCT_COUNT + " > 0 "
        val whereArgs = arrayOf(MSMOrder.Status.CREATED)
        val sortOrder: String? = null
        val limit = "LIMIT " + Globals.WIDGET_LIST_ITEM_LIMIT
        val orderBy = if (AppString.isEmpty(sortOrder)) OrdersView.Columns._ID + " " + Globals.SORT_DESC + " " + limit else sortOrder + " " + limit

        return context.contentResolver.query(OrdersView.CONTENT_URI, allColumns, where, whereArgs, orderBy)
    }

    fun savedOrdersWidget(context: Context): ListWidgetView {
        val title = context.resources.getString(R.string.widget_title_saved_orders)
        val color = context.resources.getColor(R.color.widget_color_green)

        val onWidgetListItemClickListener = SavedOrderListItemClickListener(context)
        val onPrimaryActionClickListener = SavedOrdersPrimaryActionClickListener(context)
        val onSecondaryActionClickListener = SavedOrdersSecondaryActionClickListener(context)

        return getListWidget1(context, title, color,
                R.drawable.ic_navigation_next_item, onPrimaryActionClickListener,
                R.drawable.ic_navigation_refresh_light, onSecondaryActionClickListener,
                WidgetCursorAdapter.Companion.WIDGET_ITEM_TYPE.SAVED_ORDER_WIDGET,
                onWidgetListItemClickListener)
    }

    fun setSavedOrdersWidgetData(listWidget: ListWidgetView?, crs: Cursor?) {
        if (listWidget != null && crs != null) {
            if (crs.count > 0) {
                listWidget.visibility = View.VISIBLE
                listWidget.setCursor(crs)
            } else {
                listWidget.visibility = View.GONE
            }
        }
    }

    /**
     * Selects customers with a positive outdated debt and orders them by debt age, then amount,
     * both descending. A customer with a 90-day-old debt precedes one with a 30-day-old debt; two
     * customers with equal age are ordered by the larger debt first.
     */
    fun getBiggestDebtorsWidgetCursor(context: Context): Cursor? {
        val allColumns = arrayOf("*")
        val where = "CAST(" + CustomersView.Columns.CUSTOMER_OUTDATED_DEBT + " AS REAL) NOT NULL AND CAST(" + CustomersView.Columns.CUSTOMER_OUTDATED_DEBT + " AS REAL) > ?"
        val whereArgs = arrayOf("0")
        val sortOrder = "CAST(" + CustomersView.Columns.DEBT_AGE_DAYS + " AS REAL) " + Globals.SORT_DESC + ", CAST(" + CustomersView.Columns.CUSTOMER_OUTDATED_DEBT + " AS REAL) " + Globals.SORT_DESC
        val limit = "LIMIT " + Globals.WIDGET_LIST_ITEM_LIMIT
        val orderBy = if (AppString.isEmpty(sortOrder)) CustomersView.Columns._ID + " " + Globals.SORT_DESC + " " + limit else sortOrder + " " + limit

        return context.contentResolver.query(CustomersView.CONTENT_URI, allColumns, where, whereArgs, orderBy)
    }

    fun biggestDebtorsWidget(context: Context): ListWidgetView {
        val title = context.resources.getString(R.string.widget_title_biggest_debtors)
        val color = context.resources.getColor(R.color.widget_color_red)

        val onWidgetListItemClickListener = BiggestDebtorsWidgetItemClickListener(context)
        val onPrimaryActionClickListener = BiggestDebtorsWidgetPrimaryActionClickListener(context)

        return getListWidget1(context, title, color,
                R.drawable.ic_navigation_next_item, onPrimaryActionClickListener,
                null, null,
                WidgetCursorAdapter.Companion.WIDGET_ITEM_TYPE.BIGGEST_DEBTORS_WIDGET,
                onWidgetListItemClickListener)
    }

    fun setBiggestDebtorsWidgetData(listWidget: ListWidgetView?, crs: Cursor?) {
        if (listWidget != null && crs != null) {
            if (crs.count > 0) {
                listWidget.visibility = View.VISIBLE
                listWidget.setCursor(crs)
            } else {
                listWidget.visibility = View.GONE
            }
        }
    }

    /**
     * Selects planned tasks whose start time is already past. Like the pending visits query, the
     * current time is spliced in with TimeHelper.DATE_FORMAT and compared as epoch seconds.
     * Descending order puts the most recently started task first, so a task due an hour ago
     * precedes one due a week ago.
     */
    fun getActiveRemindersWidgetCursor(context: Context): Cursor? {
        val allColumns = arrayOf("*")
        val where = ActivitiesView.Columns.ACTIVITY_TYPE + " = ?  AND " +
                ActivitiesView.Columns.ACTIVITY_STATUS + " = ?  AND " +
                ActivitiesView.Columns.ACTIVITY_START_DATE + " NOT NULL AND strftime('%s', " + ActivitiesView.Columns.ACTIVITY_START_DATE + ") < strftime('%s', '" + TimeHelper.getNowDate(TimeHelper.DATE_FORMAT) + "')"
        val whereArgs = arrayOf(MSMActivity.Types.TASK, MSMActivity.Statuses.TASK_PLANNED)
        val sortOrder = ActivitiesView.Columns.ACTIVITY_START_DATE + " " + Globals.SORT_DESC
        val limit = "LIMIT " + Globals.WIDGET_LIST_ITEM_LIMIT
        val orderBy = if (AppString.isEmpty(sortOrder)) ActivitiesView.Columns._ID + " " + Globals.SORT_DESC + " " + limit else sortOrder + " " + limit

        return context.contentResolver.query(ActivitiesView.CONTENT_URI, allColumns, where, whereArgs, orderBy)
    }

    /**
     * Uses the same blue as pending visits; only the item type and listeners tell the two lists
     * apart.
     */
    fun activeRemindersWidget(context: Context): ListWidgetView {
        val title = context.resources.getString(R.string.widget_title_active_reminders)
        val color = context.resources.getColor(R.color.widget_color_blue)

        val onWidgetListItemClickListener = ActiveRemindersWidgetItemClickListener(context)
        val onPrimaryActionClickListener = ActiveRemindersWidgetPrimaryActionClickListener(context)

        return getListWidget1(context, title, color,
                R.drawable.ic_navigation_next_item, onPrimaryActionClickListener,
                null, null,
                WidgetCursorAdapter.Companion.WIDGET_ITEM_TYPE.ACTIVE_REMINDERS_WIDGET,
                onWidgetListItemClickListener)
    }

    /**
     * Same visibility rule as the other list widgets: null is ignored, an empty cursor hides the
     * widget, and otherwise the widget is shown and bound.
     */
    fun setActiveRemindersWidgetData(listWidget: ListWidgetView?, crs: Cursor?) {
        if (listWidget != null && crs != null) {
            if (crs.count > 0) {
                listWidget.visibility = View.VISIBLE
                listWidget.setCursor(crs)
            } else {
                listWidget.visibility = View.GONE
            }
        }
    }

    //CURSOR LOADERS

    class SalesmanStatsWidgetThreeSidedCursorLoader(private val mContext: Context) : CursorLoader(mContext) {

        /**
         * Each loader overrides only loadInBackground, so no URI or projection is given to
         * CursorLoader itself. The framework runs this off the main thread and delivers the
         * cursor, closing the previously delivered one.
         */
        override fun loadInBackground(): Cursor {
            // Declared non-null; a failed query surfaces as the NullPointerException thrown by the
            // query method.
            return WidgetFactory.getSalesmanStatsWidgetThreeSidedCursor(mContext)
        }
    }

    class CollectedMoneyWidgetCursorLoader(private val mContext: Context) : CursorLoader(mContext) {

        override fun loadInBackground(): Cursor {
            // The stored context is not used, since the collected money query takes none.
            return WidgetFactory.getSalesmanCollectedMoneyWidgetCursor()
        }
    }

    class PendingVisitsWidgetCursorLoader(@field:SuppressLint("StaticFieldLeak") private val mContext: Context) : CursorLoader(mContext) {

        override fun loadInBackground(): Cursor? {
            // May return null; setPendingVisitsWidgetData then leaves the widget unchanged.
            return WidgetFactory.getPendingVisitsWidgetCursor(mContext)
        }
    }

    class MostForgottenCustomersWidgetCursorLoader(private val mContext: Context) : CursorLoader(mContext) {

        override fun loadInBackground(): Cursor {
            // Non-null return, matching the query method that throws instead of returning null.
            return WidgetFactory.getMostForgottenCustomersWidgetCursor(mContext)
        }
    }

    class WorstTurnoverWidgetCursorLoader(@SuppressLint("StaticFieldLeak") private val mContext: Context) : CursorLoader(mContext) {

        override fun loadInBackground(): Cursor? {
            // Which where clause runs depends on the CRMConfig flag read at load time, so a
            // changed setting applies on the next load.
            return WidgetFactory.getWorstTurnoverWidgetCursor(mContext)
        }
    }

    class SavedOrdersWidgetCursorLoader(@field:SuppressLint("StaticFieldLeak") private val mContext: Context) : CursorLoader(mContext) {

        override fun loadInBackground(): Cursor? {
            // Delegates to the internal query method, which is reachable here because the loader
            // is nested in the same module.
            return WidgetFactory.getSavedOrdersWidgetCursor(mContext)
        }
    }

    class BiggestDebtorsWidgetCursorLoader(@SuppressLint("StaticFieldLeak") private val mContext: Context) : CursorLoader(mContext) {

        override fun loadInBackground(): Cursor? {
            // May return null; setBiggestDebtorsWidgetData ignores a null cursor.
            return WidgetFactory.getBiggestDebtorsWidgetCursor(mContext)
        }
    }

    class ActiveRemindersWidgetCursorLoader(@field:SuppressLint("StaticFieldLeak") private val mContext: Context) : CursorLoader(mContext) {

        override fun loadInBackground(): Cursor? {
            // The current time is read when this runs, so each reload reevaluates which tasks
            // count as past.
            return WidgetFactory.getActiveRemindersWidgetCursor(mContext)
        }
    }


}
