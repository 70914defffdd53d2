/*
 * Shows pricebooks as one-line rows in a drop-down style list. Both the closed view and the
 * drop-down rows inflate ab_nav_item and put the pricebook name in its label. Items come through
 * getItem, which turns a failed lookup into a logged null. getView then shows the not-available
 * text in place of a name.
 */
package lt.cyvania.mobilesalesman.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.data.models.PricebooksCustomerView
import lt.cyvania.utils.AppLog

class PricebooksAdapter(private val mContext: Context,
                        textViewResourceId: Int,
                        items: ArrayList<PricebooksCustomerView>) : ArrayAdapter<PricebooksCustomerView>(mContext, textViewResourceId, items) {
    private val inflater: LayoutInflater = LayoutInflater.from(mContext);

    /**
     * Returns null instead of throwing when super.getItem fails, for example for a position
     * outside the list, so callers must handle null.
     */
    override fun getItem(position: Int): PricebooksCustomerView? {
        var item: PricebooksCustomerView? = null
        try {
            item = super.getItem(position);
        } catch (ex: Exception) {
            AppLog.e(ex);
        }

        return item;
    }

    /**
     * Delegating keeps each drop-down row identical to the selected row, both built from the same
     * layout and label logic.
     */
    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        return getView(position, convertView, parent);
    }

    override fun getView(position: Int, convertView: View?, parentView: ViewGroup): View {
        var convertView = convertView

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.ab_nav_item, parentView, false)
        }

        val item = getItem(position)

        val vLabel = convertView!!.findViewById<View>(R.id.item_label) as TextView
        if (item?.pricebookName != null) {
            vLabel.setText(item.pricebookName)
        } else {
            vLabel.setText(mContext.getString(R.string.content_not_available))
        }

        return convertView
    }
}
