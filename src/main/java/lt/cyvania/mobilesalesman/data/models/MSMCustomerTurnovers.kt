/*
 * Converts one monthly turnover record for a customer between three forms: a server JSON object, a
 * row in the customer_turnovers SQLite table, and an insert operation for the app's content
 * provider. Records come from either companion factory, one for JSON and one for a Cursor, then
 * pass through validate and getBatch to be queued as an insert. The companion also holds the
 * table, column and JSON key names, the content URI and MIME types, and the scripts that create
 * the table and its index. Table columns carry the table-name prefix, but the JSON keys do not.
 */
package lt.cyvania.mobilesalesman.data.models

import android.annotation.SuppressLint
import android.content.ContentProviderOperation
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri

import java.util.ArrayList

import lt.cyvania.mobilesalesman.webservices.Api
import lt.cyvania.utils.AppCursor
import lt.cyvania.utils.AppJson
import lt.cyvania.utils.AppLog

import org.json.JSONException
import org.json.JSONObject

/**
 * Suppresses Android lint's check that requires a Parcelable CREATOR field on this class.
 */
@SuppressLint("ParcelCreator")
class MSMCustomerTurnovers : DbModel
{
    // Puts the ten record fields under their prefixed column names; _id and the created, modified
    // and sync flag columns are not written here, and null strings are put as SQL NULL.
    override fun fillContentValues(values: ContentValues) {
        values.put(Columns.CUSTOMER_ID,        customerId)
        values.put(Columns.YEAR,               year)
        values.put(Columns.MONTH,              month)
        values.put(Columns.FACTUAL_TURNOVER,   factualTurnover)
        values.put(Columns.PREDICTED_TURNOVER, predictedTurnover)
        values.put(Columns.DELTA_LAST_YEAR,    deltaLastYear)
        values.put(Columns.DELTA_CURRENT,      deltaCurrent)
        values.put(Columns.ENTITY_ID,          entityId)
        values.put(Columns.ENTITY_NAME,        entityName)
        values.put(Columns.TURNOVER_TYPE,      turnoverType)
    }

    @Throws(JSONException::class)
    fun toJSON(): JSONObject
    {
        val json = JSONObject()
        return  json
    }

    // Returns exactly one operation, an insert of the inherited contentValues into CONTENT_URI;
    // the table's only key is _id, so applying the same batch twice stores two rows for the same
    // customer and month.
    override fun getBatch(context: Context): ArrayList<ContentProviderOperation> {
        val batch: ArrayList<ContentProviderOperation> = ArrayList()

        var builder: ContentProviderOperation.Builder

        // Insert customer turnovers
        builder = ContentProviderOperation.newInsert(CONTENT_URI)
        builder.withValues(contentValues)
        // Lets the provider yield its transaction at this point when a long batch is applied.
        builder.withYieldAllowed(true)
        batch.add(builder.build())

        return batch
    }

    // Only customerId is checked, so a record with null or "" as customerId is rejected, while
    // empty turnover or entity fields still pass.
    override fun validate(context: Context): Boolean {
        return if(customerId != null && customerId!!.isNotEmpty()) true else false
    }

    // Global
    var customerId: String? = null
    // Year and month stay 0 unless a factory or caller sets them.
    var year: Int = 0
    var month: Int = 0
    // Turnover and delta amounts are kept as strings and stored in TEXT columns, with no numeric
    // parsing here.
    var factualTurnover: String? = null
    var predictedTurnover: String? = null
    var deltaLastYear: String? = null
    var deltaCurrent: String? = null
    var entityId: String? = null
    var entityName: String? = null
    // Holds one of the Type values; the table default of 0 matches CATEGORY_TURNOVER.
    var turnoverType: Int = 0

    // Values for turnoverType: 0 for category turnover, 1 for product turnover.
    object Type
    {
        val CATEGORY_TURNOVER = 0
        var PRODUCT_TURNOVER  = 1
            private set
    }

    // Used by the Cursor factory, which then overwrites every field from the row.
    private constructor(customerId: String) : super()
    {
        this.customerId = customerId
    }

    // Reads the unprefixed JSON keys, such as "turnover_fact", into the matching fields;
    // autoIncrementId is not set by this path.
    @Throws(JSONException::class)
    protected constructor(json: JSONObject) : super()
    {
        customerId        = AppJson.getString(json, jCustomerId)
        year              = AppJson.getInt(json, jYear)
        month             = AppJson.getInt(json, jMonth)
        factualTurnover   = AppJson.getString(json, jFactualTurnover)
        predictedTurnover = AppJson.getString(json, jPredictedTurnover)
        deltaLastYear     = AppJson.getString(json, jDeltaLastYear)
        deltaCurrent      = AppJson.getString(json, jDeltaCurrent)
        entityId          = AppJson.getString(json, jEntityId)
        entityName        = AppJson.getString(json, jEntityName)
        turnoverType      = AppJson.getInt(json, jTurnoverType)
    }

    // Lists each field on its own line and appends the parent's toString.
    override fun toString() : String
    {
        return javaClass.simpleName +
        "{\n " +
        "customerId=" + customerId +
        ",\n year=" + year +
        ",\n month=" + month +
        ",\n factualTurnover=" + factualTurnover +
        ",\n predictedTurnover=" + predictedTurnover +
        ",\n deltaLastYear=" + deltaLastYear +
        ",\n deltaCurrent=" + deltaCurrent +
        ",\n entityId=" + entityId +
        ",\n entityName=" + entityName +
        ",\n turnoverType=" + turnoverType +
        "} " + super.toString()
    }

    //
    // Static area
    //
    class Columns private constructor() : DbModel.Columns()
    {
        /**
         * Bookkeeping columns keep bare names, while record columns get the prefix, so CUSTOMER_ID
         * is "customer_turnovers_customer_id".
         */
        companion object
        {
            var _ID                = "_id"
                private set
            var CREATED            = "created"
                private set
            var MODIFIED           = "modified"
                private set
            var SYNC_REQUIRED      = "sync_required"
                private set
            var UPDATE_REQUIRED    = "update_required"
                private set
            var CUSTOMER_ID        = MSMCustomerTurnovers.COLUMN_PREFIX + "customer_id"
                private set
            var YEAR               = MSMCustomerTurnovers.COLUMN_PREFIX + "year"
                private set
            var MONTH              = MSMCustomerTurnovers.COLUMN_PREFIX + "month"
                private set
            var FACTUAL_TURNOVER   = MSMCustomerTurnovers.COLUMN_PREFIX + "turnover_fact"
                private set
            var PREDICTED_TURNOVER = MSMCustomerTurnovers.COLUMN_PREFIX + "turnover_predicted"
                private set
            var DELTA_LAST_YEAR    = MSMCustomerTurnovers.COLUMN_PREFIX + "delta_yy"
                private set
            var DELTA_CURRENT      = MSMCustomerTurnovers.COLUMN_PREFIX + "delta_mm"
                private set
            var ENTITY_ID          = MSMCustomerTurnovers.COLUMN_PREFIX + "entity_id"
                private set
            var ENTITY_NAME        = MSMCustomerTurnovers.COLUMN_PREFIX + "entity_name"
                private set
            var TURNOVER_TYPE      = MSMCustomerTurnovers.COLUMN_PREFIX + "turnover_type"
                private set
        }
    }

    companion object
    {
        var TABLE_NAME         = "customer_turnovers"
            private set
        // Built from TABLE_NAME, which is initialized on the line above, giving
        // "customer_turnovers_".
        var COLUMN_PREFIX      = TABLE_NAME + "_"
            private set
        val CONTENT_URI: Uri   = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME)
        // MIME types for a set of rows and for a single row of this table.
        var CONTENT_TYPE: String       = "vnd.android.cursor.dir/vnd." + AUTHORITY + "." + TABLE_NAME
            private set
        var CONTENT_ITEM_TYPE: String  = "vnd.android.cursor.item/vnd." + AUTHORITY + "." + TABLE_NAME
            private set

        // JSON key names in the server payload; unlike column names, these have no table prefix.
        private var jCustomerId        = "customer_id"
        private var jYear              = "year"
        private var jMonth             = "month"
        private var jFactualTurnover   = "turnover_fact"
        private var jPredictedTurnover = "turnover_predicted"
        private var jDeltaLastYear     = "delta_yy"
        private var jDeltaCurrent      = "delta_mm"
        var jEntityId                  = "entity_id"
            private set
        var jEntityName                = "entity_name"
            private set
        var jTurnoverType              = "turnover_type"
            private set
        var jTurnovers                 = "turnovers"
            private set

        var jCategory    = "category"
            private set
        var jProductId   = "product_id"
            private set
        var jProductName = "product_name"
            private set

        // Runs the CREATE TABLE statement itself rather than returning it; IF NOT EXISTS makes
        // repeated calls harmless.
        fun getCreatedScript(db: SQLiteDatabase)
        {
            val sqlCreateTable = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" +
                    Columns._ID                         + " INTEGER PRIMARY KEY , " +
                    Columns.CREATED                     + " INTEGER, " +
                    Columns.MODIFIED                    + " INTEGER, " +
                    Columns.SYNC_REQUIRED               + " INTEGER DEFAULT 0, " +
                    Columns.UPDATE_REQUIRED             + " INTEGER DEFAULT 0, " +
                    Columns.CUSTOMER_ID                 + " TEXT, " +
                    Columns.YEAR                        + " INTEGER, " +
                    Columns.MONTH                       + " INTEGER, " +
                    Columns.FACTUAL_TURNOVER            + " TEXT DEFAULT NULL, " +
                    Columns.PREDICTED_TURNOVER          + " TEXT DEFAULT NULL, " +
                    Columns.DELTA_LAST_YEAR             + " TEXT DEFAULT NULL, " +
                    Columns.DELTA_CURRENT               + " TEXT DEFAULT NULL, " +
                    Columns.ENTITY_ID                   + " TEXT DEFAULT NULL, " +
                    Columns.ENTITY_NAME                 + " TEXT DEFAULT NULL, " +
                    Columns.TURNOVER_TYPE               + " INTEGER DEFAULT 0" +
                    ");"

            // Logs the full statement before running it.
            AppLog.d(Api.LOG_TAG + sqlCreateTable)
            db.execSQL(sqlCreateTable)
        }

        fun getIndexScript(db: SQLiteDatabase)
        {
            // Names the index after the customer-id column; with no IF NOT EXISTS, a second call
            // on the same database throws, so this must run once, after the table exists.
            db.execSQL("CREATE INDEX " + Columns.CUSTOMER_ID + " ON " + TABLE_NAME + "(" + Columns.CUSTOMER_ID + ")")
        }

        fun newInstance(json: JSONObject): MSMCustomerTurnovers
        {
            return MSMCustomerTurnovers(json)
        }

        // The cursor must already be positioned on a row of this table.
        fun newInstance(c: Cursor): MSMCustomerTurnovers
        {
            // The !! throws NullPointerException when the row's customer_id is NULL, so rows
            // without a customer cannot be loaded.
            val holder = MSMCustomerTurnovers(AppCursor.getString(c, Columns.CUSTOMER_ID)!!)
            // Copies the row key into the inherited autoIncrementId, which the JSON path leaves
            // unset.
            holder.autoIncrementId   = AppCursor.getLong(c, Columns._ID)
            holder.customerId        = AppCursor.getString(c, Columns.CUSTOMER_ID)
            holder.year              = AppCursor.getInt(c, Columns.YEAR)
            holder.month             = AppCursor.getInt(c, Columns.MONTH)
            holder.factualTurnover   = AppCursor.getString(c, Columns.FACTUAL_TURNOVER)
            holder.predictedTurnover = AppCursor.getString(c, Columns.PREDICTED_TURNOVER)
            holder.deltaLastYear     = AppCursor.getString(c, Columns.DELTA_LAST_YEAR)
            holder.deltaCurrent      = AppCursor.getString(c, Columns.DELTA_CURRENT)
            holder.entityId          = AppCursor.getString(c, Columns.ENTITY_ID)
            holder.entityName        = AppCursor.getString(c, Columns.ENTITY_NAME)
            holder.turnoverType      = AppCursor.getInt(c, Columns.TURNOVER_TYPE)
            return holder
        }
    }
}
