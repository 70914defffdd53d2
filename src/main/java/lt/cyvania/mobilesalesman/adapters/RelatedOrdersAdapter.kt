/*
 * Fills each row of a cursor-backed list of orders. newView only inflates the row layout. bindView
 * reads the current cursor row into an OrdersView, finds the row's child views and writes the
 * date, invoice number, quantity, amount and type and status badges into them. How the amount is
 * shown depends on the order type, whether it is paid, any debt and the creation date. Each row's
 * copy button opens NewOrderDialog through the FragmentManager passed to the constructor.
 */
package lt.cyvania.mobilesalesman.adapters

import android.app.FragmentManager
import android.content.Context
import android.database.Cursor
import android.graphics.Typeface
import android.support.v4.widget.CursorAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.components.dialogs.NewOrderDialog
import lt.cyvania.mobilesalesman.components.views.BadgeView
import lt.cyvania.mobilesalesman.data.models.MSMOrder
import lt.cyvania.mobilesalesman.data.models.OrdersView
import lt.cyvania.mobilesalesman.helpers.CurrencyHelper
import lt.cyvania.mobilesalesman.system.configurations.CRMConfig
import lt.cyvania.utils.AppString

class RelatedOrdersAdapter(
        context: Context,
        cursor: Cursor?,
        flags: Int,
        private val fm: FragmentManager) : CursorAdapter(context, cursor, flags) {

    private val inflater: LayoutInflater = LayoutInflater.from(context)

    /**
     * Every row uses the one layout, so there is a single view type (always 0), and every row is
     * enabled for clicks.
     */
    override fun getViewTypeCount(): Int {
        return 1
    }

    override fun getItemViewType(position: Int): Int {
        return 0
    }

    override fun isEnabled(position: Int): Boolean {
        return true
    }

    /**
     * The row is only inflated here and left empty, because CursorAdapter calls bindView for both
     * new and recycled rows. Passing false lets the list attach the row itself while the parent
     * still supplies layout params.
     */
    override fun newView(context: Context, cursor: Cursor, parent: ViewGroup): View {
        val view = inflater.inflate(R.layout.related_list_item_orders, parent,
                false)

        return view
    }

    override fun bindView(view: View, context: Context, cursor: Cursor) {

        // The cursor is already moved to the row being bound, so the model is built from that row
        // alone.
        val item = OrdersView.newInstance(cursor)
        // A new holder is made on every bind and is not kept on the view, so all child views are
        // looked up again each time.
        val holder = RelatedOrderItemHolder()

        holder.orderDateView = view.findViewById<View>(R.id.text_item_date) as TextView
        holder.orderInvoiceNoView = view.findViewById<View>(R.id.text_invoice_no) as TextView
        holder.orderProductCountView = view.findViewById<View>(R.id.text_product_count) as TextView
        holder.orderSumView = view.findViewById<View>(R.id.text_item_total_sum) as TextView
        holder.orderTypeBadge = view.findViewById<View>(R.id.text_item_type) as BadgeView
        holder.orderStatusBadge = view.findViewById<View>(R.id.text_item_status) as BadgeView
        holder.copyOrderAction = view.findViewById<View>(R.id.action_copy_order) as ImageButton

        // A focusable button inside a list row would take focus and stop the list from getting
        // clicks on the row itself.
        holder.copyOrderAction!!.isFocusable = false

        // The tag carries the order's autoIncrementId and replaces any earlier id when the row is
        // reused.
        view.tag = item.autoIncrementId

        try {
            // Only the date part of "date time" is shown
            val deliveryDate = item.orderDeliveryDate
            // The value is split on spaces, trailing empty parts are dropped and the first part is
            // kept. For example, "D T" gives "D", and null gives "". An empty string leaves an
            // empty array, so get(0) throws and the catch shows "-".
            val date = deliveryDate?.split(" ".toRegex())?.dropLastWhile { it.isEmpty() }?.toTypedArray()?.get(0)
                    ?: ""

            if (date.isEmpty()) {
                holder.orderDateView!!.text = "-"
            } else {
                holder.orderDateView!!.text = date
            }
        } catch (e: Exception) {
            e.printStackTrace()
            holder.orderDateView!!.text = "-"
        }

        holder.orderInvoiceNoView!!.text = item.getInvoiceNo(context)

        // If there is no quantity sum, "0" is shown rather than an empty field.
        if (item.productsQuantitySum != null) {
            holder.orderProductCountView!!.text = item.productsQuantitySum.toString()
        } else {
            holder.orderProductCountView!!.text = "0"
        }

        val orderCurrency: String
        val orderCreateDate = item.orderCreateDate

        // Orders created before 2015 keep their own currency, later ones are in EUR
        if (orderCreateDate != null)
            orderCurrency = if (orderCreateDate < "2015-01-01") {
                item.orderCurrency!!
            } else {
                "EUR"
            }
        else
            orderCurrency = "EUR"

        // Price-recording and blind inventory check orders hide both the sum and its label. The
        // else branch must make them visible again, because a recycled row may still have them
        // hidden from an earlier order.
        if (item.orderType == MSMOrder.Types.RECORD_PRICES || item.orderType == MSMOrder.Types.BLIND_INVENTORY_CHECK) {
            holder.orderSumView!!.visibility = View.GONE
            val labelView = view.findViewById<View>(R.id.text_item_total_sum_label)
            labelView.visibility = View.GONE
        } else {
            holder.orderSumView!!.visibility = View.VISIBLE
            view.findViewById<View>(R.id.text_item_total_sum_label).visibility = View.VISIBLE
            var text = CurrencyHelper.getString(item.orderTotal, orderCurrency,
                    CRMConfig.getInstance(context).isDetailedPricesEnabled)
            // Paid orders show the amount in dark grey, normal weight. Unpaid orders show it in
            // bold red.
            if (item.isPaid) {
                holder.orderSumView!!.setTextColor(context.resources.getColor(R.color.ms_dark_grey))
                holder.orderSumView!!.setTypeface(null, Typeface.NORMAL)
            } else {
                holder.orderSumView!!.setTextColor(context.resources.getColor(R.color.red))
                holder.orderSumView!!.setTypeface(null, Typeface.BOLD)
            }
            // When a debt amount is present, the text becomes "debt / total", with both parts in
            // the same currency and using the same detailed-prices setting.
            if (item.orderDebtAmount != null && !AppString.isEmpty(item.orderDebtAmount.toString())) {
                text = CurrencyHelper.getString(item.orderDebtAmount, orderCurrency,
                        CRMConfig.getInstance(context).isDetailedPricesEnabled) +
                        " / " +
                        CurrencyHelper.getString(item.orderTotal, orderCurrency,
                                CRMConfig.getInstance(context).isDetailedPricesEnabled)
            }
            holder.orderSumView!!.text = text
        }

        holder.orderTypeBadge!!.setData(
                OrdersView.getTypeTitle(context, item.type),
                OrdersView.getTypeColor(item.type), null)

        holder.orderStatusBadge!!.setData(
                OrdersView.getStatusTitle(context, item.status),
                OrdersView.getStatusColor(item.status), null)

        // The listener is replaced on every bind, so it always uses this row's customerId, orderId
        // and orderType.
        holder.copyOrderAction!!.visibility = View.VISIBLE
        holder.copyOrderAction!!.setOnClickListener {
            NewOrderDialog.showDialog(fm, item.customerId!!, item.orderId!!, item.orderType!!)
        }
    }

    /**
     * Holds the row's child views for the length of one bindView call.
     */
    private class RelatedOrderItemHolder {
        var orderDateView: TextView? = null
        var orderInvoiceNoView: TextView? = null
        var orderProductCountView: TextView? = null
        var orderSumView: TextView? = null
        var orderTypeBadge: BadgeView? = null
        var orderStatusBadge: BadgeView? = null
        var copyOrderAction: ImageButton? = null
    }
}
