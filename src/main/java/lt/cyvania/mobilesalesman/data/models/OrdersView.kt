/*
 * Turns one row of the orders_view SQLite view (an order, its customer's row from the customers
 * view, and totals over the order's product lines) into a flat model, and formats parts of that
 * row for display. The view is created once by getViewScript; after that, rows read from it become
 * models through newInstance, which is the only way to build one. The instance getters work only
 * on fields newInstance has filled: turnover and debt deltas, address, editability, paid state and
 * invoice number. The companion also maps order types and statuses to titles and badge colours. It
 * also holds helpers that create, clear and delete orders, or recompute and check their product
 * lines, through the content resolver or direct database access.
 */
package lt.cyvania.mobilesalesman.data.models

import android.annotation.SuppressLint
import android.content.ContentProviderOperation
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri

import java.math.BigDecimal
import java.util.Calendar

import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.auth.Auth
import lt.cyvania.mobilesalesman.components.views.BadgeView
import lt.cyvania.mobilesalesman.data.providers.DataProvider
import lt.cyvania.mobilesalesman.helpers.TimeHelper
import lt.cyvania.mobilesalesman.system.configurations.Settings
import lt.cyvania.mobilesalesman.webservices.Api
import lt.cyvania.utils.AppCursor.getDouble
import lt.cyvania.utils.AppCursor.getInt
import lt.cyvania.utils.AppCursor.getLong
import lt.cyvania.utils.AppCursor.getString
import lt.cyvania.utils.AppLog
import lt.cyvania.utils.AppString.isEmpty

/**
 * Class for POJO entity of orders view information.
 */
@SuppressLint("ParcelCreator")
class OrdersView  // Constructor.
/**
 * Private, so outside code gets instances only through newInstance. The argument is stored into
 * orderId by the init block below.
 */
private constructor(_id: String) : DbModel() {
    var orderId: String? = ""
    var orderIdTemp = ""
    var customerId: String? = ""
    var orderType: String? = ""
    var status: String? = ""
    var orderCreateDate: String? = ""
    var orderDueDate: String? = ""
    var orderSentDate: String? = ""
    var orderDeliveryDate: String? = ""
    // BigDecimal fields start at ZERO. newInstance replaces them only when the matching column
    // text is not empty, so a NULL column leaves the value at zero rather than null.
    var orderDiscountPercent = BigDecimal.ZERO
    var orderDiscountAmount = BigDecimal.ZERO
    var orderTotal = BigDecimal.ZERO
    var orderTotalNoVat = BigDecimal.ZERO
    var orderDebtAmount = BigDecimal.ZERO
    var debtCollectedAmount = BigDecimal.ZERO
    // The fields from here to debtItemId are filled from debt-item columns of the cursor row.
    // newInstance gives them "" (or "0" for the collected amount) when the column has no value.
    var selectedForCashCollect: String? = ""
    var debtStatus: String? = ""
    var cashReturned: String? = ""
    var debtItemId: String? = ""
    var orderCurrency: String? = ""
    var orderInvoiceNo: String? = ""
    var orderWarehouseId: String? = ""
    var orderComment: String? = ""
    // Private integer flag copied from the order's is-paid column. It is read only inside isPaid,
    // where any non-zero value counts as paid.
    private var orderIsPaid = 0
    var orderPayDueDate: String? = ""
    var orderTaxVat = BigDecimal.ZERO

    // COUNT(DISTINCT product id) from the view. An order with no product lines gets 0, because the
    // LEFT JOIN gives a single row with a NULL product id.
    var productCount = 0
    var productsQuantitySum = BigDecimal.ZERO

    var customerBlocked = 0
    // Reading this property never yields null: when the stored value is null, the getter returns
    // "-" instead. Assigning null is still allowed.
    var customerName: String? = ""
        get() = if (field != null) {
            field
        } else {
            "-"
        }
    var customerPhone: String? = ""
    var customerEmail: String? = ""
    var customerDescription: String? = ""
    var customerTurnover: String? = ""
    var customerTurnoverDelta: String? = ""
    var customerTurnoverMM: String? = ""
    var customerTurnoverYY: String? = ""
    var customerTurnoverDeltaYY: String? = ""
    var customerFactualTurnover: String? = ""
    var customerLastOrderDate: String? = ""
    // Plain doubles, unlike the BigDecimal order amounts. newInstance reads them with getDouble,
    // so they start at 0.0 and stay numeric.
    var customerLastOrderAmount = 0.0
    var customerLastActivityDate: String? = ""
    var customerEquipment: String? = ""
    var customerStreet: String? = ""
    var customerCity: String? = ""
    var contactFirstName: String? = ""
    var contactLastName: String? = ""
    var contactMobilePhone: String? = ""
    var contactEmail: String? = ""
    var customerRegistrationNo: String? = ""
    var supplyScheduleFrozenComfirmed: String? = ""
    var supplyScheduleFrozenComfirmedDate: String? = ""
    var supplyScheduleCoolComfirmed: String? = ""
    var supplyScheduleCoolComfirmedDate: String? = ""
    var supplyScheduleFrozenRq: String? = ""
    var supplyScheduleFrozenRqDate: String? = ""
    var supplyScheduleCoolRq: String? = ""
    var supplyScheduleCoolRqDate: String? = ""
    var customerCreditLimit = 0.0
    var customerDebt: String? = ""
    var customerOutdatedDebt: String? = ""
    var customerDebtDelta: String? = ""
    var customerLastPaymentDate: String? = ""
    var customerLastPaymentAmount = 0.0
    var overdueDebt: String? = ""
    var twoWeekDebt: String? = ""
    var monthDebt: String? = ""
    var moreThanMonthDebt: String? = ""
    var paymentDeferralTerm: String? = ""
    var customerLocationLat: String? = ""
    var customerLocationLong: String? = ""
    // Two separate fields for equipment. customerEquipment is read as text from the customer's
    // EQUIPMENT_COUNT column, while this one is read as an integer from the literal column
    // "equipment_count".
    var customerEquipmentCount = 0
    var customerWorkTime: String? = ""
    var customerPostpone: String? = ""
    var customerPaymentMethod: String? = ""
    var customerOrderSubmitForm: String? = ""
    var customerType: String? = ""
    var customerIsSystemic = 0

    // Runs during construction and stores the constructor argument as orderId, before newInstance
    // assigns any other field.
    init {
        orderId = _id
    }

    // Builds a one-element batch with a single insert into this view's CONTENT_URI. Its values
    // come from DbModel's getContentValues, and callers apply the returned list through a content
    // resolver.
    override fun getBatch(context: Context): ArrayList<ContentProviderOperation>? {
        val batch: ArrayList<ContentProviderOperation> = ArrayList<ContentProviderOperation>()
        val builder: ContentProviderOperation.Builder = ContentProviderOperation.newInsert(
            CONTENT_URI
        )
        builder.withValues(getContentValues())
        // Lets the content provider yield its database transaction after this operation when the
        // batch is applied, so other work is not held up by a long batch.
        builder.withYieldAllowed(true)
        batch.add(builder.build())
        return batch
    }

    // The only requirement is a non-null orderId. Every other field may be empty or zero and the
    // model still passes validation.
    override fun validate(context: Context): Boolean {
        return orderId != null
    }

    // Multi-line dump meant for logs. Each field sits on its own line, and DbModel's own toString
    // output is appended after the closing brace.
    override fun toString(): String {
        return (javaClass.simpleName + "{\n"
                + " orderId=" + orderId + ",\n"
                + " orderIdTemp=" + orderIdTemp + ",\n"
                + " customerId=" + customerId + ",\n"
                + " ordertype=" + orderType + ",\n"
                + " orderStatus=" + status + ",\n"
                + " orderCreateDate=" + orderCreateDate + ",\n"
                + " orderDueDate=" + orderDueDate + ",\n"
                + " orderSentDate=" + orderSentDate + ",\n"
                + " orderDeliveryDate=" + orderDeliveryDate + ",\n"
                + " orderDiscountPercent=" + orderDiscountPercent + ",\n"
                + " orderDiscountAmount=" + orderDiscountAmount + ",\n"
                + " orderTotal=" + orderTotal + ",\n"
                + " orderTotalNoVat=" + orderTotalNoVat + ",\n"
                + " orderDebtAmount=" + orderDebtAmount + ",\n"
                + " orderCurrency=" + orderCurrency + ",\n"
                + " orderInvoiceNo=" + orderInvoiceNo + ",\n"
                + " orderWarehouseId=" + orderWarehouseId + ",\n"
                + " orderComment=" + orderComment + ",\n"
                + " orderIsPaid=" + orderIsPaid + ",\n"
                + " orderTaxVat=" + orderTaxVat + ",\n"
                + " productCount=" + productCount + ",\n"
                + " productsQuantitySum=" + productsQuantitySum + ",\n"
                + " customerId=" + customerId + ",\n"
                + " customerBlocked=" + customerBlocked + ",\n"
                + " customerName=" + customerName + ",\n"
                + " customerPhone=" + customerPhone + ",\n"
                + " customerEmail=" + customerEmail + ",\n"
                + " customerDescription=" + customerDescription + ",\n"
                + " customerTurnover=" + customerTurnover + ",\n"
                + " customerTurnoverDelta=" + customerTurnoverDelta + ",\n"
                + " customerTurnoverMM=" + customerTurnoverMM + ",\n"
                + " customerTurnoverYY=" + customerTurnoverYY + ",\n"
                + " customerTurnoverDeltaYY=" + customerTurnoverDeltaYY + ",\n"
                + " customerFactualTurnover=" + customerFactualTurnover + ",\n"
                + " customerLastOrderDate=" + customerLastOrderDate + ",\n"
                + " customerLastOrderAmount=" + customerLastOrderAmount + ",\n"
                + " customerLastActivityDate=" + customerLastActivityDate + ",\n"
                + " customerEquipment=" + customerEquipment + ",\n"
                + " customerStreet=" + customerStreet + ",\n"
                + " customerCity=" + customerCity + ",\n"
                + " contactFirstName=" + contactFirstName + ",\n"
                + " contactLastName=" + contactLastName + ",\n"
                + " contactMobilePhone=" + contactMobilePhone + ",\n"
                + " contactEmail=" + contactEmail + ",\n"
                + " customerRegistrationNo=" + customerRegistrationNo + ",\n"
                + " supplyScheduleFrozenComfirmed=" + supplyScheduleFrozenComfirmed + ",\n"
                + " supplyScheduleFrozenComfirmedDate="
                + supplyScheduleFrozenComfirmedDate
                + ",\n"
                + " supplyScheduleCoolComfirmed=" + supplyScheduleCoolComfirmed + ",\n"
                + " supplyScheduleCoolComfirmedDate="
                + supplyScheduleCoolComfirmedDate
                + ",\n"
                + " supplyScheduleFrozenRq=" + supplyScheduleFrozenRq + ",\n"
                + " supplyScheduleFrozenRqDate="
                + supplyScheduleFrozenRqDate
                + ",\n"
                + " supplyScheduleCoolRq=" + supplyScheduleCoolRq + ",\n"
                + " supplyScheduleCoolRqDate="
                + supplyScheduleCoolRqDate
                + ",\n"
                + " customerCreditLimit=" + customerCreditLimit + ",\n"
                + " customerDebt=" + customerDebt + ",\n"
                + " customerOutdatedDebt=" + customerOutdatedDebt + ",\n"
                + " customerDebtDelta=" + customerDebtDelta + ",\n"
                + " customerLastPaymentDate="
                + customerLastPaymentDate
                + ",\n"
                + " customerLastPaymentAmount="
                + customerLastPaymentAmount
                + ",\n"
                + " overdueDebt=" + overdueDebt + ",\n"
                + " twoWeekDebt=" + twoWeekDebt + ",\n"
                + " monthDebt=" + monthDebt + ",\n"
                + " moreThanMonthDebt=" + moreThanMonthDebt + ",\n"
                + " paymentDeferralTerm=" + paymentDeferralTerm + ",\n"
                + " customerLocationLat=" + customerLocationLat + ",\n"
                + " customerLocationLong=" + customerLocationLong + ",\n"
                + " customerEquipmentCount=" + customerEquipmentCount + ",\n"
                + " customerWorkTime=" + customerWorkTime + ",\n"
                + " customerPostpone=" + customerPostpone + ",\n"
                + " customerPaymentMethod=" + customerPaymentMethod + ",\n"
                + " customerOrderSubmitForm=" + customerOrderSubmitForm + ",\n"
                + " customerType=" + customerType + ",\n"
                + " customerIsSystemic=" + customerIsSystemic + "} "
                + super.toString())
    }

    fun getTurnover(): String {
        val td = customerTurnoverDelta ?: ""
        return if (!td!!.isEmpty() && td.toDouble() > 0) { // e.g. "+78%" or "-12.6%"
            "+" + td + "%"
        } else if (!td.isEmpty() && td.toDouble() < 0) {
            td + "%"
        } else if (td.isEmpty()) {
            "-"
        } else {
            td + "%"
        }
    }

    // Same formatting as getTurnover, applied to customerDebtDelta, but emptiness is tested with
    // AppString.isEmpty. Examples: "4" gives "+4%", "-1.5" gives "-1.5%", "0" reaches the third
    // branch and gives "0%". An empty value gives "-".
    fun getDebt(): String {
        return if (!isEmpty(customerDebtDelta) && customerDebtDelta!!.toDouble() > 0) { // e.g. "+78%" or "-12.6%"
            "+" + customerDebtDelta + "%"
        } else if (!isEmpty(customerDebtDelta) && customerDebtDelta!!.toDouble() < 0) {
            customerDebtDelta + "%"
        } else if (!isEmpty(customerDebtDelta)) {
            customerDebtDelta + "%"
        } else {
            "-"
        }
    }

    /**
     * @return order type. Type cannot be null.
     */
    val type: String get() {
        // A null orderType becomes "", so callers can compare the result to type constants without
        // null checks.
        return if (orderType != null) this.orderType!! else ""
    }

    // Blocked customer states are 1, 2 and 3.
    fun isBlocked(): Boolean {
        // Any value other than those three counts as not blocked: 0, 4 and negative numbers all
        // return false.
        if (customerBlocked != 0) {
            return (customerBlocked == 1
                    || customerBlocked == 2
                    || customerBlocked == 3)
        }
        return false
    }

    // Editable only in two cases: when status is empty and no sync is pending (syncRequired == 0),
    // or when status is MERGED. Every other case returns false, including CREATED, CONFIRMED,
    // unknown statuses, and an empty status with syncRequired set to 1.
    val isEditable: Boolean
        get() {
            if (isEmpty(status) && syncRequired == 0) {
                return true
            } else if (status == MSMOrder.Status.APPROVED) {
                return false
            } else if (status == MSMOrder.Status.MERGED) {
                return true
            } else if (status == MSMOrder.Status.DELIVERED) {
                return false
            } else if (status == MSMOrder.Status.CANCELLED) {
                return false
            }
            return false
        }

    // Joins street and city, leaving out whichever part is null or empty. Examples: "Main 1" with
    // "Vilnius" gives "Main 1, Vilnius"; "Main 1" with "" gives "Main 1"; null with "Vilnius"
    // gives "Vilnius"; when both parts are missing the result is null.
    fun getAddress(): String? {
        if (customerStreet != null && !customerStreet!!.isEmpty() && customerCity != null) {
            if (!customerCity!!.isEmpty()) {
                return customerStreet + ", " + customerCity
            }
        }
        if (customerStreet != null) {
            // This point is reached with a non-empty street only when city is null or empty,
            // because the first block has already returned for the both-present case.
            if ((!customerStreet!!.isEmpty() && customerCity == null) || (!customerStreet!!.isEmpty() && customerCity!!.isEmpty())) {
                return customerStreet
            }
        }
        // The street is missing here, so the city alone decides the result. An empty or null city
        // gives null rather than "".
        if (customerStreet == null || customerStreet!!.isEmpty()) {
            return if (customerCity != null && !customerCity!!.isEmpty()) customerCity else null
        }
        return null
    }


    /**
     * @return if the order is paid.
     */
    val isPaid: Boolean
        get() = try {


            // An order counts as unpaid only when all of these hold: the flag is 0, the pay-due
            // date is earlier than today, the type is ORDER, and status is not empty. Example:
            // flag 0, due date yesterday, type ORDER and status CREATED gives false. The same
            // order with a due date of tomorrow gives true.
            val isOverDue = TimeHelper.getShortDate(orderPayDueDate!!)
                .compareTo(TimeHelper.getNowDate(TimeHelper.DATE_FORMAT_SHORT)) < 0

            (orderIsPaid != 0 || !isOverDue || isEmpty(orderType) || orderType != MSMOrder.Types.ORDER
                    ||
                    isEmpty(status))
        } catch (e: NullPointerException) {
            // A null orderPayDueDate makes the !! above throw, and that case, along with any other
            // NullPointerException, is logged and reported as paid.
            AppLog.e("isPaid() exception: $e")
            true
        }





    // Starts from a hard-coded default text. Only order ids without "-" can replace it. For those
    // ids, a stored invoice number is returned unless it equals "error". An empty invoice number
    // gives the not-available resource string.
    fun getInvoiceNo(context: Context): String? {
        var invoiceNo: String? = "Neišsiųstas"

        // Ids that contain "-", and null ids, skip both branches and always return the hard-coded
        // default.
        if (orderId != null && !orderId!!.contains("-")) {
            if (!isEmpty(orderInvoiceNo)) {
                // The literal "error" is treated as if no real number existed, so the default text
                // is kept rather than the not-available string.
                if (orderInvoiceNo != "error") {
                    invoiceNo = orderInvoiceNo
                }
            } else {
                invoiceNo = context.getString(R.string.content_invoice_no_not_available)
            }
        }
        return invoiceNo
    }

    fun describeContents(): Int {
        return 0
    }

    override fun fillContentValues(values: ContentValues) {
    }

    // Private constructor, so this class exists only for its companion constants. These constants
    // are the column names read from the view's cursor. Most of them reuse names from the order,
    // customer and contact models, so they match the columns the view copies as they are.
    class Columns private constructor() : DbModel.Columns() {
        companion object {
            val _ID: String = "_id"
            val CREATED: String = "created"
            val MODIFIED: String = "modified"
            val SYNC_REQUIRED: String = "sync_required"
            val UPDATE_REQUIRED: String = "update_required"

            /**
             * Equal to MSMOrder.Columns.ORDER_ID, which is why getViewScript can select o.ORDER_ID
             * without an alias and newInstance can still read it by this name.
             */
            val ORDER_ID: String = MSMOrder.Columns.ORDER_ID
            // Order columns.
            val ORDER_TYPE: String = MSMOrder.Columns.ORDER_TYPE
            val ORDER_STATUS: String = MSMOrder.Columns.ORDER_STATUS
            val ORDER_CREATE_DATE: String = MSMOrder.Columns.ORDER_CREATE_DATE
            val ORDER_DUE_DATE: String = MSMOrder.Columns.ORDER_DUE_DATE
            val ORDER_SENT_DATE: String = MSMOrder.Columns.ORDER_SENT_DATE
            val ORDER_DELIVERY_DATE: String = MSMOrder.Columns.ORDER_DELIVERY_DATE
            val ORDER_DISCOUNT_PERCENT: String = MSMOrder.Columns.DISCOUNT_PERCENT
            val ORDER_DISCOUNT_AMOUNT: String = MSMOrder.Columns.DISCOUNT_AMOUNT
            val ORDER_TOTAL: String = MSMOrder.Columns.ORDER_TOTAL
            val ORDER_TOTAL_NO_VAT: String = MSMOrder.Columns.ORDER_TOTAL_NO_VAT
            val ORDER_DEBT_AMOUNT: String = MSMOrder.Columns.DEBT_AMOUNT
            /**
             * Literal name, not taken from another model. newInstance reads it with "" as the
             * fallback.
             */
            val ORDER_DEBT_ITEM_ID: String = "debt_rec_id"
            val ORDER_CURRENCY: String = MSMOrder.Columns.CURRENCY
            val ORDER_INVOICE_NO: String = MSMOrder.Columns.INVOICE_NO
            val ORDER_WAREHOUSE_ID: String = MSMOrder.Columns.WAREHOUSE_ID
            val ORDER_COMMENT: String = MSMOrder.Columns.COMMENT
            val ORDER_IS_PAID: String = MSMOrder.Columns.IS_PAID
            val ORDER_PAY_DUE_DATE: String = MSMOrder.Columns.PAY_DUE_DATE
            /**
             * Built from the outer companion's prefix: "order" + "_tax_vat" gives "order_tax_vat".
             * This is the alias getViewScript assigns to the product line's tax value.
             * PRODUCT_COUNT follows the same pattern and gives "order_product_count".
             */
            val ORDER_TAX_VAT: String = ORDER_COLUMN_PREFIX + "_tax_vat"

            // Products count column.
            val PRODUCT_COUNT: String = ORDER_COLUMN_PREFIX + "_product_count"

            // Products quantity sum column.
            val PRODUCTS_QUANTITY_SUM: String = PRODUCT_COLUMN_PREFIX + "_quantity_sum"

            // Customer columns.
            val CUSTOMER_ID: String = MSMCustomer.Columns.CUSTOMER_ID
            val CUSTOMER_BLOCKED: String = MSMCustomer.Columns.BLOCKED
            val CUSTOMER_NAME: String = MSMCustomer.Columns.CUSTOMER_NAME
            val CUSTOMER_PHONE: String = MSMCustomer.Columns.PHONE
            val CUSTOMER_EMAIL: String = MSMCustomer.Columns.EMAIL
            val CUSTOMER_DESCRIPTION: String = MSMCustomer.Columns.DESCRIPTION
            val CUSTOMER_TURNOVER: String = MSMCustomer.Columns.TURNOVER
            val CUSTOMER_TURNOVER_DELTA: String = MSMCustomer.Columns.TURNOVER_DELTA
            val CUSTOMER_TURNOVER_MM: String = MSMCustomer.Columns.TURNOVER_MM
            val CUSTOMER_TURNOVER_YY: String = MSMCustomer.Columns.TURNOVER_YY
            val CUSTOMER_TURNOVER_DELTA_YY: String = MSMCustomer.Columns.TURNOVER_DELTA_YY
            val CUSTOMER_FACTUAL_TURNOVER: String = MSMCustomer.Columns.FACTUAL_TURNOVER
            val CUSTOMER_LAST_ORDER_DATE: String = MSMCustomer.Columns.LAST_ORDER_DATE
            val CUSTOMER_LAST_ORDER_AMOUNT: String = MSMCustomer.Columns.LAST_ORDER_AMOUNT
            /**
             * Built from MSMCustomer.COLUMN_PREFIX plus "last_activity_date", and read into
             * customerLastActivityDate even though the constant is named as a visit date.
             */
            val CUSTOMER_LAST_VISIT_DATE: String = MSMCustomer.COLUMN_PREFIX + "last_activity_date"
            /**
             * Read as text into customerEquipment. The integer customerEquipmentCount uses
             * CUSTOMER_EQUIPMENT_COUNT below instead.
             */
            val CUSTOMER_EQUIPMENT: String = MSMCustomer.Columns.EQUIPMENT_COUNT
            val CUSTOMER_STREET: String = MSMCustomer.Columns.STREET
            val CUSTOMER_CITY: String = MSMCustomer.Columns.CITY

            // Contact columns.
            val CONTACT_FIRST_NAME: String = MSMContact.Columns.FIRST_NAME
            val CONTACT_LAST_NAME: String = MSMContact.Columns.LAST_NAME
            val CONTACT_MOBILE_PHONE: String = MSMContact.Columns.MOBILE_PHONE
            val CONTACT_EMAIL: String = MSMContact.Columns.EMAIL
            val CUSTOMER_REGISTRATION_NO: String = MSMCustomer.Columns.REGISTRATION_NO
            val SUPPLY_SCHEDULE_FROZEN_COMFIRMED: String = MSMCustomer.Columns.SUPPLY_SCHEDULE_FROZEN_COMFIRMED
            val SUPPLY_SCHEDULE_FROZEN_COMFIRMED_DATE: String = MSMCustomer.Columns.SUPPLY_SCHEDULE_FROZEN_COMFIRMED_DATE
            val SUPPLY_SCHEDULE_COOL_COMFIRMED: String = MSMCustomer.Columns.SUPPLY_SCHEDULE_COOL_COMFIRMED
            val SUPPLY_SCHEDULE_COOL_COMFIRMED_DATE: String = MSMCustomer.Columns.SUPPLY_SCHEDULE_COOL_COMFIRMED_DATE
            val SUPPLY_SCHEDULE_FROZEN_RQ: String = MSMCustomer.Columns.SUPPLY_SCHEDULE_FROZEN_RQ
            val SUPPLY_SCHEDULE_FROZEN_RQ_DATE: String = MSMCustomer.Columns.SUPPLY_SCHEDULE_FROZEN_RQ_DATE
            val SUPPLY_SCHEDULE_COOL_RQ: String = MSMCustomer.Columns.SUPPLY_SCHEDULE_COOL_RQ
            val SUPPLY_SCHEDULE_COOL_RQ_DATE: String = MSMCustomer.Columns.SUPPLY_SCHEDULE_COOL_RQ_DATE
            val CUSTOMER_CREDIT_LIMIT: String = MSMCustomer.Columns.CREDIT_LIMIT
            val CUSTOMER_DEBT: String = MSMCustomer.Columns.DEBT
            val CUSTOMER_OUTDATED_DEBT: String = MSMCustomer.Columns.OUTDATED_DEBT
            val CUSTOMER_DEBT_DELTA: String = MSMCustomer.Columns.DEBT_DELTA
            val CUSTOMER_LAST_PAYMENT_DATE: String = MSMCustomer.Columns.LAST_PAYMENT_DATE
            val CUSTOMER_LAST_PAYMENT_AMOUNT: String = MSMCustomer.Columns.LAST_PAYMENT_AMOUNT
            val OVERDUE_DEBT: String = MSMCustomer.Columns.OVERDUE_DEBT
            val TWO_WEEK_DEBT: String = MSMCustomer.Columns.TWO_WEEK_DEBT
            val MONTH_DEBT: String = MSMCustomer.Columns.MONTH_DEBT
            val MORE_THAN_MONTH_DEBT: String = MSMCustomer.Columns.MORE_THAN_MONTH_DEBT
            val PAYMENT_DEFERRAL_TERM: String = MSMCustomer.Columns.PAYMENT_DEFERRAL_TERM
            val CUSTOMER_LOCATION_LAT: String = MSMCustomer.Columns.LOCATION_LAT
            val CUSTOMER_LOCATION_LONG: String = MSMCustomer.Columns.LOCATION_LONG
            /**
             * A bare literal with no prefix. It must match a column name that c.* brings in from
             * the customers view.
             */
            val CUSTOMER_EQUIPMENT_COUNT: String = "equipment_count"
            val CUSTOMER_WORK_TIME: String = MSMCustomer.Columns.WORK_TIME
            val CUSTOMER_POSTPONE: String = MSMCustomer.Columns.POSTPONE
            val CUSTOMER_PAYMENT_METHOD: String = MSMCustomer.Columns.PAYMENT_METHOD
            val CUSTOMER_ORDER_SUBMIT_FORM: String = MSMCustomer.Columns.ORDER_SUBMIT_FORM
            val CUSTOMER_TYPE: String = MSMCustomer.Columns.TYPE
            val CUSTOMER_IS_SYSTEMIC: String = MSMCustomer.Columns.IS_SYSTEMIC
        }
    }


    // Holds the SQL for the view, the mapping from cursor rows to models, the type and status
    // lookups, and the order maintenance helpers.
    companion object {
        protected val TAG: String = OrdersView::class.java.simpleName

        val DB_NAME: String = "orders_view.db"
        /**
         * Used for the view name in getViewScript, the last path segment of CONTENT_URI, and the
         * suffix of both MIME types.
         */
        val TABLE_NAME: String = "orders_view"
        /**
         * Prefixes joined with "_..." suffixes in Columns. For example, "product" +
         * "_quantity_sum" gives "product_quantity_sum".
         */
        val ORDER_COLUMN_PREFIX: String = "order"
        val PRODUCT_COLUMN_PREFIX: String = "product"

        // Content provider stuff.

        val CONTENT_URI = Uri.parse(
            "content://" + DbModel.AUTHORITY + "/"
                    + TABLE_NAME
        )


        /**
         * Standard Android MIME type for a list of rows from CONTENT_URI. CONTENT_ITEM_TYPE below
         * is the single-row form for the same table.
         */
        val CONTENT_TYPE: String = ("vnd.android.cursor.dir/vnd."
                + DbModel.AUTHORITY + "." + TABLE_NAME)
        val CONTENT_ITEM_TYPE: String = ("vnd.android.cursor.item/vnd."
                + DbModel.AUTHORITY + "." + TABLE_NAME)

        /**
         * Creates the orders view in the given database.
         */
        fun getViewScript(db: SQLiteDatabase) {

            // Selects the order columns from o, one product tax value and two product aggregates,
            // then every customer column through c.*. Products are LEFT JOINed, so orders without
            // lines still appear. The WHERE on c's customer id drops orders with no matching
            // customer, even though that join is also a LEFT JOIN. GROUP BY order id gives one row
            // per order, newest create date first. The tax value is a bare column, so SQLite takes
            // it from one of the group's rows.
            val script = (
                    "CREATE VIEW " + TABLE_NAME +
                            " AS SELECT o." + Columns._ID + ", o." + Columns.ORDER_ID + ", o."
                            + Columns.ORDER_TYPE + ", o." + Columns.ORDER_STATUS + ", o."
                            + Columns.ORDER_CREATE_DATE
                            + ", o." + Columns.ORDER_DUE_DATE

                            + ", o." + Columns.ORDER_PAY_DUE_DATE

                            + ", o." + MSMOrder.Columns.PAY_DUE_DATE

                            + ", o." + Columns.ORDER_SENT_DATE + ", o."
                            + Columns.ORDER_DELIVERY_DATE + ", o."
                            + MSMOrder.Columns.DISCOUNT_PERCENT + " AS "
                            + Columns.ORDER_DISCOUNT_PERCENT + ", o."
                            + MSMOrder.Columns.DISCOUNT_AMOUNT + " AS "
                            + Columns.ORDER_DISCOUNT_AMOUNT + ", o."
                            + Columns.ORDER_TOTAL + ", o."
                            + Columns.ORDER_TOTAL_NO_VAT + ", o."
                            + Columns.ORDER_DEBT_AMOUNT + ", o."
                            + MSMOrder.Columns.CURRENCY + " AS " + Columns.ORDER_CURRENCY
                            + ", o." + MSMOrder.Columns.INVOICE_NO + " AS "
                            + Columns.ORDER_INVOICE_NO + ", o."
                            + MSMOrder.Columns.WAREHOUSE_ID + " AS "
                            + Columns.ORDER_WAREHOUSE_ID + ", o."
                            + MSMOrder.Columns.COMMENT + " AS " + Columns.ORDER_COMMENT + ", o."
                            + MSMOrder.Columns.IS_PAID + " AS " + Columns.ORDER_IS_PAID + ", p."
                            + MSMOrderProduct.Columns.TAX_VAT + " AS " + Columns.ORDER_TAX_VAT + ", COUNT(DISTINCT "
                            + MSMOrderProduct.Columns.PRODUCT_ID + ") AS "
                            + Columns.PRODUCT_COUNT + ", " + "SUM("
                            + MSMOrderProduct.Columns.QUANTITY + ") AS "
                            + Columns.PRODUCTS_QUANTITY_SUM + ", c."
                            + "* FROM " + MSMOrder.TABLE_NAME + " AS o LEFT JOIN "
                            + CustomersView.TABLE_NAME + " AS c ON "
                            + "o." + MSMOrder.Columns.CUSTOMER_ID + " = " + "c."
                            + CustomersView.Columns.CUSTOMER_ID + " LEFT JOIN "
                            + MSMOrderProduct.TABLE_NAME + " AS p ON "
                            + "p." + MSMOrderProduct.Columns.ORDER_ID + " = " + "o."
                            + Columns.ORDER_ID + " WHERE c." + CustomersView.Columns.CUSTOMER_ID
                            + " IS NOT NULL GROUP BY " + Columns.ORDER_ID + " ORDER BY "
                            + Columns.ORDER_CREATE_DATE + " DESC"

                    )

            // Writes the full CREATE VIEW text to the debug log, prefixed with the Api log tag.
            AppLog.d(Api.LOG_TAG + script)
            // Plain CREATE VIEW with no IF NOT EXISTS. If a view with this name already exists,
            // execSQL throws instead of skipping.
            db.execSQL(script)
        }

        /**
         * Like a constructor.
         *
         * @param c
         * - a prepared Cursor object with order data fetched from
         * local database.
         * @return new OrdersView instance with the data from the database.
         */
        fun newInstance(c: Cursor): OrdersView {
            // The cursor must be positioned on a row. A NULL customer id makes the !! throw; rows
            // from this view always have one because of the view's WHERE clause. The order id
            // assigned at 536 replaces the constructor value.
            val model = OrdersView(getString(c, Columns.CUSTOMER_ID)!!)
            // The base-model bookkeeping fields (_id, created, modified and the sync flags) are
            // read first. created and modified fall back to "".
            model.autoIncrementId = getLong(c, Columns._ID)
            model.created = getString(c, Columns.CREATED)
                ?: ""
            model.modified = getString(c, Columns.MODIFIED)
                ?: ""
            model.syncRequired = getInt(c, Columns.SYNC_REQUIRED)
            model.updateRequired = getInt(c, Columns.UPDATE_REQUIRED)

            model.orderId = getString(c, Columns.ORDER_ID)
            model.customerId = getString(c, Columns.CUSTOMER_ID)
            model.orderType = getString(c, Columns.ORDER_TYPE)
            model.status = getString(c, Columns.ORDER_STATUS)
            model.orderCreateDate = getString(c, Columns.ORDER_CREATE_DATE)


            model.orderDueDate = getString(c, Columns.ORDER_DUE_DATE)
            model.orderSentDate = getString(c, Columns.ORDER_SENT_DATE)
            model.orderDeliveryDate = getString(c, Columns.ORDER_DELIVERY_DATE)
            // One variable is reused for each decimal column. Non-empty text goes through
            // BigDecimal(String), which throws on text that is not a number, for example "12,5".
            // Empty text leaves the ZERO default.
            var schema = getString(c, Columns.ORDER_DISCOUNT_PERCENT)
            if (!isEmpty(schema)) {
                model.orderDiscountPercent = BigDecimal(schema)
            }
            schema = getString(c, Columns.ORDER_DISCOUNT_AMOUNT)
            if (!isEmpty(schema)) {
                model.orderDiscountAmount = BigDecimal(schema)
            }
            schema = getString(c, Columns.ORDER_TOTAL)
            if (!isEmpty(schema)) {
                model.orderTotal = BigDecimal(schema)
            }
            schema = getString(c, Columns.ORDER_TOTAL_NO_VAT)
            if (!isEmpty(schema)) {
                model.orderTotalNoVat = BigDecimal(schema)
            }
            schema = getString(c, Columns.ORDER_DEBT_AMOUNT)
            if (!isEmpty(schema)) {
                model.orderDebtAmount = BigDecimal(schema)
            }

            // Uses "0" as the fallback, so the BigDecimal constructor always gets digits even when
            // the column is missing or empty.
            val debtCollectedAmount = getString(c, MSMDebtItem.Columns.DEBT_COLLECTED_AMOUNT, "0")
            model.debtCollectedAmount = BigDecimal(debtCollectedAmount)
            model.selectedForCashCollect = getString(c, MSMDebtItem.Columns.SELECTED_FOR_CASH_COLLECT, "")

            model.cashReturned = getString(c, MSMDebtItem.Columns.CASH_RETURNED, "")
            model.debtStatus = getString(c, MSMDebtItem.Columns.DEBT_STATUS, "")
            model.debtItemId = getString(c, Columns.ORDER_DEBT_ITEM_ID, "")

            // Runs after the debt-item fields and the order amounts are set, but before currency,
            // invoice, customer fields and orderPayDueDate are assigned. Those later fields still
            // hold their defaults while this call runs.
            MSMDebtItem.getOrderDebtsInfo(model)

            model.orderCurrency = getString(c, Columns.ORDER_CURRENCY)
            model.orderInvoiceNo = getString(c, Columns.ORDER_INVOICE_NO)
            model.orderWarehouseId = getString(c, Columns.ORDER_WAREHOUSE_ID)
            model.orderComment = getString(c, Columns.ORDER_COMMENT)
            // Written straight into the private flag, which is possible because the companion is
            // inside the class. isPaid later reads it.
            model.orderIsPaid = getInt(c, Columns.ORDER_IS_PAID)
            schema = getString(c, Columns.ORDER_TAX_VAT)
            if (!isEmpty(schema)) {
                model.orderTaxVat = BigDecimal(schema)
            }
            // For an order with no lines, SUM(quantity) in the view is NULL. The quantity sum
            // below then keeps its ZERO default, while the count is 0.
            model.productCount = getInt(c, Columns.PRODUCT_COUNT)
            schema = getString(c, Columns.PRODUCTS_QUANTITY_SUM)
            if (!isEmpty(schema)) {
                model.productsQuantitySum = BigDecimal(schema)
            }
            model.customerBlocked = getInt(c, Columns.CUSTOMER_BLOCKED)
            model.customerName = getString(c, Columns.CUSTOMER_NAME)
            model.customerPhone = getString(c, Columns.CUSTOMER_PHONE)
            model.customerEmail = getString(c, Columns.CUSTOMER_EMAIL)
            model.customerDescription = getString(c, Columns.CUSTOMER_DESCRIPTION)
            model.customerTurnover = getString(c, Columns.CUSTOMER_TURNOVER)
            model.customerTurnoverDelta = getString(c, Columns.CUSTOMER_TURNOVER_DELTA)
            model.customerTurnoverMM = getString(c, Columns.CUSTOMER_TURNOVER_MM)
            model.customerTurnoverYY = getString(c, Columns.CUSTOMER_TURNOVER_YY)
            model.customerTurnoverDeltaYY = getString(
                c,
                Columns.CUSTOMER_TURNOVER_DELTA_YY
            )
            model.customerFactualTurnover = getString(
                c,
                Columns.CUSTOMER_FACTUAL_TURNOVER
            )
            model.customerLastOrderDate = getString(
                c,
                Columns.CUSTOMER_LAST_ORDER_DATE
            )
            // Money and limit columns are read as doubles, not parsed into BigDecimal like the
            // order amounts above.
            model.customerLastOrderAmount = getDouble(
                c,
                Columns.CUSTOMER_LAST_ORDER_AMOUNT
            )
            model.customerLastActivityDate = getString(
                c,
                Columns.CUSTOMER_LAST_VISIT_DATE
            )
            model.customerEquipment = getString(
                c,
                Columns.CUSTOMER_EQUIPMENT
            )
            model.customerStreet = getString(c, Columns.CUSTOMER_STREET)
            model.customerCity = getString(c, Columns.CUSTOMER_CITY)
            model.contactFirstName = getString(c, Columns.CONTACT_FIRST_NAME)
            model.contactLastName = getString(c, Columns.CONTACT_LAST_NAME)
            model.contactMobilePhone = getString(c, Columns.CONTACT_MOBILE_PHONE)
            model.contactEmail = getString(c, Columns.CONTACT_EMAIL)
            model.customerRegistrationNo = getString(
                c,
                Columns.CUSTOMER_REGISTRATION_NO
            )
            model.supplyScheduleFrozenComfirmed = getString(
                c,
                Columns.SUPPLY_SCHEDULE_FROZEN_COMFIRMED
            )
            model.supplyScheduleFrozenComfirmedDate = getString(
                c,
                Columns.SUPPLY_SCHEDULE_FROZEN_COMFIRMED_DATE
            )
            model.supplyScheduleCoolComfirmed = getString(
                c,
                Columns.SUPPLY_SCHEDULE_COOL_COMFIRMED
            )
            model.supplyScheduleCoolComfirmedDate = getString(
                c,
                Columns.SUPPLY_SCHEDULE_COOL_COMFIRMED_DATE
            )
            model.supplyScheduleFrozenRq = getString(
                c,
                Columns.SUPPLY_SCHEDULE_FROZEN_RQ
            )
            model.supplyScheduleFrozenRqDate = getString(
                c,
                Columns.SUPPLY_SCHEDULE_FROZEN_RQ_DATE
            )
            model.supplyScheduleCoolRq = getString(
                c,
                Columns.SUPPLY_SCHEDULE_COOL_RQ
            )
            model.supplyScheduleCoolRqDate = getString(
                c,
                Columns.SUPPLY_SCHEDULE_COOL_RQ_DATE
            )
            model.customerCreditLimit = getDouble(
                c,
                Columns.CUSTOMER_CREDIT_LIMIT
            )
            model.customerDebt = getString(c, Columns.CUSTOMER_DEBT)
            model.customerOutdatedDebt = getString(
                c,
                Columns.CUSTOMER_OUTDATED_DEBT
            )
            model.customerDebtDelta = getString(
                c,
                Columns.CUSTOMER_DEBT_DELTA
            )
            model.customerLastPaymentDate = getString(
                c,
                Columns.CUSTOMER_LAST_PAYMENT_DATE
            )
            model.customerLastPaymentAmount = getDouble(
                c,
                Columns.CUSTOMER_LAST_PAYMENT_AMOUNT
            )
            model.overdueDebt = getString(
                c,
                Columns.OVERDUE_DEBT
            )
            model.twoWeekDebt = getString(
                c,
                Columns.TWO_WEEK_DEBT
            )
            model.monthDebt = getString(
                c,
                Columns.MONTH_DEBT
            )
            model.moreThanMonthDebt = getString(
                c,
                Columns.MORE_THAN_MONTH_DEBT
            )
            model.paymentDeferralTerm = getString(
                c,
                Columns.PAYMENT_DEFERRAL_TERM
            )
            model.customerLocationLat = getString(
                c,
                Columns.CUSTOMER_LOCATION_LAT
            )
            model.customerLocationLong = getString(
                c,
                Columns.CUSTOMER_LOCATION_LONG
            )
            model.customerEquipmentCount = getInt(
                c,
                Columns.CUSTOMER_EQUIPMENT_COUNT
            )
            model.customerWorkTime = getString(
                c,
                Columns.CUSTOMER_WORK_TIME
            )
            model.customerPostpone = getString(
                c,
                Columns.CUSTOMER_POSTPONE
            )
            model.customerPaymentMethod = getString(
                c,
                Columns.CUSTOMER_PAYMENT_METHOD
            )
            model.customerOrderSubmitForm = getString(
                c,
                Columns.CUSTOMER_ORDER_SUBMIT_FORM
            )
            model.customerType = getString(
                c,
                Columns.CUSTOMER_TYPE
            )
            model.customerIsSystemic = getInt(
                c,
                Columns.CUSTOMER_IS_SYSTEMIC
            )

            // Read through MSMOrder's column name, the same name as Columns.ORDER_PAY_DUE_DATE.
            // isPaid needs this field; it stays "" only if the column has no value.
            model.orderPayDueDate = getString(
                c,
                MSMOrder.Columns.PAY_DUE_DATE
            )

            // Returns a model that has only been read from the cursor. Nothing is written back to
            // the database here.
            return model
        }

        /**
         * Resolves order type in its human readable form.
         *
         * @param context
         * @param type     - order type.
         * @return human readable order type.
         */
        fun getTypeTitle(context: Context, type: String?): String {
            // Goes through the type constants in order and returns the matching string resource.
            // An empty type and an unrecognised type both give order_type_not_yet_set. Example:
            // "xyz" gives the same title as "".
            var result: String
            if (isEmpty(type)) {
                result = context.getString(R.string.order_type_not_yet_set)
            } else if (type == MSMOrder.Types.ORDER) {
                result = context.getString(R.string.order_type_order)
            } else if (type == MSMOrder.Types.PRICES_CHANGE) {
                result = context.getString(R.string.order_type_prices_change)
            } else if (type == MSMOrder.Types.SALES_REQUEST) {
                result = context.getString(R.string.order_type_sales_request)
            } else if (type == MSMOrder.Types.TARE_LENDING) {
                result = context.getString(R.string.order_type_tare_lending)
            } else if (type == MSMOrder.Types.TARE_RETURN) {
                result = context.getString(R.string.order_type_tare_return)
            } else if (type == MSMOrder.Types.PRODUCTS_RETURN) {
                result = context.getString(R.string.order_type_products_return)
            } else if (type == MSMOrder.Types.DEGUSTATION) {
                result = context.getString(R.string.order_type_degustation)
            } else if (type == MSMOrder.Types.PRICE_OFFER) {
                result = context.getString(R.string.order_type_price_offer)
            } else if (type == MSMOrder.Types.REVALUATION) {
                result = context.getString(R.string.order_type_revaluation)
            } else if (type == MSMOrder.Types.EXCHANGE) {
                result = context.getString(R.string.order_type_exchange)
            } else if (type == MSMOrder.Types.SALE) {
                result = context.getString(R.string.order_type_sale)
            } else if (type == MSMOrder.Types.CREDIT) {
                result = context.getString(R.string.order_type_credit)
            } else if (type == MSMOrder.Types.POS) {
                result = context.getString(R.string.order_type_pos)
            } else if(type == MSMOrder.Types.RECORD_PRICES) {
                result =
                context.getString(R.string.order_type_record_prices)
            } else if(type == MSMOrder.Types.BLIND_INVENTORY_CHECK) {
                result = context.getString(R.string.order_type_blind_inventory_check)
            } else {
                // The catch-all branch, which is why the method never returns null even for an
                // unknown type.
                result = context.getString(R.string.order_type_not_yet_set)
            }
            return result
        }

        /**
         * Converts order type to the text color id.
         *
         * @param type -
         * order type
         * @return order type related text color id.
         */
        fun getTypeColor(type: String?): Int {
            // Starts at grey and changes only for the types listed. CREDIT, POS, RECORD_PRICES,
            // BLIND_INVENTORY_CHECK, unknown and empty types all stay grey. Several types share a
            // colour: PRICES_CHANGE, PRICE_OFFER and REVALUATION are all yellow.
            var result: Int = BadgeView.BADGE_COLOR_GREY
            if (isEmpty(type)) {
                result = BadgeView.BADGE_COLOR_GREY
            } else if (type == MSMOrder.Types.ORDER) {
                result = BadgeView.BADGE_COLOR_GREEN
            } else if (type == MSMOrder.Types.PRICES_CHANGE) {
                result = BadgeView.BADGE_COLOR_YELLOW
            } else if (type == MSMOrder.Types.SALES_REQUEST) {
                result = BadgeView.BADGE_COLOR_RED
            } else if (type == MSMOrder.Types.TARE_LENDING) {
                result = BadgeView.BADGE_COLOR_BLUE
            } else if (type == MSMOrder.Types.TARE_RETURN) {
                result = BadgeView.BADGE_COLOR_BLUE
            } else if (type == MSMOrder.Types.PRODUCTS_RETURN) {
                result = BadgeView.BADGE_COLOR_ORANGE
            } else if (type == MSMOrder.Types.DEGUSTATION) {
                result = BadgeView.BADGE_COLOR_PURPLE
            } else if (type == MSMOrder.Types.PRICE_OFFER) {
                result = BadgeView.BADGE_COLOR_YELLOW
            } else if (type == MSMOrder.Types.REVALUATION) {
                result = BadgeView.BADGE_COLOR_YELLOW
            } else if (type == MSMOrder.Types.EXCHANGE) {
                result = BadgeView.BADGE_COLOR_BLUE
            } else if (type == MSMOrder.Types.SALE) {
                result = BadgeView.BADGE_COLOR_BLUE
            }
            return result
        }

        /**
         * Resolves order status in its human readable form.
         *
         * @param context
         * @param status  - order status.
         * @return human readable order status.
         */
        fun getStatusTitle(context: Context, status: String?): String {
            // An empty status and an unrecognised status both map to order_status_in_progress.
            // Each known status constant maps to its own resource string.
            var result: String
            if (isEmpty(status)) {
                result = context.getString(R.string.order_status_in_progress)
            } else if (status == MSMOrder.Status.CREATED) {
                result = context.getString(R.string.order_status_created)
            } else if (status == MSMOrder.Status.MERGED) {
                result = context.getString(R.string.order_status_merged)
            } else if (status == MSMOrder.Status.CONFIRMED) {
                result = context.getString(R.string.order_status_confirmed)
            } else if (status == MSMOrder.Status.APPROVED) {
                result = context.getString(R.string.order_status_approved)
            } else if (status == MSMOrder.Status.DELIVERED) {
                result = context.getString(R.string.order_status_delivered)
            } else if (status == MSMOrder.Status.CANCELLED) {
                result = context.getString(R.string.order_status_cancelled)
            } else {
                result = context.getString(R.string.order_status_in_progress)
            }
            return result
        }

        /**
         * Converts order status to the text color id.
         *
         * @param status - order status
         * @return order status related text color id.
         */
        fun getStatusColor(status: String?): Int {
            // An empty or unknown status stays grey. CONFIRMED and CANCELLED both map to purple,
            // so colour alone cannot tell them apart.
            var result: Int = BadgeView.BADGE_COLOR_GREY
            if (isEmpty(status)) {
                result = BadgeView.BADGE_COLOR_GREY
            } else if (status == MSMOrder.Status.CREATED) {
                result = BadgeView.BADGE_COLOR_GREEN
            } else if (status == MSMOrder.Status.MERGED) {
                result = BadgeView.BADGE_COLOR_RED
            } else if (status == MSMOrder.Status.CONFIRMED) {
                result = BadgeView.BADGE_COLOR_PURPLE
            } else if (status == MSMOrder.Status.APPROVED) {
                result = BadgeView.BADGE_COLOR_BLUE
            } else if (status == MSMOrder.Status.DELIVERED) {
                result = BadgeView.BADGE_COLOR_DARK_BLUE
            } else if (status == MSMOrder.Status.CANCELLED) {
                result = BadgeView.BADGE_COLOR_PURPLE
            }
            return result
        }

        /**
         * Re-calculates sum of EAN's quantities for a single product.
         *
         * @param context
         * @param orderId    - order id.
         * @param productId  - product id.
         * @param productEan - product ean.
         */
        fun updateSingleOrderProductCurrentEanQuantities(
            context: Context, orderId: String,
            productId: String, productEan: String
        ) {
            // Entry and exit markers go to both the file log and the debug log, so a missing exit
            // line points to a failure in between.
            AppLog.fd(TAG, "updateSingleOrderProductCurrentEanQuantities+++")
            AppLog.d("55x88 updateSingleOrderProductCurrentEanQuantities+++")
            try {
                // Sets the current EAN quantity on every line of the given product in the order.
                // The value is the total quantity of all lines in that order carrying the given
                // EAN. Example: two lines with that EAN, quantities 2 and 3, give 5 on each line
                // of the product. The tab characters are only whitespace inside the SQL.
                val script = ("UPDATE " + MSMOrderProduct.TABLE_NAME
                        + " SET " + MSMOrderProduct.Columns.CURRENT_EAN_QUANTITY
                        + "  = (SELECT SUM(" + MSMOrderProduct.Columns.QUANTITY
                        + ") FROM " + MSMOrderProduct.TABLE_NAME
                        + " \t\t\tWHERE " + MSMOrderProduct.Columns.ORDER_ID
                        + " = ? " + " \t\t\tAND "
                        + MSMOrderProduct.Columns.PRODUCT_EAN + " = ?"
                        + " )" + " WHERE " + MSMOrderProduct.Columns.ORDER_ID
                        + " = ? " + " AND "
                        + MSMOrderProduct.Columns.PRODUCT_ID + " = ? "

                        )
                // Bind order matters here. The subquery filters the EAN by productEan, and the
                // outer WHERE filters product id by productId; both use orderId. If no row matches
                // the subquery, SUM gives NULL and NULL is written.
                DataProvider.getDataBaseAccess(context)
                    .execSQL(script, arrayOf<Any>(orderId, productEan, orderId, productId))
            } catch (e: Exception) {
                // Errors are logged and swallowed. The caller gets no sign that the update failed
                // and continues as if it had succeeded.
                AppLog.d("55x88 UPDATE CRR QTY err: " + e.message)
                AppLog.fd(TAG, "55x88 UPDATE CRR QTY err: " + e.message)
            }

            AppLog.fd(TAG, "updateSingleOrderProductCurrentEanQuantities---")
        }


        /**
         * Deletes order.
         *
         * @param context
         * - context providing access to the system resolver manager.
         * @param orderID
         * - order id.
         */
        fun deleteOrder(context: Context, orderID: String?) {
            // Product lines are removed before the order row, both through the content resolver
            // with the id bound as an argument. A null id becomes the text "null" through
            // toString.
            AppLog.fd(TAG, "deleteOrder+++")
            // Delete all ordered products.
            context.contentResolver
                .delete(
                    MSMOrderProduct.CONTENT_URI,
                    (" " + MSMOrderProduct.Columns.ORDER_ID + "=?"), arrayOf(orderID.toString())
                )

            // Delete order.
            context.contentResolver.delete(MSMOrder.CONTENT_URI,
                " " + MSMOrder.Columns.ORDER_ID + "=?", arrayOf(orderID.toString())
            )
            AppLog.fd(TAG, "deleteOrder---")
        }

        /**
         * Create and save a new order for a new customer order.
         *
         * @param context    - context referencing the callers context.
         * @param customerID - customer id for the order.
         * @param orderType  - order type.
         * @return created order id.
         */
        fun newOrder(
            context: Context, customerID: String,
            orderType: String
        ): String? {
            // The due date is today plus the configured default number of days, moved to Monday if
            // it falls on a weekend. The order is inserted through the content resolver, and the
            // method returns whatever orderId the MSMOrder object holds after that.
            AppLog.fd(TAG, "newOrder+++")

            // Create a new order and save it.
            val order = MSMOrder()
            order.customerId = customerID
            order.orderType = orderType
            // Currency is taken from the signed-in user's Auth instance at creation time. It is
            // not read from the customer.
            order.currency = Auth.getInstance(context).currCode
            // Set default delivery due date, moved off the weekend.
            val calendar = Calendar.getInstance()
            // Adds the settings value in days, so a setting of 0 keeps today's date before the
            // weekend check.
            calendar.add(
                Calendar.DAY_OF_MONTH, Settings.getInstance(context)
                    .orderDeliveryDateDefault
            )
            // Saturday moves forward 2 days and Sunday 1 day, both landing on Monday. Example:
            // default 1 on a Friday gives Saturday, then Monday. Weekdays are left unchanged.
            val dow = calendar.get(Calendar.DAY_OF_WEEK)
            when (dow) {
                Calendar.SATURDAY -> calendar.add(Calendar.DAY_OF_MONTH, 2)
                Calendar.SUNDAY -> calendar.add(Calendar.DAY_OF_MONTH, 1)
            }
            // Calendar.MONTH is zero-based and is passed to TimeHelper as it is. January arrives
            // as 0.
            order.orderDueDate = TimeHelper.getShortDate(
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
            )
            // The Uri returned by the insert is not used. Only the id already on the order object
            // is given back.
            context.contentResolver.insert(MSMOrder.CONTENT_URI, order.getContentVals())
            AppLog.fd(TAG, "newOrder---")

            // Callers receive the same id that deleteOrder or other lookups use to find this order
            // later.
            return order.orderId
        }

        /**
         * Removes the customer's orders of the given type that have no status yet.
         *
         * @param context    - context having access to the content provider.
         * @param customerID - customer id.
         * @param orderType  - order type.
         */
        fun clearCustomerOrders(
            context: Context, customerID: String,
            orderType: String
        ) {
            // Selects the customer's orders of the given type whose status is NULL. Each match is
            // removed through deleteOrder, so its product lines go too. Orders that already have
            // any status are kept.
            AppLog.fd(TAG, "clearCustomerOrders+++")
            // Look for all MSMOrder related to the selected customer.
            val cursor = context.contentResolver
                .query(
                    MSMOrder.CONTENT_URI, arrayOf("*"),
                    MSMOrder.Columns.CUSTOMER_ID + "=? AND "
                            + MSMOrder.Columns.ORDER_TYPE + "=?"
                            + " AND " + MSMOrder.Columns.ORDER_STATUS + " IS NULL", arrayOf(customerID, orderType),
                    null
                )
            // The !! throws if the resolver returns a null cursor. An empty result skips the loop
            // and only closes the cursor.
            if (cursor!!.moveToFirst()) {
                do {
                    // Each row is turned into an MSMOrder only to read its orderId, which is then
                    // passed to deleteOrder.
                    deleteOrder(context, MSMOrder.newInstance(cursor).orderId)
                } while (cursor.moveToNext())
            }
            // Closed only after the loop has finished. Every row has already been read by then.
            cursor.close()
            AppLog.fd(TAG, "clearCustomerOrders---")
        }

        /**
         * Looks for order products with exceeded discount.
         *
         * @param context the context with access to the database
         * @param orderId analyzed order id
         * @return true if there are products with discount exceeded otherwise false
         */
        fun hasProductsWithDiscountExceeded(
            context: Context,
            orderId: String
        ): Boolean {
            // Queries the order-product table directly, not through the content provider. It asks
            // only whether at least one line of the order has the exceeded flag set.
            AppLog.fd(TAG, "hasProductsWithDiscountExceeded+++")
            // The flag is bound as the text "1", so only rows whose column compares equal to 1
            // count. Any other value, including NULL, is treated as not exceeded.
            val cursor = DataProvider.getDataBaseAccess(context)
                .query(
                    MSMOrderProduct.TABLE_NAME,
                    arrayOf<String>(MSMOrderProduct.Columns.PRODUCT_ID),
                    MSMOrderProduct.Columns.ORDER_ID + "=? AND " +
                            MSMOrderProduct.Columns.DISCOUNT_EXCEEDED + "=?",
                    arrayOf(orderId, "1"), null, null, null
                )
            AppLog.fd(TAG, "hasProductsWithDiscountExceeded---")
            // use closes the cursor after the count is read. Any matching line gives true and no
            // matches give false.
            return cursor.use { it.count > 0 }
        }
    }

}
