/*
 * Shows a dialog that works out a product's list price from its price without VAT, a discount
 * percent and a mark-up, and reports the chosen discount back to the caller. The companion's
 * showDialog packs the inputs into fragment arguments as strings. onCreate parses them back and
 * resolves the listener, and onCreateView wires views and input watchers, sets up the discount
 * controls by order type, then renders. The price chain runs discounted price, then price with
 * VAT, then mark-up amount, then list price. Each step recomputes from the shared fields
 * discountPercent, priceNoVat and markUpPercent, and updateUI redraws every field after any input
 * change.
 */
package lt.cyvania.mobilesalesman.components.dialogs

import android.app.DialogFragment
import android.app.Fragment
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView

import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode

import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.classes.listeners.ListPriceCalculatorListener
import lt.cyvania.mobilesalesman.data.models.MSMDiscount
import lt.cyvania.mobilesalesman.data.models.MSMOrder
import lt.cyvania.mobilesalesman.helpers.CurrencyHelper
import lt.cyvania.mobilesalesman.helpers.DiscountHelper
import lt.cyvania.mobilesalesman.helpers.KeyValueArrayAdapter
import lt.cyvania.mobilesalesman.system.configurations.CRMConfig
import lt.cyvania.mobilesalesman.system.configurations.Globals
import lt.cyvania.utils.AppKeyboard
import lt.cyvania.utils.AppLog
import lt.cyvania.utils.AppNumber
import lt.cyvania.utils.InputFilterMinMax

/**
 * Only discountPercent is handed back on confirm; the prices and mark-up are shown to the user and
 * never returned.
 */
class ListPriceCalculatorDialog : DialogFragment() {
    /**
     * Receives confirm and cancel events. onCreate takes the host activity first and falls back to
     * the target fragment.
     */
    private var callback: ListPriceCalculatorListener? = null

    /**
     * View references are filled by findViews and stay null until onCreateView runs, so every
     * method that touches them must run after that.
     */
    private var bConfirm: Button? = null
    private var bClose: Button? = null

    private var vDiscountLable: TextView? = null
    private var vPriceNoVatText: TextView? = null
    private var vPriceWithDiscountText: TextView? = null
    private var vListPriceText: TextView? = null

    /**
     * Either vDiscountEdit or vDiscountSpinner is the discount input, depending on the branch
     * initDiscounts takes.
     */
    private var vDiscountEdit: EditText? = null
    private var vDiscountSpinner: Spinner? = null
    private var vMarkUpPercentEdit: EditText? = null
    private var vMarkUpAmountEdit: EditText? = null

    /**
     * Gives discount limits and lists for the current customer and product; built in onCreate and
     * read by initDiscounts and updateUI.
     */
    private var mDiscounts: DiscountHelper? = null

    private var customerID: String? = null
    private var productID: Long? = null
    /**
     * Null means the discount field holds non-numeric text. The price chain then treats it as
     * zero.
     */
    private var discountPercent: BigDecimal? = null
    private var orderType: String? = null
    private var priceNoVat: BigDecimal? = null
    private var currency: String? = null
    /**
     * The only stored mark-up value. The mark-up amount field is converted back into this percent
     * instead of being kept separately.
     */
    private var markUpPercent: BigDecimal? = null

    /**
     * Subtracts discountPercent percent of priceNoVat, for example 10 with 10 percent gives 10 - 1
     * = 9. The result is null only when priceNoVat is null.
     */
    private fun getPriceWithDiscount(): BigDecimal? {
        var result: BigDecimal? = null

        if (priceNoVat != null && discountPercent != null) {
            // Dividing by 100 always has an exact decimal result, so no MathContext is needed
            // there; DECIMAL128 applies to the subtraction.
            result = priceNoVat!!.subtract(priceNoVat!!.multiply(discountPercent)
                    .divide(BigDecimal("100")), MathContext.DECIMAL128)

        } else if (priceNoVat != null && discountPercent == null) {
            // Same formula with a zero discount, so a cleared discount field shows the
            // undiscounted price.
            result = priceNoVat!!.subtract(priceNoVat!!.multiply(BigDecimal.ZERO)
                    .divide(BigDecimal("100")), MathContext.DECIMAL128)
        }

        return result
    }

    /**
     * Multiplies the discounted price by (100 + 21) / 100, so 9 becomes 10.89. It is null whenever
     * the discounted price is null.
     */
    private fun getPriceWithDiscountAndVat(): BigDecimal? {
        var result: BigDecimal? = null

        if (getPriceWithDiscount() != null) {
            result = getPriceWithDiscount()!!.multiply(BigDecimal("100").add(BigDecimal("21")))
                    .divide(BigDecimal("100"), MathContext.DECIMAL128)
        }

        return result
    }

    /**
     * Returns how much the mark-up percent adds on top of the price with VAT, for example 10.89
     * with 20 percent gives 10.89 * 120 / 100 - 10.89 = 2.178. It is null if either input is
     * missing.
     */
    private fun getMarkdownAmount(): BigDecimal? {
        var result: BigDecimal? = null

        if (getPriceWithDiscountAndVat() != null && markUpPercent != null) {
            result = getPriceWithDiscountAndVat()!!.multiply(markUpPercent!!.add(BigDecimal("100")))
                    .divide(BigDecimal("100"), MathContext.DECIMAL128)
                    .subtract(getPriceWithDiscountAndVat())
        }

        return result
    }

    /**
     * Adds the mark-up amount to the price with VAT, so 10.89 + 2.178 = 13.068. Without a mark-up
     * percent it falls back to the price with VAT, and it is null when there is no price.
     */
    private fun getListPrice(): BigDecimal? {
        var result: BigDecimal? = null

        if (getPriceWithDiscountAndVat() != null && getMarkdownAmount() != null) {

            result = getPriceWithDiscountAndVat()!!.add(getMarkdownAmount())
        } else if (getPriceWithDiscountAndVat() != null && getMarkdownPercent(markUpPercent)
                        == null) {

            result = getPriceWithDiscountAndVat()
        }

        return result
    }

    /**
     * Looks the dialog up by the same tag that showDialog uses, so it dismisses whatever instance
     * is currently shown. It does nothing if none is found.
     */
    private fun dismissDialog(fm: android.app.FragmentManager) {
        val fragment = fm.findFragmentByTag(dialogTag)

        if (fragment != null) {
            (fragment as ListPriceCalculatorDialog).dismiss()
        }
    }

    /**
     * Stretches the dialog window to the full screen width after the window exists; the height
     * still follows the content.
     */
    override fun onStart() {
        super.onStart()

        val dialog = dialog
        if (dialog != null) {
            val width = android.view.ViewGroup.LayoutParams.MATCH_PARENT
            val height = android.view.ViewGroup.LayoutParams.WRAP_CONTENT
            dialog.window!!.setLayout(width, height)
        }
    }

    /**
     * Every argument is optional in the bundle because newInstance leaves out null values. Each
     * read is therefore guarded with containsKey.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (arguments.containsKey(Globals.KEY_CUSTOMER_ID)) {
            customerID = arguments.getString(Globals.KEY_CUSTOMER_ID)
        }

        if (arguments.containsKey(Globals.KEY_PRODUCT_ID)) {
            productID = arguments.getLong(Globals.KEY_PRODUCT_ID)
        }

        if (arguments.containsKey(ListPriceCalculatorDialog.KEY_ORDER_TYPE)) {
            orderType = arguments.getString(ListPriceCalculatorDialog.KEY_ORDER_TYPE)
        }

        // The price travels as a string so BigDecimal precision survives the Bundle. Non-numeric
        // text leaves priceNoVat null, and the screen then shows "not available" prices.
        if (arguments.containsKey(ListPriceCalculatorDialog.KEY_PRICE_NO_VAT)) {
            val priceNoVatStr = arguments.getString(
                    ListPriceCalculatorDialog.KEY_PRICE_NO_VAT)
            if (AppNumber.isNumeric(priceNoVatStr)) {
                priceNoVat = BigDecimal(priceNoVatStr)
            }
        }

        if (arguments.containsKey(ListPriceCalculatorDialog.KEY_CURRENCY)) {
            currency = arguments.getString(ListPriceCalculatorDialog.KEY_CURRENCY)
        }

        // A missing or non-numeric discount becomes zero, so discountPercent is non-null when
        // onCreate finishes.
        if (arguments.containsKey(ListPriceCalculatorDialog.KEY_DISCOUNT_PERCENT)
                && AppNumber.isNumeric(arguments.getString(ListPriceCalculatorDialog.KEY_DISCOUNT_PERCENT))) {
            discountPercent = BigDecimal(arguments.getString(
                    ListPriceCalculatorDialog.KEY_DISCOUNT_PERCENT))
        } else {
            discountPercent = BigDecimal.ZERO
        }

        mDiscounts = DiscountHelper.init(activity.baseContext, customerID, productID)

        // The starting mark-up comes from configuration, not from the caller's arguments.
        markUpPercent = CRMConfig.getInstance(activity.baseContext)
                .getBigDecimal(CRMConfig.Params.DEFAULT_PRODUCT_MARK_UP_PERCENT)

        // Throws ClassCastException when neither the activity nor the target fragment implements
        // ListPriceCalculatorListener. The dialog cannot open without a listener to report to.
        if (activity is ListPriceCalculatorListener) {
            callback = activity as ListPriceCalculatorListener
        } else {
            val caller = targetFragment
            if (caller !is ListPriceCalculatorListener) {
                AppLog.e("Calling fragment or activity must implement " +
                        "ListPriceCalculatorListener interface.")
                throw ClassCastException("Calling fragment or activity must implement " +
                        "ListPriceCalculatorListener interface")
            } else {
                callback = caller
            }
        }
    }

    /**
     * Order matters here. Views must be found before listeners are attached. initDiscounts may
     * change discountPercent and the input setup, so it runs before the first updateUI.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dialog_list_price_calculator, container, false)
        dialog.window!!.setGravity(Gravity.TOP or Gravity.CENTER_HORIZONTAL)

        findViews(view)
        addInputListeners()

        initDiscounts()
        updateUI()

        // Passes zero when the discount field was cleared, then hides the keyboard and closes the
        // dialog.
        bConfirm!!.setOnClickListener {
            callback!!.onSaveListPriceSubmitted(discountPercent ?: BigDecimal.ZERO)

            AppKeyboard.hideSoftKeyboard(activity)
            dismissDialog(fragmentManager)
        }

        bClose!!.setOnClickListener {
            callback!!.onCancelListPriceSubmitted()

            AppKeyboard.hideSoftKeyboard(activity)
            dismissDialog(fragmentManager)
        }

        return view
    }

    /**
     * The casts assume the layout dialog_list_price_calculator contains all these ids with these
     * widget types; a mismatch throws here.
     */
    private fun findViews(v: View) {
        bConfirm = v.findViewById(R.id.button_confirm) as Button
        bClose = v.findViewById(R.id.button_close) as Button

        vDiscountLable = v.findViewById(R.id.lable_discount) as TextView

        vPriceNoVatText = v.findViewById(R.id.text_product_price_no_vat) as TextView
        vPriceWithDiscountText = v.findViewById(R.id.text_product_price_with_discount) as TextView
        vListPriceText = v.findViewById(R.id.text_list_price) as TextView

        vDiscountEdit = v.findViewById(R.id.input_discount) as EditText
        vDiscountSpinner = v.findViewById(R.id.spinner_discount) as Spinner
        vMarkUpPercentEdit = v.findViewById(R.id.input_markdown_percent) as EditText
        vMarkUpAmountEdit = v.findViewById(R.id.input_markdown_amount) as EditText
    }

    /**
     * Each watcher reacts only while its own field has focus. updateUI rewrites only the fields
     * that are not focused, so this guard stops its programmatic setText calls from firing the
     * watchers again and looping.
     */
    private fun addInputListeners() {
        vDiscountEdit!!.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable) {
                if (vDiscountEdit!!.isFocused()) {
                    if (AppNumber.isNumeric(s.toString())) {
                        // The text is first passed through AppNumber.validateDot before BigDecimal
                        // parses it.
                        discountPercent = BigDecimal(
                                AppNumber.validateDot(s.toString()))
                    } else {
                        discountPercent = null
                    }

                    updateUI()
                }
            }
        })

        vMarkUpPercentEdit!!.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

            // Typing a mark-up percent updates markUpPercent directly. A null from validateDot
            // clears it, and the amount and list price then show as empty or fall back.
            override fun afterTextChanged(s: Editable) {
                if (vMarkUpPercentEdit!!.isFocused()) {
                    val validInput = AppNumber.validateDot(s.toString())

                    if (validInput != null) {
                        markUpPercent = BigDecimal(validInput)
                    } else {
                        markUpPercent = null
                    }

                    updateUI()
                }
            }
        })

        vMarkUpAmountEdit!!.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

            // A typed amount is turned into the equivalent percent against the current price with
            // VAT. It is stored only as markUpPercent and the amount is recomputed from that on
            // redraw.
            override fun afterTextChanged(s: Editable) {
                if (vMarkUpAmountEdit!!.isFocused()) {
                    val validInput = AppNumber.validateDot(s.toString())

                    if (validInput != null) {
                        markUpPercent = getMarkdownPercent(BigDecimal(validInput))
                    } else {
                        markUpPercent = null
                    }

                    updateUI()
                }
            }
        })
    }

    /**
     * Requires orderType to be set, since every branch dereferences it. It decides which discount
     * input is shown, whether it is editable, its maximum and label, and whether Confirm is
     * visible. Confirm appears only for a non-null customerID in the branches that allow
     * discounts.
     */
    private fun initDiscounts() {
        if (orderType!!.equals(MSMOrder.Types.ORDER, true) ||
            orderType!!.equals(MSMOrder.Types.PRODUCTS_RETURN, true) ||
            orderType!!.equals(MSMOrder.Types.REVALUATION, true) ||
            orderType!!.equals(MSMOrder.Types.EXCHANGE, true) ||
            orderType!!.equals(MSMOrder.Types.SALE, true)) {

            // With more than one adjusted discount the user picks from a fixed list instead of
            // typing.
            if (mDiscounts!!.getDiscountsCount(MSMDiscount.Types.ADJUSTED) > 1) {
                if (customerID != null) {
                    bConfirm!!.setVisibility(View.VISIBLE)
                } else {
                    bConfirm!!.setVisibility(View.GONE)
                }

                vDiscountEdit!!.setVisibility(View.GONE)

                vDiscountSpinner!!.setVisibility(View.VISIBLE)

                val adapter = KeyValueArrayAdapter(activity.baseContext,
                        android.R.layout.simple_spinner_item)
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                mDiscounts!!.getAdjustedDiscounts(adapter)
                vDiscountSpinner!!.setAdapter(adapter)

                // Preselects the entry whose key equals the current discount by compareTo, so 5
                // and 5.00 match; if several match, the last one stays selected. Every key must
                // parse as a BigDecimal or this throws.
                for (i in 0..adapter.getCount() - 1) {
                    val item = adapter.getItem(i) as KeyValueArrayAdapter.KeyValue
                    val value = BigDecimal(item.key)

                    if (discountPercent != null) {

                        if (discountPercent!!.compareTo(value) == 0) {
                            vDiscountSpinner!!.setSelection(i, false)
                        }
                    }
                }

                vDiscountSpinner!!.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                        // The selected key becomes the discount, and the prices are redrawn at
                        // once.
                        val item = parent.getItemAtPosition(position) as KeyValueArrayAdapter.KeyValue
                        discountPercent = BigDecimal(item.key)
                        updateUI()
                    }

                    override fun onNothingSelected(parent: AdapterView<*>) {

                    }
                })

            } else if (mDiscounts!!.getDiscountsCount(MSMDiscount.Types.ADJUSTED) == 1) {
                if (customerID != null) {
                    bConfirm!!.setVisibility(View.VISIBLE)
                } else {
                    bConfirm!!.setVisibility(View.GONE)
                }

                // With exactly one adjusted discount, typing is allowed but limited from zero up
                // to that value, and the label shows the maximum with a percent sign.
                vDiscountLable!!.text = getString(
                        R.string.ui_dialog_list_price_calculator_lable_max_discount,
                        mDiscounts!!.getDiscount(MSMDiscount.Types.ADJUSTED)!!.toString() + "%")

                vDiscountEdit!!.filters = arrayOf<InputFilter>(InputFilterMinMax(BigDecimal.ZERO,
                        mDiscounts!!.getDiscount(MSMDiscount.Types.ADJUSTED)!!))
                vDiscountEdit!!.setFocusable(true)

                vDiscountSpinner!!.setVisibility(View.GONE)
            } else {
                // No adjusted discount: the field is locked and greyed and cannot be confirmed.
                bConfirm!!.setVisibility(View.GONE)
                vDiscountEdit!!.setFocusable(false)
                vDiscountEdit!!.setTextColor(resources.getColor(R.color.grey_hint))

                vDiscountSpinner!!.setVisibility(View.GONE)
            }
        } else if (orderType!!.equals(MSMOrder.Types.PRICES_CHANGE, true)) {
            // For these request-style types the field stays editable when a requestable maximum
            // exists. Going above it is not blocked by a filter but flagged by updateUI.
            if (mDiscounts!!.hasType(MSMDiscount.Types.AVAILABLE_FOR_REQUEST)) {

                if (discountPercent == null) {
                    discountPercent = mDiscounts!!.getDefaultDiscount(MSMOrder.Types.PRICES_CHANGE)
                }

                vDiscountLable!!.text = getString(
                        R.string.ui_dialog_list_price_calculator_lable_max_discount,
                        mDiscounts!!.getDiscount(MSMDiscount.Types.AVAILABLE_FOR_REQUEST)!!
                                .toString() + "%")

                if (customerID != null) {
                    bConfirm!!.setVisibility(View.VISIBLE)
                } else {
                    bConfirm!!.setVisibility(View.GONE)
                }

                vDiscountEdit!!.setFocusable(true)

                vDiscountSpinner!!.setVisibility(View.GONE)
            } else {
                bConfirm!!.setVisibility(View.GONE)
                vDiscountEdit!!.setFocusable(false)
                vDiscountEdit!!.setTextColor(resources.getColor(R.color.grey_hint))

                vDiscountSpinner!!.setVisibility(View.GONE)
            }
        } else if (orderType!!.equals(MSMOrder.Types.SALES_REQUEST, true)) {
            if (mDiscounts!!.hasType(MSMDiscount.Types.AVAILABLE_FOR_REQUEST)) {

                if (discountPercent == null) {
                    discountPercent = mDiscounts!!.getDefaultDiscount(MSMOrder.Types.PRICES_CHANGE)
                }

                vDiscountLable!!.text = getString(
                        R.string.ui_dialog_list_price_calculator_lable_max_discount,
                        mDiscounts!!.getDiscount(MSMDiscount.Types.AVAILABLE_FOR_REQUEST)!!
                                .toString() + "%")

                if (customerID != null) {
                    bConfirm!!.setVisibility(View.VISIBLE)
                } else {
                    bConfirm!!.setVisibility(View.GONE)
                }

                vDiscountEdit!!.setFocusable(true)

                vDiscountSpinner!!.setVisibility(View.GONE)
            } else {
                bConfirm!!.setVisibility(View.GONE)
                vDiscountEdit!!.setFocusable(false)
                vDiscountEdit!!.setTextColor(resources.getColor(R.color.grey_hint))

                vDiscountSpinner!!.setVisibility(View.GONE)
            }
        } else if (orderType!!.equals(MSMOrder.Types.PRICE_OFFER, true)) {
            if (mDiscounts!!.hasType(MSMDiscount.Types.AVAILABLE_FOR_REQUEST)) {

                if (discountPercent == null) {
                    discountPercent = mDiscounts!!.getDefaultDiscount(MSMOrder.Types.PRICE_OFFER)
                }

                vDiscountLable!!.text = getString(
                        R.string.ui_dialog_list_price_calculator_lable_max_discount,
                        mDiscounts!!.getDiscount(MSMDiscount.Types.AVAILABLE_FOR_REQUEST)!!
                                .toString() + "%")

                if (customerID != null) {
                    bConfirm!!.setVisibility(View.VISIBLE)
                } else {
                    bConfirm!!.setVisibility(View.GONE)
                }

                vDiscountEdit!!.setFocusable(true)

                vDiscountSpinner!!.setVisibility(View.GONE)
            } else {
                bConfirm!!.setVisibility(View.GONE)
                vDiscountEdit!!.setFocusable(false)
                vDiscountEdit!!.setTextColor(resources.getColor(R.color.grey_hint))

                vDiscountSpinner!!.setVisibility(View.GONE)
            }
        } else {
            // Other order types show a locked field. When an instant discount exists it overrides
            // the passed-in discount.
            bConfirm!!.setVisibility(View.GONE)
            vDiscountEdit!!.setFocusable(false)
            vDiscountEdit!!.setTextColor(resources.getColor(R.color.grey_hint))

            vDiscountSpinner!!.setVisibility(View.GONE)

            if (mDiscounts!!.hasType(MSMDiscount.Types.INSTANT)) {
                discountPercent = mDiscounts!!.getDiscount(MSMDiscount.Types.INSTANT)
            }
        }
    }

    /**
     * Redraws every output from the current fields. Prices are formatted through CurrencyHelper,
     * and a missing value shows the "not available" text.
     */
    private fun updateUI() {
        if (priceNoVat != null) {
            vPriceNoVatText!!.text = CurrencyHelper.getString(priceNoVat, currency,
                    CRMConfig.getInstance(activity).isDetailedPricesEnabled())
        } else {
            vPriceNoVatText!!.text = getString(R.string.content_not_available)
        }

        if (discountPercent != null) {
            if (!vDiscountEdit!!.isFocused()) {
                // Rounds for display only, using the configured scale with HALF_UP, so 7.456 at
                // scale 2 shows 7.46; discountPercent itself keeps full precision.
                vDiscountEdit!!.setText(discountPercent!!.setScale(
                        CRMConfig.getInstance(activity.baseContext)
                                .getInt(CRMConfig.Params.PRODUCT_DISCOUNT_PERCENT_SCALE),
                        RoundingMode.HALF_UP)
                        .toString())
            }

            // The over-limit error is raised only for PRICES_CHANGE and SALES_REQUEST, when the
            // discount is strictly above the requestable maximum. The message differs depending on
            // whether a customer is known.
            if (mDiscounts!!.getDiscount(MSMDiscount.Types.AVAILABLE_FOR_REQUEST) != null
                    && discountPercent!!.compareTo(
                            mDiscounts!!.getDiscount(MSMDiscount.Types.AVAILABLE_FOR_REQUEST)) > 0
                    && (orderType!!.equals(MSMOrder.Types.PRICES_CHANGE, true)
                        || orderType!!.equals(MSMOrder.Types.SALES_REQUEST, true))) {

                if (customerID != null) {
                    vDiscountEdit!!.error = resources
                        .getString(R.string.content_product_order_discount_exceeded_error)
                } else {
                    vDiscountEdit!!.error = resources
                        .getString(R.string.content_product_order_discount_exceeded_error_no_customer)
                }

            } else {
                vDiscountEdit!!.error = null
            }
        } else {
            if (!vDiscountEdit!!.isFocused()) {
                vDiscountEdit!!.setText(null)
            }

            vDiscountEdit!!.error = null
        }

        if (getPriceWithDiscount() != null) {
            vPriceWithDiscountText!!.text = CurrencyHelper.getString(getPriceWithDiscount(),
                    currency, CRMConfig.getInstance(activity).isDetailedPricesEnabled())
        } else {
            vPriceWithDiscountText!!.text = getString(R.string.content_not_available)
        }

        if (markUpPercent != null) {
            if (!vMarkUpPercentEdit!!.isFocused()) {
                vMarkUpPercentEdit!!.setText(markUpPercent!!.setScale(
                        Globals.PRODUCT_MARKUP_PERCENT_SCALE, RoundingMode.HALF_UP).toString())
            }
        } else {
            if (!vMarkUpPercentEdit!!.isFocused()) {
                vMarkUpPercentEdit!!.setText(null)
            }
        }

        if (getMarkdownAmount() != null) {
            if (!vMarkUpAmountEdit!!.isFocused()) {
                // The mark-up amount is always shown with two decimals, rounded HALF_UP.
                vMarkUpAmountEdit!!.setText(getMarkdownAmount()!!
                        .setScale(2,
                                RoundingMode.HALF_UP).toString())
            }
        } else {
            if (!vMarkUpAmountEdit!!.isFocused()) {
                vMarkUpAmountEdit!!.setText(null)
            }
        }

        if (getListPrice() != null) {
            vListPriceText!!.text = CurrencyHelper.getString(getListPrice(),
                    currency, CRMConfig.getInstance(activity).isDetailedPricesEnabled())
        } else {
            vListPriceText!!.text = getString(R.string.content_not_available)
        }
    }

    /**
     * Inverts getMarkdownAmount: (base + amount) * 100 / base - 100, so base 10.89 and amount
     * 2.178 give 13.068 * 100 / 10.89 - 100 = 20. It returns null for a zero base to avoid
     * dividing by zero, and also for a missing amount.
     */
    private fun getMarkdownPercent(markdownAmount: BigDecimal?): BigDecimal? {
        var result: BigDecimal? = null

        if (getPriceWithDiscountAndVat() != null) {
            if (getPriceWithDiscountAndVat()!!.compareTo(BigDecimal.ZERO) != 0
                && markdownAmount != null) {
                result = getPriceWithDiscountAndVat()!!.add(markdownAmount)
                        .multiply(BigDecimal("100"))
                        .divide(getPriceWithDiscountAndVat(), MathContext.DECIMAL128)
                        .subtract(BigDecimal("100"))
            }
        }

        return result
    }

    companion object {
        /**
         * The same tag is used for show and for the lookup in dismissDialog.
         */
        private val dialogTag = "list_price_calculator_dialog"
        private val KEY_ORDER_TYPE = "KEY_ORDER_TYPE"
        private val KEY_PRICE_NO_VAT = "KEY_PRICE_NO_VAT"
        private val KEY_CURRENCY = "KEY_CURRENCY"
        private val KEY_DISCOUNT_PERCENT = "KEY_DISCOUNT_PERCENT"

        /**
         * Sets the fragment as target so onCreate can take it as the listener when the activity
         * does not implement ListPriceCalculatorListener.
         */
        fun showDialog(fragment: Fragment, fm: android.app.FragmentManager, customerID: String,
                       productID: Long?, orderType: String, priceNoVat: BigDecimal, currency: String,
                       discountPercent: BigDecimal) {

            val dialog = newInstance(customerID, productID, orderType, priceNoVat, currency,
                    discountPercent)
            dialog.setTargetFragment(fragment, 0)
            dialog.show(fm, dialogTag)
        }

        /**
         * Without a target fragment, the hosting activity must implement
         * ListPriceCalculatorListener or onCreate throws.
         */
        fun showDialog(fm: android.app.FragmentManager, customerID: String, productID: Long?,
                       orderType: String, priceNoVat: BigDecimal, currency: String,
                       discountPercent: BigDecimal) {

            val dialog = newInstance(customerID, productID, orderType, priceNoVat, currency,
                    discountPercent)
            dialog.show(fm, dialogTag)
        }

        /**
         * BigDecimal values are stored as their toString text, which onCreate parses back. Null
         * inputs are simply left out of the bundle.
         */
        private fun newInstance(customerID: String?, productID: Long?, orderType: String?,
                                priceNoVat: BigDecimal?, currency: String?,
                                discountPercent: BigDecimal?): ListPriceCalculatorDialog {
            val dialog = ListPriceCalculatorDialog()

            val args = Bundle()
            if (customerID != null) {
                args.putString(Globals.KEY_CUSTOMER_ID, customerID)
            }
            if (productID != null) {
                args.putLong(Globals.KEY_PRODUCT_ID, productID);
            }
            if (orderType != null) {
                args.putString(KEY_ORDER_TYPE, orderType)
            }
            if (priceNoVat != null) {
                args.putString(KEY_PRICE_NO_VAT, priceNoVat.toString())
            }
            if (currency != null) {
                args.putString(KEY_CURRENCY, currency)
            }
            if (discountPercent != null) {
                args.putString(KEY_DISCOUNT_PERCENT, discountPercent.toString());
            }

            dialog.arguments = args
            dialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0)

            return dialog
        }
    }
}
