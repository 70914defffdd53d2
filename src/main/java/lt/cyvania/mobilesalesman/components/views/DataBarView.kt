/*
 * Draws a progress bar for a value within a min-to-max range, with a BarRulerView from the same
 * layout labeling that range. setData stores the range and value and calls bindData, which sets
 * the bar's max, passes the range to the ruler, and then sets progress relative to the minimum.
 * init binds the default range of 0 to 100 before any value exists, so progress stays unset until
 * setData is called.
 */
package lt.cyvania.mobilesalesman.components.views

import android.annotation.TargetApi
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import lt.cyvania.mobilesalesman.R
import lt.cyvania.utils.AppString
import lt.cyvania.utils.AppUtils

class DataBarView : LinearLayout {

    private var mProgressBarView: ProgressBar? = null
    private var mBarRulerView: BarRulerView? = null

    private var mContainer: LinearLayout? = null

    private var mMaxValue = 100.0
    private var mMinValue = 0.0
    private var mActualProgressValue: Double? = null
    /**
     * Used only by getMeasuredProgressValue; it is not passed to the ruler.
     */
    var mPrecision = 1

    private var mMeasurementUnit: String? = null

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

    private fun init(context: Context) {
        mContainer = inflate(context, R.layout.data_bar_view, this) as LinearLayout
        mProgressBarView = mContainer!!.findViewById<View>(R.id.data_bar_view) as ProgressBar
        mBarRulerView = mContainer!!.findViewById<View>(R.id.bar_ruler_view) as BarRulerView

        bindData()
    }

    fun setData(
        minValue: Double, maxValue: Double,
        progressValue: Double
    ) {
        mMinValue = minValue
        mMaxValue = maxValue
        mActualProgressValue = progressValue
        bindData()
    }

    private fun bindData() {
        // The max is set before progress so that the new progress is not clamped against an old,
        // smaller max.
        mProgressBarView!!.max = calculateProgressBarMaxValue()

        mBarRulerView!!.setData(mMinValue, mMaxValue)
        bindProgressValue()
    }

    private fun bindProgressValue() {
        if (mActualProgressValue != null) {
            mProgressBarView!!.progress = calculateProgressValue()
        }
    }

    /**
     * Needs setData to have run first, because a null progress value fails the assertion.
     */
    fun getMeasuredProgressValue(): String {
        return "" + AppUtils.round(mActualProgressValue!!, mPrecision) + measurementUnit
    }

    val measurementUnit: String
        get() {
            return if (!AppString.isEmpty(mMeasurementUnit)) {
                mMeasurementUnit!!
            } else {
                ""
            }
        }

    fun setMeasurementUnit(measurementUnit: String?) {
        if (!AppString.isEmpty(measurementUnit)) {
            mMeasurementUnit = measurementUnit
            // Forwarding the unit makes the ruler rebind its labels with the new suffix.
            if (mBarRulerView != null) {
                mBarRulerView!!.setMeasurementUnit(measurementUnit)
            }
        }
    }

    private fun calculateProgressBarMaxValue(): Int {
        // Math.round gives a Long that is narrowed to Int, so a range of 20 to 120 gives a max of
        // 100.
        return Math.round(mMaxValue - mMinValue).toInt()
    }

    // Progress is measured from the minimum value, matching the bar's max of (max - min)
    private fun calculateProgressValue(): Int {
        // With a range of 20 to 120, a value of 10 gives 0, 150 gives 100 and 70 gives 50.
        return when {
            mActualProgressValue!! <= mMinValue -> {
                0
            }
            mActualProgressValue!! >= mMaxValue -> {
                calculateProgressBarMaxValue()
            }
            else -> {
                Math.round(mActualProgressValue!! - mMinValue).toInt()
            }
        }
    }
}
