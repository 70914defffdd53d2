package lt.cyvania.mobilesalesman.helpers

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.data.models.ActivitiesView
import lt.cyvania.mobilesalesman.data.models.CustomersView
import lt.cyvania.mobilesalesman.data.models.OrdersView
import lt.cyvania.utils.AppLog
import lt.cyvania.utils.AppString

/** Helper methods for sorting the activities, customers and orders lists.  */
object SortingHelper {

    // Static configurable variables and definition declarations
  
    private val SORTING_SUB_MENU_ID                      = R.id.menu_sort /* The ID for the submenu */
    /**
     * Renaming this file or any of the keys below makes previously saved sorting choices
     * unreachable, and the defaults apply again.
     */
    val SORTING_FREFERENCE_FILE_NAME                     = "sorting_preferences" /* File name for the shared preferences file */
    /**
     * These exact strings are stored in preferences and compared with == when drawing arrows, so
     * their spelling matters.
     */
    val ORDER_ASC                                        = "ASC" /* Ascending order definition string */
    val ORDER_DESC                                       = "DESC" /* Descending order definition string */
    val PREF_CUSTOMER_SORT_BY                            = "pref_customer_sort_by" /* Key name for preferences */
    val PREF_ACTIVITY_SORT_BY                            = "pref_activity_sort_by"  /* Key name for preferences */
    val PREF_ORDER_SORT_BY                               = "pref_order_sort_by"  /* Key name for preferences */
    val PREF_CUSTOMER_SORT_ORDER                         = "pref_customer_sort_order"  /* Key name for preferences */
    val PREF_ACTIVITY_SORT_ORDER                         = "pref_activity_sort_order"  /* Key name for preferences */
    val PREF_ORDER_SORT_ORDER                            = "pref_order_sort_order"  /* Key name for preferences */
    /**
     * U+2191 and U+2193 are the up and down arrows appended to the active item's title.
     */
    internal val ARROW_ASCENDING_ORDER                   = "\u2191";
    internal val ARROW_DESCENDING_ORDER                  = "\u2193";
    /**
     * Passed to createSortingMenu to choose which sort menu resource is inflated.
     */
    val ACTIVITIES_SORT_MENU_ID                          = 1 // Activities list sort
    val CUSTOMERS_SORT_MENU_ID                           = 2 // Customers list sort
    val ORDERS_SORT_MENU_ID                              = 3 // Orders list sort

    // Static variables and definition declarations
    private var customerSortBy: String?                  = ""
    /**
     * These cached values start empty, and the getters treat an empty value as "not loaded yet"
     * and reload all six from preferences. A blank value therefore always triggers a fresh read
     * rather than being returned.
     */
    private var activitySortBy: String?                  = ""
    private var orderSortBy: String?                     = ""
    private var customerSortOrder: String?               = ""
    private var activitySortOrder: String?               = ""
    private var orderSortOrder: String?                  = ""
    
    
    /**
     * Get the current shared preferences for reading OR writing
     *
     * @param   context Context object
     * @return  SharedPreferences object
     */
    private fun getSortingPreferences(context: Context): SharedPreferences {
        // MODE_PRIVATE keeps the file readable only by this app.
        return context.getSharedPreferences(SortingHelper.SORTING_FREFERENCE_FILE_NAME, Context.MODE_PRIVATE)
    }
    
    
    // Preference saving
    
    
    /**
     * Saves the current sorting parameters in shared preferences
     *
     * @param   context Context object
     */
    @SuppressLint("ApplySharedPref")
    private fun commitSortingPreferences(context: Context) {
        AppLog.d("Commited sorting preferences")
        val editor = getSortingPreferences(context).edit()
        
        // All six cached values are written in every commit, not only the one that changed. Any
        // value that was never loaded is saved exactly as it stands in memory.
        editor.putString(SortingHelper.PREF_CUSTOMER_SORT_BY, customerSortBy)
        editor.putString(SortingHelper.PREF_ACTIVITY_SORT_BY, activitySortBy)
        editor.putString(SortingHelper.PREF_ORDER_SORT_BY, orderSortBy)
        editor.putString(SortingHelper.PREF_CUSTOMER_SORT_ORDER, customerSortOrder)
        editor.putString(SortingHelper.PREF_ACTIVITY_SORT_ORDER, activitySortOrder)
        editor.putString(SortingHelper.PREF_ORDER_SORT_ORDER, orderSortOrder)
        // commit() writes synchronously on the calling thread and returns only after the file is
        // written. The lint suppression above silences the suggestion to use apply().
        editor.commit()
        
        toLogCat()
    }
    
    // Preference pulling
    
    
    /**
     * Fetches the current saved sorting settings from preferences
     *
     * @param   context Context object
     */
    fun pullSortingPreferences(context: Context) {
        AppLog.d("Pulled sorting preferences")
        val pref = getSortingPreferences(context)
        
        // Defaults used when nothing has been saved: customers by name ascending, and activities
        // by start date ascending.
        customerSortBy = pref.getString(SortingHelper.PREF_CUSTOMER_SORT_BY, SortingHelper.CustomersSortingOptions.sortCustomersByName)
        activitySortBy = pref.getString(SortingHelper.PREF_ACTIVITY_SORT_BY, SortingHelper.ActivitiesSortingOptions.sortActivitiesByDate)
        orderSortBy = pref.getString(SortingHelper.PREF_ORDER_SORT_BY, SortingHelper.OrdersSortingOptions.sortOrdersByDate)
        customerSortOrder = pref.getString(SortingHelper.PREF_CUSTOMER_SORT_ORDER, SortingHelper.ORDER_ASC)
        activitySortOrder = pref.getString(SortingHelper.PREF_ACTIVITY_SORT_ORDER, SortingHelper.ORDER_ASC)
        // Orders default to descending, unlike the other two lists.
        orderSortOrder = pref.getString(SortingHelper.PREF_ORDER_SORT_ORDER, SortingHelper.ORDER_DESC)
        
        toLogCat()
    }
    
    // Sorting option preparation (to display in the menu)
    
    
    /**
     * Prepares the sorting submenu to display the currently active sorting options. This method
     * should be called each time the options menu is created or switched
     *
     * @param   context         Context object
     * @param   sortingSubmenu  The sorting submenu to prepare
     */
    fun prepareSortingMenu(context: Context, sortingSubmenu: Menu) {
        
        // Every item in the submenu is checked. IDs that belong to another list, or to no list,
        // are ignored, so one loop serves all three menus.
        for (i in 0 until sortingSubmenu.size()) {
            val menuItem = sortingSubmenu.getItem(i)
            
            when (menuItem.itemId) {
                R.id.submenu_sort_activities_by_address ->
                    selectCurrentActivitiesSortingOption(
                        context,
                        menuItem,
                        ActivitiesSortingOptions.sortActivitiesByAddress
                    )
                R.id.submenu_sort_activities_by_customer ->
                    selectCurrentActivitiesSortingOption(
                        context,
                        menuItem,
                        ActivitiesSortingOptions.sortActivitiesByCustomer
                    )
                R.id.submenu_sort_activities_by_date ->
                    selectCurrentActivitiesSortingOption(
                        context,
                        menuItem, ActivitiesSortingOptions.sortActivitiesByDate
                    )
                R.id.submenu_sort_activities_by_subject ->
                    selectCurrentActivitiesSortingOption(
                        context,
                        menuItem,
                        ActivitiesSortingOptions.sortActivitiesBySubject
                    )
                R.id.submenu_sort_activities_by_turnover ->
                    selectCurrentActivitiesSortingOption(
                        context,
                        menuItem,
                        ActivitiesSortingOptions.sortActivitiesByTurnover
                    )
                R.id.submenu_sort_activities_by_type ->
                    selectCurrentActivitiesSortingOption(
                        context,
                        menuItem,
                        ActivitiesSortingOptions.sortActivitiesByType
                    )
                R.id.submenu_sort_customers_by_address ->
                    selectCurrentCustomersSortingOption(
                        context,
                        menuItem,
                        CustomersSortingOptions.sortCustomersByAddress
                    )
                R.id.submenu_sort_customers_by_debt ->
                    selectCurrentCustomersSortingOption(
                        context,
                        menuItem,
                        CustomersSortingOptions.sortCustomersByDebt
                    )
                R.id.submenu_sort_customers_by_last_visit ->
                    selectCurrentCustomersSortingOption(
                        context,
                        menuItem,
                        CustomersSortingOptions.sortCustomersByLastVisit
                    )
                R.id.submenu_sort_customers_by_name ->
                    selectCurrentCustomersSortingOption(
                        context,
                        menuItem,
                        CustomersSortingOptions.sortCustomersByName
                    )
                R.id.submenu_sort_customers_by_turnover ->
                    selectCurrentCustomersSortingOption(
                        context,
                        menuItem,
                        CustomersSortingOptions.sortCustomersByTurnover
                    )
                R.id.submenu_sort_orders_by_address ->
                    selectCurrentOrdersSortingOption(
                        context,
                        menuItem, OrdersSortingOptions.sortOrdersByAddress
                    )
                R.id.submenu_sort_orders_by_customer ->
                    selectCurrentOrdersSortingOption(
                        context,
                        menuItem, OrdersSortingOptions.sortOrdersByCustomer
                    )
                R.id.submenu_sort_orders_by_date ->
                    selectCurrentOrdersSortingOption(
                        context,
                        menuItem, OrdersSortingOptions.sortOrdersByDate
                    )
                R.id.submenu_sort_orders_by_quantity ->
                    selectCurrentOrdersSortingOption(
                        context,
                        menuItem, OrdersSortingOptions.sortOrdersByQuantity
                    )
                R.id.submenu_sort_orders_by_status ->
                    selectCurrentOrdersSortingOption(
                        context,
                        menuItem, OrdersSortingOptions.sortOrdersByStatus
                    )
                R.id.submenu_sort_orders_by_sum ->
                    selectCurrentOrdersSortingOption(
                        context,
                        menuItem, OrdersSortingOptions.sortOrdersBySum
                    )
                R.id.submenu_sort_orders_by_type ->
                    selectCurrentOrdersSortingOption(
                        context,
                        menuItem, OrdersSortingOptions.sortOrdersByType
                    )
            }
        }
    }




    /**
     * Creates the sorting submenu item using the preferred submenu XML file. If none are preset
     * the submenu will not appear
     *
     * @param   sortMenuId  The ID for the preferred sorting menu XML file. Nothing is inflated if
     *                      it matches none of the known sort menu IDs
     * @param   menu        Menu object from the options menu item
     * @param   inflater    MenuInflater object from the options menu item
     */
    fun createSortingMenu(sortMenuId: Int, menu: Menu, inflater: MenuInflater) {
        // The IDs 1, 2 and 3 must match the constants above. Any other value leaves the menu
        // without a sort submenu.
        if (sortMenuId == ACTIVITIES_SORT_MENU_ID) {
            inflater.inflate(R.menu.activity_list_sort_menu, menu)
        } else if (sortMenuId == CUSTOMERS_SORT_MENU_ID) {
            inflater.inflate(R.menu.customer_list_sort_menu, menu)
        } else if (sortMenuId == ORDERS_SORT_MENU_ID) {
            inflater.inflate(R.menu.order_list_sort_menu, menu)
        }
    }
    
    // Setters and getters when sorting menu item is selected
    
    
    /**
     * Called when a sorting menu option is selected.
     *
     * @param   context     Context object
     * @param   item        The MenuItem in question
     * @return  True if the menu item was found and handled by this method. False otherwise
     */
    fun onSortingMenuItemSelected(context: Context, item: MenuItem): Boolean {
        // Unknown item IDs return false so that the caller can go on handling the selection
        // itself.
        when (item.itemId) {
            R.id.submenu_sort_activities_by_address ->
                setActivitiesSortingOptions(context, ActivitiesSortingOptions.sortActivitiesByAddress)
            R.id.submenu_sort_activities_by_customer ->
                setActivitiesSortingOptions(context, ActivitiesSortingOptions.sortActivitiesByCustomer)
            R.id.submenu_sort_activities_by_date ->
                setActivitiesSortingOptions(context, ActivitiesSortingOptions.sortActivitiesByDate)
            R.id.submenu_sort_activities_by_subject ->
                setActivitiesSortingOptions(context, ActivitiesSortingOptions.sortActivitiesBySubject)
            R.id.submenu_sort_activities_by_turnover ->
                setActivitiesSortingOptions(context, ActivitiesSortingOptions.sortActivitiesByTurnover)
            R.id.submenu_sort_activities_by_type ->
                setActivitiesSortingOptions(context, ActivitiesSortingOptions.sortActivitiesByType)
            R.id.submenu_sort_customers_by_address ->
                setCustomersSortingOptions(context, CustomersSortingOptions.sortCustomersByAddress)
            R.id.submenu_sort_customers_by_debt ->
                setCustomersSortingOptions(context, CustomersSortingOptions.sortCustomersByDebt)
            R.id.submenu_sort_customers_by_last_visit ->
                setCustomersSortingOptions(context, CustomersSortingOptions.sortCustomersByLastVisit)
            R.id.submenu_sort_customers_by_name ->
                setCustomersSortingOptions(context, CustomersSortingOptions.sortCustomersByName)
            R.id.submenu_sort_customers_by_turnover ->
                setCustomersSortingOptions(context, CustomersSortingOptions.sortCustomersByTurnover)
            R.id.submenu_sort_orders_by_address ->
                setOrdersSortingOptions(context, OrdersSortingOptions.sortOrdersByAddress)
            R.id.submenu_sort_orders_by_customer ->
                setOrdersSortingOptions(context, OrdersSortingOptions.sortOrdersByCustomer)
            R.id.submenu_sort_orders_by_date ->
                setOrdersSortingOptions(context, OrdersSortingOptions.sortOrdersByDate)
            R.id.submenu_sort_orders_by_quantity ->
                setOrdersSortingOptions(context, OrdersSortingOptions.sortOrdersByQuantity)
            R.id.submenu_sort_orders_by_status ->
                setOrdersSortingOptions(context, OrdersSortingOptions.sortOrdersByStatus)
            R.id.submenu_sort_orders_by_sum ->
                setOrdersSortingOptions(context, OrdersSortingOptions.sortOrdersBySum)
            R.id.submenu_sort_orders_by_type ->
                setOrdersSortingOptions(context, OrdersSortingOptions.sortOrdersByType)
            else -> return false
        }
        
        return true
    }
    
    // Activities sorting
    
    
    /**
     * Configures the current sorting settings for the activities list and saves them into the
     * preference file
     *
     * @param   context             Context object
     * @param   sortActivitiesBy    One of the ActivitiesSortingOptions constants
     */
    private fun setActivitiesSortingOptions(context: Context, sortActivitiesBy: String) {
        // The getter reloads from preferences when the value is empty, and the reload supplies a
        // non-null default for a missing key. The !! relies on that.
        val prevSortActivitiesBy = getActivitySortBy(context)!!
        
        // Picking the column that is already active flips its direction. Picking a different
        // column starts it ascending. The comparison ignores case.
        if (prevSortActivitiesBy.equals(sortActivitiesBy, ignoreCase = true)) {
            switchActivitiesSortingOrder(context, false)
        } else {
            switchActivitiesSortingOrder(context, true)
        }
        
        // The new column is stored after the order has been switched, because the switch decision
        // relies on the previous column. Each selection therefore commits the preference file
        // twice, once for the order and once for the column.
        setActivitySortBy(context, sortActivitiesBy)
    }
    
    
    /**
     * Switch currently active sorting order from ASC to DESC or vice-versa.
     *
     * @param   context             Context object
     * @param   isSetToDescending   True resets the order to ascending, false toggles the
     *                              current order
     */
    private fun switchActivitiesSortingOrder(context: Context, isSetToDescending: Boolean) {
        val currentSortOrder = getActivitySortOrder(context)
        
        // Despite its name, passing true always yields ASC. With false, ASC becomes DESC and DESC
        // becomes ASC. Example: choosing the current column while it is ASC gives DESC; choosing
        // it again gives ASC; choosing another column gives ASC.
        if (currentSortOrder != SortingHelper.ORDER_DESC && !isSetToDescending) {
            setActivitySortOrder(context, SortingHelper.ORDER_DESC)
        } else {
            setActivitySortOrder(context, SortingHelper.ORDER_ASC)
        }
    }
    
    
    /**
     * Prepares the menu item for the activitie list by displaying a check mark next to the
     * currently applied sorting option
     *
     * @param   context             Context object
     * @param   item                Current menu item
     * @param   sortActivitiesBy    One of the ActivitiesSortingOptions constants
     */
    private fun selectCurrentActivitiesSortingOption(context: Context, item: MenuItem, sortActivitiesBy: String) {
        val currentSortActivitiesBy = getActivitySortBy(context)!!
        
        // The check mark appears only when the stored column string equals this option's string,
        // ignoring case.
        if (currentSortActivitiesBy.equals(sortActivitiesBy, ignoreCase = true)) {
            item.isChecked = true
            
            if (getActivitySortOrder(context) == SortingHelper.ORDER_ASC) {
                // The arrow is appended to the item's current title. Running this twice on the
                // same item would add a second arrow, so it expects freshly inflated items.
                item.title = item.title.toString() + " " + SortingHelper.ARROW_ASCENDING_ORDER
            } else {
                // Any stored order other than exactly ASC, including an unexpected value, shows
                // the descending arrow.
                item.title = item.title.toString() + " " + SortingHelper.ARROW_DESCENDING_ORDER
            }
        }
    }
    
    // Customers sorting
    
    
    /**
     * Configures the current sorting settings for the customer list and saves them into the
     * preference file
     *
     * @param   context             Context object
     * @param   sortCustomersBy     One of the CustomersSortingOptions constants
     */
    private fun setCustomersSortingOptions(context: Context, sortCustomersBy: String) {
        val prevSortCustomersBy = getCustomerSortBy(context)!!
        
        // Same toggle rule as for activities: a repeated column flips the direction, and a new
        // column starts ascending.
        if (prevSortCustomersBy.equals(sortCustomersBy, ignoreCase = true)) {
            switchCustomersSortingOrder(context, false)
        } else {
            switchCustomersSortingOrder(context, true)
        }
        
        setCustomerSortBy(context, sortCustomersBy)
    }
    
    
    /**
     * Switch currently active sorting order from ASC to DESC or vice-versa.
     *
     * @param   context             Context object
     * @param   isSetToDescending   True resets the order to ascending, false toggles the
     *                              current order
     */
    private fun switchCustomersSortingOrder(context: Context, isSetToDescending: Boolean) {
        val currentSortOrder = getCustomerSortOrder(context)
        
        // Same truth table as the activities switch: only a false flag with a non-DESC current
        // order produces DESC.
        if (currentSortOrder != SortingHelper.ORDER_DESC && !isSetToDescending) {
            setCustomerSortOrder(context, SortingHelper.ORDER_DESC)
        } else {
            setCustomerSortOrder(context, SortingHelper.ORDER_ASC)
        }
    }
    
    
    /**
     * Prepares the menu item for the customer list by displaying a check mark next to the
     * currently applied sorting option
     *
     * @param   context             Context object
     * @param   item                Current menu item
     * @param   sortCustomersBy     One of the CustomersSortingOptions constants
     */
    private fun selectCurrentCustomersSortingOption(context: Context, item: MenuItem, sortCustomersBy: String) {
        val currentSortCustomersBy = getCustomerSortBy(context)!!
        
        if (currentSortCustomersBy.equals(sortCustomersBy, ignoreCase = true)) {
            item.isChecked = true
            
            if (getCustomerSortOrder(context) == SortingHelper.ORDER_ASC) {
                item.title = item.title.toString() + " " + SortingHelper.ARROW_ASCENDING_ORDER
            } else {
                item.title = item.title.toString() + " " + SortingHelper.ARROW_DESCENDING_ORDER
            }
        }
    }

    // Orders sorting


    /**
     * Configures the current sorting settings for the order list and saves them into the
     * preference file
     *
     * @param   context             Context object
     * @param   sortOrdersBy        One of the OrdersSortingOptions constants
     */
    private fun setOrdersSortingOptions(context: Context, sortOrdersBy: String) {
        val prevSortOrdersBy = getOrderSortBy(context)!!

        // Same toggle rule as for activities and customers.
        if (prevSortOrdersBy.equals(sortOrdersBy, ignoreCase = true)) {
            switchOrdersSortingOrder(context, false)
        } else {
            switchOrdersSortingOrder(context, true)
        }

        setOrderSortBy(context, sortOrdersBy)
    }


    /**
     * Switch currently active sorting order from ASC to DESC or vice-versa.
     *
     * @param   context             Context object
     * @param   isSetToDescending   True resets the order to ascending, false toggles the
     *                              current order
     */
    private fun switchOrdersSortingOrder(context: Context, isSetToDescending: Boolean) {
        val currentSortOrder = getOrderSortOrder(context)

        // Same truth table as the activities switch.
        if (currentSortOrder != SortingHelper.ORDER_DESC && !isSetToDescending) {
            setOrderSortOrder(context, SortingHelper.ORDER_DESC)
        } else {
            setOrderSortOrder(context, SortingHelper.ORDER_ASC)
        }
    }


    /**
     * Prepares the menu item for the order list by displaying a check mark next to the
     * currently applied sorting option
     *
     * @param   context             Context object
     * @param   item                Current menu item
     * @param   sortOrdersBy        One of the OrdersSortingOptions constants
     */
    private fun selectCurrentOrdersSortingOption(context: Context, item: MenuItem, sortOrdersBy: String) {
        val currentSortOrdersBy = getOrderSortBy(context)!!

        if (currentSortOrdersBy.equals(sortOrdersBy, ignoreCase = true)) {
            item.isChecked = true

            if (getOrderSortOrder(context) == SortingHelper.ORDER_ASC) {
                item.title = item.title.toString() + " " + SortingHelper.ARROW_ASCENDING_ORDER
            } else {
                item.title = item.title.toString() + " " + SortingHelper.ARROW_DESCENDING_ORDER
            }
        }
    }
    
    // Getters and setters for primary result parameters
    
    
    /**
     * Get the name of the current sort by setting
     *
     * @param   context Context object
     * @return  The current value
     */
    fun getActivitySortBy(context: Context): String? {
        // A single empty field causes all six fields to be reloaded from preferences, not just
        // this one.
        if (AppString.isEmpty(activitySortBy)) {
            pullSortingPreferences(context)
        }
        
        return activitySortBy
    }
    
    
    /**
     * Set the name of the current sort by setting
     *
     * @param   activitySortBy  The new value
     * @param   context         Context object
     */
    fun setActivitySortBy(context: Context, activitySortBy: String) {
        // Every setter commits the whole preference file immediately.
        this.activitySortBy = activitySortBy
        this.commitSortingPreferences(context)
    }
    
    
    /**
     * Get the name of the current sort by setting
     *
     * @param   context Context object
     * @return  The current value
     */
    fun getCustomerSortBy(context: Context): String? {
        if (AppString.isEmpty(customerSortBy)) {
            pullSortingPreferences(context)
        }
        
        return customerSortBy
    }
    
    
    /**
     * Set the name of the current sort by setting
     *
     * @param   customerSortBy  The new value
     * @param   context         Context object
     */
    fun setCustomerSortBy(context: Context, customerSortBy: String) {
        this.customerSortBy = customerSortBy
        this.commitSortingPreferences(context)
    }

    /**
     * Get the name of the current sort by setting
     *
     * @param   context Context object
     * @return  The current value
     */
    fun getOrderSortBy(context: Context): String? {
        if (AppString.isEmpty(orderSortBy)) {
            pullSortingPreferences(context)
        }

        return orderSortBy
    }


    /**
     * Set the name of the current sort by setting
     *
     * @param   orderSortBy     The new value
     * @param   context         Context object
     */
    fun setOrderSortBy(context: Context, orderSortBy: String) {
        this.orderSortBy = orderSortBy
        this.commitSortingPreferences(context)
    }
    
    
    /**
     * Get the current sort order setting
     *
     * @param   context Context object
     * @return  The current value
     */
    fun getActivitySortOrder(context: Context): String? {
        if (AppString.isEmpty(activitySortOrder)) {
            pullSortingPreferences(context)
        }
        
        return activitySortOrder
    }
    
    
    /**
     * Set the current sort order setting
     *
     * @param   activitySortOrder   The new value
     * @param   context             Context object
     */
    fun setActivitySortOrder(context: Context, activitySortOrder: String) {
        this.activitySortOrder = activitySortOrder
        this.commitSortingPreferences(context)
    }
    
    
    /**
     * Get the current sort order setting
     *
     * @param   context Context object
     * @return  The current value
     */
    fun getCustomerSortOrder(context: Context): String? {
        if (AppString.isEmpty(customerSortOrder)) {
            pullSortingPreferences(context)
        }
        
        return customerSortOrder
    }
    
    
    /**
     * Set the current sort order setting
     *
     * @param   customerSortOrder   The new value
     * @param   context             Context object
     */
    fun setCustomerSortOrder(context: Context, customerSortOrder: String) {
        this.customerSortOrder = customerSortOrder
        this.commitSortingPreferences(context)
    }

    /**
     * Get the current sort order setting
     *
     * @param   context Context object
     * @return  The current value
     */
    fun getOrderSortOrder(context: Context): String? {
        if (AppString.isEmpty(orderSortOrder)) {
            pullSortingPreferences(context)
        }

        return orderSortOrder
    }


    /**
     * Set the current sort order setting
     *
     * @param   orderSortOrder      The new value
     * @param   context             Context object
     */
    fun setOrderSortOrder(context: Context, orderSortOrder: String) {
        this.orderSortOrder = orderSortOrder
        this.commitSortingPreferences(context)
    }
    
    // Helpers
    
    
    /**
     * Get the sub menu object from the options menu belonging the the sorting submenu
     *
     * @param   menu    The options menu
     * @return  A submenu item object that can be iterated upon
     */
    fun getSortingSubMenu(menu: Menu): Menu {
        // The menu must contain the R.id.menu_sort item and that item must have a submenu.
        // Otherwise the non-null return cannot be satisfied and the call throws.
        val sortItem = menu.findItem(SortingHelper.SORTING_SUB_MENU_ID)
        val sortSubMenu = sortItem.subMenu
        
        return sortSubMenu
    }
    
    
    /**
     * Get all the parameters set in this class as a string.
     *
     * Useful for LogCat debug
     *
     * @return  A string representation of all the primary parameters of this class
     */
    private fun toStringStatic(): String {
        // This string only formats labels and values for logging and does not change any state.
        var str = ""
        
        str += "Constants and definitions: \n"
        str += "String SORTING_FREFERENCE_FILE_NAME = " + SortingHelper.SORTING_FREFERENCE_FILE_NAME + ", String ORDER_ASC = " + SortingHelper.ORDER_ASC + ", String ORDER_DESC = " + SortingHelper.ORDER_DESC
        str += "\n String PREF_CUSTOMER_SORT_BY = " + SortingHelper.PREF_CUSTOMER_SORT_BY + ", String PREF_ACTIVITY_SORT_BY = " + SortingHelper.PREF_ACTIVITY_SORT_BY + ", String PREF_ORDER_SORT_BY = " + SortingHelper.PREF_ORDER_SORT_BY +", String PREF_CUSTOMER_SORT_ORDER = " +  SortingHelper.PREF_CUSTOMER_SORT_ORDER + ", String PREF_ACTIVITY_SORT_ORDER = " + SortingHelper.PREF_ACTIVITY_SORT_ORDER + ", String PREF_ORDER_SORT_ORDER = " + SortingHelper.PREF_ORDER_SORT_ORDER
        str += "\n Static configurables for various sorting option properties: \n"
        str += "String sortCustomersByName = " + SortingHelper.CustomersSortingOptions.sortCustomersByName + ", String sortCustomersByDebt = " + SortingHelper.CustomersSortingOptions.sortCustomersByDebt + ", String sortCustomersByAddress = " + SortingHelper.CustomersSortingOptions.sortCustomersByAddress + ", String sortCustomersByLastVisit = " + SortingHelper.CustomersSortingOptions.sortCustomersByLastVisit + ", String sortCustomersByTurnover = " + SortingHelper.CustomersSortingOptions.sortCustomersByTurnover
        str += "\n String sortActivitiesByName = " + SortingHelper.ActivitiesSortingOptions.sortActivitiesBySubject + ", String sortActivitiesByType = " + SortingHelper.ActivitiesSortingOptions.sortActivitiesByType + ", String sortActivitiesByDate = " + SortingHelper.ActivitiesSortingOptions.sortActivitiesByDate + ", String sortActivitiesByCustomer = " + SortingHelper.ActivitiesSortingOptions.sortActivitiesByCustomer + ", String sortActivitiesByAddress = " + SortingHelper.ActivitiesSortingOptions.sortActivitiesByAddress + ", String sortActivitiesByTurnover = " + SortingHelper.ActivitiesSortingOptions.sortActivitiesByTurnover
        str += "\n String sortOrdersByCustomer = " + SortingHelper.OrdersSortingOptions.sortOrdersByCustomer + ", String sortOrdersByAddress = " + SortingHelper.OrdersSortingOptions.sortOrdersByAddress  + ", String sortOrdersByQuantity = " + SortingHelper.OrdersSortingOptions.sortOrdersByQuantity  + ", String sortOrdersBySum = " + SortingHelper.OrdersSortingOptions.sortOrdersBySum  + ", String sortOrdersByDate = " + SortingHelper.OrdersSortingOptions.sortOrdersByDate + ", String sortOrdersByType = " + SortingHelper.OrdersSortingOptions.sortOrdersByType + ", String sortOrdersByStatus = " + SortingHelper.OrdersSortingOptions.sortOrdersByStatus
        str += "\n Primary result fields and variables: \n"
        str += "String customerSortBy = " + SortingHelper.customerSortBy + ", String activitySortBy = " + SortingHelper.activitySortBy + ", String orderSortBy = " + SortingHelper.orderSortBy +  ", String customerSortOrder = " + SortingHelper.customerSortOrder + ", String activitySortOrder = " + SortingHelper.activitySortOrder + ", String orderSortOrder = " + SortingHelper.orderSortOrder
       
        return str
    }
    
    /**
     * Submit a copy of the parameter values to LogCat
     */
    fun toLogCat() {
        // This is called after every pull and every commit, so each sort change logs the full
        // state, usually twice.
        AppLog.d(this.toStringStatic())
    }
    
  
    /**
     * The sorting values for customers
     */
    object CustomersSortingOptions {
        
        /**
         * The stored sort-by preference holds one of these fragment strings. If a fragment's text
         * changes, a previously saved value no longer matches any option, and no menu item gets
         * the check mark.
         */
        internal var sortCustomersByName = CustomersView.Columns.CUSTOMER_NAME /* By default we sort the customers list alphabetically in ascending order */
        /**
         * SQL ORDER BY fragment. The first key puts customers with a non-empty outdated debt ahead
         * of those without. The second casts to REAL so amounts compare as numbers: as text "10"
         * sorts before "9", as REAL 9 comes before 10.
         */
        var sortCustomersByDebt = "CASE WHEN " + CustomersView.Columns.CUSTOMER_OUTDATED_DEBT + "!='' THEN 1 ELSE 0 END DESC, CAST(" + CustomersView.Columns.CUSTOMER_OUTDATED_DEBT + " AS REAL)"
        /**
         * The SQLite || operator joins street and city into one key with no separator. The
         * activities address below instead uses a comma, which gives two separate ORDER BY keys
         * (street, then city).
         */
        val sortCustomersByAddress = CustomersView.Columns.CUSTOMER_STREET + " || " + CustomersView.Columns.CUSTOMER_CITY
        /**
         * Customers that have a last visit date sort ahead of those with NULL, then by the date
         * itself.
         */
        var sortCustomersByLastVisit = "CASE WHEN " + CustomersView.Columns.CUSTOMER_LAST_VISIT_DATE + " IS NOT NULL THEN 1 ELSE 0 END DESC, " + CustomersView.Columns.CUSTOMER_LAST_VISIT_DATE
        /**
         * Customers with a non-NULL turnover delta come first, then they are ordered by the amount
         * column, which is a different column from the one tested.
         */
        var sortCustomersByTurnover = "CASE WHEN " + CustomersView.Columns.CUSTOMER_TURNOVER_DELTA + " IS NOT NULL THEN 1 ELSE 0 END DESC, " + CustomersView.Columns.CUSTOMER_TURNOVER_DELTA_AMOUNT_MM
        
    }
    
    /**
     * The sorting values for activities
     */
    object ActivitiesSortingOptions {
        val sortActivitiesBySubject = ActivitiesView.Columns.ACTIVITY_SUBJECT
        val sortActivitiesByType = ActivitiesView.Columns.ACTIVITY_TYPE
        var sortActivitiesByDate = ActivitiesView.Columns.ACTIVITY_START_DATE /* By default we sort the activities list by date in ascending order */
        val sortActivitiesByCustomer = ActivitiesView.Columns.CUSTOMER_NAME
        /**
         * The comma makes two ORDER BY keys, so street is compared first and city only breaks
         * ties.
         */
        val sortActivitiesByAddress = ActivitiesView.Columns.CUSTOMER_STREET + ", " + ActivitiesView.Columns.CUSTOMER_CITY
        val sortActivitiesByTurnover = "CASE WHEN " + ActivitiesView.Columns.CUSTOMER_TURNOVER_DELTA + " IS NOT NULL THEN 1 ELSE 0 END DESC, " + ActivitiesView.Columns.CUSTOMER_TURNOVER_DELTA_AMOUNT_MM
    
        
    }

    /**
     * The sorting values for orders
     */
    object OrdersSortingOptions {
        val sortOrdersByCustomer = OrdersView.Columns.CUSTOMER_NAME
        val sortOrdersByAddress = OrdersView.Columns.CUSTOMER_STREET + " || " +OrdersView.Columns.CUSTOMER_CITY
        /**
         * CAST to REAL makes the quantity sort numerically instead of as text.
         */
        val sortOrdersByQuantity = "CAST(" + OrdersView.Columns.PRODUCTS_QUANTITY_SUM + " AS REAL)"
        /**
         * Numeric sort of the order total, for the same reason as quantity.
         */
        val sortOrdersBySum = "CAST(" + OrdersView.Columns.ORDER_TOTAL + " AS REAL)"
        val sortOrdersByDate = OrdersView.Columns.ORDER_CREATE_DATE
        val sortOrdersByType = OrdersView.Columns.ORDER_TYPE
        val sortOrdersByStatus = OrdersView.Columns.ORDER_STATUS

    }
    
}
