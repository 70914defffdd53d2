/*
 * Maps one row of the customer_view SQL view, which joins each customer record with one contact
 * row, onto a plain object, and turns its raw string columns into display text. The companion
 * object creates the view with getViewScript and builds instances from a cursor with newInstance,
 * which fills every field and the five extra-info slots. The Columns aliases keep the view's
 * column names and the cursor lookups in step. The computed properties and getCustomerDebt then
 * read those fields to produce signed percentages, arrow icon names, joined addresses and a
 * localized debt line; getCustomerDebt also writes back to customerOutdatedDebt.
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
import java.math.RoundingMode

import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.auth.Auth
import lt.cyvania.mobilesalesman.helpers.CurrencyHelper
import lt.cyvania.mobilesalesman.system.configurations.CRMConfig
import lt.cyvania.mobilesalesman.system.configurations.Globals
import lt.cyvania.mobilesalesman.webservices.Api
import lt.cyvania.utils.AppCursor
import lt.cyvania.utils.AppLog
import lt.cyvania.utils.AppNumber
import lt.cyvania.utils.AppString

/**
 * Silences the Android lint check that flags Parcelable classes lacking a CREATOR field.
 */
@SuppressLint("ParcelCreator")
class CustomersView : DbModel {

    /**
     * Primary key of the customer. validate rejects the object while it is null, and newInstance
     * needs the cursor's id column to be non-null.
     */
    var customerId: String? = null
    /**
     * Block state as stored in the row. isBlocked treats only 1, 2 and 3 as blocked, and
     * getCustomerDebt passes the raw number into the blocked messages as a format argument.
     */
    var customerBlocked: Int = 0
    /**
     * Reads never return null: an unset or null name comes back as "-", and toString prints "-" as
     * well.
     */
    var customerName: String? = null
        get() = field ?: "-"
    var customerPhone: String? = null
    var customerEmail: String? = null
    var customerDescription: String? = null
    var customerTurnover: String? = null
    var customerTurnoverDelta: String? = null
    var customerTurnoverMM: String? = null
    var customerTurnoverYY: String? = null
    var customerTurnoverDeltaYY: String? = null
    var customerFactualTurnover: String? = null
    /**
     * Filled from a column the view computes as turnover minus the MM turnover, not from a stored
     * column; the YY amount below is computed the same way.
     */
    var customerTurnoverDeltaAmountMM: String? = null
    var customerTurnoverDeltaAmountYY: String? = null
    var customerLastOrderDate: String? = null
    /**
     * Read with AppCursor.getDouble, while most other amounts in this class stay as text.
     */
    var customerLastOrderAmount: Double = 0.toDouble()
    var customerLastActivityDate: String? = null
    var customerStreet: String? = null
    var customerCity: String? = null
    var contactFirstName: String? = null
    var contactLastName: String? = null
    var contactMobilePhone: String? = null
    var contactEmail: String? = null
    var customerRegistrationNo: String? = null
    var customerLegalEntityCode: String? = null
    var customerLegalEntityVatCode: String? = null
    var customerLegalEntityAddress: String? = null
    /**
     * Supply schedule flags and dates are copied from the view as text and are not interpreted
     * anywhere in this class.
     */
    var supplyScheduleFrozenComfirmed: String? = null
    var supplyScheduleFrozenComfirmedDate: String? = null
    var supplyScheduleCoolComfirmed: String? = null
    var supplyScheduleCoolComfirmedDate: String? = null
    var supplyScheduleFrozenRq: String? = null
    var supplyScheduleFrozenRqDate: String? = null
    var supplyScheduleCoolRq: String? = null
    var supplyScheduleCoolRqDate: String? = null
    var customerDebtDelta: String? = null
    /**
     * Read as a double, unlike the debt amounts next to it, which stay text.
     */
    var customerCreditLimit: Double = 0.toDouble()
    var customerDebt: String? = null
    /**
     * Overdue amount used by getCustomerDebt. That method overwrites it with "0" when it is empty
     * or not numeric, so a read after that call can differ from what the cursor supplied.
     */
    var customerOutdatedDebt: String? = null
    var customerLastPaymentDate: String? = null
    var customerLastPaymentAmount: Double = 0.toDouble()
    var overdueDebt: String? = null
    var twoWeekDebt: String? = null
    var monthDebt: String? = null
    var moreThanMonthDebt: String? = null
    /**
     * Day count as text. getDebtAgeDaysString turns it into the prefix placed before the debt
     * amount.
     */
    var debtAgeDays: String? = null
    var paymentDeferralTerm: String? = null

    /**
     * Coordinates stay as text as read from the cursor; nothing in this class parses them.
     */
    var customerLocationLat: String? = null

    var customerLocationLong: String? = null

    var customerEquipmentCount: Int = 0

    var customerWorkTime: String? = null

    var customerPostpone: String? = null

    var customerPaymentMethod: String? = null

    var customerOrderSubmitForm: String? = null

    var customerType: String? = null

    var customerTaraBalance: String? = null

    /**
     * Integer flag read with getInt; in this class only toString uses it.
     */
    var customerIsSystemic: Int = 0
    var customerLevelNo: String? = null

    /**
     * Integer flag read with getInt; nothing else in this class reads it.
     */
    var customerWasEquipmentChange: Int = 0

    var customerTermsCode: String? = null

    var customerTermsDescription: String? = null

    var customerEmergencyEmail: String? = null

    var customerIdEx: String? = null

    /**
     * newInstance always rebuilds this list to exactly five entries, one per extra-info column
     * group, with empty strings where a column is null. Entries are not filtered, so callers also
     * see blank slots.
     */
    var extraInfoItems = arrayListOf<ExtraInfo>()

    /**
     * One extra-info slot from the view. All three parts are non-null because newInstance maps
     * null columns to empty strings before building it.
     */
    class ExtraInfo(
        var title: String,
        var value: String,
        var type: String
    ) {}


    /**
     * Public no-argument constructor; every field keeps its default value.
     */
    constructor() {}

    /**
     * Used only by newInstance, which passes the customer id read from the cursor.
     */
    private constructor(_id: String) {
        customerId = _id
    }

    /**
     * Values other than 1, 2 and 3 count as not blocked, so 0, negative numbers and anything above
     * 3 all return false.
     */
    fun isBlocked(): Boolean {
        return customerBlocked != 0 && (customerBlocked == 1 || customerBlocked == 2 || customerBlocked == 3)
    }

    /**
     * Builds the prefix that getCustomerDebt places before the amount. For example, debtAgeDays
     * "45" gives "45 d. / ", and no value gives an empty string.
     */
    fun getDebtAgeDaysString(): String {
        var str = ""

        if (!AppString.isEmpty(debtAgeDays)) {
            str = debtAgeDays + " d. / "
        }

        return str
    }


    /**
     * Rounds the turnover delta to Globals.TURNOVER_PERCENT_SCALE decimals with half-up rounding
     * and appends "%". With a scale of 2, "12.345" gives "12.35%". Unlike turnover, it adds no "+"
     * for positive values. The BigDecimal constructor throws NumberFormatException on text that is
     * not a number, and an empty value gives an empty string.
     */
    val predictableTurnoverDelta: String get() {
        var deltaPercentage = customerTurnoverDelta

        if (!AppString.isEmpty(deltaPercentage)) {
            return BigDecimal(deltaPercentage).setScale(
                Globals.TURNOVER_PERCENT_SCALE,
                RoundingMode.HALF_UP
            ).toString() + "%"
        }

        return ""
    }

    /**
     * Picks an arrow icon name from the sign of the turnover delta: "5" gives the increase icon,
     * "-0.1" the decrease icon and "0" the unchanged icon. Null is returned when there is no
     * value, so callers must handle a missing icon.
     */
    val predictableTurnoverDeltaIcon: String? get() {
        var delta = customerTurnoverDelta

        if (!AppString.isEmpty(delta) && delta!!.toDouble() > 0) {
            return "ic_arrow_increase"
        } else if (!AppString.isEmpty(delta) && delta!!.toDouble() < 0) {
            return "ic_arrow_decrease"
        } else if (!AppString.isEmpty(delta)) {
            return "ic_arrow_unchanged"
        }

        return null
    }

    /**
     * Same formatting as predictableTurnoverDelta, but for the year-over-year delta. It returns
     * "-" instead of an empty string when there is no value.
     */
    val predictableTurnoverDeltaYY: String get() {
        var deltaPercentage = customerTurnoverDeltaYY

        if (!AppString.isEmpty(deltaPercentage)) {
            return BigDecimal(deltaPercentage).setScale(
                Globals.TURNOVER_PERCENT_SCALE,
                RoundingMode.HALF_UP
            ).toString() + "%"
        }

        return "-"
    }

    /**
     * Year-over-year version of predictableTurnoverDeltaIcon, with the same three icon names and
     * the same null result for an empty value.
     */
    val predictableTurnoverDeltaYYIcon: String? get() {
        var delta = customerTurnoverDeltaYY

        if (!AppString.isEmpty(delta) && delta!!.toDouble() > 0) {
            return "ic_arrow_increase"
        } else if (!AppString.isEmpty(delta) && delta!!.toDouble() < 0) {
            return "ic_arrow_decrease"
        } else if (!AppString.isEmpty(delta)) {
            return "ic_arrow_unchanged"
        }

        return null
    }

    /**
     * Signed percentage for the turnover delta. Positive values get an explicit "+", negative
     * values keep the minus sign from BigDecimal, and zero gets no sign. With a scale of 1, "3.46"
     * gives "+3.5%", "-2" gives "-2.0%" and "0" gives "0.0%". The AppNumber.isNumeric checks make
     * non-numeric input return an empty string instead of reaching the BigDecimal constructor.
     */
    val turnover: String get() {
        var delta = customerTurnoverDelta
        var prefix = ""

        if (AppNumber.isNumeric(delta) && delta!!.toDouble() > 0) {
            prefix += "+"
            prefix += BigDecimal(delta).setScale(Globals.TURNOVER_PERCENT_SCALE, RoundingMode.HALF_UP).toString() + "%"
        } else if (AppNumber.isNumeric(delta) && delta!!.toDouble() < 0) {
            prefix += BigDecimal(delta).setScale(Globals.TURNOVER_PERCENT_SCALE, RoundingMode.HALF_UP).toString() + "%"
        } else if (AppNumber.isNumeric(delta)) {
            prefix += BigDecimal(delta).setScale(Globals.TURNOVER_PERCENT_SCALE, RoundingMode.HALF_UP).toString() + "%"
        }

        return prefix
    }

    val turnoverIcon: String? get() {
        var delta = customerTurnoverDelta

        if (!AppString.isEmpty(delta) && delta!!.toDouble() > 0) {
            return "ic_arrow_increase"
        } else if (!AppString.isEmpty(delta) && delta!!.toDouble() < 0) {
            return "ic_arrow_decrease"
        } else if (!AppString.isEmpty(delta)) {
            return "ic_arrow_unchanged"
        }

        return null
    }

    /**
     * Formats the debt change the same way turnover formats the turnover change. That includes the
     * "+" for positive values and the empty result for text that is not numeric.
     */
    val debtDelta: String get() {
        var delta = customerDebtDelta
        var prefix = ""

        if (AppNumber.isNumeric(delta) && delta!!.toDouble() > 0) {
            prefix += "+"
            prefix += BigDecimal(delta).setScale(Globals.TURNOVER_PERCENT_SCALE, RoundingMode.HALF_UP).toString() + "%"
        } else if (AppNumber.isNumeric(delta) && delta!!.toDouble() < 0) {
            prefix += BigDecimal(delta).setScale(Globals.TURNOVER_PERCENT_SCALE, RoundingMode.HALF_UP).toString() + "%"
        } else if (AppNumber.isNumeric(delta)) {
            prefix += BigDecimal(delta).setScale(Globals.TURNOVER_PERCENT_SCALE, RoundingMode.HALF_UP).toString() + "%"
        }

        return prefix
    }

    /**
     * The icons are inverted compared with turnover: a rising debt maps to the negative-increase
     * icon and a falling debt to the positive-decrease icon. Zero maps to unchanged, and no value
     * gives null.
     */
    val debtIcon: String? get() {
        var delta = customerDebtDelta

        if (!AppString.isEmpty(delta) && delta!!.toDouble() > 0) {
            return "ic_arrow_negative_increase"
        } else if (!AppString.isEmpty(delta) && delta!!.toDouble() < 0) {
            return "ic_arrow_positive_decrease"
        } else if (!AppString.isEmpty(delta)) {
            return "ic_arrow_unchanged"
        }

        return null
    }

    /**
     * When both names are present the result is "First Last". Otherwise it is whichever name is
     * non-null, or null when both are null. Only null counts as missing here, so an empty first
     * name with a last name still gives a leading space.
     */
    val customerContactNameSurname: String? get() {
        return if (contactFirstName != null && contactLastName != null) {
            "$contactFirstName $contactLastName"
        } else contactFirstName ?: contactLastName
    }


    /**
     * Joins street and city with ", ": "Main St" and "Town" give "Main St, Town". When one part is
     * null or empty the other is returned alone, and when both are missing the result is null.
     */
    val address: String? get() {
        val street = customerStreet
        val city = customerCity
        if (street.isNullOrEmpty()) {
            return if (city.isNullOrEmpty()) null else city
        }
        return if (city.isNullOrEmpty()) street else "$street, $city"
    }


    /**
     * Makes the same choice as address but joins the parts with an HTML line break tag, so the
     * result needs HTML rendering to show as two lines. It returns an empty string instead of
     * null.
     */
    val fullAddress: String get() {
        val street = customerStreet
        val city = customerCity
        if (street.isNullOrEmpty()) {
            return if (city.isNullOrEmpty()) {
                ""
            } else {
                city
            }
        }
        return if (city.isNullOrEmpty()) street else "$street<br/>$city"
    }

    // The street is only returned when a city is present as well
    val addressStreet: String get() {
        val street = customerStreet
        val city = customerCity
        // Used together with addressCity, a street without a city is shown by neither property.
        return if (!street.isNullOrEmpty() && !city.isNullOrEmpty()) {
            street
        } else {
            ""
        }
    }

    /**
     * Returns the city alone, or an empty string when it is null or empty.
     */
    val addressCity: String get() {
        val city = customerCity
        return if (city.isNullOrEmpty()) {
            ""
        } else {
            city
        }
    }


    /**
     * Returns an empty string, never null, when customerLastActivityDate is empty. Otherwise it
     * passes the value to AppString.removeAtEnd with a count of 9. The field is filled from the
     * view's last-visit column.
     */
    val lastActivityDate: String? get() {
        var lastActiviyDate = ""

        if (!AppString.isEmpty(customerLastActivityDate)) {
            lastActiviyDate = AppString.removeAtEnd(customerLastActivityDate!!, 9)
        }

        return lastActiviyDate
    }


    /**
     * Builds a single insert operation against CONTENT_URI from the model's contentValues. Yield
     * is allowed, so a batch apply may let other work run between operations.
     */
    override fun getBatch(context: Context): java.util.ArrayList<ContentProviderOperation> {
        val operations = arrayListOf<ContentProviderOperation>()

        val builder = ContentProviderOperation.newInsert(CONTENT_URI)
        builder.withValues(contentValues)
        builder.withYieldAllowed(true)
        operations.add(builder.build())

        return operations
    }

    /**
     * Only the customer id is required; every other field may be null.
     */
    override fun validate(context: Context): Boolean {
        if (this.customerId == null) {
            return false
        }

        return true
    }

    /**
     * Multi-line debug text of most fields. It leaves out the legal-entity fields, tara balance,
     * level number, equipment-change flag, secondary id and extra-info items.
     */
    override fun toString(): String {
        return this.javaClass.simpleName + "{\n " +
                "customerId=" + customerId + ",\n " +
                "customerBlocked=" + customerBlocked + ",\n " +
                "customerName=" + customerName + ",\n " +
                "customerPhone=" + customerPhone + ",\n " +
                "customerEmail=" + customerEmail + ",\n " +
                "customerDescription=" + customerDescription + ",\n " +
                "customerTurnover=" + customerTurnover + ",\n " +
                "customerTurnoverDelta=" + customerTurnoverDelta + ",\n " +
                "customerTurnoverMM=" + customerTurnoverMM + ",\n " +
                "customerTurnoverYY=" + customerTurnoverYY + ",\n " +
                "customerTurnoverDeltaYY=" + customerTurnoverDeltaYY + ",\n " +
                "customerFactualTurnover=" + customerFactualTurnover + ",\n " +
                "customerTurnoverDeltaAmountMM=" + customerTurnoverDeltaAmountMM + ",\n " +
                "customerTurnoverDeltaAmountYY=" + customerTurnoverDeltaAmountYY + ",\n " +
                "customerLastOrderDate=" + customerLastOrderDate + ",\n " +
                "customerLastOrderAmount=" + customerLastOrderAmount + ",\n " +
                "customerLastActivityDate=" + customerLastActivityDate + ",\n " +
                "customerStreet=" + customerStreet + ",\n " +
                "customerCity=" + customerCity + ",\n " +
                "contactFirstName=" + contactFirstName + ",\n " +
                "contactLastName=" + contactLastName + ",\n " +
                "contactMobilePhone=" + contactMobilePhone + ",\n " +
                "contactEmail=" + contactEmail + ",\n " +
                "customerRegistrationNo=" + customerRegistrationNo + ",\n " +
                "supplyScheduleFrozenComfirmed=" + supplyScheduleFrozenComfirmed + ",\n " +
                "supplyScheduleFrozenComfirmedDate=" + supplyScheduleFrozenComfirmedDate + ",\n " +
                "supplyScheduleCoolComfirmed=" + supplyScheduleCoolComfirmed + ",\n " +
                "supplyScheduleCoolComfirmedDate=" + supplyScheduleCoolComfirmedDate + ",\n " +
                "supplyScheduleFrozenRq=" + supplyScheduleFrozenRq + ",\n " +
                "supplyScheduleFrozenRqDate=" + supplyScheduleFrozenRqDate + ",\n " +
                "supplyScheduleCoolRq=" + supplyScheduleCoolRq + ",\n " +
                "supplyScheduleCoolRqDate=" + supplyScheduleCoolRqDate + ",\n " +
                "customerCreditLimit=" + customerCreditLimit + ",\n " +
                "customerDebt=" + customerDebt + ",\n " +
                "customerOutdatedDebt=" + customerOutdatedDebt + ",\n " +
                "customerDebtDelta=" + customerDebtDelta + ",\n " +
                "customerLastPaymentDate=" + customerLastPaymentDate + ",\n " +
                "customerLastPaymentAmount=" + customerLastPaymentAmount + ",\n " +
                "overdueDebt=" + overdueDebt + ",\n " +
                "twoWeekDebt=" + twoWeekDebt + ",\n " +
                "monthDebt=" + monthDebt + ",\n " +
                "moreThanMonthDebt=" + moreThanMonthDebt + ",\n " +
                "debtAgeDays=" + debtAgeDays + ",\n " +
                "paymentDeferralTerm=" + paymentDeferralTerm + ",\n " +
                "customerLocationLat=" + customerLocationLat + ",\n " +
                "customerLocationLong=" + customerLocationLong + ",\n " +
                "customerEquipmentCount=" + customerEquipmentCount + ",\n " +
                "customerWorkTime=" + customerWorkTime + ",\n " +
                "customerPostpone=" + customerPostpone + ",\n " +
                "customerPaymentMethod=" + customerPaymentMethod + ",\n " +
                "customerOrderSubmitForm=" + customerOrderSubmitForm + ",\n " +
                "customerType=" + customerType + ",\n " +
                "customerTermsCode=" + customerTermsCode + ",\n " +
                "customerTermsDescription=" + customerTermsDescription + ",\n " +
                "customerEmergencyEmail=" + customerEmergencyEmail + ",\n " +
                "customerIsSystemic=" + customerIsSystemic +

                "}"
    }

    /**
     * Silences the lint check that compares format arguments with the string resources used below.
     */
    @SuppressLint("StringFormatMatches")
    fun getCustomerDebt(context: Context): String {
        var customerDebtText = ""

        // Prepares the overdue amount before parsing. Empty or non-numeric text is replaced by "0"
        // in the field itself, so the BigDecimal below parses "0" in those cases and later reads
        // of the field also see "0".
        if (AppString.isEmpty(customerOutdatedDebt)) {
            customerOutdatedDebt = "0"
        }

        if (!AppNumber.isNumeric(customerOutdatedDebt)) {
            customerOutdatedDebt = "0"
        }

        // compareTo ignores scale, so "0.00" also counts as no debt; BigDecimal.equals would treat
        // it as different from ZERO.
        val hasDebt =
            BigDecimal(customerOutdatedDebt).compareTo(BigDecimal.ZERO) != 0

        // There are four outcomes. Debt and blocked gives the blocked-debt message with the amount
        // and the block code. Debt alone gives the plain debt message. Blocked without debt gives
        // the no-debt blocked message. Otherwise the result is an empty string. For example,
        // debtAgeDays "12", outdated debt "150.5" and customerBlocked 2 give the first message
        // with "12 d. / " followed by the currency text for 150.5, plus 2.
        if (hasDebt && isBlocked()) {
            // The currency code from Auth is force-unwrapped, so a missing currency code throws
            // here. The CRMConfig detailed-prices flag is passed through to CurrencyHelper along
            // with the amount.
            customerDebtText = context.getString(R.string.list_item_customer_debt_blocked,
                getDebtAgeDaysString() + CurrencyHelper.getString(customerOutdatedDebt!!, Auth.getInstance(context).currCode!!, CRMConfig.getInstance(context).isDetailedPricesEnabled),
                customerBlocked)
        } else if (hasDebt && !isBlocked()) {
            customerDebtText = context.getString(R.string.list_item_customer_debt_not_blocked,
                getDebtAgeDaysString() + CurrencyHelper.getString(customerOutdatedDebt!!, Auth.getInstance(context).currCode!!, CRMConfig.getInstance(context).isDetailedPricesEnabled)
            )
        } else if (isBlocked()) {
            // customerBlocked is the only format argument of the no-debt blocked message.
            customerDebtText =
                context.getString(R.string.list_item_customer_nodebt_blocked, customerBlocked)
        } else {
            customerDebtText = ""
        }

        return customerDebtText
    }

    override fun fillContentValues(values: ContentValues) {}

    /**
     * Column names for the view. Most alias the base customer and contact table names, so the view
     * exposes them unchanged. The two turnover-delta-amount names exist only in the view, where
     * getViewScript creates them with AS. The private constructor keeps the holder from being
     * instantiated.
     */
    class Columns private constructor() : DbModel.Columns() {
        companion object {

            val CUSTOMER_ID = MSMCustomer.Columns.CUSTOMER_ID
            val CUSTOMER_BLOCKED = MSMCustomer.Columns.BLOCKED
            val CUSTOMER_NAME = MSMCustomer.Columns.CUSTOMER_NAME
            val CUSTOMER_PHONE = MSMCustomer.Columns.PHONE
            val CUSTOMER_EMAIL = MSMCustomer.Columns.EMAIL
            val CUSTOMER_DESCRIPTION = MSMCustomer.Columns.DESCRIPTION
            val CUSTOMER_TURNOVER = MSMCustomer.Columns.TURNOVER
            val CUSTOMER_TURNOVER_DELTA = MSMCustomer.Columns.TURNOVER_DELTA
            val CUSTOMER_TURNOVER_MM = MSMCustomer.Columns.TURNOVER_MM
            val CUSTOMER_TURNOVER_YY = MSMCustomer.Columns.TURNOVER_YY
            val CUSTOMER_TURNOVER_DELTA_YY = MSMCustomer.Columns.TURNOVER_DELTA_YY
            val CUSTOMER_FACTUAL_TURNOVER = MSMCustomer.Columns.FACTUAL_TURNOVER
            val CUSTOMER_TURNOVER_DELTA_AMOUNT_MM = "customer_turnover_delta_amount_mm"
            val CUSTOMER_TURNOVER_DELTA_AMOUNT_YY = "customer_turnover_delta_amount_yy"
            val CUSTOMER_LAST_ORDER_DATE = MSMCustomer.Columns.LAST_ORDER_DATE
            val CUSTOMER_LAST_ORDER_AMOUNT = MSMCustomer.Columns.LAST_ORDER_AMOUNT
            /**
             * The view keeps the base last-visit column, and newInstance reads it into
             * customerLastActivityDate.
             */
            val CUSTOMER_LAST_VISIT_DATE = MSMCustomer.Columns.LAST_VISIT_DATE
            val CUSTOMER_STREET = MSMCustomer.Columns.STREET
            val CUSTOMER_CITY = MSMCustomer.Columns.CITY
            val CONTACT_FIRST_NAME = MSMContact.Columns.FIRST_NAME
            val CONTACT_LAST_NAME = MSMContact.Columns.LAST_NAME
            val CONTACT_MOBILE_PHONE = MSMContact.Columns.MOBILE_PHONE
            val CONTACT_EMAIL = MSMContact.Columns.EMAIL
            val CUSTOMER_REGISTRATION_NO = MSMCustomer.Columns.REGISTRATION_NO
            val CUSTOMER_LEGAL_ENTITY_CODE = MSMCustomer.Columns.LEGAL_ENTITY_CODE
            val CUSTOMER_LEGAL_ENTITY_VAT_CODE = MSMCustomer.Columns.LEGAL_ENTITY_VAT_CODE
            val CUSTOMER_LEGAL_ENTITY_ADDRESS = MSMCustomer.Columns.LEGAL_ADDRESS
            val SUPPLY_SCHEDULE_FROZEN_COMFIRMED = MSMCustomer.Columns.SUPPLY_SCHEDULE_FROZEN_COMFIRMED
            val SUPPLY_SCHEDULE_FROZEN_COMFIRMED_DATE =
                MSMCustomer.Columns.SUPPLY_SCHEDULE_FROZEN_COMFIRMED_DATE
            val SUPPLY_SCHEDULE_COOL_COMFIRMED = MSMCustomer.Columns.SUPPLY_SCHEDULE_COOL_COMFIRMED
            val SUPPLY_SCHEDULE_COOL_COMFIRMED_DATE =
                MSMCustomer.Columns.SUPPLY_SCHEDULE_COOL_COMFIRMED_DATE
            val SUPPLY_SCHEDULE_FROZEN_RQ = MSMCustomer.Columns.SUPPLY_SCHEDULE_FROZEN_RQ
            val SUPPLY_SCHEDULE_FROZEN_RQ_DATE = MSMCustomer.Columns.SUPPLY_SCHEDULE_FROZEN_RQ_DATE
            val SUPPLY_SCHEDULE_COOL_RQ = MSMCustomer.Columns.SUPPLY_SCHEDULE_COOL_RQ
            val SUPPLY_SCHEDULE_COOL_RQ_DATE = MSMCustomer.Columns.SUPPLY_SCHEDULE_COOL_RQ_DATE
            val CUSTOMER_CREDIT_LIMIT = MSMCustomer.Columns.CREDIT_LIMIT
            val CUSTOMER_DEBT = MSMCustomer.Columns.DEBT
            val CUSTOMER_OUTDATED_DEBT = MSMCustomer.Columns.OUTDATED_DEBT
            val CUSTOMER_DEBT_DELTA = MSMCustomer.Columns.DEBT_DELTA
            val CUSTOMER_LAST_PAYMENT_DATE = MSMCustomer.Columns.LAST_PAYMENT_DATE
            val CUSTOMER_LAST_PAYMENT_AMOUNT = MSMCustomer.Columns.LAST_PAYMENT_AMOUNT
            val OVERDUE_DEBT = MSMCustomer.Columns.OVERDUE_DEBT
            val TWO_WEEK_DEBT = MSMCustomer.Columns.TWO_WEEK_DEBT
            val MONTH_DEBT = MSMCustomer.Columns.MONTH_DEBT
            val MORE_THAN_MONTH_DEBT = MSMCustomer.Columns.MORE_THAN_MONTH_DEBT
            val DEBT_AGE_DAYS = MSMCustomer.Columns.DEBT_AGE_DAYS
            val PAYMENT_DEFERRAL_TERM = MSMCustomer.Columns.PAYMENT_DEFERRAL_TERM
            val CUSTOMER_LOCATION_LAT = MSMCustomer.Columns.LOCATION_LAT
            val CUSTOMER_LOCATION_LONG = MSMCustomer.Columns.LOCATION_LONG
            val CUSTOMER_EQUIPMENT_COUNT = MSMCustomer.Columns.EQUIPMENT_COUNT
            val CUSTOMER_WORK_TIME = MSMCustomer.Columns.WORK_TIME
            val CUSTOMER_POSTPONE = MSMCustomer.Columns.POSTPONE
            val CUSTOMER_PAYMENT_METHOD = MSMCustomer.Columns.PAYMENT_METHOD
            val CUSTOMER_ORDER_SUBMIT_FORM = MSMCustomer.Columns.ORDER_SUBMIT_FORM
            val CUSTOMER_TYPE = MSMCustomer.Columns.TYPE
            val CUSTOMER_TARA_BALANCE = MSMCustomer.Columns.TARA_BALANCE
            val CUSTOMER_IS_SYSTEMIC = MSMCustomer.Columns.IS_SYSTEMIC
            val CUSTOMER_LEVEL_NO = MSMCustomer.Columns.LEVEL_NO
            val CUSTOMER_WAS_EQUIPMENT_CHANGE = MSMCustomer.Columns.WAS_EQUIPMENT_CHANGE

            val CUSTOMER_TERMS_CODE = MSMCustomer.Columns.PAYMENT_TERMS_CODE

            val CUSTOMER_TERMS_DESCRIPTION = MSMCustomer.Columns.PAYMENT_TERMS_DESCRIPTION

            val CUSTOMER_EMERGENCY_EMAIL = MSMCustomer.Columns.EMERGENCY_EMAIL

            val CUSTOMER_ID_EX = MSMCustomer.Columns.CUSTOMER_ID_EX

            /**
             * Five title, value and type triples; newInstance reads them in index order into
             * extraInfoItems.
             */
            val EXTRA_INFO_TITLE0 = MSMCustomer.Columns.EXTRA_INFO_TITLE0
            val EXTRA_INFO_VALUE0 = MSMCustomer.Columns.EXTRA_INFO_VALUE0
            val EXTRA_INFO_TYPE0 = MSMCustomer.Columns.EXTRA_INFO_TYPE0

            val EXTRA_INFO_TITLE1 = MSMCustomer.Columns.EXTRA_INFO_TITLE1
            val EXTRA_INFO_VALUE1 = MSMCustomer.Columns.EXTRA_INFO_VALUE1
            val EXTRA_INFO_TYPE1 = MSMCustomer.Columns.EXTRA_INFO_TYPE1

            val EXTRA_INFO_TITLE2 = MSMCustomer.Columns.EXTRA_INFO_TITLE2
            val EXTRA_INFO_VALUE2 = MSMCustomer.Columns.EXTRA_INFO_VALUE2
            val EXTRA_INFO_TYPE2 = MSMCustomer.Columns.EXTRA_INFO_TYPE2

            val EXTRA_INFO_TITLE3 = MSMCustomer.Columns.EXTRA_INFO_TITLE3
            val EXTRA_INFO_VALUE3 = MSMCustomer.Columns.EXTRA_INFO_VALUE3
            val EXTRA_INFO_TYPE3 = MSMCustomer.Columns.EXTRA_INFO_TYPE3

            val EXTRA_INFO_TITLE4 = MSMCustomer.Columns.EXTRA_INFO_TITLE4
            val EXTRA_INFO_VALUE4 = MSMCustomer.Columns.EXTRA_INFO_VALUE4
            val EXTRA_INFO_TYPE4 = MSMCustomer.Columns.EXTRA_INFO_TYPE4

            /**
             * Row id column, selected from the customer table as the view's _id.
             */
            val _ID = "_id"
        }
    }

    companion object {

        /**
         * Name of the SQL view. It also forms the last segment of CONTENT_URI and of both MIME
         * types.
         */
        val TABLE_NAME = "customer_view"

        val CONTENT_URI = Uri.parse("content://" + DbModel.AUTHORITY + "/" + TABLE_NAME)
        /**
         * Same URI with the DbModel language path segment appended.
         */
        val CONTENT_URI_LANG = CONTENT_URI.buildUpon().appendPath(DbModel.UriPath.LANGUAGE).build()
        /**
         * Directory and single-item MIME types in Android's vnd.android.cursor.dir and
         * vnd.android.cursor.item form.
         */
        val CONTENT_TYPE = "vnd.android.cursor.dir/vnd." + DbModel.AUTHORITY + "."+ TABLE_NAME
        val CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd." + DbModel.AUTHORITY + "." + TABLE_NAME

        /**
         * Builds and executes the CREATE VIEW statement rather than returning it. The statement
         * has no IF NOT EXISTS, so SQLite raises an error if the view already exists; callers must
         * run it on a schema without the view. Each selected column must match a Columns name that
         * newInstance reads, otherwise newInstance looks up a column the view lacks.
         */
        fun getViewScript(db: SQLiteDatabase) {
            // CAST AS REAL lets the two delta amounts subtract text columns numerically: turnover
            // "1200" and MM turnover "1000" give 200.0, and a NULL on either side gives NULL. The
            // last extra-info column ends with a space instead of a comma, so any column added
            // after it needs the comma moved. The contact subquery groups contacts by customer id,
            // so the LEFT JOIN adds at most one contact row per customer. Customers without
            // contacts still appear, with null contact columns, and the outer GROUP BY keeps one
            // row per customer id.
            val script = "CREATE VIEW " +
                    TABLE_NAME + " AS " +
                    "SELECT " +
                    "cust." + Columns._ID + ", " +
                    "cust." + Columns.CUSTOMER_ID + ", " +
                    "cust." + Columns.CUSTOMER_BLOCKED + ", " +
                    "cust." + Columns.CUSTOMER_NAME + ", " +
                    "cust." + Columns.CUSTOMER_PHONE + ", " +
                    "cust." + Columns.CUSTOMER_EMAIL + ", " +
                    "cust." + Columns.CUSTOMER_TARA_BALANCE + ", " +
                    "cust." + Columns.CUSTOMER_TERMS_CODE + ", " +
                    "cust." + Columns.CUSTOMER_TERMS_DESCRIPTION + ", " +
                    "cust." + Columns.CUSTOMER_EMERGENCY_EMAIL + ", " +
                    "cust." + Columns.CUSTOMER_ID_EX + ", " +
                    "cust." + Columns.CUSTOMER_DESCRIPTION + ", " +
                    "cust." + Columns.CUSTOMER_TURNOVER + ", " +
                    "cust." + Columns.CUSTOMER_TURNOVER_DELTA + ", " +
                    "cust." + Columns.CUSTOMER_TURNOVER_MM + ", " +
                    "cust." + Columns.CUSTOMER_TURNOVER_YY + ", " +
                    "cust." + Columns.CUSTOMER_TURNOVER_DELTA_YY + ", " +
                    "cust." + Columns.CUSTOMER_FACTUAL_TURNOVER + ", " +
                    "CAST(cust." + Columns.CUSTOMER_TURNOVER + " AS REAL) - CAST(cust." + Columns.CUSTOMER_TURNOVER_MM + " AS REAL) AS " + Columns.CUSTOMER_TURNOVER_DELTA_AMOUNT_MM + ", " +
                    "CAST(cust." + Columns.CUSTOMER_TURNOVER + " AS REAL) - CAST(cust." + Columns.CUSTOMER_TURNOVER_YY + " AS REAL) AS " + Columns.CUSTOMER_TURNOVER_DELTA_AMOUNT_YY + ", " +
                    "cust." + Columns.CUSTOMER_LAST_ORDER_DATE + ", " +
                    "cust." + Columns.CUSTOMER_LAST_ORDER_AMOUNT + ", " +
                    "cust." + Columns.CUSTOMER_LAST_VISIT_DATE + ", " +
                    "cust." + Columns.CUSTOMER_STREET + ", " +
                    "cust." + Columns.CUSTOMER_CITY + ", " +

                    "cont." + Columns.CONTACT_FIRST_NAME + ", " +
                    "cont." + Columns.CONTACT_LAST_NAME + ", " +
                    "cont." + Columns.CONTACT_MOBILE_PHONE + ", " +
                    "cont." + Columns.CONTACT_EMAIL + ", " +

                    "cust." + Columns.CUSTOMER_REGISTRATION_NO + ", " +
                    "cust." + Columns.CUSTOMER_LEGAL_ENTITY_CODE + ", " +
                    "cust." + Columns.CUSTOMER_LEGAL_ENTITY_VAT_CODE + ", " +
                    "cust." + Columns.CUSTOMER_LEGAL_ENTITY_ADDRESS + ", " +
                    "cust." + Columns.SUPPLY_SCHEDULE_FROZEN_COMFIRMED + ", " +
                    "cust." + Columns.SUPPLY_SCHEDULE_FROZEN_COMFIRMED_DATE + ", " +
                    "cust." + Columns.SUPPLY_SCHEDULE_COOL_COMFIRMED + ", " +
                    "cust." + Columns.SUPPLY_SCHEDULE_COOL_COMFIRMED_DATE + ", " +
                    "cust." + Columns.SUPPLY_SCHEDULE_FROZEN_RQ + ", " +
                    "cust." + Columns.SUPPLY_SCHEDULE_FROZEN_RQ_DATE + ", " +
                    "cust." + Columns.SUPPLY_SCHEDULE_COOL_RQ + ", " +
                    "cust." + Columns.SUPPLY_SCHEDULE_COOL_RQ_DATE + ", " +
                    "cust." + Columns.CUSTOMER_DEBT_DELTA + ", " +
                    "cust." + Columns.CUSTOMER_CREDIT_LIMIT + ", " +
                    "cust." + Columns.CUSTOMER_DEBT + ", " +
                    "cust." + Columns.CUSTOMER_OUTDATED_DEBT + ", " +
                    "cust." + Columns.CUSTOMER_LAST_PAYMENT_DATE + ", " +
                    "cust." + Columns.CUSTOMER_LAST_PAYMENT_AMOUNT + ", " +
                    "cust." + Columns.OVERDUE_DEBT + ", " +
                    "cust." + Columns.TWO_WEEK_DEBT + ", " +
                    "cust." + Columns.MONTH_DEBT + ", " +
                    "cust." + Columns.MORE_THAN_MONTH_DEBT + ", " +
                    "cust." + Columns.DEBT_AGE_DAYS + ", " +
                    "cust." + Columns.PAYMENT_DEFERRAL_TERM + ", " +
                    "cust." + Columns.CUSTOMER_LOCATION_LAT + ", " +
                    "cust." + Columns.CUSTOMER_LOCATION_LONG + ", " +
                    "cust." + Columns.CUSTOMER_EQUIPMENT_COUNT + ", " +
                    "cust." + Columns.CUSTOMER_WORK_TIME + ", " +
                    "cust." + Columns.CUSTOMER_POSTPONE + ", " +
                    "cust." + Columns.CUSTOMER_PAYMENT_METHOD + ", " +
                    "cust." + Columns.CUSTOMER_ORDER_SUBMIT_FORM + ", " +
                    "cust." + Columns.CUSTOMER_TYPE + ", " +
                    "cust." + Columns.CUSTOMER_WAS_EQUIPMENT_CHANGE + ", " +
                    "cust." + Columns.CUSTOMER_IS_SYSTEMIC + ", " +
                    "cust." + Columns.CUSTOMER_LEVEL_NO + ", " +

                    "cust." + MSMCustomer.Columns.EXTRA_INFO_TITLE0 + ", " +
                    "cust." + MSMCustomer.Columns.EXTRA_INFO_VALUE0 + ", " +
                    "cust." + MSMCustomer.Columns.EXTRA_INFO_TYPE0 + ", " +

                    "cust." + MSMCustomer.Columns.EXTRA_INFO_TITLE1 + ", " +
                    "cust." + MSMCustomer.Columns.EXTRA_INFO_VALUE1 + ", " +
                    "cust." + MSMCustomer.Columns.EXTRA_INFO_TYPE1 + ", " +

                    "cust." + MSMCustomer.Columns.EXTRA_INFO_TITLE2 + ", " +
                    "cust." + MSMCustomer.Columns.EXTRA_INFO_VALUE2 + ", " +
                    "cust." + MSMCustomer.Columns.EXTRA_INFO_TYPE2 + ", " +

                    "cust." + MSMCustomer.Columns.EXTRA_INFO_TITLE3 + ", " +
                    "cust." + MSMCustomer.Columns.EXTRA_INFO_VALUE3 + ", " +
                    "cust." + MSMCustomer.Columns.EXTRA_INFO_TYPE3 + ", " +

                    "cust." + MSMCustomer.Columns.EXTRA_INFO_TITLE4 + ", " +
                    "cust." + MSMCustomer.Columns.EXTRA_INFO_VALUE4 + ", " +
                    "cust." + MSMCustomer.Columns.EXTRA_INFO_TYPE4 + " " +

                    "FROM " + MSMCustomer.TABLE_NAME + " AS cust " +
                    "LEFT JOIN " +
                    "(SELECT * FROM " + MSMContact.TABLE_NAME + " GROUP BY " + MSMContact.Columns.CUSTOMER_ID + " ORDER BY _id DESC) cont " +
                    "ON cust." + MSMCustomer.Columns.CUSTOMER_ID + " = cont." + MSMContact.Columns.CUSTOMER_ID + " " +
                    "GROUP BY " + Columns.CUSTOMER_ID

            // Logs the full statement, prefixed with the API log tag, before executing it.
            AppLog.d(Api.LOG_TAG + script)

            db.execSQL(script)
        }

        /**
         * Reads the row the cursor currently points at, so the cursor must already be positioned
         * on a row. The customer id is force-unwrapped, so a row with a null id throws before any
         * other field is read. Fields follow the view's columns one to one, except
         * customerLastActivityDate, which comes from the last-visit column.
         */
        fun newInstance(c: Cursor): CustomersView {
            val customersView = CustomersView(AppCursor.getString(c, Columns.CUSTOMER_ID)!!)
            customersView.customerId = AppCursor.getString(c, Columns.CUSTOMER_ID)
            // The getter is chosen per field type. Block state, counts and flags use getInt, the
            // order, credit and payment amounts use getDouble, and debt and turnover figures stay
            // strings.
            customersView.customerBlocked = AppCursor.getInt(c, Columns.CUSTOMER_BLOCKED)
            customersView.customerName = AppCursor.getString(c, Columns.CUSTOMER_NAME)
            customersView.customerPhone = AppCursor.getString(c, Columns.CUSTOMER_PHONE)
            customersView.customerEmail = AppCursor.getString(c, Columns.CUSTOMER_EMAIL)
            customersView.customerDescription = AppCursor.getString(c, Columns.CUSTOMER_DESCRIPTION)
            customersView.customerTurnover = AppCursor.getString(c, Columns.CUSTOMER_TURNOVER)
            customersView.customerTurnoverDelta =
                AppCursor.getString(c, Columns.CUSTOMER_TURNOVER_DELTA)
            customersView.customerTurnoverMM = AppCursor.getString(c, Columns.CUSTOMER_TURNOVER_MM)
            customersView.customerTurnoverYY = AppCursor.getString(c, Columns.CUSTOMER_TURNOVER_YY)
            customersView.customerTurnoverDeltaYY =
                AppCursor.getString(c, Columns.CUSTOMER_TURNOVER_DELTA_YY)
            customersView.customerFactualTurnover =
                AppCursor.getString(c, Columns.CUSTOMER_FACTUAL_TURNOVER)
            // Reads the computed columns that getViewScript creates by subtracting the MM and YY
            // turnovers from the current turnover.
            customersView.customerTurnoverDeltaAmountMM =
                AppCursor.getString(c, Columns.CUSTOMER_TURNOVER_DELTA_AMOUNT_MM)
            customersView.customerTurnoverDeltaAmountYY =
                AppCursor.getString(c, Columns.CUSTOMER_TURNOVER_DELTA_AMOUNT_YY)
            customersView.customerLastOrderDate =
                AppCursor.getString(c, Columns.CUSTOMER_LAST_ORDER_DATE)
            customersView.customerLastOrderAmount =
                AppCursor.getDouble(c, Columns.CUSTOMER_LAST_ORDER_AMOUNT)
            customersView.customerLastActivityDate =
                AppCursor.getString(c, Columns.CUSTOMER_LAST_VISIT_DATE)
            customersView.customerStreet = AppCursor.getString(c, Columns.CUSTOMER_STREET)
            customersView.customerCity = AppCursor.getString(c, Columns.CUSTOMER_CITY)

            // Contact fields come from the joined contact row, which the LEFT JOIN leaves null for
            // customers without a contact.
            customersView.contactFirstName = AppCursor.getString(c, Columns.CONTACT_FIRST_NAME)
            customersView.contactLastName = AppCursor.getString(c, Columns.CONTACT_LAST_NAME)
            customersView.contactMobilePhone = AppCursor.getString(c, Columns.CONTACT_MOBILE_PHONE)
            customersView.contactEmail = AppCursor.getString(c, Columns.CONTACT_EMAIL)

            customersView.customerRegistrationNo =
                AppCursor.getString(c, Columns.CUSTOMER_REGISTRATION_NO)
            customersView.customerLegalEntityCode =
                AppCursor.getString(c, Columns.CUSTOMER_LEGAL_ENTITY_CODE)
            customersView.customerLegalEntityVatCode =
                AppCursor.getString(c, Columns.CUSTOMER_LEGAL_ENTITY_VAT_CODE)
            customersView.customerLegalEntityAddress =
                AppCursor.getString(c, Columns.CUSTOMER_LEGAL_ENTITY_ADDRESS)
            customersView.supplyScheduleFrozenComfirmed =
                AppCursor.getString(c, Columns.SUPPLY_SCHEDULE_FROZEN_COMFIRMED)
            customersView.supplyScheduleFrozenComfirmedDate =
                AppCursor.getString(c, Columns.SUPPLY_SCHEDULE_FROZEN_COMFIRMED_DATE)
            customersView.supplyScheduleCoolComfirmed =
                AppCursor.getString(c, Columns.SUPPLY_SCHEDULE_COOL_COMFIRMED)
            customersView.supplyScheduleCoolComfirmedDate =
                AppCursor.getString(c, Columns.SUPPLY_SCHEDULE_COOL_COMFIRMED_DATE)
            customersView.supplyScheduleFrozenRq =
                AppCursor.getString(c, Columns.SUPPLY_SCHEDULE_FROZEN_RQ)
            customersView.supplyScheduleFrozenRqDate =
                AppCursor.getString(c, Columns.SUPPLY_SCHEDULE_FROZEN_RQ_DATE)
            customersView.supplyScheduleCoolRq =
                AppCursor.getString(c, Columns.SUPPLY_SCHEDULE_COOL_RQ)
            customersView.supplyScheduleCoolRqDate =
                AppCursor.getString(c, Columns.SUPPLY_SCHEDULE_COOL_RQ_DATE)
            customersView.customerCreditLimit =
                AppCursor.getDouble(c, Columns.CUSTOMER_CREDIT_LIMIT)
            customersView.customerDebt = AppCursor.getString(c, Columns.CUSTOMER_DEBT)
            // The raw text is stored as it is; getCustomerDebt replaces empty or non-numeric
            // values later.
            customersView.customerOutdatedDebt =
                AppCursor.getString(c, Columns.CUSTOMER_OUTDATED_DEBT)
            customersView.customerDebtDelta = AppCursor.getString(c, Columns.CUSTOMER_DEBT_DELTA)
            customersView.customerLastPaymentDate =
                AppCursor.getString(c, Columns.CUSTOMER_LAST_PAYMENT_DATE)
            customersView.customerLastPaymentAmount =
                AppCursor.getDouble(c, Columns.CUSTOMER_LAST_PAYMENT_AMOUNT)
            customersView.overdueDebt = AppCursor.getString(c, Columns.OVERDUE_DEBT)
            customersView.twoWeekDebt = AppCursor.getString(c, Columns.TWO_WEEK_DEBT)
            customersView.monthDebt = AppCursor.getString(c, Columns.MONTH_DEBT)
            customersView.moreThanMonthDebt = AppCursor.getString(c, Columns.MORE_THAN_MONTH_DEBT)
            customersView.debtAgeDays = AppCursor.getString(c, Columns.DEBT_AGE_DAYS)
            customersView.paymentDeferralTerm = AppCursor.getString(c, Columns.PAYMENT_DEFERRAL_TERM)
            customersView.customerLocationLat = AppCursor.getString(c, Columns.CUSTOMER_LOCATION_LAT)
            customersView.customerLocationLong =
                AppCursor.getString(c, Columns.CUSTOMER_LOCATION_LONG)
            customersView.customerEquipmentCount =
                AppCursor.getInt(c, Columns.CUSTOMER_EQUIPMENT_COUNT)
            customersView.customerWorkTime = AppCursor.getString(c, Columns.CUSTOMER_WORK_TIME)

            customersView.customerPostpone = AppCursor.getString(c, Columns.CUSTOMER_POSTPONE)
            customersView.customerPaymentMethod =
                AppCursor.getString(c, Columns.CUSTOMER_PAYMENT_METHOD)
            customersView.customerOrderSubmitForm =
                AppCursor.getString(c, Columns.CUSTOMER_ORDER_SUBMIT_FORM)

            customersView.customerType = AppCursor.getString(c, Columns.CUSTOMER_TYPE)

            customersView.customerTaraBalance =
                AppCursor.getString(c, Columns.CUSTOMER_TARA_BALANCE)

            customersView.customerIsSystemic = AppCursor.getInt(c, Columns.CUSTOMER_IS_SYSTEMIC)

            customersView.customerLevelNo =
                AppCursor.getString(c, Columns.CUSTOMER_LEVEL_NO)

            customersView.customerWasEquipmentChange = AppCursor.getInt(c, Columns.CUSTOMER_WAS_EQUIPMENT_CHANGE)

            customersView.customerTermsCode =
                AppCursor.getString(c, Columns.CUSTOMER_TERMS_CODE)

            customersView.customerTermsDescription =
                AppCursor.getString(c, Columns.CUSTOMER_TERMS_DESCRIPTION)

            customersView.customerEmergencyEmail =
                AppCursor.getString(c, Columns.CUSTOMER_EMERGENCY_EMAIL)


            customersView.customerIdEx = AppCursor.getString(c, Columns.CUSTOMER_ID_EX)

            // Clears the list so that it ends with exactly the five entries added below.
            customersView.extraInfoItems.clear()

            // Indexes 0 to 4 select the matching title, value and type columns, and each else
            // branch covers index 4.
            for (i in 0 .. 4) {
                val extraInfoColTitle = when (i) {
                    0 -> Columns.EXTRA_INFO_TITLE0
                    1 -> Columns.EXTRA_INFO_TITLE1
                    2 -> Columns.EXTRA_INFO_TITLE2
                    3 -> Columns.EXTRA_INFO_TITLE3
                    else -> Columns.EXTRA_INFO_TITLE4
                }

                val extraInfoColValue = when (i) {
                    0 -> Columns.EXTRA_INFO_VALUE0
                    1 -> Columns.EXTRA_INFO_VALUE1
                    2 -> Columns.EXTRA_INFO_VALUE2
                    3 -> Columns.EXTRA_INFO_VALUE3
                    else -> Columns.EXTRA_INFO_VALUE4
                }

                val extraInfoColType = when (i) {
                    0 -> Columns.EXTRA_INFO_TYPE0
                    1 -> Columns.EXTRA_INFO_TYPE1
                    2 -> Columns.EXTRA_INFO_TYPE2
                    3 -> Columns.EXTRA_INFO_TYPE3
                    else -> Columns.EXTRA_INFO_TYPE4
                }

                // Null columns become empty strings, so every slot is added even when all three
                // parts are blank.
                val extraInfoTitle = AppCursor.getString(c, extraInfoColTitle) ?: ""
                val extraInfoValue = AppCursor.getString(c, extraInfoColValue) ?: ""
                val extraInfoType = AppCursor.getString(c, extraInfoColType) ?: ""

                customersView.extraInfoItems.add(ExtraInfo(extraInfoTitle, extraInfoValue, extraInfoType))
            }

            return customersView
        }
    }
}
