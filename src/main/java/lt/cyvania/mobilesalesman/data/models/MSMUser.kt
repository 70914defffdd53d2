/*
 * Maps a user record between three forms: a JSON object from the web service, a row in the SQLite
 * user table, and content-provider insert operations. Rows become objects through the cursor
 * factory. JSON becomes an object through the JSON factory, which then attaches an owner id.
 * Objects are written back through fillContentValues and getBatch. The companion also creates the
 * table and a unique index on the user id column, which dropIndex removes.
 */
package lt.cyvania.mobilesalesman.data.models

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

import org.json.JSONObject

@Suppress("UNUSED")
class MSMUser private constructor(_ownerId: Long?) : DbModel() {

    //Db
    class Columns private constructor() : DbModel.Columns() {
        companion object {
            val _ID: String = DbModel.Columns._ID
            val CREATED: String = DbModel.Columns.CREATED
            val MODIFIED: String = DbModel.Columns.MODIFIED
            val SYNC_REQUIRED: String = DbModel.Columns.SYNC_REQUIRED
            val UPDATE_REQUIRED: String = DbModel.Columns.UPDATE_REQUIRED

            /**
             * Each column name gets the table prefix, so USER_ID becomes "user_user_id".
             */
            val USER_ID: String = COLUMN_PREFIX + "user_id"
            val OWNER_ID: String = COLUMN_PREFIX + "owner_id"
            val NAME: String = COLUMN_PREFIX + "name"
            /**
             * The schema and every query use this column name exactly as spelled, so changing it
             * alters the table layout.
             */
            val SURNAME: String = COLUMN_PREFIX + "surename"
            val IS_ACTIVE: String = COLUMN_PREFIX + "is_active"
            val COLLECTED_MONEY: String = COLUMN_PREFIX + "collected_money"
            val MONEY_RESET_TIME: String = COLUMN_PREFIX + "money_reset_time"
        }
    }

    //Table init parameters
    companion object {
        val TABLE_NAME = "user"
        val COLUMN_PREFIX: String = TABLE_NAME + "_"
        val CONTENT_URI: Uri = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME)
        val CONTENT_TYPE: String = "vnd.android.cursor.dir/vnd." + AUTHORITY + "." + TABLE_NAME
        val CONTENT_ITEM_TYPE: String = "vnd.android.cursor.item/vnd." + AUTHORITY + "." + TABLE_NAME

        /**
         * CREATE TABLE IF NOT EXISTS leaves an existing table untouched. _ID is INTEGER PRIMARY
         * KEY, so it aliases SQLite's rowid. The two flags default to 0 and the text fields to
         * NULL.
         */
        fun getCreatedScript(db: SQLiteDatabase) {
            val sql = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" +
                Columns._ID + " INTEGER PRIMARY KEY , " +
                Columns.CREATED + " INTEGER, " +
                Columns.MODIFIED + " INTEGER, " +
                Columns.SYNC_REQUIRED + " INTEGER DEFAULT 0, " +
                Columns.UPDATE_REQUIRED + " INTEGER DEFAULT 0, " +
                Columns.USER_ID + " INTEGER, " +
                Columns.OWNER_ID + " INTEGER, " +
                Columns.NAME + " TEXT DEFAULT NULL, " +
                Columns.SURNAME + " TEXT DEFAULT NULL, " +
                Columns.COLLECTED_MONEY + " TEXT DEFAULT NULL, " +
                Columns.MONEY_RESET_TIME + " TEXT DEFAULT NULL, " +
                Columns.IS_ACTIVE + " INTEGER DEFAULT 0);"
            AppLog.d(Api.LOG_TAG + sql)
            db.execSQL(sql)
        }

        fun getIndexScript(db: SQLiteDatabase) {
            // The index is named after the column itself, "user_user_id", which is the name
            // dropIndex uses. Being unique, it rejects a second row with the same non-null user
            // id, while SQLite still allows several NULL ids. Without IF NOT EXISTS, running this
            // twice fails unless the index was dropped in between.
            val sql = "CREATE UNIQUE INDEX " + Columns.USER_ID + " ON " + TABLE_NAME + "(" + Columns.USER_ID + ")"
            db.execSQL(sql)
        }

        fun dropIndex(db: SQLiteDatabase) {
            // The index lives in the main schema, so it is dropped by its own name
            val sql = "DROP INDEX IF EXISTS " + Columns.USER_ID
            db.execSQL(sql)
        }

        //Install parameters
        val jArray = "users"

        /**
         * These are the JSON keys read by the private JSON constructor. Each matches its column's
         * suffix: "user_id" here versus "user_user_id" in the table.
         */
        private const val jUserId = "user_id"
        private const val jName = "name"
        private const val jSurname = "surename"
        private const val jCollectedMoney = "collected_money"
        private const val jMoneyResetTime = "money_reset_time"

        /**
         * Reads the cursor's current row. A null created or modified value becomes an empty
         * string, while the other text fields stay null.
         */
        fun newInstance(c: Cursor): MSMUser {
            val user = MSMUser(AppCursor.getLong(c, Columns.OWNER_ID))
            user.autoIncrementId = AppCursor.getLong(c, Columns._ID)
            user.created = AppCursor.getString(c, Columns.CREATED) ?: ""
            user.modified = AppCursor.getString(c, Columns.MODIFIED) ?: ""
            user.syncRequired = AppCursor.getInt(c, Columns.SYNC_REQUIRED)
            user.updateRequired = AppCursor.getInt(c, Columns.UPDATE_REQUIRED)
            user.userId = AppCursor.getLong(c, Columns.USER_ID)
            user.name = AppCursor.getString(c, Columns.NAME)
            user.surname = AppCursor.getString(c, Columns.SURNAME)
            user.isActive = AppCursor.getInt(c, Columns.IS_ACTIVE)
            user.collectedMoney = AppCursor.getString(c, Columns.COLLECTED_MONEY)
            user.moneyResetTime = AppCursor.getString(c, Columns.MONEY_RESET_TIME)

            return user
        }

        /**
         * The JSON constructor leaves ownerId null, so the caller's value is set afterwards.
         * isActive stays 0 because the JSON is not read for it.
         */
        fun newInstance(json: JSONObject, _ownerId: Long?): MSMUser {
            val employee = MSMUser(json)
            employee.ownerId = _ownerId
            return employee
        }
    }

    //Variables
    var userId: Long? = null
    var ownerId: Long? = _ownerId
    var name: String? = null
    var surname: String? = null
    /**
     * Kept as an integer so it can go straight into the INTEGER column: 1 means active, 0
     * inactive.
     */
    private var isActive: Int = 0
    var collectedMoney: String? = null
    var moneyResetTime: String? = null

    //Getters
    val displayName: String?
        get() {
            // For example, "Ann" and "Lee" give "Ann Lee". "Ann" with a surname that
            // AppString.isEmpty rejects gives "Ann". If both are rejected, the result is null.
            if (!AppString.isEmpty(name) && !AppString.isEmpty(surname)) {
                return "$name $surname"
            } else if (!AppString.isEmpty(name)) {
                return name
            } else if (!AppString.isEmpty(surname)) {
                return surname
            }
            return null
        }

    //Setters
    override fun fillContentValues(values: ContentValues) {

        // Only the user-specific columns are added here. A null field goes in as a null value.
        values.put(Columns.USER_ID, userId)
        values.put(Columns.OWNER_ID, ownerId)
        values.put(Columns.NAME, name)
        values.put(Columns.SURNAME, surname)
        values.put(Columns.IS_ACTIVE, isActive)
        values.put(Columns.COLLECTED_MONEY, collectedMoney)
        values.put(Columns.MONEY_RESET_TIME, moneyResetTime)

    }

    //Main functions
    private constructor(json: JSONObject) : this(null) {
        userId = AppJson.getLong(json, jUserId)
        name = AppJson.getString(json, jName)
        surname = AppJson.getString(json, jSurname)
        collectedMoney = AppJson.getString(json, jCollectedMoney)
        moneyResetTime = AppJson.getString(json, jMoneyResetTime)
    }

    fun toJSON(): JSONObject {
        val json = JSONObject()

        return json
    }

    override fun getBatch(context: Context): ArrayList<ContentProviderOperation>? {
        val ops = ArrayList<ContentProviderOperation>()
        // Yields one insert operation carrying contentValues. Allowing a yield lets the provider
        // commit and yield the transaction at this operation when it runs inside a larger batch.
        val builder = ContentProviderOperation.newInsert(CONTENT_URI)
        builder.withValues(contentValues)
        builder.withYieldAllowed(true)
        ops.add(builder.build())

        return ops
    }

    override fun validate(context: Context): Boolean {
        // Only a missing user id fails validation; the name and money fields may be null.
        return userId != null
    }

    override fun toString(): String {
        return javaClass.simpleName + "{\n userId=" + userId + "\n ownerId=" + ownerId + ",\n name=" + name +
            ",\n surname=" + surname + ",\n isActive=" + isActive + "} " + super.toString()
    }

    /**
     * Converts the flag to the 1 or 0 that the IS_ACTIVE column stores.
     */
    fun setActive(isActiveUser: Boolean) {

        if (isActiveUser) {
            isActive = 1
        } else {
            isActive = 0
        }
    }

    fun describeContents(): Int {
        return 0
    }
}
