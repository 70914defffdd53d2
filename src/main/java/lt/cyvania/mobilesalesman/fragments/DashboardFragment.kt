/*
 * Builds a dashboard grid of widgets chosen by boolean config flags, filling each one from its own
 * cursor loader. onResume calls updateGridView, which empties the shared widget list, creates each
 * enabled widget, appends it and starts the loader with that widget's id. DashboardLoaderCallbacks
 * then creates the matching loader and, when the cursor arrives, passes it to the current widget
 * field and keeps or drops list-style widgets by their visibility. A local broadcast receiver,
 * registered only between onResume and onPause, shows the progress dialog while a sync runs and
 * rebuilds the grid once the sync ends. A data set observer switches between the grid and the
 * empty-state view whenever the adapter reports a change.
 */
package lt.cyvania.mobilesalesman.fragments

import android.app.AlertDialog
import android.app.LoaderManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.Loader
import android.content.res.Configuration
import android.database.Cursor
import android.database.DataSetObserver
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import lt.cyvania.mobilesalesman.Manager
import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.SyncService
import lt.cyvania.mobilesalesman.adapters.DashboardAdapter
import lt.cyvania.mobilesalesman.classes.abstracts.BaseActivity
import lt.cyvania.mobilesalesman.classes.abstracts.BaseFragment
import lt.cyvania.mobilesalesman.classes.interfaces.FragmentNavigationInterface
import lt.cyvania.mobilesalesman.components.factories.DialogFactory
import lt.cyvania.mobilesalesman.components.factories.WidgetFactory
import lt.cyvania.mobilesalesman.components.views.ListWidgetView
import lt.cyvania.mobilesalesman.components.widgets.abstracts.BaseWidget
import lt.cyvania.mobilesalesman.system.configurations.CRMConfig
import lt.cyvania.utils.AppLog

class DashboardFragment : BaseFragment(), FragmentNavigationInterface {

    private var mWidgetGrid: GridView? = null
    private var mNoWidgetsView: View? = null
    /**
     * Backing list handed to mDashboardAdapter, and edited directly by updateGridView and
     * removeEmptyAndAddVisibleWidgets, which then call notifyDataSetChanged.
     */
    private var mWidgetList: MutableList<BaseWidget>? = null
    private var mDashboardAdapter: DashboardAdapter? = null
    private var mDashboardLoaderCallbacks: DashboardLoaderCallbacks? = null

    private var mPendingVisitsWidget: ListWidgetView? = null
    private var mBiggestDebtorsWidget: ListWidgetView? = null
    private var mWorstTurnoverWidget: ListWidgetView? = null
    private var mMostForgottenCustomersWidget: ListWidgetView? = null
    private var mActiveRemindersWidget: ListWidgetView? = null
    private var mSavedOrdersWidget: ListWidgetView? = null

    private var mCollectedMoneyWidget: BaseWidget? = null
    private var mSalesmanStatsWidget: BaseWidget? = null
    /**
     * Start time of each load, indexed directly by loader id and written in onCreateLoader.
     */
    private var mLastLoadTimeArray: LongArray? = null

    /**
     * Started shows the dialog; completed, error and weak-signal all dismiss it and rebuild the
     * grid, so a failed or skipped sync still refreshes the widgets from local data.
     */
    private val mMessageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == SyncService.ACTION_SYNC_COMPLETED) {
                mAlertDialog?.dismiss()
                updateGridView()
            } else if (intent.action == SyncService.ACTION_SYNC_ERROR_OCCURRED) {
                mAlertDialog?.dismiss()
                updateGridView()
            } else if (intent.action == SyncService.ACTION_SYNC_STARTED) {
                mAlertDialog?.show()
            } else if (intent.action == SyncService.ACTION_SYNC_NOT_ATTEMPTED_WEAK_SIGNAL) {
                mAlertDialog?.dismiss()
                updateGridView()
            }
        }
    }

    override fun onCreate(aSavedInstanceState: Bundle?) {
        super.onCreate(aSavedInstanceState)
        // Size 10 covers loader ids 1 to 8 used as indices; a new id of 10 or more would overflow
        // this array.
        mLastLoadTimeArray = LongArray(10)
    }

    override fun onCreateView(aInflater: LayoutInflater, aContainer: ViewGroup?, aSavedInstanceState: Bundle?): View?  {
        val returnView = aInflater.inflate(R.layout.fragment_dashboard, aContainer, false)

        mWidgetGrid = returnView.findViewById(R.id.grid_widgets) as GridView
        mNoWidgetsView = returnView.findViewById(R.id.no_widgets)

        mWidgetList = ArrayList<BaseWidget>()
        // The adapter shares mWidgetList, so widget order in the grid is the order in which
        // updateGridView appends them.
        mDashboardAdapter = DashboardAdapter(activity, R.layout.blank_layout, mWidgetList!!)
        mWidgetGrid!!.adapter = mDashboardAdapter

        // Runs before the grid has items so the column count is set for the current screen from
        // the start; null means read the activity's configuration.
        setConfiguration(null)
        // Stored in the companion object, so the dialog is shared by every instance and replaced
        // each time a view is created.
        mAlertDialog = DialogFactory.getProgressBarDialog(activity, R.string.ui_loading)

        // Fires on every notifyDataSetChanged from updateGridView and the loader callbacks,
        // keeping the empty view in step with the list.
        mDashboardAdapter!!.registerDataSetObserver(object : DataSetObserver() {
            override fun onChanged() {
                showWidgets()
            }

            override fun onInvalidated() {
                showWidgets()
            }
        })
        mDashboardLoaderCallbacks = DashboardLoaderCallbacks(activity)

        return returnView
    }

    override fun onConfigurationChanged(aNewConfig: Configuration) {
        super.onConfigurationChanged(aNewConfig)
        setConfiguration(aNewConfig)
    }

    private fun setConfiguration(aNewConfig: Configuration?) {
        // Screen size and orientation pick the column count: portrait gives 1 on normal and 2 on
        // large, landscape gives 2 and 3. Any other size, such as small or xlarge, leaves
        // numColumns as it was.
        val config = aNewConfig ?: activity.resources.configuration
        val isNormal = (config.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) ==
            Configuration.SCREENLAYOUT_SIZE_NORMAL
        val isLarge = (config.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) ==
            Configuration.SCREENLAYOUT_SIZE_LARGE


        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // When in portrait orientation...
            if (isNormal) {
                // ...and using a normal screen, set the column count to 1
                mWidgetGrid!!.numColumns = 1
            }
            if (isLarge) {
                // ...and using a large screen, set the column count to 2
                mWidgetGrid!!.numColumns = 2
            }
        } else if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // When in landscape orientation...
            if (isNormal) {
                // ...and using a normal screen, set the column count to 2
                mWidgetGrid!!.numColumns = 2
            }
            if (isLarge) {
                // ...and using a large screen, set the column count to 3
                mWidgetGrid!!.numColumns = 3
            }
        }
        // Called after every layout change, including the first one from onCreateView.
        BaseActivity.resetLanguage(activity)
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onResume() {
        super.onResume()
        // Throws if the fragment has no parent.
        parent!!.setAbTitleRes(R.string.ab_fragment_title_dashboard, 0)

        // Rebuilding on each resume creates new widget objects and restarts their loaders, so data
        // changed on another screen is reloaded.
        updateGridView()

        val filter = IntentFilter()
        filter.addAction(SyncService.ACTION_SYNC_STARTED)
        filter.addAction(SyncService.ACTION_SYNC_COMPLETED)
        filter.addAction(SyncService.ACTION_SYNC_ERROR_OCCURRED)
        filter.addAction(SyncService.ACTION_SYNC_NOT_ATTEMPTED_WEAK_SIGNAL)
        // Registered after the first rebuild and removed in onPause, so sync broadcasts rebuild
        // the grid only while the fragment is resumed.
        LocalBroadcastManager.getInstance(activity.baseContext).registerReceiver(mMessageReceiver, filter)
    }

    override fun onPause() {
        super.onPause()
        LocalBroadcastManager.getInstance(activity.baseContext).unregisterReceiver(mMessageReceiver)
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onDetach() {
        super.onDetach()
    }

    override fun goBack() {
        // These three navigation methods just forward to navigationInterface and throw if it is
        // null.
        navigationInterface!!.toPreviousFragment()
    }

    override fun goForward() {
        navigationInterface!!.toNextFragment()
    }

    override fun moveUp() {
        navigationInterface!!.toTopFragment()
    }

    private fun updateGridView() {
        // Everything is built from scratch; the old widget objects are replaced in their fields,
        // and the loaders restarted below write to the new ones.
        mDashboardAdapter!!.clear()
        // Widgets are checked in a fixed order (stats, debtors, visits, reminders, forgotten
        // customers, collected money, orders, turnover), which sets their grid order. For example,
        // if only the debtors and orders flags are on, the grid holds those two widgets in that
        // order.
        AppLog.d("9x6 updateGridView")

        if (CRMConfig.getInstance(aContext!!).getBoolean(CRMConfig.Params.DASHBOARD_SHOW_SALESMAN_STATS_WIDGET)) {
            // The stats widget is not hidden first and is never passed to
            // removeEmptyAndAddVisibleWidgets, so once enabled it stays in the grid whatever its
            // loader returns.
            mSalesmanStatsWidget = WidgetFactory.salesmanStatsWidgetThreeSided(aContext!!)
            mWidgetList!!.add(mSalesmanStatsWidget!!)
            initLoader(CURSOR_LOADER_SALESMAN_STATS)
        }


        if (CRMConfig.getInstance(aContext!!).getBoolean(CRMConfig.Params.DASHBOARD_SHOW_BIGGEST_DEBTORS_WIDGET)) {
            mBiggestDebtorsWidget = WidgetFactory.biggestDebtorsWidget(aContext!!)
            // List widgets start GONE; on load, removeEmptyAndAddVisibleWidgets drops any that the
            // data setter did not make VISIBLE.
            mBiggestDebtorsWidget!!.visibility = View.GONE
            mWidgetList!!.add(mBiggestDebtorsWidget!!)
            initLoader(CURSOR_LOADER_BIGGEST_DEBTORS)
        }

        if (CRMConfig.getInstance(aContext!!).getBoolean(CRMConfig.Params.DASHBOARD_SHOW_PENDING_VISITS_WIDGET)) {
            mPendingVisitsWidget = WidgetFactory.pendingVisitsWidget(aContext!!)
            mPendingVisitsWidget!!.visibility = View.GONE
            mWidgetList!!.add(mPendingVisitsWidget!!)
            initLoader(CURSOR_LOADER_PENDING_VISITS)
        }

        if (CRMConfig.getInstance(aContext!!).getBoolean(CRMConfig.Params.DASHBOARD_SHOW_ACTIVE_REMINDERS_WIDGET)) {
            mActiveRemindersWidget = WidgetFactory.activeRemindersWidget(aContext!!)
            mActiveRemindersWidget!!.visibility = View.GONE
            mWidgetList!!.add(mActiveRemindersWidget!!)
            initLoader(CURSOR_LOADER_ACTIVE_REMINDERS)
        }

        if (CRMConfig.getInstance(aContext!!).getBoolean(CRMConfig.Params.DASHBOARD_SHOW_MOST_FORGOTTEN_CUSTOMERS_WIDGET)) {
            mMostForgottenCustomersWidget = WidgetFactory.mostForgottenCustomersWidget(aContext!!)
            mMostForgottenCustomersWidget!!.visibility = View.GONE
            mWidgetList!!.add(mMostForgottenCustomersWidget!!)
            initLoader(CURSOR_LOADER_MOST_FORGOTTEN_CUSTOMERS)
        }

        if (CRMConfig.getInstance(aContext!!).getBoolean(CRMConfig.Params.DASHBOARD_SHOW_COLLECTED_MONEY_WIDGET)) {
            // Like the stats widget, this one is always kept once its flag is on.
            mCollectedMoneyWidget = WidgetFactory.salesmanCollectedMoneyWidget(aContext!!)
            mWidgetList!!.add(mCollectedMoneyWidget!!)
            initLoader(CURSOR_LOADER_COLLECTED_MONEY)
        }

        if (CRMConfig.getInstance(aContext!!).getBoolean(CRMConfig.Params.DASHBOARD_SHOW_NEW_ORDERS_WIDGET)) {
            mSavedOrdersWidget = WidgetFactory.savedOrdersWidget(aContext!!)
            mSavedOrdersWidget!!.visibility = View.GONE
            mWidgetList!!.add(mSavedOrdersWidget!!)
            initLoader(CURSOR_LOADER_SAVED_ORDERS)
        }

        if (CRMConfig.getInstance(aContext!!).getBoolean(CRMConfig.Params.DASHBOARD_SHOW_WORST_TURNOVER_WIDGET)) {
            mWorstTurnoverWidget = WidgetFactory.worstTurnoverWidget(aContext!!)
            mWorstTurnoverWidget!!.visibility = View.GONE
            mWidgetList!!.add(mWorstTurnoverWidget!!)
            initLoader(CURSOR_LOADER_WORST_TURNOVER)
        }

        // One notification after all widgets are appended, instead of one per widget.
        mDashboardAdapter!!.notifyDataSetChanged()
        // Called directly as well, so the empty view also shows when every flag is off.
        showWidgets()
    }


    override fun onCreateOptionsMenu(aMenu: Menu, aInflater: MenuInflater) {
        super.onCreateOptionsMenu(aMenu, aInflater)
    }

    override fun onPrepareOptionsMenu(aMenu: Menu) {
        super.onPrepareOptionsMenu(aMenu)
    }

    override fun onOptionsItemSelected(aSelectedItem: MenuItem): Boolean {
        val id = aSelectedItem.itemId

        when (id) {
            android.R.id.home -> {
            }
            // The settings item copies the app database to the download folder; home and logout do
            // nothing here. Every item still falls through to the superclass.
            R.id.menu_settings -> {
                Manager.getInstance()?.copyAppDbToDownloadFolder(activity)
            }
            R.id.menu_logout -> {
            }
        }
        return super.onOptionsItemSelected(aSelectedItem)
    }

    private fun showWidgets() {
        // Both guards cover observer or loader callbacks that arrive before onCreateView has set
        // these fields.
        if (mWidgetGrid == null) return
        if (mDashboardAdapter == null) return
        // With a count of 0 the grid is hidden and the no-widgets view shown instead.
        if (mDashboardAdapter!!.count < 1) {
            mNoWidgetsView!!.visibility = View.VISIBLE
            mWidgetGrid!!.visibility = View.GONE
        } else {
            mWidgetGrid!!.visibility = View.VISIBLE
            mNoWidgetsView!!.visibility = View.GONE
        }
    }

    fun initLoader(aLoaderId : Int) {
        Log.d(TAG, "9x0 InitLoader: " + aLoaderId.toString())
        // An id seen before is restarted so a new loader runs a new query through onCreateLoader;
        // initLoader is used only the first time, when no loader with that id exists.
        if (loaderManager.getLoader<Cursor>(aLoaderId) != null) {
            loaderManager.restartLoader(aLoaderId, null, mDashboardLoaderCallbacks)
        } else {
            loaderManager.initLoader(aLoaderId, null, mDashboardLoaderCallbacks)
        }
    }

    inner class DashboardLoaderCallbacks(private val mContext: Context) : LoaderManager.LoaderCallbacks<Cursor> {

        override fun onCreateLoader(aId: Int, arg1: Bundle?): Loader<Cursor>? {
            Log.d(TAG, "9x1 onCreateLoader: " + aId.toString())
            // The start time is stored before the loader is built, so the logged duration includes
            // the whole query.
            mLastLoadTimeArray!![aId] = System.currentTimeMillis()
            if (aId == CURSOR_LOADER_PENDING_VISITS) {
                return WidgetFactory.PendingVisitsWidgetCursorLoader(mContext)
            } else if (aId == CURSOR_LOADER_BIGGEST_DEBTORS) {
                return WidgetFactory.BiggestDebtorsWidgetCursorLoader(mContext)
            } else if (aId == CURSOR_LOADER_WORST_TURNOVER) {
                return WidgetFactory.WorstTurnoverWidgetCursorLoader(mContext)
            } else if (aId == CURSOR_LOADER_MOST_FORGOTTEN_CUSTOMERS) {
                return WidgetFactory.MostForgottenCustomersWidgetCursorLoader(mContext)
            } else if (aId == CURSOR_LOADER_SAVED_ORDERS) {
                return WidgetFactory.SavedOrdersWidgetCursorLoader(mContext)
            } else if (aId == CURSOR_LOADER_ACTIVE_REMINDERS) {
                return WidgetFactory.ActiveRemindersWidgetCursorLoader(mContext)
            } else if (aId == CURSOR_LOADER_COLLECTED_MONEY) {
                return WidgetFactory.CollectedMoneyWidgetCursorLoader(mContext)
            } else if (aId == CURSOR_LOADER_SALESMAN_STATS) {
                return WidgetFactory.SalesmanStatsWidgetThreeSidedCursorLoader(mContext)
            }

            // Ids outside 1 to 8 get no loader.
            return null
        }

        override fun onLoadFinished(aLoader: Loader<Cursor>, aCursor: Cursor?) {
            val id = aLoader.id
            // Elapsed milliseconds divided by 100 gives tenths of a second: a load taking 2,350 ms
            // logs 23.
            val duration = (System.currentTimeMillis() - mLastLoadTimeArray!![id]) / 100
            Log.d(TAG, "9x2 onLoadFinished: " + id.toString() + " Duration[ " + duration.toString() + " ]")

            if (id == CURSOR_LOADER_PENDING_VISITS) {
                // The cursor always goes to the widget currently held in the field, so after a
                // rebuild the new widget object receives the data.
                WidgetFactory.setPendingVisitsWidgetData(mPendingVisitsWidget, aCursor)
                removeEmptyAndAddVisibleWidgets(mPendingVisitsWidget)
            } else if (id == CURSOR_LOADER_BIGGEST_DEBTORS) {
                WidgetFactory.setBiggestDebtorsWidgetData(mBiggestDebtorsWidget, aCursor)
                removeEmptyAndAddVisibleWidgets(mBiggestDebtorsWidget)
            } else if (id == CURSOR_LOADER_WORST_TURNOVER) {
                WidgetFactory.setWorstTurnoverWidgetData(mWorstTurnoverWidget, aCursor)
                removeEmptyAndAddVisibleWidgets(mWorstTurnoverWidget)
            } else if (id == CURSOR_LOADER_MOST_FORGOTTEN_CUSTOMERS) {
                WidgetFactory.setMostForgottenCustomersWidgetData(mMostForgottenCustomersWidget, aCursor)
                removeEmptyAndAddVisibleWidgets(mMostForgottenCustomersWidget)
            } else if (id == CURSOR_LOADER_SAVED_ORDERS) {
                WidgetFactory.setSavedOrdersWidgetData(mSavedOrdersWidget, aCursor)
                removeEmptyAndAddVisibleWidgets(mSavedOrdersWidget)
            } else if (id == CURSOR_LOADER_ACTIVE_REMINDERS) {
                WidgetFactory.setActiveRemindersWidgetData(mActiveRemindersWidget, aCursor)
                removeEmptyAndAddVisibleWidgets(mActiveRemindersWidget)
            } else if (id == CURSOR_LOADER_COLLECTED_MONEY) {
                // These two branches require a non-null cursor and do not change list membership.
                WidgetFactory.setSalesmanCollectedMoneyWidgetData(mContext, mCollectedMoneyWidget, aCursor!!)
            } else if (id == CURSOR_LOADER_SALESMAN_STATS) {
                WidgetFactory.setSalesmanStatsWidgetThreeSidedData(mContext, mSalesmanStatsWidget!!, aCursor!!)
            }
        }

        /**
         * A widget that is not VISIBLE after binding is removed, with one notification, only if it
         * is in the list. A visible widget is appended only if absent, so repeated loads for the
         * same widget never add a duplicate. For example, a debtors widget left GONE after its
         * data is set is removed, and its grid cell disappears.
         */
        internal fun removeEmptyAndAddVisibleWidgets(v: ListWidgetView?) {
            if ((v!!.visibility != View.VISIBLE)) {
                if (mWidgetList!!.remove(v)) {
                    mDashboardAdapter!!.notifyDataSetChanged()
                    return
                }
            }
            if (!mWidgetList!!.contains(v))
                if (mWidgetList!!.add(v))
                    mDashboardAdapter!!.notifyDataSetChanged()
        }

        override fun onLoaderReset(aLoader: Loader<Cursor>) {
            val id = aLoader.id
            // Reset only logs; the widgets keep the last data they were given.
            Log.d(TAG, "9x3 onLoaderReset: " + id.toString())
        }
    }

    companion object {
        private val TAG = DashboardFragment::class.java.simpleName

        /**
         * Ids 1 to 8 name the loaders and also index mLastLoadTimeArray, so they must stay below
         * that array's size of 10.
         */
        private var CURSOR_LOADER_PENDING_VISITS = 1
        private var CURSOR_LOADER_BIGGEST_DEBTORS = 2
        private var CURSOR_LOADER_WORST_TURNOVER = 3
        private var CURSOR_LOADER_MOST_FORGOTTEN_CUSTOMERS = 4
        private var CURSOR_LOADER_SAVED_ORDERS = 5
        private var CURSOR_LOADER_ACTIVE_REMINDERS = 6
        private var CURSOR_LOADER_COLLECTED_MONEY = 7
        private var CURSOR_LOADER_SALESMAN_STATS = 8

        /**
         * Shared by every instance of the class; set in onCreateView and shown or dismissed by the
         * sync receiver.
         */
        private var mAlertDialog: AlertDialog? = null
    }
}
