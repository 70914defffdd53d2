package lt.cyvania.mobilesalesman.classes.listeners

import android.view.View
import android.widget.AdapterView

/**
 * Passes a spinner's selection on to the wrapped listener only when it moves to another position
 * than the last one seen, starting from position 0 (no answer). A spinner reports its current
 * selection once after layout, also when the listener is set after setSelection restored a saved
 * answer; for "no answer" that report is dropped here, so it neither clears the answer nor reaches
 * the listener as a change.
 */
class OnItemSelectedListenerWrapper(private val listener: AdapterView.OnItemSelectedListener) : AdapterView.OnItemSelectedListener {

    private var lastPosition = 0

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        if (position != lastPosition) {
            lastPosition = position
            listener.onItemSelected(parent, view, position, id)
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
        listener.onNothingSelected(parent)
    }
}
