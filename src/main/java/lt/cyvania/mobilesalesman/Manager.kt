/*
 * Application subclass that holds process-wide state: the static instance, the Auth and CRMConfig
 * singletons, and a locale plus two timestamps mirrored in SharedPreferences. onCreate sets the
 * instance and loads preferences first, so later getters see stored values. The fields are read
 * from preferences by pullPreferences and written back together by commitPreferences, which every
 * persisting setter calls. It can also zip the app's database files and two log files into
 * Downloads and open an email chooser with the zip attached. The companion object keeps a global
 * current-activity reference that unsetCurrentActivity clears by class-name match.
 */
package lt.cyvania.mobilesalesman

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Environment
import android.util.Log
import android.view.ViewConfiguration
import android.widget.Toast

import com.crashlytics.android.Crashlytics

import io.fabric.sdk.android.Fabric

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

import lt.cyvania.mobilesalesman.auth.Auth
import lt.cyvania.mobilesalesman.data.providers.DataProvider
import lt.cyvania.mobilesalesman.helpers.SortingHelper
import lt.cyvania.mobilesalesman.helpers.TimeHelper
import lt.cyvania.mobilesalesman.system.configurations.CRMConfig
import lt.cyvania.mobilesalesman.system.configurations.Globals
import lt.cyvania.utils.AppLog

class Manager : Application() {

    var auth : Auth? = null
        /**
         * The JvmName renames these accessors to auth(), so on the JVM they don't clash with the
         * explicit getAuth()/setAuth(). Reads always go through getAuth(), so the value the setter
         * stores in the backing field is never returned here.
         */
        @JvmName("auth") get() = getAuth()
        @JvmName("auth") set

    /**
     * Null until onCreate assigns CRMConfig.getInstance(applicationContext).
     */
    var crmConfiguration: CRMConfig? = null


    fun getCRMConfiguration(): CRMConfig? {
        return crmConfiguration
    }

    var isWeakInternetConnection = false

    /**
     * Returns the app's internal files directory and recreates it with mkdirs on any access where
     * it is missing.
     */
    val path: File
        get() {
            val dir = this.filesDir
            if (!dir.exists()) {
                dir.mkdirs()
            }
            return dir
        }

    /**
     * current locale
     */
    var locale: String? = null
        /**
         * The JvmName avoids a clash with getLocale(). The private setter means outside code
         * changes the locale through setLocale, which also persists it.
         */
        @JvmName("locale") get
        private set
    /**
     * Loaded and saved with the other preferences, with a default of 0.
     */
    private var refreshDataTimestamp: Long = 0
    /**
     * Cache for the stored sync timestamp. Null means it still has to be read from preferences.
     */
    private var syncMessagesTimestamp: String? = null
    /**
     * Kept only in memory, so it resets to false when the process restarts.
     */
    private var wasGPSProviderDisabledDialogShown = false

    /**
     * Looks up the private preferences file again on every access.
     */
    private val preferences: SharedPreferences
        get() = getSharedPreferences(Globals.PREF_FILE_NAME, Context.MODE_PRIVATE)


    var messagesTimestamp: String?
        get() {
            // The lazy load calls pullPreferences, which also overwrites locale and
            // refreshDataTimestamp with their stored values.
            if (syncMessagesTimestamp == null) pullPreferences()
            return syncMessagesTimestamp
        }
        set(syncMessagesTimestamp) {
            this.syncMessagesTimestamp = syncMessagesTimestamp
            // Setting null commits a null string, which SharedPreferences treats as removing the
            // key. The next read therefore falls back to TimeHelper.getNowDateBeginning().
            commitPreferences()
        }

    override fun onCreate() {
        super.onCreate()
        // Crashlytics is registered before the other startup steps, so exceptions raised by them
        // can be reported.
        Fabric.with(this, Crashlytics())
        Log.e(Manager.TAG, "Created")
        // The instance is assigned before anything else touches Manager.getInstance().
        instance = this

        pullPreferences()

        this.auth = Auth.getInstance(baseContext)
        // Reading auth here calls getAuth() again, so pullSaaS runs on whatever
        // Auth.getInstance(baseContext) returns.
        this.auth!!.pullSaaS(applicationContext)

        if (auth == null) Log.e(TAG, "auth is null")

        getOverflowMenu()

        crmConfiguration = CRMConfig.getInstance(applicationContext)

        SortingHelper.pullSortingPreferences(applicationContext)
    }

    fun commitPreferences() {
        val preferences = preferences
        val editor = preferences.edit()

        editor.putString(Globals.PREF_LOCALE, locale)
        editor.putLong(Globals.PREF_DATA_REFRESH_TIMESTAMP, refreshDataTimestamp)
        editor.putString(Globals.PREF_SYNC_MESSAGES_TIMESTAMP, syncMessagesTimestamp)
        // commit() writes synchronously and all three values are written together. A null locale
        // or timestamp removes its key.
        editor.commit()
    }

    fun pullPreferences() {
        val preferences = preferences

        // Defaults apply when a key is absent. The locale falls back to the device default locale
        // string (for example "en_US"), the refresh timestamp to 0, and the sync timestamp to the
        // start of today from TimeHelper.
        locale = preferences.getString(Globals.PREF_LOCALE, Locale.getDefault().toString())
        refreshDataTimestamp = preferences.getLong(Globals.PREF_DATA_REFRESH_TIMESTAMP, 0L)
        syncMessagesTimestamp = preferences.getString(Globals.PREF_SYNC_MESSAGES_TIMESTAMP, TimeHelper.getNowDateBeginning())
    }

    fun getAuth(): Auth? {
        // Returns the Auth singleton on every call, independent of anything passed to setAuth.
        return Auth.getInstance(baseContext)
    }

    fun setAuth(auth: Auth) {
        this.auth = auth
    }

    fun getLocale(): String? {
        return locale
    }

    fun setLocale(locale: String) {
        this.locale = locale
        // Persists immediately, rewriting the two timestamps along with the new locale.
        commitPreferences()
    }

    // Forces the overflow menu to show even on devices with a hardware menu key
    private fun getOverflowMenu() {

        try {
            val config = ViewConfiguration.get(this)
            val menuKeyField = ViewConfiguration::class.java!!
                    .getDeclaredField("sHasPermanentMenuKey")
            if (menuKeyField != null) {
                menuKeyField.isAccessible = true
                menuKeyField.setBoolean(config, false)
            }
        } catch (ex: Exception) {
            instance?.getCRMConfiguration()?.getBoolean(CRMConfig.Params.CRASHLYTICS_CAUGHT_EXCEPTION_STATUS)
            AppLog.e(ex)
        }

    }

    /**
     * Copies every file in the database directory whose name ends with DATABASE_FILE_EXT into
     * Downloads. Each copy is added to a zip in Downloads, and 00_log.txt and 01_log.txt are added
     * too when they exist. The zip is then closed and an email chooser opens with it attached.
     * Only IOException is caught at the outer level.
     */
    fun copyAppDbToDownloadFolder(act: Activity) {
        try {
            val downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            val downloadDirPath = downloadDir.absolutePath

            val dst = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "msa_db_backup_" + TimeHelper.nowTimestamp + "_.db")

            var db: File

            db = getBaseContext().getDatabasePath(DataProvider.DATABASE_NAME)

            // The database directory is taken as the parent of the path for DATABASE_NAME, so
            // other files in that directory are considered as well.
            val dstZip = db.parentFile
            val directory = File(dstZip.path)

            val sd = directory
            db = getBaseContext().getDatabasePath(DataProvider.DATABASE_NAME)
            // listFiles() returns null when the directory can't be read. The !! on the loop below
            // then throws NullPointerException, which the outer IOException handler does not
            // catch.
            val sd_files = sd.listFiles()

            // FileOutputStream replaces any existing file with the same name.
            val zipfile = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "msa_db_backup_" + TimeHelper.nowTimestamp + "_.zip")
            val fos = FileOutputStream(zipfile)
            val zos = ZipOutputStream(fos)
            try {



            // Collects "name: KB; " for each copied file using integer division. For example, a
            // 5,120-byte main.db adds "main.db: 5; " and a 1,500-byte file reports 1.
            var dbSizeStr = ""
            for (sd_file in sd_files!!) {
                if (sd_file.isFile()) {
                    val sd_file_name = sd_file.getName()
                    if (sd_file_name.endsWith(DataProvider.DATABASE_FILE_EXT)) {

                        val new_dst = File(downloadDirPath, sd_file.getName() + "_" + TimeHelper.nowTimestamp + ".db")

                        FileInputStream(sd_file).use { src ->
                            FileOutputStream(new_dst).use { dst_file ->
                                dst_file.getChannel().transferFrom(src.getChannel(), 0, src.getChannel().size())
                            }
                        }
                        val dbSizeKBLong = sd_file.length() / 1024
                        dbSizeStr += sd_file.getName() + ": " + dbSizeKBLong.toString() + "; "


                        // Entries are stored flat under the copy's file name, with no directory
                        // prefix.
                        zos.putNextEntry(ZipEntry(new_dst.getName()))
                        FileInputStream(new_dst).use { fis ->
                            val buffer = ByteArray(1024)
                            var len = fis.read(buffer)
                            while (len > 0) {
                                zos.write(buffer, 0, len)
                                len = fis.read(buffer)
                            }
                        }
                        zos.closeEntry()
                    }
                }
            }


            //add GPS
            val dst_path = zipfile.getAbsolutePath()
            val path = Uri.fromFile(zipfile.getAbsoluteFile())
            val externalStorageDir00 = Environment.getExternalStorageDirectory()
            // Both log paths are built from the external storage root plus "/Download/". A missing
            // log is skipped, and its name stays empty in the email body.
            val gps00LogPath = externalStorageDir00.getPath() + "/Download/00_log.txt"
            val externalStorageDir01 = Environment.getExternalStorageDirectory()
            val gps01LogPath = externalStorageDir01.getPath() + "/Download/01_log.txt"
            var fileName1 = ""
            var fileName2 = ""


            // One buffer is shared by both log entries because they are written one after the
            // other.
            val buffer = ByteArray(1024)
            val gpsLogFile1 = File(gps00LogPath)
            if (gpsLogFile1.exists()) {
                fileName1 = gpsLogFile1.getName()
                zos.putNextEntry(ZipEntry(gpsLogFile1.getName()))
                FileInputStream(gpsLogFile1).use { fis ->
                    var len = fis.read(buffer)
                    while (len > 0) {
                        zos.write(buffer, 0, len)
                        len = fis.read(buffer)
                    }
                }
                zos.closeEntry()
            }

            val gpsLogFile2 = File(gps01LogPath)
            if (gpsLogFile2.exists()) {
                fileName2 = gpsLogFile2.getName()
                zos.putNextEntry(ZipEntry(gpsLogFile2.getName()))
                FileInputStream(gpsLogFile2).use { fis ->
                    var len = fis.read(buffer)
                    while (len > 0) {
                        zos.write(buffer, 0, len)
                        len = fis.read(buffer)
                    }
                }
                zos.closeEntry()
            }




            // The zip must be finished here so that zipfile.length() below reports the complete
            // size. The extra close in finally has no further effect, because ZipOutputStream
            // ignores a repeated close.
            zos.close()


            try {
                val sdfDate = SimpleDateFormat("yyyy-MM-dd_HH:mm:ss")
                val nowStr = sdfDate.format(Date())

                var EMAIL_SUBJECT = "MSA ZIP: " + zipfile.getName() + "[" + nowStr + "]"
                var EMAIL_MSG = "MSA ZIP: " + zipfile.getName() + "[" + nowStr + "]"
                // The body lines are separated with CRLF and the sizes are in whole kilobytes.
                EMAIL_MSG += "\r\n MSA DB SIZE [" + dbSizeStr + "]kb"
                EMAIL_MSG += "\r\n ZIP SIZE [" + (zipfile.length() / 1024).toString() + "]kb"
                EMAIL_MSG += "\r\n ZIP entries:"
                EMAIL_MSG += "\r\n "
                EMAIL_MSG += "\r\n " + fileName1
                EMAIL_MSG += "\r\n " + fileName2

                val auth = getAuth()
                if ((auth) != null) {
                    // Auth details are appended only when the singleton is available, and their
                    // content depends on Auth.toString().
                    EMAIL_MSG += "\r\n APP AUTH INFO: " + auth.toString()
                }

                val EMAIL_FROM = "support@mail.example"

                // The zip is attached as a file Uri. FLAG_ACTIVITY_NEW_TASK is added, and any
                // Throwable while building or launching the intent is logged and shown as a Toast
                // instead of propagating.
                val emailIntent = Intent(android.content.Intent.ACTION_SEND)
                emailIntent.setType("text/plain")
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, arrayOf(EMAIL_FROM))
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, EMAIL_SUBJECT)
                if (dst_path != null) {
                    emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, path)
                }
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, EMAIL_MSG)
                emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                act.startActivity(Intent.createChooser(emailIntent, "Sending email..."))

            } catch (t: Throwable) {
                AppLog.fd(TAG, "EMAIL sending failed: " + t.toString())
                Toast.makeText(this, "EMAIL sending failed: " + t.toString(), Toast.LENGTH_LONG).show()
            }
            } finally {
                // Runs even if the copy loop throws, so the zip stream is released on failure.
                zos.close()
            }

        } catch (e: IOException) {
            // An IOException anywhere in the method, including while creating the zip, ends the
            // method after this log entry.
            AppLog.e("Copying Database, fail, reason: $e")
        }

    }

    override fun toString(): String {
        try {
            return "Application config {" +
                    "locale='" + locale + '\''.toString() + ", currentActivity='" + Manager.currentActivity!!.javaClass.getSimpleName() + '\''.toString() + '}'.toString()
        } catch (nullPointerException: Exception) {
            Log.d(TAG, "catch nullPointerException toString()")
        } catch (t: Throwable) {
        }
        return ""
    }

    override fun onLowMemory() {
        super.onLowMemory()
        // Only asks the runtime to collect garbage, and frees nothing held by this class.
        Runtime.getRuntime().gc()
    }

    fun wasGPSProviderDisabledDialogShown(): Boolean {
        return wasGPSProviderDisabledDialogShown
    }

    fun setGPSProviderDisabledDialogShown(wasShown: Boolean) {
        wasGPSProviderDisabledDialogShown = wasShown
    }

    companion object {

        private val TAG = Manager::class.java.getSimpleName()

        /**
         * Null until onCreate runs. The private setter means only this class assigns it.
         */
        var instance: Manager? = null
            private set

        /**
         * The JvmName keeps this function from clashing on the JVM with the generated getter of
         * instance.
         */
        @JvmName("getInstanceFunction") fun getInstance(): Manager? = instance

        var deviceId: String? = null

        /**
         * Read by toString and cleared by unsetCurrentActivity.
         */
        var currentActivity: Activity? = null

        /**
         * Clears currentActivity only when its simple class name contains the given activity's
         * simple name as a substring. For example, a current OrderDetailsActivity is cleared when
         * called with DetailsActivity. If currentActivity is set and oldActivity is null, the !!
         * in the log line throws.
         */
        fun unsetCurrentActivity(oldActivity: Activity?) {
            if (currentActivity != null) {
                AppLog.i("The activity is not null and the class name is: " + currentActivity!!.javaClass.getSimpleName() + " and the new one is: " + oldActivity!!.javaClass.simpleName)
            } else {
                AppLog.i("The activity is null for some reason")
            }

            if (currentActivity != null && oldActivity != null) {
                if (currentActivity!!.javaClass.getSimpleName().contains(oldActivity.javaClass.simpleName)) currentActivity = null
            }

        }
    }
}
