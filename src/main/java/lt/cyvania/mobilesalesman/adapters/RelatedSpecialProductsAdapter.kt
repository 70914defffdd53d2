/*
 * Shows a list of PricebookProductView items. Each row has HTML product info, a pricebook comment
 * line and a strip of tags filled by ProductTagsHelper. getView reuses a recycled row when it gets
 * one, finds the child views again and fills them from getItem. getItem logs the error and returns
 * null instead of throwing when the base lookup fails.
 */
package lt.cyvania.mobilesalesman.adapters

import android.content.Context
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.TextView

import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.data.models.PricebookProductView
import lt.cyvania.mobilesalesman.helpers.ProductTagsHelper
import lt.cyvania.utils.AppLog

class RelatedSpecialProductsAdapter(private val mContext: Context, textViewResourceId: Int,
                                    items: ArrayList<PricebookProductView>) :
        ArrayAdapter<PricebookProductView>(mContext, textViewResourceId, items) {

    private val inflater: LayoutInflater = LayoutInflater.from(mContext)
    var mTagsHelper: ProductTagsHelper = ProductTagsHelper.getInstance(mContext)

    override fun getItem(position: Int): PricebookProductView? {
        // Any exception from the base lookup, such as an out-of-range position, is logged through
        // AppLog and turned into null.
        return try {
            super.getItem(position)
        } catch (e: Exception) {
            AppLog.e(e)
            null
        }

    }

    override fun getView(position: Int, convertView: View?, parentView: ViewGroup): View {
        var itemView: View? = convertView
        val parent = parentView
        var holder: RelatedSpecialProductItemHolder? = null

        // A recycled row is reused as it is. Only when there is none is a new one inflated,
        // without attaching it to the parent.
        if (itemView == null) {
            itemView = inflater.inflate(R.layout.related_list_item_special_product, parent, false)
        }

        val item = getItem(position)
        // The holder is rebuilt on every call and not stored on the view, so each child view is
        // looked up again each time.
        holder = RelatedSpecialProductItemHolder()

        holder.productView = itemView!!.findViewById<View>(R.id.text_item_poduct) as TextView
        holder.pricebookComment = itemView.findViewById<View>(R.id.text_item_pricebook_comment) as TextView
        holder.tagsContainer = itemView.findViewById<View>(R.id.container_tags) as LinearLayout

        holder.productView!!.text = Html.fromHtml(item!!.getProductInfo(mContext))
        // Both branches use the same string template. A null comment is replaced by the
        // content_not_available text, so the line is never left out.
        if (item.comment != null)
            holder.pricebookComment!!.text = Html.fromHtml(mContext.getString(R.string.list_item_pricebook_comment, item.comment))
        else
            holder.pricebookComment!!.text = Html.fromHtml(mContext.getString(R.string.list_item_pricebook_comment, mContext.getString(R.string.content_not_available)))

        // The helper fills the tag container from this product's tag list, so each row gets its
        // tags again on every call.
        mTagsHelper.setTags(inflater, holder.tagsContainer!!, item.pricebookProductTags!!)

        return itemView
    }

    private class RelatedSpecialProductItemHolder {
        var productView: TextView? = null
        var pricebookComment: TextView? = null
        var tagsContainer: LinearLayout? = null
    }
}
