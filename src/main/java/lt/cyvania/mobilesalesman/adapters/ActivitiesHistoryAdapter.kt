/*
 * Fills list rows from a cursor of activity-history records, showing each row's type colour,
 * status, date, title, data, customer and an optional turnover change. CursorAdapter calls newView
 * to inflate a row and bindView to fill it, and bindView hands each part of the row to a private
 * helper. The record's type (ACTIVITY, QUESTIONNAIRE, MERCHANDISING, ORDER or anything else)
 * decides the colours, the label, where the status text comes from and how the "::"-separated
 * recordData fields are read. When CRMConfig enables the small screen view, the customer lines are
 * hidden and the text size follows an orientation worked out from the display's width and height.
 */
package lt.cyvania.mobilesalesman.adapters

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.database.Cursor
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.CursorAdapter
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import java.math.BigDecimal
import java.math.RoundingMode

import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.data.models.ActivitiesView
import lt.cyvania.mobilesalesman.data.models.ActivityHistoryView
import lt.cyvania.mobilesalesman.data.models.MSMMerchandising
import lt.cyvania.mobilesalesman.data.models.MSMQuestionnaireReport
import lt.cyvania.mobilesalesman.data.models.OrdersView
import lt.cyvania.mobilesalesman.helpers.CurrencyHelper
import lt.cyvania.mobilesalesman.system.configurations.CRMConfig
import lt.cyvania.mobilesalesman.system.configurations.Globals
import lt.cyvania.utils.AppString

/**
 * The parent Activity serves as the adapter's context and as the source of the window manager and
 * CRMConfig. Flags 0 ask CursorAdapter for neither auto-requery nor a content observer.
 */
class ActivitiesHistoryAdapter(private val parent: Activity, cursor: Cursor?) : CursorAdapter(parent, cursor, 0) {

    private val inflater: LayoutInflater = LayoutInflater.from(parent)

    /**
     * Compares the display's width and height instead of reading the resource configuration. For
     * example, 720x1280 gives portrait, 1280x720 gives landscape and equal sides give
     * ORIENTATION_SQUARE, which bindView matches to neither text-size branch.
     */
    val screenOrientation: Int
        get() {
            var orientation: Int

            val display = windowManager.defaultDisplay
            orientation = if (display.width == display.height) {
                Configuration.ORIENTATION_SQUARE
            } else {
                if (display.width < display.height) {
                    Configuration.ORIENTATION_PORTRAIT
                } else
                    Configuration.ORIENTATION_LANDSCAPE
            }

            return orientation
        }

    val windowManager: WindowManager
        get() = parent.windowManager

    /**
     * Groups the row's child views. turnoverContainer is not cast to a concrete type and may be
     * null when the layout has no turnover view, which bindView checks.
     */
    private class ActivityHistoryItemHolder {

        var typeColorView: TextView? = null
        var typeView: TextView? = null
        var statusView: TextView? = null
        var dateView: TextView? = null
        var titleView: TextView? = null
        var dataView: TextView? = null
        var customerNameView: TextView? = null
        var customerAddressView: TextView? = null
        var turnoverContainer: View? = null
    }

    /**
     * Inflates the row without attaching it to the parent. All data is filled in later by
     * bindView, which CursorAdapter also calls for recycled rows.
     */
    override fun newView(context: Context, cursor: Cursor, parent: ViewGroup): View {
        return inflater.inflate(R.layout.list_item_activity_history, parent, false)
    }

    override fun bindView(view: View, context: Context, cursor: Cursor) {
        // Stays 0 when the small screen view is off. 0 matches neither orientation constant, so
        // the layout's own text sizes are kept.
        var orientation = 0
        if (CRMConfig.getInstance(parent).isEnableSmallScreenView) {
            orientation = screenOrientation
        }
        // Reads the row the cursor is on now; CursorAdapter moves the cursor before calling
        // bindView.
        val activityHistory = ActivityHistoryView.newInstance(cursor)

        lateinit var holder: ActivityHistoryItemHolder

        holder = ActivityHistoryItemHolder()

        holder.typeColorView = view.findViewById<android.view.View>(R.id.text_type_color) as TextView
        holder.typeView = view.findViewById<android.view.View>(R.id.text_type) as TextView
        holder.statusView = view.findViewById<android.view.View>(R.id.text_status) as TextView
        holder.dateView = view.findViewById<android.view.View>(R.id.text_date_time) as TextView
        holder.titleView = view.findViewById<android.view.View>(R.id.text_title) as TextView
        holder.dataView = view.findViewById<android.view.View>(R.id.text_data) as TextView
        holder.customerNameView = view.findViewById<android.view.View>(R.id.text_customer_name) as TextView
        holder.customerAddressView = view.findViewById<android.view.View>(R.id.text_customer_address) as TextView
        holder.turnoverContainer = view.findViewById<android.view.View>(R.id.turnover)

        view.tag = holder

        setItemTypeColorAndTitle(context, holder.typeColorView, holder.typeView, activityHistory)
        setStatusTitle(context, holder.statusView, activityHistory)
        // recordDate must not be null here, or the !! throws.
        holder.dateView!!.setText(AppString.removeAtEnd(activityHistory.recordDate!!, 9))
        // These raw values are set first, and setTitleData then overwrites both views for every
        // type, so the order of these calls decides what is finally shown.
        holder.titleView!!.text = activityHistory.recordData
        holder.dataView!!.text = activityHistory.recordMetaData
        setTitleData(context, holder.titleView, holder.dataView, activityHistory)
        holder.customerNameView!!.text = activityHistory.customerName
        holder.customerAddressView!!.text = activityHistory.address

        // The turnover block appears only when the record has a delta and the layout has the
        // container. Otherwise the safe call hides it, or does nothing if the view is missing.
        if (activityHistory.customerTurnoverDelta != null && holder.turnoverContainer != null) {
            holder.turnoverContainer!!.visibility = View.VISIBLE
            setupDeltaView(context, activityHistory.customerTurnoverDelta!!, holder.turnoverContainer)
        } else {
            holder.turnoverContainer?.visibility = View.GONE
        }

        // In small-screen mode, landscape uses 15 and portrait 12 as scaled-pixel sizes. A square
        // or unknown orientation leaves the sizes alone.
        if (CRMConfig.getInstance(context).isEnableSmallScreenView) {
            holder.customerNameView!!.visibility = View.GONE
            holder.customerAddressView!!.visibility = View.GONE

            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                holder.statusView!!.textSize = 15f
                holder.dateView!!.textSize = 15f
                holder.typeView!!.textSize = 15f
                holder.titleView!!.textSize = 15f
            } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                holder.statusView!!.textSize = 12f
                holder.dateView!!.textSize = 12f
                holder.typeView!!.textSize = 12f
                holder.titleView!!.textSize = 12f
            }
        }
    }

    /**
     * Sets a solid colour on the thin type strip and the matching _alpha colour behind the label.
     * QUESTIONNAIRE and MERCHANDISING share colours and label text. ACTIVITY needs a non-null
     * recordType, and unknown types get the unknown colours with a not-available label.
     */
    private fun setItemTypeColorAndTitle(context: Context, _typeColorView: TextView?, _typeView: TextView?,
                                         _item: ActivityHistoryView) {

        if (_item.type == ActivityHistoryView.Type.ACTIVITY) {
            _typeColorView!!.setBackgroundColor(context.resources.getColor(R.color.content_item_type_activity))
            _typeView!!.setBackgroundColor(context.resources.getColor(R.color.content_item_type_activity_alpha))
            _typeView.text = ActivitiesView.getType(context, _item.recordType!!)
        } else if (_item.type == ActivityHistoryView.Type.QUESTIONNAIRE) {
            _typeColorView!!.setBackgroundColor(context.resources.getColor(R.color.content_item_type_questionnaire_report))
            _typeView!!.setBackgroundColor(context.resources.getColor(R.color.content_item_type_questionnaire_report_alpha))
            _typeView.text = context.resources
                    .getString(R.string.content_item_type_questionnaire_and_merchandising_report)
        } else if (_item.type == ActivityHistoryView.Type.MERCHANDISING) {
            _typeColorView!!.setBackgroundColor(context.resources.getColor(R.color.content_item_type_questionnaire_report))
            _typeView!!.setBackgroundColor(context.resources.getColor(R.color.content_item_type_questionnaire_report_alpha))
            _typeView.text = context.resources
                    .getString(R.string.content_item_type_questionnaire_and_merchandising_report)
        } else if (_item.type == ActivityHistoryView.Type.ORDER) {
            _typeColorView!!.setBackgroundColor(context.resources.getColor(R.color.content_item_type_order))
            _typeView!!.setBackgroundColor(context.resources.getColor(R.color.content_item_type_order_alpha))
            _typeView.text = OrdersView.getTypeTitle(context, _item.recordType)
        } else {
            _typeColorView!!.setBackgroundColor(context.resources.getColor(R.color.content_item_type_unknown))
            _typeView!!.setBackgroundColor(context.resources.getColor(R.color.content_item_type_unknown_alpha))
            _typeView.text = context.resources.getString(R.string.content_not_available)
        }
    }

    /**
     * Questionnaire and merchandising statuses are stored as numeric strings, so Integer.parseInt
     * throws NumberFormatException on a non-numeric or null recordStatus. ACTIVITY needs both
     * recordType and recordStatus to be non-null.
     */
    private fun setStatusTitle(_context: Context, _view: TextView?, _item: ActivityHistoryView) {
        if (_item.type == ActivityHistoryView.Type.ACTIVITY) {
            _view!!.text = ActivitiesView.getStatusTitle(_context, _item.recordType!!, _item.recordStatus!!)
        } else if (_item.type == ActivityHistoryView.Type.QUESTIONNAIRE) {
            _view!!.text = MSMQuestionnaireReport.getSendStatus(_context,
                    Integer.parseInt(_item.recordStatus))
        } else if (_item.type == ActivityHistoryView.Type.MERCHANDISING) {
            _view!!.text = MSMMerchandising.getSendStatus(_context,
                    Integer.parseInt(_item.recordStatus))
        } else if (_item.type == ActivityHistoryView.Type.ORDER) {
            _view!!.text = OrdersView.getStatusTitle(_context, _item.recordStatus)
        } else {
            _view!!.text = _context.resources.getString(R.string.content_not_available)
        }
    }

    /**
     * The null check only shows a toast and leaves the views unchanged. bindView always passes a
     * non-null item.
     */
    private fun setTitleData(_context: Context, _titleView: TextView?, _dataView: TextView?, _item: ActivityHistoryView?) {
        if (_item == null) {
            Toast.makeText(_context, _context.getString(R.string.ui_toast_error_occurred),
                    Toast.LENGTH_SHORT).show()
            return
        }

        // Turns null or empty fields into "" so that the split below and the setText calls never
        // get null.
        if (AppString.isEmpty(_item.recordData)) {
            _item.recordData = ""
        }
        if (AppString.isEmpty(_item.recordMetaData)) {
            _item.recordMetaData = ""
        }

        // Splits on "::" and drops trailing empty fields. For example, "A::B::" gives ["A","B"],
        // while "" gives an empty array, so every branch below keeps its not-available
        // placeholders.
        val items = _item.recordData!!.split("::".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

        if (_item.type == ActivityHistoryView.Type.ACTIVITY) {

            var date = _context.resources.getString(R.string.content_not_available)
            var time = date

            // Two or more fields give the date and time, and any extra fields are ignored. One
            // field gives only the date, with time left as not available.
            if (items.size >= 2) {
                date = items[0]
                time = items[1]
            }

            if (items.size == 1) {
                date = items[0]
            }

            _titleView!!.text = date
            _dataView!!.text = time
        } else if (_item.type == ActivityHistoryView.Type.QUESTIONNAIRE) {
            _titleView!!.text = _item.recordData
            _dataView!!.text = _item.recordMetaData
        } else if (_item.type == ActivityHistoryView.Type.MERCHANDISING) {

            var merchandisingType = _context.resources.getString(R.string.content_not_available)
            var filterTitle = _context.resources.getString(R.string.content_not_available)
            var productTitle = _context.resources.getString(R.string.content_not_available)

            // All three fields are needed. "Shelf::Drinks" has only two, so it shows three
            // not-available placeholders rather than a partial title.
            if (items.size >= 3) {
                merchandisingType = items[0]
                filterTitle = items[1]
                productTitle = items[2]
            }

            _titleView!!.text = _context.resources.getString(
                    R.string.content_activity_history_merchandising_report_title,
                    merchandisingType,
                    filterTitle,
                    productTitle)
            _dataView!!.text = _item.recordMetaData
        } else if (_item.type == ActivityHistoryView.Type.ORDER) {
            var orderTitle = _context.resources.getString(R.string.content_not_available)
            var orderAmount = _context.resources.getString(R.string.content_not_available)
            var orderId = _context.resources.getString(R.string.content_not_available)

            // Three fields give the title, amount and id. Two fields leave the id as not
            // available, and one or none keep every placeholder. CurrencyHelper then joins the
            // title and amount according to the detailed-prices setting.
            if (items.size >= 3) {
                orderTitle = items[0]
                orderAmount = items[1]
                orderId = items[2]
            }

            if (items.size == 2) {
                orderTitle = items[0]
                orderAmount = items[1]
            }

            _titleView!!.text = _context.resources.getString(
                    R.string.content_activity_history_order_title,
                    CurrencyHelper.getString(orderTitle, orderAmount, CRMConfig.getInstance(parent).isDetailedPricesEnabled),
                    orderId)
            _dataView!!.text = _item.recordMetaData
        } else {
            _titleView!!.text = _context.resources.getString(R.string.content_not_available)
            _dataView!!.text = _context.resources.getString(R.string.content_not_available)
        }
    }

    /**
     * container must not be null; bindView calls this only after checking it. For example, if
     * TURNOVER_PERCENT_SCALE were 2, "3.14159" would show as "3.14%" and "-0.005" as "-0.01%",
     * since HALF_UP rounds halves away from zero.
     */
    private fun setupDeltaView(context: Context, delta: String, container: View?) {
        val percentageView = container!!.findViewById<View>(R.id.text_percentage) as TextView
        val arrowView = container.findViewById<View>(R.id.image_arrow) as ImageView

        if (getDeltaIcon(delta) != null) {
            percentageView.visibility = View.VISIBLE
            arrowView.visibility = View.VISIBLE
            percentageView.text = BigDecimal(delta)
                    .setScale(Globals.TURNOVER_PERCENT_SCALE, RoundingMode.HALF_UP).toString() + "%"
            // The icon is found by resource name at run time, so the drawable must exist under
            // that exact name in the app package. Otherwise getIdentifier returns 0.
            arrowView.setImageResource(context.resources.getIdentifier(
                    getDeltaIcon(delta), "drawable", context.packageName))
        } else {
            // Reached only for an empty delta, because every non-empty value maps to an icon. Any
            // non-numeric text throws inside getDeltaIcon before this point.
            percentageView.text = "-"
            arrowView.visibility = View.GONE
        }
    }

    /**
     * Parses the delta as a double, so non-numeric text throws NumberFormatException. Positive
     * values map to the increase icon and negative ones to the decrease icon. Double.compare
     * orders -0.0 below 0.0, so "-0" maps to the decrease icon while "0" maps to unchanged. An
     * empty delta returns null.
     */
    private fun getDeltaIcon(delta: String): String? {
        return if (!AppString.isEmpty(delta) && java.lang.Double.compare(java.lang.Double.valueOf(delta), 0.0) > 0) {
            "ic_arrow_increase"
        } else if (!AppString.isEmpty(delta) && java.lang.Double.compare(java.lang.Double.valueOf(delta), 0.0) < 0) {
            "ic_arrow_decrease"
        } else if (!AppString.isEmpty(delta)) {
            "ic_arrow_unchanged"
        } else {
            null
        }
    }
}
