/*
 * Handles the worst-turnover primary action by opening a CustomerListFragment. Customers are
 * sorted by turnover, lowest first, and filtered to negative turnover. The clicked view is not
 * used. The fragment replaces the current content only when the context implements
 * FragmentManagerNavigationInterface; otherwise the click has no effect.
 */
package lt.cyvania.mobilesalesman.components.factories

import android.app.Fragment
import android.content.Context
import android.os.Bundle
import android.view.View

import lt.cyvania.mobilesalesman.classes.interfaces.FragmentManagerNavigationInterface
import lt.cyvania.mobilesalesman.fragments.CustomerListFragment
import lt.cyvania.mobilesalesman.helpers.SortingHelper
import lt.cyvania.mobilesalesman.system.configurations.Globals

internal class WorstTurnoverPrimaryActionClickListener(
        private val context: Context
) : View.OnClickListener {

    override fun onClick(v: View?) {
        val newFragment: Fragment = CustomerListFragment().apply {
            arguments = Bundle().apply {
                putString(Globals.KEY_CUSTOMERS_SORT_BY, SortingHelper.CustomersSortingOptions.sortCustomersByTurnover)
                putString(Globals.KEY_CUSTOMERS_SORT_ORDER, SortingHelper.ORDER_ASC)
                putInt(CustomerListFragment.FilterTypes.KEY_TURNOVER_FILTER, CustomerListFragment.FilterOptions.FILTER_TURNOVER_NEGATIVE)
            }
        }
        (context as? FragmentManagerNavigationInterface)?.switchContent(newFragment)
    }
}
