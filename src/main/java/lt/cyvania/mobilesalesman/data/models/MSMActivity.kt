/*
 * Maps one customer activity (a call, meeting or task) between three forms: a server JSON object,
 * a row of the local activity table, and the ContentProviderOperation batch that writes that row.
 * An object comes from the no-argument constructor with a fresh UUID, from the JSON constructor,
 * or from newInstance(Cursor). fillContentValues and getBatch write it through CONTENT_URI, and
 * toJSON writes it back out using the same keys the JSON constructor reads. The status setters
 * derive the status text from activityType, and setCompletedStatus also records the current device
 * location. The companion creates the table and its indexes, and getIndexScript needs the table
 * that getCreatedScript creates.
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

import lt.cyvania.mobilesalesman.helpers.LocationUpdatesHelper
import lt.cyvania.mobilesalesman.webservices.Api
import lt.cyvania.utils.AppCursor
import lt.cyvania.utils.AppJson
import lt.cyvania.utils.AppLog
import lt.cyvania.utils.AppString
import lt.cyvania.utils.AppUUID

import org.json.JSONException
import org.json.JSONObject

/**
 * Row model for the activity table; location fields, bookkeeping fields such as autoIncrementId
 * and syncRequired, and getContentVals come from DbLocationModel.
 */
@SuppressLint("ParcelCreator")
class MSMActivity : DbLocationModel {

    // activity table fields
    var activityId: String

    var activityCustomerId: String? = null

    var activityType: String? = null

    var activityStatus: String? = null

    var activityStartDate: String? = null
    /**
     * Setter under a separate JVM name so it does not clash with the property's generated setter;
     * calling it has the same effect as assigning activityStartDate.
     */
    @JvmName("setActivityStartDateFunction") fun setActivityStartDate(value: String?) { activityStartDate = value }

    var activityEndDate: String? = null

    var activitySubject: String? = null

    var activityComment: String? = null

    /**
     * Stored as INTEGER and defaults to 0 both here and in the table definition.
     */
    var activityIsDeleted: Int = 0

    /**
     * This and the three route fields below are copied unchanged between the JSON keys route,
     * week_day, week and route_time and their columns; toString leaves them out.
     */
    var activityAddToWeekRoute: String? = null

    var activityAddToWeekRouteWeekDay: String? = null

    var activityAddToWeekRouteWeek: String? = null

    var activityAddToWeekRouteStartTime: String? = null

    /**
     * Passes positions 8 and 10 of the start date to AppString.cut; the !! throws
     * NullPointerException when activityStartDate is null.
     */
    val day: String?
        get() = AppString.cut(activityStartDate!!, 8, 10)

    /**
     * Integer codes, kept apart from the text values in Statuses that the status setters actually
     * store in activityStatus.
     */
    object Status {
        val PLANNED = 0
        val HELD = 1
        val NOT_HELD = 2
        val IN_PROGRESS = 3
    }

    /**
     * Canonical type labels compared against activityType; each status setter also accepts one
     * alternative literal per type.
     */
    object Types {
        @JvmField
        var CALL = "Call"
        @JvmField
        var MEETING = "Meeting"
        @JvmField
        var TASK = "Task"
    }

    /**
     * Several constants share the same text: CALL_PLANNED, MEETING_PLANNED and TASK_PLANNED are
     * all "Planned", so a stored status alone does not reveal the activity type.
     */
    object Statuses {
        val CALL_PLANNED = "Planned"
        val CALL_HELD = "Held"
        val CALL_NOT_HELD = "Not Held"
        val CALL_IN_PROGRESS = "In Progress"
        val MEETING_PLANNED = "Planned"
        val MEETING_HELD = "Held"
        val MEETING_NOT_HELD = "Not Held"
        val MEETING_IN_PROGRESS = "In Progress"
        val TASK_NOT_STARTED = "Not Started"
        val TASK_IN_PROGRESS = "In Progress"
        val TASK_COMPLETED = "Completed"
        val TASK_PENDING_INPUT = "Pending Input"
        val TASK_DEFERRED = "Deferred"
        val TASK_PLANNED = "Planned"
    }

    /**
     * New local activity: the id comes from AppUUID.uuid, and every other field stays null or 0
     * until it is set.
     */
    constructor() {
        activityId = AppUUID.uuid
    }

    /**
     * Private, and called only by newInstance(Cursor), which passes the stored id before it fills
     * the remaining fields.
     */
    private constructor(_id: String) {
        activityId = _id
    }

    /**
     * Reads a server object. Some keys differ from the column names: customer_id feeds the
     * activity_customer_id column, activity_description feeds activityComment, and is_deleted
     * feeds activity_is_deleted.
     */
    @Throws(JSONException::class)
    constructor(json: JSONObject) {
        activityId = AppJson.getString(json, MSMActivity.jActivityId)
        activityCustomerId = AppJson.getString(json, MSMActivity.jCustomerId)
        activityType = AppJson.getString(json, MSMActivity.jType)
        activityStatus = AppJson.getString(json, MSMActivity.jStatus)
        activityStartDate = AppJson.getString(json, MSMActivity.jStartDate)
        activityEndDate = AppJson.getString(json, MSMActivity.jEndDate)
        // The entity &quot; becomes a space, not a quote character; for example, the subject Call
        // &quot;A&quot; becomes "Call  A ".
        activitySubject = AppJson.getString(json, MSMActivity.jSubject).replace("&quot;", " ")
        activityComment = AppJson.getString(json, MSMActivity.jComment)
        activityIsDeleted = AppJson.getInt(json, MSMActivity.jIsDeleted)
        activityAddToWeekRoute = AppJson.getString(json, MSMActivity.jAddToWeekRoute)
        activityAddToWeekRouteWeekDay = AppJson.getString(json, MSMActivity.jAddToWeekRouteWeekDay)
        activityAddToWeekRouteWeek = AppJson.getString(json, MSMActivity.jAddToWeekRouteWeek)
        activityAddToWeekRouteStartTime = AppJson.getString(json, MSMActivity.jAddToWeekRouteStartTime)
    }

    /**
     * Writes only this class's own columns, not the location, created or sync columns. ACTIVITY_ID
     * is included, so the inserted row carries the same id that getBatch uses for its delete.
     */
    override fun fillContentValues(values: ContentValues) {
        values.put(Columns.ACTIVITY_ID, activityId)
        values.put(Columns.CUSTOMER_ID, activityCustomerId)
        values.put(Columns.TYPE, activityType)
        values.put(Columns.STATUS, activityStatus)
        values.put(Columns.START_DATE, activityStartDate)
        values.put(Columns.END_DATE, activityEndDate)
        values.put(Columns.SUBJECT, activitySubject)
        values.put(Columns.COMMENT, activityComment)
        values.put(Columns.ADD_TO_WEEK_ROUTE, activityAddToWeekRoute)
        values.put(Columns.ADD_TO_WEEK_ROUTE_WEEK_DAY, activityAddToWeekRouteWeekDay)
        values.put(Columns.ADD_TO_WEEK_ROUTE_WEEK, activityAddToWeekRouteWeek)
        values.put(Columns.ADD_TO_WEEK_ROUTE_START_TIME, activityAddToWeekRouteStartTime)
        values.put(Columns.IS_DELETED, activityIsDeleted)
    }

    @Throws(JSONException::class)
    override fun toJSON(): JSONObject {
        // Starts from the base JSON, adds local bookkeeping under keys prefixed with "i", then
        // adds the activity fields under the same keys the JSON constructor reads. This lets the
        // output be passed back to MSMActivity(JSONObject).
        val json = super.toJSON()
        json.put("iautoIncrementId", this.autoIncrementId)
        json.put("icreated", this.created)
        json.put("imodified", this.modified)
        json.put("isyncRequired", this.syncRequired)
        json.put("iupdateRequired", this.updateRequired)
        json.put(MSMActivity.jActivityId, this.activityId)
        json.put(MSMActivity.jCustomerId, this.activityCustomerId)
        json.put(MSMActivity.jType, this.activityType)
        json.put(MSMActivity.jStatus, this.activityStatus)
        json.put(MSMActivity.jStartDate, this.activityStartDate)
        json.put(MSMActivity.jEndDate, this.activityEndDate)
        json.put(MSMActivity.jSubject, this.activitySubject)
        json.put(MSMActivity.jComment, this.activityComment)
        json.put(MSMActivity.jIsDeleted, this.activityIsDeleted)
        json.put(MSMActivity.jAddToWeekRoute, this.activityAddToWeekRoute)
        json.put(MSMActivity.jAddToWeekRouteWeekDay, this.activityAddToWeekRouteWeekDay)
        json.put(MSMActivity.jAddToWeekRouteWeek, this.activityAddToWeekRouteWeek)
        json.put(MSMActivity.jAddToWeekRouteStartTime, this.activityAddToWeekRouteStartTime)
        // Logs the whole object at debug level, including the subject and comment text.
        AppLog.d("json testavimas MSMActivity json: " + json.toString())
        return json
    }

    /**
     * Returns one or two operations in order: when isPartialUpdate is set, a delete of any row
     * with this activity id, then an insert of getContentVals(). The delete has to come first, or
     * the insert would put a second row with the same id against the unique activity_id index.
     * withYieldAllowed lets the provider yield the database between operations.
     */
    override fun getBatch(context: Context): ArrayList<ContentProviderOperation> {
        val batch = ArrayList<ContentProviderOperation>()
        if (isPartialUpdate) {
            val b = ContentProviderOperation.newDelete(MSMActivity.CONTENT_URI)
            b.withSelection(Columns.ACTIVITY_ID + "=?", arrayOf(this.activityId))
            b.withYieldAllowed(true)
            batch.add(b.build())
        }

        val b = ContentProviderOperation.newInsert(MSMActivity.CONTENT_URI)
        b.withValues(getContentVals())
        b.withYieldAllowed(true)
        batch.add(b.build())
        return batch
    }

    /**
     * Valid only with a non-empty customer id: null or "" fails and "42" passes. No other field is
     * checked.
     */
    override fun validate(context: Context): Boolean {
        return !(activityCustomerId == null || activityCustomerId!!.isEmpty())
    }

    /**
     * Covers only the core fields; the route fields and location are left out.
     */
    override fun toString(): String {
        return this.javaClass.simpleName +
                "{ " +
                "activityId=" + activityId +
                ", activityCustomerId=" + activityCustomerId +
                ", activityType=" + activityType +
                ", activityStatus=" + activityStatus +
                ", activityStartDate=" + activityStartDate +
                ", activityEndDate=" + activityEndDate +
                ", activitySubject=" + activitySubject +
                ", activityComment=" + activityComment +
                ", activityIsDeleted=" + activityIsDeleted +
                '}'.toString()
    }

    /**
     * Checks activityType against each type's canonical label or its alternative literal. For any
     * other type, including null, activityStatus is left unchanged.
     */
    fun setPlannedStatus() {
        if (this.activityType == MSMActivity.Types.CALL || this.activityType == "Skambutis") {
            this.activityStatus = MSMActivity.Statuses.CALL_PLANNED
        } else if (this.activityType == MSMActivity.Types.MEETING || this.activityType == "Susitikimas") {
            this.activityStatus = MSMActivity.Statuses.MEETING_PLANNED
        } else if (this.activityType == MSMActivity.Types.TASK || this.activityType == "Priminimas") {
            this.activityStatus = MSMActivity.Statuses.TASK_PLANNED
        }
    }

    /**
     * Uses the same type matching as setPlannedStatus; every in-progress constant is "In
     * Progress", so only an unknown type changes the outcome, and that outcome is no change.
     */
    fun setInProgressStatus() {
        if (this.activityType == MSMActivity.Types.CALL || this.activityType == "Skambutis") {
            this.activityStatus = MSMActivity.Statuses.CALL_IN_PROGRESS
        } else if (this.activityType == MSMActivity.Types.MEETING || this.activityType == "Susitikimas") {
            this.activityStatus = MSMActivity.Statuses.MEETING_IN_PROGRESS
        } else if (this.activityType == MSMActivity.Types.TASK || this.activityType == "Priminimas") {
            this.activityStatus = MSMActivity.Statuses.TASK_IN_PROGRESS
        }
    }

    /**
     * The location is captured after the status branch and regardless of whether the type matched,
     * so an unknown type keeps its old status but still gets the current location.
     */
    fun setCompletedStatus(context: Context) {
        if (this.activityType == MSMActivity.Types.CALL || this.activityType == "Skambutis") {
            this.activityStatus = MSMActivity.Statuses.CALL_HELD
        } else if (this.activityType == MSMActivity.Types.MEETING || this.activityType == "Susitikimas") {
            this.activityStatus = MSMActivity.Statuses.MEETING_HELD
        } else if (this.activityType == MSMActivity.Types.TASK || this.activityType == "Priminimas") {
            this.activityStatus = MSMActivity.Statuses.TASK_COMPLETED
        }

        this.location = LocationUpdatesHelper.getInstance(context).getCurrentLocation()
    }


    /**
     * Table metadata, JSON key names, schema creation and cursor-based construction.
     */
    companion object {
        val TABLE_NAME = "activity"
        val COLUMN_PREFIX = TABLE_NAME + "_"

        val CONTENT_URI = Uri.parse("content://" + DbLocationModel.AUTHORITY + "/" + TABLE_NAME)
        val CONTENT_TYPE = "vnd.android.cursor.dir/vnd.${DbLocationModel.AUTHORITY}.$TABLE_NAME"
        val CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.${DbLocationModel.AUTHORITY}.$TABLE_NAME"
        val INTENT_FILTER = "lt.cyvania.mobilesalesman.MSMActivity"

        /**
         * Server JSON keys: only the id, type, status, date, subject and comment keys use the
         * activity_ prefix, and the comment comes from a description key.
         */
        private val jActivityId = COLUMN_PREFIX + "id"
        private val jCustomerId = "customer_id"
        private val jType = COLUMN_PREFIX + "type"
        private val jStatus = COLUMN_PREFIX + "status"
        private val jStartDate = COLUMN_PREFIX + "start_date"
        private val jEndDate = COLUMN_PREFIX + "end_date"
        private val jSubject = COLUMN_PREFIX + "subject"
        private val jComment = COLUMN_PREFIX + "description"
        private val jIsDeleted = "is_deleted"
        private val jAddToWeekRoute = "route"
        private val jAddToWeekRouteWeekDay = "week_day"
        private val jAddToWeekRouteWeek = "week"
        private val jAddToWeekRouteStartTime = "route_time"

        /**
         * Uses CREATE TABLE IF NOT EXISTS, so running it against an existing table changes
         * nothing. columnsCreatedScript is placed between two column definitions, so it must end
         * with its own comma separator for the statement to parse. The statement is logged before
         * it runs.
         */
        fun getCreatedScript(db: SQLiteDatabase) {
            val builder = StringBuilder()
            builder.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME).append("(")
            builder.append(Columns._ID).append(" INTEGER PRIMARY KEY , ")
            builder.append(Columns.CREATED).append(" INTEGER, ")
            builder.append(Columns.MODIFIED).append(" INTEGER, ")
            builder.append(Columns.SYNC_REQUIRED).append(" INTEGER DEFAULT 0, ")
            builder.append(Columns.UPDATE_REQUIRED).append(" INTEGER DEFAULT 0, ")
            builder.append(DbLocationModel.Companion.columnsCreatedScript)
            builder.append(Columns.ACTIVITY_ID).append(" TEXT, ")
            builder.append(Columns.CUSTOMER_ID).append(" TEXT, ")
            builder.append(Columns.TYPE).append(" TEXT, ")
            builder.append(Columns.STATUS).append(" TEXT, ")
            builder.append(Columns.START_DATE).append(" TEXT DEFAULT NULL, ")
            builder.append(Columns.END_DATE).append(" TEXT DEFAULT NULL, ")
            builder.append(Columns.SUBJECT).append(" TEXT DEFAULT NULL, ")
            builder.append(Columns.COMMENT).append(" TEXT DEFAULT NULL, ")
            builder.append(Columns.ADD_TO_WEEK_ROUTE).append(" TEXT DEFAULT NULL, ")
            builder.append(Columns.ADD_TO_WEEK_ROUTE_WEEK_DAY).append(" TEXT DEFAULT NULL, ")
            builder.append(Columns.ADD_TO_WEEK_ROUTE_WEEK).append(" TEXT DEFAULT NULL, ")
            builder.append(Columns.ADD_TO_WEEK_ROUTE_START_TIME).append(" TEXT DEFAULT NULL, ")
            builder.append(Columns.IS_DELETED).append(" INTEGER DEFAULT 0);")
            AppLog.d(Api.LOG_TAG + builder.toString())
            db.execSQL(builder.toString())
        }

        /**
         * These statements have no IF NOT EXISTS, so a second run raises SQLiteException; run them
         * once, after getCreatedScript. The unique activity_id index makes a second row with the
         * same activity id fail on insert.
         */
        fun getIndexScript(db: SQLiteDatabase) {
            db.execSQL("CREATE UNIQUE INDEX activity_id ON $TABLE_NAME(${Columns.ACTIVITY_ID})")
            db.execSQL("CREATE INDEX activity_type ON $TABLE_NAME(${Columns.TYPE})")
            db.execSQL("CREATE INDEX activity_status ON $TABLE_NAME(${Columns.STATUS})")
        }

        /**
         * Rebuilds an activity from the cursor's current row, throwing NullPointerException if the
         * activity id column is null. The location parts are read as four separate strings.
         */
        fun newInstance(c: Cursor): MSMActivity {
            val m = MSMActivity(AppCursor.getString(c, Columns.ACTIVITY_ID)!!)
            m.autoIncrementId = AppCursor.getLong(c, Columns._ID)
            m.syncRequired = AppCursor.getInt(c, Columns.SYNC_REQUIRED)
            m.updateRequired = AppCursor.getInt(c, Columns.UPDATE_REQUIRED)
            m.locationLat = AppCursor.getString(c, Columns.LOCATION_LAT)
            m.locationLong = AppCursor.getString(c, Columns.LOCATION_LONG)
            m.locationAccuracy = AppCursor.getString(c, Columns.LOCATION_ACCURACY)
            m.locationDateTime = AppCursor.getString(c, Columns.LOCATION_DATETIME)
            m.activityCustomerId = AppCursor.getString(c, Columns.CUSTOMER_ID)
            m.activityType = AppCursor.getString(c, Columns.TYPE)
            m.activityStatus = AppCursor.getString(c, Columns.STATUS)
            m.activityStartDate = AppCursor.getString(c, Columns.START_DATE)
            m.activityEndDate = AppCursor.getString(c, Columns.END_DATE)
            m.activitySubject = AppCursor.getString(c, Columns.SUBJECT)
            m.activityComment = AppCursor.getString(c, Columns.COMMENT)
            m.activityIsDeleted = AppCursor.getInt(c, Columns.IS_DELETED)
            m.activityAddToWeekRoute = AppCursor.getString(c, Columns.ADD_TO_WEEK_ROUTE)
            m.activityAddToWeekRouteWeekDay = AppCursor.getString(c, Columns.ADD_TO_WEEK_ROUTE_WEEK_DAY)
            m.activityAddToWeekRouteWeek = AppCursor.getString(c, Columns.ADD_TO_WEEK_ROUTE_WEEK)
            m.activityAddToWeekRouteStartTime = AppCursor.getString(c, Columns.ADD_TO_WEEK_ROUTE_START_TIME)
            return m
        }

        /**
         * Same as calling the JSON constructor directly, and it propagates the same JSONException.
         */
        @Throws(JSONException::class)
        fun newInstance(json: JSONObject): MSMActivity {
            return MSMActivity(json)
        }
    }

    /**
     * Holder for column names; the private constructor prevents instances. The activity columns
     * all carry the activity_ prefix; for example, CUSTOMER_ID is activity_customer_id while its
     * JSON key is customer_id.
     */
    class Columns private constructor() : DbLocationModel.Columns() {
        companion object {
            val LOCATION_LAT: String = "location_lat"
            val LOCATION_LONG: String = "location_long"
            val LOCATION_ACCURACY: String = "location_accuracy"
            val LOCATION_DATETIME: String = "location_datetime"
            val CREATED: String = "created"
            val MODIFIED: String = "modified"
            val SYNC_REQUIRED: String = "sync_required"
            val UPDATE_REQUIRED: String = "update_required"
            val _ID: String = "_id"
            val ACTIVITY_ID: String = MSMActivity.COLUMN_PREFIX + "id"
            val CUSTOMER_ID: String = MSMActivity.COLUMN_PREFIX + "customer_id"
            val TYPE: String = MSMActivity.COLUMN_PREFIX + "type"
            val STATUS: String = MSMActivity.COLUMN_PREFIX + "status"
            val START_DATE: String = MSMActivity.COLUMN_PREFIX + "start_date"
            val END_DATE: String = MSMActivity.COLUMN_PREFIX + "end_date"
            val SUBJECT: String = MSMActivity.COLUMN_PREFIX + "subject"
            /**
             * The comment column is activity_comment, but the JSON constructor and toJSON use
             * activity_description for the same field.
             */
            val COMMENT: String = MSMActivity.COLUMN_PREFIX + "comment"
            val IS_DELETED: String = MSMActivity.COLUMN_PREFIX + "is_deleted"
            val ADD_TO_WEEK_ROUTE: String = MSMActivity.COLUMN_PREFIX + "add_to_week_route"
            val ADD_TO_WEEK_ROUTE_WEEK_DAY: String = MSMActivity.COLUMN_PREFIX + "add_to_week_route_week_day"
            val ADD_TO_WEEK_ROUTE_WEEK: String = MSMActivity.COLUMN_PREFIX + "add_to_week_route_week"
            val ADD_TO_WEEK_ROUTE_START_TIME: String = MSMActivity.COLUMN_PREFIX + "add_to_week_route_start_time"
        }
    }
}
