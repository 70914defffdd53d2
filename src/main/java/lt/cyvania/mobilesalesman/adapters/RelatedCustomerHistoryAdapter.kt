/*
 * Shows a customer's history entries as rows of date, type and title. getView reuses or inflates
 * the row layout, fetches the entry through getItem and binds the three text views. Type and title
 * are computed by the entry from the adapter's context, while the date needs none.
 */
package lt.cyvania.mobilesalesman.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.data.models.CustomerHistoryView
import lt.cyvania.utils.AppLog

class RelatedCustomerHistoryAdapter(private val mContext: Context, textViewResourceId: Int, items: ArrayList<CustomerHistoryView>) : ArrayAdapter<CustomerHistoryView>(mContext, textViewResourceId, items) {

    private val inflater: LayoutInflater = LayoutInflater.from(mContext)

    /**
     * Catches the base lookup's failure, such as an out-of-range position, logs it and returns
     * null.
     */
    override fun getItem(position: Int): CustomerHistoryView? {
        var item: CustomerHistoryView? = null
        try {
            item = super.getItem(position)
        } catch (ex: Exception) {
            AppLog.e(ex)
        }

        return item
    }

    override fun getView(position: Int, convertView: View?, parentView: ViewGroup): View {
        var convertView = convertView

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.related_list_item_customer_history, parentView, false)
        }

        // getView needs a position in range, because the null that getItem gives otherwise fails
        // at this assertion.
        val item = getItem(position)!!
        val holder = CustomerHistoryHolder()
        holder.vDate = convertView!!.findViewById<View>(R.id.text_date) as TextView
        holder.vType = convertView.findViewById<View>(R.id.text_type) as TextView
        holder.vTitle = convertView.findViewById<View>(R.id.text_title) as TextView

        holder.vDate!!.text = item.getDate()
        holder.vType!!.text = item.getType(mContext)
        holder.vTitle!!.text = item.getTitle(mContext)

        return convertView
    }

    /**
     * Created on each call to group the row's views, and not stored on the row.
     */
    private class CustomerHistoryHolder {
        var vDate: TextView? = null
        var vTitle: TextView? = null
        var vType: TextView? = null
    }
}
