/*
 * Shows documents as rows of date and file name. getView reuses or inflates the row layout, gets
 * the document through getItem and writes its date and fileName into the two text views.
 */
package lt.cyvania.mobilesalesman.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.data.models.MSMDocument
import lt.cyvania.utils.AppLog

class RelatedDocumentsAdapter(context: Context,
                              textViewResourceId: Int,
                              items: ArrayList<MSMDocument>) : ArrayAdapter<MSMDocument>(context, textViewResourceId, items) {

    private val inflater: LayoutInflater = LayoutInflater.from(context)

    /**
     * Logs and swallows a failed base lookup, such as an out-of-range position, and returns null
     * instead.
     */
    override fun getItem(position: Int): MSMDocument? {
        var item: MSMDocument? = null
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
            convertView = inflater.inflate(R.layout.related_list_item_document, parentView, false)
        }

        // A null item fails this assertion, so the position must be within the list.
        val item = getItem(position)!!

        val itemHolder = ItemHolder()
        itemHolder.vDate = convertView!!.findViewById<View>(R.id.text_date) as TextView
        itemHolder.vFileName = convertView.findViewById<View>(R.id.text_file_name) as TextView


        itemHolder.vDate!!.text = item.date
        itemHolder.vFileName!!.text = item.fileName

        return convertView
    }

    /**
     * Groups the two views for one bind only, and nothing keeps it between calls.
     */
    private class ItemHolder {
        var vDate: TextView? = null
        var vFileName: TextView? = null
    }
}
