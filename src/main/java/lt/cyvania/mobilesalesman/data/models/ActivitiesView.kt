/*
 * Models one row of a read-only join of activities with their customers, and keeps a copy of that
 * join in a separate cache database in step with the main one. getViewScript creates the joined
 * view in the main database. executeSeparateDbCreateScript then snapshots it into the cache
 * database, and copyActivityToCacheDb adds single rows later. Both read the main view through the
 * alias mdb1, so the view must exist before either runs. Edits go to the main activity table
 * first, through AppDB or the content resolver, and are then mirrored into the cache by
 * updateActivityViewDb. The lookup functions query CONTENT_URI and return MSMActivity objects,
 * while the instance getters turn the raw stored text and codes into display labels and flags.
 */
package lt.cyvania.mobilesalesman.data.models

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.ContentProviderOperation
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import java.math.BigDecimal
import java.math.RoundingMode
import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.SyncService
import lt.cyvania.mobilesalesman.data.providers.AppDB
import lt.cyvania.mobilesalesman.data.providers.DataProvider
import lt.cyvania.mobilesalesman.helpers.TimeHelper
import lt.cyvania.mobilesalesman.system.configurations.Globals
import lt.cyvania.mobilesalesman.webservices.Api
import lt.cyvania.utils.AppCursor
import lt.cyvania.utils.AppLog
import lt.cyvania.utils.AppNumber
import lt.cyvania.utils.AppString

/**
 * Suppresses Android lint's ParcelCreator check, which flags Parcelable classes that declare no
 * CREATOR field.
 */
@SuppressLint("ParcelCreator")
class ActivitiesView : DbModel {

    // MSM activity columns

    var activityId: Long = 0
    /**
     * Compared against the MSMActivity.Types constants. A value matching none of them makes status
     * return HELD and isEditable return true, and null behaves the same way.
     */
    var activityType: String? = null
    /**
     * Holds a type-specific status constant. status and isEditable read it only together with
     * activityType, while isActivityPlanned and isActivityInProgress look at it alone.
     */
    var activityStatus: String? = null
    /**
     * Kept as stored text. The startDate and endDate getters pass these values, or an empty string
     * when null, to AppString.removeAtEnd with a count of 3.
     */
    var activityStartDate: String? = null
    var activityEndDate: String? = null
    var activitySubject: String? = null
    var activityComment: String? = null

    // MSM customer columns

    constructor()

    /**
     * In this file only newInstance calls it, so a row read from a cursor gets its activityId
     * before any other field is set.
     */
    private constructor(activityId: Long) {
        this.activityId = activityId
    }

    var customerId: String? = null
    /**
     * Numeric block code read with AppCursor.getInt. isBlocked treats only 1, 2 and 3 as blocked.
     */
    var customerBlocked: Int = 0
    var customerName: String? = null
    var customerPhone: String? = null
    var customerEmail: String? = null
    var customerDescription: String? = null
    var customerTurnover: String? = null
    /**
     * Kept as text. getTurnover checks it with AppNumber.isNumeric before turning it into a
     * rounded percent label.
     */
    var customerTurnoverDelta: String? = null
    var customerTurnoverMM: String? = null
    var customerTurnoverYY: String? = null
    var customerTurnoverDeltaYY: String? = null
    var customerFactualTurnover: String? = null
    var customerTurnoverDeltaAmountMM: String? = null
    var customerTurnoverDeltaAmountYY: String? = null
    var customerLastOrderDate: String? = null
    /**
     * Amounts read with AppCursor.getDouble start at 0.0 until newInstance fills them.
     */
    var customerLastOrderAmount: Double = 0.toDouble()
    var customerLastActivityDate: String? = null
    var customerStreet: String? = null
    var customerCity: String? = null

    // Contact Columns
    var contactFirstName: String? = null
    var contactLastName: String? = null
    var contactMobilePhone: String? = null
    var contactEmail: String? = null

    // Registration fields
    var customerRegistrationNo: String? = null
    var supplyScheduleFrozenComfirmed: String? = null
    var supplyScheduleFrozenComfirmedDate: String? = null
    var supplyScheduleCoolComfirmed: String? = null
    var supplyScheduleCoolComfirmedDate: String? = null
    var supplyScheduleFrozenRq: String? = null
    var supplyScheduleFrozenRqDate: String? = null
    var supplyScheduleCoolRq: String? = null
    var supplyScheduleCoolRqDate: String? = null
    var customerCreditLimit: Double = 0.toDouble()
    var customerDebt: String? = null
    var customerOutdatedDebt: String? = null
    /**
     * Kept as text. The debt getter parses it with Double.valueOf, so a non-empty value that is
     * not a number makes that getter throw NumberFormatException.
     */
    var customerDebtDelta: String? = null
    var customerLastPaymentDate: String? = null
    var customerLastPaymentAmount: Double = 0.toDouble()
    var overdueDebt: String? = null
    var twoWeekDebt: String? = null
    var monthDebt: String? = null
    var moreThanMonthDebt: String? = null
    var debtAgeDays: String? = null
    var paymentDeferralTerm: String? = null
    var customerLocationLat: String? = null
    var customerLocationLong: String? = null
    /**
     * Filled from the literal column name equipment_count rather than an MSMCustomer constant, so
     * the joined customer view must expose a column with exactly that name.
     */
    var customerEquipmentCount: Int = 0
    var customerWorkTime: String? = null
    var customerPostpone: String? = null
    var customerPaymentMethod: String? = null
    var customerOrderSubmitForm: String? = null
    var customerType: String? = null
    var customerIsSystemic: Int = 0

    /**
     * Printed by toString but never set by newInstance, so instances built from a cursor keep the
     * empty string.
     */
    var customerEquipment = ""


    /**
     * Dumps every field, including the inherited autoIncrementId, one per line. Nulls print as the
     * text null, and the numeric defaults print as 0 or 0.0.
     */
    override fun toString(): String {
        return javaClass.simpleName + "{\n" +
                " autoIncrementId=" + autoIncrementId +
                ",\n activityId=" + activityId +
                ",\n activityType=" + activityType +
                ",\n activityStatus=" + activityStatus +
                ",\n activityStartDate=" + activityStartDate +
                ",\n activityEndDate=" + activityEndDate +
                ",\n activitySubject=" + activitySubject +
                ",\n activityComment=" + activityComment +
                ",\n customerId=" + customerId +
                ",\n customerBlocked=" + customerBlocked +
                ",\n customerName=" + customerName +
                ",\n customerPhone=" + customerPhone +
                ",\n customerEmail=" + customerEmail +
                ",\n customerDescription=" + customerDescription +
                ",\n customerTurnover=" + customerTurnover +
                ",\n customerTurnoverDelta=" + customerTurnoverDelta +
                ",\n customerTurnoverMM=" + customerTurnoverMM +
                ",\n customerTurnoverYY=" + customerTurnoverYY +
                ",\n customerTurnoverDeltaYY=" + customerTurnoverDeltaYY +
                ",\n customerFactualTurnover=" + customerFactualTurnover +
                ",\n customerTurnoverDeltaAmountMM=" + customerTurnoverDeltaAmountMM +
                ",\n customerTurnoverDeltaAmountYY=" + customerTurnoverDeltaAmountYY +
                ",\n customerLastOrderDate=" + customerLastOrderDate +
                ",\n customerLastOrderAmount=" + customerLastOrderAmount +
                ",\n customerLastActivityDate=" + customerLastActivityDate +
                ",\n customerEquipment=" + customerEquipment +
                ",\n customerStreet=" + customerStreet +
                ",\n customerCity=" + customerCity +
                ",\n contactFirstName=" + contactFirstName +
                ",\n contactLastName=" + contactLastName +
                ",\n contactMobilePhone=" + contactMobilePhone +
                ",\n contactEmail=" + contactEmail +
                ",\n customerRegistrationNo=" + customerRegistrationNo +
                ",\n supplyScheduleFrozenComfirmed=" + supplyScheduleFrozenComfirmed +
                ",\n supplyScheduleFrozenComfirmedDate=" + supplyScheduleFrozenComfirmedDate +
                ",\n supplyScheduleCoolComfirmed=" + supplyScheduleCoolComfirmed +
                ",\n supplyScheduleCoolComfirmedDate=" + supplyScheduleCoolComfirmedDate +
                ",\n supplyScheduleFrozenRq=" + supplyScheduleFrozenRq +
                ",\n supplyScheduleFrozenRqDate=" + supplyScheduleFrozenRqDate +
                ",\n supplyScheduleCoolRq=" + supplyScheduleCoolRq +
                ",\n supplyScheduleCoolRqDate=" + supplyScheduleCoolRqDate +
                ",\n customerCreditLimit=" + customerCreditLimit +
                ",\n customerDebt=" + customerDebt +
                ",\n customerOutdatedDebt=" + customerOutdatedDebt +
                ",\n customerDebtDelta=" + customerDebtDelta +
                ",\n customerLastPaymentDate=" + customerLastPaymentDate +
                ",\n customerLastPaymentAmount=" + customerLastPaymentAmount +
                ",\n overdueDebt=" + overdueDebt +
                ",\n twoWeekDebt=" + twoWeekDebt +
                ",\n monthDebt=" + monthDebt +
                ",\n moreThanMonthDebt=" + moreThanMonthDebt +
                ",\n debtAgeDays=" + debtAgeDays +
                ",\n paymentDeferralTerm=" + paymentDeferralTerm +
                ",\n customerLocationLat=" + customerLocationLat +
                ",\n customerLocationLong=" + customerLocationLong +
                ",\n customerEquipmentCount=" + customerEquipmentCount +
                ",\n customerWorkTime=" + customerWorkTime +
                ",\n customerPostpone=" + customerPostpone +
                ",\n customerPaymentMethod=" + customerPaymentMethod +
                ",\n customerOrderSubmitForm=" + customerOrderSubmitForm +
                ",\n customerType=" + customerType +
                ",\n customerIsSystemic=" + customerIsSystemic +
                "}"
    }


    /**
     * Any value outside 1 to 3 yields false, whether it is 0, a negative code or 4 and above.
     */
    val isBlocked: Boolean
        get() = if (customerBlocked == 0) {
            false
        } else customerBlocked == 1 || customerBlocked == 2 || customerBlocked == 3

    /**
     * The elvis operator means a null stored date never reaches removeAtEnd as null, so these
     * getters work on an empty string instead. endDate below follows the same rule.
     */
    val startDate: String?
        get() = AppString.removeAtEnd(activityStartDate ?: "", 3)

    val endDate: String?
        get() = AppString.removeAtEnd(activityEndDate ?: "", 3)


    /**
     * The three non-empty branches only differ in the sign prefix. "12.5" becomes "+12.5%", "-3"
     * stays "-3%", and "0" becomes "0%" through the third branch. Null or empty gives "-".
     */
    val debt: String
        get() {
            return if (!AppString.isEmpty(customerDebtDelta) && java.lang.Double.valueOf(customerDebtDelta) > 0) {
                "+" + customerDebtDelta + "%"
            } else if (!AppString.isEmpty(customerDebtDelta) && java.lang.Double.valueOf(customerDebtDelta) < 0) {
                customerDebtDelta + "%"
            } else if (!AppString.isEmpty(customerDebtDelta)) {
                customerDebtDelta + "%"
            } else {
                "-"
            }

        }

    /**
     * Four outcomes. Street "Main 5" with city "Town" gives "Main 5, Town", street only gives
     * "Main 5", city only gives "Town", and both missing or empty gives null. Callers must handle
     * the null.
     */
    fun getAddress(): String? {
        return if (customerStreet != null && customerStreet!!.isNotEmpty() && customerCity != null && customerCity!!.isNotEmpty()) {
            customerStreet + ", " + customerCity
        } else if (customerStreet != null && customerStreet!!.isNotEmpty() && (customerCity == null || customerCity!!.isEmpty())) {
            customerStreet
        } else if (customerStreet == null || customerStreet!!.isEmpty()) {
            if (customerCity != null && customerCity!!.isNotEmpty()) customerCity else null
        } else null
    }

    /**
     * Unlike getAddress, this never returns null: a missing or empty city yields an empty string,
     * and addressStreet below follows the same rule.
     */
    val addressCity: String get() {
        return if (customerCity != null && customerCity!!.isNotEmpty()) {
            customerCity!!
        } else ""
    }

    val addressStreet: String get() {
        return if (customerStreet != null && customerStreet!!.isNotEmpty()) {
            customerStreet!!
        } else ""
    }

    /**
     * Non-numeric or null input gives "-". A numeric value is rounded HALF_UP to
     * Globals.TURNOVER_PERCENT_SCALE digits. With a scale of 1, "2.35" becomes "+2.4%", "-1.04"
     * becomes "-1.0%", and "0" becomes "0.0%" through the last branch.
     */
    fun getTurnover(): String {
        return if (AppNumber.isNumeric(customerTurnoverDelta) && java.lang.Double.valueOf(customerTurnoverDelta) > 0) {
            "+" + BigDecimal(customerTurnoverDelta).setScale(Globals.TURNOVER_PERCENT_SCALE, RoundingMode.HALF_UP).toString() + "%"
        } else if (AppNumber.isNumeric(customerTurnoverDelta) && java.lang.Double.valueOf(customerTurnoverDelta) < 0) {
            BigDecimal(customerTurnoverDelta).setScale(Globals.TURNOVER_PERCENT_SCALE, RoundingMode.HALF_UP).toString() + "%"
        } else if (!AppNumber.isNumeric(customerTurnoverDelta)) {
            "-"
        } else {
            BigDecimal(customerTurnoverDelta).setScale(Globals.TURNOVER_PERCENT_SCALE, RoundingMode.HALF_UP).toString() + "%"
        }
    }

    /**
     * Folds the type-specific statuses into the four MSMActivity.Status values. For tasks,
     * NOT_STARTED, PENDING_INPUT, DEFERRED and PLANNED all map to PLANNED, and COMPLETED maps to
     * HELD. An unknown type, or a status not listed for its type, falls through to HELD.
     */
    val status: Int
        get() {
            if (activityType == MSMActivity.Types.CALL) {
                if (activityStatus == MSMActivity.Statuses.CALL_PLANNED) {
                    return MSMActivity.Status.PLANNED
                } else if (activityStatus == MSMActivity.Statuses.CALL_IN_PROGRESS) {
                    return MSMActivity.Status.IN_PROGRESS
                } else if (activityStatus == MSMActivity.Statuses.CALL_HELD) {
                    return MSMActivity.Status.HELD
                } else if (activityStatus == MSMActivity.Statuses.CALL_NOT_HELD) {
                    return MSMActivity.Status.NOT_HELD
                }
            } else if (activityType == MSMActivity.Types.MEETING) {
                if (activityStatus == MSMActivity.Statuses.MEETING_PLANNED) {
                    return MSMActivity.Status.PLANNED
                } else if (activityStatus == MSMActivity.Statuses.MEETING_IN_PROGRESS) {
                    return MSMActivity.Status.IN_PROGRESS
                } else if (activityStatus == MSMActivity.Statuses.MEETING_HELD) {
                    return MSMActivity.Status.HELD
                } else if (activityStatus == MSMActivity.Statuses.MEETING_NOT_HELD) {
                    return MSMActivity.Status.NOT_HELD
                }
            } else if (activityType == MSMActivity.Types.TASK) {
                if (activityStatus == MSMActivity.Statuses.TASK_NOT_STARTED) {
                    return MSMActivity.Status.PLANNED
                } else if (activityStatus == MSMActivity.Statuses.TASK_IN_PROGRESS) {
                    return MSMActivity.Status.IN_PROGRESS
                } else if (activityStatus == MSMActivity.Statuses.TASK_COMPLETED) {
                    return MSMActivity.Status.HELD
                } else if (activityStatus == MSMActivity.Statuses.TASK_PENDING_INPUT) {
                    return MSMActivity.Status.PLANNED
                } else if (activityStatus == MSMActivity.Statuses.TASK_DEFERRED) {
                    return MSMActivity.Status.PLANNED
                } else if (activityStatus == MSMActivity.Statuses.TASK_PLANNED) {
                    return MSMActivity.Status.PLANNED
                }
            }
            return MSMActivity.Status.HELD
        }

    /**
     * Planned calls and meetings are editable. For tasks, not-started, in-progress, pending-input
     * and planned are editable, while completed and deferred are not. A type outside the three
     * known ones returns true from the else branch.
     */
    val isEditable: Boolean
        get() {
            if (activityType == MSMActivity.Types.CALL) {
                if (activityStatus == MSMActivity.Statuses.CALL_PLANNED) {
                    return true
                } else if (activityStatus == MSMActivity.Statuses.CALL_HELD) {
                    return false
                } else if (activityStatus == MSMActivity.Statuses.CALL_NOT_HELD) {
                    return false
                }
            } else if (activityType == MSMActivity.Types.MEETING) {
                if (activityStatus == MSMActivity.Statuses.MEETING_PLANNED) {
                    return true
                } else if (activityStatus == MSMActivity.Statuses.MEETING_HELD) {
                    return false
                } else if (activityStatus == MSMActivity.Statuses.MEETING_NOT_HELD) {
                    return false
                }
            } else if (activityType == MSMActivity.Types.TASK) {
                if (activityStatus == MSMActivity.Statuses.TASK_NOT_STARTED) {
                    return true
                } else if (activityStatus == MSMActivity.Statuses.TASK_IN_PROGRESS) {
                    return true
                } else if (activityStatus == MSMActivity.Statuses.TASK_COMPLETED) {
                    return false
                } else if (activityStatus == MSMActivity.Statuses.TASK_PENDING_INPUT) {
                    return true
                } else if (activityStatus == MSMActivity.Statuses.TASK_DEFERRED) {
                    return false
                } else if (activityStatus == MSMActivity.Statuses.TASK_PLANNED) {
                    return true
                }
            } else {
                // Activities of any other type stay editable
                return true
            }
            // Reached only for a call, meeting or task whose status matched none of the listed
            // values. CALL_IN_PROGRESS and MEETING_IN_PROGRESS therefore count as not editable.
            return false
        }

    /**
     * Matches the status alone, whatever the type. TASK_NOT_STARTED, TASK_PENDING_INPUT and
     * TASK_DEFERRED are not counted here, although the status getter maps them to PLANNED.
     */
    val isActivityPlanned: Boolean
        get() {
            if (activityStatus == MSMActivity.Statuses.TASK_PLANNED) {
                return true
            } else if (activityStatus == MSMActivity.Statuses.MEETING_PLANNED) {
                return true
            } else if (activityStatus == MSMActivity.Statuses.CALL_PLANNED) {
                return true
            }
            return false
        }

    /**
     * Matches the same three in-progress statuses that getActiveActivity and
     * getActiveActivityByCustomer search for.
     */
    val isActivityInProgress: Boolean
        get() {
            if (activityStatus == MSMActivity.Statuses.TASK_IN_PROGRESS) {
                return true
            } else if (activityStatus == MSMActivity.Statuses.MEETING_IN_PROGRESS) {
                return true
            } else if (activityStatus == MSMActivity.Statuses.CALL_IN_PROGRESS) {
                return true
            }
            return false
        }


    /**
     * Returns a one-element batch that inserts the inherited contentValues at this view's
     * CONTENT_URI. withYieldAllowed marks the operation as a point where a batch applying it may
     * yield its transaction.
     */
    override fun getBatch(context: Context): ArrayList<ContentProviderOperation> {
        val ops = ArrayList<ContentProviderOperation>()
        val insertOperation = ContentProviderOperation.newInsert(CONTENT_URI)
        insertOperation.withValues(contentValues)
        insertOperation.withYieldAllowed(true)
        ops.add(insertOperation.build())
        return ops
    }

    override fun fillContentValues(values: ContentValues) {

    }

    /**
     * Passes only when activityId is positive, so the default of 0 from the no-argument
     * constructor fails.
     */
    override fun validate(context: Context): Boolean {
        return if (activityId > 0) {
            true
        } else false
    }

    /**
     * Column names of the joined view. Most are aliases of the MSMActivity, MSMCustomer and
     * MSMContact constants, so a cursor over the view uses the same names as the base tables. The
     * private constructor keeps the class from being created, so only the companion constants are
     * used.
     */
    class Columns private constructor() : DbModel.Columns() {
        companion object {

            val _ID: String = "_id"
            val ACTIVITY_ID: String = MSMActivity.Columns.ACTIVITY_ID
            val ACTIVITY_TYPE: String = MSMActivity.Columns.TYPE
            val ACTIVITY_STATUS: String = MSMActivity.Columns.STATUS
            val ACTIVITY_START_DATE: String = MSMActivity.Columns.START_DATE
            val ACTIVITY_END_DATE: String = MSMActivity.Columns.END_DATE
            val ACTIVITY_SUBJECT: String = MSMActivity.Columns.SUBJECT
            val ACTIVITY_COMMENT: String = MSMActivity.Columns.COMMENT
            val ACTIVITY_IS_DELETED: String = MSMActivity.Columns.IS_DELETED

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
            /**
             * These two names are literal strings rather than MSMCustomer constants, so they must
             * match what the customer view exposes through c.*.
             */
            val CUSTOMER_TURNOVER_DELTA_AMOUNT_MM: String = "customer_turnover_delta_amount_mm"
            val CUSTOMER_TURNOVER_DELTA_AMOUNT_YY: String = "customer_turnover_delta_amount_yy"
            val CUSTOMER_LAST_ORDER_DATE: String = MSMCustomer.Columns.LAST_ORDER_DATE
            val CUSTOMER_LAST_ORDER_AMOUNT: String = MSMCustomer.Columns.LAST_ORDER_AMOUNT
            /**
             * Built from MSMCustomer.COLUMN_PREFIX. newInstance reads it into
             * customerLastActivityDate, so the constant name and the field name differ.
             */
            val CUSTOMER_LAST_VISIT_DATE: String = MSMCustomer.COLUMN_PREFIX + "last_activity_date"
            val CUSTOMER_STREET: String = MSMCustomer.Columns.STREET
            val CUSTOMER_CITY: String = MSMCustomer.Columns.CITY

            // Contact Columns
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
            val DEBT_AGE_DAYS: String = MSMCustomer.Columns.DEBT_AGE_DAYS
            val PAYMENT_DEFERRAL_TERM: String = MSMCustomer.Columns.PAYMENT_DEFERRAL_TERM
            val CUSTOMER_LOCATION_LAT: String = MSMCustomer.Columns.LOCATION_LAT
            val CUSTOMER_LOCATION_LONG: String = MSMCustomer.Columns.LOCATION_LONG
            val CUSTOMER_EQUIPMENT_COUNT: String = "equipment_count"
            val CUSTOMER_WORK_TIME: String = MSMCustomer.Columns.WORK_TIME
            val CUSTOMER_POSTPONE: String = MSMCustomer.Columns.POSTPONE
            val CUSTOMER_PAYMENT_METHOD: String = MSMCustomer.Columns.PAYMENT_METHOD
            val CUSTOMER_ORDER_SUBMIT_FORM: String = MSMCustomer.Columns.ORDER_SUBMIT_FORM
            val CUSTOMER_TYPE: String = MSMCustomer.Columns.TYPE
            val CUSTOMER_IS_SYSTEMIC: String = MSMCustomer.Columns.IS_SYSTEMIC
        }
    }

    companion object {

        val DB_NAME = "activity_view.db"
        val DB_NAME_ALIAS = "activity_view"
        val TABLE_NAME = "activity_view"
        protected val TAG = ActivitiesView::class.java.simpleName


        val CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME)
        /**
         * Same URI with the UriPath.LANGUAGE segment appended as one more path element.
         */
        val CONTENT_URI_LANG = CONTENT_URI.buildUpon().appendPath(UriPath.LANGUAGE).build()
        /**
         * Directory and single-item MIME types in the vnd.android.cursor.dir and
         * vnd.android.cursor.item form that a ContentProvider reports from getType.
         */
        val CONTENT_TYPE = "vnd.android.cursor.dir/vnd." + AUTHORITY + "." + TABLE_NAME
        val CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd." + AUTHORITY + "." + TABLE_NAME

        /**
         * Builds the view in the given database. It takes the activity columns from a, renames c's
         * customer id to the activity's customer-id column name, and then adds every customer
         * column with c.*. The LEFT JOIN combined with WHERE c.customer id IS NOT NULL keeps only
         * activities whose customer exists in CustomersView. The is-deleted != 1 test also drops
         * rows where that flag is NULL, because SQLite treats NULL != 1 as not true. Rows come
         * newest start date first.
         */
        fun getViewScript(db: SQLiteDatabase) {
            val sqlQuery = "CREATE VIEW " +
                    TABLE_NAME + " AS SELECT " +

                    "a." + Columns._ID + ", " +

                    "a." + Columns.ACTIVITY_ID + ", " +
                    "a." + Columns.ACTIVITY_TYPE + ", " +
                    "a." + Columns.ACTIVITY_STATUS + ", " +
                    "a." + Columns.ACTIVITY_START_DATE + ", " +
                    "a." + Columns.ACTIVITY_END_DATE + ", " +
                    "a." + Columns.ACTIVITY_SUBJECT + ", " +
                    "a." + Columns.ACTIVITY_COMMENT + ", " +
                    "a." + Columns.ACTIVITY_IS_DELETED + ", " +

                    "c." + MSMCustomer.Columns.CUSTOMER_ID + " as " + MSMActivity.Columns.CUSTOMER_ID + ", " + "c.*" +

                    " FROM " +
                    MSMActivity.TABLE_NAME + " AS a " +
                    "LEFT JOIN " +
                    CustomersView.TABLE_NAME + " AS c " +

                    "ON " +
                    "a." + MSMActivity.Columns.CUSTOMER_ID + " = " + "c." + CustomersView.Columns.CUSTOMER_ID +

                    " WHERE " +
                    "c." + CustomersView.Columns.CUSTOMER_ID + " IS NOT NULL AND " + "a." + MSMActivity.Columns.IS_DELETED + " != 1" +
                    " ORDER BY " +
                    Columns.ACTIVITY_START_DATE + " DESC"

            // The statement has no IF NOT EXISTS, so execSQL throws when a view of this name
            // already exists in db.
            AppLog.d(Api.LOG_TAG + sqlQuery)
            db.execSQL(sqlQuery)
        }

        /**
         * Rebuilds the cache table in the separate database from the main view. Each step sits in
         * its own try, so a failure is only logged and the next step still runs.
         */
        fun executeSeparateDbCreateScript(db: SQLiteDatabase, context: Context) {

            var sQLDb: String

            val dbMainPath = DataProvider.getMainDbPath(context)  // path to main db
            AppLog.fd(TAG, "ActivitiesView init db: " + db.path)
            AppLog.fd(TAG, "Main db: $dbMainPath")

            // Removes any earlier snapshot so the copy below starts fresh. Dropping the table also
            // drops the indexes built on it, which lets the index step run again. On a first run
            // there is no table and the error is just logged.
            try {
                sQLDb = "DROP TABLE $TABLE_NAME"
                AppLog.fd(TAG, "ActivitiesView sql-1: $sQLDb")
                db.execSQL(sQLDb)
            } catch (e: Exception) {
                AppLog.fd(TAG, "ActivitiesView err-1: " + e.message)
            }

            // Makes the main database reachable as mdb1. The path is placed inside quotes in the
            // SQL text, so a quote character in it would break the statement.
            try {
                sQLDb = "ATTACH DATABASE '$dbMainPath' AS mdb1"
                AppLog.fd(TAG, "ActivitiesView sql-2: $sQLDb")
                db.execSQL(sQLDb)
            } catch (e: Exception) {
                AppLog.fd(TAG, "ActivitiesView err-2: " + e.message)
            }

            // Copies every row and column of the main view into a plain table. CREATE TABLE AS
            // keeps neither constraints nor indexes, hence the step below. The column order set
            // here is what the later SELECT * inserts in copyActivityToCacheDb rely on.
            try {
                sQLDb = "CREATE TABLE IF NOT EXISTS $TABLE_NAME AS SELECT * FROM mdb1.$TABLE_NAME"
                AppLog.fd(TAG, "ActivitiesView sql-3: $sQLDb")
                db.execSQL(sQLDb)
            } catch (e: Exception) {
                AppLog.fd(TAG, "ActivitiesView err-3: " + e.message)
            }

            // Each index is named after its column. All seven share one try, so the first one that
            // fails, for example because the name already exists, skips the ones after it.
            try {
                db.execSQL("CREATE INDEX " + Columns.CUSTOMER_ID + " ON " + TABLE_NAME + "(" + Columns.CUSTOMER_ID + ")")
                db.execSQL("CREATE INDEX " + Columns.ACTIVITY_TYPE + " ON " + TABLE_NAME + "(" + Columns.ACTIVITY_TYPE + ")")
                db.execSQL("CREATE INDEX " + Columns.ACTIVITY_STATUS + " ON " + TABLE_NAME + "(" + Columns.ACTIVITY_STATUS + ")")
                db.execSQL("CREATE INDEX " + Columns.ACTIVITY_START_DATE + " ON " + TABLE_NAME + "(" + Columns.ACTIVITY_START_DATE + ")")
                db.execSQL("CREATE INDEX " + Columns.ACTIVITY_IS_DELETED + " ON " + TABLE_NAME + "(" + Columns.ACTIVITY_IS_DELETED + ")")

                db.execSQL("CREATE INDEX " + Columns._ID + " ON " + TABLE_NAME + "(" + Columns._ID + ")")
                db.execSQL("CREATE INDEX " + Columns.ACTIVITY_ID + " ON " + TABLE_NAME + "(" + Columns.ACTIVITY_ID + ")")
            } catch (e: Exception) {
                AppLog.fd(TAG, "ActivitiesView err-4: " + e.message)
            }

        }

        /**
         * Maps the current cursor row onto a new instance by column name through AppCursor,
         * reading both the local _ID into autoIncrementId and the activity id. The cursor must
         * already be positioned on a row; this function does not move it.
         */
        fun newInstance(c: Cursor): ActivitiesView {

            val activity = ActivitiesView(AppCursor.getLong(c, Columns.ACTIVITY_ID))
            activity.autoIncrementId = AppCursor.getLong(c, Columns._ID)
            activity.activityType = AppCursor.getString(c, Columns.ACTIVITY_TYPE)
            activity.activityStatus = AppCursor.getString(c, Columns.ACTIVITY_STATUS)
            activity.activityStartDate = AppCursor.getString(c, Columns.ACTIVITY_START_DATE)
            activity.activityEndDate = AppCursor.getString(c, Columns.ACTIVITY_END_DATE)
            activity.activitySubject = AppCursor.getString(c, Columns.ACTIVITY_SUBJECT)
            activity.activityComment = AppCursor.getString(c, Columns.ACTIVITY_COMMENT)
            activity.customerId = AppCursor.getString(c, Columns.CUSTOMER_ID)
            activity.customerBlocked = AppCursor.getInt(c, Columns.CUSTOMER_BLOCKED)
            activity.customerName = AppCursor.getString(c, Columns.CUSTOMER_NAME)
            activity.customerPhone = AppCursor.getString(c, Columns.CUSTOMER_PHONE)
            activity.customerEmail = AppCursor.getString(c, Columns.CUSTOMER_EMAIL)
            activity.customerDescription = AppCursor.getString(c, Columns.CUSTOMER_DESCRIPTION)
            activity.customerTurnover = AppCursor.getString(c, Columns.CUSTOMER_TURNOVER)
            activity.customerTurnoverDelta = AppCursor.getString(c, Columns.CUSTOMER_TURNOVER_DELTA)
            activity.customerTurnoverMM = AppCursor.getString(c, Columns.CUSTOMER_TURNOVER_MM)
            activity.customerTurnoverYY = AppCursor.getString(c, Columns.CUSTOMER_TURNOVER_YY)
            activity.customerTurnoverDeltaYY = AppCursor.getString(c, Columns.CUSTOMER_TURNOVER_DELTA_YY)
            activity.customerFactualTurnover = AppCursor.getString(c, Columns.CUSTOMER_FACTUAL_TURNOVER)
            activity.customerTurnoverDeltaAmountMM = AppCursor.getString(c, Columns.CUSTOMER_TURNOVER_DELTA_AMOUNT_MM)
            activity.customerTurnoverDeltaAmountYY = AppCursor.getString(c, Columns.CUSTOMER_TURNOVER_DELTA_AMOUNT_YY)
            activity.customerLastOrderDate = AppCursor.getString(c, Columns.CUSTOMER_LAST_ORDER_DATE)
            activity.customerLastOrderAmount = AppCursor.getDouble(c, Columns.CUSTOMER_LAST_ORDER_AMOUNT)
            activity.customerLastActivityDate = AppCursor.getString(c, Columns.CUSTOMER_LAST_VISIT_DATE)
            activity.customerStreet = AppCursor.getString(c, Columns.CUSTOMER_STREET)
            activity.customerCity = AppCursor.getString(c, Columns.CUSTOMER_CITY)
            activity.contactFirstName = AppCursor.getString(c, Columns.CONTACT_FIRST_NAME)
            activity.contactLastName = AppCursor.getString(c, Columns.CONTACT_LAST_NAME)
            activity.contactMobilePhone = AppCursor.getString(c, Columns.CONTACT_MOBILE_PHONE)
            activity.contactEmail = AppCursor.getString(c, Columns.CONTACT_EMAIL)
            activity.customerRegistrationNo = AppCursor.getString(c, Columns.CUSTOMER_REGISTRATION_NO)
            activity.supplyScheduleFrozenComfirmed = AppCursor.getString(c, Columns.SUPPLY_SCHEDULE_FROZEN_COMFIRMED)
            activity.supplyScheduleFrozenComfirmedDate = AppCursor.getString(c, Columns.SUPPLY_SCHEDULE_FROZEN_COMFIRMED_DATE)
            activity.supplyScheduleCoolComfirmed = AppCursor.getString(c, Columns.SUPPLY_SCHEDULE_COOL_COMFIRMED)
            activity.supplyScheduleCoolComfirmedDate = AppCursor.getString(c, Columns.SUPPLY_SCHEDULE_COOL_COMFIRMED_DATE)
            activity.supplyScheduleFrozenRq = AppCursor.getString(c, Columns.SUPPLY_SCHEDULE_FROZEN_RQ)
            activity.supplyScheduleFrozenRqDate = AppCursor.getString(c, Columns.SUPPLY_SCHEDULE_FROZEN_RQ_DATE)
            activity.supplyScheduleCoolRq = AppCursor.getString(c, Columns.SUPPLY_SCHEDULE_COOL_RQ)
            activity.supplyScheduleCoolRqDate = AppCursor.getString(c, Columns.SUPPLY_SCHEDULE_COOL_RQ_DATE)
            activity.customerCreditLimit = AppCursor.getDouble(c, Columns.CUSTOMER_CREDIT_LIMIT)
            activity.customerDebt = AppCursor.getString(c, Columns.CUSTOMER_DEBT)
            activity.customerOutdatedDebt = AppCursor.getString(c, Columns.CUSTOMER_OUTDATED_DEBT)
            activity.customerDebtDelta = AppCursor.getString(c, Columns.CUSTOMER_DEBT_DELTA)
            activity.customerLastPaymentDate = AppCursor.getString(c, Columns.CUSTOMER_LAST_PAYMENT_DATE)
            activity.customerLastPaymentAmount = AppCursor.getDouble(c, Columns.CUSTOMER_LAST_PAYMENT_AMOUNT)
            activity.overdueDebt = AppCursor.getString(c, Columns.OVERDUE_DEBT)
            activity.twoWeekDebt = AppCursor.getString(c, Columns.TWO_WEEK_DEBT)
            activity.monthDebt = AppCursor.getString(c, Columns.MONTH_DEBT)
            activity.moreThanMonthDebt = AppCursor.getString(c, Columns.MORE_THAN_MONTH_DEBT)
            activity.debtAgeDays = AppCursor.getString(c, Columns.DEBT_AGE_DAYS)
            activity.paymentDeferralTerm = AppCursor.getString(c, Columns.PAYMENT_DEFERRAL_TERM)
            activity.customerLocationLat = AppCursor.getString(c, Columns.CUSTOMER_LOCATION_LAT)
            activity.customerLocationLong = AppCursor.getString(c, Columns.CUSTOMER_LOCATION_LONG)
            activity.customerEquipmentCount = AppCursor.getInt(c, Columns.CUSTOMER_EQUIPMENT_COUNT)
            activity.customerWorkTime = AppCursor.getString(c, Columns.CUSTOMER_WORK_TIME)
            activity.customerPostpone = AppCursor.getString(c, Columns.CUSTOMER_POSTPONE)
            activity.customerPaymentMethod = AppCursor.getString(c, Columns.CUSTOMER_PAYMENT_METHOD)
            activity.customerOrderSubmitForm = AppCursor.getString(c, Columns.CUSTOMER_ORDER_SUBMIT_FORM)
            activity.customerType = AppCursor.getString(c, Columns.CUSTOMER_TYPE)
            activity.customerIsSystemic = AppCursor.getInt(c, Columns.CUSTOMER_IS_SYSTEMIC)

            return activity
        }

        /**
         * Returns the localized label for call, meeting or task, and null for any other type
         * string.
         */
        fun getType(context: Context, type: String): String? {
            if (type == MSMActivity.Types.CALL) {
                return context.getString(R.string.activity_type_call)
            } else if (type == MSMActivity.Types.MEETING) {
                return context.getString(R.string.activity_type_meeting)
            } else if (type == MSMActivity.Types.TASK) {
                return context.getString(R.string.activity_type_task)
            } else {
                return null
            }
        }

        /**
         * Picks a localized status label by type and status. Tasks use their own labels for not
         * started, completed, pending input and deferred, and share the general labels for in
         * progress and planned. A status not listed for its type, or an unknown type, returns
         * null.
         */
        fun getStatusTitle(context: Context, type: String, status: String): String? {
            if (type == MSMActivity.Types.CALL) {
                if (status == MSMActivity.Statuses.CALL_PLANNED) {
                    return context.getString(R.string.activity_type_status_planned)
                } else if (status == MSMActivity.Statuses.CALL_IN_PROGRESS) {
                    return context.getString(R.string.activity_type_status_in_progress)
                } else if (status == MSMActivity.Statuses.CALL_HELD) {
                    return context.getString(R.string.activity_type_status_held)
                } else if (status == MSMActivity.Statuses.CALL_NOT_HELD) {
                    return context.getString(R.string.activity_type_status_not_held)
                }
            } else if (type == MSMActivity.Types.MEETING) {
                if (status == MSMActivity.Statuses.MEETING_PLANNED) {
                    return context.getString(R.string.activity_type_status_planned)
                } else if (status == MSMActivity.Statuses.MEETING_IN_PROGRESS) {
                    return context.getString(R.string.activity_type_status_in_progress)
                } else if (status == MSMActivity.Statuses.MEETING_HELD) {
                    return context.getString(R.string.activity_type_status_held)
                } else if (status == MSMActivity.Statuses.MEETING_NOT_HELD) {
                    return context.getString(R.string.activity_type_status_not_held)
                }
            } else if (type == MSMActivity.Types.TASK) {
                if (status == MSMActivity.Statuses.TASK_NOT_STARTED) {
                    return context.getString(R.string.activity_type_task_status_not_started)
                } else if (status == MSMActivity.Statuses.TASK_IN_PROGRESS) {
                    return context.getString(R.string.activity_type_status_in_progress)
                } else if (status == MSMActivity.Statuses.TASK_COMPLETED) {
                    return context.getString(R.string.activity_type_task_status_completed)
                } else if (status == MSMActivity.Statuses.TASK_PENDING_INPUT) {
                    return context.getString(R.string.activity_type_task_status_pending_input)
                } else if (status == MSMActivity.Statuses.TASK_DEFERRED) {
                    return context.getString(R.string.activity_type_task_status_deferred)
                } else if (status == MSMActivity.Statuses.TASK_PLANNED) {
                    return context.getString(R.string.activity_type_status_planned)
                }
            }
            return null
        }

        /**
         * When updAutoComplDt is true, it first records the subject as autocomplete data, and a
         * null subject then throws. It then sets the sync flag off and the update flag on, writes
         * contentVals to the main table keyed by activityId, and mirrors the new values into the
         * cache.
         */
        fun updateActivity(context: Context, activity: MSMActivity, updAutoComplDt: Boolean) {
            AppLog.fd(TAG, "updateActivity")
            if (updAutoComplDt) {
                AppDB.updateAutoCompleteData(context, MSMAutoComplete.Type.ACTIVITY_SUBJECT, "", activity.activitySubject!!)
            }
            activity.setSyncRequired(false)
            activity.setUpdateRequired(true)
            // The main table is written first. The !! unwrapping below runs afterward, so a null
            // start date, end date, status, type or subject throws after the main row has changed
            // but before the cache copy has.
            AppDB.updateActivity(context, activity.activityId, activity.contentVals)
            updateActivityViewDb(activity.autoIncrementId, activity.activityId,
                    activity.activityStartDate!!, activity.activityEndDate!!,
                    activity.activityStatus!!, activity.activityType!!, activity.activitySubject!!)

        }

        /**
         * Same flow as updateActivity, but the main-table write is keyed by the local
         * autoIncrementId. Null fields are passed to the cache as empty strings instead of
         * throwing; only the autocomplete step still needs a non-null subject.
         */
        fun updateActivityByAutoincrementId(context: Context, activity: MSMActivity, updAutoComplDt: Boolean) {
            AppLog.fd(TAG, "updateActivity")
            if (updAutoComplDt) {
                AppDB.updateAutoCompleteData(context, MSMAutoComplete.Type.ACTIVITY_SUBJECT, "", activity.activitySubject!!)
            }
            activity.setSyncRequired(false)
            activity.setUpdateRequired(true)
            updateActivityByAutoincrementId(context, activity.autoIncrementId, activity.contentVals)
            updateActivityViewDb(activity.autoIncrementId, activity.activityId,
                    activity.activityStartDate ?: "", activity.activityEndDate ?: "",
                    activity.activityStatus ?: "", activity.activityType ?: "", activity.activitySubject ?: "")
        }

        /**
         * Updates the main activity row whose _ID equals autoIncrementId with the given values.
         * The logged count is 0 when no row has that id.
         */
        fun updateActivityByAutoincrementId(context: Context, autoIncrementId: Long, values: ContentValues) {
            AppLog.fd(TAG, "updateActivityByAutoincrementId")
            val selection = MSMActivity.Columns._ID + "= ?"
            val selArgs = arrayOf("" + autoIncrementId)
            val updRecCnt = context.contentResolver.update(MSMActivity.CONTENT_URI, values, selection, selArgs)
            AppLog.fd(TAG, "updateActivityByAutoincrementId updRecCnt: " + updRecCnt.toString())
        }

        /**
         * Mirrors one edited activity into the two cache databases. Both updates target the row by
         * the local autoIncrementId, and errors are only logged, so the caller never learns that a
         * mirror step failed.
         */
        fun updateActivityViewDb(autoIncrementId: Long, activityId: String, activityStartDate: String, activityEndDate: String, activityStatus: String, activityType: String, activitySub: String) {
            AppLog.fd(TAG, "updateActivityViewDbSetCompleted+++")

            var sqlDB: String? = null
            // Overwrites start date, end date, status and activity id on the cache view row. This
            // lets a row known by its local id take on a new activity id. The type and subject are
            // not stored in this row and only feed the history title below.
            try {
                sqlDB = "UPDATE " + ActivitiesView.TABLE_NAME +
                        " SET " + ActivitiesView.Columns.ACTIVITY_START_DATE + " = ? " +
                        " , " + ActivitiesView.Columns.ACTIVITY_END_DATE + " = ? " +
                        " , " + ActivitiesView.Columns.ACTIVITY_STATUS + " = ? " +
                        " , " + ActivitiesView.Columns.ACTIVITY_ID + " = ? " +
                        " WHERE " + ActivitiesView.Columns._ID + " = " + autoIncrementId.toString()

                AppLog.fd(TAG, "updateActivityViewDbSetCompleted 1 SQL: $sqlDB")
                DataProvider.activitiesViewDb.execSQL(sqlDB,
                        arrayOf<Any>(activityStartDate, activityEndDate, activityStatus, activityId))
            } catch (e: Exception) {
                AppLog.fd(TAG, "updateActivityViewDbSetCompleted 1 err: " + e.message)
            }

            // Rebuilds the history title as type::status::subject, so type X, status Y and subject
            // "Visit" give "X::Y::Visit". It is limited to ACTIVITY records, because RECORD_ID
            // values of other record types could repeat the same number. This runs even if the
            // first update failed.
            try {
                val title = "$activityType::$activityStatus::$activitySub"
                sqlDB = "UPDATE " + CustomerHistoryView.TABLE_NAME + " SET " +
                        CustomerHistoryView.Columns.TITLE + " = ? " +

                        " WHERE " + CustomerHistoryView.Columns.RECORD_ID + " = " + autoIncrementId.toString() +
                        "   AND " + CustomerHistoryView.Columns.TYPE + " = '" + CustomerHistoryView.Type.ACTIVITY + "' "

                AppLog.fd(TAG, "updateActivityViewDbSetCompleted 2 SQL: $sqlDB")
                DataProvider.customerHistoryViewDb.execSQL(sqlDB, arrayOf<Any>(title))
            } catch (e: Exception) {
                AppLog.fd(TAG, "updateActivityViewDbSetCompleted 2 err: " + e.message)
            }

            AppLog.fd(TAG, "updateActivityViewDbSetCompleted---")
        }

        /**
         * Inserts the activity into the main table through the content resolver and then copies
         * the new row into both cache databases, after an optional autocomplete update that needs
         * a non-null subject.
         */
        fun insertNewActivity(context: Context, activity: MSMActivity, updAutoComplDt: Boolean) {

            AppLog.fd(TAG, "insertNewActivity+++")

            if (updAutoComplDt) {
                AppDB.updateAutoCompleteData(context, MSMAutoComplete.Type.ACTIVITY_SUBJECT, "", activity.activitySubject!!)
            }

            // ContentUris.parseId reads the number in the last path segment of the URI that insert
            // returns, which is the new row's local _id. copyActivityToCacheDb matches that value
            // against _ID and RECORD_ID.
            copyActivityToCasheDb(context, ContentUris.parseId(context.contentResolver.insert(MSMActivity.CONTENT_URI, activity.contentVals)))
            AppLog.fd(TAG, "insertNewActivity---")
        }

        /**
         * Calls copyActivityToCacheDb with history record type 1, which maps to ACTIVITY, and
         * swallows any exception it throws so that insertNewActivity always finishes.
         */
        fun copyActivityToCasheDb(context: Context, actId: Long) {
            AppLog.fd(TAG, "updateActivityWithNewId+++")
            try {
                copyActivityToCacheDb(context, actId, 1)
            } catch (e: Exception) {
                AppLog.fd(TAG, "updateActivityWithNewId err: " + e.message)
            }
            AppLog.fd(TAG, "updateActivityWithNewId---")
        }

        // Copies the activity row and its customer history row from the main db into the cache dbs
        fun copyActivityToCacheDb(context: Context, actId: Long, historyRecType: Int) {
            // Attaching happens on each call. If mdb1 is already attached to a connection, ATTACH
            // fails, the error is only logged, and the existing attachment still serves the INSERT
            // that follows. The record-count logs before and after each insert show whether a row
            // arrived.
            AppLog.fd(TAG, "copyActivityToCacheDb+++")

            var sQLDb: String?

            val dbMainPath = DataProvider.getMainDbPath(context)  // path to main db

            // 1) Attach main db to activitiesViewDb

            var db = DataProvider.activitiesViewDb
            // The activities cache connection needs mdb1 so that the next statement can read the
            // main view from inside this database.
            try {
                sQLDb = "ATTACH DATABASE '$dbMainPath' AS mdb1"
                AppLog.fd(TAG, "copyActivityToCacheDb 1 sql: $sQLDb")
                db.execSQL(sQLDb)
            } catch (e: Exception) {
                AppLog.fd(TAG, "copyActivityToCacheDb 1 err: " + e.message)
            }

            ActivitiesView.debugShowActivitiesViewRecCount()

            // insert activity to ActivityView DB from main db
            try {
                // Copies the single row with this _ID by position, using SELECT *. This works
                // because the cache table was created from the same view with the same column
                // order. A row the main view filters out, such as one without a customer or one
                // marked deleted, copies nothing.
                sQLDb = "INSERT INTO " + ActivitiesView.TABLE_NAME + " SELECT * FROM mdb1." + ActivitiesView.TABLE_NAME
                sQLDb += " WHERE "
                sQLDb += ActivitiesView.Columns._ID + " = " + actId.toString()
                sQLDb += " ; "

                AppLog.fd(TAG, "copyActivityToCacheDb 2 sql: $sQLDb")
                db.execSQL(sQLDb)
            } catch (e: Exception) {
                AppLog.fd(TAG, "copyActivityToCacheDb 2 err: " + e.message)
            }

            ActivitiesView.debugShowActivitiesViewRecCount()

            // Attach main db to customerHistoryViewDb
            db = DataProvider.customerHistoryViewDb
            // The history cache is a separate connection, so it needs its own mdb1 attachment.
            try {
                sQLDb = "ATTACH DATABASE '$dbMainPath' AS mdb1"
                AppLog.fd(TAG, "copyActivityToCacheDb 3 sql: $sQLDb")
                db.execSQL(sQLDb)
            } catch (e: Exception) {
                AppLog.fd(TAG, "copyActivityToCacheDb 3 err: " + e.message)
            }

            CustomerHistoryView.debugShowCustomerHistoryViewRecCount()

            // Starts as ACTIVITY so that any historyRecType other than 1 to 4 keeps that type. For
            // example, 3 selects MERCHANDISING and 9 stays ACTIVITY.
            var recType = CustomerHistoryView.Type.ACTIVITY

            when (historyRecType) {
                1 -> recType = CustomerHistoryView.Type.ACTIVITY
                2 -> recType = CustomerHistoryView.Type.QUESTIONNAIRE
                3 -> recType = CustomerHistoryView.Type.MERCHANDISING
                4 -> recType = CustomerHistoryView.Type.ORDER
                else -> {
                }
            }

            // insert activity to customerHistoryViewDb DB from main db
            try {
                // Copies the history row whose RECORD_ID equals actId and whose type matches
                // recType. Other record types with the same number are left out.
                sQLDb = "INSERT INTO " + CustomerHistoryView.TABLE_NAME + " SELECT * FROM mdb1." +
                        CustomerHistoryView.TABLE_NAME +
                        " WHERE " + CustomerHistoryView.Columns.RECORD_ID + " = " + actId.toString() +
                        "   AND " + CustomerHistoryView.Columns.TYPE + " = '" + recType + "' " + " ; "

                AppLog.fd(TAG, "copyActivityToCacheDb 4 sql: $sQLDb")
                db.execSQL(sQLDb)
            } catch (e: Exception) {
                AppLog.fd(TAG, "copyActivityToCacheDb 4 err: " + e.message)
            }

            CustomerHistoryView.debugShowCustomerHistoryViewRecCount()

            AppLog.fd(TAG, "copyActivityToCacheDb---")
        }

        /**
         * Logs the databases attached to the activities cache connection and its row count.
         * Errors, for example when the table is missing, are only logged, and the cursor is closed
         * only on the success path.
         */
        fun debugShowActivitiesViewRecCount() {
            // Counts all activities in activitiesViewDb - used to debug
            var value: String?
            try {
                val db = DataProvider.activitiesViewDb
                AppLog.fd(TAG, "---------------------------------")
                AppLog.fd(TAG, "attached to ActivityView db")
                DataProvider.listAttachedDbs(db)
                val cursor = db.rawQuery("SELECT count(*) as cnt " + " FROM " + ActivitiesView.TABLE_NAME, null)
                if (cursor.moveToFirst()) {
                    value = AppCursor.getString(cursor, "cnt")!!
                    AppLog.fd(TAG, "ActivitiesView table rec count: $value")
                }
                cursor.close()
            } catch (e: Exception) {
                AppLog.fd(TAG, "ActivitiesView table rec cnt err: " + e.message)
            }
        }

        /**
         * Searches the view for any call, meeting or task in progress and builds an MSMActivity
         * from the first returned row, or returns null when none match. No sort order is passed,
         * so which row is first when several match depends on the provider.
         */
        fun getActiveActivity(context: Context): MSMActivity? {
            var activity: MSMActivity? = null
            val selection =
                    (Columns.ACTIVITY_STATUS + " = ? OR "
                            + Columns.ACTIVITY_STATUS + " = ? OR "
                            + Columns.ACTIVITY_STATUS + " = ?")
            val selectionArgs = arrayOf(MSMActivity.Statuses.CALL_IN_PROGRESS, MSMActivity.Statuses.MEETING_IN_PROGRESS, MSMActivity.Statuses.TASK_IN_PROGRESS)
            val cursor = context.contentResolver.query(ActivitiesView.CONTENT_URI, arrayOf("*"), selection, selectionArgs, null)
            // A null cursor from the resolver throws here; an empty cursor leaves activity null.
            if (cursor!!.count > 0) {
                cursor.moveToFirst()
                activity = MSMActivity.newInstance(cursor)
            }
            cursor.close()
            return activity
        }

        fun getPlannedActivity(context: Context, customerId: String): MSMActivity? {
            var activity: MSMActivity? = null
            // Matches this customer's planned call, meeting or task starting today. It compares
            // the calendar day of the start date with DATE() of TimeHelper's short-format current
            // date. If SQLite cannot parse that string, DATE returns NULL and no row matches.
            // TASK_NOT_STARTED does not count as planned here.
            val selection = (Columns.CUSTOMER_ID + " = ? AND ("
                    + Columns.ACTIVITY_STATUS + " = ? OR "
                    + Columns.ACTIVITY_STATUS + " = ? OR "
                    + Columns.ACTIVITY_STATUS + " = ?)"
                    + " AND strftime('%Y-%m-%d', " + Columns.ACTIVITY_START_DATE + ")"
                    + " = DATE('" + TimeHelper.getNowDate(TimeHelper.DATE_FORMAT_SHORT) + "')")
            val selectionArgs = arrayOf(customerId, MSMActivity.Statuses.CALL_PLANNED, MSMActivity.Statuses.MEETING_PLANNED, MSMActivity.Statuses.TASK_PLANNED)
            val cursor = context.contentResolver.query(ActivitiesView.CONTENT_URI, arrayOf("*"), selection, selectionArgs, null)
            if (cursor!!.count > 0) {
                cursor.moveToFirst()
                activity = MSMActivity.newInstance(cursor)
            }
            cursor.close()
            return activity
        }

        /**
         * Same search as getActiveActivity, limited to one customer.
         */
        fun getActiveActivityByCustomer(context: Context, customerId: String): MSMActivity? {
            var activity: MSMActivity? = null
            // The parentheses are needed because AND binds tighter than OR; without them the
            // customer filter would only apply to the task status test.
            val selection = ("(" + Columns.ACTIVITY_STATUS + " = ? OR "
                    + Columns.ACTIVITY_STATUS + " = ? OR "
                    + Columns.ACTIVITY_STATUS + " = ?)"
                    + " AND " + Columns.CUSTOMER_ID + "=?")
            val selectionArgs = arrayOf(MSMActivity.Statuses.CALL_IN_PROGRESS, MSMActivity.Statuses.MEETING_IN_PROGRESS, MSMActivity.Statuses.TASK_IN_PROGRESS, customerId)
            val cursor = context.contentResolver.query(ActivitiesView.CONTENT_URI, arrayOf("*"), selection, selectionArgs, null)
            if (cursor!!.count > 0) {
                cursor.moveToFirst()
                activity = MSMActivity.newInstance(cursor)
            }
            cursor.close()
            return activity
        }

        /**
         * Marks the activity as needing an update and stores the new status. It clamps the start
         * date so it is not after now, sets the end date to now, saves through updateActivity
         * without touching autocomplete data, and then starts a send-only sync.
         */
        fun finishActiveActivity(activityToUpdate: MSMActivity, newActivityStatus: String, context: Context) {
            activityToUpdate.setUpdateRequired(true)
            activityToUpdate.activityStatus = newActivityStatus
            // Compares the dates as strings, which matches time order only when both use the same
            // fixed-width format. A null start date throws here before anything is saved.
            if (activityToUpdate.activityStartDate!!.compareTo(TimeHelper.getNowDate(), ignoreCase = true) > 0) {
                // A start date later than now is moved back to now
                activityToUpdate.activityStartDate = TimeHelper.getNowDate()
            }
            activityToUpdate.activityEndDate = TimeHelper.getNowDate()
            ActivitiesView.updateActivity(context, activityToUpdate, false)
            // Inside the companion, javaClass.name is the name of the companion class, so that is
            // what is passed to startSyncSendOnly.
            SyncService.startSyncSendOnly(context, javaClass.name, false)
        }

        /**
         * Builds the dialog without showing it, so the caller must call show(). Only the positive
         * button finishes the activity with newActivityStatus; the negative button just dismisses.
         */
        fun getActivityUpdateDialog(context: Context, newActivityStatus: String, title: String, message: String, activityToUpdate: MSMActivity): AlertDialog {
            val alertDialogBuilder = AlertDialog.Builder(context)
            alertDialogBuilder.setTitle(title)
            alertDialogBuilder.setMessage(message)
                    .setPositiveButton(R.string.ui_action_positive) { _, _ ->
                        finishActiveActivity(activityToUpdate, newActivityStatus, context)
                    }
                    .setNegativeButton(R.string.ui_action_negative) { dialog, _ -> dialog.dismiss() }
            return alertDialogBuilder.create()
        }

        /**
         * Shows a title-only dialog at once, with a single neutral button that dismisses it.
         */
        fun showDialogActivityIsNotInProgress(context: Context, title: String) {
            AlertDialog.Builder(context)
                    .setTitle(title)
                    .setNeutralButton(R.string.ui_action_neutral) { dialog, _ -> dialog.dismiss() }
                    .show()
        }
    }
}
