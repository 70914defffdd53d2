/*
 * Holds one salesman's turnover and visit statistics and converts them between web-service JSON, a
 * SQLite row reached through a content provider, and JSON again. Incoming JSON goes through
 * newInstance(JSONObject) to the protected constructor. getBatch turns the stored values into a
 * single insert against CONTENT_URI, and newInstance(Cursor) rebuilds an object from a row.
 * getCreatedScript must have created the table, with the column names from Columns, before rows
 * are written or read. The JSON constructor, fillContentValues, toJSON, newInstance(Cursor) and
 * the table script each list every statistic, so adding a field means updating all five.
 */
package lt.cyvania.mobilesalesman.data.models

import android.content.ContentProviderOperation
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import lt.cyvania.mobilesalesman.webservices.Api
import lt.cyvania.utils.AppCursor
import lt.cyvania.utils.AppJson
import lt.cyvania.utils.AppLog
import org.json.JSONException
import org.json.JSONObject

class MSMSalesmanStatistics : DbModel{
    var userID = 0                      // User id
    var turnoverRequirement = 0.toDouble()      // Turnover requirement
    var turnoverFact = 0.toDouble()             // Turnover fact
    var turnoverPlanned = 0.toDouble()          // Turnover planned
    var visitsRequirement = 0           // Visits requirement
    var visitsFact = 0                  // Visits fact
    var visitsPlanned = 0               // Visits planned
    var turnoverDeltaMM = 0.toDouble()          // Turnover change from the last month
    var turnoverDeltaYY = 0.toDouble()          // Turnover change from the same month last year
    var visitsDeltaMM = 0.toDouble()            // Visits change from the last month
    var visitsDeltaYY = 0.toDouble()            // Visits change from the same month last year

    constructor(){

    }

    /**
     * Only keys that are present and not JSON null overwrite the zero defaults. For example,
     * {"user_id":5,"visits_fact":null} yields userID 5 and visitsFact 0.
     */
    @Throws(JSONException::class)
    protected constructor(json: JSONObject){
        // userID is the one key read without a presence or null check, so its handling of a
        // missing key is left to AppJson.getInt.
        userID = AppJson.getInt(json, jUserID)
        if(json.has(jTurnoverRequirement) && !json.isNull(jTurnoverRequirement))
            turnoverRequirement = AppJson.getDouble(json, jTurnoverRequirement)
        if(json.has(jTurnoverFact) && !json.isNull(jTurnoverFact))
            turnoverFact = AppJson.getDouble(json, jTurnoverFact)
        if(json.has(jTurnoverPlanned) && !json.isNull(jTurnoverPlanned))
            turnoverPlanned = AppJson.getDouble(json, jTurnoverPlanned)
        if(json.has(jVisitsRequirement) && !json.isNull(jVisitsRequirement))
            visitsRequirement = AppJson.getInt(json, jVisitsRequirement)
        if(json.has(jVisitsFact) && !json.isNull(jVisitsFact))
            visitsFact = AppJson.getInt(json, jVisitsFact)
        if(json.has(jVisitsPlanned) && !json.isNull(jVisitsPlanned))
            visitsPlanned = AppJson.getInt(json, jVisitsPlanned)
        if(json.has(jTurnoverDeltaMM) && !json.isNull(jTurnoverDeltaMM))
            turnoverDeltaMM = AppJson.getDouble(json, jTurnoverDeltaMM)
        if(json.has(jTurnoverDeltaYY) && !json.isNull(jTurnoverDeltaYY))
            turnoverDeltaYY = AppJson.getDouble(json, jTurnoverDeltaYY)
        if(json.has(jVisitsDeltaMM) && !json.isNull(jVisitsDeltaMM))
            visitsDeltaMM = AppJson.getDouble(json, jVisitsDeltaMM)
        if(json.has(jVisitsDeltaYY) && !json.isNull(jVisitsDeltaYY))
            visitsDeltaYY = AppJson.getDouble(json, jVisitsDeltaYY)
    }

    /**
     * Each value is stored under its prefixed column name, so turnoverFact lands in
     * "salesman_statistics_turnover_fact". The _ID, CREATED, MODIFIED and sync flag columns are
     * not written here.
     */
    override fun fillContentValues(values: ContentValues){
        values.put(Columns.USER_ID, userID)
        values.put(Columns.TURNOVER_REQUIREMENT, turnoverRequirement)
        values.put(Columns.TURNOVER_FACT, turnoverFact)
        values.put(Columns.TURNOVER_PLANNED, turnoverPlanned)
        values.put(Columns.VISITS_REQUIREMENT, visitsRequirement)
        values.put(Columns.VISITS_FACT, visitsFact)
        values.put(Columns.VISITS_PLANNED, visitsPlanned)
        values.put(Columns.TURNOVER_DELTA_MM, turnoverDeltaMM)
        values.put(Columns.TURNOVER_DELTA_YY, turnoverDeltaYY)
        values.put(Columns.VISITS_DELTA_MM, visitsDeltaMM)
        values.put(Columns.VISITS_DELTA_YY, visitsDeltaYY)
    }

    /**
     * Writes the same unprefixed keys that the JSON constructor reads, so this output can be
     * passed back to newInstance(JSONObject).
     */
    @Throws(JSONException::class)
    fun toJSON(): JSONObject{
        val json = JSONObject()
        json.put(jUserID, userID)
        json.put(jTurnoverRequirement, turnoverRequirement)
        json.put(jTurnoverFact, turnoverFact)
        json.put(jTurnoverPlanned, turnoverPlanned)
        json.put(jVisitsRequirement, visitsRequirement)
        json.put(jVisitsFact, visitsFact)
        json.put(jVisitsPlanned, visitsPlanned)
        json.put(jTurnoverDeltaMM, turnoverDeltaMM)
        json.put(jTurnoverDeltaYY, turnoverDeltaYY)
        json.put(jVisitsDeltaMM, visitsDeltaMM)
        json.put(jVisitsDeltaYY, visitsDeltaYY)
        return json
    }

    /**
     * Always returns a list holding exactly one insert, never null. Nothing here updates an
     * existing row, and the table has no unique constraint on the user column, so each call adds
     * another row.
     */
    override fun getBatch(context: Context): ArrayList<ContentProviderOperation>?{
        val operations = ArrayList<ContentProviderOperation>()
        var operation = ContentProviderOperation.newInsert(CONTENT_URI)
        operation.withValues(getContentValues())
        // Marks this operation as a yield point, which lets a provider applying a larger batch
        // commit and let other work run after it.
        operation.withYieldAllowed(true)
        operations.add(operation.build())
        return operations
    }

    /**
     * Produces a multi-line dump of every statistic, followed by the base class's own toString
     * output.
     */
    override fun toString(): String {
        return javaClass.simpleName + "{" +
                "\n userID = " + userID +
                ",\n turnoverRequirement = " + turnoverRequirement +
                ",\n turnoverFact = " + turnoverFact +
                ",\n turnoverPlanned = " + turnoverPlanned +
                ",\n visitsRequirement = " + visitsRequirement +
                ",\n visitsFact = " + visitsFact +
                ",\n visitsPlanned = " + visitsPlanned +
                ",\n turnoverDeltaMM = " + turnoverDeltaMM +
                ",\n turnoverDeltaYY = " + turnoverDeltaYY +
                ",\n visitsDeltaMM = " + visitsDeltaMM +
                ",\n visitsDeltaYY = " + visitsDeltaYY +
                "} " + super.toString()
    }

    /**
     * Always reports no special contents.
     */
    fun describeContents(): Int { return 0 }

    /**
     * Accepts every instance, whatever its field values.
     */
    override fun validate(context: Context): Boolean { return true }

    /**
     * The private constructor stops instantiation, so the class only carries names. Base
     * bookkeeping columns are unprefixed, while every statistics column carries COLUMN_PREFIX.
     */
    class Columns private constructor() : DbModel.Columns(){
        companion object {
            val CREATED = "created"
            val MODIFIED = "modified"
            val SYNC_REQUIRED = "sync_required"
            val UPDATE_REQUIRED = "update_required"
            val _ID = "_id"
            val USER_ID = COLUMN_PREFIX + "user_id"
            val TURNOVER_REQUIREMENT = COLUMN_PREFIX + "turnover_requirement"
            val TURNOVER_FACT = COLUMN_PREFIX + "turnover_fact"
            val TURNOVER_PLANNED = COLUMN_PREFIX + "turnover_planned"
            val VISITS_REQUIREMENT = COLUMN_PREFIX + "visits_requirement"
            val VISITS_FACT = COLUMN_PREFIX + "visits_fact"
            val VISITS_PLANNED = COLUMN_PREFIX + "visits_planned"
            val TURNOVER_DELTA_MM = COLUMN_PREFIX + "turnover_delta_mm"
            val TURNOVER_DELTA_YY = COLUMN_PREFIX + "turnover_delta_yy"
            val VISITS_DELTA_MM = COLUMN_PREFIX + "visits_delta_mm"
            val VISITS_DELTA_YY = COLUMN_PREFIX + "visits_delta_yy"
        }
    }

    companion object {
        val TABLE_NAME = "salesman_statistics"
        /**
         * Evaluates to "salesman_statistics_", which keeps these column names distinct from
         * same-named columns in other tables.
         */
        val COLUMN_PREFIX = TABLE_NAME + "_"

        val CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME)
        val CONTENT_TYPE = "vnd.android.cursor.dir/vnd.$AUTHORITY.$TABLE_NAME"
        val CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.$AUTHORITY.$TABLE_NAME"

        //json constants
        val jStatisticsArray = "stats_array"
        /**
         * JSON keys match the column suffixes but have no table prefix, because they name fields
         * in the web-service payload rather than database columns.
         */
        val jUserID = "user_id"
        val jTurnoverRequirement = "turnover_requirement"
        val jTurnoverFact = "turnover_fact"
        val jTurnoverPlanned = "turnover_planned"
        val jVisitsRequirement = "visits_requirement"
        val jVisitsFact = "visits_fact"
        val jVisitsPlanned = "visits_planned"
        val jTurnoverDeltaMM = "turnover_delta_mm"
        val jTurnoverDeltaYY = "turnover_delta_yy"
        val jVisitsDeltaMM = "visits_delta_mm"
        val jVisitsDeltaYY = "visits_delta_yy"


        /**
         * Because the statement uses IF NOT EXISTS, calling it on a database that already has the
         * table changes nothing, including the columns of an older schema. user_id defaults to -1,
         * and every other statistic and flag defaults to 0.
         */
        fun getCreatedScript(db: SQLiteDatabase) {
            var table = "CREATE TABLE IF NOT EXISTS $TABLE_NAME("
            table += Columns._ID + " INTEGER PRIMARY KEY , "
            table += Columns.CREATED + " INTEGER, "
            table += Columns.MODIFIED + " INTEGER, "
            table += Columns.SYNC_REQUIRED + " INTEGER DEFAULT 0, "
            table += Columns.UPDATE_REQUIRED + " INTEGER DEFAULT 0, "
            table += Columns.USER_ID + " INTEGER DEFAULT -1, "
            table += Columns.TURNOVER_REQUIREMENT + " REAL DEFAULT 0, "
            table += Columns.TURNOVER_FACT + " REAL DEFAULT 0, "
            table += Columns.TURNOVER_PLANNED + " REAL DEFAULT 0, "
            table += Columns.VISITS_REQUIREMENT + " INTEGER DEFAULT 0, "
            table += Columns.VISITS_FACT + " INTEGER DEFAULT 0, "
            table += Columns.VISITS_PLANNED + " INTEGER DEFAULT 0, "
            table += Columns.TURNOVER_DELTA_MM + " REAL DEFAULT 0, "
            table += Columns.TURNOVER_DELTA_YY + " REAL DEFAULT 0, "
            table += Columns.VISITS_DELTA_MM + " REAL DEFAULT 0, "
            table += Columns.VISITS_DELTA_YY + " REAL DEFAULT 0);"
            // Logs the full statement before running it, so a malformed script can be seen next to
            // the execSQL error.
            AppLog.d(Api.LOG_TAG + table)
            db.execSQL(table)
        }

        /**
         * Creates no indexes and takes no database, so lookups on this table rely on the _id
         * primary key only.
         */
        fun getIndexScript(){

        }

        /**
         * Load data from [Cursor]
         * @param c [Cursor] containing structured data.
         * @return [MSMSalesmanStatistics].
         */
        fun newInstance(c: Cursor): MSMSalesmanStatistics {
            // The cursor must already be on the row to read. _ID and both flags go into the base
            // model state, while CREATED and MODIFIED are not read back.
            val salesmanStatistics = MSMSalesmanStatistics()
            salesmanStatistics.setAutoIncrementId(AppCursor.getLong(c, Columns._ID))
            salesmanStatistics.setSyncRequired(AppCursor.getInt(c, Columns.SYNC_REQUIRED))
            salesmanStatistics.setUpdateRequired(AppCursor.getInt(c, Columns.UPDATE_REQUIRED))
            salesmanStatistics.userID = AppCursor.getInt(c, Columns.USER_ID)
            salesmanStatistics.turnoverRequirement = AppCursor.getDouble(c, Columns.TURNOVER_REQUIREMENT)
            salesmanStatistics.turnoverFact = AppCursor.getDouble(c, Columns.TURNOVER_FACT)
            salesmanStatistics.turnoverPlanned = AppCursor.getDouble(c, Columns.TURNOVER_PLANNED)
            salesmanStatistics.visitsRequirement = AppCursor.getInt(c, Columns.VISITS_REQUIREMENT)
            salesmanStatistics.visitsFact = AppCursor.getInt(c, Columns.VISITS_FACT)
            salesmanStatistics.visitsPlanned = AppCursor.getInt(c, Columns.VISITS_PLANNED)
            salesmanStatistics.turnoverDeltaMM = AppCursor.getDouble(c, Columns.TURNOVER_DELTA_MM)
            salesmanStatistics.turnoverDeltaYY = AppCursor.getDouble(c, Columns.TURNOVER_DELTA_YY)
            salesmanStatistics.visitsDeltaMM = AppCursor.getDouble(c, Columns.VISITS_DELTA_MM)
            salesmanStatistics.visitsDeltaYY = AppCursor.getDouble(c, Columns.VISITS_DELTA_YY)

            return salesmanStatistics
        }

        /**
         * Load data from JSONObject
         * @param json [JSONObject] containing structured data.
         * @return [MSMSalesmanStatistics].
         */
        @Throws(JSONException::class)
        fun newInstance(json: JSONObject): MSMSalesmanStatistics {
            // Gives callers outside this class and its subclasses a way to reach the protected
            // JSON constructor, whose JSONException propagates unchanged.
            return MSMSalesmanStatistics(json)
        }
    }
}
