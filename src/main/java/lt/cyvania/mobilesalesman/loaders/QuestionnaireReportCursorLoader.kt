/*
 * Loads the answers of one questionnaire report through the content resolver and returns them in
 * ascending sort-order sequence, so they come back in their set order.
 */
package lt.cyvania.mobilesalesman.loaders

import android.annotation.SuppressLint
import android.content.Context
import android.database.Cursor

import lt.cyvania.mobilesalesman.data.models.MSMQuestionnaireReportAnswer

class QuestionnaireReportCursorLoader(@field:SuppressLint("StaticFieldLeak")
                                      private val parent: Context, private val reportAutoIncrementID: Long?) : BaseCursorLoader(parent) {
    override fun loadInBackground(): Cursor? {
        val cr = parent.contentResolver
        val proj = arrayOf("*")
        // The report ID is written into the clause as a number, and no selection arguments are
        // passed.
        val where = MSMQuestionnaireReportAnswer.Columns.REPORT_ID + "=" + reportAutoIncrementID
        val sortOrder = MSMQuestionnaireReportAnswer.Columns.SORT_ORDER + " ASC"
        return cr.query(MSMQuestionnaireReportAnswer.CONTENT_URI, proj, where, null, sortOrder)
    }
}
