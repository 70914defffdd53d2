package lt.cyvania.mobilesalesman.data.models

import android.content.DialogInterface

/**
 * Dismisses the dialog telling that the activity is not in progress.
 */

internal object ActivityNotInProgressDialogListener : DialogInterface.OnClickListener{
    /**
     * Uses dismiss() rather than cancel(), so no OnCancelListener runs.
     */
    override fun onClick(dialog: DialogInterface, id: Int) {
        dialog.dismiss();
    }
}
