/*
 * Builds list rows for product categories, choosing one of three row layouts from each category's
 * type. getView takes the item from the guarded getItem, inflates a new row and fills in the title
 * and, for most rows, the product count. getItemViewType and getViewTypeCount tell the list which
 * layout each row uses.
 */
package lt.cyvania.mobilesalesman.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.data.models.MSMProductCategory
import lt.cyvania.utils.AppLog
import lt.cyvania.utils.AppString

class CategoriesAdapter(
  context: Context,
  textViewResourceId: Int,
  items: ArrayList<MSMProductCategory>
): ArrayAdapter<MSMProductCategory>(context, textViewResourceId, items) {

  private val inflater: LayoutInflater = LayoutInflater.from(context)

  /**
   * If super.getItem throws, for example on a position outside the list, the exception is logged
   * and null is returned.
   */
  override fun getItem(position: Int): MSMProductCategory? {
    try {
      return super.getItem(position)
    }
    catch (e: Exception) {
      AppLog.e(e)
      return null
    }
  }

  override fun getView(position: Int, contentView: View?, parentView: ViewGroup): View {
    // The !! turns a null from getItem into an exception here.
    val item = this.getItem(position)!!
    val itemHolder = CategoryItemHolder()
    val view = when(item.type) {
      MSMProductCategory.Types.TAGS -> {
        inflater.inflate(R.layout.list_item_category_specials, parentView, false)!!.also {
          itemHolder.categoryNameView = it.findViewById<View>(R.id.text_item_category) as TextView
          itemHolder.productCountView = it.findViewById<View>(R.id.text_item_count) as TextView
          itemHolder.productCountView!!.text = "${item.productsCount}"
        }
      }
      // The header layout has no count field, so productCountView stays null for BACK rows.
      MSMProductCategory.Types.BACK -> {
        inflater.inflate(R.layout.list_header_categories, parentView, false)!!.also {
          itemHolder.categoryNameView = it.findViewById<View>(R.id.text_header_current_category) as TextView
        }
      }
      else -> inflater.inflate(R.layout.list_item_categories, parentView, false)!!.also {
        itemHolder.categoryNameView = it.findViewById<View>(R.id.text_item_category) as TextView
        itemHolder.productCountView = it.findViewById<View>(R.id.text_item_count) as TextView
        itemHolder.productCountView!!.text = "${item.productsCount}"
      }
    }
    // An empty title is replaced by the content_not_available string.
    if (!AppString.isEmpty(item.title)) {
      itemHolder.categoryNameView!!.text = item.title
    }
    else {
      itemHolder.categoryNameView!!.text = context.getString(R.string.content_not_available)
    }
    return view
  }

  /**
   * The type is returned as is, and ListView expects a value from 0 up to getViewTypeCount minus
   * one.
   */
  override fun getItemViewType(position: Int): Int {
    return this.getItem(position)!!.type
  }

  override fun getViewTypeCount(): Int {
    return 3
  }

  private class CategoryItemHolder() {
    var categoryNameView : TextView? = null
    var productCountView : TextView? = null
  }
}
