package lt.cyvania.mobilesalesman.components.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.app.Fragment
import android.app.FragmentManager
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.SyncService
import lt.cyvania.mobilesalesman.classes.listeners.DeleteRecordListener
import lt.cyvania.mobilesalesman.data.providers.AppDB
import lt.cyvania.mobilesalesman.system.configurations.Globals
import lt.cyvania.utils.AppLog

/**
 * Delete Record dialog class.
 *
 * Extends <b>DialogFragment</b>.
 */
class DeleteRecordDialog : DialogFragment()
{
    companion object
    {
        // define dialog fragment tag
        private val dialogTag = "delete_record_dialog"

        /**
         * This method shows the dialog.
         * @param fragment Fragment
         * @param fm FragmentManager
         * @param recordType RecordType
         * @param recordAutoIncrementID Long?
         * @param recordID String
         */
        fun showDialog(fragment: Fragment, fm: FragmentManager, recordType: Int,
                       recordAutoIncrementID: Long?, recordID: String)
        {
            val dialog = newInstance(recordType, recordAutoIncrementID, recordID)
            // The target fragment is how onCreate finds a listener when the activity does not
            // implement DeleteRecordListener. The request code is not read anywhere here.
            dialog.setTargetFragment(fragment, 0)
            dialog.show(fm, dialogTag)
        }

        /**
         * This method shows the dialog.
         * No target fragment is set, so the calling activity must implement DeleteRecordListener.
         * @param fm FragmentManager
         * @param recordType RecordType
         * @param recordAutoIncrementID Long?
         * @param recordID String
         */
        fun showDialog(fm: FragmentManager, recordType: Int, recordAutoIncrementID: Long?, recordID: String)
        {
            // With no target fragment, onCreate accepts only an activity that implements
            // DeleteRecordListener and throws otherwise.
            newInstance(recordType, recordAutoIncrementID, recordID).show(fm, dialogTag)
        }

        /**
         * This method dismisses the dialog.
         * @param fm FragmentManager
         */
        fun dismissDialog(fm: FragmentManager)
        {
            val fragment = fm.findFragmentByTag(dialogTag)

            // This does nothing if no dialog with this tag is attached, so it can be called when
            // the dialog may already be gone.
            if (fragment != null)
            {
                (fragment as DialogFragment).dismiss()
            }
        }

        /**
         * This method creates a new DeleteRecordDialog instance to be shown.
         * @param recordType RecordType
         * @param recordAutoIncrementID Long?
         * @param recordID String
         * @return DeleteRecordDialog
         */
        private fun newInstance(recordType: Int, recordAutoIncrementID: Long?, recordID: String?): DeleteRecordDialog
        {
            val dialog = DeleteRecordDialog()
            val bundle = Bundle()
            bundle.putInt(Globals.KEY_DELETE_RECORD_TYPE, recordType)

            // Only non-null values are stored. onCreate checks each key, so an absent ID stays
            // null instead of becoming 0 or an empty string.
            if (recordAutoIncrementID != null) bundle.putLong(Globals.KEY_DELETE_RECORD_AUTOINCREMENT_ID,
                    recordAutoIncrementID)

            if (recordID != null) bundle.putString(Globals.KEY_DELETE_RECORD_ID, recordID)

            dialog.arguments = bundle
            return dialog
        }
    }

    /**
     * This class defines types of Records available for deletion in application.
     */
    object RecordType
    {
        // define record types
        val ACTIVITY = 0
        val ORDER = 1
    }

    // define private instance variables
    private var callback: DeleteRecordListener? = null
    /**
     * 0 is RecordType.ACTIVITY, so without a type argument the activity dialog is built.
     */
    private var recordType: Int = 0
    private var recordAutoIncrementID: Long? = null
    private var recordID: String? = null

    override fun onCreate(savedInstanceState: Bundle?)
    {
        // Fields are rebuilt from the arguments bundle on every create, so the record type and IDs
        // survive the fragment being recreated.
        super.onCreate(savedInstanceState)

        // check and get record type
        if (arguments.containsKey(Globals.KEY_DELETE_RECORD_TYPE))
        {
            recordType = arguments.getInt(Globals.KEY_DELETE_RECORD_TYPE)
        }

        // check and get the record index
        if (arguments.containsKey(Globals.KEY_DELETE_RECORD_AUTOINCREMENT_ID))
        {
            // This is read only when the key is present, because getLong would return 0 for a
            // missing key rather than null.
            recordAutoIncrementID = arguments.getLong(Globals.KEY_DELETE_RECORD_AUTOINCREMENT_ID)
        }

        // check and get the record ID
        if (arguments.containsKey(Globals.KEY_DELETE_RECORD_ID))
        {
            recordID = arguments.getString(Globals.KEY_DELETE_RECORD_ID)
        }

        // define calling activity or fragment
        val act = activity

        // Make sure that the activity or fragment implemented the DeleteRecordListener interface
        // in order to notify it of the user's choice.
        if (act is DeleteRecordListener)
        {
            callback = act
        }
        else if (targetFragment is DeleteRecordListener)
        {
            callback = targetFragment as DeleteRecordListener
        }
        else
        {
            // since there is no calling activity or fragment, throw exception
            AppLog.e("Calling fragment or activity must implement DeleteRecordListener interface.")
            // Throwing here stops the dialog before any button can run, so every later callback!!
            // call can rely on a listener being set.
            throw ClassCastException("Calling fragment or activity" +
                    " must implement DeleteRecordListener interface")
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog
    {
        // define variables
        var title: String
        var message: String
        var positive: String
        var negative: String
        var neutral: String

        // set up title, message, positive button, negative button and neutral button strings based on record type
        if (recordType == RecordType.ORDER)
        {
            // order deletion text
            title = getString(R.string.ui_dialog_delete_order_title)
            message = getString(R.string.ui_dialog_delete_order_message)
            positive = getString(R.string.ui_dialog_delete_order_positive)
            negative = getString(R.string.ui_dialog_delete_order_negative)
            // The order dialog never sets a neutral button, so this value is not shown.
            neutral = ""
        }
        else
        {
            // use activity deletion text
            title = getString(R.string.ui_dialog_delete_title)
            message = getString(R.string.ui_dialog_delete_message)
            positive = getString(R.string.ui_dialog_delete_positive)
            negative = getString(R.string.ui_dialog_delete_negative)
            neutral = getString(R.string.ui_dialog_delete_neutral)
        }

        // create potential dialog
        val dialog: Dialog

        // check if record is activity
        if (recordType == RecordType.ACTIVITY)
        {
            // use activity type dialog creation
            dialog = AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(positive, object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface, whichButton: Int)
                        {
                            // delete the activity from database
                            AppDB.deleteActivity(activity.baseContext, recordAutoIncrementID, false)

                            // run synchronization
                            SyncService.startSyncSendOnly(activity as Context, javaClass.name,
                                    false)

                            // notify the calling activity or fragment of the deletion
                            callback!!.onDeleteRecordComfirm()

                            // dismiss the dialog
                            dismissDialog(fragmentManager)
                        }
                    })
                    .setNeutralButton(neutral, object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface, whichButton: Int)
                        {
                            // delete the activity from database with the neutral option flag set
                            AppDB.deleteActivity(activity.baseContext, recordAutoIncrementID, true)

                            // run synchronization
                            SyncService.startSyncSendOnly(activity as Context, javaClass.name,
                                    false)

                            // notify the calling activity or fragment of the deletion
                            callback!!.onDeleteRecordComfirm()

                            // dismiss the dialog
                            dismissDialog(fragmentManager)
                        }
                    })
                    .setNegativeButton(negative) { dialog, whichButton ->
                        // notify the calling activity or fragment of the cancellation
                        callback!!.onDeleteRecordCancel()

                        // dismiss the dialog
                        dismissDialog(fragmentManager)
                    }
                    .create()
        }
        else
        {
            // use order type dialog creation
            dialog = AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(positive) { dialog, whichButton ->
                        // delete the order from database
                        AppDB.deleteOrder(activity.baseContext, recordID!!)

                        // notify the calling activity or fragment of the deletion
                        callback!!.onDeleteRecordComfirm()

                        // dismiss the dialog
                        dismissDialog(fragmentManager)
                    }
                    .setNegativeButton(negative) { dialog, whichButton ->
                        // notify the calling activity or fragment of the cancellation
                        callback!!.onDeleteRecordCancel()

                        // dismiss the dialog
                        dismissDialog(fragmentManager)
                    }
                    .create()
        }

        return dialog
    }
}
