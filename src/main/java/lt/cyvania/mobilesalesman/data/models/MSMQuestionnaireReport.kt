/*
 * Holds one questionnaire report and converts it between a SQLite row, ContentValues, and the web
 * API's JSON. Reports come in from a cursor row through newInstance(Cursor) or from server JSON
 * through newInstance(JSONObject). They go out through fillContentValues for the database, and
 * through toJSON for the API, which also nests the answers list. getBatch wraps the row values in
 * a single content-provider insert against CONTENT_URI. The companion object holds the table name,
 * the column prefix, the table and index DDL, and the JSON keys, so the database and API names for
 * each field are defined together.
 */
package lt.cyvania.mobilesalesman.data.models

import android.content.ContentProviderOperation
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri

import java.util.ArrayList

import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.webservices.Api
import lt.cyvania.utils.AppCursor
import lt.cyvania.utils.AppJson
import lt.cyvania.utils.AppLog
import lt.cyvania.utils.AppString
import lt.cyvania.utils.AppUUID

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Location fields and their columns come from DbLocationModel. The report adds questionnaire,
 * customer, status and forwarding data on top of them.
 */
class MSMQuestionnaireReport : DbLocationModel {
    //region Columns
    class Columns private constructor() : DbLocationModel.Columns() {
        /**
         * The shared bookkeeping and location columns keep bare names. Report-specific columns get
         * COLUMN_PREFIX, so TITLE becomes "questionnaire_report_title" and can't clash with
         * columns of the same name in other tables.
         */
        companion object {
            var CREATED = "created"
            var MODIFIED = "modified"
            var SYNC_REQUIRED = "sync_required"
            var UPDATE_REQUIRED = "update_required"
            var _ID = "_id"
            var LOCATION_LAT = "location_lat"
            var LOCATION_LONG = "location_long"
            var LOCATION_ACCURACY = "location_accuracy"
            var LOCATION_DATETIME = "location_datetime"
            var REPORT_ID = COLUMN_PREFIX + "report_id"
            var QUESTIONNAIRE_ID = COLUMN_PREFIX + "questionnaire_id"
            var CUSTOMER_ID = COLUMN_PREFIX + "customer_id"
            var DATE = COLUMN_PREFIX + "date"
            var TITLE = COLUMN_PREFIX + "title"
            var TYPE = COLUMN_PREFIX + "type"
            var SEND = COLUMN_PREFIX + "send"
            var COMMENT = COLUMN_PREFIX + "comment"
            var IMAGE_COUNT = COLUMN_PREFIX + "image_count"
            var FILL_PLACE = COLUMN_PREFIX + "fill_place"
            var EMAIL_FORWARD = COLUMN_PREFIX + "email_forward"
        }
    }
    //endregion

    //region FilledAt
    object FilledAt {
        /**
         * These codes are what fillPlace stores. getFillPlace turns them back into labels.
         */
        var CUSTOMER = 1
        val PHONE = 0
    }
    //endregion

    //region Fields
    var reportID: String? = null
    var oldReportID: String? = null
    var questionnaireId: Long? = null
    var customerID: String? = null
    var date: String? = null
    var title: String? = null
    var type: String? = null
    var send: Int = 0
    /**
     * Because the getter maps null to "-", fillContentValues, toJSON and toString all see "-". A
     * report read with no comment is therefore written back with "-" rather than null.
     */
    var comment: String? = null
        get() {
            return field ?: "-"
        }
    var imageCount: Int = 0
    var fillPlace: Int = 0
    var emailForward: String? = null

    /**
     * Only toJSON reads this list. Neither constructor fills it and fillContentValues doesn't
     * store it, so answers must be attached by the caller before serializing.
     */
    var answers: ArrayList<MSMQuestionnaireReportAnswer> = ArrayList()
    //endregion

    //region Constructor
    constructor() : super() {
        // A fresh report gets a new UUID as its reportID. newInstance(Cursor) replaces it with the
        // stored ID.
        this.reportID = AppUUID.uuid
    }

    /**
     * Reads only the report fields under the server's JSON keys. Location data, bookkeeping fields
     * and the answers array are not taken from the JSON.
     */
    @Throws(JSONException::class)
    protected constructor(json: JSONObject) : super() {
        this.reportID = AppJson.getString(json, jReportID)
        this.questionnaireId = AppJson.getLong(json, jQuestionnaireID)
        this.customerID = AppJson.getString(json, jCustomerID)
        this.date = AppJson.getString(json, jDate)
        this.title = AppJson.getString(json, jTitle)
        this.type = AppJson.getString(json, jType)
        this.send = AppJson.getInt(json, jSend)
        this.comment = AppJson.getString(json, jComment)
        this.imageCount = AppJson.getInt(json, jImageCount)
        this.fillPlace = AppJson.getInt(json, jFillPlace)
        this.emailForward = AppJson.getString(json, jEmailForward)
    }
    //endregion

    //region override: Base
    override fun fillContentValues(values: ContentValues) {
        // Writes only the report's own prefixed columns. The rest of the row is not set here.
        values.put(Columns.REPORT_ID, reportID)
        values.put(Columns.QUESTIONNAIRE_ID, questionnaireId)
        values.put(Columns.CUSTOMER_ID, customerID)
        values.put(Columns.DATE, date)
        values.put(Columns.TITLE, title)
        values.put(Columns.TYPE, type)
        values.put(Columns.SEND, send)
        values.put(Columns.COMMENT, comment)
        values.put(Columns.IMAGE_COUNT, imageCount)
        values.put(Columns.FILL_PLACE, fillPlace)
        values.put(Columns.EMAIL_FORWARD, emailForward)
    }

    @Throws(JSONException::class)
    override fun toJSON(): JSONObject {
        // Starts from the base class JSON, so location and base fields come first and report
        // fields are added to the same object.
        val j = super.toJSON()

        j.put(jReportID, reportID)
        j.put(jQuestionnaireID, questionnaireId)
        j.put(jCustomerID, customerID)
        j.put(jDate, date)
        j.put(jTitle, title)
        j.put(jType, type)
        j.put(jSend, send)
        j.put(jComment, comment)
        j.put(jImageCount, imageCount)
        j.put(jFillPlace, fillPlace)
        j.put(jEmailForward, emailForward)

        // Answers
        val ans = JSONArray()
        // Each answer is serialized with its own toJSON and kept in list order under jAnswers.
        for (answer in answers) {
            ans.put(answer.toJSON())
        }
        j.put(MSMQuestionnaireReport.jAnswers, ans)
        return j
    }
    //endregion

    //region override: Sync
    override fun getBatch(context: Context): ArrayList<ContentProviderOperation>? {
        val builder = ArrayList<ContentProviderOperation>()
        // CONTENT_PROVIDER_OPERATION_BUILDER ----------------------------------------------------
        // INSERT
        run {
            // The sync batch is a single insert built from getContentVals(). Allowing a yield lets
            // the provider yield between this operation and others in the same applied batch.
            val content = ContentProviderOperation.newInsert(MSMQuestionnaireReport.Companion.CONTENT_URI)
            content.withValues(this.getContentVals())
            content.withYieldAllowed(true)
            builder.add(content.build())
        }
        return builder
    }
    //endregion

    //region override: Sqlite
    override fun validate(context: Context): Boolean {
        // questionnaireId must be non-null here. Any value from 0 up passes, while -1 marks the
        // report as invalid.
        return questionnaireId!! > -1
    }
    //endregion

    //region Object overrides
    override fun toString(): String {
        // A multi-line debug dump of the report fields, followed by the base class's own toString.
        return this.javaClass.simpleName + "{\n" +
                " reportID=" + reportID + ",\n" +
                " questionnaireId=" + questionnaireId + ",\n" +
                " customerID=" + customerID + ",\n" +
                " date=" + date + ",\n" +
                " title=" + title + ",\n" +
                " type=" + type + ",\n" +
                " send=" + send + ",\n" +
                " comment=" + comment + ",\n" +
                " imageCount=" + imageCount + ",\n" +
                " fillPlace=" + fillPlace + ",\n" +
                " emailForward=" + emailForward + "}" +
                " " + super.toString()
    }
    //endregion

    //region Parcelable
    fun describeContents(): Int {
        return 0
    }
    //endregion

    //region Getters / Setters
    fun getSendStatus(context: Context): String {
        // Status codes 0, 1 and 2 map to the save, send and sent strings. Any other value gives an
        // empty string here, whereas the companion version returns the not-available text.
        if (this.send == 0) {
            return context.getString(R.string.content_questionnaire_report_status_save)
        } else if (this.send == 1) {
            return context.getString(R.string.content_questionnaire_report_status_send)
        } else if (this.send == 2) {
            return context.getString(R.string.content_questionnaire_report_status_sent)
        } else {
            return ""
        }
    }

    /**
     * fillPlace defaults to 0, so a new report with no fill place set shows the phone label.
     * Values other than 0 or 1 show the not-available text.
     */
    fun getFillPlace(context: Context): String {
        val response: String
        if (fillPlace == FilledAt.CUSTOMER) {
            response = context.getString(R.string.ui_dialog_save_send_report_fill_place_customer)
        } else if (fillPlace == FilledAt.PHONE) {
            response = context.getString(R.string.ui_dialog_save_send_report_fill_place_phone)
        } else {
            response = context.getString(R.string.content_not_available)
        }
        return response
    }

    fun getEmailForward(context: Context): String? {
        // Falls back to the not-available text whenever AppString.isEmpty treats the forwarding
        // address as empty.
        return if (!AppString.isEmpty(emailForward)) emailForward else context.getString(R.string.content_not_available)
    }
    //endregion

    //region Static
    companion object {
        /**
         * Both the DDL and the prefixed column names are built from TABLE_NAME and COLUMN_PREFIX.
         */
        var TABLE_NAME = "questionnaire_report"
        var COLUMN_PREFIX = TABLE_NAME + "_"

        //region get[share]Script()
        fun getCreatedScript(db: SQLiteDatabase) {
            // Column order is: the bookkeeping columns, then the location columns from
            // DbLocationModel.columnsCreatedScript, then the report columns. SEND and IMAGE_COUNT
            // default to 0, matching the Kotlin field defaults. IF NOT EXISTS leaves an existing
            // table untouched.
            val CREATE_SCRIPT =
                "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" +
                        Columns._ID + " INTEGER PRIMARY KEY , " +
                        Columns.CREATED + " INTEGER, " +
                        Columns.MODIFIED + " INTEGER, " +
                        Columns.SYNC_REQUIRED + " INTEGER DEFAULT 0, " +
                        Columns.UPDATE_REQUIRED + " INTEGER DEFAULT 0, " +
                        DbLocationModel.columnsCreatedScript +
                        Columns.REPORT_ID + " TEXT, " +
                        Columns.QUESTIONNAIRE_ID + " INTEGER, " +
                        Columns.CUSTOMER_ID + " TEXT, " +
                        Columns.DATE + " TEXT, " +
                        Columns.TITLE + " TEXT, " +
                        Columns.TYPE + " TEXT, " +
                        Columns.SEND + " INTEGER DEFAULT 0, " +
                        Columns.COMMENT + " TEXT, " +
                        Columns.IMAGE_COUNT + " INTEGER DEFAULT 0, " +
                        Columns.FILL_PLACE + " INTEGER, " +
                        Columns.EMAIL_FORWARD + " TEXT );"
            AppLog.d(Api.Companion.LOG_TAG + CREATE_SCRIPT)
            db.execSQL(CREATE_SCRIPT)
        }

        /**
         * The unique index makes SQLite reject a second row with the same report ID. The index is
         * named after the column. There is no IF NOT EXISTS, so running this against a database
         * that already has the index throws.
         */
        fun getIndexScript(db: SQLiteDatabase) {
            val sqlinsert =
                "CREATE UNIQUE INDEX " + Columns.REPORT_ID + " ON " +
                        TABLE_NAME + "(" + Columns.REPORT_ID + ")";
            db.execSQL(sqlinsert);
        }
        //endregion

        //region AUTHORITY
        /**
         * Authority constants
         */
        val CONTENT_URI = Uri.parse("content://" + DbLocationModel.AUTHORITY + "/" + TABLE_NAME)

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of contents.
         */
        var CONTENT_TYPE =
            ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd." + DbLocationModel.AUTHORITY + "." + TABLE_NAME

        /**
         * The MIME type of a {@link #CONTENT_URI} sub-directory of a single contents.
         */
        var CONTENT_ITEM_TYPE =
            ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd." + DbLocationModel.AUTHORITY + "." + TABLE_NAME
        //endregion

        fun newInstance(c: Cursor): MSMQuestionnaireReport {
            // Reads the cursor's current row; the caller must position the cursor first. Null
            // created and modified values become "". The UUID the constructor generates is
            // overwritten by the stored report ID a few lines below.
            val obj = MSMQuestionnaireReport()
            obj.autoIncrementId = AppCursor.getLong(c, Columns._ID)
            obj.created = AppCursor.getString(c, Columns.CREATED) ?: ""
            obj.modified = AppCursor.getString(c, Columns.MODIFIED) ?: ""
            obj.syncRequired = AppCursor.getInt(c, Columns.SYNC_REQUIRED)
            obj.updateRequired = AppCursor.getInt(c, Columns.UPDATE_REQUIRED)
            obj.locationLat = AppCursor.getString(c, Columns.LOCATION_LAT)
            obj.locationLong = AppCursor.getString(c, Columns.LOCATION_LONG)
            obj.locationAccuracy = AppCursor.getString(c, Columns.LOCATION_ACCURACY)
            obj.locationDateTime = AppCursor.getString(c, Columns.LOCATION_DATETIME)

            obj.reportID = AppCursor.getString(c, Columns.REPORT_ID)
            obj.questionnaireId = AppCursor.getLong(c, Columns.QUESTIONNAIRE_ID)
            obj.customerID = AppCursor.getString(c, Columns.CUSTOMER_ID)
            obj.date = AppCursor.getString(c, Columns.DATE)
            obj.title = AppCursor.getString(c, Columns.TITLE)
            obj.type = AppCursor.getString(c, Columns.TYPE)
            obj.send = AppCursor.getInt(c, Columns.SEND)
            obj.comment = AppCursor.getString(c, Columns.COMMENT)
            obj.imageCount = AppCursor.getInt(c, Columns.IMAGE_COUNT)
            obj.fillPlace = AppCursor.getInt(c, Columns.FILL_PLACE)
            obj.emailForward = AppCursor.getString(c, Columns.EMAIL_FORWARD)
            return obj
        }

        @Throws(JSONException::class)
        fun newInstance(json: JSONObject): MSMQuestionnaireReport {
            // Delegates to the protected JSON constructor, so outside code can only build from
            // JSON through this factory.
            return MSMQuestionnaireReport(json)
        }

        //region WEB api
        private var jReportID = "report_id"
        /**
         * The JSON keys differ from the column names. For example, date is "questionnaire_date" in
         * the API but "questionnaire_report_date" in SQLite, so the two mappings must be changed
         * separately.
         */
        private var jQuestionnaireID = "questionnaire_id"
        private var jCustomerID = "customer_id"
        private var jDate = "questionnaire_date"
        private var jTitle = "questionnaire_title"
        private var jType = "questionnaire_type"
        private var jSend = "questionnaire_send"
        private var jComment = "questionnaire_comment"
        private var jImageCount = "image_count"
        private var jFillPlace = "fill_place"
        private var jEmailForward = "email_forward"
        /**
         * The key for the nested answers array that toJSON writes. It is public so other code can
         * read the same array.
         */
        var jAnswers = "answers"
        //endregion

        //region OTHER
        fun getSendStatus(context: Context, _send: Int): String {
            // Same mapping as the instance getSendStatus, but it takes the code as a parameter and
            // returns the not-available text for unknown codes. For example, a code of 3 gives the
            // not-available text here but an empty string from the instance method.
            if (_send == 0) {
                return context.getString(R.string.content_questionnaire_report_status_save)
            } else if (_send == 1) {
                return context.getString(R.string.content_questionnaire_report_status_send)
            } else if (_send == 2) {
                return context.getString(R.string.content_questionnaire_report_status_sent)
            } else {
                return context.getResources().getString(R.string.content_not_available)
            }
        }
        //endregion
    }
    //endregion
}
