package lt.cyvania.mobilesalesman.data.models

import android.content.Context
import android.content.DialogInterface

/**
 * Dialog on click listener. Takes activity and new status for activity update.
 */

class ActivityUpdateDialogListener(private val activityToUpdate: MSMActivity, private val newActivityStatus: String, private val context: Context) : DialogInterface.OnClickListener{
    /**
     * Updates the activity status before closing. cancel() also fires any OnCancelListener set on
     * the dialog.
     */
    override fun onClick(dialog: DialogInterface, id: Int) {
        ActivitiesView.finishActiveActivity(activityToUpdate, newActivityStatus, context);
        dialog.cancel();
    }
}
