/*
 * Binds one row per questionnaire in the backing list. A row view is inflated only when the list
 * offers none to reuse, and an ItemHolder kept in the view's tag saves the view lookups on later
 * binds. The filled mark is worked out again on every bind from AppDB, for the customerID and
 * productID given to the constructor, so it reflects answers saved since the row was last shown.
 */
package lt.cyvania.mobilesalesman.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView

import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.data.models.MSMQuestionnaire
import lt.cyvania.mobilesalesman.data.providers.AppDB

/**
 * Merchandising questionnaire groups of a customer and optional product. Each row shows the
 * questionnaire title and a mark once the questionnaire has answers for that customer and product.
 */
class MerchandisingCategoriesAdapter(context: Context,
                                     textViewResourceId: Int,
                                     items: ArrayList<MSMQuestionnaire>,
                                     private val customerID: String,
                                     private val productID: Long?) : ArrayAdapter<MSMQuestionnaire>(context, textViewResourceId, items) {

    private val inflater: LayoutInflater = LayoutInflater.from(context)

    override fun getView(position: Int, convertView: View?, parentView: ViewGroup): View {
        var view = convertView
        val holder: ItemHolder

        // Only a freshly inflated row gets a new holder, so any reused row must already carry an
        // ItemHolder in its tag from this branch.
        if (view == null) {
            view = inflater.inflate(R.layout.list_item_merchandising_group, parentView, false)
            holder = ItemHolder()
            holder.vTitle = view!!.findViewById<View>(R.id.text_questionnaire) as TextView
            holder.vFilled = view.findViewById<View>(R.id.image_questionnaire_filled) as ImageView
            view.tag = holder
        } else {
            holder = view.tag as ItemHolder
        }

        // The position lies within the adapter's count, so the item is asserted non-null.
        val item = getItem(position)!!

        holder.vTitle!!.text = item.title
        holder.vFilled!!.setImageResource(R.drawable.ic_navigation_accept_light)
        // INVISIBLE rather than GONE keeps the mark's space in the row, so the layout is the same
        // whether or not the questionnaire is filled.
        holder.vFilled!!.visibility =
                if (AppDB.isMerchandisingQuestionnaireFilled(context, customerID, item.questionnaireId, productID))
                    View.VISIBLE
                else
                    View.INVISIBLE

        return view
    }

    private class ItemHolder {
        var vTitle: TextView? = null
        var vFilled: ImageView? = null
    }
}
