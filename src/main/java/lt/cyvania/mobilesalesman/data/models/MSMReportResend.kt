/*
 * Holds one report-resend record and converts it between a SQLite table, a content-provider
 * insert, a Parcel and a JSON object. The companion builds the table's URI and MIME types from
 * AUTHORITY and TABLE_NAME, creates the table, and rebuilds records from a Cursor row.
 * fillContentValues supplies the report columns, and getBatch wraps the inherited contentValues in
 * a single insert. Table columns carry the table-name prefix, while the JSON keys are a separate,
 * shorter set, so the two formats never share key names.
 */
package lt.cyvania.mobilesalesman.data.models

import android.content.ContentProviderOperation
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Parcel

import lt.cyvania.mobilesalesman.webservices.Api
import lt.cyvania.utils.AppCursor
import lt.cyvania.utils.AppLog

import org.json.JSONException
import org.json.JSONObject

class MSMReportResend : DbModel {

    var reportId: String? = null
    var reportType = 0
    var reportSend = 0
    var reportDate: String? = null
    var reportComment: String? = null
    var fillPlace = 0
    var emailForward: String? = null

    object Actions {
        val SAVE = 0
        val SAVE_AND_SEND = 1
    }

    object Groups {
        val MERCHANDISING = 0
        val QUESTIONNAIRE = 1
        val ORDER = 2
    }

    class Columns private constructor() : DbModel.Columns() {

        companion object {
            val _ID = "_id"
            val CREATED = "created"
            val MODIFIED = "modified"
            val SYNC_REQUIRED = "sync_required"
            val UPDATE_REQUIRED = "update_required"

            /**
             * Each report column is the prefix plus a suffix, so REPORT_ID resolves to
             * "report_resend_id" and FILL_PLACE to "report_resend_fill_place".
             */
            val REPORT_ID = MSMReportResend.COLUMN_PREFIX + "id"
            val REPORT_TYPE = MSMReportResend.COLUMN_PREFIX + "type"
            val REPORT_SEND = MSMReportResend.COLUMN_PREFIX + "send"
            val REPORT_DATE = MSMReportResend.COLUMN_PREFIX + "date"
            val REPORT_COMMENT = MSMReportResend.COLUMN_PREFIX + "comment"
            val FILL_PLACE = MSMReportResend.COLUMN_PREFIX + "fill_place"
            val EMAIL_FORWARD = MSMReportResend.COLUMN_PREFIX + "email_forward"
        }
    }

    constructor() : super() {}

    /**
     * Fields are read in a fixed order: id, created, modified, sync flag, then the seven report
     * fields. Whatever writes the Parcel must use the same order, or every later value lands in
     * the wrong field. update_required is not part of this layout.
     */
    constructor(p: Parcel) : super() {

        this.setAutoIncrementId(p.readLong())
        this.setCreated(p.readString())
        this.setModified(p.readString())
        this.setSyncRequired(p.readInt())
        this.reportId = p.readString()
        this.reportType = p.readInt()
        this.reportSend = p.readInt()
        this.reportDate = p.readString()
        this.reportComment = p.readString()
        this.fillPlace = p.readInt()
        this.emailForward = p.readString()
    }

    fun describeContents(): Int {

        return 0
    }

    /**
     * The list always holds exactly one insert and is never null. Allowing a yield lets the
     * provider pause its transaction after this operation when it runs inside a larger batch.
     */
    override fun getBatch(context: Context): ArrayList<ContentProviderOperation>? {

        val batch = ArrayList<ContentProviderOperation>()

        val builder = ContentProviderOperation.newInsert(CONTENT_URI)
        builder.withValues(contentValues)
        builder.withYieldAllowed(true)
        batch.add(builder.build())

        return batch
    }

    /**
     * Only the seven report columns are put here. Null strings are stored as SQL NULL, and the
     * base columns such as created and modified are not set by this method.
     */
    override fun fillContentValues(values: ContentValues) {
        values.put(Columns.REPORT_ID, this.reportId)
        values.put(Columns.REPORT_TYPE, this.reportType)
        values.put(Columns.REPORT_SEND, this.reportSend)
        values.put(Columns.REPORT_DATE, this.reportDate)
        values.put(Columns.REPORT_COMMENT, this.reportComment)
        values.put(Columns.FILL_PLACE, this.fillPlace)
        values.put(Columns.EMAIL_FORWARD, this.emailForward)
    }

    /**
     * JSON keys differ from the column names; for example, reportSend goes under "send", not
     * "report_resend_send". org.json's put with a null value removes the key, so a null reportId,
     * date, comment or email is left out of the object.
     */
    @Throws(JSONException::class)
    fun toJSON(): JSONObject {
        val data = JSONObject()

        data.put(jReportID, this.reportId)
        data.put(jReportType, this.reportType)
        data.put(jReportSend, this.reportSend)
        data.put(jReportDate, this.reportDate)
        data.put(jReportComment, this.reportComment)
        data.put(jFillPlace, this.fillPlace)
        data.put(jEmailForward, this.emailForward)

        return data
    }

    override fun toString(): String {
        return this.javaClass.simpleName + "{" +
                "\n reportId=" + this.reportId +
                ",\n reportType=" + this.reportType +
                ",\n reportSend=" + this.reportSend +
                ",\n reportDate=" + this.reportDate +
                ",\n reportComment=" + this.reportComment +
                ",\n fillPlace=" + this.fillPlace +
                ",\n emailForward=" + this.emailForward +
                "} " + super.toString()
    }

    /**
     * Every record is accepted; no field is checked before saving.
     */
    override fun validate(context: Context): Boolean {
        return true
    }

    companion object {
        val TABLE_NAME = "report_resend"
        /**
         * Evaluates to "report_resend_", the prefix for every report column.
         */
        val COLUMN_PREFIX = TABLE_NAME + "_"

        val CONTENT_URI: Uri
        val CONTENT_TYPE: String
        val CONTENT_ITEM_TYPE: String

        val jReportID = "report_id"
        val jReportType = "report_type"
        val jReportSend = "send"
        val jReportDate = "date"
        val jReportComment = "comment"
        private val jFillPlace = "fill_place"
        private val jEmailForward = "email_forward"

        init {

            CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME)

            CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd." + AUTHORITY + "." + TABLE_NAME
            CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd." + AUTHORITY + "." + TABLE_NAME
        }

        /**
         * IF NOT EXISTS makes repeat calls harmless on an existing table. An INTEGER PRIMARY KEY
         * _id aliases SQLite's rowid, so an insert without _id gets the next id. The statement is
         * logged before it runs.
         */
        fun getCreatedScript(db: SQLiteDatabase) {

            val s = (
                    "CREATE TABLE IF NOT EXISTS " + MSMReportResend.TABLE_NAME + "(" +
                            Columns._ID + " INTEGER PRIMARY KEY , " +
                            Columns.CREATED + " INTEGER, " +
                            Columns.MODIFIED + " INTEGER, " +
                            Columns.SYNC_REQUIRED + " INTEGER DEFAULT 0, " +
                            Columns.UPDATE_REQUIRED + " INTEGER DEFAULT 0, " +
                            Columns.REPORT_ID + " TEXT, " +
                            Columns.REPORT_TYPE + " INTEGER, " +
                            Columns.REPORT_SEND + " INTEGER, " +
                            Columns.REPORT_DATE + " TEXT, " +
                            Columns.REPORT_COMMENT + " TEXT, " +
                            Columns.FILL_PLACE + " INTEGER, " +
                            Columns.EMAIL_FORWARD + " TEXT " +
                            ");"
                    )

            AppLog.d(Api.LOG_TAG + s)
            db.execSQL(s)
        }

        // This table has no indexes.
        fun getIndexScript() {
        }

        /**
         * The cursor must already be on a row, and values are looked up by column name. Null
         * created or modified values become empty strings through orEmpty, while the report
         * strings stay null.
         */
        fun newInstance(c: Cursor): MSMReportResend {

            val newInstance = MSMReportResend()
            newInstance.setAutoIncrementId(AppCursor.getLong(c, Columns._ID))
            newInstance.setCreated(AppCursor.getString(c, Columns.CREATED).orEmpty())
            newInstance.setModified(AppCursor.getString(c, Columns.MODIFIED).orEmpty())
            newInstance.setSyncRequired(AppCursor.getInt(c, Columns.SYNC_REQUIRED))
            newInstance.setUpdateRequired(AppCursor.getInt(c, Columns.UPDATE_REQUIRED))
            newInstance.reportId = AppCursor.getString(c, Columns.REPORT_ID)
            newInstance.reportType = AppCursor.getInt(c, Columns.REPORT_TYPE)
            newInstance.reportSend = AppCursor.getInt(c, Columns.REPORT_SEND)
            newInstance.reportDate = AppCursor.getString(c, Columns.REPORT_DATE)
            newInstance.reportComment = AppCursor.getString(c, Columns.REPORT_COMMENT)
            newInstance.fillPlace = AppCursor.getInt(c, Columns.FILL_PLACE)
            newInstance.emailForward = AppCursor.getString(c, Columns.EMAIL_FORWARD)

            return newInstance
        }

        /**
         * Returns a blank record: the ints are 0 and the strings are null, the same state as the
         * no-argument constructor.
         */
        @Throws(JSONException::class)
        fun newInstance(): MSMReportResend {

            val newInstance = MSMReportResend()

            return newInstance
        }
    }
}
