/*
 * Builds one enabled row of a details list through create, which copies only non-blank text and
 * turns icon and image names into drawable resource ids in the app package. Its type is ITEM_TYPE,
 * 1, which sets it apart from DetailsSection headers of type 0.
 */
package lt.cyvania.mobilesalesman.adapters.items

import android.content.Context
import android.view.View

import lt.cyvania.mobilesalesman.classes.interfaces.DetailsItemInterface

class DetailsItem private constructor() : DetailsItemInterface {

    companion object {
        //Selectable items list items type
        var ITEM_TYPE = 1
            private set

        /**
         * Blank or whitespace-only strings count as absent, so a label of "  " leaves label null.
         * A drawable name that does not resolve gives id 0.
         */
        fun create(context: Context, id: Int, label: String?, value: String?, icon: String?, image: String?, onClick: View.OnClickListener?): DetailsItem {
            val item = DetailsItem()

            item.setIdentifier(id)

            if (label != null && !label.trim { it <= ' ' }.isEmpty()) {
                item.label = label
            }

            if (value != null && !value.trim { it <= ' ' }.isEmpty()) {
                item.value = value
            }

            if (icon != null && !icon.trim { it <= ' ' }.isEmpty()) {
                item.icon = context.resources.getIdentifier(icon, "drawable", context.packageName)
            }

            // The image and its listener are set together or not at all, so an image name with a
            // null onClick leaves image at 0.
            if (image != null && !image.trim { it <= ' ' }.isEmpty() && onClick != null) {
                item.image = context.resources.getIdentifier(image, "drawable", context.packageName)
                item.onClick = onClick
            }

            return item
        }
    }

    override var id: Int = 0

    override val type: Int
        get() {
            return DetailsItem.ITEM_TYPE
        }

    var label: String? = null
    var value: String? = null
    var icon: Int = 0
    var image: Int = 0
    var onClick: View.OnClickListener? = null
    var customView: View? = null

    fun setIdentifier(id: Int) {
        this.id = id
    }

    override fun isEnabled(): Boolean {
        return true
    }
}
