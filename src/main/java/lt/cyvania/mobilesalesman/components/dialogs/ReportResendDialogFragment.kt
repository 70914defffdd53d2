/*
 * Shows a dialog for saving or re-sending an existing questionnaire, merchandising or order
 * report. newInstance packs the report's auto-increment id and type into the fragment arguments.
 * onCreate reads them back and picks the listener, from the host activity first and then the
 * target fragment. onCreateView loads the matching report from AppDB, prefills the comment, fill
 * place and forward email, and wires the three buttons. Both save buttons store the email for
 * autocomplete, persist the report through AppDB.saveReportResend with a different action, and
 * then notify the listener; they do not dismiss the dialog themselves.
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

import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.classes.listeners.ReportResendListener
import lt.cyvania.mobilesalesman.components.AppAutoComplete
import lt.cyvania.mobilesalesman.data.models.MSMAutoComplete
import lt.cyvania.mobilesalesman.data.models.MSMMerchandising
import lt.cyvania.mobilesalesman.data.models.MSMOrder
import lt.cyvania.mobilesalesman.data.models.MSMQuestionnaire
import lt.cyvania.mobilesalesman.data.models.MSMQuestionnaireReport
import lt.cyvania.mobilesalesman.data.models.MSMReportResend
import lt.cyvania.mobilesalesman.data.providers.AppDB
import lt.cyvania.mobilesalesman.system.configurations.Globals
import lt.cyvania.utils.AppLog
import lt.cyvania.utils.AppString

class ReportResendDialogFragment : DialogFragment() {
    /**
     * Set once in onCreate; every button handler dereferences it with !!.
     */
    private var callback: ReportResendListener? = null

    /**
     * Null until the arguments supply it; passed unchanged to the AppDB lookup and to
     * saveReportResend.
     */
    private var reportAutoIncrementID: Long? = null
    /**
     * Stays 0 when the argument is absent; if the value matches none of the three groups compared
     * in onCreateView, no report is loaded and the fields stay blank.
     */
    private var reportType = 0

    /**
     * Loaded only for questionnaire reports; Save and send reads it to decide whether a forward
     * email is mandatory.
     */
    protected var questionnaire: MSMQuestionnaire? = null

    /**
     * Only the field matching reportType is loaded in onCreateView; the other two stay null.
     */
    internal var questionnaireReport: MSMQuestionnaireReport? = null
    internal var merchandisingReport: MSMMerchandising? = null
    internal var orderReport: MSMOrder? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The activity is checked first, so if both the activity and the target fragment implement
        // the listener, the activity receives the callbacks.
        if (this.activity is ReportResendListener) {
            this.callback = this.activity as ReportResendListener
        } else if (this.targetFragment is ReportResendListener) {
            this.callback = this.targetFragment as ReportResendListener
        } else {
            AppLog.e("Calling fragment or activity must implement ReportResendListener interface.")
            throw ClassCastException("Calling fragment or activity must implement ReportResendListener interface")
        }

        // Assumes arguments were set, as newInstance always does; a dialog created any other way
        // has no bundle here.
        if (this.arguments.containsKey(Globals.KEY_REPORT_RESEND_ID)) {
            this.reportAutoIncrementID = this.arguments.getLong(Globals.KEY_REPORT_RESEND_ID)
        }

        if (this.arguments.containsKey(Globals.KEY_REPORT_RESEND_TYPE)) {
            this.reportType = this.arguments.getInt(Globals.KEY_REPORT_RESEND_TYPE)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dialog_report_resend, container, false)

        // The dialog already exists at this point because DialogFragment creates it before
        // inflating the content view.
        dialog.window!!.setGravity(Gravity.TOP or Gravity.CENTER_HORIZONTAL)

        val buttonCancel = view.findViewById(R.id.button_cancel) as Button
        val buttonSave = view.findViewById(R.id.button_save) as Button
        val buttonSaveAndSend = view.findViewById(R.id.button_save_and_send) as Button
        val fillPlaceGroup = view.findViewById(R.id.radio_fill_place) as RadioGroup
        val fillPlaceCustomer = view.findViewById(R.id.radio_fill_place_customer) as RadioButton
        val fillPlacePhone = view.findViewById(R.id.radio_fill_place_phone) as RadioButton
        val emailForward = view.findViewById(R.id.email_forward) as MultiAutoCompleteTextView
        AppAutoComplete.setUp(activity.baseContext, emailForward, MSMAutoComplete.Type.EMAIL)
        val comment = view.findViewById(R.id.comment) as EditText

        // The fill place is shown read-only, so the value saved later is whichever button the
        // stored report prechecked.
        fillPlaceCustomer.isEnabled = false
        fillPlacePhone.isEnabled = false

        if (this.reportType == MSMReportResend.Groups.QUESTIONNAIRE) {
            // The !! dereferences below throw if the lookup finds no report for this id.
            questionnaireReport = AppDB.getQuestionnaireReportByAutoIncrementId(this.activity.baseContext, this.reportAutoIncrementID)
            comment.setText(questionnaireReport!!.comment)
            // If fillPlace matches neither constant, no button is checked, and both save handlers
            // then fall back to PHONE.
            if (questionnaireReport!!.fillPlace == MSMQuestionnaireReport.FilledAt.CUSTOMER) {
                fillPlaceCustomer.isChecked = true
            } else if (questionnaireReport!!.fillPlace == MSMQuestionnaireReport.FilledAt.PHONE) {
                fillPlacePhone.isChecked = true
            }
            emailForward.setText(questionnaireReport!!.emailForward)

            this.questionnaire = AppDB.getQuestionnaire(activity.baseContext, this.questionnaireReport!!.questionnaireId)
        } else if (this.reportType == MSMReportResend.Groups.MERCHANDISING) {
            merchandisingReport = AppDB.getMerchandisingReportByAutoIncrementId(this.activity.baseContext, this.reportAutoIncrementID)
            comment.setText(merchandisingReport!!.comment)
            // Merchandising and order reports are compared against the same
            // MSMQuestionnaireReport.FilledAt constants.
            if (merchandisingReport!!.fillPlace == MSMQuestionnaireReport.FilledAt.CUSTOMER) {
                fillPlaceCustomer.isChecked = true
            } else if (merchandisingReport!!.fillPlace == MSMQuestionnaireReport.FilledAt.PHONE) {
                fillPlacePhone.isChecked = true
            }
            emailForward.setText(merchandisingReport!!.emailForward)
        } else if (this.reportType == MSMReportResend.Groups.ORDER) {
            orderReport = AppDB.getOrderByAutoIncrementId(this.activity.baseContext, this.reportAutoIncrementID)
            comment.setText(orderReport!!.comment)
            if (orderReport!!.fillPlace == MSMQuestionnaireReport.FilledAt.CUSTOMER) {
                fillPlaceCustomer.isChecked = true
            } else if (orderReport!!.fillPlace == MSMQuestionnaireReport.FilledAt.PHONE) {
                fillPlacePhone.isChecked = true
            }
            emailForward.setText(orderReport!!.emailForward)

            // Order reports hide the plain Save button and offer only Save and send.
            buttonSave.visibility = View.GONE
        }

        buttonCancel.setOnClickListener {
            callback!!.onReportResendCancelSubmitted()
        }

        buttonSave.setOnClickListener {
            // Any checked id other than the customer button maps to PHONE, including -1 when
            // nothing is checked.
            val fillPlace = if (fillPlaceGroup.checkedRadioButtonId == fillPlaceCustomer.id) MSMQuestionnaireReport.FilledAt.CUSTOMER else MSMQuestionnaireReport.FilledAt.PHONE
            // Adds the typed addresses to the EMAIL autocomplete data before the report is saved.
            AppDB.updateAutoCompleteData(activity, MSMAutoComplete.Type.EMAIL, "", emailForward.text.toString())
            AppDB.saveReportResend(
                    activity,
                    reportAutoIncrementID,
                    reportType,
                    MSMReportResend.Actions.SAVE,
                    comment.text.toString(),
                    fillPlace,
                    emailForward.text.toString())
            callback!!.onReportResendSaveSubmitted()
        }

        buttonSaveAndSend.setOnClickListener {
            val fillPlace = if (fillPlaceGroup.checkedRadioButtonId == fillPlaceCustomer.id) MSMQuestionnaireReport.FilledAt.CUSTOMER else MSMQuestionnaireReport.FilledAt.PHONE
            if (this@ReportResendDialogFragment.reportType == MSMReportResend.Groups.QUESTIONNAIRE) {
                // Blocks only when the report is a questionnaire report, its questionnaire was
                // found and requires email, and the field is empty. In that case it shows the
                // error and returns without saving or notifying the listener.
                if (this@ReportResendDialogFragment.questionnaire != null && questionnaire!!.isEmailRequired && AppString.isEmpty(emailForward.text.toString())) {
                    emailForward.error = getString(R.string.ui_dialog_save_send_report_email_required)
                    return@setOnClickListener
                }
            }
            AppDB.updateAutoCompleteData(activity, MSMAutoComplete.Type.EMAIL, "", emailForward.text.toString())
            AppDB.saveReportResend(
                    activity,
                    reportAutoIncrementID,
                    reportType,
                    MSMReportResend.Actions.SAVE_AND_SEND,
                    comment.text.toString(),
                    fillPlace,
                    emailForward.text.toString())
            // Uses the same listener method as Save; only the action passed to saveReportResend
            // tells the two apart.
            callback!!.onReportResendSaveSubmitted()
        }

        return view
    }

    companion object {
        /**
         * Shared by both showDialog variants and by dismissDialog, so dismissDialog finds a dialog
         * shown by either one.
         */
        private var dialogTag = "report_resend_dialog"

        /**
         * For fragment hosts, the fragment is set as target so onCreate can use it as the listener
         * when the activity does not implement the interface.
         */
        fun showDialog(fragment: Fragment,
                       fm: FragmentManager,
                       autoIncrementID: Long?,
                       reportType: Int) {
            val dialog = newInstance(autoIncrementID, reportType)

            dialog.setTargetFragment(fragment, 0)

            dialog.show(fm, dialogTag)
        }

        /**
         * Without a target fragment, the host activity must implement ReportResendListener or
         * onCreate throws.
         */
        fun showDialog(fm: FragmentManager,
                       autoIncrementID: Long?,
                       reportType: Int) {
            val dialog = newInstance(autoIncrementID, reportType)

            dialog.show(fm, dialogTag)
        }

        fun dismissDialog(fm: FragmentManager) {
            val fragment = fm.findFragmentByTag(dialogTag)
            if (fragment != null) {
                (fragment as DialogFragment).dismiss()
            }
        }

        private fun newInstance(autoIncrementID: Long?, reportType: Int): ReportResendDialogFragment {
            val dialog = ReportResendDialogFragment()

            // Pass the report id and type to the dialog as arguments
            val args = Bundle()
            // The id must be non-null even though the parameter is nullable; !! throws on null
            // before the dialog is shown.
            args.putLong(Globals.KEY_REPORT_RESEND_ID, autoIncrementID!!)
            args.putInt(Globals.KEY_REPORT_RESEND_TYPE, reportType)
            dialog.arguments = args

            // Removes the title bar; theme 0 lets DialogFragment pick its default theme.
            dialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0)

            return dialog
        }
    }
}
