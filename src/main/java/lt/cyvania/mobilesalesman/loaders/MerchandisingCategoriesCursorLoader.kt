/*
 * Loads the merchandising group of questionnaires for one customer by adding the customer ID to
 * the questionnaire join URI and filtering on the group column.
 */
package lt.cyvania.mobilesalesman.loaders

import android.annotation.SuppressLint
import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import lt.cyvania.mobilesalesman.data.models.MSMQuestionnaire

class MerchandisingCategoriesCursorLoader(
        @field:SuppressLint("StaticFieldLeak")
        private var mContext: Context, protected var customerID: String) : BaseCursorLoader(mContext) {

    override fun loadInBackground(): Cursor? {
        // The customer ID must parse as a long, otherwise a NumberFormatException is thrown.
        val contentUri = ContentUris.withAppendedId(MSMQuestionnaire.CONTENT_URI_JOIN_RELATION, java.lang.Long.valueOf(customerID))
        val projection = arrayOf("*")
        return context.contentResolver.query(contentUri, projection,
                MSMQuestionnaire.Columns.GROUP + "='" + MSMQuestionnaire.Groups.MERCHANDISING + "'",
                null, null)
    }
}
