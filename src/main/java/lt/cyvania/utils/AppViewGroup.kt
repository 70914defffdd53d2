package lt.cyvania.utils

import android.view.View
import android.view.ViewGroup

object AppViewGroup {

    /**
     * Puts newView in currentView's place: same parent, same index, same layout params. A
     * currentView without a parent, or the same view twice, changes nothing. newView is first
     * taken out of any parent it already has.
     */
    fun replaceView(currentView: View?, newView: View) {
        if (currentView == null || currentView === newView) return
        val parent = currentView.parent as? ViewGroup ?: return
        (newView.parent as? ViewGroup)?.removeView(newView)
        val index = parent.indexOfChild(currentView)
        parent.removeViewAt(index)
        parent.addView(newView, index, currentView.layoutParams)
    }
}
