/*
 * Reads the app's user settings from the default shared preferences, turning stored strings into
 * typed values and falling back to companion-object constants when a key is unset. One instance is
 * created lazily by getInstance and kept in the companion object. The preference-backed getters
 * query prefs on every access without caching, so a value changed elsewhere is seen on the next
 * read. The location provider flags look up a provider key in string resources and test it against
 * a stored string set, or against a resource array of defaults when no set is stored. The
 * delivery-date default comes from CRMConfig rather than preferences.
 */
package lt.cyvania.mobilesalesman.system.configurations

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

import java.math.BigDecimal
import java.util.Arrays
import java.util.HashSet

import lt.cyvania.mobilesalesman.R
import lt.cyvania.utils.AppLog

class Settings private constructor(private val context: Context) {
    /**
     * Every preference-backed getter in this class reads through this one instance, and nothing in
     * this class writes to it.
     */
    private val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
    val language: String
        get() {
            return prefs.getString(KEY_LANGUAGE, DEFAULT_LANGUAGE)
        }

    val photoResolution: String
        get() = prefs.getString(KEY_PHOTO_RESOLUTION, DEFAULT_PHOTO_RESOLUTION)

    /**
     * The stored value is matched by substring, with MAX checked first: a value containing "MAX"
     * gives 100, one containing "NORMAL" gives 85, and anything else gives 70. The default
     * "NORMAL" therefore yields 85.
     */
    val photoQuality: Int
        get() {
            val quality = prefs.getString(KEY_PHOTO_QUALITY, DEFAULT_PHOTO_QUALITY)!!
            return if (quality.contains("MAX")) {
                100
            } else if (quality.contains("NORMAL")) {
                85
            } else {
                70
            }
        }

    val saaSUrl: String
        get() = prefs.getString(KEY_SAAS_URL, DEFAULT_SAAS_URL)

    val directionsUrl: String
        get() = prefs.getString(KEY_DIRECTIONS_URL, DEFAULT_DIRECTIONS_URL)

    /**
     * This is a fixed value of 21 and does not depend on any stored preference.
     */
    val defaultVat: BigDecimal
        get() = BigDecimal("21")

    /**
     * Any exception thrown while reading the CRMConfig parameter is swallowed, so the result falls
     * back to 0 added days.
     */
    val orderDeliveryDateDefault: Int
        get() {
            var add = 0
            try {
                add = CRMConfig.getInstance(context).getInt(CRMConfig.Params.ORDER_DEFAULT_DELIVERYDATE_ADDDAYS)
            } catch (ignore: Exception) {
            }

            return add
        }

    /**
     * The default is turned into a string so the stored value and the default go through the same
     * parse. With nothing stored, "600" parses to 600; a stored value that is not numeric makes
     * toLong throw.
     */
    val gpsUpdateTime: Long
        get() = prefs.getString(KEY_GPS_UPDATE_TIME, "" + DEFAULT_GPS_UPDATE_TIME).toLong()

    val gpsUpdateDistance: Float
        get() = prefs.getString(KEY_GPS_UPDATE_DISTANCE, "" + DEFAULT_GPS_UPDATE_DISTANCE).toFloat()

    // Values not above the default accuracy fall back to the default
    val gpsUpdateAccuracy: Float
        get() = if (prefs.getString(KEY_GPS_UPDATE_ACCURACY, "" + DEFAULT_GPS_UPDATE_ACCURACY)
                        .toFloat() <= ("" + DEFAULT_GPS_UPDATE_ACCURACY).toFloat())
            /**
             * For example, a stored "30" is not above 50, so 50 is returned, while a stored "80"
             * is returned as 80.
             */
            DEFAULT_GPS_UPDATE_ACCURACY.toFloat()
        else
            prefs.getString(KEY_GPS_UPDATE_ACCURACY, "" + DEFAULT_GPS_UPDATE_ACCURACY).toFloat()

    val isLocationLoggingOn: Boolean
        get() = prefs.getBoolean(KEY_LOCATION_LOGGING_ON, DEFAULT_LOCATION_LOGGING_ON)

    val locationLogSizeConstraint: Int
        get() = prefs.getString(KEY_LOCATION_LOG_SIZE_CONSTRAINT,
                "" + DEFAULT_LOCATION_LOG_SIZE_CONSTRAINT).toInt()

    /**
     * Each of the three provider getters resolves its key from a string resource and then defers
     * to isLocationUpdateProviderOn, so the stored set must hold those exact resource strings.
     */
    val isPassiveLocationUpdateProviderOn: Boolean
        get() {
            val providerKey = context.getString(R.string.settings_location_provider_passive_key)
            return isLocationUpdateProviderOn(providerKey)
        }

    val isNetworkLocationUpdateProviderOn: Boolean
        get() {
            val providerKey = context.getString(R.string.settings_location_provider_active_key)
            return isLocationUpdateProviderOn(providerKey)
        }

    val isGPSLocationUpdateProviderOn: Boolean
        get() {
            val providerKey = context.getString(R.string.settings_location_provider_gps_key)
            return isLocationUpdateProviderOn(providerKey)
        }

    fun updateApkWifiOnly(): Boolean {
        return prefs.getBoolean(KEY_UPDATE_APK_WIFI_ONLY, DEFAULT_UPDATE_APK_WIFI_ONLY)
    }

    fun syncDocuments(): Boolean {
        return prefs.getBoolean(KEY_SYNC_DOCUMENTS, DEFAULT_SYNC_DOCUMENTS)
    }

    /**
     * @param providerIndex - which provider is it (active or passive)
     * @param providerKey   - provider key to look for (network provider, gps)
     * @return true if given provider key belongs to one of the providers set.
     */
    @Deprecated("- replaced by a more elegant solution ")
    fun isLocationUpdateProviderOnOld(providerIndex: Int, providerKey: String): Boolean {
        var result = false
        try {
            val providers = prefs.getStringSet(KEY_LOCATION_UPDATE_PROVIDERS, null)
            if (providers != null && providers.size >= 3) {
                result = providers.toTypedArray()[providerIndex].contains(providerKey)
            } else {
                result = context.resources.getStringArray(R.array.pref_location_update_providers_default)[providerIndex].contains(providerKey)
            }
        } catch (e: Exception) {
            AppLog.e(e)
        }

        return result
    }

    /**
     * An explicitly stored set is used as-is, even when it is empty, so only a missing key falls
     * back to the resource defaults.
     */
    private fun isLocationUpdateProviderOn(providerKey: String): Boolean {
        AppLog.d("Provider key: $providerKey")
        try {
            val providers = prefs.getStringSet(KEY_LOCATION_UPDATE_PROVIDERS, null)
            if (providers != null) {
                AppLog.d("Does contain key? " + providers.contains(providerKey))
                return providers.contains(providerKey)
            } else {
                // The default resource array is copied into a set on every call, so a membership
                // test works the same way as for the stored set.
                val DEFAULTS = HashSet<String>()
                DEFAULTS.addAll(Arrays.asList(*context.getResources().getStringArray(R.array.pref_location_update_providers_default)))
                AppLog.d("Does contain default key? " + DEFAULTS.contains(providerKey))
                return DEFAULTS.contains(providerKey)
            }
        } catch (e: Exception) {
            // Any failure while reading the set or the resources is logged and reported as the
            // provider being off.
            AppLog.e(e)
            return false
        }

    }

    companion object {
        /**
         * This holds the shared instance. The lint suppression is there because the instance keeps
         * a Context inside a static field.
         */
        @SuppressLint("StaticFieldLeak")
        protected var instance: Settings? = null
        private val KEY_LANGUAGE = "prefLanguage"
        private val DEFAULT_LANGUAGE = "lt"
        private val KEY_PHOTO_RESOLUTION = "prefPhotoResolution"
        val DEFAULT_PHOTO_RESOLUTION = "NORMAL"
        private val KEY_PHOTO_QUALITY = "prefPhotoQuality"
        val DEFAULT_PHOTO_QUALITY = "NORMAL"
        private val KEY_SYNC_DOCUMENTS = "prefSyncDocuments"
        private val DEFAULT_SYNC_DOCUMENTS = true
        val KEY_AUTO_SYNC = "prefSyncAuto"
        var DEFAULT_AUTO_SYNC = true
        val KEY_AUTO_SYNC_WIFI_ONLY = "prefSyncWifiOnly"
        var DEFAULT_AUTO_SYNC_WIFI_ONLY = false
        val KEY_UPDATE_APK_WIFI_ONLY = "prefAppUpdateWifiOnly"
        private val DEFAULT_UPDATE_APK_WIFI_ONLY = false
        private val KEY_SAAS_URL = "prefSAASAddress"
        val DEFAULT_SAAS_URL = "http://app.example/saas/login/"
        private val KEY_DIRECTIONS_URL = "prefDirectionsAddress"
        val DEFAULT_DIRECTIONS_URL = "https://maps.googleapis.com/maps/api/directions/json"

        private val KEY_GPS_UPDATE_TIME = "prefGPSUpdateTime"
        private val DEFAULT_GPS_UPDATE_TIME = 600

        private val KEY_GPS_UPDATE_DISTANCE = "prefGPSUpdateDistance"
        private val DEFAULT_GPS_UPDATE_DISTANCE = 100

        private val KEY_GPS_UPDATE_ACCURACY = "prefGPSUpdateAccuracy"
        private val DEFAULT_GPS_UPDATE_ACCURACY = 50

        private val KEY_LOCATION_LOGGING_ON = "prefLocationLoggingOn"
        private val DEFAULT_LOCATION_LOGGING_ON = true

        private val KEY_LOCATION_LOG_SIZE_CONSTRAINT = "prefLocationLogSizeConstraint"
        private val DEFAULT_LOCATION_LOG_SIZE_CONSTRAINT = 25000

        private val KEY_LOCATION_UPDATE_PROVIDERS = "prefLocationUpdateProviders"

        /**
         * The first call fixes the Context the instance uses. Later calls return that same
         * instance and do not use the context they are given.
         */
        fun getInstance(context: Context): Settings {
            if (Settings.instance == null) {
                Settings.instance = Settings(context)
            }
            return Settings.instance!!
        }
    }

}
