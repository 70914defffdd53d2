/*
 * Maps a customer's contact person between a local SQLite table, server JSON and content-provider
 * batch operations. Contacts arrive through newInstance from a cursor row or from server JSON plus
 * a customer id. They leave as ContentValues through fillContentValues, as JSON through toJSON, or
 * as operations from getBatch. getBatch may first delete the customer's existing rows and then
 * inserts this contact. getCreatedScript has to run before getIndexScript, because the index is
 * built on the table it creates.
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
import lt.cyvania.mobilesalesman.webservices.Api
import lt.cyvania.utils.AppCursor
import lt.cyvania.utils.AppJson
import lt.cyvania.utils.AppLog
import org.json.JSONException
import org.json.JSONObject

@SuppressLint("ParcelCreator")
class MSMContact : DbModel {
	// Column names:
	class Columns private constructor() : DbModel.Columns() {
		companion object {
			val CREATED: String = "created"
			val MODIFIED: String = "modified"
			val SYNC_REQUIRED: String = "sync_required"
			val UPDATE_REQUIRED: String = "update_required"
			val _ID: String = "_id"
			/**
			 * The prefix gives "contact_id", so the customer id is stored in a column named after
			 * the contact table, not the customer.
			 */
			val CUSTOMER_ID: String = COLUMN_PREFIX + "id"
			val FIRST_NAME: String = COLUMN_PREFIX + "first_name"
			val LAST_NAME: String = COLUMN_PREFIX + "last_name"
			val EMAIL: String = COLUMN_PREFIX + "email"
			val MOBILE_PHONE: String = COLUMN_PREFIX + "mobile_phone"
		}
	}

	// Variables:
	var contactCustomerId: String? = null
	var contactFirstName: String? = null
	var contactLastName: String? = null
	var contactEmail: String? = null
	var contactMobile: String? = null

	// Constructors
	constructor() : super()
	/**
	 * Used only by newInstance(Cursor), so a contact read from the database keeps its row _id as
	 * autoIncrementId.
	 */
	private constructor(_id: Long) : super() {
		autoIncrementId = _id
	}

	/**
	 * The customer id comes from the caller, not the JSON; the four text fields are read under the
	 * private keys firstname, lastname, email and mobile.
	 */
	protected constructor(customer_id: String, json: JSONObject) : super() {
		this.contactCustomerId = customer_id

		this.contactFirstName = AppJson.getString(json, jFirstName)
		this.contactLastName = AppJson.getString(json, jLastName)
		this.contactEmail = AppJson.getString(json, jEmail)
		this.contactMobile = AppJson.getString(json, jMobile)
	}

	/**
	 * Only the five contact columns are written; _id and the created, modified and sync flag
	 * columns are left to other code.
	 */
	override fun fillContentValues(values: ContentValues) {
		values.put(Columns.CUSTOMER_ID, this.contactCustomerId)
		values.put(Columns.FIRST_NAME, this.contactFirstName)
		values.put(Columns.LAST_NAME, this.contactLastName)
		values.put(Columns.EMAIL, this.contactEmail)
		values.put(Columns.MOBILE_PHONE, this.contactMobile)
	}

	/**
	 * The customer id is not included, and org.json drops a key whose value is put as null, so an
	 * unset field is simply absent from the output.
	 */
	@Throws(JSONException::class)
	fun toJSON(): JSONObject {
		val json = JSONObject()

		json.put(jFirstName, this.contactFirstName)
		json.put(jLastName, this.contactLastName)
		json.put(jEmail, this.contactEmail)
		json.put(jMobile, this.contactMobile)

		return json
	}

	override fun getBatch(context: Context): ArrayList<ContentProviderOperation> {
		var batch: ContentProviderOperation.Builder
		val list = ArrayList<ContentProviderOperation>()

		// For a partial update, every row with this customer id is deleted before the insert, so
		// the insert replaces them instead of adding a duplicate; contactCustomerId must be
		// non-null here, which validate checks.
		if (isPartialUpdate) {
			batch = ContentProviderOperation.newDelete(CONTENT_URI)
			batch.withSelection(Columns.CUSTOMER_ID + "=?",
				arrayOf<String>(this.contactCustomerId!!))
			// Allows the provider to yield between the operations of a long applyBatch.
			batch.withYieldAllowed(true)
			list.add(batch.build())
		}

		batch = ContentProviderOperation.newInsert(CONTENT_URI)
		batch.withValues(contentValues)
		batch.withYieldAllowed(true)
		list.add(batch.build())

		return list
	}

	/**
	 * A null id or "" gives false; "42" gives true.
	 */
	override fun validate(context: Context): Boolean {
		return (this.contactCustomerId != null
				&& !this.contactCustomerId!!.isEmpty())
	}

	override fun toString(): String {
		return (this.javaClass.simpleName + "{" +
				"\n contactCustomerId=" + this.contactCustomerId +
				",\n contactFirstName=" + this.contactFirstName +
				",\n contactLastName=" + this.contactLastName +
				",\n contactEmail=" + this.contactEmail +
				",\n contactMobile=" + this.contactMobile +
				"} " + super.toString())
	}

	companion object {
		val TABLE_NAME: String = "contact"
		val COLUMN_PREFIX: String = "contact_"
		val CONTENT_URI: Uri = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME)
		val CONTENT_URI_LANG: Uri = CONTENT_URI.buildUpon().appendPath(UriPath.LANGUAGE).build()
		val CONTENT_TYPE: String = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd." + AUTHORITY + "." + TABLE_NAME
		val CONTENT_ITEM_TYPE: String = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd." + AUTHORITY + "." + TABLE_NAME

		private val jFirstName = "firstname"
		private val jLastName = "lastname"
		private val jEmail = "email"
		private val jMobile = "mobile"

		/**
		 * IF NOT EXISTS makes a repeated call leave an existing table and its data untouched; the
		 * SQL is logged before it is executed.
		 */
		fun getCreatedScript(db: SQLiteDatabase) {
			val sb = StringBuilder()

			sb.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME).append("(")
			sb.append(Columns._ID).append(" INTEGER PRIMARY KEY ")

			sb.append(", ").append(Columns.CREATED).append(" INTEGER")
			sb.append(", ").append(Columns.MODIFIED).append(" INTEGER")
			sb.append(", ").append(Columns.SYNC_REQUIRED).append(" INTEGER DEFAULT 0")
			sb.append(", ").append(Columns.UPDATE_REQUIRED).append(" INTEGER DEFAULT 0")

			sb.append(", ").append(Columns.CUSTOMER_ID).append(" TEXT")

			sb.append(", ").append(Columns.FIRST_NAME).append(" TEXT DEFAULT NULL")
			sb.append(", ").append(Columns.LAST_NAME).append(" TEXT DEFAULT NULL")
			sb.append(", ").append(Columns.EMAIL).append(" TEXT DEFAULT NULL")
			sb.append(", ").append(Columns.MOBILE_PHONE).append(" TEXT DEFAULT NULL")

			sb.append(");")

			AppLog.d(Api.LOG_TAG + sb.toString())

			db.execSQL(sb.toString())
		}

		fun getIndexScript(db: SQLiteDatabase) {
			val sb = StringBuilder()

			// The index is given the same name as the column it covers, contact_id.
			sb.append("CREATE INDEX ").append(Columns.CUSTOMER_ID).append(" ON ")
			sb.append(TABLE_NAME).append("(").append(Columns.CUSTOMER_ID).append(")")

			db.execSQL(sb.toString())
		}

		/**
		 * Reads the cursor's current row by column name, copying _id and the five contact columns.
		 */
		fun newInstance(c: Cursor): MSMContact {
			val contact = MSMContact(AppCursor.getLong(c, Columns._ID))

			contact.contactCustomerId = AppCursor.getString(c, Columns.CUSTOMER_ID)
			contact.contactFirstName = AppCursor.getString(c, Columns.FIRST_NAME)
			contact.contactLastName = AppCursor.getString(c, Columns.LAST_NAME)
			contact.contactEmail = AppCursor.getString(c, Columns.EMAIL)
			contact.contactMobile = AppCursor.getString(c, Columns.MOBILE_PHONE)

			return contact
		}

		@Throws(JSONException::class)
		fun newInstance(customer_id: String, json: JSONObject): MSMContact {
			return MSMContact(customer_id, json)
		}
	}
}
