/*
 * Builds one navigation drawer entry through create, which turns the icon name into a drawable id
 * in the app package and stores the label, badge and flags. Its type is 1, against 0 for
 * NavMenuSection headers, and it always reports itself enabled.
 */
package lt.cyvania.mobilesalesman.adapters.items

import android.content.Context

import lt.cyvania.mobilesalesman.classes.interfaces.NavDrawerItemInterface

class NavMenuItem private constructor() : NavDrawerItemInterface {

    companion object {
        //Navigation menu items type
        var ITEM_TYPE = 1
            private set

        fun create(id: Int, label: String, icon: String, badge: String?, isSelectable: Boolean,
                   updateActionBarTitle: Boolean, context: Context) : NavMenuItem {
            val item = NavMenuItem()

            item.id = id
            item.label = label
            item.icon = context.getResources().getIdentifier(icon, "drawable", context.getPackageName())
            // A null badge becomes an empty string, so badge is non-null after create, though
            // setBadge can still store null.
            if (badge != null) {
                item.badge = badge
            } else {
                item.badge = ""
            }
            item.isSelectable = isSelectable
            item.setUpdateActionBarTitle(updateActionBarTitle)

            return item
        }
    }

    override var id: Int = 0

    override val type: Int
        get() {
            return NavMenuItem.ITEM_TYPE
        }

    override var label: String = ""
    var icon: Int = 0
    var badge: String? = null
    /**
     * The JvmName keeps this method from clashing on the JVM with the setter generated for the
     * badge property.
     */
    @JvmName("setBadgeFunction") fun setBadge(value: String?) { badge = value }
    override var isSelectable: Boolean = false
    private var updateActionBarTitle: Boolean = false

    override fun updateActionBarTitle(): Boolean {
        return updateActionBarTitle
    }

    fun setUpdateActionBarTitle(updateActionBarTitle: Boolean) {
        this.updateActionBarTitle = updateActionBarTitle
    }

    override val isEnabled: Boolean
        get() = true
}
