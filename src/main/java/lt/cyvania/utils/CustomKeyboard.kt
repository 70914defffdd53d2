package lt.cyvania.utils

import android.app.Activity
import android.inputmethodservice.Keyboard
import android.inputmethodservice.KeyboardView
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

/**
 * An on-screen keypad drawn by a KeyboardView of the host layout, with keys from the given
 * keyboard xml. Keys type into whichever EditText of the activity has focus: a key's code is
 * inserted as its character (48-57 give the digits, 46 a point), Keyboard.KEYCODE_DELETE (-5)
 * removes the selection or the character before the cursor, and Keyboard.KEYCODE_DONE (-4)
 * hides the keypad and takes the focus off the field.
 */
class CustomKeyboard(private val activity: Activity, private val keyboardView: KeyboardView, keyboardXml: Int) {

    private val actionListener = object : KeyboardView.OnKeyboardActionListener {
        override fun onKey(primaryCode: Int, keyCodes: IntArray?) {
            // A group that reports itself focused (NumberPickerView) hands on to its focused child.
            var view = activity.window.currentFocus
            while (view is ViewGroup) view = view.focusedChild
            val focused = view as? EditText ?: return
            val text = focused.text
            var start = focused.selectionStart
            var end = focused.selectionEnd
            if (start < 0) {
                start = text.length
                end = start
            }
            when (primaryCode) {
                Keyboard.KEYCODE_DELETE -> {
                    if (start != end) {
                        text.delete(Math.min(start, end), Math.max(start, end))
                    } else if (start > 0) {
                        text.delete(start - 1, start)
                    }
                }
                Keyboard.KEYCODE_DONE -> {
                    hideCustomKeyboard()
                    focused.clearFocus()
                }
                else -> text.replace(Math.min(start, end), Math.max(start, end), primaryCode.toChar().toString())
            }
        }

        override fun onPress(primaryCode: Int) {}
        override fun onRelease(primaryCode: Int) {}
        override fun onText(text: CharSequence?) {}
        override fun swipeLeft() {}
        override fun swipeRight() {}
        override fun swipeDown() {}
        override fun swipeUp() {}
    }

    init {
        keyboardView.keyboard = Keyboard(activity, keyboardXml)
        keyboardView.isPreviewEnabled = false
        keyboardView.setOnKeyboardActionListener(actionListener)
    }

    /**
     * The field stops opening the system keyboard; focusing or tapping it shows this one, and
     * losing focus hides it. Callers may replace the focus listener with their own.
     */
    fun registerEditText(editText: EditText) {
        editText.showSoftInputOnFocus = false
        editText.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (hasFocus) showCustomKeyboard(v) else hideCustomKeyboard()
        }
        editText.setOnClickListener { v -> showCustomKeyboard(v) }
    }

    /**
     * Shows the keypad. A non-null view has the system keyboard closed from its window first.
     */
    fun showCustomKeyboard(view: View?) {
        if (view != null) {
            val imm = activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
        keyboardView.visibility = View.VISIBLE
        keyboardView.isEnabled = true
    }

    fun hideCustomKeyboard() {
        keyboardView.visibility = View.GONE
        keyboardView.isEnabled = false
    }
}
