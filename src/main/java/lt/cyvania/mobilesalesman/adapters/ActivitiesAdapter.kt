/*
 * Binds activity rows from a cursor into list item views and adds a map button that opens a
 * customer's location. The CursorAdapter base class calls newView to inflate a layout and bindView
 * to fill it. bindView turns the current row into an ActivitiesView and colours it by status and
 * blocked flag. It attaches the map click handler and fills two turnover delta rows through
 * setupDeltaView. When the small-screen setting is on, it hides the actions and address lines and
 * resizes text by screenOrientation. windowManager casts mContext to MainActivity, so the adapter
 * needs that activity as its context.
 */
package lt.cyvania.mobilesalesman.adapters

import android.app.FragmentManager
import android.content.Context
import android.database.Cursor
import android.os.Bundle
import android.support.v4.widget.CursorAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import java.math.BigDecimal
import java.math.RoundingMode

import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.activities.MainActivity
import lt.cyvania.mobilesalesman.auth.Auth
import lt.cyvania.mobilesalesman.data.models.ActivitiesView
import lt.cyvania.mobilesalesman.data.models.MSMActivity
import lt.cyvania.mobilesalesman.data.models.MSMCustomer
import lt.cyvania.mobilesalesman.fragments.CustomerMapFragment
import lt.cyvania.mobilesalesman.helpers.CurrencyHelper
import lt.cyvania.mobilesalesman.system.configurations.CRMConfig
import lt.cyvania.mobilesalesman.system.configurations.Globals
import lt.cyvania.utils.AppLog
import lt.cyvania.utils.AppString

/**
 * @see android.support.v4.widget.CursorAdapter
 */
class ActivitiesAdapter(
    var context: Context,
    cursor: Cursor?,
    flags: Int,
    private val fragmentManager: FragmentManager
) : CursorAdapter(context, cursor, flags) {

    // Inflater used to inflate the list item layout
    private val inflater: LayoutInflater = LayoutInflater.from(mContext)

    /**
     * Groups the row's child views for one bind. bindView builds a new holder on every call and
     * does not store it, so each bind repeats the findViewById lookups.
     */
    private class ActivityItemHolder {
        internal var type: TextView? = null
        internal var typeColor: TextView? = null
        internal var statusColor: LinearLayout? = null
        internal var status: TextView? = null
        internal var subject: TextView? = null
        internal var dateTime: TextView? = null
        internal var customer: TextView? = null
        internal var addressStreet: TextView? = null
        internal var address: TextView? = null
        internal var turnoverMMContainer: LinearLayout? = null
        internal var turnoverYYContainer: LinearLayout? = null
        internal var showMapAction: ImageButton? = null
    }

    /**
     * Compares the default display's width and height: 1 when the screen is taller than wide, 2
     * when wider than tall, 3 when square. For example, 720x1280 gives 1.
     */
    val screenOrientation: Int
        get() {

            val display = windowManager.defaultDisplay
            val width = display.width
            val height = display.height

            return if (width == height) {
                3
            } else if (width < height) {
                1
            } else {
                2
            }
        }

    /**
     * Throws ClassCastException if the adapter was built with a context other than MainActivity.
     */
    val windowManager: WindowManager
        get() = (mContext as MainActivity).windowManager

    /**
     * Moves the shared cursor to the requested position, so the cursor stays there after the call.
     * Any failure, whether a bad position or a failed model build, is logged and returns null.
     */
    override fun getItem(position: Int): ActivitiesView? {
        try {
            this.cursor.moveToPosition(position)
            return ActivitiesView.newInstance(this.cursor)
        } catch (e: Exception) {
            AppLog.e(e)
            return null
        }

    }

    /**
     * Only inflates the layout. All data is applied in bindView, which CursorAdapter calls for
     * both new and recycled views. attachToRoot is false because the list adds the view to its
     * parent itself.
     */
    override fun newView(context: Context, cursor: Cursor, parent: ViewGroup): View {
        var typeView: View

        typeView = inflater.inflate(R.layout.list_item_activities, parent, false)

        return typeView

    }

    override fun bindView(view: View, context: Context, cursor: Cursor) {
        // Uses 0 when the small-screen setting is off. No resizing branch below matches 0.
        val screenOrientation = if (CRMConfig.getInstance(context).isEnableSmallScreenView)
            this.screenOrientation
        else
            0
        val item = ActivitiesView.newInstance(cursor)
        // The tag carries the row's autoIncrementId, not the holder.
        view.tag = item.autoIncrementId

        val holder = ActivityItemHolder()
        holder.type = view.findViewById(R.id.text_type) as TextView
        holder.typeColor = view.findViewById(R.id.text_type_color) as TextView
        holder.status = view.findViewById(R.id.text_status) as TextView
        holder.statusColor = view.findViewById(R.id.container_status_color) as LinearLayout

        val status = item.status
        // PLANNED rows are green and HELD rows are grey. Every other status, null included, is
        // orange. The type strip gets the solid colour and the status container gets the matching
        // alpha variant.
        if (status == MSMActivity.Status.PLANNED) {
            holder.typeColor!!.setBackgroundColor(mContext.resources.getColor(R.color.activity_green))
            holder.statusColor!!.setBackgroundColor(mContext.resources.getColor(R.color.activity_green_alpha))
        } else if (status == MSMActivity.Status.HELD) {
            holder.typeColor!!.setBackgroundColor(mContext.resources.getColor(R.color.activity_grey))
            holder.statusColor!!.setBackgroundColor(mContext.resources.getColor(R.color.activity_grey_alpha))
        } else {
            holder.typeColor!!.setBackgroundColor(mContext.resources.getColor(R.color.activity_orange))
            holder.statusColor!!.setBackgroundColor(mContext.resources.getColor(R.color.activity_orange_alpha))
        }

        holder.subject = view.findViewById(R.id.text_subject) as TextView
        holder.dateTime = view.findViewById(R.id.text_date_time) as TextView
        holder.customer = view.findViewById(R.id.text_customer_name) as TextView
        holder.addressStreet = view.findViewById(R.id.text_customer_address_street) as TextView
        holder.address = view.findViewById(R.id.text_customer_address) as TextView

        // Both branches set a colour because CursorAdapter reuses views. Without the black branch,
        // a recycled view would keep red text from an earlier blocked row.
        if (item.isBlocked) {
            holder.subject!!.setTextColor(view.resources.getColor(R.color.red))
            holder.dateTime!!.setTextColor(view.resources.getColor(R.color.red))
            holder.customer!!.setTextColor(view.resources.getColor(R.color.red))
            holder.addressStreet!!.setTextColor(view.resources.getColor(R.color.red))
            holder.address!!.setTextColor(view.resources.getColor(R.color.red))
        } else {
            holder.subject!!.setTextColor(view.resources.getColor(R.color.black))
            holder.dateTime!!.setTextColor(view.resources.getColor(R.color.black))
            holder.customer!!.setTextColor(view.resources.getColor(R.color.black))
            holder.addressStreet!!.setTextColor(view.resources.getColor(R.color.black))
            holder.address!!.setTextColor(view.resources.getColor(R.color.black))
        }

        holder.turnoverMMContainer = view.findViewById(R.id.turnover_mm) as LinearLayout
        holder.turnoverYYContainer = view.findViewById(R.id.turnover_yy) as LinearLayout

        holder.showMapAction = view.findViewById(R.id.action_show_map) as ImageButton
        // The listener captures this bind's item. A tap shows the customer of the row that was
        // bound last.
        val listener = View.OnClickListener {
            // Show customer on map
            val customerMapFragment = CustomerMapFragment()
            val args = Bundle()
            // The customer id is passed as a string under Globals.KEY_CUSTOMER_ID for
            // CustomerMapFragment to read from its arguments.
            args.putString(Globals.KEY_CUSTOMER_ID, item.customerId.toString())
            customerMapFragment.arguments = args
            val transaction = fragmentManager.beginTransaction()
            // Replace the current Fragment with CustomerMapFragment
            transaction.replace(R.id.content_frame, customerMapFragment)
            // and add the transaction to the back stack so the user can navigate back
            transaction.addToBackStack(null)

            // Commit the transaction
            transaction.commit()
        }
        holder.showMapAction!!.setOnClickListener(listener)
        // A focusable child inside a ListView row stops the row from receiving item clicks.
        // Clearing focusability keeps the row itself clickable.
        holder.showMapAction!!.isFocusable = false

        // Visibility depends only on the latitude string being non-empty.
        if (!AppString.isEmpty(item.customerLocationLat)) {
            holder.showMapAction!!.visibility = View.VISIBLE
        } else {
            holder.showMapAction!!.visibility = View.GONE
        }

        // The !! operators throw if the cursor row lacks a type or status. A customer's empty
        // turnover delta is stored as NULL and shows no delta.
        holder.type!!.text = ActivitiesView.getType(mContext, item.activityType!!)
        holder.status!!.text = ActivitiesView.getStatusTitle(mContext, item.activityType!!, item.activityStatus!!)
        holder.subject!!.text = item.activitySubject
        holder.dateTime!!.text = item.startDate
        holder.customer!!.text = item.customerName
        holder.addressStreet!!.text = item.addressStreet
        holder.address!!.text = item.addressCity

        // Null delta values become empty strings because setupDeltaView takes non-null strings.
        // The month row and the year row use separate amount and percent fields.
        setupDeltaView(
            mContext, item.customerTurnoverDeltaAmountMM ?: "", item.customerTurnoverDelta ?: "",
            holder.turnoverMMContainer
        )
        setupDeltaView(
            mContext, item.customerTurnoverDeltaAmountYY ?: "", item.customerTurnoverDeltaYY ?: "",
            holder.turnoverYYContainer
        )

        // Small-screen mode hides the action container and both address lines. Orientation 2 sets
        // 14sp text and a 16sp type label, and orientation 1 sets 12sp throughout. Orientation 3,
        // a square display, leaves the sizes as they are.
        if (CRMConfig.getInstance(context).isEnableSmallScreenView) {
            val container = view.findViewById<View>(R.id.container_actions)
            container.visibility = View.GONE
            holder.addressStreet!!.visibility = View.GONE
            holder.address!!.visibility = View.GONE
            if (screenOrientation == 2) {
                holder.customer!!.textSize = 14f
                holder.dateTime!!.textSize = 14f
                holder.subject!!.textSize = 14f
                holder.type!!.textSize = 16f
            } else if (screenOrientation == 1) {
                holder.customer!!.textSize = 12f
                holder.dateTime!!.textSize = 12f
                holder.subject!!.textSize = 12f
                holder.type!!.textSize = 12f
            }
        }
    }

    /**
     * Initiate turnover delta views
     *
     * Shown only if there is a turnover delta icon for the delta percent
     *
     * @param context Context
     * @param deltaAmount Turnover delta amount
     * @param deltaPercent Turnover delta percent
     * @param container Turnover delta view container
     */
    private fun setupDeltaView(context: Context, deltaAmount: String, deltaPercent: String, container: View?) {
        // Throws if container is null. bindView always passes containers it found by id.
        val percentView = container!!.findViewById(R.id.text_percentage) as TextView
        val arrowView = container.findViewById(R.id.image_arrow) as ImageView

        // A null icon name is the only thing that hides both the percent text and the arrow.
        val iconString = MSMCustomer.getTurnoverDeltaIcon(deltaPercent)

        if (iconString != null) {
            percentView.visibility = View.VISIBLE
            arrowView.visibility = View.VISIBLE

            // Builds the text as "amount / percent%". The amount is formatted by CurrencyHelper
            // with the logged-in currency code, which throws if null, and the detailed-prices
            // setting. The percent is rounded HALF_UP to TURNOVER_PERCENT_SCALE places; with a
            // scale of 1, "12.35" would print as "12.4". BigDecimal throws on a non-numeric
            // deltaPercent.
            percentView.text = StringBuilder()
                .append(
                    CurrencyHelper.getString(
                        deltaAmount,
                        Auth.getInstance(context).currCode!!,
                        CRMConfig.getInstance(context).isDetailedPricesEnabled()
                    )
                )
                .append(" / ")
                .append(
                    BigDecimal(deltaPercent).setScale(Globals.TURNOVER_PERCENT_SCALE, RoundingMode.HALF_UP).toString()
                )
                .append("%")
                .toString()

            // Looks up the drawable by the name from getTurnoverDeltaIcon in this app's package.
            // getIdentifier returns 0 when no drawable has that name.
            val imageResource =
                context.resources.getIdentifier(iconString, "drawable", context.packageName)
            arrowView.setImageResource(imageResource)
        } else {
            // Hiding both views matters for recycled rows, which may still show a delta from an
            // earlier binding.
            percentView.visibility = View.GONE
            arrowView.visibility = View.GONE
        }
    }
}
