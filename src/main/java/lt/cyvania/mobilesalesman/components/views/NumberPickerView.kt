/*
 * A numeric stepper with a decimal text field between a minus and a plus button, keeping a
 * BigDecimal between zero and 999999. Taps, focus gains and long presses change mValue by mStep
 * and write the result into the field. Typing goes through a TextWatcher that clamps the text,
 * reloads mValue from it and reports it to the registered ValueWatcher. Every write to the field
 * re-enters that watcher, so when the field is shown, button changes are clamped and reported in
 * the same way. A long press starts a Runnable on the Handler that reposts itself every
 * REPEAT_DELAY ms until touch up or cancel clears the auto flags.
 */
package lt.cyvania.mobilesalesman.components.views

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Handler
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import lt.cyvania.mobilesalesman.R
import lt.cyvania.utils.AppLog
import lt.cyvania.utils.AppNumber
import lt.cyvania.utils.AppString
import java.math.BigDecimal

class NumberPickerView(
        context: Context,
        attributeSet: AttributeSet
) : LinearLayout(context, attributeSet) {

    protected var mIncrementButton: Button? = null
    protected var mDecrementButton: Button? = null
    var mValueInput: EditText? = null
    /**
     * Handler() binds to the Looper of the constructing thread, which for a view is normally the
     * main thread, so the repeated steps run there.
     */
    protected var mRepeatUpdateHandler: Handler = Handler()
    /**
     * Set by a long press and cleared on ACTION_UP or ACTION_CANCEL; RepetetiveUpdater stops
     * reposting once both auto flags are false.
     */
    protected var mShouldAutoIncrement = false
    protected var mShouldAutoDecrement = false
    /**
     * Milliseconds between repeated steps while a button is held.
     */
    private val REPEAT_DELAY: Long = 50
    /**
     * The range [0, 999999] is applied by the value setter, the text watcher, increment and
     * decrement.
     */
    protected val MINIMUM: BigDecimal = BigDecimal.ZERO
    protected val MAXIMUM: BigDecimal = BigDecimal("999999")
    protected var mValue: BigDecimal? = null
    /**
     * When true, the watcher still clamps the text and updates mValue but skips the callback, so
     * callers can set a value without it being reported back.
     */
    var isValueWatcherDisabled = false
    /**
     * Amount added or taken per step; for example, a step of 0.5 from 2 gives 2.5.
     */
    protected var mStep = BigDecimal("1")

    protected var mValueManipulationCallback: (ValueWatcher)? = null

    init {
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)

        val incrementButtonLayoutParams = LinearLayout.LayoutParams(0,
                context.resources.getDimensionPixelSize(R.dimen.details_button_height), 1f)
        incrementButtonLayoutParams.setMargins(context.resources.getDimensionPixelSize(R.dimen.margin), 0, 0, 0)

        val valueEditTextLayoutParams = LinearLayout.LayoutParams(0,
                LayoutParams.WRAP_CONTENT, 3f)

        val decrementButtonLayoutParams = LinearLayout.LayoutParams(0,
                context.resources.getDimensionPixelSize(R.dimen.details_button_height), 1f)
        decrementButtonLayoutParams.setMargins(0, 0, context.resources.getDimensionPixelSize(R.dimen.margin), 0)

        // All three children are created before any addView, because the add order depends on
        // orientation.
        initDecrementButton(context)
        initValueEditText(context)
        initIncrementButton(context)

        // LinearLayout's constructor has already read orientation from attributeSet. Vertical puts
        // plus on top; horizontal puts minus on the left.
        if (orientation == LinearLayout.VERTICAL) {
            addView(mIncrementButton, incrementButtonLayoutParams)
            addView(mValueInput!!, valueEditTextLayoutParams)
            addView(mDecrementButton, decrementButtonLayoutParams)
        } else {
            addView(mDecrementButton, decrementButtonLayoutParams)
            addView(mValueInput!!, valueEditTextLayoutParams)
            addView(mIncrementButton, incrementButtonLayoutParams)
        }
    }


    var value: BigDecimal?
        get() = mValue
        set(newValue) {
            // Null becomes zero and anything over 999999 becomes 999999. A negative value is
            // ignored, leaving mValue and the text unchanged; for example, -3 does nothing and
            // 1000000 shows 999999.
            var checkedValue = newValue ?: BigDecimal.ZERO
            if (checkedValue > MAXIMUM) {
                checkedValue = MAXIMUM
            }
            if (checkedValue >= BigDecimal.ZERO) {
                mValue = checkedValue
                mValueInput!!.setText(mValue.toString())
            }
        }
    /**
     * The JVM name keeps this function from clashing with the property's generated setValue
     * setter.
     */
    @JvmName("setValueFunction") fun setValue(value: BigDecimal?) { this.value = value }


    val activity: Activity?
        get() {
            var context = context
            // Walks the baseContext chain of wrappers until it finds an Activity, and returns null
            // once it reaches a context that is not a wrapper.
            while (context is ContextWrapper) {
                if (context is Activity) {
                    return context
                }
                context = context.baseContext
            }
            return null
        }

    @SuppressLint("ClickableViewAccessibility")
    protected fun initIncrementButton(context: Context) {
        mIncrementButton = Button(context)
        mIncrementButton!!.setTextSize(context.resources.getDimension(R.dimen.text_medium))
        mIncrementButton!!.setText("+")
        mIncrementButton!!.setBackgroundResource(R.drawable.btn_bg_details_selector)
        mIncrementButton!!.setGravity(Gravity.CENTER)
        mIncrementButton!!.isFocusable = true
        mIncrementButton!!.isFocusableInTouchMode = true
        mIncrementButton!!.onFocusChangeListener = object : OnFocusChangeListener {
            override fun onFocusChange(view: View, hasFocus: Boolean) {
                // Gaining focus, for example through key navigation, counts as a tap, unless the
                // decrement button still holds focus.
                if (hasFocus && !mDecrementButton!!.isFocused) {
                    view.performClick()
                }
            }
        }
        mIncrementButton!!.setOnClickListener {
            AppLog.d("The increment button was clicked")
            increment()
        }
        mIncrementButton!!.setOnLongClickListener {
            AppLog.d("The increment button was long pressed")
            mShouldAutoIncrement = true
            mRepeatUpdateHandler.post(RepetetiveUpdater())
            // Returns false, so the long press is not reported as consumed.
            false
        }
        mIncrementButton!!.setOnTouchListener { view, motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_UP || motionEvent.action == MotionEvent.ACTION_CANCEL) {
                if (mShouldAutoIncrement) {
                    mShouldAutoIncrement = false
                }
            }
            false
        }
    }


    private fun initValueEditText(context: Context) {
        mValue = BigDecimal.ZERO

        mValueInput = EditText(context)
        mValueInput!!.setTextSize(context.resources.getDimension(R.dimen.text_medium))
        mValueInput!!.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // Text set while the field is hidden, including the initial "0", is neither
                // clamped nor reported.
                if (!mValueInput!!.isShown) {
                    return
                }

                var currentValue = AppNumber.validateDot(s.toString())

                if (AppString.isNull(currentValue)) {
                    // setText re-enters this watcher with "0", which completes the work, so this
                    // call returns.
                    mValueInput!!.setText(MINIMUM.toString())
                    return
                }
                // Blank text becomes "0" through a nested watcher call, and then this call goes on
                // to parse the corrected text.
                if (currentValue!!.trim().isEmpty()) {
                    mValueInput!!.setText(MINIMUM.toString())
                } else {
                    val numberToCheck = BigDecimal(currentValue)

                    // Out-of-range input is rewritten, for example "1234567" to "999999", and the
                    // nested call reports the corrected text. In-range text is kept as typed.
                    if (numberToCheck.compareTo(MINIMUM) == -1) {
                        mValueInput!!.setText(MINIMUM.toString())
                    } else if (numberToCheck.compareTo(MAXIMUM) == 1) {
                        mValueInput!!.setText(MAXIMUM.toString())
                    }
                }

                // Typed text becomes the value that the buttons step from.
                mValue = BigDecimal(mValueInput!!.text.toString())
                // The callback receives the field text after clamping, not the BigDecimal.
                if (!isValueWatcherDisabled) {
                    mValueManipulationCallback?.onValueChanged(mValueInput!!.text.toString())
                }
                // Moves the cursor to the end, because the setText rewrites above reset it.
                mValueInput!!.setSelection(mValueInput!!.text.length)
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

        })
        mValueInput!!.gravity = Gravity.CENTER
        mValueInput!!.setText(mValue.toString())
        // Number class with the decimal flag but no signed flag, so the keyboard offers no minus
        // sign.
        mValueInput!!.setRawInputType(InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
    }

    @SuppressLint("ClickableViewAccessibility")
    protected fun initDecrementButton(context: Context) {
        mDecrementButton = Button(context)
        mDecrementButton!!.setTextSize(context.resources.getDimension(R.dimen.text_medium))
        mDecrementButton!!.setText("-")
        mDecrementButton!!.setBackgroundResource(R.drawable.btn_bg_details_selector)
        mDecrementButton!!.gravity = Gravity.CENTER
        mDecrementButton!!.isFocusable = true
        mDecrementButton!!.isFocusableInTouchMode = true
        mDecrementButton!!.onFocusChangeListener = object : OnFocusChangeListener {
            override fun onFocusChange(view: View, hasFocus: Boolean) {
                if (hasFocus && !mIncrementButton!!.isFocused) {
                    view.performClick()
                }
            }
        }
        mDecrementButton!!.setOnClickListener {
            AppLog.d("The decrement button was clicked")
            decrement()
        }
        mDecrementButton!!.setOnLongClickListener {
            AppLog.d("The decrement button was long pressed")
            mShouldAutoDecrement = true
            mRepeatUpdateHandler.post(RepetetiveUpdater())
            false
        }
        mDecrementButton!!.setOnTouchListener { view, motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_UP || motionEvent.action == MotionEvent.ACTION_CANCEL) {
                if (mShouldAutoDecrement) {
                    mShouldAutoDecrement = false
                }
            }
            false
        }
    }

    private fun increment() {
        // A result over the maximum snaps to it; for example, 999998.5 + 1 gives 999999.
        // stripTrailingZeros().toPlainString() shows 2.50 as "2.5" and 1E+1 as "10".
        val incrementedValue = mValue!! + mStep
        if (incrementedValue <= MAXIMUM) {
            mValue = incrementedValue
            mValueInput!!.setText(mValue!!.stripTrailingZeros().toPlainString())
        } else {
            mValue = MAXIMUM
        }
        mValueInput!!.setText(mValue!!.stripTrailingZeros().toPlainString())
    }

    protected fun decrement() {
        // A result below zero snaps to zero; for example, 0.3 - 1 gives 0.
        val decrementedValue = mValue!! - mStep
        if (decrementedValue!! >= MINIMUM) {
            mValue = decrementedValue
        } else {
            mValue = MINIMUM
        }
        mValueInput!!.setText(mValue!!.stripTrailingZeros().toPlainString())
    }

    /**
     * Only one watcher is held, so a second call replaces the first.
     */
    fun addValueChangedListener(valueWatcher: ValueWatcher) {
        mValueManipulationCallback = valueWatcher
    }

    // Keeps incrementing or decrementing while a button is held down after a long press
    private inner class RepetetiveUpdater : Runnable {
        override fun run() {
            // Increment is checked before decrement, and each run posts a fresh instance while its
            // flag stays set.
            if (mShouldAutoIncrement) {
                increment()
                mRepeatUpdateHandler.postDelayed(RepetetiveUpdater(), REPEAT_DELAY)
            } else if (mShouldAutoDecrement) {
                decrement()
                mRepeatUpdateHandler.postDelayed(RepetetiveUpdater(), REPEAT_DELAY)
            }
        }
    }

    /**
     * Reports focus when any of the three children has it.
     */
    override fun isFocused(): Boolean {
        return when {
            mIncrementButton!!.isFocused -> true
            mValueInput!!.isFocused -> true
            else -> mDecrementButton!!.isFocused
        }
    }

    fun cleanValues() {
        mValue = BigDecimal.ZERO
        // A null text empties the field. If it is shown, the watcher turns the empty text into "0"
        // and reports it.
        mValueInput!!.setText(null)
        mValueInput!!.clearFocus()
    }

    /**
     * The step is stored as given, and increment and decrement apply it on their next call.
     */
    fun setStep(step: BigDecimal) {
        mStep = step
    }

    /**
     * Only the text field changes state; both buttons stay usable either way.
     */
    fun disableInput(disable: Boolean) {
        if (disable) {
            mValueInput!!.isFocusable = false
            mValueInput!!.isEnabled = false
            mValueInput!!.setTextColor(resources.getColor(R.color.disabled_text_input))
        } else {
            mValueInput!!.isFocusable = true
            mValueInput!!.isEnabled = true
            mValueInput!!.setTextColor(resources.getColor(R.color.ms_orange))
        }
    }

    interface ValueWatcher {
        fun onValueChanged(value: String)
    }
}
