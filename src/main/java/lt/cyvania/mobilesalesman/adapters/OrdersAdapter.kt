/*
 * Fills each row of an order list from a database cursor, turning one cursor row at a time into an
 * OrdersView and writing its customer, invoice number, product count, sums, delivery date, type
 * and status into the row's views. newView only inflates the row layout, and bindView does all the
 * filling, so recycled rows are fully rewritten on every bind. Colors and visibility are chosen
 * from the order's paid, editable and blocked state. When CRMConfig enables the small-screen view,
 * most widgets are hidden and text sizes follow the current display orientation.
 */
package lt.cyvania.mobilesalesman.adapters

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.database.Cursor
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.CursorAdapter
import android.widget.ImageButton
import android.widget.TextView
import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.components.dialogs.NewOrderDialog
import lt.cyvania.mobilesalesman.components.views.BadgeView
import lt.cyvania.mobilesalesman.data.models.OrdersView
import lt.cyvania.mobilesalesman.helpers.CurrencyHelper
import lt.cyvania.mobilesalesman.system.configurations.CRMConfig
import lt.cyvania.utils.AppLog
import lt.cyvania.utils.AppString

class OrdersAdapter(private val parent: Activity, cursor: Cursor?) :  CursorAdapter(parent.baseContext, cursor, 0) {

    private val inflater : LayoutInflater = LayoutInflater.from(parent.baseContext)

    /**
     * Compares the default display's width and height: equal sizes give square, a narrower width
     * such as 480x800 gives portrait, and a wider one such as 800x480 gives landscape.
     */
    private val screenOrientation: Int
        get() {
            val display = windowManager.defaultDisplay

            if (display.width == display.height)
                return Configuration.ORIENTATION_SQUARE
            else
                return if (display.width < display.height)
                    Configuration.ORIENTATION_PORTRAIT
                else
                    Configuration.ORIENTATION_LANDSCAPE
        }

    private val windowManager: WindowManager
        get() = parent.windowManager

    override fun newView(context: Context, cursor: Cursor, parent: ViewGroup): View {
        // Inflates without attaching to the list, because the list adds the row itself.
        return inflater.inflate(R.layout.list_item_orders, parent, false)
    }

    override fun bindView(view: View, _context: Context, cursor: Cursor) {

        // Uses 0 when the small-screen view is off, which matches neither orientation constant, so
        // no text sizes are changed for it.
        val screenOrientation = if (CRMConfig.getInstance(this.parent).isEnableSmallScreenView()) screenOrientation else 0

        val item = OrdersView.newInstance(cursor)

        val holder = OrderItemHolder()
        holder.customerView = view.findViewById(R.id.text_customer_name) as TextView
        holder.addressView = view.findViewById(R.id.text_customer_address) as TextView

        holder.orderInvoiceNoView = view.findViewById(R.id.text_invoice_no) as TextView
        holder.orderProductCountView = view.findViewById(R.id.text_product_count) as TextView
        holder.orderSumView = view.findViewById(R.id.text_item_total_sum) as TextView
        holder.orderDateView = view.findViewById(R.id.text_item_order_date) as TextView
        holder.orderTypeBadge = view.findViewById(R.id.text_item_type)  as BadgeView
        holder.orderStatusBadge = view.findViewById(R.id.text_item_status) as BadgeView

        holder.copyOrderAction = view.findViewById(R.id.action_copy_order) as ImageButton
        holder.editOrderAction = view.findViewById(R.id.action_edit_order) as ImageButton
        // Non-focusable buttons leave focus to the list row, so row clicks still reach the list.
        holder.copyOrderAction!!.setFocusable(false)
        holder.editOrderAction!!.setFocusable(false)

        holder.customerView!!.text = item.customerName
        holder.addressView!!.text = item.getAddress()

        val invoicieNo = item.getInvoiceNo(parent)
        // Only this exact invoice-number literal from getInvoiceNo is shown in red; any other
        // value is black.
        if (invoicieNo == "Neišsiųstas") {
            holder.orderInvoiceNoView!!.setTextColor(_context.resources.getColor(R.color.red))
        } else {
            holder.orderInvoiceNoView!!.setTextColor(_context.resources.getColor(R.color.black))
        }

        holder.orderInvoiceNoView!!.text = invoicieNo

        // A missing quantity sum is shown as "0" rather than left blank.
        if (item.productsQuantitySum != null) {
            holder.orderProductCountView!!.text = item.productsQuantitySum.toString()
        } else {
            holder.orderProductCountView!!.text = "0"
        }

        // Orders created before 2015 keep their own currency, later ones are in EUR
        val orderCurrency = if (item.orderCreateDate != null && item.orderCreateDate!! < "2015-01-01") item.orderCurrency!! else "EUR"

        // Builds "net / gross" from the total without VAT and the total with VAT, both formatted
        // in the chosen currency with the detailed-prices setting.
        val sum = CurrencyHelper.getString(item.orderTotalNoVat,
                orderCurrency, CRMConfig.getInstance(parent).isDetailedPricesEnabled()) + " / " +
                CurrencyHelper.getString(item.orderTotal,
                orderCurrency, CRMConfig.getInstance(parent).isDetailedPricesEnabled())

        // Unpaid orders get a red bold sum, paid ones a normal grey sum.
        if (item.isPaid) {
            holder.orderSumView!!.setTextColor(_context.resources.getColor(R.color.ms_dark_grey))
            holder.orderSumView!!.setTypeface(null, Typeface.NORMAL)
        } else {
            holder.orderSumView!!.setTextColor(_context.resources.getColor(R.color.red))
            holder.orderSumView!!.setTypeface(null, Typeface.BOLD)
        }

        var sumDebt: String = ""
        // When a non-empty debt amount exists, the row shows "debt / gross" instead of "net /
        // gross"; otherwise the net/gross text from above is kept.
        if (item.orderDebtAmount != null && !AppString.isEmpty(item.orderDebtAmount!!.toString())) {
            sumDebt = CurrencyHelper.getString(item.orderDebtAmount,
                    orderCurrency, CRMConfig.getInstance(parent).isDetailedPricesEnabled()) + " / " +
                    CurrencyHelper.getString(item.orderTotal,
                            orderCurrency, CRMConfig.getInstance(parent).isDetailedPricesEnabled())
        } else
            sumDebt = sum

        holder.orderSumView!!.text = sumDebt

        // A null delivery date throws here; it is logged and the date is shown as "-".
        try {
            // An empty delivery date also shows "-"; otherwise the string is passed to
            // AppString.cut with bounds 0 and 10.
            if (item.orderDeliveryDate!!.length == 0) {
                holder.orderDateView!!.text = "-"
            } else {
                holder.orderDateView!!.text = AppString.cut(item.orderDeliveryDate!!, 0, 10)
            }
        } catch (ne: NullPointerException) {
            AppLog.e("OrdersAdapter e -> $ne")
            holder.orderDateView!!.text = "-"
        }

        // Type and status badges take their title and color from OrdersView's lookups for the
        // item's type and status codes.
        holder.orderTypeBadge!!.setData(
                OrdersView.getTypeTitle(parent.baseContext, item.type),
                OrdersView.getTypeColor(item.type), null)

        holder.orderStatusBadge!!.setData(
                OrdersView.getStatusTitle(parent.baseContext, item.status),
                OrdersView.getStatusColor(item.status), null)

        // Editable, unblocked orders show only the edit button; all others show only the copy
        // button.
        if (item.isEditable && !item.isBlocked()) {
            holder.editOrderAction!!.setVisibility(View.VISIBLE)
            holder.editOrderAction!!.setClickable(false)

            holder.copyOrderAction!!.setVisibility(View.GONE)
        } else {
            holder.editOrderAction!!.setVisibility(View.GONE)

            holder.copyOrderAction!!.setVisibility(View.VISIBLE)
            // Opens the new-order dialog seeded with this order's customer id, order id and order
            // type; each is asserted non-null when the button is tapped.
            holder.copyOrderAction!!.setOnClickListener { v -> NewOrderDialog.showDialog(parent.getFragmentManager(), item.customerId!!, item.orderId!!, item.orderType!!) }
        }

        // Runs after the visibility choices above, so in small-screen mode it overrides them and
        // both action buttons stay hidden.
        if (CRMConfig.getInstance(_context).isEnableSmallScreenView()) {
            holder.orderStatusBadge!!.visibility = View.GONE;
            holder.orderTypeBadge!!.visibility = View.GONE;

            holder.editOrderAction!!.visibility = View.GONE;
            holder.copyOrderAction!!.visibility = View.GONE

            holder.orderDateView!!.visibility = View.GONE;

            // Landscape gets larger text than portrait; a square display keeps the layout's sizes.
            if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                holder.customerView!!.textSize = 15f
                holder.addressView!!.textSize = 15f
                holder.orderInvoiceNoView!!.textSize = 16f
            } else if (screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
                holder.customerView!!.textSize = 12f;
                holder.addressView!!.textSize = 12f;
                holder.orderInvoiceNoView!!.textSize = 12f;
            }
        }
    }

    /**
     * Holds the views looked up for one row during a single bindView call; a new holder is built
     * on each bind.
     */
    private class OrderItemHolder {
        internal var customerView: TextView? = null
        internal var addressView: TextView? = null

        internal var orderInvoiceNoView: TextView? = null
        internal var orderProductCountView: TextView? = null
        internal var orderSumView: TextView? = null
        internal var orderDateView: TextView? = null
        internal var orderTypeBadge: BadgeView? = null
        internal var orderStatusBadge: BadgeView? = null

        internal var editOrderAction: ImageButton? = null
        internal var copyOrderAction: ImageButton? = null
    }
}
