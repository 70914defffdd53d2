/*
 * Shows a dialog that either adds a new sales activity for a customer or edits an existing one,
 * with the mode chosen in onCreate by whether an activity id is among the arguments. Callers use
 * showDialog, which builds the arguments in newInstance and sets a target fragment; onCreate then
 * finds the listener and reads the arguments, and onCreateView fills the form and wires the
 * pickers and buttons. Each save button first runs isValidForm, then calls saveFormData, which
 * writes the record, starts a send-only sync and sends a local broadcast; after that the listener
 * is told and the dialog is dismissed by its tag. The week-route checkbox swaps the date and time
 * inputs for the week-route inputs.
 */
package lt.cyvania.mobilesalesman.components.dialogs

import android.app.DatePickerDialog
import android.app.Dialog
import android.app.DialogFragment
import android.app.Fragment
import android.app.FragmentManager
import android.app.TimePickerDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.CheckBox
import android.widget.DatePicker
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.TimePicker

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.SyncService
import lt.cyvania.mobilesalesman.classes.listeners.ActivityAddEditListener
import lt.cyvania.mobilesalesman.components.AppAutoComplete
import lt.cyvania.mobilesalesman.data.models.ActivitiesView
import lt.cyvania.mobilesalesman.data.models.MSMActivity
import lt.cyvania.mobilesalesman.data.models.MSMAutoComplete
import lt.cyvania.mobilesalesman.data.providers.AppDB
import lt.cyvania.mobilesalesman.helpers.KeyValueArrayAdapter
import lt.cyvania.mobilesalesman.helpers.TimeHelper
import lt.cyvania.mobilesalesman.system.configurations.Globals
import lt.cyvania.utils.AppKeyboard
import lt.cyvania.utils.AppLog
import lt.cyvania.utils.AppString

/**
 * All lateinit view fields are bound by findViews at the start of onCreateView, so nothing may
 * read them before that.
 */
class ActivityDialogFragment : DialogFragment() {

    private lateinit var dialogTitle: TextView
    private lateinit var activityTypeDropdown: Spinner
    private lateinit var activityTypeText: TextView
    private lateinit var activityTypeAdapter: KeyValueArrayAdapter
    private lateinit var activityStartDateInput: TextView
    private lateinit var activityStartTimeInput: TextView
    private lateinit var vSubject: AutoCompleteTextView
    private lateinit var vDescription: EditText

    /* Fields to add activity to weekly route */
    private lateinit var activityAddToWeekRouteCheck: CheckBox
    private lateinit var activityAddToWeekRouteWeekDayDropdown: Spinner
    private lateinit var activityAddToWeekRouteWeekDropdown: Spinner
    private lateinit var activityAddToWeekRouteStartTimeInput: TextView
    /**
     * Each key/value adapter maps a spinner position to a key, which saveFormData stores on the
     * new activity.
     */
    private lateinit var activityAddToWeekRouteWeekDayAdapter: KeyValueArrayAdapter
    private lateinit var activityAddToWeekRouteWeekAdapter: KeyValueArrayAdapter

    private lateinit var bSaveAndFinish: Button
    private lateinit var bSave: Button
    private lateinit var bCancel: Button
    /**
     * Set in onCreate, or creation fails there, which is why the button handlers use it with !!.
     */
    private var callback: ActivityAddEditListener? = null

    /**
     * Stays null if the arguments lack a customer id; in add mode it is copied as is onto the new
     * activity.
     */
    private var customerID: String? = null
    private var activityID: Long? = null
    /**
     * Loaded from the database in onCreateView, and only in edit mode, so every edit-mode use of
     * it with !! depends on that load.
     */
    private var editActivity: MSMActivity? = null
    private var MODE = MODE_ADD

    /**
     * Runs every check rather than stopping at the first failure, so all empty required fields get
     * an error marker at once. Which inputs are required depends on the checkbox: with it checked,
     * an empty week-route time and an empty subject are both flagged, and the date and time fields
     * are not looked at even when empty. Edit mode hides the checkbox unchecked, so there the date
     * and time are always checked.
     */
    private val isValidForm: Boolean
        get() {
            var valid = true

            val addToWeekRouteChecked = activityAddToWeekRouteCheck.isChecked
            if (addToWeekRouteChecked) {
                if (AppString.isEmpty(activityAddToWeekRouteStartTimeInput.text.toString())) {
                    activityAddToWeekRouteStartTimeInput.error = getString(R.string.ui_input_required_field)
                    valid = false
                }
            } else {
                if (AppString.isEmpty(activityStartDateInput.text.toString())) {
                    activityStartDateInput.error = getString(R.string.ui_input_required_field)
                    valid = false
                }
                if (AppString.isEmpty(activityStartTimeInput.text.toString())) {
                    activityStartTimeInput.error = getString(R.string.ui_input_required_field)
                    valid = false
                }
            }

            // The subject is required in both branches.
            if (AppString.isEmpty(vSubject.text.toString())) {
                vSubject.error = getString(R.string.ui_input_required_field)
                valid = false
            }
            return valid
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //Check if implements callback
        var callback: ActivityAddEditListener? = null
        // The host activity is tried before the target fragment, so if both implement the listener
        // the activity receives the callbacks.
        if (activity is ActivityAddEditListener) {
            callback = activity as ActivityAddEditListener
        } else if (targetFragment is ActivityAddEditListener) {
            callback = targetFragment as ActivityAddEditListener
        }

        if (callback != null) {
            this.callback = callback
        } else {
            AppLog.e("Calling fragment or activity must implement ActivityAddEditListener interface.")
            // Throwing here stops the dialog from being created without a listener.
            throw ClassCastException("Calling fragment or activity must implement ActivityAddEditListener interface")
        }

        // newInstance always puts a customer id, so this branch only matters for instances built
        // some other way.
        if (arguments.containsKey(Globals.KEY_CUSTOMER_ID))
            customerID = arguments.getString(Globals.KEY_CUSTOMER_ID)

        // The mode follows only from whether the key exists, and newInstance adds it only for a
        // non-null activity id.
        if (arguments.containsKey(Globals.KEY_ACTIVITY_ID)){
            activityID = arguments.getLong(Globals.KEY_ACTIVITY_ID)
            MODE = MODE_EDIT
        }else{
            MODE = MODE_ADD
        }

    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Asks the window for no title before any content is set; the layout shows its own title
        // in dialogTitle.
        dialog.requestWindowFeature(STYLE_NO_TITLE)
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dialog_activity, container, false)

        findViews(view)

        // Offers earlier subjects as suggestions; in edit mode saveFormData adds the saved subject
        // to the same ACTIVITY_SUBJECT list.
        AppAutoComplete.setUp(activity.baseContext, vSubject, MSMAutoComplete.Type.ACTIVITY_SUBJECT)

        activityTypeAdapter = KeyValueArrayAdapter(activity, android.R.layout.simple_spinner_item)
        activityTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        activityAddToWeekRouteWeekDayAdapter = KeyValueArrayAdapter(activity, android.R.layout.simple_spinner_item)
        activityAddToWeekRouteWeekDayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        activityAddToWeekRouteWeekAdapter = KeyValueArrayAdapter(activity, android.R.layout.simple_spinner_item)
        activityAddToWeekRouteWeekAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        // Default start is one hour from now, so opening the dialog at 14:20 suggests 15:20. Edit
        // mode overwrites it below.
        val cal = Calendar.getInstance()
        cal.add(Calendar.HOUR, 1)

        if (MODE == MODE_EDIT) {
            editActivity = AppDB.getActivityByAutoIncrementId(activity.baseContext, activityID)

            dialogTitle.text = getString(R.string.ui_dialog_edit_activity_title)

            // Reads the stored start by fixed character positions, which assumes the "yyyy-MM-dd
            // HH:mm:ss" layout that saveFormData writes. The month has 1 subtracted because
            // Calendar months start at zero, so a stored month field of 03 becomes 2.
            val year = AppString.cut(editActivity!!.activityStartDate!!, 0, 4).toInt()
            val month = AppString.cut(editActivity!!.activityStartDate!!, 5, 7).toInt()-1
            val day = AppString.cut(editActivity!!.activityStartDate!!, 8, 10).toInt()
            val hour = AppString.cut(editActivity!!.activityStartDate!!, 11, 13).toInt()
            val minute = AppString.cut(editActivity!!.activityStartDate!!, 14, 16).toInt()

            cal.set(year, month, day, hour, minute)

            vSubject.setText(editActivity!!.activitySubject)
            vDescription.setText(editActivity!!.activityComment)

            // The type cannot be changed when editing; a plain label shows the type name looked up
            // by ActivitiesView.getType.
            activityTypeDropdown.visibility = View.GONE
            activityTypeText.visibility = View.VISIBLE
            activityTypeText.text = ActivitiesView.getType(activity.baseContext, editActivity!!.activityType!!)
            activityTypeText.isClickable = false

            // The week-route controls are hidden and the checkbox stays unchecked, so validation
            // and saving in edit mode use the date and time inputs.
            activityAddToWeekRouteCheck.visibility = View.GONE
            activityAddToWeekRouteWeekDayDropdown.visibility = View.GONE
            activityAddToWeekRouteWeekDropdown.visibility = View.GONE
            activityAddToWeekRouteStartTimeInput.visibility = View.GONE

        } else {
            dialogTitle.text = getString(R.string.ui_dialog_new_activity_title)

            activityTypeDropdown.visibility = View.VISIBLE
            activityTypeText.visibility = View.GONE
            // The key and value arrays are parallel, so position n in the spinner shows value n
            // and saves key n.
            activityTypeAdapter.setKeyValue(
                activity.resources.getStringArray(R.array.activity_type_keys),
                activity.resources.getStringArray(R.array.activity_type_values)
            )
            activityTypeDropdown.adapter = activityTypeAdapter

            activityAddToWeekRouteWeekDayAdapter.setKeyValue(
                    activity.resources.getStringArray(R.array.activity_week_route_week_day_keys),
                    activity.resources.getStringArray(R.array.activity_week_route_week_day_values)
            )
            activityAddToWeekRouteWeekDayDropdown.adapter = activityAddToWeekRouteWeekDayAdapter

            activityAddToWeekRouteWeekAdapter.setKeyValue(
                    activity.resources.getStringArray(R.array.activity_week_route_week_keys),
                    activity.resources.getStringArray(R.array.activity_week_route_week_values)
            )
            activityAddToWeekRouteWeekDropdown.adapter = activityAddToWeekRouteWeekAdapter
        }

        // Both modes fill the inputs from cal. The time is zero-padded 24-hour text, so hour 9 and
        // minute 5 become "09:05", which matches the HH:mm part that saveFormData adds seconds to.
        activityStartDateInput.text = TimeHelper.getShortDate(
            cal.get(Calendar.YEAR),
            cal.get(Calendar.MONTH),
            cal.get(Calendar.DAY_OF_MONTH)
        )
        activityStartTimeInput.text = "${String.format("%02d",cal.get(Calendar.HOUR_OF_DAY))}:${String.format("%02d",cal.get(Calendar.MINUTE))}"

        // The pickers start from the same values as cal. Each picker listener also clears any
        // error that isValidForm put on its input.
        val startDateDlg = DatePickerDialog(activity,
            DatePickerDialog.OnDateSetListener { _: DatePicker, year: Int, month: Int, dayOfMonth: Int ->
                activityStartDateInput.text = TimeHelper.getShortDate(year, month, dayOfMonth)
                activityStartDateInput.error = null
            },
            cal.get(Calendar.YEAR),
            cal.get(Calendar.MONTH),
            cal.get(Calendar.DAY_OF_MONTH)
        )

        val startTimeDlg = TimePickerDialog(activity,
            TimePickerDialog.OnTimeSetListener { _: TimePicker, hour: Int, minute: Int ->
                activityStartTimeInput.text = "${String.format("%02d",hour)}:${String.format("%02d",minute)}"
                activityStartTimeInput.error = null
            },
            cal.get(Calendar.HOUR_OF_DAY),
            cal.get(Calendar.MINUTE),
            true
        )

        // The week-route time picker also starts at the default start time, but its input stays
        // empty until a time is picked, so validation fails if the checkbox is ticked and no time
        // is chosen.
        val startTimeAddToWRDlg = TimePickerDialog(activity,
                TimePickerDialog.OnTimeSetListener { _: TimePicker, hour: Int, minute: Int ->
                    activityAddToWeekRouteStartTimeInput.text = "${String.format("%02d",hour)}:${String.format("%02d",minute)}"
                    activityAddToWeekRouteStartTimeInput.error = null
                },
                cal.get(Calendar.HOUR_OF_DAY),
                cal.get(Calendar.MINUTE),
                true
        )

        activityStartDateInput.setOnClickListener { startDateDlg.show() }
        activityStartTimeInput.setOnClickListener { startTimeDlg.show() }
        activityAddToWeekRouteStartTimeInput.setOnClickListener { startTimeAddToWRDlg.show() }

        // Saves as completed and then closes; if validation fails, the dialog stays open showing
        // the field errors.
        bSaveAndFinish.setOnClickListener {
            if (isValidForm) {
                saveFormData(true)
                callback!!.onActivitySaveFinishSubmitted()
                AppKeyboard.hideSoftKeyboard(activity)
                // Dismisses whatever fragment is registered under dialogTag, which is this one
                // when it was shown through showDialog.
                dismissDialog(fragmentManager)
            }
        }
        bSave.setOnClickListener {
            if (isValidForm) {
                saveFormData(false)
                callback!!.onActivitySaveSubmitted()
                AppKeyboard.hideSoftKeyboard(activity)
                dismissDialog(fragmentManager)
            }
        }
        // Cancel skips validation and saving and only notifies, hides the keyboard and closes.
        bCancel.setOnClickListener {
            callback!!.onActivityCancelSubmitted()
            AppKeyboard.hideSoftKeyboard(activity)
            dismissDialog(fragmentManager)
        }

        // Ticking the box shows the week-route inputs and hides save-and-finish, so an activity
        // added to the week route can only be saved as planned. The hidden date and time inputs
        // keep their text, and saveFormData still uses it for the start date.
        activityAddToWeekRouteCheck.setOnClickListener {
            val addToWeekRouteChecked = activityAddToWeekRouteCheck.isChecked

            activityAddToWeekRouteWeekDayDropdown.visibility = if (addToWeekRouteChecked) View.VISIBLE else View.GONE
            activityAddToWeekRouteWeekDropdown.visibility = if (addToWeekRouteChecked) View.VISIBLE else View.GONE
            activityAddToWeekRouteStartTimeInput.visibility = if (addToWeekRouteChecked) View.VISIBLE else View.GONE
            bSaveAndFinish.visibility = if (addToWeekRouteChecked) View.GONE else View.VISIBLE
            activityStartDateInput.visibility = if (addToWeekRouteChecked) View.GONE else View.VISIBLE
            activityStartTimeInput.visibility = if (addToWeekRouteChecked) View.GONE else View.VISIBLE
        }

        return view
    }

    /**
     * The casts throw if the layout lacks a view with one of these ids or has one of the wrong
     * type.
     */
    private fun findViews(v: View) {
        dialogTitle = v.findViewById(R.id.dialog_title) as TextView
        bSaveAndFinish = v.findViewById(R.id.button_save_and_finish) as Button
        bSave = v.findViewById(R.id.button_save) as Button
        bCancel = v.findViewById(R.id.button_cancel) as Button
        activityTypeDropdown = v.findViewById(R.id.dropdown_activity_type) as Spinner
        activityTypeText = v.findViewById(R.id.text_activity_type) as TextView
        activityStartDateInput = v.findViewById(R.id.input_activity_start_date) as TextView
        activityStartTimeInput = v.findViewById(R.id.input_activity_start_time) as TextView
        vSubject = v.findViewById(R.id.input_activity_subject) as AutoCompleteTextView
        vDescription = v.findViewById(R.id.input_activity_description) as EditText

        activityAddToWeekRouteCheck = v.findViewById(R.id.checkbox_add_to_week_route) as CheckBox
        activityAddToWeekRouteWeekDayDropdown = v.findViewById(R.id.dropdown_add_to_week_route_week_day) as Spinner
        activityAddToWeekRouteWeekDropdown = v.findViewById(R.id.dropdown_add_to_week_route_week) as Spinner
        activityAddToWeekRouteStartTimeInput = v.findViewById(R.id.input_add_to_week_route_start_time) as TextView
    }

    /**
     * finished selects completed status; the edit branch changes an existing row and the add
     * branch inserts a new one.
     */
    private fun saveFormData(finished: Boolean) {
        if (MODE == MODE_EDIT) {
            // The start value is built from the inputs as "date time:00". Only when it differs
            // from the stored value are the start and end dates changed, and the end is set to
            // start plus 15 minutes, so a 15:20:00 start gets a 15:35:00 end. An unchanged start
            // leaves the stored end date as it was.
            val newDate = activityStartDateInput.text.toString() +
                    " " + activityStartTimeInput.text.toString() + ":" + "00"

            // Flags the record so that the sync started below sends the change.
            editActivity!!.setUpdateRequired(true)

            if (editActivity!!.activityStartDate != newDate){
                editActivity!!.activityStartDate = newDate
                val df = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                try {
                    val date = df.parse(editActivity!!.activityStartDate)
                    val endDate = Date(date.getTime() + 15*Globals.CONST_ONE_MINUTE_IN_MILLIS)
                    editActivity!!.activityEndDate = df.format(endDate)
                } catch (e: ParseException) {
                    // If parsing fails, the new start is already stored but the old end date is
                    // kept.
                    AppLog.e(e)
                }
            }

            editActivity!!.activitySubject = vSubject.text.toString()
            editActivity!!.activityComment = vDescription.text.toString()

            // In edit mode, leaving finished false keeps the current status instead of setting
            // planned.
            if (finished) {
                editActivity!!.setCompletedStatus(activity.baseContext)
            }

            // Adds the saved subject to the ACTIVITY_SUBJECT suggestions; this happens only in
            // edit mode.
            AppDB.updateAutoCompleteData(
                activity,
                MSMAutoComplete.Type.ACTIVITY_SUBJECT,
                "",
                editActivity!!.activitySubject!!
            )

            // Updates exactly one row, addressed by appending the auto-increment id to the content
            // URI, with no extra selection.
            val uri = Uri.parse(MSMActivity.CONTENT_URI.toString() + "/" + editActivity!!.autoIncrementId)
            activity.contentResolver.update(uri, editActivity!!.contentVals, null, null)
        } else {
            // This local val hides the fragment's activity property inside this branch, so the
            // Android activity is reached as this.activity here.
            val activity = MSMActivity()
            activity.setSyncRequired(true)
            activity.activityCustomerId = customerID
            activity.activityStartDate = activityStartDateInput.text.toString() + " " +
                    activityStartTimeInput.text.toString() + ":" + "00"

            // The type key comes from the spinner position through the parallel key array.
            activity.activityType = activityTypeAdapter.getKey(activityTypeDropdown.selectedItemPosition)

            (if (activityAddToWeekRouteCheck.isChecked) {
                // The week-route flag is stored as the text "1" or "0". When unchecked, the three
                // week-route fields are set to null, and a picked time gets ":00" seconds added.
                activity.activityAddToWeekRoute = "1"
                activity.activityAddToWeekRouteWeekDay = activityAddToWeekRouteWeekDayAdapter.getKey(activityAddToWeekRouteWeekDayDropdown.selectedItemPosition)
                activity.activityAddToWeekRouteWeek = activityAddToWeekRouteWeekAdapter.getKey(activityAddToWeekRouteWeekDropdown.selectedItemPosition)
                activity.activityAddToWeekRouteStartTime = activityAddToWeekRouteStartTimeInput.text.toString() + ":" + "00"
            } else {
                activity.activityAddToWeekRoute = "0"
                activity.activityAddToWeekRouteWeekDay = null
                activity.activityAddToWeekRouteWeek = null
                activity.activityAddToWeekRouteStartTime = null
            })

            if (finished) {
                activity.setCompletedStatus(this.activity.baseContext)
            } else {
                activity.setPlannedStatus()
            }

            activity.activitySubject = vSubject.text.toString()
            activity.activityComment = vDescription.text.toString()

            // The true flag is passed through to ActivitiesView.insertNewActivity; the new row is
            // marked sync-required above.
            ActivitiesView.insertNewActivity(this.activity, activity, true)
        }
        // Runs after either branch. The local val is no longer in scope here, so activity again
        // means the fragment's host activity. Only sending is started.
        SyncService.startSyncSendOnly(activity, javaClass.name, false)

        // Tells screens that listen on MSMActivity.INTENT_FILTER that activity data changed.
        LocalBroadcastManager.getInstance(this.activity!!.baseContext).sendBroadcast(
            Intent(MSMActivity.INTENT_FILTER)
        )
    }

    /**
     * The window is set up here because the dialog exists only after onCreateDialog: a transparent
     * background, full width, content height, and pinned to the top centre.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val window = dialog.window
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        window.setGravity(Gravity.TOP or Gravity.CENTER_HORIZONTAL)
    }

    companion object {
        /**
         * showDialog and dismissDialog share this tag, so dismissDialog closes the dialog that
         * showDialog opened.
         */
        private var dialogTag = "add_edit_activity_dialog"
        val MODE_ADD = 0
        /**
         * Read by other classes but only set from within this class; MODE_ADD is fixed.
         */
        var MODE_EDIT = 1
            private set

        /**
         * Function to create new dialog fragment
         * @param fragment where created
         * @param fm to show fragment to
         * @param customerID customer id for activity
         */
        fun showDialog (fragment: Fragment, fm: FragmentManager, customerID: String, activityID: Long?) {
            // The target fragment lets onCreate find the listener when the host activity does not
            // implement it; the request code is 0.
            val dialog = newInstance(customerID, activityID)
            dialog.setTargetFragment(fragment, 0)
            dialog.show(fm, dialogTag)
        }

        /**
         * Function to dismiss dialog fragment
         * @param fm to find fragment
         */
        fun dismissDialog (fm: FragmentManager) {
            // The cast allows null, so when no fragment holds the tag nothing happens.
            val dialog = fm.findFragmentByTag(dialogTag) as DialogFragment?
            dialog?.dismiss()
        }

        /**
         * Dialog fragment creation
         */
        private fun newInstance (customerID: String, activityID: Long?): ActivityDialogFragment {
            val dialog = ActivityDialogFragment()

            val args = Bundle()

            args.putString(Globals.KEY_CUSTOMER_ID, customerID)

            // A null activityID leaves the key out, which onCreate reads as add mode.
            activityID?.let { args.putLong(Globals.KEY_ACTIVITY_ID, it) }

            dialog.arguments = args

            return dialog
        }
    }
}
