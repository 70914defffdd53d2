/*
 * Hides the on-screen keyboard for an activity, using the window token of the view that currently
 * has focus. It also sets the window's soft input mode to always hidden, so the keyboard stays
 * down when the window regains focus.
 */
package lt.cyvania.utils

import android.app.Activity
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager

object AppKeyboard {

    /**
     * With no focused view, the !! throws; the exception is logged, and the soft input mode is
     * left unchanged.
     */
    fun hideSoftKeyboard(activity: Activity) {
        try {
            val inputMethodManager = activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(activity.currentFocus!!.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
            activity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        } catch (e: Exception) {
            AppLog.e(e)
        }

    }

    /**
     * Does nothing unless forced is true; it also asks the input method tied to the same token to
     * hide.
     */
    fun hideSoftKeyboard(activity: Activity, forced: Boolean) {
        if (!forced) return
        try {
            val inputMethodManager = activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(activity.currentFocus!!.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
            inputMethodManager.hideSoftInputFromInputMethod(activity.currentFocus!!.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
            activity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        } catch (e: Exception) {
            AppLog.e(e)
        }

    }
}
