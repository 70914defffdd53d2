package lt.cyvania.mobilesalesman.activities

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.preference.CheckBoxPreference
import android.preference.EditTextPreference
import android.preference.ListPreference
import android.preference.Preference
import android.preference.PreferenceActivity
import android.preference.PreferenceCategory
import android.preference.PreferenceManager
import android.support.v4.content.LocalBroadcastManager
import android.view.KeyEvent
import android.view.MenuItem
import lt.cyvania.mobilesalesman.Manager
import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.SyncService
import lt.cyvania.mobilesalesman.components.factories.DialogFactory
import lt.cyvania.mobilesalesman.helpers.LocationUpdatesHelper
import lt.cyvania.mobilesalesman.helpers.TimeHelper
import lt.cyvania.mobilesalesman.system.configurations.Settings
import lt.cyvania.utils.AppLog
import lt.cyvania.utils.AppNetwork

/**
 * Preference screen that also listens for stored-setting changes, so edits made here take effect
 * immediately.
 */
class SettingsActivity : PreferenceActivity(), SharedPreferences.OnSharedPreferenceChangeListener {

    // Activity
    private var app: Manager? = null
    private var alertDialog: AlertDialog? = null
    private var prefs: SharedPreferences? = null

    // Preferences:
    // Category: Language
    private var prefCatLanguage: PreferenceCategory? = null
    private var prefLanguage: ListPreference? = null
    // Category: Photo
    private var prefCatPhoto: PreferenceCategory? = null
    private var prefPhotoResolution: ListPreference? = null
    private var prefPhotoQuality: ListPreference? = null
    // Category: Services
    private var prefCatServices: PreferenceCategory? = null
    private var prefSAASAddress: EditTextPreference? = null
    private var prefAppUpdateWifiOnly: CheckBoxPreference? = null
    // Category: About
    private var prefDeviceId: Preference? = null
    private var prefAppVersion: Preference? = null
    private var prefAppBuildVersion: Preference? = null
    private var prefAppPackageName: Preference? = null
    private var prefAppPackageFirstInstall: Preference? = null
    private var prefAppPackageLastUpdate: Preference? = null
    // Category: Account info
    private var prefCatAccount: PreferenceCategory? = null
    private var prefUserName: Preference? = null
    private var prefLogIn: Preference? = null
    private var prefSignOut: Preference? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        /**
         * Called when the activity is first created.
         * This is where we do the all work such as calling the
         * onCreate() of the super class, setting up our app component instance variables and resources.
         * The savedInstanceState is a reference to a Bundle object that is passed into the onCreate method of every Android Activity.
         * Activities have the ability, under special circumstances, to restore themselves to a previous state using the
         * data stored in this bundle.
         */

        super<PreferenceActivity>.onCreate(savedInstanceState)
        app = Manager.getInstance()
        prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext())

        // Customize actionbar
        val actionBar = super<PreferenceActivity>.getActionBar()!!
        actionBar.setDisplayHomeAsUpEnabled(true)
        super<PreferenceActivity>.setTitle(R.string.ab_activity_title_settings)

        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.settings)

        // Category: Language
        prefCatLanguage = findPreference("prefCatLanguage") as PreferenceCategory
        // Each key must exist in R.xml.settings with the matching type, or the cast throws here in
        // onCreate.
        prefLanguage = findPreference("prefLanguage") as ListPreference
        // Category: Photo
        prefCatPhoto = findPreference("prefCatPhoto") as PreferenceCategory
        prefPhotoResolution = findPreference("prefPhotoResolution") as ListPreference
        prefPhotoQuality = findPreference("prefPhotoQuality") as ListPreference
        // Category: Services
        prefCatServices = findPreference("prefCatServices") as PreferenceCategory
        prefSAASAddress = findPreference("prefSAASAddress") as EditTextPreference
        prefAppUpdateWifiOnly = findPreference("prefAppUpdateWifiOnly") as CheckBoxPreference
        // Category: About
        prefDeviceId = findPreference("prefDeviceId")
        prefAppVersion = findPreference("prefAppVersion")
        prefAppBuildVersion = findPreference("prefAppBuildVersion")
        prefAppPackageName = findPreference("prefAppPackageName")
        prefAppPackageFirstInstall = findPreference("prefAppPackageFirstInstall")
        prefAppPackageLastUpdate = findPreference("prefAppPackageLastUpdate")
        // Category: Account info
        prefCatAccount = findPreference("prefCatAccount") as PreferenceCategory
        prefUserName = findPreference("prefUserName")
        prefSignOut = findPreference("prefSignOut")
        prefLogIn = findPreference("prefLogIn")

        // Customize sign out preference action
        prefSignOut!!.setOnPreferenceClickListener (object : Preference.OnPreferenceClickListener {
            override fun onPreferenceClick(preference: Preference): Boolean {
                // If network is available trigger sync
                // Otherwise if no network is available show alert
                if (AppNetwork.isNetworkAvailable(getBaseContext())) startSync()
                else DialogFactory.getSimpleAlert(
                    this@SettingsActivity,
                    getResources().getString(R.string.ui_alert_no_internet_title),
                    getResources().getString(R.string.ui_alert_no_internet_message)
                ).show()
                // Refresh preferences activity state
                this@SettingsActivity.onAccountStateChanged()
                // Returning true marks the click as handled.
                return true
            }
        })

        // Customize log in preference action
        prefLogIn!!.setOnPreferenceClickListener(object : Preference.OnPreferenceClickListener {
            override fun onPreferenceClick(preference: Preference): Boolean {
                this@SettingsActivity.goToLoginActivity()
                return true
            }
        })

        // Set up a listener whenever a key changes
        prefs!!.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onStart() {
        /**
         * Called when the Activity is finally visible
         */
        super<PreferenceActivity>.onStart()
    }

    override fun onResume() {
        /**
         * Called when the user resumes its work after a long hiatus or sleep time
         */
        super<PreferenceActivity>.onResume()
        // Set static reference to this activity
        Manager.currentActivity = this
        // Set values that are fetched from XML as default ones
        this.setDefaultValues()
        // Set up a listener whenever a key changes
        super.getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this)
        // Fill in about information
        this.fillInAboutInformation()
        // Fill in user information
        this.onAccountStateChanged()
    }

    override fun onPause() {
        /**
         * Called when the Activity is partially visible
         */
        super<PreferenceActivity>.onPause()
        // Reset static activity reference
        Manager.unsetCurrentActivity(this)
        // Unregister listener
        super.getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this)
    }

    override fun onStop() {
        /**
         * Called when the activity stops at all
         */
        super<PreferenceActivity>.onStop()
    }

    override fun onDestroy() {
        /**
         * Called when the activity is destroyed
         */
        super<PreferenceActivity>.onDestroy()
        // Reset static activity reference
        Manager.unsetCurrentActivity(this)
        // Remove local broadcast receiver
        LocalBroadcastManager.getInstance(this@SettingsActivity).unregisterReceiver(mSyncReceiver)
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
        // The checks use contains, so any key holding one of these names as a substring matches
        // too.
        if (key.contains("prefGPSUpdateTime")
            || key.contains("prefGPSUpdateDistance")
            || key.contains("prefGPSUpdateAccuracy")
            || key.contains("prefLocationUpdateProviders")
        ) {
            // Restart location updates to apply
            // newly set parameters
            LocationUpdatesHelper.getInstance(this.getBaseContext()).restartLocationUpdates()
        } else if (key.contains("prefLanguage")) {
            // Apply selected locale
            app!!.setLocale(Settings.getInstance(this.getBaseContext()).language)
            // Go to login activity
            this.goToLoginActivity()
        }
    }

    /**
     * A default only applies when nothing is stored under the key yet. It never overwrites a value
     * the user already picked.
     */
    private fun setDefaultValues() {
        prefPhotoResolution!!.setDefaultValue(Settings.DEFAULT_PHOTO_RESOLUTION)
        prefPhotoQuality!!.setDefaultValue(Settings.DEFAULT_PHOTO_QUALITY)
        prefSAASAddress!!.setDefaultValue(Settings.DEFAULT_SAAS_URL)
        prefAppUpdateWifiOnly!!.setDefaultValue(Settings.KEY_UPDATE_APK_WIFI_ONLY)
    }

    private fun fillInAboutInformation() {
        prefDeviceId!!.setSummary(Manager.deviceId)
        try {
            val packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0)
            prefAppVersion!!.setSummary(packageInfo.versionName)
            // Converts the int versionCode to text for the summary.
            prefAppBuildVersion!!.setSummary("" + packageInfo.versionCode)
            prefAppPackageName!!.setSummary(packageInfo.packageName)
            // The PackageInfo times are in milliseconds and are divided down to whole seconds, for
            // example 1500000000123 becomes 1500000000.
            prefAppPackageFirstInstall!!.setSummary(TimeHelper.getDateFromTimestamp(packageInfo.firstInstallTime / 1000, TimeHelper.DATE_FORMAT))
            prefAppPackageLastUpdate!!.setSummary(TimeHelper.getDateFromTimestamp(packageInfo.lastUpdateTime / 1000, TimeHelper.DATE_FORMAT))
        } catch (e: PackageManager.NameNotFoundException) {
            // This only happens if this app's own package is not found. The summaries then keep
            // their XML values.
            AppLog.e(e)
        }
    }

    /**
     * Update interface according new user state
     */
    private fun onAccountStateChanged() {
        // The account category shows either Log in, or the user name with Sign out, never both. It
        // is rebuilt on every resume and after each sync outcome.
        if (app!!.getAuth()!!.isUserLoggedIn()) {
            // Add name and log out preferences
            prefUserName!!.setSummary(app!!.getAuth()!!.userName)
            // Removing an entry that is not in the category has no effect, so this toggle can run
            // repeatedly.
            prefCatAccount!!.removePreference(prefLogIn)
            prefCatAccount!!.addPreference(prefUserName)
            prefCatAccount!!.addPreference(prefSignOut)
        } else {
            // User is signed out
            // Remove name and log out preferences
            // and add log in preference
            prefCatAccount!!.removePreference(prefUserName)
            prefCatAccount!!.removePreference(prefSignOut)
            prefCatAccount!!.addPreference(prefLogIn)
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Both branches react only to the first key-down event, with repeatCount 0, so holding
        // Back does not navigate several times. Other keys go to the default handling.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            AppLog.d("Back key was pressed (VERSION_CODES.ECLAIR)")
            onBackPressed()
            return true
        } else if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            AppLog.d("Back key was pressed (VERSION_CODES.ALL_OTHER)")
            onBackPressed()
            return true
        }
        return super<PreferenceActivity>.onKeyDown(keyCode, event)
    }

    /**
     * super is not called, so Back never just closes this screen. It always leads to Main or
     * Login.
     */
    override fun onBackPressed() {
        AppLog.d("onBackPressed()")
        // First case - user press back key and is logged in already
        // => return to Main activity
        if (app!!.getAuth()!!.isUserLoggedIn()) {
            // Create new intent and start Main activity
            val intent: Intent = Intent(this, MainActivity::class.java)
            this@SettingsActivity.startActivity(intent)
            // Close current Settings activity
            this@SettingsActivity.finish()
        } else {
            // Second case - user is not logged in
            // => go to Login activity
            this@SettingsActivity.goToLoginActivity()
        }
    }

    private fun onUpPressed() {
        AppLog.d("onUpPressed()")
        // First case - user is logged in already
        // => return to Main activity
        if (app!!.getAuth()!!.isUserLoggedIn()) goToMainActivity()
        else {
            // Second case - user is not logged in
            // => go to Login activity
            goToLoginActivity()
        }
    }

    /**
     * Start Login activity on top of the cleared task stack and finish this one
     */
    private fun goToLoginActivity() {
        // Create new intent and start Login activity
        val intent = Intent(getBaseContext(), LoginActivity::class.java)
        // If Login is already in the task, everything above it is cleared, and finish removes this
        // screen as well.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
        finish()
    }

    /**
     * Start Main activity on top of the cleared task stack and finish this one
     */
    private fun goToMainActivity() {
        // Create new intent and start Main activity
        val intent = Intent(getBaseContext(), MainActivity::class.java)
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // android.R.id.home is the action-bar up arrow enabled in onCreate.
        if (item.getItemId() == android.R.id.home) onUpPressed()
        return super.onOptionsItemSelected(item)
    }

    // ----------------------- Activity logic ----------------------------------------------------------------------------

    private fun startSync() {
        // Show progress dialog
        alertDialog = DialogFactory.getProgressBarDialog(
            this@SettingsActivity
        )
        // The dialog is kept in a field so finishSync or cancelSync can dismiss it. Both assume
        // startSync has already run.
        alertDialog!!.show()
        // Register local broadcast receiver
        var filter = IntentFilter()
        filter.addAction(SyncService.ACTION_SYNC_COMPLETED)
        filter.addAction(SyncService.ACTION_SYNC_ERROR_OCCURRED)
        filter.addAction(SyncService.ACTION_SYNC_NOT_ATTEMPTED_WEAK_SIGNAL)
        // The receiver stays registered only until the first matching result or until the screen
        // is destroyed, because finishSync, cancelSync and onDestroy unregister it.
        LocalBroadcastManager.getInstance(this@SettingsActivity).registerReceiver(mSyncReceiver, filter)
        // Start sync service
        SyncService.startSyncSendOnly(this@SettingsActivity, this@SettingsActivity.javaClass.getName(), true)
    }

    private fun finishSync() {
        // Remove local broadcast receiver
        LocalBroadcastManager.getInstance(this@SettingsActivity).unregisterReceiver(mSyncReceiver)
        // Log out and finish progress dialog
        app!!.getAuth()!!.logOut(getApplicationContext())
        // The receiver is unregistered before logging out, so a second broadcast cannot run logOut
        // again.
        alertDialog!!.dismiss()
        // Update Settings Activity state
        onAccountStateChanged()
    }

    /**
     * On an error or a weak signal, the user stays logged in and gets an alert, so unsent data is
     * not lost by signing out.
     */
    private fun cancelSync() {
        // Remove local broadcast receiver
        LocalBroadcastManager.getInstance(this@SettingsActivity).unregisterReceiver(mSyncReceiver)
        // Finish progress bar
        alertDialog!!.dismiss()
        // Show error
        DialogFactory.getSimpleAlert(
            this@SettingsActivity,
            getResources().getString(R.string.ui_alert_logout_sync_error_title),
            getResources().getString(R.string.ui_alert_logout_sync_error_message)
        ).show()
        // Update Settings Activity state
        onAccountStateChanged()
    }

    private val mSyncReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.getAction() == SyncService.ACTION_SYNC_COMPLETED) {
                // Sync completed
                finishSync()
            } else if (intent.getAction() == SyncService.ACTION_SYNC_ERROR_OCCURRED) {
                // Some error occurred, don't log out, show alert
                cancelSync()
            } else if (intent.getAction() == SyncService.ACTION_SYNC_NOT_ATTEMPTED_WEAK_SIGNAL) {
                // A sync skipped because of a weak signal is treated the same as an error.
                cancelSync()
            }
        }
    }
}
