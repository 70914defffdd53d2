/*
 * Binds customer rows from a database cursor into list items showing name, debt, address, last
 * activity and month and year turnover changes, with buttons for a new order and a map view.
 * newView only inflates the row layout. bindView reads the cursor's current row into a
 * CustomersView, looks up the child views into a holder, fills them and attaches click listeners
 * that capture that row's customer. setupDeltaView fills one turnover container from an amount and
 * percent pair. When the small-screen setting is on, bindView hides the map button and debt text
 * and picks text sizes from screenOrientation's width-to-height comparison.
 */
package lt.cyvania.mobilesalesman.adapters

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.database.Cursor
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.CursorAdapter
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import java.math.BigDecimal
import java.math.RoundingMode

import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.auth.Auth
import lt.cyvania.mobilesalesman.components.dialogs.NewOrderDialog
import lt.cyvania.mobilesalesman.data.models.CustomersView
import lt.cyvania.mobilesalesman.data.models.MSMCustomer
import lt.cyvania.mobilesalesman.data.models.MSMOrder
import lt.cyvania.mobilesalesman.fragments.CustomerMapFragment
import lt.cyvania.mobilesalesman.helpers.CurrencyHelper
import lt.cyvania.mobilesalesman.system.configurations.CRMConfig
import lt.cyvania.mobilesalesman.system.configurations.Globals

class CustomersAdapter(private val parent: Activity, cursor: Cursor?) : CursorAdapter(parent.baseContext, cursor, 0) {

    private val inflater: LayoutInflater = LayoutInflater.from(parent)

    /**
     * Worked out from the display's pixel size instead of the configuration: an 800x480 display
     * gives landscape, 480x800 portrait, and equal sides square.
     */
    val screenOrientation: Int
        get() {
            val display = windowManager.defaultDisplay
            return if (display.width == display.height) Configuration.ORIENTATION_SQUARE
            else if (display.width < display.height) Configuration.ORIENTATION_PORTRAIT
            else
                Configuration.ORIENTATION_LANDSCAPE
        }

    val windowManager: WindowManager
        get() = parent.windowManager

    override fun newView(context: Context, cursor: Cursor, parent: ViewGroup): View {
        return inflater.inflate(R.layout.list_item_customers, parent, false)
    }

    override fun bindView(view: View, contextX: Context, cursor: Cursor) {
        //check if it is enabled small screen view
        val orientation = if (CRMConfig.getInstance(contextX).isEnableSmallScreenView) screenOrientation else 0

        // Built from the cursor's current position, so it must be read here before the cursor
        // moves; the listeners below keep this item, not the cursor.
        val item = CustomersView.newInstance(cursor)
        val holder = CustomerItemHolder()
        holder.customerView = view.findViewById(R.id.text_item_customer) as TextView
        holder.customerDebtView = view.findViewById(R.id.text_item_customer_debt) as TextView
        holder.regionView = view.findViewById(R.id.text_item_region) as TextView
        holder.regionCityView = view.findViewById(R.id.text_item_region_city) as TextView
        holder.lastActivityView = view.findViewById(R.id.text_item_last_activity) as TextView
        holder.turnoverMMContainer = view.findViewById(R.id.turnover_mm) as LinearLayout
        holder.turnoverYYContainer = view.findViewById(R.id.turnover_yy) as LinearLayout
        holder.copyOrderAction = view.findViewById(R.id.action_copy_order) as ImageButton
        holder.showMapAction = view.findViewById(R.id.action_show_map) as ImageButton
        // Each call looks the child views up again and does not read this tag back.
        view.tag = holder
        // Name and debt pass through Html.fromHtml, so markup in them shows as formatting rather
        // than as raw tags.
        holder.customerView!!.text = Html.fromHtml(item.customerName)
        holder.customerDebtView!!.text = Html.fromHtml(item.getCustomerDebt(parent.baseContext))
        holder.regionView!!.text = item.addressStreet
        holder.regionCityView!!.text = item.addressCity
        holder.lastActivityView!!.text = item.lastActivityDate
        // A positive equipment-change count paints the name red; the else branch resets the
        // background because a recycled row may still carry red from an earlier customer.
        if (item.customerWasEquipmentChange > 0) {
            holder.customerView!!.setBackgroundResource(R.color.red)
        } else {
            holder.customerView!!.setBackgroundResource(R.drawable.list_selector_holo_light)
        }
        setupDeltaView(contextX, item.customerTurnoverDeltaAmountMM, item.customerTurnoverDelta,
                holder.turnoverMMContainer)
        setupDeltaView(contextX, item.customerTurnoverDeltaAmountYY, item.customerTurnoverDeltaYY,
                holder.turnoverYYContainer)
        // Opens the new-order dialog for this row's customer as an ORDER; customerId!! throws at
        // click time if the row had no id.
        holder.copyOrderAction!!.setOnClickListener {
            NewOrderDialog.showDialog(parent.fragmentManager,
                    item.customerId!!, "", MSMOrder.Types.ORDER)
        }
        // Buttons inside a list row take focus by default, which stops the row itself from getting
        // item clicks, so both are made non-focusable.
        holder.copyOrderAction!!.isFocusable = false
        holder.showMapAction!!.isFocusable = false
        // Replaces content_frame with a map fragment for this customer and adds the change to the
        // back stack, so Back returns to the list; a null customerId is passed as the string
        // "null".
        val l = View.OnClickListener {
            val customerMapFragment = CustomerMapFragment()
            val bundle = Bundle()
            bundle.putString(Globals.KEY_CUSTOMER_ID, item.customerId.toString())
            customerMapFragment.arguments = bundle
            val transaction = parent.fragmentManager.beginTransaction()
            transaction.replace(R.id.content_frame, customerMapFragment)
            transaction.addToBackStack(null)
            transaction.commit()
        }

        holder.showMapAction!!.setOnClickListener(l)

        // Square displays keep the layout's text sizes; only landscape and portrait change them.
        if (CRMConfig.getInstance(contextX).isEnableSmallScreenView) {
            holder.showMapAction!!.visibility = View.GONE
            val currentDebt = holder.customerDebtView!!.text.toString()
            holder.customerDebtView!!.visibility = View.GONE
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                holder.customerView!!.textSize = 16f
                holder.regionCityView!!.textSize = 13f
                holder.regionView!!.textSize = 13f
            } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                holder.customerView!!.textSize = 12f
                holder.regionCityView!!.textSize = 12f
                holder.regionView!!.textSize = 12f
            }
        }
    }

    /**
     * Shows the container only when a percent exists and MSMCustomer maps it to an icon name;
     * otherwise text and arrow are hidden. The text is the formatted amount, " / ", the percent
     * rounded HALF_UP to TURNOVER_PERCENT_SCALE places, and "%"; with a scale of 1, "12.35" would
     * show as 12.4%. deltaAmount!! throws if the amount is null while a percent is present, and a
     * non-numeric percent makes BigDecimal throw.
     */
    private fun setupDeltaView(context: Context, deltaAmount: String?, deltaPercent: String?, container: View?) {
        val deltaView = container!!.findViewById(R.id.text_percentage) as TextView
        val deltaViewIcon = container.findViewById(R.id.image_arrow) as ImageView
        if (deltaPercent !=
                null && MSMCustomer.getTurnoverDeltaIcon(deltaPercent) !=
                null) {
            deltaView.visibility = View.VISIBLE
            deltaViewIcon.visibility = View.VISIBLE
            deltaView.text = CurrencyHelper.getString(deltaAmount!!, Auth.getInstance(context).currCode!!,
                    CRMConfig.getInstance(context).isDetailedPricesEnabled) + " / " +
                    BigDecimal(deltaPercent).setScale(Globals.TURNOVER_PERCENT_SCALE, RoundingMode.HALF_UP).toString() +
                    "%"
            // The icon name is looked up as a drawable resource in the app's own package.
            deltaViewIcon.setImageResource(context.resources.getIdentifier(
                    MSMCustomer.getTurnoverDeltaIcon(deltaPercent), "drawable", context.packageName))
        } else {
            deltaView.visibility = View.GONE
            deltaViewIcon.visibility = View.GONE
        }
    }

    /**
     * Holds the row's child views as found in bindView; each field stays null until bindView sets
     * it.
     */
    private class CustomerItemHolder {
        var customerView: TextView? = null
        var customerDebtView: TextView? = null
        var regionView: TextView? = null
        var regionCityView: TextView? = null
        var lastActivityView: TextView? = null
        var turnoverMMContainer: LinearLayout? = null
        var turnoverYYContainer: LinearLayout? = null
        var copyOrderAction: ImageButton? = null
        var showMapAction: ImageButton? = null
    }
}
