/*
 * Maps classificator entries, each an integer type with a key, a value and a sort string, to rows
 * of the classificators table and back. The companion object builds the table and turns a cursor
 * row into an instance. fillContentValues writes the four model columns, and getBatch turns them
 * into a single insert operation on CONTENT_URI. Model columns use a short prefix, while the
 * shared bookkeeping columns such as _id and sync_required stay unprefixed.
 */
package lt.cyvania.mobilesalesman.data.models

import android.annotation.SuppressLint
import android.content.ContentProviderOperation
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri

import java.util.ArrayList

import lt.cyvania.mobilesalesman.webservices.Api
import lt.cyvania.utils.AppCursor
import lt.cyvania.utils.AppLog

import org.json.JSONException
import org.json.JSONObject

@SuppressLint("ParcelCreator")
class MSMClassificators : DbModel() {

	/**
	 * TYPE_CREDIT_REASONS is 0, the same as this default, so a fresh instance counts as a credit
	 * reason until type is set.
	 */
	var type: Int = 0
	var key: String? = null
	var value: String? = null
	/**
	 * Stored as TEXT, so ordering by this column is lexical: "10" sorts before "9".
	 */
	var sort: String? = null

	/**
	 * Classificator column names
	 */
	class Columns private constructor() : DbModel.Columns() {
		companion object {
			val TYPE = MSMClassificators.COLUMN_PREFIX + "type"
			val KEY = MSMClassificators.COLUMN_PREFIX + "key"
			val VALUE = MSMClassificators.COLUMN_PREFIX + "value"
			val SORT = MSMClassificators.COLUMN_PREFIX + "sort"

			val CREATED = "created"
			val MODIFIED  = "modified"
			val SYNC_REQUIRED = "sync_required"
			val UPDATE_REQUIRED = "update_required"
			val _ID = "_id"
		}
	}

	companion object {
		val TABLE_NAME = "classificators"
		/**
		 * Unlike the autocomplete model, the prefix is not the table name, so columns come out as
		 * classif_type, classif_key, classif_value and classif_sort.
		 */
		val COLUMN_PREFIX = "classif_"
		val CONTENT_URI = Uri.parse("content://" + DbModel.AUTHORITY + "/" + TABLE_NAME)
		val CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd." + DbModel.AUTHORITY + "." + TABLE_NAME
		val CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd." + DbModel.AUTHORITY + "." + TABLE_NAME
		val INTENT_FILTER = "lt.cyvania.mobilesalesman.MSMClassificators"

		/**
		 * Creates the classificators table.
		 */
		fun getCreatedScript(db: SQLiteDatabase) {
			// IF NOT EXISTS lets this run against a database that already holds the table without
			// an error. Key, value and sort are plain TEXT with no default.
			val DATABASE_CREATE = ("CREATE TABLE IF NOT EXISTS " + TABLE_NAME
					+ "("
					+ Columns._ID + " INTEGER PRIMARY KEY , "
					+ Columns.CREATED + " INTEGER, "
					+ Columns.MODIFIED + " INTEGER, "
					+ Columns.SYNC_REQUIRED + " INTEGER DEFAULT 0, "
					+ Columns.UPDATE_REQUIRED + " INTEGER DEFAULT 0, "

					+ Columns.TYPE + " INTEGER, "
					+ Columns.KEY + " TEXT , "
					+ Columns.VALUE + " TEXT , "
					+ Columns.SORT + " TEXT "
					+ ");")

			AppLog.d(Api.LOG_TAG + DATABASE_CREATE)
			db.execSQL(DATABASE_CREATE)
		}

		/**
		 * No indexes are created for the classificators table.
		 */
		fun getIndexScript() {
		}

		@Throws(JSONException::class)
		fun newInstance(): MSMClassificators {
			val item = MSMClassificators()

			return item
		}

		/**
		 * Reads the current cursor row, so the cursor must already be positioned. Every column is
		 * fetched by its name in Columns, so the column order in the query does not matter.
		 */
		fun newInstance(c: Cursor): MSMClassificators {
			val item = MSMClassificators()

			item.setAutoIncrementId(AppCursor.getLong(c, Columns._ID))
			item.setSyncRequired(AppCursor.getInt(c, Columns.SYNC_REQUIRED))
			item.setUpdateRequired(AppCursor.getInt(c, Columns.UPDATE_REQUIRED))

			item.type = AppCursor.getInt(c, Columns.TYPE)
			item.key = AppCursor.getString(c, Columns.KEY)
			item.value = AppCursor.getString(c, Columns.VALUE)
			item.sort = AppCursor.getString(c, Columns.SORT)

			return item
		}
	}

	/**
	 * Only the four model columns are put here; _id and the bookkeeping columns are not set by
	 * this method.
	 */
	override fun fillContentValues(values: ContentValues) {
		values.put(Columns.TYPE, type)
		values.put(Columns.KEY, key)
		values.put(Columns.VALUE, value)
		values.put(Columns.SORT, sort)
	}

	object Type {
		val TYPE_CREDIT_REASONS = 0
		val KEY = 1
		val VALUE = 2
		val SORT = 3

		val TYPE_INVENTORY_TYPES = 4
	}

	@Throws(JSONException::class)
	fun toJSON(): JSONObject {

		val result = JSONObject()

		return result
	}

	override fun getBatch(context: Context): ArrayList<ContentProviderOperation> {
		val result = ArrayList<ContentProviderOperation>()
		val builder: ContentProviderOperation.Builder

		// Always produces exactly one insert operation for this instance, allowing the provider to
		// yield its transaction after it.
		builder = ContentProviderOperation.newInsert(CONTENT_URI)
		builder.withValues(getContentValues())
		builder.withYieldAllowed(true)

		result.add(builder.build())

		return result
	}

	override fun validate(context: Context): Boolean {
		val result = true

		return result
	}

	override fun toString(): String {
		// Prints type, key, value and sort on separate lines, followed by the inherited string
		// form.
		return (javaClass.simpleName + "{" + "\n type=" + type
				+ ",\n key=" + key
				+ ",\n value=" + value
				+ ",\n sort=" + sort
				+ "} " + super.toString())
	}
}
