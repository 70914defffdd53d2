package lt.cyvania.mobilesalesman.data.providers

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.SyncService
import lt.cyvania.mobilesalesman.data.models.CustomersView
import lt.cyvania.mobilesalesman.data.models.MSMActivity
import lt.cyvania.mobilesalesman.data.models.MSMCustomer
import lt.cyvania.mobilesalesman.data.models.MSMEquipment
import lt.cyvania.mobilesalesman.data.models.MSMOrder
import lt.cyvania.mobilesalesman.helpers.TimeHelper
import lt.cyvania.mobilesalesman.system.configurations.Globals
import lt.cyvania.utils.AppCursor
import lt.cyvania.utils.AppLog
import lt.cyvania.utils.AppString

// Database helpers for customers, equipment, activities and orders.
object AppDB {

    val TAG: String = AppDB::class.java.simpleName

    fun updateCustomersLastVisitDate(context: Context) {
        AppLog.fd(TAG, "updateCustomersLastVisitDate+++")

        // For each customer, the subquery takes the start date of their most recent held meeting.
        // Customers with no held meeting get a null LAST_VISIT_DATE, and the update below writes
        // that null.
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


        val cursor = DataProvider.getDataBaseAccess(context).rawQuery(filterSql, null)

        // Throws if rawQuery gives no cursor. With an empty customer table, no update runs.
        if (cursor!!.moveToFirst()) {
            do {

                val customerId = AppCursor.getString(cursor, "CUST_ID")
                val lastVisitDate = AppCursor.getString(cursor, "LAST_VISIT_DATE")

                // A null customer id throws and ends the whole pass.
                if (customerId == null) {
                    throw NullPointerException()
                }
                // Rows with an empty customer id are skipped, so an empty id never becomes a
                // selection argument.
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

    fun getCustomerById(context: Context, customerID: String?): CustomersView? {

        var model: CustomersView? = null

        // A null id returns null without querying.
        if (customerID == null) {
            return model
        }

        val cursor = context.contentResolver.query(
            CustomersView.CONTENT_URI, arrayOf("*"),
            CustomersView.Columns.CUSTOMER_ID + "= ?", arrayOf(customerID), null
        )
        // A null cursor from the resolver is treated as an error, not as "not found".
        if (cursor == null) {
            throw NullPointerException()
        }

        if (cursor.moveToFirst()) {
            model = CustomersView.newInstance(cursor)
        }
        cursor.close()

        return model
    }

    fun updateCustomersEquipmentCounts(context: Context) {
        // Grouping on the equipment table yields only customers that own equipment. Customers with
        // no equipment rows are not touched, so they keep whatever count they had before.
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

                if (customerId == null) {
                    throw NullPointerException()
                }
                if (customerId.length != 0) {

                    val newCustomerValues = ContentValues()
                    // The count is read and stored as a string.
                    newCustomerValues.put(MSMCustomer.Columns.EQUIPMENT_COUNT, customerEquipmentCount)

                    context.contentResolver.update(
                        MSMCustomer.CONTENT_URI, newCustomerValues, MSMCustomer.Columns.CUSTOMER_ID + "= ? ", arrayOf(customerId))
                }
            } while (cursor.moveToNext())
        }

        cursor.close()
    }

    /**
     * Returns an empty string when the id is null or no customer matches. Throws when the customer
     * exists but has no level number.
     */
    fun getCustomerLevelNo(context: Context, customerID: String?): String {
        var levelNo = ""
        val customer = getCustomerById(context, customerID)

        if (customer != null) {
            levelNo = customer.customerLevelNo ?: throw NullPointerException()
        }

        return levelNo
    }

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


    fun getActivityByAutoIncrementId(context: Context, autoIncrementID: Long?): MSMActivity? {
        AppLog.fd(TAG, "getActivityByAutoIncrementId+++")

        var model: MSMActivity? = null

        // The id is concatenated into the selection. A null id gives "_ID=null", which matches no
        // row, so the result is null.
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

    fun deleteActivity(context: Context, autoIncrementID: Long?, deleteFromRoute: Boolean) {
        AppLog.fd(TAG, "deleteActivity+++")

        // This is a soft delete through the item URI. The row stays, flagged 2 when removed from a
        // route and 1 otherwise, and is marked as needing an update. If no row matches, nothing is
        // written.
        val deleteUri = Uri.parse(MSMActivity.CONTENT_URI.toString() + "/" + autoIncrementID)
        val activity = getActivityByAutoIncrementId(context, autoIncrementID)

        if (activity != null) {
            activity.setUpdateRequired(true)
            activity.setActivityIsDeleted(if (deleteFromRoute) 2 else 1)
            context.contentResolver.update(deleteUri, activity.contentVals, null, null)
        }

        AppLog.fd(TAG, "deleteActivity---")
    }

    fun getTodayActivityCount(context: Context): Int {
        AppLog.fd(TAG, "getTodayActivityCount+++")

        // Compares epoch seconds from the start of today to the start of tomorrow. BETWEEN is
        // inclusive, so an activity starting exactly at 00:00 the next day is also counted.
        var filterSql =
            "strftime('%s', " + MSMActivity.Columns.START_DATE + ") BETWEEN " +
                    "strftime('%s', DATE('" + TimeHelper.getNowDate(TimeHelper.DATE_FORMAT_SHORT) + "')) AND " +
                    "strftime('%s', DATE('" + TimeHelper.getNowDate(TimeHelper.DATE_FORMAT_SHORT) + "', '+1 day'))"

        // Only the three planned statuses are counted.
        filterSql += " AND (" + MSMActivity.Columns.STATUS + " = '" + MSMActivity.Statuses.CALL_PLANNED + "'" +
                " OR " + MSMActivity.Columns.STATUS + " = '" + MSMActivity.Statuses.MEETING_PLANNED + "'" +
                " OR " + MSMActivity.Columns.STATUS + " = '" + MSMActivity.Statuses.TASK_PLANNED + "')"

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

    fun getPlannedActivity(context: Context, customerID: String,
                           type: String): MSMActivity? {

        AppLog.fd(TAG, "getPlannedActivity+++")

        var model: MSMActivity? = null

        var typeSql = ""
        val selectionArgs = mutableListOf(customerID)

        // DATETIME on a short date gives midnight, so this is the same today-to-tomorrow window,
        // with both ends included.
        val filterSql = "strftime('%s', DATETIME(" + MSMActivity.Columns.START_DATE + ")) BETWEEN " +
                "strftime('%s', DATETIME('" + TimeHelper.getNowDate(TimeHelper.DATE_FORMAT_SHORT) + "')) AND " +
                "strftime('%s', DATETIME('" + TimeHelper.getNowDate(TimeHelper.DATE_FORMAT_SHORT) + "', '+1 day')) "

        // An empty type means activities of any type match.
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

    fun isActivityPlanned(context: Context, customerID: String, type: String): Boolean {
        AppLog.fd(TAG, "isActivityPlanned")
        // True when getPlannedActivity finds any activity in today's window for this customer and
        // type.
        return getPlannedActivity(context, customerID, type) != null
    }

    /**
     * Matches on ACTIVITY_ID, not the auto-increment _ID. Returns the number of rows changed,
     * which is 0 when none match.
     */
    fun updateActivity(context: Context, activityID: String, values: ContentValues): Int {
        AppLog.fd(TAG, "updateActivity(1)")

        return context.contentResolver.update(MSMActivity.CONTENT_URI,
            values, MSMActivity.Columns.ACTIVITY_ID + "= ?", arrayOf(activityID))
    }

    fun updateActivity(context: Context, activity: MSMActivity): Int {
        AppLog.fd(TAG, "updateActivity")

        val contentValues = activity.contentVals
        val activityID = activity.activityId

        return updateActivity(context, activityID, contentValues)
    }

    fun newGeneratedActivity(context: Context, customerID: String,
                             type: String, shouldFinishActivity: Boolean): MSMActivity {

        AppLog.fd(TAG, "newGeneratedActivity+++")

        val activity = MSMActivity()
        activity.setSyncRequired(true)
        activity.activityCustomerId = customerID

        activity.activityStartDate = TimeHelper.getNowDate()
        activity.activityEndDate = TimeHelper.getNowDate()

        // An empty type is stored as TASK, but the title keeps the default text. Any type other
        // than CALL, MEETING or TASK also keeps the default title.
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

        // The customer must exist. Otherwise this throws before anything is inserted.
        val customer = getMSMCustomerById(context, customerID)
        if (customer == null) {
            throw NullPointerException()
        }
        activity.activitySubject = context.getString(
            R.string.activity_generated_subject, typeTitle, customer.customerName)
        activity.activityComment = context.getString(R.string.activity_generated_comment)

        // Decides whether the generated activity is saved as completed or as planned.
        if (shouldFinishActivity) {
            activity.setCompletedStatus(context)
        } else {
            activity.setPlannedStatus()
        }

        // The row is inserted before the send-only sync starts, so it already exists when the sync
        // runs.
        context.contentResolver.insert(MSMActivity.CONTENT_URI, activity.contentVals)
        SyncService.startSyncSendOnly(context, "AppDB::newGeneratedActivity", false)

        AppLog.fd(TAG, "newGeneratedActivity---")
        return activity
    }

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

}
