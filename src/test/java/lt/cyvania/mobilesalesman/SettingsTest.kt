/*
 * Opens the settings screen from the login menu and from the drawer of a signed-in main screen,
 * changes preferences by tapping their rows, and checks what follows for login, photo resizing,
 * location requests, language and signing out. Each edit goes through change, which idles, taps
 * the row with the preference's key and, for a text or list setting, fills in its dialog and
 * confirms; any other setting only gets the tap. Signing out works through a sync service that the
 * app starts, which Robolectric does not run, so runStartedSync builds the service from the
 * started intent and runs it. Tests sign in as different users and can change the network, the
 * company config and the token, and then check the session afterwards.
 */
package lt.cyvania.mobilesalesman

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.BitmapFactory
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.NetworkInfo.DetailedState
import android.preference.EditTextPreference
import android.preference.ListPreference
import android.preference.Preference
import android.preference.PreferenceManager
import android.widget.EditText
import android.widget.ListView
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import lt.cyvania.mobilesalesman.activities.LoginActivity
import lt.cyvania.mobilesalesman.activities.MainActivity
import lt.cyvania.mobilesalesman.activities.SettingsActivity
import lt.cyvania.mobilesalesman.auth.Auth
import lt.cyvania.mobilesalesman.classes.asynctasks.MoveFileTask
import lt.cyvania.mobilesalesman.classes.interfaces.NavDrawerItemInterface
import lt.cyvania.mobilesalesman.data.models.MSMUser
import lt.cyvania.mobilesalesman.data.providers.AppDB
import lt.cyvania.mobilesalesman.helpers.LocationUpdatesHelper
import lt.cyvania.mobilesalesman.system.configurations.CRMConfig
import lt.cyvania.mobilesalesman.system.configurations.NavDrawerMenuItemConfig.NavDrawerMenuItemIDs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetworkInfo

/** Settings from the login menu and the drawer, and signing out from them. */
class SettingsTest : AppTest() {
    @Test
    fun serverAddressSetFromTheLoginMenuIsTheOneLoginUses() {
        // Removing the stored address means the address set in settings below is the only one
        // login can use.
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove("prefSAASAddress").commit()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        shadowOf(login).clickMenuItem(R.id.menu_settings)
        // Before any sign-in, settings offers logging in and has no sign-out row.
        val settings = openSettings(shadowOf(login).nextStartedActivity)
        assertNotNull(settings.findPreference("prefLogIn"))
        assertNull(settings.findPreference("prefSignOut"))

        // Sets the address to the fake server's SaaS URL through the text setting's dialog.
        change(settings, "prefSAASAddress", server.saasUrl())
        settings.onBackPressed()
        // Leaving settings starts the login screen again.
        assertEquals(LoginActivity::class.java.name, shadowOf(settings).nextStartedActivity.component!!.className)
        // A login with the stored address now leads to the main screen.
        assertEquals(MainActivity::class.java.name, login().component!!.className)
    }

    @Test
    fun settingsFromTheDrawerReachPhotosLocationAndLanguage() {
        val settings = settingsFromTheDrawer()
        assertEquals("jonas", settings.findPreference("prefUserName").summary)
        assertNull(settings.findPreference("prefLogIn"))

        // photos: a small size halves a 2000x1500 picture until a side fits in 640 px
        change(settings, "prefPhotoResolution", "SMALL")
        // The picture is written outside the target folder; moveAndResizePic moves it there under
        // the same name.
        val dir = File(context.cacheDir, "photos").apply { mkdirs() }
        val photo = File(context.cacheDir, "photo.jpg")
        ImageIO.write(BufferedImage(2000, 1500, BufferedImage.TYPE_INT_RGB), "jpg", photo)
        MoveFileTask(context).apply { currentFileLocation = photo.path; destinationFileLocation = dir.path }.moveAndResizePic()
        // inJustDecodeBounds reads only the width and height, without decoding the pixels.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(File(dir, "photo.jpg").path, bounds)
        assertEquals(500 to 375, bounds.outWidth to bounds.outHeight)

        // location: a new interval restarts the updates with it
        change(settings, "prefGPSUpdateTime", "120000")
        // The last GPS request must carry the new interval, which the setting holds in
        // milliseconds.
        val requests = shadowOf(LocationUpdatesHelper.getLocationManager(context)).getLocationRequests(LocationManager.GPS_PROVIDER)
        assertEquals(120000L, requests.last().intervalMillis)

        // language: stored for the next screens, and the login screen opens in it
        change(settings, "prefLanguage", "ru")
        // Changing the language starts the login screen, built here from that intent.
        val next = shadowOf(settings).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        val login = Robolectric.buildActivity(LoginActivity::class.java, next).setup().get()
        assertEquals("ru", login.resources.configuration.locales[0].language)
    }

    @Test
    fun signOutSendsTheUnsentDataThenClearsTheSession() {
        // Signs in as a different user from the other tests.
        val settings = settingsFromTheDrawer("vadovas", "boss123")
        // A logged location is unsent data that the sign-out has to send first.
        AppDB.insertLocationToLog(context, Location(LocationManager.GPS_PROVIDER).apply { latitude = 54.68; longitude = 25.28 })
        assertTrue(count(MSMUser.CONTENT_URI) > 0)

        // The sign-out row has no dialog, so change only taps it.
        change(settings, "prefSignOut", null)
        runStartedSync()
        waitFor("the sign out", 60) { !Auth.getInstance(context).isUserLoggedIn() }
        val sent = server.stored("location_log")
        // The logged GPS location reached the server before the session was cleared.
        assertTrue((0 until sent.length()).any { sent.getJSONObject(it).getString("provider") == "gps" })
        // The token is removed from the auth preferences.
        assertNull(Auth.getSharedPreferences(context).getString("token", null))
        // Emptying the database happens after the sign-out, so the test polls for it.
        waitFor("the database to be emptied") { count(MSMUser.CONTENT_URI) == 0 }
        assertNotNull(settings.findPreference("prefLogIn"))

        // the next start stays on the login screen, with the company code kept
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertNull(shadowOf(login).nextStartedActivity)
        // The company code field still holds the earlier code.
        assertEquals("DEMO", login.findViewById<EditText>(R.id.input_company_code).text.toString())
    }

    @Test
    fun signOutThatCannotSendKeepsTheSession() {
        val settings = settingsFromTheDrawer()
        // no network: an alert, and nothing is started
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        val active = connectivity.activeNetworkInfo
        // With no active network, sign-out shows the no-internet alert and starts no service.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        change(settings, "prefSignOut", null)
        assertEquals(context.getString(R.string.ui_alert_no_internet_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        assertNull(startedSync())

        // a weak Wi-Fi signal, with the company's strength check on: the send is put off
        CRMConfig.getInstance(context).updateValue(CRMConfig.Params.ENABLE_NETWORK_STRENGTH_CHECK.key, "1")
        shadowOf(connectivity).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        signOutFails(settings)
        // Turns the check off again and puts back the network from before, so the next case sees a
        // normal connection.
        CRMConfig.getInstance(context).updateValue(CRMConfig.Params.ENABLE_NETWORK_STRENGTH_CHECK.key, "0")
        shadowOf(connectivity).setActiveNetworkInfo(active)

        // the server refuses the data
        Auth.getInstance(context).token = "expired"
        signOutFails(settings)
    }

    /** Sign out shows its failure alert, and the user stays signed in. */
    private fun signOutFails(settings: SettingsActivity) {
        // Only an alert newer than this one counts, since an earlier failure alert may still be
        // the latest.
        val before = ShadowAlertDialog.getLatestAlertDialog()
        change(settings, "prefSignOut", null)
        runStartedSync()
        waitFor("the failure alert") {
            ShadowAlertDialog.getLatestAlertDialog().let { it !== before && shadowOf(it).title == context.getString(R.string.ui_alert_logout_sync_error_title) }
        }
        // After a failed send the user stays signed in and the sign-out row is still there.
        assertTrue(Auth.getInstance(context).isUserLoggedIn())
        assertNotNull(settings.findPreference("prefSignOut"))
    }

    private fun settingsFromTheDrawer(user: String = "jonas", password: String = "jonas123"): SettingsActivity {
        // login(user, password) gives the intent for the main screen, which is built and set up
        // here.
        val main = Robolectric.buildActivity(MainActivity::class.java, login(user, password)).setup().get()
        val list = main.findViewById<ListView>(R.id.drawer_menu)
        // The drawer row is found by the settings item's id; rows that are not
        // NavDrawerItemInterface never match.
        val row = (0 until list.adapter.count).first { (list.adapter.getItem(it) as? NavDrawerItemInterface)?.id == NavDrawerMenuItemIDs.NAV_ITEM_SETTINGS }
        list.performItemClick(list.adapter.getView(row, null, list), row, list.adapter.getItemId(row))
        return openSettings(shadowOf(main).nextStartedActivity)
    }

    private fun openSettings(intent: android.content.Intent): SettingsActivity {
        // Fails at once when the intent is for another screen.
        assertEquals(SettingsActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
    }

    /** Taps the row of [key]; a text or list setting then gets [value] in its dialog. */
    private fun change(settings: SettingsActivity, key: String, value: String?) {
        // Idling first lets the preference list be laid out and the previous change finish.
        idle()
        val list = settings.listView
        // Rows that are not Preference items, such as category headers, are skipped.
        val row = (0 until list.adapter.count).first { (list.adapter.getItem(it) as? Preference)?.key == key }
        list.performItemClick(list.adapter.getView(row, null, list), row, list.adapter.getItemId(row))
        when (val pref = settings.findPreference(key)) {
            is EditTextPreference -> {
                // The text goes into the dialog's field, and the positive button stores it.
                pref.editText.setText(value)
                (pref.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            }
            is ListPreference -> {
                // findIndexOfValue gives -1 for a value that is not among the entries.
                shadowOf(pref.dialog as AlertDialog).clickOnItem(pref.findIndexOfValue(value))
                // the list posts its own dismissal to the dialog's window, which Robolectric doesn't run
                pref.dialog?.dismiss()
            }
        }
        // Idling lets the saved change and anything it starts run before the test checks.
        idle()
    }

    /**
     * Drains the started services until the sync service's intent, which it returns; services
     * started before it are used up, and null means no sync was started.
     */
    private fun startedSync() = generateSequence { shadowOf(context as Manager).nextStartedService }
        .firstOrNull { it.component?.className == SyncService::class.java.name }

    /** Does the host's part: runs the sync service that the app started. */
    private fun runStartedSync() {
        val intent = startedSync()
        assertNotNull("no sync was started", intent)
        // create and then handleIntent run the service's work on the test thread with the app's
        // own intent.
        Robolectric.buildIntentService(SyncService::class.java, intent).create().handleIntent()
    }

    /**
     * Counts the rows at the URI; !! fails the test when the query returns null.
     */
    private fun count(uri: android.net.Uri) = context.contentResolver.query(uri, null, null, null, null)!!.use { it.count }
}
