/*
 * Holds one customer debt tied to an order, together with the SQLite code that stores it and
 * tracks cash collected against it. Instances are built either from a server JSON object or from a
 * cursor row, and are written back through ContentValues or by binding a compiled INSERT. The
 * companion object manages a main table and a log table that share the same columns in the debts
 * database, and moves rows through the DebtStatus codes. distributeCollectedCashSum spreads a cash
 * sum over the selected rows and marks them collected; markForSubmitCashCollectedRecords copies
 * those rows into the log table; later calls mark, return-mark or delete the log rows. Every query
 * goes through DataProvider.debtsDb, so that database has to be open before any companion method
 * runs.
 */
package lt.cyvania.mobilesalesman.data.models

import android.annotation.SuppressLint
import android.content.ContentProviderOperation
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteStatement
import android.net.Uri
import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.data.providers.DataProvider
import lt.cyvania.mobilesalesman.helpers.TimeHelper
import lt.cyvania.utils.AppCursor
import lt.cyvania.utils.AppJson
import lt.cyvania.utils.AppLog
import lt.cyvania.utils.AppString
import org.json.JSONObject
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.concurrent.TimeUnit

/**
 * Each instance maps one row of the debt tables. Most fields are nullable because the JSON path
 * leaves numbers unset when the server sends an empty value, while the cursor path substitutes
 * defaults such as "0" or "".
 */
@SuppressLint("ParcelCreator")
class MSMDebtItem : DbModel {

    var date: String? = null
        private set
    /**
     * Holds the row _id as text when read from a cursor. For a JSON-built item it stays "", and
     * updateDebtRecord would then use "" as the _id and match no row.
     */
    var debtItemId: String? = ""
    private var invoiceNo: String? = null
    var debtAmount: BigDecimal? = null
        private set
    /**
     * Read from the DATE column, which fillContentValues and each companion update set to the
     * current time; only toString shows it.
     */
    private var mCashDate: String? = null
    var orderId: String? = null
        private set
    var customerId: String? = null
        private set
    /**
     * Raw pay-due-date text. isDebtOverdue, debtOverdueDays and orderPayDueDate all parse it, and
     * through the PAY_DUE_DATE column it also orders the rows walked by
     * distributeCollectedCashSum.
     */
    private var mOrderPayDueDate: String? = null
    private var mOrderProductCount: String? = null
    /**
     * Cash assigned to this debt by distributeCollectedCashSum. The JSON constructor never sets
     * it, so fillContentValues skips the column for server data while it is null.
     */
    var debtCollectedAmount: BigDecimal? = null

    /**
     * @return "1" = selected for cash collection, "0" - not selected
     */
    private var selectedForCashCollect: String? = null
    /**
     * Loaded from CASH_RETURNED and shown only in toString; neither fillContentValues nor
     * bindInsertData writes it back.
     */
    private var cashReturned: String? = null
    private var debtStatus: String? = null

    /**
     * DEBT
     */
    private var orderType: String? = null
    private var orderStatus: String? = null
    private var orderCreateDate: String? = null
    private var orderDueDate: String? = null
    private var orderSentDate: String? = null
    var orderDeliveryDate: String? = null
        private set
    private var discountPercent: BigDecimal? = null
    private var discountAmount: BigDecimal? = null
    private var orderTotal: BigDecimal? = null
    private var orderTotalNoVat: BigDecimal? = null
    private var currency: String? = null
    private var warehouseId: String? = null
    private var comment: String? = null
    private var isPaid: Int = 0
    /**
     * Number of log records for this debt, read from LOG_COUNT. getCreatedScript does not create
     * that column, so the value has to come from the query behind the cursor; hasLog tests it.
     */
    private var logCount: Int = 0
    /**
     * Read from LOG_SUM under the same rule as logCount. JSON-built items keep ZERO.
     */
    var debtTotalAmount = BigDecimal.ZERO
        private set

    /**
     * true = today's date is on or after the pay due date
     */
    val isDebtOverdue: Boolean
        get() {
            // Both values are produced with TimeHelper's short date format and compared as
            // strings. The result follows calendar order only if that format sorts the way the
            // date does, with the year first. A due date equal to today counts as overdue.
            try {
                val dueDate = TimeHelper.getShortDate(mOrderPayDueDate!!)
                val nowDate = TimeHelper.getNowDate(TimeHelper.DATE_FORMAT_SHORT)
                return nowDate >= dueDate

            } catch (e: NullPointerException) {
                AppLog.e("isDebtOverdue() exception: $e")
                // A null pay due date makes the !! above throw, and the debt is then treated as
                // overdue rather than current. This catch handles only NullPointerException.
                return true
            }

        }

    /**
     * Backed by the "1"/"0" string field. Any other stored value, including null or "", reads as
     * false, and the setter writes only "1" or "0".
     */
    var isSelectedForCashCollect: Boolean
        get() = this.selectedForCashCollect == "1"
        set(value) {
            this.selectedForCashCollect = if (value) "1" else "0"
        }

    /**
     * @return true if there is at least 1 log record
     */
    fun hasLog(): Boolean = this.logCount > 0

    /**
     * Changes only this object. The status reaches the database only through bindInsertData, which
     * is how markForSubmitCashCollectedRecords writes it into the log table.
     */
    fun setDebtStatus(value: String) {
        debtStatus = value
    }

    /**
     * Structure of data object from server
     *
     * @param json - JSONObject of server response
     */
    protected constructor(json: JSONObject) {
        // Sets only the fields the server object carries. The _id, the cash-collection flags and
        // the collected amount exist only locally, so they keep their defaults.
        orderId = AppJson.getString(json, jOrderId)
        customerId = AppJson.getString(json, jCustomerId)
        orderType = AppJson.getString(json, jOrderType)
        orderStatus = AppJson.getString(json, jOrderStatus)
        orderCreateDate = AppJson.getString(json, jOrderCreateDate)
        orderDueDate = AppJson.getString(json, jOrderDueDate)
        orderSentDate = AppJson.getString(json, jOrderSentDate)
        orderDeliveryDate = AppJson.getString(json, jOrderDeliveryDate)
        // Every item arriving from the server starts in DEBT_NORMAL, the state in which it can be
        // picked for cash collection.
        debtStatus = DebtStatus.DEBT_NORMAL

        // Each numeric field is parsed only when its text is non-empty and stays null otherwise. A
        // non-numeric value makes the BigDecimal constructor throw NumberFormatException out of
        // this constructor. Example: "12.50" becomes 12.50 with scale 2, and that scale is kept
        // when the value is written back as text.
        var numberStr = AppJson.getString(json, jDiscountPercent)
        if (!AppString.isEmpty(numberStr)) {
            discountPercent = BigDecimal(numberStr)
        }

        numberStr = AppJson.getString(json, jDiscountAmount)
        if (!AppString.isEmpty(numberStr)) {
            discountAmount = BigDecimal(numberStr)
        }

        numberStr = AppJson.getString(json, jOrderTotal)
        if (!AppString.isEmpty(numberStr)) {
            orderTotal = BigDecimal(numberStr)
        }

        numberStr = AppJson.getString(json, jOrderTotalNoVat)
        if (!AppString.isEmpty(numberStr)) {
            orderTotalNoVat = BigDecimal(numberStr)
        }

        numberStr = AppJson.getString(json, jDebtAmount)
        if (!AppString.isEmpty(numberStr)) {
            debtAmount = BigDecimal(numberStr)
        }

        currency = AppJson.getString(json, jCurrency)
        invoiceNo = AppJson.getString(json, jInvoiceNo)
        warehouseId = AppJson.getString(json, jWarehouseId)
        comment = AppJson.getString(json, jComment)
        isPaid = AppJson.getInt(json, jIsPaid)

        mOrderPayDueDate = AppJson.getString(json, jPayDueDate)
        // The server object carries no log data, so both log values are reset here; they only get
        // real values from a cursor.
        logCount = 0
        debtTotalAmount = BigDecimal.ZERO
    }

    /**
     * Structure of data object stored in DB
     */
    constructor(c: Cursor) {
        // Reads columns by name, so the cursor may come from either table or from a query that
        // adds extra columns.
        debtItemId = AppCursor.getString(c, Columns._ID)
        mCashDate = AppCursor.getString(c, Columns.DATE, "")
        invoiceNo = AppCursor.getString(c, Columns.INVOICE_NO)
        orderId = AppCursor.getString(c, Columns.ORDER_ID)
        customerId = AppCursor.getString(c, Columns.CUSTOMER_ID)

        selectedForCashCollect = AppCursor.getString(c, Columns.SELECTED_FOR_CASH_COLLECT, "")
        cashReturned = AppCursor.getString(c, Columns.CASH_RETURNED, "")
        debtStatus = AppCursor.getString(c, Columns.DEBT_STATUS, "")
        // BigDecimal construction either succeeds or throws, so on cursor-built items these amount
        // fields are never null, unlike on the JSON path.
        debtAmount = BigDecimal(AppCursor.getString(c, Columns.DEBT_AMOUNT, "0"))
        debtCollectedAmount = BigDecimal(AppCursor.getString(c, Columns.DEBT_COLLECTED_AMOUNT, "0"))
        orderType = AppCursor.getString(c, Columns.ORDER_TYPE, "")
        orderStatus = AppCursor.getString(c, Columns.ORDER_STATUS, "")
        orderCreateDate = AppCursor.getString(c, Columns.ORDER_CREATE_DATE, "")
        orderDueDate = AppCursor.getString(c, Columns.ORDER_DUE_DATE, "")
        orderSentDate = AppCursor.getString(c, Columns.ORDER_SENT_DATE, "")
        orderDeliveryDate = AppCursor.getString(c, Columns.ORDER_DELIVERY_DATE, "")
        discountPercent = BigDecimal(AppCursor.getString(c, Columns.DISCOUNT_PERCENT, "0"))
        discountAmount = BigDecimal(AppCursor.getString(c, Columns.DISCOUNT_AMOUNT, "0"))
        orderTotal = BigDecimal(AppCursor.getString(c, Columns.ORDER_TOTAL, "0"))
        orderTotalNoVat = BigDecimal(AppCursor.getString(c, Columns.ORDER_TOTAL_NO_VAT, "0"))
        currency = AppCursor.getString(c, Columns.CURRENCY, "")
        warehouseId = AppCursor.getString(c, Columns.WAREHOUSE_ID, "")
        comment = AppCursor.getString(c, Columns.COMMENT, "")
        isPaid = AppCursor.getInt(c, Columns.IS_PAID, 0)
        mOrderPayDueDate = AppCursor.getString(c, Columns.PAY_DUE_DATE, "")
        // Neither LOG_COUNT nor LOG_SUM is among the columns getCreatedScript creates; a cursor
        // over a plain table row yields only whatever AppCursor returns for the given defaults.
        logCount = AppCursor.getInt(c, Columns.LOG_COUNT, 0)
        debtTotalAmount = BigDecimal(AppCursor.getString(c, Columns.LOG_SUM, "0"))
    }
    /**
     * Status codes stored as text in the DEBT_STATUS column of both tables. In the companion code,
     * a main row goes from NORMAL to CASH_COLLECTED in distributeCollectedCashSum, then to
     * SUBMITTED in markForSubmitCashCollectedRecords, which also copies it into the log table as
     * MARKED_FOR_SUBMIT. Log rows then move to SUBMITTED, then CASH_MARKED_FOR_RETURN, and are
     * finally deleted. updateDebtRecord puts a main row back to NORMAL.
     */
    object DebtStatus {
        // to be marked for cash collection
        val DEBT_NORMAL = "0"
        // to be marked for cash submit to server
        val DEBT_CASH_COLLECTED = "1"
        val DEBT_MARKED_FOR_SUBMIT = "2"
        // log record from DEBT_CASH_COLLECTED state
        val DEBT_SUBMITTED = "3"
        // selected to be returned
        val DEBT_CASH_MARKED_FOR_RETURN = "4"
        val DEBT_CASH_RETURNED = "5"
    }

    /**
     * Column names shared by the main and log tables. Only DATE carries COLUMN_PREFIX, which gives
     * "debt_date"; every other name is used exactly as written.
     */
    object Columns {
        val _ID = "_id"
        val DATE = COLUMN_PREFIX + "date"                             // record addition date
        val ORDER_ID = "order_id"
        val CUSTOMER_ID = "customer_id"
        val INVOICE_NO = "invoice_no"
        val DEBT_AMOUNT = "order_debt_amount"
        val DEBT_COLLECTED_AMOUNT = "collected_debt_amount"
        /**
         * Holds a DebtStatus code. The schema defaults it to '0', which equals DEBT_NORMAL.
         */
        val DEBT_STATUS = "status"
        /**
         * @return "1" = selected for cash collection, "0" - not selected
         */
        val SELECTED_FOR_CASH_COLLECT = "selected_for_cash_collect"
        val CASH_RETURNED = "cash_returned"

        /**
         * DEBT
         */
        val ORDER_TYPE = "order_type"
        val ORDER_STATUS = "order_status"
        /**
         * Filled only by bindInsertData, at position 20, from mOrderProductCount.
         */
        val PRODUCT_COUNT = "order_product_count"
        val ORDER_CREATE_DATE = "order_create_date"
        val ORDER_DUE_DATE = "order_due_date"
        val ORDER_SENT_DATE = "order_sent_date"
        val ORDER_DELIVERY_DATE = "order_delivery_date"
        val DISCOUNT_PERCENT = "order_discount_percent"
        val DISCOUNT_AMOUNT = "order_discount_amount"
        val ORDER_TOTAL = "order_total"
        val ORDER_TOTAL_NO_VAT = "order_total_no_vat"
        val CURRENCY = "order_currency"
        val WAREHOUSE_ID = "order_warehouse_id"
        val COMMENT = "order_comment"
        val IS_PAID = "order_is_paid"
        val PAY_DUE_DATE = "order_pay_due_date"
        val LOG_COUNT = "log_count"
        val LOG_SUM = "log_sum"
    }

    /**
     * Returns the invoice number to display. It gives a fixed text when the order id is null or
     * contains "-", or when the invoice is "error". It gives the localized not-available string
     * when the invoice is empty, and the invoice itself otherwise. Example: orderId "1234" with
     * invoiceNo "INV-7" returns "INV-7", while orderId "a-b" returns the fixed text whatever the
     * invoice is.
     */
    fun getInvoiceNo(context: Context): String {
        val text: String
        if (orderId != null) {
            if (orderId!!.contains("-")) {
                text = "Neišsiųstas"
            } else {
                if (!AppString.isEmpty(invoiceNo)) {
                    if (invoiceNo == "error") return "Neišsiųstas"
                    text = invoiceNo!!
                } else {
                    text = context.getString(R.string.content_invoice_no_not_available)
                }
            }
        } else text = "Neišsiųstas"
        return text
    }

    /**
     * Fill the ContentValues with data object
     *
     * @param values - DB content values object
     */
    override fun fillContentValues(values: ContentValues) {
        // Writes the server-supplied fields plus DATE set to now. Each amount is put as BigDecimal
        // text only when non-null, so an absent value leaves its column out and an insert takes
        // the schema default. customerId, debtStatus and the selection flag are not put here.
        values.put(Columns.DATE, TimeHelper.getNowDate())
        values.put(Columns.ORDER_ID, orderId)
        values.put(Columns.ORDER_TYPE, orderType)
        values.put(Columns.ORDER_STATUS, orderStatus)
        values.put(Columns.ORDER_CREATE_DATE, orderCreateDate)
        values.put(Columns.ORDER_DUE_DATE, orderDueDate)
        values.put(Columns.ORDER_SENT_DATE, orderSentDate)
        values.put(Columns.ORDER_DELIVERY_DATE, orderDeliveryDate)
        if (discountPercent != null) values.put(Columns.DISCOUNT_PERCENT, discountPercent!!.toString())
        if (discountAmount != null) values.put(Columns.DISCOUNT_AMOUNT, discountAmount!!.toString())
        if (orderTotal != null) values.put(Columns.ORDER_TOTAL, orderTotal!!.toString())
        if (orderTotalNoVat != null) values.put(Columns.ORDER_TOTAL_NO_VAT, orderTotalNoVat!!.toString())
        if (debtAmount != null) values.put(Columns.DEBT_AMOUNT, debtAmount!!.toString())
        if (debtCollectedAmount != null) values.put(Columns.DEBT_COLLECTED_AMOUNT, debtCollectedAmount!!.toString())
        values.put(Columns.CURRENCY, currency)
        values.put(Columns.INVOICE_NO, invoiceNo)
        values.put(Columns.WAREHOUSE_ID, warehouseId)
        values.put(Columns.COMMENT, comment)
        values.put(Columns.IS_PAID, isPaid)

        values.put(Columns.PAY_DUE_DATE, mOrderPayDueDate)
    }

    /**
     * Binds values in exactly the column order of getInsertScript, positions 1 to 22. Adding or
     * moving a column needs the same change in both places, or values land in the wrong columns.
     * The statement is returned so the caller can execute it and clear its bindings before reuse.
     */
    fun bindInsertData(stmt: SQLiteStatement): SQLiteStatement {
        bindString(stmt, 1, orderId)
        bindString(stmt, 2, customerId)
        bindString(stmt, 3, orderType)
        bindString(stmt, 4, orderStatus)
        bindString(stmt, 5, orderCreateDate)
        bindString(stmt, 6, orderDueDate)
        bindString(stmt, 7, orderSentDate)
        bindString(stmt, 8, orderDeliveryDate)
        bindString(stmt, 9, discountPercent)
        bindString(stmt, 10, discountAmount)
        bindString(stmt, 11, orderTotal)
        bindString(stmt, 12, orderTotalNoVat)
        bindString(stmt, 13, debtAmount)
        bindString(stmt, 14, debtCollectedAmount)
        bindString(stmt, 15, currency)
        bindString(stmt, 16, invoiceNo)
        bindString(stmt, 17, warehouseId)
        bindString(stmt, 18, comment)
        bindString(stmt, 19, isPaid.toString())
        bindString(stmt, 20, mOrderProductCount)
        bindString(stmt, 21, debtStatus)
        bindString(stmt, 22, mOrderPayDueDate)

        return stmt
    }

    /**
     * SQLiteStatement.bindString rejects null, so a null value is bound as SQL NULL instead. The
     * BigDecimal overload below follows the same rule and stores the number as its toString text.
     */
    private fun bindString(stmt: SQLiteStatement, fldIdx: Int, value: String?) {
        if (value != null) {
            stmt.bindString(fldIdx, value)
        } else {
            stmt.bindNull(fldIdx)
        }
    }

    private fun bindString(stmt: SQLiteStatement, fldIdx: Int, value: BigDecimal?) {
        if (value != null) {
            stmt.bindString(fldIdx, value.toString())
        } else {
            stmt.bindNull(fldIdx)
        }
    }

    override fun getBatch(context: Context): ArrayList<ContentProviderOperation>? {
        return null
    }

    /**
     * Reformats the pay due date as yyyy-MM-dd. SimpleDateFormat.parse ignores text after the date
     * part, so any trailing time is dropped. A null or unparsable value gives "" because every
     * exception is swallowed.
     */
    fun orderPayDueDate(): String {
        var result = ""
        val sdf = SimpleDateFormat("yyyy-MM-dd")
        try {
            result = sdf.format(sdf.parse(mOrderPayDueDate)).toString()
        } catch (ignored: Exception) {
        }

        return result
    }

    /**
     * Returns the whole days from the pay due date to today, as text. The millisecond difference
     * is truncated to days by TimeUnit. A negative result (not yet due) gives "0", more than 1000
     * days gives "~", and any failure, including a null due date, gives "". Example: a due date
     * three days ago gives "3", and one two days ahead gives "0".
     */
    fun debtOverdueDays(): String {
        var stringResult = ""
        try {
            val dueDate = TimeHelper.getShortDate(mOrderPayDueDate!!)
            val nowDate = TimeHelper.getNowDate(TimeHelper.DATE_FORMAT_SHORT)
            val sdfs = SimpleDateFormat(TimeHelper.DATE_FORMAT_SHORT)
            val dueDateMillis = sdfs.parse(dueDate).time
            val nowDateMillis = sdfs.parse(nowDate).time
            var diff = nowDateMillis - dueDateMillis
            stringResult = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS).toString()

            if (TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS) < 0) {  // not overdue yet - show 0
                diff = 0
                stringResult = diff.toString()
            } else if (TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS) > 1000) {
                stringResult = "~"
            }

        } catch (e: Exception) {
            AppLog.e("debtOverdueDays() exception: $e")
        }

        return stringResult
    }

    /**
     * Validates the object data according to business rules
     *
     * @return true if object is valid
     */
    override fun validate(context: Context): Boolean {
        return false
    }

    override fun toString(): String {
        val builder = StringBuilder()
        builder.append("MSMDebtItem [")

        builder.append("mDate=").append(date).append(", ")
        builder.append("debtItemId=").append(debtItemId).append(", ")
        builder.append("mOrderNumber=").append(invoiceNo).append(", ")
        builder.append("mDebtAmount=").append(debtAmount).append(", ")
        builder.append("mCashDate=").append(mCashDate).append(", ")
        builder.append("mOrderId=").append(orderId).append(", ")
        builder.append("mCustomerId=").append(customerId).append(", ")

        // output order info
        builder.append("mOrderPayDueDate=").append(mOrderPayDueDate).append(", ")
        builder.append("mOrderProductCount=").append(mOrderProductCount).append(", ")

        builder.append("debtCollectedAmount=").append(debtCollectedAmount).append(", ")
        builder.append("selectedForCashCollect=").append(selectedForCashCollect).append(", ")
        builder.append("debtStatus=").append(debtStatus).append(", ")
        builder.append("cashReturned=").append(cashReturned).append(", ")
        // debt info
        builder.append("ordertype=").append(orderType).append(", ")
        builder.append("orderStatus=").append(orderStatus).append(", ")
        builder.append("orderCreateDate=").append(orderCreateDate).append(", ")
        builder.append("orderDueDate=").append(orderDueDate).append(", ")
        builder.append("orderSentDate=").append(orderSentDate).append(", ")
        builder.append("orderDeliveryDate=").append(orderDeliveryDate).append(", ")
        builder.append("discountPercent=").append(discountPercent?.toString()).append(", ")
        builder.append("discountAmount=").append(discountAmount?.toString()).append(", ")
        builder.append("orderTotal=").append(orderTotal?.toString()).append(", ")
        builder.append("orderTotalNoVat=").append(orderTotalNoVat?.toString()).append(", ")
        builder.append("debtAmount=").append(debtAmount?.toString()).append(", ")
        builder.append("debtTotalLogAmount=").append(debtTotalAmount.toString()).append(", ")
        builder.append("productCurrency=").append(currency).append(", ")
        builder.append("invoiceNo=").append(invoiceNo).append(", ")
        builder.append("warehouseId=").append(warehouseId).append(", ")
        builder.append("comment=").append(comment).append(", ")
        builder.append("isPaid=").append(isPaid.toString()).append(", ")
        builder.append("logCount=").append(logCount.toString()).append("]")

        return builder.toString()
    }

    companion object {

        private val TAG = MSMDebtItem::class.java.simpleName

        /**
         * Prefix for the table names and the DATE column, giving "debt_amounts",
         * "debt_amounts_log" and "debt_date".
         */
        val COLUMN_PREFIX = "debt_"

        /**
         * The debts database file, which getAttachScript attaches under the alias "debts".
         */
        val DB_NAME = "debts.db"
        val DB_NAME_ALIAS = "debts"
        val TABLE_NAME = "$COLUMN_PREFIX" + "amounts"
        val LOG_TABLE_NAME = "$COLUMN_PREFIX" + "amounts" + "_log"
        /**
         * Content URI of the main table. distributeCollectedCashSum targets it with batch updates
         * applied through DataProvider.applyBatchDebtsDb.
         */
        val CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME)
        val CONTENT_TYPE = "vnd.android.cursor.dir/vnd.$AUTHORITY.$TABLE_NAME"
        val CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.$AUTHORITY.$TABLE_NAME"
        val INTENT_FILTER = "lt.cyvania.mobilesalesman.MSMOrder"

        /**
         * DEBT: JSON data keys
         */
        val jOrderId = "oid"
        val jCustomerId = "cid"
        val jOrderType = "type"
        val jOrderStatus = "status"
        val jOrderCreateDate = "created"
        val jOrderDueDate = "due_date"
        val jOrderSentDate = "sent_date"
        val jOrderDeliveryDate = "delivery_date"
        val jDiscountPercent = "dpercent"
        val jDiscountAmount = "damount"
        val jOrderTotal = "total"
        val jOrderTotalNoVat = "total_no_vat"
        val jDebtAmount = "debt_amt"
        val jCurrency = "productCurrency"
        val jInvoiceNo = "invoice_no"
        val jWarehouseId = "warehouse_id"
        val jComment = "comment"
        val jIsPaid = "is_paid"
        val jPayDueDate = "pay_due_date"

        /**
         * The main and log tables come from one definition, so their columns match and a row read
         * from one can be bound into the other.
         */
        fun getCreatedScriptMainTable(db: SQLiteDatabase) {
            getCreatedScript(db, TABLE_NAME)
        }

        fun getCreatedScriptLogTable(db: SQLiteDatabase) {
            getCreatedScript(db, LOG_TABLE_NAME)
        }

        /**
         * CREATE TABLE IF NOT EXISTS leaves an existing table untouched, so a column added here is
         * not added to a table that already exists. Amounts are stored as TEXT to keep the exact
         * BigDecimal digits; SQL sum() still reads them as numbers.
         */
        private fun getCreatedScript(db: SQLiteDatabase, tn: String) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + tn + "(" + Columns._ID + " INTEGER PRIMARY KEY " +
                    ", " + Columns.DATE + " TEXT" +
                    ", " + Columns.ORDER_ID + " TEXT " +
                    ", " + Columns.CUSTOMER_ID + " TEXT " +
                    ", " + Columns.INVOICE_NO + " TEXT " +
                    ", " + Columns.DEBT_AMOUNT + " TEXT DEFAULT '0'" +
                    ", " + Columns.DEBT_COLLECTED_AMOUNT + " TEXT DEFAULT '0'" +
                    ", " + Columns.DEBT_STATUS + " TEXT DEFAULT '0' " +
                    ", " + Columns.SELECTED_FOR_CASH_COLLECT + " TEXT DEFAULT '0' " +
                    ", " + Columns.CASH_RETURNED + " TEXT DEFAULT '0' " +
                    ", " + Columns.PRODUCT_COUNT + " TEXT DEFAULT '0'" +
                    ", " + Columns.ORDER_TYPE + " TEXT" +
                    ", " + Columns.ORDER_STATUS + " TEXT" +
                    ", " + Columns.ORDER_CREATE_DATE + " TEXT DEFAULT NULL" +
                    ", " + Columns.ORDER_DUE_DATE + " TEXT DEFAULT NULL" +
                    ", " + Columns.ORDER_SENT_DATE + " TEXT DEFAULT NULL" +
                    ", " + Columns.ORDER_DELIVERY_DATE + " TEXT DEFAULT NULL" +
                    ", " + Columns.DISCOUNT_PERCENT + " TEXT DEFAULT NULL" +
                    ", " + Columns.DISCOUNT_AMOUNT + " TEXT DEFAULT NULL" +
                    ", " + Columns.ORDER_TOTAL + " TEXT DEFAULT NULL" +
                    ", " + Columns.ORDER_TOTAL_NO_VAT + " TEXT DEFAULT NULL" +
                    ", " + Columns.CURRENCY + " TEXT" +
                    ", " + Columns.WAREHOUSE_ID + " TEXT" +
                    ", " + Columns.COMMENT + " TEXT" +
                    ", " + Columns.IS_PAID + " INTEGER DEFAULT 0 " +
                    ", " + Columns.PAY_DUE_DATE + " TEXT DEFAULT NULL" +
                    " );")
        }

        /**
         * ATTACH script for debt DB
         *
         * @param db - instance
         */
        fun getAttachScript(db: SQLiteDatabase, context: Context) {
            // Attaches the debts file to the given connection under the alias, so its tables can
            // be addressed as debts.<table>. Any failure is only logged, so the caller cannot tell
            // whether the attach happened.
            try {
                val databasePath = context.getDatabasePath(DB_NAME)
                val pathToFile = databasePath.absolutePath
                AppLog.d("getAttachScript db path: $pathToFile")
                db.execSQL("ATTACH DATABASE '$pathToFile' AS $DB_NAME_ALIAS")
            } catch (e: Exception) {
                val err = e.message
                AppLog.fd("DebtItem", "getAttachScript Err: $err")
                AppLog.d("DebtItem" + ">>" + "getAttachScript Err: " + err)
            }

        }

        fun getDropScriptMainTable(db: SQLiteDatabase) {
            getDropScript(db, TABLE_NAME)
        }

        fun getDropScriptLogTable(db: SQLiteDatabase) {
            getDropScript(db, LOG_TABLE_NAME)
        }

        /**
         * Drops one table if present. As in getAttachScript, errors are logged and swallowed.
         */
        private fun getDropScript(db: SQLiteDatabase, tn: String) {
            try {
                db.execSQL("DROP TABLE IF EXISTS $tn")
            } catch (e: Exception) {
                val err = e.message
                AppLog.fd("DebtItem", "getDropScript Err: $err")
                AppLog.d("DebtItem" + ">>" + "getDropScript Err: " + err)
            }
        }

        fun fromCursor(c: Cursor): MSMDebtItem {
            return MSMDebtItem(c)
        }

        fun newInstance(json: JSONObject): MSMDebtItem {
            return MSMDebtItem(json)
        }

        /**
         * Rebuilt on each access. Its positional parameters match bindInsertData one for one.
         */
        val insertScriptMainTable: String
            get() = getInsertScript(TABLE_NAME)

        val insertScriptLogTable: String
            get() = getInsertScript(LOG_TABLE_NAME)

        /**
         * Lists 22 columns and 22 placeholders. _id and DATE are absent, so SQLite assigns a new
         * _id to each row and DATE stays NULL in inserted rows. The only key is _id, so with this
         * schema OR IGNORE has no other constraint that would make it skip a row.
         */
        private fun getInsertScript(tn: String): String {
            return "INSERT OR IGNORE INTO " + tn + " (" +
                    Columns.ORDER_ID + "," +
                    Columns.CUSTOMER_ID + "," +
                    Columns.ORDER_TYPE + "," +
                    Columns.ORDER_STATUS + "," +
                    Columns.ORDER_CREATE_DATE + "," +
                    Columns.ORDER_DUE_DATE + "," +
                    Columns.ORDER_SENT_DATE + "," +
                    Columns.ORDER_DELIVERY_DATE + "," +
                    Columns.DISCOUNT_PERCENT + "," +
                    Columns.DISCOUNT_AMOUNT + "," +
                    Columns.ORDER_TOTAL + "," +
                    Columns.ORDER_TOTAL_NO_VAT + "," +
                    Columns.DEBT_AMOUNT + "," +
                    Columns.DEBT_COLLECTED_AMOUNT + "," +
                    Columns.CURRENCY + "," +
                    Columns.INVOICE_NO + "," +
                    Columns.WAREHOUSE_ID + "," +
                    Columns.COMMENT + "," +
                    Columns.IS_PAID + "," +
                    Columns.PRODUCT_COUNT + "," +
                    Columns.DEBT_STATUS + "," +
                    Columns.PAY_DUE_DATE +
                    " ) values (" +
                    "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);"
        }


        @Synchronized
        fun getSelectedDebtSum(customerID: String?): String {
            var result = "0"
            // SQLite computes sum() numerically over the TEXT amounts and returns NULL when no row
            // matches, which leaves result at "0". The returned text is SQLite's rendering of the
            // number, not a BigDecimal string.
            var sql = "SELECT sum( ord." + Columns.DEBT_AMOUNT + " ) as DebtSum " +
                    " FROM " + TABLE_NAME + " ord " +
                    " WHERE ord." + Columns.SELECTED_FOR_CASH_COLLECT + " = '1' "
            var args: Array<String>? = null

            // A null or empty customer id drops the filter and sums over all customers. Otherwise
            // the id is bound as a parameter.
            if (!customerID.isNullOrEmpty()) {
                sql += " AND ord." + Columns.CUSTOMER_ID + " = ? "
                args = arrayOf(customerID)
            }

            val crs = DataProvider.debtsDb.rawQuery(sql, args)
            if (crs.moveToFirst()) {
                val tempStr = AppCursor.getString(crs, "DebtSum")
                if (tempStr != null && tempStr.isNotEmpty()) result = tempStr
            }
            crs.close()
            return result
        }

        /**
         * Follows the pattern of getSelectedDebtSum but sums the collected amounts of rows in
         * DEBT_CASH_COLLECTED, regardless of their selection flag.
         */
        fun getCollectedCashSum(customerID: String?): String {
            var result = "0"
            var sql = "SELECT sum( ord." + Columns.DEBT_COLLECTED_AMOUNT + " ) as CashSum " +
                    " FROM " + TABLE_NAME + " ord " +
                    " WHERE ord." + Columns.DEBT_STATUS + " = '" + DebtStatus.DEBT_CASH_COLLECTED + "' "
            var args: Array<String>? = null

            if (!customerID.isNullOrEmpty()) {
                sql += " AND ord." + Columns.CUSTOMER_ID + " = ? "
                args = arrayOf(customerID)
            }

            val crs = DataProvider.debtsDb.rawQuery(sql, args)
            if (crs.moveToFirst()) {
                val tempStr = AppCursor.getString(crs, "CashSum")
                if (tempStr != null && tempStr.isNotEmpty()) result = tempStr
            }
            crs.close()

            return result
        }

        /**
         * Sets or clears the selection flag of one main row and always resets its status to
         * DEBT_NORMAL. A row already marked collected therefore returns to the collectable state
         * when toggled. The item needs a non-null _id, as the cursor constructor provides.
         */
        fun updateDebtRecord(item: MSMDebtItem, isChecked: Boolean) {
            val debtItemId = item.debtItemId

            val values = ContentValues()
            // to be marked for cash collection
            values.put(Columns.SELECTED_FOR_CASH_COLLECT, if (isChecked) "1" else "0")
            values.put(Columns.DEBT_STATUS, DebtStatus.DEBT_NORMAL)
            values.put(Columns.DATE, TimeHelper.getNowDate())

            // SQLite column names are case-insensitive, so " _ID " matches _id. The bound text
            // argument is converted by the integer column's affinity when compared.
            val cntUpdated = DataProvider.debtsDb.update(TABLE_NAME, values, " _ID = ? ", arrayOf<String>(debtItemId!!))

            AppLog.d("DebtItem updated rec cnt: " + cntUpdated.toString())
        }

        // select those that only CASH_COLLECTED - need for what to be submitted to server
        fun getCashCollectedRecordsCursor(): Cursor {
            // Selects main rows in DEBT_CASH_COLLECTED with a positive collected amount, leaving
            // out rows that got "0" from distributeCollectedCashSum. The caller owns the cursor
            // and closes it.
            val selection = " " + Columns.DEBT_STATUS + " = '" + DebtStatus.DEBT_CASH_COLLECTED + "' " +
                    " AND " + Columns.DEBT_COLLECTED_AMOUNT + " > 0 "
            return DataProvider.debtsDb.query(TABLE_NAME, arrayOf("*"), selection, null, null, null, null, null)
        }

        /**
         * Moves every collected main row into the submit flow in three ordered steps: stamp DATE
         * on the rows, copy them into the log table as DEBT_MARKED_FOR_SUBMIT, then set the main
         * rows to DEBT_SUBMITTED and clear their selection. The copy has to come before the status
         * change, because afterwards the rows no longer match the collected-status filter.
         */
        fun markForSubmitCashCollectedRecords() {

            // insert to log db
            // mark for submit - edit cash collected records
            var whereClause = " " + Columns.DEBT_STATUS + " = '" + DebtStatus.DEBT_CASH_COLLECTED + "' " +
                    " AND " + Columns.DEBT_COLLECTED_AMOUNT + " > 0 "
            var values = ContentValues()
            values.put(Columns.DATE, TimeHelper.getNowDate())

            // This DATE change stays in the main table, because the log insert does not include
            // DATE.
            var updatedRecordsCnt = DataProvider.debtsDb.update(TABLE_NAME, values, whereClause, null)
            AppLog.d("DebtItem Submitted updated rec cnt: " + updatedRecordsCnt.toString())

            var crs = getCashCollectedRecordsCursor()

            if (crs.count > 0) {
                val db = DataProvider.debtsDb
                // All log inserts run in one transaction. A row that fails to read or insert is
                // logged and skipped, and the remaining rows are still committed.
                db.beginTransaction()

                // One compiled statement is reused for every row. clearBindings after each execute
                // keeps a value bound for one row from carrying into the next.
                var stmt = db.compileStatement(insertScriptLogTable)

                crs.moveToFirst()
                while (!crs.isAfterLast) {
                    try {
                        val item = fromCursor(crs)
                        // mark for MARKED_FOR_SUBMIT
                        item.setDebtStatus(DebtStatus.DEBT_MARKED_FOR_SUBMIT)

                        // setDebtStatus changes only the in-memory copy, so the log row gets
                        // DEBT_MARKED_FOR_SUBMIT while the main row keeps its status until the
                        // update below.
                        stmt = item.bindInsertData(stmt)

                        stmt.execute()

                        stmt.clearBindings()

                        AppLog.d("DebtItem Submitted created in LOG table, id: " + item.debtItemId!!)
                    } catch (e: Exception) {
                        AppLog.e(e)
                    }

                    crs.moveToNext()
                }
                // The transaction is marked successful even when some rows were skipped. The
                // statement is closed after the transaction ends.
                db.setTransactionSuccessful()
                db.endTransaction()
                stmt.close()
            }
            crs.close()

            // Uses the same filter as the copy step, so the rows switched to DEBT_SUBMITTED here
            // are the ones just copied, provided nothing changes them in between. Rows with a zero
            // collected amount stay DEBT_CASH_COLLECTED.
            whereClause = " " + Columns.DEBT_STATUS + " = '" + DebtStatus.DEBT_CASH_COLLECTED + "' " +
                    " AND " + Columns.DEBT_COLLECTED_AMOUNT + " > 0 "
            values = ContentValues()
            values.put(Columns.DEBT_STATUS, DebtStatus.DEBT_SUBMITTED)
            values.put(Columns.DATE, TimeHelper.getNowDate())
            values.put(Columns.SELECTED_FOR_CASH_COLLECT, "0")  // reset check

            updatedRecordsCnt = DataProvider.debtsDb.update(TABLE_NAME, values, whereClause, null)
            AppLog.d("DebtItem Submitted updated rec cnt: " + updatedRecordsCnt.toString())
        }

        // select those that only MARKED_FOR_SUBMIT - need for what to be submitted to server
        fun getMarkedForSubmitCashCollectedRecordsCursor(): Cursor {
            // Reads the log rows in DEBT_MARKED_FOR_SUBMIT. markSubmittedCollectedCashRecords
            // moves exactly this status on, so the read has to happen before that call. The caller
            // closes the cursor.
            val selection = " " + Columns.DEBT_STATUS + " = '" + DebtStatus.DEBT_MARKED_FOR_SUBMIT + "' "

            return DataProvider.debtsDb.query(LOG_TABLE_NAME, arrayOf("*"), selection, null, null, null, null, null)
        }

        // mark log records marked for submit as submitted
        fun markSubmittedCollectedCashRecords() {
            // Touches only the log table; the matching main rows were already set to
            // DEBT_SUBMITTED by markForSubmitCashCollectedRecords.
            val whereClause = " " + Columns.DEBT_STATUS + " = '" + DebtStatus.DEBT_MARKED_FOR_SUBMIT + "' "
            val values = ContentValues()
            values.put(Columns.DEBT_STATUS, DebtStatus.DEBT_SUBMITTED)
            values.put(Columns.DATE, TimeHelper.getNowDate())

            val updatedRecordsCnt = DataProvider.debtsDb.update(LOG_TABLE_NAME, values, whereClause, null)
            AppLog.d("DebtItem MARKed FOR CASH SUBMIT rec cnt: " + updatedRecordsCnt.toString())
        }


        // get sum of collected cash from log table
        fun getCollectedAndSubmitedCashSumCursor(customerID: String?): Cursor {
            // Sums collected amounts over the whole log table, whatever each row's status. WHERE
            // 1=1 lets the optional customer clause be appended with AND. The open cursor is
            // returned for getCollectedAndSubmitedCashSumFromCursor to read, and the caller closes
            // it.
            var sql = "SELECT sum( ord." + Columns.DEBT_COLLECTED_AMOUNT + " ) as CashSum " +
                    " FROM " + LOG_TABLE_NAME + " ord " +
                    " WHERE 1=1 "
            var args: Array<String>? = null

            if (!customerID.isNullOrEmpty()) {
                sql += " AND ord." + Columns.CUSTOMER_ID + " = ? "
                args = arrayOf(customerID)
            }

            return DataProvider.debtsDb.rawQuery(sql, args)
        }

        fun getCollectedAndSubmitedCashSumFromCursor(crs: Cursor): String {
            // Reads CashSum from the first row. An empty cursor or a NULL sum (no log rows) gives
            // "0". The cursor is left open.
            var result = "0"
            if (crs.moveToFirst()) {
                val tempStr = AppCursor.getString(crs, "CashSum")
                if (tempStr != null && tempStr.isNotEmpty()) result = tempStr
            }

            return result
        }


        // select those that only MARKED_FOR_CASH_RETURN - need for what to be submitted to server
        fun getCollectedAndSubmitedCashMarkedForReturnCursor(): Cursor {
            // Selects log rows in DEBT_CASH_MARKED_FOR_RETURN, the status
            // markForReturnCollectedAndSubmitedCash sets on every log row.
            val sql = "SELECT ord.* " +
                    " FROM " + LOG_TABLE_NAME + " ord " +
                    " WHERE " + Columns.DEBT_STATUS + " = '" + DebtStatus.DEBT_CASH_MARKED_FOR_RETURN + "' "

            return DataProvider.debtsDb.rawQuery(sql, null)
        }

        fun markForReturnCollectedAndSubmitedCash() {
            val values = ContentValues()
            values.put(Columns.DEBT_STATUS, DebtStatus.DEBT_CASH_MARKED_FOR_RETURN)
            values.put(Columns.DATE, TimeHelper.getNowDate())

            // The " 1=1 " clause updates every log row whatever its current status, including rows
            // still in DEBT_MARKED_FOR_SUBMIT.
            val updatedRecordsCnt = DataProvider.debtsDb.update(LOG_TABLE_NAME, values, " 1=1 ", null)
            AppLog.d("DebtItem MARKed FOR CASH RETURN rec cnt: " + updatedRecordsCnt.toString())
        }

        fun updateCashCollectedCashReturnedRecords() {
            // Clears the whole log table and leaves main table rows untouched.
            val sql = "DELETE FROM $LOG_TABLE_NAME"

            // rawQuery runs its statement only when the cursor is first moved, so moveToFirst is
            // what actually performs the DELETE before the cursor is closed.
            val crs = DataProvider.debtsDb.rawQuery(sql, null)
            crs.moveToFirst()
            crs.close()
        }

        /**
         * Builds one outgoing JSON item from the cursor's current row without moving the cursor,
         * using MSMOrder's output key names. The cash date is the current time, not the stored
         * DATE, and the amount sent is the collected amount, not the debt amount.
         */
        fun fromCursorToJson(listCursor: Cursor): JSONObject {
            val jitem = JSONObject()

            jitem.put(MSMOrder.jOutCashDate, TimeHelper.getNowDate())
            jitem.put(MSMOrder.jOutOrderId, AppCursor.getString(listCursor, Columns.ORDER_ID))
            jitem.put(MSMOrder.jOutInvoiceNo, AppCursor.getString(listCursor, Columns.INVOICE_NO))
            jitem.put(MSMOrder.jOutCustomerId, AppCursor.getString(listCursor, Columns.CUSTOMER_ID))
            jitem.put(MSMOrder.jOutCashDebtAmount, AppCursor.getString(listCursor, Columns.DEBT_COLLECTED_AMOUNT))

            return jitem
        }

        /**
         * Calculates and distributes collected cash sum by selected documents
         *
         * @param customerID
         * @param amntToDistributeStr
         * @return
         */
        fun distributeCollectedCashSum(customerID: String, amntToDistributeStr: String): HashMap<String, String> {
            // Spreads a cash amount over one customer's selected debts in pay-due-date order. It
            // returns a map from each visited row's _id to the amount that row received. Every
            // visited row with an _id, including unselected rows that get "0", is queued for an
            // update to DEBT_CASH_COLLECTED, and all updates run as one batch after the walk.
            val result = HashMap<String, String>()

            // it must be filter by customer_id
            val sql = "SELECT *  FROM " + TABLE_NAME + " ord " +
                    " WHERE ord." + Columns.CUSTOMER_ID + " = ? " +
                    " ORDER BY " + Columns.PAY_DUE_DATE + " ASC"

            // Pay due dates are TEXT, so ORDER BY sorts them as strings. Earlier dates come first
            // only when the stored format sorts that way.
            val crs = DataProvider.debtsDb.rawQuery(sql, arrayOf(customerID))
            var debtItemID = ""
            var debtCollectedAmount = ""
            var selForCollectionStr = ""
            var lastSelectedItemID = ""
            // Carries the debt amount of the most recent selected row through any unselected rows,
            // so after the walk it holds the last selected row's debt. previousAmountForCollectStr
            // keeps the value from the row before.
            var availableAmountForCollectStr = "0"
            var previousAmountForCollectStr = "0"

            if (crs.moveToFirst()) {
                // A non-numeric amount string makes this throw NumberFormatException before any
                // update is queued.
                var collectedAmount = BigDecimal(amntToDistributeStr)
                var availForCollectionAmount: BigDecimal
                var docDebtAmount: BigDecimal

                val ops = ArrayList<ContentProviderOperation>()

                while (true) {
                    debtItemID = AppCursor.getString(crs, Columns._ID, "") ?: ""
                    selForCollectionStr = AppCursor.getString(crs, Columns.SELECTED_FOR_CASH_COLLECT, "") ?: ""
                    availableAmountForCollectStr = AppCursor.getString(crs, Columns.DEBT_AMOUNT, "0") ?: "0"

                    // Only selected rows with a debt of zero or more take part. Negative debts and
                    // unselected rows receive "0".
                    docDebtAmount = BigDecimal(availableAmountForCollectStr)

                    //-1 -less than
                    //0 - equal
                    //1 - more than
                    if (docDebtAmount.compareTo(BigDecimal.ZERO) >= 0 && selForCollectionStr == "1") {

                       // Each selected row takes the smaller of its debt and what is left. With
                       // 100 spread over selected debts of 30 then 50, the first takes 30 leaving
                       // 70, and the second takes 50 leaving 20. With 40, the first takes 30 and
                       // the second the remaining 10. Once the amount reaches zero, later selected
                       // rows get "0".
                       if (collectedAmount.compareTo(BigDecimal.ZERO) == 0) {
                            debtCollectedAmount = "0"
                        } else if (collectedAmount < docDebtAmount) {
                            debtCollectedAmount = collectedAmount.toString()
                            collectedAmount = BigDecimal.ZERO
                        } else {
                            debtCollectedAmount = docDebtAmount.toString()
                            collectedAmount = collectedAmount.subtract(docDebtAmount)
                        }
                        // Recorded even when the row got "0", so leftover cash goes to the last
                        // selected row in due-date order, not to the last row that received money.
                        lastSelectedItemID = debtItemID

                    } else {
                        // wrong type or not selected
                        debtCollectedAmount = "0"
                        availableAmountForCollectStr = previousAmountForCollectStr // keep the last selected document's debt amount
                    }

                    result[debtItemID] = debtCollectedAmount

                    // A row without an _id still appears in the returned map, keyed by "", but
                    // gets no database update.
                    if(!debtItemID.isEmpty()) {
                        ops.add(ContentProviderOperation.newUpdate(CONTENT_URI)
                                .withSelection(Columns._ID + "=" + debtItemID, null)
                                .withValue(Columns.DEBT_COLLECTED_AMOUNT, debtCollectedAmount)
                                .withValue(Columns.DEBT_STATUS, DebtStatus.DEBT_CASH_COLLECTED)
                                .build()
                        )
                    }

                    if(!crs.moveToNext()) break
                    previousAmountForCollectStr = availableAmountForCollectStr
                }
 
                // leftover cash is added to the last selected document
                if (collectedAmount.compareTo(BigDecimal.ZERO) > 0) {
                    // Cash left over after every selected row has taken its full debt is added on
                    // top of the last selected row's debt. In the example of 100 over 30 and 50,
                    // the leftover 20 makes that row's collected amount 70, and the map reports 30
                    // and 70.
                    if (!lastSelectedItemID.isEmpty()) {
                        if (!availableAmountForCollectStr.isEmpty()) {
                            availForCollectionAmount = BigDecimal(availableAmountForCollectStr)
                            availForCollectionAmount = collectedAmount.add(availForCollectionAmount)
                            result[lastSelectedItemID] = availForCollectionAmount.toString()

                            // This second update for the same _id comes later in the list, so when
                            // the batch is applied in order it overwrites the amount written
                            // during the walk.
                            ops.add(ContentProviderOperation.newUpdate(CONTENT_URI)
                                    .withSelection(Columns._ID + "=" + lastSelectedItemID, null)
                                    .withValue(Columns.DEBT_COLLECTED_AMOUNT, availForCollectionAmount.toString())
                                    .withValue(Columns.DEBT_STATUS, DebtStatus.DEBT_CASH_COLLECTED)
                                    .build()
                            )
                        }
                    }
                }

                // The cursor is closed before the batch runs. A batch failure is rethrown as
                // RuntimeException, so the map is returned only when the batch succeeds.
                crs.close()
                try {
                    DataProvider.getInstance().applyBatchDebtsDb(ops)
                } catch (e: Exception) {
                    throw RuntimeException("Problem applying batch operation", e)
                }

            } else {
                crs.close()
            }
            return result
        }


        /**
         * Gets saved order debts to fill in in ordersview
         *
         * @param order order to fill in fields
         */
        fun getOrderDebtsInfo(order: OrdersView) {
            AppLog.fd(TAG, "getOrderDebtsInfo+++")
            // Copies the debt state of the first main row for this order into the view; if no row
            // matches, the view's fields are left as they were.
            val selectQuery = "SELECT *  FROM " + TABLE_NAME + " WHERE " + Columns.ORDER_ID + " = ? LIMIT 1 "

            val crs = DataProvider.debtsDb.rawQuery(selectQuery, arrayOf(order.orderId))
            if (crs.moveToFirst()) {
                // The collected amount is parsed with "0" as its default, so a missing column
                // yields zero rather than an empty string reaching the BigDecimal constructor.
                val debtCollectedAmount = AppCursor.getString(crs, Columns.DEBT_COLLECTED_AMOUNT, "0")
                order.debtCollectedAmount = BigDecimal(debtCollectedAmount)

                // to be marked for cash collection
                order.selectedForCashCollect = AppCursor.getString(crs, Columns.SELECTED_FOR_CASH_COLLECT, "")
                order.cashReturned = AppCursor.getString(crs, Columns.CASH_RETURNED, "")
                order.debtStatus = AppCursor.getString(crs, Columns.DEBT_STATUS, "")
                order.debtItemId = AppCursor.getString(crs, Columns._ID, "")
            }
            crs.close()

            AppLog.fd(TAG, "getOrderDebtsInfo---")
        }
    }
}
