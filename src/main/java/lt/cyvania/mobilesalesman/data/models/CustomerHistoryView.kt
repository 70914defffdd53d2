/*
 * Shows one customer's mixed history (activities, questionnaire reports, merchandising checks and
 * orders) as rows of a single SQLite view. getViewScript builds the view by UNIONing four SELECTs
 * into six shared columns, packing each source's details into one title string. newInstance reads
 * a cursor row into an instance, and getType and getTitle decode the packed title by splitting on
 * the separator the SQL used for that type. The concatenation order in getViewScript and the
 * indexes read in getTitle must therefore change together. The companion's init block sets the
 * table name before the content URIs and MIME types are built from it.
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

import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.data.providers.DataProvider
import lt.cyvania.mobilesalesman.helpers.CurrencyHelper
import lt.cyvania.mobilesalesman.system.configurations.CRMConfig
import lt.cyvania.mobilesalesman.webservices.Api
import lt.cyvania.utils.AppCursor
import lt.cyvania.utils.AppLog
import lt.cyvania.utils.AppString

@SuppressLint("ParcelCreator")
class CustomerHistoryView private constructor() : DbModel() {
    var recordId: String? = null
    var type: String? = null
    var customerId: String? = null
    /**
     * Kept as text straight from the source date column; getTitle compares it as a string and
     * getDate shortens it.
     */
    var dateTime: String? = null
    /**
     * Packed text whose layout depends on type; in SQLite, concatenating a NULL column makes the
     * whole title NULL, so such rows show "-" from getTitle.
     */
    var title: String? = null
    /**
     * Filled only for order rows; the view writes '' for the other three types.
     */
    var orderType: String? = null

    /**
     * These literals are written into the type column by getViewScript and compared back in
     * getType and getTitle, so both sides must spell them identically.
     */
    object Type {
        val ACTIVITY = "ACTIVITY"
        val QUESTIONNAIRE = "QUESTIONNAIRE"
        val MERCHANDISING = "MERCHANDISING"
        val ORDER = "ORDER"
    }

    /**
     * Every name is a view alias built from COLUMN_PREFIX, e.g. RECORD_ID becomes
     * "customer_history_id".
     */
    class Columns private constructor() : DbModel.Columns() {
        // COLUMNS --------------------------------------------------------------------------------------------------
        companion object {
            val RECORD_ID: String = COLUMN_PREFIX + "id"
            val CUSTOMER_ID: String = COLUMN_PREFIX + "customer_id"
            val TYPE: String = COLUMN_PREFIX + "type"
            val DATE_TIME: String = COLUMN_PREFIX + "date_time"
            val TITLE: String = COLUMN_PREFIX + "title"
            val ORDER_TYPE: String = COLUMN_PREFIX + "order_type"
        }
    }

    /**
     * A null or empty dateTime yields "-"; otherwise the value is passed to AppString.removeAtEnd
     * with a count of 9.
     */
    fun getDate(): String? {
        if (!dateTime.isNullOrEmpty())
            return AppString.removeAtEnd(dateTime!!, 9)
        return "-"
    }

    /**
     * Returns a localized label, or "-" when type is empty or matches none of the four constants.
     */
    fun getType(context: Context): String? {
        var result: String? = "-"

        if (!type.isNullOrEmpty()) {
            when {
                type == Type.ACTIVITY -> {
                    // dropLastWhile removes trailing empty pieces, so "CALL::2::" splits to [CALL,
                    // 2]; s[0] is the activity type placed first by the view.
                    val s = title!!.split("::".toRegex()).dropLastWhile({ it.isEmpty() })
                    result = ActivitiesView.getType(context, s[0])
                }

                type == Type.QUESTIONNAIRE -> result =
                        context.resources.getString(R.string.customer_history_questionnaire)

                type == Type.MERCHANDISING -> result =
                        context.resources.getString(R.string.customer_history_merchandising)

                // For orders the first "::" piece is the order type, which OrdersView turns into a
                // title.
                type == Type.ORDER -> {
                    try {
                        val s = title!!.split("::".toRegex()).dropLastWhile({ it.isEmpty() })
                        result = OrdersView.getTypeTitle(context, s[0])
                    } catch (e: NullPointerException) {
                        AppLog.e("NullPointerException:239 -> " + e)
                    }

                }


            }
        }

        return result
    }

    /**
     * Separators mirror getViewScript: "::" for activity and order rows, ":" for questionnaire and
     * merchandising rows.
     */
    fun getTitle(context: Context): String {
        var result = "-"

        if (!title.isNullOrEmpty()) {

            when {
                // Layout is type::status::subject; getOrElse(2) covers a subject dropped as an
                // empty trailing piece, so "CALL::1::" gives "[<status>] ".
                type == Type.ACTIVITY -> {
                    val s = title!!.split("::".toRegex()).dropLastWhile({ it.isEmpty() })
                    result = "[" + ActivitiesView.getStatusTitle(context, s[0], s[1]) + "] " + s.getOrElse(2) { "" }
                }

                type == Type.QUESTIONNAIRE -> {
                    // Layout is send:title, giving "[<send status>] <title>".
                    val s = title!!.split(":".toRegex()).dropLastWhile({ it.isEmpty() })
                    result = "[" + getSendStatus(context, Integer.parseInt(s[0])) + "] " + s[1]
                }

                type == Type.MERCHANDISING -> {
                    // Layout is total:checked:notSuitable:send; for "10:7:-1:2" the not-suitable
                    // count shows as "-" because -1 is below zero, and 2 maps to the sent label.
                    val s = title!!.split(":".toRegex()).dropLastWhile({ it.isEmpty() })
                    result = String.format(
                            context.resources
                                    .getString(R.string.content_customer_history_merchandising_title),
                            s[0], s[1],
                            if (Integer.parseInt(s[2]) >= 0) s[2] else "-",
                            getSendStatus(context, Integer.parseInt(s[3])))
                }

                // Layout is type::status::total::currency; s[1] feeds the status title and s[2]
                // the amount, a missing currency piece falls back to "EUR", and the
                // detailed-prices flag from CRMConfig is passed on to CurrencyHelper.
                type == Type.ORDER -> {
                    val s = title!!.split("::".toRegex()).dropLastWhile({ it.isEmpty() })
                    // Reads the status, total and currency pieces. Orders created before 2015
                    // keep their own currency; later ones are in EUR.
                    result = String.format(
                                    context.resources
                                            .getString(R.string.content_customer_history_order_title),
                                    OrdersView.getStatusTitle(context, s[1]),
                                    CurrencyHelper.getString(s[2], if (dateTime != null && dateTime!! < "2015-01-01") s.getOrElse(3) { "EUR" } else "EUR",
                                            CRMConfig.getInstance(context).isDetailedPricesEnabled()))
                }
            }
        }

        return result
    }

    // METHODS --------------------------------------------------------------------------------------------------
    public override fun getBatch(context: Context): ArrayList<ContentProviderOperation> {
        // Builds a one-element batch: a single insert on CONTENT_URI carrying the values from
        // getContentValues.
        val result = ArrayList<ContentProviderOperation>()
        var operation = ContentProviderOperation
                .newInsert(CONTENT_URI)
        operation.withValues(getContentValues())
        // Lets the provider yield its transaction after this operation when the batch is applied.
        operation.withYieldAllowed(true)
        result.add(operation.build())
        return result
    }

    // UTILS --------------------------------------------------------------------------------------------------
    override fun toString(): String {
        val builder = StringBuilder()
        // Multi-line form with one field per line, for logging.
        builder.append(javaClass.simpleName).append("{\n")
                .append(" recordId=").append(recordId).append(",\n")
                .append(" type=").append(type).append(",\n")
                .append(" customerId=").append(customerId).append(",\n")
                .append(" dateTime=").append(dateTime).append(",\n")
                .append(" title=").append(title).append(",\n")
                .append(" orderType=").append(orderType).append("}")
        return builder.toString()
    }

    override fun fillContentValues(values: ContentValues) {}

    override fun validate(context: Context): Boolean {
        return true
    }

    companion object {
        /**
         * Used as the log tag by the debug method below.
         */
        protected val TAG = CustomerHistoryView::class.java.simpleName

        /**
         * The setters are private, so only this companion assigns these names.
         */
        var DB_NAME: String = ""
            private set
        var DB_NAME_ALIAS: String = ""
            private set
        var TABLE_NAME: String = ""
            private set
        var COLUMN_PREFIX: String = ""
            private set

        /**
         * Companion initializers run in textual order, so this block fills TABLE_NAME before
         * CONTENT_URI and the MIME types below are built from it.
         */
        init {
            DB_NAME = "customerhistoryview_view.db"
            DB_NAME_ALIAS = "customerhistoryview_view"
            TABLE_NAME = "customer_history_view"
            COLUMN_PREFIX = "customer_history_"
        }

        // URIS --------------------------------------------------------------------------------------------------
        val CONTENT_URI: Uri = Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + AUTHORITY
                + "/" + TABLE_NAME)
        /**
         * Same table URI with the UriPath.LANGUAGE segment appended.
         */
        val CONTENT_URI_LANG = CONTENT_URI.buildUpon().appendPath(UriPath.LANGUAGE).build()
        /**
         * Directory MIME type of the form
         * vnd.android.cursor.dir/vnd.<AUTHORITY>.customer_history_view.
         */
        var CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd." + AUTHORITY + "." + TABLE_NAME
            private set
        var CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd." + AUTHORITY + "." + TABLE_NAME
            private set

        //CREATE QUERY ------------------------------------------------------------------------------------------------
        fun getViewScript(db: SQLiteDatabase) {

            // Each SELECT yields the same six columns in the same order (id, type, customer, date,
            // order type, title), which UNION requires; activities flagged deleted are left out.
            val queryActivity = MSMActivity.Columns._ID + " AS " + Columns.RECORD_ID + ", '" + Type.ACTIVITY + "' AS " + Columns.TYPE + ", " + MSMActivity.Columns.CUSTOMER_ID + " AS " + Columns.CUSTOMER_ID + ", " + MSMActivity.Columns.START_DATE + " AS " + Columns.DATE_TIME + ", '' AS " + Columns.ORDER_TYPE + ", (" + MSMActivity.Columns.TYPE + " || '::' || " + MSMActivity.Columns.STATUS + " || '::' || " + MSMActivity.Columns.SUBJECT + ") AS " + Columns.TITLE + " FROM " + MSMActivity.TABLE_NAME + " WHERE " + MSMActivity.Columns.IS_DELETED + " != 1"
            // Merchandising rows are dated by their finished column, and their title packs four
            // counts and flags for getTitle.
            val queryMerchandising = MSMMerchandising.Columns._ID + " AS " + Columns.RECORD_ID + ", '" + Type.MERCHANDISING + "' AS " + Columns.TYPE + ", " + MSMMerchandising.Columns.CUSTOMER_ID + " AS " + Columns.CUSTOMER_ID + ", " + MSMMerchandising.Columns.FINISHED + " AS " + Columns.DATE_TIME + ", '' AS " + Columns.ORDER_TYPE + ", ( " + MSMMerchandising.Columns.PRODUCTS_TOTAL + " || ':' || " + MSMMerchandising.Columns.PRODUCTS_CHECKED + " || ':' || " + MSMMerchandising.Columns.PRODUCTS_NOT_SUITABLE + " || ':' || " + MSMMerchandising.Columns.SEND + " ) AS " + Columns.TITLE + " FROM " + MSMMerchandising.TABLE_NAME + " m"
            val queryQuestionnaires = MSMQuestionnaireReport.Columns._ID + " AS " + Columns.RECORD_ID + ", '" + Type.QUESTIONNAIRE + "' AS " + Columns.TYPE + ", " + MSMQuestionnaireReport.Columns.CUSTOMER_ID + " AS " + Columns.CUSTOMER_ID + ", " + MSMQuestionnaireReport.Columns.DATE + " AS " + Columns.DATE_TIME + ", '' AS " + Columns.ORDER_TYPE + ", (" + MSMQuestionnaireReport.Columns.SEND + " || ':' || " + MSMQuestionnaireReport.Columns.TITLE + ") AS " + Columns.TITLE + " FROM " + MSMQuestionnaireReport.TABLE_NAME

            // Only orders with a non-null status enter the view; the order type is both its own
            // column and the first title piece.
            val queryOrders = MSMOrder.Columns._ID + " AS " + Columns.RECORD_ID + ", '" + Type.ORDER + "' AS " + Columns.TYPE + ", " + MSMOrder.Columns.CUSTOMER_ID + " AS " + Columns.CUSTOMER_ID + ", " + MSMOrder.Columns.ORDER_CREATE_DATE + " AS " + Columns.DATE_TIME + ", " + MSMOrder.Columns.ORDER_TYPE + " AS " + Columns.ORDER_TYPE + ", (" + MSMOrder.Columns.ORDER_TYPE + " || '::' || " + MSMOrder.Columns.ORDER_STATUS + "|| '::' || " + MSMOrder.Columns.ORDER_TOTAL_NO_VAT + "|| '::' || " + MSMOrder.Columns.CURRENCY + ") AS " + Columns.TITLE + " FROM " + MSMOrder.TABLE_NAME + " WHERE " + MSMOrder.Columns.ORDER_STATUS + " IS NOT NULL "


            // Plain UNION also removes duplicate rows; CREATE VIEW fails if the view already
            // exists, so this runs once per database, and DESC on text dates puts the newest
            // first.
            var query = "CREATE VIEW " + TABLE_NAME + " AS SELECT * FROM " +
                    "(SELECT " + queryActivity + " UNION SELECT " + queryQuestionnaires + " UNION SELECT " + queryMerchandising  + " UNION SELECT " + queryOrders + ")" +
                    " ORDER BY " + Columns.DATE_TIME + " DESC;"
            // The whole SQL statement is logged before it runs.
            AppLog.d(Api.LOG_TAG + query)
            db.execSQL(query)
        }

        // OBJ CONSTR METHOD --------------------------------------------------------------------------------------------------
        fun newInstance(c: Cursor): CustomerHistoryView {
            // Reads the six aliased columns from the cursor's current row, so the caller must
            // position the cursor first.
            val result = CustomerHistoryView()
            result.recordId = AppCursor.getString(c, Columns.RECORD_ID)
            result.type = AppCursor.getString(c, Columns.TYPE)
            result.customerId = AppCursor.getString(c, Columns.CUSTOMER_ID)
            result.dateTime = AppCursor.getString(c, Columns.DATE_TIME)
            result.title = AppCursor.getString(c, Columns.TITLE)
            result.orderType = AppCursor.getString(c, Columns.ORDER_TYPE)
            return result
        }

        // SEND STATUS --------------------------------------------------------------------------------------------------
        fun getSendStatus(context: Context, status: Int): String {
            var result = ""
            // 0, 1 and 2 map to the save, send and sent labels; any other value yields an empty
            // string, which renders as "[] ".
            when (status) {
                0 -> result = context
                        .getString(R.string.content_questionnaire_report_status_save)

                1 -> result = context
                        .getString(R.string.content_questionnaire_report_status_send)

                2 -> result = context
                        .getString(R.string.content_questionnaire_report_status_sent)
            }

            return result
        }

        /**
         * Logs the attached databases and the view's row count; exceptions are caught and logged
         * with their message.
         */
        fun debugShowCustomerHistoryViewRecCount(){
            try {
                val db = DataProvider.customerHistoryViewDb

                AppLog.fd(TAG,"---------------------------------")
                AppLog.fd(TAG,"attached to CustomerHistoryView db")
                DataProvider.listAttachedDbs(db)

                // count(*) is aliased cnt so AppCursor can read it by column name.
                var cursor = db.rawQuery("SELECT count(*) as cnt "+" FROM " + TABLE_NAME , null)
                if (cursor.moveToFirst()) {
                    val num = AppCursor.getString(cursor, "cnt")
                    AppLog.fd(TAG,"CustomerHistoryView table rec count: "+num!!)
                }

                cursor.close()

            }catch (e:Exception){
                AppLog.fd(TAG,"CustomerHistoryView table rec cnt err: "+e.message)
            }
        }
    }
}
