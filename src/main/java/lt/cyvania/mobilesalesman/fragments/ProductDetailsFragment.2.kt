package lt.cyvania.mobilesalesman.fragments

import android.annotation.SuppressLint
import android.content.Context
import android.inputmethodservice.KeyboardView
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.classes.abstracts.BaseFragment
import lt.cyvania.mobilesalesman.classes.interfaces.PaneFragmentInterface
import lt.cyvania.mobilesalesman.classes.listeners.ListPriceCalculatorListener
import lt.cyvania.mobilesalesman.components.views.NumberPickerView
import lt.cyvania.mobilesalesman.data.models.MSMOrderProduct
import lt.cyvania.utils.CustomKeyboard

/**
 * Silences the lint check on fragment constructors; the platform re-creates fragments through the
 * no-argument constructor.
 */
@SuppressLint("ValidFragment")
class ProductDetailsFragment : BaseFragment(), PaneFragmentInterface, ListPriceCalculatorListener {

    private var rootView: View? = null

    private var mOProduct: MSMOrderProduct? = null

    // controls
    private var vQuantity: NumberPickerView? = null
    private var vUnitPriceWithVatInput: EditText? = null
    private var vDiscountInput: EditText? = null

    // keyboard
    private var keyboard: CustomKeyboard? = null
    private var keyview: KeyboardView? = null

    override fun onViewCreated(loginFragmentView: View, savedInstanceState: Bundle?) {
        super.onViewCreated(rootView, savedInstanceState)

        // keyboard
        keyview = view!!.findViewById(R.id.keyboardview) as KeyboardView
        keyboard = CustomKeyboard(this.activity, keyview!!, R.xml.keyboard)

        keyboard!!.registerEditText(vQuantity!!.mValueInput!!)

        // The custom keyboard starts hidden and only appears once a field gains focus or is
        // tapped.
        keyboard!!.hideCustomKeyboard()
        // TYPE_NULL stops the system soft keyboard from opening when this field takes focus,
        // leaving input to the custom keyboard.
        vUnitPriceWithVatInput!!.inputType = InputType.TYPE_NULL

        /** for the given edit text to display the custom keyboard */
        vQuantity!!.mValueInput!!.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(view: View?, hasFocus: Boolean) {
                if (hasFocus) {
                    // Moves the cursor to the end so keys pressed on the custom keyboard append to
                    // the current value.
                    vQuantity!!.mValueInput!!.setSelection(vQuantity!!.mValueInput!!.length())
                    keyboard!!.showCustomKeyboard(view)
                } else {
                    keyboard!!.hideCustomKeyboard()
                    // Leaving a field refreshes the UI so the other values reflect the edit.
                    updateUI()
                }
            }
        }

        // A tap on an already focused field fires no focus change, so the click handler shows the
        // keyboard as well.
        vQuantity!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                vQuantity!!.mValueInput!!.setSelection(vQuantity!!.mValueInput!!.length())
                if (v != null) {
                    // Closes any system soft keyboard so it does not cover the custom one; a null
                    // view skips this step.
                    val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(v.windowToken, 0)
                }
                keyboard!!.showCustomKeyboard(v)
            }
        })

        vUnitPriceWithVatInput!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                vUnitPriceWithVatInput!!.setSelection(vUnitPriceWithVatInput!!.length())
                if (v != null) {
                    val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(v.windowToken, 0)
                }
                keyboard!!.showCustomKeyboard(v)
            }
        })

        /** for the given edit text to display the custom keyboard */
        vUnitPriceWithVatInput!!.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(view: View?, hasFocus: Boolean) {
                if (hasFocus) {
                    vUnitPriceWithVatInput!!.setSelection(vUnitPriceWithVatInput!!.length())
                    keyboard!!.showCustomKeyboard(view)
                } else {
                    keyboard!!.hideCustomKeyboard()
                    updateUI()
                }
            }
        }

        vDiscountInput!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                vDiscountInput!!.setSelection(vDiscountInput!!.length())
                if (v != null) {
                    val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(v.windowToken, 0)
                }
                keyboard!!.showCustomKeyboard(v)
            }
        })

        /** for the given edit text to display the custom keyboard */
        vDiscountInput!!.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(view: View?, hasFocus: Boolean) {
                if (hasFocus) {
                    vDiscountInput!!.setSelection(vDiscountInput!!.length())
                    keyboard!!.showCustomKeyboard(view)
                } else {
                    keyboard!!.hideCustomKeyboard()
                    updateUI()
                }
            }
        }
    }

    override fun onDestroyView() {
        // Saves the order product each time the view is torn down, before the base class clean-up
        // runs.
        UpdateProductOrderTask(activity, mOProduct, false).execute()

        super.onDestroyView()
    }
}
