/*
 * Loads one customer's orders from the orders view, narrowed by an optional payment state and
 * always limited to orders with a product count above zero. The selection is built in stages
 * (customer, then payment state, then product count), each joined with AND. The sort comes from
 * the order-history list setting.
 */
package lt.cyvania.mobilesalesman.loaders

import android.annotation.SuppressLint
import android.content.Context
import android.database.Cursor

import lt.cyvania.mobilesalesman.data.models.MSMOrder
import lt.cyvania.mobilesalesman.data.models.OrdersView
import lt.cyvania.mobilesalesman.system.configurations.CRMConfig
import lt.cyvania.utils.AppString

class RelatedOrdersCursorLoader(@field:SuppressLint("StaticFieldLeak")
                                private val parent: Context,
                                private val customerID: String,
                                private val paymentStatus: String) : BaseCursorLoader(parent) {


    override fun loadInBackground(): Cursor? {
        val cr = parent.contentResolver
        val proj = arrayOf("*")

        var where: String?
        var selectionArgs: Array<String>? = null
        // An empty customer ID selects orders whose customer column is NULL and leaves the
        // arguments null, since that clause has no placeholder.
        if (!AppString.isEmpty(customerID)) {
            where = OrdersView.Columns.CUSTOMER_ID + "=?"
            selectionArgs = arrayOf(customerID)
        } else {
            where = OrdersView.Columns.CUSTOMER_ID + " IS NULL"
        }

        var paymentStatusParam = ""
        if (!AppString.isEmpty(paymentStatus)) {
            // "Apmokėti" keeps delivered orders whose paid flag is 1, plus every order that is not
            // delivered. "Neapmokėti" keeps only delivered orders whose flag is not 1. Any other
            // value adds no payment filter. Under SQL comparison rules, a delivered order with a
            // NULL paid flag matches neither branch.
            if (paymentStatus == "Apmokėti") {
                paymentStatusParam = " (( " + OrdersView.Columns.ORDER_IS_PAID + " = 1 AND " + OrdersView.Columns.ORDER_STATUS + "='" + MSMOrder.Status.DELIVERED + "') "
                paymentStatusParam += "  OR ( " + OrdersView.Columns.ORDER_STATUS + "!='" + MSMOrder.Status.DELIVERED + "')) "
            } else if (paymentStatus == "Neapmokėti") {
                paymentStatusParam = " ( " + OrdersView.Columns.ORDER_STATUS + "='" + MSMOrder.Status.DELIVERED + "' AND " + OrdersView.Columns.ORDER_IS_PAID + " != 1 ) "
            }
        }

        //where clause
        if (!AppString.isEmpty(where) && !AppString.isEmpty(paymentStatusParam)) {
            where += " AND " + paymentStatusParam
        } else if (!AppString.isEmpty(paymentStatusParam)) {
            where = paymentStatusParam
        }

        //append this columns not empty default product count
        if (!AppString.isEmpty(where)) {
            where += " AND " + OrdersView.Columns.PRODUCT_COUNT + " > 0 "
        } else {
            where = OrdersView.Columns.PRODUCT_COUNT + " > 0 "
        }

        //sort param
        val sortOrder: String?

        if (CRMConfig.getInstance(parent).getString(CRMConfig.Params.ORDER_HISTORY_LIST_ORDER) == "0") {
            sortOrder = OrdersView.Columns.ORDER_CREATE_DATE + " ASC"
        } else if (CRMConfig.getInstance(parent).getString(CRMConfig.Params.ORDER_HISTORY_LIST_ORDER) == "1") {
            sortOrder = OrdersView.Columns.ORDER_CREATE_DATE + " DESC"
        } else if (CRMConfig.getInstance(parent).getString(CRMConfig.Params.ORDER_HISTORY_LIST_ORDER) == "2") {
            sortOrder = OrdersView.Columns.ORDER_PAY_DUE_DATE + " ASC"
        } else {
            sortOrder = ""
        }

        // The setting value "0" sorts by creation date ascending, "1" by creation date descending,
        // and "2" by payment due date ascending; any other value passes an empty sort string. For
        // customer "C1" and "Neapmokėti", the selection is CUSTOMER_ID=? AND (delivered and paid
        // flag != 1) AND PRODUCT_COUNT > 0, with arguments ["C1"].
        return cr.query(OrdersView.CONTENT_URI, proj, where, selectionArgs, sortOrder)
    }
}
