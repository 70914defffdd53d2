package lt.cyvania.mobilesalesman

import android.Manifest.permission
import android.app.Activity
import android.content.Context
import android.widget.EditText
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import lt.cyvania.mobilesalesman.activities.LoginActivity
import lt.cyvania.mobilesalesman.activities.MainActivity
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import android.os.Looper
import android.preference.PreferenceManager
import org.robolectric.RuntimeEnvironment
import javax.net.ssl.HttpsURLConnection
import java.lang.reflect.Modifier
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowContentResolver
import android.content.ContentResolver
import android.database.Cursor
import android.net.Uri
import android.os.CancellationSignal
import org.robolectric.Shadows.shadowOf
import standin.StandInServer

/**
 * Runs the app under Robolectric against the stand-in server, started once per test class.
 * Conscrypt stays out: as a provider it breaks the JDK's TLS, which fetches the sync archives over HTTPS.
 */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = [AppTest.DeviceContentResolver::class])
abstract class AppTest {
    val context: Context get() = RuntimeEnvironment.getApplication()

    /** True where each test needs the server's seeded data anew: the server restarts before each test. */
    open val serverPerTest = false

    @Before
    fun pointAtServer() {
        if (serverPerTest) { stopServer(); startServer() }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission.READ_PHONE_STATE, permission.CAMERA,
            permission.ACCESS_FINE_LOCATION, permission.RECORD_AUDIO, permission.READ_EXTERNAL_STORAGE, permission.WRITE_EXTERNAL_STORAGE)
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString("prefSAASAddress", server.saasUrl()).commit()
    }

    /** The next test is a new start of the app, as in a new process: the app's singletons, which hold this test's context, go. */
    @After
    fun endProcess() {
        for (name in listOf("webservices.Api", "auth.Auth", "system.configurations.Settings", "system.configurations.CRMConfig",
                "data.providers.DataProvider", "data.providers.DataProvider\$DatabaseHelper", "system.AppNotification",
                "helpers.LocationUpdatesHelper", "helpers.ProductTagsHelper", "helpers.ProductCategoriesHelper", "components.OrderTypes")) {
            val type = Class.forName("lt.cyvania.mobilesalesman.$name")
            type.declaredFields.filter { Modifier.isStatic(it.modifiers) && it.type == type && it.name != "INSTANCE" }
                .forEach { it.isAccessible = true; it.set(null, null) }
        }
        Class.forName("lt.cyvania.mobilesalesman.helpers.LocationUpdatesHelper").declaredFields
            .filter { it.name == "currentLocation" || it.name == "locationManager" }.forEach { it.isAccessible = true; it.set(null, null) }
        // and its files go too: each test starts from a new install
        lt.cyvania.mobilesalesman.system.configurations.Globals.FILE_PATH.deleteRecursively()
    }

    /** The text of every TextView under [v], hidden and empty ones too. */
    fun allTexts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { allTexts(v.getChildAt(it)) }
        else -> emptyList()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [done] holds: Volley answers on its own threads. */
    fun waitFor(what: String, seconds: Int = 20, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            idle()
            if (done()) return
            Thread.sleep(20)
        }
        assertTrue("timed out waiting for $what", done())
    }

    /** Types the credentials on the login screen and presses Log in. */
    fun typeLogin(company: String, user: String, password: String): ActivityController<LoginActivity> {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup()
        login.get().findViewById<EditText>(R.id.input_company_code).setText(company)
        login.get().findViewById<EditText>(R.id.input_username).setText(user)
        login.get().findViewById<EditText>(R.id.input_password).setText(password)
        shadowOf(login.get()).clickMenuItem(R.id.menu_login)
        return login
    }

    /** Logs in as the demo salesman and returns the intent of the screen the app opens. */
    fun login(user: String = "jonas", password: String = "jonas123") =
        typeLogin("DEMO", user, password).get().let { activity ->
            waitFor("the login chain") { shadowOf(activity).peekNextStartedActivity() != null }
            shadowOf(activity).nextStartedActivity
        }

    /**
     * Logs in, opens the main screen from the login's intent and syncs the way the user does, from
     * the drawer's sync row; returns the main screen with the server's data in the database (~3 s). The
     * sync leaves the "download documents?" screen (ShowDialog) among the started activities.
     */
    fun loginAndSync(user: String = "jonas", password: String = "jonas123"): ActivityController<MainActivity> {
        val main = Robolectric.buildActivity(MainActivity::class.java, login(user, password)).setup()
        main.get().findViewById<View>(R.id.sync_container).performClick()
        runSync(main.get())
        return main
    }

    /** Runs the SyncService the app started, as Android would, and waits until the drawer shows the sync's end. */
    fun runSync(main: MainActivity) {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val service = generateSequence { app.nextStartedService }.first { it.component?.className == SyncService::class.java.name }
        Robolectric.buildIntentService(SyncService::class.java, service).create().handleIntent()
        val time = main.findViewById<TextView>(R.id.sync_time)
        waitFor("the sync", 120) { time.text != main.getString(R.string.sync_time_in_progress) }
    }

    /** A device's ContentResolver.query runs the query before handing the cursor on (it counts the rows); Robolectric's doesn't. */
    @Implements(ContentResolver::class)
    class DeviceContentResolver : ShadowContentResolver() {
        @Implementation
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? =
            super.query(uri, projection, selection, selectionArgs, sortOrder)?.also { it.count }

        @Implementation
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?,
                           cancellationSignal: CancellationSignal?): Cursor? =
            super.query(uri, projection, selection, selectionArgs, sortOrder, cancellationSignal)?.also { it.count }
    }

    companion object {
        lateinit var server: StandInServer

        @BeforeClass @JvmStatic
        fun startServer() {
            server = StandInServer.start(0)
            HttpsURLConnection.setDefaultSSLSocketFactory(server.sslContext().socketFactory)
        }

        @AfterClass @JvmStatic
        fun stopServer() = server.stop()
    }
}
