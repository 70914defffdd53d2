/*
 * A ScrollView that lets its children keep gestures that have travelled farther sideways than up
 * or down. ACTION_DOWN resets the running totals, each ACTION_MOVE adds to them, and the
 * comparison decides whether the base class may intercept.
 */
package lt.cyvania.utils

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.ScrollView

@SuppressWarnings("WeakerAccess")
class AppScrollView(context: Context, attrs: AttributeSet) : ScrollView(context, attrs) {

    companion object {
        protected val TAG: String = AppScrollView::class.java.simpleName
    }

    /**
     * Summed absolute travel on each axis since the last ACTION_DOWN.
     */
    private var xDistance: Float = 0.toFloat()
    private var yDistance: Float = 0.toFloat()
    private var lastX: Float = 0.toFloat()
    private var lastY: Float = 0.toFloat()

    /*
    * Stops intercepting touch events while the gesture
    * moves more horizontally than vertically
    */
    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        return when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                xDistance = 0f
                // Chained from xDistance, which was just zeroed, so both totals start at zero.
                yDistance = xDistance
                lastX = event.x
                lastY = event.y
                super.onInterceptTouchEvent(event)
            }

            MotionEvent.ACTION_MOVE -> {
                val curX = event.x
                val curY = event.y
                xDistance += Math.abs(curX - lastX)
                yDistance += Math.abs(curY - lastY)
                lastX = curX
                lastY = curY
                // Totals, not the last step, decide. For example, moves of (3,1) then (2,2) give x
                // 5 and y 3, so the child keeps the gesture.
                if (xDistance > yDistance)
                    false
                else
                    super.onInterceptTouchEvent(event)
            }
            else -> super.onInterceptTouchEvent(event)
        }
    }
}
