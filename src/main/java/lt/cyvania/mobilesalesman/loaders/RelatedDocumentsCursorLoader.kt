/*
 * Loads the documents related to one customer, matched on the relation column and sorted by file
 * name ascending. A null customer ID skips the query and returns null, so no cursor is produced.
 */
package lt.cyvania.mobilesalesman.loaders

import android.annotation.SuppressLint
import android.content.Context
import android.database.Cursor

import lt.cyvania.mobilesalesman.data.models.MSMDocument

class RelatedDocumentsCursorLoader(@field:SuppressLint("StaticFieldLeak")
                                   private val mContext: Context, private val customerID: String?) : BaseCursorLoader(mContext) {

    override fun loadInBackground(): Cursor? {
        if (customerID != null) {
            val cr = mContext.contentResolver
            val proj = arrayOf("*")
            // The customer ID is written into the clause unquoted, and no selection arguments are
            // passed.
            val selection = MSMDocument.Columns.RELATION_ID + "=" + customerID
            val sortOrder = MSMDocument.Columns.FILENAME + " ASC "

            return cr.query(MSMDocument.CONTENT_URI, proj, selection, null, sortOrder)
        } else {
            return null
        }
    }
}
