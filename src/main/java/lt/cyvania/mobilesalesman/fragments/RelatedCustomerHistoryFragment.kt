/*
 * Lists a customer's history records in a ListView and opens a detail screen for the tapped
 * record. onResume reads the customer ID from the fragment arguments, starts or restarts a cursor
 * loader for it, and registers a local broadcast receiver so that MSMActivity broadcasts trigger a
 * reload; onPause unregisters that receiver. Each finished load replaces the adapter contents with
 * one CustomerHistoryView per cursor row. showProgress hides the list while a load runs, then
 * shows it again, adding the empty-data view when no rows came back.
 */
package lt.cyvania.mobilesalesman.fragments

import android.app.LoaderManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.Loader
import android.database.Cursor
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView

import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.adapters.RelatedCustomerHistoryAdapter
import lt.cyvania.mobilesalesman.classes.abstracts.BaseFragment
import lt.cyvania.mobilesalesman.data.models.CustomerHistoryView
import lt.cyvania.mobilesalesman.data.models.MSMActivity
import lt.cyvania.mobilesalesman.data.providers.AppDB
import lt.cyvania.mobilesalesman.loaders.RelatedCustomerHistoryCursorLoader
import lt.cyvania.mobilesalesman.system.configurations.CRMConfig
import lt.cyvania.mobilesalesman.system.configurations.Globals
import lt.cyvania.utils.AppLog

class RelatedCustomerHistoryFragment : BaseFragment(), LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Set only in onResume from the KEY_CUSTOMER_ID argument, and force-unwrapped in
     * onCreateLoader, so the fragment needs that argument before its first resume or the loader
     * creation throws.
     */
    protected var customerID: String? = null
    private var vList: ListView? = null
    private var vNoData: View? = null
    private var mAdapter: RelatedCustomerHistoryAdapter? = null

    // Reloads the list whenever an MSMActivity broadcast is received.
    private val mMessageReceiver = object : BroadcastReceiver() {
        // Receives broadcasts only between onResume and onPause, because registration happens in
        // those two callbacks.
        override fun onReceive(context: Context, intent: Intent) {

            // Update UI
            updateListView()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        var view = inflater.inflate(R.layout.fragment_related_activity_list, container, false)

        vNoData = view.findViewById(R.id.no_data_related)
        vList = view.findViewById(R.id.related_list_activities) as ListView

        // Starts empty; rows are added only in onLoadFinished.
        mAdapter = RelatedCustomerHistoryAdapter(parent!!.activity, 0, ArrayList())
        vList!!.adapter = mAdapter
        // Picks the detail fragment by row type; a row of any type not matched below does nothing
        // when tapped.
        vList!!.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            if (mAdapter!!.getItem(position)!!.type == CustomerHistoryView.Type.ACTIVITY) {

                val fmni = navigationInterface
                val detailsFragment = ActivityDetailsFragment()
                val args = Bundle()
                // Activity records pass recordId as a string, while questionnaire and
                // merchandising records parse it with toLong, which throws NumberFormatException
                // on a non-numeric ID.
                args.putString(Globals.KEY_ACTIVITY_ID, mAdapter!!.getItem(position)!!.recordId)
                detailsFragment.arguments = args
                fmni!!.switchContent(detailsFragment)

            } else if (mAdapter!!.getItem(position)!!.type == CustomerHistoryView.Type.QUESTIONNAIRE) {

                val fmni = navigationInterface
                val detailsFragment = QuestionnaireReportFragment()
                val args = Bundle()
                args.putLong(Globals.KEY_QUESTIONNAIRE_REPORT_ID, mAdapter!!.getItem(position)!!.recordId!!.toLong())
                detailsFragment.arguments = args
                fmni!!.switchContent(detailsFragment)

            } else if (mAdapter!!.getItem(position)!!.type == CustomerHistoryView.Type.MERCHANDISING) {

                val fmni = navigationInterface
                val detailsFragment = MerchandisingReportFragment()
                val args = Bundle()
                args.putLong(Globals.KEY_MERCHANDISING_REPORT_AUTOINCREMENT_ID, mAdapter!!.getItem(position)!!.recordId!!.toLong())
                detailsFragment.arguments = args
                fmni!!.switchContent(detailsFragment)

            } else if (mAdapter!!.getItem(position)!!.type == CustomerHistoryView.Type.ORDER) {

                // The order row carries an auto-increment ID, so the order is read from the
                // database to get the orderId the details screen expects; the force-unwrap throws
                // if no order matches.
                val order = AppDB.getOrderByAutoIncrementId(activity!!.baseContext, mAdapter!!.getItem(position)!!.recordId!!.toLong())

                val fmni = navigationInterface
                val detailsFragment = OrderDetailsFragment()
                val args = Bundle()
                args.putString(Globals.KEY_ORDER_ID, order!!.orderId)
                detailsFragment.arguments = args

                fmni!!.switchContent(detailsFragment)
            }
        }

        return view
    }

    override fun onResume() {
        super.onResume()

        // Read on every resume, so new arguments take effect the next time the fragment is shown.
        val args = arguments
        if (args != null && args.containsKey(Globals.KEY_CUSTOMER_ID)) {
            customerID = args.getString(Globals.KEY_CUSTOMER_ID)
            AppLog.d("Customer _ID recieved: ${customerID!!}")
        }

        // Loads before the receiver is registered, so the list is queried once on each resume even
        // if no broadcast arrives.
        updateListView()

        // Register mMessageReceiver to receive messages.
        LocalBroadcastManager.getInstance(activity!!.baseContext)
                .registerReceiver(mMessageReceiver, IntentFilter(MSMActivity.INTENT_FILTER))
    }

    override fun onPause() {
        super.onPause()

        // Unregister since the activity is not visible
        LocalBroadcastManager.getInstance(activity!!.baseContext).unregisterReceiver(mMessageReceiver)
    }

    /**
     * After the first load, initLoader would only hand back the existing loader and its old data.
     * restartLoader discards it and runs a fresh query with the current customerID, which is what
     * a broadcast-driven refresh needs.
     */
    private fun updateListView() {
        if (loaderManager.getLoader<Cursor>(CURSOR_LOADER_HISTORY) != null) {
            loaderManager.restartLoader(CURSOR_LOADER_HISTORY, null, this)
        } else {
            loaderManager.initLoader(CURSOR_LOADER_HISTORY, null, this)
        }
    }

    /**
     * -----------------------------------------------------
     * CURSOR LOADER CALLBACKS
     * -----------------------------------------------------
     */

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor>? {
        // Hides the list and the empty view for every new load, including restarts.
        showProgress(true)

        if (id == CURSOR_LOADER_HISTORY) {
            // Only this ID is handled; any other ID gets null and no loader.
            return RelatedCustomerHistoryCursorLoader(parent!!.activity, customerID!!)
        }

        return null
    }

    override fun onLoadFinished(loader: Loader<Cursor>, cursor: Cursor) {
        if (loader.id == CURSOR_LOADER_HISTORY) {
            // Clearing first keeps repeated loads from duplicating rows. On an empty cursor,
            // moveToFirst leaves isAfterLast true, so the loop adds nothing and
            // showProgress(false) then shows the empty view.
            mAdapter!!.clear()

            cursor.moveToFirst()
            while (!cursor.isAfterLast) {
                mAdapter!!.add(CustomerHistoryView.newInstance(cursor))
                cursor.moveToNext()
            }
        }

        showProgress(false)
    }

    /**
     * Empties the list when the loader is reset so it stops showing rows from that loader's old
     * data.
     */
    override fun onLoaderReset(loader: Loader<Cursor>) {
        if (loader.id == CURSOR_LOADER_HISTORY) {
            mAdapter!!.clear()
        }
    }


    /**
     * Hides the list while loading; afterwards shows it, or the empty view when there is no data.
     */
    private fun showProgress(showProgress: Boolean) {
        // Any exception while switching visibility is logged rather than thrown from a loader
        // callback.
        try {
            if (showProgress && vList != null && vNoData != null) {
                vList!!.visibility = View.GONE
                vNoData!!.visibility = View.GONE
            }
            if (!showProgress && vList != null && vNoData != null) {
                vList!!.visibility = View.VISIBLE
                // The empty view is only ever made visible here. It is hidden again at the start
                // of the next load, so a load that returns rows leaves it hidden.
                if (mAdapter!!.count < 1) {
                    vNoData!!.visibility = View.VISIBLE
                }
            }
        } catch (e: Exception) {
            AppLog.e(e)
        }

    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)

        // Each menu item's visibility comes from the CRMConfig setting passed as the last
        // argument; mContext must be non-null when the menu is prepared.
        showMenuItem(menu, R.id.menu_new_order, CRMConfig.getInstance(mContext!!).customerDetailsShowMenuNewOrder())
        showMenuItem(menu, R.id.menu_products, CRMConfig.getInstance(mContext!!).customerDetailsShowMenuProducts())
        showMenuItem(menu, R.id.menu_new_questionnaire, CRMConfig.getInstance(mContext!!).customerDetailsShowMenuRegisterInformation())
        showMenuItem(menu, R.id.menu_new_activity, CRMConfig.getInstance(mContext!!).customerDetailsShowMenuNewActivity())
        showMenuItem(menu, R.id.menu_equipment_discrepancy, CRMConfig.getInstance(mContext!!).getBoolean(CRMConfig.Params.CUSTOMER_DETAILS_SHOW_EQUIPMENT_TAB) && false)
        showMenuItem(menu, R.id.menu_inventory_submit, CRMConfig.getInstance(mContext!!).isEnabledBlindInventoryCheck() && false)
        showMenuItem(menu, R.id.menu_cash_register, CRMConfig.getInstance(mContext!!).getBoolean(CRMConfig.Params.CUSTOMER_DETAILS_SHOW_DEBT_COLLECT_TAB) && false)
    }

    companion object {

        /**
         * Identifies the history loader within this fragment's LoaderManager; the callbacks check
         * it before touching the adapter.
         */
        private val CURSOR_LOADER_HISTORY = 4
    }
}
