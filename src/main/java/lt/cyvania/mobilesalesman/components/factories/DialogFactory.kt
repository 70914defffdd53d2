/*
 * Builds the app's dialogs. A private builder fills one themed layout with a title, an HTML
 * message, an optional custom view and up to three buttons, and the public helpers choose the
 * strings and listeners for it. Other helpers return AlertDialog progress spinners, a simple
 * warning alert, and DatePickerDialogs seeded from a hyphen-separated date. No method calls
 * show(), so callers must show each dialog and close the non-cancelable ones themselves. The
 * questionnaire picker queries the content provider twice: once to fill its list, and again on a
 * tap to find the chosen entry's ID before starting QuestionnaireActivity.
 */
package lt.cyvania.mobilesalesman.components.factories

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.text.Html
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.DatePicker
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import java.util.ArrayList
import java.util.Calendar

import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.activities.OrderEditActivity
import lt.cyvania.mobilesalesman.activities.QuestionnaireActivity
import lt.cyvania.mobilesalesman.classes.abstracts.BaseActivity
import lt.cyvania.mobilesalesman.data.models.MSMQuestionnaire
import lt.cyvania.mobilesalesman.data.models.MSMQuestionnaireQuestion
import lt.cyvania.mobilesalesman.data.providers.DataProvider
import lt.cyvania.mobilesalesman.system.configurations.Globals

object DialogFactory {

    /**
     * Shortcut for a dialog with a message and a single neutral button. It passes null for the
     * positive and negative texts, the custom view and the other listeners.
     */
    private fun getDialog(activity: Activity, title: String?, message: String?, neutralText: String?,
                          isCancelable: Boolean, neutralListener: (() -> Unit)?): Dialog {
        return getDialog(activity, title, message, null, null, neutralText,
                null, isCancelable, null, null, neutralListener)
    }

    /**
     * Each section is shown only when its text is present. A button with a listener runs only that
     * listener, so the dialog stays open unless the listener dismisses it. A button without a
     * listener dismisses the dialog.
     */
    private fun getDialog(activity: Activity, title: String?, message: String?, positiveText: String?, negativeText: String?,
                          neutralText: String?, customView: View?, isCancelable: Boolean, positiveListener: (() -> Unit)?, negativeListener: View.OnClickListener?,
                          neutralListener: (() -> Unit)?): Dialog {
        BaseActivity.resetLanguage(activity)

        val dialog = Dialog(activity, R.style.Dialog_Theme_MobileSalesman)
        val displayMetrics = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(displayMetrics)

        @SuppressLint("InflateParams")
        val layout = LayoutInflater.from(activity).inflate(R.layout.base_dialog_layout, null, false)

        val containerHeader = layout.findViewById<LinearLayout>(R.id.container_header)
        val tvTitle = layout.findViewById<TextView>(R.id.dialog_title)
        val dividerTitle = layout.findViewById<View>(R.id.divider_title)
        val tvMessage = layout.findViewById<TextView>(R.id.dialog_message)
        val frameCustomLayout = layout.findViewById<FrameLayout>(R.id.dialog_custom_layout)

        val containerButtons = layout.findViewById<LinearLayout>(R.id.container_buttons)
        val positiveView = layout.findViewById<Button>(R.id.button_positive)
        val dividerPositive = layout.findViewById<View>(R.id.divider_positive)
        val negativeView = layout.findViewById<Button>(R.id.button_negative)
        val neutralView = layout.findViewById<Button>(R.id.button_neutral)
        val dividerNeutral = layout.findViewById<View>(R.id.divider_neutral)

        // The trim drops every char up to and including a space, so a title of only blanks or
        // control chars hides the whole header and its divider.
        if (title != null && title.trim { it <= ' ' }.isNotEmpty()) {
            tvTitle.visibility = View.VISIBLE
            tvTitle.text = title
        } else {
            tvTitle.visibility = View.GONE
            dividerTitle.visibility = View.GONE
            containerHeader.visibility = View.GONE
        }

        if (message != null && message.trim { it <= ' ' }.isNotEmpty()) {
            tvMessage.visibility = View.VISIBLE
            // The message is parsed as HTML, so tags such as bold render. Plain text passes
            // through as it is.
            tvMessage.text = Html.fromHtml(message)
        } else {
            tvMessage.visibility = View.GONE
        }

        // isNullOrEmpty does not trim, so a text of " " still shows this button.
        if (positiveText.isNullOrEmpty().not()) {
            positiveView.text = positiveText
            positiveView.visibility = View.VISIBLE

            if (positiveListener != null) {
                positiveView.setOnClickListener { positiveListener() }
            } else {
                positiveView.setOnClickListener { dialog.dismiss() }
            }
        }

        if (negativeText.isNullOrEmpty().not()) {
            negativeView.text = negativeText
            negativeView.visibility = View.VISIBLE
            if (positiveText.isNullOrEmpty().not()) {
                dividerPositive.visibility = View.VISIBLE
            }

            if (negativeListener != null) {
                negativeView.setOnClickListener(negativeListener)
            } else {
                negativeView.setOnClickListener { dialog.dismiss() }
            }
        }

        if (neutralText.isNullOrEmpty().not()) {
            neutralView.text = neutralText
            neutralView.visibility = View.VISIBLE

            if (positiveText.isNullOrEmpty().not()) {
                dividerPositive.visibility = View.VISIBLE
            }
            if (negativeText.isNullOrEmpty().not()) {
                dividerNeutral.visibility = View.VISIBLE
            }

            if (neutralListener != null) {
                neutralView.setOnClickListener { neutralListener() }
            } else {
                neutralView.setOnClickListener { dialog.dismiss() }
            }
        }

        // This pass sets all divider visibility last and overrides the values set above. The
        // positive divider shows only when there is a positive button and at least one other
        // button. The neutral divider shows only when both the negative and neutral buttons show.
        // For example, positive plus neutral gives a visible positive divider and a hidden neutral
        // one.
        if (positiveText.isNullOrEmpty() && negativeText.isNullOrEmpty() && neutralText.isNullOrEmpty()) {
            containerButtons.visibility = View.GONE
            dividerPositive.visibility = View.GONE
            dividerNeutral.visibility = View.GONE
        } else {
            containerButtons.visibility = View.VISIBLE
            dividerPositive.visibility = if (positiveText.isNullOrEmpty().not() && (negativeText.isNullOrEmpty().not() || neutralText.isNullOrEmpty().not())) View.VISIBLE else View.GONE
            dividerNeutral.visibility = if (negativeText.isNullOrEmpty().not() && neutralText.isNullOrEmpty().not()) View.VISIBLE else View.GONE
        }

        if (customView != null) {
            // A view that already has a parent makes addView throw IllegalStateException.
            frameCustomLayout.addView(customView)
        }

        // Must come before setContentView, or the framework throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        dialog.setContentView(layout)
        dialog.setCancelable(isCancelable)
        return dialog

    }

    /**
     * With one Int argument, a call resolves here. With two Ints it resolves to the title
     * overload. The dialog is not cancelable, so only the caller's dismiss() closes it.
     */
    fun getProgressBarDialog(context: Context, message: Int = R.string.ui_progress_dialog_message): AlertDialog {
        val dialogBuilder = AlertDialog.Builder(context)
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val dialogView = inflater.inflate(R.layout.progress_dialog_layout, null)
        // This view holds the message text, not a title.
        val title = dialogView.findViewById<View>(R.id.textView9) as TextView
        title.setText(message)
        dialogBuilder.setView(dialogView)
        dialogBuilder.setCancelable(false)
        val dialog = dialogBuilder.create()
        return dialog
    }

    /**
     * The spinner layout is used as it is, with no text set. Like the other spinners, only the
     * caller can close it.
     */
    fun getProgressBarDownloadDialog(context: Context): AlertDialog {
        val dialogBuilder = AlertDialog.Builder(context)
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val dialogView = inflater.inflate(R.layout.progress_dialog_document_download, null)
        dialogBuilder.setView(dialogView)
        dialogBuilder.setCancelable(false)
        val dialog = dialogBuilder.create()
        return dialog
    }

    /**
     * Both arguments are string resource IDs, set on the message and title views of the layout.
     */
    fun getProgressBarDialog(context: Context, title: Int, message: Int): AlertDialog {
        val dialogBuilder = AlertDialog.Builder(context)
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val dialogView = inflater.inflate(R.layout.progress_dialog_with_title_layout, null)
        (dialogView.findViewById<View>(R.id.message_text) as TextView).setText(message)
        (dialogView.findViewById<View>(R.id.title) as TextView).setText(title)
        dialogBuilder.setView(dialogView)
        dialogBuilder.setCancelable(false)
        val dialog = dialogBuilder.create()
        return dialog
    }

    /**
     * An empty defaultDate starts the picker on today. Otherwise the text must hold three integer
     * parts in year, month, day order, split on '-'.
     */
    fun getDatePickerDialog(context: Activity, defaultDate: String, listener: DatePickerDialog.OnDateSetListener): DatePickerDialog {
        BaseActivity.resetLanguage(context)

        var year: Int
        var month: Int
        var day: Int
        if (defaultDate.isEmpty()) {
            val calendar = Calendar.getInstance()
            year = calendar.get(Calendar.YEAR)
            month = calendar.get(Calendar.MONTH)
            day = calendar.get(Calendar.DAY_OF_MONTH)
        } else {
            // dropLastWhile removes trailing empty pieces, so "12-3-4-" still yields 12, 3 and 4.
            // Fewer than three parts throws ArrayIndexOutOfBoundsException, and a non-numeric part
            // throws NumberFormatException.
            val parts = defaultDate.split("-".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

            year = Integer.parseInt(parts[0])
            month = Integer.parseInt(parts[1])
            day = Integer.parseInt(parts[2])
        }

        // The parsed parts go to the picker unchanged.
        return DatePickerDialog(context, listener, year, month, day)
    }

    /**
     * Back or a tap outside closes this alert, and its Close button calls cancel(), which also
     * runs any cancel listener.
     */
    fun getSimpleAlert(context: Context, title: String, message: String): AlertDialog {
        BaseActivity.resetLanguage(context)

        val builder = AlertDialog.Builder(context)

        builder.setIcon(R.drawable.ic_alerts_and_states_warning_light)

        builder.setTitle(title)
        builder.setMessage(message)
        builder.setCancelable(true)
        builder.setPositiveButton(R.string.close
        ) { dialog, _ -> dialog.cancel() }

        return builder.create()

    }

    /**
     * The " " text counts as non-empty, so one neutral button shows with a blank label. The dialog
     * is not cancelable and the listener runs without dismissing it, so neutralListener is the
     * only way out.
     */
    fun getErrorGPSProviderDisabledDialog(activity: Activity, neutralListener: () -> Unit): Dialog {
        val title = activity.getString(R.string.ui_dialog_gps_provider_disabled_title)
        val message = activity.getString(R.string.ui_dialog_gps_provider_disabled_message)
        return getDialog(activity, title, message, " ", false, neutralListener)
    }

    /**
     * customerID must parse as a Long, or toLong below throws NumberFormatException.
     */
    fun getSelectQuestionnaireDialog(parent: Activity, customerID: String): Dialog {
        @SuppressLint("InflateParams")
        val layout = LayoutInflater.from(parent).inflate(R.layout.dialog_select_questionnarie, null, false)
        val listQuestionnaires = layout.findViewById<ListView>(R.id.list_questionnaire)

        val title = parent.getString(R.string.ui_dialog_select_questionnaire_title)
        // The negative text " " with no listener yields a blank button that dismisses. The dialog
        // is also cancelable.
        val dialog = getDialog(parent, title, null, null, " ", null, layout, true, null, null, null)

        val values = ArrayList<String>()

        val customerQuestionnaires = ContentUris.withAppendedId(MSMQuestionnaire.CONTENT_URI_JOIN_RELATION, customerID.toLong())

        // Customer questionnaires that have at least one question
        val selectStatement = "SELECT qtnr.*  FROM ${MSMQuestionnaire.TABLE_NAME} qtnr " +
                " WHERE EXISTS (SELECT 1 FROM ${MSMQuestionnaireQuestion.TABLE_NAME} q WHERE  q.${MSMQuestionnaireQuestion.Columns.QUESTIONAIRE_ID} = qtnr.${MSMQuestionnaire.Columns.QUESTIONNAIRE_ID} ) ".plus(
                " ".plus("AND ${MSMQuestionnaire.Columns.GROUP}='${MSMQuestionnaire.Groups.CUSTOMER}' ORDER BY ${MSMQuestionnaire.Columns.SEQ_NO} ASC"))

        // The SQL goes to DataProvider.RAW_CONTENT_URI as the selection. It keeps customer-group
        // questionnaires that have at least one question, ordered by SEQ_NO. A null cursor throws
        // at the !! operator.
        val cursor = parent.contentResolver.query(DataProvider.RAW_CONTENT_URI, null, selectStatement, null, null)!!
        if (cursor.moveToFirst()) {
            do {
                val entity = MSMQuestionnaire.newInstance(cursor)
                // Only titles are kept, so the click handler must find the questionnaire again by
                // title. A row with a null title throws here.
                values.add(entity.title!!)
            } while (cursor.moveToNext())
        }
        cursor.close()

        val adapter = android.widget.ArrayAdapter(parent, android.R.layout.simple_list_item_1, values)
        listQuestionnaires.adapter = adapter
        // A tap builds the QuestionnaireActivity intent with the customer ID, adds the
        // questionnaire ID if found, starts the activity, then closes this dialog.
        listQuestionnaires.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            val intn = Intent(parent, QuestionnaireActivity::class.java)
            intn.putExtra(Globals.KEY_CUSTOMER_ID, customerID)

            // When several questionnaires share a title, the first row's ID is used. When none
            // matches, the activity starts with no questionnaire ID extra.
            val questionnaireEntityCursor = parent.contentResolver.query(MSMQuestionnaire.CONTENT_URI, arrayOf("*"), MSMQuestionnaire.Columns.TITLE + "=?", arrayOf(adapter.getItem(position)!!.toString()), null)!!
            if (questionnaireEntityCursor.moveToFirst()) {
                val questionnaire = MSMQuestionnaire.newInstance(questionnaireEntityCursor)
                intn.putExtra(Globals.KEY_QUESTIONNAIRE_ID, questionnaire.questionnaireId)
            }
            questionnaireEntityCursor.close()

            parent.startActivity(intn)
            dialog.dismiss()
        }

        return dialog

    }

    /**
     * Cancelable, with a single neutral button that only dismisses because no listener is passed.
     */
    fun getNothingToShowDialog(activity: Activity): Dialog {
        val title = activity.getString(R.string.ui_dialog_nothing_to_show_title)
        val message = activity.getString(R.string.ui_dialog_nothing_to_show_message)
        val neutralText = activity.getString(R.string.ui_dialog_nothing_to_show_neutral)
        return getDialog(activity, title, message, neutralText, true, null)
    }

    /**
     * The positive listener is only called, so it must dismiss the dialog itself. The negative
     * button dismisses, and back does nothing because the dialog is not cancelable.
     */
    fun getMerchandisingConfirmChangeDialog(activity: Activity, positiveListener: () -> Unit): Dialog {
        val title = activity.getString(R.string.ui_dialog_marchandising_confirm_change_title)
        val message = activity.getString(R.string.ui_dialog_marchandising_confirm_change_message)
        val positive = activity.getString(R.string.ui_dialog_marchandising_confirm_change_positive)
        val negative = activity.getString(R.string.ui_dialog_marchandising_confirm_change_negative)
        return getDialog(activity, title, message, positive, negative, null, null, false, positiveListener, null, null)
    }

    /**
     * Uses the same date rules as the Activity overload, but takes OrderEditActivity and a Kotlin
     * lambda instead of an OnDateSetListener.
     */
    fun getDatePickerDialog(context: OrderEditActivity, defaultDate: String, listener: (datePicker: DatePicker, year: Int, month: Int, day: Int) -> Unit): DatePickerDialog {
        BaseActivity.resetLanguage(context)

        val year: Int
        val month: Int
        val day: Int

        if (defaultDate.isEmpty()) {
            val calendar = Calendar.getInstance()
            year = calendar.get(Calendar.YEAR)
            month = calendar.get(Calendar.MONTH)
            day = calendar.get(Calendar.DAY_OF_MONTH)
        } else {
            val parts = defaultDate.split("-".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

            year = Integer.parseInt(parts[0])
            month = Integer.parseInt(parts[1])
            day = Integer.parseInt(parts[2])
        }

        // The wrapper passes the picker and the chosen year, month and day to the lambda
        // unchanged.
        return DatePickerDialog(context, DatePickerDialog.OnDateSetListener { datePicker, selectedYear, selectedMonth, selectedDay ->
            listener.invoke(datePicker,selectedYear,selectedMonth,selectedDay)
        }, year, month, day)
    }
}
