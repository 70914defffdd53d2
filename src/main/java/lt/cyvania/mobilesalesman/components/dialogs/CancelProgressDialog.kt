/*
 * Asks the user to confirm cancelling an ongoing operation and reports a "yes" to an
 * OnCancelProgressListener. The listener is found in onCreate, from the activity or else from the
 * target fragment that the two-argument showDialog sets. With neither, creation throws
 * ClassCastException. Both buttons close the dialog through the companion's tag lookup, and only
 * the positive button notifies the listener first.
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
import lt.cyvania.mobilesalesman.classes.listeners.OnCancelProgressListener
import lt.cyvania.utils.AppLog

class CancelProgressDialog : DialogFragment() {

    private var callback: OnCancelProgressListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // An activity that implements the interface wins even when a fragment was passed to
        // showDialog.
        when {
            activity is OnCancelProgressListener -> callback = activity as OnCancelProgressListener
            targetFragment is OnCancelProgressListener -> callback = targetFragment as OnCancelProgressListener
            else -> {
                AppLog.e("Calling fragment or activity must implement OnCancelProgressListener interface.")
                throw ClassCastException("Calling fragment or activity must implement OnCancelProgressListener interface")
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(activity)
            .setTitle(getString(R.string.ui_dialog_cancel_progress_title))
            .setMessage(getString(R.string.ui_dialog_cancel_progress_message))
            .setPositiveButton(R.string.ui_dialog_cancel_progress_yes,
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        callback!!.onCancelProgressSubmitted()
                        dismissDialog(fragmentManager)
                    }
                }
            )
            .setNegativeButton(R.string.ui_dialog_cancel_progress_no,
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        dismissDialog(fragmentManager)
                    }
                }
            )
            .create()
    }

    companion object {

        private var dialogTag: String = "cancel_progress_dialog"

        fun showDialog(fragment: Fragment, fm: FragmentManager) {
            val dialog = newInstance()
            dialog.setTargetFragment(fragment, 0)
            dialog.show(fm, dialogTag)
        }
        /**
         * With no target fragment set, the hosting activity itself must implement the listener.
         */
        fun showDialog(fm: FragmentManager) { newInstance().show(fm, dialogTag) }

        fun dismissDialog(fm: FragmentManager) {
            // Does nothing when the manager holds no fragment under this tag.
            val dialog: DialogFragment? = fm.findFragmentByTag(dialogTag) as DialogFragment?
            if (dialog != null) { dialog!!.dismiss() }
        }

        private fun newInstance(): CancelProgressDialog {
            // No style is set here, unlike AddCustomerDialog, so the AlertDialog built in
            // onCreateDialog shows its own title.
            return CancelProgressDialog()
        }
    }
}
