/*
 * ActivityHistoryView is one row of a full-text-search table that pairs an activity record with
 * its customer's name, address, location and turnover fields. newInstance reads rows: it copies
 * each named column from a cursor into a new instance. getBatch writes rows: it wraps the DbModel
 * contentValues in a single insert against CONTENT_URI. getCreatedScript creates the table as an
 * fts3 virtual table. The private constructor leaves newInstance as the only way shown here to
 * create an instance.
 */
package lt.cyvania.mobilesalesman.data.models

import android.annotation.SuppressLint
import android.content.ContentProviderOperation
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri

import lt.cyvania.mobilesalesman.webservices.Api
import lt.cyvania.utils.AppCursor
import lt.cyvania.utils.AppLog
import lt.cyvania.utils.AppString

@SuppressLint("ParcelCreator")
class ActivityHistoryView private constructor() : DbModel() {

    /**
     * Holds one of the Type codes; newInstance fills it with the only integer read from the
     * cursor.
     */
    var type: Int = 0

    /**
     * Record and customer fields are kept as the strings the cursor returns, coordinates and
     * turnover delta included.
     */
    var recordID: String? = null
    var recordDate: String? = null
    var recordType: String? = null
    var recordStatus: String? = null
    var recordData: String? = null
    var recordMetaData: String? = null

    var customerID: String? = null
    var customerName: String? = null
    var customerStreet: String? = null
    var customerCity: String? = null
    var customerLocationLat: String? = null
    var customerLocationLong: String? = null
    var customerTurnoverDelta: String? = null


    /**
     * Builds a display address from city and street, using AppString.isEmpty for each. For
     * example, city "Vilnius" with street "Gedimino 1" gives "Vilnius, Gedimino 1". When only one
     * of the two is present, that one is returned alone. When both are empty, the result is null.
     */
    val address: String?
        get() {

            return if (!AppString.isEmpty(customerStreet) && !AppString.isEmpty(customerCity)) {
                customerCity + ", " + customerStreet
            } else if (!AppString.isEmpty(customerStreet) && AppString.isEmpty(customerCity)) {
                customerStreet
            } else if (AppString.isEmpty(customerStreet) && !AppString.isEmpty(customerCity)) {
                customerCity
            } else {
                null
            }
        }



    object Type {
        @JvmField
        val ACTIVITY = 0
        @JvmField
        var QUESTIONNAIRE = 1
        @JvmField
        var MERCHANDISING = 2
        @JvmField
        var ORDER = 3
    }

    /**
     * Names newInstance uses to look up cursor columns. The customer columns take their names from
     * MSMCustomer.Columns, so they change whenever those do.
     */
    class Columns private constructor() : DbModel.Columns() {

        companion object {

            var TYPE = "_type"
                private set

            var RECORD_ID = "_record_id"
                private set
            var RECORD_DATE = "_record_date"
                private set
            var RECORD_TYPE = "_record_type"
                private set
            var RECORD_STATUS = "_record_status"
                private set
            var RECORD_DATA = "_record_data"
                private set
            var RECORD_METADATA = "_record_metadata"
                private set

            var CUSTOMER_ID = "_customer_id"
                private set
            var CUSTOMER_NAME = MSMCustomer.Columns.CUSTOMER_NAME
                private set
            var CUSTOMER_STREET = MSMCustomer.Columns.STREET
                private set
            var CUSTOMER_CITY = MSMCustomer.Columns.CITY
                private set
            var CUSTOMER_LOCATION_LAT = MSMCustomer.Columns.LOCATION_LAT
                private set
            var CUSTOMER_LOCATION_LONG = MSMCustomer.Columns.LOCATION_LONG
                private set
            var CUSTOMER_TURNOVER_DELTA = MSMCustomer.Columns.TURNOVER_DELTA
                private set
        }
    }




    override fun fillContentValues(values: ContentValues) {

    }


    /**
     * Returns a list with exactly one insert operation. withYieldAllowed lets a provider applying
     * a long batch of these yield its transaction after this operation.
     */
    override fun getBatch(context: Context): ArrayList<ContentProviderOperation> {

        val operations = ArrayList<ContentProviderOperation>()

        var operation = ContentProviderOperation.newInsert(CONTENT_URI)
        operation.withValues(contentValues)
        operation.withYieldAllowed(true)
        operations.add(operation.build())

        return operations
    }


    /**
     * Accepts every instance; no field is checked.
     */
    override fun validate(context: Context): Boolean {

        return true
    }

    /**
     * Dumps every field on its own line, for logging.
     */
    override fun toString(): String {
        return this.javaClass.simpleName +
                "{\n type=" + type +
                "\n recordID=" + recordID +
                ",\n recordDate=" + recordDate +
                ",\n recordType=" + recordType +
                ",\n recordStatus=" + recordStatus +
                ",\n recordData=" + recordData +
                ",\n recordMetaData=" + recordMetaData +
                ",\n customerID=" + customerID +
                ",\n customerName=" + customerName +
                ",\n customerStreet=" + customerStreet +
                ",\n customerCity=" + customerCity +
                ",\n customerLocationLat=" + customerLocationLat +
                ",\n customerLocationLong=" + customerLocationLong +
                ",\n customerTurnoverDelta=" + customerTurnoverDelta +
                "}"
    }

    companion object {

        var TABLE_NAME = "activities_history"
            private set

        /**
         * The URI is built from the inherited AUTHORITY and TABLE_NAME, so both must be set before
         * this companion initializes.
         */
        val CONTENT_URI = Uri.parse("content://$AUTHORITY/$TABLE_NAME")
        /**
         * Same URI with the DbModel.UriPath.LANGUAGE segment appended as an extra path segment.
         */
        val CONTENT_URI_LANG = CONTENT_URI.buildUpon().appendPath(DbModel.UriPath.LANGUAGE).build()

        /**
         * MIME types for the directory and single-item forms, in the standard
         * vnd.<authority>.<table> pattern.
         */
        var CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd." + AUTHORITY + "." + TABLE_NAME
            private set
        var CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd." + AUTHORITY + "." + TABLE_NAME
            private set


        /**
         * Executes the statement rather than returning it, and logs it first. An fts3 table keeps
         * every column as untyped text, indexed for MATCH queries. The statement has no IF NOT
         * EXISTS, so execSQL throws if the table already exists; it must run once per database.
         */
        fun getCreatedScript(db: SQLiteDatabase) {

            var script: String
            script = "CREATE VIRTUAL TABLE activities_history USING fts3(\t\t" +
                    "_id, _type, _record_id, _customer_id, _record_date, _record_type, _record_status, _record_data, _record_metadata,\t\t" +
                    "customer_customer_name, customer_street, customer_city, customer_location_lat, customer_location_long, customer_turnover_delta" +
                    "\t); "

            AppLog.d(Api.LOG_TAG + script)
            db.execSQL(script)
        }


        /**
         * Fills a fresh instance column by column through AppCursor, looking each column up by its
         * name in Columns.
         */
        fun newInstance(c: Cursor): ActivityHistoryView {

            var model = ActivityHistoryView()

            model.type = AppCursor.getInt(c, ActivityHistoryView.Columns.TYPE)
            model.recordID = AppCursor.getString(c, ActivityHistoryView.Columns.RECORD_ID)
            model.recordDate = AppCursor.getString(c, ActivityHistoryView.Columns.RECORD_DATE)
            model.recordType = AppCursor.getString(c, ActivityHistoryView.Columns.RECORD_TYPE)
            model.recordStatus = AppCursor.getString(c, ActivityHistoryView.Columns.RECORD_STATUS)
            model.recordData = AppCursor.getString(c, ActivityHistoryView.Columns.RECORD_DATA)
            model.recordMetaData = AppCursor.getString(c, ActivityHistoryView.Columns.RECORD_METADATA)
            model.customerID = AppCursor.getString(c, ActivityHistoryView.Columns.CUSTOMER_ID)
            model.customerName = AppCursor.getString(c, ActivityHistoryView.Columns.CUSTOMER_NAME)
            model.customerStreet = AppCursor.getString(c, ActivityHistoryView.Columns.CUSTOMER_STREET)
            model.customerCity = AppCursor.getString(c, ActivityHistoryView.Columns.CUSTOMER_CITY)
            model.customerLocationLat = AppCursor.getString(c, ActivityHistoryView.Columns.CUSTOMER_LOCATION_LAT)
            model.customerLocationLong = AppCursor.getString(c, ActivityHistoryView.Columns.CUSTOMER_LOCATION_LONG)
            model.customerTurnoverDelta = AppCursor.getString(c, ActivityHistoryView.Columns.CUSTOMER_TURNOVER_DELTA)

            return model
        }
    }
}
