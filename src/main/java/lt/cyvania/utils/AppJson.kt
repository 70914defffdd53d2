/*
 * Reads typed values from a JSONObject, turning a missing key or a JSON null into a fixed default
 * instead of an exception. Only getJsonObject catches its own errors; the other readers still
 * throw JSONException when a value is present but cannot be converted.
 */
package lt.cyvania.utils

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object AppJson {

    /**
     * Gives an empty object for a missing or null key; a value that isn't an object is logged and
     * also gives an empty object.
     */
    fun getJsonObject(j: JSONObject, key: String): JSONObject {
        var i = JSONObject()
        try {
            if (!j.isNull(key))
                i = j.getJSONObject(key)
        } catch (e: JSONException) {
            AppLog.e(e, true)
        }

        return i
    }

    @Throws(JSONException::class)
    fun getJsonArray(j: JSONObject, key: String): JSONArray {
        return if (j.isNull(key)) JSONArray() else j.getJSONArray(key)
    }

    @Throws(JSONException::class)
    fun getString(j: JSONObject, key: String): String {
        return if (j.isNull(key)) "" else j.getString(key)
    }

    /**
     * Defaults to "0" rather than "" so the text can still be parsed as a number.
     */
    @Throws(JSONException::class)
    fun getStringAsNumber(j: JSONObject, key: String): String {
        return if (j.isNull(key)) "0" else j.getString(key)
    }

    @Throws(JSONException::class)
    fun getInt(j: JSONObject, key: String): Int {
        return if (j.isNull(key)) -1 else j.getInt(key)
    }

    @Throws(JSONException::class)
    fun getLong(j: JSONObject, key: String): Long {
        return if (j.isNull(key)) -1 else j.getLong(key)
    }

    /**
     * Only an integer equal to 1 counts as true; 0, 2 or a missing key give false.
     */
    @Throws(JSONException::class)
    fun getBooleanFromInt(j: JSONObject, key: String): Boolean {
        return !j.isNull(key) && j.getInt(key) == 1
    }

    @Throws(JSONException::class)
    fun getDouble(json: JSONObject, key: String): Double {
        var result = 0.0
        if (!json.isNull(key)) {
            result = json.getDouble(key)
        }
        return result
    }
}
