/*
 * Builds and runs a raw SQL query over the debts database for one customer's debt items, going
 * straight to the database rather than through the content resolver. Each row of the main debt
 * table, aliased d1, comes back with its own columns plus two values computed from the log table:
 * how many log rows share its order ID and the sum of their collected amounts. The customer filter
 * is built first, then the sort order is chosen from configuration, and both are appended to a
 * fixed SELECT that ends in WHERE 1=1. A failing query is logged and yields a null cursor instead
 * of an exception.
 */
package lt.cyvania.mobilesalesman.loaders

import android.annotation.SuppressLint
import android.content.Context
import android.database.Cursor

import lt.cyvania.mobilesalesman.data.models.MSMDebtItem
import lt.cyvania.mobilesalesman.data.providers.DataProvider
import lt.cyvania.mobilesalesman.system.configurations.CRMConfig
import lt.cyvania.utils.AppLog
import lt.cyvania.utils.AppString

class RelatedDebtsCursorLoader(@field:SuppressLint("StaticFieldLeak")
                                private val parent: Context, private val customerID: String) : BaseCursorLoader(parent) {

    override fun loadInBackground(): Cursor? {
        parent.contentResolver

        var where = ""
        var selectionArgs: Array<String>? = null
        // A non-empty customer ID is bound through one ? placeholder. An empty one matches rows
        // whose customer column is NULL and leaves the arguments null, because that clause has no
        // placeholder to fill.
        if (!AppString.isEmpty(customerID)) {
            where += MSMDebtItem.Columns.CUSTOMER_ID + "=?"
            selectionArgs = arrayOf(customerID)
        } else {
            where += MSMDebtItem.Columns.CUSTOMER_ID + " IS NULL"
        }

        // The order-history list setting picks the sort. "0" sorts by creation date ascending, "1"
        // by creation date descending, and "2" by payment due date ascending. Any other value
        // sorts by delivery date ascending.
        val sortOrder: String?

        if (CRMConfig.getInstance(parent).getString(CRMConfig.Params.ORDER_HISTORY_LIST_ORDER) == "0") {
            sortOrder = MSMDebtItem.Columns.ORDER_CREATE_DATE + " ASC"
        } else if (CRMConfig.getInstance(parent).getString(CRMConfig.Params.ORDER_HISTORY_LIST_ORDER) == "1") {
            sortOrder = MSMDebtItem.Columns.ORDER_CREATE_DATE + " DESC"
        } else if (CRMConfig.getInstance(parent).getString(CRMConfig.Params.ORDER_HISTORY_LIST_ORDER) == "2") {
            sortOrder = MSMDebtItem.Columns.PAY_DUE_DATE + " ASC"
        } else {
            sortOrder = MSMDebtItem.Columns.ORDER_DELIVERY_DATE + " ASC"
        }

        AppLog.d("6x6x6 RelatedOrdersCursorLoader before query")
        // Each column is aliased back to the model's column constant, so the cursor exposes it
        // under that name. The COUNT subquery gives 0 for an order with no log rows, while the SUM
        // subquery gives NULL in that case. WHERE 1=1 lets the filter be appended with a leading
        // AND.
        var sqlQuery = (
                " SELECT " +
                        "    d1." + MSMDebtItem.Columns._ID + " AS " + MSMDebtItem.Columns._ID + " ," +
                        " d1." + MSMDebtItem.Columns.ORDER_ID + " AS " + MSMDebtItem.Columns.ORDER_ID + " ," +
                        " d1." + MSMDebtItem.Columns.CUSTOMER_ID + " AS " + MSMDebtItem.Columns.CUSTOMER_ID + " ," +
                        " d1." + MSMDebtItem.Columns.ORDER_TYPE + " AS " + MSMDebtItem.Columns.ORDER_TYPE + " ," +
                        " d1." + MSMDebtItem.Columns.ORDER_STATUS + " AS " + MSMDebtItem.Columns.ORDER_STATUS + " ," +
                        " d1." + MSMDebtItem.Columns.ORDER_CREATE_DATE + " AS " + MSMDebtItem.Columns.ORDER_CREATE_DATE + " ," +
                        " d1." + MSMDebtItem.Columns.ORDER_DUE_DATE + " AS " + MSMDebtItem.Columns.ORDER_DUE_DATE + " ," +
                        " d1." + MSMDebtItem.Columns.PAY_DUE_DATE + " AS " + MSMDebtItem.Columns.PAY_DUE_DATE + " ," +
                        " d1." + MSMDebtItem.Columns.ORDER_SENT_DATE + " AS " + MSMDebtItem.Columns.ORDER_SENT_DATE + " ," +
                        " d1." + MSMDebtItem.Columns.ORDER_DELIVERY_DATE + " AS " + MSMDebtItem.Columns.ORDER_DELIVERY_DATE + " ," +
                        " d1." + MSMDebtItem.Columns.DISCOUNT_PERCENT + " AS " + MSMDebtItem.Columns.DISCOUNT_PERCENT + " ," +
                        " d1." + MSMDebtItem.Columns.DISCOUNT_AMOUNT + " AS " + MSMDebtItem.Columns.DISCOUNT_AMOUNT + " ," +
                        " d1." + MSMDebtItem.Columns.ORDER_TOTAL + " AS " + MSMDebtItem.Columns.ORDER_TOTAL + " ," +
                        " d1." + MSMDebtItem.Columns.ORDER_TOTAL_NO_VAT + " AS " + MSMDebtItem.Columns.ORDER_TOTAL_NO_VAT + " ," +
                        " d1." + MSMDebtItem.Columns.DEBT_AMOUNT + " AS " + MSMDebtItem.Columns.DEBT_AMOUNT + " ," +
                        " d1." + MSMDebtItem.Columns.DEBT_COLLECTED_AMOUNT + " AS " + MSMDebtItem.Columns.DEBT_COLLECTED_AMOUNT + " ," +
                        " d1." + MSMDebtItem.Columns.PRODUCT_COUNT + " AS " + MSMDebtItem.Columns.PRODUCT_COUNT + " ," +
                        " d1." + MSMDebtItem.Columns.SELECTED_FOR_CASH_COLLECT + " AS " + MSMDebtItem.Columns.SELECTED_FOR_CASH_COLLECT + " ," +
                        " d1." + MSMDebtItem.Columns.CURRENCY + " AS " + MSMDebtItem.Columns.CURRENCY + " ," +
                        " d1." + MSMDebtItem.Columns.INVOICE_NO + " AS " + MSMDebtItem.Columns.INVOICE_NO + " ," +
                        " d1." + MSMDebtItem.Columns.WAREHOUSE_ID + " AS " + MSMDebtItem.Columns.WAREHOUSE_ID + " ," +
                        " d1." + MSMDebtItem.Columns.COMMENT + " AS " + MSMDebtItem.Columns.COMMENT + " ," +
                        " d1." + MSMDebtItem.Columns.IS_PAID + " AS " + MSMDebtItem.Columns.IS_PAID + " ," +
                        " (SELECT COUNT(*) FROM " + "main" + "." + MSMDebtItem.LOG_TABLE_NAME + " d2 WHERE " + "d2" + "." + MSMDebtItem.Columns.ORDER_ID + " = d1." + MSMDebtItem.Columns.ORDER_ID + ") AS " + MSMDebtItem.Columns.LOG_COUNT + " ," +
                        " (SELECT SUM(d3." + MSMDebtItem.Columns.DEBT_COLLECTED_AMOUNT + ") FROM " + "main" + "." + MSMDebtItem.LOG_TABLE_NAME + " d3 WHERE " + "d3" + "." + MSMDebtItem.Columns.ORDER_ID + " = d1." + MSMDebtItem.Columns.ORDER_ID + ") AS " + MSMDebtItem.Columns.LOG_SUM +
                        " FROM   " + "main" + "." + MSMDebtItem.TABLE_NAME + " d1 " +

                        " WHERE 1=1  "
                )


        // Here where always holds one clause. For customer "C1" and setting "2", the query ends as
        // WHERE 1=1 AND CUSTOMER_ID=? ORDER BY PAY_DUE_DATE ASC and runs with arguments ["C1"].
        if (!AppString.isEmpty(where)) {
            sqlQuery += " AND " + where
        }
        if (!AppString.isEmpty(sortOrder)) {
            sqlQuery += " ORDER BY " + sortOrder
        }


        AppLog.d("RelatedOrdersCursorLoader>>rawQuery SQL: " + sqlQuery)
        var c: Cursor? = null
        try {

            // Any exception thrown by the raw query is caught and written through both log calls,
            // and c stays null, so callers get null rather than an error.
            c = DataProvider.debtsDb.rawQuery(sqlQuery, selectionArgs)
        } catch (ex: Exception) {
            val err = ex.message
            AppLog.fd("RelatedOrdersCursorLoader", "rawQuery err: " + err)
            AppLog.d("RelatedOrdersCursorLoader>>rawQuery err: " + err)
        }

        return c
    }
}
