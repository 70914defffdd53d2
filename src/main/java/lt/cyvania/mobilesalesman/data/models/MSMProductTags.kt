/*
 * Maps one product-tag record between a JSON object, SQLite ContentValues and a content-provider
 * insert. A record is built from JSON through newInstance, and each field is read once with
 * AppJson.getString. toJSON writes the same fields back under the same keys, and fillContentValues
 * copies them into the matching table columns. getBatch wraps the inherited contentValues in a
 * single insert against CONTENT_URI. The companion holds the table name, URIs, MIME types and JSON
 * keys, plus the scripts that create the table and its indexes; getIndexScript needs the table
 * from getCreatedScript to exist first.
 */
package lt.cyvania.mobilesalesman.data.models

import android.content.ContentProviderOperation
import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.net.Uri

import lt.cyvania.utils.AppJson

import org.json.JSONObject

/**
 * The constructor is protected, so code outside subclasses creates instances through newInstance.
 * Every field is a read-only String set once from the given JSON, so an instance never changes
 * after construction.
 */
class MSMProductTags protected constructor(json: JSONObject) : DbModel() {

	val productId: String = AppJson.getString(json, jProductId)
	/**
	 * The group ids are private, but validate accepts either of them in place of the matching
	 * direct id.
	 */
	private val mProductGroupId: String = AppJson.getString(json, jProductGroupId)
	val customerId: String = AppJson.getString(json, jCustomerId)
	private val mCustomerGroupId: String = AppJson.getString(json, jCustomerGroupId)
	/**
	 * Of the eleven tag-related fields, this is the only one that validate checks.
	 */
	val tags: String = AppJson.getString(json, jTags)
	/**
	 * Each numbered value field is read from its TAGn_VALUE key and each name field from its
	 * TAGn_NAME key. These JSON keys are upper case, while the matching columns are prefixed
	 * lower-case names; for example, the JSON key "TAG1_NAME" corresponds to the column
	 * COLUMN_PREFIX + "tag1_name", which is "tag_tag1_name".
	 */
	private val mTag1: String = AppJson.getString(json, jTag1value)
	private val mTag1name: String = AppJson.getString(json, jTag1name)
	private val mTag2: String = AppJson.getString(json, jTag2value)
	private val mTag2name: String = AppJson.getString(json, jTag2name)
	private val mTag3: String = AppJson.getString(json, jTag3value)
	private val mTag3name: String = AppJson.getString(json, jTag3name)
	private val mTag4: String = AppJson.getString(json, jTag4value)
	private val mTag4name: String = AppJson.getString(json, jTag4name)
	private val mTag5: String = AppJson.getString(json, jTag5value)
	private val mTag5name: String = AppJson.getString(json, jTag5name)
	private val mTag6: String = AppJson.getString(json, jTag6value)
	private val mTag6name: String = AppJson.getString(json, jTag6name)
	private val mTag7: String = AppJson.getString(json, jTag7value)
	private val mTag7name: String = AppJson.getString(json, jTag7name)
	private val mTag8: String = AppJson.getString(json, jTag8value)
	private val mTag8name: String = AppJson.getString(json, jTag8name)
	private val mTag9: String = AppJson.getString(json, jTag9value)
	private val mTag9name: String = AppJson.getString(json, jTag9name)
	private val mTag10: String = AppJson.getString(json, jTag10value)
	private val mTag10name: String = AppJson.getString(json, jTag10name)

	/**
	 * Builds a new object using exactly the keys the constructor reads, including the ten name and
	 * value pairs. A record therefore comes back out under the same key names it was loaded from.
	 */
	fun toJSON(): JSONObject {
		val json = JSONObject()
		json.put(jProductId, productId)
		json.put(jProductGroupId, mProductGroupId)
		json.put(jCustomerId, customerId)
		json.put(jCustomerGroupId, mCustomerGroupId)
		json.put(jTags, tags)
		json.put(jTag1name, mTag1name)
		json.put(jTag1value, mTag1)
		json.put(jTag2name, mTag2name)
		json.put(jTag2value, mTag2)
		json.put(jTag3name, mTag3name)
		json.put(jTag3value, mTag3)
		json.put(jTag4name, mTag4name)
		json.put(jTag4value, mTag4)
		json.put(jTag5name, mTag5name)
		json.put(jTag5value, mTag5)
		json.put(jTag6name, mTag6name)
		json.put(jTag6value, mTag6)
		json.put(jTag7name, mTag7name)
		json.put(jTag7value, mTag7)
		json.put(jTag8name, mTag8name)
		json.put(jTag8value, mTag8)
		json.put(jTag9name, mTag9name)
		json.put(jTag9value, mTag9)
		json.put(jTag10name, mTag10name)
		json.put(jTag10value, mTag10)
		return json
	}

	/**
	 * Requires at least one product identifier, at least one customer identifier and a non-empty
	 * tags string; the ten name and value pairs are not checked. Example: productId "", product
	 * group "G1", customerId "C5", tags "a" gives true, while the same record with tags "" gives
	 * false.
	 */
	override fun validate(context: Context): Boolean {
		return (productId.isNotEmpty() || mProductGroupId.isNotEmpty()) && (customerId.isNotEmpty() || mCustomerGroupId.isNotEmpty()) && tags.isNotEmpty()
	}

	/**
	 * Puts all 25 data fields, empty strings included, under their prefixed column names. _ID,
	 * CREATED, MODIFIED, SYNC_REQUIRED and UPDATE_REQUIRED are not set here, so after an insert
	 * the two flag columns take their table defaults of 0.
	 */
	override fun fillContentValues(values: ContentValues) {
		values.put(Columns.PRODUCT_ID, productId)
		values.put(Columns.PRODUCT_GROUP_ID, mProductGroupId)
		values.put(Columns.CUSTOMER_ID, customerId)
		values.put(Columns.CUSTOMER_GROUP_ID, mCustomerGroupId)
		values.put(Columns.TAGS, tags)
		values.put(Columns.TAG1_NAME, mTag1name)
		values.put(Columns.TAG1_VALUE, mTag1)
		values.put(Columns.TAG2_NAME, mTag2name)
		values.put(Columns.TAG2_VALUE, mTag2)
		values.put(Columns.TAG3_NAME, mTag3name)
		values.put(Columns.TAG3_VALUE, mTag3)
		values.put(Columns.TAG4_NAME, mTag4name)
		values.put(Columns.TAG4_VALUE, mTag4)
		values.put(Columns.TAG5_NAME, mTag5name)
		values.put(Columns.TAG5_VALUE, mTag5)
		values.put(Columns.TAG6_NAME, mTag6name)
		values.put(Columns.TAG6_VALUE, mTag6)
		values.put(Columns.TAG7_NAME, mTag7name)
		values.put(Columns.TAG7_VALUE, mTag7)
		values.put(Columns.TAG8_NAME, mTag8name)
		values.put(Columns.TAG8_VALUE, mTag8)
		values.put(Columns.TAG9_NAME, mTag9name)
		values.put(Columns.TAG9_VALUE, mTag9)
		values.put(Columns.TAG10_NAME, mTag10name)
		values.put(Columns.TAG10_VALUE, mTag10)
	}

	/**
	 * Prints only the identifiers and the tags string, not the ten name and value pairs. Each
	 * label carries an m prefix even when the field itself is public and unprefixed.
	 */
	override fun toString(): String {
		return ("MSMProductTags [mTags=" + tags + ", mProductId=" + productId + ", mProductGroupId=" + mProductGroupId
				+ ", mCustomerGroupId=" + mCustomerGroupId + ", mCustomerId=" + customerId + "]")
	}

	/**
	 * Always returns a list holding exactly one insert operation and never null, despite the
	 * nullable return type. withYieldAllowed marks this operation as a point where a batch apply
	 * may yield the database transaction to other work.
	 */
	override fun getBatch(context: Context): ArrayList<ContentProviderOperation>? {
		val batch = ArrayList<ContentProviderOperation>()
		val insertBuilder = ContentProviderOperation.newInsert(CONTENT_URI)
		insertBuilder.withValues(contentValues)
		insertBuilder.withYieldAllowed(true)
		batch.add(insertBuilder.build())
		return batch
	}

	/**
	 * Holds only constant column names; the private constructor leaves the companion as the only
	 * way to use it. The five bookkeeping columns are plain names, while every data column gets
	 * COLUMN_PREFIX in front.
	 */
	class Columns private constructor() : DbModel.Columns() {
		companion object {

			val CREATED = "created"

			val MODIFIED = "modified"

			val SYNC_REQUIRED = "sync_required"

			val UPDATE_REQUIRED = "update_required"

			val _ID = "_id"

			/**
			 * Built from the outer companion's COLUMN_PREFIX, giving "tag_product_id"; TAGS in the
			 * same way becomes "tag_tags".
			 */
			val PRODUCT_ID = COLUMN_PREFIX + "product_id"

			val PRODUCT_GROUP_ID = COLUMN_PREFIX + "product_group_id"

			val CUSTOMER_ID = COLUMN_PREFIX + "customer_id"

			val CUSTOMER_GROUP_ID = COLUMN_PREFIX + "customer_group_id"

			val TAGS = COLUMN_PREFIX + "tags"

			/**
			 * text, display name
			 */
			val TAG1_NAME = COLUMN_PREFIX + "tag1_name"

			/**
			 * text, tag value
			 */
			val TAG1_VALUE = COLUMN_PREFIX + "tag1_value"

			/**
			 * Tags 2 to 10 follow the TAG1 pattern: a text display name and a text value per slot.
			 */
			val TAG2_NAME = COLUMN_PREFIX + "tag2_name"

			val TAG2_VALUE = COLUMN_PREFIX + "tag2_value"

			val TAG3_NAME = COLUMN_PREFIX + "tag3_name"

			val TAG3_VALUE = COLUMN_PREFIX + "tag3_value"

			val TAG4_NAME = COLUMN_PREFIX + "tag4_name"

			val TAG4_VALUE = COLUMN_PREFIX + "tag4_value"

			val TAG5_NAME = COLUMN_PREFIX + "tag5_name"

			val TAG5_VALUE = COLUMN_PREFIX + "tag5_value"

			val TAG6_NAME = COLUMN_PREFIX + "tag6_name"

			val TAG6_VALUE = COLUMN_PREFIX + "tag6_value"

			val TAG7_NAME = COLUMN_PREFIX + "tag7_name"

			val TAG7_VALUE = COLUMN_PREFIX + "tag7_value"

			val TAG8_NAME = COLUMN_PREFIX + "tag8_name"

			val TAG8_VALUE = COLUMN_PREFIX + "tag8_value"

			val TAG9_NAME = COLUMN_PREFIX + "tag9_name"

			val TAG9_VALUE = COLUMN_PREFIX + "tag9_value"

			val TAG10_NAME = COLUMN_PREFIX + "tag10_name"

			val TAG10_VALUE = COLUMN_PREFIX + "tag10_value"
		}
	}

	companion object {
		/**
		 * Table name
		 */
		val TABLE_NAME = "product_tags"
		/**
		 * Column prefix
		 */
		val COLUMN_PREFIX = "tag_"
		/**
		 * Content URI for this table.
		 */
		val CONTENT_URI: Uri = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME)
		/**
		 * Content URI for this table with the language path appended.
		 */
		val CONTENT_URI_LANG = CONTENT_URI.buildUpon().appendPath(UriPath.LANGUAGE).build()
		/**
		 * The MIME type of [CONTENT_URI] providing a directory of product tags.
		 */
		val CONTENT_TYPE = "vnd.android.cursor.dir/vnd.$AUTHORITY.$TABLE_NAME"
		/**
		 * The MIME type of a [CONTENT_URI] sub-directory of a single product tag entry.
		 */
		val CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.$AUTHORITY.$TABLE_NAME"
		/**
		 * Product id
		 */
		private var jProductId = "product_id"
		/**
		 * Product group id
		 */
		private var jProductGroupId = "product_group_id"
		/**
		 * Customer id
		 */
		private var jCustomerId = "customer_id"
		/**
		 * Customer group id
		 */
		private var jCustomerGroupId = "customer_group_id"
		/**
		 * Tags
		 */
		private var jTags = "tags"
		/**
		 * name of tag 1
		 */
		private var jTag1name = "TAG1_NAME"
		/**
		 * value of tag 1
		 */
		private var jTag1value = "TAG1_VALUE"
		/**
		 * name of tag 2
		 */
		private var jTag2name = "TAG2_NAME"
		/**
		 * value of tag 2
		 */
		private var jTag2value = "TAG2_VALUE"
		/**
		 * name of tag 3
		 */
		private var jTag3name = "TAG3_NAME"
		/**
		 * value of tag 3
		 */
		private var jTag3value = "TAG3_VALUE"
		/**
		 * name of tag 4
		 */
		private var jTag4name = "TAG4_NAME"
		/**
		 * value of tag 4
		 */
		private var jTag4value = "TAG4_VALUE"
		/**
		 * name of tag 5
		 */
		private var jTag5name = "TAG5_NAME"
		/**
		 * value of tag 5
		 */
		private var jTag5value = "TAG5_VALUE"
		/**
		 * name of tag 6
		 */
		private var jTag6name = "TAG6_NAME"
		/**
		 * value of tag 6
		 */
		private var jTag6value = "TAG6_VALUE"
		/**
		 * name of tag 7
		 */
		private var jTag7name = "TAG7_NAME"
		/**
		 * value of tag 7
		 */
		private var jTag7value = "TAG7_VALUE"
		/**
		 * name of tag 8
		 */
		private var jTag8name = "TAG8_NAME"
		/**
		 * value of tag 8
		 */
		private var jTag8value = "TAG8_VALUE"
		/**
		 * name of tag 9
		 */
		private var jTag9name = "TAG9_NAME"
		/**
		 * value of tag 9
		 */
		private var jTag9value = "TAG9_VALUE"
		/**
		 * name of tag 10
		 */
		private var jTag10name = "TAG10_NAME"
		/**
		 * value of tag 10
		 */
		private var jTag10value = "TAG10_VALUE"

		/**
		 * Creates the table if it does not exist yet
		 */
		fun getCreatedScript(db: SQLiteDatabase) {
			// IF NOT EXISTS means that repeating this call on an existing table changes nothing.
			// _ID is declared INTEGER PRIMARY KEY. CREATED and MODIFIED are untyped-default
			// integers, while SYNC_REQUIRED and UPDATE_REQUIRED default to 0. All data columns are
			// TEXT, in the same order as in Columns.
			db.execSQL("CREATE TABLE IF NOT EXISTS " + MSMProductTags.TABLE_NAME + "(" + MSMProductTags.Columns._ID + " INTEGER PRIMARY KEY , " + MSMProductTags.Columns.CREATED + " INTEGER, "
					+ MSMProductTags.Columns.MODIFIED + " INTEGER, "
					+ MSMProductTags.Columns.SYNC_REQUIRED + " INTEGER DEFAULT 0, "
					+ MSMProductTags.Columns.UPDATE_REQUIRED + " INTEGER DEFAULT 0, "
					+ MSMProductTags.Columns.PRODUCT_ID + " TEXT , "
					+ MSMProductTags.Columns.PRODUCT_GROUP_ID + " TEXT , "
					+ MSMProductTags.Columns.CUSTOMER_ID + " TEXT , "
					+ MSMProductTags.Columns.CUSTOMER_GROUP_ID + " TEXT , "
					+ MSMProductTags.Columns.TAGS + " TEXT  , "
					+ MSMProductTags.Columns.TAG1_NAME + " TEXT  , "
					+ MSMProductTags.Columns.TAG1_VALUE + " TEXT  , "
					+ MSMProductTags.Columns.TAG2_NAME + " TEXT  , "
					+ MSMProductTags.Columns.TAG2_VALUE + " TEXT  , "
					+ MSMProductTags.Columns.TAG3_NAME + " TEXT  , "
					+ MSMProductTags.Columns.TAG3_VALUE + " TEXT  , "
					+ MSMProductTags.Columns.TAG4_NAME + " TEXT  , "
					+ MSMProductTags.Columns.TAG4_VALUE + " TEXT  , "
					+ MSMProductTags.Columns.TAG5_NAME + " TEXT  , "
					+ MSMProductTags.Columns.TAG5_VALUE + " TEXT  , "
					+ MSMProductTags.Columns.TAG6_NAME + " TEXT  , "
					+ MSMProductTags.Columns.TAG6_VALUE + " TEXT  , "
					+ MSMProductTags.Columns.TAG7_NAME + " TEXT  , "
					+ MSMProductTags.Columns.TAG7_VALUE + " TEXT  , "
					+ MSMProductTags.Columns.TAG8_NAME + " TEXT  , "
					+ MSMProductTags.Columns.TAG8_VALUE + " TEXT  , "
					+ MSMProductTags.Columns.TAG9_NAME + " TEXT  , "
					+ MSMProductTags.Columns.TAG9_VALUE + " TEXT  , "
					+ MSMProductTags.Columns.TAG10_NAME + " TEXT  , "
					+ MSMProductTags.Columns.TAG10_VALUE + " TEXT  "
					+ ");")
		}

		/**
		 * Creates one index per lookup column, each named after its column
		 */
		fun getIndexScript(db: SQLiteDatabase) {
			// Each index is named after its column, for example an index "tag_product_id" on
			// column "tag_product_id". The statements have no IF NOT EXISTS, so a second run fails
			// with an SQLite error on the first existing index; call this once, after
			// getCreatedScript. The two group columns and TAGS get no index.
			db.execSQL("CREATE INDEX " + MSMProductTags.Columns.PRODUCT_ID + " ON " + MSMProductTags.TABLE_NAME + "(" + MSMProductTags.Columns.PRODUCT_ID + ")")
			db.execSQL("CREATE INDEX " + MSMProductTags.Columns.CUSTOMER_ID + " ON " + MSMProductTags.TABLE_NAME + "(" + MSMProductTags.Columns.CUSTOMER_ID + ")")
			db.execSQL("CREATE INDEX " + MSMProductTags.Columns.TAG1_VALUE + " ON " + MSMProductTags.TABLE_NAME + "(" + MSMProductTags.Columns.TAG1_VALUE + ")")
			db.execSQL("CREATE INDEX " + MSMProductTags.Columns.TAG1_NAME + " ON " + MSMProductTags.TABLE_NAME + "(" + MSMProductTags.Columns.TAG1_NAME + ")")
			db.execSQL("CREATE INDEX " + MSMProductTags.Columns.TAG2_VALUE + " ON " + MSMProductTags.TABLE_NAME + "(" + MSMProductTags.Columns.TAG2_VALUE + ")")
			db.execSQL("CREATE INDEX " + MSMProductTags.Columns.TAG2_NAME + " ON " + MSMProductTags.TABLE_NAME + "(" + MSMProductTags.Columns.TAG2_NAME + ")")
			db.execSQL("CREATE INDEX " + MSMProductTags.Columns.TAG3_VALUE + " ON " + MSMProductTags.TABLE_NAME + "(" + MSMProductTags.Columns.TAG3_VALUE + ")")
			db.execSQL("CREATE INDEX " + MSMProductTags.Columns.TAG3_NAME + " ON " + MSMProductTags.TABLE_NAME + "(" + MSMProductTags.Columns.TAG3_NAME + ")")
			db.execSQL("CREATE INDEX " + MSMProductTags.Columns.TAG4_VALUE + " ON " + MSMProductTags.TABLE_NAME + "(" + MSMProductTags.Columns.TAG4_VALUE + ")")
			db.execSQL("CREATE INDEX " + MSMProductTags.Columns.TAG4_NAME + " ON " + MSMProductTags.TABLE_NAME + "(" + MSMProductTags.Columns.TAG4_NAME + ")")
			db.execSQL("CREATE INDEX " + MSMProductTags.Columns.TAG5_VALUE + " ON " + MSMProductTags.TABLE_NAME + "(" + MSMProductTags.Columns.TAG5_VALUE + ")")
			db.execSQL("CREATE INDEX " + MSMProductTags.Columns.TAG5_NAME + " ON " + MSMProductTags.TABLE_NAME + "(" + MSMProductTags.Columns.TAG5_NAME + ")")
			db.execSQL("CREATE INDEX " + MSMProductTags.Columns.TAG6_VALUE + " ON " + MSMProductTags.TABLE_NAME + "(" + MSMProductTags.Columns.TAG6_VALUE + ")")
			db.execSQL("CREATE INDEX " + MSMProductTags.Columns.TAG6_NAME + " ON " + MSMProductTags.TABLE_NAME + "(" + MSMProductTags.Columns.TAG6_NAME + ")")
			db.execSQL("CREATE INDEX " + MSMProductTags.Columns.TAG7_VALUE + " ON " + MSMProductTags.TABLE_NAME + "(" + MSMProductTags.Columns.TAG7_VALUE + ")")
			db.execSQL("CREATE INDEX " + MSMProductTags.Columns.TAG7_NAME + " ON " + MSMProductTags.TABLE_NAME + "(" + MSMProductTags.Columns.TAG7_NAME + ")")
			db.execSQL("CREATE INDEX " + MSMProductTags.Columns.TAG8_VALUE + " ON " + MSMProductTags.TABLE_NAME + "(" + MSMProductTags.Columns.TAG8_VALUE + ")")
			db.execSQL("CREATE INDEX " + MSMProductTags.Columns.TAG8_NAME + " ON " + MSMProductTags.TABLE_NAME + "(" + MSMProductTags.Columns.TAG8_NAME + ")")
			db.execSQL("CREATE INDEX " + MSMProductTags.Columns.TAG9_VALUE + " ON " + MSMProductTags.TABLE_NAME + "(" + MSMProductTags.Columns.TAG9_VALUE + ")")
			db.execSQL("CREATE INDEX " + MSMProductTags.Columns.TAG9_NAME + " ON " + MSMProductTags.TABLE_NAME + "(" + MSMProductTags.Columns.TAG9_NAME + ")")
			db.execSQL("CREATE INDEX " + MSMProductTags.Columns.TAG10_VALUE + " ON " + MSMProductTags.TABLE_NAME + "(" + MSMProductTags.Columns.TAG10_VALUE + ")")
			db.execSQL("CREATE INDEX " + MSMProductTags.Columns.TAG10_NAME + " ON " + MSMProductTags.TABLE_NAME + "(" + MSMProductTags.Columns.TAG10_NAME + ")")
		}

		/**
		 * Wraps the protected constructor, giving other classes a way to build a record from a
		 * JSON object.
		 */
		fun newInstance(json: JSONObject): MSMProductTags {
			return MSMProductTags(json)
		}
	}

}
