/*
 * Shows a document's image in an ImageView, downloading the file into Globals.DATA_FILE_PATH first
 * when hasLocalFile reports no local copy. When a progress bar was given, onPreExecute and
 * onPostExecute swap it with the image on the UI thread. Between them, doInBackground picks the
 * URL, streams it to disk and records the new path in the document's provider row. The String
 * result is always null, so onPostExecute works only from document.mLocalFilePath.
 */
package lt.cyvania.mobilesalesman.classes.asynctasks

import android.content.Context
import android.net.Uri
import android.os.AsyncTask
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar

import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.URL

import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.data.models.MSMDocument
import lt.cyvania.mobilesalesman.system.configurations.Globals
import lt.cyvania.utils.AppImage
import lt.cyvania.utils.AppLog

class DisplayImageFromURLTask (private var context: Context?, private var document: MSMDocument?, private var vImage: ImageView?, private var vProgress: ProgressBar?) : AsyncTask<Void, Void, String>() {

    override fun onPreExecute() {
        super.onPreExecute()
        if (vProgress != null) {
            vImage!!.visibility = View.GONE
            vProgress!!.visibility = View.VISIBLE
        }
    }


    override fun doInBackground(vararg params: Void) :String? {
        try {
            val dir = Globals.DATA_FILE_PATH
            dir.mkdirs()

            val input: InputStream
            val url: URL
            // With a local copy present, the task returns at once for any type and leaves
            // onPostExecute to show it. Otherwise images fetch bigSizeUrl and other types fetch
            // fileURL.
            if (document!!.fileType == MSMDocument.Types.IMAGE && !document!!.hasLocalFile()) {
                url = URL(document!!.bigSizeUrl)
            } else {
                if (document!!.hasLocalFile()) { // Local file already present
                    return null
                } else {
                    url = URL(document!!.fileURL)
                }
            }
            // Names that resolve outside the data directory are rejected before any network
            // access. The exception reaches the catch below, so nothing is downloaded and no row
            // is updated.
            if (!isInsideDir(dir, File(dir.path + File.separator + document!!.fileName))) {
                throw SecurityException("Invalid file name: " + document!!.fileName)
            }
            val conection = url.openConnection()
            conection.connect()
            input = url.openStream()
            // Copies in 1024-byte chunks through an 8192-byte buffer until read returns -1, and
            // use closes both streams even if a write throws.
            BufferedInputStream(input, 8192).use { bis ->
                AppLog.d("Data::fileURL::" + document!!.fileURL)
                document!!.mLocalFilePath = dir.path + File.separator + document!!.fileName
                FileOutputStream(document!!.mLocalFilePath).use { fos ->
                    var byteCount = 0
                    val data = ByteArray(1024)
                    byteCount = bis.read(data)
                    while (byteCount != -1) {
                        fos.write(data, 0, byteCount)
                        byteCount = bis.read(data)
                    }
                    fos.flush()
                }
            }

            // The row is updated only when hasLocalFile reports true after the write. Otherwise
            // the path is logged as an error.
            if (document!!.hasLocalFile()) {
                val localUri = Uri.parse(MSMDocument.CONTENT_URI.toString() + "/" + document!!.autoIncrementId)
                context!!.contentResolver.update(localUri, document!!.contentValues, null, null)
                AppLog.d("Data::fileLOCAL::" + document!!.mLocalFilePath)
            } else {
                AppLog.e("Data::fileLOCAL::" + document!!.mLocalFilePath)
            }
        } catch (e: Exception) {
            AppLog.e(e)
        }

        return null
    }

    private fun isInsideDir(dir: File, file: File): Boolean {
        return file.canonicalPath.startsWith(dir.canonicalPath + File.separator)
    }

    /**
     * Runs even after a failure in doInBackground, so showLocalImage receives whatever
     * mLocalFilePath holds at that point.
     */
    override fun onPostExecute(string: String?) {
        try {
            if (vProgress != null) {
                vImage!!.visibility = View.VISIBLE
                vProgress!!.visibility = View.GONE
            }
            AppImage.showLocalImage(document!!.mLocalFilePath, vImage, R.drawable.ic_view_picture)
        } catch (e: Exception) {
            AppLog.e(e)
        }

    }
}
