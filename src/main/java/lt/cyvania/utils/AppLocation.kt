/*
 * Formats a Location as readable multi-line text for logs: current time, latitude and longitude in
 * decimal degrees, then altitude, bearing, speed, accuracy, provider and the fix time in epoch
 * milliseconds.
 */
package lt.cyvania.utils

import android.location.Location

import lt.cyvania.mobilesalesman.helpers.TimeHelper

object AppLocation {

    private fun locationStringFromLocation(location: Location): String {
        return "Latitude: " + Location.convert(location.latitude, Location.FORMAT_DEGREES) + ", Longitude: " + Location.convert(location.longitude, Location.FORMAT_DEGREES)
    }

    fun locationToString(location: Location): String {
        // The trailing number in parentheses is the fix's own timestamp, while the leading date is
        // when this text was built.
        return TimeHelper.getNowDate() + " - " + locationStringFromLocation(location) + "\n Altitute: " +
            location.altitude.toString() + ", Bearing: " +
            location.bearing.toString() + ", Speed: " +
            location.speed.toString() + "\n Accuracy: " +
            location.accuracy.toString() + ", Provider: " + location.provider + " (" +
            location.time + ") "
    }
}
