/*
 * Reads a SQL view that joins customer-pricebook links to pricebook rows, listing each customer's
 * pricebooks with their id, type and name. Rows come in only through newInstance(Cursor). The
 * column constants reuse the names from MSMCustomerPricebook and MSMPricebook, so the view's
 * projected columns keep those same names. getViewScript must run after both underlying tables
 * exist.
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
import lt.cyvania.utils.AppLog

class PricebooksCustomerView : DbModel() {

    var customerId: String? = null

    var defaultPricebook: Int? = null

    var pricebookId: Long? = null

    var pricebookType: Int? = null

    var pricebookName: String? = null

    override fun fillContentValues(values: ContentValues) {

    }

    /**
     * Builds one insert on the view's URI from contentValues, allowing the provider to yield after
     * it in a batch.
     */
    override fun getBatch(context: Context): ArrayList<ContentProviderOperation>? {
        val arrayList = ArrayList<ContentProviderOperation>()
        val builder = ContentProviderOperation.newInsert(CONTENT_URI)
        builder.withValues(contentValues)
        builder.withYieldAllowed(true)

        arrayList.add(builder.build())

        return arrayList
    }

    override fun validate(context: Context): Boolean {
        return true
    }

    override fun toString(): String {
        return (javaClass.simpleName + "{\n customerId=" + customerId +
                ",\n defaultPricebook=" + defaultPricebook +
                ",\n pricebookId=" + pricebookId +
                ",\n pricebookType=" + pricebookType +
                ",\n pricebookName=" + pricebookName +
                "}")
    }

    fun describeContents(): Int {
        return 0
    }

    /**
     * These aliases point at the source tables' names because the view's SELECT copies the columns
     * unrenamed. A rename in either model therefore changes both the view and the reads below.
     */
    class Columns private constructor() : DbModel.Columns() {

        companion object {

            val CUSTOMER_ID = MSMCustomerPricebook.Columns.CUSTOMER_ID    // customer_pricebook_customer_id

            val DEFAULT_PRICEBOOK = MSMCustomerPricebook.Columns.DEFAULT_PRICEBOOK    // customer_pricebook_default_pricebook

            val PRICEBOOK_ID = MSMPricebook.Columns.PRICEBOOK_ID    // pricebook_id

            val PRICEBOOK_TYPE = MSMPricebook.Columns.TYPE

            val PRICEBOOK_NAME = MSMPricebook.Columns.NAME          // pricebook_name

        }

    }

    companion object {

        val TABLE_NAME = "pricebooks_customer_view"


        /**
         * The path segment is the view name, so queries on this URI read from the view.
         */
        val CONTENT_URI: Uri = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME)

        /**
         * Reads the row at the cursor's current position. The view has no _id or sync columns, so
         * none are read, unlike table-backed models.
         */
        fun newInstance(c: Cursor): PricebooksCustomerView {
            val pricebooksCustomerView = PricebooksCustomerView()

            pricebooksCustomerView.customerId = AppCursor.getString(c, Columns.CUSTOMER_ID)

            pricebooksCustomerView.defaultPricebook = AppCursor.getInt(c, Columns.DEFAULT_PRICEBOOK)

            pricebooksCustomerView.pricebookId = AppCursor.getLong(c, Columns.PRICEBOOK_ID)

            pricebooksCustomerView.pricebookType = AppCursor.getInt(c, Columns.PRICEBOOK_TYPE)

            pricebooksCustomerView.pricebookName = AppCursor.getString(c, Columns.PRICEBOOK_NAME)

            return pricebooksCustomerView
        }

        /**
         * These follow Android's vnd.android.cursor.item and vnd.android.cursor.dir forms, which
         * name a single row and a collection of rows.
         */
        val CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/vnd." + AUTHORITY + "." + TABLE_NAME
        val CONTENT_TYPE =
                "vnd.android.cursor.dir/vnd." + AUTHORITY + "." + TABLE_NAME

        /**
         * The inner join drops links whose pricebook id has no matching pricebook row, and the
         * WHERE clause also drops null ids. Sorting by the default flag descending puts default
         * pricebooks first, so a row with 1 comes before one with 0. There is no IF NOT EXISTS, so
         * creating the view twice throws.
         */
        fun getViewScript(db: SQLiteDatabase) {
            val script = ("CREATE VIEW " + TABLE_NAME +
                    " AS SELECT " +
                    "c_pb." + Columns.CUSTOMER_ID + ", " +
                    "c_pb." + Columns.DEFAULT_PRICEBOOK + ", " +
                    "pb." + Columns.PRICEBOOK_ID + ", " +
                    "pb." + Columns.PRICEBOOK_TYPE + ", " +
                    "pb." + Columns.PRICEBOOK_NAME +
                    " FROM " + MSMCustomerPricebook.TABLE_NAME +
                    " c_pb INNER JOIN " + MSMPricebook.TABLE_NAME +
                    " pb ON c_pb." + MSMCustomerPricebook.Columns.PRICEBOOK_ID +
                    " = pb." + MSMPricebook.Columns.PRICEBOOK_ID +
                    " WHERE " + Columns.PRICEBOOK_ID + " IS NOT NULL" +
                    " ORDER BY " + Columns.DEFAULT_PRICEBOOK + " DESC")
            AppLog.d(Api.LOG_TAG + script)
            db.execSQL(script)
        }
    }

}
