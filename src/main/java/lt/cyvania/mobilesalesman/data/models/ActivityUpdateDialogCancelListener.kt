package lt.cyvania.mobilesalesman.data.models

import android.content.DialogInterface

/**
 * Cancels activity update or status change dialog.
 */

internal object ActivityUpdateDialogCancelListener : DialogInterface.OnClickListener{
    /**
     * Stateless, so one shared instance serves every dialog. cancel() notifies any cancel
     * listener.
     */
    override fun onClick(dialog: DialogInterface, id: Int) {
        dialog.cancel();
    }
}
