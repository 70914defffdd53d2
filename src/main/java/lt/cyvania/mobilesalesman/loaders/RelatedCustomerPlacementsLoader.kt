/*
 * Loads the merchandising placements of one customer from the content provider, with no sort
 * order, so rows arrive in the provider's default order.
 */
package lt.cyvania.mobilesalesman.loaders

import android.annotation.SuppressLint
import android.content.Context
import android.database.Cursor

import lt.cyvania.mobilesalesman.data.models.MSMMerchandisingProduct

class RelatedCustomerPlacementsLoader(@field:SuppressLint("StaticFieldLeak")
                                      private val parent: Context, private val customerID: String?) : BaseCursorLoader(parent) {

    override fun loadInBackground(): Cursor? {
        val cr = parent.contentResolver
        val proj = arrayOf("*")
        // The customer ID is placed into the clause unquoted, and no selection arguments are
        // passed.
        val selection = MSMMerchandisingProduct.Columns.CUSTOMER_ID + "=" + customerID

        return cr.query(MSMMerchandisingProduct.CONTENT_URI
                , proj
                , selection
                , null
                , null)
    }
}
