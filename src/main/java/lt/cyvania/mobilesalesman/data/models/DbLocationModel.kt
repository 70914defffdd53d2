/*
 * Adds location fields to a database model, storing latitude, longitude, accuracy and fix time as
 * nullable strings. Assigning `location` fills or clears all four at once. `getContentVals` starts
 * from `DbModel.getContentValues`, which stamps the timestamps and runs the subclass
 * `fillContentValues`, then adds the location columns on top. `toJSON` writes only the fields that
 * are set.
 */
package lt.cyvania.mobilesalesman.data.models

import android.content.ContentValues
import android.location.Location
import lt.cyvania.mobilesalesman.helpers.TimeHelper
import org.json.JSONException
import org.json.JSONObject

/**
 * Base class for database storing data with location
 */
abstract class DbLocationModel : DbModel() {
    companion object {
        val DATA_SAVED = 1
        val AUTHORITY = "lt.cyvania.mobilesalesman"
        private const val jLocationLat = "lat"
        private const val jLocationLong = "long"
        private const val jLocationAccuracy = "accuracy"
        private const val jLocationDateTime = "location_datetime"

        /**
         * Yields only a column-definition fragment ending in a comma, so a caller building CREATE
         * TABLE must append further columns after it.
         */
        val columnsCreatedScript: String get() {
            return " ${Columns.LOCATION_LAT} TEXT DEFAULT NULL, " +
                "${Columns.LOCATION_LONG} TEXT DEFAULT NULL, " +
                "${Columns.LOCATION_ACCURACY} TEXT DEFAULT NULL, " +
                "${Columns.LOCATION_DATETIME} TEXT DEFAULT NULL,  "
        }
    }

    // Column names for location data
    open class Columns protected constructor() : DbModel.Columns() {
        companion object {
            val LOCATION_LAT = "location_lat"
            val LOCATION_LONG = "location_long"
            val LOCATION_ACCURACY = "location_accuracy"
            val LOCATION_DATETIME = "location_datetime"
            val CREATED = "created"
            val MODIFIED = "modified"
            val SYNC_REQUIRED = "sync_required"
            val UPDATE_REQUIRED = "update_required"
            val _ID = "_id"
        }
    }

    //Model fields
    var locationLat: String? = null // The latitude, in degrees.
    var locationLong: String? = null // The longitude, in degrees.
    var locationAccuracy: String? = null // The accuracy of the latitude and longitude in meters. Optional.
    var locationDateTime: String? = null

    /**
     * Calls `getContentVals` on every read, so each access also refreshes the inherited `modified`
     * timestamp.
     */
    val contentVals: ContentValues @JvmName("contentValsProperty") get() = getContentVals()

    /**
     * Method for creating content values of model data
     * @return ContentValues
     */
    open fun getContentVals(): ContentValues {
        // The base call sets `modified` to now, fills `created` if it is empty and invokes
        // `fillContentValues`. The puts below run afterwards, so they overwrite any location keys
        // a subclass wrote there.
        val values = super.getContentValues()
        values.put(Columns.LOCATION_LAT, locationLat)
        values.put(Columns.LOCATION_LONG, locationLong)
        values.put(Columns.LOCATION_ACCURACY, locationAccuracy)
        values.put(Columns.LOCATION_DATETIME, locationDateTime)
        return values
    }

    /**
     * Method that converts DBLocationModel object to JSONObject
     * @return JSONObject
     */
    @Throws(JSONException::class)
    open fun toJSON(): JSONObject{
        val json = JSONObject()
        // Null fields are skipped rather than written as JSON null, so a receiver sees the key
        // absent.
        locationLat?.let{ loc ->
            json.put(jLocationLat, loc)
        }
        locationLong?.let{ loc ->
            json.put(jLocationLong, loc)
        }
        locationAccuracy?.let{ loc ->
            json.put(jLocationAccuracy, loc)
        }
        locationDateTime?.let{ loc ->
            json.put(jLocationDateTime, loc)
        }
        return json
    }

    /**
     * Set location values from acquired location
     * @param location Location
     */
    var location: Location? = null
        set(location) {
        // The backing field keeps the `Location` object, while the four string fields hold the
        // values that are stored and serialized.
        field = location
        if(location != null){
            locationLat = location.latitude.toString()
            locationLong = location.longitude.toString()
            // Clearing accuracy when the fix lacks one keeps an earlier fix's value from
            // surviving.
            if(location.hasAccuracy()) {
                locationAccuracy = location.accuracy.toString()
            }else{
                locationAccuracy = null
            }
            // `Location.time` is in milliseconds, so dividing by 1000 passes whole seconds; for
            // example 1 700 000 001 500 ms becomes 1 700 000 001, dropping the 500 ms.
            locationDateTime = TimeHelper.getDateFromTimestamp(location.time / 1000) //in ms
        }else{
            // A null location wipes all four fields, so they never mix a cleared fix with old
            // coordinates.
            locationLat = null
            locationLong = null
            locationAccuracy = null
            locationDateTime = null
        }
    }

    override fun toString(): String {
        return "DbLocationModel{" +
                "\n locationLat=" + locationLat +
                ",\n locationLong=" + locationLong +
                ",\n locationAccuracy=" + locationAccuracy +
                ",\n locationDateTime=" + locationDateTime +
                "} " + super.toString()
    }
}
