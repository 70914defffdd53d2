package lt.cyvania.utils

import android.database.Cursor

import kotlin.jvm.JvmOverloads

/**
 * AppCursor helps with cursor operations.
 *
 */
object AppCursor {
    /**
     * Method helps to get double value from field of cursor.
     *
     * @param cursor cursor to get value from.
     * @param field field to bo get value from.
     * @param value default value in case cursor is invalid.
     * @return value from cursor.
     */
    @JvmOverloads
    fun getDouble(cursor: Cursor, field: String, value: Double = 0.0): Double {
        // @JvmOverloads lets Java callers omit the default. For example, getInt(c, "qty", -1)
        // returns -1 when "qty" is absent or NULL.
        return if (!isValid(cursor, field)) {
            value
        } else cursor.getDouble(cursor.getColumnIndex(field))
    }

    /**
     * Method helps to get float value from field of cursor.
     *
     * @param cursor cursor to get value from.
     * @param field field to bo get value from.
     * @param value default value in case cursor is invalid.
     * @return value from cursor.
     */
    @JvmOverloads
    fun getFloat(cursor: Cursor, field: String, value: Float = 0f): Float {
        return if (!isValid(cursor, field)) {
            value
        } else cursor.getFloat(cursor.getColumnIndex(field))
    }

    /**
     * Method helps to get integer value from field of cursor.
     *
     * @param cursor cursor to get value from.
     * @param field field to bo get value from.
     * @param value default value in case cursor is invalid.
     * @return value from cursor.
     */
    @JvmOverloads
    fun getInt(cursor: Cursor, field: String, value: Int = 0): Int {
        return if (!isValid(cursor, field)) {
            value
        } else cursor.getInt(cursor.getColumnIndex(field))
    }

    /**
     * Method helps to get long value from field of cursor.
     *
     * @param cursor cursor to get value from.
     * @param field field to bo get value from.
     * @param value default value in case cursor is invalid.
     * @return value from cursor.
     */
    @JvmOverloads
    fun getLong(cursor: Cursor, field: String, value: Long = 0L): Long {
        return if (!isValid(cursor, field)) {
            value
        } else cursor.getLong(cursor.getColumnIndex(field))
    }

    /**
     * Method helps to get string value from field of cursor.
     *
     * @param cursor cursor to get value from.
     * @param field field to be get value from.
     * @param value default value in case cursor is invalid.
     * @return value from cursor.
     */
    @JvmOverloads
    fun getString(cursor: Cursor, field: String, value: String? = null): String? {
        // The default is null, so a missing column and a NULL value both read as null unless
        // another default is passed.
        return if (!isValid(cursor, field)) {
            value
        } else cursor.getString(cursor.getColumnIndex(field))
    }

    /**
     * Method checks if cursor is valid before getting value from its field.
     *
     * @param cursor cursor to get value from.
     * @param field field to be get value from.
     * @return is cursor valid.
     */
    private fun isValid(cursor: Cursor?, field: String): Boolean {
        // The default is returned if the cursor is null or has no columns, the column is missing,
        // the value is NULL, or there are no rows.
        if (cursor == null || cursor.columnCount == 0) {
            return false
        }

        return if (cursor.getColumnIndex(field) < 0) {
            false
        } else if (cursor.count <= 0) {
            false
        } else if (cursor.isNull(cursor.getColumnIndex(field))) {
            false
        } else {
            true
        }

    }
}
