/*
 * A base activity for pane-layout screens that applies a stored locale, loads sounds, keeps a
 * running flag and sends the user to the login screen when no one is logged in. onCreate reads a
 * locale code from the private preferences file and passes it to changeLocalization. That method
 * checks the code against Globals.LANGUAGE and Globals.COUNTRY, stores it on the Manager and
 * updates the resources configuration. onResume pulls preferences and re-applies the Manager's
 * locale, and onPause commits preferences. Start and resume register this activity as
 * Manager.currentActivity, while pause, stop and destroy unset it.
 */
package lt.cyvania.mobilesalesman.classes.abstracts

import android.annotation.SuppressLint
import android.app.ActionBar
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.widget.Toast

import java.util.Locale

import lt.cyvania.lib.paneslayout.PanesActivity
import lt.cyvania.mobilesalesman.Manager
import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.activities.LoginActivity
import lt.cyvania.mobilesalesman.helpers.SoundManager
import lt.cyvania.mobilesalesman.system.configurations.Globals
import lt.cyvania.mobilesalesman.webservices.Api
import lt.cyvania.utils.AppLog
import lt.cyvania.utils.AppString

@SuppressLint("MissingSuperCall")
abstract class BasePanesActivity : PanesActivity() {

    var app: Manager? = null

    var actualActionBar: ActionBar? = null

    protected var mContext: Context? = null

    protected var aContext: Context? = null

    private var isRunning = false

    /**
     * Each read calls Api.getInstance with the base context, under this activity's lock.
     */
    @get:Synchronized
    val api: Api
        get() = Api.getInstance(baseContext)

    private var mPref: SharedPreferences? = null

    /**
     * This reads app with a non-null assertion, so it can only be used after onCreate has set the
     * Manager.
     */
    private val isLocaleSet: Boolean
        get() = validateLocale(app!!.locale)

    public override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        isRunning = true
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mContext = baseContext
        aContext = applicationContext
        SoundManager.getInstance()
        SoundManager.initSounds(baseContext)
        SoundManager.loadSounds()

        app = Manager.getInstance()
        mPref = getSharedPreferences(Globals.PREF_FILE_NAME, Context.MODE_PRIVATE)
        // When no locale is stored, the default fails validation, an error is logged and the
        // current locale stays in effect.
        changeLocalization(mPref!!.getString(Globals.PREF_LOCALE, ""))
        changeMenuLocalization()
    }

    @SuppressLint("MissingSuperCall")
    override fun onResume() {
        super.onResume()
        // Preferences are pulled before the locale check, which reads app.locale.
        app!!.pullPreferences()
        initLocaleChangesIfNeeded()
        isRunning = true

        // This activity is not finished when it opens the login screen, and it still becomes the
        // current activity below.
        if (!app!!.auth!!.isUserLoggedIn()) {
            Toast.makeText(this, R.string.critical_server_error_not_logged_in, Toast.LENGTH_SHORT).show()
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

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        initLocaleChangesIfNeeded()
    }

    public override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        BaseActivity.resetLanguage(this)
    }

    /**
     * This caches the platform action bar, then resets it to standard navigation with no tabs and
     * an enabled home/up button. It throws if the activity has no action bar.
     */
    private fun createActionBar(): ActionBar {
        actualActionBar = actionBar

        val ab = actualActionBar
        ab!!.setDisplayHomeAsUpEnabled(true)
        ab.setHomeButtonEnabled(true)
        ab.removeAllTabs()
        ab.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD)
        return ab
    }

    /**
     * The bar is set up only once, and later calls return the cached instance.
     */
    fun requestActionBar(): ActionBar {
        return if (actualActionBar != null) {
            actualActionBar!!
        } else {
            createActionBar()
        }
    }

    /**
     * A resource id of zero leaves that part unchanged. requestActionBar must run first, or the
     * non-null assertion throws.
     */
    fun setAbTitleRes(titleRes: Int, subtitleRes: Int) {
        if (titleRes != 0) actualActionBar!!.setTitle(titleRes)
        if (subtitleRes != 0) actualActionBar!!.setSubtitle(subtitleRes)
    }

    /**
     * Both strings are parsed as HTML, and a null leaves that part unchanged.
     */
    fun setAbTitle(title: String?, subtitle: String?) {
        if (title != null) actualActionBar!!.title = Html.fromHtml(title)
        if (subtitle != null) actualActionBar!!.subtitle = Html.fromHtml(subtitle)
    }

    /**
     * For example, "lt_lt" becomes language "lt" and country "LT", giving Locale("lt", "LT"),
     * while "en" gives Locale("en"). The method returns true when the locale is applied and false
     * when it is rejected.
     */
    private fun changeLocalization(localeCode: String?): Boolean {
        if (validateLocale(localeCode)) {
            app!!.setLocale(localeCode!!)

            val langCode = getLanguageCode(localeCode)
            val countryCode = getCountryCode(localeCode)

            val locale: Locale
            if (countryCode == null) {
                locale = Locale(langCode)
            } else {
                locale = Locale(langCode, countryCode)
            }

            Locale.setDefault(locale)
            val configuration = resources.configuration
            val dm = resources.displayMetrics
            configuration.locale = locale
            resources.updateConfiguration(configuration, dm)
            return true
        }
        AppLog.e("Language: the given locale code was invalid or unsupported. The language change was aborted. The current default is still active.")
        return false
    }

    private fun changeMenuLocalization() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            invalidateOptionsMenu()
        }
    }

    /**
     * The locale is re-applied only when the Manager's stored code is valid, and otherwise the
     * method returns false without logging.
     */
    private fun initLocaleChangesIfNeeded(): Boolean {
        if (isLocaleSet) {
            return changeLocalization(app!!.locale)
        }
        return false
    }

    /**
     * A code without a country part needs only a known language key, and a code with one needs
     * both keys.
     */
    private fun validateLocale(localeCode: String?): Boolean {
        if (AppString.isEmpty(localeCode)) return false

        val lang = getLanguageCode(localeCode)
        val country = getCountryCode(localeCode)
        if (country == null) {
            return Globals.LANGUAGE.hasKey(lang)
        } else {
            return Globals.LANGUAGE.hasKey(lang) && Globals.COUNTRY.hasKey(country)
        }
    }

    /**
     * The language is the text before the first underscore, in lower case, or the whole code when
     * there is no underscore. A null code throws here, so callers pass validated codes.
     */
    private fun getLanguageCode(localeCode: String?): String {
        if (!AppString.isEmpty(localeCode) && localeCode!!.contains("_")) {
            return localeCode.split("\\_".toRegex()).dropLastWhile({ it.isEmpty() })
                    .toTypedArray()[0].toLowerCase()
        } else {
            return localeCode!!.toLowerCase()
        }
    }

    /**
     * The country is the second underscore-separated part in upper case, so "pt_br" gives "BR". A
     * code without an underscore gives null.
     */
    private fun getCountryCode(localeCode: String?): String? {
        if (!AppString.isEmpty(localeCode) && localeCode!!.contains("_")) {
            return localeCode.split("\\_".toRegex()).dropLastWhile({ it.isEmpty() })
                    .toTypedArray()[1].toUpperCase()
        }
        return null
    }

}// must be implemented on specific layout activitys
