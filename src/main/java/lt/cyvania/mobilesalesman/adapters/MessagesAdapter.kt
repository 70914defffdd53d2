/*
 * Binds message rows from a layout resource chosen by the caller, which must contain the date and
 * message text ids. Row views are reused with an ItemHolder kept in their tag, and every bind sets
 * the date, the text and its style again.
 */
package lt.cyvania.mobilesalesman.adapters

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.data.models.MSMMessage

/**
 * Message list rows: the date and the text of each message. Unread messages are shown in bold.
 */
class MessagesAdapter(context: Context,
                      private val layoutResourceId: Int,
                      items: ArrayList<MSMMessage>) : ArrayAdapter<MSMMessage>(context, layoutResourceId, items) {

    private val inflater: LayoutInflater = LayoutInflater.from(context)

    override fun getView(position: Int, convertView: View?, parentView: ViewGroup): View {
        var view = convertView
        val holder: ItemHolder

        if (view == null) {
            view = inflater.inflate(layoutResourceId, parentView, false)
            holder = ItemHolder()
            holder.vDate = view!!.findViewById<View>(R.id.text_item_message_date) as TextView
            holder.vMessage = view.findViewById<View>(R.id.text_item_message) as TextView
            view.tag = holder
        } else {
            holder = view.tag as ItemHolder
        }

        val item = getItem(position)!!
        // Only the message text gets this style; the date keeps the style from its layout.
        val style = if (item.isMessageRead) Typeface.NORMAL else Typeface.BOLD

        holder.vDate!!.text = item.date
        holder.vMessage!!.text = item.message
        // A null typeface with a style gives the default font family in that style, and setting
        // NORMAL as well as BOLD clears the bold a recycled row may carry from an unread message.
        holder.vMessage!!.setTypeface(null, style)

        return view
    }

    private class ItemHolder {
        var vDate: TextView? = null
        var vMessage: TextView? = null
    }
}
