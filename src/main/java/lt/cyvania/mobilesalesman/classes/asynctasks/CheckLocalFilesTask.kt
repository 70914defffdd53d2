/*
 * Gives every document row in the content provider a local path under Globals.DATA_FILE_PATH,
 * built from its fileName, and writes the row back when hasLocalFile reports true. All rows are
 * read into memory and the cursor is closed before any update is issued. A failure for one
 * document is logged and skipped, while a failure outside the loop ends the scan.
 */
package lt.cyvania.mobilesalesman.classes.asynctasks

import android.content.Context
import android.net.Uri
import android.os.AsyncTask

import java.io.File

import lt.cyvania.mobilesalesman.data.models.MSMDocument
import lt.cyvania.mobilesalesman.system.configurations.Globals
import lt.cyvania.utils.AppLog

class CheckLocalFilesTask(private var context: Context) : AsyncTask<Void, String, Void>() {

    protected override fun doInBackground(vararg voids: Void): Void? {
        try {
            val dir = Globals.DATA_FILE_PATH
            dir.mkdirs()

            val documentObjects = ArrayList<MSMDocument>()
            // A projection of "*" with no selection reads all rows, and a null cursor fails the !!
            // and is logged by the outer catch.
            val cursor = context.contentResolver.query(MSMDocument.CONTENT_URI, arrayOf("*"), null, null, null)!!
            if (cursor.moveToFirst()) {
                do {
                    documentObjects.add(MSMDocument.newInstance(cursor))
                } while (cursor.moveToNext())
            }
            cursor.close()
            val size = documentObjects.size
            var i = 0
            while (i < size) {
                // Each document has its own try, so a rejected name or a failed update skips only
                // that row.
                try {
                    val document = documentObjects[i]
                    if (!isInsideDir(dir, File(dir.path + File.separator + document.fileName))) {
                        throw SecurityException("Invalid file name: " + document.fileName)
                    }
                    document.mLocalFilePath = dir.path + File.separator + document.fileName
                    if (document.hasLocalFile()) {
                        val localUri = Uri.parse(MSMDocument.CONTENT_URI.toString() + "/" + document.autoIncrementId)
                        context.contentResolver.update(localUri, document.contentValues, null, null)
                        AppLog.d("Updating db, found fileLOCAL: " + document.mLocalFilePath)
                    }
                } catch (e: Exception) {
                    AppLog.e(e)
                }

                i++
            }
        } catch (e: Exception) {
            AppLog.e(e)
        }

        return null
    }

    /**
     * Compares canonical paths, so ".." and symlinks are resolved first. The appended separator
     * makes a sibling such as docs2 fail against dir docs, and it also rejects a name that
     * resolves to dir itself.
     */
    private fun isInsideDir(dir: File, file: File): Boolean {
        return file.canonicalPath.startsWith(dir.canonicalPath + File.separator)
    }
}
