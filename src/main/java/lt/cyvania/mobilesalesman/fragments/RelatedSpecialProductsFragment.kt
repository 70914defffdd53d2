/*
 * Shows the price-book products for one customer in a list filled by a cursor loader. The customer
 * ID in the fragment arguments is turned into that customer's default price-book ID. onResume then
 * starts or restarts the loader with that ID. While a load runs, the list and the no-data view are
 * hidden. When the load finishes, each cursor row becomes a PricebookProductView in the adapter,
 * the list is shown again, and the no-data view appears if no rows came back. The options menu
 * shows its items according to CRMConfig flags.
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

import java.util.ArrayList

import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.adapters.RelatedSpecialProductsAdapter
import lt.cyvania.mobilesalesman.classes.abstracts.BaseFragment
import lt.cyvania.mobilesalesman.data.models.PricebookProductView
import lt.cyvania.mobilesalesman.data.providers.AppDB
import lt.cyvania.mobilesalesman.loaders.RelatedSpecialProductsCursorLoader
import lt.cyvania.mobilesalesman.system.configurations.CRMConfig
import lt.cyvania.mobilesalesman.system.configurations.Globals
import lt.cyvania.utils.AppLog

class RelatedSpecialProductsFragment : BaseFragment(), LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Both views start as null, and showProgress checks them first, so it does nothing until
     * onCreateView has run.
     */
    private var vList: ListView? = null
    private var vNoData: View? = null

    /**
     * Starts with an empty list and is refilled on every load; its item count decides whether the
     * no-data view is shown.
     */
    private var mAdapter: RelatedSpecialProductsAdapter? = null

    protected var customerID: String? = null
    /**
     * Read by onCreateLoader, so it must be set before updateListView runs; onResume sets it just
     * before that call.
     */
    protected var pricebookID: Long? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_related_special_products_list, container, false)

        vList = rootView.findViewById(R.id.related_list) as ListView
        vNoData = rootView.findViewById(R.id.no_data_related)

        mAdapter = RelatedSpecialProductsAdapter(activity, 0, ArrayList<PricebookProductView>())
        vList!!.adapter = mAdapter

        if (arguments.containsKey(Globals.KEY_CUSTOMER_ID)) {
            customerID = arguments.getString(Globals.KEY_CUSTOMER_ID)
            pricebookID = AppDB.getDefaultCustomerPricebookId(activity.applicationContext, customerID!!)
        }

        return rootView
    }

    override fun onResume() {
        super.onResume()

        // The ID is read again on each resume, so the price-book lookup always uses the current
        // arguments before the list is reloaded.
        val arguments = arguments
        if (arguments != null && arguments.containsKey(Globals.KEY_CUSTOMER_ID)) {
            customerID = arguments.getString(Globals.KEY_CUSTOMER_ID)
            pricebookID = AppDB.getDefaultCustomerPricebookId(activity.applicationContext, customerID!!)
        }

        updateListView()
    }

    /**
     * Restarting an existing loader runs a new query with the current pricebookID; initLoader
     * alone would reuse the existing loader and its last result.
     */
    private fun updateListView() {
        if (loaderManager.getLoader<Cursor>(CURSOR_LOADER) != null) {
            loaderManager.restartLoader(CURSOR_LOADER, null, this)
        } else {
            loaderManager.initLoader(CURSOR_LOADER, null, this)
        }
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor>? {
        // Runs before the id check, so the views are hidden for any id, including ones this method
        // does not handle.
        showProgress(true)

        if (id == CURSOR_LOADER) {
            return RelatedSpecialProductsCursorLoader(parent!!.activity, pricebookID)
        }

        // Ids other than CURSOR_LOADER get no loader.
        return null
    }

    override fun onLoadFinished(loader: Loader<Cursor>, cursor: Cursor) {
        if (loader.id == CURSOR_LOADER) {
            mAdapter!!.clear()
            // On an empty cursor moveToFirst fails and isAfterLast is true, so nothing is added;
            // with three rows the loop adds three items in cursor order.
            cursor.moveToFirst()
            while (!cursor.isAfterLast) {
                mAdapter!!.add(PricebookProductView.newInstance(cursor))
                cursor.moveToNext()
            }
        }
        // Called for every loader id, so the views become visible again even for ids this fragment
        // did not create.
        showProgress(false)
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {
        if (loader.id == CURSOR_LOADER) {
            // Drops the items built from the old cursor when the loader is reset.
            mAdapter!!.clear()
        }
    }

    /**
     * Passing true hides both views. Passing false shows the list and turns the no-data view on
     * only when the adapter is empty; the no-data view is never set back to GONE here, so the
     * earlier true call is what hides it.
     */
    private fun showProgress(shouldShow: Boolean) {
        try {
            if (shouldShow && vList != null && vNoData != null) {
                vList!!.visibility = View.GONE
                vNoData!!.visibility = View.GONE
            }
            if (!shouldShow && vList != null && vNoData != null) {
                vList!!.visibility = View.VISIBLE
                if (mAdapter!!.count < 1) {
                    vNoData!!.visibility = View.VISIBLE
                }
            }
        } catch (e: Exception) {
            // Exceptions are logged and swallowed, so a failure never stops the loader callbacks.
            AppLog.e(e)
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // Each flag is read from the CRMConfig instance for mContext, which must be non-null when
        // the menu is prepared.
        showMenuItem(menu, R.id.menu_new_order, CRMConfig.getInstance(mContext!!).customerDetailsShowMenuNewOrder())
        showMenuItem(menu, R.id.menu_products, CRMConfig.getInstance(mContext!!).customerDetailsShowMenuProducts())
        showMenuItem(menu, R.id.menu_new_questionnaire, CRMConfig.getInstance(mContext!!).customerDetailsShowMenuRegisterInformation())
        showMenuItem(menu, R.id.menu_new_activity, CRMConfig.getInstance(mContext!!).customerDetailsShowMenuNewActivity())
        // The following items stay hidden; their configuration is read but not applied
        CRMConfig.getInstance(mContext!!).getBoolean(CRMConfig.Params.CUSTOMER_DETAILS_SHOW_EQUIPMENT_TAB)
        showMenuItem(menu, R.id.menu_equipment_discrepancy, false)
        CRMConfig.getInstance(mContext!!).isEnabledBlindInventoryCheck()
        showMenuItem(menu, R.id.menu_inventory_submit, false)
        CRMConfig.getInstance(mContext!!).getBoolean(CRMConfig.Params.CUSTOMER_DETAILS_SHOW_DEBT_COLLECT_TAB)
        showMenuItem(menu, R.id.menu_cash_register, false)
    }

    companion object {
        /**
         * Identifies this fragment's loader within its LoaderManager; updateListView,
         * onCreateLoader, onLoadFinished and onLoaderReset all compare against it.
         */
        private var CURSOR_LOADER = 3
    }
}
