/*
 * Lists the merchandising placements of one customer and switches between that list and a no-data
 * view. On every resume, updateUI reads the customer ID from the arguments and starts or restarts
 * a cursor loader. onLoadFinished turns each row into an MSMMerchandisingProduct in a
 * PlacementsAdapter. The adapter holds this fragment, and the shownData count it can change
 * decides in showProgress which view is visible. onCreateView must run first, since it creates the
 * views and the adapter that the loader callbacks use.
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
import lt.cyvania.mobilesalesman.adapters.PlacementsAdapter
import lt.cyvania.mobilesalesman.classes.abstracts.BaseFragment
import lt.cyvania.mobilesalesman.data.models.MSMMerchandisingProduct
import lt.cyvania.mobilesalesman.loaders.RelatedCustomerPlacementsLoader
import lt.cyvania.mobilesalesman.system.configurations.CRMConfig
import lt.cyvania.mobilesalesman.system.configurations.Globals

class CustomerPlacementsFragment : BaseFragment(), LoaderManager.LoaderCallbacks<Cursor> {
    private var vList: ListView? = null
    private var vNoData: View? = null
    /**
     * Read from the arguments in onCreateView and again in updateUI. onCreateLoader needs it
     * non-null.
     */
    protected var customerID: String? = null
    private var mAdapter: PlacementsAdapter? = null
    /**
     * Changed through increaseShownData/decreaseShownData, and reset when the rows are loaded
     * again. The adapter receives this fragment when it is built. showProgress shows the list once this reaches 1.
     */
    private var shownData = 0

    /**
     * Builds an empty adapter, so the list has no rows until the first load. Passing this fragment
     * lets the adapter call increaseShownData and decreaseShownData.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        val mView = inflater.inflate(R.layout.fragment_related_customer_placements, container, false)

        // Needs an arguments bundle. If it lacks the customer ID key, customerID stays null and no
        // load is started later.
        if (arguments!!.containsKey(Globals.KEY_CUSTOMER_ID)) {
            customerID = arguments!!.getString(Globals.KEY_CUSTOMER_ID)
        }

        vNoData = mView.findViewById<View>(R.id.no_data_related)
        vList = mView.findViewById<View>(R.id.related_list_placements) as ListView
        // parent must be set by now; its activity is the adapter's context.
        val activity = parent!!.activity
        val list = ArrayList<MSMMerchandisingProduct>()
        mAdapter = PlacementsAdapter(activity, 0, list, this)
        vList!!.adapter = mAdapter

        return mView
    }

    override fun onResume() {
        super.onResume()
        updateUI()
    }

    /**
     * Runs on each resume. An existing loader is restarted so that coming back re-queries the
     * rows. The first time, initLoader creates it.
     */
    private fun updateUI() {
        if (arguments!!.containsKey(Globals.KEY_CUSTOMER_ID)) {
            customerID = arguments!!.getString(Globals.KEY_CUSTOMER_ID)

            if (loaderManager.getLoader<Cursor>(CURSOR_LOADER_PLACEMENTS) != null) {
                loaderManager.restartLoader(CURSOR_LOADER_PLACEMENTS, null, this)
            } else {
                loaderManager.initLoader(CURSOR_LOADER_PLACEMENTS, null, this)
            }
        }
    }

    /**
     * Replaces the adapter's whole content with the new rows. shownData goes back to 0 because the
     * count starts over for the new rows.
     */
    override fun onLoadFinished(loader: Loader<Cursor>, cursor: Cursor) {
        if (loader.id == CURSOR_LOADER_PLACEMENTS) {
            //clear adapter before adding new data
            mAdapter!!.clear()
            shownData = 0

            // On an empty cursor, moveToFirst fails and isAfterLast is true, so nothing is added.
            // With 3 rows, the loop adds 3 items.
            cursor.moveToFirst()
            while (!cursor.isAfterLast) {
                mAdapter!!.add(MSMMerchandisingProduct.newInstance(cursor))
                cursor.moveToNext()
            }
        }
        // Right after a load, shownData is 0, so this leaves the list invisible and the no-data
        // view visible. The list appears only on a later showProgress call once the count is at
        // least 1.
        showProgress()
    }

    override fun onLoaderReset(loader: Loader<Cursor>?) {
        mAdapter!!.clear()
    }

    /**
     * Calls showProgress before the query starts, so the views match the current count while
     * loading.
     */
    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor>? {
        showProgress()
        if (id == CURSOR_LOADER_PLACEMENTS)
            return RelatedCustomerPlacementsLoader(
                    parent!!.activity,
                    customerID!!
            )
        return null
    }

    fun showProgress() {
        // Both views exist only after onCreateView. For example, a count of 2 shows the list and
        // hides the no-data view.
        if (vList != null && vNoData != null) {
            if (shownData >= 1) {
                vList!!.visibility = View.VISIBLE
                vNoData!!.visibility = View.GONE
            } else {
                // Invisible, not gone: the list must still lay its rows out, since the adapter
                // counts the shown rows as it renders them.
                vList!!.visibility = View.INVISIBLE
                vNoData!!.visibility = View.VISIBLE
            }
        } else {
            if (vNoData != null) {
                vList!!.visibility = View.GONE
                vNoData!!.visibility = View.VISIBLE
            }
        }
    }

    fun increaseShownData() {
        shownData += 1
    }

    fun decreaseShownData() {
        // Has no lower bound, so repeated calls can take the count below zero, which showProgress
        // treats like zero.
        shownData -= 1
    }

    /**
     * Each call needs mContext to be non-null. The first four items follow their CRMConfig flags,
     * and the equipment discrepancy, inventory submit and cash register items are always hidden
     * here.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        showMenuItem(
                menu,
                R.id.menu_new_order,
                CRMConfig.getInstance(mContext!!).customerDetailsShowMenuNewOrder()
        )
        showMenuItem(
                menu,
                R.id.menu_products,
                CRMConfig.getInstance(mContext!!).customerDetailsShowMenuProducts()
        )
        showMenuItem(
                menu,
                R.id.menu_new_questionnaire,
                CRMConfig.getInstance(mContext!!).customerDetailsShowMenuRegisterInformation()
        )
        showMenuItem(
                menu,
                R.id.menu_new_activity,
                CRMConfig.getInstance(mContext!!).customerDetailsShowMenuNewActivity()
        )
        val showEquipmentDiscrepancy = CRMConfig.getInstance(mContext!!).getBoolean(CRMConfig.Params.CUSTOMER_DETAILS_SHOW_EQUIPMENT_TAB)
        showMenuItem(menu, R.id.menu_equipment_discrepancy, false)
        val blindInventoryCheck = CRMConfig.getInstance(mContext!!).isEnabledBlindInventoryCheck
        showMenuItem(menu, R.id.menu_inventory_submit, false)
        val showDebtTab = CRMConfig.getInstance(mContext!!).getBoolean(CRMConfig.Params.CUSTOMER_DETAILS_SHOW_DEBT_COLLECT_TAB)
        showMenuItem(menu, R.id.menu_cash_register, false)
    }

    companion object {
        /**
         * Matches the loader ID in the callbacks, so results from other loaders are not added to
         * the list.
         */
        private var CURSOR_LOADER_PLACEMENTS = 9
    }
}
