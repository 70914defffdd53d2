/*
 * Shows one CRM activity record with its customer's details and related-list tabs, and changes
 * activity status from the options menu. onCreate (and onResume, if the id is still unset) reads
 * the activity id from the arguments and loads the row from ActivitiesView. onCreateView needs
 * that row already loaded, because it builds the tab pager from the customer id. onResume calls
 * updateUI, which queries the row again, renders the detail rows and invalidates the menu;
 * onPrepareOptionsMenu then offers Start or Held based on the row's state. Menu actions insert or
 * update activity rows, run a send-only sync and broadcast MSMActivity.INTENT_FILTER.
 */
package lt.cyvania.mobilesalesman.fragments

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import android.support.v4.view.ViewPager
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import com.astuetz.PagerSlidingTabStrip

import java.text.SimpleDateFormat
import java.util.Date

import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.SyncService
import lt.cyvania.mobilesalesman.activities.ProductsActivity
import lt.cyvania.mobilesalesman.adapters.CustomerDetailsTabAdapter
import lt.cyvania.mobilesalesman.adapters.DetailsAdapter
import lt.cyvania.mobilesalesman.adapters.items.DetailsItem
import lt.cyvania.mobilesalesman.adapters.sections.DetailsSection
import lt.cyvania.mobilesalesman.classes.abstracts.BaseFragment
import lt.cyvania.mobilesalesman.classes.interfaces.DetailsItemInterface
import lt.cyvania.mobilesalesman.classes.interfaces.FragmentNavigationInterface
import lt.cyvania.mobilesalesman.classes.listeners.ActivityAddEditListener
import lt.cyvania.mobilesalesman.components.CustomerDetails
import lt.cyvania.mobilesalesman.components.dialogs.ActivityDialogFragment
import lt.cyvania.mobilesalesman.components.dialogs.OrderTypeSelectionDialog
import lt.cyvania.mobilesalesman.components.factories.DialogFactory
import lt.cyvania.mobilesalesman.data.models.ActivitiesView
import lt.cyvania.mobilesalesman.data.models.MSMActivity
import lt.cyvania.mobilesalesman.data.providers.AppDB
import lt.cyvania.mobilesalesman.helpers.LocationUpdatesHelper
import lt.cyvania.mobilesalesman.helpers.TimeHelper
import lt.cyvania.mobilesalesman.system.configurations.CRMConfig
import lt.cyvania.mobilesalesman.system.configurations.Globals
import lt.cyvania.utils.AppString

/**
 * Navigation calls are forwarded to navigationInterface, and the ActivityAddEditListener save
 * callbacks redraw the screen through updateUI.
 */
class ActivityDetailsFragment : BaseFragment(), FragmentNavigationInterface, ActivityAddEditListener {

    /**
     * The _ID of the shown row, as text, taken from the arguments under Globals.KEY_ACTIVITY_ID;
     * it stays null until loaded, and the confirm dialog in getActivityUpdateDialog queries
     * MSMActivity by it.
     */
    protected var activityAutoincrementID: String? = null
    /**
     * Java callers set this through setActivity; most of the screen dereferences it with !!, so it
     * must be non-null by onCreateView, either set that way or loaded in onCreate.
     */
    @set:JvmName("setActivity")
    var currentActivity: ActivitiesView? = null

    /**
     * The four view fields are assigned only in onCreateView, so updateUI and the tab setup can
     * run only after the view exists.
     */
    private lateinit var tabAdapter: CustomerDetailsTabAdapter
    private lateinit var relatedListPager: ViewPager
    private lateinit var relatedTabs: PagerSlidingTabStrip
    lateinit private var detailsContainer: LinearLayout

    // set once an activity has been started from this screen
    private var wasStarted = false

    /**
     * Loads the row once. The guard skips the query when the id is already known or the arguments
     * lack the key, and a missing row leaves currentActivity as it was.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d("ActivityDetailsFragment", "onCreate++")

        if (activityAutoincrementID == null && arguments.containsKey(Globals.KEY_ACTIVITY_ID)) {
            activityAutoincrementID = arguments.getString(Globals.KEY_ACTIVITY_ID, null)
            // Selects by _ID with the id quoted as a string literal; only the first row is read
            // and the cursor is closed on both paths.
            val cursor = activity.contentResolver.query(ActivitiesView.CONTENT_URI, null, ActivitiesView.Columns._ID + " = '" + activityAutoincrementID + "'", null, null)
            if (cursor.moveToFirst()) {
                currentActivity = ActivitiesView.newInstance(cursor)
            }
            cursor.close()
        }
    }

    /**
     * Inflates the layout and wires the related-list tabs for the activity's customer.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.fragment_activity_details, container, false)

        // activity and customer details
        detailsContainer = view.findViewById(R.id.container_details) as LinearLayout

        // -- start of tabs code
        relatedTabs = view.findViewById(R.id.tabs) as PagerSlidingTabStrip
        relatedListPager = view.findViewById(R.id.pager) as ViewPager
        // Throws if no activity or customer id was loaded before this point, because the tab
        // adapter is keyed by the customer id.
        tabAdapter = CustomerDetailsTabAdapter(activity.getBaseContext(), fragmentManager, currentActivity!!.customerId!!)
        relatedListPager.adapter = tabAdapter
        // The adapter has to be set on the pager before this call, since PagerSlidingTabStrip
        // reads the pager's adapter when it is attached.
        relatedTabs.setViewPager(relatedListPager)
        relatedTabs.setTabBackground(R.drawable.tab_background_selector)
        relatedTabs.setIndicatorColor(mContext!!.resources.getColor(R.color.main_theme_mobilesalesman))
        // -- end of tabs code

        return view
    }

    /**
     * Sets the action bar title, repeats the guarded load from onCreate if the id is still null,
     * and redraws only when a row is available.
     */
    override fun onResume() {
        super.onResume()

        activity.actionBar.setTitle(R.string.ab_fragment_title_activity_details)

        if (activityAutoincrementID == null && arguments.containsKey(Globals.KEY_ACTIVITY_ID)) {
            activityAutoincrementID = arguments.getString(Globals.KEY_ACTIVITY_ID, null)
            val cursor = activity.contentResolver.query(ActivitiesView.CONTENT_URI, null, ActivitiesView.Columns._ID + " = '" + activityAutoincrementID + "'", null, null)
            if (cursor.moveToFirst()) {
                currentActivity = ActivitiesView.newInstance(cursor)
            }
            cursor.close()
        }

        if (currentActivity != null) {
            updateUI()
        }
    }

    /**
     * goBack, goForward and moveUp only forward to navigationInterface, which must be set or these
     * throw.
     */
    override fun goBack() {
        navigationInterface!!.toPreviousFragment()
    }

    override fun goForward() {
        navigationInterface!!.toNextFragment()
    }

    override fun moveUp() {
        navigationInterface!!.toTopFragment()
    }

    /**
     * Redraws the details panel from a fresh copy of the row. It does nothing without a parent,
     * queries by the current autoIncrementId, builds a section header plus numbered rows 1 to 5,
     * lets CustomerDetails add the customer rows, and inflates each adapter row straight into the
     * LinearLayout.
     */
    private fun updateUI() {
        if (parent == null) {
            return
        }

        // reload the activity, it may have changed since it was last shown
        val cursor = parent!!.activity
                .contentResolver
                .query(ActivitiesView.CONTENT_URI,
                        null,
                        ActivitiesView.Columns._ID + " = '" + currentActivity!!.autoIncrementId + "'",
                        null,
                        null)
        // If the row no longer exists the method returns early, so the previously drawn details
        // stay on screen.
        if (!cursor.moveToFirst()) {
            cursor.close()
            return
        }
        currentActivity = ActivitiesView.newInstance(cursor)
        cursor.close()

        val details = ArrayList<DetailsItemInterface>()

        // -- Activity information (section)
        val activityWord = getString(R.string.content_activity_details_section_title)
        details.add(DetailsSection.create(activityWord))

        // -- type and status
        val activityStatusTitle = ActivitiesView.getStatusTitle(activity.getBaseContext(), currentActivity!!.activityType!!, currentActivity!!.activityStatus!!)
        val activityTypeTitle = ActivitiesView.getType(activity.getBaseContext(), currentActivity!!.activityType!!)
        // The row appears if either title is non-empty. For example, a type title "Call" with an
        // empty status title gives "Call []".
        if (!AppString.isEmpty(activityTypeTitle) || !AppString.isEmpty(activityStatusTitle)) {
            val type = DetailsItem.create(aContext!!, 1, getString(R.string.content_activity_details_status), "$activityTypeTitle [$activityStatusTitle]", null, null, null)
            details.add(type)
        }

        // -- start date
        val startDate = currentActivity!!.startDate
        if (!AppString.isEmpty(startDate)) {
            val item = DetailsItem.create(aContext!!, 2, getString(R.string.content_activity_details_start), startDate, null, null, null)
            details.add(item)
        }

        // -- end date
        val endDate = currentActivity!!.endDate
        if (!AppString.isEmpty(endDate)) {
            // The end date is hidden while the status equals the planned-status string, even when
            // an end date is stored.
            if (currentActivity!!.activityStatus != getString(R.string.activity_type_status_planned)) {
                val item = DetailsItem.create(aContext!!, 3, getString(R.string.content_activity_details_end), endDate, null, null, null)
                details.add(item)
            }
        }

        // -- subject
        val subject = currentActivity!!.activitySubject
        if (!AppString.isEmpty(subject)) {
            val item = DetailsItem.create(aContext!!, 4, getString(R.string.content_activity_details_subject), subject, null, null, null)
            details.add(item)
        }

        // -- comment
        val comment = DetailsItem.create(aContext!!, 5, currentActivity!!.activityComment, null, null, null, null)
        details.add(comment)

        // The combined list is cast to MutableList because DetailsAdapter is built from it; the
        // empty string is passed as the last argument.
        val customerDetailsList = CustomerDetails.getCustomerDetails(activity, navigationInterface, details, currentActivity!!.customerId!!, "") as MutableList<DetailsItemInterface>
        val adapter = DetailsAdapter(aContext, 0, customerDetailsList)
        // Clearing first stops repeated updateUI calls from stacking duplicate rows.
        detailsContainer.removeAllViews()
        val count = adapter.count
        // Each view is created with no convertView to reuse, because the rows are added
        // permanently to the container; with a count of 0 the range is empty and the panel stays
        // blank.
        for (i in 0..count - 1) {
            val view = adapter.getView(i, null, null)
            detailsContainer.addView(view)
        }

        // Forces onPrepareOptionsMenu to run again so the Start or Held item follows the freshly
        // loaded status.
        activity.invalidateOptionsMenu()
    }

    /**
     * Rebuilds the whole menu each time. The details menu's items are toggled by CRMConfig flags,
     * and then the activity menu is inflated into the same menu with one of its two items removed.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        menu.clear()
        val inflater = parent!!.activity.menuInflater
        inflater.inflate(R.menu.activity_details_menu, menu)
        showMenuItem(menu, R.id.menu_new_order, CRMConfig.getInstance(mContext!!).customerDetailsShowMenuNewOrder())
        showMenuItem(menu, R.id.menu_products, CRMConfig.getInstance(mContext!!).customerDetailsShowMenuProducts())
        showMenuItem(menu, R.id.menu_new_questionnaire, CRMConfig.getInstance(mContext!!).customerDetailsShowMenuRegisterInformation())
        showMenuItem(menu, R.id.menu_new_activity, CRMConfig.getInstance(mContext!!).customerDetailsShowMenuNewActivity())
        showMenuItem(menu, R.id.menu_equipment_discrepancy, CRMConfig.getInstance(mContext!!).getBoolean(CRMConfig.Params.CUSTOMER_DETAILS_SHOW_EQUIPMENT_TAB) && false)
        showMenuItem(menu, R.id.menu_inventory_submit, CRMConfig.getInstance(mContext!!).isEnabledBlindInventoryCheck() && false)
        showMenuItem(menu, R.id.menu_cash_register, CRMConfig.getInstance(mContext!!).getBoolean(CRMConfig.Params.CUSTOMER_DETAILS_SHOW_DEBT_COLLECT_TAB) && false)

        // Planned activity: Start is kept and Held removed. In progress: Held is kept and Start
        // removed. Any other state with the feature on: Start is kept. Feature off or no activity:
        // Held is kept.
        if (currentActivity != null && CRMConfig.getInstance(activity).isActivityFeatureEnabled()) {
            if (currentActivity!!.isActivityPlanned) {
                inflater.inflate(R.menu.activity_menu, menu)
                menu.removeItem(R.id.menu_held)
            } else if (currentActivity!!.isActivityInProgress) {
                inflater.inflate(R.menu.activity_menu, menu)
                menu.removeItem(R.id.menu_start)
            } else {
                inflater.inflate(R.menu.activity_menu, menu)
                menu.removeItem(R.id.menu_held)
            }
        } else {
            inflater.inflate(R.menu.activity_menu, menu)
            menu.removeItem(R.id.menu_start)
        }
        super.onPrepareOptionsMenu(menu)
    }

    /**
     * Handles each item, then always returns the result of the superclass, even for items handled
     * here.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            // Maps the activity type to its finished status: a call becomes CALL_HELD, a meeting
            // becomes MEETING_HELD and a task becomes TASK_COMPLETED. Other types open no dialog.
            // Passing false keeps the stored start date.
            R.id.menu_held -> {
                val activityType = currentActivity!!.activityType

                if (activityType == MSMActivity.Types.CALL) {
                    val newStatus = MSMActivity.Statuses.CALL_HELD
                    val title = resources.getString(R.string.ui_dialog_activity_update_status_title)
                    val message = resources.getString(R.string.ui_dialog_activity_confirm_finish)

                    val dialog = getActivityUpdateDialog(newStatus, title, message, false)
                    dialog.show()
                } else if (activityType == MSMActivity.Types.MEETING) {
                    val newStatus = MSMActivity.Statuses.MEETING_HELD
                    val title = resources.getString(R.string.ui_dialog_activity_update_status_title)
                    val message = resources.getString(R.string.ui_dialog_activity_confirm_finish)

                    val dialog = getActivityUpdateDialog(newStatus, title, message, false)
                    dialog.show()
                } else if (activityType == MSMActivity.Types.TASK) {
                    val newStatus = MSMActivity.Statuses.TASK_COMPLETED
                    val title = resources.getString(R.string.ui_dialog_activity_update_status_title)
                    val message = resources.getString(R.string.ui_dialog_activity_confirm_finish)

                    val dialog = getActivityUpdateDialog(newStatus, title, message, false)
                    dialog.show()
                }
            }

            // A new activity cannot be created while the shown one is in progress; otherwise the
            // dialog opens for the same customer.
            R.id.menu_new_activity -> {
                if (currentActivity!!.isActivityInProgress) {
                    ActivitiesView.showDialogActivityIsNotInProgress(activity, resources.getString(R.string.start_new_activity_error))
                } else {
                    ActivityDialogFragment.showDialog(this, fragmentManager, currentActivity!!.customerId!!, null)
                }
            }

            // With the activity feature on, orders need the shown activity in progress or a start
            // made from this screen. wasStarted covers the case where Start inserted a separate
            // meeting row: currentActivity still points at the shown row, whose status may not be
            // in progress.
            R.id.menu_new_order -> {
                if (CRMConfig.getInstance(activity).isActivityFeatureEnabled()) {
                    if (currentActivity!!.isActivityInProgress || wasStarted) {
                        OrderTypeSelectionDialog.showDialog(this, fragmentManager, currentActivity!!.customerId!!)
                    } else {
                        ActivitiesView.showDialogActivityIsNotInProgress(activity, resources.getString(R.string.activity_is_not_in_progres))
                    }
                } else {
                    OrderTypeSelectionDialog.showDialog(this, fragmentManager, currentActivity!!.customerId!!)
                }
            }

            // The questionnaire selection follows the same gating as new orders.
            R.id.menu_new_questionnaire -> {
                if (CRMConfig.getInstance(activity).isActivityFeatureEnabled()) {
                    if (currentActivity!!.isActivityInProgress || wasStarted) {
                        DialogFactory.getSelectQuestionnaireDialog(activity, currentActivity!!.customerId!!).show()
                    } else {
                        ActivitiesView.showDialogActivityIsNotInProgress(activity, resources.getString(R.string.activity_is_not_in_progres))
                    }
                } else {
                    DialogFactory.getSelectQuestionnaireDialog(activity, currentActivity!!.customerId!!).show()
                }
            }

            // Opens the product list in EDIT mode for the activity's customer, with the same
            // gating as orders.
            R.id.menu_products -> {
                if (CRMConfig.getInstance(activity).isActivityFeatureEnabled()) {
                    if (currentActivity!!.isActivityInProgress || wasStarted) {
                        val intent = Intent(parent!!.activity, ProductsActivity::class.java)
                        intent.putExtra(Globals.KEY_CUSTOMER_ID, currentActivity!!.customerId)
                        intent.putExtra(Globals.KEY_PRODUCT_MODE, ProductsActivity.ProductsMode.EDIT)
                        startActivity(intent)
                    } else {
                        ActivitiesView.showDialogActivityIsNotInProgress(activity, resources.getString(R.string.activity_is_not_in_progres))
                    }
                } else {
                    val intent = Intent(parent!!.activity, ProductsActivity::class.java)
                    intent.putExtra(Globals.KEY_CUSTOMER_ID, currentActivity!!.customerId)
                    intent.putExtra(Globals.KEY_PRODUCT_MODE, ProductsActivity.ProductsMode.EDIT)
                    startActivity(intent)
                }
            }

            // Start has three outcomes. If nothing is active anywhere and nothing is planned for
            // this customer, a new meeting starts. If an activity is already active, the user is
            // asked to finish it first. Otherwise the planned activity for this customer starts.
            R.id.menu_start -> {
                var dialog: AlertDialog? = null
                // The active-activity lookup takes only a context, so it can return an activity
                // belonging to another customer.
                val activeActivity = ActivitiesView.getActiveActivity(mContext!!)
                val plannedActivity = ActivitiesView.getPlannedActivity(mContext!!, currentActivity!!.customerId!!)

                // nothing in progress and nothing planned for this customer: start a new meeting
                if (activeActivity == null && plannedActivity == null) {
                    startNewActivityInProgress()
                    wasStarted = true

                    val message = resources.getString(R.string.ui_menu_new_activity) + " " + resources.getString(R.string.activity_type_meeting) + " " + resources.getString(R.string.has_been_started)
                    ActivitiesView.showDialogActivityIsNotInProgress(parent!!.activity, message)

                    updateUI()
                } else {
                    val message = StringBuilder()

                    // The message names the customer and subject of the unfinished activity and
                    // asks for confirmation. That customer must exist in AppDB or the !! throws.
                    if (activeActivity != null) {
                        message.append(resources.getString(R.string.ui_header_customer_title)).append(" ")

                        val customerName = AppDB.getCustomerById(mContext!!, activeActivity.activityCustomerId)!!.customerName
                        message.append(customerName).append(" ")
                        message.append(resources.getString(R.string.has_unfinished_activity)).append(" ")

                        val subject = activeActivity.activitySubject
                        message.append(subject).append(".")
                        message.append(resources.getString(R.string.ui_dialog_activity_confirm_finish))

                        // The finishing status is chosen from the active activity's type; an
                        // unknown type leaves dialog null, so nothing is shown.
                        if (activeActivity.activityType == MSMActivity.Types.MEETING) {
                            dialog = ActivitiesView.getActivityUpdateDialog(activity, MSMActivity.Statuses.MEETING_HELD, resources.getString(R.string.ui_dialog_activity_update_status_title), message.toString(), activeActivity)
                        } else if (activeActivity.activityType == MSMActivity.Types.CALL) {
                            dialog = ActivitiesView.getActivityUpdateDialog(activity, MSMActivity.Statuses.CALL_HELD, resources.getString(R.string.ui_dialog_activity_update_status_title), message.toString(), activeActivity)
                        } else if (activeActivity.activityType == MSMActivity.Types.TASK) {
                            dialog = ActivitiesView.getActivityUpdateDialog(activity, MSMActivity.Statuses.TASK_COMPLETED, resources.getString(R.string.ui_dialog_activity_update_status_title), message.toString(), activeActivity)
                        }
                    } else if (plannedActivity != null) {
                        startPlannedActivity(plannedActivity)
                        wasStarted = true

                        val message2 = resources.getString(R.string.ui_menu_new_activity) + " " + ActivitiesView.getType(mContext!!, plannedActivity.activityType!!) + " " + resources.getString(R.string.has_been_started)
                        ActivitiesView.showDialogActivityIsNotInProgress(parent!!.activity, message2)

                        updateUI()
                    }
                }

                // Cancelling the dialog redraws the screen, so the menu reflects any status the
                // dialog changed.
                if (dialog != null) {
                    dialog.setOnCancelListener { updateUI() }
                    dialog.show()
                }
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Inserts a new in-progress MEETING row for the current customer, starting now and kept off
     * the week route. The insert comes before the send-only sync so the sync can pick up the new
     * row, and listeners are notified through the broadcast.
     */
    private fun startNewActivityInProgress() {
        val newActivity = MSMActivity()
        newActivity.setSyncRequired(true)
        newActivity.activityCustomerId = currentActivity?.customerId
        // The start time is formatted as "yyyy-MM-dd HH:mm:ss" in the device's default time zone.
        newActivity.activityStartDate = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())
        newActivity.activityType = MSMActivity.Types.MEETING
        newActivity.activityAddToWeekRoute = "0"
        newActivity.activityAddToWeekRouteWeekDay = null
        newActivity.activityAddToWeekRouteWeek = null
        newActivity.activityAddToWeekRouteStartTime = null
        newActivity.setInProgressStatus()
        newActivity.activitySubject = getString(R.string.activity_type_meeting)
        newActivity.activityComment = ""

        ActivitiesView.insertNewActivity(activity, newActivity, true)
        SyncService.startSyncSendOnly(activity, javaClass.name, false)

        // notify listeners that activities changed
        LocalBroadcastManager.getInstance(activity.getBaseContext()).sendBroadcast(Intent(MSMActivity.INTENT_FILTER))
    }

    /**
     * Marks an existing planned row for update, sets its start to now, switches it to in progress
     * and writes it back by its autoincrement id. It then syncs and broadcasts in the same order
     * as a new insert.
     */
    private fun startPlannedActivity(activityToStart: MSMActivity) {
        activityToStart.setUpdateRequired(true)
        activityToStart.activityStartDate = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())
        activityToStart.setInProgressStatus()

        ActivitiesView.updateActivityByAutoincrementId(activity, activityToStart, false)
        SyncService.startSyncSendOnly(activity, javaClass.name, false)

        // notify listeners that activities changed
        LocalBroadcastManager.getInstance(activity.getBaseContext()).sendBroadcast(Intent(MSMActivity.INTENT_FILTER))
    }

    /**
     * Builds a yes/no confirmation. The positive button loads the MSMActivity row by
     * activityAutoincrementID, sets the new status, end time and current location, writes it,
     * starts a sync, then replaces this screen with a fresh ActivityDetailsFragment for the same
     * row. The negative button only cancels.
     */
    fun getActivityUpdateDialog(newActivityStatus: String, title: String, message: String, shouldUpdateStartDate: Boolean): AlertDialog {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(title)
        builder.setMessage(message)

        // -- Positive
        val positive = resources.getString(R.string.ui_action_positive)
        builder.setPositiveButton(positive, object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, id: Int) {
                var newRecordId: Long = 0

                val cursor = parent!!.activity.contentResolver.query(MSMActivity.CONTENT_URI, null, MSMActivity.Columns._ID + "=" + activityAutoincrementID, null, null)
                if (cursor.moveToFirst()) {
                    // This local named activity hides the fragment's activity property inside the
                    // listener, which is why the lines below call getActivity() explicitly.
                    val activity = MSMActivity.newInstance(cursor)
                    activity.setUpdateRequired(true)
                    activity.activityStatus = newActivityStatus

                    // if the start date is later than now, move it to now
                    val comparison = activity.activityStartDate!!.compareTo(TimeHelper.nowDate, true)
                    if (comparison > 0 && shouldUpdateStartDate) {
                        activity.activityStartDate = TimeHelper.nowDate
                    }
                    activity.activityEndDate = TimeHelper.nowDate
                    activity.location = LocationUpdatesHelper.getInstance(getActivity().baseContext).getCurrentLocation()

                    // The row is written through its item URI, the content URI followed by "/" and
                    // the id; for example, id 42 gives the base URI plus "/42".
                    getActivity().contentResolver.update(Uri.parse(MSMActivity.CONTENT_URI.toString() + "/" + activity.autoIncrementId), activity.contentVals, null, null)
                    SyncService.startSyncSendOnly(getActivity(), javaClass.name, false)

                    newRecordId = activity.autoIncrementId
                }
                cursor.close()

                // newRecordId stays 0 when no row was found, and then no navigation happens.
                if (newRecordId != 0L) {
                    val fragment = ActivityDetailsFragment()
                    val args = Bundle()
                    args.putString(Globals.KEY_ACTIVITY_ID, newRecordId.toString())
                    fragment.setArguments(args)
                    navigationInterface!!.switchContent(fragment)
                }

                // Cancelling also fires any cancel listener attached to this dialog.
                dialog.cancel()
            }
        })

        // -- Negative
        val negative = resources.getString(R.string.ui_action_negative)
        builder.setNegativeButton(negative) { di, id -> di.cancel() }

        return builder.create()
    }

    /**
     * Both save callbacks redraw from the database, so edits made in the activity dialog appear at
     * once.
     */
    override fun onActivitySaveSubmitted() {
        updateUI()
    }

    override fun onActivitySaveFinishSubmitted() {
        updateUI()
    }

    /**
     * A cancelled edit changes nothing, so the screen is left as it is.
     */
    override fun onActivityCancelSubmitted() {

    }

}
