/*
 * Lists questionnaire report answers as read-only rows. getView reuses or inflates a row, looks
 * the answer up through getItem, and binds sort order, question, answer and comment into the row's
 * text views, with a dash for blanks. isEnabled returning false for every position keeps the rows
 * from being clicked or selected.
 */
package lt.cyvania.mobilesalesman.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.data.models.MSMQuestionnaireReportAnswer
import lt.cyvania.utils.AppLog

class QuestionnaireReportAdapter(context: Context,
                                 textViewResourceId: Int,
                                 items: ArrayList<MSMQuestionnaireReportAnswer>) : ArrayAdapter<MSMQuestionnaireReportAnswer>(context, textViewResourceId, items) {

    private val inflater: LayoutInflater

    init {
        this.inflater = LayoutInflater.from(context)
    }

    /**
     * Logs and returns null rather than throwing when the base lookup fails, such as for an
     * out-of-range position.
     */
    override fun getItem(position: Int): MSMQuestionnaireReportAnswer? {
        var item: MSMQuestionnaireReportAnswer? = null
        try {
            item = super.getItem(position)
        } catch (ex: Exception) {
            AppLog.e(ex)
        }

        return item
    }

    override fun getView(position: Int, convertView: View?, parentView: ViewGroup): View {
        var convertView = convertView

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_questionnaire_report_answer, parentView, false)
        }

        // Assumes position is in range, since a null from getItem fails at this assertion.
        val item = getItem(position)!!

        // The four views are looked up again on every bind, because the holder is not kept on the
        // row.
        val itemHolder = ItemHolder()

        itemHolder.vSortOrder = convertView!!.findViewById<View>(R.id.text_item_sort_order) as TextView
        itemHolder.vQuestion = convertView.findViewById<View>(R.id.text_item_question) as TextView
        itemHolder.vAnswer = convertView.findViewById<View>(R.id.text_item_answer) as TextView
        itemHolder.vComment = convertView.findViewById<View>(R.id.text_item_comment) as TextView

        // A null or empty sort order hides the field with GONE so it takes no space. VISIBLE must
        // be set again in the other branch because a recycled row may have been hidden before.
        if (item.sortOrder != null && item.sortOrder!!.length != 0) {
            itemHolder.vSortOrder!!.text = item.sortOrder
            itemHolder.vSortOrder!!.visibility = View.VISIBLE
        } else
            itemHolder.vSortOrder!!.visibility = View.GONE

        itemHolder.vQuestion!!.text = item.questionTitle
        // A null or empty answer or comment shows a dash, so the row never has a blank field.
        if (item.answerTitle == null || item.answerTitle!!.length == 0)
            itemHolder.vAnswer!!.text = "-"
        else
            itemHolder.vAnswer!!.text = item.answerTitle
        if (item.comment == null || item.comment!!.length == 0)
            itemHolder.vComment!!.text = "-"
        else
            itemHolder.vComment!!.text = item.comment

        return convertView
    }

    override fun isEnabled(position: Int): Boolean {
        return false
    }

    private class ItemHolder {
        var vQuestion: TextView? = null
        var vAnswer: TextView? = null
        var vComment: TextView? = null
        var vSortOrder: TextView? = null
    }
}
