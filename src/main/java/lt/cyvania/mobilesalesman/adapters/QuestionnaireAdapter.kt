/*
 * Binds a list of questionnaire questions to list rows, each showing the question's number, title
 * and required marker plus only the answer inputs that its field type or answer list calls for.
 * getView inflates or reuses a row, fills a fresh holder with its views, attaches listeners for
 * four kinds of input, and then fills those inputs from the question. The four inputs are a lookup
 * field for products, equipment or customers, a date picker, a spinner of preset answers and a
 * free-text comment. The listeners write straight back into the question object at that row's
 * position in items, so items is the state shared between the rows and whoever holds the list.
 * Product lookups go through the content resolver, while equipment (limited to customerID) and
 * customer lookups run raw queries on the database from DataProvider.
 */
package lt.cyvania.mobilesalesman.adapters

import android.app.Activity
import android.app.DatePickerDialog
import android.database.Cursor
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.FilterQueryProvider
import android.widget.SimpleCursorAdapter
import android.widget.Spinner
import android.widget.TextView

import java.util.ArrayList
import java.util.Calendar

import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.activities.QuestionnaireActivity
import lt.cyvania.mobilesalesman.classes.listeners.OnItemSelectedListenerWrapper
import lt.cyvania.mobilesalesman.components.AppAutoComplete
import lt.cyvania.mobilesalesman.data.models.MSMAutoComplete
import lt.cyvania.mobilesalesman.data.models.MSMCustomer
import lt.cyvania.mobilesalesman.data.models.MSMEquipment
import lt.cyvania.mobilesalesman.data.models.MSMProduct
import lt.cyvania.mobilesalesman.data.models.MSMQuestionnaireQuestion
import lt.cyvania.mobilesalesman.data.models.MSMQuestionnaireQuestionAnswer
import lt.cyvania.mobilesalesman.data.providers.DataProvider
import lt.cyvania.mobilesalesman.helpers.TimeHelper
import lt.cyvania.utils.AppLog

/**
 * Rows are backed by items. customerID limits the equipment lookup, mantingaActionCallback hears
 * spinner changes of the first row only, and a nonzero defaultFirstAnswer preselects that row's
 * spinner.
 */
class QuestionnaireAdapter(var activity: Activity,
                           layoutResourceId: Int,
                           private var customerID: String,
                           var items: ArrayList<MSMQuestionnaireQuestion>,
                           var mantingaActionCallback: QuestionnaireActivity.MantingaActionCallback?,
                           val defaultFirstAnswer: Int)
    : ArrayAdapter<MSMQuestionnaireQuestion>(activity.baseContext, layoutResourceId, items) {

    companion object {
        /**
         * Log tag used when reading a customer lookup row fails.
         */
        val TAG = QuestionnaireAdapter::class.java.simpleName
    }

    /**
     * Built once from the activity's base context and used only to inflate rows in getView.
     */
    private val inflater = LayoutInflater.from(activity.baseContext)

    /**
     * Per-row bundle of the bound question and its views; it is stored as the row view's tag after
     * binding.
     */
    private class ItemHolder {
        internal var question: MSMQuestionnaireQuestion? = null
        var questionNumber: TextView? = null
        var questionView: TextView? = null
        var questionRequired: TextView? = null
        var autocompleteCustom: AutoCompleteTextView? = null
        var customDialogInput: TextView? = null
        var answersDropdown: Spinner? = null
        var customAnswerInput: AutoCompleteTextView? = null
    }

    /**
     * Each call builds a new holder even for a reused view, wires every input's listener, and only
     * then fills the inputs with values.
     */
    override fun getView(position: Int, convertView: View?, parentView: ViewGroup): View {
        var view = convertView
        if (view == null)
            view = inflater.inflate(R.layout.list_item_question, parentView, false)
        // Stripes rows by index: position 0 is white, 1 is grey, 2 is white again.
        if (position % 2 == 0) {
            view!!.setBackgroundColor(activity.baseContext.resources.getColor(R.color.white))
        } else {
            view!!.setBackgroundColor(activity.baseContext.resources.getColor(R.color.ms_grey_selector))
        }

        // Listeners are attached before setupItem runs, so the setText calls there trigger the
        // text watchers and write the shown text back into the same question.
        val holder = ItemHolder()
        holder.question = items[position]
        holder.questionNumber = view.findViewById<View>(R.id.text_question_number) as TextView
        holder.questionView = view.findViewById<View>(R.id.text_question) as TextView
        holder.questionRequired = view.findViewById<View>(R.id.text_question_required) as TextView
        // The title view carries its question as its tag, alongside the holder that becomes the
        // row's tag below.
        holder.questionView!!.tag = holder.question
        holder.autocompleteCustom = view.findViewById<View>(R.id.autocomplete_custom) as AutoCompleteTextView
        setAutoCompleteListener(holder, position)
        holder.customDialogInput = view.findViewById<View>(R.id.text_dialog) as TextView
        setCustomDialogListener(holder, position)
        holder.answersDropdown = view.findViewById<View>(R.id.spinner_answers) as Spinner
        setSpinnerListener(holder, position)
        holder.customAnswerInput = view.findViewById<View>(R.id.input_custom_answer) as AutoCompleteTextView
        setCustomAnswerListener(holder, position)

        view.tag = holder
        setupItem(holder)
        return view
    }

    /**
     * Copies the question's stored values into the row and sets which fixed parts are visible.
     * Visibility of the lookup field, date field and spinner is decided in the listener setup
     * methods instead.
     */
    private fun setupItem(holder: ItemHolder) {
        holder.questionNumber!!.text = holder.question!!.sortOrder
        holder.customAnswerInput!!.setText(holder.question!!.answerComment)
        holder.questionView!!.text = holder.question!!.title
        holder.autocompleteCustom!!.setText(holder.question!!.answerTitle)
        // The spinner's view id is set to the question's chosen answer id.
        holder.answersDropdown!!.id = holder.question!!.answerID
        // The lookup field and the date field both show answerTitle; the field type decides which
        // of them is visible.
        holder.customDialogInput!!.text = holder.question!!.answerTitle
        if (holder.question!!.isRequired) {
            holder.questionRequired!!.visibility = View.VISIBLE
        } else {
            holder.questionRequired!!.visibility = View.GONE
        }
        if (holder.question!!.showComment()) {
            holder.customAnswerInput!!.visibility = View.VISIBLE
        } else {
            holder.customAnswerInput!!.visibility = View.GONE
        }
        // Only TEXT, NUMBER and DOUBLENUMBER change the comment input's keyboard; the other types
        // leave its input type as it was.
        when (holder.question!!.fieldType) {
            MSMQuestionnaireQuestion.FieldType.DATE -> {

            }
            MSMQuestionnaireQuestion.FieldType.TEXT -> {
                holder.customAnswerInput!!.inputType = InputType.TYPE_CLASS_TEXT
            }
            MSMQuestionnaireQuestion.FieldType.NUMBER -> {
                holder.customAnswerInput!!.inputType = InputType.TYPE_CLASS_NUMBER
            }
            MSMQuestionnaireQuestion.FieldType.PRODUCT -> {

            }
            MSMQuestionnaireQuestion.FieldType.EQUIPMENT -> {

            }
            MSMQuestionnaireQuestion.FieldType.CUSTOMER -> {

            }
            MSMQuestionnaireQuestion.FieldType.DOUBLENUMBER -> {
                // Sets the raw input type so the keyboard accepts a decimal point without
                // replacing the field's text transformation.
                holder.customAnswerInput!!.setRawInputType(InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
            }
            else -> {

            }
        }
    }

    /**
     * Makes the lookup field visible only for PRODUCT, EQUIPMENT or CUSTOMER questions. Each
     * lookup starts with no cursor, and the filter provider runs a new query from the first typed
     * character (threshold 1). The converter gives the text placed in the field when a row is
     * picked.
     */
    private fun setAutoCompleteListener(holder: ItemHolder, position: Int) {

        if (holder.question!!.fieldType == MSMQuestionnaireQuestion.FieldType.PRODUCT) {
            holder.autocompleteCustom!!.visibility = View.VISIBLE
            val customAdapter = SimpleCursorAdapter(activity.baseContext,
                    R.layout.spinner_dropdown_item, null,
                    arrayOf(MSMProduct.Columns.NAME,
                            MSMProduct.Columns.PRODUCT_EX_ID,
                            MSMProduct.Columns.BARCODE_1), intArrayOf(android.R.id.text1), 0)
            holder.autocompleteCustom!!.threshold = 1
            holder.autocompleteCustom!!.setAdapter(customAdapter)
            customAdapter.filterQueryProvider = FilterQueryProvider { constraint -> getProductsCursor(constraint) }
            // A product row becomes "code, barcode, name"; for example, code P1, barcode 123 and
            // name Milk give "P1, 123, Milk". The click handler below stores the same format.
            customAdapter.cursorToStringConverter = SimpleCursorAdapter.CursorToStringConverter { cursor ->
                val name = cursor.getString(cursor.getColumnIndexOrThrow(MSMProduct.Columns.NAME))
                val code = cursor.getString(cursor.getColumnIndexOrThrow(MSMProduct.Columns.PRODUCT_EX_ID))
                val barcode = cursor.getString(cursor.getColumnIndexOrThrow(MSMProduct.Columns.BARCODE_1))
                code + ", " + barcode + ", " + name
            }
            // AutoCompleteTextView replaces the field text before calling this handler, so the
            // value set here is the last one written to answerTitle.
            holder.autocompleteCustom!!.onItemClickListener = AdapterView.OnItemClickListener { adapterView, view, i, l ->
                val cursor = customAdapter.getItem(i) as Cursor
                val product = MSMProduct.newInstance(cursor)
                items[position].answerTitle = product.productExId + ", " + product.productBarcode1 + ", " + product.productName
            }
        } else if (holder.question!!.fieldType == MSMQuestionnaireQuestion.FieldType.EQUIPMENT) {
            holder.autocompleteCustom!!.visibility = View.VISIBLE
            val customAdapter = SimpleCursorAdapter(activity.baseContext,
                    R.layout.spinner_dropdown_item, null,
                    arrayOf(MSMEquipment.Columns.NAME,
                            MSMEquipment.Columns.SERIAL_NUMBER), intArrayOf(android.R.id.text1), 0)
            holder.autocompleteCustom!!.threshold = 1
            holder.autocompleteCustom!!.setAdapter(customAdapter)
            customAdapter.filterQueryProvider = FilterQueryProvider { constraint -> getEquipmentsCursor(constraint, customerID) }
            // The query aliases "name, serial" as the name column, so this single column already
            // shows both values.
            customAdapter.cursorToStringConverter = SimpleCursorAdapter.CursorToStringConverter { cursor -> cursor.getString(cursor.getColumnIndexOrThrow(MSMEquipment.Columns.NAME)) }
            holder.autocompleteCustom!!.onItemClickListener = AdapterView.OnItemClickListener { adapterView, view, i, l ->
                val cursor = customAdapter.getItem(i) as Cursor
                val equipment = MSMEquipment.newInstance(cursor)
                items[position].answerTitle = equipment.name
            }

        } else if (holder.question!!.fieldType == MSMQuestionnaireQuestion.FieldType.CUSTOMER) {
            holder.autocompleteCustom!!.visibility = View.VISIBLE
            val customAdapter = SimpleCursorAdapter(activity.baseContext,
                    R.layout.spinner_dropdown_item, null,
                    arrayOf(MSMCustomer.Columns.CUSTOMER_NAME,
                            MSMCustomer.Columns.STREET,
                            MSMCustomer.Columns.CITY), intArrayOf(android.R.id.text1), 0)

            holder.autocompleteCustom!!.threshold = 1
            holder.autocompleteCustom!!.setAdapter(customAdapter)
            customAdapter.filterQueryProvider = FilterQueryProvider { constraint -> getCustomersCursor(constraint) }
            // The query aliases "name, street, city" as the customer name column. If that column
            // cannot be read, the failure is logged and the field gets empty text.
            customAdapter.cursorToStringConverter = SimpleCursorAdapter.CursorToStringConverter { c ->
                var customerName: String
                try {
                    customerName = c.getString(c.getColumnIndexOrThrow(MSMCustomer.Columns.CUSTOMER_NAME))
                } catch (e: Exception) {
                    AppLog.fd(TAG, e.message!!)
                    customerName = ""
                }
                customerName
            }

            // When no name can be read, answerTitle keeps whatever the field's text watcher last
            // stored.
            holder.autocompleteCustom!!.onItemClickListener = AdapterView.OnItemClickListener { adapterView, view, i, l ->
                var customerName = ""
                try {
                    val cursor = customAdapter.getItem(i) as Cursor
                    val customer = MSMCustomer.newInstance(cursor)
                    customerName = customer.customerName!!
                } catch (e: Exception) {
                    AppLog.fd(TAG, e.message ?: "")
                }
                if (customerName.isNotEmpty())
                    items[position].answerTitle = customerName
            }

        } else {
            holder.autocompleteCustom!!.visibility = View.GONE
        }

        // Attached for every field type, even when the field is hidden, so typed text is stored as
        // answerTitle even when no suggestion is picked.
        holder.autocompleteCustom!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {

            }

            override fun afterTextChanged(editable: Editable?) {
                items[position].answerTitle = holder.autocompleteCustom!!.text.toString()
            }
        })
    }

    /**
     * Finds products whose name, external id or first barcode contains the typed text; for
     * example, typing 12 binds "%12%" to all three placeholders. The result may be null, as the
     * content resolver's query allows.
     */
    private fun getProductsCursor(name: CharSequence): Cursor? {

        val where = " " + MSMProduct.Columns.NAME +
                " LIKE ? OR " + MSMProduct.Columns.PRODUCT_EX_ID +
                " LIKE ?  OR " + MSMProduct.Columns.BARCODE_1 + " LIKE ? "
        val whereArgs = arrayOf("%$name%", "%$name%", "%$name%")
        val columns = arrayOf(MSMProduct.Columns._ID, MSMProduct.Columns.NAME,
                MSMProduct.Columns.PRODUCT_EX_ID, MSMProduct.Columns.BARCODE_1)
        return activity.contentResolver.query(MSMProduct.CONTENT_URI, columns, where, whereArgs, null)
    }

    /**
     * Limits results to rows whose customer id equals customerID, then matches the typed text
     * against name, inventory barcode or serial number. It returns name and serial joined as the
     * name column, which the lookup shows.
     */
    private fun getEquipmentsCursor(name: CharSequence, customerID: String): Cursor {
        val query = " SELECT " + MSMEquipment.Columns._ID + ", " + MSMEquipment.Columns.NAME + " || ', ' || " + MSMEquipment.Columns.SERIAL_NUMBER + " AS " + MSMEquipment.Columns.NAME + ", " + MSMEquipment.Columns.INVENTORY_BARCODE + ", " + MSMEquipment.Columns.SERIAL_NUMBER + " " + " FROM " + MSMEquipment.TABLE_NAME + " " + " WHERE " + MSMEquipment.Columns.CUSTOMER_ID + " = " + customerID + " AND ( " + MSMEquipment.Columns.NAME + " LIKE ? " + " OR " + MSMEquipment.Columns.INVENTORY_BARCODE + " LIKE ? " + " OR " + MSMEquipment.Columns.SERIAL_NUMBER + " LIKE ? ) "
        val args = arrayOf("%$name%", "%$name%", "%$name%")
        return DataProvider.getDataBaseAccess(activity).rawQuery(query, args)
    }

    private fun getCustomersCursor(name: CharSequence): Cursor {

        // Matches on customer name or street only; city is shown in the joined name column but is
        // not searched.
        val query = " SELECT " + MSMCustomer.Columns._ID + ", " + MSMCustomer.Columns.CUSTOMER_NAME + " || ', ' || " + MSMCustomer.Columns.STREET + " || ', ' || " + MSMCustomer.Columns.CITY + " AS " + MSMCustomer.Columns.CUSTOMER_NAME + ", " + MSMCustomer.Columns.STREET + ", " + MSMCustomer.Columns.CITY + " " + " FROM " + MSMCustomer.TABLE_NAME + " " + " WHERE " + MSMCustomer.Columns.CUSTOMER_NAME + " LIKE ? " + " OR " + MSMCustomer.Columns.STREET + " LIKE ? "
        val args = arrayOf("%$name%", "%$name%")
        val cursor = DataProvider.getDataBaseAccess(activity).rawQuery(query, args)
        return cursor
    }

    /**
     * Shows the tappable date field only for DATE questions; tapping it opens a picker that stores
     * and displays the chosen date.
     */
    private fun setCustomDialogListener(holder: ItemHolder, position: Int) {
        if (holder.question!!.fieldType == MSMQuestionnaireQuestion.FieldType.DATE) {
            holder.customDialogInput!!.visibility = View.VISIBLE
            // Read when the row is bound, so the picker opens on that day rather than on any date
            // already stored in the answer.
            val calendar = Calendar.getInstance()
            val datePickerDialog = DatePickerDialog(activity,
                    DatePickerDialog.OnDateSetListener { datePicker, y, m, d ->
                        items[position].answerTitle = TimeHelper.getShortDate(y, m, d)
                        holder.customDialogInput!!.text = items[position].answerTitle
                    }, calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH))
            holder.customDialogInput!!.setOnClickListener { v -> datePickerDialog.show() }
        } else {
            holder.customDialogInput!!.visibility = View.GONE
        }
    }

    /**
     * Shows the spinner only when the question has preset answers, and restores the selection
     * saved in answerIdSpinner.
     */
    private fun setSpinnerListener(holder: ItemHolder, position: Int) {
        if (items[position].answers.size > 0) {
            holder.answersDropdown!!.visibility = View.VISIBLE
            val adapter = ArrayAdapter(activity.baseContext, R.layout.spinner_dropdown_item, items[position].answers)
            adapter.setDropDownViewResource(R.layout.spinner_dropdown_item)
            holder.answersDropdown!!.adapter = adapter
            holder.answersDropdown!!.setSelection(items[position].answerIdSpinner)
            holder.answersDropdown!!.onItemSelectedListener = OnItemSelectedListenerWrapper(object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, view: View, positionAnswer: Int, id: Long) {
                    // Index 0 counts as no answer and clears id, code and title. Choosing index 2
                    // copies answers[2]'s id, code and title and saves 2 as answerIdSpinner.
                    if (positionAnswer > 0) {
                        items[position].answerIdSpinner = parent.selectedItemPosition
                        items[position].answerID = (items[position].answers[parent.selectedItemPosition] as MSMQuestionnaireQuestionAnswer).answerId!!
                        items[position].answerCode = (items[position].answers[parent.selectedItemPosition] as MSMQuestionnaireQuestionAnswer).code
                        items[position].answerTitle = (items[position].answers[parent.selectedItemPosition] as MSMQuestionnaireQuestionAnswer).title
                    } else {
                        items[position].answerIdSpinner = 0
                        items[position].answerID = 0
                        items[position].answerCode = null
                        items[position].answerTitle = null
                    }
                    // Only the first row reports to the callback, and it passes the raw index, so
                    // 0 is reported as well.
                    if (mantingaActionCallback != null && position == 0) {
                        mantingaActionCallback!!.onActionChanged(positionAnswer)
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>) {

                }
            })
        } else {
            holder.answersDropdown!!.visibility = View.GONE
        }
        // Applies on every bind of the first row, even when its spinner is hidden; a
        // defaultFirstAnswer of 3 selects index 3 over the restored answerIdSpinner.
        if (position == 0 && defaultFirstAnswer != 0) {
            holder.answersDropdown!!.setSelection(defaultFirstAnswer)
        }
    }

    /**
     * Saves the comment on each keystroke, and adds typed suggestions when the question asks for
     * them.
     */
    private fun setCustomAnswerListener(holder: ItemHolder, position: Int) {

        holder.customAnswerInput!!.addTextChangedListener(object : TextWatcher {

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Runs for every edit, including the setText in setupItem, so answerComment always
                // matches the field text.
                items[position].answerComment = s.toString()
            }

            override fun afterTextChanged(s: Editable) {

            }
        })

        if (holder.question!!.showSuggestions()) {
            holder.customAnswerInput!!.threshold = 1
            // Suggestions are keyed by the question id passed as text, under the
            // questionnaire-answer type.
            AppAutoComplete.setUpQuestionnaireAnswer(
                    activity.baseContext,
                    holder.customAnswerInput!!,
                    MSMAutoComplete.Type.QUESTIONNAIRE_ANSWER,
                    holder.question!!.questionId.toString())
        }
    }
}
