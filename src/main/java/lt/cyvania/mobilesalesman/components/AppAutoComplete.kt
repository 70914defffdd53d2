package lt.cyvania.mobilesalesman.components

import android.content.Context
import android.widget.AutoCompleteTextView
import android.widget.FilterQueryProvider
import android.widget.MultiAutoCompleteTextView
import android.widget.SimpleCursorAdapter
import lt.cyvania.mobilesalesman.data.models.MSMAutoComplete
import lt.cyvania.mobilesalesman.data.providers.AppDB
import lt.cyvania.utils.AppCursor

/**
 * Fills an input's suggestions from the autocomplete table, where AppDB.updateAutoCompleteData
 * stores the values entered before. The typed text is matched anywhere inside stored values.
 */
object AppAutoComplete {

    /**
     * Suggests stored values of the given MSMAutoComplete.Type. A MultiAutoCompleteTextView
     * completes each comma-separated entry on its own, as for a list of e-mail addresses.
     */
    fun setUp(context: Context, view: AutoCompleteTextView, type: Int) {
        val adapter = createAdapter(context)
        adapter.filterQueryProvider = FilterQueryProvider { constraint ->
            AppDB.getAutoCompleteCursor(context, type, constraint?.toString() ?: "")
        }
        if (view is MultiAutoCompleteTextView) {
            view.setTokenizer(MultiAutoCompleteTextView.CommaTokenizer())
        }
        view.setAdapter(adapter)
    }

    /**
     * Suggests only the values stored under key, such as a questionnaire question's id.
     */
    fun setUpQuestionnaireAnswer(context: Context, view: AutoCompleteTextView, type: Int, key: String) {
        val adapter = createAdapter(context)
        adapter.filterQueryProvider = FilterQueryProvider { constraint ->
            AppDB.getAutoCompleteCursor(context, type, key, constraint?.toString() ?: "")
        }
        view.setAdapter(adapter)
    }

    /**
     * One text row per suggestion; a chosen row puts its value into the input.
     */
    private fun createAdapter(context: Context): SimpleCursorAdapter {
        val adapter = SimpleCursorAdapter(context, android.R.layout.simple_dropdown_item_1line, null,
                arrayOf(MSMAutoComplete.Columns.VALUE), intArrayOf(android.R.id.text1), 0)
        adapter.cursorToStringConverter = SimpleCursorAdapter.CursorToStringConverter { cursor ->
            AppCursor.getString(cursor, MSMAutoComplete.Columns.VALUE, "")
        }
        return adapter
    }
}
