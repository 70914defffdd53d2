/*
 * Shows a customer's product turnover records in a list that reloads each time the fragment
 * resumes. The customer id is read from the arguments in both onCreateView and onResume.
 * updateListView then starts or restarts one loader, which builds a RelatedTurnoverCursorLoader
 * for the product-turnover type. The loader callbacks swap cursors into RelatedTurnoverAdapter and
 * switch between the list and the no-data view through showProgress.
 */
package lt.cyvania.mobilesalesman.fragments

import android.app.LoaderManager
import android.content.Loader
import android.database.Cursor
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.ListView

import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.adapters.RelatedTurnoverAdapter
import lt.cyvania.mobilesalesman.classes.abstracts.BaseFragment
import lt.cyvania.mobilesalesman.data.models.MSMCustomerTurnovers
import lt.cyvania.mobilesalesman.loaders.RelatedTurnoverCursorLoader
import lt.cyvania.mobilesalesman.system.configurations.CRMConfig
import lt.cyvania.mobilesalesman.system.configurations.Globals
import lt.cyvania.utils.AppLog

class RelatedProductTurnoverFragment : BaseFragment(), LoaderManager.LoaderCallbacks<Cursor> {
    companion object {
        /**
         * Id of this fragment's only loader; each callback ignores loaders with any other id.
         */
        private var CURSOR_LOADER = 65589
    }

    private var mAdapter: RelatedTurnoverAdapter? = null
    private var vNoData: View? = null
    private var vList: ListView? = null
    /**
     * May stay null if the arguments lack the key; unlike the orders list, the null is passed
     * straight into the loader.
     */
    protected var customerID: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val parentView = inflater.inflate(R.layout.fragment_related_list, container, false)
        // Set no data view
        this.vNoData = parentView.findViewById(R.id.no_data_related)
        // init Related
        this.vList = parentView.findViewById(R.id.related_list) as ListView
        // Starts with no cursor; rows appear only after onLoadFinished swaps one in.
        this.mAdapter = RelatedTurnoverAdapter(parent!!.activity, 0, null)
        this.vList!!.adapter = mAdapter

        // Get customer id from intent
        val args = arguments
        if (args != null && args.containsKey(Globals.KEY_CUSTOMER_ID)) {
            customerID = args.getString(Globals.KEY_CUSTOMER_ID)
        }
        return parentView
    }

    override fun onResume() {
        super.onResume()

        // Retrieve customer id from bundle
        val args = this.arguments
        // Read again here so a resumed fragment always loads with the id in its current arguments.
        if (args != null && args.containsKey(Globals.KEY_CUSTOMER_ID)) {
            customerID = args.getString(Globals.KEY_CUSTOMER_ID)
        }

        updateListView()
    }

    /**
     * Updates turnover list
     */
    private fun updateListView() {
        // A loader that already exists is restarted so it rebuilds with the current customerID;
        // initLoader alone would reuse the old loader and its old query.
        val loader = loaderManager.getLoader<Cursor>(CURSOR_LOADER)
        if (loader != null) {
            loaderManager.restartLoader(CURSOR_LOADER, null, this)
        } else {
            loaderManager.initLoader(CURSOR_LOADER, null, this)
        }
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor>? {
        // Show progress
        showProgress(true)
        if (id == CURSOR_LOADER) {
            // The loader is built from the base context of the hosting activity, not from the
            // fragment.
            return RelatedTurnoverCursorLoader(activity.baseContext, this.customerID, MSMCustomerTurnovers.Type.PRODUCT_TURNOVER)
        }
        return null
    }

    override fun onLoadFinished(loader: Loader<Cursor>, cursor: Cursor?) {
        if (loader.id == CURSOR_LOADER) {
            // A null cursor is only logged and not swapped in, so the adapter keeps showing its
            // previous rows; the progress state is still cleared below.
            if (mAdapter != null && cursor != null) {
                mAdapter!!.swapCursor(cursor)
            } else {
                AppLog.e("OnLoadFinished: adapter or cursor is null")
            }
        }
        showProgress(false)
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {
        if (loader.id == CURSOR_LOADER) {
            if (mAdapter != null) {
                // Clears the adapter's reference before the LoaderManager closes the cursor.
                mAdapter!!.swapCursor(null)
            } else {
                AppLog.e("OnLoadFinished: adapter is null")
            }
        }
    }

    /**
     * Shows progress and no data views
     * @param show - progress state
     */
    protected fun showProgress(show: Boolean) {
        // Exceptions, such as mAdapter being null during the count check, are logged and never
        // thrown.
        try {
            // Show progress
            if (show && this.vList != null && this.vNoData != null) {
                this.vList!!.visibility = View.GONE
                this.vNoData!!.visibility = View.GONE
            }

            // Hide progress
            if (!show && this.vList != null && this.vNoData != null) {
                this.vList!!.visibility = View.VISIBLE
                // Check if no data
                if (mAdapter!!.count < 1) {
                    // With zero rows the list stays visible but empty, and the no-data view is
                    // shown over it; it is hidden again when the next load starts.
                    this.vNoData!!.visibility = View.VISIBLE
                }
            }
        } catch (e: Exception) {
            AppLog.e(e)
        }
    }

    /**
     * Menu visibility follows CRMConfig flags read through the context held by BaseFragment, which
     * must be non-null here.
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
}
