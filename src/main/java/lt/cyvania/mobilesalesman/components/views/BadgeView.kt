/*
 * Shows a colored badge with a text label, inflated from the badge_view layout into this view.
 * Every constructor runs init, which keeps the wrapper and text views that setData later writes
 * through. setData sets the text, then the background color, then click handling. Each step leaves
 * the current state unchanged when given empty text, a non-positive color or a null listener.
 */
package lt.cyvania.mobilesalesman.components.views

import android.annotation.TargetApi
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import lt.cyvania.mobilesalesman.R
import lt.cyvania.utils.AppString

class BadgeView : LinearLayout {
    private var mBadgeTextView: TextView? = null
    private var mContainer: LinearLayout? = null
    private var mBadgeWrapper: LinearLayout? = null

    private var mContext: Context? = null

    private var mIsClickable = false
    private var isSingleLine = true

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context)
    }

    @TargetApi(11)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        init(context)
    }

    private fun setSingleLine(isSingleLine: Boolean) {
        this.isSingleLine = isSingleLine
        mBadgeTextView!!.setSingleLine(isSingleLine)
    }

    /**
     * Holds a color resource id, such as one of the BADGE_COLOR_ constants, not a color value. The
     * wrapper's background must be a GradientDrawable for the cast below. Values of zero or less
     * are ignored, so both the field and the tint stay unchanged.
     */
    var color = 0
        set(value) {
            if (value > 0) {
                val drawable = mBadgeWrapper!!.background
                val gradientDrawable = drawable as GradientDrawable
                gradientDrawable.setColor(resources.getColor(value))

                field = value
            }
        }

    private fun init(context: Context) {
        mContext = context
        mContainer = View.inflate(context, R.layout.badge_view, this) as LinearLayout
        mBadgeWrapper = mContainer!!.findViewById<View>(R.id.badge_view) as LinearLayout
        mBadgeTextView = mContainer!!.findViewById<View>(R.id.badge_text) as TextView
        mBadgeTextView!!.setSingleLine(isSingleLine)
    }

    fun setData(badgeText: String, color: Int, onClick: OnClickListener?) {
        setBadgeText(badgeText)
        this.color = color
        setClickable(onClick)
    }

    private fun setBadgeText(badgeText: String?) {
        if (!AppString.isEmpty(badgeText)) {
            mBadgeTextView!!.text = badgeText
        }
    }

    /**
     * Reports true only after setClickable has received a non-null listener, whatever the
     * framework's own clickable flag says.
     */
    override fun isClickable(): Boolean {
        return mIsClickable
    }

    /**
     * The listener goes on the inflated container. A null listener neither clears an existing one
     * nor resets mIsClickable.
     */
    private fun setClickable(listener: OnClickListener?) {
        if (listener != null) {
            mIsClickable = true
            mContainer!!.setOnClickListener(listener)
        }
    }

    /**
     * Color resource ids meant to be passed as color or to setData.
     */
    companion object {
        val BADGE_COLOR_RED = R.color.ms_red
        val BADGE_COLOR_GREEN = R.color.ms_green
        val BADGE_COLOR_BLUE = R.color.ms_blue
        val BADGE_COLOR_YELLOW = R.color.ms_yellow
        val BADGE_COLOR_ORANGE = R.color.ms_orange
        val BADGE_COLOR_GREY = R.color.ms_grey
        val BADGE_COLOR_PURPLE = R.color.ms_purple

        val BADGE_COLOR_DARK_GREY = R.color.ms_dark_grey
        val BADGE_COLOR_DARK_BLUE = R.color.ms_dark_blue
    }
}
