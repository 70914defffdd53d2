/*
 * Holds the settings a navigation-drawer activity reads to build its drawer: the item list and
 * adapter, resource ids for layout, shadow and open/close descriptions, and action-menu ids to
 * hide while the drawer is open.
 */
package lt.cyvania.mobilesalesman.system.configurations

import android.view.View
import android.widget.BaseAdapter
import lt.cyvania.mobilesalesman.classes.interfaces.NavDrawerItemInterface
import lt.cyvania.utils.AppLog

class NavDrawerActivityConfig {
    var navItems: List<NavDrawerItemInterface>? = null
    var baseAdapter: BaseAdapter? = null
    var actionMenuItemsToHideWhenDrawerOpen: IntArray? = null
    var leftDrawerId: Int = 0
    var leftDrawerMenuId: Int = 0
    var drawerLayoutId: Int = 0
    var drawerShadow: Int = 0
    var drawerOpenDesc: Int = 0
    var drawerCloseDesc: Int = 0
    var drawerListHeader: View? = null
        set(drawerListHeader) {
            // Stores the header view and logs every assignment, null included.
            field = drawerListHeader
            AppLog.d("Attempted to set the header")
        }
}
