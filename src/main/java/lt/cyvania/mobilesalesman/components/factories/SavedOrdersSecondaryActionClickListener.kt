/*
 * Starts a send-only sync when the device has a Wi-Fi or mobile connection. With no connection it
 * warns the user instead.
 */
package lt.cyvania.mobilesalesman.components.factories

import android.content.Context
import android.content.Intent
import android.support.v4.content.LocalBroadcastManager
import android.view.View
import android.widget.Toast

import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.SyncService
import lt.cyvania.mobilesalesman.system.configurations.CRMConfig
import lt.cyvania.utils.AppNetwork

class SavedOrdersSecondaryActionClickListener(
        private val context: Context
) : View.OnClickListener {

    override fun onClick(v: View) {
        if (AppNetwork.isWifi(context) || AppNetwork.isMobileNetwork(context)) {
            // Auto sync must also be allowed by CRMConfig. When it is not, the click does nothing
            // and shows no message.
            if (CRMConfig.getInstance(context).canAutoSyncData()) {
                val intentStarted = Intent(SyncService.ACTION_SYNC_STARTED)
                // The sync-started broadcast is sent before the service is started, so local
                // receivers learn of the sync first.
                LocalBroadcastManager.getInstance(v.context).sendBroadcast(intentStarted)
                SyncService.startSyncSendOnly(context, javaClass.name, false)
            }
        } else {
            var timer = 5
            // Shows the same long toast five times. Toasts are queued, so the warning stays on
            // screen longer than a single toast would.
            while (timer > 0) {
                Toast.makeText(context, context.resources.getString(R.string.ui_toast_sync_data_no_internet), Toast.LENGTH_LONG).show()
                timer--
            }
        }
    }
}
