/*
 * Maps a questionnaire record between server JSON, a SQLite table and content-provider operations.
 * JSON from the web service enters through newInstance(json) and the protected constructor. Rows
 * read back come through newInstance(cursor). fillContentValues and getBatch turn an instance into
 * an insert against CONTENT_URI. getCreatedScript must run before any insert or query so the table
 * exists. Column names carry the questionnaire_ prefix, except the shared bookkeeping ones, while
 * JSON keys use their own names, so the two mappings are kept apart.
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

class MSMQuestionnaire : DbModel
{
    // Text values kept in the group column and field; nothing here checks that a stored group is
    // one of them.
    object Groups
    {
        val MERCHANDISING = "MERCHANDISING"
        val CUSTOMER = "CUSTOMER"
    }

    // The private constructor keeps this a holder of names only. The five bookkeeping columns stay
    // unprefixed, and the rest gain the prefix, so SEQ_NO becomes "questionnaire_seq_no".
    class Columns private constructor() : DbModel.Columns()
    {
        companion object
        {
            val CREATED = "created"
            val MODIFIED = "modified"
            val SYNC_REQUIRED = "sync_required"
            val UPDATE_REQUIRED = "update_required"
            val _ID = "_id"
            val SEQ_NO = MSMQuestionnaire.COLUMN_PREFIX + "seq_no"
            val QUESTIONNAIRE_ID = MSMQuestionnaire.COLUMN_PREFIX + "questionnaire_id"
            val TITLE = MSMQuestionnaire.COLUMN_PREFIX + "title"
            val GROUP = MSMQuestionnaire.COLUMN_PREFIX + "group"
            val TYPE = MSMQuestionnaire.COLUMN_PREFIX + "type"
            val IMAGE_ENABLED = MSMQuestionnaire.COLUMN_PREFIX + "image_enabled"
            val START_DATE = MSMQuestionnaire.COLUMN_PREFIX + "start_date"
            val END_DATE = MSMQuestionnaire.COLUMN_PREFIX + "end_date"
            val EMAIL_REQUIRED = MSMQuestionnaire.COLUMN_PREFIX + "email_required"
        }
    }

    companion object
    {
        val TABLE_NAME = "questionnaire"
        val COLUMN_PREFIX = "questionnaire_"
        val CONTENT_URI = Uri.parse("content://" + DbModel.AUTHORITY + "/" + TABLE_NAME)
        val CONTENT_URI_JOIN_RELATION = CONTENT_URI.buildUpon().appendPath(UriPath.JOIN_RELATION).build()
        val CONTENT_TYPE = "vnd.android.cursor.dir/vnd." + DbModel.AUTHORITY + "." + TABLE_NAME
        val CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd." + DbModel.AUTHORITY + "." + TABLE_NAME

        // Json keys
        val jSeqNo = "seq_no"
        // Only this key matches its column name exactly; the others differ, for example "seq_no"
        // versus the column "questionnaire_seq_no".
        val jID = "questionnaire_id"
        val jTitle = "questionnaire_title"
        val jGroup = "questionnaire_group"
        val jType = "questionnaire_type"
        val jImageEnabled = "image_enabled"
        val jStartDate = "start_date"
        val jEndDate = "end_date"
        val jEmailRequired = "email_required"

        fun getCreatedScript(db: SQLiteDatabase)
        {
            // IF NOT EXISTS makes a repeat call a no-op. It never alters an existing table, so a
            // new column needs its own migration step.
            val sql = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" +
                    Columns._ID + " INTEGER PRIMARY KEY , " +
                    Columns.CREATED + " INTEGER, " +
                    Columns.MODIFIED + " INTEGER, " +
                    Columns.SYNC_REQUIRED + " INTEGER DEFAULT 0, " +
                    Columns.UPDATE_REQUIRED + " INTEGER DEFAULT 0, " +
                    Columns.SEQ_NO + " INTEGER DEFAULT 0, " +
                    Columns.QUESTIONNAIRE_ID + " INTEGER, " +
                    Columns.TITLE + " TEXT, " +
                    Columns.GROUP + " TEXT, " +
                    Columns.TYPE + " TEXT, " +
                    Columns.IMAGE_ENABLED + " INTEGER DEFAULT 0, " +
                    Columns.START_DATE + " TEXT DEFAULT NULL, " +
                    Columns.END_DATE + " TEXT DEFAULT NULL, " +
                    Columns.EMAIL_REQUIRED + " INTEGER DEFAULT 0);"
            AppLog.d(Api.LOG_TAG + sql)
            db.execSQL(sql)
        }

        fun getIndexScript()
        {

        }

        // Reads columns by name, so the cursor's projection must include them. A null created or
        // modified is turned into an empty string, while the other text fields stay nullable.
        fun newInstance(c: Cursor): MSMQuestionnaire
        {
            val questionnaire = MSMQuestionnaire()
            questionnaire.autoIncrementId = AppCursor.getLong(c, Columns._ID)
            questionnaire.created = AppCursor.getString(c, Columns.CREATED) ?: ""
            questionnaire.modified = AppCursor.getString(c, Columns.MODIFIED) ?: ""
            questionnaire.syncRequired = AppCursor.getInt(c, Columns.SYNC_REQUIRED)
            questionnaire.updateRequired = AppCursor.getInt(c, Columns.UPDATE_REQUIRED)
            questionnaire.seqNo = AppCursor.getInt(c, Columns.SEQ_NO)
            questionnaire.questionnaireId = AppCursor.getLong(c, Columns.QUESTIONNAIRE_ID)
            questionnaire.title = AppCursor.getString(c, Columns.TITLE)
            questionnaire.group = AppCursor.getString(c, Columns.GROUP)
            questionnaire.type = AppCursor.getString(c, Columns.TYPE)
            questionnaire.imageEnabled = AppCursor.getInt(c, Columns.IMAGE_ENABLED)
            questionnaire.startDate = AppCursor.getString(c, Columns.START_DATE)
            questionnaire.endDate = AppCursor.getString(c, Columns.END_DATE)
            questionnaire.emailRequired = AppCursor.getInt(c, Columns.EMAIL_REQUIRED)
            return questionnaire
        }

        // The JSON constructor is protected, so code outside this class and its subclasses builds
        // instances from JSON through here.
        @Throws(JSONException::class)
        fun newInstance(json: JSONObject): MSMQuestionnaire
        {
            return MSMQuestionnaire(json)
        }
    }

    var seqNo: Int = 0
    var questionnaireId: Long? = null
    var title: String? = null
    var group: String? = null
    var type: String? = null
    // Stored as 0 or 1 to match the INTEGER column. The boolean views below treat only exactly 1
    // as true, so a value of 2 reads as false.
    var imageEnabled: Int = 0
    var startDate: String? = null
    var endDate: String? = null
    var emailRequired: Int = 0

    val isImageEnabled get() = imageEnabled == 1
    val isEmailRequired get() = emailRequired == 1

    constructor(): super()
    @Throws(JSONException::class)
    protected constructor(json: JSONObject): super()
    {
        // Only server fields are filled here. The row id, created, modified and the sync flags
        // keep whatever the no-argument base constructor leaves.
        seqNo = AppJson.getInt(json, jSeqNo)
        questionnaireId = AppJson.getLong(json, jID)
        title = AppJson.getString(json, jTitle)
        group = AppJson.getString(json, jGroup)
        type = AppJson.getString(json, jType)
        imageEnabled = AppJson.getInt(json, jImageEnabled)
        startDate = AppJson.getString(json, jStartDate)
        endDate = AppJson.getString(json, jEndDate)
        emailRequired = AppJson.getInt(json, jEmailRequired)
    }

    // Writes only this table's own columns. A null questionnaireId or text field is stored as SQL
    // NULL, so the column defaults do not apply to these fields.
    override fun fillContentValues(values: ContentValues)
    {
        values.put(Columns.SEQ_NO, seqNo)
        values.put(Columns.QUESTIONNAIRE_ID, questionnaireId)
        values.put(Columns.TITLE, title)
        values.put(Columns.GROUP, group)
        values.put(Columns.TYPE, type)
        values.put(Columns.IMAGE_ENABLED, imageEnabled)
        values.put(Columns.START_DATE, startDate)
        values.put(Columns.END_DATE, endDate)
        values.put(Columns.EMAIL_REQUIRED, emailRequired)
    }

    @Throws(JSONException::class)
    fun toJSON(): JSONObject
    {
        val json = JSONObject()

        return json
    }

    override fun getBatch(context: Context): ArrayList<ContentProviderOperation>?
    {
        val batch = ArrayList<ContentProviderOperation>()
        var op: ContentProviderOperation.Builder? = null

        // withYieldAllowed(true) lets the provider yield its transaction at this operation when
        // the batch is applied with other operations.
        op = ContentProviderOperation.newInsert(CONTENT_URI)
        op.withValues(contentValues)
        op.withYieldAllowed(true)
        batch.add(op.build())

        // Always a one-element list with a single insert and never null, despite the nullable
        // return type.
        return batch
    }

    override fun validate(context: Context): Boolean
    {
        // Requires questionnaireId to be set and not below zero, and type and title to be
        // non-empty. For example, id 0 with type "A" and title "" gives false, and id -1 gives
        // false whatever the text fields hold.
        return ((questionnaireId!! > -1) && (!type.isNullOrEmpty()) && (!title.isNullOrEmpty()))
    }

    override fun toString(): String
    {
        // Spreads each field over its own line and then appends the base class's text.
        return javaClass.simpleName + "{\n seqNo=" + seqNo + ",\n questionnaireId=" + questionnaireId + ",\n title=" + title + ",\n group=" + group + ",\n type=" + type + ",\n imageEnabled=" + imageEnabled + ",\n startDate=" + startDate + ",\n endDate=" + endDate + ",\n emailRequired=" + emailRequired + "} " + super.toString()
    }

    fun describeContents(): Int
    {
        return 0
    }
}
