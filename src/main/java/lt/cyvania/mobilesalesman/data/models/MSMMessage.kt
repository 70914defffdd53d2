/*
 * Converts a message record between three forms: a JSON object used with the web service, a row in
 * the local "message" SQLite table, and ContentValues for a content provider insert. JSON comes in
 * through newInstance(JSONObject) and goes out through toJSON. Table rows come in through
 * newInstance(Cursor). Writes go out through getBatch, which wraps the values filled by
 * fillContentValues in one insert operation. The column names in Columns have to match the CREATE
 * TABLE statement in getCreatedScript. The codes in Status are what isMessageRead is based on.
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
import lt.cyvania.utils.AppString

import org.json.JSONException
import org.json.JSONObject

@SuppressLint("ParcelCreator")
class MSMMessage : DbModel {

    /**
     * Copies the seven message fields into values under their prefixed column names. Date and
     * message are read through their getters, so a null is stored as "-". Base columns such as _id
     * and created are not put here.
     */
    override fun fillContentValues(values: ContentValues) {
        values.put(Columns.ID, this@MSMMessage!!.messageID)
        values.put(Columns.RELATION_ID, this@MSMMessage!!.relationID)
        values.put(Columns.RELATION_TYPE, this@MSMMessage!!.relationType)
        values.put(Columns.DATE, this@MSMMessage!!.date)
        values.put(Columns.PRIORITY, this@MSMMessage!!.priority)
        values.put(Columns.STATUS, this@MSMMessage!!.status)
        values.put(Columns.MESSAGE, this@MSMMessage!!.message)
    }

    var messageID: Long = 0

    var relationID: Long = 0

    var relationType: Int = 0

    /**
     * The getter returns "-" in place of null, so callers, toJSON and the database all see "-" for
     * an unset date. An empty string is returned unchanged.
     */
    var date: String? = null
        get() = if (field == null)
            "-"
        else
            field

    var priority: Int = 0

    var status: Int = 0

    var message: String? = null
        get() = if (field == null)
            "-"
        else
            field

    /**
     * This value is not stored; it is worked out from status and is true only when status is 5
     * (READ). Setting it to false always writes NEW. For example, a SENT message (1) becomes 0
     * after isMessageRead = false.
     */
    var isMessageRead: Boolean
        get() = status == Status.READ
        set(isRead) {
            status = if (isRead) Status.READ else Status.NEW
        }

    /**
     * Column names for the table. ID and the names after it are built from COLUMN_PREFIX, so
     * "message_" + "id" gives "message_id". Any change here must be matched in the table script
     * and in existing databases.
     */
    class Columns private constructor() : DbModel.Columns() {


        companion object {

            /*
        _id
     */
            var _ID = "_id"
                private set
            /*
        created
     */
            var CREATED = "created"
                private set
            /*
        modified
     */
            var MODIFIED = "modified"
                private set
            /*
        sync_required
     */
            var SYNC_REQUIRED = "sync_required"
                private set
            /*
        update_required
     */
            var UPDATE_REQUIRED = "update_required"
                private set

            /*
        message_id
     */
            var ID = MSMMessage.COLUMN_PREFIX + "id"
                private set
            /*
        message_relation_id
     */
            var RELATION_ID = MSMMessage.COLUMN_PREFIX + "relation_id"
                private set
            /*
        message_relation_type
     */
            var RELATION_TYPE = MSMMessage.COLUMN_PREFIX + "relation_type"
                private set
            /*
        message_date
     */
            var DATE = MSMMessage.COLUMN_PREFIX + "date"
                private set
            /*
        message_priority
     */
            var PRIORITY = MSMMessage.COLUMN_PREFIX + "priority"
                private set
            /*
        message_status
     */
            var STATUS = MSMMessage.COLUMN_PREFIX + "status"
                private set
            /*
        message_message
     */
            var MESSAGE = MSMMessage.COLUMN_PREFIX + "message"
                private set
        }
    }

    /**
     * Numeric codes stored in the status column. Values 2 to 4 are not defined here, and
     * isMessageRead treats every value other than 5 as unread.
     */
    object Status {

        val NEW = 0
        var SENT = 1
            private set
        var READ = 5
            private set
    }

    constructor() : super() {}

    /**
     * Reads six fields using the short JSON key names. Status is not read, so it keeps its initial
     * 0, which is Status.NEW.
     */
    @Throws(JSONException::class)
    protected constructor(json: JSONObject) : super() {

        messageID = AppJson.getLong(json, jMessageId)
        relationID = AppJson.getLong(json, jRelationId)
        relationType = AppJson.getInt(json, jRelationType)
        date = AppJson.getString(json, jDate)
        priority = AppJson.getInt(json, jPriority)
        message = AppJson.getString(json, jMessage)
    }

    /**
     * Writes all seven fields, status included, under the same keys the JSON constructor reads. A
     * null date or message is written as "-" because it goes through the getter.
     */
    @Throws(JSONException::class)
    fun toJSON(): JSONObject {

        val joRet = JSONObject()

        joRet.put(jMessageId, this.messageID)
        joRet.put(jRelationId, this.relationID)
        joRet.put(jRelationType, this.relationType)
        joRet.put(jDate, this.date)
        joRet.put(jPriority, this.priority)
        joRet.put(jStatus, this.status)
        joRet.put(jMessage, this.message)

        return joRet
    }

    /**
     * Returns a list holding exactly one insert into CONTENT_URI, with the values taken from the
     * inherited getContentValues. withYieldAllowed lets the provider yield its transaction after
     * this operation when the batch is applied.
     */
    override fun getBatch(context: Context): ArrayList<ContentProviderOperation>? {

        val oRet: ArrayList<ContentProviderOperation>

        var cpo: ContentProviderOperation.Builder

        oRet = ArrayList()

        cpo = ContentProviderOperation.newInsert(MSMMessage.CONTENT_URI)
        cpo.withValues(getContentValues())
        cpo.withYieldAllowed(true)

        oRet.add(cpo.build())

        return oRet
    }

    /**
     * Passes only when neither date nor message is empty according to AppString.isEmpty. Both are
     * checked through their getters, which never return null.
     */
    override fun validate(context: Context): Boolean {

        return if (!AppString.isEmpty(date) && !AppString.isEmpty(message)) {
            true
        } else {
            false
        }
    }

    override fun toString(): String {
        return javaClass.simpleName + "{\n messageID=" + messageID + ",\n relationID=" + relationID + ",\n relationType=" + relationType + ",\n date=" + date + ",\n priority=" + priority + ",\n status=" + status + ",\n message=" + message + "} " + super.toString()
    }

    companion object {

        var TABLE_NAME = "message"
            private set

        var COLUMN_PREFIX = "message_"
            private set

        /**
         * Declared without an initializer because it is assigned in the init block below.
         */
        val CONTENT_URI: Uri

        /*
        vnd.android.cursor.dir/vnd.lt.cyvania.mobilesalesman.<TABLE_NAME>
     */
        var CONTENT_TYPE = "vnd.android.cursor.dir/vnd." + DbModel.AUTHORITY + "." + MSMMessage.TABLE_NAME
            private set

        /*
        vnd.android.cursor.item/vnd.lt.cyvania.mobilesalesman.<TABLE_NAME>
     */
        var CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd." + DbModel.AUTHORITY + "." + MSMMessage.TABLE_NAME
            private set

        var INTENT_FILTER = "lt.cyvania.mobilesalesman.MSMMessage"
            private set

        /*
        JSON names
     */
        var jArray = "messages"
            private set
        private var jMessageId = "id"
        private var jRelationId = "rel_id"
        private var jRelationType = "rel_type"
        private var jDate = "date"
        private var jPriority = "priority"
        private var jStatus = "status"
        private var jMessage = "message"
        var jTimeStamp = "timestamp"
            private set

        /**
         * Initializers in the companion run in text order, so TABLE_NAME (declared above) is
         * already set when the URI is built here.
         */
        init {
            CONTENT_URI = Uri.parse("content://" + DbModel.AUTHORITY + "/" + MSMMessage.TABLE_NAME)
        }

        /**
         * Because of IF NOT EXISTS, running this on an existing table changes nothing. _id, as
         * INTEGER PRIMARY KEY, is SQLite's rowid alias and gets a value when an insert leaves it
         * out. Status defaults to 0 (NEW). The statement is logged with Api.LOG_TAG before it
         * runs.
         */
        fun getCreatedScript(db: SQLiteDatabase) {

            var sql = ""

            sql = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" + Columns._ID + " INTEGER PRIMARY KEY , " + Columns.CREATED + " INTEGER, " + Columns.MODIFIED + " INTEGER, " + Columns.SYNC_REQUIRED + " INTEGER DEFAULT 0, " + Columns.UPDATE_REQUIRED + " INTEGER DEFAULT 0, " + Columns.ID + " INTEGER, " + Columns.RELATION_ID + " INTEGER, " + Columns.RELATION_TYPE + " INTEGER, " + Columns.DATE + " TEXT, " + Columns.PRIORITY + " INTEGER, " + Columns.STATUS + " INTEGER DEFAULT 0, " + Columns.MESSAGE + " TEXT);"

            AppLog.d(Api.LOG_TAG + sql)

            db.execSQL(sql)
        }

        fun getIndexScript() {
            // This table has no indexes
        }

        /**
         * Removes every row but keeps the table and its schema.
         */
        fun getDeleteAllScript(db: SQLiteDatabase) {

            db.execSQL("DELETE FROM " + TABLE_NAME)
        }

        /**
         * Reads the row at the cursor's current position, so the caller must move the cursor
         * first. Created and modified become "" when null, and update_required is not read.
         */
        fun newInstance(c: Cursor): MSMMessage {

            val oRet = MSMMessage()

            oRet.setAutoIncrementId(AppCursor.getLong(c, MSMMessage.Columns._ID))
            oRet.setCreated(AppCursor.getString(c, MSMMessage.Columns.CREATED) ?: "")
            oRet.setModified(AppCursor.getString(c, MSMMessage.Columns.MODIFIED) ?: "")
            oRet.setSyncRequired(AppCursor.getInt(c, MSMMessage.Columns.SYNC_REQUIRED))
            oRet.messageID = AppCursor.getLong(c, MSMMessage.Columns.ID)
            oRet.relationID = AppCursor.getLong(c, MSMMessage.Columns.RELATION_ID)
            oRet.relationType = AppCursor.getInt(c, MSMMessage.Columns.RELATION_TYPE)
            oRet.date = AppCursor.getString(c, MSMMessage.Columns.DATE)
            oRet.priority = AppCursor.getInt(c, MSMMessage.Columns.PRIORITY)
            oRet.status = AppCursor.getInt(c, MSMMessage.Columns.STATUS)
            oRet.message = AppCursor.getString(c, MSMMessage.Columns.MESSAGE)

            return oRet
        }

        /**
         * Only route to the protected JSON constructor from outside the class.
         */
        @Throws(JSONException::class)
        fun newInstance(json: JSONObject): MSMMessage {

            return MSMMessage(json)
        }
    }
}
