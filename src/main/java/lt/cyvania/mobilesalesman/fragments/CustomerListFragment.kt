/*
 * Shows a searchable, filterable and sortable list of customers that is loaded through a cursor
 * loader. The search text, four spinner filters and any preset filters or sorting passed in the
 * fragment arguments are stored in fields. Each change calls updateListView, which restarts the
 * loader so that onCreateLoader reads the current values, and onLoadFinished swaps the resulting
 * cursor into the adapter while showProgress switches between the loading view, the list and the
 * no-data view. Sync broadcasts received while the fragment is resumed also reload the list.
 * Tapping a row opens the customer details, and a menu item opens a map of the listed customers
 * that have coordinates.
 */
package lt.cyvania.mobilesalesman.fragments

import android.app.Activity
import android.app.Fragment
import android.app.LoaderManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import android.widget.SearchView
import android.widget.Spinner

import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.SyncService
import lt.cyvania.mobilesalesman.activities.AddCompanyActivity
import lt.cyvania.mobilesalesman.adapters.CustomersAdapter
import lt.cyvania.mobilesalesman.classes.abstracts.BaseFragment
import lt.cyvania.mobilesalesman.classes.interfaces.FragmentNavigationInterface
import lt.cyvania.mobilesalesman.components.factories.DialogFactory
import lt.cyvania.mobilesalesman.data.models.CustomersView
import lt.cyvania.mobilesalesman.data.models.MSMCustomer
import lt.cyvania.mobilesalesman.helpers.SortingHelper
import lt.cyvania.mobilesalesman.loaders.CustomersCursorLoader
import lt.cyvania.mobilesalesman.system.configurations.CRMConfig
import lt.cyvania.mobilesalesman.system.configurations.Globals
import lt.cyvania.utils.AppLog
import lt.cyvania.utils.AppString

/**
 * The fragment itself is the loader callbacks, the search query listener and the item-selected
 * listener for all four spinners, so onItemSelected branches on the spinner's view id.
 */
class CustomerListFragment : BaseFragment(), FragmentNavigationInterface, SearchView.OnQueryTextListener, LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemSelectedListener {

    /**
     * Argument keys read by setPredefinedFilters, and the value stored under each key is a spinner
     * position.
     */
    object FilterTypes {
        val KEY_CUSTOMER_FILTER = "key_customer_filter"
        val KEY_REGION_FILTER = "key_region_filter"
        val KEY_LAST_VISIT_FILTER = "key_last_visit_filter"
        val KEY_TURNOVER_FILTER = "key_turnover_filter"
    }

    /**
     * Spinner positions, counted within each filter's own spinner, which is why the values repeat
     * across groups. Position 0 in every spinner means no filter.
     */
    object FilterOptions {
        val FILTER_CUSTOMER_WITH_OUTDATED_DEBT = 1
        val FILTER_CUSTOMER_WITHOUT_OUTDATED_DEBT = 2
        val FILTER_CUSTOMER_BLOCKED = 3
        val FILTER_REGION_NEARBY = 1
        val FILTER_LAST_VISIT_TODAY = 1
        val FILTER_LAST_VISIT_YESTERDAY = 2
        val FILTER_LAST_VISIT_THIS_WEEK = 3
        val FILTER_LAST_VISIT_LAST_WEEK = 4
        val FILTER_LAST_VISIT_THIS_MONTH = 5
        val FILTER_LAST_VISIT_LAST_MONTH = 6
        val FILTER_TURNOVER_POSITIVE = 1
        val FILTER_TURNOVER_NEGATIVE = 2
        val FILTER_TURNOVER_UNCHANGED = 3
    }

    /**
     * Holds the fragment arguments, or an empty bundle, and is set in onCreate so the later !!
     * reads never see null.
     */
    private var mDataBundle: Bundle? = null
    private var mSearchView: SearchView? = null
    private var mCustomerList: ListView? = null
    private var mLoadingView: View? = null
    private var vNoData: View? = null
    private var mAdapter: CustomersAdapter? = null
    /**
     * Query text passed to the loader. The old value is only written to the log in onPause.
     */
    private var mSearchQueryCurrent = ""
    private var mSearchQueryOld = ""

    /**
     * Filter values passed to the loader. Null means position 0, that is no filter; otherwise each
     * holds the spinner item's text, except the region filter, which holds "nearby" for position
     * 1.
     */
    private var mDebtSelected: String? = null
    private var mCitySelected: String? = null
    private var mLastActivitySelected: String? = null
    private var mTurnoverSelected: String? = null

    private var mDebtSpinner: Spinner? = null
    private var mCitySpinner: Spinner? = null
    private var mLastActivitySpinner: Spinner? = null
    private var mTurnoverSpinner: Spinner? = null

    /**
     * Set by onAttach and onDetach. updateListView does nothing while it is true, so a broadcast
     * or a posted callback that arrives after detach does not start a loader.
     */
    private var detached: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // With no arguments, an empty bundle makes every containsKey check in the preset methods
        // simply find nothing.
        mDataBundle = arguments ?: Bundle()
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)

        detached = false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_customer_list, container, false)

        mLoadingView = rootView.findViewById(R.id.empty)
        vNoData = rootView.findViewById(R.id.no_data)
        mCustomerList = rootView.findViewById(R.id.list_customers) as ListView

        // The adapter starts without a cursor and is filled only when onLoadFinished swaps one in.
        mAdapter = CustomersAdapter(parent!!.activity, null)
        mCustomerList!!.adapter = mAdapter
        mCustomerList!!.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                // The item at the position is the adapter's cursor moved to that row, so the id
                // column is read from the tapped customer.
                val cursor: Cursor = parent.getItemAtPosition(position) as Cursor
                val customerId = cursor.getString(cursor.getColumnIndex(MSMCustomer.Columns.CUSTOMER_ID))

                MSMCustomer.setCurrentCustomerId(mContext!!, customerId)
                val fragment: Fragment = CustomerDetailsFragment()
                val bundle = Bundle()
                bundle.putString(Globals.KEY_CUSTOMER_ID, customerId)
                fragment.arguments = bundle

                navigationInterface!!.switchContent(fragment)
            }
        }

        // The spinners must be found before setPredefinedFilters reads their items and sets their
        // selections. Preset sorting is stored before onResume starts the first load, so that load
        // already uses it.
        setSpinners(rootView)
        setPredefinedFilters()
        setPredefinedSorting()

        return rootView
    }

    override fun onResume() {
        super.onResume()

        // The first call creates the loader with initLoader. On later resumes a loader exists, so
        // it is restarted and the list is queried again.
        updateListView()

        activity.actionBar!!.setTitle(R.string.ui_nav_item_customers)

        // Receive data from service
        val messageFilter = IntentFilter()
        // Both a finished sync and a sync skipped for a weak signal reload the list. The receiver
        // is registered here and removed in onPause, so broadcasts sent while the fragment is
        // paused are missed, and the reload in onResume covers them.
        messageFilter.addAction(SyncService.ACTION_SYNC_COMPLETED)
        messageFilter.addAction(SyncService.ACTION_SYNC_NOT_ATTEMPTED_WEAK_SIGNAL)
        LocalBroadcastManager.getInstance(activity.baseContext).registerReceiver(mMessageReceiver, messageFilter)
    }

    override fun onPause() {
        super.onPause()

        AppLog.d("DEBUG: searchQuery = $mSearchQueryCurrent searchQueryOld = $mSearchQueryOld")
        LocalBroadcastManager.getInstance(activity.baseContext).unregisterReceiver(mMessageReceiver)
    }

    override fun onDetach() {
        super.onDetach()
        detached = true
        handler = null
    }

    override fun goBack() {
        navigationInterface!!.toPreviousFragment()
    }

    override fun goForward() {
        navigationInterface!!.toNextFragment()
    }

    override fun moveUp() {
        navigationInterface!!.toTopFragment()
    }

    private val mMessageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateListView()
        }
    }

    /**
     * A loader keeps the query and filters it was built with, so restartLoader is needed to
     * discard it and have onCreateLoader build a new one from the current fields. initLoader is
     * used only when no loader with this id exists yet.
     */
    private fun updateListView() {
        if (!detached) {
            if (loaderManager.getLoader<Cursor>(CURSOR_LOADER_CUSTOMERS) != null) {
                loaderManager.restartLoader(CURSOR_LOADER_CUSTOMERS, null, this)
            } else {
                loaderManager.initLoader(CURSOR_LOADER_CUSTOMERS, null, this)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        inflater.inflate(R.menu.customer_list_menu, menu)

        val addCustomerItem = menu.findItem(R.id.menu_add_customer)
        // Whether the add-customer item appears depends on a configuration flag.
        addCustomerItem.isVisible = CRMConfig.getInstance(mContext!!).getBoolean(CRMConfig.Params.CUSTOMER_SHOW_NEW_CLIENT_FORM)

        mSearchView = createSearchView(menu, inflater, this)
        // The restore is posted so it runs after the menu and search view are set up. The current
        // query comes back when it is non-empty. Otherwise the field is set to "", and onQueryTextChange reloads only if that
        // differs from mSearchQueryCurrent.
        handler!!.post(object : Runnable {
            override fun run() {
                if (!AppString.isEmpty(mSearchQueryCurrent)) {
                    mSearchView!!.onActionViewExpanded()
                    mSearchView!!.clearFocus()
                    mSearchView!!.setQuery(mSearchQueryCurrent, true)
                } else {
                    mSearchView!!.setQuery("", true)
                }
            }
        })

        SortingHelper.createSortingMenu(SortingHelper.CUSTOMERS_SORT_MENU_ID, menu, inflater)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)

        // Runs each time the menu is prepared, including after invalidateOptionsMenu in
        // onOptionsItemSelected, so the sorting submenu reflects the stored sort.
        SortingHelper.prepareSortingMenu(aContext!!, SortingHelper.getSortingSubMenu(menu))
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // When the helper handles the item as a sort choice, the menu is invalidated so it shows
        // the new sort, and the list is reloaded with it.
        if (SortingHelper.onSortingMenuItemSelected(aContext!!, item)) {
            activity.invalidateOptionsMenu()
            updateListView()
        }

        when (item.itemId) {
            android.R.id.home -> {}
            R.id.menu_add_customer -> {
                startActivity(Intent(parent!!.activity, AddCompanyActivity::class.java))
            }
            R.id.menu_show_map -> {
                // Walks every row currently in the adapter and keeps only customers whose latitude
                // and longitude are both non-empty. For example, three rows where one lacks a
                // longitude give two ids.
                val customersIds = ArrayList<String>()
                val count = mAdapter!!.count
                for (i in 0..count - 1) {
                    val customersView = CustomersView.newInstance(mAdapter!!.getItem(i) as Cursor)
                    if (!(AppString.isEmpty(customersView.customerLocationLat) || AppString.isEmpty(customersView.customerLocationLong))) {
                        customersIds.add(customersView.customerId!!)
                    }
                }

                // With no located customers, a dialog is shown and the event is consumed without
                // navigating.
                if (customersIds.isEmpty()) {
                    DialogFactory.getNothingToShowDialog(activity).show()
                    return true
                }

                val bundle = Bundle()
                bundle.putBoolean(Globals.KEY_IS_MANY_CUSTOMERS, true)
                bundle.putStringArrayList(Globals.KEY_CUSTOMER_IDS, customersIds)
                val fragment: Fragment = CustomerMapFragment()
                fragment.arguments = bundle

                navigationInterface!!.switchContent(fragment)
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onQueryTextChange(searchQueryNew: String): Boolean {
        // Only a real change reloads. When the restore in onCreateOptionsMenu sets "" while the
        // current query is already "", this returns false and starts no loader. The previous query
        // is kept in mSearchQueryOld.
        if (searchQueryNew != mSearchQueryCurrent) {
            mSearchQueryOld = mSearchQueryCurrent
            mSearchQueryCurrent = searchQueryNew
            updateListView()
            return true
        }

        return false
    }

    /**
     * onQueryTextChange has already stored the text, so submitting only hides the keyboard and
     * reloads with the current query.
     */
    override fun onQueryTextSubmit(searchQuery: String): Boolean {
        mSearchView!!.clearFocus()
        updateListView()
        return true
    }

    protected fun setSpinners(rootView: View) {
        mDebtSpinner = rootView.findViewById(R.id.text_header_customer) as Spinner
        // The listener is attached in a posted runnable, so it lands after setPredefinedFilters
        // has set the selection and stored the matching value. When the spinner then reports a
        // preset selection stored as its item text, the text equality check in onItemSelected
        // finds no change and skips a second loader restart.
        mDebtSpinner!!.post { mDebtSpinner!!.onItemSelectedListener = this }

        mCitySpinner = rootView.findViewById(R.id.text_header_region) as Spinner
        mCitySpinner!!.post { mCitySpinner!!.onItemSelectedListener = this }

        mLastActivitySpinner = rootView.findViewById(R.id.text_header_last_activity) as Spinner
        mLastActivitySpinner!!.post { mLastActivitySpinner!!.onItemSelectedListener = this }

        mTurnoverSpinner = rootView.findViewById(R.id.text_header_turnover) as Spinner
        mTurnoverSpinner!!.post { mTurnoverSpinner!!.onItemSelectedListener = this }

        // On small screens the last-activity spinner is hidden, but its stored value is still
        // passed to the loader.
        if (CRMConfig.getInstance(activity).isEnableSmallScreenView) {
            mLastActivitySpinner!!.visibility = View.GONE
        }
    }

    /**
     * Each branch compares the selected item's text with the stored value and reloads only when
     * they differ. Because position 0 stores null, which never equals an item's text, selecting
     * position 0 always reloads. For example, the first callback at position 0 after the listener
     * is attached restarts the loader once.
     */
    override fun onItemSelected(parentView: AdapterView<*>, view: View?, pos: Int, id: Long) {

        when(parentView.id) {
            R.id.text_header_customer -> {
                if (parentView.getItemAtPosition(pos).toString() != mDebtSelected) {
                    if (pos != 0)
                        mDebtSelected = parentView.getItemAtPosition(pos).toString()
                    else
                        mDebtSelected = null
                    updateListView()
                }
            }

            R.id.text_header_region -> {
                if (parentView.getItemAtPosition(pos).toString() != mCitySelected) {
                    // Position 1 stores "nearby" rather than the item text, so a later report of
                    // position 1 fails the text comparison and reloads again. Any position from 2
                    // up stores the item text, for example position 3 stores its own label.
                    when(pos) {
                        0 -> mCitySelected = null
                        FilterOptions.FILTER_REGION_NEARBY -> mCitySelected = "nearby"
                        else -> mCitySelected = parentView.getItemAtPosition(pos).toString()
                    }
                    updateListView()
                }
            }

            R.id.text_header_last_activity -> {
                if (parentView.getItemAtPosition(pos).toString() != mLastActivitySelected) {
                    if (pos != 0)
                        mLastActivitySelected = parentView.getItemAtPosition(pos).toString()
                    else
                        mLastActivitySelected = null
                    updateListView()
                }
            }

            R.id.text_header_turnover -> {
                if (parentView.getItemAtPosition(pos).toString() != mTurnoverSelected) {
                    if (pos != 0)
                        mTurnoverSelected = parentView.getItemAtPosition(pos).toString()
                    else
                        mTurnoverSelected = null
                    updateListView()
                }
            }
        }
    }

    /**
     * Reloads with the filter values unchanged.
     */
    override fun onNothingSelected(parent: AdapterView<*>) {
        updateListView()
    }

    /**
     * Each preset index is turned into a stored value in the same way as onItemSelected, so that
     * the spinner's later callback for the same position finds the same text and skips a duplicate
     * reload. The exceptions are position 0 and the region's "nearby" position.
     */
    private fun setPredefinedFilters() {
        if (mDataBundle!!.containsKey(FilterTypes.KEY_CUSTOMER_FILTER)) {
            val index: Int = mDataBundle!!.getInt(FilterTypes.KEY_CUSTOMER_FILTER)
            mDebtSelected = if (index != 0) mDebtSpinner!!.getItemAtPosition(index).toString() else null
            mDebtSpinner!!.setSelection(index)
        }

        if (mDataBundle!!.containsKey(FilterTypes.KEY_REGION_FILTER)) {
            val index: Int = mDataBundle!!.getInt(FilterTypes.KEY_REGION_FILTER)
            mCitySelected = when (index) {
                0 -> null
                FilterOptions.FILTER_REGION_NEARBY -> "nearby"
                else -> mCitySpinner!!.getItemAtPosition(index).toString()
            }
            mCitySpinner!!.setSelection(index)
        }

        if (mDataBundle!!.containsKey(FilterTypes.KEY_LAST_VISIT_FILTER)) {
            val index: Int = mDataBundle!!.getInt(FilterTypes.KEY_LAST_VISIT_FILTER)
            mLastActivitySelected = if (index != 0) mLastActivitySpinner!!.getItemAtPosition(index).toString() else null
            mLastActivitySpinner!!.setSelection(index)
        }

        if (mDataBundle!!.containsKey(FilterTypes.KEY_TURNOVER_FILTER)) {
            val index: Int = mDataBundle!!.getInt(FilterTypes.KEY_TURNOVER_FILTER)
            mTurnoverSelected = if (index != 0) mTurnoverSpinner!!.getItemAtPosition(index).toString() else null
            mTurnoverSpinner!!.setSelection(index)
        }
    }

    /**
     * Preset sort field and order are written through SortingHelper, where the loader and the
     * sorting menu read them.
     */
    private fun setPredefinedSorting() {
        if (mDataBundle!!.containsKey(Globals.KEY_CUSTOMERS_SORT_BY)) {
            SortingHelper.setCustomerSortBy(aContext!!, mDataBundle!!.getString(Globals.KEY_CUSTOMERS_SORT_BY))
        }

        if (mDataBundle!!.containsKey(Globals.KEY_CUSTOMERS_SORT_ORDER)) {
            SortingHelper.setCustomerSortOrder(aContext!!, mDataBundle!!.getString(Globals.KEY_CUSTOMERS_SORT_ORDER))
        }
    }

    /**
     * Shows the loading view and builds the loader from the current query and the four filters.
     * Any other loader id gets null.
     */
    override fun onCreateLoader(id: Int, args: Bundle?): android.content.Loader<Cursor>? {
        showProgress(true)
        if (id == CURSOR_LOADER_CUSTOMERS) {
            return CustomersCursorLoader(parent!!.activity, mSearchQueryCurrent, mDebtSelected, mCitySelected,
                mLastActivitySelected, mTurnoverSelected)
        }
        return null
    }

    override fun onLoadFinished(loader: android.content.Loader<Cursor>, cursor: Cursor?) {
        if (loader.id == CURSOR_LOADER_CUSTOMERS) {
            // On success the new cursor replaces the adapter's cursor. If the adapter or cursor is
            // null, the error is logged and the list keeps its old rows, but the progress view is
            // still hidden.
            if (mAdapter != null && cursor != null) {
                mAdapter!!.swapCursor(cursor)
            } else {
                AppLog.e("OnLoadFinished: adapter or cursor is null")
            }
        }
        showProgress(false)
    }

    /**
     * The loader is about to release its cursor, so the adapter is given null to stop it from
     * reading a cursor that is no longer valid.
     */
    override fun onLoaderReset(loader: android.content.Loader<Cursor>) {
        if (loader.id == CURSOR_LOADER_CUSTOMERS) {
            if (mAdapter != null) {
                mAdapter!!.swapCursor(null)
            } else {
                AppLog.e("OnLoadFinished: adapter is null")
            }
        }
    }

    /**
     * Does nothing before onCreateView has found the list and loading views. Showing progress
     * hides the list and the no-data view. Hiding it shows the list and shows the no-data view
     * only when the adapter has no rows. That branch never hides the no-data view, so it stays
     * visible until the next progress call.
     */
    private fun showProgress(showProgress: Boolean) {
        try {
            if (showProgress && mCustomerList != null && mLoadingView != null) {
                mCustomerList!!.visibility = View.GONE
                mLoadingView!!.visibility = View.VISIBLE
                vNoData!!.visibility = View.GONE
            }
            if (!showProgress && mCustomerList != null && mLoadingView != null) {
                mCustomerList!!.visibility = View.VISIBLE
                mLoadingView!!.visibility = View.GONE
                if (mAdapter!!.count < 1) {
                    vNoData!!.visibility = View.VISIBLE
                }
            }
        } catch (e: Exception) {
            AppLog.e(e)
            e.printStackTrace()
        }

    }

    companion object {
        /**
         * The single id under which the customers loader is created, found and restarted.
         */
        private var CURSOR_LOADER_CUSTOMERS = 1
    }
}
