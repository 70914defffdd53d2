/*
 * Loads the products of one price book whose tag text contains TAG1: or TAG2:, one row per
 * product, ordered by name and then by numeric list price. Without a price book ID, no selection
 * is passed and the whole view is queried with the same order.
 */
package lt.cyvania.mobilesalesman.loaders

import android.annotation.SuppressLint
import android.content.Context
import android.database.Cursor

import lt.cyvania.mobilesalesman.data.models.PricebookProductView

class RelatedSpecialProductsCursorLoader(@field:SuppressLint("StaticFieldLeak")
                                         private val parent: Context,
                                         private val pricebookID: Long?) : BaseCursorLoader(parent) {

    override fun loadInBackground(): Cursor? {
        val cr = parent.contentResolver

        val proj = arrayOf("*")
        // For price book 7, the selection becomes PRICEBOOK_ID=7 AND (tags LIKE '%TAG1:%' OR tags
        // LIKE '%TAG2:%')) GROUP BY (PRODUCT_ID, which collapses repeated rows of the same
        // product.
        var where: String? = null
        val sortOrder: String?

        if (pricebookID != null) {
            where = PricebookProductView.Columns.PRICEBOOK_ID + "=" + pricebookID
            where += " AND ("
            where += PricebookProductView.Columns.PRICEBOOK_PRODUCT_TAGS + " LIKE '%TAG1:%' OR " + PricebookProductView.Columns.PRICEBOOK_PRODUCT_TAGS + " LIKE '%TAG2:%')"
            // the extra closing parenthesis ends the selection so a GROUP BY clause can follow
            where += ") GROUP BY (" + PricebookProductView.Columns.PRODUCT_ID + " "
        }

        // Casting the list price to REAL makes prices compare as numbers, so "9" sorts before "10"
        // instead of after it as text would.
        sortOrder = PricebookProductView.Columns.PRODUCT_NAME + " ASC, CAST(" + PricebookProductView.Columns.PRICEBOOK_PRODUCT_LIST_PRICE + " AS REAL) ASC "

        return cr.query(PricebookProductView.CONTENT_URI, proj, where, null, sortOrder)
    }
}
