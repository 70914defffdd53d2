package lt.cyvania.mobilesalesman

import android.Manifest.permission
import android.app.Activity
import android.content.Context
import android.widget.EditText
import lt.cyvania.mobilesalesman.activities.LoginActivity
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import android.os.Looper
import android.preference.PreferenceManager
import org.robolectric.RuntimeEnvironment
import javax.net.ssl.HttpsURLConnection
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.StandInServer

/** Runs the app under Robolectric against the stand-in server, started once per test class. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val context: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun pointAtServer() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission.READ_PHONE_STATE, permission.CAMERA,
            permission.ACCESS_FINE_LOCATION, permission.RECORD_AUDIO, permission.READ_EXTERNAL_STORAGE, permission.WRITE_EXTERNAL_STORAGE)
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString("prefSAASAddress", server.saasUrl()).commit()
    }

    /** Runs the main looper until [done] holds: Volley answers on its own threads. */
    fun waitFor(what: String, seconds: Int = 20, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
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
