/*
 * Gives every screen a common base that plays sounds, reads the stored locale, applies it to the
 * app's resources and sets the layout the subclass supplies. Lifecycle callbacks keep isRunning
 * and Manager.currentActivity in step with what is on screen. Each resume pulls preferences,
 * applies the Manager's locale again, and sends the user to LoginActivity when no one is logged
 * in. Each pause commits preferences. A locale code is either a language such as "lt" or a
 * language and country such as "en_US". It is applied only after its parts are found in
 * Globals.LANGUAGE and Globals.COUNTRY. The action bar is set up lazily by requestActionBar.
 */
package lt.cyvania.mobilesalesman.classes.abstracts

import android.app.ActionBar
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.text.Html
import android.widget.Toast
import java.util.Locale
import lt.cyvania.mobilesalesman.Manager
import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.activities.LoginActivity
import lt.cyvania.mobilesalesman.helpers.SoundManager
import lt.cyvania.mobilesalesman.system.configurations.Globals
import lt.cyvania.mobilesalesman.system.configurations.Settings
import lt.cyvania.mobilesalesman.webservices.Api
import lt.cyvania.utils.AppLog
import lt.cyvania.utils.AppString

/**
 * Class BaseActivity.
 * Common base for the app's activities: localization, session check and action bar setup.
 */
abstract class BaseActivity : Activity() {

    /**
     * Set in onCreate to the base context, while aContext holds the application context.
     */
    protected var mContext: Context? = null
    protected var aContext: Context? = null
    /**
     * True from onStart, onResume or onNewIntent until the next onPause or onStop.
     */
    var isRunning = false
        protected set
    /**
     * Manager singleton set in onCreate; onResume, onPause and the locale helpers dereference it
     * with !!, so they depend on onCreate having run.
     */
    var app: Manager? = null
    /**
     * Stays null until requestActionBar is first called; setAbTitleRes and setAbTitle use it with
     * !! and so need that call first.
     */
    protected var mActionBar: ActionBar? = null

    private var mPref: SharedPreferences? = null

    /**
     * Not cached here: each read asks Api.getInstance for the instance tied to the base context.
     */
    @get:Synchronized
    /**
     * Returns the Api instance bound to the base context.
     *
     * @return return the Api instance
     */
    val api: Api get() {
        return Api.getInstance(baseContext)
    }

    /**
     * Marks the activity as running when a new intent is delivered.
     */
    public override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        isRunning = true
    }

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mContext = baseContext
        aContext = applicationContext

        // The sound setup order is getInstance, then initSounds with a context, then loadSounds.
        SoundManager.getInstance()
        SoundManager.initSounds(baseContext)
        SoundManager.loadSounds()

        app = Manager.getInstance()
        mPref = getSharedPreferences(Globals.PREF_FILE_NAME, Context.MODE_PRIVATE)
        // With nothing stored, an empty code is passed; changeLocalization applies only a code
        // that validateLocale accepts, and otherwise logs and keeps the current locale.
        changeLocalization(mPref!!.getString(Globals.PREF_LOCALE, ""))
        // Rebuilds the options menu so its titles follow the locale just applied.
        changeMenuLocalization()

        // Only set a layout when the subclass provides one.
        if (getCompanyContentView() != null) {
            setContentView(getCompanyContentView()!!)
        }
    }

    override fun onResume() {
        super.onResume()
        // Preferences are pulled before the locale check, which reads app.locale.
        app!!.pullPreferences()
        initLocaleChangesIfNeeded()

        isRunning = true

        // Send the user to the login screen when the session is gone.
        if (!app!!.auth!!.isUserLoggedIn() && this !is LoginActivity) {
            // LoginActivity is excluded so it never redirects to itself; this activity is not
            // finished and stays on the back stack.
            Toast.makeText(this, R.string.critical_server_error_not_logged_in,
                    Toast.LENGTH_SHORT).show()
            val intent = Intent(this, LoginActivity::class.java)
            intent.putExtra(Globals.KEY_FORCE_LOGIN, true)
            startActivity(intent)
        }

        Manager.currentActivity = this
    }

    override fun onStart() {
        super.onStart()
        isRunning = true
        Manager.currentActivity = this
    }

    override fun onPause() {
        super.onPause()
        // Preferences are committed on every pause, before the activity is marked as not running.
        app!!.commitPreferences()
        isRunning = false
        Manager.unsetCurrentActivity(this)
    }

    override fun onStop() {
        super.onStop()
        isRunning = false
        Manager.unsetCurrentActivity(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        Manager.unsetCurrentActivity(this)
    }

    protected override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Applies the Manager's locale again after restoring state, so restored views use the
        // chosen language.
        initLocaleChangesIfNeeded()
    }

    private fun createActionBar(): ActionBar {
        mActionBar = actionBar
        mActionBar!!.setDisplayHomeAsUpEnabled(true)
        mActionBar!!.setHomeButtonEnabled(true)
        mActionBar!!.removeAllTabs()
        mActionBar!!.navigationMode = ActionBar.NAVIGATION_MODE_STANDARD
        return mActionBar!!
    }

    fun requestActionBar(): ActionBar {
        // The first call configures the bar; later calls return the same cached instance
        // unchanged.
        return if (mActionBar == null) createActionBar() else mActionBar!!
    }

    /**
     * Set action bar title and subtitle.
     *
     * @param titleRes    android string resource
     * @param subtitleRes android string resource
     */
    fun setAbTitleRes(titleRes: Int, subtitleRes: Int) {
        // A resource id of 0 means "no change", so the current title or subtitle is kept.
        if (titleRes != 0)
            mActionBar!!.setTitle(titleRes)
        if (subtitleRes != 0)
            mActionBar!!.setSubtitle(subtitleRes)
    }

    /**
     * Set action bar title and subtitle.
     *
     * @param title    string title object
     * @param subtitle string subtitle object
     */
    fun setAbTitle(title: String?, subtitle: String?) {
        if (title != null)
            // Text is parsed as HTML, so titles may carry simple markup; null leaves the current
            // text as it is.
            mActionBar!!.title = Html.fromHtml(title)
        if (subtitle != null)
            mActionBar!!.subtitle = Html.fromHtml(subtitle)
    }

    /**
     * On a valid code it stores the code in the Manager, then builds a Locale. For example,
     * "en_us" gives language "en" and country "US", so Locale("en", "US") is built. The Locale is
     * then made the JVM default and written into the resources configuration. It returns false and
     * changes nothing on an invalid code.
     */
    private fun changeLocalization(localeCode: String?): Boolean {
        if (validateLocale(localeCode)) {
            app!!.setLocale(localeCode!!)
            val languageCode = getLanguageCode(localeCode)
            val countryCode = getCountryCode(localeCode)

            val locale: Locale
            if (countryCode == null) {
                locale = Locale(languageCode)
            } else {
                locale = Locale(languageCode, countryCode)
            }
            Locale.setDefault(locale)
            val config = resources.configuration
            val dm = resources.displayMetrics
            config.locale = locale
            resources.updateConfiguration(config, dm)

            return true
        } else {
            AppLog.e("Language: the given locale code was invalid or unsupported. " + "The language change was aborted. The current default is still active.")

            return false
        }
    }

    private fun changeMenuLocalization() {
        // invalidateOptionsMenu exists only from Honeycomb (API 11) on.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            invalidateOptionsMenu()
        }
    }

    /**
     * Returns the result of changeLocalization, or false when the Manager holds no valid locale.
     */
    private fun initLocaleChangesIfNeeded(): Boolean {
        if (isLocaleSet) {
            return changeLocalization(app!!.locale)
        }
        return false
    }

    private val isLocaleSet: Boolean
        get() = validateLocale(app!!.locale)

    /**
     * A code without a country needs only its language key. For example, "en_US" needs both "en"
     * in LANGUAGE and "US" in COUNTRY.
     */
    private fun validateLocale(localeCode: String?): Boolean {
        if (AppString.isEmpty(localeCode))
            return false

        val languageCode = getLanguageCode(localeCode)
        val countryCode = getCountryCode(localeCode)

        return if (countryCode == null) {
            Globals.LANGUAGE.hasKey(languageCode)
        } else Globals.LANGUAGE.hasKey(languageCode) && Globals.COUNTRY.hasKey(countryCode)

    }

    // Language part of a code such as "en_US", in lower case.
    private fun getLanguageCode(localeCode: String?): String {
        if (!AppString.isEmpty(localeCode) && localeCode!!.contains("_")) {
            // Splits on underscores and drops trailing empty pieces; "de_AT_x" gives [de, AT, x],
            // of which only the first is used here.
            val pieces = localeCode.split("\\_".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

            return pieces[0].toLowerCase()
        }
        // A code without an underscore is taken whole as the language, lowercased.
        return localeCode!!.toLowerCase()
    }

    // Country part of a code such as "en_US", in upper case, or null when absent.
    private fun getCountryCode(localeCode: String?): String? {
        if (!AppString.isEmpty(localeCode) && localeCode!!.contains("_")) {
            val pieces = localeCode.split("\\_".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

            // Only the second piece is taken, so in "de_AT_x" the part "x" is ignored.
            return pieces[1].toUpperCase()
        }
        return null
    }

    /**
     * Returning null skips setContentView in onCreate.
     */
    protected abstract fun getCompanyContentView(): Int?

    companion object {
        // Sets a language-only Locale from Settings, with no country, and skips validation. It
        // also leaves Locale.getDefault unchanged. BaseFragment calls it on configuration changes.
        fun resetLanguage(ctx: Context) {
            Manager.getInstance()!!.setLocale(Settings.getInstance(ctx).language)
            val resources = ctx.resources
            val dm = resources.displayMetrics
            val config = resources.configuration
            config.locale = Locale(Settings.getInstance(ctx).language)
            resources.updateConfiguration(config, dm)
        }
    }
}
