/*
 * Shows a list of activities that can be filtered, searched and sorted, loaded through a cursor
 * loader, and opens the detail, history or calendar screens from it. The three spinners, the
 * search view, the sorting menu and the fragment arguments each set part of the query state (type,
 * start date, region, text). Any change calls updateListView, which restarts the loader, and
 * onCreateLoader hands the current state to ActivitiesCursorLoader. onLoadFinished puts the cursor
 * into the adapter, and showProgress switches between the list, loading and no-data views.
 * onResume sets list navigation and registers a sync broadcast receiver that refreshes the list;
 * onPause undoes both.
 */
package lt.cyvania.mobilesalesman.fragments

import android.app.ActionBar
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.SearchView
import android.widget.Spinner
import android.app.LoaderManager
import android.content.Loader

import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.SyncService
import lt.cyvania.mobilesalesman.adapters.ActivitiesAdapter
import lt.cyvania.mobilesalesman.classes.abstracts.BaseFragment
import lt.cyvania.mobilesalesman.classes.interfaces.FragmentNavigationInterface
import lt.cyvania.mobilesalesman.classes.listeners.ActivityAddEditListener
import lt.cyvania.mobilesalesman.classes.listeners.DeleteRecordListener
import lt.cyvania.mobilesalesman.components.dialogs.ActivityDialogFragment
import lt.cyvania.mobilesalesman.components.dialogs.DeleteRecordDialog
import lt.cyvania.mobilesalesman.data.models.ActivitiesView
import lt.cyvania.mobilesalesman.data.models.MSMCustomer
import lt.cyvania.mobilesalesman.helpers.SortingHelper
import lt.cyvania.mobilesalesman.loaders.ActivitiesCursorLoader
import lt.cyvania.mobilesalesman.system.configurations.CRMConfig
import lt.cyvania.mobilesalesman.system.configurations.Globals
import lt.cyvania.utils.AppLog
import lt.cyvania.utils.AppString

class ActivityListFragment : BaseFragment(), FragmentNavigationInterface, SearchView.OnQueryTextListener, LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemSelectedListener, ActivityAddEditListener, DeleteRecordListener, ActionBar.OnNavigationListener {

    /**
     * The string keys name argument entries that hold spinner positions, not item texts;
     * setPredefinedFilters reads them.
     */
    object FilterTypes {
        val TYPE_FILTER = 1
        val DATE_FILTER = 2
        val REGION_FILTER = 3
        val KEY_TYPE_FILTER = "key_type_filter"
        val KEY_DATE_FILTER = "key_date_filter"
        val KEY_REGION_FILTER = "key_region_filter"
    }

    /**
     * The type and date options reuse the values 1 to 4, so a value only has meaning together with
     * its filter type.
     */
    object FilterOptions {
        val FILTER_TYPE_CALLS_ONLY = 1
        val FILTER_TYPE_MEETINGS_ONLY = 2
        val FILTER_TYPE_TASKS_ONLY = 3
        val FILTER_TYPE_COMPLETED_ONLY = 4
        val FILTER_DATE_UPCOMING = 1
        val FILTER_DATE_PASSED = 2
        val FILTER_DATE_TODAY = 3
        val FILTER_DATE_YESTERDAY = 4
        val FILTER_DATE_THIS_WEEK = 5
        val FILTER_DATE_LAST_WEEK = 6
        val FILTER_DATE_THIS_MONTH = 7
        val FILTER_DATE_LAST_MONTH = 8
        val FILTER_REGION_NEARBY = 1
    }

    private var mTypeSpinner: Spinner? = null
    private var mStartDateSpinner: Spinner? = null
    private var mRegionSpinner: Spinner? = null
    /**
     * Each selected value is the spinner item's text, or null when position 0 is chosen (no
     * filter). Region position 1 is stored as the keyword "nearby". The values go to the loader
     * exactly as stored.
     */
    private var mTypeSelected: String? = null
    private var mStartDateSelected: String? = null
    private var mRegionSelected: String? = null

    private var vList: ListView? = null
    private var vNoData: View? = null
    private var mLoadingView: View? = null
    private var mAdapter: ActivitiesAdapter? = null
    private var mSearchView: SearchView? = null
    /**
     * The query text passed to the loader, also put back into the search view each time the
     * options menu is rebuilt.
     */
    private var mSearchQueryCurrent = ""
    private var mSearchQueryOld = ""
    /**
     * Set to the arguments, or to an empty bundle, so later containsKey and get calls can use it
     * without null checks.
     */
    private var mDataBundle: Bundle? = null

    /**
     * Set in onAttach and onDetach; while true, updateListView returns at once, so late broadcasts
     * or dialog callbacks do not touch the loader manager.
     */
    private var detached: Boolean = false

    /**
     * Registered in onResume and unregistered in onPause, so finished or skipped syncs reload the
     * list only while this screen is resumed.
     */
    private val mMessageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateListView()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mDataBundle = arguments
        if (mDataBundle == null) {
            mDataBundle = Bundle()
        }
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        AppLog.e("ActivityListFragment->onAttach")
        detached = false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        AppLog.e("ActivityListFragment->onCreateView")
        val view = inflater.inflate(R.layout.fragment_activity_list, container, false)

        mLoadingView = view.findViewById(R.id.empty)              //list empty (loading in progress)
        vNoData = view.findViewById(R.id.no_data)                //list empty (no data)
        vList = view.findViewById(R.id.list_activities) as ListView
        // The adapter starts without a cursor; onLoadFinished gives it one once the first load
        // completes.
        mAdapter = ActivitiesAdapter(parent!!.activity, null, 0, fragmentManager)
        vList!!.adapter = mAdapter

        vList!!.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>, clickedView: View, position: Int, id: Long) {
                // Sets the row's customer as the current customer before opening details. The
                // activity id comes from the clicked row view's tag, not from item.
                val item = parent.getItemAtPosition(position) as ActivitiesView
                MSMCustomer.setCurrentCustomerId(mContext!!, item.customerId!!)
                val fragment = ActivityDetailsFragment()
                val bundle = Bundle()
                bundle.putString(Globals.KEY_ACTIVITY_ID, clickedView.tag.toString())
                fragment.arguments = bundle
                val fmni = navigationInterface
                fmni!!.switchContent(fragment)
            }
        }

        vList!!.setOnCreateContextMenuListener(object : View.OnCreateContextMenuListener {
            override fun onCreateContextMenu(menu: ContextMenu, view: View, info: ContextMenu.ContextMenuInfo?) {

                val info = info as AdapterView.AdapterContextMenuInfo
                // Only editable rows get entries. Item ids 1 (edit) and 2 (delete) must match the
                // cases in onContextItemSelected.
                if (mAdapter!!.getItem(info.position)!!.isEditable) {
                    menu.setHeaderTitle(mAdapter!!.getItem(info.position)!!.activitySubject)
                    menu.add(Menu.NONE, 1, 1, getString(R.string.ui_menu_edit))
                    menu.add(Menu.NONE, 2, 2, getString(R.string.ui_menu_delete))

                }

            }
        })

        // Order matters: the spinners must be found before setPredefinedFilters reads them, and
        // sorting is written before the first load in onResume.
        setSpinners(view)
        setPredefinedFilters()
        setPredefinedSorting()
        return view
    }

    /**
     * Returns true for every position, including 0, which does nothing.
     */
    override fun onNavigationItemSelected(itemPosition: Int, itemId: Long): Boolean {
        if (itemPosition == 1) { //Show activities history
            val fragment = ActivitiesHistoryFragment()
            val fmni = navigationInterface
            fmni!!.switchContent(fragment)
        } else if (itemPosition == 2) {
            navigationInterface!!.switchContent(CalendarFragment())
        }
        return true
    }

    protected fun setSpinners(view: View) {
        //Set type list
        mTypeSpinner = view.findViewById(R.id.text_header_type) as Spinner
        mTypeSpinner!!.onItemSelectedListener = this

        //Set date list
        mStartDateSpinner = view.findViewById(R.id.text_header_date) as Spinner
        mStartDateSpinner!!.onItemSelectedListener = this

        //Set region list
        mRegionSpinner = view.findViewById(R.id.text_header_region) as Spinner
        mRegionSpinner!!.onItemSelectedListener = this

        // On the small-screen layout the actions column header is hidden.
        if (CRMConfig.getInstance(activity).isEnableSmallScreenView) {
            val vActionListHeader = view.findViewById<View>(R.id.text_header_actions)
            vActionListHeader.visibility = View.GONE
        }
    }

    /**
     * A spinner change is applied only when the item text differs from the stored value, so
     * picking the same item again does not reload. Example: choosing type position 3 stores that
     * item's text and reloads; going back to position 0 stores null and reloads.
     */
    override fun onItemSelected(parentView: AdapterView<*>, selectedItemView: View?, position: Int, id: Long) {
        val viewId = parentView.id
        var runUpdate = false
        when (viewId) {
            R.id.text_header_type //Type section
            -> if (parentView.getItemAtPosition(position).toString() != mTypeSelected) {
                if (position != 0) {
                    mTypeSelected = parentView.getItemAtPosition(position).toString()
                } else {
                    mTypeSelected = null
                }
                runUpdate = true
            }
            R.id.text_header_date //Date section
            -> if (parentView.getItemAtPosition(position).toString() != mStartDateSelected) {
                //The first selection only marks the spinner via its tag and does not refresh the list
                if (parentView.tag != null) {
                    if (position != 0) {
                        mStartDateSelected = parentView.getItemAtPosition(position).toString()
                    } else {
                        mStartDateSelected = null
                    }
                    runUpdate = true
                } else {
                    // A Spinner calls this listener for its first selection when it is laid out.
                    // Tagging it here swallows that call, so later picks reload.
                    // setPredefinedFilters sets the tag in advance when a date is forwarded.
                    parentView.tag = TAG
                }

            }
            R.id.text_header_region //Region section
            -> if (parentView.getItemAtPosition(position).toString() != mRegionSelected) {
                if (position != 0) {
                    // Matches FilterOptions.FILTER_REGION_NEARBY: the loader gets the keyword, not
                    // the translated label.
                    if (position == 1) {
                        // Set the region filter to 'nearby' keyword
                        mRegionSelected = "nearby"
                    } else {
                        mRegionSelected = parentView.getItemAtPosition(position).toString()
                    }
                } else {
                    mRegionSelected = null
                }
                runUpdate = true
            }
        }
        if (runUpdate)
            updateListView()
    }

    /**
     * Reloads with the state unchanged.
     */
    override fun onNothingSelected(parent: AdapterView<*>) {
        updateListView()
    }

    /**
     * The arguments hold positions. The stored value is the item text at that position.
     * setSelection then triggers onItemSelected, which finds matching text and does not reload
     * again.
     */
    private fun setPredefinedFilters() {
        //Set type filter
        if (mDataBundle!!.containsKey(FilterTypes.KEY_TYPE_FILTER)) {
            val position = mDataBundle!!.getInt(FilterTypes.KEY_TYPE_FILTER)
            mTypeSelected = mTypeSpinner!!.getItemAtPosition(position).toString()
            mTypeSpinner!!.setSelection(position)
        }
        //Set date filter
        if (mDataBundle!!.containsKey(FilterTypes.KEY_DATE_FILTER)) {
            val position = mDataBundle!!.getInt(FilterTypes.KEY_DATE_FILTER)
            mStartDateSelected = mStartDateSpinner!!.getItemAtPosition(position).toString()
            // The tag is set first, so the first user change of the date afterwards reloads
            // instead of being taken as the initial layout callback.
            mStartDateSpinner!!.tag = TAG
            mStartDateSpinner!!.setSelection(position)
        }
        //Set region filter
        if (mDataBundle!!.containsKey(FilterTypes.KEY_REGION_FILTER)) {
            val position = mDataBundle!!.getInt(FilterTypes.KEY_REGION_FILTER)
            // Maps position 1 to "nearby", the same as onItemSelected.
            mRegionSelected = if (position == 1) "nearby" else mRegionSpinner!!.getItemAtPosition(position).toString()
            mRegionSpinner!!.setSelection(position)
        }
    }

    /**
     * The sort field and order are written through SortingHelper with aContext before any load
     * starts. Absent keys leave the stored sorting unchanged.
     */
    private fun setPredefinedSorting() {
        if (mDataBundle!!.containsKey(Globals.KEY_ACTIVITIES_SORT_BY)) {
            SortingHelper.setActivitySortBy(aContext!!, mDataBundle!!.getString(Globals.KEY_ACTIVITIES_SORT_BY))
        }
        if (mDataBundle!!.containsKey(Globals.KEY_ACTIVITIES_SORT_ORDER)) {
            SortingHelper.setActivitySortOrder(aContext!!, mDataBundle!!.getString(Globals.KEY_ACTIVITIES_SORT_ORDER))
        }
    }

    override fun onResume() {
        super.onResume()
        AppLog.e("ActivityListFragment->onResume")
        actionBar!!.navigationMode = ActionBar.NAVIGATION_MODE_LIST
        val list = ArrayAdapter<String>(activity, R.layout.ab_nav_item, R.id.item_label, resources.getStringArray(R.array.nav_list_activities))
        actionBar!!.setListNavigationCallbacks(list, this)
        // Item 0 is this screen. onNavigationItemSelected ignores it, opens history for position 1
        // and the calendar for position 2.
        actionBar!!.setSelectedNavigationItem(0)
        actionBar!!.setDisplayShowTitleEnabled(false)

        //Add forwarded data filters
        if (arguments != null && arguments.containsKey(Globals.KEY_ACTIVITIES_DATE)) {
            mStartDateSelected = arguments.getString(Globals.KEY_ACTIVITIES_DATE, null)
        }

        // Reloads on every resume, which also covers changes made on other screens.
        updateListView()

        val intentFilter = IntentFilter()
        intentFilter.addAction(SyncService.ACTION_SYNC_COMPLETED)
        intentFilter.addAction(SyncService.ACTION_SYNC_NOT_ATTEMPTED_WEAK_SIGNAL)
        // Unregistered in onPause through the same base context, so each register has a matching
        // unregister.
        LocalBroadcastManager.getInstance(activity.baseContext).registerReceiver(
                mMessageReceiver, intentFilter)


    }

    override fun onPause() {
        super.onPause()
        AppLog.e("ActivityListFragment->onPause")
        // This undoes the list navigation mode and hidden title set in onResume, so the next
        // screen gets a standard action bar, unless that screen, resumed first, set its own.
        val next = fragmentManager.findFragmentById(id)
        if (next === this || next !is ActionBar.OnNavigationListener || !next.isResumed) {
            actionBar!!.navigationMode = ActionBar.NAVIGATION_MODE_STANDARD
            actionBar!!.setDisplayShowTitleEnabled(true)
        }
        LocalBroadcastManager.getInstance(activity.baseContext).unregisterReceiver(
                mMessageReceiver)
    }

    override fun onDetach() {
        super.onDetach()
        AppLog.e("ActivityListFragment->onDetach")
        detached = true
    }

    /**
     * The three navigation methods only forward to the navigation interface, which must be
     * non-null here.
     */
    override fun goBack() {
        val fMnI = navigationInterface
        fMnI!!.toPreviousFragment()
    }

    override fun goForward() {
        val fMnI = navigationInterface
        fMnI!!.toNextFragment()
    }

    override fun moveUp() {
        val fMnI = navigationInterface
        fMnI!!.toTopFragment()
    }

    /**
     * restartLoader is needed once the loader exists: initLoader would keep the old loader, built
     * with the old filters. Example: after changing the type filter, restart makes onCreateLoader
     * build a new ActivitiesCursorLoader with the new mTypeSelected. The first call uses
     * initLoader to create it.
     */
    protected fun updateListView() {

        if (detached) {
            return
        }
        if (loaderManager.getLoader<Cursor>(CURSOR_LOADER_ACTIVITIES) != null) {
             loaderManager.restartLoader(CURSOR_LOADER_ACTIVITIES, null, this)
        } else {
            loaderManager.initLoader(CURSOR_LOADER_ACTIVITIES, null, this)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.activity_list_menu, menu)

        mSearchView = createSearchView(menu, inflater, this)

        // Posted to the handler so it runs after the menu has been built. A saved query expands
        // the search view and is submitted again, which goes through onQueryTextSubmit and
        // reloads.
        handler!!.post {
            if (!AppString.isEmpty(mSearchQueryCurrent)) {
                mSearchView!!.onActionViewExpanded()
                mSearchView!!.clearFocus()
                mSearchView!!.setQuery(mSearchQueryCurrent, true)
            } else {
                mSearchView!!.setQuery("", true)
            }
        }

        //Set sorting menu
        SortingHelper.createSortingMenu(SortingHelper.ACTIVITIES_SORT_MENU_ID, menu, inflater)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        SortingHelper.prepareSortingMenu(aContext!!, SortingHelper.getSortingSubMenu(menu))
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        if (SortingHelper.onSortingMenuItemSelected(aContext!!, item)) {
            activity.invalidateOptionsMenu()
            updateListView()
        }
        when (item.itemId) {
            // Home is left to super and the hosting activity.
            android.R.id.home -> {
            }
            R.id.menu_show_calendar -> {
                val fragment = CalendarFragment()
                val fmni = navigationInterface
                fmni!!.switchContent(fragment)
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Example: typing "ab" after "a" stores "a" as the old text and "ab" as the current text, then
     * reloads.
     */
    override fun onQueryTextChange(searchQueryNew: String): Boolean {
        // mSearchQueryOld keeps the previous text.
        // Returning false on no change leaves the event to default handling.
        if (searchQueryNew != mSearchQueryCurrent) {
            mSearchQueryOld = mSearchQueryCurrent
            mSearchQueryCurrent = searchQueryNew
            updateListView()
            return true
        }
        return false
    }

    /**
     * A submit reloads even when the text has not changed, and hides the keyboard by clearing
     * focus.
     */
    override fun onQueryTextSubmit(searchQuery: String): Boolean {
        mSearchView!!.clearFocus()
        updateListView()
        return true
    }

    /**
     * The loader captures the filter values when it is created, so later changes need
     * updateListView to restart it. Any other id returns null. The loading view is shown before
     * the query runs.
     */
    override fun onCreateLoader(loaderId: Int, bundle: Bundle?): Loader<Cursor>? {
        showProgress(true)
        var loader: Loader<Cursor>? = null
        if (loaderId == CURSOR_LOADER_ACTIVITIES) {
            loader = ActivitiesCursorLoader(parent!!.activity, mSearchQueryCurrent, mTypeSelected, mStartDateSelected, mRegionSelected)
        }
        return loader
    }

    /**
     * showProgress(false) runs even when the cursor is skipped, so the no-data view follows
     * whatever the adapter still holds.
     */
    override fun onLoadFinished(loader: Loader<Cursor>, cursor: Cursor?) {
        if (loader.id == CURSOR_LOADER_ACTIVITIES) {
            if (mAdapter != null && cursor != null) {
                mAdapter!!.swapCursor(cursor)
            } else {
                AppLog.e("OnLoadFinished: adapter or cursor is null")
            }
        }
        showProgress(false)
    }

    /**
     * Drops the adapter's reference to the cursor once the loader releases it, so the list never
     * reads from a released cursor.
     */
    override fun onLoaderReset(loader: Loader<Cursor>) {
        if (loader.id == CURSOR_LOADER_ACTIVITIES) {
            if (mAdapter != null) {
                mAdapter!!.swapCursor(null)
            } else {
                AppLog.e("OnLoadFinished: adapter is null")
            }
        }
    }

    override fun onContextItemSelected(item: MenuItem): Boolean {

        // The position comes from the long-pressed row. The dialogs get this fragment as their
        // listener, so they report back through the callbacks below.
        val info = item.menuInfo as AdapterView.AdapterContextMenuInfo

        when (item.itemId) {
            // Delete passes the row's autoIncrementId and an empty string; edit also passes the
            // row's customer id.
            2 -> DeleteRecordDialog.showDialog(this@ActivityListFragment, fragmentManager, DeleteRecordDialog.RecordType.ACTIVITY, mAdapter!!.getItem(info.position)!!.autoIncrementId, "")
            1 -> ActivityDialogFragment.showDialog(this@ActivityListFragment, fragmentManager, mAdapter!!.getItem(info.position)!!.customerId!!, mAdapter!!.getItem(info.position)!!.autoIncrementId)
            else -> return super.onContextItemSelected(item)
        }
        return true
    }

    /**
     * Saves and confirmed deletes reload the list; cancels change no data, so they do nothing.
     */
    override fun onActivitySaveSubmitted() {
        updateListView()
    }

    override fun onActivitySaveFinishSubmitted() {
        updateListView()
    }

    override fun onActivityCancelSubmitted() {}

    override fun onDeleteRecordComfirm() {
        updateListView()
    }

    override fun onDeleteRecordCancel() {}

    /**
     * When true, shows only the loading view. When false, shows the list and also the no-data view
     * when the adapter has no rows; that view was hidden when loading began. Does nothing until
     * both views exist, and exceptions are logged rather than thrown.
     */
    private fun showProgress(showProgress: Boolean) {
        try {
            if (showProgress && vList != null && mLoadingView != null) {
                vList!!.visibility = View.GONE
                mLoadingView!!.visibility = View.VISIBLE
                vNoData!!.visibility = View.GONE
            }
            if (!showProgress && vList != null && mLoadingView != null) {
                vList!!.visibility = View.VISIBLE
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
         * Besides naming, serves as the date spinner's tag value; onItemSelected only tests
         * whether the tag is non-null.
         */
        private val TAG = ActivityListFragment::class.java.simpleName
        /**
         * The only loader id this fragment uses; every loader callback checks it.
         */
        private val CURSOR_LOADER_ACTIVITIES = 2
    }
}
