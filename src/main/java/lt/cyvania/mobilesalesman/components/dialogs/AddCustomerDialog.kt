/*
 * Shows a title-less dialog at the top of the screen that collects forwarding email addresses,
 * with autocomplete, plus a comment, and hands them to an OnAddCustomerListener. The listener is
 * found in onCreate, from the activity first and then the target fragment. Save-and-send validates
 * the email field, stores the typed text for later autocomplete through AppDB, passes the values
 * to the listener, hides the keyboard and dismisses the dialog. Cancel notifies the listener and
 * closes the dialog the same way. Both buttons dismiss through the companion's fixed-tag lookup.
 */
package lt.cyvania.mobilesalesman.components.dialogs

import android.app.DialogFragment
import android.app.FragmentManager
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.MultiAutoCompleteTextView

import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.classes.listeners.OnAddCustomerListener
import lt.cyvania.mobilesalesman.components.AppAutoComplete
import lt.cyvania.mobilesalesman.data.models.MSMAutoComplete
import lt.cyvania.mobilesalesman.data.providers.AppDB
import lt.cyvania.utils.AppKeyboard
import lt.cyvania.utils.AppLog
import lt.cyvania.utils.AppString

class AddCustomerDialog : DialogFragment() {

    private var callback: OnAddCustomerListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The activity takes priority, so a target fragment is ignored when both implement the
        // interface. If neither does, this throws and the dialog is never created.
        when {
            activity is OnAddCustomerListener -> callback = activity as OnAddCustomerListener
            targetFragment is OnAddCustomerListener -> callback = targetFragment as OnAddCustomerListener
            else -> {
                AppLog.e("Calling fragment or activity must implement OnAddCustomerListener interface.")
                throw ClassCastException("Calling fragment or activity must implement OnAddCustomerListener interface")
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.dialog_add_customer, container, false)

        // place dialog at the top center
        dialog.window!!.setGravity(Gravity.TOP or Gravity.CENTER_HORIZONTAL)

        val btnCancel:     Button = v.findViewById(R.id.button_cancel)
        val btnSaveAndSend: Button = v.findViewById(R.id.button_save_and_send)

        // Email forward
        val edtEmailForward: MultiAutoCompleteTextView = v.findViewById(R.id.email_forward)
        // Suggestions come from stored EMAIL-type entries, which the save handler below adds to.
        AppAutoComplete.setUp(activity.baseContext, edtEmailForward, MSMAutoComplete.Type.EMAIL)

        btnCancel.setOnClickListener( object : View.OnClickListener {
            override fun onClick(v: View?) {
                callback!!.onAddCustomerCancelSubmitted()
                AppKeyboard.hideSoftKeyboard(activity)
                dismissDialog(fragmentManager)
            }
        })

        btnSaveAndSend.setOnClickListener( object : View.OnClickListener {

            override fun onClick(view: View?) {
                // On an empty email field the dialog stays open, showing only the error set by
                // validateValues.
                if (validateValues()) {
                    // We need to store entered value in our local DB for autocomplete function.
                    val addedEmailsString = edtEmailForward.text.toString()
                    // The whole field text is stored as typed, before the listener runs.
                    AppDB.updateAutoCompleteData(activity, MSMAutoComplete.Type.EMAIL, "", addedEmailsString)

                    var emailTo = edtEmailForward.text.toString()
                    // Here v is the inflated layout captured from onCreateView, not the clicked
                    // button, which is the parameter named view.
                    val comment = v.findViewById<EditText>(R.id.comment).text.toString()
                    callback!!.onAddCustomerSaveSendSubmitted(emailTo, comment)
                    AppKeyboard.hideSoftKeyboard(activity)
                    dismissDialog(fragmentManager)
                }
            }
        })

        return v
    }

    /**
     * Validate entered values
     */
    private fun validateValues() : Boolean {
        val v = view!!
        var valid = true

        // Email fields
        val emailEditText: MultiAutoCompleteTextView = v.findViewById(R.id.email_forward)
        if (AppString.isEmpty(emailEditText.text.toString())) {
            emailEditText.error = resources.getString(R.string.ui_input_required_field)
            valid = false
        } else {
            emailEditText.error = null
        }

        return valid
    }

    companion object {

        /**
         * dismissDialog finds the dialog by this tag and does nothing if the given manager holds
         * no fragment with it.
         */
        private var dialogTag: String = "add_customer_dialog"

        /**
         * No target fragment is set here, so the hosting activity must implement
         * OnAddCustomerListener or onCreate throws.
         */
        fun showDialog(fm: FragmentManager) { newInstance().show(fm, dialogTag) }

        fun dismissDialog(fm: FragmentManager) {
            val dialog: DialogFragment? = fm.findFragmentByTag(dialogTag) as DialogFragment?
            if (dialog != null) { dialog!!.dismiss() }
        }

        private fun newInstance(): AddCustomerDialog {
            return AddCustomerDialog().apply {
                setStyle(DialogFragment.STYLE_NO_TITLE, 0)
            }
        }
    }
}
