package lt.cyvania.mobilesalesman.components.factories

import android.content.Context
import android.view.View

import lt.cyvania.mobilesalesman.SyncService
import lt.cyvania.mobilesalesman.data.models.MSMDebtItem
import lt.cyvania.mobilesalesman.system.configurations.CRMConfig

/**
 * Click handler for salesman collected money widget
 */
class SalesmanCollectedMoneyWidgetClickListener(private val context: Context) : View.OnClickListener {

    /**
     * Marking runs on every click. The send-only sync runs only when auto sync is allowed.
     */
    override fun onClick(v: View) {

        // mark collected and submitted cash for return
        MSMDebtItem.markForReturnCollectedAndSubmitedCash()

        // send collected funds to server
        if (CRMConfig.getInstance(context).canAutoSyncData()) {
            // The listener's class name tags the sync request.
            val tag = javaClass.name
            SyncService.startSyncSendOnly(context, tag, false)
        }
    }
}
