/*
 * Shows a customer's related sales orders in a list that reloads whenever the fragment resumes or
 * the payment-status spinner changes. onResume reads the customer id from the arguments, then
 * updateListView starts or restarts one loader whose RelatedOrdersCursorLoader is built from
 * customerID and paymentStatusSelected. Loader callbacks swap cursors into the adapter and switch
 * between list and no-data views through showProgress. Tapping a row looks up the order by the id
 * stored in the row's tag and opens either the order editor or a read-only details fragment.
 */
package lt.cyvania.mobilesalesman.fragments

import android.app.LoaderManager
import android.content.Intent
import android.content.Loader
import android.database.Cursor
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import android.widget.Spinner

import lt.cyvania.mobilesalesman.Manager
import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.activities.OrderActivity
import lt.cyvania.mobilesalesman.adapters.RelatedOrdersAdapter
import lt.cyvania.mobilesalesman.classes.abstracts.BaseFragment
import lt.cyvania.mobilesalesman.data.models.OrdersView
import lt.cyvania.mobilesalesman.loaders.RelatedOrdersCursorLoader
import lt.cyvania.mobilesalesman.system.configurations.CRMConfig
import lt.cyvania.mobilesalesman.system.configurations.Globals
import lt.cyvania.utils.AppLog

/**
 *
 * A fragment that shows related sales orders
 *
 */
class RelatedOrderListFragment : BaseFragment(), LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemSelectedListener {

    /**
     * Gets its cursor only through the loader callbacks; it is null until onCreateView runs.
     */
    private var relatedOrderListAdapter: RelatedOrdersAdapter? = null
    private var vNoData: View? = null
    private var relatedOrderList: ListView? = null
    /**
     * Set in onResume from the arguments; if no id was passed, the loader receives an empty string
     * instead.
     */
    private var customerID: String? = null
    /**
     * Payment status used as the list filter; null means no filter and is passed to the loader as
     * an empty string.
     */
    private var paymentStatusSelected: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val parentView = inflater.inflate(R.layout.fragment_related_order_list, container, false)

        // Set no data view
        vNoData = parentView.findViewById(R.id.no_data_related)

        // init Related order list
        relatedOrderList = parentView.findViewById(R.id.related_list) as ListView
        // Created with no cursor, so the list stays empty until onLoadFinished swaps in the first
        // result.
        relatedOrderListAdapter = RelatedOrdersAdapter(parent!!.activity, null, 0, fragmentManager)
        relatedOrderList!!.adapter = relatedOrderListAdapter
        relatedOrderList!!.onItemClickListener = object : AdapterView.OnItemClickListener {
            // The adapter is expected to put the order's _ID into each row view's tag; that tag is
            // the only link from a tapped row back to its record.
            override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
                // Get order model
                val orderId = view.tag.toString()
                var orderItem: OrdersView? = null
                val mCursor = activity.contentResolver.query(OrdersView.CONTENT_URI, null, OrdersView.Columns._ID + " = ?", arrayOf(orderId), null)
                // Only the first matching row is used; if nothing matches, orderItem stays null
                // and the tap is ignored.
                if (mCursor!!.moveToFirst()) {
                    orderItem = OrdersView.newInstance(mCursor)
                }
                mCursor.close()

                if (orderItem == null) {
                    return
                }

                // Editable orders open in OrderActivity for changes; any other order is shown
                // read-only by swapping in OrderDetailsFragment with the same id in its arguments.
                if (orderItem.isEditable) {
                    // Start new order activity
                    val orderIntent = Intent(activity, OrderActivity::class.java)
                    orderIntent.putExtra(Globals.KEY_ORDER_ID, orderItem.orderId.toString())
                    startActivity(orderIntent)
                } else {
                    // Start order details fragment
                    val detailsFragment = OrderDetailsFragment()
                    val bundle = Bundle()
                    bundle.putString(Globals.KEY_ORDER_ID, orderItem.orderId.toString())
                    detailsFragment.arguments = bundle
                    navigationInterface!!.switchContent(detailsFragment)
                }
            }
        }

        setSpinners(parentView)

        return parentView
    }

    override fun onResume() {
        super.onResume()
        // Get customer id
        val args = arguments
        // Arguments are read again on every resume, so the customer id always matches the current
        // arguments before the reload.
        if (args != null && args.containsKey(Globals.KEY_CUSTOMER_ID)) {
            customerID = args.getString(Globals.KEY_CUSTOMER_ID)
        }

        updateListView()
    }

    private fun updateListView() {
        // initLoader on an existing id would hand back the old loader with its old filter, so an
        // existing loader is restarted to build a new one from the current customerID and
        // paymentStatusSelected.
        val loader = loaderManager.getLoader<Cursor>(CURSOR_LOADER_ORDERS)
        if (loader != null) {
            loaderManager.restartLoader(CURSOR_LOADER_ORDERS, null, this)
        } else {
            loaderManager.initLoader(CURSOR_LOADER_ORDERS, null, this)
        }
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor>? {
        // Both list and no-data views are hidden while loading; onLoadFinished reverses this.
        showProgress(true)

        if (id == CURSOR_LOADER_ORDERS) {
            return RelatedOrdersCursorLoader(parent!!.activity, customerID
                    ?: "", paymentStatusSelected ?: "")
        }

        return null
    }

    override fun onLoadFinished(loader: Loader<Cursor>, cursor: Cursor) {

        if (loader.id == CURSOR_LOADER_ORDERS) {
            // swapCursor does not close the old cursor; the LoaderManager owns these cursors and
            // closes them itself.
            relatedOrderListAdapter!!.swapCursor(cursor)
        }

        showProgress(false)
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {
        if (loader.id == CURSOR_LOADER_ORDERS) {
            // The old cursor is about to be closed, so the adapter must drop it first.
            relatedOrderListAdapter!!.swapCursor(null)
        }
    }

    /**
     * Shows progress and no data views
     * @param show - progress state
     */
    private fun showProgress(show: Boolean) {
        // Any failure here, such as the adapter not existing yet, is only logged so a view toggle
        // cannot crash the fragment.
        try {
            // Show progress
            if (show && relatedOrderList != null && vNoData != null) {
                relatedOrderList!!.visibility = View.GONE
                vNoData!!.visibility = View.GONE
            }

            // Hide progress
            if (!show && relatedOrderList != null && vNoData != null) {
                relatedOrderList!!.visibility = View.VISIBLE
                // Check if no data
                if (relatedOrderListAdapter!!.count < 1) {
                    // The no-data view is only made visible here, never hidden; it is hidden again
                    // at the start of the next load.
                    vNoData!!.visibility = View.VISIBLE
                }
            }
        } catch (e: Exception) {
            AppLog.e(e)
        }

    }

    /**
     * Sets spinner selection listener
     * @param parentView - parent view
     */
    private fun setSpinners(parentView: View) {
        val statusesSpinner = parentView.findViewById<Spinner>(R.id.text_header_payment_status)
        statusesSpinner.onItemSelectedListener = this
    }

    override fun onItemSelected(parentView: AdapterView<*>, view: View?, pos: Int, id: Long) {
        if (parentView.id == R.id.text_header_payment_status) { // Payment status spinner selected
            // Reloads only when the text differs from the current filter. Choosing position 0
            // while the filter is null still reloads once, because the item text never equals
            // null.
            if (parentView.getItemAtPosition(pos).toString() != paymentStatusSelected) {
                // Set payment status selected
                if (pos != 0) {
                    paymentStatusSelected = parentView.getItemAtPosition(pos).toString()
                } else {
                    paymentStatusSelected = null
                }

                // If this config value is "1", the chosen status is replaced with the fixed value
                // "Apmokėti" whatever the user picked.
                if (Manager.getInstance()!!
                        .crmConfiguration!!
                        .getString(CRMConfig.Params.CUSTOMER_DETAILS_SHOW_DEBT_COLLECT_TAB) == "1") {
                    paymentStatusSelected = "Apmokėti"
                }

                // Update list
                updateListView()
            }
        }
    }

    override fun onNothingSelected(arg0: AdapterView<*>) {
        // Reloads with the filter unchanged.
        updateListView()
    }


    /**
     * Each visibility flag comes from CRMConfig and uses the context held by BaseFragment, which
     * must be set by this point.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)

        // New order
        showMenuItem(menu, R.id.menu_new_order, CRMConfig.getInstance(mContext!!).customerDetailsShowMenuNewOrder())

        // show products menu item
        showMenuItem(menu, R.id.menu_products, CRMConfig.getInstance(mContext!!).customerDetailsShowMenuProducts())

        // show questionnaire menu item
        showMenuItem(menu, R.id.menu_new_questionnaire, CRMConfig.getInstance(mContext!!).customerDetailsShowMenuRegisterInformation())

        // show new activity menu item
        showMenuItem(menu, R.id.menu_new_activity, CRMConfig.getInstance(mContext!!).customerDetailsShowMenuNewActivity())

        // equipment
        if (CRMConfig.getInstance(mContext!!).getBoolean(CRMConfig.Params.CUSTOMER_DETAILS_SHOW_EQUIPMENT_TAB)) {
            showMenuItem(menu, R.id.menu_equipment_discrepancy, false)
        } else {
            showMenuItem(menu, R.id.menu_equipment_discrepancy, false)
        }
        // inventory check
        if (CRMConfig.getInstance(mContext!!).isEnabledBlindInventoryCheck) {
            showMenuItem(menu, R.id.menu_inventory_submit, false)
        } else {
            showMenuItem(menu, R.id.menu_inventory_submit, false)
        }
        // Cash register
        if (CRMConfig.getInstance(mContext!!).getBoolean(CRMConfig.Params.CUSTOMER_DETAILS_SHOW_DEBT_COLLECT_TAB)) {
            showMenuItem(menu, R.id.menu_cash_register, false)
        } else {
            showMenuItem(menu, R.id.menu_cash_register, false)
        }
    }

    companion object {

        /**
         * Id of this fragment's only loader; every callback checks it before touching the adapter.
         */
        private var CURSOR_LOADER_ORDERS = 6685254
    }
}
