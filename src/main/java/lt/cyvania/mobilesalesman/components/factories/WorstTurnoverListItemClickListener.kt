/*
 * Opens customer details when a row in the worst-turnover list is tapped. The customer id is read
 * from the row's Cursor and passed as a fragment argument under Globals.KEY_CUSTOMER_ID. The swap
 * happens only if the context implements FragmentManagerNavigationInterface.
 */
package lt.cyvania.mobilesalesman.components.factories

import android.app.Fragment
import android.content.Context
import android.database.Cursor
import android.os.Bundle
import android.view.View

import lt.cyvania.mobilesalesman.classes.interfaces.FragmentManagerNavigationInterface
import lt.cyvania.mobilesalesman.components.views.LinearListView
import lt.cyvania.mobilesalesman.data.models.MSMCustomer
import lt.cyvania.mobilesalesman.fragments.CustomerDetailsFragment
import lt.cyvania.mobilesalesman.system.configurations.Globals

class WorstTurnoverListItemClickListener(
        private val context: Context
) : LinearListView.OnItemClickListener {

    override fun onItemClick(parent: LinearListView, view: View, position: Int, id: Long) {
        val newFragment: Fragment = CustomerDetailsFragment()
        // Needs a set adapter, otherwise the !! throws. The adapter's items must be Cursors
        // holding a customer id column.
        val cursor = parent.adapter!!.getItem(position) as Cursor
        // The id may be null and is passed on as is.
        val customerId: String? = cursor.getString(cursor.getColumnIndex(MSMCustomer.Columns.CUSTOMER_ID))
        newFragment.arguments = Bundle().apply {
            putString(Globals.KEY_CUSTOMER_ID, customerId)
        }
        (context as? FragmentManagerNavigationInterface)?.switchContent(newFragment)
    }
}
