/*
 * Fills each list row with one customer turnover record read from the cursor's current row.
 * newView only inflates the row layout. bindView turns that row into an MSMCustomerTurnovers,
 * writes the entity name and the formatted turnover, then passes each of the two delta strings to
 * setupDeltaView. setupDeltaView asks getDeltaIcon for an arrow drawable name and shows either a
 * rounded percentage with that arrow or a dash.
 */
package lt.cyvania.mobilesalesman.adapters

import android.content.Context
import android.database.Cursor
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CursorAdapter
import android.widget.ImageView
import android.widget.TextView

import java.math.BigDecimal
import java.math.RoundingMode

import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.auth.Auth
import lt.cyvania.mobilesalesman.data.models.MSMCustomerTurnovers
import lt.cyvania.mobilesalesman.helpers.CurrencyHelper
import lt.cyvania.mobilesalesman.system.configurations.CRMConfig
import lt.cyvania.mobilesalesman.system.configurations.Globals
import lt.cyvania.utils.AppString

/**
 * Adapter for showing customer's turnover records in list view.
 */
class RelatedTurnoverAdapter(private val context: Context, viewResourceId: Int,
                                                               cursor: Cursor?) :
        CursorAdapter(context, cursor, viewResourceId) {

    /**
     * Created once in init from the constructor's context and reused for every inflated row.
     */
    private val inflater: LayoutInflater

    private class RelatedTurnoverItemHolder {

        var entityNameView: TextView? = null
        var turnoverView: TextView? = null
        var deltaMMViewContainer: View? = null
        var deltaYYViewContainer: View? = null
    }

    init {
        this.inflater = LayoutInflater.from(this.context)
    }

    override fun newView(context: Context, cursor: Cursor, parent: ViewGroup): View {
        val view = inflater.inflate(R.layout.related_list_item_turnover, parent, false)
        return view
    }

    /**
     * Runs for every row, new or recycled, and looks the views up again each time.
     * factualTurnover, deltaCurrent and deltaLastYear must be non-null, or the !! calls throw.
     */
    override fun bindView(view: View, contextX: Context, cursor: Cursor) {
        val turnovers = MSMCustomerTurnovers.newInstance(cursor)
        val holder = RelatedTurnoverItemHolder()

        holder.entityNameView = view.findViewById<View>(R.id.text_name) as TextView
        holder.turnoverView = view.findViewById<View>(R.id.text_turnover) as TextView
        holder.deltaMMViewContainer = view.findViewById<View>(R.id.container_delta_mm) as View
        holder.deltaYYViewContainer = view.findViewById<View>(R.id.container_delta_yy) as View

        view.tag = holder

        holder.entityNameView!!.setText(turnovers.entityName)
        // The currency code comes from Auth for the bind context, and the CRM setting picks the
        // detailed or plain price format. Both are read again on every bind.
        holder.turnoverView!!.setText(CurrencyHelper.getString(turnovers.factualTurnover!!,
                Auth.getInstance(contextX).currCode!!,
                CRMConfig.getInstance(context).isDetailedPricesEnabled()))

        // The current delta goes to the mm container and the last-year delta to the yy container.
        // Each container must hold its own text_percentage and image_arrow views.
        setupDeltaView(turnovers.deltaCurrent!!, holder.deltaMMViewContainer)
        setupDeltaView(turnovers.deltaLastYear!!, holder.deltaYYViewContainer)
    }

    private fun setupDeltaView(delta: String, container: View?) {
        val percentageView = container!!.findViewById<View>(R.id.text_percentage) as TextView
        val arrowView = container.findViewById<View>(R.id.image_arrow) as ImageView
        // getDeltaIcon returns null only for an empty delta, so every non-empty value gets an
        // arrow and a percentage.
        if (getDeltaIcon(delta) != null) {
            percentageView.visibility = View.VISIBLE
            arrowView.visibility = View.VISIBLE
            // Rounds half up to the configured scale. For example, at a scale of 2, "-3.456"
            // becomes "-3.46%".
            percentageView.text = BigDecimal(delta).
                    setScale(Globals.TURNOVER_PERCENT_SCALE, RoundingMode.HALF_UP).toString()+ "%"
            // The drawable is resolved by name in this app's package at run time. The names
            // returned by getDeltaIcon must therefore match drawable resource names.
            arrowView.setImageResource(context.resources.
                    getIdentifier(getDeltaIcon(delta), "drawable", context.packageName))
        } else {
            percentageView.text = "-"
            arrowView.visibility = View.GONE
        }
    }

    /**
     * A non-empty delta must parse as a number, or Double.valueOf throws NumberFormatException.
     * For example, "2.5" gives the increase arrow, "-0.1" the decrease arrow and "0" the unchanged
     * arrow.
     */
    private fun getDeltaIcon(delta: String): String? {
        if (!AppString.isEmpty(delta) && java.lang.Double.valueOf(delta) > 0) {
            return "ic_arrow_increase"
        } else if (!AppString.isEmpty(delta) && java.lang.Double.valueOf(delta) < 0) {
            return "ic_arrow_decrease"
        } else if (!AppString.isEmpty(delta)) {
            return "ic_arrow_unchanged"
        }
        return null
    }
}
