/*
 * Holds one logged location fix and moves it between three forms: a row in the location_log SQLite
 * table, a JSON object, and an android Location. Rows come in through newInstance(Cursor) and go
 * out as the single insert that getBatch builds. JSON comes in through newInstance(JSONObject) and
 * goes out through toJSON. The companion holds the table name, column names, content URIs and JSON
 * keys that all these paths share. getCreatedScript creates the table those inserts target.
 */
package lt.cyvania.mobilesalesman.data.models

import android.annotation.SuppressLint
import android.content.ContentProviderOperation
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.location.Location
import android.net.Uri

import lt.cyvania.mobilesalesman.helpers.TimeHelper
import lt.cyvania.mobilesalesman.webservices.Api
import lt.cyvania.utils.AppCursor
import lt.cyvania.utils.AppJson
import lt.cyvania.utils.AppLog

import org.json.JSONException
import org.json.JSONObject

@SuppressLint(value = ["ParcelCreator"])
class MSMLocationLog : DbModel {

    var entryNum = 0
    /**
     * Text timestamp kept as given; the location getter needs it non-null.
     */
    var date: String? = null
    var latitude = 0.0
    var longitude = 0.0
    var altitude = 0.0
    /**
     * Accuracy, bearing and speed are Floats to match the Location setters, though they are stored
     * as REAL columns.
     */
    var accuracy = 0f
    var bearing = 0f
    var speed = 0f
    var provider: String? = null

    /**
     * The private constructor leaves only the companion constants. The first five names are
     * unprefixed bookkeeping columns; the rest get COLUMN_PREFIX, so LATITUDE is
     * "location_log_latitude".
     */
    class Columns private constructor() : DbModel.Columns() {

        companion object {

            val CREATED = "created"
            val MODIFIED = "modified"
            val SYNC_REQUIRED = "sync_required"
            val UPDATE_REQUIRED = "update_required"
            val _ID = "_id"
            val ENTRY_NUM = COLUMN_PREFIX + "entry_num"
            val DATE_AND_TIME = COLUMN_PREFIX + "date"
            val LATITUDE = COLUMN_PREFIX + "latitude"
            val LONGITUDE = COLUMN_PREFIX + "longitude"
            val ALTITUDE = COLUMN_PREFIX + "altitude"
            val ACCURACY = COLUMN_PREFIX + "accuracy"
            val BEARING = COLUMN_PREFIX + "bearing"
            val SPEED = COLUMN_PREFIX + "speed"
            val PROVIDER = COLUMN_PREFIX + "provider"
        }
    }

    constructor() : super() {}

    /**
     * Writes only the nine data columns. _id, created, modified and the sync flags are not put
     * here, so a row inserted from these values alone takes the table defaults, such as
     * sync_required 0.
     */
    override fun fillContentValues(values: ContentValues) {
        values.put(Columns.ENTRY_NUM, entryNum)
        values.put(Columns.DATE_AND_TIME, date)
        values.put(Columns.LATITUDE, latitude)
        values.put(Columns.LONGITUDE, longitude)
        values.put(Columns.ALTITUDE, altitude)
        values.put(Columns.ACCURACY, accuracy)
        values.put(Columns.BEARING, bearing)
        values.put(Columns.SPEED, speed)
        values.put(Columns.PROVIDER, provider)
    }

    /**
     * The three float fields are read as text and parsed with toFloat. So "12.5" gives 12.5f,
     * while text that is not a number throws NumberFormatException rather than JSONException.
     */
    @Throws(JSONException::class)
    protected constructor(json: JSONObject) : super() {
        entryNum = AppJson.getInt(json, jEntryNum)
        date = AppJson.getString(json, jDateAndTime)
        latitude = AppJson.getDouble(json, jLatitude)
        longitude = AppJson.getDouble(json, jLongitude)
        altitude = AppJson.getDouble(json, jAltitute)
        accuracy = AppJson.getString(json, jAccuracy).toFloat()
        bearing = AppJson.getString(json, jBearing).toFloat()
        speed = AppJson.getString(json, jSpeed).toFloat()
        provider = AppJson.getString(json, jProvider)
    }

    /**
     * Floats are widened to Double before put, so 0.1f is emitted as 0.10000000149011612. Keys are
     * the unprefixed j-names, not the column names.
     */
    @Throws(JSONException::class)
    fun toJSON(): JSONObject {
        val jsonObject = JSONObject()
        jsonObject.put(jEntryNum, entryNum)
        jsonObject.put(jDateAndTime, date)
        jsonObject.put(jLatitude, latitude)
        jsonObject.put(jLongitude, longitude)
        jsonObject.put(jAltitute, altitude)
        jsonObject.put(jAccuracy, accuracy.toDouble())
        jsonObject.put(jBearing, bearing.toDouble())
        jsonObject.put(jSpeed, speed.toDouble())
        jsonObject.put(jProvider, provider)
        return jsonObject
    }

    /**
     * Returns a one-operation list inserting this model's values at CONTENT_URI. withYieldAllowed
     * lets a ContentProvider batch yield its transaction after this step when many such lists are
     * applied together.
     */
    override fun getBatch(context: Context): ArrayList<ContentProviderOperation>? {
        val batch = ArrayList<ContentProviderOperation>()
        val insert = ContentProviderOperation.newInsert(CONTENT_URI)
        val values = this.contentValues
        insert.withValues(values)
        insert.withYieldAllowed(true)
        batch.add(insert.build())
        return batch
    }

    override fun validate(context: Context): Boolean {
        // Rejects any negative entryNum, and any latitude below -90 or longitude below -180. For
        // example, latitude -33.9 passes but -91.0 fails.
        return entryNum > -1 && latitude >= -90 && longitude >= -180
    }

    /**
     * Builds a new Location on every read, copying each stored field. The time comes from
     * TimeHelper.getTimestamp on date, so a null date makes the !! throw NullPointerException.
     */
    val location: Location
        get() {
            val location = android.location.Location(provider)
            location.latitude = latitude
            location.longitude = longitude
            location.altitude = altitude
            location.accuracy = accuracy
            location.bearing = bearing
            location.speed = speed
            location.time = TimeHelper.getTimestamp(date!!)
            return location
        }

    /**
     * Lists every data field on its own line, then appends the superclass string after the closing
     * brace.
     */
    override fun toString(): String {
        val sb = StringBuilder()
        sb.append(this.javaClass.simpleName).append("{")
                .append("\n entryNum = ").append(entryNum)
                .append(",\n date = ").append(date)
                .append(",\n latitude = ").append(latitude)
                .append(",\n longitude = ").append(longitude)
                .append(",\n altitute = ").append(altitude)
                .append(",\n accuracy = ").append(accuracy)
                .append(",\n bearing = ").append(bearing)
                .append(",\n speed = ").append(speed)
                .append(",\n provider = ").append(provider)
                .append("} ")
                .append(super.toString())
        return sb.toString()
    }


    companion object {

        /**
         * The table name doubles as the URI path and as the base of COLUMN_PREFIX.
         */
        val TABLE_NAME = "location_log"
        val COLUMN_PREFIX = TABLE_NAME + "_"
        val CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME)
        val CONTENT_URI_JOIN_RELATION = CONTENT_URI.buildUpon().appendPath(UriPath.JOIN_RELATION).build()
        /**
         * Directory and single-item MIME types follow Android's vnd.android.cursor.dir and
         * vnd.android.cursor.item convention.
         */
        val CONTENT_TYPE = "vnd.android.cursor.dir/vnd." + AUTHORITY + "." + TABLE_NAME
        val CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd." + AUTHORITY + "." + TABLE_NAME

        val jLocationLogArray = "location_log"
        /**
         * JSON keys carry no prefix, so "latitude" in JSON pairs with the column
         * "location_log_latitude".
         */
        val jEntryNum = "entry_num"
        val jDateAndTime = "date"
        val jLatitude = "latitude"
        val jLongitude = "longitude"
        val jAltitute = "altitude"
        val jAccuracy = "accuracy"
        val jBearing = "bearing"
        val jSpeed = "speed"
        val jProvider = "provider"

        /**
         * Because of IF NOT EXISTS, running this on an existing table changes nothing, including
         * adding no new columns. _id is INTEGER PRIMARY KEY, so SQLite assigns it when an insert
         * omits it. The statement is logged before it runs.
         */
        fun getCreatedScript(db: SQLiteDatabase) {
            val stringBuilder = StringBuilder()
            stringBuilder.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME)
                    .append("(")
                    .append(Columns._ID).append(" INTEGER PRIMARY KEY").append(" , ")
                    .append(Columns.CREATED).append(" INTEGER, ")
                    .append(Columns.MODIFIED).append(" INTEGER, ")
                    .append(Columns.SYNC_REQUIRED).append(" INTEGER DEFAULT 0, ")
                    .append(Columns.UPDATE_REQUIRED).append(" INTEGER DEFAULT 0, ")
                    .append(Columns.ENTRY_NUM).append(" INTEGER, ")
                    .append(Columns.DATE_AND_TIME).append(" TEXT, ")
                    .append(Columns.LATITUDE).append(" REAL, ")
                    .append(Columns.LONGITUDE).append(" REAL, ")
                    .append(Columns.ALTITUDE).append(" REAL, ")
                    .append(Columns.ACCURACY).append(" REAL, ")
                    .append(Columns.BEARING).append(" REAL, ")
                    .append(Columns.SPEED).append(" REAL, ")
                    .append(Columns.PROVIDER).append(" TEXT);")
            val string = stringBuilder.toString()
            AppLog.d(Api.LOG_TAG + string)
            db.execSQL(string)
        }

        fun getIndexScript() {
        }

        /**
         * Reads the row the cursor is currently on, so the caller must position it first. created
         * and modified are not read back. The three doubles go through readDouble, so a missing or
         * NULL coordinate becomes 0.0.
         */
        fun newInstance(c: Cursor): MSMLocationLog {
            val model = MSMLocationLog()
            model.setAutoIncrementId(AppCursor.getLong(c, Columns._ID))
            model.setSyncRequired(AppCursor.getInt(c, Columns.SYNC_REQUIRED))
            model.setUpdateRequired(AppCursor.getInt(c, Columns.UPDATE_REQUIRED))
            model.entryNum = AppCursor.getInt(c, Columns.ENTRY_NUM)
            model.date = AppCursor.getString(c, Columns.DATE_AND_TIME)
            model.latitude = readDouble(c, Columns.LATITUDE)
            model.longitude = readDouble(c, Columns.LONGITUDE)
            model.altitude = readDouble(c, Columns.ALTITUDE)
            model.accuracy = AppCursor.getFloat(c, Columns.ACCURACY)
            model.bearing = AppCursor.getFloat(c, Columns.BEARING)
            model.speed = AppCursor.getFloat(c, Columns.SPEED)
            model.provider = AppCursor.getString(c, Columns.PROVIDER)
            return model
        }

        @Throws(JSONException::class)
        fun newInstance(json: JSONObject): MSMLocationLog {
            return MSMLocationLog(json)
        }

        /**
         * getColumnIndex gives -1 for a column absent from the projection. In that case, or for a
         * NULL cell, this returns 0.0 instead of reading the cell.
         */
        private fun readDouble(c: Cursor, column: String): Double {
            val index = c.getColumnIndex(column)
            return if (index < 0 || c.isNull(index)) 0.0 else c.getDouble(index)
        }
    }

}
