/*
 * Shows a progress dialog that downloads each distinct document file listed in the local database
 * into the app's data directory and writes each saved path back through the content provider.
 * onCreateDialog loads the documents, builds the dialog and wires its buttons. The download button
 * starts one DownloadFileFromURL task, which copies files in the background and reports a 1-based
 * count that onProgressUpdate turns into a counter and a percentage. The close button or back key
 * cancels the task, finishes the activity stored by showDialog(fm, context) and dismisses the
 * dialog by its shared tag; mContext is static state shared by every instance.
 */
package lt.cyvania.mobilesalesman.components.dialogs

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.app.Fragment
import android.app.FragmentManager
import android.content.ContentValues
import android.content.Context
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import java.io.BufferedInputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.InputStream
import java.net.URL
import java.util.ArrayList

import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.components.factories.DialogFactory
import lt.cyvania.mobilesalesman.data.models.MSMDocument
import lt.cyvania.mobilesalesman.data.providers.DataProvider
import lt.cyvania.mobilesalesman.system.configurations.Globals
import lt.cyvania.utils.AppLog

class DownloadFilesDialog : DialogFragment() {

    /**
     * Filled once in onCreateDialog and then handed to the task, which reads it in order.
     */
    private val filesToDownload: ArrayList<MSMDocument> = arrayListOf()

    private var mAlertDialog: AlertDialog? = null
    private var positiveButton: Button? = null
    private var negativeButton: Button? = null

    private var percent = 0
    private var amount: Int? = null
    /**
     * Acts as a guard: the download button starts a task only while this is null, and
     * onPostExecute clears it again.
     */
    private var downloadTask: DownloadFileFromURL? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        // GROUP BY document_filename yields one row per file name, so documents that share a file
        // are downloaded once.
        var cursor = DataProvider.getDataBaseAccess(activity).rawQuery("SELECT * FROM document GROUP BY document_filename", null)

        if (cursor.moveToFirst()) {
            do {
                filesToDownload.add(MSMDocument.newInstance(cursor))
            } while (cursor.moveToNext())
        }

        cursor.close()

        // amount is the denominator for both the counter text and the percentage.
        amount = filesToDownload.size

        mAlertDialog = DialogFactory.getProgressBarDownloadDialog(activity)

        Log.d("amount", filesToDownload.size.toString())

        mAlertDialog!!.setOnKeyListener { dialog, keyCode, event ->
            // back key
            if (keyCode == 4) {
                cancelDownloadProgress()
                return@setOnKeyListener true
            }
            return@setOnKeyListener false
        }

        // The dialog is shown first so that its content views exist when the findViewById calls
        // below run.
        mAlertDialog!!.show()


        (mAlertDialog as Dialog?)?.findViewById<TextView>(R.id.count)?.text = "0/" + amount.toString()

        positiveButton = mAlertDialog!!.findViewById(R.id.download_documents)
        positiveButton!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (downloadTask == null) {
                    downloadTask = DownloadFileFromURL(filesToDownload)
                    Log.d("positiveButton", "downloadTask == null")
                    downloadTask!!.execute()
                }
            }
        })
        negativeButton = mAlertDialog!!.findViewById(R.id.close_button)
        negativeButton!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                cancelDownloadProgress()
            }
        })
        return mAlertDialog!!
    }

    inner class DownloadFileFromURL(private val filesToDownload: ArrayList<MSMDocument>) : AsyncTask<Void, String, Void>() {
        override fun onPreExecute() {
            super.onPreExecute()
            // These changes run on the UI thread before the background loop starts, so the
            // download button cannot be pressed again during the run.
            positiveButton!!.visibility = View.GONE
            negativeButton!!.text = getString(R.string.dialog_download_files_button_cancel)
        }

        override fun doInBackground(vararg unused: Void): Void? {
            var input: InputStream?
            var output: FileOutputStream
            try {
                val dataFilePath: File = Globals.DATA_FILE_PATH
                dataFilePath.mkdirs()
                var i = 0
                // A manual index is used so the skip branch can advance i itself; every path
                // publishes i + 1 once, so the third document reports "3" and the counter ends at
                // the list size.
                while (i < filesToDownload.size) {
                    // The cancel flag is checked before each document, so a cancel stops the loop
                    // between files.
                    if (isCancelled) {
                        break
                    }
                    try {
                        val document = filesToDownload[i]
                        val url: URL
                        // Images without a local copy are fetched from bigSizeUrl, any document
                        // that already has a local file is only counted, and every other document
                        // uses fileURL.
                        if (document.fileType === MSMDocument.Types.IMAGE && !document.hasLocalFile()) {
                            url = URL(document.bigSizeUrl)
                        } else if (document.hasLocalFile()) {
                            publishProgress("" + (i + 1))
                            i++
                            continue
                        } else {
                            url = URL(if (document.fileURL != null) document.fileURL else "")
                        }
                        val localFilePath = dataFilePath.path + File.separator + document.fileName
                        // Compares canonical paths, so a name like "../x" that resolves outside
                        // the data directory is rejected; the exception is caught per file and the
                        // loop moves on.
                        if (!isInsideDirectory(dataFilePath, File(localFilePath))) {
                            throw IllegalArgumentException("Document file name is outside the data directory: " + document.fileName)
                        }
                        val conn = url.openConnection()
                        conn.connect()
                        input = BufferedInputStream(url.openStream(), 8192)
                        document.mLocalFilePath = localFilePath
                        // use closes the output and then the input even when a read or write
                        // throws; data moves in 1024-byte chunks from the 8192-byte buffered
                        // stream.
                        input.use { inStream ->
                            output = FileOutputStream(document.mLocalFilePath)
                            output.use { outStream ->
                                val data = ByteArray(1024)
                                var read = 0
                                while (inStream.read(data).also { read = it } != -1) {
                                    outStream.write(data, 0, read)
                                }
                                outStream.flush()
                            }
                        }
                        // Only the local path column is written, and the update matches every row
                        // with this filename, so all documents grouped together by the query get
                        // the same saved path.
                        val values = ContentValues()
                        values.put(MSMDocument.Columns.FILE_LOCAL, document.mLocalFilePath)
                        if (document.hasLocalFile()) {
                            activity.contentResolver.update(
                                    MSMDocument.CONTENT_URI,
                                    values,
                                    "${MSMDocument.Columns.FILENAME} = ?",
                                    arrayOf(document.fileName.toString()))
                        }
                    } catch (e: FileNotFoundException) {
                        // A missing remote file is logged and the loop continues, and progress is
                        // still published for that document below.
                        AppLog.e("The file could not be found on the remote server. A FileNotFoundException occurred.")
                        AppLog.e(e)
                    } catch (e: Exception) {
                        AppLog.e(e)
                    }
                    publishProgress("" + (i + 1))
                    i++
                }
            } catch (e: Exception) {
                // Catches anything thrown outside the per-document try, which ends the remaining
                // downloads.
                AppLog.e(e)
            }
            return null
        }

        private fun isInsideDirectory(directory: File, file: File): Boolean {
            val basePath = directory.canonicalPath
            // The trailing separator stops a sibling such as "/data/files2" from matching the
            // prefix of "/data/files".
            val prefix = if (basePath.endsWith(File.separator)) basePath else basePath + File.separator
            return file.canonicalPath.startsWith(prefix)
        }

        override fun onProgressUpdate(vararg progress: String) {
            (mAlertDialog as Dialog?)?.findViewById<TextView>(R.id.count)?.text = progress[0] + "/" + amount.toString()
            // Rounds to the nearest whole percent: 1 of 3 gives 33.33 and shows 33, while 2 of 3
            // gives 66.67 and shows 67.
            percent = Math.rint(progress[0].toDouble() / amount!!.toDouble() * 100.toDouble()).toInt()
            val progressBar = mAlertDialog!!.findViewById<ProgressBar>(R.id.progressBar)
            progressBar.progress = percent
            (mAlertDialog as Dialog?)?.findViewById<TextView>(R.id.percents)?.text = percent.toString() + "%"
        }

        override fun onPostExecute(unused: Void?) {
            // AsyncTask calls this only when the task was not cancelled; the download button stays
            // hidden and only the close label changes.
            downloadTask = null
            if (negativeButton != null) {
                negativeButton!!.text = getString(R.string.dialog_download_files_button_close)
            }
        }
    }

    fun cancelDownloadProgress() {
        // cancel(true) sets the flag read in the loop and asks for the worker thread to be
        // interrupted.
        if (downloadTask != null) downloadTask!!.cancel(true)
        // mContext is set only by the showDialog overload that takes a context, and being static
        // it stays set for dialogs opened later through the other overloads.
        if (mContext != null) {
            (mContext as Activity?)!!.finish()
        }
        // Dismissal goes through the tag lookup in the companion rather than calling dismiss on
        // this instance.
        dismissDialog(fragmentManager)
    }

    companion object {

        /**
         * Every showDialog overload registers under this tag, and dismissDialog looks it up.
         */
        private var dialogTag = "download_files_dialog"
        private var mContext: Context? = null

        fun showDialog(fragment: Fragment, fm: FragmentManager) {
            val dialog = newInstance()
            dialog.setTargetFragment(fragment, 0)
            dialog.show(fm, dialogTag)
        }

        fun showDialog(fm: FragmentManager) {
            val dialog = newInstance()
            dialog.show(fm, dialogTag)
        }

        fun showDialog(fm: FragmentManager, context: Context) {
            mContext = context
            val dialog = newInstance()
            dialog.show(fm, dialogTag)
        }

        fun dismissDialog(fm: FragmentManager) {

            // When no fragment with the tag is attached, nothing is dismissed.
            val prev = fm.findFragmentByTag(dialogTag)
            if (prev != null) {
                (prev as DialogFragment).dismiss()
            }
        }

        private fun newInstance(): DownloadFilesDialog {
            return DownloadFilesDialog()
        }
    }

}
