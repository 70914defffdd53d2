/*
 * Opens the customer list from the widget's primary action, sorted by last visit in ascending
 * order, so customers visited longest ago come first. Only the sort settings are passed as
 * arguments, with no filter key, and the host Context performs the switch.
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
 * Primary action handler for most forgotten customers widget
 */
internal class MostForgottenCustomersWidgetPrimaryActionClickListener(private val context: Context) : View.OnClickListener {

    override fun onClick(view: View?) {
        val fragment = CustomerListFragment()

        val extras = Bundle()
        extras.putString(Globals.KEY_CUSTOMERS_SORT_BY, SortingHelper.CustomersSortingOptions.sortCustomersByLastVisit)
        extras.putString(Globals.KEY_CUSTOMERS_SORT_ORDER, SortingHelper.ORDER_ASC)
        fragment.arguments = extras

        // Other Context types ignore the click.
        if (context is FragmentManagerNavigationInterface) {
            context.switchContent(fragment)
        }
    }
}
