/*
 * An activity whose only job is to ask, once it is created, whether documents should be
 * downloaded. Declining closes it. Accepting opens the download dialog when AppDB reports
 * documents for the user; otherwise it shows a toast and closes.
 */
package lt.cyvania.mobilesalesman.activities

import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import android.widget.Toast
import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.components.dialogs.DownloadFilesDialog
import lt.cyvania.mobilesalesman.data.providers.AppDB

class ShowDialog : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val dialogBuilder = AlertDialog.Builder(this)
        dialogBuilder.setTitle("Duomenų sinchronizacija baigta")
        dialogBuilder.setMessage("Ar norite parsisiųsti dokumentus?")
        // Dismissing by back press or an outside touch runs neither button handler, so the
        // activity is not finished.
        dialogBuilder.setCancelable(true)
        // Unlike decline, accepting finishes this activity only when there is nothing to download,
        // because the download dialog is attached to its fragment manager.
        dialogBuilder.setPositiveButton(R.string.clear_data_accept) { _, _ -> startDownloadDocuments() }
        dialogBuilder.setNegativeButton(R.string.clear_data_decline) { di, _ ->
            finish()
            di.cancel()
        }

        val dialog = dialogBuilder.create()
        dialog.show()
    }

    fun startDownloadDocuments() {
        // The comparison with true sends false, and null if the call can return it, to the else
        // branch.
        if (AppDB.userHasDocumentsToDownload(applicationContext) == true) {
            val fragmentManager = this.fragmentManager
            DownloadFilesDialog.showDialog(fragmentManager, this)
        } else {
            Toast.makeText(this, R.string.warning_no_user_documents, Toast.LENGTH_LONG).show()
            finish()
        }
    }
}
