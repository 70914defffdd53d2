package lt.cyvania.mobilesalesman.fragments

import android.app.ActionBar
import android.app.Fragment
import android.app.LoaderManager
import android.content.Loader
import android.database.ContentObserver
import android.database.Cursor
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.SearchView
import android.widget.Spinner

import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.adapters.ActivitiesHistoryAdapter
import lt.cyvania.mobilesalesman.classes.abstracts.BaseFragment
import lt.cyvania.mobilesalesman.components.OrderTypes
import lt.cyvania.mobilesalesman.data.models.ActivityHistoryView
import lt.cyvania.mobilesalesman.helpers.KeyValueArrayAdapter
import lt.cyvania.mobilesalesman.loaders.ActivitiesHistoryCursorLoader
import lt.cyvania.mobilesalesman.system.configurations.Globals
import lt.cyvania.utils.AppLog
import lt.cyvania.utils.AppString

class ActivitiesHistoryFragment : BaseFragment(), LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener, SearchView.OnQueryTextListener, AdapterView.OnItemSelectedListener, ActionBar.OnNavigationListener {
    private var vList: ListView? = null
    private var vNoData: View? = null
    private var mAdapter: ActivitiesHistoryAdapter? = null
    private var mTypeAdapter: KeyValueArrayAdapter? = null
    private var mDateAdapter: KeyValueArrayAdapter? = null
    private var mSearchView: SearchView? = null
    private var mActionBar: ActionBar? = null
    private var mSearchQueryCurrent = ""
    private var mSearchQueryOld = ""
    private var mTypeSelected: String? = null
    private var mDateSelected: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_activities_history_list, container, false)

        // Find views:
        vList = rootView.findViewById(R.id.list_activities_history) as ListView

        // Create adapter and pass it to list view:
        mAdapter = ActivitiesHistoryAdapter(activity, null)
        vList!!.setAdapter(mAdapter)
        vList!!.setOnItemClickListener(this)

        setSpinners(rootView)

        return rootView
    }

    override fun onNavigationItemSelected(itemPosition: Int, itemId: Long): Boolean {
        // When the first item is selected, switch to the activity list fragment:
        if (itemPosition == 0) {
            val newFragment = ActivityListFragment()
            navigationInterface!!.switchContent(newFragment as Fragment)
        } else if (itemPosition == 2) {
            navigationInterface!!.switchContent(CalendarFragment())
        }

        return true
    }

    private fun setSpinners(v: View) {
        // Spinner - type:
        val sp = v.findViewById(R.id.text_header_type) as Spinner
        mTypeAdapter = KeyValueArrayAdapter(activity.baseContext, android.R.layout.simple_spinner_item)
        mTypeAdapter!!.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        mTypeAdapter!!.setKeyValue(resources.getStringArray(R.array.activity_history_type_keys), resources.getStringArray(R.array.activity_history_type_values))
        // addBasicTypes returns the adapter to use, so the field is reassigned before it is
        // attached.
        mTypeAdapter = OrderTypes.getInstance(activity.baseContext).addBasicTypes(mTypeAdapter!!)
        sp.setAdapter(mTypeAdapter)
        sp.setOnItemSelectedListener(this)

        // Spinner - date:
        val spDate = v.findViewById(R.id.text_header_date) as Spinner
        mDateAdapter = KeyValueArrayAdapter(activity.baseContext, android.R.layout.simple_spinner_item)
        mDateAdapter!!.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        mDateAdapter!!.setKeyValue(resources.getStringArray(R.array.date_keys), resources.getStringArray(R.array.date_values))
        spDate.setAdapter(mDateAdapter)
        spDate.setOnItemSelectedListener(this)
    }

    override fun onItemSelected(parentView: AdapterView<*>, view: View?, pos: Int, id: Long) {
        // Get ID of spinner:

        when (parentView.getId()) {
            R.id.text_header_date -> {
                // Selected key:
                if (mDateAdapter!!.getKey(pos) != mDateSelected) {
                    // Get selected key (will be used for searching):
                    if (pos != 0) {
                        mDateSelected = mDateAdapter!!.getKey(pos)
                    } else
                    // If the first empty row has been selected:
                    {
                        mDateSelected = null
                    }

                    updateListView()
                }
            }
            R.id.text_header_type -> {
                // Selected key:
                if (mTypeAdapter!!.getKey(pos) != mTypeSelected) {
                    // Get selected key (will be used for searching):
                    if (pos != 0) {
                        mTypeSelected = mTypeAdapter!!.getKey(pos)
                    } else
                    // If the first empty row has been selected:
                    {
                        mTypeSelected = null
                    }

                    updateListView()
                }
            }
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>) {
        updateListView()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        // Call a method that will bind search:
        mSearchView = createSearchView(menu, inflater, this)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)

        // Falls back to the menu's own search action view when createSearchView did not supply
        // one.
        if (mSearchView == null) {
            var searchItem = menu.findItem(R.id.menu_search)
            mSearchView = searchItem.actionView as SearchView
        }

        // If search was loaded before:
        if (!AppString.isEmpty(mSearchQueryCurrent)) {
            // Submit searched word:
            mSearchView!!.onActionViewExpanded()
            mSearchView!!.clearFocus()
            // Submitting with true fires onQueryTextChange, which reloads only if the text differs
            // from the current query.
            mSearchView!!.setQuery(mSearchQueryCurrent, true)
        } else {
            mSearchView!!.setQuery("", true)
        }
    }   // End of 'onPrepareOptionsMenu' method

    override fun onItemClick(parent: AdapterView<*>, listItem: View, position: Int, _id: Long) {
        // Create activity navigation object according to 'position' parameter:
        val historyItem = ActivityHistoryView.newInstance(mAdapter!!.getItem(position) as Cursor)

        // Switch according to activity type:
        when (historyItem.type) {
            ActivityHistoryView.Type.ACTIVITY -> {
                var detailsFragment = ActivityDetailsFragment()
                var bundle = Bundle()
                // Activity details take the row id as a string, while questionnaire and
                // merchandising reports take it as a Long.
                bundle.putString(Globals.KEY_ACTIVITY_ID, _id.toString())
                detailsFragment.setArguments(bundle)
                navigationInterface!!.switchContent(detailsFragment as Fragment)
            }
            ActivityHistoryView.Type.QUESTIONNAIRE -> {
                var detailsFragment = QuestionnaireReportFragment()
                var bundle = Bundle()
                bundle.putLong(Globals.KEY_QUESTIONNAIRE_REPORT_ID, _id)
                detailsFragment.setArguments(bundle)
                navigationInterface!!.switchContent(detailsFragment as Fragment)
            }
            ActivityHistoryView.Type.MERCHANDISING -> {
                var detailsFragment = MerchandisingReportFragment()
                var bundle = Bundle()
                bundle.putLong(Globals.KEY_MERCHANDISING_REPORT_AUTOINCREMENT_ID, _id)
                detailsFragment.setArguments(bundle)
                navigationInterface!!.switchContent(detailsFragment as Fragment)
            }
            ActivityHistoryView.Type.ORDER -> {
                // Create order details fragment and pass ID parameter to it:
                var ordersFragment_Details = OrderDetailsFragment()
                var bundle = Bundle()
                // Orders are opened by the record ID read from the row itself, not by the list row
                // id.
                bundle.putString(Globals.KEY_ORDER_ID, historyItem.recordID)
                ordersFragment_Details.setArguments(bundle)
                navigationInterface!!.switchContent(ordersFragment_Details as Fragment)
            }
        }
    }

    override fun onPause() {
        super.onPause()

        // Unless the next activity screen, resumed first, set its own navigation:
        val next = fragmentManager.findFragmentById(id)
        if (next === this || next !is ActionBar.OnNavigationListener || !next.isResumed) {
            // Disable navigation of fragments in action bar:
            mActionBar!!.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD)
            // Enable label (title) of fragment in action bar:
            mActionBar!!.setDisplayShowTitleEnabled(true)
        }
    }

    override fun onResume() {
        super.onResume()

        // Enable navigation of fragments in action bar:
        mActionBar = activity.actionBar
        mActionBar!!.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST)
        // Populate action bar list of fragments:
        var a = ArrayAdapter<String>(activity, R.layout.ab_nav_item, R.id.item_label, resources.getStringArray(R.array.nav_list_activities))

        mActionBar!!.setListNavigationCallbacks(a, this)
        // Entry 1 marks this fragment in the list; selecting entry 0 switches to
        // ActivityListFragment and entry 2 to the calendar, while entry 1 does nothing.
        mActionBar!!.setSelectedNavigationItem(1)
        // Disable label (title) of fragment in action bar:
        mActionBar!!.setDisplayShowTitleEnabled(false)
        // Load listview when activity is resuming:
        updateListView()
    }

    override fun onQueryTextChange(searchQueryNew: String): Boolean {
        // Prevent from double search:
        if (searchQueryNew != mSearchQueryCurrent) {
            // Set last search query and new value:
            mSearchQueryOld = mSearchQueryCurrent
            mSearchQueryCurrent = searchQueryNew

            updateListView()
        }

        return true
    }

    /**
     * Restarting is needed once a loader exists, because initLoader would hand back the existing
     * loader without calling onCreateLoader, so new search text, type or date would be ignored.
     */
    private fun updateListView() {
        // Init loader, which will be passed to list view:
        if (loaderManager.getLoader<Cursor>(CURSOR_LOADER) != null) {
            loaderManager.restartLoader(CURSOR_LOADER, null, this)
        } else {
            loaderManager.initLoader(CURSOR_LOADER, null, this)
        }
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor>? {
        // Create new query with parameters:
        return if (id == CURSOR_LOADER) {
            // The filters are read when the loader is created, so mSearchQueryCurrent,
            // mTypeSelected and mDateSelected must be set before updateListView is called.
            ActivitiesHistoryCursorLoader(activity.baseContext, mSearchQueryCurrent, mTypeSelected, mDateSelected)
        } else {
            null
        }
    }

    override fun onLoadFinished(loader: Loader<Cursor>, cursor: Cursor?) {
        // Pass retrieved data to list view:
        if (loader.id == CURSOR_LOADER) {
            if (mAdapter != null && cursor != null) {

                // Be informed about data changes:
                cursor.registerContentObserver(object : ContentObserver(Handler()) {
                    override fun deliverSelfNotifications(): Boolean {
                        return true
                    }

                    override fun onChange(selfChange: Boolean) {
                        updateListView()
                    }
                })

                mAdapter!!.swapCursor(cursor)
            } else {
                AppLog.e("OnLoadFinished: adapter or cursor is null")
            }
        }

        // Display no data fields if needed:
        if (mAdapter != null && mAdapter!!.getCount() > 0) {
            showNoData(false)
        } else {
            showNoData(true)
        }
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {
        if (loader.id == CURSOR_LOADER) {
            if (mAdapter != null) {
                mAdapter!!.swapCursor(null)
            } else {
                AppLog.e("OnLoadFinished: adapter is null")

            }
        }
    }

    // Display information about no data:
    private fun showNoData(_noData: Boolean) {
        // The view is looked up again on every call, so this needs the fragment's view to exist
        // when a load finishes.
        vNoData = view!!.findViewById(R.id.no_data)
        if (_noData) {
            vNoData!!.visibility = View.VISIBLE
        } else {
            vNoData!!.visibility = View.GONE
        }
    }

    override fun onQueryTextSubmit(searchQuery: String): Boolean {
        // Returning false leaves submit handling to the SearchView; the list is already filtered
        // on every text change.
        return false
    }

    companion object {
        /**
         * A fixed id shared by initLoader, restartLoader and the callbacks, which ignore loaders
         * with any other id.
         */
        private var CURSOR_LOADER = 9545851
    }
}
