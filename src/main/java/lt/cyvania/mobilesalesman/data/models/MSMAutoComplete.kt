/*
 * Maps autocomplete entries, each an integer type with an optional key and a value, to rows of the
 * autocomplete table and back. The companion object builds the table and rebuilds an entry from a
 * cursor row. fillContentValues writes the three model columns, and getBatch wraps the row values
 * in a single insert against CONTENT_URI for a content provider batch. Column names come from the
 * nested Columns object: model columns carry the table prefix, while the shared bookkeeping
 * columns do not.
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
class MSMAutoComplete : DbModel {

	/**
	 * Category of the entry, compared with the constants in Type. EMAIL is 0, so an entry made
	 * with the empty constructor falls into that category until type is set.
	 */
	var type: Int = 0
	/**
	 * May stay null, since the table declares the key column with DEFAULT NULL.
	 */
	var key: String? = null
	var value: String? = null

	constructor() : super() {

	}

	constructor(type: Int, key: String?, value: String) : super() {
		this.type = type
		this.key = key
		this.value = value
	}

	/**
	 * Autocomplete column names
	 */
	class Columns private constructor() : DbModel.Columns() {
		companion object {
			/**
			 * COLUMN_PREFIX is the table name plus an underscore, so these resolve to
			 * autocomplete_type, autocomplete_key and autocomplete_value.
			 */
			val TYPE = MSMAutoComplete.COLUMN_PREFIX + "type"
			val KEY = MSMAutoComplete.COLUMN_PREFIX + "key"
			val VALUE = MSMAutoComplete.COLUMN_PREFIX + "value"

			/**
			 * The bookkeeping columns are unprefixed, and the create script puts them ahead of the
			 * model columns.
			 */
			val CREATED = "created"
			val MODIFIED  = "modified"
			val SYNC_REQUIRED = "sync_required"
			val UPDATE_REQUIRED = "update_required"
			val _ID = "_id"
		}
	}

	companion object {
		val TABLE_NAME = "autocomplete"
		val COLUMN_PREFIX = TABLE_NAME + "_"
		val CONTENT_URI = Uri.parse("content://" + DbModel.AUTHORITY + "/" + TABLE_NAME)
		val CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd." + DbModel.AUTHORITY + "." + TABLE_NAME
		val CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd." + DbModel.AUTHORITY + "." + TABLE_NAME

		/**
		 * Creates the autocomplete table.
		 */
		fun getCreatedScript(db: SQLiteDatabase) {
			// With IF NOT EXISTS, running this on a database that already has the table does
			// nothing instead of raising an error.
			val DATABASE_CREATE = ("CREATE TABLE IF NOT EXISTS " + TABLE_NAME
					+ "("
					+ Columns._ID + " INTEGER PRIMARY KEY , "
					+ Columns.CREATED + " INTEGER, "
					+ Columns.MODIFIED + " INTEGER, "
					+ Columns.SYNC_REQUIRED + " INTEGER DEFAULT 0, "
					+ Columns.UPDATE_REQUIRED + " INTEGER DEFAULT 0, "

					+ Columns.TYPE + " INTEGER, "
					+ Columns.KEY + " TEXT DEFAULT NULL, "
					+ Columns.VALUE + " TEXT "
					+ ");")

			AppLog.d(Api.LOG_TAG + DATABASE_CREATE)
			db.execSQL(DATABASE_CREATE)
		}

		/**
		 * No indexes are created for the autocomplete table.
		 */
		fun getIndexScript() {
		}

		@Throws(JSONException::class)
		fun newInstance(json: JSONObject): MSMActivity {
			val item = MSMActivity(json)

			return item
		}

		/**
		 * Reads the row the cursor currently points at, so the caller must move the cursor onto a
		 * row first. Values are looked up by the names in Columns, and the bookkeeping fields go
		 * through the inherited setters.
		 */
		fun newInstance(c: Cursor): MSMAutoComplete {
			val item = MSMAutoComplete()

			item.setAutoIncrementId(AppCursor.getLong(c, Columns._ID))
			item.setSyncRequired(AppCursor.getInt(c, Columns.SYNC_REQUIRED))
			item.setUpdateRequired(AppCursor.getInt(c, Columns.UPDATE_REQUIRED))

			item.type = AppCursor.getInt(c, Columns.TYPE)
			item.key = AppCursor.getString(c, Columns.KEY)
			item.value = AppCursor.getString(c, Columns.VALUE)

			return item
		}
	}

	/**
	 * Puts only type, key and value; the inherited bookkeeping columns are not written here.
	 */
	override fun fillContentValues(values: ContentValues) {
		values.put(Columns.TYPE, type)
		values.put(Columns.KEY, key)
		values.put(Columns.VALUE, value)
	}

	object Type {

		val ACTIVITY_SUBJECT = 1
		val EMAIL = 0
		val QUESTIONNAIRE_ANSWER = 2
	}

	@Throws(JSONException::class)
	fun toJSON(): JSONObject {

		val result = JSONObject()

		return result
	}

	override fun getBatch(context: Context): ArrayList<ContentProviderOperation> {
		val result = ArrayList<ContentProviderOperation>()
		val builder: ContentProviderOperation.Builder

		// Builds one insert for this entry. Allowing a yield lets the provider yield its
		// transaction after this operation when the batch is applied.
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
		// Lists the model fields first, then appends the inherited string form.
		return (javaClass.simpleName + "{" + "\n type=" + type
				+ ",\n key=" + key
				+ ",\n value=" + value
				+ "} " + super.toString())
	}
}
