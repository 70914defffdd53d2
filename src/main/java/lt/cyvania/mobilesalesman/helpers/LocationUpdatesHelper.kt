/*
 * Tracks the device position through Android's LocationManager, using only providers that are both
 * enabled on the device and switched on in Settings. A single instance from getInstance owns a
 * LocationManager kept in the companion and listens for fixes. Accepted fixes become
 * currentLocation and, while logging is on and under the size limit, are written to the location
 * log through AppDB. Construction seeds currentLocation from the last known fix or a default at
 * 0,0, and requestLocationUpadates must then be called to register for updates. A null
 * locationManager marks tracking as stopped, which restartLocationUpdatesIfNeeded checks before
 * reinitialising.
 */
package lt.cyvania.mobilesalesman.helpers

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle

import lt.cyvania.mobilesalesman.data.providers.AppDB
import lt.cyvania.mobilesalesman.system.configurations.Settings
import lt.cyvania.utils.AppLocation
import lt.cyvania.utils.AppLog

class LocationUpdatesHelper private constructor(private val context: Context) : LocationListener {

    /**
     * Creates the shared manager only once, reloads the log row count, then passes the best
     * available fix to onLocationChanged so currentLocation starts filled. The count must be
     * loaded first because onLocationChanged checks and increments it.
     */
    private fun initLocationManager() {
        if (LocationUpdatesHelper.locationManager == null) {
            LocationUpdatesHelper.locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        }

        logEntryCount = AppDB.getLocationLogDatabseTableEntryCount(context)

        onLocationChanged(lastKnownLocation)
    }

    /**
     * Returns the accepted fix if there is one; otherwise it queries the providers and falls back
     * to the default location, so it never returns null.
     */
    private val lastKnownLocation: Location
        get() {
            var lastKnownLocation = currentLocation
            if (lastKnownLocation == null && locationManager != null) {
                locationManager!!.let {
                    // Providers are read in the order passive, network, GPS, and each result
                    // overwrites the previous one, even with null, except that a null from GPS
                    // keeps the earlier result. The last enabled provider therefore decides, so
                    // GPS wins when it is on and has a fix.
                    if (it.isProviderEnabled(LocationManager.PASSIVE_PROVIDER) && Settings.getInstance(context).isPassiveLocationUpdateProviderOn) {
                        lastKnownLocation = it.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER)
                    }

                    if (it.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && Settings.getInstance(context).isNetworkLocationUpdateProviderOn) {
                        lastKnownLocation = it.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                    }

                    if (it.isProviderEnabled(LocationManager.GPS_PROVIDER) && Settings.getInstance(context).isGPSLocationUpdateProviderOn) {
                        lastKnownLocation = it.getLastKnownLocation(LocationManager.GPS_PROVIDER) ?: lastKnownLocation
                    }
                }
            }
            return lastKnownLocation ?: createDefaultLocation()
        }

    /**
     * Builds the placeholder fix at latitude and longitude 0 whose accuracy equals the configured
     * threshold, the exact pattern isStartingLocation looks for.
     */
    protected fun createDefaultLocation(): Location {
        return Location(LocationManager.PASSIVE_PROVIDER).apply {
            latitude = 0.0
            longitude = 0.0
            accuracy = Settings.getInstance(context).gpsUpdateAccuracy
        }
    }

    /**
     * After stopLocationUpdates this only logs and returns until the manager is rebuilt. Every
     * enabled provider gets the same minimum time and distance from Settings.
     */
    fun requestLocationUpadates() {
        if (locationManager == null) {
            AppLog.e("The locationManager failed to initialize. Aborting...")
            return
        }

        try {
            // Drops any earlier registration of this listener before registering again.
            LocationUpdatesHelper.locationManager!!.removeUpdates(this)

            AppLog.d("Settings - what providers are enabled? " +
                    "Passive: " + Settings.getInstance(context).isPassiveLocationUpdateProviderOn + " " +
                    "Active: " + Settings.getInstance(context).isNetworkLocationUpdateProviderOn + " " +
                    "GPS: " + Settings.getInstance(context).isGPSLocationUpdateProviderOn)

            if (locationManager!!.isProviderEnabled(LocationManager.PASSIVE_PROVIDER) && Settings.getInstance(context).isPassiveLocationUpdateProviderOn) {
                locationManager!!.requestLocationUpdates(
                        LocationManager.PASSIVE_PROVIDER,
                        Settings.getInstance(context).gpsUpdateTime,
                        Settings.getInstance(context).gpsUpdateDistance,
                        this)
            }

            if (locationManager!!.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && Settings.getInstance(context).isNetworkLocationUpdateProviderOn) {
                locationManager!!.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER,
                        Settings.getInstance(context).gpsUpdateTime,
                        Settings.getInstance(context).gpsUpdateDistance,
                        this)
            }

            if (locationManager!!.isProviderEnabled(LocationManager.GPS_PROVIDER) && Settings.getInstance(context).isGPSLocationUpdateProviderOn) {
                locationManager!!.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER,
                        Settings.getInstance(context).gpsUpdateTime,
                        Settings.getInstance(context).gpsUpdateDistance, this)
            }

        } catch (e: Exception) {
            // Failures, such as a SecurityException when location permission is missing, are
            // logged; providers registered before the failure stay registered.
            AppLog.e(e)
        }

    }

    /**
     * Unregisters this listener but keeps the manager, so restartLocationUpdatesIfNeeded will not
     * treat tracking as stopped; returns false when there is no manager.
     */
    fun removeLocationUpdates(): Boolean {
        if (locationManager != null) {
            locationManager!!.removeUpdates(this)
            return true
        }
        return false
    }

    /**
     * Clearing the manager after unregistering marks tracking as stopped until
     * restartLocationUpdatesIfNeeded or restartLocationUpdates rebuilds it.
     */
    fun stopLocationUpdates(): Boolean {
        return if (removeLocationUpdates()) {
            locationManager = null
            true
        } else false
    }

    /**
     * Order matters: stopping clears the manager, initLocationManager recreates it and reseeds the
     * fix, and only then can requestLocationUpadates register.
     */
    fun restartLocationUpdates() {
        stopLocationUpdates()
        initLocationManager()
        requestLocationUpadates()
    }

    /**
     * Returns true only when tracking was stopped and has now been restarted; an existing manager
     * is left as it is.
     */
    fun restartLocationUpdatesIfNeeded(): Boolean {
        if (locationManager == null) {
            initLocationManager()
            requestLocationUpadates()
            return true
        }
        return false
    }

    override fun onLocationChanged(location: Location?) {
        AppLog.d("locationLogEntryCounter = $logEntryCount")

        // When logEntryCount is -1, incoming fixes are neither stored nor logged.
        if (location != null && logEntryCount != -1) {
            AppLog.d(AppLocation.locationToString(location))

            // Inaccurate fixes are ignored, except for the default starting location
            if (location.accuracy > Settings.getInstance(context).gpsUpdateAccuracy && !isStartingLocation(context, location)) {
                // For example, with a threshold of 50, a fix at accuracy 80 is dropped here and
                // currentLocation keeps its old value, while a fix at 30 is accepted.
                return
            }

            currentLocation = location

            if (Settings.getInstance(context).isLocationLoggingOn) {
                // For example, with a limit of 500 and a count of 499, this fix is written and the
                // count becomes 500; later fixes still update currentLocation but are not logged.
                if (logEntryCount < Settings.getInstance(context).locationLogSizeConstraint) {
                    AppDB.insertLocationToLog(context, location)
                    ++logEntryCount
                }
            }
        }
    }

    /**
     * Unlike the lastKnownLocation property, this never queries providers; if no fix has been
     * accepted it returns a new Location object rather than null.
     */
    fun getCurrentLocation(): Location {
        return currentLocation ?: Location("")
    }

    /**
     * Provider enable, disable and status events are ignored; providers are chosen only when
     * updates are requested.
     */
    override fun onProviderDisabled(provider: String) {}
    override fun onProviderEnabled(provider: String) {}
    override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {}

    init {
        initLocationManager()
    }

    companion object {
        @SuppressLint("StaticFieldLeak")
        protected var instance: LocationUpdatesHelper? = null
        /**
         * The last accepted fix, shared by all callers and read before any provider is queried.
         */
        protected var currentLocation: Location? = null

        /**
         * Null means tracking is stopped or was never started.
         */
        protected var locationManager: LocationManager? = null

        /**
         * Row count of the location log, loaded from AppDB at initialisation and raised by each
         * logged fix.
         */
        var logEntryCount: Int = 0
            private set

        /**
         * The instance keeps the context it was first created with; later calls ignore their
         * context argument.
         */
        fun getInstance(context: Context): LocationUpdatesHelper {
            if (instance == null) {
                instance = LocationUpdatesHelper(context)
            }
            return instance!!
        }

        fun getLocationManager(context: Context): LocationManager {
            // Falls back to a fresh system LocationManager without storing it, so the stopped
            // state stays null.
            return locationManager ?: return context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        }

        fun getLastKnownLocation(context: Context): Location {
            // The stored fix, which getInstance seeds, is preferred over querying providers.
            getInstance(context)
            var lastKnownLocation: Location? = currentLocation
            if (lastKnownLocation == null) {
                getLocationManager(context).let {
                    if (it.isProviderEnabled(LocationManager.PASSIVE_PROVIDER) && Settings.getInstance(context).isPassiveLocationUpdateProviderOn) {
                        lastKnownLocation = it.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER)
                    }

                    if (it.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && Settings.getInstance(context).isNetworkLocationUpdateProviderOn) {
                        lastKnownLocation = it.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                    }

                    if (it.isProviderEnabled(LocationManager.GPS_PROVIDER) && Settings.getInstance(context).isGPSLocationUpdateProviderOn) {
                        lastKnownLocation = it.getLastKnownLocation(LocationManager.GPS_PROVIDER) ?: lastKnownLocation
                    }
                }
            }
            // The default is built through the instance because createDefaultLocation reads its
            // accuracy from Settings using the instance's context.
            return lastKnownLocation ?: getInstance(context).createDefaultLocation()
        }

        /**
         * Recognises the placeholder by exact comparison, so a real fix at 0,0 with exactly that
         * accuracy also matches.
         */
        fun isStartingLocation(context: Context, location: Location): Boolean {
            return location.latitude == 0.0 && location.longitude == 0.0 && location.accuracy == Settings.getInstance(context).gpsUpdateAccuracy
        }
    }
}
