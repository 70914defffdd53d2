/*
 * Shows one row per questionnaire question for a single customer and product, and writes what the
 * user enters back into the question objects in items. getView builds each row, attaches the
 * date-dialog, spinner and text listeners, and only then calls setupItem, which fills the row from
 * the question and from any answer saved in AppDB. Each listener captures its row's position and
 * changes items[position] directly, so the list holds the live answers while the rows are edited.
 * Because the listeners are attached before setupItem, the setText calls in setupItem also update
 * answerComment.
 */
package lt.cyvania.mobilesalesman.adapters

import android.app.DatePickerDialog
import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Spinner
import android.widget.SpinnerAdapter
import android.widget.TextView

import java.util.ArrayList
import java.util.Calendar

import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.classes.listeners.OnItemSelectedListenerWrapper
import lt.cyvania.mobilesalesman.components.AppAutoComplete
import lt.cyvania.mobilesalesman.data.models.MSMAutoComplete
import lt.cyvania.mobilesalesman.data.models.MSMQuestionnaireQuestion
import lt.cyvania.mobilesalesman.data.models.MSMQuestionnaireQuestion.FieldType
import lt.cyvania.mobilesalesman.data.models.MSMQuestionnaireQuestionAnswer
import lt.cyvania.mobilesalesman.data.providers.AppDB
import lt.cyvania.mobilesalesman.helpers.TimeHelper

/**
 * Builds rows from the question list given to the constructor, shown for the given customer and
 * product IDs.
 */
class MerchandisingAdapter(
    private val mContext: Context,
    private val mCustomerID: String,
    private val mProductID: String,
    layoutResourceId: Int,
    items: ArrayList<MSMQuestionnaireQuestion>
) :
    ArrayAdapter<MSMQuestionnaireQuestion>(mContext, layoutResourceId, items) {

    private val inflater = LayoutInflater.from(mContext)
    /**
     * getView and every listener read and change questions through this property.
     */
    var items: ArrayList<MSMQuestionnaireQuestion> = items

    /**
     * Keeps one row's views and its question together; getView stores it as the row's tag.
     */
    private class ItemHolder {
        var questionNumber: TextView? = null
        var answersDropdown: Spinner? = null
        var questionView: TextView? = null
        var questionRequired: TextView? = null
        var customAnswerInput: AutoCompleteTextView? = null
        var customDialogInput: TextView? = null
        internal var question: MSMQuestionnaireQuestion? = null
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Every call inflates a new row and ignores convertView, so every listener below belongs
        // to a fresh set of views.
        val view = inflater.inflate(R.layout.list_item_merchandising, parent, false)
        val holder = ItemHolder()

        // Rows alternate in colour: position 0 is white, position 1 grey, position 2 white again.
        if (position % 2 == 0) {
            view.setBackgroundColor(mContext.resources.getColor(R.color.white))
        } else {
            view.setBackgroundColor(mContext.resources.getColor(R.color.ms_grey_selector))
        }

        // UI
        holder.question = items[position]
        holder.questionNumber = view.findViewById<View>(R.id.text_question_number) as TextView
        holder.questionView = view.findViewById<View>(R.id.text_question) as TextView
        holder.questionRequired = view.findViewById<View>(R.id.text_question_required) as TextView
        holder.questionView!!.tag = holder.question
        holder.customDialogInput = view.findViewById<View>(R.id.text_dialog) as TextView
        setCustomDialogListener(holder, position)
        holder.answersDropdown = view.findViewById<View>(R.id.spinner_answers) as Spinner
        setSpinnerListener(holder, position)
        holder.customAnswerInput = view.findViewById<View>(R.id.input_custom_answer) as AutoCompleteTextView
        // The listeners are attached before setupItem, so its setText calls pass through the
        // TextWatcher. This sets answerComment to its current value first and then to the saved
        // comment, if there is one.
        setCustomAnswerListener(holder, position)
        view.tag = holder
        setupItem(holder)
        return view
    }

    /**
     * Selects every entry whose toString contains text, and the loop does not stop at the first
     * match, so the last match wins: with entries "Yes" and "Yes, partly", the text "Yes" selects
     * index 1. Nothing happens when the spinner or its adapter is null.
     */
    fun setSpinText(spin: Spinner?, text: String) {
        if (spin != null && spin.adapter != null) {
            for (i in 0 until (spin.adapter as SpinnerAdapter).count) {
                if (spin.adapter.getItem(i).toString().contains(text)) {
                    spin.setSelection(i)
                }
            }
        }
    }

    private fun setupItem(holder: ItemHolder) {
        holder.questionNumber!!.text = holder.question!!.sortOrder
        holder.customAnswerInput!!.setText(holder.question!!.answerComment)

        holder.questionView!!.text = holder.question!!.title

        // Looks up a saved answer by customer, product, questionnaire ID and question ID.
        val merchandisingAnswer = AppDB.getMerchandisingAnswer(
            mContext,
            mCustomerID,
            mProductID,
            holder.question!!.questionaireId.toString(),
            holder.question!!.questionId.toString()
        )

        // A saved answer is restored only when its product ID is longer than 11 characters.
        // Otherwise the row keeps its current comment and the spinner selection made from
        // answerIdSpinner.
        if (merchandisingAnswer != null && merchandisingAnswer.merchandisingProductID!!.length > 11) {
            // The saved answer is matched by substring against the spinner entries, not by ID.
            if (merchandisingAnswer.selectedAnswer != null) setSpinText(
                holder.answersDropdown,
                merchandisingAnswer.selectedAnswer!!
            )
            // This goes through the TextWatcher, so answerComment becomes the saved comment.
            holder.customAnswerInput!!.setText(merchandisingAnswer.comment)
        }

        // Setup View
        // REQUIRED
        if (holder.question!!.isRequired) holder.questionRequired!!.visibility = View.VISIBLE else holder.questionRequired!!.visibility =
            View.GONE

        // showComment alone decides whether the free-text input is visible, whatever the field
        // type.
        if (holder.question!!.showComment()) {
            holder.customAnswerInput!!.visibility = View.VISIBLE
        } else {
            holder.customAnswerInput!!.visibility = View.GONE
        }

        // PRODUCT and DATE keep the input type set in the layout; DATE rows are answered through
        // the dialog text view instead.
        when (holder.question!!.fieldType) {
            FieldType.TEXT ->
                holder.customAnswerInput!!.inputType = InputType.TYPE_CLASS_TEXT
            FieldType.NUMBER ->
                holder.customAnswerInput!!.inputType = InputType.TYPE_CLASS_NUMBER
            FieldType.PRODUCT -> {
            }
            FieldType.DATE -> {
            }
            // setRawInputType changes only the keyboard's content type, here digits with a decimal
            // point, and leaves the view's other text handling as it was.
            FieldType.DOUBLENUMBER -> holder.customAnswerInput!!.setRawInputType(InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
        }
    }

    /**
     * Only DATE questions show the dialog text view, prefilled with answerTitle. Other types hide
     * it.
     */
    private fun setCustomDialogListener(holder: ItemHolder, position: Int) {
        if (holder.question!!.fieldType == FieldType.DATE) {
            holder.customDialogInput!!.visibility = View.VISIBLE
            holder.customDialogInput!!.text = items[position].answerTitle
            val c = Calendar.getInstance()
            // The picker opens on today's date. On confirm, TimeHelper.getShortDate formats the
            // chosen date into answerTitle, and the text view shows it.
            val dialog = DatePickerDialog(
                mContext,
                DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
                    items[position].answerTitle = TimeHelper.getShortDate(year, monthOfYear, dayOfMonth)
                    holder.customDialogInput!!.text = items[position].answerTitle
                },
                c[Calendar.YEAR],
                c[Calendar.MONTH],
                c[Calendar.DAY_OF_MONTH]
            )

            // The dialog is built once per row, and each click shows that same dialog again.
            holder.customDialogInput!!.setOnClickListener { dialog.show() }
        } else {
            holder.customDialogInput!!.visibility = View.GONE
        }
    }

    /**
     * The spinner is shown only when the question has answers. Its entries are the answers'
     * toString values, and it starts at the saved answerIdSpinner index.
     */
    private fun setSpinnerListener(holder: ItemHolder, position: Int) {
        if (items[position].answers.size > 0) {
            holder.answersDropdown!!.visibility = View.VISIBLE
            val spinnerArrayAdapter: ArrayAdapter<*> = ArrayAdapter<MSMQuestionnaireQuestionAnswer>(
                mContext,
                R.layout.spinner_dropdown_item,
                items[position].answers
            )
            spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item)
            holder.answersDropdown!!.adapter = spinnerArrayAdapter as SpinnerAdapter?
            holder.answersDropdown!!.setSelection(items[position].answerIdSpinner)
            holder.answersDropdown!!.onItemSelectedListener = OnItemSelectedListenerWrapper(object :
                AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, view: View, answerIdSpinner: Int, id: Long) {
                    // Index 0 counts as no answer: the ID is reset to 0, and the code and title to
                    // null. Choosing index 2 instead copies answers[2]'s answerId, code and title
                    // and stores 2 as answerIdSpinner. The title shares answerTitle with the date
                    // dialog.
                    if (answerIdSpinner > 0) {
                        items[position].answerIdSpinner = parent.selectedItemPosition
                        items[position].answerID = items[position].answers[parent.selectedItemPosition].answerId!!
                        items[position].answerCode = items[position].answers[parent.selectedItemPosition].code
                        items[position].answerTitle = items[position].answers[parent.selectedItemPosition].title
                    } else {
                        items[position].answerIdSpinner = 0
                        items[position].answerID = 0
                        items[position].answerCode = null
                        items[position].answerTitle = null
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>) {
                }
            })
        } else {
            holder.answersDropdown!!.visibility = View.GONE
        }
    }

    /**
     * Every edit, including a programmatic setText, stores the full current text in answerComment
     * of the question at the captured position.
     */
    private fun setCustomAnswerListener(holder: ItemHolder, position: Int) {
        holder.customAnswerInput!!.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                items[position].answerComment = s.toString()
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable) {}
        })

        // With a threshold of 1, suggestions appear after the first typed character. They are
        // requested as questionnaire answers for this question's ID.
        if (holder.question!!.showSuggestions()) {
            holder.customAnswerInput!!.threshold = 1
            AppAutoComplete.setUpQuestionnaireAnswer(
                mContext,
                holder.customAnswerInput!!,
                MSMAutoComplete.Type.QUESTIONNAIRE_ANSWER,
                holder.question!!.questionId.toString()
            )
        }
    }
}
