/*
 * Labels a bar's scale with its lowest, middle and highest values, each followed by an optional
 * measurement unit. Every setter stores its input and calls bindData, which rebuilds all three
 * strings and writes them to the text views found in init. init binds once with the defaults of 0
 * to 100 at precision 1, so the labels are filled before setData is called.
 */
package lt.cyvania.mobilesalesman.components.views

import android.annotation.TargetApi
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import lt.cyvania.mobilesalesman.R
import lt.cyvania.utils.AppString
import lt.cyvania.utils.AppUtils

class BarRulerView : LinearLayout {
    private var mLowestValueTextView: TextView? = null
    private var mMidValueTextView: TextView? = null
    private var mHighestValueTextView: TextView? = null

    private var mContainer: LinearLayout? = null

    private var mLowestValueText: String? = ""
    private var mMidValueText: String? = ""
    private var mHighestValueText: String? = ""

    private var mMaxValue = 100.0
    private var mMinValue = 0.0
    private var mPrecision = 1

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
        mContainer = View.inflate(context, R.layout.bar_ruler_view, this) as LinearLayout
        mLowestValueTextView =
            mContainer!!.findViewById<View>(R.id.lowest_value_text) as TextView
        mMidValueTextView = mContainer!!.findViewById<View>(R.id.mid_value_text) as TextView
        mHighestValueTextView =
            mContainer!!.findViewById<View>(R.id.highest_value_text) as TextView

        bindData()
    }

    fun setData(minValue: Double, maxValue: Double) {
        mMinValue = minValue
        mMaxValue = maxValue

        bindData()
    }

    /**
     * A precision of zero or less prints values through Math.round as whole numbers; otherwise the
     * precision is passed to AppUtils.round. With precision 0, min 0, max 100 and unit "kg", the
     * ends read "0kg" and "100kg".
     */
    private fun bindData() {
        mLowestValueText =
            ("" + (if (mPrecision <= 0) Math.round(mMinValue) else AppUtils.round(mMinValue, mPrecision))) + measurementUnit
        mMidValueText =
            ("" + if (mPrecision <= 0) Math.round(calculateMidPointValue()) else AppUtils.round(
                calculateMidPointValue(), mPrecision
            )) + measurementUnit
        mHighestValueText =
            ("" + if (mPrecision <= 0) Math.round(mMaxValue) else AppUtils.round(mMaxValue, mPrecision)) + measurementUnit

        mLowestValueTextView!!.text = mLowestValueText
        mMidValueTextView!!.text = mMidValueText
        mHighestValueTextView!!.text = mHighestValueText
    }

    /**
     * The midpoint is rounded here with AppUtils.round and then rounded again in bindData.
     */
    private fun calculateMidPointValue(): Double {
        return AppUtils.round((mMinValue + mMaxValue) / 2, mPrecision)
    }

    val measurementUnit: String
        get() {
            // A null or empty unit gives an empty suffix, so the labels then show bare numbers.
            return if (!AppString.isEmpty(mMeasurementUnit)) mMeasurementUnit!! else ""
        }

    fun setMeasurementUnit(measurementUnit: String?) {
        // Empty or null input is ignored and triggers no rebind, so once a unit is set it can be
        // changed but not cleared through this method.
        if (!AppString.isEmpty(measurementUnit)) {
            mMeasurementUnit = measurementUnit
            bindData()
        }
    }

    fun setPrecision(precisionToSet: Int) {
        mPrecision = precisionToSet
        bindData()
    }
}
