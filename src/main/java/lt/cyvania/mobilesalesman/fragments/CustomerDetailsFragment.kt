/*
 * Shows one customer's details above a tabbed pager of related lists, and runs the customer's
 * activity workflow (start, finish, new order, products, questionnaire) from the options menu.
 * onCreateView reads the customer ID from the arguments and wires the pager. onResume and the save
 * callback call updateUI, which rebuilds the detail rows and invalidates the options menu so
 * onPrepareOptionsMenu recomputes item visibility and the start/end item. The Held item stores the
 * activity in progress in the property activeActivity, which the positive button built by
 * getActivityUpdateDialog later reads. Starting or finishing an activity writes through
 * ActivitiesView or the content resolver, starts a send-only sync and broadcasts
 * MSMActivity.INTENT_FILTER so other listeners reload.
 */
package lt.cyvania.mobilesalesman.fragments

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.LocalBroadcastManager
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import com.astuetz.PagerSlidingTabStrip

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date

import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.SyncService
import lt.cyvania.mobilesalesman.activities.ProductsActivity
import lt.cyvania.mobilesalesman.adapters.CustomerDetailsTabAdapter
import lt.cyvania.mobilesalesman.adapters.DetailsAdapter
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
import lt.cyvania.mobilesalesman.data.models.MSMActivity.Statuses
import lt.cyvania.mobilesalesman.data.models.MSMActivity.Types
import lt.cyvania.mobilesalesman.data.providers.AppDB
import lt.cyvania.mobilesalesman.helpers.LocationUpdatesHelper
import lt.cyvania.mobilesalesman.helpers.TimeHelper
import lt.cyvania.mobilesalesman.system.configurations.CRMConfig
import lt.cyvania.mobilesalesman.system.configurations.Globals

class CustomerDetailsFragment : BaseFragment(), FragmentNavigationInterface, ActivityAddEditListener {
    /**
     * Read from the arguments under Globals.KEY_CUSTOMER_ID. Many handlers unwrap it with !!, so
     * the fragment must be created with that argument.
     */
    private var customerID: String? = null
    private var detailsContainer: LinearLayout? = null

    private var tabAdapter: CustomerDetailsTabAdapter? = null
    private var relatedListPager: ViewPager? = null
    private var relatedTabs: PagerSlidingTabStrip? = null

    var activityView: ActivitiesView? = null
    /**
     * The activity that the Held item's dialog finishes. It is assigned only in the Held branch,
     * just before that dialog is shown. The local vals named activeActivity in
     * onPrepareOptionsMenu and onOptionsItemSelected shadow it.
     */
    var activeActivity: MSMActivity? = null

    /**
     * The customerID!! passed to the tab adapter throws when the argument is missing, so the
     * customer ID is a hard precondition for creating the view.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        if (arguments.containsKey(Globals.KEY_CUSTOMER_ID)) {
            customerID = arguments.getString(Globals.KEY_CUSTOMER_ID)
        }
        val rootView = inflater.inflate(R.layout.fragment_activity_details, container, false)

        // When the small-screen view is enabled in CRMConfig, the view with id scrollview_content
        // is set to GONE.
        if (CRMConfig.getInstance(mContext!!).isEnableSmallScreenView) {
            val contentSVshowHide = rootView.findViewById<View>(R.id.scrollview_content)
            contentSVshowHide.visibility = View.GONE
        }

        detailsContainer = rootView.findViewById(R.id.container_details) as LinearLayout

        relatedTabs = rootView.findViewById(R.id.tabs) as PagerSlidingTabStrip
        relatedListPager = rootView.findViewById(R.id.pager) as ViewPager
        // The pager gets its adapter before setViewPager, because PagerSlidingTabStrip reads its
        // tabs from the pager's adapter and refuses a pager without one.
        tabAdapter = CustomerDetailsTabAdapter(aContext!!, activity.fragmentManager, customerID!!)
        relatedListPager!!.adapter = tabAdapter

        relatedTabs!!.setViewPager(relatedListPager!!)
        relatedTabs!!.setTabBackground(R.drawable.tab_background_selector)
        relatedTabs!!.indicatorColor = mContext!!.resources.getColor(R.color.main_theme_mobilesalesman)

        return rootView
    }

    /**
     * The detail rows are rebuilt every time the fragment resumes, so changes made on other
     * screens show up when the user returns.
     */
    override fun onResume() {
        super.onResume()
        updateUI()
        val actionBar = activity.actionBar
        actionBar!!.setTitle(R.string.cd_view_customer_details)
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

    /**
     * Runs only when the customer ID argument is present. DetailsAdapter serves only as a view
     * factory here: getView is called with a null convertView and parent for each position, and
     * the rows are appended to the container in order.
     */
    private fun updateUI() {
        if (arguments.containsKey(Globals.KEY_CUSTOMER_ID)) {
            customerID = arguments.getString(Globals.KEY_CUSTOMER_ID)
            val detailsItems = CustomerDetails.getCustomerDetails(activity, navigationInterface, ArrayList(), customerID!!, "") as MutableList<DetailsItemInterface>
            val details = DetailsAdapter(aContext, 0, detailsItems)
            // Clearing the container first stops rows from piling up, since updateUI runs on every
            // resume and after every menu action. With a count of 0 the loop body never runs and
            // the container stays empty.
            detailsContainer!!.removeAllViews()
            for (i in 0..details.count - 1) {
                val detail = details.getView(i, null, null)
                detailsContainer!!.addView(detail)
            }
            // Makes onPrepareOptionsMenu run again, so the start/end item reflects any activity
            // that was just started or finished.
            ActivityCompat.invalidateOptionsMenu(activity)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.customer_details_menu, menu)
    }

    /**
     * Sets item visibility from CRMConfig flags. The start item is shown only when the activity
     * feature is enabled.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)

        showMenuItem(menu, R.id.menu_new_order, CRMConfig.getInstance(mContext!!).customerDetailsShowMenuNewOrder())
        showMenuItem(menu, R.id.menu_products, CRMConfig.getInstance(mContext!!).customerDetailsShowMenuProducts())
        showMenuItem(menu, R.id.menu_new_questionnaire, CRMConfig.getInstance(mContext!!).customerDetailsShowMenuRegisterInformation())
        showMenuItem(menu, R.id.menu_new_activity, CRMConfig.getInstance(mContext!!).customerDetailsShowMenuNewActivity())


        val showEM = CRMConfig.getInstance(mContext!!).getBoolean(CRMConfig.Params.CUSTOMER_DETAILS_SHOW_EQUIPMENT_TAB)
        showMenuItem(menu, R.id.menu_equipment_discrepancy, false)

        val showInvSubmit = CRMConfig.getInstance(mContext!!).isEnabledBlindInventoryCheck
        showMenuItem(menu, R.id.menu_inventory_submit, false)

        val showCBs = CRMConfig.getInstance(mContext!!).getBoolean(CRMConfig.Params.CUSTOMER_DETAILS_SHOW_DEBT_COLLECT_TAB)
        showMenuItem(menu, R.id.menu_cash_register, false)
        showMenuItem(menu, R.id.menu_start, CRMConfig.getInstance(mContext!!).isActivityFeatureEnabled)

        // Asks only about this customer (an empty ID when customerID is null). The first menu
        // item, chosen by index, shows a stop icon and the end title when an activity is running,
        // and a play icon and the start title otherwise. Reordering customer_details_menu
        // therefore changes which item gets this icon.
        val activeActivity = ActivitiesView.getActiveActivityByCustomer(mContext!!, customerID ?: "")
        if (activeActivity != null) {
            menu.getItem(0).setIcon(R.drawable.ic_av_stop)
            menu.getItem(0).title = getString(R.string.ui_menu_end)
        } else {
            menu.getItem(0).setIcon(R.drawable.ic_av_play)
            menu.getItem(0).title = getString(R.string.ui_menu_start)
        }
    }

    /**
     * Unlike onPrepareOptionsMenu, this looks up the activity in progress for any customer. Every
     * path ends by returning the result of super.onOptionsItemSelected.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val activeActivity = ActivitiesView.getActiveActivity(mContext!!)

        when (item.itemId) {
            R.id.menu_held -> {
                // With no activity in progress, type is null, no branch matches and the tap falls
                // through to the final super call. The dialog finishes the activity kept here.
                this.activeActivity = activeActivity
                val type = if (activeActivity != null) (activeActivity.activityType) else null
                if (type == Types.CALL) {
                    val dialog = getActivityUpdateDialog(Statuses.CALL_HELD,
                            resources.getString(R.string.ui_dialog_activity_update_status_title),
                            resources.getString(R.string.ui_dialog_activity_confirm_finish), false)
                    dialog.show()
                    return super.onOptionsItemSelected(item)
                }
                if (type == Types.MEETING) {
                    val dialog = getActivityUpdateDialog(Statuses.MEETING_HELD,
                            resources.getString(R.string.ui_dialog_activity_update_status_title),
                            resources.getString(R.string.ui_dialog_activity_confirm_finish), false)
                    dialog.show()
                    return super.onOptionsItemSelected(item)
                }
                if (type == Types.TASK) {
                    val dialog = getActivityUpdateDialog(Statuses.TASK_COMPLETED,
                            resources.getString(R.string.ui_dialog_activity_update_status_title),
                            resources.getString(R.string.ui_dialog_activity_confirm_finish), false)
                    dialog.show()
                    return super.onOptionsItemSelected(item)
                }
            }
            // With the activity feature on, a new activity may be created only while nothing is in
            // progress; otherwise an error dialog is shown. With the feature off, the dialog opens
            // without that check.
            R.id.menu_new_activity -> {
                if (CRMConfig.getInstance(activity).isActivityFeatureEnabled) {
                    if (activeActivity == null) {
                        ActivityDialogFragment.showDialog(this,
                                fragmentManager,
                                customerID!!,
                                null)
                        return super.onOptionsItemSelected(item)
                    } else {
                        val builder = AlertDialog.Builder(activity)
                                .setTitle(R.string.start_new_activity_error)
                                .setNeutralButton(R.string.ui_action_neutral) { dialog, which -> dialog.dismiss() }

                        builder.show()

                        return super.onOptionsItemSelected(item)
                    }
                } else {
                    ActivityDialogFragment.showDialog(this,
                            fragmentManager,
                            customerID!!,
                            null)
                }
            }
            R.id.menu_new_order -> {
                if (CRMConfig.getInstance(activity).isActivityFeatureEnabled) {
                    // The check uses ==, which is case-sensitive, while menu_start matches
                    // customer IDs ignoring case. An activity in progress for another customer
                    // therefore blocks orders here.
                    if (activeActivity != null && activeActivity.activityCustomerId == customerID) {
                        OrderTypeSelectionDialog.showDialog(this, fragmentManager, customerID!!)
                        return super.onOptionsItemSelected(item)
                    } else {
                        val warning = resources.getString(R.string.activity_is_not_in_progres)
                        ActivitiesView.showDialogActivityIsNotInProgress(activity, warning)
                        return super.onOptionsItemSelected(item)
                    }
                } else {
                    OrderTypeSelectionDialog.showDialog(this, fragmentManager, customerID!!)
                }

            }
            R.id.menu_new_questionnaire -> {
                // Same gate as new orders: with the feature on, the questionnaire picker opens
                // only while this customer's activity is in progress.
                if (CRMConfig.getInstance(activity).isActivityFeatureEnabled) {
                    if (activeActivity != null && activeActivity.activityCustomerId == customerID) {
                        DialogFactory.getSelectQuestionnaireDialog(activity, customerID!!).show()

                        return super.onOptionsItemSelected(item)
                    } else {
                        val warning = resources.getString(R.string.activity_is_not_in_progres)
                        ActivitiesView.showDialogActivityIsNotInProgress(activity, warning)
                        return super.onOptionsItemSelected(item)
                    }
                } else {
                    DialogFactory.getSelectQuestionnaireDialog(activity, customerID!!).show()
                }
            }
            R.id.menu_products -> {
                if (CRMConfig.getInstance(activity).isActivityFeatureEnabled) {
                    if (activeActivity != null && activeActivity.activityCustomerId == customerID) {
                        // The intent is built from the parent's activity, so parent must be set.
                        // The products screen opens in EDIT mode for this customer.
                        val productsIntent = Intent(parent!!.activity, ProductsActivity::class.java)
                        productsIntent.putExtra(Globals.KEY_CUSTOMER_ID, customerID)
                        productsIntent.putExtra(Globals.KEY_PRODUCT_MODE, ProductsActivity.ProductsMode.EDIT)
                        startActivity(productsIntent)

                        return super.onOptionsItemSelected(item)
                    } else {
                        val warning = resources.getString(R.string.activity_is_not_in_progres)
                        ActivitiesView.showDialogActivityIsNotInProgress(activity, warning)
                        return super.onOptionsItemSelected(item)
                    }
                } else {
                    val productsIntent = Intent(parent!!.activity, ProductsActivity::class.java)
                    productsIntent.putExtra(Globals.KEY_CUSTOMER_ID, customerID)
                    productsIntent.putExtra(Globals.KEY_PRODUCT_MODE, ProductsActivity.ProductsMode.EDIT)
                    startActivity(productsIntent)
                }
            }
            // There are three cases. With nothing in progress and nothing planned for this
            // customer, a new meeting starts. With an activity in progress, that activity is
            // finished when it belongs to this customer, and a confirmation dialog is built when
            // it belongs to another one. With nothing in progress but a planned activity, the
            // planned one starts. When both are present, the in-progress branch wins.
            R.id.menu_start -> {
                var dialog: AlertDialog? = null
                val tempActivity = ActivitiesView.getPlannedActivity(mContext!!, customerID!!)
                if (activeActivity == null && tempActivity == null) {
                    startNewActivityInProgress()
                    val warning = resources.getString(R.string.ui_menu_new_activity) + " " +
                                  resources.getString(R.string.activity_type_meeting) + " " +
                                  resources.getString(R.string.has_been_started)
                    ActivitiesView.showDialogActivityIsNotInProgress(activity, warning)
                    updateUI()
                } else if (activeActivity != null) {
                    // The type picks the final status: MEETING to MEETING_HELD, CALL to CALL_HELD,
                    // TASK to TASK_COMPLETED. Any other type leaves the activity untouched.
                    if (activeActivity.activityCustomerId!!.equals(customerID, ignoreCase = true)) {
                        if (activeActivity.activityType == Types.MEETING) {
                            ActivitiesView.finishActiveActivity(activeActivity, Statuses.MEETING_HELD, activity)
                        } else
                            if (activeActivity.activityType == Types.CALL) {
                                ActivitiesView.finishActiveActivity(activeActivity, Statuses.CALL_HELD, activity)
                            } else if (activeActivity.activityType == Types.TASK) {
                                ActivitiesView.finishActiveActivity(activeActivity, Statuses.TASK_COMPLETED, activity)
                            }
                    } else {
                        // Builds a message of the form customer title, name, unfinished-activity
                        // text, subject, then the finish confirmation. The !! on the AppDB lookup
                        // throws if the other customer is not in the database.
                        val builder = StringBuilder()
                        builder.append(resources.getString(R.string.ui_header_customer_title)).append(" ").append(AppDB.getCustomerById(mContext!!, activeActivity.activityCustomerId)!!.customerName).append(" ").
                                append(resources.getString(R.string.has_unfinished_activity)).append(" ").
                                append(activeActivity.activitySubject).append(". ").
                                append(resources.getString(R.string.ui_dialog_activity_confirm_finish))
                        if (activeActivity.activityType == Types.MEETING) {
                            // This uses ActivitiesView's dialog, which receives the activity
                            // directly, not this fragment's getActivityUpdateDialog, which relies
                            // on the activeActivity property.
                            dialog = ActivitiesView.getActivityUpdateDialog(activity,
                                    Statuses.MEETING_HELD,
                                    resources.getString(R.string.ui_dialog_activity_update_status_title),
                                    builder.toString(),
                                    activeActivity)
                        } else if (activeActivity.activityType == Types.CALL) {
                            dialog = ActivitiesView.getActivityUpdateDialog(activity,
                                    Statuses.CALL_HELD,
                                    resources.getString(R.string.ui_dialog_activity_update_status_title),
                                    builder.toString(),
                                    activeActivity)
                        } else if (activeActivity.activityType == Types.TASK) {
                            dialog = ActivitiesView.getActivityUpdateDialog(activity,
                                    Statuses.TASK_COMPLETED,
                                    resources.getString(R.string.ui_dialog_activity_update_status_title),
                                    builder.toString(),
                                    activeActivity)
                        }
                    }
                } else if (tempActivity != null) {
                    startPlannedActivity(tempActivity)
                    val warning = resources.getString(R.string.ui_menu_new_activity) + " " +
                                  ActivitiesView.getType(mContext!!, tempActivity.activityType!!) + " " +
                                  resources.getString(R.string.has_been_started)
                    ActivitiesView.showDialogActivityIsNotInProgress(parent!!.activity, warning)
                }

                // Runs after every start branch, so the details and the start/end menu item update
                // and other listeners reload activities.
                updateUI()

                LocalBroadcastManager.getInstance(activity.baseContext).sendBroadcast(Intent(MSMActivity.INTENT_FILTER))

                // A dialog exists only in the other-customer case. Cancelling it refreshes the UI,
                // so the menu picks up whatever state the dialog left.
                if (dialog != null) {
                    dialog.setOnCancelListener {
                        updateUI()
                    }
                    dialog.show()
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The positive button reloads the activity row by activeActivity's id. It sets the new status,
     * the end date and the current location, and may also set the start date. It then writes the
     * row back, starts a send-only sync and navigates to ActivityDetailsFragment for that id. If
     * activeActivity is null, the selection becomes "_id=null", which matches no row in SQL, so id
     * stays 0 and nothing navigates. The negative button only cancels.
     */
    fun getActivityUpdateDialog(newActivityStatus: String, title: String, message: String,
                                         shouldUpdateStartDate: Boolean): AlertDialog {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(title)
        builder.setMessage(message)

        builder.setPositiveButton(resources.getString(R.string.ui_action_positive)) { dialog, id ->
            var id: Long = 0

            // The row is looked up by the property activeActivity, which the Held item sets to the
            // activity in progress. A null cursor throws here.
            val c = parent!!.activity.contentResolver.query(MSMActivity.CONTENT_URI, null, MSMActivity.Columns._ID + "=" + activeActivity?.autoIncrementId, null, null)!!
            if (c.moveToFirst()) {
                val activity = MSMActivity.newInstance(c)
                activity.setUpdateRequired(true)
                activity.activityStatus = newActivityStatus
                // if start date greater than date of finishing:
                if (activity.activityStartDate!!.compareTo(TimeHelper.getNowDate(), true) > 0 && shouldUpdateStartDate) {
                    activity.activityStartDate = TimeHelper.getNowDate()
                }
                activity.activityEndDate = TimeHelper.getNowDate()
                // Inside this lambda, activity names the local MSMActivity, so the fragment's host
                // activity must be reached through this@CustomerDetailsFragment.
                val locationHelper = LocationUpdatesHelper.getInstance(this@CustomerDetailsFragment.activity.baseContext)
                activity.location = locationHelper.getCurrentLocation()

                // The row URI is the content URI plus "/" and the id; for example, autoIncrementId
                // 42 gives CONTENT_URI/42.
                val i = Uri.parse(MSMActivity.CONTENT_URI.toString() + "/" + activity.autoIncrementId)
                this@CustomerDetailsFragment.activity.contentResolver.update(i, activity.getContentVals(), null, null)

                SyncService.startSyncSendOnly(this@CustomerDetailsFragment.activity, javaClass.name, false)
                id = activity.autoIncrementId
            }
            c.close()

            // An id of 0 means no row matched, so the user stays on this screen; the dialog is
            // cancelled in both cases.
            if (id != 0L) {
                val fragment = ActivityDetailsFragment()
                val args = Bundle()
                args.putString(Globals.KEY_ACTIVITY_ID, id.toString())
                fragment.arguments = args

                navigationInterface!!.switchContent(fragment)
            }
            dialog.cancel()
        }

        builder.setNegativeButton(resources.getString(R.string.ui_action_negative)) { dialog, id -> dialog.cancel() }
        return builder.create()
    }

    /**
     * Creates a meeting for this customer that starts now, is off the week route and is in
     * progress, with the meeting type name as its subject. The new row is inserted, pushed with a
     * send-only sync and announced by broadcast.
     */
    internal fun startNewActivityInProgress(){
        val activity = MSMActivity()
        activity.setSyncRequired(true)
        activity.activityCustomerId = customerID
        // SimpleDateFormat formats with the device's default locale and time zone.
        activity.activityStartDate = (SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date()))
        activity.activityType = Types.MEETING
        activity.activityAddToWeekRoute = "0"
        activity.activityAddToWeekRouteWeekDay = null
        activity.activityAddToWeekRouteWeek = null
        activity.activityAddToWeekRouteStartTime = null
        activity.setInProgressStatus()
        activity.activitySubject = getString(R.string.activity_type_meeting)
        activity.activityComment = ""

        ActivitiesView.insertNewActivity(this@CustomerDetailsFragment.activity, activity, true)

        SyncService.startSyncSendOnly(this@CustomerDetailsFragment.activity, javaClass.name, false)
        LocalBroadcastManager.getInstance(this@CustomerDetailsFragment.activity.baseContext)
                .sendBroadcast(Intent(MSMActivity.INTENT_FILTER))
    }

    /**
     * Reuses the planned row: only the start time, the in-progress status and the update flag
     * change. The row is then written back by its autoincrement id, synced and broadcast.
     */
    private fun startPlannedActivity(activityToStart: MSMActivity) {
        activityToStart.setUpdateRequired(true)
        activityToStart.activityStartDate = (SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date()))
        activityToStart.setInProgressStatus()

        ActivitiesView.updateActivityByAutoincrementId(this@CustomerDetailsFragment.activity, activityToStart, false)

        SyncService.startSyncSendOnly(this@CustomerDetailsFragment.activity, javaClass.name, false)
        LocalBroadcastManager.getInstance(this@CustomerDetailsFragment.activity.baseContext)
                .sendBroadcast(Intent(MSMActivity.INTENT_FILTER))
    }

    /**
     * Called back by ActivityDialogFragment after a save. It closes the dialog and rebuilds the
     * details so the new activity shows.
     */
    override fun onActivitySaveSubmitted() {
        ActivityDialogFragment.dismissDialog(fragmentManager)
        updateUI()
    }

    override fun onActivitySaveFinishSubmitted() {

    }

    /**
     * A cancel only closes the dialog; nothing changed, so the UI is not rebuilt.
     */
    override fun onActivityCancelSubmitted() {
        ActivityDialogFragment.dismissDialog(fragmentManager)
    }
}
