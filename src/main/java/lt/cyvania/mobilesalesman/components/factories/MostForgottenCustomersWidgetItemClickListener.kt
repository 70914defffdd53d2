package lt.cyvania.mobilesalesman.components.factories

import android.content.Context
import android.database.Cursor
import android.os.Bundle
import android.view.View

import lt.cyvania.mobilesalesman.classes.interfaces.FragmentManagerNavigationInterface
import lt.cyvania.mobilesalesman.components.views.LinearListView
import lt.cyvania.mobilesalesman.data.models.MSMCustomer
import lt.cyvania.mobilesalesman.fragments.CustomerDetailsFragment
import lt.cyvania.mobilesalesman.system.configurations.Globals

/**
 * Item click handler for most forgotten customers homescreen widget
 */
class MostForgottenCustomersWidgetItemClickListener(private val context: Context) : LinearListView.OnItemClickListener {

    /**
     * Handles most forgotten customers homescreen widget list item clicks
     * @param parent LinearListView parent view
     * @param view currently selected view
     * @param position currently selected view position in adapter
     * @param id currently selected view id in adapter
     */
    override fun onItemClick(parent: LinearListView, view: View, position: Int, id: Long) {
        // The details fragment is only shown when the context implements the navigation interface.
        val fragment = CustomerDetailsFragment()
        // The cast expects the adapter item to be a Cursor on the clicked row. The !! throws when
        // no adapter is set.
        val cursor = parent.adapter!!.getItem(position) as Cursor
        // The details screen is keyed by the CUSTOMER_ID column, not the row _ID.
        var customerId = cursor.getString(cursor.getColumnIndex(MSMCustomer.Columns.CUSTOMER_ID))
        var extras = Bundle()
        extras.putString(Globals.KEY_CUSTOMER_ID, customerId)
        fragment.arguments = extras
        if (context is FragmentManagerNavigationInterface) {
            context.switchContent(fragment)
        }
    }
}
