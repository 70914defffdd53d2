/*
 * Offers ways to start an order for a customer and carries out the chosen one. onCreate reads the
 * customer ID and an optional order ID and type from the arguments. onCreateDialog then looks up
 * the customer's last order and picks the neutral button: copy the given order, else copy the last
 * order, else show no copy button. The positive button always creates an empty order. Each path
 * first clears the customer's orders of the matching type. Copies then open in OrderActivity, and
 * empty orders open in ProductsActivity for editing. Every button closes the dialog through the
 * tag lookup in dismissDialog.
 */
package lt.cyvania.mobilesalesman.components.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.app.Fragment
import android.app.FragmentManager
import android.content.Intent
import android.os.Bundle

import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.activities.OrderActivity
import lt.cyvania.mobilesalesman.activities.ProductsActivity
import lt.cyvania.mobilesalesman.data.models.MSMOrder
import lt.cyvania.mobilesalesman.data.models.OrdersView
import lt.cyvania.mobilesalesman.data.providers.AppDB
import lt.cyvania.mobilesalesman.system.configurations.Globals

class NewOrderDialog : DialogFragment() {
    private var customerID: String? = null

    private var orderID: String? = null
    private var orderType: String? = null

    /**
     * Set in onCreateDialog, and only used when no usable orderID was passed.
     */
    private var lastOrderID: String? = null

    /**
     * Read from AppDB.lastOrderType straight after the getLastOrderID call. The copy-last button
     * uses it as the order type to clear.
     */
    private var lastOrderType: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments.containsKey(Globals.KEY_CUSTOMER_ID)) customerID = arguments.getString(Globals.KEY_CUSTOMER_ID)
        if (arguments.containsKey(Globals.KEY_ORDER_ID)) orderID = arguments.getString(Globals.KEY_ORDER_ID)
        if (arguments.containsKey(Globals.KEY_ORDER_TYPE)) orderType = arguments.getString(Globals.KEY_ORDER_TYPE)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        lastOrderID = AppDB.getLastOrderID(activity.baseContext, customerID!!)
        lastOrderType = AppDB.lastOrderType

        val builder = AlertDialog.Builder(activity)
        builder.setTitle(R.string.ui_dialog_new_order_title)

        // Choosing the branch: an orderID of "42" gives the copy option. A null or blank orderID
        // with a lastOrderID of "17" gives copy-last. With neither, only the message changes and
        // there is no neutral button.
        if (orderID != null && !orderID!!.isBlank()) {
            builder.setMessage(R.string.ui_dialog_new_order_message_copy)
            builder.setNeutralButton(R.string.ui_dialog_new_order_copy) { _, _ ->
                AppDB.clearCustomerOrders(activity.baseContext, customerID!!, orderType!!)
                val copyOrderID = AppDB.copyOrder(activity.baseContext, orderID!!)
                // A copied order opens in the order details screen, not the product list.
                openOrderDetails(copyOrderID!!)
                dismissDialog(fragmentManager)
            }
        } else if (lastOrderID != null) {
            builder.setMessage(R.string.ui_dialog_new_order_message_from_last)
            builder.setNeutralButton(R.string.ui_dialog_new_order_from_last) { _, _ ->
                AppDB.clearCustomerOrders(activity.baseContext, customerID!!, lastOrderType)
                val newOrderID = AppDB.copyOrder(activity.baseContext, lastOrderID!!)
                openOrderDetails(newOrderID!!)
                dismissDialog(fragmentManager)
            }
        } else {
            builder.setMessage(R.string.ui_dialog_new_order_message_new_empty)
        }

        // This button is added in all three branches. It always clears and creates orders of type
        // ORDER, whatever orderType was passed.
        builder.setPositiveButton(R.string.ui_dialog_new_order_new_empty) { _, _ ->
            OrdersView.clearCustomerOrders(activity.baseContext, customerID!!, MSMOrder.Types.ORDER)
            val newOrderID = OrdersView.newOrder(activity.baseContext, customerID!!, MSMOrder.Types.ORDER)
            // The new order ID, the customer ID and EDIT mode are all passed to ProductsActivity.
            openProducts(newOrderID!!)
            dismissDialog(fragmentManager)
        }

        // The cancel button only closes the dialog and changes no data.
        builder.setNegativeButton(R.string.ui_dialog_new_order_cancel) { _, _ ->
            dismissDialog(fragmentManager)
        }

        val dialog = builder.create()
        return dialog
    }

    private fun openOrderDetails(newOrderID: String) {
        val orderIntent = Intent(activity, OrderActivity::class.java)
        orderIntent.putExtra(Globals.KEY_ORDER_ID, newOrderID)
        startActivity(orderIntent)
    }

    private fun openProducts(newOrderID: String) {
        val intent = Intent(activity, ProductsActivity::class.java)
        intent.putExtra(Globals.KEY_CUSTOMER_ID, customerID)
        intent.putExtra(Globals.KEY_ORDER_ID, newOrderID)
        intent.putExtra(Globals.KEY_PRODUCT_MODE, ProductsActivity.ProductsMode.EDIT)
        startActivity(intent)
    }

    companion object {
        private var dialogTag = "new_order_dialog"

        /**
         * Both overloads require a non-null orderID and orderType. Passing an empty or blank
         * orderID makes the dialog fall back to the last-order or empty-only choices.
         */
        fun showDialog(fragment: Fragment, fm: FragmentManager, customerID: String, orderID: String, orderType: String) {
            val dialog = newInstance(customerID, orderID, orderType)
            dialog.setTargetFragment(fragment, 0)
            dialog.show(fm, dialogTag)

        }

        fun showDialog(fm: FragmentManager, customerID: String, orderID: String, orderType: String) {
            val dialog = newInstance(customerID, orderID, orderType)
            dialog.show(fm, dialogTag)
        }

        /**
         * Unlike the gallery dialog, this version needs a non-null manager. If nothing is tagged,
         * the call does nothing.
         */
        fun dismissDialog(fm: FragmentManager) {
            val fragment = fm.findFragmentByTag(dialogTag)
            if (fragment != null) {
                val orderDialog = fragment as DialogFragment
                orderDialog.dismiss()
            }
        }

        /**
         * A null orderID or orderType leaves its key out of the bundle, so the matching field
         * stays null after onCreate.
         */
        private fun newInstance(customerID: String, orderID: String?, orderType: String?): NewOrderDialog {
            val dialog = NewOrderDialog()
            val args = Bundle()
            args.putString(Globals.KEY_CUSTOMER_ID, customerID)
            if (orderID != null) args.putString(Globals.KEY_ORDER_ID, orderID)
            if (orderType != null) args.putString(Globals.KEY_ORDER_TYPE, orderType)
            dialog.arguments = args
            return dialog
        }
    }

}
