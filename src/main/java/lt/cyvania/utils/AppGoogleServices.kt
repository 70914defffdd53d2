/*
 * Checks whether Google Play services can be used on the device and, when they cannot, tells the
 * user with an app-level alert before reporting failure. The result is true only for a SUCCESS
 * status, so callers can branch on it before starting features that need these services.
 */
package lt.cyvania.utils

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GooglePlayServicesUtil

import lt.cyvania.mobilesalesman.R

object AppGoogleServices {

    /**
     * Request code passed with the library error dialog; it comes back in the activity's result
     * when the user acts on that dialog.
     */
    private var PLAY_SERVICES_RESOLUTION_REQUEST = 9000

    /**
     * A recoverable status shows the library's own error dialog and then the app's not-found alert
     * as well, so two dialogs appear; any other failure logs and shows the critical-error alert.
     * Both alerts can't be cancelled, and their OK button only closes them.
     */
    fun checkPlayServices(parent: Activity): Boolean {
        val context: Context = parent
        val status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context)
        val dialog = AlertDialog.Builder(context)
        if (status != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(status)) {
                GooglePlayServicesUtil.getErrorDialog(status, parent, PLAY_SERVICES_RESOLUTION_REQUEST).show()
                dialog.setMessage(parent.getString(R.string.error_google_play_not_found)).setCancelable(false)
                    .setPositiveButton(parent.getString(R.string.error_google_play_ok)) { _: DialogInterface, _: Int -> }
            } else {
                AppLog.d("This device is not supported.")
                dialog.setMessage(parent.getString(R.string.error_google_play_critical)).setCancelable(false)
                    .setPositiveButton(parent.getString(R.string.error_google_play_ok)) { _: DialogInterface, _: Int -> }
            }
            dialog.create().show()
            return false
        }

        return true
    }
}
