/*
 * Maps customer relation records between a SQLite table, a content provider and JSON. The
 * companion creates the table, exposes its content URI and MIME types, and builds instances from
 * either a Cursor row or a JSONObject. Instances write their three own fields into ContentValues,
 * and getBatch wraps the inherited contentValues in a single insert against CONTENT_URI.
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

@SuppressLint("ParcelCreator")
class MSMCustomerRelation : DbModel() {
    /**
     * Base columns stay unprefixed, while the three own columns carry COLUMN_PREFIX, so
     * CUSTOMER_ID becomes "customer_relation_customer_id".
     */
    class Columns private constructor() : DbModel.Columns() {
        companion object {
            val CREATED = "created"
            val MODIFIED = "modified"
            val SYNC_REQUIRED = "sync_required"
            val UPDATE_REQUIRED = "update_required"
            val _ID = "_id"
            val CUSTOMER_ID = MSMCustomerRelation.Companion.COLUMN_PREFIX + "customer_id"
            val RECORD_ID = MSMCustomerRelation.Companion.COLUMN_PREFIX + "record_id"
            val MANDATORY = MSMCustomerRelation.Companion.COLUMN_PREFIX + "mandatory"
        }
    }

    var customerId: String? = null
    var recordId: Long? = null
    /**
     * Defaults to 0, which is also the value the JSON reader uses when the key is absent.
     */
    var mandatory: Int = 0

    /**
     * Puts only the three relation columns; the created, modified and flag columns are not written
     * here.
     */
    override fun fillContentValues(values: ContentValues) {
        values.put(MSMCustomerRelation.Columns.CUSTOMER_ID, customerId)
        values.put(MSMCustomerRelation.Columns.RECORD_ID, recordId)
        values.put(MSMCustomerRelation.Columns.MANDATORY, mandatory)
    }

    /**
     * Returns true for every instance, so no relation is rejected.
     */
    override fun validate(context: Context): Boolean {
        return true
    }

    /**
     * Returns a list with exactly one insert; allowing a yield lets the provider yield between
     * operations when this is applied as part of a larger batch.
     */
    override fun getBatch(context: Context): ArrayList<ContentProviderOperation> {
        val operations = ArrayList<ContentProviderOperation>()
        val builder = ContentProviderOperation.newInsert(MSMCustomerRelation.Companion.CONTENT_URI)
        builder.withValues(contentValues)
        builder.withYieldAllowed(true)
        operations.add(builder.build())
        return operations
    }

    companion object {
        val TABLE_NAME = "customer_relation"
        val COLUMN_PREFIX = TABLE_NAME + "_"

        val CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + MSMCustomerRelation.Companion.TABLE_NAME)
        val CONTENT_TYPE = "vnd.android.cursor.dir/vnd.$AUTHORITY.$TABLE_NAME"
        val CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.$AUTHORITY.$TABLE_NAME"

        /**
         * Key under which a JSON payload holds the array of relation objects.
         */
        val jArray = "customer_relations"

        private val jCustomerID = "customer_id"
        private val jRecordID = "record_id"
        private val jMandatory = "mandatory"


        fun getCreatedScript(db: SQLiteDatabase) {
            // IF NOT EXISTS lets this run on every open without failing; the sync and update flags
            // default to 0 for rows inserted without them.
            val createQuery = "CREATE TABLE IF NOT EXISTS " + MSMCustomerRelation.Companion.TABLE_NAME + "(" + Columns._ID + " INTEGER PRIMARY KEY , " + Columns.CREATED + " INTEGER, " + Columns.MODIFIED + " INTEGER, " + Columns.SYNC_REQUIRED + " INTEGER DEFAULT 0, " + Columns.UPDATE_REQUIRED + " INTEGER DEFAULT 0, " + MSMCustomerRelation.Columns.CUSTOMER_ID + " TEXT, " + MSMCustomerRelation.Columns.RECORD_ID + " INTEGER, " + MSMCustomerRelation.Columns.MANDATORY + " INTEGER);"
            AppLog.d(Api.Companion.LOG_TAG + createQuery)
            db.execSQL(createQuery)
        }

        /**
         * Reads the base columns as well as the own fields; a null created or modified value
         * becomes an empty string.
         */
        fun newInstance(c: Cursor): MSMCustomerRelation {
            val relation = MSMCustomerRelation()
            relation.setAutoIncrementId(AppCursor.getLong(c, Columns._ID))
            relation.setCreated(AppCursor.getString(c, Columns.CREATED) ?: "")
            relation.setModified(AppCursor.getString(c, Columns.MODIFIED) ?: "")
            relation.setSyncRequired(AppCursor.getInt(c, Columns.SYNC_REQUIRED))
            relation.setUpdateRequired(AppCursor.getInt(c, Columns.UPDATE_REQUIRED))
            relation.customerId = AppCursor.getString(c, MSMCustomerRelation.Columns.CUSTOMER_ID)
            relation.recordId = AppCursor.getLong(c, MSMCustomerRelation.Columns.RECORD_ID)
            relation.mandatory = AppCursor.getInt(c, MSMCustomerRelation.Columns.MANDATORY)
            return relation
        }

        /**
         * Fills only the three relation fields, so id, timestamps and flags keep their defaults.
         * optInt yields 0 when mandatory is missing or not numeric.
         */
        @Throws(JSONException::class)
        fun newInstance(json: JSONObject): MSMCustomerRelation {
            val relation = MSMCustomerRelation()
            relation.customerId = AppJson.getString(json, jCustomerID)
            relation.recordId = AppJson.getLong(json, jRecordID)
            relation.mandatory = json.optInt(jMandatory, 0)
            return relation
        }

        // This table has no index.
        fun getIndexScript() {
        }
    }

    /**
     * Prints customerId and recordId, then appends the base class text.
     */
    override fun toString(): String {
        return (javaClass.simpleName + "{\n" + " customerId=" + customerId + ",\n"
                + " recordId=" + recordId + "}" + " " + super.toString())
    }
}
