/*
 * Handles the widget's primary action by opening the activity list preset to meetings with
 * upcoming dates, sorted by date in descending order. The sort and filter choices go in as
 * fragment arguments, and the host Context carries out the switch.
 */
package lt.cyvania.mobilesalesman.components.factories

import android.content.Context
import android.os.Bundle
import android.view.View

import lt.cyvania.mobilesalesman.classes.interfaces.FragmentManagerNavigationInterface
import lt.cyvania.mobilesalesman.fragments.ActivityListFragment
import lt.cyvania.mobilesalesman.helpers.SortingHelper
import lt.cyvania.mobilesalesman.system.configurations.Globals

/**
 * Primary action handler for pending visits widget
 */
internal class PendingVisitsWidgetPrimaryActionClickListener(private val context: Context) : View.OnClickListener {

    override fun onClick(view: View?) {
        val fragment = ActivityListFragment()

        val extras = Bundle()
        extras.putString(Globals.KEY_ACTIVITIES_SORT_BY, SortingHelper.ActivitiesSortingOptions.sortActivitiesByDate)
        extras.putString(Globals.KEY_ACTIVITIES_SORT_ORDER, SortingHelper.ORDER_DESC)
        // The two Int filters combine, so only entries that are both upcoming and meetings are
        // requested.
        extras.putInt(ActivityListFragment.FilterTypes.KEY_DATE_FILTER, ActivityListFragment.FilterOptions.FILTER_DATE_UPCOMING)
        extras.putInt(ActivityListFragment.FilterTypes.KEY_TYPE_FILTER, ActivityListFragment.FilterOptions.FILTER_TYPE_MEETINGS_ONLY)
        fragment.arguments = extras

        // Other Context types ignore the click.
        if (context is FragmentManagerNavigationInterface) {
            context.switchContent(fragment)
        }
    }
}
