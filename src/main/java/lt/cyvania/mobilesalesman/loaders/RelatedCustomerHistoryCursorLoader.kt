/*
 * Queries the customer history view for one customer and can hide plain orders, returning the
 * cursor with no sort order. The customer filter and the order-type filter are built separately
 * and joined with AND, so either, both or neither may apply.
 */
package lt.cyvania.mobilesalesman.loaders

import android.annotation.SuppressLint
import android.content.Context
import android.database.Cursor

import lt.cyvania.mobilesalesman.data.models.CustomerHistoryView
import lt.cyvania.mobilesalesman.data.models.MSMOrder
import lt.cyvania.mobilesalesman.system.configurations.CRMConfig
import lt.cyvania.utils.AppString

class RelatedCustomerHistoryCursorLoader(@field:SuppressLint("StaticFieldLeak")
                                         private val parent: Context, private val customerID: String) : BaseCursorLoader(parent) {

    override fun loadInBackground(): Cursor? {
        val cr = parent.contentResolver

        val proj = arrayOf("*")
        val sortOrder: String? = null

        var where: String? = null
        var selectionArgs: Array<String>? = null
        // An empty customer ID adds no customer clause, so history rows for every customer are
        // eligible.
        if (!AppString.isEmpty(customerID)) {
            where = CustomerHistoryView.Columns.CUSTOMER_ID + "=?"
            selectionArgs = arrayOf(customerID)
        }
        if (CRMConfig.getInstance(parent).hideRelatedOrders) {
            // With the setting on and customer "C1", the selection becomes CUSTOMER_ID=? AND
            // ORDER_TYPE <> 'MSMOrder.Types.ORDER value', with arguments ["C1"].
            val typeClause = CustomerHistoryView.Columns.ORDER_TYPE + " <> '" + MSMOrder.Types.ORDER + "'"
            where = if (where == null) typeClause else "$where AND $typeClause"
        }

        return cr.query(CustomerHistoryView.CONTENT_URI, proj, where, selectionArgs, sortOrder)
    }
}
