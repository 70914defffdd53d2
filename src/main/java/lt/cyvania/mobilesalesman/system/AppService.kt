/*
 * Runs alarm work while holding a wake lock: a "sync" action starts a send-only sync, and a "log"
 * action uploads a diagnostic archive. For "log" it copies the main database into the cache as
 * msa.db and deletes earlier backup archives. It then zips the copy with the rotated log files
 * from the Download folder, Base64-encodes the zip and passes it to Api.sendLog. Both response
 * listeners then remove the cached files, so cleanup waits for the server's answer. Any other
 * action is ignored.
 */
package lt.cyvania.mobilesalesman.system

import android.content.Context
import android.content.Intent
import android.os.Environment
import android.util.Base64
import android.util.Log
import android.widget.Toast

import com.android.volley.RequestQueue
import com.android.volley.Response
import com.commonsware.cwac.wakeful.WakefulIntentService

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FilenameFilter
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

import lt.cyvania.mobilesalesman.SyncService
import lt.cyvania.mobilesalesman.data.providers.DataProvider
import lt.cyvania.mobilesalesman.webservices.Api
import lt.cyvania.utils.AppActivity
import lt.cyvania.utils.AppLog

import org.json.JSONObject

/**
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
class AppService : WakefulIntentService("AppService") {
    private var mQueue: RequestQueue? = null
    /**
     * On success it logs the response and then removes the cached copies.
     */
    private val mSendLogResponseListener = Response.Listener<JSONObject> { response ->
        AppLog.d("Response: " + response.toString())
        AppActivity.log2file("after send_log call (in AppService) result[" + response.toString() + "]")
        deleteCreatedBackupDB()
    }
    /**
     * Failures also clean up, so a rejected upload leaves no database copy in the cache.
     */
    private val mSendLogResponseErrorListener = Response.ErrorListener { error ->
        AppActivity.log2file("AppService::Sending log err: " + error.message)
        deleteCreatedBackupDB()
    }

    private val context: Context
        get() = this

    val api: Api
        get() = Api.getInstance(this)

    /**
     * Every Exception from processing is caught and only logged, so one failed alarm does not
     * escape the service thread.
     */
    override fun doWakefulWork(intent: Intent) {
        try {
            processAlarm(intent.action)
        } catch (e: Exception) {
            Log.e("AppService", "Exception appending to log file", e)
        }
    }

    /**
     * Comparing the literal first is null-safe: a null or unknown action does nothing.
     */
    private fun processAlarm(alarmID: String?) {
        if ("sync" == alarmID) {
            SyncService.startSyncSendOnly(context, javaClass.name, false)
        } else if ("log" == alarmID) {
            sendLog()
        }
    }

    private fun sendLog() {
        try {
            val downloadFolder = cacheDir
            // Each run overwrites the same msa.db in the cache.
            val desPath = File(downloadFolder, "msa.db")

            val mainDbPath = DataProvider.getMainDbPath(context)

            val sourceDatabaseFile = File(mainDbPath)

            // If the main database file is missing, nothing is zipped or sent.
            if (sourceDatabaseFile.exists()) {
                FileInputStream(sourceDatabaseFile).use { source ->
                    FileOutputStream(desPath).use { destination ->
                        destination.channel.transferFrom(source.channel, 0, source.channel.size())
                    }
                }
                AppLog.d("Database successfully copied to cache folder")

                val downloadFolderToDelete = cacheDir
                val currentDBFolder = File(downloadFolderToDelete.path)
                // Names are matched by substring, so every earlier archive is removed and only the
                // new one is left.
                val filesToDelete = currentDBFolder.listFiles(FilenameFilter { _, name -> name.contains("_msa_db_backup_") })
                //Dateien loeschen die die das im text stehen haben.
                filesToDelete
                        .forEach {
                            it.delete()
                        }

                val targetLocation = cacheDir
                // The timestamp has second resolution, so two runs within the same second produce
                // the same file name.
                val outFileName = "_msa_db_backup_" + SimpleDateFormat("yyyyMMddHHmmss").format(Date()) + ".zip"
                val outfile = File(targetLocation, outFileName)

                //the zip file
                val fout = FileOutputStream(outfile)
                val zout = ZipOutputStream(fout)
                // The zip is closed in finally, even when an entry fails; closing writes the
                // archive's central directory.
                try {

                run {
                    //the first file ... database
                    zout.putNextEntry(ZipEntry(desPath.name))

                    // read returns -1 at end of stream, which ends the loop. Each pass writes only
                    // the len bytes just read.
                    FileInputStream(desPath).use { `in` ->
                    var len = 0
                    val buffer = ByteArray(1024)
                    len = `in`.read(buffer)
                    while (len > 0) {
                        zout.write(buffer, 0, len)
                        len = `in`.read(buffer)
                    }
                    }

                    zout.closeEntry()
                }

                //second... log file
                run {

                    val logFilePath0 = Environment.getExternalStorageDirectory().path + "/Download/00_log.txt"
                    val logFilePath1 = Environment.getExternalStorageDirectory().path + "/Download/01_log.txt"
                    val logFilePath2 = Environment.getExternalStorageDirectory().path + "/Download/log.txt"
                    val logFilePath3 = Environment.getExternalStorageDirectory().path + "/Download/log2.txt"

                    val logFile0 = File(logFilePath0)
                    val logFile1 = File(logFilePath1)
                    val logFile2 = File(logFilePath2)
                    val logFile3 = File(logFilePath3)

                    //check if we must swap cources beetwen 0 and 1 files
                    run {
                        if (logFile2.exists()) {
                            logFile2.delete()
                        }
                        // 00_log.txt is renamed to log.txt, replacing any earlier log.txt. If the
                        // rename fails, the original 00_log.txt is zipped instead.
                        val toUseLogFile = if (logFile0.renameTo(logFile2)) logFile2 else logFile0

                        if (logFile3.exists()) {
                            logFile3.delete()
                        }
                        // 01_log.txt is moved to log2.txt in the same way. log2.txt itself is
                        // never added to the archive.
                        logFile1.renameTo(logFile3) //does not matters what will be if result

                        if (toUseLogFile.exists()) {

                            run {
                                //process it like file
                                zout.putNextEntry(ZipEntry(toUseLogFile.name))

                                FileInputStream(toUseLogFile).use { `in` ->
                                var len = 0
                                val buffer = ByteArray(1024)
                                len = `in`.read(buffer)
                                while (len > 0) {
                                    zout.write(buffer, 0, len)
                                    len = `in`.read(buffer)
                                }
                                }

                                zout.closeEntry()
                            }
                        }

                        // A successful rename leaves no file under this name, so 01_log.txt is
                        // zipped only when its rename failed.
                        if (logFile1.exists()) {

                            run {
                                //process it like file
                                zout.putNextEntry(ZipEntry(logFile1.name))

                                FileInputStream(logFile1).use { `in` ->
                                var len = 0
                                val buffer = ByteArray(1024)
                                len = `in`.read(buffer)
                                while (len > 0) {
                                    zout.write(buffer, 0, len)
                                    len = `in`.read(buffer)
                                }
                                }

                                zout.closeEntry()
                            }
                        }
                    }
                }

                } finally {
                    zout.close()
                }

                try {
                    val FIS = FileInputStream(outfile)
                    val baos = ByteArrayOutputStream()

        /* Reading the bytes in, and output this into byte array */
                    val FIO_buffer = ByteArray(outfile.length().toInt())
                    var FIO_Length = FIS.read(FIO_buffer)
                    while (FIO_Length != -1) {
                        baos.write(FIO_buffer, 0, FIO_Length)
                        FIO_Length = FIS.read(FIO_buffer)
                    }
                    FIS.close()

        /* The archive bytes encoded with Base64 */
                    val imageString = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT)

                    AppLog.fd(TAG, "Log size: " + outfile.length().toInt() + " bytes")

                    // The send is asynchronous; the cached files stay until one of the listeners
                    // runs.
                    api.sendLog(imageString, mSendLogResponseListener, mSendLogResponseErrorListener)
                } catch (t: Throwable) {
                    // Any failure while reading, encoding or queuing lands here. No listener runs
                    // then, so the cached files remain until a later cleanup.
                    Toast.makeText(this, "Sending backup failed: " + t.toString(), Toast.LENGTH_LONG).show()
                }
            }
        } catch (e: IOException) {
            // Only IOException is caught here; other exceptions reach the catch in doWakefulWork.
            AppLog.e("Copying Database, fail, reason: $e")

        }

    }

    /**
     * Cleans created backup files
     */
    private fun deleteCreatedBackupDB() {
        // For each keyword the cache directory is listed again, and every entry whose name
        // contains that keyword is deleted. For example, "msa_db_backup" matches each timestamped
        // archive.
        val downloadDir = cacheDir
        if (downloadDir.exists()) {
            val filesToMatch = arrayOf("msa_db_backup", "msa.db", "00_log.txt", "01_log.txt")
            for (keyword in filesToMatch) {
                val namesList = downloadDir.list()

                val filesToRemove = ArrayList<String>()

                for (name in namesList) {
                    if (name.contains(keyword)) {
                        filesToRemove.add(name)
                    }
                }
                for (nameToRemove in filesToRemove) {
                    deleteFile(File(downloadDir, nameToRemove))
                }
            }
        }
    }

    /**
     * Delete file or diretory function
     */
    private fun deleteFile(file: File?): Boolean {
        // Null counts as success. For a directory it recurses into each child, and the result is
        // true only if every child deletion succeeded. Putting the call before && keeps the
        // recursion going after a failure.
        var deleted = true
        if (file != null) {
            if (file.isDirectory) {
                for (child in file.list()) {
                    deleted = deleteFile(File(file, child)) && deleted
                }
            } else {
                deleted = file.delete()
            }
        }
        return deleted
    }

    companion object {
        private val TAG = AppService::class.java!!.getSimpleName()
    }
}
