/*
 * Opens the customer list from the widget's primary action, sorted by debt from largest to
 * smallest and filtered to customers with outdated debt. These settings go in as fragment
 * arguments, and the host Context performs the switch.
 */
package lt.cyvania.mobilesalesman.components.factories

import android.content.Context
import android.os.Bundle
import android.view.View

import lt.cyvania.mobilesalesman.classes.interfaces.FragmentManagerNavigationInterface
import lt.cyvania.mobilesalesman.fragments.CustomerListFragment
import lt.cyvania.mobilesalesman.helpers.SortingHelper
import lt.cyvania.mobilesalesman.system.configurations.Globals

/**
 * Primary action handler for biggest debtors widget
 */
internal class BiggestDebtorsWidgetPrimaryActionClickListener(private val context: Context) : View.OnClickListener {

    override fun onClick(view: View?) {
        val fragment = CustomerListFragment()

        val extras = Bundle()
        extras.putString(Globals.KEY_CUSTOMERS_SORT_BY, SortingHelper.CustomersSortingOptions.sortCustomersByDebt)
        extras.putString(Globals.KEY_CUSTOMERS_SORT_ORDER, SortingHelper.ORDER_DESC)
        // The filter is an Int key/value pair, unlike the two String sort entries above it.
        extras.putInt(CustomerListFragment.FilterTypes.KEY_CUSTOMER_FILTER, CustomerListFragment.FilterOptions.FILTER_CUSTOMER_WITH_OUTDATED_DEBT)
        fragment.arguments = extras

        // Other Context types ignore the click.
        if (context is FragmentManagerNavigationInterface) {
            context.switchContent(fragment)
        }
    }
}
