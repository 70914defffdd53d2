/*
 * Builds the navigation drawer's item list from the app's CRM configuration. getNavDrawerMenu
 * checks one boolean menu flag per section. For each flag that is true, it appends an item made by
 * NavMenuItem.create with its id from NavDrawerMenuItemIDs, a localized title and an icon name.
 * Settings is appended unconditionally at the end. The list order therefore follows the order of
 * the checks, not the numeric ids.
 */
package lt.cyvania.mobilesalesman.system.configurations

import android.content.Context
import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.adapters.items.NavMenuItem
import lt.cyvania.mobilesalesman.classes.interfaces.NavDrawerItemInterface

/**
 * Class that returns the menu items for the Navigation drawer.
 */
object NavDrawerMenuItemConfig {

    /**
     * Returns a new list built on each call; with every flag false it holds only the Settings
     * item.
     */
    fun getNavDrawerMenu(context: Context): List<NavDrawerItemInterface> {
        val navDrawerMenuItems: MutableList<NavDrawerItemInterface> = ArrayList()

        /**Messages   */
        if (CRMConfig.getInstance(context).getBoolean(CRMConfig.Params.MENU_SHOW_MESSAGES_ITEM)) {
            // Messages is checked first, so when shown it heads the list even though its id (1)
            // lies outside the 100-series menu group.
            navDrawerMenuItems.add(NavMenuItem.create(
                    NavDrawerMenuItemIDs.NAV_ITEM_MESSAGES,
                    context.getString(R.string.ui_nav_item_messages),
                    "ic_social_chat",
                    "",
                    true,
                    true,
                    context))
        }

        /**Dashboard  */
        if (CRMConfig.getInstance(context).getBoolean(CRMConfig.Params.MENU_SHOW_DASHBOARD_ITEM)) {
            navDrawerMenuItems.add(NavMenuItem.create(
                    NavDrawerMenuItemIDs.NAV_ITEM_DASHBOARD,
                    context.getString(R.string.ui_nav_item_dashboard),
                    "ic_collections_view_as_grid",
                    null,
                    true,
                    true,
                    context))
        }

        /**Activities   */
        if (CRMConfig.getInstance(context).getBoolean(CRMConfig.Params.MENU_SHOW_ACTIVITIES_ITEM)) {
            navDrawerMenuItems.add(NavMenuItem.create(
                    NavDrawerMenuItemIDs.NAV_ITEM_ACTIVITIES,
                    context.getString(R.string.ui_nav_item_activities),
                    "ic_device_access_time",
                    "",
                    true,
                    true,
                    context))
        }

        /**Customers   */
        if (CRMConfig.getInstance(context).getBoolean(CRMConfig.Params.MENU_SHOW_CUSTOMERS_ITEM)) {
            navDrawerMenuItems.add(NavMenuItem.create(
                    NavDrawerMenuItemIDs.NAV_ITEM_CUSTOMERS,
                    context.getString(R.string.ui_nav_item_customers),
                    "ic_social_group",
                    null,
                    true,
                    true,
                    context))
        }

        /**Orders   */
        if (CRMConfig.getInstance(context).getBoolean(CRMConfig.Params.MENU_SHOW_ORDERS_ITEM)) {
            navDrawerMenuItems.add(NavMenuItem.create(
                    NavDrawerMenuItemIDs.NAV_ITEM_ORDERS,
                    context.getString(R.string.ui_nav_item_orders),
                    "ic_collections_view_as_list",
                    "",
                    true,
                    true,
                    context))
        }

        /**Products   */
        if (CRMConfig.getInstance(context).getBoolean(CRMConfig.Params.MENU_SHOW_PRODUCTS_ITEM)) {
            // Products passes false for both boolean arguments, as Settings does, unlike the items
            // above it.
            navDrawerMenuItems.add(NavMenuItem.create(
                    NavDrawerMenuItemIDs.NAV_ITEM_PRODUCTS,
                    context.getString(R.string.ui_nav_item_products),
                    "ic_collections_collection",
                    null,
                    false,
                    false,
                    context))
        }

        /**Settings, always shown       */
        navDrawerMenuItems.add(NavMenuItem.create(
                NavDrawerMenuItemIDs.NAV_ITEM_SETTINGS,
                context.getString(R.string.ui_nav_item_settings),
                "ic_action_settings",
                null,
                false,
                false,
                context))

        return navDrawerMenuItems

    }

    /**
     * All nav drawer menu items with their IDs
     */
    object NavDrawerMenuItemIDs {

        /**
         * Ids are grouped by hundreds: 1xx for the menu group with its heading at 100, and 2xx for
         * the system group with its heading at 200. Messages at 1 sits before both.
         */
        val NAV_ITEM_MESSAGES = 1 // Messages
        /**
         * MENU GROUP
         */
        val NAV_SECTION_MENU = 100 // Menu (section heading)
        /**
         * These values are passed as the first argument to NavMenuItem.create, so each built item
         * carries one of them.
         */
        val NAV_ITEM_DASHBOARD = 101 // Dashboard
        val NAV_ITEM_ACTIVITIES = 102 // Activities
        val NAV_ITEM_CALENDAR = 103 // Calendar
        val NAV_ITEM_CUSTOMERS = 104 // Customers
        val NAV_ITEM_ORDERS = 105 // Orders
        val NAV_ITEM_PRODUCTS = 106 // Products
        val NAV_ITEM_QUOTES = 107 // Quotes

        /**
         * SYSTEM
         */
        val NAV_SECTION_SYSTEM = 200 // System (section heading)
        val NAV_ITEM_SETTINGS = 201 // Settings
        val NAV_ITEM_SYNC = 202 // Sync
        /**
         * Logout is 205, leaving 203 and 204 unassigned in the system group.
         */
        val NAV_ITEM_LOGOUT = 205 // Logout
    }

}
