/*
 * Finalises an order opened in OrderActivity: the user picks where the order was filled and can
 * enter forward emails, a reminder interval, a Markiruoti value and a comment, then chooses Save
 * or Save & Send. onCreate resolves the order id and the OnSaveCancelListener callback, and
 * onCreateView loads the order, fills the spinners and wires the buttons. Both save buttons first
 * check the fill place, then run checkPlannedActivityAndCreateIfNeeded, saveReminder and
 * submitSendOrder in that order, so the activity id exists before the order row is written.
 * submitSendOrder saves the order through the content resolver, starts a send-only sync when a
 * network is present, notifies the callback and dismisses the dialog by its shared tag.
 */
package lt.cyvania.mobilesalesman.components.dialogs

import android.annotation.SuppressLint
import android.app.DialogFragment
import android.app.Fragment
import android.app.FragmentManager
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.MultiAutoCompleteTextView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.SyncService
import lt.cyvania.mobilesalesman.activities.OrderActivity
import lt.cyvania.mobilesalesman.classes.listeners.OnSaveCancelListener
import lt.cyvania.mobilesalesman.components.AppAutoComplete
import lt.cyvania.mobilesalesman.data.models.MSMActivity
import lt.cyvania.mobilesalesman.data.models.MSMAutoComplete
import lt.cyvania.mobilesalesman.data.models.MSMOrder
import lt.cyvania.mobilesalesman.data.models.MSMOrderProduct
import lt.cyvania.mobilesalesman.data.models.OrdersView
import lt.cyvania.mobilesalesman.data.providers.AppDB
import lt.cyvania.mobilesalesman.helpers.KeyValueArrayAdapter
import lt.cyvania.mobilesalesman.helpers.LocationUpdatesHelper
import lt.cyvania.mobilesalesman.helpers.TimeHelper
import lt.cyvania.mobilesalesman.system.configurations.CRMConfig
import lt.cyvania.mobilesalesman.system.configurations.Globals
import lt.cyvania.utils.AppKeyboard
import lt.cyvania.utils.AppLog
import lt.cyvania.utils.AppNetwork
import lt.cyvania.utils.AppString

/**
 * Instances come from the companion's newInstance, which puts the order id argument in place for
 * onCreate to read; the host activity must be an OrderActivity, because onCreateView casts it to
 * read the selected date.
 */
class OrderConfirmDialog : DialogFragment() {

    /* ====================================================================
        Properties
     ==================================================================== */
    private var order: MSMOrder? = null

    /* View Holders */
    private var vRadioFillPlace: RadioGroup? = null
    /**
     * Fill place radio buttons; selectedFillPlace matches the group's checked id against their
     * ids.
     */
    private var vFillPlaceCustomer: RadioButton? = null
    private var vFillPlacePhone: RadioButton? = null
    /**
     * Forward email input; on submit its text is stored on the order as emailForward and recorded
     * as EMAIL auto-complete data.
     */
    private var vEmailForward: MultiAutoCompleteTextView? = null
    /**
     * Reminder spinner; the key of its selected item is a day count that saveReminder parses as an
     * integer, and an empty key means no reminder.
     */
    private var vRemindAfter: Spinner? = null
    /**
     * Spinner whose selected key becomes the order's markiruoti value; it stays hidden unless the
     * CRM config enables it.
     */
    private var vMarkiruoti: Spinner? = null
    /**
     * Free text copied into the comment of any reminder task that saveReminder creates.
     */
    private var vReminderComment: TextView? = null
    /**
     * Order comment input, prefilled from the stored order and written back on submit.
     */
    private var vComment: EditText? = null

    /**
     * Both adapters hold parallel key and value string arrays from resources; code reads the key
     * back through getItem(position).key.
     */
    private var mMarkiruotiAdapter: KeyValueArrayAdapter? = null
    private var mReminderAdapter: KeyValueArrayAdapter? = null

    /**
     * Id of the order being confirmed, read from the fragment arguments; it is used to load the
     * order and later to update its row.
     */
    private var orderID: String? = null
    /**
     * Date text in yyyy-MM-dd form taken from OrderActivity; for degustation orders it preselects
     * the reminder spinner.
     */
    private var reminderDate: String? = null
    /**
     * Receiver of save and cancel events, taken from the host activity or, failing that, from the
     * target fragment.
     */
    private var callback: OnSaveCancelListener? = null

    /**
     * Maps the checked radio button to an MSMOrder.FilledAt constant, or to -1 when neither button
     * is checked, which both save handlers treat as a missing required field.
     */
    protected val selectedFillPlace: Int
        get() {
            when (vRadioFillPlace!!.checkedRadioButtonId) {
                vFillPlaceCustomer!!.id -> return MSMOrder.FilledAt.CUSTOMER
                vFillPlacePhone!!.id -> return MSMOrder.FilledAt.PHONE
            }
            return -1
        }

    /**
     * Key of the selected Markiruoti item, or "0" when that key is empty, so the order always gets
     * a non-empty value.
     */
    private val markiruotiValue: String
        private get() {
            return if (!AppString!!.isEmpty(mMarkiruotiAdapter!!.getItem(vMarkiruoti!!.selectedItemPosition).key)) mMarkiruotiAdapter!!.getItem(vMarkiruoti!!.selectedItemPosition).key else "0"
        }

    /* ====================================================================
        Public Methods: Initialization
     ==================================================================== */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The id is optional here, but onCreateView dereferences it with !!, so a dialog built
        // without it fails when its view is created.
        if (arguments.containsKey(Globals.KEY_ORDER_ID)) orderID = arguments.getString(Globals.KEY_ORDER_ID)
        // The host activity takes precedence over the target fragment; if neither implements the
        // listener, the dialog throws during creation instead of failing later on a button press.
        if (activity is OnSaveCancelListener) {
            callback = activity as OnSaveCancelListener
        } else if (targetFragment is OnSaveCancelListener) {
            callback = targetFragment as OnSaveCancelListener
        } else {
            AppLog!!.e("Calling fragment or activity must implement OnSaveCancelListener interface.")
            throw ClassCastException("Calling fragment or activity must implement OnSaveCancelListener interface")
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        /* Show On Top */
        val view = inflater.inflate(R.layout.dialog_order_confirm, container, false)
        // Pins the dialog window to the top of the screen, horizontally centred, instead of the
        // screen centre.
        dialog.getWindow().setGravity(Gravity.CENTER_HORIZONTAL or Gravity.TOP)

        /* Get Order */
        order = AppDB!!.getOrderById(activity.baseContext, orderID!!)
        // The host must be an OrderActivity; its getDate supplies the reminder date used below and
        // read again in saveReminder.
        val parentActivity = activity as OrderActivity
        reminderDate = parentActivity.getDate()

        /* References */
        vRadioFillPlace = view.findViewById(R.id.radio_fill_place)
        vFillPlaceCustomer = view.findViewById(R.id.radio_fill_place_customer)
        vFillPlacePhone = view.findViewById(R.id.radio_fill_place_phone)
        val vCancel = view.findViewById<Button>(R.id.button_cancel)
        val vSave = view.findViewById<Button>(R.id.button_save)
        val vSaveSend = view.findViewById<Button>(R.id.button_save_and_send)
        vEmailForward = view.findViewById(R.id.email_forward)

        /* Email Forward To (If applies) */
        if (CRMConfig!!.getInstance(activity).showCustomerEmail) {
            // Price offers are the one type for which getEmailForOrder returns no configured
            // address; prefilling the customer's email here gives Save & Send a forward address.
            if (order!!.orderType == MSMOrder.Types.PRICE_OFFER) {
                val customer = AppDB!!.getCustomerById(activity, order!!.customerId)
                vEmailForward!!.setText(if (customer != null) customer.customerEmail else null)
            }
        }

        /* Auto-complete */
        AppAutoComplete!!.setUp(activity.baseContext, vEmailForward!!, MSMAutoComplete.Type.EMAIL)

        /* Reminder Input */
        vRemindAfter = view.findViewById(R.id.spinner_remind_after)
        vReminderComment = view.findViewById<EditText>(R.id.reminder_comment)
        mReminderAdapter = KeyValueArrayAdapter(activity.baseContext,
                android.R.layout.simple_spinner_item)
        mReminderAdapter!!.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        mReminderAdapter!!.setKeyValue(resources.getStringArray(R.array.reminder_keys),
                resources.getStringArray(R.array.reminder_values))
        vRemindAfter!!.setAdapter(mReminderAdapter)
        // Starts true and is replaced in the email block below by whether a configured email
        // exists; Save & Send reads it to decide whether a forward email is mandatory.
        var remindAfterHasValue = true

        /* Is it Degustation order */
        if (order!!.orderType == MSMOrder.Types.DEGUSTATION) {
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
            var date: Date? = null
            try {
                date = sdf.parse(reminderDate)
            } catch (e: ParseException) {
                e.printStackTrace()
            }
            var milliseconds = date!!.time
            var calendar = Calendar.getInstance()
            calendar.timeInMillis = milliseconds
            val tomorrowMilliSecond = calendar.timeInMillis
            calendar = Calendar.getInstance()
            // diff is the chosen date at local midnight minus now, and toDays truncates it; a date
            // three days ahead seen at noon gives 2.5 days, truncated to 2, plus one is 3, so
            // whichDayWasChosen(3) selects position 3. Today's date or a past date gives zero or
            // less and keeps the default selection.
            val diffNowTomorrow = tomorrowMilliSecond - calendar.timeInMillis
            val diffNowTomorrowDays = TimeUnit.MILLISECONDS.toDays(diffNowTomorrow)
            if (diffNowTomorrow > 0) {
                val chosenDayPosition = whichDayWasChosen(Math.abs(diffNowTomorrowDays.toInt()) + 1)
                vRemindAfter!!.setSelection(chosenDayPosition)
            }
        }

        /* Markiruoti */
        vMarkiruoti = view.findViewById(R.id.spinner_markiruoti)
        mMarkiruotiAdapter = KeyValueArrayAdapter(activity.baseContext,
                android.R.layout.simple_spinner_item)
        mMarkiruotiAdapter!!.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        mMarkiruotiAdapter!!.setKeyValue(resources.getStringArray(R.array.markiruoti_keys),
                resources.getStringArray(R.array.markiruoti_values))
        vMarkiruoti!!.setAdapter(mMarkiruotiAdapter)
        // The spinner is always populated but is shown only when enabled; while hidden, its
        // default selection still feeds markiruotiValue.
        if (CRMConfig!!.getInstance(activity).isMarkiruotiEnabled) {
            view.findViewById<View>(R.id.label_markiruoti).visibility = View.VISIBLE
            vMarkiruoti!!.visibility = View.VISIBLE
        }

        /* List of emails to be sent to */
        val vMainEmail = view.findViewById<TextView>(R.id.main_email)
        val emailForward = getEmailForOrder(order!!)
        // A null or empty configured email means no report address exists, so Save & Send will
        // require a forward email.
        remindAfterHasValue = !(emailForward == null || emailForward.length == 0)
        if (emailForward != null) {
            // Configured addresses are separated by semicolons and displayed separated by commas,
            // so "a@x;b@x" becomes "a@x, b@x".
            vMainEmail.text = getString(R.string.ui_dialog_order_confirm_main_emails) + " " + emailForward.replace(";", ", ")
        } else {
            vMainEmail.text = getString(R.string.ui_dialog_order_confirm_main_emails) + " " + getString(R.string.ui_dialog_order_confirm_main_email_not_available)
        }

        /* Order Comment */
        vComment = view.findViewById(R.id.comment)
        // The field is filled only when the stored comment is not empty.
        if (!AppString!!.isEmpty(order!!.comment)) vComment!!.setText(order!!.comment)

        /* Cancel */
        vCancel.setOnClickListener { view ->
            callback!!.onCancelSubmitted()
            AppKeyboard!!.hideSoftKeyboard(activity)
            dismissDialog(fragmentManager)
        }

        /* Save */
        vSave.setOnClickListener { view ->
            if (selectedFillPlace == -1) {
                // The error goes on the phone button because a RadioGroup cannot show error text
                // itself.
                vFillPlacePhone!!.error = getString(R.string.ui_input_required_field)
                return@setOnClickListener
            }
            // This runs first so the activity id exists before submitSendOrder stores it on the
            // order; Save passes send=0.
            val activityId = checkPlannedActivityAndCreateIfNeeded()
            saveReminder()
            submitSendOrder(0, markiruotiValue, activityId)
        }

        /* Save & Send */
        val remindAfterFinal = remindAfterHasValue
        vSaveSend.setOnClickListener { view ->
            if (selectedFillPlace == -1) {
                vFillPlacePhone!!.error = getString(R.string.ui_input_required_field)
                return@setOnClickListener
            }
            // Without a configured main email the user must type a forward email; otherwise the
            // order is submitted with send=1, even when the forward field is empty.
            if (!remindAfterFinal && AppString!!.isEmpty(vEmailForward!!.text.toString())) {
                vEmailForward!!.error = getString(R.string.ui_dialog_save_send_report_email_required)
            } else {
                val activityId = checkPlannedActivityAndCreateIfNeeded()
                saveReminder()
                submitSendOrder(1, markiruotiValue, activityId)
            }
        }

        /* If Orders Send Chain Config option is enabled, hide Save button for merged orders
         * and for created orders whose Customer Chain ID is not registered
         * in Orders Send Chain Config parameter.
         */if (CRMConfig!!.getInstance(activity).isOrderSendChainConfigEnabled) {
            // With chain-restricted sending, merged orders and created orders whose customer chain
            // is not listed lose the Save button, which leaves only Save & Send and Cancel.
            if (order!!.isOrderStatusMerged) {
                vSave.visibility = View.GONE
            } else if (order!!.isOrderStatusCreated) {
                // The customer and its chain id are dereferenced with !!, so this path requires a
                // customer row that has a chain id.
                val customerChainId = AppDB!!.getMSMCustomerById(activity, order!!.customerId!!)!!.chainId
                if (!CRMConfig!!.getInstance(activity).customerChainId_In_OrderSendChainConfig(customerChainId!!)) {
                    vSave.visibility = View.GONE
                }
            }
        }
        return view
    }

    /* ====================================================================
        Submit Order & Send
     ==================================================================== */
    protected fun submitSendOrder(send: Int, markVal: String, activityId: String) {

        /* Update order */
        order!!.setSyncRequired(true)
        // The create date is reset to now on every submission, including a resubmitted merged
        // order.
        order!!.orderCreateDate = TimeHelper!!.getNowDate()
        order!!.activityId = activityId
        // The merged state must be read before the status is overwritten, because it also decides
        // the product clean-up below.
        val isOrderStatusMerged = order!!.orderStatus == MSMOrder.Status.MERGED
        if (isOrderStatusMerged) {
            // Merged orders move to CONFIRMED, and every other status becomes CREATED.
            order!!.orderStatus = MSMOrder.Status.CONFIRMED
        } else {
            order!!.orderStatus = MSMOrder.Status.CREATED
        }
        order!!.fillPlace = selectedFillPlace
        order!!.emailForward = vEmailForward!!.text.toString()
        order!!.comment = vComment!!.text.toString()
        // send is 0 for Save and 1 for Save & Send.
        order!!.send = send
        order!!.markiruoti = markVal
        order!!.location = LocationUpdatesHelper!!.getInstance(activity.baseContext).getCurrentLocation()

        /* If its Order Merged Optimizations Enabled and Order was on status Merged,
         * we delete all products that are sent empty in order.
         */
        if (isOrderStatusMerged && CRMConfig!!.getInstance(activity).orderMergedOptimizeEnabled()) {
            // Deletes this order's product rows whose merged EAN quantity casts to integer 0, so
            // only products with a merged quantity are sent.
            val del = activity.contentResolver.delete(MSMOrderProduct.CONTENT_URI, MSMOrderProduct.Columns.ORDER_ID + "=" + "'" + order!!.orderId + "'" + " AND CAST(" + MSMOrderProduct.Columns.MERGED_EAN_QUANTITY + " AS INTEGER)" + " = 0",
                    null)
                    .toString()
        }
        // Writes all changed fields in one update keyed by orderID, the same id the order was
        // loaded with.
        activity.contentResolver.update(MSMOrder.CONTENT_URI,
                order!!.contentVals,
                MSMOrder.Columns.ORDER_ID + "='" + orderID + "'",
                null)
        // Stores the forward email text as EMAIL auto-complete data, the same type that was set up
        // on the input earlier.
        AppDB!!.updateAutoCompleteData(activity,
                MSMAutoComplete.Type.EMAIL,
                "",
                vEmailForward!!.text.toString())

        /* Perform Sync */if (AppNetwork!!.isWifi(activity) || AppNetwork!!.isMobileNetwork(activity)) {
            // The sync only sends and is tagged with this class name; without Wi-Fi or mobile data
            // the order stays marked sync-required, and the no-internet toast is queued five
            // times.
            SyncService!!.startSyncSendOnly(activity, this.javaClass.name, false)
        } else {
            for (i in 0..4) Toast.makeText(activity, activity.resources.getString(R.string.ui_toast_sync_data_no_internet), Toast.LENGTH_LONG).show()
        }
        // The listener gets the id only after the order is written; then the keyboard is hidden
        // and the dialog dismissed by tag.
        callback!!.onSaveSubmitted(orderID!!)
        AppKeyboard!!.hideSoftKeyboard(activity)
        dismissDialog(fragmentManager)
    }

    /* ====================================================================
        Find or create planned activity for the selected fill place
     ==================================================================== */
    private fun checkPlannedActivityAndCreateIfNeeded(): String {
        var plannedActivityType: String? = null
        // Both buttons return before this when no fill place is checked, so plannedActivityType
        // is set here.
        if (selectedFillPlace == MSMOrder.FilledAt.CUSTOMER) plannedActivityType = MSMActivity.Types.MEETING else if (selectedFillPlace == MSMOrder.FilledAt.PHONE) plannedActivityType = MSMActivity.Types.CALL
        // A customer fill place maps to a MEETING and a phone fill place to a CALL; if the
        // customer has no planned activity of that type, a new one is generated and its id
        // returned.
        if (!AppDB!!.isActivityPlanned(activity.baseContext, order!!.customerId!!, plannedActivityType!!)) {
            return AppDB!!.newGeneratedActivity(activity.baseContext, order!!.customerId!!, plannedActivityType, true).activityId
        } else {

            /*
             * If Activity Feature is enabled in CRM, we have nothing to do. Activity was
             * just planned.
             *
             * If Activity Feature is disabled in CRM, and activity is planned, we just go ahead
             * and mark it as complete.
             */
            val plannedActivity = AppDB!!.getPlannedActivity(activity.baseContext, order!!.customerId!!, plannedActivityType)
            // With the activity feature off, the planned activity is completed here, with start
            // and end set to now and flagged for update; with the feature on it is only linked to
            // the order.
            if (!CRMConfig!!.getInstance(activity).isActivityFeatureEnabled) {
                plannedActivity!!.setActivityStartDate(TimeHelper!!.getNowDate())
                plannedActivity.setCompletedStatus(activity.baseContext)
                plannedActivity.activityEndDate = TimeHelper!!.getNowDate()
                plannedActivity.setUpdateRequired(true)
                AppDB!!.updateActivity(activity.baseContext, plannedActivity)
            }
            // A missing planned activity gives an empty id, which submitSendOrder stores as it is.
            return plannedActivity?.activityId ?: ""
        }
    }

    /* ====================================================================
        Private Methods
     ==================================================================== */
    private fun getEmailForOrder(_order: MSMOrder): String? {
        // Returns the configured report address for the order type. Price change and sales request
        // pick one of two parameters depending on whether any product exceeds its discount,
        // degustation has its own parameter, price offers and a null type get null, and any other
        // type uses the general order parameter. Type names are compared ignoring case.
        val key: String?
        val orderType = _order.orderType
        if (orderType != null) {
            if (orderType.equals(MSMOrder.Types.PRICES_CHANGE, ignoreCase = true) || orderType.equals(MSMOrder.Types.SALES_REQUEST, ignoreCase = true)) {
                // For example, a SALES_REQUEST order with one product over its discount limit uses
                // the DISCOUNT_EXCEEDED parameter.
                key = if (AppDB!!.hasOrderProductsWithExceededDiscount(activity.baseContext, orderID!!)) {
                    CRMConfig!!.getInstance(activity.baseContext).getString(CRMConfig.Params.ORDER_TYPE_PRICES_CHANGE_DISCOUNT_EXCEEDED)
                } else {
                    CRMConfig!!.getInstance(activity.baseContext).getString(CRMConfig.Params.ORDER_TYPE_PRICES_CHANGE_DISCOUNT_NOT_EXCEEDED)
                }
            } else if (orderType.equals(MSMOrder.Types.DEGUSTATION, ignoreCase = true)) {
                key = CRMConfig!!.getInstance(activity.baseContext).getString(CRMConfig.Params.ORDER_TYPE_DEGUSTATION)
            } else if (orderType.equals(MSMOrder.Types.PRICE_OFFER, ignoreCase = true)) {
                key = null
            } else {
                key = CRMConfig!!.getInstance(activity.baseContext).getString(CRMConfig.Params.ORDER_TYPE_ORDER)
            }
        } else {
            key = null
        }
        return key
    }

    /**
     * Creates at most one planned TASK activity for the order's customer; it starts at 12:00:00
     * and its subject is today's date in brackets followed by the order type title.
     */
    private fun saveReminder() {
        if (order!!.orderType == MSMOrder.Types.DEGUSTATION) {
            val dupala = (activity as OrderActivity).getDate()
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
            var date: Date? = null
            try {
                date = sdf.parse(dupala)
            } catch (e: ParseException) {
                e.printStackTrace()
            }
            var milliseconds = date!!.time
            var calendar = Calendar.getInstance()
            calendar.timeInMillis = milliseconds
            val selectedMilisecond = calendar.timeInMillis
            calendar = Calendar.getInstance()
            val diffNow_Pasirinktas = selectedMilisecond - calendar.timeInMillis
            val diffNowPasirinkasDays = TimeUnit.MILLISECONDS.toDays(diffNow_Pasirinktas)
            // Same bucketing as in onCreateView but on the absolute difference, so a past date is
            // mapped by how far back it lies. A date 10 days ahead seen at noon gives 9.5 days,
            // truncated to 9, plus one is 10, which gives position 7.
            val chosenDayPosition = whichDayWasChosen(Math.abs(diffNowPasirinkasDays.toInt()) + 1)
            // When the user picked an interval other than the one matching the chosen date, the
            // task starts today plus the selected key's days; the key must parse as an integer.
            if (!AppString!!.isEmpty(mReminderAdapter!!.getItem(vRemindAfter!!.selectedItemPosition).key) && chosenDayPosition != vRemindAfter!!.getSelectedItemPosition()) {
                val activity = MSMActivity()
                activity.setSyncRequired(true)
                activity.location = LocationUpdatesHelper!!.getLastKnownLocation(this.activity.baseContext)
                activity.activityType = MSMActivity.Types.TASK
                activity.activityStatus = MSMActivity.Statuses.TASK_PLANNED
                activity.activityCustomerId = order!!.customerId
                activity.setActivityStartDate(StringBuilder().append(TimeHelper!!.addDays(TimeHelper!!.getNowDate(TimeHelper!!.DATE_FORMAT_SHORT),
                        TimeHelper!!.DATE_FORMAT_SHORT,
                        Integer.parseInt(mReminderAdapter!!.getItem(vRemindAfter!!.selectedItemPosition)
                                .key))!!)
                        .append(" 12:00:00").toString())
                activity.activityComment = vReminderComment!!.text.toString()
                activity.activitySubject = StringBuilder().append("[").append(TimeHelper!!.getNowDate(TimeHelper!!.DATE_FORMAT_SHORT)).append("] ").append(OrdersView.getTypeTitle(this.activity.baseContext, order!!.orderType)).toString()
                this.activity.contentResolver.insert(MSMActivity.CONTENT_URI, activity.contentVals)
            } else if (chosenDayPosition == vRemindAfter!!.getSelectedItemPosition()) {
                val dupal = (activity as OrderActivity).getDate()
                val activity = MSMActivity()
                activity.setSyncRequired(true)
                activity.location = LocationUpdatesHelper!!.getLastKnownLocation(this.activity.baseContext)
                activity.activityType = MSMActivity.Types.TASK
                activity.activityStatus = MSMActivity.Statuses.TASK_PLANNED
                activity.activityCustomerId = order!!.customerId
                activity.setActivityStartDate(StringBuilder().append(dupal!!).append(" 12:00:00").toString())
                activity.activityComment = vReminderComment!!.text.toString()
                activity.activitySubject = StringBuilder().append("[").append(TimeHelper!!.getNowDate(TimeHelper!!.DATE_FORMAT_SHORT)).append("] ").append(OrdersView.getTypeTitle(this.activity.baseContext, order!!.orderType)).toString()
                this.activity.contentResolver.insert(MSMActivity.CONTENT_URI, activity.contentVals)
            }
        } else {
            // Other order types create a task only when the selected reminder item has a non-empty
            // key, starting today plus that many days.
            if (!AppString!!.isEmpty(mReminderAdapter!!.getItem(vRemindAfter!!.selectedItemPosition).key)) {
                val activity = MSMActivity()
                activity.setSyncRequired(true)
                activity.location = LocationUpdatesHelper!!.getLastKnownLocation(this.activity.baseContext)
                activity.activityType = MSMActivity.Types.TASK
                activity.activityStatus = MSMActivity.Statuses.TASK_PLANNED
                activity.activityCustomerId = order!!.customerId
                activity.setActivityStartDate(StringBuilder().append(TimeHelper!!.addDays(TimeHelper!!.getNowDate(TimeHelper!!.DATE_FORMAT_SHORT),
                        TimeHelper!!.DATE_FORMAT_SHORT,
                        Integer.parseInt(mReminderAdapter!!.getItem(vRemindAfter!!.selectedItemPosition)
                                .key))!!)
                        .append(" 12:00:00").toString())
                activity.activityComment = vReminderComment!!.text.toString()
                activity.activitySubject = StringBuilder().append("[").append(TimeHelper!!.getNowDate(TimeHelper!!.DATE_FORMAT_SHORT)).append("] ").append(OrdersView.getTypeTitle(this.activity.baseContext, order!!.orderType)).toString()
                this.activity.contentResolver.insert(MSMActivity.CONTENT_URI, activity.contentVals)
            }
        }
    }

    /**
     * Maps a day count to a reminder spinner position: 1 to 6 map to themselves, 7 to 13 to 7, 14
     * to 20 to 8, 21 to 27 to 9, and 28 or more to 10; for example, 15 gives 8.
     */
    private fun whichDayWasChosen(dayInterval: Int): Int {
        var posiotion = dayInterval
        if (dayInterval < 7) return posiotion
        if (7 <= dayInterval && 13 >= dayInterval) {
            posiotion = 7
            return posiotion
        } else if (14 <= dayInterval && 20 >= dayInterval) {
            posiotion = 8
            return posiotion
        } else if (21 <= dayInterval && 27 >= dayInterval) {
            posiotion = 9
            return posiotion
        } else {
            posiotion = 10
            return posiotion
        }
    }

    companion object {
        /**
         * Shared tag used by both show methods and by dismissDialog to find the instance.
         */
        protected var dialogTag = "order_confirm_dialog"

        /* ====================================================================
            Static Methods
         ==================================================================== */
        fun showDialog(fragment: Fragment, fm: FragmentManager, orderID: String) {
            // The target fragment is set so onCreate can fall back to it for the callback when the
            // activity does not implement the listener.
            val dialog = newInstance(orderID)
            dialog.setTargetFragment(fragment, 0)
            dialog.show(fm, dialogTag)
        }

        /**
         * Without a target fragment, the host activity must implement OnSaveCancelListener.
         */
        fun showDialog(fm: FragmentManager, orderID: String) {
            newInstance(orderID).show(fm, dialogTag)
        }

        fun dismissDialog(fm: FragmentManager) {
            val removeDialog = fm.findFragmentByTag(dialogTag)
            // Does nothing when no fragment with this tag is attached.
            if (removeDialog != null) (removeDialog as OrderConfirmDialog).dismiss()
        }

        /* ====================================================================
            Private Methods
         ==================================================================== */
        private fun newInstance(orderID: String): OrderConfirmDialog {
            val dialog = OrderConfirmDialog()
            val args = Bundle()
            // The id travels in the arguments bundle, which the framework restores when the
            // fragment is recreated, rather than in a constructor.
            args.putString(Globals.KEY_ORDER_ID, orderID)
            dialog.arguments = args
            // Removes the title bar; theme 0 keeps the default theme.
            dialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0)
            return dialog
        }
    }
}
