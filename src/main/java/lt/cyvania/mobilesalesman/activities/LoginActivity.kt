/*
 * Sign-in screen. onCreate requests runtime permissions and pre-fills the fields. onResume skips
 * straight to MainActivity when a user is already logged in, unless the screen was opened with the
 * force-login extra. Tapping login runs three chained Volley requests: authorizationSaaS, then
 * authorization, then getUserDetails. Each success hands its Auth to the next request, and the
 * last one persists the Auth and stores it on app. Any failure restores the login menu item and
 * passes the error to ApiError. The permit flag, set from permission results, makes a login tap
 * re-request permissions instead of signing in.
 */
package lt.cyvania.mobilesalesman.activities

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.Window
import android.widget.EditText

import com.android.volley.Response
import com.android.volley.VolleyError

import lt.cyvania.mobilesalesman.Manager
import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.auth.Auth
import lt.cyvania.mobilesalesman.classes.abstracts.BaseActivity
import lt.cyvania.mobilesalesman.components.factories.DialogFactory
import lt.cyvania.mobilesalesman.helpers.IdentificationHelper
import lt.cyvania.mobilesalesman.helpers.LocationUpdatesHelper
import lt.cyvania.mobilesalesman.system.configurations.Globals
import lt.cyvania.mobilesalesman.webservices.Api
import lt.cyvania.mobilesalesman.webservices.ApiError
import lt.cyvania.utils.AppLog
import lt.cyvania.utils.AppNetwork
import lt.cyvania.utils.AppString

class LoginActivity : BaseActivity() {
    /**
     * Requested at creation, and requested again when login is tapped after a denial.
     */
    private var permissions: Array<String>? = null
    private var extras: Bundle? = null
    private var usernameInput: EditText? = null
    private var passwordInput: EditText? = null
    private var companyCodeInput: EditText? = null
    /**
     * True when the launching intent carried Globals.KEY_FORCE_LOGIN. It stops onResume from
     * skipping this screen for a logged-in user and enables the username pre-fill.
     */
    private var isForced: Boolean = false
    /**
     * Captured in onCreateOptionsMenu. showLoading dereferences it, so it must be set before any
     * login request starts.
     */
    private var menu: Menu? = null

    /**
     * Starts true, so login can go ahead before any permission result arrives.
     * onRequestPermissionsResult sets it to false when a requested permission is denied.
     */
    private var permit: Boolean = true

    override fun getCompanyContentView(): Int? {
        return R.layout.activity_login
    }

    protected fun getActivity(): Activity {
        return this
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        AppLog.fd(TAG, "onCreate+++")
        Log.d(TAG, "onCreateLog")
        // Window features must be requested before any content is added, which is why this comes
        // before super.onCreate.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS)

        super.onCreate(savedInstanceState)

        setTitle(R.string.app_name)

        permissions = arrayOf(android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.CAMERA, android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        getPermissions(permissions!!)

        extras = intent.extras

        usernameInput = findViewById<EditText>(R.id.input_username) as EditText
        passwordInput = findViewById<EditText>(R.id.input_password) as EditText
        companyCodeInput = findViewById<EditText>(R.id.input_company_code) as EditText

        if (extras != null) {
            isForced = extras!!.getBoolean(Globals.KEY_FORCE_LOGIN)
        }

        // The username is pre-filled only on a forced login and only when the stored name is
        // non-empty. The company code is filled in every case.
        if (isForced) {
            if (!AppString.isEmpty(app!!.auth!!.userName)) {
                usernameInput!!.setText(app!!.auth!!.userName)
            }
        }
        companyCodeInput!!.setText(Auth.getInstance(baseContext).companyCode)
        AppLog.fd(TAG, "onCreate---")
    }

    /**
     * On API 23 and above, collects every permission not yet granted and requests them together
     * with request code 10. Below 23 nothing is requested. If READ_PHONE_STATE is already granted,
     * the device identifier is read into Manager immediately. Example: with only CAMERA denied,
     * arr holds one entry and a single request is issued.
     */
    private fun getPermissions(permissions: Array<String>) {
        val permissionsNeeded = ArrayList<String>()

        for (permission in permissions) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    permissionsNeeded.add(permission)
                } else if (permission == android.Manifest.permission.READ_PHONE_STATE) {
                    Manager.deviceId = IdentificationHelper.getDeviceIdentifier(baseContext)
                }
            }
        }

        val arr = permissionsNeeded.toTypedArray()

        // An empty array is never sent. When everything is already granted, no dialog appears and
        // onRequestPermissionsResult is not called.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && arr.isNotEmpty()) {
            requestPermissions(arr, 10)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // The Lithuanian locale is reapplied after every configuration change, such as a rotation.
        Manager.getInstance()!!.setLocale("lt_LT")
    }

    override fun onResume() {
        AppLog.fd(TAG, "onResume+++")
        super.onResume()
        val auth = app!!.auth!!
        auth.pullSaaS(aContext!!)
        // An already logged-in user leaves this screen at once, unless the login was forced.
        if (auth.isUserLoggedIn() && !isForced) {
            openMainActivity()
        }
        // Location updates are stopped while this screen is shown, but only when fine location is
        // granted.
        if (checkPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)) {
            LocationUpdatesHelper.getInstance(aContext!!).stopLocationUpdates()
        }
        // Hides the title-bar spinner on every resume.
        setProgressBarIndeterminateVisibility(false)
        AppLog.fd(TAG, "onResume---")
    }

    override fun onPause() {
        super.onPause()
        Log.d(TAG, "onPause+++")
    }

    /**
     * Below API 23, permissions are granted at install, so this returns true. On 23 and above it
     * reports the current grant state.
     */
    private fun checkPermission(permission: String): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                return true
            } else {
                return false
            }
        } else {
            return true
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.login_menu, menu)
        this.menu = menu

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_login -> {
                // With any empty field nothing else happens. If an earlier request was denied, the
                // tap re-requests permissions instead of logging in. Otherwise, network
                // availability decides between starting the request chain and showing the
                // no-internet alert.
                if (validateValues()) {
                    if (!permit) {
                        getPermissions(permissions!!)
                    } else {
                        if (AppNetwork.isNetworkAvailable(baseContext)) {
                            doLoginSaaS()
                        } else {
                            DialogFactory.getSimpleAlert(
                                    getActivity(),
                                    getString(R.string.ui_alert_no_internet_title),
                                    getString(R.string.ui_alert_no_internet_message)
                            ).show()
                        }
                    }
                }
            }
            R.id.menu_settings -> startActivity(Intent(baseContext, SettingsActivity::class.java))
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onStop() {
        super.onStop()
    }

    /**
     * Checks all three fields without stopping at the first empty one, so every empty field shows
     * its error at once. Returns false if any field is empty.
     */
    private fun validateValues(): Boolean {
        var isValid = true
        if (AppString.isEmpty(usernameInput!!.text.toString())) {
            usernameInput!!.error = resources.getString(R.string.ui_input_required_field)
            isValid = false
        }
        if (AppString.isEmpty(passwordInput!!.text.toString())) {
            passwordInput!!.error = resources.getString(R.string.ui_input_required_field)
            isValid = false
        }

        if (AppString.isEmpty(companyCodeInput!!.text.toString())) {
            companyCodeInput!!.error = resources.getString(R.string.ui_input_required_field)
            isValid = false
        }
        return isValid
    }

    /**
     * Hides the login item while a request is in flight, so it cannot be tapped again, and shows
     * the spinner instead. Passing false reverses both.
     */
    private fun showLoading(show: Boolean) {
        if (show) {
            (menu!!.findItem(R.id.menu_login)).isVisible = false
            setProgressBarIndeterminateVisibility(true)
        } else {
            (menu!!.findItem(R.id.menu_login)).isVisible = true
            setProgressBarIndeterminateVisibility(false)
        }
    }

    /**
     * First step of the chain. It sends the typed username, password and company code, and on
     * success passes the returned Auth to doLogin.
     */
    private fun doLoginSaaS() {
        AppLog.fd(TAG, "doLoginSaaS+++")
        showLoading(true)
        val api: Api = this.api
        api.authorizationSaaS(
                Auth(usernameInput!!.text.toString(), passwordInput!!.text.toString(), companyCodeInput!!.text.toString()),
                object : Response.Listener<Auth> {
                    override fun onResponse(auth: Auth?) {
                        doLogin(auth!!)
                    }
                },
                object : Response.ErrorListener {
                    override fun onErrorResponse(error: VolleyError?) {
                        showLoading(false)
                        ApiError.onError(aContext, error)
                    }
                }
        )
        AppLog.fd(TAG, "doLoginSaaS---")
    }

    /**
     * Second step. It authorizes with the Auth from the SaaS step and hands the result to
     * doLoginDetails. The spinner stays visible between steps, and only an error hides it.
     */
    private fun doLogin(loginAuth: Auth) {
        AppLog.fd(TAG, "doLogin+++")
        val api: Api = this.api
        api.authorization(loginAuth,
                object : Response.Listener<Auth> {
                    override fun onResponse(auth: Auth?) {
                        doLoginDetails(auth!!)
                    }
                },
                object : Response.ErrorListener {
                    override fun onErrorResponse(error: VolleyError?) {
                        showLoading(false)
                        ApiError.onError(aContext, error)
                    }
                }
        )
        AppLog.fd(TAG, "doLogin---")
    }

    /**
     * Final step. On success, the Auth is persisted with pushAuth and assigned to app before
     * MainActivity is opened.
     */
    private fun doLoginDetails(loginAuth: Auth) {
        AppLog.fd(TAG, "doLoginDetails+++")
        val api: Api = this.api
        api.getUserDetails(loginAuth,
                object : Response.Listener<Auth> {
                    override fun onResponse(auth: Auth?) {
                        auth!!.pushAuth(applicationContext)
                        app!!.auth = auth
                        openMainActivity()
                    }
                },
                object : Response.ErrorListener {
                    override fun onErrorResponse(error: VolleyError?) {
                        showLoading(false)
                        ApiError.onError(aContext, error)
                    }
                }
        )
        AppLog.fd(TAG, "doLoginDetails---")
    }

    /**
     * The new-task and clear-task flags make MainActivity the only activity in a fresh task.
     * finish then removes this screen, so back cannot return to it.
     */
    private fun openMainActivity() {
        val intent = Intent(mContext, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
        finish()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR && keyCode == KeyEvent.KEYCODE_BACK && event.repeatCount == 0) {
            // Take care of calling this method on earlier versions of
            // the platform where it doesn't exist.
            onBackPressed()
            return true
        }

        // Only the first press of back (repeatCount 0) goes to onBackPressed. Repeats from a held
        // key fall through to super.
        if ((keyCode == KeyEvent.KEYCODE_BACK && event.repeatCount == 0)) {
            // This will be called either automatically for you on 2.0
            // or later, or by the code above on earlier versions of the
            // platform.
            onBackPressed()
            return true
        }

        return super.onKeyDown(keyCode, event)
    }

    /**
     * Back sends the user to the home screen instead of finishing, so this activity stays in its
     * task.
     */
    public override fun onBackPressed() {
        val home = Intent(Intent.ACTION_MAIN)
        home.addCategory(Intent.CATEGORY_HOME)
        home.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(home)
    }

    companion object {
        private val TAG: String = LoginActivity::class.java.simpleName
    }

    /**
     * The loop breaks at the first denial, so permit ends false if any result is denied and true
     * if all are granted. Example: GRANTED, DENIED, GRANTED sets true, then false, then stops. An
     * empty results array leaves permit unchanged.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>?, grantResults: IntArray?) {
        for (result in grantResults!!) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                permit = false
                break
            } else {
                permit = true
            }
        }
    }
}
