/*
 * Handles the saved-orders primary action by replacing the current content with an
 * OrderListFragment. The fragment's arguments sort orders by date, newest first, and filter them
 * to in-progress status. The clicked view is ignored. Navigation happens only when the context
 * implements FragmentManagerNavigationInterface; otherwise the click does nothing.
 */
package lt.cyvania.mobilesalesman.components.factories

import android.app.Fragment
import android.content.Context
import android.os.Bundle
import android.view.View

import lt.cyvania.mobilesalesman.classes.interfaces.FragmentManagerNavigationInterface
import lt.cyvania.mobilesalesman.fragments.OrderListFragment
import lt.cyvania.mobilesalesman.helpers.SortingHelper
import lt.cyvania.mobilesalesman.system.configurations.Globals

internal class SavedOrdersPrimaryActionClickListener(
        private val context: Context
) : View.OnClickListener {

    override fun onClick(v: View?) {
        val newFragment: Fragment = OrderListFragment().apply {
            arguments = Bundle().apply {
                putString(Globals.KEY_ORDERS_SORT_BY, SortingHelper.OrdersSortingOptions.sortOrdersByDate)
                putString(Globals.KEY_ORDERS_SORT_ORDER, SortingHelper.ORDER_DESC)
                putInt(OrderListFragment.FilterTypes.KEY_STATUS_FILTER, OrderListFragment.FilterOptions.FILTER_STATUS_IN_PROGRESS)
            }
        }
        (context as? FragmentManagerNavigationInterface)?.switchContent(newFragment)
    }
}
