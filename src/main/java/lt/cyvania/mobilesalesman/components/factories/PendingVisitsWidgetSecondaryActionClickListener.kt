/*
 * Opens the calendar, with no arguments, from the pending visits widget's secondary action when
 * the host Context implements FragmentManagerNavigationInterface; otherwise the click does
 * nothing.
 */
package lt.cyvania.mobilesalesman.components.factories

import android.content.Context
import android.view.View

import lt.cyvania.mobilesalesman.classes.interfaces.FragmentManagerNavigationInterface
import lt.cyvania.mobilesalesman.fragments.CalendarFragment

/**
 * Secondary action handler for pending visits widget
 */
internal class PendingVisitsWidgetSecondaryActionClickListener(private val context: Context) : View.OnClickListener {

    override fun onClick(view: View?) {
        // A fresh fragment is built on every click.
        val fragment = CalendarFragment()
        if (context is FragmentManagerNavigationInterface) {
            context.switchContent(fragment)
        }
    }
}
