/*
 * Holds the signed-in user's session and profile in one shared Auth object, mirrored in the
 * private "auth.xml" preferences. getInstance builds it with a context and loads it through
 * pullSaaS, and reloads it whenever no token is present. Server JSON feeds parseSaaS, parseBasic
 * and parseDetails, and pushAuth then writes every field back to preferences. parseDetails also
 * replaces the stored CRM users and CRM configuration. logOut clears all fields, saves the cleared
 * state, and starts background tasks that rebuild the database and delete user files.
 */
package lt.cyvania.mobilesalesman.auth

import android.content.ContentProviderOperation
import android.content.Context
import android.content.SharedPreferences
import android.os.AsyncTask
import android.text.TextUtils

import lt.cyvania.mobilesalesman.Manager
import lt.cyvania.mobilesalesman.components.factories.GcmBuilder
import lt.cyvania.mobilesalesman.data.models.DbModel
import lt.cyvania.mobilesalesman.data.models.MSMUser
import lt.cyvania.mobilesalesman.data.providers.DataProvider
import lt.cyvania.mobilesalesman.data.providers.UserDB
import lt.cyvania.mobilesalesman.system.configurations.CRMConfig
import lt.cyvania.mobilesalesman.system.configurations.CRMConfigHolder
import lt.cyvania.mobilesalesman.system.configurations.Globals
import lt.cyvania.utils.AppFile
import lt.cyvania.utils.AppJson
import lt.cyvania.utils.AppLog
import lt.cyvania.utils.AppString

import org.json.JSONException
import org.json.JSONObject

class Auth {
    var wsUrl: String? = null
        @JvmName("wsUrl") get() = checkWsUrl(field ?: "")
        @JvmName("wsUrl") set
    var apiKey: String? = null
        private set
    var updateUrl: String? = null
        private set
    var companyCode: String? = null

    /**
     * Holds the value read from the "account" key and stored under SP_ACCOUNT_ID; pullAuth and
     * logOut use -1 when there is no account, and doPushAuth needs it non-null.
     */
    var userInfoField: Long? = null
    var token: String? = null
    var userName: String? = null
    var password = ""
    var push_token: String? = null
    var firstName: String? = null
    var lastName: String? = null

    var company: String? = null

    var employeePosition: String? = null
    var department: String? = null
    var email: String? = null
    var dateFormat: String? = null
    var hourFormat: String? = null
    var language: String? = null
    var timeZone: String? = null
    var collectedMoney: String? = null
    private var currencyCode: String? = null
    /**
     * Only the private constructor sets this, and getInstance is what calls that constructor;
     * attachUserDataToTheCrashlyticsReport dereferences it with !!.
     */
    private var context: Context? = null

    constructor() {}

    private constructor(context: Context) {
        this.context = context
    }

    /**
     * The company field starts as a copy of the company code given at login.
     */
    constructor(userName: String, password: String, companyCode: String) {
        this.userName = userName
        this.password = password
        this.companyCode = companyCode
        this.company = this.companyCode
    }

    val currCode: String?
        get() = if (!AppString.isEmpty(currencyCode)) currencyCode else "LTL"

    fun setWsUrl(wsUrl: String?) {
        this.wsUrl = wsUrl
    }

    /**
     * Returns the web service URL with the "v2/" path segment appended when it is missing.
     */
    fun getWsUrl(): String? {
        var wsUrl: String? = this.wsUrl ?: ""
        wsUrl = checkWsUrl(wsUrl)
        return wsUrl
    }

    private fun checkWsUrl(wsUrl: String?): String {
        // Any URL that already contains "v2" anywhere is returned unchanged, so the suffix is
        // never appended twice.
        return if (!wsUrl!!.contains("v2")) {
            wsUrl + "v2/"
        } else wsUrl
    }

    fun isUserLoggedIn(): Boolean {
        // A session counts as logged in only while the token is non-empty; getInstance relies on
        // this to decide whether to reload from preferences.
        return !TextUtils.isEmpty(token)
    }

    @Throws(JSONException::class)
    fun parseSaaS(json: JSONObject) {
        // These values arrive in memory only; pushAuth must be called to persist them.
        wsUrl = AppJson.getString(json, "ws_url")
        apiKey = AppJson.getString(json, "api_key")
        updateUrl = AppJson.getString(json, "update_url")
    }

    @Throws(JSONException::class)
    fun parseBasic(json: JSONObject) {
        // The "account" value is also passed to every MSMUser that parseDetails builds.
        userInfoField = AppJson.getLong(json, "account")
        token = AppJson.getString(json, "token")
    }

    @Throws(JSONException::class)
    fun parseDetails(json: JSONObject, context: Context) {
        AppLog.fd(TAG, "parseDetails+++")
        userName = AppJson.getString(json, "user_name")
        firstName = AppJson.getString(json, "first_name")
        lastName = AppJson.getString(json, "last_name")
        employeePosition = AppJson.getString(json, "employee_position")
        department = AppJson.getString(json, "department")
        email = AppJson.getString(json, "email")
        dateFormat = AppJson.getString(json, "date_format")
        hourFormat = AppJson.getString(json, "hour_format")
        language = AppJson.getString(json, "language")
        timeZone = AppJson.getString(json, "timezone")
        collectedMoney = AppJson.getString(json, "collected_money")
        currencyCode = AppJson.getString(json, "currency_code")

        // save CRM configuration
        try {
            val jaCrmConfig = json.getJSONArray(CRMConfig.jArrayName)
            CRMConfig.getInstance(context).setValues(jaCrmConfig)
        } catch (e: Exception) {
            Manager.getInstance()!!.crmConfiguration!!.getBoolean(CRMConfig.Params.CRASHLYTICS_CAUGHT_EXCEPTION_STATUS)
            AppLog.e(e)
        }

        try {
            // save CRM users
            val jaCrmUsers = AppJson.getJsonArray(json, MSMUser.jArray)
            val ops = ArrayList<ContentProviderOperation>()
            // The active user id is read before the batch, because the batch first deletes every
            // MSMUser row, and it is restored once the new rows are in.
            val activeUserId = UserDB.getActiveUserId(context)
            ops.add(ContentProviderOperation.newDelete(MSMUser.CONTENT_URI).build())
            // Users that fail validate are skipped, so the new table holds only valid entries;
            // with an empty array the batch only deletes.
            for (i in 0..jaCrmUsers.length() - 1) {
                val msmUser = MSMUser.newInstance(jaCrmUsers.getJSONObject(i), userInfoField)
                val validate = msmUser.validate(context)

                if (!validate)
                    continue
                ops.addAll(msmUser.getBatch(context)!!)
            }

            val cpr = context.contentResolver
            try {
                // The delete and the inserts go in one applyBatch call; if it throws, the error is
                // logged and the active user is not restored.
                cpr.applyBatch(DbModel.AUTHORITY, ops)
                cpr.notifyChange(MSMUser.CONTENT_URI!!, null)
                UserDB.setActiveUser(context, activeUserId)
            } catch (e: Exception) {
                AppLog.e(e)
            }

        } catch (e: Exception) {
            AppLog.e(e)
        }

        // now set locale
        Manager.getInstance()!!.setLocale(language!!)
        AppLog.fd(TAG, "parseDetails---")
    }

    @Throws(JSONException::class)
    fun parseMainCRMConfiguration(json: JSONObject?, context: Context) {
        if (json == null) {
            return
        }

        // From the main configuration, only the network-strength check switch and the Wi-Fi and
        // mobile strength limits are copied into CRMConfig; all other keys are ignored.
        val jsonArray = json.getJSONArray(CRMConfig.jArrayName)
        if (jsonArray != null) {
            val list = (0..jsonArray.length() - 1).map { CRMConfigHolder(jsonArray.getJSONObject(it)) }
            for (crmConfig in list
                    .filter { CRMConfig.Params.ENABLE_NETWORK_STRENGTH_CHECK.key == it.key
                            || CRMConfig.Params.NETWORK_STRENGTH_BOUNDARY_WIFI.key == it.key
                            || CRMConfig.Params.NETWORK_STRENGTH_BOUNDARY_MOBILE.key == it.key }) {
                CRMConfig.getInstance(context).updateValue(crmConfig.key, crmConfig.value)
            }
        }
    }

    fun logOut(context: Context) {
        AppLog.fd(TAG, "logOut+++")
        wsUrl = null
        apiKey = null
        updateUrl = null
        // Set to -1 rather than null because pushAuth, called just below, writes it with !!.
        userInfoField = -1L
        token = null
        userName = null
        firstName = null
        lastName = null
        company = null
        employeePosition = null
        department = null
        email = null
        dateFormat = null
        hourFormat = null
        language = null
        timeZone = null
        collectedMoney = null
        currencyCode = null
        // Writing the cleared fields over the stored ones means a later pullSaaS finds no token,
        // so the user stays logged out.
        pushAuth(context)
        // The database rebuild and the file deletion run on background threads, so they may still
        // be running when logOut returns.
        CleanDataBase(context).execute()
        DeleteUserFiles().execute()

        CRMConfig.getInstance(context).setValues(null)
        AppLog.fd(TAG, "logOut---")
    }

    fun pullSaaS(context: Context) {
        val sp = getSharedPreferences(context)
        wsUrl = sp.getString(SP_WS_URL, null)
        apiKey = sp.getString(SP_API_KEY, null)
        updateUrl = sp.getString(SP_UPDATE_URL, null)
        companyCode = sp.getString(SP_COMPANY_CODE, null)
        // Company first mirrors the code, but doPullAuth then replaces it with the stored
        // SP_COMPANY value, which is null if none was saved.
        this.company = this.companyCode
        pullAuth(sp)
    }

    private fun pullAuth(sp: SharedPreferences) {
        // -1 marks a missing account id, matching the value logOut stores.
        userInfoField = sp.getLong(SP_ACCOUNT_ID, -1)
        token = sp.getString(SP_TOKEN, null)
        userName = sp.getString(SP_USER_NAME, null)

        doPullAuth(sp)
        // Runs after all profile fields are loaded, so it sees the restored id, token and names.
        attachUserDataToTheCrashlyticsReport()
    }

    private fun doPullAuth(sp: SharedPreferences) {
        firstName = sp.getString(SP_FIRST_NAME, null)
        lastName = sp.getString(SP_LAST_NAME, null)
        company = sp.getString(SP_COMPANY, null)
        employeePosition = sp.getString(SP_EMPLOYEE_POSITION, null)
        department = sp.getString(SP_DEPARTMENT, null)
        email = sp.getString(SP_EMAIL, null)
        dateFormat = sp.getString(SP_DATE_FORMAT, null)
        hourFormat = sp.getString(SP_HOUR_FORMAT, null)
        language = sp.getString(SP_LANGUAGE, null)
        timeZone = sp.getString(SP_TIME_ZONE, null)
        collectedMoney = sp.getString(SP_COLLECTED_MONEY, null)
        AppLog.fd(TAG, "doPullAuth<<<<<< collected money: $collectedMoney")
        currencyCode = sp.getString(SP_CURRENCY_CODE, null)
    }

    fun pushAuth(context: Context) {
        val sp = getSharedPreferences(context).edit()
        doPushAuth(sp)
        // commit writes synchronously, so the values are on disk before pushAuth returns.
        sp.commit()
    }

    private fun doPushAuth(sp: SharedPreferences.Editor) {
        // Stores the URL through getWsUrl, so the saved value already ends with the "v2/" segment.
        sp.putString(SP_WS_URL, getWsUrl())
        sp.putString(SP_API_KEY, apiKey)
        sp.putString(SP_UPDATE_URL, updateUrl)
        sp.putString(SP_COMPANY_CODE, companyCode)
        sp.putLong(SP_ACCOUNT_ID, userInfoField!!)
        sp.putString(SP_TOKEN, token)
        sp.putString(SP_USER_NAME, userName)
        sp.putString(SP_FIRST_NAME, firstName)
        sp.putString(SP_LAST_NAME, lastName)
        sp.putString(SP_COMPANY, company)
        sp.putString(SP_EMPLOYEE_POSITION, employeePosition)
        sp.putString(SP_DEPARTMENT, department)
        sp.putString(SP_EMAIL, email)
        sp.putString(SP_DATE_FORMAT, dateFormat)
        sp.putString(SP_HOUR_FORMAT, hourFormat)
        sp.putString(SP_LANGUAGE, language)
        sp.putString(SP_TIME_ZONE, timeZone)
        sp.putString(SP_COLLECTED_MONEY, collectedMoney)
        AppLog.fd(TAG, "doPushAuth>>>>>> collected money: $collectedMoney")
        sp.putString(SP_CURRENCY_CODE, currencyCode)
    }

    // Reads the Crashlytics reporting flags and builds the user info strings
    private fun attachUserDataToTheCrashlyticsReport() {
        // The strings are built only when the user-information flag is on in CRMConfig.
        if (CRMConfig.getInstance(this.context!!).getBoolean(CRMConfig.Params.CRASHLYTICS_USER_INFORMATION_STATUS)) {
            var userInfo = ""
            var userFullName = ""
            if (this.userInfoField != null) {
                // An account id of 42 with token "abc" gives "42_abc"; with an empty token it
                // stays "42".
                userInfo += this.userInfoField!!
            }
            if (!AppString.isEmpty(this.token)) {
                userInfo += "_" + this.token!!
            }

            if (!AppString.isEmpty(this.firstName)) {
                // "Ann" and "Lee" give "Ann Lee"; if only the last name is present, the result
                // starts with a space.
                userFullName += this.firstName
            }
            if (!AppString.isEmpty(this.lastName)) {
                userFullName += " " + this.lastName!!
            }

        }
        CRMConfig.getInstance(this.context!!).getBoolean(CRMConfig.Params.CRASHLYTICS_CUSTOM_INFORMATION_STATUS)
    }

    override fun toString(): String {
        return ("Auth{" + "\n wsUrl=" + getWsUrl()
                + "\n apiKey=" + apiKey
                + "\n updateUrl=" + updateUrl
                + "\n companyCode=" + companyCode
                + "\n accountId=" + userInfoField
                + ",\n token=" + token
                + ",\n userName=" + userName
                + ",\n firstName=" + firstName
                + ",\n lastName=" + lastName
                + ",\n company=" + company
                + ",\n employeePosition=" + employeePosition
                + ",\n department=" + department
                + ",\n email=" + email
                + ",\n dateFormat=" + dateFormat
                + ",\n hourFormat=" + hourFormat
                + ",\n language=" + language
                + ",\n timeZone=" + timeZone
                + ",\n collectedMoney=" + collectedMoney
                + ",\n currencyCode=" + currencyCode
                + "}")
    }

    /**
     * Runs on a background thread: it unregisters the push registration, then drops every table
     * and recreates the schema through the database helper.
     */
    private inner class CleanDataBase(private val context: Context) : AsyncTask<Void, Void, Void>() {
        override fun doInBackground(vararg params: Void): Void? {
            AppLog.fd(TAG + "::CleanDataBase", "doInBackground+++")
            GcmBuilder.unregister(context)
            val dbHelper = DataProvider.DatabaseHelper(context)
            dbHelper.dropDB(null)
            dbHelper.onCreate(null)

            AppLog.fd(TAG + "::CleanDataBase", "doInBackground---")
            return null
        }
    }

    /**
     * Recursively removes everything under Globals.FILE_PATH on a background thread.
     */
    private inner class DeleteUserFiles : AsyncTask<Void, Void, Void>() {
        override fun doInBackground(vararg params: Void): Void? {
            AppLog.fd(TAG + "::DeleteUserFiles", "doInBackground+++")
            AppFile.deleteRecursive(Globals.FILE_PATH)
            AppLog.fd(TAG + "::DeleteUserFiles", "doInBackground---")
            return null
        }
    }

    companion object {

        /**
         * Shared instance returned by getInstance; created lazily.
         */
        private var instance: Auth? = null
        private val TAG = Auth::class.java.simpleName

        private val SP_WS_URL = "ws_url"
        private val SP_API_KEY = "api_key"
        private val SP_UPDATE_URL = "update_url"
        private val SP_COMPANY_CODE = "company_code"
        private val SP_ACCOUNT_ID = "account_id"
        private val SP_TOKEN = "token"
        private val SP_USER_NAME = "user_name"
        private val SP_FIRST_NAME = "sp_first_name"
        private val SP_LAST_NAME = "sp_last_name"
        private val SP_COMPANY = "sp_company"
        private val SP_EMPLOYEE_POSITION = "sp_employee_position"
        private val SP_DEPARTMENT = "sp_department"
        private val SP_EMAIL = "sp_email"
        private val SP_DATE_FORMAT = "sp_date_format"
        private val SP_HOUR_FORMAT = "sp_hour_format"
        private val SP_LANGUAGE = "sp_language"
        private val SP_TIME_ZONE = "sp_time_zone"
        private val SP_COLLECTED_MONEY = "sp_collected_money"
        private val SP_CURRENCY_CODE = "sp_currency_code"

        /**
         * Name of the private preferences file that holds every SP_ key below.
         */
        private val AUTH_FILE = "auth.xml"

        var company: String = ""
            private set

        /**
         * These getters expose the preference key names so other code can read the same entries.
         */
        fun getSP_ACCOUNT_ID (): String = SP_ACCOUNT_ID

        fun getSP_TOKEN (): String = SP_TOKEN

        fun getSP_USER_NAME (): String = SP_USER_NAME

        fun getSP_WS_URL (): String = SP_WS_URL

        fun getSP_API_KEY (): String = SP_API_KEY

        fun getSP_UPDATE_URL (): String = SP_UPDATE_URL

        fun getSP_COMPANY_CODE (): String = SP_COMPANY_CODE

        /**
         * The first call creates the instance with the context and loads it from preferences.
         * After that, every call made while no token is held reloads it again, so a login saved to
         * preferences by any code is picked up.
         */
        fun getInstance(context: Context): Auth {
            if (instance == null) {
                instance = Auth(context)
                instance!!.pullSaaS(context)
            }

            if (!instance!!.isUserLoggedIn()) {
                instance!!.pullSaaS(context)
            }

            return instance as Auth
        }

        /**
         * Always opens "auth.xml" in private mode; pushAuth, pullSaaS and any outside readers of
         * the SP_ keys share this file.
         */
        fun getSharedPreferences(context: Context): SharedPreferences {
            return context.getSharedPreferences(AUTH_FILE, Context.MODE_PRIVATE)
        }
    }
}
