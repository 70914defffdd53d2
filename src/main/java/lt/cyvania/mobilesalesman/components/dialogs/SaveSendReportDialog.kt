/*
 * Collects how a completed questionnaire was filled in (at the customer or by phone), a forward
 * email address, a comment and an optional follow-up reminder, then passes them to an
 * OnSaveSendReportListener. The companion functions build the fragment with an arguments bundle
 * and show it under a fixed tag. onCreate reads those arguments and resolves the listener, and
 * onCreateView wires the views and buttons. Both positive buttons check their input, record or
 * complete a customer activity, optionally insert a reminder task, store the email for
 * autocomplete, call the listener and then dismiss. The view fields are set only in onCreateView,
 * so selectedFillPlace and the private helpers depend on it having run.
 */
package lt.cyvania.mobilesalesman.components.dialogs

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

import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.activities.ProductsActivity
import lt.cyvania.mobilesalesman.classes.listeners.OnSaveSendReportListener
import lt.cyvania.mobilesalesman.components.AppAutoComplete
import lt.cyvania.mobilesalesman.data.models.MSMActivity
import lt.cyvania.mobilesalesman.data.models.MSMAutoComplete
import lt.cyvania.mobilesalesman.data.models.MSMQuestionnaire
import lt.cyvania.mobilesalesman.data.models.MSMQuestionnaireReport
import lt.cyvania.mobilesalesman.data.providers.AppDB
import lt.cyvania.mobilesalesman.helpers.KeyValueArrayAdapter
import lt.cyvania.mobilesalesman.helpers.LocationUpdatesHelper
import lt.cyvania.mobilesalesman.helpers.TimeHelper
import lt.cyvania.mobilesalesman.system.configurations.CRMConfig
import lt.cyvania.mobilesalesman.system.configurations.Globals
import lt.cyvania.utils.AppKeyboard
import lt.cyvania.utils.AppLog
import lt.cyvania.utils.AppString

/**
 * Asks for forward email address and note to customer after completing and saving/sending questionnaire
 */
class SaveSendReportDialog : DialogFragment() {

    /**
     * View references stay null until onCreateView assigns them, which is why the handlers and
     * helpers dereference them with !!.
     */
    private var vRemindAfter: Spinner? = null
    private var vFillPlaceCustomer: RadioButton? = null
    private var vFillPlacePhone: RadioButton? = null
    private var vRadioFillPlace: RadioGroup? = null
    private var mReminderAdapter: KeyValueArrayAdapter? = null
    private var vReminderComment: TextView? = null

    private var callback: OnSaveSendReportListener? = null

    /**
     * Loaded from the database only when an id argument is present; otherwise it stays null and
     * saveReminder builds the subject from a string resource instead of the title.
     */
    private var questionnaire: MSMQuestionnaire? = null
    private var customerID: String? = null

    /**
     * The questionnaire type for which a passed customer email is read, so that onCreateView can
     * prefill the forward field.
     */
    private val customerContract = "CUSTOMER_CONTRACT"
    private var customerEmail = ""

    /**
     * Maps the checked radio button to a FilledAt constant, or to -1 when neither of the two
     * buttons is checked; both save handlers treat -1 as missing input.
     */
    protected val selectedFillPlace: Int
        get() {
            return when {
                vRadioFillPlace!!.checkedRadioButtonId == vFillPlaceCustomer!!.id -> MSMQuestionnaireReport.FilledAt.CUSTOMER
                vRadioFillPlace!!.checkedRadioButtonId == vFillPlacePhone!!.id -> MSMQuestionnaireReport.FilledAt.PHONE
                else -> -1
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (arguments != null && arguments.containsKey(Globals.KEY_QUESTIONNAIRE_ID)) {
            questionnaire = AppDB.getQuestionnaire(activity.baseContext, arguments.getLong(Globals.KEY_QUESTIONNAIRE_ID))
        }

        if (arguments != null && arguments.containsKey(Globals.KEY_CUSTOMER_ID)) {
            customerID = arguments.getString(Globals.KEY_CUSTOMER_ID)
        }

        // For any other questionnaire type, or with no questionnaire, customerEmail stays empty
        // and the forward field starts blank.
        questionnaire?.let {
            if (it.type == customerContract) {
                if (arguments != null && arguments.containsKey(Globals.KEY_CUSTOMER_EMAIL)) {
                    customerEmail = arguments.getString(Globals.KEY_CUSTOMER_EMAIL)
                }
            }
        }

        // The activity is checked before the target fragment, so an implementing activity receives
        // the callbacks even when a target fragment is set; if neither implements the interface,
        // onCreate throws.
        if (activity is OnSaveSendReportListener) {
            callback = activity as OnSaveSendReportListener
        } else if (targetFragment is OnSaveSendReportListener) {
            callback = targetFragment as OnSaveSendReportListener
        } else {
            AppLog.e("Calling fragment or activity must implement OnSaveSendReportListener interface.")
            throw ClassCastException("Calling fragment or activity must implement OnSaveSendReportListener interface")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val rootView = inflater.inflate(R.layout.dialog_save_send_report, container, false)
        dialog.window!!.setGravity(Gravity.CENTER_HORIZONTAL or Gravity.TOP)

        val vCancel = rootView.findViewById(R.id.button_cancel) as Button
        val vSave = rootView.findViewById(R.id.button_save) as Button
        val vSaveAndSend = rootView.findViewById(R.id.button_save_and_send) as Button

        vRadioFillPlace = rootView.findViewById(R.id.radio_fill_place) as RadioGroup
        vFillPlaceCustomer = rootView.findViewById(R.id.radio_fill_place_customer) as RadioButton
        vFillPlacePhone = rootView.findViewById(R.id.radio_fill_place_phone) as RadioButton

        val vEmailForward = rootView.findViewById(R.id.email_forward) as MultiAutoCompleteTextView

        if (customerEmail.isNotEmpty()) vEmailForward.setText(customerEmail)
        AppAutoComplete.setUp(activity.baseContext, vEmailForward, MSMAutoComplete.Type.EMAIL)
        vRemindAfter = rootView.findViewById(R.id.spinner_remind_after) as Spinner
        vReminderComment = rootView.findViewById(R.id.reminder_comment) as EditText

        // The spinner is fed from two parallel arrays: the keys are parsed by saveReminder as a
        // number of days, and the values are the labels the user sees.
        mReminderAdapter = KeyValueArrayAdapter(activity.baseContext, android.R.layout.simple_spinner_item)
        mReminderAdapter!!.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        val reminderKeys = resources.getStringArray(R.array.reminder_keys)
        val reminderValue = resources.getStringArray(R.array.reminder_values)
        mReminderAdapter!!.setKeyValue(reminderKeys, reminderValue)

        vRemindAfter!!.adapter = mReminderAdapter

        // Cancel notifies the listener, hides the keyboard and dismisses through the tag lookup in
        // the companion.
        vCancel.setOnClickListener {
            callback!!.onNegativeSaveSendReportSubmitted()
            AppKeyboard.hideSoftKeyboard(activity)
            dismissDialog(fragmentManager)
        }

        // Save
        vSave.setOnClickListener {
            // The error is set on the phone radio button because a RadioGroup has no error text of
            // its own.
            if (selectedFillPlace == -1) {
                vFillPlacePhone!!.error = getString(R.string.ui_input_required_field)
                return@setOnClickListener
            }
            // The activity is resolved before the callback so that its id can be passed to the
            // listener.
            val createdActivityId = checkPlannedActivityAndCreateIfNeeded()
            saveReminder()
            AppDB.updateAutoCompleteData(activity, MSMAutoComplete.Type.EMAIL, "", vEmailForward.text.toString())
            // This call differs from the save-and-send call only in its first argument, 0 here and
            // 1 there.
            callback!!.onPositiveSaveSendReportSubmitted(
                    0,
                    (rootView.findViewById(R.id.comment) as EditText).text.toString(),
                    selectedFillPlace, vEmailForward.text.toString(), createdActivityId)
            AppKeyboard.hideSoftKeyboard(activity, true)
            dismissDialog(fragmentManager)
        }

        // Save and send; an email address is required
        vSaveAndSend.setOnClickListener {
            // The email is checked first, so when both the email and the fill place are missing,
            // only the email error is shown.
            if (AppString.isEmpty(vEmailForward.text.toString())) {
                vEmailForward.error = getString(R.string.ui_dialog_save_send_report_email_required)
                return@setOnClickListener
            }
            if (selectedFillPlace == -1) {
                vFillPlacePhone!!.error = getString(R.string.ui_input_required_field)
                return@setOnClickListener
            }

            val createdActivityId = checkPlannedActivityAndCreateIfNeeded()
            saveReminder()

            AppDB.updateAutoCompleteData(activity, MSMAutoComplete.Type.EMAIL, "", vEmailForward.text.toString())
            callback!!.onPositiveSaveSendReportSubmitted(
                    1,
                    (rootView.findViewById(R.id.comment) as EditText).text.toString(),
                    selectedFillPlace, vEmailForward.text.toString(), createdActivityId)
            AppKeyboard.hideSoftKeyboard(activity)
            dismissDialog(fragmentManager)
        }

        return rootView
    }

    /**
     * Picks MEETING for a customer fill place and CALL for a phone fill place. If the customer has
     * no planned activity of that type, it generates one and returns its id. Otherwise it returns
     * the planned activity's id, and when the activity feature is off it first completes that
     * activity. The callers return before this point when no fill place is checked, so the type is
     * not null here.
     */
    private fun checkPlannedActivityAndCreateIfNeeded(): String {

        val customerActivityType = when {
            selectedFillPlace == MSMQuestionnaireReport.FilledAt.CUSTOMER -> MSMActivity.Types.MEETING
            selectedFillPlace == MSMQuestionnaireReport.FilledAt.PHONE -> MSMActivity.Types.CALL
            else -> null
        }

        val createdActivityId: String
        // Both buttons return before this when no fill place is checked, so customerActivityType
        // is set here; customerID must be present.
        if (!AppDB.isActivityPlanned(activity.baseContext, customerID!!, customerActivityType!!)) {
            val generatedActivity = AppDB.newGeneratedActivity(activity.baseContext, customerID!!, customerActivityType, true)
            createdActivityId = generatedActivity.activityId
        } else {
            // planned activity exists - complete it when the activity feature is disabled
            val plannedActivity = AppDB.getPlannedActivity(activity.baseContext, customerID!!, customerActivityType)
            if (!CRMConfig.getInstance(activity).isActivityFeatureEnabled) {
                // Stamps the start date, completed status and end date with the current time and
                // flags the record for update before it is written back.
                plannedActivity!!.activityStartDate = TimeHelper.nowDate
                plannedActivity.setCompletedStatus(activity.baseContext)
                plannedActivity.activityEndDate = TimeHelper.nowDate
                plannedActivity.setUpdateRequired(true)
                AppDB.updateActivity(activity.baseContext, plannedActivity)
            }
            // Falls back to an empty id when getPlannedActivity returns null on the
            // feature-enabled path.
            createdActivityId = plannedActivity?.activityId ?: ""
        }
        return createdActivityId
    }

    /**
     * Inserts a planned TASK for the customer through the content resolver, but only when the
     * selected spinner key is not empty. The start date is today in short format plus the key's
     * number of days, with " 12:00:00" appended; for example, key "3" gives the date three days
     * ahead at 12:00:00. The end date is set to now, and the comment comes from the reminder
     * field.
     */
    private fun saveReminder() {
        val key = (mReminderAdapter!!.getItem(vRemindAfter!!.selectedItemPosition)!! as KeyValueArrayAdapter.KeyValue).key
        // save a reminder task only when a reminder period is selected
        if (!AppString.isEmpty(key)) {
            // This local val hides the fragment's activity property, so the context and the
            // content resolver are taken through this.activity.
            val activity = MSMActivity()
            activity.setSyncRequired(true)
            activity.location = LocationUpdatesHelper.getLastKnownLocation(this.activity.baseContext)
            activity.activityType = MSMActivity.Types.TASK
            activity.activityStatus = MSMActivity.Statuses.TASK_PLANNED
            activity.activityCustomerId = customerID
            activity.activityStartDate = TimeHelper.addDays(
                    TimeHelper.getNowDate(TimeHelper.DATE_FORMAT_SHORT), TimeHelper.DATE_FORMAT_SHORT,
                    (mReminderAdapter!!.getItem(vRemindAfter!!.selectedItemPosition)!! as KeyValueArrayAdapter.KeyValue).key.toInt()
            )!! + " 12:00:00"
            activity.activityEndDate = TimeHelper.nowDate
            activity.activityComment = vReminderComment!!.text.toString()
            if (questionnaire != null) {
                // The subject is today's short date in square brackets, followed by the
                // questionnaire title.
                activity.activitySubject = "[" + TimeHelper.getNowDate(TimeHelper.DATE_FORMAT_SHORT) + "] " + questionnaire!!.title
            } else {
                activity.activitySubject = "[" + TimeHelper.getNowDate(TimeHelper.DATE_FORMAT_SHORT) + "] " + getString(R.string.customer_history_merchandising)
            }
            this.activity.contentResolver.insert(MSMActivity.CONTENT_URI, activity.getContentVals())
        }
    }

    companion object {

        /**
         * The same tag is used by show and by dismissDialog, so dismissDialog finds the instance
         * that was shown under it.
         */
        private var dialogTag = "save_send_report_dialog"

        /**
         * Sets the calling fragment as target so that onCreate can use it as the listener when the
         * activity does not implement the interface; no email is passed, so the default applies.
         */
        fun showDialog(fragment: Fragment, fm: FragmentManager, questionnaireID: Long?, customerID: String) {
            val newFragment = newInstance(questionnaireID, customerID)
            newFragment.setTargetFragment(fragment, 0)
            newFragment.show(fm, dialogTag)
        }

        fun showDialog(fm: FragmentManager, questionnaireID: Long?, customerID: String, customerEmail:String = "") {
            val newFragment = newInstance(questionnaireID, customerID, customerEmail)
            newFragment.show(fm, dialogTag)
        }

        /**
         * Does nothing when no fragment with the tag is attached.
         */
        fun dismissDialog(fm: FragmentManager) {
            val dialog = fm.findFragmentByTag(dialogTag) as DialogFragment?
            if (dialog != null) {
                dialog.dismiss()

                if (dialog.activity is ProductsActivity) {
                    CRMConfig.getInstance(dialog.activity.baseContext).getBoolean(CRMConfig.Params.DISABLE_INTERNET_CONNECTION)
                }
            }
        }

        /**
         * A null questionnaire id or customer id is left out of the bundle, so onCreate's
         * containsKey checks fail and the matching fields stay null. The email is always stored,
         * even when it is the default. STYLE_NO_TITLE removes the dialog's title area.
         */
        private fun newInstance(questionnaireID: Long?, customerID: String?, customerEmail:String = ""): SaveSendReportDialog {
            val f = SaveSendReportDialog()
            val args = Bundle()
            questionnaireID?.let {
                args.putLong(Globals.KEY_QUESTIONNAIRE_ID, questionnaireID)
            }
            customerID?.let {
                args.putString(Globals.KEY_CUSTOMER_ID, customerID)
            }
            args.putString(Globals.KEY_CUSTOMER_EMAIL, customerEmail)
            f.arguments = args
            f.setStyle(STYLE_NO_TITLE, 0)
            return f
        }
    }
}
