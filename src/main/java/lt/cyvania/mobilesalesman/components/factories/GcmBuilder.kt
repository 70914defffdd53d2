/*
 * Registers the device with Google Cloud Messaging on a background thread, caches the id in
 * private shared preferences and forwards it to the backend through Api. init starts
 * registerBackground, which calls register, then setRegistrationId (storing the id, version code
 * and a new expiry in mExpirationTimestamp), then sendPushTokenToBackEnd, which reads that field.
 * getRegistrationId trusts the cached id only while the version matches and the expiry lies ahead.
 * The expiry check reads preferences through mContext, so an instance needs a context from its
 * constructor or init first.
 */
package lt.cyvania.mobilesalesman.components.factories

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.provider.Settings
import android.util.Log

import com.android.volley.Response
import com.google.android.gms.gcm.GoogleCloudMessaging

import java.io.IOException
import java.sql.Timestamp
import java.util.concurrent.atomic.AtomicInteger

import lt.cyvania.mobilesalesman.webservices.Api
import lt.cyvania.utils.AppLog

class GcmBuilder {

    /**
     * Used only by unregister, which needs no context field because setRegistrationId takes the
     * context as an argument.
     */
    private constructor()

    private var mContext: Context? = null

    constructor(context: Context) {
        this.mContext = context
    }

    private val mMsgID = AtomicInteger()

    private var mExpirationTimestamp: Long? = null
    private var mRegID: String? = null
    private var mGCM: GoogleCloudMessaging? = null

    /**
     * A missing expiry reads as -1, which every current time exceeds, so an id stored without an
     * expiry counts as expired.
     */
    private val isRegistrationExpired: Boolean
        get() {
            val prefs = getGCMPreferences(mContext!!)
            val expTime = prefs.getLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, -1)
            return System.currentTimeMillis() > expTime
        }

    /**
     * Each call starts a new registration whose result arrives later, so mRegID and the
     * preferences are not yet updated when this returns.
     */
    fun init(context: Context) {
        mContext = context
        this.registerBackground()
    }

    /**
     * Writes the id, the current version code and an expiry of now + REGISTRATION_EXPIRY_TIME_MS
     * in one edit, so the cached id holds for a week.
     */
    private fun setRegistrationId(context: Context, regId: String?) {
        val prefs = getGCMPreferences(context)
        val appVersion = getAppVersion(context)
        Log.v(TAG, "Saving regId on app version $appVersion")
        val editor = prefs.edit()
        editor.putString(PROPERTY_REG_ID, regId)
        editor.putInt(PROPERTY_APP_VERSION, appVersion)
        mExpirationTimestamp = System.currentTimeMillis() + REGISTRATION_EXPIRY_TIME_MS
        Log.v(TAG,
                "Setting registration expiry time to " + Timestamp(mExpirationTimestamp!!))
        editor.putLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, mExpirationTimestamp!!)
        editor.apply()
    }

    /**
     * Returns an empty string when nothing is stored, when the stored version code differs from
     * the current one, or when the expiry has passed; an id saved under version 12 reads as empty
     * once the app runs as version 13.
     */
    fun getRegistrationId(context: Context): String {
        val prefs = getGCMPreferences(context)
        var regId = prefs.getString(PROPERTY_REG_ID, "")
        if (regId!!.isEmpty()) {
            Log.v(TAG, "Registration not found.")
            return ""
        }

        val registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE)
        val currentVersion = getAppVersion(context)
        if (registeredVersion != currentVersion || isRegistrationExpired) {
            Log.v(TAG, "App version changed or registration expired.")
            regId = ""
        }
        return regId
    }

    /**
     * The anonymous task holds this instance and its context until it finishes, which is what the
     * suppressed lint warning concerns.
     */
    @SuppressLint("StaticFieldLeak")
    private fun registerBackground() {
        object : AsyncTask<Void, Void, String>() {
            override fun doInBackground(vararg params: Void): String {
                var msg: String
                try {

                    if (mGCM == null) {
                        mGCM = GoogleCloudMessaging.getInstance(mContext)
                    }

                    // register blocks on network I/O, hence doInBackground; an IOException skips
                    // storing and sending, leaving earlier preferences untouched.
                    mRegID = mGCM!!.register(SENDER_ID)

                    msg = "Device registered, registration id=" + mRegID!!

                    val androidId = Settings.Secure.getString(mContext!!.contentResolver,
                            Settings.Secure.ANDROID_ID)

                    setRegistrationId(mContext!!, mRegID)
                    // Sent after setRegistrationId, which sets the expiry it carries.
                    sendPushTokenToBackEnd(mRegID, mExpirationTimestamp)
                    android.util.Log.d(TAG,
                            "2x2 Registration _ID (regid): " + mRegID + " Device _ID: " + androidId)
                } catch (ex: IOException) {

                    AppLog.e(ex)

                    msg = "Error :" + ex.message
                }

                return msg
            }

            override fun onPostExecute(msg: String) {
                Log.d(TAG, "Registration message: " + msg)

            }

        }.execute(null, null, null)
    }

    /**
     * Every instance, including the one unregister creates, shares this one private file named
     * after the class.
     */
    private fun getGCMPreferences(context: Context?): SharedPreferences {
        return context!!.getSharedPreferences(GcmBuilder::class.java.simpleName, Context.MODE_PRIVATE)
    }

    /**
     * Backend failures are only logged, so the id stays cached even if the backend never receives
     * it.
     */
    private fun sendPushTokenToBackEnd(token: String?, expirationTimestamp: Long?) {
        val api = Api.getInstance(mContext!!)
        api.registerPushToken(token!!, expirationTimestamp,
                Response.Listener<String> { response -> AppLog.d("GCM WS registered push token: " + response) }, Response.ErrorListener { error -> AppLog.e(error) }
        )

    }

    companion object {
        internal val TAG = "GCM Builder"
        val PROPERTY_REG_ID = "registration_id"
        private val PROPERTY_APP_VERSION = "appVersion"
        private val PROPERTY_ON_SERVER_EXPIRATION_TIME = "onServerExpirationTimeMs"
        /**
         * Seven days: 1000 × 3600 × 24 × 7 = 604,800,000 ms.
         */
        val REGISTRATION_EXPIRY_TIME_MS = 1000L * 3600 * 24 * 7
        private val SENDER_ID = "YOUR_GCM_SENDER_ID"

        private fun getAppVersion(context: Context?): Int {
            try {
                val packageInfo = context!!.packageManager
                        .getPackageInfo(context.packageName, 0)
                return packageInfo.versionCode
            } catch (e: PackageManager.NameNotFoundException) {
                AppLog.e(e)
                throw RuntimeException("Could not get package name: $e")
            }

        }

        /**
         * Stores an empty id, which getRegistrationId reports as unregistered; it also rewrites
         * the version and a fresh expiry and contacts neither GCM nor the backend.
         */
        fun unregister(context: Context) {
            GcmBuilder().setRegistrationId(context, "")
        }
    }


}
