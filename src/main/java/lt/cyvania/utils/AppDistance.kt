package lt.cyvania.utils

import android.graphics.PointF

/**
 * Helper class for GPS position calculations.
 */
object AppDistance {
    /**
     * Method is used to calculate derived position from
     * input location, range and bearing.
     *
     * @param point location to calculate from.
     * @param range range between locations in meters.
     * @param bearing bearing between locations in degrees.
     * @return derived location point.
     */
    fun calculateDerivedPosition(point: PointF, range: Double, bearing: Double): PointF {
        // Mean Earth radius in metres; the formula treats the Earth as a sphere.
        val EarthRadius = 6371000.0

        // x holds latitude and y holds longitude, in degrees; the returned point uses the same
        // order.
        val latA = java.lang.Math.toRadians(point.x.toDouble())
        val lonA = java.lang.Math.toRadians(point.y.toDouble())
        // Converts the range to an angle, e.g. 1000 m / 6371000 ≈ 0.000157 rad.
        val angularDistance = range / EarthRadius
        val trueCourse = java.lang.Math.toRadians(bearing)

        var lat = java.lang.Math.asin(Math.sin(latA) * Math.cos(angularDistance) + Math.cos(latA) * Math.sin(angularDistance) * Math.cos(trueCourse))

        var dlon = Math.atan2(Math.sin(trueCourse) * Math.sin(angularDistance) * Math.cos(latA),
            Math.cos(angularDistance) - Math.sin(latA) * Math.sin(lat))

        // Wraps longitude across the antimeridian, e.g. 179° + 2° gives -179°.
        var lon = ((lonA + dlon + Math.PI) % (Math.PI * 2) + Math.PI * 2) % (Math.PI * 2) - Math.PI

        lat = java.lang.Math.toDegrees(lat)
        lon = java.lang.Math.toDegrees(lon)

        // Narrowing to Float keeps only about 7 significant digits.
        return PointF(lat.toFloat(), lon.toFloat())
    }
}
