/*
 * MSMDocument carries one file record between server JSON, a local SQLite table and an outgoing
 * JSON upload. A record is built from server JSON with newInstance(base_url, json) or from a table
 * row with newInstance(curs). It is stored through fillContentValues and getBatch as a single
 * insert against CONTENT_URI. For upload, toJSON reads the file at mLocalFilePath fully into
 * memory and embeds it as Base64. getCreatedScript builds the table whose names come from Columns,
 * which every read and write here relies on.
 */
package lt.cyvania.mobilesalesman.data.models

import android.annotation.SuppressLint
import android.content.ContentProviderOperation
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import lt.cyvania.mobilesalesman.webservices.Api
import lt.cyvania.utils.AppCursor
import lt.cyvania.utils.AppJson
import lt.cyvania.utils.AppLog
import lt.cyvania.utils.AppString
import android.util.Base64
import org.json.JSONException
import org.json.JSONObject

/**
 * Suppresses Android lint's check for a Parcelable CREATOR field on this class.
 */
@SuppressLint("ParcelCreator")
class MSMDocument : DbModel {

    var relationId: String? = null
    var fileName: String? = null
    /**
     * A null date reads back as "-", so fillContentValues stores "-" rather than NULL and toString
     * prints "-".
     */
    var date: String? = null
        get() = field ?: "-"
    var fileId: Long = 0
    var fileURL: String? = null
    var mLocalFilePath: String? = null
    var fileType = 0
    var imagePlace = 0
    var hasCRMID = 0

    constructor() : super() {}
    /**
     * Used only by newInstance(curs), which passes the relation id through !!, so a row with a
     * NULL relation id throws NullPointerException there.
     */
    private constructor(_id: String) {
        relationId = _id
    }

    @Throws(JSONException::class)
    protected constructor(base_url: String, json: JSONObject) {
        relationId = AppJson.getString(json, jRelationId)
        fileName = AppJson.getString(json, jFilename)
        date = AppJson.getString(json, jDate)
        fileId = AppJson.getLong(json, jFileId)
        // The two strings are joined with no separator, so base_url "B" and file_url "a.jpg" give
        // "Ba.jpg"; any slash must already be in one of them.
        fileURL = base_url + AppJson.getString(json, jFileURL)
        fileType = AppJson.getInt(json, jFileType)
    }

    /**
     * Writes all nine document columns on every call, so JSON-parsed records store a NULL local
     * path and 0 for image place and CRM flag.
     */
    override fun fillContentValues(values: ContentValues) {
        values.put(Columns.RELATION_ID, relationId)
        values.put(Columns.FILENAME, fileName)
        values.put(Columns.DATE, date)
        values.put(Columns.FILE_ID, fileId)
        values.put(Columns.FILE_URL, fileURL)
        values.put(Columns.FILE_LOCAL, mLocalFilePath)
        values.put(Columns.FILE_TYPE, fileType)
        values.put(Columns.IMAGE_PLACE, imagePlace)
        values.put(Columns.HAS_CRM_ID, hasCRMID)
    }

    /**
     * Reads the whole file in 1024-byte chunks: a 2500-byte file takes reads of 1024, 1024 and 452
     * bytes, then -1 ends the loop. Any exception, including the NullPointerException from a null
     * path, is logged and gives null.
     */
    private val documentByteArray: ByteArray?
        private get() {
            try {
                val f = File(mLocalFilePath!!)
                FileInputStream(f).use { fis ->
                    val bos = ByteArrayOutputStream()
                    val buf = ByteArray(1024)
                    var bytesRead = fis.read(buf)
                    while (bytesRead != -1) {
                        bos.write(buf, 0, bytesRead)
                        bytesRead = fis.read(buf)
                    }
                    return bos.toByteArray()
                }
            } catch (e: Exception) {
                AppLog.d("getDocumentByteArray exception -> $e")
                AppLog.e(e)
            }
            return null
        }

    @Throws(JSONException::class)
    fun toJSON(): JSONObject {
        val json = JSONObject()
        json.put(jRelationId, relationId)
        // Sends the base name of the local file under "file_name", not the stored fileName; a null
        // mLocalFilePath throws here before the file is read.
        json.put(jFileName, File(mLocalFilePath!!).name)
        json.put(jImagePlace, imagePlace)
        // Base64 grows the payload by a third, so a 3 MB file becomes about 4 MB of text, all held
        // in memory at once.
        // A file that can't be read fails here under its own name, not as a null inside Base64.
        json.put(jDocument, Base64.encodeToString(documentByteArray ?: throw IOException("Cannot read $mLocalFilePath"), Base64.DEFAULT))
        return json
    }

    /**
     * Returns a list holding one insert of contentValues into CONTENT_URI; yield is allowed so a
     * provider running many such batches may pause between operations.
     */
    override fun getBatch(context: Context): ArrayList<ContentProviderOperation>? {
        val batch = ArrayList<ContentProviderOperation>()
        var builder = ContentProviderOperation.newInsert(CONTENT_URI)
        builder.withValues(contentValues)
        builder.withYieldAllowed(true)
        batch.add(builder.build())
        return batch
    }

    /**
     * Only a non-null, non-empty relation id passes; no other field is checked.
     */
    override fun validate(context: Context): Boolean {
        return relationId != null && relationId!!.length > 0
    }

    override fun toString(): String {
        return javaClass.simpleName + "{"+"\n" +
                " relationId=" + relationId+",\n" +
                " filename=" + fileName+",\n" +
                " date=" + date+",\n" +
                " fileId=" + fileId+",\n" +
                " fileURL=" + fileURL+",\n" +
                " fileLOCAL=" + mLocalFilePath+",\n" +
                " fileType=" + fileType+",\n" +
                " hasCRMID=" + hasCRMID+"}"+" "+super.toString()
    }

    /**
     * For fileURL "a b.jpg" this gives "a%20b.jpg?h=1024&w=768"; only spaces are escaped, and a
     * null or empty URL gives null.
     */
    val bigSizeUrl: String?
        get() {
            if (fileURL == null || fileURL!!.length == 0) return null
            val b = StringBuilder()
            b.append(fileURL!!.replace(" ", "%20"))
            b.append("?h=1024&w=768")
            return b.toString()
        }

    /**
     * True only when AppString.isEmpty reports the path as non-empty and a file exists at it; any
     * exception is logged and gives false.
     */
    fun hasLocalFile(): Boolean {
        try {
            if (!AppString.isEmpty(mLocalFilePath)) return File(mLocalFilePath?:"").exists()
            if (mLocalFilePath == null || mLocalFilePath!!.length == 0) return false
        } catch (e: Exception) {
            AppLog.e(e)
        }
        return false
    }

    /**
     * The first five names are bare base columns, while the rest carry the "document_" prefix, so
     * RELATION_ID is "document_relation_id". The private constructor keeps the class from being
     * created.
     */
    class Columns private constructor() : DbModel.Columns() {
        companion object {
            val CREATED = "created"
            val MODIFIED = "modified"
            val _ID = "_id"
            val SYNC_REQUIRED = "sync_required"
            val UPDATE_REQUIRED = "update_required"

            val RELATION_ID = COLUMN_PREFIX + "relation_id"
            val FILENAME = COLUMN_PREFIX + "filename"
            val DATE = COLUMN_PREFIX + "date"
            /**
             * This is the file's own id column, "document_id", apart from the "_id" row key.
             */
            val FILE_ID = COLUMN_PREFIX + "id"
            val FILE_URL = COLUMN_PREFIX + "url"
            val FILE_LOCAL = COLUMN_PREFIX + "local"
            val FILE_TYPE = COLUMN_PREFIX + "type"
            val IMAGE_PLACE = COLUMN_PREFIX + "image_place"
            val HAS_CRM_ID = COLUMN_PREFIX + "has_crm_id"
        }
    }

    object Types {
        val IMAGE = 0
        val LOGO = 1
        val DOCUMENT = 2
    }

    companion object {
        val TABLE_NAME = "document"
        val COLUMN_PREFIX = TABLE_NAME + "_"
        val CONTENT_URI = Uri.parse("content://" + DbModel.AUTHORITY + "/" + TABLE_NAME)
        val CONTENT_URI_JOIN_RELATION = CONTENT_URI.buildUpon().appendPath(DbModel.UriPath.JOIN_RELATION).build()
        /**
         * These are the list and single-row MIME types for this table, in the vnd.android.cursor
         * dir and item forms.
         */
        val CONTENT_TYPE = "vnd.android.cursor.dir/vnd." + DbModel.AUTHORITY + "." + TABLE_NAME
        val CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd." + DbModel.AUTHORITY + "." + TABLE_NAME

        /**
         * Incoming JSON uses "filename" (jFilename) while toJSON writes "file_name" (jFileName),
         * so the two near-identical keys must not be swapped.
         */
        private val jRelationId = "relation_id"
        private val jFilename = "filename"
        private val jDate = "date"
        private val jFileId = "file_id"
        private val jFileURL = "file_url"
        private val jFileType = "file_type"
        private val jFileName = "file_name"
        private val jImagePlace = "image_place"
        private val jDocument = "document"

        /**
         * Restores the base sync and update flags and the row id, then every document column, from
         * the row the cursor exposes.
         */
        fun newInstance(curs: Cursor): MSMDocument {
            val instance = MSMDocument(lt.cyvania.utils.AppCursor.getString(curs, Columns.RELATION_ID)!!)
            instance.setAutoIncrementId(lt.cyvania.utils.AppCursor.getLong(curs, Columns._ID))
            instance.setSyncRequired(lt.cyvania.utils.AppCursor.getInt(curs, Columns.SYNC_REQUIRED))
            instance.setUpdateRequired(lt.cyvania.utils.AppCursor.getInt(curs, Columns.UPDATE_REQUIRED))

            instance.fileId = (lt.cyvania.utils.AppCursor.getLong(curs, Columns.FILE_ID))
            instance.fileName = (lt.cyvania.utils.AppCursor.getString(curs, Columns.FILENAME))
            instance.date = lt.cyvania.utils.AppCursor.getString(curs, Columns.DATE)
            instance.fileURL = (lt.cyvania.utils.AppCursor.getString(curs, Columns.FILE_URL))
            instance.mLocalFilePath = (lt.cyvania.utils.AppCursor.getString(curs, Columns.FILE_LOCAL))
            instance.fileType = (lt.cyvania.utils.AppCursor.getInt(curs, Columns.FILE_TYPE))
            instance.imagePlace = (lt.cyvania.utils.AppCursor.getInt(curs, Columns.IMAGE_PLACE))
            instance.hasCRMID =( lt.cyvania.utils.AppCursor.getInt(curs, Columns.HAS_CRM_ID))

            return instance
        }

        @Throws(JSONException::class)
        fun newInstance(base_url: String, json: JSONObject): MSMDocument {
            return MSMDocument(base_url, json)
        }

        /**
         * With IF NOT EXISTS, running this again on an existing table does nothing, and a table
         * created earlier gains no columns added here later.
         */
        fun getCreatedScript(db: SQLiteDatabase) {
            val builder = StringBuilder()
            builder.append("CREATE TABLE IF NOT EXISTS ")
                    .append(TABLE_NAME)
                    .append("(")
                    .append(Columns._ID).append(" INTEGER PRIMARY KEY , ")
                    .append(Columns.CREATED).append(" INTEGER, ")
                    .append(Columns.MODIFIED).append(" INTEGER, ")
                    .append(Columns.SYNC_REQUIRED).append(" INTEGER DEFAULT 0, ")
                    .append(Columns.UPDATE_REQUIRED).append(" INTEGER DEFAULT 0, ")
                    .append(Columns.RELATION_ID).append(" TEXT, ")
                    .append(Columns.FILENAME).append(" TEXT, ")
                    .append(Columns.DATE).append(" TEXT, ")
                    .append(Columns.FILE_ID).append(" INTEGER, ")
                    .append(Columns.FILE_URL).append(" TEXT DEFAULT NULL, ")
                    .append(Columns.FILE_LOCAL).append(" TEXT DEFAULT NULL, ")
                    .append(Columns.FILE_TYPE).append(" INTEGER, ")
                    .append(Columns.IMAGE_PLACE).append(" INTEGER, ")
                    .append(Columns.HAS_CRM_ID).append(" INTEGER DEFAULT 0")
                    .append(");")
            // The full statement is logged with the Api.LOG_TAG prefix before it runs.
            AppLog.d(Api.LOG_TAG + builder.toString())
            db.execSQL(builder.toString())
        }

        val indexScript: Unit
            get() {
            }
    }
}
