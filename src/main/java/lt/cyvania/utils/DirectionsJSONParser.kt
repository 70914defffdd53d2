package lt.cyvania.utils

import org.json.JSONException
import org.json.JSONObject

/**
 * Turns a directions service response into route points. The response holds "routes", each with
 * "legs", each with "steps", and every step carries its path as an encoded polyline in
 * "polyline"."points".
 */
class DirectionsJSONParser {

    /**
     * One list per route, holding its points in order as maps with "lat" and "lng" strings.
     * A response without routes gives an empty list; a malformed one throws.
     */
    @Throws(JSONException::class)
    fun parse(jObject: JSONObject): List<List<HashMap<String, String>>> {
        val routes = ArrayList<List<HashMap<String, String>>>()
        val jRoutes = jObject.optJSONArray("routes") ?: return routes
        for (i in 0 until jRoutes.length()) {
            val path = ArrayList<HashMap<String, String>>()
            val jLegs = jRoutes.getJSONObject(i).getJSONArray("legs")
            for (j in 0 until jLegs.length()) {
                val jSteps = jLegs.getJSONObject(j).getJSONArray("steps")
                for (k in 0 until jSteps.length()) {
                    val encoded = jSteps.getJSONObject(k).getJSONObject("polyline").getString("points")
                    for (point in decodePolyline(encoded)) {
                        val hm = HashMap<String, String>()
                        hm["lat"] = point[0].toString()
                        hm["lng"] = point[1].toString()
                        path.add(hm)
                    }
                }
            }
            routes.add(path)
        }
        return routes
    }

    /**
     * Decodes the encoded polyline format: each coordinate is the difference from the previous
     * one in units of 1e-5 degrees, zigzag-signed and written in 5-bit groups, each group plus 63
     * as one character, with 0x20 set on all groups but the last.
     */
    private fun decodePolyline(encoded: String): List<DoubleArray> {
        val points = ArrayList<DoubleArray>()
        var index = 0
        var lat = 0
        var lng = 0
        while (index < encoded.length) {
            val latDelta = IntArray(1)
            index = decodeValue(encoded, index, latDelta)
            val lngDelta = IntArray(1)
            index = decodeValue(encoded, index, lngDelta)
            lat += latDelta[0]
            lng += lngDelta[0]
            points.add(doubleArrayOf(lat / 1E5, lng / 1E5))
        }
        return points
    }

    /**
     * Reads one value starting at index into out[0] and returns the index after it.
     */
    private fun decodeValue(encoded: String, start: Int, out: IntArray): Int {
        var index = start
        var result = 0
        var shift = 0
        var b: Int
        do {
            b = encoded[index++].code - 63
            result = result or ((b and 0x1f) shl shift)
            shift += 5
        } while (b >= 0x20)
        out[0] = if (result and 1 != 0) (result shr 1).inv() else result shr 1
        return index
    }
}
