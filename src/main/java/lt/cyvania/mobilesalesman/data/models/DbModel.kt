package lt.cyvania.mobilesalesman.data.models

import android.content.ContentProviderOperation
import android.content.ContentValues
import android.content.Context
import android.provider.BaseColumns
import java.text.SimpleDateFormat
import java.util.Calendar

/**
 * Base class for content provider models
 */
abstract class DbModel(var autoIncrementId: Long = 0
) {
    companion object{
        val AUTHORITY = "lt.cyvania.mobilesalesman"
        val DATA_SAVED = 1
    }

    // Base column names
    open class Columns protected constructor() : BaseColumns  {
        companion object {
            val _ID = BaseColumns._ID
            val CREATED = "created"
            val MODIFIED = "modified"
            val SYNC_REQUIRED = "sync_required"
            val UPDATE_REQUIRED = "update_required"
        }

    }

    interface UriPath{
        companion object {
            val JOIN_RELATION = "join_relation"
            val LANGUAGE = "language"
        }
    }

    var created: String = ""
    var modified: String = ""
    var isPartialUpdate: Boolean = false
    protected var syncRequired = 0
    protected var updateRequired = 0

    /**
     * Method for creating content provider operations for batch insert
     *
     * This operation needs to be overridden in every class which extends this class
     * @param context Context
     * @return list of content provider operations or null
     */
    abstract fun getBatch(context: Context): java.util.ArrayList<ContentProviderOperation>?

    /**
     * Method for filling create/update contentValues
     * @param values ContentValues
     */
    abstract fun fillContentValues(values: ContentValues)

    /**
     * Method validates if all model data is ok
     * @param context Context
     * @return Boolean true if data is valid
     */
    abstract fun validate(context: Context): Boolean

    val contentValues: ContentValues @JvmName("contentValuesProperty") get() = getContentValues()

    /**
     * Method for creating content values of model data
     * @return ContentValues
     */
    fun getContentValues(): ContentValues{
        // Every call sets modified to the current time; created is set only while it is still
        // empty, so an update built from this keeps the stored created value.
        modified = getNowDate()
        if (created.isEmpty()) created = modified
        val values = ContentValues()
        // The default 0 leaves _ID out, so the provider assigns it; only a positive id is written.
        if (autoIncrementId > 0) {
            values.put(Columns._ID, autoIncrementId)
        }

        values.put(Columns.CREATED, created)
        values.put(Columns.MODIFIED, modified)
        values.put(Columns.SYNC_REQUIRED, syncRequired)
        values.put(Columns.UPDATE_REQUIRED, updateRequired)
        // Runs after the base columns are put, so a subclass writing the same key replaces the
        // base value.
        fillContentValues(values)
        return values
    }

    /**
     * Method for getting current date in specific format
     * @return current date in specific format
     */
    fun getNowDate(): String {
        val cal = Calendar.getInstance()
        // The pattern is 24-hour local time in the device's default time zone, always 19
        // characters, with no zone offset.
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        return sdf.format(cal.time).toString()
    }

    @JvmName("getAutoIncrementIdFunction") fun getAutoIncrementId(): Long = autoIncrementId
    @JvmName("setAutoIncrementIdFunction") fun setAutoIncrementId(value: Long) { autoIncrementId = value }
    @JvmName("setCreatedFunction") fun setCreated(value: String) { created = value }
    @JvmName("setModifiedFunction") fun setModified(value: String) { modified = value }
    @JvmName("setSyncRequiredFunction") fun setSyncRequired(value: Int) { syncRequired = value }
    @JvmName("setUpdateRequiredFunction") fun setUpdateRequired(value: Int) { updateRequired = value }

    /**
     * Stored as 1 or 0 because the flag columns hold integers.
     */
    fun setSyncRequired(value: Boolean){
        if(value){
            syncRequired = 1
        }else{
            syncRequired = 0
        }
    }

    fun setUpdateRequired(value: Boolean) {
        if(value){
            updateRequired = 1
        }else{
            updateRequired = 0
        }
    }

    override fun toString(): String {
        return "DbModel{" +
                "\n autoIncrementId=" + autoIncrementId +
                ",\n modified=" + modified +
                ",\n created=" + created +
                ",\n syncRequired=" + syncRequired +
                ",\n updateRequired=" + updateRequired +
                "} "
    }

}
