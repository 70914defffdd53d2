/*
 * Drives LoginActivity under Robolectric and checks what each sign-in path leaves behind. A good
 * login stores the session and the server's options. A forced login keeps the last user name. A
 * wrong or empty password keeps the user on the form. Each test starts from login() or
 * typeLogin(), then reads Auth, CRMConfig, toasts and the next started activity.
 */
package lt.cyvania.mobilesalesman

import android.widget.EditText
import lt.cyvania.mobilesalesman.activities.LoginActivity
import lt.cyvania.mobilesalesman.activities.MainActivity
import lt.cyvania.mobilesalesman.auth.Auth
import lt.cyvania.mobilesalesman.system.configurations.CRMConfig
import lt.cyvania.mobilesalesman.system.configurations.Globals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class LoginTest : AppTest() {
    @Test
    fun loginStoresTheSessionAndOpensMain() {
        // login() returns the intent that LoginActivity started, so its component shows which
        // screen follows the login.
        val next = login()
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        // Auth is fetched per context; the name and company it reports must be the ones the login
        // sent.
        val auth = Auth.getInstance(context)
        assertTrue(auth.isUserLoggedIn())
        assertEquals("jonas", auth.userName)
        assertEquals("DEMO", auth.companyCode)
        // the server's options replace the defaults: DataSyncAuto is 1 by default, 0 on the server
        assertFalse(CRMConfig.getInstance(context).getBoolean(CRMConfig.Params.DATA_SYNC_AUTO))

        // a stored session goes straight on to the main screen
        val again = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // A second LoginActivity, built with no extras, must find the stored session and forward
        // at once without waiting for input.
        assertEquals(MainActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
    }

    @Test
    fun aForcedLoginKeepsTheUserName() {
        login()
        // KEY_FORCE_LOGIN asks LoginActivity to stay on its form even though a session is stored.
        val forced = android.content.Intent(context, LoginActivity::class.java).putExtra(Globals.KEY_FORCE_LOGIN, true)
        val again = Robolectric.buildActivity(LoginActivity::class.java, forced).setup().get()
        assertEquals("jonas", again.findViewById<EditText>(R.id.input_username).text.toString())
        // Null means no activity was started, so the form is still on screen.
        assertNull(shadowOf(again).nextStartedActivity)
    }

    @Test
    fun wrongPasswordShowsTheErrorAndStays() {
        val login = typeLogin("DEMO", "jonas", "wrong").get()
        // The error toast comes only after the server answers, so the test polls instead of
        // checking at once.
        waitFor("the error") { ShadowToast.getLatestToast() != null }
        assertNull(shadowOf(login).nextStartedActivity)
        assertFalse(Auth.getInstance(context).isUserLoggedIn())
    }

    @Test
    fun emptyFieldShowsTheFieldErrorAndSendsNothing() {
        val login = typeLogin("DEMO", "jonas", "").get()
        // Only the empty field gets a validation error; the filled username field has none.
        assertNotNull(login.findViewById<EditText>(R.id.input_password).error)
        assertNull(login.findViewById<EditText>(R.id.input_username).error)
        // Sleeping, then idling the main looper, gives any sent request time to post a toast; none
        // may appear, so the empty form was never submitted.
        Thread.sleep(300)
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
        assertNull(ShadowToast.getLatestToast())
        assertNull(shadowOf(login).nextStartedActivity)
    }
}
