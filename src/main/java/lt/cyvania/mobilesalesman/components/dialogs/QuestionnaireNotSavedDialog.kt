/*
 * Shows an alert that offers to continue or close when a questionnaire is not saved, and passes
 * the chosen button to a QuestionnaireNotSavedListener. The companion creates each dialog and
 * shows it under one fixed tag, which lets dismissDialog find it again in the same
 * FragmentManager. onCreate resolves the listener before the buttons can be pressed: it tries the
 * hosting activity first, then the target fragment set by the two-argument showDialog.
 */
package lt.cyvania.mobilesalesman.components.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.app.Fragment
import android.app.FragmentManager
import android.content.DialogInterface
import android.os.Bundle

import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.classes.listeners.QuestionnaireNotSavedListener
import lt.cyvania.utils.AppLog

class QuestionnaireNotSavedDialog : DialogFragment() {

    private var callback: QuestionnaireNotSavedListener? = null

    companion object {
        private var dialogTag = "questionnaire_not_saved_dialog"

        /**
         * The target fragment can receive the choice when the activity is not a listener; the
         * request code 0 is not read here.
         */
        fun showDialog(fragment: Fragment, fm: FragmentManager) {
            val dialog = newInstance()
            dialog.setTargetFragment(fragment, 0)
            dialog.show(fm, dialogTag)
        }

        fun showDialog(fm: FragmentManager) {
            val dialog = newInstance()
            dialog.show(fm, dialogTag)
        }

        fun dismissDialog(fm: FragmentManager) {
            val fragment = fm.findFragmentByTag(dialogTag)
            // Does nothing when no fragment with this tag is attached.
            fragment?.let { (it as DialogFragment).dismiss() }
        }

        private fun newInstance() = QuestionnaireNotSavedDialog()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Get callback for continue or close buttons
        callback =

                try {
                    // A listening activity takes precedence even when a target fragment was set.
                    activity as QuestionnaireNotSavedListener
                } catch (e: ClassCastException) {
                    AppLog.e(e)
                    try {
                        targetFragment as QuestionnaireNotSavedListener
                    } catch (e: ClassCastException) {
                        AppLog.e("Calling fragment or activity must implement QuestionnaireNotSavedListener interface. Trace: $e")
                        // Rethrown so that the dialog is not built when neither the activity nor
                        // the target fragment is a listener.
                        throw ClassCastException("Calling fragment or activity must implement QuestionnaireNotSavedListener interface")
                    }

                }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = AlertDialog.Builder(activity)
                .setTitle(getString(R.string.ui_dialog_questionnaire_not_saved_title))
                .setMessage(getString(R.string.ui_dialog_questionnaire_not_saved_message))
                .setPositiveButton(R.string.ui_dialog_questionnaire_not_saved_continue, { _, _ ->
                    callback!!.onQuestionnaireNotSavedContinue()
                })
                .setNegativeButton(R.string.ui_dialog_questionnaire_not_saved_close, { _, _ ->
                    callback!!.onQuestionnaireNotSavedClose()
                })
                .create()

        // Returned without being shown, because DialogFragment shows it.
        return dialog
    }
}
