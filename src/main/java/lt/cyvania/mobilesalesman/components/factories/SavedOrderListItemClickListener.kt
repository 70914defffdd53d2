/*
 * Opens a saved order when its row in a LinearListView is tapped. It reads the order id from the
 * row's Cursor. An editable order opens in OrderActivity. Any other order opens as an
 * OrderDetailsFragment through the host's navigation interface.
 */
package lt.cyvania.mobilesalesman.components.factories

import android.app.Fragment
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.os.Bundle
import android.view.View

import lt.cyvania.mobilesalesman.Manager
import lt.cyvania.mobilesalesman.activities.OrderActivity
import lt.cyvania.mobilesalesman.classes.interfaces.FragmentManagerNavigationInterface
import lt.cyvania.mobilesalesman.components.views.LinearListView
import lt.cyvania.mobilesalesman.data.models.MSMOrder
import lt.cyvania.mobilesalesman.data.models.OrdersView
import lt.cyvania.mobilesalesman.fragments.OrderDetailsFragment
import lt.cyvania.mobilesalesman.system.configurations.Globals

class SavedOrderListItemClickListener(
        private val context: Context
) : LinearListView.OnItemClickListener {

    override fun onItemClick(parent: LinearListView, view: View, position: Int, id: Long) {
        // The list must have an adapter, otherwise the !! throws. The adapter's items must be
        // Cursors.
        val cursor = parent.adapter!!.getItem(position) as Cursor
        val orderId: String? = cursor.getString(cursor.getColumnIndex(MSMOrder.Columns.ORDER_ID))
        // OrdersView is built from the same cursor row, so the editability check matches the id
        // read above.
        if (OrdersView.newInstance(cursor).isEditable) {
            val intent = Intent(Manager.currentActivity, OrderActivity::class.java).apply {
                putExtra(Globals.KEY_ORDER_ID, orderId)
                // NEW_TASK is set because the listener's context may not be an Activity, and
                // starting an activity from such a context needs this flag.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            context.startActivity(intent)
        } else {
            val newFragment: Fragment = OrderDetailsFragment().apply {
                arguments = Bundle().apply {
                    putString(Globals.KEY_ORDER_ID, orderId)
                }
            }
            (context as? FragmentManagerNavigationInterface)?.switchContent(newFragment)
        }
    }
}
