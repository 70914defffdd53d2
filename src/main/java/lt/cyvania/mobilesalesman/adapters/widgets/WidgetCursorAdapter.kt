/*
 * Turns the rows of a database cursor into list items for dashboard widgets. One WIDGET_ITEM_TYPE,
 * fixed at construction, picks both the row layout and the routine that fills it. CursorAdapter
 * calls newView to inflate one of two layouts, then bindView to fill that view from the row the
 * cursor currently points at. Each binder keeps a holder object in the view's tag, created the
 * first time that view is bound. It resolves column indexes once into the companion object of its
 * holder class. Values are formatted through TimeHelper, CurrencyHelper and string resources, and
 * the worst-turnover binder also loads the full customer record from AppDB.
 */
package lt.cyvania.mobilesalesman.adapters.widgets

import android.content.Context
import android.database.Cursor
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CursorAdapter
import android.widget.ImageView
import android.widget.TextView
import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.auth.Auth
import lt.cyvania.mobilesalesman.data.models.ActivitiesView
import lt.cyvania.mobilesalesman.data.models.CustomersView
import lt.cyvania.mobilesalesman.data.models.OrdersView
import lt.cyvania.mobilesalesman.data.providers.AppDB
import lt.cyvania.mobilesalesman.helpers.CurrencyHelper
import lt.cyvania.mobilesalesman.helpers.TimeHelper
import lt.cyvania.mobilesalesman.system.configurations.CRMConfig
import lt.cyvania.utils.AppString

/**
 * The widget kind never changes after construction, so every row this adapter produces uses the
 * same layout and the same binder, and newView and bindView always agree on which view ids exist.
 */
class WidgetCursorAdapter(context: Context, cursor: Cursor, autoRequery: Boolean, private val mWidgetItemType: WIDGET_ITEM_TYPE) : CursorAdapter(context, cursor, autoRequery) {

    private val mInflater: LayoutInflater

    init {
        // Created once from the constructor context and reused by every newView call.
        mInflater = LayoutInflater.from(context)
    }

    /**
     * CursorAdapter moves the cursor to the row before calling this, so each binder reads only the
     * current row through the given cursor.
     */
    override fun bindView(view: View, context: Context, cursor: Cursor) {
        when (mWidgetItemType) {
            WIDGET_ITEM_TYPE.PENDING_VISIT_WIDGET -> bindPendingVisitsItemView(view, cursor)
            WIDGET_ITEM_TYPE.MOST_FORGOTEN_CUSTOMERS_WIDGET -> bindMostForgottenCustomersItemView(view, context, cursor)
            WIDGET_ITEM_TYPE.WORST_TURNOVER_WIDGET -> bindWorstTurnoverItemView(view, context, cursor)
            WIDGET_ITEM_TYPE.SAVED_ORDER_WIDGET -> bindSavedOrdersItemView(view, context, cursor)
            WIDGET_ITEM_TYPE.BIGGEST_DEBTORS_WIDGET -> bindBiggestDebtorsItemView(view, context, cursor)
            WIDGET_ITEM_TYPE.ACTIVE_REMINDERS_WIDGET -> bindActiveRemindersItemView(view, cursor)
        }
    }

    /**
     * The when covers every enum constant, so it needs no else branch. The four plain types only
     * need a title and a value. Worst turnover needs the image_icon view and biggest debtors needs
     * text_subtitle, which exist only in the advanced layout.
     */
    override fun newView(context: Context, cursor: Cursor, parent: ViewGroup): View? {
        return when (mWidgetItemType) {
            WIDGET_ITEM_TYPE.PENDING_VISIT_WIDGET,
            WIDGET_ITEM_TYPE.MOST_FORGOTEN_CUSTOMERS_WIDGET,
            WIDGET_ITEM_TYPE.SAVED_ORDER_WIDGET,
            WIDGET_ITEM_TYPE.ACTIVE_REMINDERS_WIDGET -> mInflater.inflate(R.layout.widget_list_item_two_column, parent, false)
            WIDGET_ITEM_TYPE.WORST_TURNOVER_WIDGET,
            WIDGET_ITEM_TYPE.BIGGEST_DEBTORS_WIDGET -> mInflater.inflate(R.layout.widget_list_item_advanced, parent, false)
        }
    }

    private fun bindPendingVisitsItemView(view: View, cursor: Cursor) {
        var holder: PendingVisitsItemHolder? = null
        // A recycled view already carries the holder from its earlier bind, so findViewById runs
        // only once per view. The cast relies on the tag having been set by this same binder,
        // which holds because one adapter serves one widget kind.
        if (view.tag != null) {
            holder = view.tag as PendingVisitsItemHolder
        }

        if (holder == null) {
            holder = PendingVisitsItemHolder()
            holder.customer = view.findViewById(R.id.text_title) as TextView
            holder.dateTime = view.findViewById(R.id.text_value) as TextView
            // Column indexes live in the companion object, so they are shared by every holder of
            // this class. They are set only when a new holder is created, using whichever cursor
            // is current at that moment; getColumnIndex gives -1 for a missing column.
            PendingVisitsItemHolder.customerColumn = cursor.getColumnIndex(ActivitiesView.Columns.CUSTOMER_NAME)
            PendingVisitsItemHolder.dateTimeColumn = cursor.getColumnIndex(ActivitiesView.Columns.ACTIVITY_START_DATE)
            view.tag = holder
        }

        holder.customer!!.text = cursor.getString(PendingVisitsItemHolder.customerColumn)
        // The pattern keeps month, day, hour and minute, so a visit starting on March 5 at 14:30
        // is shown as "03-05 14:30".
        holder.dateTime!!.text = TimeHelper.convertStringDateFormat(cursor.getString(PendingVisitsItemHolder.dateTimeColumn), "MM-dd HH:mm")
    }

    /**
     * Caches the two text views of a pending-visit row, while the companion holds the column
     * indexes for the whole class.
     */
    private class PendingVisitsItemHolder {
        var customer: TextView? = null
        var dateTime: TextView? = null

        companion object {
            var customerColumn: Int = 0
            var dateTimeColumn: Int = 0
        }
    }

    private fun bindMostForgottenCustomersItemView(view: View, context: Context, cursor: Cursor) {
        var holder: MostForgottenCustomersItemHolder? = null
        if (view.tag != null) {
            holder = view.tag as MostForgottenCustomersItemHolder
        }

        if (holder == null) {
            holder = MostForgottenCustomersItemHolder()
            holder.customer = view.findViewById(R.id.text_title) as TextView
            holder.lastVisitDate = view.findViewById(R.id.text_value) as TextView
            MostForgottenCustomersItemHolder.customerColumn = cursor.getColumnIndex(CustomersView.Columns.CUSTOMER_NAME)
            MostForgottenCustomersItemHolder.lastVisitColumn = cursor.getColumnIndex(CustomersView.Columns.CUSTOMER_LAST_VISIT_DATE)
            view.tag = holder
        }

        holder.customer!!.text = cursor.getString(MostForgottenCustomersItemHolder.customerColumn)
        val longDate = cursor.getString(MostForgottenCustomersItemHolder.lastVisitColumn)
        // Only month and day are kept, so a last visit on March 5 becomes "03-05" before it is
        // placed into the string resource.
        val shortDate = TimeHelper.convertStringDateFormat(longDate, "MM-dd")
        // The resource is formatted with the short date, and Html.fromHtml applies any markup the
        // resource text contains.
        holder.lastVisitDate!!.text = Html.fromHtml(context.getString(R.string.widget_list_item_last_visited, shortDate))
    }

    private class MostForgottenCustomersItemHolder {
        var customer: TextView? = null
        var lastVisitDate: TextView? = null

        companion object {
            var customerColumn: Int = 0
            var lastVisitColumn: Int = 0
        }
    }

    private fun bindWorstTurnoverItemView(view: View, context: Context, cursor: Cursor) {
        var holder: WorstTurnoverItemHolder? = null
        if (view.tag != null) {
            holder = view.tag as WorstTurnoverItemHolder
        }

        if (holder == null) {
            holder = WorstTurnoverItemHolder()
            holder.customer = view.findViewById(R.id.text_title) as TextView
            holder.turnoverValue = view.findViewById(R.id.text_value) as TextView
            holder.turnoverImage = view.findViewById(R.id.image_icon) as ImageView

            WorstTurnoverItemHolder.customerColumn = cursor.getColumnIndex(CustomersView.Columns.CUSTOMER_NAME)

            if (!CRMConfig.getInstance(context).getBoolean(CRMConfig.Params.DASHBOARD_SHOW_WORST_TURNOVER_WIDGET_PERCENTAGE_VALUE)) {
                WorstTurnoverItemHolder.turnoverColumn = cursor.getColumnIndex(CustomersView.Columns.CUSTOMER_TURNOVER_DELTA_AMOUNT_MM)
            } else {
                WorstTurnoverItemHolder.turnoverColumn = cursor.getColumnIndex(CustomersView.Columns.CUSTOMER_TURNOVER_DELTA)
            }

            view.tag = holder
        }

        // The customer id is read from the cursor row, and the full customer record is loaded from
        // AppDB on every bind. The turnover text, delta amount and icon name below come from that
        // record, not from cursor columns.
        val columnIndex = cursor.getColumnIndex(CustomersView.Columns.CUSTOMER_ID)
        val customer = AppDB.getCustomerById(context, cursor.getString(columnIndex))
        holder.customer!!.text = cursor.getString(WorstTurnoverItemHolder.customerColumn)

        // The value and icon are shown only when the record has non-empty turnover text and an
        // icon name. Otherwise both are hidden, so a recycled view never keeps the previous row's
        // turnover.
        if (!AppString.isEmpty(customer!!.turnover) && customer.turnoverIcon != null) {
            // When the percentage flag is false, the delta amount is formatted as money in the
            // signed-in user's currency. When the flag is true, the stored turnover text is shown
            // unchanged.
            if (!CRMConfig.getInstance(context).getBoolean(CRMConfig.Params.DASHBOARD_SHOW_WORST_TURNOVER_WIDGET_PERCENTAGE_VALUE)) {
                holder.turnoverValue!!.text = CurrencyHelper.getString(customer.customerTurnoverDeltaAmountMM!!, Auth.getInstance(context).currCode!!, CRMConfig.getInstance(context).isDetailedPricesEnabled)
            } else {
                holder.turnoverValue!!.text = customer.turnover
            }

            // The icon is looked up by its resource name among the app's drawables at runtime;
            // getIdentifier returns 0 when no drawable has that name.
            holder.turnoverImage!!.setImageResource(context.resources.getIdentifier(customer.turnoverIcon, "drawable", context.packageName))
            // Visibility is set again on every bind because an earlier row on this same recycled
            // view may have hidden these views in the else branch.
            holder.turnoverValue!!.visibility = View.VISIBLE
            holder.turnoverImage!!.visibility = View.VISIBLE
        } else {
            holder.turnoverValue!!.visibility = View.GONE
            // Both views are hidden together, so the layout never shows an icon without a value or
            // a value without an icon.
            holder.turnoverImage!!.visibility = View.GONE
        }

    }

    /**
     * Holds the three views of a turnover row; the image view exists only in the advanced layout.
     */
    private class WorstTurnoverItemHolder {
        var customer: TextView? = null
        var turnoverValue: TextView? = null
        var turnoverImage: ImageView? = null

        companion object {
            var customerColumn: Int = 0
            var turnoverColumn: Int = 0
        }

    }

    private fun bindSavedOrdersItemView(view: View, context: Context, cursor: Cursor) {
        var holder: SavedOrdersItemHolder? = null
        if (view.tag != null) {
            holder = view.tag as SavedOrdersItemHolder
        }

        if (holder == null) {
            holder = SavedOrdersItemHolder()
            holder.customer = view.findViewById(R.id.text_title) as TextView
            holder.orderTotal = view.findViewById(R.id.text_value) as TextView
            SavedOrdersItemHolder.customerColumn = cursor.getColumnIndex(OrdersView.Columns.CUSTOMER_NAME)
            SavedOrdersItemHolder.orderTotalColumn = cursor.getColumnIndex(OrdersView.Columns.ORDER_TOTAL)
            view.tag = holder
        }

        holder.customer!!.text = cursor.getString(SavedOrdersItemHolder.customerColumn)
        // The order total string is formatted with the signed-in user's currency code and the
        // detailed-prices setting from CRMConfig.
        holder.orderTotal!!.text = CurrencyHelper.getString(
                cursor.getString(SavedOrdersItemHolder.orderTotalColumn),
                Auth.getInstance(context).currCode!!, CRMConfig.getInstance(context).isDetailedPricesEnabled)
    }

    private class SavedOrdersItemHolder {
        var customer: TextView? = null
        var orderTotal: TextView? = null

        companion object {
            var customerColumn: Int = 0
            var orderTotalColumn: Int = 0
        }
    }

    private fun bindBiggestDebtorsItemView(view: View, context: Context, cursor: Cursor) {
        var holder: BiggestDebtorsItemHolder? = null
        if (view.tag != null) {
            holder = view.tag as BiggestDebtorsItemHolder
        }

        if (holder == null) {
            holder = BiggestDebtorsItemHolder()
            holder.customer = view.findViewById(R.id.text_title) as TextView
            holder.lastPayment = view.findViewById(R.id.text_subtitle) as TextView
            holder.debtAmount = view.findViewById(R.id.text_value) as TextView
            BiggestDebtorsItemHolder.customerColumn = cursor.getColumnIndex(CustomersView.Columns.CUSTOMER_NAME)
            BiggestDebtorsItemHolder.debtAmountColumn = cursor.getColumnIndex(CustomersView.Columns.CUSTOMER_OUTDATED_DEBT)
            BiggestDebtorsItemHolder.lastPaymentColumn = cursor.getColumnIndex(CustomersView.Columns.CUSTOMER_LAST_PAYMENT_DATE)
            BiggestDebtorsItemHolder.debtAgeDaysColumn = cursor.getColumnIndex(CustomersView.Columns.DEBT_AGE_DAYS)
            view.tag = holder
        }

        holder.customer!!.text = cursor.getString(BiggestDebtorsItemHolder.customerColumn)
        // Last payment
        if (!AppString.isEmpty(cursor.getString(BiggestDebtorsItemHolder.lastPaymentColumn))) {
            // The last payment date is placed into the resource string exactly as stored, unlike
            // the other binders, which reformat their dates through TimeHelper.
            holder.lastPayment!!.text = context.getString(R.string.widget_list_item_last_payment,
                    cursor.getString(BiggestDebtorsItemHolder.lastPaymentColumn))
            // Set back to visible because a recycled view may have been hidden by the else branch
            // for an earlier row.
            holder.lastPayment!!.visibility = View.VISIBLE
        } else {
            holder.lastPayment!!.visibility = View.GONE
        }

        // Amount and debtAgeDays
        if (!AppString.isEmpty(cursor.getString(BiggestDebtorsItemHolder.debtAmountColumn))) {
            // Stays empty unless the debt age column has a value. With an age of "45" the text
            // reads "45 d. / " followed by the formatted amount; with no age, only the amount is
            // shown.
            var debtAgeDays = ""
            if (!AppString.isEmpty(cursor.getString(BiggestDebtorsItemHolder.debtAgeDaysColumn)))
                debtAgeDays = cursor.getString(BiggestDebtorsItemHolder.debtAgeDaysColumn) + " d. / "
            // The whole text, age prefix included, is wrapped in a red font tag, and Html.fromHtml
            // turns that tag into colored text.
            holder.debtAmount!!.text = Html.fromHtml(
                    "<font color='red'>" + debtAgeDays +
                            CurrencyHelper.getString(
                                    cursor.getString(BiggestDebtorsItemHolder.debtAmountColumn),
                                    Auth.getInstance(context).currCode!!, CRMConfig.getInstance(context).isDetailedPricesEnabled) +
                            "</font>"
            )
            holder.debtAmount!!.visibility = View.VISIBLE
        } else {
            // With no debt amount, the age is not shown either, because it is only ever built
            // inside the branch above.
            holder.debtAmount!!.visibility = View.GONE
        }
    }

    /**
     * Keeps four column indexes but only three views, because the debt age is merged into the
     * amount text rather than given its own view.
     */
    private class BiggestDebtorsItemHolder {
        var customer: TextView? = null
        var lastPayment: TextView? = null
        var debtAmount: TextView? = null

        companion object {
            var customerColumn: Int = 0
            var debtAgeDaysColumn: Int = 0
            var debtAmountColumn: Int = 0
            var lastPaymentColumn: Int = 0
        }
    }

    /**
     * Reads the same ActivitiesView columns and uses the same date pattern as the pending-visit
     * binder, but keeps its own holder class and column indexes.
     */
    private fun bindActiveRemindersItemView(view: View, cursor: Cursor) {
        var holder: ActiveRemindersItemHolder? = null
        if (view.tag != null) {
            holder = view.tag as ActiveRemindersItemHolder
        }

        if (holder == null) {
            holder = ActiveRemindersItemHolder()
            holder.customer = view.findViewById(R.id.text_title) as TextView
            holder.dateTime = view.findViewById(R.id.text_value) as TextView

            ActiveRemindersItemHolder.customerColumn = cursor.getColumnIndex(ActivitiesView.Columns.CUSTOMER_NAME)
            ActiveRemindersItemHolder.dateTimeColumn = cursor.getColumnIndex(ActivitiesView.Columns.ACTIVITY_START_DATE)

            view.tag = holder
        }

        holder.customer!!.text = cursor.getString(ActiveRemindersItemHolder.customerColumn)
        holder.dateTime!!.text = TimeHelper.convertStringDateFormat(cursor.getString(ActiveRemindersItemHolder.dateTimeColumn), "MM-dd HH:mm")
    }

    private class ActiveRemindersItemHolder {
        var customer: TextView? = null
        var dateTime: TextView? = null

        companion object {
            var customerColumn: Int = 0
            var dateTimeColumn: Int = 0
        }
    }

    companion object {
        /**
         * Each widget kind carries a fixed integer so it can be stored or passed around as a
         * number and turned back into the enum.
         */
        enum class WIDGET_ITEM_TYPE(val value: Int) {
            PENDING_VISIT_WIDGET(0),
            MOST_FORGOTEN_CUSTOMERS_WIDGET(1),
            WORST_TURNOVER_WIDGET(2),
            SAVED_ORDER_WIDGET(3),
            BIGGEST_DEBTORS_WIDGET(4),
            ACTIVE_REMINDERS_WIDGET(5);

            companion object {

                /**
                 * Filled once from values() when the companion is first used. The six values 0 to
                 * 5 are distinct, so no entry overwrites another.
                 */
                private val lookup = HashMap<Int, WIDGET_ITEM_TYPE>()

                init {
                    for (i in WIDGET_ITEM_TYPE.values()) {
                        lookup[i.value] = i
                    }
                }

                /**
                 * Returns the kind for a stored integer, for example 4 gives
                 * BIGGEST_DEBTORS_WIDGET. Any number outside 0 to 5 has no entry, so the !! throws
                 * a NullPointerException.
                 */
                operator fun get(value: Int): WIDGET_ITEM_TYPE {
                    return lookup[value]!!
                }
            }
        }
    }

}
