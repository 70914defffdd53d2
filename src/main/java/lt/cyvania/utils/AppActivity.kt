package lt.cyvania.utils

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Environment

import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Calendar

/**
 * AppActivity is an abstract activity which extends Activity and overrides some methods to add
 * behavior on each activity.
 *
 */
abstract class AppActivity : Activity() {
    /**
     * Is this activity running.
     */
    protected var isRunning = false

    /**
     * Method is used to get context of this activity.
     *
     * @return context object for this activity.
     */
    protected val context: AppActivity
        get() = this

    /**
     * Method is executed when activity is created.
     *
     * @param savedInstanceState is Activity saved instance state (use it with onSavedInstanceState()).
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * Method is executed when activity is resumed.
     */
    override fun onResume() {
        super.onResume()
        // isRunning is true from onResume or onNewIntent until onPause.
        isRunning = true
    }

    /**
     * Method is executed when activity receives a new intent.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        isRunning = true
    }

    /**
     * Method is executed when activity goes to paused state.
     */
    override fun onPause() {
        super.onPause()
        isRunning = false
    }

    companion object {
        fun log2file(inStrMsg: String) {
            // Messages go to 00_log.txt in the Download folder of external storage.
            val m_Path = Environment.getExternalStorageDirectory().toString() + "/Download/"
            val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm")
            val calobj = Calendar.getInstance()
            val strDate = dateFormat.format(calobj.getTime())

            val logPath = m_Path + "/00_log.txt"

            try {
                val logFile = File("$logPath")
                val size = logFile.length()
                // Above 5 * 1024 * 1024 = 5,242,880 bytes the whole file is deleted, not trimmed.
                // A missing file has length 0 and is left alone.
                if (size > 5 * 1024 * 1024) {
                    logFile.delete()
                }
            } catch (e: Exception) {
                AppLog.e(e)
            }

            try {
                // The true argument opens the file in append mode, and FileWriter creates the file
                // if it is absent. Each entry is prefixed with a minute-precision timestamp.
                FileWriter("$logPath", true).use { writer ->
                writer.append(
                    strDate + " - " + inStrMsg +
                            System.getProperty("line.separator")
                )
                writer.flush()
                }
            } catch (e: Exception) {
                // Write failures are only logged and are not passed to the caller.
                AppLog.e(e)
            }

        }
    }
}
