package lt.cyvania.mobilesalesman.classes.listeners

import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import lt.cyvania.mobilesalesman.components.treeview.InventoryItems

/**
 * Callbacks of EnterInventoryItemDialog to the fragment that opened it. The views and tree nodes
 * are the ones the new item is added under; the strings are the entered field texts.
 */
interface OnSaveInventoryItemListener {

    fun onPositiveSaveSubmitted(parentLayout: LinearLayout,
                                parentArrow: ImageView,
                                topParentTv: TextView,
                                topParentItm: InventoryItems,
                                secondParentTv: TextView,
                                parentNode: InventoryItems.SubCategory,
                                bcode: String,
                                type: String,
                                name: String,
                                sno: String,
                                qty: String,
                                comment: String)

    fun onNegativeSaveSubmitted()
}
