package lt.cyvania.mobilesalesman.components.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.app.Fragment
import android.app.FragmentManager
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.ListView

import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.activities.ProductsActivity
import lt.cyvania.mobilesalesman.components.OrderTypes
import lt.cyvania.mobilesalesman.data.providers.AppDB
import lt.cyvania.mobilesalesman.system.configurations.Globals

/**
 * Order type selection dialog. Creates a new customer order of the selected type.
 * Provides order type selection interface.
 */
class OrderTypeSelectionDialog : DialogFragment() {

    private var listView: ListView? = null
    private var vCancel: Button? = null
    private var customerID: String? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Only newInstance creates this dialog, and it always puts the key. If the key is missing,
        // customerID stays null and the item click's customerID!! throws.
        if (arguments.containsKey(Globals.KEY_CUSTOMER_ID))
            customerID = arguments.getString(Globals.KEY_CUSTOMER_ID)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        builder.setCancelable(true)

        // The parent is null because AlertDialog.Builder.setView supplies the container for this
        // layout.
        val v = LayoutInflater.from(activity.baseContext).inflate(R.layout.dialog_order_type_selection, null)
        listView = v.findViewById(R.id.list) as ListView
        vCancel = v.findViewById(R.id.button_cancel) as Button

        // getKey(position) turns a clicked row into the order type key, which is used both for
        // clearing and for creating the order.
        val adapter = OrderTypes.getInstance(activity.baseContext)
            .getAdapterInMode(OrderTypes.Mode.DIALOG_TYPES_ONLY)
        listView!!.adapter = adapter
        listView!!.onItemClickListener = object : AdapterView.OnItemClickListener {

            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {

                // Existing orders of the selected type are cleared before a new one is created
                AppDB.clearCustomerOrders(activity.baseContext, customerID!!, adapter!!.getKey(position))
                // The new order's ID opens ProductsActivity in EDIT mode for the same customer.
                openProducts(AppDB.newOrder(activity.baseContext, customerID!!, adapter.getKey(position)))
                // The dialog closes by looking itself up under the shared tag, not through this
                // instance.
                dismissDialog(fragmentManager)
            }
        }
        vCancel!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dismissDialog(fragmentManager)
            }
        })

        builder.setView(v)
        return builder.create()
    }

    private fun openProducts(newOrderID: String) {
        val i = Intent(activity, ProductsActivity::class.java)
        i.putExtra(Globals.KEY_CUSTOMER_ID, customerID)
        i.putExtra(Globals.KEY_ORDER_ID, newOrderID)
        i.putExtra(Globals.KEY_PRODUCT_MODE, ProductsActivity.ProductsMode.EDIT)
        startActivity(i)
    }


    companion object {


        /**
         * The same tag is used by both showDialog overloads and by dismissDialog, so dismissDialog
         * finds whichever instance was shown.
         */
        private var dialogTag = "order_type_selection_dialog"


        /**
         * Displays dialog fragment.
         *
         * @param fragment Fragment reference to invoke method in.
         * @param fm Fragment manager to use.
         * @param customerID Customer ID.
         */
        fun showDialog(fragment: Fragment, fm: FragmentManager, customerID: String) {
            val dialog = OrderTypeSelectionDialog.newInstance(customerID)
            // Request code 0 is set with the target fragment, but this class never reads the
            // target back.
            dialog.setTargetFragment(fragment, 0)
            dialog.show(fm, dialogTag)
        }

        /**
         * Displays dialog fragment.
         *
         * @param fm Fragment manager to use.
         * @param customerID Customer ID.
         */
        fun showDialog(fm: FragmentManager, customerID: String) {
            val dialog = OrderTypeSelectionDialog.newInstance(customerID)
            dialog.show(fm, dialogTag)
        }

        /**
         * Closes currently opened dialog.
         *
         * @param fm Fragment manager to use.
         */
        fun dismissDialog(fm: FragmentManager) {
            val dialog = fm.findFragmentByTag(dialogTag) as DialogFragment?
            dialog?.dismiss()
        }

        /**
         * Use this factory method to create a new instance of this fragment using the provided parameters.
         *
         * @param id Customer ID.
         *
         * @return A new instance of fragment OrderTypeSelectionDialog.
         */
        private fun newInstance(id: String): OrderTypeSelectionDialog {
            val fragment = OrderTypeSelectionDialog()
            // The customer ID travels in the arguments Bundle, which the framework keeps when it
            // recreates the fragment. onCreate reads it back from there.
            val args = Bundle()
            args.putString(Globals.KEY_CUSTOMER_ID, id)
            fragment.arguments = args
            return fragment
        }
    }
}
