/*
 * Loads every product row of a single order from the order-products provider on a background
 * thread, with all columns and the provider's default ordering.
 */
package lt.cyvania.mobilesalesman.loaders

import android.annotation.SuppressLint
import android.content.Context
import android.content.CursorLoader
import android.database.Cursor
import lt.cyvania.mobilesalesman.data.models.MSMOrderProduct
import lt.cyvania.utils.AppString

class OrderDetailsProductsCursorLoader(parent: Context, private val orderID: String) : CursorLoader(parent) {

    @SuppressLint("StaticFieldLeak")
    private val parent: Context = parent

    // Query data in Background
    override fun loadInBackground(): Cursor? {
        val contentResolver = this.parent.contentResolver
        val projection = arrayOf("*")
        // An empty id falls back to the literal '-1', so the query still runs and returns only
        // rows stored under that id.
        val where: String = if (!AppString.isEmpty(this.orderID)) {
            // Quotes are doubled so the id stays inside the SQL literal
            MSMOrderProduct.Columns.ORDER_ID + "='" + this.orderID.replace("'", "''") + "'"
        } else {
            MSMOrderProduct.Columns.ORDER_ID + "='-1'"
        }

        return contentResolver.query(MSMOrderProduct.CONTENT_URI, projection, where, null, null)
    }
}
