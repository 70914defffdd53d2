/*
 * Reads and writes the app's local sales data through the content resolver, and uses the database
 * handle from DataProvider.getDataBaseAccess for joins, sums and some direct writes. The data
 * covers customers, activities, orders and their lines, pricebooks, merchandising checks,
 * questionnaires, documents, autocomplete values and the location log. The object keeps no state
 * beyond its log tag, so each method stands alone on the Context it is given. Order editing
 * follows a chain: getOrderProgress or newOrder supplies an order whose status is NULL.
 * updateProductOrder then deletes or upserts one line and recomputes the order header with
 * updateOrder followed by updateOrderSqlOnly. Many readers throw NullPointerException when the
 * provider returns a null cursor, while the order-total and merchandising-answer writers catch and
 * log their errors instead.
 */
package lt.cyvania.mobilesalesman.data.providers

import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.location.Location
import android.net.Uri
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Calendar
import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.SyncService
import lt.cyvania.mobilesalesman.auth.Auth
import lt.cyvania.mobilesalesman.data.models.CustomersView
import lt.cyvania.mobilesalesman.data.models.MSMActivity
import lt.cyvania.mobilesalesman.data.models.MSMAutoComplete
import lt.cyvania.mobilesalesman.data.models.MSMCompetitor
import lt.cyvania.mobilesalesman.data.models.MSMCustomer
import lt.cyvania.mobilesalesman.data.models.MSMCustomerPricebook
import lt.cyvania.mobilesalesman.data.models.MSMCustomerRelation
import lt.cyvania.mobilesalesman.data.models.MSMDocument
import lt.cyvania.mobilesalesman.data.models.MSMEquipment
import lt.cyvania.mobilesalesman.data.models.MSMInventory
import lt.cyvania.mobilesalesman.data.models.MSMLocationLog
import lt.cyvania.mobilesalesman.data.models.MSMMerchandising
import lt.cyvania.mobilesalesman.data.models.MSMMerchandisingAnswer
import lt.cyvania.mobilesalesman.data.models.MSMMerchandisingProduct
import lt.cyvania.mobilesalesman.data.models.MSMMessage
import lt.cyvania.mobilesalesman.data.models.MSMOrder
import lt.cyvania.mobilesalesman.data.models.MSMOrderProduct
import lt.cyvania.mobilesalesman.data.models.MSMPricebook
import lt.cyvania.mobilesalesman.data.models.MSMPricebookProduct
import lt.cyvania.mobilesalesman.data.models.MSMProduct
import lt.cyvania.mobilesalesman.data.models.MSMProductCategory
import lt.cyvania.mobilesalesman.data.models.MSMProductTags
import lt.cyvania.mobilesalesman.data.models.MSMQuestionnaire
import lt.cyvania.mobilesalesman.data.models.MSMQuestionnaireQuestion
import lt.cyvania.mobilesalesman.data.models.MSMQuestionnaireQuestionAnswer
import lt.cyvania.mobilesalesman.data.models.MSMQuestionnaireReport
import lt.cyvania.mobilesalesman.data.models.MSMReportResend
import lt.cyvania.mobilesalesman.data.models.OrdersView
import lt.cyvania.mobilesalesman.data.models.PricebookProductView
import lt.cyvania.mobilesalesman.data.models.PricebooksCustomerView
import lt.cyvania.mobilesalesman.data.models.ProductInfoDocPrices
import lt.cyvania.mobilesalesman.helpers.LocationUpdatesHelper
import lt.cyvania.mobilesalesman.helpers.TimeHelper
import lt.cyvania.mobilesalesman.system.configurations.CRMConfig
import lt.cyvania.mobilesalesman.system.configurations.Globals
import lt.cyvania.mobilesalesman.system.configurations.Settings
import lt.cyvania.utils.AppCursor
import lt.cyvania.utils.AppLog
import lt.cyvania.utils.AppString


// Database helpers for customers, equipment, activities and orders.
object AppDB {

    /**
     * Simple class name, used as the tag of the "+++" and "---" entry and exit traces written
     * through AppLog.fd.
     */
    private val TAG = AppDB::class.java.simpleName

    /**
     * Recomputes LAST_VISIT_DATE for every customer row. A correlated subquery picks the
     * START_DATE of that customer's newest activity of type MEETING with status MEETING_HELD. Each
     * result is then written back with one content-resolver update per customer. A customer with
     * no held meeting gets a NULL subquery result, so NULL is written and any earlier date is
     * cleared.
     */
    fun updateCustomersLastVisitDate(context: Context) {
        AppLog.fd(TAG, "updateCustomersLastVisitDate+++")

        val filterSql =

            "SELECT c." + MSMCustomer.Columns.CUSTOMER_ID + " as CUST_ID, " +
                    " (SELECT a." + MSMActivity.Columns.START_DATE +
                    "        FROM " + MSMActivity.TABLE_NAME + " a " +
                    "        WHERE a." + MSMActivity.Columns.CUSTOMER_ID + " = c." + MSMCustomer.Columns.CUSTOMER_ID +
                    " AND a." + MSMActivity.Columns.TYPE + " = '" + MSMActivity.Types.MEETING + "' " +
                    " AND a." + MSMActivity.Columns.STATUS + " = '" + MSMActivity.Statuses.MEETING_HELD + "' " +
                    " ORDER BY a." + MSMActivity.Columns.START_DATE + " DESC " +
                    " LIMIT 1 " +
                    " ) as LAST_VISIT_DATE " +
                    "    FROM " + MSMCustomer.TABLE_NAME + " c "


        // The read goes straight to the database, bypassing the provider. The writes below go
        // through the resolver, so observers of the customer URI are still notified.
        val cursor = DataProvider.getDataBaseAccess(context).rawQuery(filterSql, null)

        // rawQuery is forced non-null here. An empty customer table skips the loop and only closes
        // the cursor.
        if (cursor!!.moveToFirst()) {
            do {

                val customerId = AppCursor.getString(cursor, "CUST_ID")
                val lastVisitDate = AppCursor.getString(cursor, "LAST_VISIT_DATE")

                // A NULL customer id aborts the whole pass. Customers already handled keep their
                // new dates, because each update is a separate resolver call with no enclosing
                // transaction.
                if (customerId == null) {
                    throw NullPointerException()
                }
                // Rows whose id is the empty string are skipped rather than written.
                if (customerId.length != 0) {

                    val newCustomerValues = ContentValues()
                    newCustomerValues.put(MSMCustomer.Columns.LAST_VISIT_DATE, lastVisitDate)

                    context.contentResolver.update(
                        MSMCustomer.CONTENT_URI, newCustomerValues, MSMCustomer.Columns.CUSTOMER_ID + "= ? ", arrayOf(customerId))
                }
            } while (cursor.moveToNext())
        }

        cursor.close()
        AppLog.fd(TAG, "updateCustomersLastVisitDate---")
    }

    /**
     * Returns the first CustomersView row whose CUSTOMER_ID equals the argument, or null when no
     * row matches. A null argument returns null without querying. A null cursor from the provider
     * raises NullPointerException.
     */
    fun getCustomerById(context: Context, customerID: String?): CustomersView? {

        var model: CustomersView? = null

        if (customerID == null) {
            return model
        }

        val cursor = context.contentResolver.query(
            CustomersView.CONTENT_URI, arrayOf("*"),
            CustomersView.Columns.CUSTOMER_ID + "= ?", arrayOf(customerID), null
        )
        if (cursor == null) {
            throw NullPointerException()
        }

        if (cursor.moveToFirst()) {
            model = CustomersView.newInstance(cursor)
        }
        cursor.close()

        return model
    }

    /**
     * Counts equipment rows per EQUIPMENT.CUSTOMER_ID and writes each count into the customer's
     * EQUIPMENT_COUNT. For example, three equipment rows for one customer yield EQP_CNT "3", which
     * is stored as a string value. Customers with no equipment form no group, so their stored
     * count is left as it was rather than set to zero.
     */
    fun updateCustomersEquipmentCounts(context: Context) {
        val filterSql =
            "SELECT " + MSMEquipment.Columns.CUSTOMER_ID + " as CUST_ID, " +
                    "count(*) as EQP_CNT " +
                    "FROM " + MSMEquipment.TABLE_NAME + " " +
                    "GROUP BY " + MSMEquipment.Columns.CUSTOMER_ID

        val cursor = DataProvider.getDataBaseAccess(context).rawQuery(filterSql, null)

        if (cursor!!.moveToFirst()) {
            do {

                val customerId = AppCursor.getString(cursor, "CUST_ID")
                val customerEquipmentCount = AppCursor.getString(cursor, "EQP_CNT")

                // Equipment rows without a customer id form a group whose CUST_ID is NULL.
                // Reaching that group throws here and ends the pass; groups already written stay
                // updated.
                if (customerId == null) {
                    throw NullPointerException()
                }
                if (customerId.length != 0) {

                    val newCustomerValues = ContentValues()
                    newCustomerValues.put(MSMCustomer.Columns.EQUIPMENT_COUNT, customerEquipmentCount)

                    context.contentResolver.update(
                        MSMCustomer.CONTENT_URI, newCustomerValues, MSMCustomer.Columns.CUSTOMER_ID + "= ? ", arrayOf(customerId))
                }
            } while (cursor.moveToNext())
        }

        cursor.close()
    }

    /**
     * Returns "" when no customer is found, including when the id is null. When the customer
     * exists but its level number is null, it throws NullPointerException instead of returning "".
     */
    fun getCustomerLevelNo(context: Context, customerID: String?): String {
        var levelNo = ""
        val customer = getCustomerById(context, customerID)

        if (customer != null) {
            levelNo = customer.customerLevelNo ?: throw NullPointerException()
        }

        return levelNo
    }

    /**
     * Same lookup as getCustomerById, but it reads the raw customer table into an MSMCustomer and
     * requires a non-null id.
     */
    fun getMSMCustomerById(context: Context, customerID: String): MSMCustomer? {

        var model: MSMCustomer? = null

        val cursor = context.contentResolver.query(
            MSMCustomer.CONTENT_URI, arrayOf("*"),
            MSMCustomer.Columns.CUSTOMER_ID + "= ?", arrayOf(customerID), null
        )
        if (cursor == null) {
            throw NullPointerException()
        }

        if (cursor.moveToFirst()) {
            model = MSMCustomer.newInstance(cursor)
        }
        cursor.close()

        return model
    }


    /**
     * The id is concatenated into the selection. A null id produces "_id=null", which matches no
     * row in SQLite, so the result is null rather than an exception.
     */
    fun getActivityByAutoIncrementId(context: Context, autoIncrementID: Long?): MSMActivity? {
        AppLog.fd(TAG, "getActivityByAutoIncrementId+++")

        var model: MSMActivity? = null

        val cursor = context.contentResolver.query(
            MSMActivity.CONTENT_URI, arrayOf("*"),
            MSMActivity.Columns._ID + "=" + autoIncrementID, null, null
        )
        if (cursor == null) {
            throw NullPointerException()
        }

        if (cursor.moveToFirst()) {
            model = MSMActivity.newInstance(cursor)
        }
        cursor.close()

        AppLog.fd(TAG, "getActivityByAutoIncrementId---")
        return model
    }

    /**
     * Soft delete: the row stays in the table. Its deleted flag is set to 2 when the removal comes
     * from the route and to 1 otherwise, it is marked as needing an update, and its full value set
     * is written back through the item URI. When no activity has that id, nothing is written.
     */
    fun deleteActivity(context: Context, autoIncrementID: Long?, deleteFromRoute: Boolean) {
        AppLog.fd(TAG, "deleteActivity+++")

        // The item URI is built from the raw id before the lookup. A null id yields a path ending
        // in "null", but the lookup then finds nothing, so the URI is never used.
        val deleteUri = Uri.parse(MSMActivity.CONTENT_URI.toString() + "/" + autoIncrementID)
        val activity = getActivityByAutoIncrementId(context, autoIncrementID)

        if (activity != null) {
            activity.setUpdateRequired(true)
            activity.activityIsDeleted = if (deleteFromRoute) 2 else 1
            context.contentResolver.update(deleteUri, activity.contentVals, null, null)
        }

        AppLog.fd(TAG, "deleteActivity---")
    }

    /**
     * Counts activities starting today that are still planned (call, meeting or task). Both sides
     * of BETWEEN are compared as epoch seconds from strftime('%s'). The window runs from today's
     * DATE() to DATE() plus one day, and both ends are inclusive, so a start exactly at the next
     * midnight is counted too.
     */
    fun getTodayActivityCount(context: Context): Int {
        AppLog.fd(TAG, "getTodayActivityCount+++")

        var filterSql =
            "strftime('%s', " + MSMActivity.Columns.START_DATE + ") BETWEEN " +
                    "strftime('%s', DATE('" + TimeHelper.getNowDate(TimeHelper.DATE_FORMAT_SHORT) + "')) AND " +
                    "strftime('%s', DATE('" + TimeHelper.getNowDate(TimeHelper.DATE_FORMAT_SHORT) + "', '+1 day'))"

        filterSql += " AND (" + MSMActivity.Columns.STATUS + " = '" + MSMActivity.Statuses.CALL_PLANNED + "'" +
                " OR " + MSMActivity.Columns.STATUS + " = '" + MSMActivity.Statuses.MEETING_PLANNED + "'" +
                " OR " + MSMActivity.Columns.STATUS + " = '" + MSMActivity.Statuses.TASK_PLANNED + "')"

        // All columns are fetched, but only the row count is read.
        val cursor = context.contentResolver.query(
            MSMActivity.CONTENT_URI,
            arrayOf("*"),
            filterSql,
            null,
            null)
        if (cursor == null) {
            throw NullPointerException()
        }
        val totalCount = cursor.count
        cursor.close()

        AppLog.fd(TAG, "getTodayActivityCount---")
        return totalCount
    }

    /**
     * Returns the customer's activity with the latest START_DATE inside today's window, optionally
     * limited to one type. There is no status filter, so completed activities of today are
     * returned as well. LIMIT 1 rides on the sort-order string, which depends on the provider
     * placing the sort order last in the generated SQL.
     */
    fun getPlannedActivity(context: Context, customerID: String,
                           type: String): MSMActivity? {

        AppLog.fd(TAG, "getPlannedActivity+++")

        var model: MSMActivity? = null

        var typeSql = ""
        // Arguments must stay in placeholder order: the customer id for the first "?", then the
        // type when typeSql adds its "?".
        val selectionArgs = mutableListOf(customerID)

        val filterSql = "strftime('%s', DATETIME(" + MSMActivity.Columns.START_DATE + ")) BETWEEN " +
                "strftime('%s', DATETIME('" + TimeHelper.getNowDate(TimeHelper.DATE_FORMAT_SHORT) + "')) AND " +
                "strftime('%s', DATETIME('" + TimeHelper.getNowDate(TimeHelper.DATE_FORMAT_SHORT) + "', '+1 day')) "

        // An empty type leaves out the type filter, so an activity of any type can be returned.
        if (!AppString.isEmpty(type)) {
            typeSql += " AND " + MSMActivity.Columns.TYPE + " = ?"
            selectionArgs.add(type)
        }

        val cursor =
            context.contentResolver.query(
                MSMActivity.CONTENT_URI, arrayOf("*"),
                MSMActivity.Columns.CUSTOMER_ID + " = ? AND " +
                        filterSql + typeSql, selectionArgs.toTypedArray(),
                MSMActivity.Columns.START_DATE + " " + Globals.SORT_DESC + " LIMIT 1"
            )
        if (cursor == null) {
            throw NullPointerException()
        }

        if (cursor.moveToFirst()) {
            model = MSMActivity.newInstance(cursor)
        }
        cursor.close()

        AppLog.fd(TAG, "getPlannedActivity---")
        return model
    }

    /**
     * True when getPlannedActivity finds any activity for the customer today, with the same type
     * handling and no status check.
     */
    fun isActivityPlanned(context: Context, customerID: String, type: String): Boolean {
        AppLog.fd(TAG, "isActivityPlanned")
        return getPlannedActivity(context, customerID, type) != null
    }

    /**
     * Updates every activity row whose ACTIVITY_ID equals the string and returns the number of
     * rows the provider reports as changed; 0 means no such activity.
     */
    fun updateActivity(context: Context, activityID: String, values: ContentValues): Int {
        AppLog.fd(TAG, "updateActivity(1)")

        return context.contentResolver.update(MSMActivity.CONTENT_URI,
            values, MSMActivity.Columns.ACTIVITY_ID + "= ?", arrayOf(activityID))
    }

    /**
     * Writes the model's full content value set over the row that has the model's activityId.
     */
    fun updateActivity(context: Context, activity: MSMActivity): Int {
        AppLog.fd(TAG, "updateActivity")

        val contentValues = activity.contentVals
        val activityID = activity.activityId

        return updateActivity(context, activityID, contentValues)
    }

    /**
     * Creates and saves an activity stamped with the current time for the customer, then requests
     * a send-only sync. An empty type is stored as TASK. The subject is formatted from a string
     * resource with a type title and the customer's name. shouldFinishActivity chooses completed
     * over planned status.
     */
    fun newGeneratedActivity(context: Context, customerID: String,
                             type: String, shouldFinishActivity: Boolean): MSMActivity {

        AppLog.fd(TAG, "newGeneratedActivity+++")

        val activity = MSMActivity()
        activity.setSyncRequired(true)
        activity.activityCustomerId = customerID

        activity.activityStartDate = TimeHelper.getNowDate()
        activity.activityEndDate = TimeHelper.getNowDate()

        // The stored type and the title chosen below are decided separately. A non-empty type
        // other than CALL, MEETING or TASK is stored as given but keeps the default title.
        activity.activityType = if (AppString.isEmpty(type)) MSMActivity.Types.TASK else type

        var typeTitle =
            context.getString(R.string.activity_default_type)
        if (!AppString.isEmpty(type)) {
            if (type == MSMActivity.Types.CALL) {
                typeTitle =
                    context.getString(R.string.activity_type_call)
            } else if (type == MSMActivity.Types.MEETING) {
                typeTitle =
                    context.getString(R.string.activity_type_meeting)
            } else if (type == MSMActivity.Types.TASK) {
                typeTitle =
                    context.getString(R.string.activity_type_task)
            }
        }

        // The customer lookup happens before the insert, so a missing customer throws and nothing
        // is saved or synced.
        val customer = getMSMCustomerById(context, customerID)
        if (customer == null) {
            throw NullPointerException()
        }
        activity.activitySubject = context.getString(
            R.string.activity_generated_subject, typeTitle, customer.customerName)
        activity.activityComment = context.getString(R.string.activity_generated_comment)

        // setCompletedStatus takes the context while setPlannedStatus does not. Either way, the
        // status must be set before contentVals is read for the insert.
        if (shouldFinishActivity) {
            activity.setCompletedStatus(context)
        } else {
            activity.setPlannedStatus()
        }

        // The insert result is not read back. The returned model is the in-memory object, not a
        // reloaded row.
        context.contentResolver.insert(MSMActivity.CONTENT_URI, activity.contentVals)
        // The sync is started only after the insert, so the new row is present when the send-only
        // sync runs.
        SyncService.startSyncSendOnly(context, "AppDB::newGeneratedActivity", false)

        AppLog.fd(TAG, "newGeneratedActivity---")
        return activity
    }

    /**
     * Returns the first order whose ORDER_ID matches, or null. A null cursor raises
     * NullPointerException.
     */
    fun getOrderById(context: Context, orderID: String): MSMOrder? {

        AppLog.fd(TAG, "getOrderById+++")

        var model: MSMOrder? = null

        val cursor = context.contentResolver.query(
            MSMOrder.CONTENT_URI, arrayOf("*"),
            MSMOrder.Columns.ORDER_ID + "= ?", arrayOf(orderID), null
        )
        if (cursor == null) {
            throw NullPointerException()
        }

        if (cursor.moveToFirst()) {
            model = MSMOrder.newInstance(cursor)
        }
        cursor.close()

        AppLog.fd(TAG, "getOrderById---")
        return model
    }

    /**
     * Builds price rows from the customer's newest order of type "Prices change", taking the
     * highest _ID as newest. Each line of that order is paired with its product row. Lines whose
     * product is missing are skipped. A null or empty customer id, no such order, or an order with
     * no lines each return an empty list.
     */
    fun getLastPriceChangeProductsByCustomerId(context: Context, customerID: String?): ArrayList<ProductInfoDocPrices> {
        AppLog.fd(TAG, "getLastPriceChangeProductsByCustomerId+++")

        var prices: ProductInfoDocPrices
        var msmOrderProduct: MSMOrderProduct
        val orderList = ArrayList<ProductInfoDocPrices>()

        if (customerID == null || customerID.isEmpty()) return orderList

        // The order type is bound as a fixed string, and sorting by _ID descending puts the most
        // recently inserted matching order first.
        val orderCursor = context.contentResolver.query(OrdersView.CONTENT_URI, arrayOf("*"), OrdersView.Columns.CUSTOMER_ID + "=? AND " + OrdersView.Columns.ORDER_TYPE + "=?", arrayOf(customerID, "Prices change"), OrdersView.Columns._ID + " DESC")
        if (orderCursor == null || orderCursor.count < 1) {
            orderCursor?.close()
            return orderList
        }

        // Only the first row is used; older price-change orders are ignored.
        orderCursor.moveToFirst()
        val order = OrdersView.newInstance(orderCursor)

        val cursor = context.contentResolver.query(MSMOrderProduct.CONTENT_URI, arrayOf("*"), MSMOrderProduct.Columns.ORDER_ID + "=?", arrayOf(order.orderId.toString()), null)
        if (cursor == null || cursor.count < 1) {
            cursor?.close()
            orderCursor.close()
            return orderList
        }

        cursor.moveToFirst()
        do {

            msmOrderProduct = MSMOrderProduct.newInstance(cursor)

            // The product id is concatenated. A null id gives "=null", which matches nothing, so
            // that line is skipped.
            val productCursor = context.contentResolver.query(MSMProduct.CONTENT_URI, arrayOf("*"), MSMProduct.Columns.PRODUCT_ID + "=" + msmOrderProduct.productID, null, null)
            if (productCursor == null || productCursor.count == 0) {
                productCursor?.close()
                // In a do-while loop, continue jumps to the moveToNext() condition, so the loop
                // still advances to the next line after a skip.
                continue
            }

            productCursor.moveToFirst()

            val msmProduct = MSMProduct.newInstance(productCursor)
            prices = ProductInfoDocPrices()
            prices.eanCode = msmProduct.productBarcode1?.toString() ?: ""
            prices.name = msmOrderProduct.productName?.toString() ?: ""
            prices.netWeight = msmProduct.productWeight?.toString() ?: ""
            prices.baseUnit = msmProduct.productUnitsInPack?.toString() ?: ""

            // BigDecimal equals also compares scale. A stored 0.00 is therefore not equal to
            // BigDecimal(0) and takes the user-price branch, while null or a plain 0 falls back to
            // the list prices.
            if (msmOrderProduct.userPrice == null || msmOrderProduct.userPrice == BigDecimal(0)) {
                prices.unitPrice = msmOrderProduct.listPriceNoVat?.toString() ?: ""
                prices.unitPriceWithVat = msmOrderProduct.listPrice?.toString() ?: ""
            } else {
                prices.unitPrice = msmOrderProduct.userPrice?.toString() ?: ""
                prices.unitPriceWithVat = msmOrderProduct.userPriceWithVat?.toString() ?: ""
            }

            prices.code = msmProduct.productExId?.toString() ?: ""
            prices.type = if (msmProduct.productType == null) "" else msmProduct.productType.toString()
            orderList.add(prices)

            productCursor.close()

        } while (cursor.moveToNext())

        cursor.close()
        orderCursor.close()
        AppLog.fd(TAG, "getLastPriceChangeProductsByCustomerId---")

        return orderList
    }

    /**
     * Lists every product of the customer's default pricebook with the pricebook view's list price
     * and price with VAT. A null customer id throws. A customer without a default pricebook, or a
     * pricebook with no rows, gives an empty list.
     */
    fun getItemsFromDefaultPriceBook(context: Context, customerID: String?): ArrayList<ProductInfoDocPrices> {
        var productInfoDocPrices: ProductInfoDocPrices
        var msmProduct: MSMProduct
        var pricebookProductView: PricebookProductView
        val orderList = ArrayList<ProductInfoDocPrices>()

        if (customerID == null) throw NullPointerException()
        val customerPriceBookId: Long? = getDefaultCustomerPricebookId(context, customerID)
        if (customerPriceBookId == null) return orderList

        var cursor = context.contentResolver.query(PricebookProductView.CONTENT_URI, arrayOf("*"), PricebookProductView.Columns.PRICEBOOK_ID + "=" + customerPriceBookId, null, null)
        if (cursor == null || cursor.count < 1) {
            cursor?.close()
            return orderList
        }

        cursor.moveToFirst()
        do {
            pricebookProductView = PricebookProductView.newInstance(cursor)
            // Each pricebook row costs one extra product query. A pricebook row whose product no
            // longer exists throws and discards the whole list.
            msmProduct = getProductById(context, pricebookProductView.productId)
                ?: throw NullPointerException()

            productInfoDocPrices = ProductInfoDocPrices()
            productInfoDocPrices.eanCode = msmProduct.productBarcode1?.toString() ?: ""
            productInfoDocPrices.name = msmProduct.productName?.toString() ?: ""
            productInfoDocPrices.netWeight = msmProduct.productWeight?.toString() ?: ""
            productInfoDocPrices.baseUnit = msmProduct.productUnitsInPack?.toString() ?: ""
            productInfoDocPrices.unitPrice = pricebookProductView.pricebookProductListPrice?.toString() ?: ""
            productInfoDocPrices.unitPriceWithVat = pricebookProductView.unitPriceWithVat?.toString() ?: ""
            productInfoDocPrices.code = msmProduct.productExId?.toString() ?: ""
            productInfoDocPrices.type = if (msmProduct.productType == null) "" else msmProduct.productType.toString()

            orderList.add(productInfoDocPrices)
        } while (cursor.moveToNext())
        cursor.close()

        return orderList
    }

    /**
     * Counts the lines stored for the order, regardless of their quantities.
     */
    fun getOrderProductsCount(context: Context, orderID: String): Int {
        AppLog.fd(TAG, "getOrderProductsCount+++")

        val cursor = context.contentResolver.query(MSMOrderProduct.CONTENT_URI, arrayOf("*"), MSMOrderProduct.Columns.ORDER_ID + "=?", arrayOf(orderID), null)
        if (cursor == null) throw NullPointerException()

        val productCount = cursor.count
        cursor.close()

        AppLog.fd(TAG, "getOrderProductsCount---")

        return productCount
    }

    /**
     * Direct database read of the customer's check rows for one merchandising id. The array binds
     * the customer id before the merchandising id, matching the order of the placeholders.
     */
    fun getMerchandisingProducts(context: Context, merchandisingId: String, customerId: String): ArrayList<MSMMerchandisingProduct> {
        val productsMerchandising = ArrayList<MSMMerchandisingProduct>()

        val select = ("SELECT "
                + " * "
                + " FROM " + MSMMerchandisingProduct.TABLE_NAME
                + " WHERE "
                + MSMMerchandisingProduct.Columns.CUSTOMER_ID + "= ? AND "
                + MSMMerchandisingProduct.Columns.MERCHANDISING_ID + "= ?")
        val cursor = DataProvider.getDataBaseAccess(context).rawQuery(select, arrayOf(customerId, merchandisingId))

        if (cursor.moveToFirst()) {
            do {

                productsMerchandising.add(MSMMerchandisingProduct.newInstance(cursor))

            } while (cursor.moveToNext())
        }
        cursor.close()

        return productsMerchandising
    }

    /**
     * Returns every answer row stored for one merchandising product id, in the order the database
     * returns them.
     */
    fun getMerchandisingProductAnswers(context: Context, merchandisingProductId: String): ArrayList<MSMMerchandisingAnswer> {
        val merchandisingAnswer = ArrayList<MSMMerchandisingAnswer>()

        val select = ("SELECT "
                + " * "
                + " FROM " + MSMMerchandisingAnswer.TABLE_NAME
                + " WHERE "
                + MSMMerchandisingAnswer.Columns.MERCHANDISING_PRODUCT_ID
                + " = ?")
        val cursor = DataProvider.getDataBaseAccess(context).rawQuery(select, arrayOf(merchandisingProductId))

        if (cursor.moveToFirst()) {
            do {

                merchandisingAnswer.add(MSMMerchandisingAnswer.newInstance(cursor))

            } while (cursor.moveToNext())
        }
        cursor.close()

        return merchandisingAnswer
    }

    /**
     * Despite the name, nothing is summed. It looks up the answer whose question text contains the
     * fixed phrase, for the same merchandising product and questionnaire. If that answer has a
     * comment, its integer value replaces the quantity argument. The result is written into the
     * COMMENT of the given answer row, which is flagged for sync. For example, quantity 5 with a
     * stored comment "12" writes "12" and returns 12.
     */
    fun addQuantityToMerchandisingAnswer(context: Context, answer: MSMMerchandisingAnswer, quantity: Int): Int {
        var currentQuantity = quantity
        try {
            // Both ids are turned into strings; a null id becomes the text "null" and then matches
            // no row, so the argument quantity is kept.
            val merchandisingAnswer = getMerchandisingAnswer(context, answer.merchandisingProductID.toString(), answer.questionnaireId.toString(), "Išvežtas kiekis")
            val values = ContentValues()
            if (!merchandisingAnswer?.comment.isNullOrEmpty()) {
                currentQuantity = merchandisingAnswer?.comment?.toInt() ?: currentQuantity
            }
            values.put(MSMMerchandisingAnswer.Columns.COMMENT, currentQuantity.toString())
            values.put(MSMMerchandisingAnswer.Columns.SYNC_REQUIRED, 1)
            // The write targets the answer passed in, by its auto-increment id, which need not be
            // the row found by the lookup above.
            context.contentResolver.update(MSMMerchandisingAnswer.CONTENT_URI, values, MSMMerchandisingAnswer.Columns._ID + " = " + answer.autoIncrementId, null)
        } catch (e: Exception) {
            AppLog.e("answer update AppDB addQuantityToMerchandisingAnswer Exception: $e")
            // Any failure, such as a comment that is not an integer, returns 0 after logging, and
            // nothing is written.
            return 0
        }

        return currentQuantity
    }

    /**
     * Stores the shelf date on the answer row and flags it for sync. Failures are logged and
     * ignored, and nothing tells the caller whether the write happened.
     */
    fun addDateToMerchandisingAnswer(context: Context, answer: MSMMerchandisingAnswer, date: String) {
        try {
            val values = ContentValues()
            values.put(MSMMerchandisingAnswer.Columns.SYNC_REQUIRED, 1)
            values.put(MSMMerchandisingAnswer.Columns.SHELF_DATE, date)
            context.contentResolver.update(MSMMerchandisingAnswer.CONTENT_URI, values, MSMMerchandisingAnswer.Columns._ID + " = " + answer.autoIncrementId, null)
        } catch (e: Exception) {
            AppLog.e("answer update AppDB addQuantityToMerchandisingAnswer Exception: $e")
        }
    }

    /**
     * True when any line of the order has a null or zero quantity. compareTo ignores scale, so
     * 0.00 counts as zero. The loop keeps scanning after the first hit but cannot change the
     * result back.
     */
    fun hasProductsWithoutQuantity(context: Context, orderID: String): Boolean {
        AppLog.fd(TAG, "hasProductsWithoutQuantity+++")

        val cursor = context.contentResolver.query(MSMOrderProduct.CONTENT_URI, arrayOf("*"), MSMOrderProduct.Columns.ORDER_ID + "=?", arrayOf(orderID), null)
        if (cursor == null) throw NullPointerException()

        var hasProductsWithoutQuantity = false
        if (cursor.moveToFirst()) {
            do {
                val orderProduct = MSMOrderProduct.newInstance(cursor)
                if (orderProduct.quantity == null || orderProduct.quantity!!.compareTo(BigDecimal.ZERO) == 0) hasProductsWithoutQuantity = true
            } while (cursor.moveToNext())
        }
        cursor.close()

        AppLog.fd(TAG, "hasProductsWithoutQuantity---")

        return hasProductsWithoutQuantity
    }

    /**
     * Direct database query for lines of the order whose DISCOUNT_EXCEEDED column equals "1". Only
     * the existence of such a row matters. Compare hasOrderProductsWithExceededDiscount, which
     * checks the model flag of each line instead.
     */
    fun hasProductsWithDiscountExceeded(context: Context, orderId: String): Boolean {
        AppLog.fd(TAG, "hasProductsWithDiscountExceeded+++")

        var hasProductsWithExceededDiscount = false
        var cursor = DataProvider.getDataBaseAccess(context)
                .query(
                        MSMOrderProduct.TABLE_NAME,
                        arrayOf(MSMOrderProduct.Columns.PRODUCT_ID),
                        MSMOrderProduct.Columns.ORDER_ID + "=? AND " + MSMOrderProduct.Columns.DISCOUNT_EXCEEDED + "=?",
                        arrayOf(orderId, "1"),
                        null,
                        null,
                        null)

        if (cursor.count > 0) hasProductsWithExceededDiscount = true
        cursor.close()

        AppLog.fd(TAG, "hasProductsWithDiscountExceeded---")

        return hasProductsWithExceededDiscount
    }

    /**
     * Counts line rows across all orders of the customer, of any type or status, so the same
     * product in two orders counts twice. The full SELECT is passed as the selection to
     * RAW_CONTENT_URI, which the provider runs as raw SQL with the customer id bound.
     */
    fun getOrderedProductsCount(context: Context, customerID: String): Int {
        AppLog.fd(TAG, "getOrderedProductsCount+++")

        var productCount = 0
        var selection =
                "SELECT " + MSMOrderProduct.Columns.PRODUCT_ID + " FROM " + MSMOrderProduct.TABLE_NAME +
                        " WHERE " + MSMOrderProduct.Columns.ORDER_ID + " IN " +
                        "(SELECT " + MSMOrder.Columns.ORDER_ID + " FROM " + MSMOrder.TABLE_NAME +
                        " WHERE " + MSMOrder.Columns.CUSTOMER_ID + " = ?)"

        val cursor = context.contentResolver.query(DataProvider.RAW_CONTENT_URI, null, selection, arrayOf(customerID), null)
        if (cursor == null) throw NullPointerException()

        if (cursor.moveToFirst()) productCount = cursor.count
        cursor.close()

        AppLog.fd(TAG, "getOrderedProductsCount---")

        return productCount
    }

    /**
     * Returns the first order of the customer and type whose status is still NULL, which is how an
     * order still being edited is told apart from a sent one.
     */
    fun getOrderProgressByType(_context: Context, _customerID: String, _orderType: String): MSMOrder? {
        AppLog.fd(TAG, "getOrderProgressByType+++")

        var order: MSMOrder? = null

        val cursor = _context.contentResolver.query(MSMOrder.CONTENT_URI, arrayOf("*"),
                MSMOrder.Columns.CUSTOMER_ID + "=? AND " +
                        MSMOrder.Columns.ORDER_TYPE + "=? AND " +
                        MSMOrder.Columns.ORDER_STATUS + " IS NULL", arrayOf(_customerID, _orderType), null)
        if (cursor == null) throw NullPointerException()

        if (cursor.moveToFirst()) order = MSMOrder.newInstance(cursor)
        cursor.close()

        AppLog.fd(TAG, "getOrderProgressByType---")

        return order
    }

    /**
     * Deletes every open (NULL-status) order of the customer and type together with its lines. An
     * order with a null id throws mid-loop, and orders deleted before it stay deleted.
     */
    fun clearCustomerOrders(context: Context, customerID: String, orderType: String) {
        AppLog.fd(TAG, "clearCustomerOrders+++")

        var order: MSMOrder
        var cursor = context.contentResolver.query(MSMOrder.CONTENT_URI, arrayOf("*"),
                MSMOrder.Columns.CUSTOMER_ID + "=? AND " +
                        MSMOrder.Columns.ORDER_TYPE + "=? AND " +
                        MSMOrder.Columns.ORDER_STATUS + " IS NULL", arrayOf(customerID, orderType), null)
        if (cursor == null) throw NullPointerException()

        if (cursor.moveToFirst()) {
            do {
                order = MSMOrder.newInstance(cursor)
                // deleteOrder issues its own resolver deletes while this cursor is still open, one
                // order at a time.
                AppDB.deleteOrder(context, order.orderId ?: throw NullPointerException())
            } while (cursor.moveToNext())
        }

        cursor.close()

        AppLog.fd(TAG, "clearCustomerOrders---")
    }

    /**
     * Removes the order's lines first and then the header, so lines never remain without their
     * order when the second delete runs.
     */
    fun deleteOrder(context: Context, orderID: String) {
        AppLog.fd(TAG, "deleteOrder+++")
        context.contentResolver.delete(
                MSMOrderProduct.CONTENT_URI,
                " " + MSMOrderProduct.Columns.ORDER_ID + "=?",
                arrayOf(orderID))
        context.contentResolver.delete(
                MSMOrder.CONTENT_URI,
                " " + MSMOrder.Columns.ORDER_ID + "=?",
                arrayOf(orderID))
        AppLog.fd(TAG, "deleteOrder---")
    }


    /**
     * Returns "" when no order has that id. Otherwise it returns the status column as
     * AppCursor.getString reads it, which for a NULL status is the open-order case.
     */
    fun getOrderStatusById(context: Context, orderID: String): String? {
        val cursor = context.contentResolver.query(
                MSMOrder.CONTENT_URI,
                arrayOf(MSMOrder.Columns.ORDER_STATUS),
                MSMOrder.Columns.ORDER_ID + "=?",
                arrayOf(orderID),
                null)!!
        val status = if (cursor.moveToFirst()) AppCursor.getString(cursor, MSMOrder.Columns.ORDER_STATUS) else ""
        cursor.close()
        return status
    }

    /**
     * Refresh the quantity of a product inside his order.
     *
     * @param orderProduct
     */
    fun updateProductOrder(context: Context, orderProduct: MSMOrderProduct) {
        // A positive quantity upserts the line, while zero or a negative quantity deletes it. A
        // null quantity also goes to the upsert path. Errors from either path are logged and the
        // totals are still recomputed. orderID is forced non-null outside the try, so a null order
        // id propagates to the caller.
        AppLog.fd(TAG, "updateProductOrder+++")
        AppLog.d("55x88 updateProductOrder+++")
        try {
            if (orderProduct.quantity != null) {
                AppLog.fd(TAG, "updateProductOrder: qty != 0 [" + orderProduct.quantity + "]")
                // compareTo is used so that 0, 0.00 and negative values all take the delete path
                // regardless of scale.
                if (orderProduct.quantity!!.compareTo(BigDecimal.ZERO) <= 0) {
                    AppLog.fd(TAG, "updateProductOrder: deleteOrderProduct1>>>>")
                    deleteOrderProduct(context, orderProduct)
                } else {
                    AppLog.fd(TAG, "updateProductOrder: updateSingleOrderProduct1>>>>")
                    updateSingleOrderProduct(context, orderProduct)
                }
            } else {
                AppLog.fd(TAG, "updateProductOrder: updateSingleOrderProduct2>>>>")
                updateSingleOrderProduct(context, orderProduct)
            }
        } catch (e: Exception) {
            AppLog.e("ORDER_UPDATE AppDB insert new record catch Exception -> $e")
            AppLog.fd(TAG, "updateProductOrder: err[" + e.message + "]")
        }
        // updateOrder writes both totals and the joint discount amount from the line models.
        updateOrder(context, orderProduct.orderID!!)
        // Runs last, so its SQL sums of the stored line totals overwrite the two totals written
        // just before. The discount amount from updateOrder is kept.
        updateOrderSqlOnly(context, orderProduct.orderID!!)
        AppLog.fd(TAG, "updateProductOrder---")

    }


    /**
     * Inserts OrderProduct into the Database
     *
     * @param orderProduct OrderProduct that we need to insert
     */
    fun insertOrderProduct(context: Context, orderProduct: MSMOrderProduct) {
        // A plain insert with no check for an existing line of the same product, and no totals
        // refresh; updateProductOrder is the path that does both.
        context.contentResolver.insert(MSMOrderProduct.CONTENT_URI, orderProduct.contentValues)
    }


    /**
     * Removes OrderProduct from the Database.
     *
     * @param orderProduct OrderProduct that we need to delete
     */
    fun deleteOrderProduct(context: Context, orderProduct: MSMOrderProduct): Int {
        // Deletes every line matching the order and product ids and returns how many went. Null
        // ids become the text "null" and match nothing.
        AppLog.fd(TAG, "deleteOrderProduct")
        return context.contentResolver.delete(
                MSMOrderProduct.CONTENT_URI,
                " " + MSMOrderProduct.Columns.ORDER_ID   + "=? AND "
              + MSMOrderProduct.Columns.PRODUCT_ID + "=?",
                arrayOf(orderProduct.orderID.toString(), orderProduct.productID.toString()))
    }


    /**
     * Upserts one line: a direct database update keyed by order and product, then an insert
     * through the resolver when no row matched. After that, the line's summed EAN quantity is
     * refreshed. productEan() is forced non-null only after the write, so the line is already
     * saved if it throws.
     */
    fun updateSingleOrderProduct(context: Context, orderProduct: MSMOrderProduct) {
        AppLog.fd(TAG, "updateSingleOrderProduct+++")
        AppLog.d("55x88 updateSingleOrderProduct+++")

        // The update bypasses the provider and sends no change notification; only the insert
        // branch below goes through the resolver.
        val updatedRecords = DataProvider.getDataBaseAccess(context).update(
                MSMOrderProduct.TABLE_NAME,
                orderProduct.contentValues,
                MSMOrderProduct.Columns.ORDER_ID + "=? AND " +
                MSMOrderProduct.Columns.PRODUCT_ID + "=?",
                arrayOf(orderProduct.orderID.toString(), orderProduct.productID.toString()))
        // SQLite counts rows matched by the WHERE clause, even when the values are unchanged, so 0
        // here means the line does not exist yet.
        if (updatedRecords == 0) {
            //insert
            context.contentResolver.insert(MSMOrderProduct.CONTENT_URI, orderProduct.contentValues)
        }

        // update currentEanQuantities
        updateSingleOrderProductCurrentEanQuantities(context, orderProduct.orderID!!, orderProduct.productID.toString(), orderProduct.productEan()!!)
        AppLog.fd(TAG, "updateSingleOrderProduct---")
    }

    /**
     * Sets the current EAN quantity of the product line to the summed quantity
     * of the order lines carrying the EAN.
     */
    fun updateSingleOrderProductCurrentEanQuantities(context: Context, orderId: String, productId: String, productEan: String) {
        // Only this product's line receives the new sum. Other lines sharing the EAN keep their
        // old CURRENT_EAN_QUANTITY until they are saved themselves. For example, lines with the
        // same EAN and quantities 2 and 3 give this line the value 5.
        AppLog.fd(TAG, "updateSingleOrderProductCurrentEanQuantities+++")
        AppLog.d("55x88 updateSingleOrderProductCurrentEanQuantities+++")
        try {
            val sql = "UPDATE " + MSMOrderProduct.TABLE_NAME + " SET " +
                    MSMOrderProduct.Columns.CURRENT_EAN_QUANTITY + "  = (SELECT SUM(" + MSMOrderProduct.Columns.QUANTITY + ") FROM " + MSMOrderProduct.TABLE_NAME +
                    " \t\t\tWHERE " + MSMOrderProduct.Columns.ORDER_ID + " = ?  \t\t\tAND " + MSMOrderProduct.Columns.PRODUCT_EAN + " = ? ) " +
                    "WHERE " + MSMOrderProduct.Columns.ORDER_ID + " = ?  AND " + MSMOrderProduct.Columns.PRODUCT_ID + " = ? "

            // Bind order follows the placeholders: the inner SELECT sums the lines whose EAN
            // equals the EAN, and the outer WHERE picks the line with this product id. If no
            // line carries the EAN, SUM yields NULL and the column is set to NULL. Failures are
            // logged and swallowed.
            DataProvider.getDataBaseAccess(context).execSQL(sql, arrayOf(orderId, productEan, orderId, productId))
        } catch (e: Exception) {
            AppLog.d("55x88 UPDATE CRR QTY err: " + e.message)
            AppLog.fd(TAG, "55x88 UPDATE CRR QTY err: " + e.message)
        }

        AppLog.fd(TAG, "updateSingleOrderProductCurrentEanQuantities---")

    }

    /**
     * Recomputes ORDER_TOTAL_NO_VAT and ORDER_TOTAL as the sums of each line model's totals. Lines
     * with a joint discount percent p also rebuild the pre-discount price as total / ((100 - p) /
     * 100) and add the difference to DISCOUNT_AMOUNT. Any exception, including those from the
     * arithmetic, is logged, and then nothing is written for the order.
     */
    fun updateOrder(context: Context, orderID: String) {
        AppLog.fd(TAG, "updateOrder+++ oid[$orderID]")
        try {
            var total = BigDecimal.ZERO
            var totalVat = BigDecimal.ZERO
            var orderDiscountAmount = BigDecimal.ZERO
            getOrderById(context, orderID)

            val cursor = context.contentResolver.query(
                    MSMOrderProduct.CONTENT_URI,
                    arrayOf("*"),
                    MSMOrderProduct.Columns.ORDER_ID + "=?",
                    arrayOf(orderID),
                    null)!!

            if (cursor.moveToFirst()) {
                do {
                    val orderProduct = MSMOrderProduct.newInstance(cursor)
                    // totalPriceNoVat feeds the no-VAT total and totalPrice feeds the
                    // VAT-inclusive total.
                    total = total.add(orderProduct.totalPriceNoVat)
                    totalVat = totalVat.add(orderProduct.totalPrice)
                    // get order discount for jungtines
                    if (orderProduct.productDiscountPercentForJungent != null) {
                        val originalPrice = orderProduct.totalPriceNoVat
                        // Each divide keeps the scale of its dividend. With p = 10.00 the factor
                        // is 90.00 / 100 = 0.90. A line total of 81.00 then becomes 90.00, and
                        // 9.00 is added to the discount. With p = 100 the factor is zero and the
                        // division throws.
                        val withoutDiscount = originalPrice.divide(
                                BigDecimal(100)
                                        .subtract(orderProduct.productDiscountPercentForJungent!!)
                                        .divide(BigDecimal(100), RoundingMode.HALF_EVEN),
                                RoundingMode.HALF_EVEN
                        )
                        // Only lines that carry the joint discount percent add to the discount;
                        // all other lines contribute zero.
                        orderDiscountAmount = orderDiscountAmount.add(withoutDiscount.subtract(orderProduct.totalPriceNoVat))
                    }
                } while (cursor.moveToNext())
            }
            cursor.close()
            val values = ContentValues()
            values.put(MSMOrder.Columns.ORDER_TOTAL_NO_VAT, total.toString())
            values.put(MSMOrder.Columns.ORDER_TOTAL, totalVat.toString())
            // setScale(2) without a rounding mode throws ArithmeticException when the sum has more
            // than two decimals. The catch below then skips the whole update.
            values.put(MSMOrder.Columns.DISCOUNT_AMOUNT, orderDiscountAmount.setScale(2).toString())
            context.contentResolver.update(MSMOrder.CONTENT_URI, values, MSMOrder.Columns.ORDER_ID + "=?", arrayOf(orderID))
        } catch (e: Exception) {
            AppLog.e("ORDER_UPDATE AppDB updateOrder Exception: $e")
            AppLog.fd(TAG, "updateOrder: err[" + e.message + "]")
        }
        AppLog.fd(TAG, "updateOrder---")
    }

    /**
     * Recomputes both totals in SQL as sums of each line's stored PRODUCT_TOTAL and
     * PRODUCT_TOTAL_NO_VAT. It runs directly on the database, with no provider notification. An
     * order with no lines gets NULL totals, since SUM over no rows is NULL.
     */
    private fun updateOrderSqlOnly(context: Context, orderID: String) {
        AppLog.fd(TAG, "updateOrderSqlOnly+++ oid[$orderID]")
        try {
            // The subqueries compare the line's order column with the outer order row's ORDER_ID.
            // The column names differ by table prefix, so no alias is needed to correlate them.
            var sql = "UPDATE " + MSMOrder.TABLE_NAME + " SET " +
                    MSMOrder.Columns.ORDER_TOTAL + "= (SELECT SUM(" + MSMOrderProduct.Columns.PRODUCT_TOTAL + ") FROM " + MSMOrderProduct.TABLE_NAME + " WHERE " + MSMOrderProduct.Columns.ORDER_ID + "= " + MSMOrder.Columns.ORDER_ID + "), " +
                    MSMOrder.Columns.ORDER_TOTAL_NO_VAT + "= (SELECT SUM(" + MSMOrderProduct.Columns.PRODUCT_TOTAL_NO_VAT + ") FROM " + MSMOrderProduct.TABLE_NAME + " WHERE " + MSMOrderProduct.Columns.ORDER_ID + "= " + MSMOrder.Columns.ORDER_ID + ") " +
                    "WHERE " + MSMOrder.Columns.ORDER_ID + "=?"

            // Only the "?" of the outer WHERE is bound; the subqueries take the order id from the
            // row being updated.
            DataProvider.getDataBaseAccess(context).execSQL(sql, arrayOf(orderID))

        } catch (e: Exception) {
            AppLog.e("ORDER_UPDATE AppDB updateOrder2 Exception: $e")
            AppLog.fd(TAG, "updateOrderSqlOnly: err[" + e.message + "]")
        }
        AppLog.fd(TAG, "updateOrderSqlOnly---")
    }

    /**
     * Get order progress, if it's null NEW ONE WILL BE CREATED!
     * @return Order or null if the created one can't be read back
     */
    fun getOrderProgress(context: Context, customerID: String): MSMOrder? {
        // Returns the customer's first order with a NULL status, of any type. When none exists, it
        // creates an ORDER-type order and reads the new row back. The new order gets the currency
        // from Auth and a due date of today plus the configured default delivery days, with no
        // weekend shift, unlike newOrder. It returns null only when the new row cannot be read
        // back.
        AppLog.fd(TAG, "getOrderProgress+++")
        val cursor = context.contentResolver.query(
                MSMOrder.CONTENT_URI,
                arrayOf("*"),
                MSMOrder.Columns.CUSTOMER_ID + "=? AND " + MSMOrder.Columns.ORDER_STATUS + " IS NULL",
                arrayOf(customerID),
                null)!!
        val order: MSMOrder?
        if (cursor.moveToFirst()) {
            order = MSMOrder.newInstance(cursor)
        } else {
            // A fresh MSMOrder is stored without a status, which is what lets the re-query below
            // find it as the open order.
            val newOrder = MSMOrder()
            newOrder.customerId = customerID
            newOrder.orderType = MSMOrder.Types.ORDER
            newOrder.currency = Auth.getInstance(context).currCode

            val c = Calendar.getInstance()
            c.add(Calendar.DAY_OF_MONTH, Settings.getInstance(context).orderDeliveryDateDefault)
            newOrder.orderDueDate = TimeHelper.getShortDate(c[Calendar.YEAR], c[Calendar.MONTH], c[Calendar.DAY_OF_MONTH])

            context.contentResolver.insert(MSMOrder.CONTENT_URI, newOrder.contentVals)

            val cursor1 = context.contentResolver.query(
                    MSMOrder.CONTENT_URI,
                    arrayOf("*"),
                    MSMOrder.Columns.CUSTOMER_ID + "=? AND " + MSMOrder.Columns.ORDER_STATUS + " IS NULL",
                    arrayOf(customerID),
                    null)!!

            // The re-query uses the same open-order filter, so it returns the first open order for
            // the customer, which is the one just inserted when no other exists.
            order = if (cursor1.moveToFirst()) MSMOrder.newInstance(cursor1) else null
            cursor1.close()
        }
        cursor.close()
        AppLog.fd(TAG, "getOrderProgress---")
        return order
    }

    /**
     * Get product status in current order
     * @return taken product or null
     */
    fun getProductOrderProgress(context: Context, productID: Long?, orderID: String): MSMOrderProduct? {
        // Returns the line of the given product in the given order, or null. A null product id is
        // bound as the text "null" and matches nothing.
        AppLog.fd(TAG, "getProductOrderProgress+++")
        val cursor = context.contentResolver.query(
                MSMOrderProduct.CONTENT_URI,
                arrayOf("*"),
                MSMOrderProduct.Columns.ORDER_ID + "=? AND " +
                        MSMOrderProduct.Columns.PRODUCT_ID + "=?",
                arrayOf(orderID, productID.toString()),
                null)!!
        val takenProduct = if (cursor.moveToFirst()) MSMOrderProduct.newInstance(cursor) else null
        cursor.close()
        AppLog.fd(TAG, "getProductOrderProgress---")
        return takenProduct
    }


    /**
     * Returns the count of orders with an empty (NULL) status and at least one product
     * @return Orders count
     */
    fun getNewOrderCount(context: Context): Int {
        // Counts OrdersView rows with a NULL status and PRODUCT_COUNT > 0 across all customers and
        // types, so open orders without lines are not counted.
        AppLog.fd(TAG, "getNewOrderCount+++")
        val cursor = context.contentResolver.query(
                OrdersView.CONTENT_URI,
                arrayOf("*"),
                OrdersView.Columns.ORDER_STATUS + " IS NULL AND " + OrdersView.Columns.PRODUCT_COUNT + " > 0 ",
                null,
                null)!!
        val count = cursor.count
        cursor.close()
        AppLog.fd(TAG, "getNewOrderCount---")
        return count
    }

    /**
     * Returns the id of the customer's ORDER-type order with a non-null status and the latest
     * ORDER_CREATE_DATE, or null when the customer has none.
     */
    @SuppressLint("Recycle")
    fun getLastOrderID(context: Context, customerID: String): String? {
        AppLog.fd(TAG, "getLastOrderID+++")
        var orderID: String? = null
        val cursor = context.contentResolver.query(
            MSMOrder.CONTENT_URI,
            arrayOf("*"),
            MSMOrder.Columns.CUSTOMER_ID + " = ? AND " + MSMOrder.Columns.ORDER_TYPE + "='" + MSMOrder.Types.ORDER +
                    "' AND " + MSMOrder.Columns.ORDER_STATUS + " IS NOT NULL", arrayOf(customerID), MSMOrder.Columns.ORDER_CREATE_DATE + " DESC"
        )!!
        if (cursor.moveToFirst()) {
            orderID = MSMOrder.newInstance(cursor).orderId
        }
        cursor.close()
        AppLog.fd(TAG, "getLastOrderID---")
        return orderID
    }

    /**
     * A fixed value: it always returns the ORDER type constant, whatever orders exist.
     */
    val lastOrderType: String
        get() = MSMOrder.Types.ORDER

    /**
     * Creates a new order for the source order's customer and type, with the current currency and
     * the default due date. It then re-prices the source lines from the customer's default
     * pricebook. Source products absent from that pricebook are dropped from the copy. The new
     * lines take the pricebook list price, keep the source quantity, and get VAT 21. When the
     * source order is missing, nothing is written, but the id of the unsaved copy object is still
     * returned.
     */
    @SuppressLint("Recycle")
    fun copyOrder(context: Context, orderID: String): String? {
        AppLog.fd(TAG, "copyOrder+++")
        val orderCopy = MSMOrder()
        val orderSource = getOrderById(context, orderID)
        if (orderSource != null) {
            orderCopy.customerId = orderSource.customerId
            orderCopy.orderType = orderSource.orderType
            orderCopy.currency = Auth.getInstance(context).currCode
            val c = Calendar.getInstance()
            c.add(Calendar.DAY_OF_MONTH, Settings.getInstance(context).orderDeliveryDateDefault)
            orderCopy.orderDueDate = TimeHelper.getShortDate(c[Calendar.YEAR], c[Calendar.MONTH], c[Calendar.DAY_OF_MONTH])

            // Create copy order
            context.contentResolver.insert(MSMOrder.CONTENT_URI, orderCopy.contentVals)
            // The join keeps one row per product through GROUP BY and sorts by name, then by list
            // price as a number. The first "?" is the pricebook id inside the ON clause and the
            // second is the source order id.
            val selectProductsQuery = ("SELECT pbprod." + PricebookProductView.Columns.PRODUCT_ID + ", " +
                    "pbprod." + PricebookProductView.Columns.PRICEBOOK_ID + ", " +
                    "pbprod." + PricebookProductView.Columns.PRODUCT_EX_ID + ", " +
                    "pbprod." + PricebookProductView.Columns.PRODUCT_NAME + ", " +
                    "pbprod." + PricebookProductView.Columns.PRICEBOOK_PRODUCT_LIST_PRICE + ", " +
                    "ordprod." + MSMOrderProduct.Columns.QUANTITY + " " +
                    "FROM " +  MSMOrderProduct.TABLE_NAME + " ordprod " +
                    "INNER JOIN " + PricebookProductView.TABLE_NAME + " pbprod ON (ordprod.order_product_product_id = pbprod.product_id AND pbprod.pricebook_id = ?) " +
                    "WHERE pbprod." + PricebookProductView.Columns.PRODUCT_ID + " IS NOT NULL " +
                    "AND ordprod.order_product_order_id = ? " +
                    "GROUP BY " + PricebookProductView.Columns.PRODUCT_ID + " " +
                    "ORDER BY " + PricebookProductView.Columns.PRODUCT_NAME + " ASC, " +
                    "CAST(" + PricebookProductView.Columns.PRICEBOOK_PRODUCT_LIST_PRICE + " AS REAL) ASC ")
            // Holds the customer's default pricebook id, not a customer id. A customer without a
            // default pricebook gives the text "null", the join then matches nothing, and the copy
            // is left without lines.
            val customerID_long = getDefaultCustomerPricebookId(context, orderSource.customerId!!)
            val customerID = customerID_long.toString()
            // The whole SELECT is sent as the selection to RAW_CONTENT_URI, with arguments bound
            // in placeholder order: pricebook id, then source order id.
            val cursor = context.contentResolver.query(
                DataProvider.RAW_CONTENT_URI, null,
                selectProductsQuery, arrayOf<String>(customerID, orderID), null
            )!!
            // orderCopy.orderId is read for every new line, so the model must already carry its id
            // before the insert above; the insert's returned URI is not used.
            if (cursor.moveToFirst()) {
                do {
                    val orderProduct = MSMOrderProduct()
                    orderProduct.orderID = orderCopy.orderId
                    orderProduct.productID = AppCursor.getLong(cursor, PricebookProductView.Columns.PRODUCT_ID)
                    orderProduct.pricebookID = AppCursor.getLong(cursor, PricebookProductView.Columns.PRICEBOOK_ID)
                    orderProduct.productIDExternal = AppCursor.getString(cursor, PricebookProductView.Columns.PRODUCT_EX_ID)
                    orderProduct.productName = AppCursor.getString(cursor, PricebookProductView.Columns.PRODUCT_NAME)
                    // The list price column must hold a decimal string; a null price throws and
                    // stops the copy after the lines already inserted.
                    orderProduct.listPriceNoVat = BigDecimal(AppCursor.getString(cursor, PricebookProductView.Columns.PRICEBOOK_PRODUCT_LIST_PRICE)!!)
                    orderProduct.setQuantity(AppCursor.getString(cursor, MSMOrderProduct.Columns.QUANTITY) ?: "")
                    orderProduct.setQuantityPacks(AppCursor.getString(cursor, MSMOrderProduct.Columns.QUANTITY_PACKS) ?: "")
                    // The VAT rate is fixed at 21 on every copied line, whatever the source line
                    // carried.
                    orderProduct.setVat(BigDecimal("21"))
                    context.contentResolver.insert(
                        MSMOrderProduct.CONTENT_URI,
                        orderProduct.contentValues
                    )
                } while (cursor.moveToNext())
            }
            cursor.close()
            // Only updateOrder recomputes the copy's totals here. updateOrderSqlOnly is not run
            // for copies, unlike the product-edit path.
            updateOrder(context, orderCopy.orderId!!)
            AppLog.fd(TAG, "copyOrder---")
        }
        // Returns the copy's id in every case, including when the source order was not found and
        // nothing was inserted.
        return orderCopy.orderId
    }

    /**
     * Copies an order under a new type, keeping each line's own prices and fields. Both the source
     * order and the customer's default pricebook are forced non-null before anything is inserted,
     * so either missing throws with no writes. Each copied line also ensures a pricebook-product
     * row exists for its pricebook and product. The return value is the new order's id.
     */
    fun copyOrderAndChangeType(
        context: Context,
        orderID: String,
        newType: String
    ): String {
        AppLog.fd(TAG, "copyOrder and change type to $newType")
        val orderCopy = MSMOrder()
        val orderSource = getOrderById(context, orderID)!!
        orderCopy.customerId = orderSource.customerId
        orderCopy.orderType = orderSource.orderType
        orderCopy.currency = Auth.getInstance(context).currCode
        // This overwrites the source type assigned two lines above, so only newType is stored.
        orderCopy.orderType = newType
        val c = Calendar.getInstance()
        c.add(Calendar.DAY_OF_MONTH, Settings.getInstance(context).orderDeliveryDateDefault)
        orderCopy.orderDueDate = TimeHelper.getShortDate(c[Calendar.YEAR], c[Calendar.MONTH], c[Calendar.DAY_OF_MONTH])
        // Looked up before the header insert, so a customer without a default pricebook leaves no
        // half-built copy behind.
        val defaultPricebook = getDefaultCustomerPricebookId(context, orderCopy.customerId!!)!!

        context.contentResolver.insert(MSMOrder.CONTENT_URI, orderCopy.contentVals)
        @SuppressLint("Recycle") val cursor = context.contentResolver.query(
            MSMOrderProduct.CONTENT_URI,
            null,
            MSMOrderProduct.Columns.ORDER_ID + " = ?",
            arrayOf(orderSource.orderId), null
        )!!
        if (cursor.moveToFirst()) {
            do {
                // Lines keep their own prices and fields. Only the order ID, the creation time and,
                // when needed, the pricebook are replaced.
                val orderProduct = MSMOrderProduct(cursor)
                orderProduct.orderID = orderCopy.orderId
                orderProduct.created = ""
                // A line with no pricebook, or one whose product id is 0, is moved to the
                // customer's default pricebook before it is stored.
                if (orderProduct.pricebookID == null || orderProduct.productID == 0L) {
                    orderProduct.pricebookID = defaultPricebook
                }

                context.contentResolver.insert(
                    MSMOrderProduct.CONTENT_URI,
                    orderProduct.contentValues
                )

                // Checks whether the line's pricebook already lists the product; when it does not,
                // the block below adds a pricebook-product row flagged for sync so the line keeps
                // a price entry.
                @SuppressLint("Recycle") val cursor1 = context.contentResolver.query(
                    MSMPricebookProduct.CONTENT_URI,
                    null,
                    MSMPricebookProduct.Columns.PRICEBOOK_ID + " = ? AND " +
                            MSMPricebookProduct.Columns.PRODUCT_ID + " = ?",
                    arrayOf(orderProduct.pricebookID.toString(), orderProduct.productID.toString()), null
                )!!
                if (!cursor1.moveToFirst()) {
                    val pricebookProduct = MSMPricebookProduct()
                    pricebookProduct.created = orderProduct.created
                    pricebookProduct.modified = orderProduct.modified
                    pricebookProduct.setSyncRequired(true)
                    pricebookProduct.setUpdateRequired(false)
                    pricebookProduct.pricebookId = orderProduct.pricebookID
                    pricebookProduct.productId = orderProduct.productID
                    // The list price and creation values come from the copied line. created was
                    // set to "" above, so the new row's created and sale start date are both the
                    // empty string and its sale end is empty too.
                    pricebookProduct.listPrice = orderProduct.listPrice.toString()
                    pricebookProduct.maxDiscount = null
                    pricebookProduct.saleStartDate = pricebookProduct.created
                    pricebookProduct.saleEndDate = ""

                    context.contentResolver.insert(MSMPricebookProduct.CONTENT_URI, pricebookProduct.contentValues)
                }
                cursor1.close()
            } while (cursor.moveToNext())
        }
        cursor.close()
        // Totals of the copy are recomputed from its line models by updateOrder only.
        updateOrder(context, orderCopy.orderId!!)
        AppLog.fd(TAG, "copyOrder---")
        return orderCopy.orderId!!
    }

    /**
     * True when any line of the order reports isDiscountExceeded on its model. An order without
     * lines gives false.
     */
    @SuppressLint("Recycle")
    fun hasOrderProductsWithExceededDiscount(context:Context, orderID: String): Boolean
    {
        AppLog.fd(TAG, "hasOrderProductsWithExceededDiscount+++")
        var result = false
        val cursor = context.contentResolver.query(
                MSMOrderProduct.CONTENT_URI,
            arrayOf("*"),
                    MSMOrderProduct.Columns.ORDER_ID + " = ?",
            arrayOf(orderID),
            null)!!
        // The unbraced if guards the whole do-while, so an empty cursor never reaches newInstance.
        if (cursor.moveToFirst())
        do
        {
            if (MSMOrderProduct.newInstance(cursor).isDiscountExceeded)
            {
                result = true
            }
        } while (cursor.moveToNext())
        cursor.close()
        AppLog.fd(TAG, "hasOrderProductsWithExceededDiscount---")
        return result
    }

    /**
     * Creates an open order of the given type for the customer and returns its id. The due date is
     * today plus the configured default delivery days, moved off the weekend: a Saturday becomes
     * Monday (+2) and a Sunday becomes Monday (+1). The id is taken from the model, so it must be
     * set before the insert, and a null id throws.
     */
    fun newOrder(context: Context, customerID: String, orderType: String): String {
        AppLog.fd(TAG, "newOrder+++")
        val order = MSMOrder()
        order.customerId = customerID
        order.orderType = orderType
        order.currency = Auth.getInstance(context).currCode
        val c = Calendar.getInstance()
        c.add(Calendar.DAY_OF_MONTH, Settings.getInstance(context).orderDeliveryDateDefault)
        // The weekday is read after the default offset is added, so the weekend check applies to
        // the due date, not to today.
        val dayOfWeek = c[Calendar.DAY_OF_WEEK]
        when (dayOfWeek) {
            Calendar.SATURDAY -> c.add(Calendar.DAY_OF_MONTH, 2)
            Calendar.SUNDAY -> c.add(Calendar.DAY_OF_MONTH, 1)
            else -> {}
        }
        order.orderDueDate = TimeHelper.getShortDate(c[Calendar.YEAR], c[Calendar.MONTH], c[Calendar.DAY_OF_MONTH])
        context.contentResolver.insert(MSMOrder.CONTENT_URI, order.contentVals)
        AppLog.fd(TAG, "newOrder---")
        return order.orderId!!
    }

    /**
     * Returns the order with the given auto-increment id. The id is quoted into the selection, so
     * a null id becomes 'null' and matches nothing.
     */
    @SuppressLint("Recycle")
    fun getOrderByAutoIncrementId(context: Context, autoIncrementID: Long?): MSMOrder? {
        AppLog.fd(TAG, "getOrderByAutoIncrementId+++")
        var order: MSMOrder? = null
        val cursor = context.contentResolver.query(
            MSMOrder.CONTENT_URI,
            arrayOf("*"),
            MSMOrder.Columns._ID + "='" + autoIncrementID + "'",
            null, null
        )!!
        if (cursor.moveToFirst()) {
            order = MSMOrder.newInstance(cursor)
        }
        cursor.close()
        AppLog.fd(TAG, "getOrderByAutoIncrementId---")
        return order
    }

    /**
     * Records a resend entry for a report and copies the resend details onto the source report.
     * Questionnaire reports get send, comment, date and email. Merchandising reports get send,
     * comment, email, and the resend date stored as their start date. Orders get only comment and
     * email. Any other report type stores just the resend row, with no report id.
     */
    fun saveReportResend(
        context: Context, autoIncrementID: Long?,
        reportType: Int,
        send: Int,
        comment: String,
        fillPlace: Int,
        emailForward: String
    ) {
        AppLog.fd(TAG, "saveReportResend+++")
        val reportResend = MSMReportResend()
        reportResend.setSyncRequired(true)
        reportResend.reportType = reportType
        reportResend.reportSend = send
        reportResend.reportDate = TimeHelper.getNowDate()
        reportResend.reportComment = comment
        reportResend.fillPlace = fillPlace
        reportResend.emailForward = emailForward

        // Each branch forces its source lookup non-null, so a missing report throws before the
        // resend row is inserted.
        if (reportType == MSMReportResend.Groups.QUESTIONNAIRE) {
            val report = getQuestionnaireReportByAutoIncrementId(
                context,
                autoIncrementID
            )!!

            // The resend row points at the report's business id, while the update below uses the
            // report's auto-increment id in its item URI.
            reportResend.reportId = report.reportID

            // Update in database
            report.send = send
            report.comment = comment
            report.date = reportResend.reportDate
            report.emailForward = reportResend.emailForward
            val uri = Uri.parse(MSMQuestionnaireReport.CONTENT_URI.toString() + "/" + report.autoIncrementId)
            context.contentResolver.update(uri, report.contentVals, null, null)
        } else if (reportType == MSMReportResend.Groups.MERCHANDISING) {
            val report = getMerchandisingReportByAutoIncrementId(
                context,
                autoIncrementID
            )!!

            reportResend.reportId = report.merchandisingId

            // Update in database
            report.send = send
            report.comment = comment
            // For merchandising reports the resend date replaces the stored merchandising start
            // date.
            report.merchandisingStarted = reportResend.reportDate
            report.emailForward = reportResend.emailForward
            val uri = Uri.parse(MSMMerchandising.CONTENT_URI.toString() + "/" + report.autoIncrementId)
            context.contentResolver.update(uri, report.contentVals, null, null)
        } else if (reportType == MSMReportResend.Groups.ORDER) {
            // The order branch does not touch any send flag; only the comment and forwarding email
            // are written to the order.
            val report =
                getOrderByAutoIncrementId(
                context,
                    autoIncrementID
                )!!

            reportResend.reportId = report.orderId

            // Update in database
            report.comment = comment
            report.emailForward = reportResend.emailForward
            val uri = Uri.parse(
                MSMOrder.CONTENT_URI.toString() + "/" + report.autoIncrementId)
            context.contentResolver.update(uri, report.contentVals, null, null)
        }
        AppLog.d(reportResend.contentValues)

        // The resend row is inserted last, after the source report was updated.
        context.contentResolver.insert(
            MSMReportResend.CONTENT_URI,
            reportResend.contentValues
        )

        AppLog.fd(TAG, "saveReportResend---")
    }

    /**
     * Sets the order's status to MERGED, which takes it out of every open-order query that needs a
     * NULL status. Failures are logged and ignored.
     */
    fun orderSetMerged(context: Context, orderID: String)
    {
        AppLog.fd(TAG, "orderSetMerged+++ oid[$orderID]")

        try
        {
            val fields = ContentValues()
            fields.put(MSMOrder.Columns.ORDER_STATUS, MSMOrder.Status.MERGED)
            context.contentResolver.update(
                MSMOrder.CONTENT_URI,
                fields,
                MSMOrder.Columns.ORDER_ID + " = ?",
                arrayOf(orderID)
            )
        }
        catch (e: Exception)
        {
            AppLog.e("ORDER_UPDATE AppDB orderSetMerged Exception: $e")
            AppLog.fd(TAG, "orderSetMerged: err[${e.message}]")
        }

        AppLog.fd(TAG, "orderSetMerged---")
    }

    // Query and lookup helpers: reads orders, inventory, products, pricebooks and
    // questionnaires through the content resolver and the local database.
    fun getSingleOrderProductCurrentEanQuantity(context: Context, orderId: String, productEan: String): BigDecimal {
        // Returns the summed quantity of all lines in the order that carry the EAN, read directly
        // from the database. No matching lines give a NULL sum, which the empty check below leaves
        // as zero. Any error is logged and also returns zero.
        AppLog.fd(TAG, "getSingleOrderProductCurrentEanQuantity+++")
        AppLog.d("55x88 getSingleOrderProductCurrentEanQuantity+++")

        var cartTotalQty: BigDecimal
        cartTotalQty = BigDecimal.ZERO
        try {
            val query = "  SELECT SUM(" +
                    MSMOrderProduct.Columns.QUANTITY + ") AS SUMQTY FROM " +
                    MSMOrderProduct.TABLE_NAME +
                    " \t\t\tWHERE " + MSMOrderProduct.Columns.ORDER_ID + " = ?  " +
                    "\t\t\tAND " + MSMOrderProduct.Columns.PRODUCT_EAN + " = ? "

            val db = DataProvider.getDataBaseAccess(context).rawQuery(query, arrayOf(orderId, productEan))

            // A sum that is not a valid decimal string would throw in BigDecimal and be caught
            // below, which leaves zero.
            if (db.moveToFirst()) {
                val qty = AppCursor.getString(db, "SUMQTY")
                if (!AppString.isEmpty(qty)) {
                    cartTotalQty = BigDecimal( qty )
                }
            }
            db.close()
        } catch (ex: Exception) {
            AppLog.d("55x88 UPDATE CRR QTY err: " + ex.message)
            AppLog.fd(TAG, "55x88 UPDATE CRR QTY err: " + ex.message)
        }

        AppLog.fd(TAG, "getSingleOrderProductCurrentEanQuantity---")

        return cartTotalQty
    }

    /**
     * Returns up to three delivered ORDER-type orders of the customer containing the product,
     * newest by create date first. Each order carries only the matching line. A product listed
     * twice in one order makes that order appear twice. A null product id gives "= null", which
     * matches nothing.
     */
    fun getProductLastOrders(context: Context, customerID: String, productID: Long?): ArrayList<MSMOrder> {
        AppLog.fd(TAG, "getProductLastOrders+++")
        val orders = ArrayList<MSMOrder>()
        // SELECT * over the join puts the order and the line columns in one row, so both
        // newInstance calls below read the same cursor position.
        val selection = ("SELECT * FROM " + MSMOrderProduct.TABLE_NAME
                + " JOIN " + MSMOrder.TABLE_NAME
                + " ON " + MSMOrder.Columns.ORDER_ID + " = " + MSMOrderProduct.Columns.ORDER_ID
                + " WHERE " + MSMOrder.Columns.ORDER_TYPE + " = '" + MSMOrder.Types.ORDER + "'"
                + " AND " + MSMOrder.Columns.ORDER_STATUS + " = '" + MSMOrder.Status.DELIVERED + "'"
                + " AND " + MSMOrder.Columns.CUSTOMER_ID + " = ?"
                + " AND " + MSMOrderProduct.Columns.PRODUCT_ID + " = " + productID
                + " ORDER BY " + MSMOrder.Columns.ORDER_CREATE_DATE + " DESC LIMIT 3")
        val cursor = DataProvider.getDataBaseAccess(context).rawQuery(selection, arrayOf(customerID))

        if (cursor.moveToFirst()) {
            do {
                // A new order model is built for every row; rows of the same order are not merged
                // into one object.
                val order = MSMOrder.newInstance(cursor)
                order.orderProducts.add(MSMOrderProduct.newInstance(cursor))

                orders.add(order)
            } while (cursor.moveToNext())
        }
        cursor.close()
        AppLog.fd(TAG, "getProductLastOrders---")
        return orders
    }

    /**
     * Register new inventory
     * @return inventory id
     */
    fun newInventory(context: Context, customerID: String,
                     inventoryType: String, inventoryName: String, inventoryBarcode: String,
                     inventorySerialNo: String, inventoryQty: String, comment: String): String {

        // Saves a new inventory row with status CREATED and returns the last path segment of the
        // URI the provider returns for the insert. A null URI or an empty path throws.
        val inventory = MSMInventory()
        inventory.customerID = customerID
        inventory.inventoryType = inventoryType
        inventory.name = inventoryName
        inventory.inventoryBarcode = inventoryBarcode
        inventory.serialNumber = inventorySerialNo
        inventory.quantity = inventoryQty
        inventory.inventoryComment = comment
        inventory.status = MSMInventory.Status.CREATED

        val inventoryUri = context.contentResolver.insert(MSMInventory.CONTENT_URI, inventory.getContentValues())
        return inventoryUri!!.lastPathSegment!!
    }

    /**
     * Delete single inventory
     */
    fun delInventory(context: Context, inventoryId: String) {
        // Deletes by the auto-increment _id, not by a business inventory id.
        context.contentResolver.delete(MSMInventory.CONTENT_URI,
                "_id = ?", arrayOf(inventoryId)
        )
    }


    /**
     * The product id is concatenated, so a null id matches nothing and the result is null.
     */
    fun getProductById(context: Context, productID: Long?): MSMProduct? {
        var product: MSMProduct? = null

        val cursor = context.contentResolver.query(MSMProduct.CONTENT_URI, arrayOf("*"), MSMProduct.Columns.PRODUCT_ID + "=" + productID, null, null)
        if (cursor!!.moveToFirst()) {
            product = MSMProduct.newInstance(cursor)
        }
        cursor.close()

        return product
    }

    /**
     * Looks up a questionnaire report by auto-increment id; null when none matches.
     */
    fun getQuestionnaireReportByAutoIncrementId(context: Context, autoIncrementID: Long?): MSMQuestionnaireReport? {
        var questionnaireReport: MSMQuestionnaireReport? = null
        val cursor = context.contentResolver.query(MSMQuestionnaireReport.CONTENT_URI, arrayOf("*"), MSMQuestionnaireReport.Columns._ID + "=" + autoIncrementID, null, null)
        if (cursor!!.moveToFirst()) {
            questionnaireReport = MSMQuestionnaireReport.newInstance(cursor)
        }
        cursor.close()

        return questionnaireReport
    }

    /**
     * Looks up a merchandising report by auto-increment id; null when none matches.
     */
    fun getMerchandisingReportByAutoIncrementId(context: Context, autoIncrementID: Long?): MSMMerchandising? {
        var merchandisingReport: MSMMerchandising? = null
        val cursor = context.contentResolver.query(MSMMerchandising.CONTENT_URI, arrayOf("*"), MSMMerchandising.Columns._ID + "=" + autoIncrementID, null, null)
        if (cursor!!.moveToFirst()) {
            merchandisingReport = MSMMerchandising.newInstance(cursor)
        }
        cursor.close()

        return merchandisingReport
    }

    /**
     * Builds the pricebook list shown for a customer in a fixed order. A synthetic history entry
     * comes first when the config flag equals "1". The customer's assigned pricebooks come next.
     * The configured default-for-all pricebook is appended last when its flag is on, the list does
     * not already contain it, and it has a non-empty name in the pricebook table.
     */
    fun getCustomerPricebooks(context: Context, customerID: String): ArrayList<PricebooksCustomerView> {
        val pricebooks = ArrayList<PricebooksCustomerView>()

        // if history pricebooks enabled in config
        if (CRMConfig.getInstance(context).getString(CRMConfig.Params.ENABLE_PRICEBOOK_HISTORY) == "1") {
            // add pricebook history
            val historyPricebook = PricebooksCustomerView()
            // The history entry borrows the customer's default pricebook id, which may be null,
            // and is marked as default with 1.
            historyPricebook.customerId = customerID
            historyPricebook.defaultPricebook = "1".toInt()
            historyPricebook.pricebookId = getDefaultCustomerPricebookId(context, customerID)
            historyPricebook.pricebookType = MSMPricebook.Types.HISTORY
            historyPricebook.pricebookName =context.resources.getString(R.string.history_pricebook_name)

            pricebooks.add(historyPricebook)
        }

        // A null cursor here throws before any assigned pricebook is added.
        var customerPricebooks = context.contentResolver.query(PricebooksCustomerView.CONTENT_URI, arrayOf("*"), PricebooksCustomerView.Columns.CUSTOMER_ID + "=?", arrayOf(customerID), null)
        if (customerPricebooks!!.moveToFirst()) {
            do {
                pricebooks.add(PricebooksCustomerView.newInstance(customerPricebooks))
            } while (customerPricebooks.moveToNext())
        }
        customerPricebooks.close()

        // add a default customer pricebook
        // if feature enabled from CONFIGURATION
        if (CRMConfig.getInstance(context).getBoolean(CRMConfig.Params.ENABLE_DEFAULT_PRICEBOOK_FOR_ALL)) {
            var pricebookExists = false
            // search if default pricebook has this customer assigned to himself
            for (pricebook in pricebooks) {
                // The scan also sees the history entry, so when the configured default equals the
                // customer's own default pricebook, the extra entry is not added. A missing
                // configured id throws on the forced non-null.
                if (pricebook.pricebookId == CRMConfig.getInstance(context).getLong(CRMConfig.Params.DEFAULT_PRICEBOOK_ID)!!) {
                    pricebookExists = true
                }
            }
            // if default pricebook not assigned in customer pricebooks list
            // then we manually add it here
            // ..but first check if this default pricebook exists in pricebooks table
            val pricebookName = getPricebookName(context, CRMConfig.getInstance(context).getLong(CRMConfig.Params.DEFAULT_PRICEBOOK_ID))

            // A pricebook that is configured but not present, or that has an empty name, is never
            // offered.
            if (!pricebookExists
                    && pricebookName != null
                    && !pricebookName.isEmpty()) { // make sure this pricebook exists
                val defaultPricebook = PricebooksCustomerView()
                defaultPricebook.customerId = customerID
                defaultPricebook.defaultPricebook = "0".toInt()
                defaultPricebook.pricebookId = CRMConfig.getInstance(context).getLong(CRMConfig.Params.DEFAULT_PRICEBOOK_ID)
                defaultPricebook.pricebookType = MSMPricebook.Types.NORMAL
                defaultPricebook.pricebookName = pricebookName

                pricebooks.add(defaultPricebook)
            }
        }

        return pricebooks
    }

    /**
     * Returns the pricebook id of the customer's first relation row with DEFAULT_PRICEBOOK = 1, or
     * null when the customer has none. The copy, price-list and pricebook-list helpers all depend
     * on it.
     */
    fun getDefaultCustomerPricebookId(context: Context, customerID: String): Long? {
        var pricebookId: Long? = null
        val cursor = context.contentResolver.query(MSMCustomerPricebook.CONTENT_URI,
                arrayOf("*"),
                MSMCustomerPricebook.Columns.CUSTOMER_ID + "=? AND " + MSMCustomerPricebook.Columns.DEFAULT_PRICEBOOK + "=1",
                arrayOf(customerID), null)
        if (cursor!!.moveToFirst()) {
            pricebookId = MSMCustomerPricebook.newInstance(cursor).pricebookId
        }
        cursor.close()

        return pricebookId
    }

    /**
     * The id is quoted as text in the selection; a null id becomes 'null' and returns null.
     */
    fun getPricebookName(context: Context, pricebookID: Long?): String? {
        var pricebookName: String? = null

        // get price book name from provider
        val cursor = context.contentResolver.query(MSMPricebook.CONTENT_URI, arrayOf("*"), MSMPricebook.Columns.PRICEBOOK_ID + "='" + pricebookID + "'", null, null)
        if (cursor!!.moveToFirst()) {
            pricebookName = MSMPricebook.newInstance(cursor).name
        }
        cursor.close()

        return pricebookName
    }

    /**
     * Reads only the name column of the product with the concatenated id; null when no row
     * matches.
     */
    fun getProductName(context: Context, productID: Long?): String? {
        var productName: String? = null
        // get product name from provider
        val cursor = context.contentResolver.query(MSMProduct.CONTENT_URI, arrayOf(MSMProduct.Columns.NAME), MSMProduct.Columns.PRODUCT_ID + "=" + productID, null, null)
        if (cursor!!.moveToFirst()) {
            productName = AppCursor.getString(cursor, MSMProduct.Columns.NAME)
        }
        cursor.close()

        return productName
    }

    /**
     * Both the external id and barcode 1 must match; either alone is not enough.
     */
    fun getProduct(context: Context, productExternalId: String, productBarcode: String): MSMProduct? {
        var product: MSMProduct? = null

        val cursor = context.contentResolver.query(MSMProduct.CONTENT_URI, arrayOf("*"),
                MSMProduct.Columns.PRODUCT_EX_ID + "=? AND " + MSMProduct.Columns.BARCODE_1 + "=?",
                arrayOf(productExternalId, productBarcode), null)
        if (cursor!!.moveToFirst()) {
            product = MSMProduct.newInstance(cursor)
        }
        cursor.close()

        return product
    }

    /**
     * Returns one pricebook-view row for the product and pricebook, or null. When the customer
     * price flag is set, it then overrides the pricebook price and the minimal price from the
     * product's row in the pricebook with the fixed name. Only non-empty values override, and only
     * the first matching row is read.
     */
    fun getPricebookProduct(context: Context, productID: Long?, pricebookID: Long?): PricebookProductView? {
        var pricebookProduct: PricebookProductView? = null


        val PRODUCT_ID = PricebookProductView.Columns.PRODUCT_ID
        val PRICEBOOK_ID = PricebookProductView.Columns.PRICEBOOK_ID
        // Both ids are concatenated, so a null in either gives "=null" and the method returns
        // null.
        val WHERE1 = "$PRODUCT_ID=$productID AND $PRICEBOOK_ID=$pricebookID"
        // GROUP BY on product id collapses several view rows of one product into a single row.
        val GROUP1 = PricebookProductView.Columns.PRODUCT_ID + " "
        val ORDER1 = (PricebookProductView.Columns.PRODUCT_NAME + " ASC, "
                + " CAST(" + PricebookProductView.Columns.PRICEBOOK_PRODUCT_LIST_PRICE + " AS REAL) ASC ")
        // the closing parenthesis lets the selection carry a GROUP BY clause
        val cursor = context.contentResolver.query(PricebookProductView.CONTENT_URI, arrayOf("*"), "$WHERE1) GROUP BY ($GROUP1", null, "$ORDER1")

        // With the sort order, the first row is the one with the lowest name, then the lowest
        // numeric list price.
        if (cursor!!.moveToFirst()) {
            pricebookProduct = PricebookProductView.newInstance(cursor)
        }
        cursor.close()

        // Without a base row, the price override is skipped and null is returned.
        if (pricebookProduct == null) {
            return null
        }


        // customer-specific price/tariff system
        if (CRMConfig.getInstance(context).getBoolean(CRMConfig.Params.MANTINGA_PRICES_SYSTEM)) {
            // The pricebook is picked by its fixed name through a LEFT JOIN. The WHERE clause on
            // the product id keeps only rows where the pricebook lists the product.
            val query = "SELECT " +
                    MSMPricebookProduct.Columns.LIST_PRICE + ", " +
                    MSMPricebookProduct.Columns.MAX_DISCOUNT +
                    " FROM " +
                    MSMPricebook.TABLE_NAME + " LEFT JOIN " +
                    MSMPricebookProduct.TABLE_NAME +
                    " ON " + MSMPricebook.Columns.PRICEBOOK_ID + "=" + MSMPricebookProduct.Columns.PRICEBOOK_ID +
                    " WHERE " + MSMPricebook.Columns.NAME + "='LTKAINOS' AND " + MSMPricebookProduct.Columns.PRODUCT_ID + "=" + productID

            // A direct database read; its cursor is named db but is a Cursor and is closed below.
            val db = DataProvider.getDataBaseAccess(context).rawQuery(query, null)
            if (db.moveToFirst()) {

                // An empty or missing list price leaves the view's own price in place.
                val pricebookPrice = AppCursor.getString(db, MSMPricebookProduct.Columns.LIST_PRICE)
                if (!AppString.isEmpty(pricebookPrice)) {
                    pricebookProduct.pricebookPrice = BigDecimal(pricebookPrice)
                    AppLog.i("CUSTOMER_price result.pricebookPrice: " + pricebookProduct.pricebookPrice)
                }

                // The MAX_DISCOUNT column fills minimalPrice; an empty value keeps the earlier
                // minimal price.
                val pricebookMinimalPrice = AppCursor.getString(db, MSMPricebookProduct.Columns.MAX_DISCOUNT)
                if (!AppString.isEmpty(pricebookMinimalPrice)) {
                    pricebookProduct.minimalPrice = BigDecimal( pricebookMinimalPrice )
                    AppLog.i("CUSTOMER_price result.minimalPrice: " + pricebookProduct.minimalPrice)
                }

            }
            db.close()
        }

        return pricebookProduct

    }

    /**
     * Returns the questionnaire id of the first questionnaire of that type, or null.
     */
    fun getQuestionnaireIdByType(context: Context, questionnaireType: String): Long? {
        var questionnaireId: Long? = null
        val cursor = context.contentResolver.query(MSMQuestionnaire.CONTENT_URI, arrayOf("*"), MSMQuestionnaire.Columns.TYPE + "=?", arrayOf(questionnaireType), null)
        if (cursor!!.moveToFirst()) {
            questionnaireId = AppCursor.getLong(cursor, MSMQuestionnaire.Columns.QUESTIONNAIRE_ID)
        }
        cursor.close()

        return questionnaireId
    }

    /**
     * Looks up a questionnaire by id; null when none matches.
     */
    fun getQuestionnaire(context: Context, questionnaireID: Long?): MSMQuestionnaire? {
        var questionnaire: MSMQuestionnaire? = null
        val cursor = context.contentResolver.query(MSMQuestionnaire.CONTENT_URI, arrayOf("*"), MSMQuestionnaire.Columns.QUESTIONNAIRE_ID + "=" + questionnaireID, null, null)
        if (cursor!!.moveToFirst()) {
            questionnaire = MSMQuestionnaire.newInstance(cursor)
        }
        cursor.close()

        return questionnaire
    }

    /**
     * Loads every competitor row. After moveToFirst on an empty cursor, isAfterLast is already
     * true, so the loop body never runs.
     */
    fun getCompetitors(context: Context): ArrayList<MSMCompetitor> {
        val list: ArrayList<MSMCompetitor> = ArrayList()
        val cursor = context.contentResolver.query(MSMCompetitor.CONTENT_URI, arrayOf("*"), null, null, null)!!
        cursor.moveToFirst()
        while (!cursor.isAfterLast) {
            val competitor = MSMCompetitor.newInstance(cursor)
            list.add(competitor)
            cursor.moveToNext()
        }
        cursor.close()
        return list
    }

    /**
     * Lists each distinct category recorded for the competitor, one entry per GROUP BY group. A
     * group whose category is NULL throws on the forced non-null.
     */
    fun getVolfasCategory(context: Context, competitor: String): ArrayList<String> {
        val list: ArrayList<String> = ArrayList()
        // The selection closes its parenthesis early so a GROUP BY clause can be appended
        val cursor = context.contentResolver.query(
            MSMCompetitor.CONTENT_URI,
            arrayOf(MSMCompetitor.Columns.CATEGORY),
            MSMCompetitor.Columns.COMPETITOR + "=? ) GROUP BY (" + MSMCompetitor.Columns.CATEGORY,
            arrayOf(competitor),
            null
        )!!
        cursor.moveToFirst()
        while (!cursor.isAfterLast) {
            val category: String = MSMCompetitor.newInstance(cursor).category!!
            list.add(category)
            cursor.moveToNext()
        }
        cursor.close()
        return list
    }

    /**
     * Lists each distinct type for the category and competitor, using the same closing-parenthesis
     * GROUP BY form as the category list.
     */
    fun getVolfasType(context: Context, category: String, competitor: String): ArrayList<String> {
        val list: ArrayList<String> = ArrayList()
        val cursor = context.contentResolver.query(
            MSMCompetitor.CONTENT_URI,
            arrayOf(MSMCompetitor.Columns.TYPE),
            MSMCompetitor.Columns.CATEGORY + "=? AND " +
                    MSMCompetitor.Columns.COMPETITOR + "=? ) GROUP BY (" + MSMCompetitor.Columns.TYPE,
            arrayOf(category, competitor),
            null
        )!!
        cursor.moveToFirst()
        while (!cursor.isAfterLast) {
            val type: String = MSMCompetitor.newInstance(cursor).type!!
            list.add(type)
            cursor.moveToNext()
        }
        cursor.close()
        return list
    }

    /**
     * Lists each distinct product for the category, competitor and type; a NULL product value
     * throws on the forced non-null.
     */
    fun getVolfasProducts(
        context: Context,
        category: String,
        competitor: String,
        type: String
    ): ArrayList<String> {
        val list: ArrayList<String> = ArrayList()
        val cursor = context.contentResolver.query(
            MSMCompetitor.CONTENT_URI,
            arrayOf(MSMCompetitor.Columns.PRODUCT),
            MSMCompetitor.Columns.CATEGORY + "=? AND " +
                    MSMCompetitor.Columns.COMPETITOR + "=? AND " +
                    MSMCompetitor.Columns.TYPE + "=?) GROUP BY (" + MSMCompetitor.Columns.PRODUCT,
            arrayOf(category, competitor, type),
            null
        )!!
        cursor.moveToFirst()
        while (!cursor.isAfterLast) {
            val product: String = MSMCompetitor.newInstance(cursor).product!!
            list.add(product)
            cursor.moveToNext()
        }
        cursor.close()
        return list
    }

    /**
     * Returns the pending check row, one with no merchandising id yet, for the product, customer
     * and questionnaire; null when none exists.
     */
    fun getProductCheckDetails(context: Context, customerID: String, productID: Long?, qtnrID: String): MSMMerchandisingProduct? {
        var obj: MSMMerchandisingProduct? = null
        val cursor = context.contentResolver.query(
            MSMMerchandisingProduct.CONTENT_URI,
            arrayOf("*"),
            MSMMerchandisingProduct.Columns.PRODUCT_ID + "=" + productID + " AND " +
                    MSMMerchandisingProduct.Columns.CUSTOMER_ID + "=?  AND " +
                    MSMMerchandisingProduct.Columns.QUESTIONNAIRE_ID + "=?  AND " +
                    MSMMerchandisingProduct.Columns.MERCHANDISING_ID + " IS NULL ",
            arrayOf(customerID, qtnrID),
            null
        )!!
        if (cursor.moveToFirst()) {
            obj = MSMMerchandisingProduct.newInstance(cursor)
        }
        cursor.close()
        return obj
    }

    /**
     * Same pending-row lookup for checks with no questionnaire; rows with a questionnaire id are
     * not returned.
     */
    fun getProductCheckDetails(context: Context, customerID: String, productID: Long?): MSMMerchandisingProduct? {
        var obj: MSMMerchandisingProduct? = null
        val cursor = context.contentResolver.query(
            MSMMerchandisingProduct.CONTENT_URI,
            arrayOf("*"),
            MSMMerchandisingProduct.Columns.PRODUCT_ID + "=" + productID + " AND " +
                    MSMMerchandisingProduct.Columns.CUSTOMER_ID + "=?  AND " +
                    MSMMerchandisingProduct.Columns.QUESTIONNAIRE_ID + " IS NULL  AND " +
                    MSMMerchandisingProduct.Columns.MERCHANDISING_ID + " IS NULL ",
            arrayOf(customerID),
            null
        )!!
        if (cursor.moveToFirst()) {
            obj = MSMMerchandisingProduct.newInstance(cursor)
        }
        cursor.close()
        return obj
    }

    /**
     * True only when a pending check row exists for the product and questionnaire and at least one
     * answer row is stored for that row and questionnaire.
     */
    fun isMerchandisingQuestionnaireFilled(
        context: Context,
        customerID: String,
        questionnaireID: Long?,
        productID: Long?
    ): Boolean {
        var count = 0
        val obj =
            getProductCheckDetails(context, customerID, productID, questionnaireID.toString())
        // Without a pending check row, the count stays 0 and the result is false.
        if (obj != null) {
            val cursor = context.contentResolver.query(
                MSMMerchandisingAnswer.CONTENT_URI,
                arrayOf("*"),
                MSMMerchandisingAnswer.Columns.MERCHANDISING_PRODUCT_ID + "='" + obj.merchandisingProductId + "' AND " +
                        MSMMerchandisingAnswer.Columns.QUSTIONNAIRE_ID + "='" + questionnaireID + "'",
                null,
                null
            )!!
            cursor.moveToFirst()
            count = cursor.count
            cursor.close()
        }
        return count > 0
    }

    /**
     * Returns the newest answer, by CREATED, to one question for the customer, product and
     * questionnaire. The join runs through any of the customer's check rows for the product,
     * whether pending or already submitted.
     */
    fun getMerchandisingAnswer(
        context: Context,
        aCustomerId: String,
        aProductId: String,
        aQtnrId: String,
        aQuestionId: String
    ): MSMMerchandisingAnswer? {
        var obj: MSMMerchandisingAnswer? = null
        val sql: String =
            "SELECT " + MSMMerchandisingAnswer.TABLE_NAME + ".* " +
                    " FROM " + MSMMerchandisingProduct.TABLE_NAME + " " +
                    " JOIN " + MSMMerchandisingAnswer.TABLE_NAME + " " +
                    " ON " + MSMMerchandisingProduct.Columns.MERCHANDISING_PRODUCT_ID + "=" + MSMMerchandisingAnswer.Columns.MERCHANDISING_PRODUCT_ID + " " +
                    " WHERE " + MSMMerchandisingProduct.Columns.CUSTOMER_ID + "= ? AND " + MSMMerchandisingProduct.Columns.PRODUCT_ID + "= ? AND " +
                    MSMMerchandisingAnswer.Columns.QUSTIONNAIRE_ID + "= ? AND " + MSMMerchandisingAnswer.Columns.QUESTION_ID + "= ?" +
                    " ORDER BY " + MSMMerchandisingAnswer.Columns.CREATED + " DESC "
        val cursor = DataProvider.getDataBaseAccess(context)
            .rawQuery(sql, arrayOf(aCustomerId, aProductId, aQtnrId, aQuestionId))
        if (cursor.moveToFirst()) {
            obj = MSMMerchandisingAnswer.newInstance(cursor)
        }
        cursor.close()
        return obj
    }

    /**
     * The first argument is bound to MERCHANDISING_PRODUCT_ID. The question is matched as a
     * substring with LIKE, so "%" or "_" inside it also act as wildcards. There is no ORDER BY, so
     * with several matches the row returned is whichever SQLite yields first.
     */
    fun getMerchandisingAnswer(context: Context, merchandisingId: String, aQtnrId: String, aQuestion: String): MSMMerchandisingAnswer? {
        var obj: MSMMerchandisingAnswer? = null
        val sql: String =
            "SELECT " + MSMMerchandisingAnswer.TABLE_NAME + ".* " +
                    " FROM " + MSMMerchandisingAnswer.TABLE_NAME + " " +
                    " WHERE " + MSMMerchandisingAnswer.Columns.MERCHANDISING_PRODUCT_ID + "= ? AND " +
                    MSMMerchandisingAnswer.Columns.QUSTIONNAIRE_ID + "= ? AND " + MSMMerchandisingAnswer.Columns.QUESTION + " LIKE ?"
        // The argument array must stay in placeholder order: merchandising product id,
        // questionnaire id, then the wrapped question pattern.
        val cursor = DataProvider.getDataBaseAccess(context)
            .rawQuery(sql, arrayOf(merchandisingId, aQtnrId, "%" + aQuestion + "%"))
        if (cursor.moveToFirst()) {
            obj = MSMMerchandisingAnswer.newInstance(cursor)
        }
        cursor.close()
        return obj
    }

    /**
     * Loads the questionnaire's questions in sort order. Each gets the comment of the customer's
     * latest answer for the product and its option list, with a "select answer" placeholder in
     * front. A question with no options gets no placeholder either. Each question costs two
     * further queries.
     */
    fun getQuestionnaireQuestionsWithAnswers(
        context: Context,
        aCustomerId: String,
        aProductId: String,
        aQtnrId: String
    ): ArrayList<MSMQuestionnaireQuestion> {
        val list: ArrayList<MSMQuestionnaireQuestion> = ArrayList()
        val cursor = context.contentResolver.query(
            MSMQuestionnaireQuestion.CONTENT_URI,
            arrayOf("*"),
            MSMQuestionnaireQuestion.Columns.QUESTIONAIRE_ID + "=?",
            arrayOf(aQtnrId),
            MSMQuestionnaireQuestion.Columns.SORT_ORDER + " ASC"
        )!!
        if (cursor.moveToFirst()) {
            do {
                val question = MSMQuestionnaireQuestion.newInstance(cursor)
                // The question id is turned into a string; a null id becomes "null" and simply
                // finds no answer.
                val answer = getMerchandisingAnswer(
                    context,
                    aCustomerId,
                    aProductId,
                    aQtnrId,
                    question.questionId.toString()
                )
                if (answer != null) question.answerComment = answer.comment
                val answerCursor = context.contentResolver.query(
                    MSMQuestionnaireQuestionAnswer.CONTENT_URI,
                    arrayOf("*"),
                    MSMQuestionnaireQuestionAnswer.Columns.QUESTION_ID + "=" + question.questionId,
                    null,
                    MSMQuestionnaireQuestionAnswer.Columns.SORT_ORDER + " ASC"
                )!!
                // The placeholder is added only after moveToFirst succeeds, so the placeholder at
                // index 0 always precedes at least one real option.
                if (answerCursor.moveToFirst()) {
                    // First entry is the "select answer" hint
                    val placeholder = MSMQuestionnaireQuestionAnswer()
                    placeholder.title = context.getString(R.string.ui_placeholder_select_answer)
                    question.answers.add(placeholder)
                    do {
                        val qtnrAnswer = MSMQuestionnaireQuestionAnswer.newInstance(answerCursor)
                        question.answers.add(qtnrAnswer)
                    } while (answerCursor.moveToNext())
                }
                answerCursor.close()
                list.add(question)
            } while (cursor.moveToNext())
        }
        cursor.close()
        return list
    }

    /**
     * Loads questions in sort order with their option lists. When getMantingaCustomerInventory is
     * true, every question after the first offers the customer's equipment rows instead of stored
     * options. Each option list gets a leading placeholder when non-empty.
     */
    fun getQuestionnaireQuestions(
        context: Context,
        questionnaireID: Long?,
        mCustomerID: String?,
        getMantingaCustomerInventory: Boolean
    ): ArrayList<MSMQuestionnaireQuestion> {
        val list: ArrayList<MSMQuestionnaireQuestion> = ArrayList()
        val cursor = context.contentResolver.query(
            MSMQuestionnaireQuestion.CONTENT_URI,
            arrayOf("*"),
            MSMQuestionnaireQuestion.Columns.QUESTIONAIRE_ID + "=" + questionnaireID,
            null,
            MSMQuestionnaireQuestion.Columns.SORT_ORDER + " ASC"
        )!!
        if (cursor.moveToFirst()) {
            // i counts questions in sort order, so only the question sorted first keeps its stored
            // options when the flag is on.
            var i = 0
            do {
                val questionnaireQuestion = MSMQuestionnaireQuestion.newInstance(cursor)
                var answerCursor: Cursor?
                if (i > 0 && getMantingaCustomerInventory) {
                    // Questions after the first offer the customer's equipment as answers
                    val sql = "SELECT \n" + "_id, \n" + "sync_required,\n" + "update_required,\n" +
                            "'" + questionnaireQuestion.questionId + "' as questionnaire_question_answer_question_id,\n" +
                            "_id as questionnaire_question_answer_answer_id,\n" +
                            "equipment_equipment_id as questionnaire_question_answer_code,\n" +
                            "(equipment_name || \", \" || equipment_serial_number) as questionnaire_question_answer_title,\n" +
                            "_id as questionnaire_question_answer_sort_order\n" +
                            "FROM equipment WHERE equipment_customer_id = ?"
                    // The SELECT aliases equipment columns to the answer column names. The
                    // equipment id becomes the code, "name, serial" becomes the title, the row _id
                    // serves as answer id and sort order, and the question id comes from a
                    // literal. This lets MSMQuestionnaireQuestionAnswer.newInstance read the rows.
                    // A null customer id is bound as "null" and yields no options.
                    answerCursor = DataProvider.getDataBaseAccess(context).rawQuery(sql, arrayOf(mCustomerID.toString()))
                } else {
                    answerCursor = context.contentResolver.query(
                        MSMQuestionnaireQuestionAnswer.CONTENT_URI,
                        arrayOf("*"),
                        MSMQuestionnaireQuestionAnswer.Columns.QUESTION_ID + "=" + questionnaireQuestion.questionId,
                        null,
                        MSMQuestionnaireQuestionAnswer.Columns.SORT_ORDER + " ASC"
                    )
                }
                // Either branch's cursor is forced non-null here; an empty one adds neither
                // placeholder nor options.
                if (answerCursor!!.moveToFirst()) {
                    val hintAnswer = MSMQuestionnaireQuestionAnswer()
                    hintAnswer.title = context.getString(R.string.ui_placeholder_select_answer)
                    questionnaireQuestion.answers.add(hintAnswer)
                    do {
                        val questionnaireQuestionAnswer =
                            MSMQuestionnaireQuestionAnswer.newInstance(answerCursor)
                        questionnaireQuestion.answers.add(questionnaireQuestionAnswer)
                    } while (answerCursor.moveToNext())
                }
                answerCursor.close()
                list.add(questionnaireQuestion)
                i++
            } while (cursor.moveToNext())
        }
        cursor.close()
        return list
    }

    /**
     * Counts pricebook-view rows for the pricebook. No customer is involved despite the name, and
     * a null id gives 0.
     */
    fun getCustomerProductsCount(context: Context, pricebookID: Long?): Int {
        var count = 0
        val cursor = context.contentResolver.query(
            PricebookProductView.CONTENT_URI,
            arrayOf("*"),
            PricebookProductView.Columns.PRICEBOOK_ID + "=" + pricebookID,
            null,
            null
        )!!
        if (cursor.moveToFirst()) {
            count = cursor.count
        }
        cursor.close()
        return count
    }

    /**
     * Discards the customer's pending merchandising: first the answers of each pending check row,
     * then all pending rows in one delete. When there are no pending rows, nothing is deleted.
     */
    fun cancelMerchandising(context: Context, customerID: String) {
        val cursor = context.contentResolver.query(
            MSMMerchandisingProduct.CONTENT_URI,
            arrayOf("*"),
            MSMMerchandisingProduct.Columns.CUSTOMER_ID + "=? AND " +
                    MSMMerchandisingProduct.Columns.MERCHANDISING_ID + " IS NULL ",
            arrayOf(customerID),
            null
        )!!
        // Answers are removed row by row before the rows themselves, so no answer is left pointing
        // at a deleted check row.
        if (cursor.moveToFirst()) {
            do {
                context.contentResolver.delete(
                    MSMMerchandisingAnswer.CONTENT_URI,
                    MSMMerchandisingAnswer.Columns.MERCHANDISING_PRODUCT_ID + "='" + MSMMerchandisingProduct.newInstance(
                        cursor
                    ).merchandisingProductId + "'", null
                )
            } while (cursor.moveToNext())
            // Runs once after the loop, inside the moveToFirst branch.
            context.contentResolver.delete(
                MSMMerchandisingProduct.CONTENT_URI, " " +
                        MSMMerchandisingProduct.Columns.CUSTOMER_ID + "=? AND " +
                        MSMMerchandisingProduct.Columns.MERCHANDISING_ID + " IS NULL ", arrayOf(customerID)
            )
        }
        cursor.close()
    }

    /**
     * Removes only the first pending check row found for the product and customer, of any
     * questionnaire, together with its answers. Further matching rows stay.
     */
    fun cleanProductCheck(context: Context, customerID: String, productID: Long?) {
        val cursor = context.contentResolver.query(
            MSMMerchandisingProduct.CONTENT_URI,
            arrayOf("*"),
            MSMMerchandisingProduct.Columns.PRODUCT_ID + "=" + productID + " AND " +
                    MSMMerchandisingProduct.Columns.CUSTOMER_ID + "=?  AND " +
                    MSMMerchandisingProduct.Columns.MERCHANDISING_ID + " IS NULL ",
            arrayOf(customerID),
            null
        )!!
        // The answers are deleted by merchandising product id before the row itself is deleted by
        // its auto-increment id.
        if (cursor.moveToFirst()) {
            val obj = MSMMerchandisingProduct.newInstance(cursor)
            context.contentResolver.delete(
                MSMMerchandisingAnswer.CONTENT_URI,
                MSMMerchandisingAnswer.Columns.MERCHANDISING_PRODUCT_ID + "='" + obj.merchandisingProductId + "'",
                null
            )
            context.contentResolver.delete(
                MSMMerchandisingProduct.CONTENT_URI,
                MSMMerchandisingProduct.Columns._ID + "=" + obj.autoIncrementId, null
            )
        }
        cursor.close()
    }

    /**
     * Like cleanProductCheck, but removes every pending check row of the product and customer with
     * their answers, one pair of deletes per row.
     */
    fun cleanAllProductCheck(context: Context, customerID: String, productID: Long?) {
        val cursor = context.contentResolver
                .query(MSMMerchandisingProduct.CONTENT_URI,
                        arrayOf("*"),
                        MSMMerchandisingProduct.Columns.PRODUCT_ID + "=" + productID + " AND " +
                                MSMMerchandisingProduct.Columns.CUSTOMER_ID + "=?  AND " +
                                MSMMerchandisingProduct.Columns.MERCHANDISING_ID + " IS NULL ",
                        arrayOf(customerID), null)

        if (cursor!!.moveToFirst()) {
            do {
                val taskProduct = MSMMerchandisingProduct.newInstance(cursor)
                context.contentResolver
                        .delete(MSMMerchandisingAnswer.CONTENT_URI,
                                MSMMerchandisingAnswer.Columns.MERCHANDISING_PRODUCT_ID + "=?",
                                arrayOf(taskProduct.merchandisingProductId.toString()))

                context.contentResolver
                        .delete(MSMMerchandisingProduct.CONTENT_URI,
                                MSMMerchandisingProduct.Columns._ID + "=" + taskProduct.autoIncrementId,
                                null)

            } while (cursor.moveToNext())
        }
        cursor.close()
    }

    /**
     * First deletes the pending check rows for the product with no questionnaire, leaving their
     * answers in place. Only when that deleted nothing and a questionnaire id is given does it
     * remove the first pending row for that questionnaire, along with its answers for that
     * questionnaire. A null product id throws before any delete.
     */
    fun cleanProductQuestionaireCheck(context: Context, customerID: String, productID: Long?, questionnaireID: String?) {
        val delCount = context.contentResolver
                .delete(MSMMerchandisingProduct.CONTENT_URI,
                        MSMMerchandisingProduct.Columns.PRODUCT_ID + "=? AND " +
                                MSMMerchandisingProduct.Columns.CUSTOMER_ID + "=? AND " +
                                MSMMerchandisingProduct.Columns.MERCHANDISING_ID + " IS NULL AND " +
                                MSMMerchandisingProduct.Columns.QUESTIONNAIRE_ID + " IS NULL",
                        arrayOf(productID!!.toString(), customerID))

        // A non-zero count from the first delete ends the method, even when a questionnaire id was
        // passed.
        if (delCount == 0 && questionnaireID != null) {
            val cursor = context.contentResolver
                    .query(MSMMerchandisingProduct.CONTENT_URI,
                            arrayOf("*"),
                            MSMMerchandisingProduct.Columns.PRODUCT_ID + "=? AND " +
                                    MSMMerchandisingProduct.Columns.CUSTOMER_ID + "=? AND " +
                                    MSMMerchandisingProduct.Columns.MERCHANDISING_ID + " IS NULL AND " +
                                    MSMMerchandisingProduct.Columns.QUESTIONNAIRE_ID + "=? ",
                            arrayOf(productID.toString(), customerID, questionnaireID),
                            null)

            // Only the first questionnaire-specific pending row is removed; any further ones stay.
            if (cursor!!.moveToFirst()) {
                val taskProduct = MSMMerchandisingProduct.newInstance(cursor)
                context.contentResolver
                        .delete(MSMMerchandisingAnswer.CONTENT_URI,
                                MSMMerchandisingAnswer.Columns.MERCHANDISING_PRODUCT_ID + "=? AND " +
                                        MSMMerchandisingAnswer.Columns.QUSTIONNAIRE_ID + "=?",
                                arrayOf(taskProduct.merchandisingProductId, questionnaireID))

                context.contentResolver
                        .delete(MSMMerchandisingProduct.CONTENT_URI,
                                MSMMerchandisingProduct.Columns._ID + "=" + taskProduct.autoIncrementId,
                                null)
            }
            cursor.close()
        }
    }

    /**
     * Returns exactly three slots indexed by image place minus one. Places 1 to 3 fill slots 0 to
     * 2, places of 0 or below are left out, and a place above 3 throws IndexOutOfBoundsException.
     * A later document with the same place replaces an earlier one.
     */
    fun getDocuments(context: Context, relaitionID: String, type: Int): ArrayList<MSMDocument> {
        val documents = ArrayList<MSMDocument>()

        // three empty slots, filled by image place
        for (i in 0..2) {
            documents.add(MSMDocument())
        }

        // A type of -1 filters on FILE_TYPE = -1; any other type reads every document of the
        // relation.
        val cursor = if (type == -1)
            context.contentResolver
                    .query(MSMDocument.CONTENT_URI,
                            arrayOf("*"),
                            MSMDocument.Columns.RELATION_ID + "=? AND " +
                                    MSMDocument.Columns.FILE_TYPE + "=" + type,
                            arrayOf(relaitionID), null)
        else
            context.contentResolver
                    .query(MSMDocument.CONTENT_URI,
                            arrayOf("*"),
                            MSMDocument.Columns.RELATION_ID + "=?",
                            arrayOf(relaitionID), null)

        if (cursor!!.moveToFirst()) {
            do {
                val document = MSMDocument.newInstance(cursor)
                // imagePlace - 1 maps one-based places onto the three slots created above.
                if (document.imagePlace > 0)
                    documents[document.imagePlace - 1] = document

            } while (cursor.moveToNext())
        }
        cursor.close()
        return documents
    }

    /**
     * Starts from an empty list and inserts each document at index imagePlace. add(index) needs
     * index ≤ size, so documents must arrive with places 0, 1, 2 in that order. A first document
     * with place 1 throws IndexOutOfBoundsException.
     */
    fun getProductImage(context: Context, relationID: String, type: Int): ArrayList<MSMDocument> {
        val documents = ArrayList<MSMDocument>()

        val cursor = if (type == -1)
            context.contentResolver
                    .query(MSMDocument.CONTENT_URI,
                            arrayOf("*"),
                            MSMDocument.Columns.RELATION_ID + "=? AND " +
                                    MSMDocument.Columns.FILE_TYPE + "=" + type,
                            arrayOf(relationID), null)
        else
            context.contentResolver
                    .query(MSMDocument.CONTENT_URI,
                            arrayOf("*"),
                            MSMDocument.Columns.RELATION_ID + "=?",
                            arrayOf(relationID), null)

        if (cursor!!.moveToFirst()) {
            do {
                val document = MSMDocument.newInstance(cursor)
                // Inserting at an index shifts later entries right, so a repeated place pushes the
                // earlier document back.
                documents.add(document.imagePlace, document)

            } while (cursor.moveToNext())
        }
        cursor.close()
        return documents
    }

    /**
     * Returns the found documents in cursor order followed by three blank documents. The list size
     * is always the number found plus three.
     */
    fun getPlacementImages(context: Context, relationID: String, type: Int): ArrayList<MSMDocument> {
        val documents = ArrayList<MSMDocument>()

        // three empty slots; found documents are inserted before them
        var i = 0
        for (j in 0..2) {
            documents.add(MSMDocument())
        }

        val cursor = if (type == -1)
            context.contentResolver
                    .query(MSMDocument.CONTENT_URI,
                            arrayOf("*"),
                            MSMDocument.Columns.RELATION_ID + "=? AND " +
                                    MSMDocument.Columns.FILE_TYPE + "=" + type,
                            arrayOf(relationID), null)
        else
            context.contentResolver
                    .query(MSMDocument.CONTENT_URI,
                            arrayOf("*"),
                            MSMDocument.Columns.RELATION_ID + "=?",
                            arrayOf(relationID), null)

        if (cursor!!.moveToFirst()) {
            do {
                // i starts at 0 and rises with each row, so found documents go in front of the
                // blanks in the order the cursor returns them.
                documents.add(i, MSMDocument.newInstance(cursor))
                i++
            } while (cursor.moveToNext())
        }
        cursor.close()
        return documents
    }

    /**
     * The relation query only decides whether anything is deleted. The deletes themselves match
     * image place and local file alone, without the relation id, and run once per found row plus
     * once more. A relation with no documents deletes nothing. A null file location is bound as
     * "null".
     */
    fun deleteDocument(context: Context, relaitionID: String, type: Int, place: Int, fileLocation: String?) {

        val cursor = if (type == -1)
            context.contentResolver
                    .query(MSMDocument.CONTENT_URI,
                            arrayOf("*"),
                            MSMDocument.Columns.RELATION_ID + "=? AND " +
                                    MSMDocument.Columns.FILE_TYPE + "=" + type,
                            arrayOf(relaitionID), null)
        else
            context.contentResolver
                    .query(MSMDocument.CONTENT_URI,
                            arrayOf("*"),
                            MSMDocument.Columns.RELATION_ID + "=?",
                            arrayOf(relaitionID), null)

        // Deleting while this cursor is open does not change its rows, so the loop runs as many
        // times as rows were first found.
        if (cursor!!.moveToFirst()) {
            do {
                context.contentResolver.delete(MSMDocument.CONTENT_URI,
                        MSMDocument.Columns.IMAGE_PLACE + "=? AND " +
                                MSMDocument.Columns.FILE_LOCAL + "=?",
                        arrayOf(place.toString(), fileLocation.toString()))
            } while (cursor.moveToNext())
            context.contentResolver.delete(MSMDocument.CONTENT_URI,
                    MSMDocument.Columns.IMAGE_PLACE + "=? AND " +
                            MSMDocument.Columns.FILE_LOCAL + "=?",
                    arrayOf(place.toString(), fileLocation.toString()))
        }
        cursor.close()
    }

    /**
     * True when at least one IMAGE-type document exists for the relation, read from a count(*)
     * projection rather than by loading rows.
     */
    fun productHasPhotos(context: Context, relaitionID: String): Boolean {
        val cursor = context.contentResolver
                .query(MSMDocument.CONTENT_URI,
                        arrayOf("count(*) as cnt"),
                        MSMDocument.Columns.RELATION_ID + "=? AND " +
                                MSMDocument.Columns.FILE_TYPE + "=" + MSMDocument.Types.IMAGE,
                        arrayOf(relaitionID), null)

        // The forced non-null means a null cursor throws; otherwise the count from the first row
        // decides.
        val has = cursor!!.moveToFirst() && AppCursor.getInt(cursor, "cnt") > 0
        cursor.close()
        return has
    }

    /**
     * Looks up a document by auto-increment id; a null id matches nothing and returns null.
     */
    fun getDocument(context: Context, autoIncrementID: Long?): MSMDocument? {
        var document: MSMDocument? = null

        val cursor = context.contentResolver
                .query(MSMDocument.CONTENT_URI,
                        arrayOf("*"),
                        MSMDocument.Columns._ID + "=" + autoIncrementID,
                        null, null)

        if (cursor!!.moveToFirst()) {
            document = MSMDocument.newInstance(cursor)
        }
        cursor.close()
        return document
    }

    /**
     * KEY is used only for questionnaire answers
     */
    fun updateAutoCompleteData(context: Context, type: Int, key: String, value: String) {
        // Remembers autocomplete values not stored before; an empty value stores nothing. Emails
        // are split into separate trimmed entries, activity subjects are stored whole and
        // untrimmed, and questionnaire answers are unique per key and value. Any other type is
        // ignored.
        if (!AppString.isEmpty(value)) {
            if (type == MSMAutoComplete.Type.EMAIL) {
                // Spaces become commas before the split, so "a@x b@y,c@z" yields three addresses.
                // dropLastWhile removes trailing empty pieces, and the isEmpty check below skips
                // inner ones.
                val emails = value.replace(" ", ",").split(",".toRegex()).dropLastWhile({ it.isEmpty() }).toTypedArray()
                for (email in emails) {
                    if (!AppString.isEmpty(email)) {
                        val cursor = context.contentResolver
                                .query(MSMAutoComplete.CONTENT_URI,
                                        arrayOf("*"),
                                        MSMAutoComplete.Columns.TYPE + "=" + type + " AND " +
                                                MSMAutoComplete.Columns.VALUE + "=?",
                                        arrayOf(email.trim { it <= ' ' }), null)
                        // The existence check and the insert both use the trimmed address, so "
                        // a@x" and "a@x" are stored once.
                        if (cursor!!.count == 0) {
                            context.contentResolver
                                    .insert(MSMAutoComplete.CONTENT_URI,
                                            MSMAutoComplete(type, null, email.trim { it <= ' ' }).contentValues)
                        }
                        cursor.close()
                    }
                }
            } else if (type == MSMAutoComplete.Type.ACTIVITY_SUBJECT) {
                // The subject is checked and stored exactly as given, so values differing only in
                // spaces are kept as separate entries.
                val cursor = context.contentResolver
                        .query(MSMAutoComplete.CONTENT_URI,
                                arrayOf("*"),
                                MSMAutoComplete.Columns.TYPE + "=" + type + " AND " +
                                        MSMAutoComplete.Columns.VALUE + "=?",
                                arrayOf(value), null)
                if (cursor!!.count == 0) {
                    context.contentResolver
                            .insert(MSMAutoComplete.CONTENT_URI,
                                    MSMAutoComplete(type, null, value).contentValues)
                }
                cursor.close()
            } else if (type == MSMAutoComplete.Type.QUESTIONNAIRE_ANSWER) {
                // Uniqueness includes the key, so the same answer text can be stored once per key.
                val cursor = context.contentResolver
                        .query(MSMAutoComplete.CONTENT_URI,
                                arrayOf("*"),
                                MSMAutoComplete.Columns.TYPE + "=" + type + " AND " +
                                        MSMAutoComplete.Columns.KEY + "=?  AND " +
                                        MSMAutoComplete.Columns.VALUE + "=?",
                                arrayOf(key, value), null)
                if (cursor!!.count == 0) {
                    context.contentResolver
                            .insert(MSMAutoComplete.CONTENT_URI,
                                    MSMAutoComplete(type, key, value).contentValues)
                }
                cursor.close()
            }
        }
    }

    /**
     * Returns values of the type containing the text anywhere (LIKE %text%). The caller owns the
     * cursor and must close it.
     */
    fun getAutoCompleteCursor(context: Context, type: Int, value: String): Cursor? {
        return context.contentResolver
                .query(MSMAutoComplete.CONTENT_URI,
                        arrayOf("*"),
                        MSMAutoComplete.Columns.TYPE + "=" + type + " AND " +
                                MSMAutoComplete.Columns.VALUE + " LIKE ?",
                        arrayOf("%" + value + "%"), null)
    }

    /**
     * Keyed variant for questionnaire answers: the key must match exactly and the value as a
     * substring. The caller closes the cursor.
     */
    fun getAutoCompleteCursor(context: Context, type: Int, key: String, value: String): Cursor? {
        return context.contentResolver
                .query(MSMAutoComplete.CONTENT_URI,
                        arrayOf("*"),
                        MSMAutoComplete.Columns.TYPE + "=" + type + " AND " +
                                MSMAutoComplete.Columns.KEY + "=?  AND " +
                                MSMAutoComplete.Columns.VALUE + " LIKE ?",
                        arrayOf(key, "%" + value + "%"), null)
    }

    /**
     * Appends one location-log row with every fix field, including the provider name, which
     * Location may report as null. The entry number comes from LocationUpdatesHelper.logEntryCount
     * and the time from TimeHelper.nowDate.
     */
    fun insertLocationToLog(context: Context, location: Location) {
        val newLog = ContentValues()
        newLog.put(MSMLocationLog.Columns.ENTRY_NUM, LocationUpdatesHelper.logEntryCount)
        newLog.put(MSMLocationLog.Columns.DATE_AND_TIME, TimeHelper.nowDate)
        newLog.put(MSMLocationLog.Columns.LATITUDE, location.latitude)
        newLog.put(MSMLocationLog.Columns.LONGITUDE, location.longitude)
        newLog.put(MSMLocationLog.Columns.ALTITUDE, location.altitude)
        newLog.put(MSMLocationLog.Columns.ACCURACY, location.accuracy)
        newLog.put(MSMLocationLog.Columns.BEARING, location.bearing)
        newLog.put(MSMLocationLog.Columns.SPEED, location.speed)
        newLog.put(MSMLocationLog.Columns.PROVIDER, location.provider)

        context.contentResolver
                .insert(MSMLocationLog.CONTENT_URI, newLog)
    }

    /**
     * Counts all log rows; the sort order does not change the count.
     */
    fun getLocationLogDatabseTableEntryCount(context: Context): Int {
        val logDB = context.contentResolver
                .query(MSMLocationLog.CONTENT_URI,
                        arrayOf("*"),
                        null, null,
                        MSMLocationLog.Columns.DATE_AND_TIME + " ASC")
        val count = logDB!!.count
        logDB.close()

        return count
    }

    /**
     * Counts messages whose status differs from READ. Rows with a NULL status are not counted,
     * since NULL != x is not true in SQL.
     */
    fun getUnreadMessagesCount(context: Context): Int {
        val unreadMessages = context.contentResolver
            .query(
                MSMMessage.CONTENT_URI,
                arrayOf("*"),
                MSMMessage.Columns.STATUS + " != " + MSMMessage.Status.READ,
                null,
                null
            )
        // count is read only after moveToFirst succeeds; an empty result gives 0.
        val count = if (unreadMessages!!.moveToFirst()) unreadMessages.count else 0
        unreadMessages.close()
        return count
    }

    /**
     * Counts products in a category whose tags match, with the tag source chosen by configuration.
     * When the flag equals "1", tags come from the pricebook's product rows; otherwise they come
     * from the customer's product tag rows. The category path must be a prefix of the product's
     * path. For a history pricebook, products are further limited to those the customer has
     * ordered.
     */
    fun getProductCountWithTags(
        context: Context, pricebookID: Long?, pricebookType: Int,
        customerID: String, category: MSMProductCategory
    ): Int {
        var where: String? = null
        val args = ArrayList<String>()
        // The flag is compared as the string "1"; any other value, including a missing one, takes
        // the customer-tag branch.
        if ((CRMConfig.getInstance(
                context
            ).getString(CRMConfig.Params.PRODUCT_TAGS_FROM_PRICEBOOK) == "1")
        ) {
            // Tags separated by "|" become OR'ed LIKE '%tag%' tests. Tags "a|b" with path "1/2"
            // bind ["%a%", "%b%", "1/2%"]. A trailing "|" adds no extra test, because
            // dropLastWhile removes the empty last piece.
            if (category.tags!!.indexOf("|") != -1) {
                for (tag in category.tags!!.split("\\|".toRegex())
                    .dropLastWhile { it.isEmpty() }.toTypedArray()) {
                    if (where == null) where =
                        MSMPricebookProduct.Columns.TAGS + " LIKE ? " else where =
                        where + " OR " + MSMPricebookProduct.Columns.TAGS + " LIKE ? "
                    args.add("%$tag%")
                }
            } else {
                where = MSMPricebookProduct.Columns.TAGS + " LIKE ? "
                args.add("%${category.tags}%")
            }
            where =
                (MSMProduct.Columns.PRODUCT_ID + " IN(" + "  SELECT " + MSMPricebookProduct.Columns.PRODUCT_ID + " FROM " + MSMPricebookProduct.TABLE_NAME + " WHERE " + MSMPricebookProduct.Columns.PRICEBOOK_ID + " = " + pricebookID + " AND ( " + where + " ) " + ") ") + " AND " + MSMProduct.Columns.CATEGORY_PATH + " LIKE ?"
            // The path pattern matches by prefix, so a category also counts products of its
            // subcategories.
            args.add("${category.path}%")
            // The history filter appends one more "?", so the customer id is bound after the path.
            if (pricebookType == MSMPricebook.Types.HISTORY) {
                where += ((" AND product_id IN( " + " SELECT order_product_product_id "
                        + " FROM msm_order_product WHERE order_product_order_id IN (SELECT order_order_id FROM msm_order o WHERE o.order_customer_id = ?") +
                        ") " + " ) ")
                args.add(customerID)
            }
        } else {
            if (category.tags!!.indexOf("|") != -1) {
                for (tag in category.tags!!.split("\\|".toRegex())
                    .dropLastWhile { it.isEmpty() }.toTypedArray()) {
                    if (where == null) where =
                        MSMProductTags.Columns.TAGS + " LIKE ? " else where =
                        where + " OR " + MSMProductTags.Columns.TAGS + " LIKE ? "
                    args.add("%$tag%")
                }
            } else {
                where = MSMProductTags.Columns.TAGS + " LIKE ? "
                args.add("%${category.tags}%")
            }
            where =
                (MSMProduct.Columns.PRODUCT_ID + " IN(" + "  SELECT " + MSMProductTags.Columns.PRODUCT_ID + " FROM " + MSMProductTags.TABLE_NAME + " WHERE " + MSMProductTags.Columns.CUSTOMER_ID + " = ?" + " AND ( " + where + " ) " + ") ") + " AND " + MSMProduct.Columns.CATEGORY_PATH + " LIKE ?"
            // In this branch the customer "?" comes first in the SQL, so the customer id is
            // inserted at index 0, ahead of the tag patterns and the path.
            args.add(0, customerID)
            args.add("${category.path}%")
        }
        // The pricebook id was concatenated into the selection, so only the tag, path and customer
        // values are bound here.
        val products = context.contentResolver.query(
            MSMProduct.CONTENT_URI,
            arrayOf<String?>(MSMProduct.Columns.PRODUCT_ID),
            where,
            args.toTypedArray(),
            null
        )
        val count = if (products!!.moveToFirst()) products.count else 0
        products.close()
        return count
    }

    /**
     * Same count as getProductCountWithTags, except the subquery also requires
     * pricebook_product_warehouse_V001 to be neither '' nor '0'. Argument order follows the same
     * placeholder rules.
     */
    fun getProductCountWithTagsForSaleOrder(
        context: Context,
        pricebookID: Long?,
        pricebookType: Int,
        customerID: String,
        category: MSMProductCategory
    ): Int {
        var where: String? = null
        val args = ArrayList<String>()

        if (CRMConfig.getInstance(context)
                .getString(CRMConfig.Params.PRODUCT_TAGS_FROM_PRICEBOOK) == "1"
        ) {
            if (category.tags!!.indexOf("|") != -1) {
                for (tag in category.tags!!.split("\\|".toRegex())
                    .dropLastWhile { it.isEmpty() }.toTypedArray()) {
                    if (where == null) {
                        where =
                            MSMPricebookProduct.Columns.TAGS + " LIKE ? "
                    } else {
                        where =
                            where + " OR " + MSMPricebookProduct.Columns.TAGS + " LIKE ? "
                    }
                    args.add("%$tag%")
                }
            } else {
                where = MSMPricebookProduct.Columns.TAGS + " LIKE ? "
                args.add("%${category.tags}%")
            }
            where = MSMProduct.Columns.PRODUCT_ID + " IN(" + "  SELECT " +
                    MSMPricebookProduct.Columns.PRODUCT_ID + " FROM " + MSMPricebookProduct.TABLE_NAME +
                    " WHERE " + MSMPricebookProduct.Columns.PRICEBOOK_ID + " = " + pricebookID +
                    " AND ( " + where + " ) " +
                    " AND pricebook_product_warehouse_V001 != ''" +
                    " AND pricebook_product_warehouse_V001 != '0' " +
                    " ) "
            where = where + " AND " + MSMProduct.Columns.CATEGORY_PATH + " LIKE ?"
            // In the pricebook branch the path pattern is added after the tag patterns and before
            // the optional customer id of the history filter.
            args.add("${category.path}%")

            if (pricebookType == MSMPricebook.Types.HISTORY) {
                where += " AND product_id IN( " + " SELECT order_product_product_id " +
                        " FROM msm_order_product WHERE order_product_order_id IN (SELECT order_order_id FROM msm_order o WHERE o.order_customer_id = ?" +
                        ") " + " ) "
                args.add(customerID)
            }
        } else {
            if (category.tags!!.indexOf("|") != -1) {
                for (tag in category.tags!!.split("\\|".toRegex())
                    .dropLastWhile { it.isEmpty() }.toTypedArray()) {
                    if (where == null) {
                        where =
                            MSMProductTags.Columns.TAGS + " LIKE ? "
                    } else {
                        where =
                            where + " OR " + MSMProductTags.Columns.TAGS + " LIKE ? "
                    }
                    args.add("%$tag%")
                }
            } else {
                where = MSMProductTags.Columns.TAGS + " LIKE ? "
                args.add("%${category.tags}%")
            }
            where = MSMProduct.Columns.PRODUCT_ID + " IN(" + "  SELECT " +
                    MSMProductTags.Columns.PRODUCT_ID + " FROM " + MSMProductTags.TABLE_NAME +
                    " WHERE " + MSMProductTags.Columns.CUSTOMER_ID + " = ?" +
                    " AND ( " + where + " ) " +
                    " AND pricebook_product_warehouse_V001 != ''" +
                    " AND pricebook_product_warehouse_V001 != '0' " +
                    " ) "
            // The customer id is inserted at index 0 before the path pattern is appended, matching
            // the customer "?" that opens the subquery.
            args.add(0, customerID)
            where = where + " AND " + MSMProduct.Columns.CATEGORY_PATH + " LIKE ?"
            args.add("${category.path}%")
        }


        val products = context.contentResolver.query(
            MSMProduct.CONTENT_URI,
            arrayOf<String?>(MSMProduct.Columns.PRODUCT_ID),
            where,
            args.toTypedArray(),
            null
        )
        val count = if (products!!.moveToFirst()) products.count else 0
        products.close()
        return count
    }

    /**
     * True when any equipment row of the customer has INVENTORY_DISCREPANCY equal to '1'.
     */
    fun hasSelectedEquipmentItems(context: Context, customerID: String): Boolean {
        val sql =
            ("SELECT eqp.* " + " FROM " + MSMEquipment.TABLE_NAME + " eqp " + " WHERE eqp." + MSMEquipment.Columns.INVENTORY_DISCREPANCY + " = '1' " + " AND eqp." + MSMEquipment.Columns.CUSTOMER_ID + " = ? ")
        val selectedItems: Cursor? =
            DataProvider.getDataBaseAccess(context).rawQuery(sql, arrayOf(customerID))
        val hasItems = selectedItems!!.moveToFirst()
        selectedItems.close()
        return hasItems
    }

    /**
     * True when any document row exists at all. It checks neither download state nor owner, only
     * whether the table is non-empty.
     */
    fun userHasDocumentsToDownload(context: Context): Boolean {
        val docList: Cursor? =
            context.contentResolver.query(MSMDocument.CONTENT_URI, arrayOf("*"), null, null, null)
        val hasDocuments = docList!!.moveToFirst()
        docList.close()
        return hasDocuments
    }

    /**
     * Sets the questionnaire id on the customer's product check row
     * that has no questionnaire and no merchandising yet.
     */
    fun updateProductCheckDetails(
        context: Context,
        report: MSMMerchandisingProduct
    ) {

        // Matches every pending row of the product and customer that has no questionnaire, so all
        // such rows, not just one, receive the id. The array binds the product id before the
        // customer id.
        val whereStatement: String =
            MSMMerchandisingProduct.Columns.PRODUCT_ID + "=?" + " AND " +
                    MSMMerchandisingProduct.Columns.CUSTOMER_ID + "=? " + " AND " +
                    MSMMerchandisingProduct.Columns.QUESTIONNAIRE_ID + " IS NULL " + " AND " +
                    MSMMerchandisingProduct.Columns.MERCHANDISING_ID + " IS NULL "


        val values = ContentValues()
        values.put(
            MSMMerchandisingProduct.Columns.QUESTIONNAIRE_ID,
            report.questionnaireId
        )
        context.contentResolver.update(
            MSMMerchandisingProduct.CONTENT_URI,
            values,
            whereStatement,
            arrayOf(report.productId.toString(), report.customerId.toString())
        )
    }

    /**
     * Returns the deposit tax of the order: 0.1 per unit of every deposit product.
     */
    fun getOrderDepositTax(context: Context, orderId: String): BigDecimal {
        // Only lines with deposit == 1 add 0.1 × quantity. An order without deposit lines returns
        // zero, and a deposit line with a null quantity makes multiply throw.
        val cursor = context.contentResolver.query(
            MSMOrderProduct.CONTENT_URI, arrayOf<String?>(
                "*"
            ),
            MSMOrderProduct.Columns.ORDER_ID + "=?",
            arrayOf(orderId),
            null
        )

        var tax: BigDecimal = BigDecimal(0)
        if (cursor!!.moveToFirst()) {
            do {
                val orderProduct = MSMOrderProduct.newInstance(cursor)
                // The line is forced non-null before its deposit flag is read.
                if (orderProduct!!.deposit == 1) {
                    // The string constructor gives exactly 0.1, so for quantity 3 the result is
                    // exactly 0.3.
                    val calculatedTax = BigDecimal("0.1").multiply(orderProduct.quantity)
                    tax = tax.add(calculatedTax)
                }
            } while (cursor.moveToNext())
        }
        cursor.close()
        return tax
    }

    /**
     * Check if need to answer mandatory questionnaire
     */
    fun needAnswerMandatoryQuestionnaire(
        context: Context,
        customerId: String,
        orderID: String
    ): Boolean {
        // Reads the customer's first relation row marked mandatory. When its record id is
        // positive, it counts answers given for check rows of products in the order whose
        // questionnaire is any of the customer's relation records, not only the mandatory one. An
        // answer is needed only when that count is zero. A customer with no mandatory relation
        // returns false.
        val customerRel: Cursor? = context.contentResolver.query(
            MSMCustomerRelation.CONTENT_URI, arrayOf<String?>("*"),
            MSMCustomerRelation.Columns.CUSTOMER_ID + "=? AND " +
                    MSMCustomerRelation.Columns.MANDATORY + " ='1'",
            arrayOf(customerId), null
        )

        var needAnswer = false
        // Only the first mandatory relation row is examined; its record id decides whether the
        // answer count runs at all.
        if (customerRel!!.moveToFirst()) {
            val mandatoryQuestionnaire: Long =
                AppCursor.getLong(customerRel, MSMCustomerRelation.Columns.RECORD_ID)
            //check if mandatory questionnaire exists
            if (mandatoryQuestionnaire > 0L) {
                // The count runs directly on the database because it nests three subqueries that
                // the provider selection form does not express.
                val db = DataProvider.getDataBaseAccess(context)
                val sql: String =
                    "SELECT count(*) AS `answers` " +
                            "FROM `merchandising_answer` " +
                            "WHERE `merchandising_answer`.`merchandising_answer_merchandising_product_id` IN (SELECT `merchandising_product`.`merchandising_product_merchandising_product_id` FROM `merchandising_product` " +
                            " WHERE `merchandising_product`.`merchandising_product_product_id` IN\n" +
                            "(SELECT `order_product_product_id` FROM msm_order_product WHERE (order_product_order_id=?))\n" +
                            "AND `merchandising_product`.`merchandising_product_questionnaire_id` IN\n" +
                            "(SELECT `customer_relation`.`customer_relation_record_id` FROM `customer_relation` WHERE `customer_relation_customer_id` = ?)" +
                            ")"
                // Arguments follow placeholder order: the order id for the line subquery, then the
                // customer id for the relation subquery. For example, if the order holds P1 and P2
                // and one answer exists for P1 under any of the customer's records, the count is 1
                // and no answer is needed.
                val cursor: Cursor? = db.rawQuery(sql, arrayOf(orderID, customerId))
                if (cursor!!.moveToFirst()) {
                    val answers: Int = AppCursor.getInt(cursor, "answers")
                    // needAnswer turns true only when the count row reads zero answers.
                    needAnswer = answers == 0
                }
                cursor.close()
            }
        }
        customerRel.close()
        return needAnswer
    }
}
