/*
 * Checks that the app runs with Manager as its application and that the login screen builds with
 * its company code field. The screen is then drawn into a PNG under target; NATIVE graphics mode
 * makes the drawing produce real pixels.
 */
package lt.cyvania.mobilesalesman

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.EditText
import java.io.File
import lt.cyvania.mobilesalesman.activities.LoginActivity
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.annotation.GraphicsMode

/** The start: the launcher activity with the Manager application, and a picture of its screen. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest : AppTest() {
    @Test
    fun launcherShowsTheLoginScreen() {
        assertTrue(context is Manager)
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertNotNull(activity.findViewById<EditText>(R.id.input_company_code))
        val view = activity.window.decorView
        // The decor view has its size once setup() has run; a zero width or height would make
        // createBitmap throw.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screen-login.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
