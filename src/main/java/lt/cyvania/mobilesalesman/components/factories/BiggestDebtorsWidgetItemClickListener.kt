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
 * Item click handler for biggest debtors homescreen widget
 */
class BiggestDebtorsWidgetItemClickListener(private val context: Context) : LinearListView.OnItemClickListener {

    /**
     * Handles biggest debtors homescreen widget list item clicks
     * @param parent LinearListView parent view
     * @param view currently selected view
     * @param position currently selected view position in adapter
     * @param id currently selected view id in adapter
     */
    override fun onItemClick(parent: LinearListView, view: View, position: Int, id: Long) {
        val fragment = CustomerDetailsFragment()
        // The cast expects the adapter item to be a Cursor already on the clicked row. The !!
        // throws when no adapter is set.
        val cursor = parent.adapter!!.getItem(position) as Cursor
        // The CUSTOMER_ID column, not the row _ID, is what the details screen receives under
        // KEY_CUSTOMER_ID.
        var customerId = cursor.getString(cursor.getColumnIndex(MSMCustomer.Columns.CUSTOMER_ID))
        var extras = Bundle()
        extras.putString(Globals.KEY_CUSTOMER_ID, customerId)
        fragment.arguments = extras
        // A context lacking the navigation interface makes the click a no-op.
        if (context is FragmentManagerNavigationInterface) {
            context.switchContent(fragment)
        }
    }
}
