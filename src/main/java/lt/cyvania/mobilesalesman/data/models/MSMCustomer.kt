/*
 * Models one sales customer and moves it between three forms: JSON from the web service, a row of
 * the SQLite customer table, and JSON sent back. The JSON constructor parses server keys into
 * properties. fillContentValues maps those properties onto columns, getBatch queues the row's
 * write for the content provider, and newInstance(Cursor) rebuilds a customer from a stored row.
 * Free-form extra info travels as a list but is stored as five fixed title/value/type column
 * triples. A separate one-column table holds the id of the selected customer; getCreatedScript
 * creates it next to the main table, and it must exist before getCurrentCustomerId or
 * setCurrentCustomerId runs.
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
import lt.cyvania.mobilesalesman.data.providers.DataProvider
import lt.cyvania.mobilesalesman.webservices.Api
import lt.cyvania.utils.AppCursor
import lt.cyvania.utils.AppJson
import lt.cyvania.utils.AppLog
import lt.cyvania.utils.AppString
import lt.cyvania.utils.AppUUID
import org.json.JSONException
import org.json.JSONObject

/**
 * Turns off Android lint's check for a Parcelable class without a CREATOR field, for this class
 * only.
 */
@SuppressLint("ParcelCreator")
class MSMCustomer : DbModel {

    /**
     * One extra-info entry as three strings. Both the JSON path and the cursor path replace a
     * missing part with "", so no field here is set to null by this class.
     */
    class ExtraInfo(var title: String, var value: String, var type: String)

    /**
     * Table and URI names, server JSON keys, schema scripts, the current-customer store and the
     * factory functions, shared by every instance.
     */
    companion object {
        /**
         * Log tag for messages about the current-customer table.
         */
        protected val TAG = MSMCustomer::class.java.simpleName

        val TABLE_NAME = "customer"
        /**
         * Side table that holds the selected customer's id; setCurrentCustomerId keeps it to a
         * single row.
         */
        val TABLE_NAME_EX1 = "customer_crr"
        val COLUMN_PREFIX = "customer_"

        /**
         * Collection URI under the app's authority; getBatch aims both its delete and its insert
         * at it.
         */
        val CONTENT_URI = Uri.parse("content://" + DbModel.AUTHORITY + "/" + TABLE_NAME)

        /**
         * Android MIME type for a list of customer rows, in the vnd.android.cursor.dir form that
         * content providers report for collection URIs.
         */
        val CONTENT_TYPE = "vnd.android.cursor.dir/vnd." + DbModel.AUTHORITY + "." + TABLE_NAME

        /**
         * MIME type for a single customer row, in the vnd.android.cursor.item form.
         */
        val CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd." + DbModel.AUTHORITY + "." + TABLE_NAME

        /**
         * Keys of the server's customer JSON. The JSON constructor reads them and toJSON writes
         * them, so renaming one changes both directions at once.
         */
        private var jCustomerId = "customer_id"
        private var jBlocked = "blocked"
        private var jName = "customer_name"
        private var jDescription = "description"
        private var jContactName = "contact_person"
        private var jPhone = "phone"
        private var jEmail = "email"
        private var jTurnover = "turnover"
        private var jTurnoverDelta = "turnover_delta"
        private var jTurnoverMM = "turnover_mm"
        private var jTurnoverYY = "turnover_yy"
        private var jTurnoverDeltaYY = "turnover_delta_yy"
        private var jFactualTurnover = "turnover_fact"
        private var jLastOrderDate = "last_order_date"
        private var jLastOrderAmount = "last_order"
        private var jStreet = "street"
        private var jCity = "city"
        private var jZipCode = "zipCode"
        private var jCountry = "country"
        private var jRegistrationNo = "registration_no"
        private var jLegalEntityCode = "legal_entity_code"
        private var jLegalEntityVatCode = "legal_entity_vat_code"
        private var jLegalAddress = "legal_address"
        private var jShippingStreet = "shipping_street"
        private var jShippingCity = "shipping_city"
        private var jShippingZipCode = "shipping_zipCode"
        private var jShippingCountry = "shipping_country"
        private var jOtherPhone = "other_phone"
        /**
         * Preferred key for the warehouse; the constructor falls back to jWarehouse only when this
         * key is absent.
         */
        private var jWarehouseId = "warehouse_id"
        /**
         * Parsed as a decimal string into minOrderSum; toJSON writes the BigDecimal back under the
         * same key.
         */
        private var jMinOrderSum = "minordersum"
        private var jWarehouse = "warehouse"
        private var jAppEmailForward = "app_email_forward"
        private var jAppComment = "app_comment"
        private var jSupplyScheduleFrozenComfirmed = "supply_schedule_frozen"
        private var jSupplyScheduleFrozenComfirmedDate = "supply_schedule_frozen_date"
        private var jSupplyScheduleCoolComfirmed = "supply_schedule_cool"
        private var jSupplyScheduleCoolComfirmedDate = "supply_schedule_cool_date"
        private var jSupplyScheduleFrozenRq = "supply_schedule_frozen_rq"
        private var jSupplyScheduleFrozenRqDate = "supply_schedule_frozen_date_rq"
        private var jSupplyScheduleCoolRq = "supply_schedule_cool_rq"
        private var jSupplyScheduleCoolRqDate = "supply_schedule_cool_date_rq"
        private var jCreditLimit = "credit_limit"
        private var jDebt = "debt"
        private var jOutdatedDebt = "outdated_debt"
        private var jDebtDelta = "debt_delta"
        private var jLastPaymentDate = "last_payment_date"
        private var jLastPaymentAmount = "last_payment_amount"
        private var jOverdueDebt = "overdue_debt"
        private var jTwoWeekDebt = "two_week_debt"
        private var jMonthDebt = "month_debt"
        private var jMoreThanMonthDebt = "more_than_month_debt"
        private var jDebtAgeDays = "debt_age_days"
        private var jPaymentDeferralTerm = "payment_deferral_term"
        /**
         * Coordinates are kept as the server's text, with no conversion to numbers anywhere in
         * this class.
         */
        private var jLocationLat = "lat"
        private var jLocationLong = "long"
        private var jWorkTime = "work_time"
        private var jPostpone = "postpone"
        private var jPaymentMethod = "payment_method"
        private var jOrderSubmitForm = "order_submit_form"
        /**
         * Top-level customer type. jProductExtraInfoType holds the same text but is looked up only
         * inside each extra-info element, so the two never meet in one object.
         */
        private var jType = "type"
        private var jIsSystemic = "is_systemic"
        private var jLevelNo = "level"
        private var jChainId = "chain_id"
        private var jTaraBalance = "tara_balance"
        private var jPaymentTermsCode = "payment_terms_code"
        /**
         * Names a JSON array of objects; each object's entries are read with the three keys below.
         */
        private var jCustomerExtraInfo = "customer_extra_info"
        private var jProductExtraInfoTitle = "title"
        private var jProductExtraInfoValue = "value"
        private var jProductExtraInfoType = "type"
        private var jPaymentTermsDescription = "payment_terms_description"
        private var jEmergencyEmail = "emergency_email"
        private var jCustomerIdEx = "customer_id_ex"

        /**
         * Builds and runs the CREATE TABLE statement for the customer table, then creates the
         * current-customer table. Because of IF NOT EXISTS the statement does nothing when the
         * table already exists, so a column added to this list does not reach an existing database
         * through this method. Most figures, such as turnover and debt, are TEXT and handled as
         * strings; LAST_ORDER_AMOUNT and CREDIT_LIMIT are REAL with a 0.0 default.
         */
        fun getCreatedScript(db: SQLiteDatabase) {
            val sql = (StringBuilder("CREATE TABLE IF NOT EXISTS ")
                    .append(TABLE_NAME)
                    .append("(")
                    .append(Columns._ID).append(" INTEGER PRIMARY KEY ").append(", ")
                    .append(Columns.CREATED).append(" INTEGER").append(", ")
                    .append(Columns.MODIFIED).append(" INTEGER").append(", ")
                    .append(Columns.SYNC_REQUIRED).append(" INTEGER DEFAULT 0").append(", ")
                    .append(Columns.UPDATE_REQUIRED).append(" INTEGER DEFAULT 0").append(", ")
                    .append(Columns.CUSTOMER_ID).append(" TEXT").append(", ")
                    .append(Columns.BLOCKED).append(" INTEGER").append(", ")
                    .append(Columns.CUSTOMER_NAME).append(" TEXT DEFAULT NULL").append(", ")
                    .append(Columns.DESCRIPTION).append(" TEXT DEFAULT NULL").append(", ")
                    .append(Columns.CONTACT_NAME).append(" TEXT DEFAULT NULL").append(", ")
                    .append(Columns.PHONE).append(" TEXT DEFAULT NULL").append(", ")
                    .append(Columns.EMAIL).append(" TEXT DEFAULT NULL").append(", ")
                    .append(Columns.TURNOVER).append(" TEXT DEFAULT NULL").append(", ")
                    .append(Columns.TURNOVER_DELTA).append(" TEXT DEFAULT NULL").append(", ")
                    .append(Columns.TURNOVER_MM).append(" TEXT DEFAULT NULL").append(", ")
                    .append(Columns.TURNOVER_YY).append(" TEXT DEFAULT NULL").append(", ")
                    .append(Columns.TURNOVER_DELTA_YY).append(" TEXT DEFAULT NULL").append(", ")
                    .append(Columns.FACTUAL_TURNOVER).append(" TEXT DEFAULT NULL").append(", ")
                    .append(Columns.LAST_ORDER_DATE).append(" TEXT DEFAULT NULL").append(", ")
                    .append(Columns.LAST_ORDER_AMOUNT).append(" REAL DEFAULT '0.0'").append(", ")
                    .append(Columns.LAST_VISIT_DATE).append(" TEXT DEFAULT NULL").append(", ")
                    .append(Columns.LOGO).append(" TEXT DEFAULT NULL").append(", ")
                    .append(Columns.EQUIPMENT_COUNT).append(" TEXT DEFAULT '0'").append(", ")
                    .append(Columns.STREET).append(" TEXT DEFAULT NULL").append(", ")
                    .append(Columns.CITY).append(" TEXT DEFAULT NULL").append(", ")
                    .append(Columns.ZIP_CODE).append(" TEXT DEFAULT NULL").append(", ")
                    .append(Columns.COUNTRY).append(" TEXT DEFAULT NULL").append(", ")
                    .append(Columns.REGISTRATION_NO).append(" TEXT DEFAULT NULL").append(", ")
                    .append(Columns.LEGAL_ENTITY_CODE).append(" TEXT DEFAULT NULL").append(", ")
                    .append(Columns.LEGAL_ENTITY_VAT_CODE).append(" TEXT DEFAULT NULL").append(", ")
                    .append(Columns.LEGAL_ADDRESS).append(" TEXT DEFAULT NULL").append(", ")
                    .append(Columns.SHIPPING_STREET).append(" TEXT DEFAULT NULL").append(", ")
                    .append(Columns.SHIPPING_CITY).append(" TEXT DEFAULT NULL").append(", ")
                    .append(Columns.SHIPPING_COUNTRY).append(" TEXT DEFAULT NULL").append(", ")
                    .append(Columns.SHIPPING_ZIP_CODE).append(" TEXT DEFAULT NULL").append(", ")
                    .append(Columns.OTHER_PHONE).append(" TEXT DEFAULT NULL").append(", ")
                    .append(Columns.WAREHOUSE_ID).append(" TEXT DEFAULT NULL").append(", ")
                    .append(Columns.MINORDERSUM).append(" TEXT DEFAULT NULL").append(", ")
                    .append(Columns.APP_EMAIL_FORWARD).append(" TEXT DEFAULT NULL").append(", ")
                    .append(Columns.APP_COMMENT).append(" TEXT DEFAULT NULL").append(", ")
                    .append(Columns.SUPPLY_SCHEDULE_FROZEN_COMFIRMED).append(" TEXT DEFAULT NULL").append(", ")
                    .append(Columns.SUPPLY_SCHEDULE_FROZEN_COMFIRMED_DATE).append(" TEXT DEFAULT NULL").append(", ")
                    .append(Columns.SUPPLY_SCHEDULE_COOL_COMFIRMED).append(" TEXT DEFAULT NULL").append(", ")
                    .append(Columns.SUPPLY_SCHEDULE_COOL_COMFIRMED_DATE).append(" TEXT DEFAULT NULL").append(", ")
                    .append(Columns.SUPPLY_SCHEDULE_FROZEN_RQ).append(" TEXT DEFAULT NULL").append(", ")
                    .append(Columns.SUPPLY_SCHEDULE_FROZEN_RQ_DATE).append(" TEXT DEFAULT NULL").append(", ")
                    .append(Columns.SUPPLY_SCHEDULE_COOL_RQ).append(" TEXT DEFAULT NULL").append(", ")
                    .append(Columns.SUPPLY_SCHEDULE_COOL_RQ_DATE).append(" TEXT DEFAULT NULL").append(", ")
                    .append(Columns.CREDIT_LIMIT).append(" REAL DEFAULT '0.0'").append(", ")
                    .append(Columns.DEBT).append(" TEXT").append(", ")
                    .append(Columns.OUTDATED_DEBT).append(" TEXT").append(", ")
                    .append(Columns.DEBT_DELTA).append(" TEXT DEFAULT NULL").append(", ")
                    .append(Columns.LAST_PAYMENT_DATE).append(" TEXT DEFAULT NULL").append(", ")
                    .append(Columns.LAST_PAYMENT_AMOUNT).append(" TEXT DEFAULT NULL").append(", ")
                    .append(Columns.OVERDUE_DEBT).append(" TEXT DEFAULT NULL").append(", ")
                    .append(Columns.TWO_WEEK_DEBT).append(" TEXT DEFAULT NULL").append(", ")
                    .append(Columns.MONTH_DEBT).append(" TEXT DEFAULT NULL").append(", ")
                    .append(Columns.MORE_THAN_MONTH_DEBT).append(" TEXT DEFAULT NULL").append(", ")
                    .append(Columns.DEBT_AGE_DAYS).append(" TEXT DEFAULT NULL").append(", ")
                    .append(Columns.PAYMENT_DEFERRAL_TERM).append(" TEXT DEFAULT NULL").append(", ")
                    .append(Columns.LOCATION_LAT).append(" TEXT DEFAULT NULL").append(", ")
                    .append(Columns.LOCATION_LONG).append(" TEXT DEFAULT NULL").append(", ")
                    .append(Columns.WORK_TIME).append(" TEXT DEFAULT NULL").append(", ")
                    .append(Columns.POSTPONE).append(" TEXT DEFAULT NULL").append(", ")
                    .append(Columns.PAYMENT_METHOD).append(" TEXT DEFAULT NULL").append(", ")
                    .append(Columns.ORDER_SUBMIT_FORM).append(" TEXT DEFAULT NULL").append(", ")
                    .append(Columns.TYPE).append(" TEXT DEFAULT NULL").append(", ")
                    .append(Columns.TARA_BALANCE).append(" TEXT DEFAULT NULL").append(", ")
                    .append(Columns.IS_SYSTEMIC).append(" INTEGER DEFAULT 0").append(", ")
                    .append(Columns.LEVEL_NO).append(" INTEGER DEFAULT 0").append(", ")
                    .append(Columns.CHAIN_ID).append(" TEXT DEFAULT NULL").append(", ")
                    .append(Columns.WAS_EQUIPMENT_CHANGE).append(" INTEGER DEFAULT 0").append(", ")
                    .append(Columns.PAYMENT_TERMS_CODE).append(" TEXT DEFAULT NULL").append(", ")
                    .append(Columns.PAYMENT_TERMS_DESCRIPTION).append(" TEXT DEFAULT NULL").append(", ")
                    .append(Columns.EMERGENCY_EMAIL).append(" TEXT DEFAULT NULL").append(", ")
                    .append(Columns.CUSTOMER_ID_EX).append(" TEXT DEFAULT NULL").append(", ")

                    .append(Columns.EXTRA_INFO_TITLE0).append(" TEXT DEFAULT NULL").append(", ")
                    .append(Columns.EXTRA_INFO_VALUE0).append(" TEXT DEFAULT NULL").append(", ")
                    .append(Columns.EXTRA_INFO_TYPE0).append(" TEXT DEFAULT NULL").append(", ")
                    .append(Columns.EXTRA_INFO_TITLE1).append(" TEXT DEFAULT NULL").append(", ")
                    .append(Columns.EXTRA_INFO_VALUE1).append(" TEXT DEFAULT NULL").append(", ")
                    .append(Columns.EXTRA_INFO_TYPE1).append(" TEXT DEFAULT NULL").append(", ")
                    .append(Columns.EXTRA_INFO_TITLE2).append(" TEXT DEFAULT NULL").append(", ")
                    .append(Columns.EXTRA_INFO_VALUE2).append(" TEXT DEFAULT NULL").append(", ")
                    .append(Columns.EXTRA_INFO_TYPE2).append(" TEXT DEFAULT NULL").append(", ")
                    .append(Columns.EXTRA_INFO_TITLE3).append(" TEXT DEFAULT NULL").append(", ")
                    .append(Columns.EXTRA_INFO_VALUE3).append(" TEXT DEFAULT NULL").append(", ")
                    .append(Columns.EXTRA_INFO_TYPE3).append(" TEXT DEFAULT NULL").append(", ")
                    .append(Columns.EXTRA_INFO_TITLE4).append(" TEXT DEFAULT NULL").append(", ")
                    .append(Columns.EXTRA_INFO_VALUE4).append(" TEXT DEFAULT NULL").append(", ")
                    .append(Columns.EXTRA_INFO_TYPE4).append(" TEXT DEFAULT NULL")

                    .append(");")).toString()
            // Logs the full statement under the web-service log tag before running it.
            AppLog.d(Api.LOG_TAG + sql)
            db.execSQL(sql)

            // Runs here so that creating the schema also creates the table that
            // getCurrentCustomerId and setCurrentCustomerId query.
            initCurrentCustomerDb(db)
        }

        /**
         * Adds a unique index on customer_id, named after that column. The statement has no IF NOT
         * EXISTS, so SQLite raises an error when the index already exists. It also needs the
         * customer table from getCreatedScript first. The uniqueness is why getBatch deletes an
         * existing row before inserting one with the same id.
         */
        fun getIndexScript(db: SQLiteDatabase) {
            val sql = ("CREATE UNIQUE INDEX ".toString() +
                    Columns.CUSTOMER_ID + " ON " + TABLE_NAME + "(" + Columns.CUSTOMER_ID + ")")
            db.execSQL(sql)
        }

        /**
         * Creates the table that holds the id of the current customer.
         */
        fun initCurrentCustomerDb(db: SQLiteDatabase) {
            // Errors are logged with an ERR1 prefix and swallowed, so getCreatedScript continues
            // even when this statement fails.
            try {
                // One TEXT column with no key or constraint; the single-row rule is kept only by
                // setCurrentCustomerId.
                val sql = "CREATE TABLE IF NOT EXISTS $TABLE_NAME_EX1(${Columns.CUSTOMER_ID} TEXT ); "
                AppLog.fd(TAG, sql)

                db.execSQL(sql)
            } catch (ex: Exception) {
                AppLog.fd(TAG, "ERR1: " + ex.message)
            }
        }

        /**
         * Returns the stored current customer id, or "" when the side table has no row. It opens
         * the database through DataProvider and closes the cursor before returning. If the stored
         * value reads back as null, the !! on return throws.
         */
        fun getCurrentCustomerId(context: Context): String {
            var curCustomerId: String? = ""
            // LIMIT 1 takes the first row; setCurrentCustomerId deletes before inserting, so it
            // leaves one row.
            val sql = "SELECT ${Columns.CUSTOMER_ID} FROM $TABLE_NAME_EX1 LIMIT 1 "

            val db = DataProvider.getDataBaseAccess(context)
            val cursor = db.rawQuery(sql, null)
            if (cursor.moveToFirst()) curCustomerId = AppCursor.getString(cursor, Columns.CUSTOMER_ID)
            cursor.close()

            return curCustomerId!!
        }

        /**
         * Replaces the stored current customer id. The delete runs first, so the insert that
         * follows leaves exactly one row. Both statements go through rawQuery, and the id is bound
         * to the ? placeholder rather than pasted into the SQL.
         */
        fun setCurrentCustomerId(context: Context, custId: String) {
            val deleteSql = " DELETE FROM $TABLE_NAME_EX1"

            var db = DataProvider.getDataBaseAccess(context)
            var cursor = db.rawQuery(deleteSql, null)
            // rawQuery only prepares the statement; the first cursor move is what makes SQLite run
            // it, so without this call the DELETE does not execute.
            cursor.moveToFirst()
            cursor.close()

            val insertSql = " INSERT INTO $TABLE_NAME_EX1 VALUES(?); "

            db = DataProvider.getDataBaseAccess(context)
            cursor = db.rawQuery(insertSql, arrayOf(custId))
            // As with the delete, the insert runs when the cursor is first moved.
            cursor.moveToFirst()
            cursor.close()
        }

        /**
         * Builds a customer from the row the cursor is on. The caller positions the cursor and
         * keeps ownership of it, because it is neither moved nor closed here. The private
         * constructor takes the stored id, or "" if the column is null, so no new UUID is drawn.
         */
        fun newInstance(c: Cursor): MSMCustomer {
            val customer = MSMCustomer(AppCursor.getString(c, Columns.CUSTOMER_ID) ?: "")
            // _id is the SQLite row id, because the schema declares it INTEGER PRIMARY KEY.
            customer.setAutoIncrementId(AppCursor.getLong(c, Columns._ID))

            customer.customerBlocked = AppCursor.getInt(c, Columns.BLOCKED)
            customer.customerName = AppCursor.getString(c, Columns.CUSTOMER_NAME)
            customer.customerDescription = AppCursor.getString(c, Columns.DESCRIPTION)
            customer.customerContactName = AppCursor.getString(c, Columns.CONTACT_NAME)
            customer.customerPhone = AppCursor.getString(c, Columns.PHONE)
            customer.customerEmail = AppCursor.getString(c, Columns.EMAIL)
            customer.customerTurnover = AppCursor.getString(c, Columns.TURNOVER)
            customer.customerTurnoverDelta = AppCursor.getString(c, Columns.TURNOVER_DELTA)
            customer.customerTurnoverMM = AppCursor.getString(c, Columns.TURNOVER_MM)
            customer.customerTurnoverYY = AppCursor.getString(c, Columns.TURNOVER_YY)
            customer.customerTurnoverDeltaYY = AppCursor.getString(c, Columns.TURNOVER_DELTA_YY)
            customer.customerFactualTurnover = AppCursor.getString(c, Columns.FACTUAL_TURNOVER)
            customer.customerLastOrderDate = AppCursor.getString(c, Columns.LAST_ORDER_DATE)
            // One of the REAL columns, read as a Double rather than a string.
            customer.customerLastOrderAmount = AppCursor.getDouble(c, Columns.LAST_ORDER_AMOUNT)

            customer.customerLogo = AppCursor.getString(c, Columns.LOGO)
            customer.customerEquipmentCount = AppCursor.getString(c, Columns.EQUIPMENT_COUNT)
            customer.customerStreet = AppCursor.getString(c, Columns.STREET)
            customer.customerCity = AppCursor.getString(c, Columns.CITY)
            customer.customerZipCode = AppCursor.getString(c, Columns.ZIP_CODE)
            customer.customerCountry = AppCursor.getString(c, Columns.COUNTRY)
            customer.registrationNo = AppCursor.getString(c, Columns.REGISTRATION_NO)
            customer.legalEntityCode = AppCursor.getString(c, Columns.LEGAL_ENTITY_CODE)
            customer.legalEntityVatCode = AppCursor.getString(c, Columns.LEGAL_ENTITY_VAT_CODE)
            customer.legalAddress = AppCursor.getString(c, Columns.LEGAL_ADDRESS)
            customer.shippingStreet = AppCursor.getString(c, Columns.SHIPPING_STREET)
            customer.shippingCity = AppCursor.getString(c, Columns.SHIPPING_CITY)
            customer.shippingCountry = AppCursor.getString(c, Columns.SHIPPING_COUNTRY)
            customer.shippingZipCode = AppCursor.getString(c, Columns.SHIPPING_ZIP_CODE)
            customer.otherPhone = AppCursor.getString(c, Columns.OTHER_PHONE)
            customer.warehouseId = AppCursor.getString(c, Columns.WAREHOUSE_ID)
            // The column must hold a decimal string such as "150.00", or NULL, which leaves the
            // sum null. The BigDecimal constructor throws on anything else, so this call fails for
            // the whole row.
            customer.minOrderSum = AppCursor.getString(c, Columns.MINORDERSUM)?.let { BigDecimal(it) }
            customer.appEmailForward = AppCursor.getString(c, Columns.APP_EMAIL_FORWARD)
            customer.appComment = AppCursor.getString(c, Columns.APP_COMMENT)

            // The confirmed and requested schedules are copied as plain text, each with its own
            // date column.
            customer.supplyScheduleFrozenComfirmed = AppCursor.getString(c, Columns.SUPPLY_SCHEDULE_FROZEN_COMFIRMED)
            customer.supplyScheduleFrozenComfirmedDate = AppCursor.getString(c, Columns.SUPPLY_SCHEDULE_FROZEN_COMFIRMED_DATE)
            customer.supplyScheduleCoolComfirmed = AppCursor.getString(c, Columns.SUPPLY_SCHEDULE_COOL_COMFIRMED)
            customer.supplyScheduleCoolComfirmedDate = AppCursor.getString(c, Columns.SUPPLY_SCHEDULE_COOL_COMFIRMED_DATE)
            customer.supplyScheduleFrozenRq = AppCursor.getString(c, Columns.SUPPLY_SCHEDULE_FROZEN_RQ)
            customer.supplyScheduleFrozenRqDate = AppCursor.getString(c, Columns.SUPPLY_SCHEDULE_FROZEN_RQ_DATE)
            customer.supplyScheduleCoolRq = AppCursor.getString(c, Columns.SUPPLY_SCHEDULE_COOL_RQ)
            customer.supplyScheduleCoolRqDate = AppCursor.getString(c, Columns.SUPPLY_SCHEDULE_COOL_RQ_DATE)
            // REAL column with a 0.0 default, read as a Double.
            customer.customerCreditLimit = AppCursor.getDouble(c, Columns.CREDIT_LIMIT)
            customer.customerDebt = AppCursor.getString(c, Columns.DEBT)
            customer.customerOutdatedDebt = AppCursor.getString(c, Columns.OUTDATED_DEBT)
            customer.customerDebtDelta = AppCursor.getString(c, Columns.DEBT_DELTA)
            customer.customerLastPaymentDate = AppCursor.getString(c, Columns.LAST_PAYMENT_DATE)
            customer.customerLastPaymentAmount = AppCursor.getDouble(c, Columns.LAST_PAYMENT_AMOUNT)
            customer.customerLastVisitDate = AppCursor.getString(c, Columns.LAST_VISIT_DATE)
            customer.overdueDebt = AppCursor.getString(c, Columns.OVERDUE_DEBT)
            customer.twoWeekDebt = AppCursor.getString(c, Columns.TWO_WEEK_DEBT)
            customer.monthDebt = AppCursor.getString(c, Columns.MONTH_DEBT)
            customer.moreThanMonthDebt = AppCursor.getString(c, Columns.MORE_THAN_MONTH_DEBT)
            customer.debtAgeDays = AppCursor.getString(c, Columns.DEBT_AGE_DAYS)
            customer.paymentDeferralTerm = AppCursor.getString(c, Columns.PAYMENT_DEFERRAL_TERM)
            customer.locationLat = AppCursor.getString(c, Columns.LOCATION_LAT)
            customer.locationLong = AppCursor.getString(c, Columns.LOCATION_LONG)
            customer.workTime = AppCursor.getString(c, Columns.WORK_TIME)
            customer.postpone = AppCursor.getString(c, Columns.POSTPONE)
            customer.paymentMethod = AppCursor.getString(c, Columns.PAYMENT_METHOD)
            customer.orderSubmitForm = AppCursor.getString(c, Columns.ORDER_SUBMIT_FORM)
            customer.type = AppCursor.getString(c, Columns.TYPE)
            customer.taraBalance = AppCursor.getString(c, Columns.TARA_BALANCE)
            customer.isSystemic = AppCursor.getInt(c, Columns.IS_SYSTEMIC)
            // The column is INTEGER, but it is read through getString because the property is a
            // String.
            customer.levelNo = AppCursor.getString(c, Columns.LEVEL_NO)
            customer.chainId = AppCursor.getString(c, Columns.CHAIN_ID)
            // Any positive stored value counts as true. fillContentValues stores the Boolean,
            // which SQLite receives as 1 or 0.
            customer.wasEquipmentChange = if (AppCursor.getInt(c, Columns.WAS_EQUIPMENT_CHANGE) > 0) true else false
            customer.paymentTermsCode = AppCursor.getString(c, Columns.PAYMENT_TERMS_CODE)
            customer.paymentTermsDescription = AppCursor.getString(c, Columns.PAYMENT_TERMS_DESCRIPTION)
            customer.emergencyEmail = AppCursor.getString(c, Columns.EMERGENCY_EMAIL)
            customer.customerIdEx = AppCursor.getString(c, Columns.CUSTOMER_ID_EX)

            // Empties the list before the five slots are added, so the result holds only what this
            // row stores.
            customer.extraInfoItems.clear()
            // Reads the five title/value/type slots in order. Every slot adds an entry, even when
            // all three of its columns are null, so the list comes back with exactly five items.
            // For example, a row with only slot 0 filled yields its entry followed by four
            // ExtraInfo("", "", "").
            for (i in 0..4) {
                val title: String? = when (i) {
                    0 -> AppCursor.getString(c, Columns.EXTRA_INFO_TITLE0)
                    1 -> AppCursor.getString(c, Columns.EXTRA_INFO_TITLE1)
                    2 -> AppCursor.getString(c, Columns.EXTRA_INFO_TITLE2)
                    3 -> AppCursor.getString(c, Columns.EXTRA_INFO_TITLE3)
                    4 -> AppCursor.getString(c, Columns.EXTRA_INFO_TITLE4)
                    else -> continue
                }
                val value: String? = when (i) {
                    0 -> AppCursor.getString(c, Columns.EXTRA_INFO_VALUE0)
                    1 -> AppCursor.getString(c, Columns.EXTRA_INFO_VALUE1)
                    2 -> AppCursor.getString(c, Columns.EXTRA_INFO_VALUE2)
                    3 -> AppCursor.getString(c, Columns.EXTRA_INFO_VALUE3)
                    4 -> AppCursor.getString(c, Columns.EXTRA_INFO_VALUE4)
                    else -> continue
                }
                val type: String? = when (i) {
                    0 -> AppCursor.getString(c, Columns.EXTRA_INFO_TYPE0)
                    1 -> AppCursor.getString(c, Columns.EXTRA_INFO_TYPE1)
                    2 -> AppCursor.getString(c, Columns.EXTRA_INFO_TYPE2)
                    3 -> AppCursor.getString(c, Columns.EXTRA_INFO_TYPE3)
                    4 -> AppCursor.getString(c, Columns.EXTRA_INFO_TYPE4)
                    else -> continue
                }

                // Null columns become "", the same as the JSON path does for a missing key.
                customer.extraInfoItems.add(ExtraInfo(title ?: "", value ?: "", type ?: ""))
            }

            return customer
        }

        @Throws(JSONException::class)
        fun newInstance(json: JSONObject): MSMCustomer {
            // Exposes the protected JSON constructor to callers; parse errors surface as
            // JSONException.
            return MSMCustomer(json)
        }

        fun getTurnoverDeltaIcon(_turnoverDelta: String): String? {
            var turnoverDeltaIcon: String? = null

            // Branches are tested top to bottom, so the third one catches only values that are
            // neither above nor below zero.
            when {
                !AppString.isEmpty(_turnoverDelta) && _turnoverDelta.toDouble() > 0 -> {
                    turnoverDeltaIcon = "ic_arrow_increase"
                }

                !AppString.isEmpty(_turnoverDelta) && _turnoverDelta.toDouble() < 0 -> {
                    turnoverDeltaIcon = "ic_arrow_decrease"
                }

                !AppString.isEmpty(_turnoverDelta) -> {
                    turnoverDeltaIcon = "ic_arrow_unchanged"
                }
            }

            return turnoverDeltaIcon
        }
    }
    /**
     * Amounts and dates are mostly kept as the server's String text. minOrderSum, the Double
     * amounts, and the Int and Boolean flags are the typed exceptions.
     */
    var appComment: String? = null
    var appEmailForward: String? = null
    var bankAccountNumber: String? = null
    var bankCode: String? = null
    var bankName: String? = null
    var customerEquipmentCount: String? = null
    var customerLastVisitDate: String? = null
    var customerLogo: String? = null
    var faxNo: String? = null
    var otherPhone: String? = null
    var shippingCity: String? = null
    var shippingCountry: String? = null
    var shippingStreet: String? = null
    var shippingZipCode: String? = null
    /**
     * Keeps every entry from the server, but fillContentValues stores only indexes 0 to 4.
     */
    var extraInfoItems: ArrayList<ExtraInfo> = ArrayList()
    /**
     * The row's business key. validate requires it to be non-empty, getBatch deletes by it, and
     * the table's unique index allows one row per value.
     */
    var customerId: String? = null
    var customerBlocked = 0
    var customerName: String? = null
    var customerDescription: String? = null
    var customerContactName: String? = null
    var customerPhone: String? = null
    var customerEmail: String? = null
    var warehouseId: String? = null
    /**
     * Set to BigDecimal.ZERO when the server JSON has no minimum-sum key. It is persisted through
     * toString, so 150.00 is stored as "150.00".
     */
    var minOrderSum: BigDecimal? = null
    var customerTurnover: String? = null
    var customerTurnoverMM: String? = null
    var customerTurnoverYY: String? = null
    var customerTurnoverDelta: String? = null
    var customerTurnoverDeltaYY: String? = null
    var customerFactualTurnover: String? = null
    var customerLastOrderDate: String? = null
    var customerLastOrderAmount = 0.0
    var customerStreet: String? = null
    var customerCity: String? = null
    var customerZipCode: String? = null
    var customerCountry: String? = null
    var registrationNo: String? = null
    var legalEntityCode: String? = null
    var legalEntityVatCode: String? = null
    var legalAddress: String? = null

    var supplyScheduleFrozenComfirmed: String? = null
    var supplyScheduleFrozenComfirmedDate: String? = null
    var supplyScheduleCoolComfirmed: String? = null
    var supplyScheduleCoolComfirmedDate: String? = null
    var supplyScheduleFrozenRq: String? = null
    var supplyScheduleFrozenRqDate: String? = null
    var supplyScheduleCoolRq: String? = null
    var supplyScheduleCoolRqDate: String? = null

    var customerCreditLimit = 0.0
    var customerDebt: String? = null
    var customerOutdatedDebt: String? = null
    var customerDebtDelta: String? = null
    var customerLastPaymentDate: String? = null
    var customerLastPaymentAmount = 0.0
    var overdueDebt: String? = null
    var twoWeekDebt: String? = null
    var monthDebt: String? = null
    var moreThanMonthDebt: String? = null
    var debtAgeDays: String? = null
    var paymentDeferralTerm: String? = null

    var locationLat: String? = null
    var locationLong: String? = null

    var workTime: String? = null
    var postpone: String? = null
    var paymentMethod: String? = null
    var orderSubmitForm: String? = null
    var type: String? = null
    var taraBalance: String? = null

    var isSystemic = 0
    var levelNo: String? = null
    var chainId: String? = null

    /**
     * Not supplied by the server: the JSON constructor sets it to false, while a stored row keeps
     * whatever fillContentValues last wrote.
     */
    var wasEquipmentChange = false

    var paymentTermsCode: String? = null
    var paymentTermsDescription: String? = null
    var emergencyEmail: String? = null
    var customerIdEx: String? = null

    /**
     * For a customer created on the device; a fresh id comes from AppUUID.
     */
    constructor() : super() {
        customerId = AppUUID.uuid
    }

    /**
     * Keeps an id loaded from storage, so newInstance(Cursor) does not replace it with a new UUID.
     */
    private constructor(_id: String) : super() {
        customerId = _id
    }

    /**
     * Fills the server-supplied properties from one customer JSON object. Some stored fields, such
     * as the shipping address, logo, equipment count and last visit date, are not read here and
     * keep their defaults.
     */
    @Throws(JSONException::class)
    protected constructor(json: JSONObject) : super() {
        customerId = AppJson.getString(json, jCustomerId)
        customerBlocked = AppJson.getInt(json, jBlocked)
        customerName = AppJson.getString(json, jName)
        customerDescription = AppJson.getString(json, jDescription)
        customerContactName = AppJson.getString(json, jContactName)
        customerPhone = AppJson.getString(json, jPhone)
        customerEmail = AppJson.getString(json, jEmail)

        // Resolves the warehouse id in order: warehouse_id first, then warehouse. With neither key
        // the id is "" rather than null.
        if (json.has(jWarehouseId)) warehouseId = AppJson.getString(json, jWarehouseId)
        else if (json.has(jWarehouse)) warehouseId = AppJson.getString(json, jWarehouse)
        else warehouseId = ""

        // A present key goes through the BigDecimal string constructor, so "150.00" becomes 150.00
        // with scale 2 and non-numeric text throws NumberFormatException. An absent key gives
        // zero.
        if (json.has(jMinOrderSum)) minOrderSum = BigDecimal(AppJson.getString(json, jMinOrderSum))
        else minOrderSum = BigDecimal.ZERO

        customerTurnover = AppJson.getString(json, jTurnover)
        customerTurnoverMM = AppJson.getString(json, jTurnoverMM)
        customerTurnoverYY = AppJson.getString(json, jTurnoverYY)
        customerTurnoverDelta = AppJson.getString(json, jTurnoverDelta)
        customerTurnoverDeltaYY = AppJson.getString(json, jTurnoverDeltaYY)
        customerFactualTurnover = AppJson.getString(json, jFactualTurnover)
        customerLastOrderDate = AppJson.getString(json, jLastOrderDate)
        customerLastOrderAmount = AppJson.getDouble(json, jLastOrderAmount)

        customerStreet = AppJson.getString(json, jStreet)
        customerCity = AppJson.getString(json, jCity)
        customerZipCode = AppJson.getString(json, jZipCode)
        customerCountry = AppJson.getString(json, jCountry)

        registrationNo = AppJson.getString(json, jRegistrationNo)
        legalEntityCode = AppJson.getString(json, jLegalEntityCode)
        legalEntityVatCode = AppJson.getString(json, jLegalEntityVatCode)
        legalAddress = AppJson.getString(json, jLegalAddress)

        supplyScheduleFrozenComfirmed = AppJson.getString(json, jSupplyScheduleFrozenComfirmed)
        supplyScheduleFrozenComfirmedDate = AppJson.getString(json, jSupplyScheduleFrozenComfirmedDate)
        supplyScheduleCoolComfirmed = AppJson.getString(json, jSupplyScheduleCoolComfirmed)
        supplyScheduleCoolComfirmedDate = AppJson.getString(json, jSupplyScheduleCoolComfirmedDate)
        supplyScheduleFrozenRq = AppJson.getString(json, jSupplyScheduleFrozenRq)
        supplyScheduleFrozenRqDate = AppJson.getString(json, jSupplyScheduleFrozenRqDate)
        supplyScheduleCoolRq = AppJson.getString(json, jSupplyScheduleCoolRq)
        supplyScheduleCoolRqDate = AppJson.getString(json, jSupplyScheduleCoolRqDate)

        customerCreditLimit = AppJson.getDouble(json, jCreditLimit)
        customerDebt = AppJson.getString(json, jDebt)
        customerOutdatedDebt = AppJson.getString(json, jOutdatedDebt)
        customerDebtDelta = AppJson.getString(json, jDebtDelta)
        customerLastPaymentDate = AppJson.getString(json, jLastPaymentDate)
        customerLastPaymentAmount = AppJson.getDouble(json, jLastPaymentAmount)
        overdueDebt = AppJson.getString(json, jOverdueDebt)
        twoWeekDebt = AppJson.getString(json, jTwoWeekDebt)
        monthDebt = AppJson.getString(json, jMonthDebt)
        moreThanMonthDebt = AppJson.getString(json, jMoreThanMonthDebt)
        debtAgeDays = AppJson.getString(json, jDebtAgeDays)
        paymentDeferralTerm = AppJson.getString(json, jPaymentDeferralTerm)

        locationLat = AppJson.getString(json, jLocationLat)
        locationLong = AppJson.getString(json, jLocationLong)

        workTime = AppJson.getString(json, jWorkTime)
        postpone = AppJson.getString(json, jPostpone)
        paymentMethod = AppJson.getString(json, jPaymentMethod)
        orderSubmitForm = AppJson.getString(json, jOrderSubmitForm)
        type = AppJson.getString(json, jType)

        taraBalance = AppJson.getString(json, jTaraBalance)

        isSystemic = AppJson.getInt(json, jIsSystemic)
        levelNo = AppJson.getString(json, jLevelNo)
        chainId = AppJson.getString(json, jChainId)

        // Loading from the server clears the flag.
        wasEquipmentChange = false

        paymentTermsCode = AppJson.getString(json, jPaymentTermsCode)
        paymentTermsDescription = AppJson.getString(json, jPaymentTermsDescription)
        emergencyEmail = AppJson.getString(json, jEmergencyEmail)
        customerIdEx = AppJson.getString(json, jCustomerIdEx)

        // Keeps every element of the array, in order, with a missing title, value or type becoming
        // "". getJSONArray and getJSONObject throw JSONException when the value is not an array or
        // an element is not an object. A seven-element array gives seven items here, but only the
        // first five reach the database.
        if (json.has(jCustomerExtraInfo)) {
            val itemsInfoExtra = json.getJSONArray(jCustomerExtraInfo)

            if (itemsInfoExtra != null) {
                for (j in 0 until itemsInfoExtra.length()) {
                    val obj = itemsInfoExtra.getJSONObject(j)

                    val title = if (obj != null && obj.has(jProductExtraInfoTitle)) obj.getString(jProductExtraInfoTitle) else ""
                    val value = if (obj != null && obj.has(jProductExtraInfoValue)) obj.getString(jProductExtraInfoValue) else ""
                    val type = if (obj != null && obj.has(jProductExtraInfoType)) obj.getString(jProductExtraInfoType) else ""

                    extraInfoItems.add(ExtraInfo(title, value, type))
                }
            }
        }
    }

    /**
     * Joins the address for display: the street, a comma and space, then zip and city each
     * followed by a space, then the country in parentheses after a space. For street "Main St 5",
     * zip "12345", city "Springfield" and country "US", the result is "Main St 5, 12345
     * Springfield  (US)", with two spaces before the parenthesis. Empty zip, city and country are
     * skipped, but the street is appended as it is, so a null street appears as the text null.
     */
    fun getFormatedAddress(): String {
        return StringBuilder()
                .append(customerStreet).append(", ")
                .append(if(!AppString.isEmpty(customerZipCode)) customerZipCode + " " else "")
                .append(if(!AppString.isEmpty(customerCity)) customerCity + " " else "")
                .append(if(!AppString.isEmpty(customerCountry))" ("+customerCountry+")" else "")
                .toString()
    }

    /**
     * Puts each stored property into its column for the row write, skipping the two turnover
     * deltas when they are empty. With customerTurnoverDelta set to "", the column is absent from
     * the values, so an insert leaves it at its NULL default.
     */
    override fun fillContentValues(values: ContentValues) {
        values.put(Columns.CUSTOMER_ID, customerId)
        values.put(Columns.BLOCKED, customerBlocked)
        values.put(Columns.CUSTOMER_NAME, customerName)
        values.put(Columns.DESCRIPTION, customerDescription)
        values.put(Columns.CONTACT_NAME, customerContactName)
        values.put(Columns.PHONE, customerPhone)
        values.put(Columns.EMAIL, customerEmail)
        values.put(Columns.TURNOVER, customerTurnover)

        if(!AppString.isEmpty(customerTurnoverDelta)) {
            values.put(Columns.TURNOVER_DELTA, customerTurnoverDelta)
        }

        values.put(Columns.TURNOVER_MM, customerTurnoverMM)
        values.put(Columns.TURNOVER_YY, customerTurnoverYY)

        if(!AppString.isEmpty(customerTurnoverDeltaYY)) {
            values.put(Columns.TURNOVER_DELTA_YY, customerTurnoverDeltaYY)
        }

        values.put(Columns.FACTUAL_TURNOVER, customerFactualTurnover)
        values.put(Columns.LAST_ORDER_DATE, customerLastOrderDate)
        values.put(Columns.LAST_ORDER_AMOUNT, customerLastOrderAmount)
        values.put(Columns.LOGO, customerLogo)
        values.put(Columns.EQUIPMENT_COUNT, customerEquipmentCount)
        values.put(Columns.STREET, customerStreet)
        values.put(Columns.CITY, customerCity)
        values.put(Columns.ZIP_CODE, customerZipCode)
        values.put(Columns.COUNTRY, customerCountry)
        values.put(Columns.REGISTRATION_NO, registrationNo)
        values.put(Columns.LEGAL_ENTITY_CODE, legalEntityCode)
        values.put(Columns.LEGAL_ENTITY_VAT_CODE, legalEntityVatCode)
        values.put(Columns.LEGAL_ADDRESS, legalAddress)
        values.put(Columns.SHIPPING_STREET, shippingStreet)
        values.put(Columns.SHIPPING_CITY, shippingCity)
        values.put(Columns.SHIPPING_COUNTRY, shippingCountry)
        values.put(Columns.SHIPPING_ZIP_CODE, shippingZipCode)
        values.put(Columns.OTHER_PHONE, otherPhone)
        values.put(Columns.WAREHOUSE_ID, warehouseId)
        // Stored as text so that newInstance(Cursor) can rebuild the exact decimal, scale
        // included.
        values.put(Columns.MINORDERSUM, minOrderSum?.toString())

        values.put(Columns.APP_EMAIL_FORWARD, appEmailForward)
        values.put(Columns.APP_COMMENT, appComment)

        values.put(Columns.SUPPLY_SCHEDULE_FROZEN_COMFIRMED, supplyScheduleFrozenComfirmed)
        values.put(Columns.SUPPLY_SCHEDULE_FROZEN_COMFIRMED_DATE, supplyScheduleFrozenComfirmedDate)
        values.put(Columns.SUPPLY_SCHEDULE_COOL_COMFIRMED, supplyScheduleCoolComfirmed)
        values.put(Columns.SUPPLY_SCHEDULE_COOL_COMFIRMED_DATE, supplyScheduleCoolComfirmedDate)
        values.put(Columns.SUPPLY_SCHEDULE_FROZEN_RQ, supplyScheduleFrozenRq)
        values.put(Columns.SUPPLY_SCHEDULE_FROZEN_RQ_DATE, supplyScheduleFrozenRqDate)
        values.put(Columns.SUPPLY_SCHEDULE_COOL_RQ, supplyScheduleCoolRq)
        values.put(Columns.SUPPLY_SCHEDULE_COOL_RQ_DATE, supplyScheduleCoolRqDate)

        values.put(Columns.CREDIT_LIMIT, customerCreditLimit)
        values.put(Columns.DEBT, customerDebt)
        values.put(Columns.OUTDATED_DEBT, customerOutdatedDebt)
        values.put(Columns.DEBT_DELTA, customerDebtDelta)
        values.put(Columns.LAST_PAYMENT_DATE, customerLastPaymentDate)
        values.put(Columns.LAST_PAYMENT_AMOUNT, customerLastPaymentAmount)
        values.put(Columns.LAST_VISIT_DATE, customerLastVisitDate)
        values.put(Columns.OVERDUE_DEBT, overdueDebt)
        values.put(Columns.TWO_WEEK_DEBT, twoWeekDebt)
        values.put(Columns.MONTH_DEBT, monthDebt)
        values.put(Columns.MORE_THAN_MONTH_DEBT, moreThanMonthDebt)
        values.put(Columns.DEBT_AGE_DAYS, debtAgeDays)
        values.put(Columns.PAYMENT_DEFERRAL_TERM, paymentDeferralTerm)

        values.put(Columns.LOCATION_LAT, locationLat)
        values.put(Columns.LOCATION_LONG, locationLong)

        values.put(Columns.WORK_TIME, workTime)
        values.put(Columns.POSTPONE, postpone)

        values.put(Columns.PAYMENT_METHOD, paymentMethod)
        values.put(Columns.ORDER_SUBMIT_FORM, orderSubmitForm)
        values.put(Columns.TYPE, type)

        values.put(Columns.TARA_BALANCE, taraBalance)

        values.put(Columns.IS_SYSTEMIC, isSystemic)
        values.put(Columns.LEVEL_NO, levelNo)
        values.put(Columns.CHAIN_ID, chainId)
        // ContentValues keeps the Boolean, SQLite stores it as 1 or 0, and newInstance reads it
        // back with a greater-than-zero test.
        values.put(Columns.WAS_EQUIPMENT_CHANGE, wasEquipmentChange)

        values.put(Columns.PAYMENT_TERMS_CODE, paymentTermsCode)
        values.put(Columns.PAYMENT_TERMS_DESCRIPTION, paymentTermsDescription)
        values.put(Columns.EMERGENCY_EMAIL, emergencyEmail)
        values.put(Columns.CUSTOMER_ID_EX, customerIdEx)

        // Maps each list position to slot columns, with index 0 going to the columns ending in 0
        // and so on up to 4. Later items reach continue and are dropped. Slots past the end of the
        // list are not put at all, so with two items, slots 2 to 4 get column defaults on insert
        // and read back as empty entries.
        for (i in 0 until extraInfoItems.size) {
            val extraDataIt = extraInfoItems[i]

            val title = extraDataIt.title
            val value = extraDataIt.value
            val type = extraDataIt.type

            val titleColumn: String
            when (i) {
                0 -> titleColumn = Columns.EXTRA_INFO_TITLE0
                1 -> titleColumn = Columns.EXTRA_INFO_TITLE1
                2 -> titleColumn = Columns.EXTRA_INFO_TITLE2
                3 -> titleColumn = Columns.EXTRA_INFO_TITLE3
                4 -> titleColumn = Columns.EXTRA_INFO_TITLE4
                else -> continue
            }

            val valueColumn: String
            when (i) {
                0 -> valueColumn = Columns.EXTRA_INFO_VALUE0
                1 -> valueColumn = Columns.EXTRA_INFO_VALUE1
                2 -> valueColumn = Columns.EXTRA_INFO_VALUE2
                3 -> valueColumn = Columns.EXTRA_INFO_VALUE3
                4 -> valueColumn = Columns.EXTRA_INFO_VALUE4
                else -> continue
            }

            val typeColumn: String
            when (i) {
                0 -> typeColumn = Columns.EXTRA_INFO_TYPE0
                1 -> typeColumn = Columns.EXTRA_INFO_TYPE1
                2 -> typeColumn = Columns.EXTRA_INFO_TYPE2
                3 -> typeColumn = Columns.EXTRA_INFO_TYPE3
                4 -> typeColumn = Columns.EXTRA_INFO_TYPE4
                else -> continue
            }

            values.put(titleColumn, title)
            values.put(valueColumn, value)
            values.put(typeColumn, type)
        }
    }

    /**
     * Builds the JSON object for the server, using the same keys the constructor reads.
     * customerId, customerBlocked, the extra-info list and the device-only fields are not written.
     * org.json's put removes a key whose value is null, so a null property leaves its key out
     * instead of sending JSON null.
     */
    @Throws(JSONException::class)
    fun toJSON(): JSONObject {
        val json = JSONObject()

        json.put(jName, customerName)
        json.put(jDescription, customerDescription)

        json.put(jCreditLimit, customerCreditLimit)

        json.put(jContactName, customerContactName)
        json.put(jPhone, customerPhone)
        json.put(jEmail, customerEmail)

        json.put(jStreet, customerStreet)
        json.put(jCity, customerCity)
        json.put(jZipCode, customerZipCode)
        json.put(jCountry, customerCountry)

        json.put(jTurnover, customerTurnover)
        json.put(jTurnoverDelta, customerTurnoverDelta)
        json.put(jTurnoverMM, customerTurnoverMM)
        json.put(jTurnoverYY, customerTurnoverYY)
        json.put(jTurnoverDeltaYY, customerTurnoverDeltaYY)

        json.put(jFactualTurnover, customerFactualTurnover)
        json.put(jLastOrderDate, customerLastOrderDate)
        json.put(jLastOrderAmount, customerLastOrderAmount)

        json.put(jAppEmailForward, appEmailForward)
        json.put(jAppComment, appComment)

        json.put(jRegistrationNo, registrationNo)
        json.put(jLegalEntityCode, legalEntityCode)
        json.put(jLegalEntityVatCode, legalEntityVatCode)
        json.put(jLegalAddress, legalAddress)

        json.put(jShippingStreet, shippingStreet)
        json.put(jShippingCity, shippingCity)
        json.put(jShippingZipCode, shippingZipCode)
        json.put(jShippingCountry, shippingCountry)
        json.put(jOtherPhone, otherPhone)
        json.put(jWarehouseId, warehouseId)

        // The BigDecimal is put as a Number, so it is written unquoted.
        json.put(jMinOrderSum, minOrderSum)

        //region payment info
        json.put(jCreditLimit, customerCreditLimit)
        json.put(jDebt, customerDebt)
        json.put(jOutdatedDebt, customerOutdatedDebt)
        json.put(jDebtDelta, customerDebtDelta)
        json.put(jLastPaymentDate, customerLastPaymentDate)
        json.put(jLastPaymentAmount, customerLastPaymentAmount)
        json.put(jOverdueDebt, overdueDebt)
        json.put(jTwoWeekDebt, twoWeekDebt)
        json.put(jMonthDebt, monthDebt)
        json.put(jMoreThanMonthDebt, moreThanMonthDebt)
        json.put(jDebtAgeDays, debtAgeDays)
        json.put(jPaymentDeferralTerm, paymentDeferralTerm)
        //endregion

        json.put(jSupplyScheduleFrozenComfirmed, supplyScheduleFrozenComfirmed)
        json.put(jSupplyScheduleFrozenComfirmedDate, supplyScheduleFrozenComfirmedDate)
        json.put(jSupplyScheduleCoolComfirmed, supplyScheduleCoolComfirmed)
        json.put(jSupplyScheduleCoolComfirmedDate, supplyScheduleCoolComfirmedDate)
        json.put(jSupplyScheduleFrozenRq, supplyScheduleFrozenRq)
        json.put(jSupplyScheduleFrozenRqDate, supplyScheduleFrozenRqDate)
        json.put(jSupplyScheduleCoolRq, supplyScheduleCoolRq)
        json.put(jSupplyScheduleCoolRqDate, supplyScheduleCoolRqDate)

        json.put(jLocationLat, locationLat)
        json.put(jLocationLong, locationLong)

        json.put(jWorkTime, workTime)
        json.put(jPostpone, postpone)

        json.put(jPaymentMethod, paymentMethod)
        json.put(jOrderSubmitForm, orderSubmitForm)

        json.put(jType, type)

        json.put(jTaraBalance, taraBalance)

        json.put(jIsSystemic, isSystemic)
        json.put(jLevelNo, levelNo)
        json.put(jChainId, chainId)

        json.put(jPaymentTermsCode, paymentTermsCode)
        json.put(jPaymentTermsDescription, paymentTermsDescription)
        json.put(jEmergencyEmail, emergencyEmail)
        json.put(jCustomerIdEx, customerIdEx)

        return json
    }

    /**
     * Display name: "-" for a null or empty name, otherwise the name itself.
     */
    fun getCustName():String{
        return when((customerName==null || customerName?.length==0)){
            true -> "-"
            else-> customerName!!
        }
    }

    /**
     * Queues the content-provider operations that store this customer. With isPartialUpdate set, a
     * delete of the row with this customerId comes first, so the insert does not collide with the
     * unique index on customer_id. Without it only the insert is queued, and the id must not
     * already be stored. customerId must be non-null here, which validate checks. withYieldAllowed
     * lets the provider yield its transaction between operations while a long batch is applied.
     */
    override fun getBatch(context: Context): ArrayList<ContentProviderOperation> {
        val batch = ArrayList<ContentProviderOperation>()
        if (isPartialUpdate) {
            var operation = ContentProviderOperation.newDelete(CONTENT_URI)
            operation.withSelection(Columns.CUSTOMER_ID + "=?", arrayOf(customerId!!))
            operation.withYieldAllowed(true)
            batch.add(operation.build())
        }

        var operation = ContentProviderOperation.newInsert(CONTENT_URI)
        operation.withValues(contentValues)
        operation.withYieldAllowed(true)
        batch.add(operation.build())

        return batch
    }

    /**
     * Accepts the customer only when it has a non-empty id, the value that getBatch and the unique
     * index rely on.
     */
    override fun validate(context: Context): Boolean {
        return (customerId != null && customerId!!.isNotEmpty())
    }

    /**
     * Multi-line dump of the main properties for logging, followed by the base class's own
     * toString.
     */
    override fun toString(): String {
        return (javaClass.simpleName
                + "{\n customerId=" + customerId
                + ",\n customerBlocked=" + customerBlocked
                + ",\n customerName=" + customerName
                + ",\n customerDescription=" + customerDescription
                + ",\n customerContactName=" + customerContactName
                + ",\n customerPhone=" + customerPhone
                + ",\n customerEmail=" + customerEmail

                + ",\n customerFactualTurnover=" + customerFactualTurnover
                + ",\n customerTurnover=" + customerTurnover
                + ",\n customerTurnoverDelta=" + customerTurnoverDelta
                + ",\n customerTurnoverMM=" + customerTurnoverMM
                + ",\n customerTurnoverYY=" + customerTurnoverYY
                + ",\n customerTurnoverDeltaYY=" + customerTurnoverDeltaYY
                + ",\n customerLastOrderDate=" + customerLastOrderDate
                + ",\n customerLastOrderAmount=" + customerLastOrderAmount

                + ",\n customerLogo=" + customerLogo
                + ",\n customerEquipment=" + customerEquipmentCount
                + ",\n customerStreet=" + customerStreet
                + ",\n customerCity=" + customerCity
                + ",\n customerZipCode=" + customerZipCode
                + ",\n customerCountry=" + customerCountry

                + ",\n registrationNo=" + registrationNo
                + ",\n legalEntityCode=" + legalEntityCode
                + ",\n legalEntityVatCode=" + legalEntityVatCode
                + ",\n shippingStreet=" + shippingStreet
                + ",\n shippingCity=" + shippingCity
                + ",\n shippingCountry=" + shippingCountry
                + ",\n shippingZipCode=" + shippingZipCode
                + ",\n warehouseId=" + warehouseId
                + ",\n minOrderSum=" + minOrderSum
                + ",\n appEmailForward=" + appEmailForward
                + ",\n appComment=" + appComment

                + ",\n supplyScheduleFrozenComfirmed=" + supplyScheduleFrozenComfirmed
                + ",\n supplyScheduleFrozenComfirmedDate=" + supplyScheduleFrozenComfirmedDate
                + ",\n supplyScheduleCoolComfirmed=" + supplyScheduleCoolComfirmed
                + ",\n supplyScheduleCoolComfirmedDate=" + supplyScheduleCoolComfirmedDate
                + ",\n supplyScheduleFrozenRq=" + supplyScheduleFrozenRq
                + ",\n supplyScheduleFrozenRqDate=" + supplyScheduleFrozenRqDate
                + ",\n supplyScheduleCoolRq=" + supplyScheduleCoolRq
                + ",\n supplyScheduleCoolRqDate=" + supplyScheduleCoolRqDate

                + ",\n customerCreditLimit=" + customerCreditLimit
                + ",\n customerDebt=" + customerDebt
                + ",\n customerOutdatedDebt=" + customerOutdatedDebt
                + ",\n customerDebtDelta=" + customerDebtDelta
                + ",\n customerLastPaymentDate=" + customerLastPaymentDate
                + ",\n customerLastPaymentAmount=" + customerLastPaymentAmount
                + ",\n customerLastVisitDate=" + customerLastVisitDate
                + ",\n overdueDebt=" + overdueDebt
                + ",\n twoWeekDebt=" + twoWeekDebt
                + ",\n monthDebt=" + monthDebt
                + ",\n moreThanMonthDebt=" + moreThanMonthDebt
                + ",\n debtAgeDays=" + debtAgeDays
                + ",\n paymentDeferralTerm=" + paymentDeferralTerm

                + ",\n locationLat=" + locationLat
                + ",\n locationLong=" + locationLong

                + ",\n workTime=" + workTime
                + ",\n postpone=" + postpone

                + ",\n paymentMethod=" + paymentMethod
                + ",\n orderSubmitForm=" + orderSubmitForm
                + ",\n type=" + type

                + ",\n taraBalance=" + taraBalance

                + ",\n isSystemic=" + isSystemic

                + ",\n costumerPaymentTermsCode=" + paymentTermsCode
                + ",\n paymentTermsDescription=" + paymentTermsDescription
                + ",\n emergencyEmail=" + emergencyEmail
                + "} "
                + super.toString())
    }

    /**
     * Column names of the customer table. Every name except created, modified, sync_required,
     * update_required and _id starts with customer_. The schema, fillContentValues and
     * newInstance(Cursor) all pair a property with its column through these constants.
     */
    class Columns private constructor() : DbModel.Columns() {

        companion object {
            /**
             * Created and modified are INTEGER columns with no default; the two flags below
             * default to 0 in the schema.
             */
            val CREATED = "created"

            val MODIFIED = "modified"

            val SYNC_REQUIRED = "sync_required"

            val UPDATE_REQUIRED = "update_required"

            /**
             * Declared INTEGER PRIMARY KEY, so it aliases SQLite's rowid and gets a value on each
             * insert.
             */
            val _ID = "_id"

            /**
             * Also the single column of the current-customer table, and the column that carries
             * the unique index.
             */
            val CUSTOMER_ID = "customer_id"

            val BLOCKED = "customer_blocked"

            val CUSTOMER_NAME = "customer_customer_name"

            val DESCRIPTION = "customer_description"

            val CONTACT_NAME = "customer_contact_name"

            val PHONE = "customer_phone"

            val EMAIL = "customer_email"

            val TURNOVER = "customer_turnover"

            val TURNOVER_DELTA = "customer_turnover_delta"

            val TURNOVER_MM = "customer_turnover_mm"

            val TURNOVER_YY = "customer_turnover_yy"

            val TURNOVER_DELTA_YY = "customer_turnover_delta_yy"

            val FACTUAL_TURNOVER = "customer_factual_turnover"

            val LAST_ORDER_DATE = "customer_last_order_date"

            val LAST_ORDER_AMOUNT = "customer_last_order_amount"

            val LOGO = "customer_logo"

            val EQUIPMENT_COUNT = "customer_equipment_count"

            val STREET = "customer_street"

            val CITY = "customer_city"

            val ZIP_CODE = "customer_zip_code"

            val COUNTRY = "customer_country"

            val REGISTRATION_NO = "customer_registration_no"

            val LEGAL_ENTITY_CODE = "customer_legal_entity_code"

            val LEGAL_ENTITY_VAT_CODE = "customer_legal_entity_vat_code"

            val LEGAL_ADDRESS = "customer_legal_address"

            val SHIPPING_STREET = "customer_shipping_street"

            val SHIPPING_CITY = "customer_shipping_city"

            val SHIPPING_COUNTRY = "customer_shipping_zipCode"

            val SHIPPING_ZIP_CODE = "customer_shipping_country"

            val OTHER_PHONE = "customer_other_phone"

            val WAREHOUSE_ID = "customer_warehouse_id"

            val MINORDERSUM = "customer_minordersum"

            val APP_EMAIL_FORWARD = "customer_app_email_forward"

            val APP_COMMENT = "customer_app_comment"

            val SUPPLY_SCHEDULE_FROZEN_COMFIRMED = "customer_supply_schedule_frozen_comfirmed"

            val SUPPLY_SCHEDULE_FROZEN_COMFIRMED_DATE = "customer_supply_schedule_frozen_comfirmed_date"

            val SUPPLY_SCHEDULE_COOL_COMFIRMED = "customer_supply_schedule_cool_comfirmed"

            val SUPPLY_SCHEDULE_COOL_COMFIRMED_DATE = "customer_supply_schedule_cool_comfirmed_date"

            val SUPPLY_SCHEDULE_FROZEN_RQ = "customer_supply_schedule_frozen_rq"

            val SUPPLY_SCHEDULE_FROZEN_RQ_DATE = "customer_supply_schedule_frozen_rq_date"

            val SUPPLY_SCHEDULE_COOL_RQ = "customer_supply_schedule_cool_rq"

            val SUPPLY_SCHEDULE_COOL_RQ_DATE = "customer_supply_schedule_cool_rq_date"

            val CREDIT_LIMIT = "customer_credit_limit"

            val DEBT = "customer_debt"

            val OUTDATED_DEBT = "customer_outdated_debt"

            val DEBT_DELTA = "customer_debt_delta"

            val LAST_PAYMENT_DATE = "customer_last_payment_date"

            val LAST_PAYMENT_AMOUNT = "customer_last_payment_amount"

            val LAST_VISIT_DATE = "customer_last_activity_date"

            val OVERDUE_DEBT = "customer_overdue_debt"

            val TWO_WEEK_DEBT = "customer_two_week_debt"

            val MONTH_DEBT = "customer_month_debt"

            val MORE_THAN_MONTH_DEBT = "customer_more_than_month_debt"

            val DEBT_AGE_DAYS = "customer_debt_age_days"

            val PAYMENT_DEFERRAL_TERM = "customer_payment_deferral_term"

            val LOCATION_LAT = "customer_location_lat"

            val LOCATION_LONG = "customer_location_long"

            val WORK_TIME = "customer_work_time"

            val POSTPONE = "customer_postpone"

            val PAYMENT_METHOD = "customer_payment_method"

            val ORDER_SUBMIT_FORM = "customer_order_submit_form"

            val TYPE = "customer_type"

            val IS_SYSTEMIC = "customer_is_systemic"

            val LEVEL_NO = "customer_level"

            val CHAIN_ID = "customer_chain_id"

            val WAS_EQUIPMENT_CHANGE = "customer_was_equipment_change"

            val TARA_BALANCE = "customer_tara_balance"

            val PAYMENT_TERMS_CODE = "customer_payment_terms_code"

            val PAYMENT_TERMS_DESCRIPTION = "customer_payment_terms_description"

            val EMERGENCY_EMAIL = "customer_emergency_email"

            val CUSTOMER_ID_EX = "customer_customer_id_ex"

            /**
             * Five fixed extra-info slots, numbered 0 to 4 to match list positions in
             * fillContentValues and newInstance(Cursor). A sixth entry would need new constants
             * here, a column in the schema and a branch in each of the when blocks.
             */
            val EXTRA_INFO_TITLE0 = "customer_exinfo_title0"

            val EXTRA_INFO_VALUE0 = "customer_exinfo_value0"

            val EXTRA_INFO_TYPE0 = "customer_exinfo_type0"

            val EXTRA_INFO_TITLE1 = "customer_exinfo_title1"

            val EXTRA_INFO_VALUE1 = "customer_exinfo_value1"

            val EXTRA_INFO_TYPE1 = "customer_exinfo_type1"

            val EXTRA_INFO_TITLE2 = "customer_exinfo_title2"

            val EXTRA_INFO_VALUE2 = "customer_exinfo_value2"

            val EXTRA_INFO_TYPE2 = "customer_exinfo_type2"

            val EXTRA_INFO_TITLE3 = "customer_exinfo_title3"

            val EXTRA_INFO_VALUE3 = "customer_exinfo_value3"

            val EXTRA_INFO_TYPE3 = "customer_exinfo_type3"

            val EXTRA_INFO_TITLE4 = "customer_exinfo_title4"

            val EXTRA_INFO_VALUE4 = "customer_exinfo_value4"

            val EXTRA_INFO_TYPE4 = "customer_exinfo_type4"
        }
    }
}
