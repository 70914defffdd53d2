package lt.cyvania.mobilesalesman

import android.content.Context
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
