/*
 * Maps a sales order between an SQLite table, a content provider and the server's JSON format. The
 * companion builds the table, indexes and a positional insert statement, and creates orders from
 * cursor rows or JSON. Instance methods write the same fields back out through three matching
 * paths: bindInsertData for the prepared insert, fillContentValues for provider writes, and toJSON
 * for upload. The column list, the insert placeholders and the bind positions must stay in the
 * same order. Money fields are held as BigDecimal and stored as text so their exact decimal digits
 * are kept.
 */
package lt.cyvania.mobilesalesman.data.models

import android.annotation.SuppressLint
import android.content.ContentProviderOperation
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteStatement
import android.net.Uri
import java.math.BigDecimal
import java.math.RoundingMode
import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.webservices.Api
import lt.cyvania.utils.AppCursor.getInt
import lt.cyvania.utils.AppCursor.getLong
import lt.cyvania.utils.AppCursor.getString
import lt.cyvania.utils.AppJson
import lt.cyvania.utils.AppLog
import lt.cyvania.utils.AppString
import lt.cyvania.utils.AppUUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Stores all orders
 */
@SuppressLint("ParcelCreator")
class MSMOrder : DbLocationModel {

    /**
     * Table name, column prefix and content-provider identifiers shared by every order row.
     */
    companion object {

        val TABLE_NAME = "msm_order"
        val COLUMN_PREFIX = "order_"
        /**
         * Follows the provider MIME pattern: the item type is
         * ContentResolver.CURSOR_ITEM_BASE_TYPE followed by "/vnd.", the AUTHORITY inherited from
         * the base model, "." and the table name, so single rows and directories of msm_order have
         * different types.
         */
        val CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd." + AUTHORITY + "." + TABLE_NAME
        val CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd." + AUTHORITY + "." + TABLE_NAME
        val CONTENT_URI = Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + AUTHORITY + "/" + TABLE_NAME)

        /**
         * Keys of the server JSON. The JSON constructor reads the j-prefixed keys and toJSON
         * writes them, so a key renamed here changes both directions at once.
         */
        val jOrderId = "oid"

        val jCustomerId = "cid"

        val jActivityId = "activity_id"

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

        val jCurrency = "currency"

        val jInvoiceNo = "invoice_no"

        val jWarehouseId = "warehouse_id"

        val jComment = "comment"

        val jStrictControl = "strict_control"

        val jChainOrderId = "chain_order_id"

        val jCrmOrderId = "crm_order_id"

        val jMarkiruoti = "markiruoti"

        val jSend = "order_send"

        val jIsPaid = "is_paid"

        val jPayDueDate = "pay_due_date"

        val jFillPlace = "fill_place"

        val jEmailForward = "email_forward"

        val jOrders = "orders"

        val jOrderProducts = "orders_items"

        val jDriver = "driver"

        val jDriverPhone = "driver_phone"

        val jOutOrderId = "order_id"

        val jOutCustomerId = "customer_id"

        val jOutInvoiceNo = "invoice_id"

        val jOutCashDate = "cash_date"

        val jOutCashDebtAmount = "amount"

        val jDeposit = "deposit"

        /**
         * Creates the msm_order table if it is missing. The base bookkeeping columns come first,
         * then the inherited columnsCreatedScript, then the order columns.
         */
        fun getCreatedScript(db: SQLiteDatabase) {

            // columnsCreatedScript is joined directly in front of ORDER_ID with no separator added
            // here, so it must end with its own comma. Money values are TEXT so that BigDecimal
            // strings keep their scale. STRICT_CONTROL, MARKIRUOTI and DEPOSIT default to '0' when
            // an insert leaves them out.
            val createTableScript = ("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "("
                    + Columns._ID + " " + "INTEGER PRIMARY KEY " + ", "
                    + Columns.CREATED + " INTEGER" + ", "
                    + Columns.MODIFIED + " INTEGER" + ", "
                    + Columns.SYNC_REQUIRED + " INTEGER DEFAULT 0" + ", "
                    + Columns.UPDATE_REQUIRED + " INTEGER DEFAULT 0" + ", "
                    + columnsCreatedScript
                    + Columns.ORDER_ID + " TEXT" + ", "
                    + Columns.CUSTOMER_ID + " TEXT" + ", "
                    + Columns.ACTIVITY_ID + " TEXT" + ", "
                    + Columns.ORDER_TYPE + " TEXT" + ", "
                    + Columns.ORDER_STATUS + " TEXT" + ", "
                    + Columns.ORDER_CREATE_DATE + " TEXT DEFAULT NULL" + ", "
                    + Columns.ORDER_DUE_DATE + " TEXT DEFAULT NULL" + ", "
                    + Columns.ORDER_SENT_DATE + " TEXT DEFAULT NULL" + ", "
                    + Columns.ORDER_DELIVERY_DATE + " TEXT DEFAULT NULL" + ", "
                    + Columns.DISCOUNT_PERCENT + " TEXT DEFAULT NULL" + ", "
                    + Columns.DISCOUNT_AMOUNT + " TEXT DEFAULT NULL" + ", "
                    + Columns.ORDER_TOTAL + " TEXT DEFAULT NULL" + ", "
                    + Columns.ORDER_TOTAL_NO_VAT + " TEXT DEFAULT NULL" + ", "
                    + Columns.DEBT_AMOUNT + " TEXT DEFAULT NULL" + ", "
                    + Columns.CURRENCY + " TEXT" + ", "
                    + Columns.INVOICE_NO + " TEXT" + ", "
                    + Columns.WAREHOUSE_ID + " TEXT" + ", "
                    + Columns.COMMENT + " TEXT" + ", "
                    + Columns.SEND + " " + "INTEGER DEFAULT 0" + ", "
                    + Columns.IS_PAID + " INTEGER DEFAULT 0" + ", "
                    + Columns.PAY_DUE_DATE + " TEXT DEFAULT NULL" + ", "
                    + Columns.FILL_PLACE + " INTEGER" + ", "
                    + Columns.EMAIL_FORWARD + " TEXT" + " ,"
                    + Columns.DRIVER + " INTEGER" + ", "
                    + Columns.DRIVER_PHONE + " TEXT" + ", "
                    + Columns.STRICT_CONTROL + " TEXT DEFAULT '0'" + ", "
                    + Columns.CHAIN_ORDER_ID + " TEXT DEFAULT NULL" + ", "
                    + Columns.MARKIRUOTI + " TEXT DEFAULT '0'" + ", "
                    + Columns.DEPOSIT + " TEXT DEFAULT '0'"
                    + " );")
            // Logs the full DDL before running it, so the exact statement can be seen when execSQL
            // rejects it.
            AppLog.d(Api.LOG_TAG + createTableScript)
            db.execSQL(createTableScript)
        }

        /**
         * Each index takes the same name as the column it covers. Neither statement uses IF NOT
         * EXISTS, so running this against a database that already has them throws; it belongs only
         * beside the first table creation.
         */
        fun getIndexScript(db: SQLiteDatabase) {
            // The unique index on ORDER_ID is what makes the OR IGNORE in getInsertScript skip a
            // row whose order id is already stored.
            db.execSQL("CREATE UNIQUE INDEX " + Columns.ORDER_ID
                    + " ON " + TABLE_NAME + "(" + Columns.ORDER_ID + ")")
            // A plain, non-unique index so that many orders can share one customer and
            // per-customer lookups stay fast.
            db.execSQL("CREATE INDEX " + Columns.CUSTOMER_ID
                    + " ON " + TABLE_NAME + "(" + Columns.CUSTOMER_ID + ")")
        }

        /**
         * Builds a prepared-statement SQL with 29 placeholders that bindInsertData fills by
         * position. Because of OR IGNORE and the unique ORDER_ID index, inserting an id that
         * already exists leaves the stored row untouched rather than failing. Location and
         * bookkeeping columns are not listed, so they take their column defaults.
         */
        fun getInsertScript(): String {
            return ("INSERT OR IGNORE INTO " + TABLE_NAME + " ("
                    + Columns.ORDER_ID + ","
                    + Columns.CUSTOMER_ID + ","
                    + Columns.ORDER_TYPE + ","
                    + Columns.ORDER_STATUS + ","
                    + Columns.ORDER_CREATE_DATE + ","
                    + Columns.ORDER_DUE_DATE + ","
                    + Columns.ORDER_SENT_DATE + ","
                    + Columns.ORDER_DELIVERY_DATE + ","
                    + Columns.DISCOUNT_PERCENT + ","
                    + Columns.DISCOUNT_AMOUNT + ","
                    + Columns.ORDER_TOTAL + ","
                    + Columns.ORDER_TOTAL_NO_VAT + ","
                    + Columns.DEBT_AMOUNT + ","
                    + Columns.CURRENCY + ","
                    + Columns.INVOICE_NO + ","
                    + Columns.WAREHOUSE_ID + ","
                    + Columns.COMMENT + ","
                    + Columns.SEND + ","
                    + Columns.IS_PAID + ","
                    + Columns.PAY_DUE_DATE + ","
                    + Columns.FILL_PLACE + ","
                    + Columns.EMAIL_FORWARD + ","
                    + Columns.DRIVER + ","
                    + Columns.DRIVER_PHONE + ","
                    + Columns.STRICT_CONTROL + ","
                    + Columns.CHAIN_ORDER_ID + ","
                    + Columns.MARKIRUOTI + ","
                    + Columns.ACTIVITY_ID + ","
                    + Columns.DEPOSIT
                    + " ) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);")
        }

        /**
         * Rebuilds an order from the cursor's current row. The cursor must already be positioned,
         * and each column is looked up by name, so projection order does not matter.
         */
        fun newInstance(c: Cursor): MSMOrder {
            val o = MSMOrder()
            o.autoIncrementId = getLong(c, Columns._ID, 0)
            // The !! assumes getString returns the given "" default when the column is absent or
            // empty.
            o.created = getString(c, Columns.CREATED, "")!!
            o.modified = getString(c, Columns.MODIFIED, "")!!
            o.syncRequired = getInt(c, Columns.SYNC_REQUIRED, 0)
            o.updateRequired = getInt(c, Columns.UPDATE_REQUIRED, 0)
            o.locationLat = getString(c, Columns.LOCATION_LAT, "")
            o.locationLong = getString(c, Columns.LOCATION_LONG, "")
            o.locationAccuracy = getString(c, Columns.LOCATION_ACCURACY, "")
            o.locationDateTime = getString(c, Columns.LOCATION_DATETIME, "")
            o.orderId = getString(c, Columns.ORDER_ID, "")
            o.customerId = getString(c, Columns.CUSTOMER_ID, "")
            o.activityId = getString(c, Columns.ACTIVITY_ID, "")
            o.orderType = getString(c, Columns.ORDER_TYPE, "")
            o.orderStatus = getString(c, Columns.ORDER_STATUS, "")
            o.orderCreateDate = getString(c, Columns.ORDER_CREATE_DATE, "")
            o.orderDueDate = getString(c, Columns.ORDER_DUE_DATE, "")
            o.orderSentDate = getString(c, Columns.ORDER_SENT_DATE, "")
            o.orderDeliveryDate = getString(c, Columns.ORDER_DELIVERY_DATE, "")
            // Money columns fall back to "0" and go through the BigDecimal(String) constructor,
            // which throws NumberFormatException if the stored text is not a decimal number.
            o.discountPercent = BigDecimal(getString(c, Columns.DISCOUNT_PERCENT, "0"))
            o.discountAmount = BigDecimal(getString(c, Columns.DISCOUNT_AMOUNT, "0"))
            o.orderTotal = BigDecimal(getString(c, Columns.ORDER_TOTAL, "0"))
            o.orderTotalNoVat = BigDecimal(getString(c, Columns.ORDER_TOTAL_NO_VAT, "0"))
            o.debtAmount = BigDecimal(getString(c, Columns.DEBT_AMOUNT, "0"))
            o.currency = getString(c, Columns.CURRENCY, "")
            o.invoiceNo = getString(c, Columns.INVOICE_NO, "")
            o.warehouseId = getString(c, Columns.WAREHOUSE_ID, "")
            o.comment = getString(c, Columns.COMMENT, "")
            o.send = getInt(c, Columns.SEND, 0)
            o.isPaid = getInt(c, Columns.IS_PAID, 0)
            o.payDueDate = getString(c, Columns.PAY_DUE_DATE, "")
            o.fillPlace = getInt(c, Columns.FILL_PLACE, 0)
            o.emailForward = getString(c, Columns.EMAIL_FORWARD, "")
            o.driver = getString(c, Columns.DRIVER, "")
            o.driverPhone = getString(c, Columns.DRIVER_PHONE, "")
            // strictControl falls back to "0" rather than "", matching the column's DDL default,
            // so isStrictControl reads false.
            o.strictControl = getString(c, Columns.STRICT_CONTROL, "0")
            o.chainOrderId = getString(c, Columns.CHAIN_ORDER_ID, "")
            o.markiruoti = getString(c, Columns.MARKIRUOTI, "")
            // orderProducts and orderIdTemp are not stored in this table, so an order read back
            // has an empty product list until a caller fills it.
            o.totalDeposit = BigDecimal(getString(c, Columns.DEPOSIT, "0"))
            return o
        }

        /**
         * Entry point for server data; any JSONException from parsing reaches the caller.
         */
        @Throws(JSONException::class)
        fun newInstance(json: JSONObject): MSMOrder {
            return MSMOrder(json)
        }
    }

    var activityId: String? = null

    var orderStatus: String? = null


    /**
     * Not written by bindInsertData, fillContentValues or toJSON, so it exists only in memory.
     */
    var orderIdTemp: String? = null

    /**
     * Line items of the order. toJSON serialises them under jOrderProducts, while no database path
     * here reads or writes them.
     */
    var orderProducts = ArrayList<MSMOrderProduct>()

    /**
     * A new local order gets a generated id at once, so it always has a value for the unique
     * ORDER_ID column and for bind position 1.
     */
    constructor() : super() {
        orderId = AppUUID.uuid
    }

    /**
     * Parses a server order. The scalar fields take whatever AppJson returns for a missing key,
     * but money fields are handled one by one below.
     */
    @Throws(JSONException::class)
    protected constructor(json: JSONObject) : super() {
        orderId = AppJson.getString(json, jOrderId)
        customerId = AppJson.getString(json, jCustomerId)
        activityId = AppJson.getString(json, jActivityId)
        orderType = AppJson.getString(json, jOrderType)
        orderStatus = AppJson.getString(json, jOrderStatus)
        orderCreateDate = AppJson.getString(json, jOrderCreateDate)
        orderDueDate = AppJson.getString(json, jOrderDueDate)
        orderSentDate = AppJson.getString(json, jOrderSentDate)
        orderDeliveryDate = AppJson.getString(json, jOrderDeliveryDate)

        val percentStr =
            AppJson.getString(json, jDiscountPercent)
        // A missing or empty discount percent becomes 0.0, so discountPercent is never null after
        // this constructor. The other amounts stay null when absent.
        if (percentStr == null || percentStr.length == 0) {
            discountPercent = BigDecimal("0.0")
        } else {
            discountPercent = BigDecimal(percentStr)
        }
        val discountAmountStr = AppJson.getString(json, jDiscountAmount)
        // An empty discount amount leaves the field null, so bindInsertData binds NULL and
        // fillContentValues leaves the column out.
        if (!AppString.isEmpty(discountAmountStr))
            discountAmount = BigDecimal(discountAmountStr)
        val orderTotalStr =
            AppJson.getString(json, jOrderTotal)
        if (!AppString.isEmpty(orderTotalStr))
            orderTotal = BigDecimal(orderTotalStr)
        val orderTotalNoVatStr =
            AppJson.getString(json, jOrderTotalNoVat)
        if (!AppString.isEmpty(orderTotalNoVatStr))
            orderTotalNoVat = BigDecimal(orderTotalNoVatStr)
        val debtAmountStr =
            AppJson.getString(json, jDebtAmount)
        if (!AppString.isEmpty(debtAmountStr))
            debtAmount = BigDecimal(debtAmountStr)
        currency = AppJson.getString(json, jCurrency)
        invoiceNo = AppJson.getString(json, jInvoiceNo)
        warehouseId = AppJson.getString(json, jWarehouseId)
        comment =
            AppJson.getString(json, jComment)
        send =
            AppJson.getInt(json, jSend)
        isPaid = AppJson.getInt(json, jIsPaid)
        payDueDate = AppJson.getString(json, jPayDueDate)
        fillPlace = AppJson.getInt(json, jFillPlace)
        emailForward = AppJson.getString(json, jEmailForward)
        driver = AppJson.getString(json, jDriver)
        driverPhone = AppJson.getString(json, jDriverPhone)
        strictControl = AppJson.getString(json, jStrictControl)
        chainOrderId = AppJson.getString(json, jChainOrderId)
        markiruoti = AppJson.getString(json, jMarkiruoti)
        val deposit =
            AppJson.getString(json, jDeposit)
        // A missing deposit keeps the field initialiser's BigDecimal(0), so totalDeposit is never
        // null.
        if (!AppString.isEmpty(deposit))
            totalDeposit = BigDecimal(deposit)
    }

    // Locally created orders carry a UUID (dashes at positions 9, 14, 19 and 24) as their id
    fun isNewOrder(): Boolean {
        // Example: a 36-character id with dashes at indices 8, 13, 18 and 23 returns true, while a
        // short server id such as "10452" fails the length check and returns false. A null id also
        // returns false.
        if (orderId != null) {
            if (orderId!!.length > 30) {
                if (orderId!![8] == '-'
                    && orderId!![13] == '-'
                    && orderId!![18] == '-'
                    && orderId!![23] == '-'
                ) {

                    return true
                }
            }
        }
        return false
    }

    /**
     * Compares against the exact "Merged" string, so a value with different letter case does not
     * match.
     */
    val isOrderStatusMerged: Boolean
        get() = (orderStatus == MSMOrder.Status.MERGED)

    /**
     * Treats an empty status the same as "Created".
     */
    val isOrderStatusCreated: Boolean
        get() = orderStatus!!.isEmpty() || orderStatus == MSMOrder.Status.CREATED



    /**
     * Example: status "" with syncRequired 0 is editable. Status "" with syncRequired 1 is not,
     * because the order is already queued for sync. "Merged" is editable. "Created", "Approved",
     * "Delivered", "Cancelled", "Confirmed" and any other value all give false.
     */
    val isEditable: Boolean
        get() = if ((AppString.isEmpty(orderStatus) && syncRequired == 0)
            || orderStatus == MSMOrder.Status.MERGED
        )
            true
        else if (orderStatus == MSMOrder.Status.APPROVED)
            false
        else if (orderStatus == MSMOrder.Status.DELIVERED)
            false
        else if (orderStatus == MSMOrder.Status.CANCELLED)
            false
        else
            false

    /**
     * Only the exact string "1" enables strict control. Null, "0" or "true" all read as off.
     */
    val isStrictControl: Boolean
        get() = strictControl == "1"

    var orderId: String? = null

    var customerId: String? = null

    var orderType: String? = null

    var orderCreateDate: String? = null

    var orderDueDate: String? = null

    var orderSentDate: String? =
        null

    var orderDeliveryDate: String? =
        null

    var discountPercent: BigDecimal? = null

    var discountAmount: BigDecimal? = null

    var orderTotal: BigDecimal? = null

    var orderTotalNoVat: BigDecimal? = null

    var debtAmount: BigDecimal? = null

    var currency: String? = null

    var invoiceNo: String? = null

    var warehouseId: String? = null

    var comment: String? = null

    /**
     * Flag stored as INTEGER and written as an Int in both the database and the JSON paths.
     */
    var isPaid: Int = 0

    var payDueDate: String? = null

    var send: Int = 0

    /**
     * Holds a FilledAt value: 0 for phone, 1 for customer.
     */
    var fillPlace: Int = 0

    var emailForward: String? = null

    var driver: String? = null

    var driverPhone: String? = null

    var strictControl: String? = null

    var chainOrderId: String? = null

    var markiruoti: String? = null

    /**
     * Starts at zero rather than null, so the DEPOSIT column and the jDeposit key are always
     * written.
     */
    var totalDeposit = BigDecimal(0)

    /**
     * Fills the statement from getInsertScript. Position n must match the n-th column in that
     * list, for example 28 is ACTIVITY_ID and 29 is DEPOSIT. SQLiteStatement.bindString does not
     * accept null, so every string field bound here must be set before calling.
     */
    fun bindInsertData(_stmt: SQLiteStatement): SQLiteStatement {
        _stmt.bindString(1, orderId)
        _stmt.bindString(2, customerId)
        _stmt.bindString(3, orderType)
        _stmt.bindString(4, orderStatus)
        _stmt.bindString(5, orderCreateDate)
        _stmt.bindString(6, orderDueDate)
        _stmt.bindString(7, orderSentDate)
        _stmt.bindString(8, orderDeliveryDate)
        // Nullable amounts use an explicit bindNull so the row stores SQL NULL rather than the
        // text "null".
        if (discountPercent != null)
            _stmt.bindString(9, discountPercent!!.toString())
        else
            _stmt.bindNull(9)
        if (discountAmount != null)
            _stmt.bindString(10, discountAmount!!.toString())
        else
            _stmt.bindNull(10)
        if (orderTotal != null)
            _stmt.bindString(11, orderTotal!!.toString())
        else
            _stmt.bindNull(11)
        if (orderTotalNoVat != null)
            _stmt.bindString(12, orderTotalNoVat!!.toString())
        else
            _stmt.bindNull(12)
        if (debtAmount != null)
            _stmt.bindString(13, debtAmount!!.toString())
        else
            _stmt.bindNull(13)
        _stmt.bindString(14, currency)
        _stmt.bindString(15, invoiceNo)
        _stmt.bindString(16, warehouseId)
        _stmt.bindString(17, comment)
        // Int flags are bound as their decimal text. SQLite's INTEGER affinity converts "0" or "1"
        // back to integers on storage.
        _stmt.bindString(18, send.toString())
        _stmt.bindString(19, isPaid.toString())
        _stmt.bindString(20, payDueDate)
        _stmt.bindString(21, fillPlace.toString())
        _stmt.bindString(22, emailForward)
        _stmt.bindString(23, driver)
        _stmt.bindString(24, driverPhone)
        _stmt.bindString(25, strictControl)
        _stmt.bindString(26, chainOrderId)
        _stmt.bindString(27, markiruoti)
        _stmt.bindString(28, activityId)
        // BigDecimal.toString keeps the scale, so a deposit of 1.50 is stored as "1.50", not
        // "1.5".
        _stmt.bindString(29, totalDeposit.toString())
        return _stmt
    }

    /**
     * Fills provider values for insert or update. Null amounts are left out rather than put as
     * null, so an update keeps the stored amount and an insert falls back to the column's default
     * NULL.
     */
    override fun fillContentValues(values: ContentValues) {
        values.put(

            Columns.ORDER_ID,

            orderId
        )
        values.put(Columns.CUSTOMER_ID, customerId)
        values.put(Columns.ACTIVITY_ID, activityId)


        values.put(Columns.ORDER_TYPE, orderType)
        values.put(Columns.ORDER_STATUS, orderStatus)
        values.put(
            Columns.ORDER_CREATE_DATE,

            orderCreateDate
        )
        values.put(Columns.ORDER_DUE_DATE, orderDueDate)
        values.put(Columns.ORDER_SENT_DATE, orderSentDate)
        values.put(Columns.ORDER_DELIVERY_DATE, orderDeliveryDate)
        if (discountPercent != null)
            values.put(
                Columns.DISCOUNT_PERCENT,

                discountPercent!!.toString()
            )
        if (discountAmount != null)
            values.put(
                Columns.DISCOUNT_AMOUNT,

                discountAmount!!.toString()
            )
        if (orderTotal != null)
            values.put(Columns.ORDER_TOTAL, orderTotal!!.toString())
        if (orderTotalNoVat != null)
            values.put(
                Columns.ORDER_TOTAL_NO_VAT,

                orderTotalNoVat!!.toString()
            )
        if (debtAmount != null)
            values.put(Columns.DEBT_AMOUNT, debtAmount!!.toString())
        values.put(Columns.CURRENCY, currency)
        values.put(Columns.INVOICE_NO, invoiceNo)
        values.put(Columns.WAREHOUSE_ID, warehouseId)
        values.put(Columns.COMMENT, comment)
        // Int flags are put as integers here, unlike the text binding in bindInsertData. Both
        // reach the INTEGER columns as numbers.
        values.put(Columns.SEND, send)
        values.put(Columns.IS_PAID, isPaid)
        values.put(Columns.PAY_DUE_DATE, payDueDate)
        values.put(Columns.FILL_PLACE, fillPlace)
        values.put(Columns.EMAIL_FORWARD, emailForward)
        values.put(Columns.DRIVER, driver)
        values.put(Columns.DRIVER_PHONE, driverPhone)
        values.put(Columns.STRICT_CONTROL, strictControl)
        values.put(Columns.CHAIN_ORDER_ID, chainOrderId)
        values.put(Columns.MARKIRUOTI, markiruoti)
        values.put(Columns.DEPOSIT, totalDeposit.toString())
    }

    /**
     * Extends the base JSON with order fields and the line items. A null BigDecimal amount is left
     * out of the object entirely, while null strings are passed to JSONObject.put, which removes
     * or skips the key.
     */
    @Throws(JSONException::class)
    override fun toJSON(): JSONObject {
        val json = super.toJSON()
        json.put(jOrderId, orderId)
        // The same order id is also sent under the CRM key.
        json.put(jCrmOrderId, orderId)
        json.put(jCustomerId, customerId)
        json.put(jActivityId, activityId)


        json.put(jOrderType, orderType)
        json.put(jOrderStatus, orderStatus)
        json.put(jOrderCreateDate, orderCreateDate)
        json.put(jOrderDueDate, orderDueDate)
        json.put(jOrderSentDate, orderSentDate)
        json.put(jOrderDeliveryDate, orderDeliveryDate)
        discountPercent?.let { json.put(jDiscountPercent, it.toString()) }
        discountAmount?.let { json.put(jDiscountAmount, it.toString()) }
        // The uploaded total includes the deposit rounded to two places. Example: orderTotal 10.50
        // and totalDeposit 0.105 give 0.11 after HALF_UP, so "10.61" is sent, while jDeposit below
        // still carries the unrounded "0.105".
        orderTotal?.let {
            json.put(jOrderTotal, it.add(totalDeposit.setScale(2, RoundingMode.HALF_UP)).toString())
        }
        json.put(jDeposit, totalDeposit.toString())
        orderTotalNoVat?.let { json.put(jOrderTotalNoVat, orderTotalNoVat!!.toString()) }
        debtAmount?.let { json.put(jDebtAmount, debtAmount!!.toString()) }
        json.put(jCurrency, currency)
        json.put(jInvoiceNo, invoiceNo)
        json.put(jWarehouseId, warehouseId)
        json.put(jComment, comment)
        json.put(jSend, send)
        json.put(jIsPaid, isPaid)
        json.put(jPayDueDate, payDueDate)
        json.put(jFillPlace, fillPlace)
        json.put(jEmailForward, emailForward)
        json.put(jDriver, driver)
        json.put(jDriverPhone, driverPhone)
        json.put(jStrictControl, strictControl)
        json.put(jChainOrderId, chainOrderId)
        json.put(jMarkiruoti, markiruoti)


        // Each product serialises itself. An empty list still produces an empty array under
        // jOrderProducts, never a missing key.
        val data = JSONArray()
        for (mop in orderProducts) {
            data.put(mop.toJSON())
        }
        json.put(jOrderProducts, data)
        return json
    }

    /**
     * Returns a single insert operation for this order's row. Product rows are not part of this
     * batch.
     */
    override fun getBatch(context: Context): ArrayList<ContentProviderOperation>? {
        val ops = ArrayList<ContentProviderOperation>()
        val oo = ContentProviderOperation.newInsert(CONTENT_URI)
        // contentVals is the inherited content-values property this insert is built from.
        oo.withValues(contentVals)
        // Lets the provider yield its transaction after this operation when the batch is applied,
        // so a long batch of orders does not hold the database lock throughout.
        oo.withYieldAllowed(true)
        ops.add(oo.build())
        return ops
    }

    /**
     * Debug text covering the main fields followed by the base class's string. Driver,
     * strict-control, chain and deposit fields are not included.
     */
    override fun toString(): String {
        return (javaClass.simpleName + "{\n"
                + " orderId=" + orderId + "," + "\n"
                + " customerId=" + customerId + "," + "\n"
                + " activityId=" + activityId + "," + "\n"

                + " ordertype=" + orderType + "," + "\n"
                + " orderStatus=" + orderStatus + "," + "\n"

                + " orderCreateDate=" + orderCreateDate + "," + "\n"
                + " orderDueDate=" + orderDueDate + "," + "\n"
                + " orderSentDate=" + orderSentDate + "," + "\n"
                + " orderDeliveryDate=" + orderDeliveryDate + "," + "\n"
                + " discountPercent=" + discountPercent + "," + "\n"
                + " discountAmount=" + discountAmount + "," + "\n"
                + " orderTotal=" + orderTotal + "," + "\n"
                + " orderTotalNoVat=" + orderTotalNoVat + "," + "\n"
                + " debtAmount=" + debtAmount + "," + "\n"
                + " currency=" + currency + "," + "\n"
                + " invoiceNo=" + invoiceNo + "," + "\n"
                + " warehouseId=" + warehouseId + "," + "\n"
                + " comment=" + comment + "," + "\n"
                + " isPaid=" + isPaid + "," + "\n"
                + " payDueDate=" + payDueDate + "," + "\n"
                + " fillPlace=" + fillPlace + "," + "\n"
                + " emailForward=" + emailForward + "} "
                + super.toString())
    }

    /**
     * Returns the stored invoice number, or the localised "not available" text when it is null or
     * empty. The result is meant for display, not for saving.
     */
    fun getInvoiceNo(context: Context): String? {
        return if (!AppString.isEmpty(invoiceNo))
            invoiceNo
        else
            context.getString(R.string.content_invoice_no_not_available)
    }

    /**
     * Performs no checks: every order is accepted.
     */
    override fun validate(context: Context): Boolean {
        return true
    }

    /*
     * DB column names
     */
    class Columns private constructor() : DbLocationModel.Columns() {
        /**
         * Order columns all carry the "order_" prefix, so ORDER_ID resolves to "order_order_id".
         * The base bookkeeping and location column names are repeated here without a prefix.
         */
        companion object {
            val CREATED = "created"
            val MODIFIED = "modified"
            val SYNC_REQUIRED = "sync_required"
            val UPDATE_REQUIRED = "update_required"
            val _ID = "_id"
            val LOCATION_LAT = "location_lat"
            val LOCATION_LONG = "location_long"
            val LOCATION_ACCURACY = "location_accuracy"
            val LOCATION_DATETIME = "location_datetime"
            val ORDER_ID = COLUMN_PREFIX + "order_id"
            val CUSTOMER_ID = COLUMN_PREFIX + "customer_id"
            val ACTIVITY_ID = COLUMN_PREFIX + "activity_id"
            val ORDER_TYPE = COLUMN_PREFIX + "type"
            val ORDER_STATUS = COLUMN_PREFIX + "status"
            val ORDER_CREATE_DATE = COLUMN_PREFIX + "create_date"
            val ORDER_DUE_DATE = COLUMN_PREFIX + "due_date"
            val ORDER_SENT_DATE = COLUMN_PREFIX + "sent_date"
            val ORDER_DELIVERY_DATE = COLUMN_PREFIX + "delivery_date"
            val DISCOUNT_PERCENT = COLUMN_PREFIX + "discount_percent"
            val DISCOUNT_AMOUNT = COLUMN_PREFIX + "discount_amount"
            val ORDER_TOTAL = COLUMN_PREFIX + "total"
            val ORDER_TOTAL_NO_VAT = COLUMN_PREFIX + "total_no_vat"
            val DEBT_AMOUNT =
                COLUMN_PREFIX + "debt_amt"
            val CURRENCY = COLUMN_PREFIX + "currency"
            val INVOICE_NO = COLUMN_PREFIX + "invoice_no"
            val WAREHOUSE_ID = COLUMN_PREFIX + "warehouse_id"
            val COMMENT = COLUMN_PREFIX + "comment"
            val IS_PAID = COLUMN_PREFIX + "is_paid"
            val PAY_DUE_DATE = COLUMN_PREFIX + "pay_due_date"
            val SEND = COLUMN_PREFIX + "send"
            val FILL_PLACE = COLUMN_PREFIX + "fill_place"
            val EMAIL_FORWARD =
                COLUMN_PREFIX + "email_forward"
            val DRIVER =
                COLUMN_PREFIX + "driver"
            val DRIVER_PHONE =
                COLUMN_PREFIX + "driver_phone"
            val STRICT_CONTROL = COLUMN_PREFIX + "strict_control"
            val CHAIN_ORDER_ID = COLUMN_PREFIX + "chain_order_id"
            val MARKIRUOTI = COLUMN_PREFIX + "markiruoti"
            val DEPOSIT = COLUMN_PREFIX + "deposit"
        }
    }

    /**
     * Exact strings expected in orderType. Comparisons elsewhere are by string equality, so
     * spelling and letter case matter.
     */
    object Types {
        val ORDER = "Order"
        val PRICES_CHANGE = "Prices change"
        val SALES_REQUEST = "Sales request"
        val TARE_LENDING = "Tare lending"
        val TARE_RETURN = "Tare return"
        val PRODUCTS_RETURN = "Products return"
        val DEGUSTATION = "Degustation"
        val PRICE_OFFER = "Price offer"

        val REVALUATION = "Revaluation"

        val EXCHANGE = "Exchange"
        val CREDIT = "Credit"
        val POS = "POS order"
        val RECORD_PRICES = "Record prices"
        val BLIND_INVENTORY_CHECK = "Blind inventory check"
        val SALE = "Sales offer"
    }

    /**
     * Exact strings stored in orderStatus and tested by isEditable, isOrderStatusMerged and
     * isOrderStatusCreated. An empty status is treated like CREATED by isOrderStatusCreated.
     */
    object Status {
        val CREATED = "Created"
        val APPROVED = "Approved"
        val DELIVERED = "Delivered"
        val CANCELLED = "Cancelled"
        val MERGED = "Merged"
        val CONFIRMED = "Confirmed"
    }

    /**
     * Values for fillPlace, stored in an INTEGER column. 0 is also the value newInstance gives
     * when the column is missing, so it reads as PHONE.
     */
    object FilledAt {
        val PHONE = 0
        val CUSTOMER = 1
    }
}
