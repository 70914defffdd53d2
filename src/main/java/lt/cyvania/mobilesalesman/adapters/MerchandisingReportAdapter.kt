/*
 * Serves an expandable list straight from the items list: groups are products by index and
 * children are each product's answers by index. Group and child views are reused when the list
 * hands one back, but their subviews are looked up again on every bind. The product name is read
 * from AppDB on each group bind, while the photo to open is looked up only when its button is
 * clicked.
 */
package lt.cyvania.mobilesalesman.adapters

import android.app.Activity
import android.app.FragmentManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.components.dialogs.GalleryDialogFragment
import lt.cyvania.mobilesalesman.data.models.MSMDocument
import lt.cyvania.mobilesalesman.data.models.MSMMerchandisingAnswer
import lt.cyvania.mobilesalesman.data.models.MSMMerchandisingProduct
import lt.cyvania.mobilesalesman.data.providers.AppDB

/**
 * Products of a merchandising report as groups, each with its answers as children. A group shows
 * the product name, whether the product was checked OK and, when it has photos, a button that
 * opens the first one.
 */
class MerchandisingReportAdapter(private val activity: Activity,
                                 private val fragmentManager: FragmentManager,
                                 private val items: ArrayList<MSMMerchandisingProduct>) : BaseExpandableListAdapter() {

    private val inflater: LayoutInflater = LayoutInflater.from(activity)

    override fun getGroupCount(): Int = items.size

    override fun getChildrenCount(groupPosition: Int): Int = items[groupPosition].answers.size

    override fun getGroup(groupPosition: Int): MSMMerchandisingProduct = items[groupPosition]

    override fun getChild(groupPosition: Int, childPosition: Int): MSMMerchandisingAnswer =
            items[groupPosition].answers[childPosition]

    /**
     * Group ids are group positions and child ids are positions inside their group, so children of
     * different groups can share an id.
     */
    override fun getGroupId(groupPosition: Int): Long = groupPosition.toLong()

    override fun getChildId(groupPosition: Int, childPosition: Int): Long = childPosition.toLong()

    /**
     * The ids follow positions rather than a product or answer, so they stay undeclared as stable
     * and the list does not rely on them across data changes.
     */
    override fun hasStableIds(): Boolean = false

    /**
     * Answer rows cannot be selected, so a tap on one is not passed on as a child click.
     */
    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean = false

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parentView: ViewGroup): View {
        val view = convertView ?: inflater.inflate(R.layout.list_item_merchandising_report_group, parentView, false)
        val product = getGroup(groupPosition)

        val vProductName = view.findViewById<View>(R.id.text_product_name) as TextView
        val vCheckStatus = view.findViewById<View>(R.id.image_check_status) as ImageView
        val vViewPhotos = view.findViewById<View>(R.id.button_view_photos) as ImageButton

        // When AppDB finds no name, the row shows the product id as text instead.
        val productName = AppDB.getProductName(activity.baseContext, product.productId)
        vProductName.text = productName ?: product.productId.toString()
        vCheckStatus.setImageResource(
                if (product.isCheckOK) R.drawable.ic_merchandising_ok_active else R.drawable.ic_merchandising_wrong_active)

        // Not focusable, so a click on the rest of the row still expands the group.
        vViewPhotos.isFocusable = false
        // A recycled row may come from a product with a different photo count, so both branches
        // set the button's visibility and its click listener.
        if (product.imageCount > 0) {
            vViewPhotos.visibility = View.VISIBLE
            // The photo list is read at click time, not at bind time; merchandisingProductId is
            // asserted non-null for a product that has photos.
            vViewPhotos.setOnClickListener {
                // Found photos come first, before the empty slots (autoIncrementId 0).
                val photo = AppDB.getPlacementImages(activity.baseContext, product.merchandisingProductId!!, MSMDocument.Types.IMAGE)
                        .firstOrNull { it.autoIncrementId != 0L }
                // When every entry is an empty slot, the click opens nothing; otherwise the
                // gallery gets the photo's autoIncrementId as a string.
                if (photo != null) GalleryDialogFragment.showDialog(fragmentManager, photo.autoIncrementId.toString())
            }
        } else {
            vViewPhotos.visibility = View.GONE
            vViewPhotos.setOnClickListener(null)
        }

        return view
    }

    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parentView: ViewGroup): View {
        val view = convertView ?: inflater.inflate(R.layout.list_item_merchandising_report_child, parentView, false)
        val answer = getChild(groupPosition, childPosition)

        val vQuestion = view.findViewById<View>(R.id.text_item_question) as TextView
        val vAnswer = view.findViewById<View>(R.id.text_item_answer) as TextView
        val vComment = view.findViewById<View>(R.id.text_item_comment) as TextView

        vQuestion.text = answer.question
        // A null or empty answer or comment shows as a dash, so a child row never has a blank
        // field.
        vAnswer.text = if (answer.selectedAnswer.isNullOrEmpty()) "-" else answer.selectedAnswer
        vComment.text = if (answer.comment.isNullOrEmpty()) "-" else answer.comment

        return view
    }
}
