/*
 * Shows one pricebook product beside an order and lets the user edit that product's order line.
 * ShowProductTask loads the order, the pricebook entry, any saved line and the discounts in the
 * background, then publishes progress. That progress runs updateUI, which builds the read-only
 * rows and, when an order exists, calls initOrderUI to set visibility, attach listeners and fill
 * values through updateOrderUI. Edits go into mOProduct, are marked with setDataChange and are
 * pushed to the host ProductsActivity or OrderActivity. UpdateProductOrderTask stores a changed
 * line, and the companion's smScannedBarcode, shared by all instances, makes onResume skip
 * reloading while a scan is pending.
 */
package lt.cyvania.mobilesalesman.fragments

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.inputmethodservice.KeyboardView
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode
import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.activities.OrderActivity
import lt.cyvania.mobilesalesman.activities.ProductsActivity
import lt.cyvania.mobilesalesman.adapters.DetailsAdapter
import lt.cyvania.mobilesalesman.adapters.items.DetailsItem
import lt.cyvania.mobilesalesman.adapters.sections.DetailsSection
import lt.cyvania.mobilesalesman.auth.Auth
import lt.cyvania.mobilesalesman.classes.abstracts.BaseFragment
import lt.cyvania.mobilesalesman.classes.interfaces.PaneFragmentInterface
import lt.cyvania.mobilesalesman.classes.interfaces.DetailsItemInterface
import lt.cyvania.mobilesalesman.classes.listeners.ListPriceCalculatorListener
import lt.cyvania.mobilesalesman.components.dialogs.ListPriceCalculatorDialog
import lt.cyvania.mobilesalesman.components.dialogs.ProductPhotosListDialogFragment
import lt.cyvania.mobilesalesman.components.views.NumberPickerView
import lt.cyvania.mobilesalesman.data.models.MSMClassificators
import lt.cyvania.mobilesalesman.data.models.MSMDiscount
import lt.cyvania.mobilesalesman.data.models.MSMOrder
import lt.cyvania.mobilesalesman.data.models.MSMOrderProduct
import lt.cyvania.mobilesalesman.data.models.PricebookProductView
import lt.cyvania.mobilesalesman.data.providers.AppDB
import lt.cyvania.mobilesalesman.helpers.ClassificatorsHelper
import lt.cyvania.mobilesalesman.helpers.CurrencyHelper
import lt.cyvania.mobilesalesman.helpers.DiscountHelper
import lt.cyvania.mobilesalesman.helpers.KeyValueArrayAdapter
import lt.cyvania.mobilesalesman.system.configurations.CRMConfig
import lt.cyvania.mobilesalesman.system.configurations.Globals
import lt.cyvania.mobilesalesman.system.configurations.PaneSizerConfig
import lt.cyvania.utils.AppKeyboard
import lt.cyvania.utils.AppLog
import lt.cyvania.utils.AppNumber
import lt.cyvania.utils.AppString
import lt.cyvania.utils.CustomKeyboard

/**
 * Product details fragment. Handles the totals, the discount and quantity
 * changes, and the list price submission for the shown order product.
 * The listeners in addInputListeners write user edits into mOProduct, mark it
 * changed with setDataChange, and refresh the screen and the host activity's list. Lint's
 * ValidFragment check is suppressed for this class.
 */
@SuppressLint("ValidFragment")
class ProductDetailsFragment : BaseFragment(), PaneFragmentInterface, ListPriceCalculatorListener {

    // keyboard
    private var keyview: KeyboardView? = null
    /**
     * Built in onViewCreated over the layout's KeyboardView and registered with the quantity
     * input; the click and focus listeners there show it for the quantity, unit price and discount
     * inputs and hide it again when they lose focus.
     */
    private var keyboard: CustomKeyboard? = null
    /**
     * Set in onCreateView and passed to findViews, so every view field below is looked up from the
     * layout inflated for this view.
     */
    private var rootView: View? = null

    // Data
    private var mPBProduct: PricebookProductView? = null  // product pricebook entry
    /**
     * The order line being edited. ShowProductTask replaces it with the saved progress row from
     * AppDB or with a newly filled MSMOrderProduct; every input listener writes into it, and both
     * tasks store it only when isDataChanged is set. Most methods read it with !!, so they must
     * run after a product with an order has loaded.
     */
    private var mOProduct: MSMOrderProduct? = null
    /**
     * This must be set before showOrderTotal is called. Its orderType selects which total rows are
     * shown.
     * Must be set before showDiscountInput runs, since its orderType is read with !!.
     * Must be set before showOrderQuantity or showInstantDiscount runs, because both dereference
     * it with !!.
     */
    private var mOrder: MSMOrder? = null  // current order
    /**
     * Discount data for the order's customer and this product, rebuilt on every ShowProductTask
     * run. showInstantDiscount, showAvailableDiscount, showDiscountInput, updateOrderUI and the
     * discount listeners read it with !!, so a product must have loaded before any of them runs.
     */
    private var mDiscounts: DiscountHelper? = null
    /**
     * Created by the first initOrderUI call that meets a credit or blind inventory check order.
     * Later calls reuse the same helper whatever the order type, so the type it was created with
     * decides which classificator values fill the spinners from then on.
     */
    private var mClassificatorsHelper: ClassificatorsHelper? = null
    /**
     * Copied from the fragment arguments in onResume; the product link button uses it to look up
     * the customer's email for the link parameters.
     */
    private var mCustomerId: String? = null
    /**
     * Percentage computed by the unit price watcher when _showJungentDiscount is on; it is copied
     * into productDiscountPercentForJungent whenever it can be shown.
     */
    private var appliedDiscount: BigDecimal? = null

    // controls
    private var vDetailsContainer: LinearLayout? = null

    private var vDiscountLabel: TextView? = null
    private var vDiscountPercentage: TextView? = null
    private var vQuantityLabel: TextView? = null
    private var vLabelUnitPriceNoVat: TextView? = null
    private var vUnitPriceWithVat: TextView? = null
    private var vUnitPriceWithDiscountNoVat: TextView? = null
    private var vUnitPriceWithDiscountWithVat: TextView? = null

    /**
     * Declared as TextView, but findViews casts the view to EditText. Its watcher writes the text
     * into mOProduct.description, and updateOrderUI hides it for credit orders in favour of
     * vUserReasonSpinner.
     */
    private var vUserComment: TextView? = null

    private var vProductOrderInfoLabel: TextView? = null

    //--- Containers
    private var vTotalNoVatContainer: LinearLayout? = null
    private var vTotalWithVatContainer: LinearLayout? = null
    private var vUnitPriceNoVatContainer: LinearLayout? = null
    private var vUnitPriceWithVatContainer: LinearLayout? = null
    private var vUnitPriceWithDiscountNoVatContainer: LinearLayout? = null
    private var vUnitPriceWithDiscountWithVatContainer: LinearLayout? = null
    private var vAvailableDiscountPriceNoVatContainer: LinearLayout? = null
    private var vAvailableDiscountPriceWithVatContainer: LinearLayout? = null
    private var vInstantDiscountPriceNoVatContainer: LinearLayout? = null
    private var vInstantDiscountPriceWithVatContainer: LinearLayout? = null

    private var vQuantityContainer: LinearLayout? = null
    private var vQuantityTotalContainer: LinearLayout? = null
    private var vDepositTaxContainer: LinearLayout? = null

    //--- Values
    private var vTotalNoVat: TextView? = null
    private var vTotalWithVat: TextView? = null
    private var vUnitPriceNoVat: TextView? = null
    /**
     * Shows the line's quantity in pieces; the quantity watcher, updateOrderUI and
     * updateQuantityOfDetailsItem write the converted piece count here, so pack input can be
     * checked against it.
     */
    private var vQuantityTotalText: TextView? = null

    //--- Inputs
    private var vUnitPriceWithVatInput: EditText? = null

    /**
     * Quantity picker. Its value is in packs when isOrderInputQtyByPacks is true and in pieces
     * otherwise; the value watcher converts it and stores both quantity and quantityPacks.
     */
    private var vQuantity: NumberPickerView? = null

    private var vWarehouseInfoContainer: LinearLayout? = null
    private var vWarehouseInfo: TextView? = null
    private var vDiscountInputContainer: LinearLayout? = null
    private var vDiscountPercent: EditText? = null
    private var vDiscountPercentContainer: LinearLayout? = null
    /**
     * Discount percent input shown when the BOSLITA_PRICES_SYSTEM flag is on; its watcher keeps
     * only values strictly between 0 and 100, and updateOrderUI shows a zero percent as an empty
     * field.
     */
    private var vDiscountInput: EditText? = null
    private var vCommentContainer: LinearLayout? = null
    private var vComment: TextView? = null
    private var vOrderContainer: LinearLayout? = null

    private var vDecidedPriceLabel: TextView? = null
    private var vDecidedPriceContainer: LinearLayout? = null
    /**
     * Price typed by the user. Under MANTINGA_PRICES_SYSTEM its watcher sets userPrice and the
     * exceeded flag; for record-prices orders a second watcher sets finalPrice instead.
     */
    private var vDecidedPrice: EditText? = null

    private var vInventoryTypeSpinner: Spinner? = null
    private var vInventoryTypeContainer: LinearLayout? = null
    private var vInventoryTypeInput: TextView? = null
    private var vUserReasonSpinner: Spinner? = null

    private var vClearLastBarcodeButton: ImageButton? = null
    private var vClearBarcodeButton: ImageButton? = null
    private var vScanBarcodeButton: ImageButton? = null
    private var vBarcodeContainer: LinearLayout? = null
    private var vBarcodeInput: TextView? = null
    private var vDummyEditText: EditText? = null

    private var vQuantityOnShelf: EditText? = null
    private var vQuantityOnShelfContainer: LinearLayout? = null
    private var vCloseotGoodContainer: LinearLayout? = null
    private var vCloseotGoodCheckbox: CheckBox? = null

    private var vQuantityByBoxContainer: LinearLayout? = null
    private var vQuantityByBoxCheckbox: CheckBox? = null
    private var vQuantityByBoxText: TextView? = null

    private var vAvailablePriceContainer: LinearLayout? = null
    /**
     * Under MANTINGA_PRICES_SYSTEM this view holds a currency amount rather than a percent: the
     * max discount value, the minimal price or the general sale price, depending on the order
     * type.
     */
    private var vAvailableDiscountPercent: TextView? = null
    private var vAvailableDiscountContainer: LinearLayout? = null
    private var vAvailableDiscountPriceNoVat: TextView? = null
    private var vAvailableDiscountPriceWithVat: TextView? = null
    private var vAvailableMinPriceLabel: TextView? = null

    /**
     * Container shown and hidden together with the automatic discount rows in initOrderUI; it is
     * kept as a plain View because the layout lookup has no cast.
     */
    private var lPriceCalc: View? = null
    // Automatic discount component
    private var lAutomaticDiscount: LinearLayout? = null
    private var vAutomaticDiscount: TextView? = null

    private var vInstantDiscountContainer: LinearLayout? = null
    private var vInstantDiscountPercent: TextView? = null
    private var vInstantDiscountPriceNoVat: TextView? = null
    private var vInstantDiscountPriceWithVat: TextView? = null
    private var lPriceAfterAutomaticDiscount: LinearLayout? = null
    private var vPriceAfterAutomaticDiscount: TextView? = null

    private var vClientPriceContainer: LinearLayout? = null
    private var vClientPrice: TextView? = null

    private var vUnitPriceWithVatLabel: TextView? = null
    private var vUnitPriceWithVatInputContainer: LinearLayout? = null

    private var vDiscountLable: TextView? = null

    /**
     * Opens ListPriceCalculatorDialog. The fragment passes itself to showDialog and implements
     * ListPriceCalculatorListener, whose callbacks are onSaveListPriceSubmitted and
     * onCancelListPriceSubmitted below.
     */
    private var vListPriceCalculator: ImageButton? = null

    private var vProductLinkButton: Button? = null

    /**
     * Set from PRODUCT_DETAILS_SHOW_DISCOUNT_PERCENTAGE on each updateUI run; the unit price
     * watcher reads it to decide whether to compute the percentage shown in vDiscountPercentage.
     */
    private var _showJungentDiscount: Boolean = false

    private var vDiscountSpinner: Spinner? = null

    /**
     * Shown instead of mContainerMainContent when updateUI finds no pricebook product to display.
     */
    private var mNoData: View? = null
    private var mContainerMainContent: View? = null

    /**
     * Hidden in findViews and made visible by updateUI only when photos are enabled and AppDB
     * reports photos for the product.
     */
    private var mProductDetailsPhotosAction: ImageButton? = null

    /**
     * Pane width reported through PaneFragmentInterface; the init block switches it to full width
     * when the small screen view config is on.
     */
    override var type: Int = PaneSizerConfig.HALF_PANE_TYPE

    init {

        if (CRMConfig.getInstance(activity).isEnableSmallScreenView) {
            type = PaneSizerConfig.FULL_PANE_TYPE
        } else {
            type = PaneSizerConfig.HALF_PANE_TYPE
        }
    }

    /**
     * True when the picker value means packs: the order is neither a blind inventory check nor a
     * credit, both compared ignoring case, and INPUT_ORDER_QTY_BY_PACKS is on. productQtyInPack
     * reads INPUT_ORDER_CREDIT_QTY_BY_PACKS for credit orders, but this method returns false for
     * them whatever that flag says. Example: an ORDER with the flag on gives true, so a picker
     * value of 2 means two packs.
     */
    private fun isOrderInputQtyByPacks(): Boolean {
        return !mOrder!!.orderType!!.equals(MSMOrder.Types.BLIND_INVENTORY_CHECK, ignoreCase = true) &&
                !mOrder!!.orderType!!.equals(MSMOrder.Types.CREDIT, ignoreCase = true) &&
                CRMConfig.getInstance(mContext!!).getBoolean(CRMConfig.Params.INPUT_ORDER_QTY_BY_PACKS)
    }

    /**
     * Pieces per pack, used to turn the picker value into pieces and back. It gives 1 whenever
     * packs are not used for input, so multiplying or dividing by it leaves the value as it is.
     */
    private val productQtyInPack: BigDecimal
        get() {
            var packSize = BigDecimal(1)
            // Blind inventory checks always count single pieces, so neither the box checkbox nor
            // the config is consulted.
            if (mOrder!!.orderType!!.equals(MSMOrder.Types.BLIND_INVENTORY_CHECK, ignoreCase = true)) {
                return packSize // Blind Inventory Check - don't order by packs
            }

            // The step depends on the box checkbox, so toggling it changes the conversion factor
            // used by the next quantity edit.
            packSize = mPBProduct!!.getOrderStep(vQuantityByBoxCheckbox!!.isChecked)
            // If item has no packs/boxes then input product qty by pieces
            if (packSize.compareTo(BigDecimal.ZERO) <= 0) {
                packSize = BigDecimal(1)
            }

            // Credit orders follow INPUT_ORDER_CREDIT_QTY_BY_PACKS and all others
            // INPUT_ORDER_QTY_BY_PACKS. Example: an order step of 12 with the flag on gives 12, so
            // 3 packs become 36 pieces; with the flag off the result is 1.
            return if (mOrder!!.orderType!!.equals(MSMOrder.Types.CREDIT, ignoreCase = true)) {
                if (CRMConfig.getInstance(mContext!!).getBoolean(CRMConfig.Params.INPUT_ORDER_CREDIT_QTY_BY_PACKS)) {
                    packSize
                } else {
                    BigDecimal(1)
                }
            } else {

                if (CRMConfig.getInstance(mContext!!).getBoolean(CRMConfig.Params.INPUT_ORDER_QTY_BY_PACKS))
                    packSize
                else
                    BigDecimal(1)
            }
        }

    /**
     * Step used by the quantity picker. When the matching by-packs flag is on the step is one
     * pack; otherwise it is the product's order step in pieces, so with a step of 6 the picker
     * moves 0, 6, 12. Blind inventory checks keep a step of 1.
     */
    private val productOrderInputQtyStep: BigDecimal
        get() {
            var orderStep = BigDecimal(1)

            if (!mOrder!!.orderType!!.equals(MSMOrder.Types.BLIND_INVENTORY_CHECK, ignoreCase = true) &&
                    !mOrder!!.orderType!!.equals(MSMOrder.Types.BLIND_INVENTORY_CHECK, ignoreCase = true)) {
                orderStep = mPBProduct!!.getOrderStep(vQuantityByBoxCheckbox!!.isChecked)

                // If item has no packs/boxes then input product qty by pieces
                if (orderStep.compareTo(BigDecimal.ZERO) <= 0) {
                    // Same fallback as productQtyInPack: a product with no pack or box size steps
                    // by single pieces.
                    orderStep = BigDecimal(1)
                }

                val piece = BigDecimal(1)

                // When quantity is entered by packs, one step is one pack
                orderStep = if (mOrder!!.orderType!!.equals(MSMOrder.Types.CREDIT, ignoreCase = true)) {
                    // Credit orders read INPUT_ORDER_CREDIT_QTY_BY_PACKS and all others
                    // INPUT_ORDER_QTY_BY_PACKS, matching the branches in productQtyInPack.
                    if (CRMConfig.getInstance(mContext!!).getBoolean(CRMConfig.Params.INPUT_ORDER_CREDIT_QTY_BY_PACKS)) {
                        piece
                    } else {
                        orderStep
                    }
                } else {

                    if (CRMConfig.getInstance(mContext!!).getBoolean(CRMConfig.Params.INPUT_ORDER_QTY_BY_PACKS))
                        piece
                    else
                        orderStep
                }

            }

            return orderStep
        }

    /**
     * Value to show in the picker: quantityPacks when input is by packs, quantity otherwise. Both
     * are read with !!, so the chosen field must already be set; updateOrderUI and
     * onProgressUpdate call this only after checking that quantity is non-null.
     */
    private val productOrderInputQty: BigDecimal
        get() = if (isOrderInputQtyByPacks()) {
            mOProduct!!.quantityPacks!!
        } else {
            mOProduct!!.quantity!!
        }

    /**
     * Returns the raw text of vUnitPriceWithVatInput without parsing, so callers get an empty or
     * non-numeric string as typed.
     */
    val priceNoVat: String
        get() = vUnitPriceWithVatInput!!.text.toString()

    /**
     * Throws when mOProduct or its description is null, since both are read with !!; only a
     * zero-length string counts as empty, so whitespace does not.
     */
    val isCommentEmpty: Boolean
        get() = mOProduct!!.description!!.length == 0

    /**
     * Compares ignoring case, like the other order type checks that pass ignoreCase.
     */
    val isCreditOrder: Boolean
        get() = mOrder!!.orderType!!.equals(MSMOrder.Types.CREDIT, ignoreCase = true)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        rootView = inflater.inflate(R.layout.fragment_product_details, container, false)

        mNoData = rootView!!.findViewById<View>(R.id.no_data_related)
        mContainerMainContent = rootView!!.findViewById<View>(R.id.container_main_content)

        findViews(rootView!!)


        // The companion value is shared by every instance; clearing it here means the first
        // onResume of a new view always reloads the product instead of returning early.
        smScannedBarcode = ""

        return rootView
    }

    override fun onViewCreated(loginFragmentView: View, savedInstanceState: Bundle?) {
        super.onViewCreated(rootView, savedInstanceState)

        // keyboard
        keyview = view!!.findViewById(R.id.keyboardview) as KeyboardView
        keyboard = CustomKeyboard(this.activity, keyview!!, R.xml.keyboard)

        // Only the quantity input is registered with the custom keyboard; the unit price and
        // discount inputs just show and hide it from their own listeners below.
        keyboard!!.registerEditText(vQuantity!!.mValueInput!!)

        keyboard!!.hideCustomKeyboard()
        // TYPE_NULL stops the system keyboard from opening for this field, so input arrives only
        // through the custom keyboard.
        vUnitPriceWithVatInput!!.inputType = InputType.TYPE_NULL

        /** for the given edit text to display the custom keyboard */
        vQuantity!!.mValueInput!!.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(view: View?, hasFocus: Boolean) {
                if (hasFocus) {
                    // Moves the cursor to the end so custom keyboard key presses append to the
                    // current value.
                    vQuantity!!.mValueInput!!.setSelection(vQuantity!!.mValueInput!!.length())
                    keyboard!!.showCustomKeyboard(view)
                } else {
                    keyboard!!.hideCustomKeyboard()
                    // On focus loss the whole detail list is rebuilt; for an order this reruns
                    // initOrderUI, which also refreshes every field from mOProduct.
                    updateUI()
                }
            }
        }

        vQuantity!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                vQuantity!!.mValueInput!!.setSelection(vQuantity!!.mValueInput!!.length())
                if (v != null) {
                    // Hides any open system keyboard first so it does not sit over the custom one
                    // shown next.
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

    /**
     * Saves the line in the background before the view goes away. The task keeps the mOProduct
     * reference taken at this moment and writes only when isDataChanged is set.
     */
    override fun onDestroyView() {
        UpdateProductOrderTask(activity, mOProduct, false).execute()

        super.onDestroyView()
    }

    // Looks up the fragment's views by id, stores them in their fields and wires their click listeners.
    private fun findViews(parent: View?) {
        // A null parent falls back to the fragment's current view.
        var v: View? = parent
        if (parent == null) v = view
        // The first lookups are guarded by null checks, so a repeated call keeps the same
        // instances and does not attach a second photos click listener; the lookups after them are
        // reassigned on every call.
        if (vDetailsContainer == null) vDetailsContainer = v!!.findViewById(R.id.container_details) as LinearLayout
        if (mProductDetailsPhotosAction == null) {
            mProductDetailsPhotosAction = v!!.findViewById(R.id.product_details_photos_action) as ImageButton
            mProductDetailsPhotosAction!!.visibility = View.GONE
            // The click reads mPBProduct at click time, so it needs a loaded product; the button
            // stays GONE until updateUI finds photos for it.
            mProductDetailsPhotosAction!!.setOnClickListener { _ ->
                ProductPhotosListDialogFragment.showDialog(this, fragmentManager, mPBProduct!!.productId)
            }
        }

        if (vOrderContainer == null) vOrderContainer = v!!.findViewById(R.id.container_order) as LinearLayout
        vProductOrderInfoLabel = v!!.findViewById(R.id.label_content_product_order_information) as TextView

        // prices
        vUnitPriceNoVatContainer = v.findViewById(R.id.container_unit_price_no_vat) as LinearLayout
        vLabelUnitPriceNoVat = v.findViewById(R.id.label_unit_price_no_vat) as TextView
        vUnitPriceNoVat = v.findViewById(R.id.text_unit_price_no_vat) as TextView
        vUnitPriceWithVatContainer = v.findViewById(R.id.container_unit_price_with_vat) as LinearLayout
        vUnitPriceWithVat = v.findViewById(R.id.text_unit_price_with_vat) as TextView
        vListPriceCalculator = v.findViewById(R.id.button_list_price_calculator) as ImageButton

        vUnitPriceWithVatInputContainer = v.findViewById(R.id.container_unit_price_with_vat_input) as LinearLayout
        vUnitPriceWithVatLabel = v.findViewById(R.id.text_unit_price_with_vat_label) as TextView
        vUnitPriceWithVatInput = v.findViewById(R.id.text_unit_price_with_vat_input) as EditText
        vDiscountInputContainer = v.findViewById(R.id.container_unit_price_discount_input) as LinearLayout
        vDiscountLabel = v.findViewById(R.id.text_unit_price_discount_label) as TextView
        vDiscountInput = v.findViewById(R.id.text_unit_price_discount_input) as EditText

        vCommentContainer = v.findViewById(R.id.container_comment) as LinearLayout
        vComment = v.findViewById(R.id.text_comment) as TextView

        vQuantityContainer = v.findViewById(R.id.container_quantity) as LinearLayout
        vQuantityLabel = v.findViewById(R.id.text_quantity_label) as TextView
        vQuantity = v.findViewById(R.id.text_quantity) as NumberPickerView
        vQuantityOnShelfContainer = v.findViewById(R.id.container_quantity_on_shelf) as LinearLayout
        vQuantityOnShelf = v.findViewById(R.id.text_quantity_on_shelf) as EditText

        vInstantDiscountContainer = v.findViewById(R.id.container_instant_discount) as LinearLayout
        vInstantDiscountPercent = v.findViewById(R.id.text_instant_discount) as TextView
        vInstantDiscountPriceNoVatContainer = v.findViewById(R.id.container_instant_discount_price_no_vat) as LinearLayout
        vInstantDiscountPriceNoVat = v.findViewById(R.id.text_instant_discount_price_no_vat) as TextView
        vInstantDiscountPriceWithVatContainer = v.findViewById(R.id.container_instant_discount_price_with_vat) as LinearLayout
        vInstantDiscountPriceWithVat = v.findViewById(R.id.text_instant_discount_price_with_vat) as TextView

        vAvailableDiscountContainer = v.findViewById(R.id.container_available_discount) as LinearLayout
        vAvailableDiscountPercent = v.findViewById(R.id.text_allowed_discount) as TextView
        vAvailableDiscountPriceNoVatContainer = v.findViewById(R.id.container_available_discount_price_after_no_vat) as LinearLayout
        vAvailableDiscountPriceNoVat = v.findViewById(R.id.text_available_discount_price_after_no_vat) as TextView
        vAvailableDiscountPriceWithVatContainer = v.findViewById(R.id.container_available_discount_price_after_with_vat) as LinearLayout
        vAvailableDiscountPriceWithVat = v.findViewById(R.id.text_available_discount_price_after_with_vat) as TextView

        vDiscountPercentContainer = v.findViewById(R.id.container_discount_percent) as LinearLayout
        vDiscountLable = v.findViewById(R.id.lable_discount_percent) as TextView
        vDiscountPercent = v.findViewById(R.id.text_discount_percent) as EditText
        vDiscountSpinner = v.findViewById(R.id.spinner_discount_percent) as Spinner
        vUnitPriceWithDiscountNoVatContainer = v.findViewById(R.id.container_unit_price_with_discount_no_vat) as LinearLayout
        vUnitPriceWithDiscountNoVat = v.findViewById(R.id.text_unit_price_with_discount_no_vat) as TextView
        vUnitPriceWithDiscountWithVatContainer = v.findViewById(R.id.container_unit_price_with_discount_with_vat) as LinearLayout
        vUnitPriceWithDiscountWithVat = v.findViewById(R.id.text_unit_price_with_discount_with_vat) as TextView

        vDepositTaxContainer = v.findViewById(R.id.container_deposit_tax) as LinearLayout

        vTotalNoVatContainer = v.findViewById(R.id.container_total_no_vat) as LinearLayout
        vTotalNoVat = v.findViewById(R.id.text_total_no_vat) as TextView
        vTotalWithVatContainer = v.findViewById(R.id.container_total_with_vat) as LinearLayout
        vTotalWithVat = v.findViewById(R.id.text_total_with_vat) as TextView

        vCloseotGoodContainer = v.findViewById(R.id.container_closeout_good) as LinearLayout
        vCloseotGoodCheckbox = v.findViewById(R.id.checkbox_closeout_good) as CheckBox

        vUserComment = v.findViewById(R.id.text_user_comment) as EditText
        vUserReasonSpinner = v.findViewById(R.id.spinner_user_reason) as Spinner

        // Checked once here. Any host that is not ProductsActivity must be OrderActivity, because
        // the barcode clear handlers cast it to that class.
        val isProductsActivity = activity is ProductsActivity
        vBarcodeContainer = v.findViewById(R.id.container_barcode_input) as LinearLayout
        vBarcodeInput = v.findViewById(R.id.text_barcode_input) as EditText
        vScanBarcodeButton = v.findViewById(R.id.button_scan_inventory_barcode) as ImageButton
        vScanBarcodeButton!!.setOnClickListener(View.OnClickListener { _ ->
            try {
                // Asks an installed barcode scanner app for one scan with history saving off;
                // request code 0 is the code onActivityResult checks.
                val intent = Intent("com.google.zxing.client.android.SCAN")
                intent.putExtra("SAVE_HISTORY", false)
                startActivityForResult(intent, 0)
            } catch (e: Exception) {
                // Any failure to start the scan, such as no app handling the action, is reported
                // with a long toast instead of propagating.
                Toast.makeText(this@ProductDetailsFragment.getActivity().baseContext, "BARCODE Scan app ZXING must be installed!", Toast.LENGTH_LONG).show()
            }
        })

        vClearLastBarcodeButton = v.findViewById(R.id.button_clear_last_inventory_barcode) as ImageButton
        // Removes the last scanned barcode. The text before the last comma is kept, so "A,\nB,\nC"
        // becomes "A,\nB"; a comma at index 0 or no comma at all leaves an empty string.
        vClearLastBarcodeButton!!.setOnClickListener(View.OnClickListener { _ ->
            smScannedBarcode = ""
            // inventoryBarcode is read with !!, so the button expects a line that already holds
            // barcode text, even an empty one.
            var barcode: String = mOProduct!!.inventoryBarcode!!
            if (barcode.contains(",")) {
                val pos = barcode.lastIndexOf(",")
                if (pos > 0) {
                    barcode = barcode.substring(0, pos)
                } else if (pos == 0) {
                    barcode = ""
                }
            } else {
                barcode = ""
            }


            // An empty remainder zeroes the quantity and clears the stored barcode text; the host
            // list is told through updateQuantityOfListItem, or through updateDetailsOfListItem
            // plus updateOrderTotals.
            if (barcode.isEmpty()) {
                vQuantity!!.setValue(BigDecimal("0"))
                if (mOProduct != null) {
                    mOProduct!!.setQuantity("0")
                    mOProduct!!.inventoryBarcode = ""
                    if (isProductsActivity) {
                        (activity as ProductsActivity).updateQuantityOfListItem(mOProduct!!.getProductID(), "0", "0")
                    } else {
                        (activity as OrderActivity).updateDetailsOfListItem(mOProduct!!.getProductID(), mOProduct!!)
                        (activity as OrderActivity).updateOrderTotals()
                    }
                }
            } else {
                // The quantity is the number of entries, commas plus one: "A,\nB" has one comma,
                // so it gives 2.
                val itemQty = (barcode.length - barcode.replace(",", "").length + 1).toString()
                // A string made only of commas, such as ",", counts as 0 instead of 2.
                val modified = if (barcode.replace(",", "").length == 0) "0" else itemQty

                vQuantity!!.setValue(BigDecimal(modified))
                if (mOProduct != null) {
                    mOProduct!!.setQuantity(modified)
                    mOProduct!!.inventoryBarcode = barcode
                    if (isProductsActivity) {
                        (activity as ProductsActivity).updateQuantityOfListItem(mOProduct!!.getProductID(),
                                modified,
                                modified)
                    } else {
                        (activity as OrderActivity).updateDetailsOfListItem(mOProduct!!.getProductID(), mOProduct!!)
                        (activity as OrderActivity).updateOrderTotals()
                    }
                }
            }

            // Marks the line changed so the next UpdateProductOrderTask stores it, then refreshes
            // the barcode and quantity fields from the model.
            mOProduct!!.setDataChange()
            this@ProductDetailsFragment.updateOrderUI(false, false)
        })

        vClearBarcodeButton = v.findViewById(R.id.button_clear_inventory_barcode) as ImageButton
        // Clears every scanned barcode at once and zeroes the quantity, with the same host updates
        // as the last-barcode button.
        vClearBarcodeButton!!.setOnClickListener(View.OnClickListener { _ ->
            smScannedBarcode = ""
            vQuantity!!.setValue(BigDecimal("0"))
            mOProduct!!.setQuantity("0")
            mOProduct!!.inventoryBarcode = ""
            if (isProductsActivity) {
                (activity as ProductsActivity).updateQuantityOfListItem(mOProduct!!.getProductID(), "0", "0")
            } else {
                (activity as OrderActivity).updateDetailsOfListItem(mOProduct!!.getProductID(), mOProduct!!)
                (activity as OrderActivity).updateOrderTotals()
            }

            mOProduct!!.setDataChange()
            this@ProductDetailsFragment.updateOrderUI(false, false)
        })

        vInventoryTypeContainer = v.findViewById(R.id.container_inventory_type_input) as LinearLayout
        vInventoryTypeInput = v.findViewById(R.id.text_inventory_type_input) as EditText
        vInventoryTypeSpinner = v.findViewById(R.id.spinner_inventory_type) as Spinner

        vQuantityTotalContainer = v.findViewById(R.id.container_quantity_total) as LinearLayout
        vQuantityTotalText = v.findViewById(R.id.text_view_quatity_total) as TextView
        vQuantityByBoxContainer = v.findViewById(R.id.container_quantity_by_box) as LinearLayout
        vQuantityByBoxCheckbox = v.findViewById(R.id.checkbox_quantity_box) as CheckBox
        vWarehouseInfoContainer = v.findViewById(R.id.container_warehouse_info) as LinearLayout
        vWarehouseInfo = v.findViewById(R.id.text_warehouse_info) as TextView

        vDecidedPriceContainer = v.findViewById(R.id.container_decided_price) as LinearLayout
        vDecidedPriceLabel = v.findViewById(R.id.label_decided_price) as TextView
        vDecidedPrice = v.findViewById(R.id.text_decided_price) as EditText
        vQuantityByBoxText = v.findViewById(R.id.text_view_quatity_by_box) as TextView
        vAvailableMinPriceLabel = v.findViewById(R.id.available_min_price_label) as TextView
        vAvailablePriceContainer = v.findViewById(R.id.container_available_price_mantinga) as LinearLayout
        vDummyEditText = v.findViewById(R.id.dummy_edit_text) as EditText
        vClientPriceContainer = v.findViewById(R.id.container_client_price) as LinearLayout

        lAutomaticDiscount = v.findViewById(R.id.container_automatic_discount) as LinearLayout
        lPriceCalc = v.findViewById(R.id.button_list_price_calculator_container)
        lPriceAfterAutomaticDiscount = v.findViewById(R.id.container_after_automatic_discount) as LinearLayout
        vAutomaticDiscount = v.findViewById(R.id.automatic_discount_percent) as TextView
        vPriceAfterAutomaticDiscount = v.findViewById(R.id.after_automatic_discount_price) as TextView

        vClientPrice = v.findViewById(R.id.text_client_price) as TextView
        vDiscountPercentage = v.findViewById(R.id.discount)
        vProductLinkButton = v.findViewById(R.id.btn_link_to_product_info) as Button

        // The link button is shown and wired only when product links are enabled in the config;
        // otherwise it stays GONE.
        val crmConfig: CRMConfig = CRMConfig.getInstance(activity)
        if (crmConfig.isProductLinkEnabled) {
            vProductLinkButton!!.visibility = View.VISIBLE
            vProductLinkButton!!.setOnClickListener({ _ ->
                if (mPBProduct != null) {
                    // The URL gets query parameters that include the signed-in user's email and,
                    // when a customer id was passed in, that customer's email looked up in AppDB.
                    if (mPBProduct!!.productInfoUrl.isNullOrEmpty().not()) {
                        val instance = Auth.getInstance(activity)

                        val urlWithParam = if (mCustomerId.isNullOrEmpty().not()) {
                            val customer = AppDB.getCustomerById(activity, mCustomerId)
                            "${mPBProduct!!.productInfoUrl}?token=YOUR_PRODUCT_INFO_TOKEN&from=${instance.email}&to=${customer?.customerEmail}"
                        } else {
                            "${mPBProduct!!.productInfoUrl}?token=YOUR_PRODUCT_INFO_TOKEN&from=${instance.email}"
                        }

                        // The link is opened with ACTION_VIEW, so whichever app handles the URL
                        // shows it.
                        val i = Intent(Intent.ACTION_VIEW, Uri.parse(urlWithParam))
                        startActivity(i)
                        // Returning here skips the toast below, which is shown only when there is
                        // no product or no product info URL.
                        return@setOnClickListener
                    }
                }
                Toast.makeText(activity, R.string.error_no_product_info_url, Toast.LENGTH_LONG).show()
            })
        } else {
            vProductLinkButton!!.visibility = View.GONE
        }
    }

    /**
     * Handles the scanner result for request code 0. Android delivers onActivityResult before
     * onResume, so setting smScannedBarcode here makes that onResume return early and keep the
     * edited line instead of reloading the stored copy.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 0) {
            if (resultCode == Activity.RESULT_OK) {
                smScannedBarcode = data.getStringExtra("SCAN_RESULT")
                var bc = mOProduct!!.inventoryBarcode ?: ""
                if (bc.isNotEmpty()) {
                    // New codes are appended after ",\n", so the barcode text shows one code per
                    // line and the comma count still gives the entry count.
                    bc += ",\n"
                }
                bc += smScannedBarcode
                // quantity equals the number of scanned barcodes
                if (bc.replace(",", "").isEmpty()) {
                    vQuantity!!.setValue(BigDecimal(0))
                    mOProduct!!.setQuantity(0.toString())
                    if (activity is ProductsActivity) {
                        (activity as ProductsActivity)
                                .updateQuantityOfListItem(mOProduct!!.getProductID(), 0.toString(),
                                        0.toString())
                    } else if (activity is OrderActivity) {
                        (activity as OrderActivity).updateDetailsOfListItem(mOProduct!!.getProductID(), mOProduct!!)
                        (activity as OrderActivity).updateOrderTotals()
                    }
                } else {
                    // Example: "A,\nB" plus a new code "C" becomes "A,\nB,\nC", which has two
                    // commas, so the quantity is 3.
                    val count = bc.count { it == ',' }
                    vQuantity!!.setValue(BigDecimal(count + 1))
                    mOProduct!!.setQuantity((count + 1).toString())
                    if (activity is ProductsActivity) {
                        (activity as ProductsActivity)
                                .updateQuantityOfListItem(mOProduct!!.getProductID(), (count + 1).toString(),
                                        (count + 1).toString())
                    } else if (activity is OrderActivity) {
                        (activity as OrderActivity).updateDetailsOfListItem(mOProduct!!.getProductID(), mOProduct!!)
                        (activity as OrderActivity).updateOrderTotals()
                    }
                }
                // The barcode text is stored with the quantity it produced, then setDataChange
                // queues the line for saving.
                mOProduct!!.inventoryBarcode = bc
                mOProduct!!.setDataChange()

                updateOrderUI(false, false)


            } else if (resultCode == Activity.RESULT_CANCELED) {
                // On cancel the pending scan is cleared so the next onResume reloads normally, and
                // focus moves to the manual barcode field.
                Toast.makeText(activity.baseContext, "BARCODE scan canceled!", Toast.LENGTH_LONG).show()
                vBarcodeInput!!.requestFocus()
                smProductId = 0
                smScannedBarcode = "" // resets scanned barcode
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // arguments is read with !!, so the fragment must be created with an arguments bundle.
        if (arguments!!.containsKey(Globals.KEY_CUSTOMER_ID)) {
            mCustomerId = arguments!!.getString(Globals.KEY_CUSTOMER_ID)
        }

        // The product is loaded only when both product and pricebook ids were passed; a missing
        // order id becomes an empty string.
        if (arguments!!.containsKey(Globals.KEY_PRODUCT_ID) && arguments!!.containsKey(
                        Globals.KEY_PRICEBOOK_ID)) {
            // A pending scan means onActivityResult has just edited mOProduct; reloading now would
            // replace that line with the stored copy.
            if (smScannedBarcode.isNotEmpty()) return
            if (activity != null && isAdded) {
                // The current mOProduct is handed to the task so any unsaved change to it is
                // stored after the new product loads.
                ShowProductTask(
                        activity,
                        arguments!!.getLong(
                                Globals.KEY_PRODUCT_ID
                        ),
                        arguments!!.getLong(
                                Globals.KEY_PRICEBOOK_ID
                        ),
                        arguments!!.getString(
                                Globals.KEY_ORDER_ID, ""
                        ),
                        mOProduct
                ).execute()
                // Rebuilds the options menu for the product being shown.
                activity!!.invalidateOptionsMenu()
            }
        }
    }

    // this is overriden to set softkeyboard not visible when the fragment is in the background
    override fun onPause() {
        // Starts the save before the refresh; the task writes only when isDataChanged is set.
        UpdateProductOrderTask(activity, mOProduct, false).execute()

        // Wrapped because before any product has loaded mOProduct is null and updateOrderUI would
        // throw.
        try {
            updateOrderUI(false, false)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        super.onPause()
        // activity is read with !!, so this needs the fragment to still be attached.
        AppKeyboard.hideSoftKeyboard(activity!!)
    }

    /**
     * Rebuilds the read-only detail rows. With no order it builds a price section; with an order
     * it first runs initOrderUI and adds last-order rows. General, additional, technological and
     * quantity sections and the photos button follow in both cases. It runs on each
     * ShowProductTask progress and whenever the quantity, unit price or discount input loses
     * focus, and any exception is only logged, which can leave the list half built.
     */
    private fun updateUI() {
        try {
            AppLog.e("updateUI-1: mOrder==null? :" + (mOrder == null).toString())
            // The content is made visible first and hidden again below when there is no product to
            // show.
            mContainerMainContent!!.visibility = View.VISIBLE
            // No pricebook product means nothing to show, so the no-data view replaces the content
            // and nothing else is built.
            if (mPBProduct == null) {
                mContainerMainContent!!.visibility = View.GONE
                mNoData!!.visibility = View.VISIBLE
                return
            }
            mContainerMainContent!!.visibility = View.VISIBLE
            mNoData!!.visibility = View.GONE

            // Each flag needs its config switch, a loaded order and an order type outside the
            // listed ones; types are compared with != on strings, so the case must match exactly.
            val mShowLastOrdersQuantities = CRMConfig.getInstance(activity.baseContext).getBoolean(CRMConfig.Params.PRODUCT_DETAILS_SHOW_LAST_ORDERS_QUANTITIES) && mOrder != null && mOrder!!.orderType != MSMOrder.Types.BLIND_INVENTORY_CHECK && mOrder != null && mOrder!!.orderType != MSMOrder.Types.RECORD_PRICES
            val mShowUnitPriceNoVat = CRMConfig.getInstance(activity.baseContext).getBoolean(CRMConfig.Params.PRODUCT_DETAILS_SHOW_UNIT_PRICE_NO_VAT) && mOrder != null && mOrder!!.orderType != MSMOrder.Types.CREDIT && mOrder != null && mOrder!!.orderType != MSMOrder.Types.BLIND_INVENTORY_CHECK && mOrder != null && mOrder!!.orderType != MSMOrder.Types.RECORD_PRICES
            val mShowUnitPriceWithVat = CRMConfig.getInstance(activity.baseContext).getBoolean(CRMConfig.Params.PRODUCT_DETAILS_SHOW_UNIT_PRICE_WITH_VAT) && mOrder != null && mOrder!!.orderType != MSMOrder.Types.CREDIT && mOrder != null && mOrder!!.orderType != MSMOrder.Types.BLIND_INVENTORY_CHECK && mOrder != null && mOrder!!.orderType != MSMOrder.Types.RECORD_PRICES
            val mShowDiscountsSection = CRMConfig.getInstance(activity.baseContext).getBoolean(CRMConfig.Params.PRODUCT_DETAILS_SHOW_DISCOUNTS_SECTION) && mOrder != null && mOrder!!.orderType != MSMOrder.Types.BLIND_INVENTORY_CHECK && mOrder != null && mOrder!!.orderType != MSMOrder.Types.RECORD_PRICES
            val mShowExtraInfo = CRMConfig.getInstance(activity.baseContext).getBoolean(CRMConfig.Params.PRODUCT_DETAILS_SHOW_EXTRA_INFO) && mOrder != null && mOrder!!.orderType != MSMOrder.Types.BLIND_INVENTORY_CHECK && mOrder != null && mOrder!!.orderType != MSMOrder.Types.RECORD_PRICES
            // && binds tighter than ||, so PRODUCT_SHOW_PICTURES alone makes this true: config
            // switch off, mOrder null and pictures on still gives true.
            val mShowTechnologicalInfo = CRMConfig.getInstance(activity.baseContext).getBoolean(CRMConfig.Params.PRODUCT_DETAILS_SHOW_TECHNOLOGICAL_INFO) && mOrder != null && mOrder!!.orderType != MSMOrder.Types.BLIND_INVENTORY_CHECK && mOrder != null && mOrder!!.orderType != MSMOrder.Types.RECORD_PRICES || CRMConfig.getInstance(activity.baseContext).getBoolean(CRMConfig.Params.PRODUCT_SHOW_PICTURES)
            val mShowQuantitiesInfo = CRMConfig.getInstance(activity.baseContext).getBoolean(CRMConfig.Params.PRODUCT_DETAILS_SHOW_QUANTITIES) && mOrder != null && mOrder!!.orderType != MSMOrder.Types.BLIND_INVENTORY_CHECK && mOrder != null && mOrder!!.orderType != MSMOrder.Types.RECORD_PRICES || CRMConfig.getInstance(activity.baseContext).getBoolean(CRMConfig.Params.PRODUCT_SHOW_PICTURES)
            val mShowPhotosInfo = CRMConfig.getInstance(activity.baseContext).getBoolean(CRMConfig.Params.PRODUCT_DETAILS_SHOW_PICTURES) && mOrder != null && mOrder!!.orderType != MSMOrder.Types.RECORD_PRICES || CRMConfig.getInstance(activity.baseContext).getBoolean(CRMConfig.Params.PRODUCT_SHOW_PICTURES)
            _showJungentDiscount = CRMConfig.getInstance(activity.baseContext).getBoolean(CRMConfig.Params.PRODUCT_DETAILS_SHOW_DISCOUNT_PERCENTAGE)

            // Initial visibility only; showInstantDiscount, run later from initOrderUI, hides the
            // section again when the product has no instant discount.
            if (CRMConfig.getInstance(activity.baseContext).getBoolean(CRMConfig.Params.PRODUCT_DETAILS_SHOW_INSTANT_DISCOUNT_SECTION)) {
                vInstantDiscountContainer!!.visibility = View.VISIBLE
            } else {
                vInstantDiscountContainer!!.visibility = View.GONE
            }

            val details = ArrayList<DetailsItemInterface>()

            // The section title changes only for record-prices and blind inventory check orders.
            var orderInfoTitle = getString(R.string.content_product_order_information)
            if (mOrder != null) {
                if (mOrder!!.orderType == MSMOrder.Types.RECORD_PRICES) {
                    orderInfoTitle = getString(R.string.content_product_order_information_record_prices)
                } else if (mOrder!!.orderType == MSMOrder.Types.BLIND_INVENTORY_CHECK) {
                    orderInfoTitle = getString(R.string.content_product_order_information_blind_inventory_check)
                }
            }
            vProductOrderInfoLabel!!.text = orderInfoTitle


            // Without an order the screen shows pricebook prices and discounts only; no order
            // inputs are set up.
            if (mOrder == null) {

                var section = DetailsSection.create(getString(R.string.content_product_price_information))
                details.add(section)

                // Opens the calculator for a prices change with an empty customer id, the
                // product's list price and a 0 discount; it is attached to the first price row
                // that gets built.
                var itemOpenPriceCalculator: View.OnClickListener? = View.OnClickListener { ListPriceCalculatorDialog.showDialog(this@ProductDetailsFragment, this@ProductDetailsFragment.fragmentManager, "", mPBProduct!!.productId, MSMOrder.Types.PRICES_CHANGE, mPBProduct!!.pricebookProductListPrice!!, Auth.getInstance(activity.baseContext).currCode!!, BigDecimal("0")) }

                var sectionHasItems = false

                if (mShowUnitPriceNoVat) {
                    var title = if (CRMConfig.getInstance(activity.baseContext).getBoolean(CRMConfig.Params.MANTINGA_PRICES_SYSTEM))
                        getString(R.string.content_product_order_unit_price_no_vat_mantinga)
                    else
                        getString(R.string.content_product_order_unit_price_no_vat)
                    var item = DetailsItem.create(activity, 1, title, CurrencyHelper.getString(mPBProduct !!.pricebookPrice, Auth.getInstance(activity.baseContext).currCode, CRMConfig.getInstance(activity).isDetailedPricesEnabled), null, "ic_custom_calculator_light", itemOpenPriceCalculator)
                    // When MANTINGA_SHOW_DISCOUNT_CALCULATOR is off the row is rebuilt from the
                    // list price with no icon and no click action.
                    if(!CRMConfig.getInstance(activity.baseContext).getBoolean(CRMConfig.Params.MANTINGA_SHOW_DISCOUNT_CALCULATOR))
                        item = DetailsItem.create(activity, 1, title, CurrencyHelper.getString(mPBProduct !!.pricebookProductListPrice, Auth.getInstance(activity.baseContext).currCode, CRMConfig.getInstance(activity).isDetailedPricesEnabled), null, null, null);
                    details.add(item)
                    // Cleared after use, so once the no-VAT row took the calculator action the
                    // with-VAT row below gets no click action.
                    itemOpenPriceCalculator = null
                    sectionHasItems = true
                }
                if (mShowUnitPriceWithVat) {
                    details.add(DetailsItem.create(activity, 2, getString(R.string.content_product_order_unit_price_with_vat), CurrencyHelper.getString(mPBProduct !!.unitPriceWithVat, Auth.getInstance(activity.baseContext).currCode, CRMConfig.getInstance(activity).isDetailedPricesEnabled), null, "ic_custom_calculator_light", itemOpenPriceCalculator))
                }

                if (mShowDiscountsSection) {
                    if (mDiscounts!!.hasType(MSMDiscount.Types.AVAILABLE_FOR_REQUEST)) {
                        // The max discount is shown with a fixed " EUR" suffix rather than through
                        // CurrencyHelper formatting.
                        details.add(DetailsItem.create(activity, 3, getString(R.string.content_product_order_available_discount), mPBProduct !!.pricebookProductMaxDiscount!!.toString() + " EUR", null, null, null))
                        if (CRMConfig.getInstance(activity.baseContext).getBoolean(CRMConfig.Params.PRODUCT_DETAILS_SHOW_AVAILABLE_DISCOUNT_PRICE_NO_VAT)) {
                            // The row is built either way but added only when
                            // MANTINGA_PRICES_SYSTEM is off.
                            var item = DetailsItem.create(activity, 4, getString(R.string.content_product_order_price_after_available_discount_no_vat), CurrencyHelper.getString(DiscountHelper.getPriceWithDiscount(mPBProduct !!.pricebookProductListPrice!!, mDiscounts!!.getDiscount(MSMDiscount.Types.AVAILABLE_FOR_REQUEST)!!), Auth.getInstance(activity.baseContext).currCode, CRMConfig.getInstance(activity).isDetailedPricesEnabled), null, null, null)
                            if(!CRMConfig.getInstance(activity.baseContext).getBoolean(CRMConfig.Params.MANTINGA_PRICES_SYSTEM))
                                details.add(item)
                        }
                        if (CRMConfig.getInstance(activity.baseContext).getBoolean(CRMConfig.Params.PRODUCT_DETAILS_SHOW_AVAILABLE_DISCOUNT_PRICE_WITH_VAT)) {
                            details.add(DetailsItem.create(activity, 5, getString(R.string.content_product_order_price_after_available_discount_with_vat), CurrencyHelper.getString(DiscountHelper.getPriceWithDiscount(mPBProduct !!.unitPriceWithVat!!, mDiscounts!!.getDiscount(MSMDiscount.Types.AVAILABLE_FOR_REQUEST)!!), Auth.getInstance(activity.baseContext).currCode, CRMConfig.getInstance(activity).isDetailedPricesEnabled), null, null, null))
                        }
                        sectionHasItems = true
                    }
                }

                // The calculator button needs both the price calculator and the discount
                // calculator switches.
                if (CRMConfig.getInstance(activity.baseContext).getBoolean(CRMConfig.Params.PRODUCT_DETAILS_SHOW_PRICE_CALCULATOR) && CRMConfig.getInstance(activity.baseContext).getBoolean(CRMConfig.Params.MANTINGA_SHOW_DISCOUNT_CALCULATOR)) {
                    vListPriceCalculator!!.visibility = View.VISIBLE
                }
                else{
                    vListPriceCalculator!!.visibility = View.GONE
                }

                // The section header is dropped when no row followed it, so an empty header is not
                // shown.
                if (!sectionHasItems) {
                    details.remove(section)
                }

            } else {

                // Sets up and fills the order inputs before the last-orders rows are added.
                initOrderUI()

                var sectionHasItems: Boolean

                // Read with !!, so an order without a customer throws here; last orders are looked
                // up per customer.
                val orderCustomerId = mOrder !!.customerId!!
                val lastOrders = AppDB.getProductLastOrders(activity.baseContext, orderCustomerId, mPBProduct !!.productId)


                /*
                 * PRODUCT LAST ORDERS QUANTITIES
                */
                if (mShowLastOrdersQuantities) {

                    var section = DetailsSection.create(getString(R.string.content_product_last_orders_quantities))
                    details.add(section)

                    sectionHasItems = false

                    if (lastOrders.size > 0) {
                        var item: DetailsItem
                        for (lastOrder in lastOrders) {
                            // Only the first order product of each last order is shown; a missing
                            // discount is shown as 0.
                            val discountPrc = if (lastOrder.orderProducts[0].productDiscountPercent == null) BigDecimal.ZERO else lastOrder.orderProducts[0].productDiscountPercent
                            val quantity = lastOrder.orderProducts[0].quantity!!

                            // Row text is "date / quantity / discount / total with VAT". The last
                            // 9 characters of the create date are cut off and the quantity is
                            // rounded half up to a whole number, so 2.5 shows as 3.
                            item = DetailsItem.create(activity, 151, null, AppString.removeAtEnd(lastOrder.orderCreateDate!!, 9) + " / " + quantity.setScale(0, RoundingMode.HALF_UP).toString() + " / " + DiscountHelper.getString(discountPrc, "%", 2) + " / " + CurrencyHelper.getString(lastOrder.orderProducts[0].totalPrice, lastOrder.currency, CRMConfig.getInstance(activity).isDetailedPricesEnabled) + " " + getString(R.string.content_with_vat), null, null, null)
                            // With BOSLITA_PRICES_SYSTEM the row shows the list price labelled
                            // without VAT instead of the total.
                            if (CRMConfig.getInstance(activity).getBoolean(CRMConfig.Params.BOSLITA_PRICES_SYSTEM)) {
                                val price = lastOrder.orderProducts[0].listPrice
                                val quantity = lastOrder.orderProducts[0].quantity!!
                                item = DetailsItem.create(activity, 151, null, AppString.removeAtEnd(lastOrder.orderCreateDate!!, 9) + " / " + quantity.setScale(0, RoundingMode.HALF_UP).toString() + " / " + DiscountHelper.getString(discountPrc, "%", 2) + " / " + CurrencyHelper.getString(price, lastOrder.currency, CRMConfig.getInstance(activity).isDetailedPricesEnabled) + " " + getString(R.string.content_without_vat), null, null, null)
                            }
                            details.add(item)
                        }
                        sectionHasItems = true
                    } else {
                        // With no previous orders a single row of zeros is shown, so the section
                        // always has one row.
                        details.add(DetailsItem.create(activity, 151, null, "- / 0  / " + DiscountHelper.getString(BigDecimal.ZERO, "%", 2) + " / " + CurrencyHelper.getString(BigDecimal.ZERO, Auth.getInstance(activity).currCode, CRMConfig.getInstance(activity).isDetailedPricesEnabled), null, null, null))
                        sectionHasItems = true
                    }

                    if (!sectionHasItems) {
                        details.remove(section)
                    }
                }
            }


            /*
			 * GENERAL INFORMATION
			*/
            var generalInfoTitle = getString(R.string.content_product_general_information)
            // Same title switch as the order section above, applied to the general information
            // section.
            if (mOrder != null) {
                if (mOrder!!.orderType == MSMOrder.Types.RECORD_PRICES) {
                    generalInfoTitle = getString(R.string.content_product_general_information_record_prices)
                } else if (mOrder!!.orderType == MSMOrder.Types.BLIND_INVENTORY_CHECK) {
                    generalInfoTitle = getString(R.string.content_product_general_information_blind_inventory_check)
                }
            }
            val section = DetailsSection.create(generalInfoTitle)

            details.add(section)

            var sectionHasItems = false
            // Each field adds a row only when AppString.isEmpty reports it non-empty.
            if (!AppString.isEmpty(mPBProduct !!.productName)) {
                details.add(DetailsItem.create(activity, 101, getString(R.string.content_product_name), mPBProduct !!.productName, null, null, null))
                sectionHasItems = true
            }
            if (!AppString.isEmpty(mPBProduct !!.productWeight)) {
                details.add(DetailsItem.create(activity, 102, getString(R.string.content_product_weight), mPBProduct !!.productWeight, null, null, null))
                sectionHasItems = true
            }

            // The external code is shown only when PRODUCT_DETAILS_SHOW_EXTERNAL_ID is on.
            if (CRMConfig.getInstance(activity.baseContext).getBoolean(CRMConfig.Params.PRODUCT_DETAILS_SHOW_EXTERNAL_ID)) {
                if (!AppString.isEmpty(mPBProduct !!.productExId)) {
                    details.add(DetailsItem.create(activity, 103, getString(R.string.content_product_code), mPBProduct !!.productExId, null, null, null))
                    sectionHasItems = true
                }
            }
            if (!AppString.isEmpty(mPBProduct !!.productBarcode)) {
                details.add(DetailsItem.create(activity, 104, getString(R.string.content_product_barcode), mPBProduct !!.productBarcode, null, null, null))
                sectionHasItems = true
            }
            if (!AppString.isEmpty(mPBProduct!!.productExpiryTerm)) {
                details.add(DetailsItem.create(activity, 105, getString(R.string.content_product_expiry_term), mPBProduct!!.productExpiryTerm, null, null, null))
                sectionHasItems = true
            }
            if (!AppString.isEmpty(mPBProduct !!.productDescription)) {
                details.add(DetailsItem.create(activity, 106, getString(R.string.content_product_description), mPBProduct !!.productDescription, null, null, null))
                sectionHasItems = true
            }

            // Extra info items with an empty title are skipped; their rows reuse 106, the same
            // number as the description row.
            if (mPBProduct !!.extraInfoItems.size > 0) {
                for (extraInfoItem in mPBProduct !!.extraInfoItems) {
                    if (!AppString.isEmpty(extraInfoItem.title)) {
                        details.add(DetailsItem.create(activity, 106, extraInfoItem.title, extraInfoItem.value, null, null, null))
                        sectionHasItems = true
                    }
                }
            }

            // A product with none of these fields shows no general section.
            if (!sectionHasItems) {
                details.remove(section)
            }


            /*
             * ADDITIONAL INFO
            */
            if (mShowExtraInfo) {

                // The header is added when any of the three switches is on, and each enabled row
                // shows "-" for a missing value, so rows appear even when the product lacks the
                // data.
                val showCountryOfOrigin = CRMConfig.getInstance(activity.baseContext).getBoolean(CRMConfig.Params.PRODUCT_DETAILS_SHOW_COUNTRY_OF_ORIGIN)
                val showSupplier = CRMConfig.getInstance(activity.baseContext).getBoolean(CRMConfig.Params.PRODUCT_DETAILS_SHOW_SUPPLIER_INFORMATION)
                val showProductManager = CRMConfig.getInstance(activity.baseContext).getBoolean(CRMConfig.Params.PRODUCT_DETAILS_SHOW_PRODUCT_MANAGER)

                if (showCountryOfOrigin || showSupplier || showProductManager)
                    details.add(DetailsSection.create(getString(R.string.content_product_additional_information)))

                if (showCountryOfOrigin) {
                    var value = if (AppString.isEmpty(mPBProduct !!.productCountryOfOrigin)) "-" else mPBProduct !!.productCountryOfOrigin
                    details.add(DetailsItem.create(activity, 201, getString(R.string.content_product_country_of_origin), value, null, null, null))
                }

                if (showSupplier) {
                    var value = if (AppString.isEmpty(mPBProduct !!.productSupplier)) "-" else mPBProduct !!.productSupplier
                    details.add(DetailsItem.create(activity, 202, getString(R.string.content_product_supplier), value, null, null, null))
                }

                if (showProductManager) {
                    var value = "-"
                    if (!AppString.isEmpty(mPBProduct !!.productManager)) {
                        value = mPBProduct !!.productManager!!
                    }
                    details.add(DetailsItem.create(activity, 203, getString(R.string.content_product_manager), value, null, null, null))
                }

            }


            /*
             * TECHNOLOGICAL INFO
            */
            if (mShowTechnologicalInfo && !(
                            AppString.isEmpty(mPBProduct!!.productDefrostingTime)
                                    && AppString.isEmpty(mPBProduct!!.productDefrostingTemp)
                                    && AppString.isEmpty(mPBProduct!!.productRisingTime)
                                    && AppString.isEmpty(mPBProduct!!.productRisingTemp)
                                    && AppString.isEmpty(mPBProduct!!.productCookingTime)
                                    && AppString.isEmpty(mPBProduct!!.productCookingTemp)
                                    && AppString.isEmpty(mPBProduct!!.productSteamTime)
                                    && AppString.isEmpty(mPBProduct!!.productSteamTemp)
                                    && AppString.isEmpty(mPBProduct!!.productTermsAfterDefrosting_6)
                                    && AppString.isEmpty(mPBProduct!!.productTermsAfterDefrosting_25))) {

                // Reached only when at least one of the ten technological fields is non-empty, so
                // at least one row follows this header.
                var section = DetailsSection.create(getString(R.string.content_product_technological_information))
                details.add(section)

                sectionHasItems = false

                if (!AppString.isEmpty(mPBProduct!!.productDefrostingTime)) {
                    details.add(DetailsItem.create(activity, 301, getString(R.string.content_product_defrosting_time), mPBProduct!!.productDefrostingTime, null, null, null))
                    sectionHasItems = true
                }

                if (!AppString.isEmpty(mPBProduct!!.productDefrostingTemp)) {
                    details.add(DetailsItem.create(activity, 302, getString(R.string.content_product_defrosting_temp), mPBProduct!!.productDefrostingTemp, null, null, null))
                    sectionHasItems = true
                }

                if (!AppString.isEmpty(mPBProduct!!.productRisingTime)) {
                    details.add(DetailsItem.create(activity, 303, getString(R.string.content_product_rising_time), mPBProduct!!.productRisingTime, null, null, null))
                    sectionHasItems = true
                }

                if (!AppString.isEmpty(mPBProduct!!.productRisingTemp)) {
                    details.add(DetailsItem.create(activity, 304, getString(R.string.content_product_rising_temp), mPBProduct!!.productRisingTemp, null, null, null))
                    sectionHasItems = true
                }

                if (!AppString.isEmpty(mPBProduct!!.productCookingTime)) {
                    details.add(DetailsItem.create(activity, 305, getString(R.string.content_product_cooking_time), mPBProduct!!.productCookingTime, null, null, null))
                    sectionHasItems = true
                }

                if (!AppString.isEmpty(mPBProduct!!.productCookingTemp)) {
                    details.add(DetailsItem.create(activity, 306, getString(R.string.content_product_cooking_temp), mPBProduct!!.productCookingTemp, null, null, null))
                    sectionHasItems = true
                }

                if (!AppString.isEmpty(mPBProduct!!.productSteamTime)) {
                    details.add(DetailsItem.create(activity, 307, getString(R.string.content_product_steam_time), mPBProduct!!.productSteamTime, null, null, null))
                    sectionHasItems = true
                }

                if (!AppString.isEmpty(mPBProduct!!.productSteamTemp)) {
                    details.add(DetailsItem.create(activity, 308, getString(R.string.content_product_steam_temp), mPBProduct!!.productSteamTemp, null, null, null))
                    sectionHasItems = true
                }

                if (!AppString.isEmpty(mPBProduct!!.productTermsAfterDefrosting_6)) {
                    details.add(DetailsItem.create(activity, 309, getString(R.string.content_product_terms_after_defrosting_6), mPBProduct!!.productTermsAfterDefrosting_6, null, null, null))
                    sectionHasItems = true
                }

                if (!AppString.isEmpty(mPBProduct!!.productTermsAfterDefrosting_25)) {
                    details.add(DetailsItem.create(activity, 310, getString(R.string.content_product_terms_after_defrosting_25), mPBProduct!!.productTermsAfterDefrosting_25, null, null, null))
                    sectionHasItems = true
                }

                if (!sectionHasItems) {
                    details.remove(section)
                }

            }


            /*
             * QUANTITIES
            */
            if (mShowQuantitiesInfo) {

                // Pack, block, box, row and pallet sizes each add a row when set.
                var section = DetailsSection.create(getString(R.string.content_product_quantities_information))
                details.add(section)

                sectionHasItems = false

                var value = mPBProduct !!.productUnitsInPack
                if (!AppString.isEmpty(value)) {
                    details.add(DetailsItem.create(activity, 401, getString(R.string.content_product_units_in_pack), value, null, null, null))
                    sectionHasItems = true
                }

                if (!AppString.isEmpty(mPBProduct !!.productQuantityBlock)) {
                    details.add(DetailsItem.create(activity, 402, getString(R.string.content_product_quantity_block), mPBProduct !!.productQuantityBlock, null, null, null))
                    sectionHasItems = true
                }

                if (!AppString.isEmpty(mPBProduct !!.productQuantityBox)) {
                    details.add(DetailsItem.create(activity, 403, getString(R.string.content_product_quantity_box), mPBProduct !!.productQuantityBox, null, null, null))
                    sectionHasItems = true
                }

                if (!AppString.isEmpty(mPBProduct !!.productQuantityRow)) {
                    details.add(DetailsItem.create(activity, 404, getString(R.string.content_product_quantity_row), mPBProduct !!.productQuantityRow, null, null, null))
                    sectionHasItems = true
                }

                if (!AppString.isEmpty(mPBProduct !!.productQuantityPallet)) {
                    details.add(DetailsItem.create(activity, 405, getString(R.string.content_product_quantity_pallet), mPBProduct !!.productQuantityPallet, null, null, null))
                    sectionHasItems = true
                }

                if (!sectionHasItems) {
                    details.remove(section)
                }

            }


            /*
             * PHOTOS
            */
            if (mShowPhotosInfo) {
                // Photos are looked up by the product id converted to a string.
                val hasPhotos = AppDB.productHasPhotos(activity.baseContext, mPBProduct !!.productId.toString() + "")
                mProductDetailsPhotosAction!!.visibility = if (hasPhotos) View.VISIBLE else View.GONE
            } else {
                mProductDetailsPhotosAction!!.visibility = View.GONE
            }

            // Each row's view is built by DetailsAdapter.getView with no recycled view and added
            // straight into the LinearLayout; removeAllViews first keeps repeated calls from
            // stacking copies.
            val adapter = DetailsAdapter(activity, 0, details)

            vDetailsContainer!!.removeAllViews()
            val count = adapter.count
            for (i in 0 until count) {
                val view: View? = adapter.getView(i, null, null)
                vDetailsContainer !!.addView(view)
            }

        } catch (e: Exception) {
            AppLog.e("Testas $e")
        }

    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        inflater.inflate(R.menu.product_details_menu, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        item.itemId

        // Clearing the pending scan makes the next onResume reload the product after any menu
        // action.
        smScannedBarcode = ""

        return super.onOptionsItemSelected(item)
    }

    // Shows or hides the order views according to the order type and the configuration
    private fun initOrderUI() {
        // The whole setup sits in one try, so an exception part way through leaves the remaining
        // views as they were and skips addInputListeners and updateOrderUI.
        try {
            // These flags are applied first; the order-type blocks further down set several of the
            // same views again, so the last block that touches a view decides it.
            val displayUnitPriceNoVat   = CRMConfig.getInstance(activity.baseContext).getBoolean(CRMConfig.Params.PRODUCT_DETAILS_SHOW_UNIT_PRICE_NO_VAT)        && mOrder != null && mOrder!!.orderType != MSMOrder.Types.CREDIT && mOrder != null && mOrder!!.orderType != MSMOrder.Types.RECORD_PRICES
            val displayUnitPriceWithVat = CRMConfig.getInstance(activity.baseContext).getBoolean(CRMConfig.Params.PRODUCT_DETAILS_SHOW_UNIT_PRICE_WITH_VAT)      && mOrder != null && mOrder!!.orderType != MSMOrder.Types.CREDIT && mOrder != null && mOrder!!.orderType != MSMOrder.Types.RECORD_PRICES
            val quantityOnShelfMustBeEntered = (mOrder != null && mOrder!!.orderType != MSMOrder.Types.RECORD_PRICES && mOrder != null && mOrder!!.orderType != MSMOrder.Types.CREDIT)
            // Record-prices orders always get the unit price input, whatever the config says.
            val displayUnitPriceWithVatInput = CRMConfig.getInstance(mContext!!).getBoolean(CRMConfig.Params.PRODUCT_DETAILS_SHOW_UNIT_PRICE_WITH_VAT_INPUT)    || ( mOrder != null && mOrder!!.orderType == MSMOrder.Types.RECORD_PRICES )
            val isAutomaticDiscount     = CRMConfig.getInstance(mContext!!).getBoolean(CRMConfig.Params.PRODUCT_DETAILS_SHOW_AUTOMATIC_DISCOUNT)

            val displayInstantDiscount  = (mOrder != null && mOrder!!.orderType != MSMOrder.Types.RECORD_PRICES && mOrder != null && mOrder!!.orderType != MSMOrder.Types.CREDIT)
            val displayOrderTotal       = mOrder != null && mOrder!!.orderType != MSMOrder.Types.RECORD_PRICES
            val displayQuantityOnShelf  = CRMConfig.getInstance(mContext!!).getBoolean(CRMConfig.Params.SHOW_QUANTITY_ON_SHELF)   && ( mOrder != null && (mOrder!!.orderType != MSMOrder.Types.RECORD_PRICES) && mOrder != null && (mOrder!!.orderType != MSMOrder.Types.CREDIT) )
            val displayCloseotGood      = CRMConfig.getInstance(mContext!!).getBoolean(CRMConfig.Params.PRODUCT_DETAILS_SHOW_CLOSEOUT_GOOD_CHECKBOX)   && ( mOrder != null && (mOrder!!.orderType != MSMOrder.Types.RECORD_PRICES) && mOrder != null && (mOrder!!.orderType != MSMOrder.Types.CREDIT) )
            val qtyByBoxVisible         = CRMConfig.getInstance(mContext!!).getBoolean(CRMConfig.Params.USE_QUANTITY_INPUT_STEP_BY_BOX)           && mOrder != null && mOrder!!.orderType != MSMOrder.Types.RECORD_PRICES
            // The typed discount input depends only on BOSLITA_PRICES_SYSTEM, not on the order
            // type.
            val displayDiscountInput    = CRMConfig.getInstance(mContext!!).getBoolean(CRMConfig.Params.BOSLITA_PRICES_SYSTEM)

            vOrderContainer!!.visibility = View.VISIBLE

            if(displayUnitPriceNoVat) {
                vUnitPriceNoVatContainer!!.visibility = View.VISIBLE
                // Orders of type ORDER, and products with no pricebookPrice, show the list price;
                // other types show pricebookPrice. Both use three decimals.
                if(mPBProduct!!.pricebookPrice != null  && !(mOrder!!.orderType == MSMOrder.Types.ORDER)){
                    vUnitPriceNoVat!!.text = CurrencyHelper.getString(mPBProduct!!.pricebookPrice, mOrder!!.currency, true, 3)
                }else{
                    vUnitPriceNoVat!!.text = CurrencyHelper.getString(mPBProduct!!.pricebookProductListPrice, mOrder!!.currency, true, 3)
                }
            } else
                vUnitPriceNoVatContainer!!.visibility = View.GONE

            if(displayUnitPriceWithVat) {
                vUnitPriceWithVatContainer!!.visibility = View.GONE

                vUnitPriceWithVat!!.text = CurrencyHelper.getString(mPBProduct!!.unitPriceWithVat, mOrder!!.currency, CRMConfig.getInstance(activity).isDetailedPricesEnabled())
            } else
                vUnitPriceWithVatContainer!!.visibility = View.GONE


            // The calculator button is set up only for order types other than record-prices and
            // credit, the same test as the shelf quantity.
            if(quantityOnShelfMustBeEntered) {
                if (CRMConfig.getInstance(activity.baseContext).getBoolean(CRMConfig.Params.MANTINGA_SHOW_DISCOUNT_CALCULATOR)) {
                    vListPriceCalculator!!.visibility = View.VISIBLE
                } else {
                    vListPriceCalculator!!.visibility = View.GONE
                }
                // The listener is attached even when the config hides the button. Its values are
                // read on click, not now; a product with no discount opens the calculator at 0 %.
                vListPriceCalculator!!.setOnClickListener {
                    vQuantityOnShelf!!.clearFocus()
                    vDiscountPercent!!.clearFocus()
                    // Opens the calculator with the line's no-VAT list price and current discount,
                    // or 0 when none; the chosen percent comes back through
                    // onSaveListPriceSubmitted.
                    ListPriceCalculatorDialog.showDialog(this,
                            fragmentManager,
                            mOrder!!.customerId!!,
                            mOProduct!!.productID,
                            mOrder!!.orderType!!,
                            mOProduct!!.listPriceNoVat!!,
                            mOrder!!.currency!!,
                            mOProduct!!.productDiscountPercent ?: BigDecimal.ZERO)
                }
            } else {
                vListPriceCalculator!!.visibility = View.GONE
            }

            if(displayUnitPriceWithVatInput) {
	            vUnitPriceWithVatInputContainer!!.visibility = View.VISIBLE
            } else {
	            vUnitPriceWithVatInputContainer!!.visibility = View.GONE
            }

            if(displayDiscountInput) {
                vDiscountInputContainer!!.visibility = View.VISIBLE
            } else {
                vDiscountInputContainer!!.visibility = View.GONE
            }

            // A non-null comment shows its container even when the text is empty.
            if(mPBProduct!!.comment != null) {
                vCommentContainer!!.visibility = View.VISIBLE
                vComment!!.text = mPBProduct!!.comment
            } else
                vCommentContainer!!.visibility = View.GONE


        // Sets the picker step and quantity visibility before the shelf, discount and total rows
        // are handled.
        showOrderQuantity()

            if(displayQuantityOnShelf) {
                vQuantityOnShelfContainer!!.visibility = View.VISIBLE
            } else
                vQuantityOnShelfContainer!!.visibility = View.GONE

            // The instant discount rows are filled only outside MANTINGA_PRICES_SYSTEM; otherwise
            // the section keeps the visibility updateUI gave it.
            if(displayInstantDiscount && !(CRMConfig.getInstance(mContext!!).getBoolean(CRMConfig.Params.MANTINGA_PRICES_SYSTEM)))
                showInstantDiscount()

            // Available discount and the discount input use the same order-type test;
            // record-prices and credit orders get every discount row hidden.
            if(displayInstantDiscount) {
                showAvailableDiscount()
                showDiscountInput()
            } else {
                vAvailableDiscountContainer!!.visibility = View.GONE
                vDiscountPercentContainer!!.visibility = View.GONE
                vUnitPriceWithDiscountNoVatContainer!!.visibility = View.GONE
                vUnitPriceWithDiscountWithVatContainer!!.visibility = View.GONE
            }


            // Record-prices orders skip the totals here; their own block below hides those rows.
            if(displayOrderTotal) showOrderTotal()

            if(displayCloseotGood)
                vCloseotGoodContainer!!.visibility = View.VISIBLE
            else
                vCloseotGoodContainer!!.visibility = View.GONE

            if (qtyByBoxVisible) {
                vQuantityByBoxContainer!!.visibility = View.VISIBLE
            } else {
                vQuantityByBoxContainer!!.visibility = View.GONE
            }

            // The warehouse info row is hidden for every order type.
            vWarehouseInfoContainer!!.visibility = View.GONE

            // For ORDER the label text depends on whether the signed-in company code matches the
            // literal checked here; this comparison is case-sensitive on the order type.
            if (mOrder!!.orderType!!.equals(MSMOrder.Types.ORDER)) {
                if (Auth.getInstance(activity.baseContext).companyCode!!.toLowerCase().equals("boslita")) {
                    vUnitPriceWithVatLabel!!.setText(R.string.content_product_order_unit_price_with_vat_input)
                } else {
                    vUnitPriceWithVatLabel!!.setText(R.string.content_product_order_unit_price_no_vat)
                }
            }

            // Credit orders choose a reason from this spinner; its adapter must be set before
            // addInputListeners, which wires a spinner only when it has an adapter.
            if ( mOrder!!.orderType!!.equals(MSMOrder.Types.CREDIT, true) ) {

                if (mClassificatorsHelper == null)
                    mClassificatorsHelper = ClassificatorsHelper.init(activity, MSMClassificators.Type.TYPE_CREDIT_REASONS)

                val spinnerAdapter = KeyValueArrayAdapter(activity.baseContext, android.R.layout.simple_spinner_item)
                spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

                mClassificatorsHelper!!.loadAdapterValues(spinnerAdapter)

                vUserReasonSpinner!!.adapter = spinnerAdapter
            }

            // Blind inventory checks fill the inventory type spinner the same way.
            if ( mOrder!!.orderType!!.equals(MSMOrder.Types.BLIND_INVENTORY_CHECK, true) ) {

                if (mClassificatorsHelper == null)
                    mClassificatorsHelper = ClassificatorsHelper.init(activity, MSMClassificators.Type.TYPE_INVENTORY_TYPES)

                val spinnerAdapter = KeyValueArrayAdapter(activity.baseContext, android.R.layout.simple_spinner_item)
                spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

                mClassificatorsHelper!!.loadAdapterValues(spinnerAdapter)

                vInventoryTypeSpinner!!.adapter = spinnerAdapter
            }

	        // Listeners are wired after the spinner adapters are in place, because
	        // addInputListeners checks each spinner's adapter to decide whether to wire it and to
	        // preselect the saved value.
	        addInputListeners()

            // This flag only swaps the box checkbox label text here.
            if(CRMConfig.getInstance(activity.baseContext).getBoolean(CRMConfig.Params.VOLFAS_ALLOW_EMPTY_COMMENT)){
                vQuantityByBoxText!!.text = getString(R.string.content_product_order_quantity_by_box_volfas)
            }

            // The automatic discount rows and the calculator container are shown or hidden
            // together.
            if(isAutomaticDiscount) {
                lAutomaticDiscount!!.visibility = View.VISIBLE
                lPriceAfterAutomaticDiscount!!.visibility = View.VISIBLE
                lPriceCalc!!.visibility = View.VISIBLE
            } else {
                lAutomaticDiscount!!.visibility = View.GONE
                lPriceAfterAutomaticDiscount!!.visibility = View.GONE
                lPriceCalc!!.visibility = View.GONE
            }

            // Credit orders then override the general setup: the price input stays, while no-VAT
            // rows and the box, shelf, closeout, client price and automatic discount rows are
            // hidden.
            if ( mOrder!!.orderType!!.equals(MSMOrder.Types.CREDIT, true) ) {
                vUnitPriceWithVatInputContainer!!.visibility = View.VISIBLE
                vUnitPriceNoVat!!.visibility = View.GONE
                vUnitPriceNoVatContainer!!.visibility = View.GONE
                vTotalNoVat!!.visibility = View.GONE
                vTotalNoVatContainer!!.visibility = View.GONE
                vTotalWithVatContainer!!.visibility = View.VISIBLE
                vQuantityByBoxCheckbox!!.visibility = View.GONE
                // The checked-change listener is already attached at this point, so unchecking a
                // box that was checked runs it, which resets the step and stores the line through
                // AppDB.
                vQuantityByBoxCheckbox!!.isChecked = false
                vQuantityByBoxContainer!!.visibility = View.GONE
                vQuantityOnShelf!!.visibility = View.GONE
                vQuantityOnShelfContainer!!.visibility = View.GONE
                vCloseotGoodCheckbox!!.visibility = View.GONE
                vCloseotGoodContainer!!.visibility = View.GONE
                vQuantityByBoxText!!.visibility = View.GONE
                vClientPriceContainer!!.visibility = View.GONE
                lAutomaticDiscount!!.visibility = View.GONE
                lPriceAfterAutomaticDiscount!!.visibility = View.GONE
                vAutomaticDiscount!!.visibility = View.GONE
                vPriceAfterAutomaticDiscount!!.visibility = View.GONE
                vClientPrice!!.visibility = View.GONE
                vUnitPriceWithVatLabel!!.setText(R.string.content_product_order_unit_price_with_vat_input_credit)
            }
            // Record-prices orders keep only the price input and the decided price row; quantity,
            // discount, total, comment and spinner rows are hidden.
            if ( mOrder!!.orderType!!.equals(MSMOrder.Types.RECORD_PRICES, true) ) {

	            vUnitPriceNoVatContainer!!.visibility = View.GONE
                vUnitPriceWithVatContainer!!.visibility = View.GONE
                vListPriceCalculator!!.visibility = View.GONE

	            vUnitPriceWithVatInputContainer!!.visibility = View.VISIBLE
                vUnitPriceWithVatLabel!!.setText(R.string.content_product_order_unit_price_with_vat_input_record_prices)

                vCommentContainer!!.visibility = View.GONE
                vQuantityContainer!!.visibility = View.GONE
                vQuantityOnShelfContainer!!.visibility = View.GONE
                vInstantDiscountContainer!!.visibility = View.GONE
                vAvailableDiscountContainer!!.visibility = View.GONE
                vDiscountPercentContainer!!.visibility = View.GONE
                vUnitPriceWithDiscountNoVatContainer!!.visibility = View.GONE
                vUnitPriceWithDiscountWithVatContainer!!.visibility = View.GONE
                vTotalNoVatContainer!!.visibility = View.GONE
                vTotalWithVatContainer!!.visibility = View.GONE
                vCloseotGoodContainer!!.visibility = View.GONE
                vUserReasonSpinner!!.visibility = View.GONE
                vQuantityTotalContainer!!.visibility = View.GONE
                vQuantityByBoxContainer!!.visibility = View.GONE
                vWarehouseInfoContainer!!.visibility = View.GONE
                vDecidedPriceContainer!!.visibility = View.VISIBLE
                vDecidedPriceLabel!!.setText(R.string.content_product_order_offer_price_label_record_prices)
                vClientPriceContainer!!.visibility = View.GONE
                lAutomaticDiscount!!.visibility = View.GONE
                lPriceAfterAutomaticDiscount!!.visibility = View.GONE
                vAutomaticDiscount!!.visibility = View.GONE
                vPriceAfterAutomaticDiscount!!.visibility = View.GONE
                vClientPrice!!.visibility = View.GONE

            }

	        // Blind inventory checks show the quantity with its own label, the barcode input and
	        // the inventory type input, and hide all price and discount rows.
	        if ( mOrder!!.orderType!!.equals(MSMOrder.Types.BLIND_INVENTORY_CHECK, true) ) {

		        vUnitPriceNoVatContainer!!.visibility = View.GONE
		        vUnitPriceWithVatContainer!!.visibility = View.GONE
		        vListPriceCalculator!!.visibility = View.GONE

		        vUnitPriceWithVatInputContainer!!.visibility = View.GONE

		        vCommentContainer!!.visibility = View.GONE
		        vQuantityContainer!!.visibility = View.VISIBLE
		        vQuantityLabel!!.setText(R.string.content_product_order_quantity_inventory)
		        vQuantityOnShelfContainer!!.visibility = View.GONE
		        vInstantDiscountContainer!!.visibility = View.GONE
		        vAvailableDiscountContainer!!.visibility = View.GONE
		        vDiscountPercentContainer!!.visibility = View.GONE
		        vUnitPriceWithDiscountNoVatContainer!!.visibility = View.GONE
		        vUnitPriceWithDiscountWithVatContainer!!.visibility = View.GONE
		        vTotalNoVatContainer!!.visibility = View.GONE
		        vTotalWithVatContainer!!.visibility = View.GONE
		        vCloseotGoodContainer!!.visibility = View.GONE
		        vUserReasonSpinner!!.visibility = View.GONE
		        vBarcodeContainer!!.visibility = View.VISIBLE
		        vInventoryTypeContainer!!.visibility = View.VISIBLE
		        vQuantityTotalContainer!!.visibility = View.GONE
		        vQuantityByBoxContainer!!.visibility = View.GONE
		        vWarehouseInfoContainer!!.visibility = View.GONE
		        vDecidedPriceContainer!!.visibility = View.GONE
		        vClientPriceContainer!!.visibility = View.GONE
                lAutomaticDiscount!!.visibility = View.GONE
                lPriceAfterAutomaticDiscount!!.visibility = View.GONE
                vAutomaticDiscount!!.visibility = View.GONE
                vPriceAfterAutomaticDiscount!!.visibility = View.GONE
                vClientPrice!!.visibility = View.GONE
	        }

            // This runs after the type blocks, so the config can hide the quantity row for every
            // order type.
            if ( !CRMConfig.getInstance(mContext!!).isEnableProductDetailsShowQuantity ) {
	            vQuantityContainer!!.visibility = View.GONE
            }

            // Merchandizing-first mode hides quantity, unit price and total rows whatever the
            // order type.
            if(CRMConfig.getInstance(mContext!!).isMerchandizingFirst){
                vQuantityContainer!!.visibility = View.GONE
                vUnitPriceNoVatContainer!!.visibility = View.GONE
                vUnitPriceWithVatContainer!!.visibility = View.GONE
                vTotalNoVatContainer!!.visibility = View.GONE
                vTotalWithVatContainer!!.visibility = View.GONE
            }

            // deposit == 1 shows the deposit row; updateTotalWithVat adds the matching deposit
            // amount to the total.
            if (mOProduct!!.deposit == 1)
                vDepositTaxContainer!!.visibility = View.VISIBLE
            else
                vDepositTaxContainer!!.visibility = View.GONE

            // Fills the now visible inputs from mOProduct, including the picker and the barcode
            // text.
            updateOrderUI(false, false)


        } catch (e: Exception) {
            AppLog.e(e)
        }

    }

    // Sets up the quantity picker and shows or hides the quantity containers depending on the order type
    private fun showOrderQuantity() {
        // Applied first; the degustation and blind inventory branches below replace it with 1.
        vQuantity!!.setStep(productOrderInputQtyStep)

        // With PRODUCT_DETAILS_IS_ORDER_STEP_STRICT on, disableInput(true) is called on the
        // picker; otherwise disableInput(false).
        if (CRMConfig.getInstance(mContext!!).getBoolean(CRMConfig.Params.PRODUCT_DETAILS_IS_ORDER_STEP_STRICT)) vQuantity!!.disableInput(true) else {
            vQuantity!!.disableInput(false)
        }

        // Each level tests one order type, ignoring case, and the first match sets the rows. A
        // type that matches none, such as credit or record-prices, leaves both containers as they
        // were.
        when (mOrder!!.orderType!!.equals(MSMOrder.Types.DEGUSTATION, true)) {
            true -> {
                vQuantityContainer!!.visibility = View.VISIBLE
                vQuantityTotalContainer!!.visibility = View.VISIBLE

                vQuantity!!.setStep(BigDecimal("1"))
            }
            false -> {

                when (mOrder!!.orderType!!.equals(MSMOrder.Types.ORDER, true)) {
                    true -> {
                        vQuantityContainer!!.visibility = View.VISIBLE
                        // The piece total row appears only when the picker counts packs, so the
                        // user can see the converted piece quantity.
                        vQuantityTotalContainer!!.visibility = if (isOrderInputQtyByPacks()) View.VISIBLE else View.GONE
                    }
                    false -> {

                        when (mOrder!!.orderType!!.equals(MSMOrder.Types.PRICE_OFFER, true)) {
                            true -> {
                                vQuantityContainer!!.visibility = View.GONE
                                vQuantityTotalContainer!!.visibility = View.GONE
                            }
                            false -> {

                                when (mOrder!!.orderType!!.equals(MSMOrder.Types.PRICES_CHANGE, true)) {
                                    true -> {
                                        vQuantityContainer!!.visibility = View.GONE
                                        vQuantityTotalContainer!!.visibility = View.GONE
                                    }
                                    false -> {

                                        when (mOrder!!.orderType!!.equals(MSMOrder.Types.PRODUCTS_RETURN, true)) {
                                            true -> {
                                                vQuantityContainer!!.visibility = View.VISIBLE
                                                vQuantityTotalContainer!!.visibility = if (isOrderInputQtyByPacks()) View.VISIBLE else View.GONE
                                            }
                                            false -> {

                                                when (mOrder!!.orderType!!.equals(MSMOrder.Types.SALES_REQUEST, true)) {
                                                    true -> {
                                                        vQuantityContainer!!.visibility = View.GONE
                                                        vQuantityTotalContainer!!.visibility = View.GONE
                                                    }
                                                    false -> {

                                                        when (mOrder!!.orderType!!.equals(MSMOrder.Types.TARE_LENDING, true)) {
                                                            true -> {
                                                                vQuantityContainer!!.visibility = View.VISIBLE
                                                                vQuantityTotalContainer!!.visibility = if (isOrderInputQtyByPacks()) View.VISIBLE else View.GONE
                                                            }
                                                            false -> {

                                                                when (mOrder!!.orderType!!.equals(MSMOrder.Types.TARE_RETURN, true)) {
                                                                    true -> {
                                                                        vQuantityContainer!!.visibility = View.VISIBLE
                                                                        vQuantityTotalContainer!!.visibility = if (isOrderInputQtyByPacks()) View.VISIBLE else View.GONE
                                                                    }
                                                                    false -> {

                                                                        when (mOrder!!.orderType!!.equals(MSMOrder.Types.REVALUATION, true)) {
                                                                            true -> {
                                                                                // Revaluation shows the picker but leaves the piece
                                                                                // total row as it was.
                                                                                vQuantityContainer!!.visibility = View.VISIBLE
                                                                            }
                                                                            false -> {

                                                                                when (mOrder!!.orderType!!.equals(MSMOrder.Types.EXCHANGE, true)) {
                                                                                    true -> {
                                                                                        vQuantityContainer!!.visibility = View.VISIBLE
                                                                                        vQuantityTotalContainer!!.visibility = if (isOrderInputQtyByPacks()) View.VISIBLE else View.GONE
                                                                                    }
                                                                                    false -> {

                                                                                        when (mOrder!!.orderType!!.equals(MSMOrder.Types.SALE, true)) {
                                                                                            true -> {
                                                                                                vQuantityContainer!!.visibility = View.VISIBLE
                                                                                                vQuantityTotalContainer!!.visibility = if (isOrderInputQtyByPacks()) View.VISIBLE else View.GONE
                                                                                            }
                                                                                            false -> {
                                                                                                if (mOrder!!.orderType!!.equals(MSMOrder.Types.BLIND_INVENTORY_CHECK, true)) {
                                                                                                    vQuantityContainer!!.visibility = View.VISIBLE
                                                                                                    vQuantityTotalContainer!!.visibility = if (isOrderInputQtyByPacks()) View.VISIBLE else View.GONE
                                                                                                    vQuantity!!.setStep(BigDecimal("1"))
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Fills the instant discount rows from mDiscounts. The percent is rounded half up to
     * PRODUCT_DISCOUNT_PERCENT_SCALE decimals, so 5.456 with a scale of 2 shows "5.46%", and any
     * discount comment is appended right after the sign.
     */
    private fun showInstantDiscount() {
        when (mDiscounts!!.hasType(MSMDiscount.Types.INSTANT)) {
            true -> {
                vInstantDiscountContainer!!.visibility = View.VISIBLE

                vInstantDiscountPercent!!.text =
                        mDiscounts!!.getDiscount(MSMDiscount.Types.INSTANT)!!
                                .setScale(CRMConfig.getInstance(activity!!.baseContext).getInt(CRMConfig.Params.PRODUCT_DISCOUNT_PERCENT_SCALE), RoundingMode.HALF_UP)
                                .toString() + "%"
                if (!AppString.isEmpty(mDiscounts!!.getComment(MSMDiscount.Types.INSTANT))) {
                    vInstantDiscountPercent!!.append(mDiscounts!!.getComment(MSMDiscount.Types.INSTANT))
                }

                when (CRMConfig.getInstance(activity!!.baseContext).getBoolean(CRMConfig.Params.PRODUCT_DETAILS_SHOW_INSTANT_DISCOUNT_PRICE_NO_VAT)) {
                    true -> {
                        vInstantDiscountPriceNoVatContainer!!.visibility = View.VISIBLE
                        // The discounted price without VAT is computed from the line's
                        // listPriceNoVat; the with-VAT row below uses listPrice.
                        vInstantDiscountPriceNoVat!!.text = CurrencyHelper.getString(
                                DiscountHelper.getPriceWithDiscount(mOProduct!!.listPriceNoVat!!, mDiscounts!!.getDiscount(MSMDiscount.Types.INSTANT)!!),
                                mOrder!!.currency, CRMConfig.getInstance(activity!!).isDetailedPricesEnabled())
                    }
                    false -> {
                        vInstantDiscountPriceNoVatContainer!!.visibility = View.GONE
                    }
                }

                when (CRMConfig.getInstance(activity!!.baseContext).getBoolean(CRMConfig.Params.PRODUCT_DETAILS_SHOW_INSTANT_DISCOUNT_PRICE_WITH_VAT)) {
                    true -> {
                        vInstantDiscountPriceWithVatContainer!!.visibility = View.VISIBLE
                        vInstantDiscountPriceWithVat!!.text = CurrencyHelper.getString(
                                DiscountHelper.getPriceWithDiscount(mOProduct!!.listPrice!!, mDiscounts!!.getDiscount(MSMDiscount.Types.INSTANT)!!),
                                mOrder!!.currency, CRMConfig.getInstance(activity!!).isDetailedPricesEnabled())
                    }
                    false -> {
                        vInstantDiscountPriceWithVatContainer!!.visibility = View.GONE
                    }
                }
            }
            false -> {
                // No instant discount hides the whole section, overriding the config switch read
                // in updateUI.
                vInstantDiscountContainer!!.visibility = View.GONE
            }
        }
    }

    // Shows or hides the available-discount price views and fills in their text.
    private fun showAvailableDiscount() {
        // Uses the discount available on request; each discounted price row has its own config
        // switch.
        if (mDiscounts!!.hasType(MSMDiscount.Types.AVAILABLE_FOR_REQUEST)) {
            vAvailableDiscountContainer!!.visibility = View.VISIBLE

            if (CRMConfig.getInstance(activity!!.baseContext).getBoolean(CRMConfig.Params.PRODUCT_DETAILS_SHOW_AVAILABLE_DISCOUNT_PRICE_NO_VAT)) {
                vAvailableDiscountPriceNoVatContainer!!.visibility = View.VISIBLE
                vAvailableDiscountPriceNoVat!!.text = CurrencyHelper.getString(
                        DiscountHelper.getPriceWithDiscount(
                                mOProduct!!.listPriceNoVat!!,
                                mDiscounts!!.getDiscount(MSMDiscount.Types.AVAILABLE_FOR_REQUEST)!!
                        ),
                        mOrder!!.currency, CRMConfig.getInstance(activity).isDetailedPricesEnabled()
                )
            } else {
                vAvailableDiscountPriceNoVatContainer!!.visibility = View.GONE
            }

            if (CRMConfig.getInstance(activity!!.baseContext).getBoolean(CRMConfig.Params.PRODUCT_DETAILS_SHOW_AVAILABLE_DISCOUNT_PRICE_WITH_VAT)) {
                vAvailableDiscountPriceWithVatContainer!!.visibility = View.VISIBLE
                vAvailableDiscountPriceWithVat!!.text = CurrencyHelper.getString(
                        DiscountHelper.getPriceWithDiscount(
                                mOProduct!!.listPrice!!,
                                mDiscounts!!.getDiscount(MSMDiscount.Types.AVAILABLE_FOR_REQUEST)!!
                        ),
                        mOrder!!.currency, CRMConfig.getInstance(activity).isDetailedPricesEnabled()
                )
            } else {
                vAvailableDiscountPriceWithVatContainer!!.visibility = View.GONE
            }
        } else {
            // Under MANTINGA_PRICES_SYSTEM the section stays visible even with no request discount
            // and shows only the amount set below.
            if (CRMConfig.getInstance(activity!!.baseContext).getBoolean(CRMConfig.Params.MANTINGA_PRICES_SYSTEM)) {
                vAvailableDiscountContainer!!.visibility = View.VISIBLE

                vAvailableDiscountPriceWithVatContainer!!.visibility = View.GONE
            } else {
                vAvailableDiscountContainer!!.visibility = View.GONE
            }
        }


        // Under MANTINGA_PRICES_SYSTEM the no-VAT price row is hidden whatever the branches above
        // set.
        if (CRMConfig.getInstance(activity!!.baseContext).getBoolean(CRMConfig.Params.MANTINGA_PRICES_SYSTEM)) {
            vAvailableDiscountPriceNoVatContainer!!.visibility = View.GONE
        }

        if (CRMConfig.getInstance(activity!!.baseContext).getBoolean(CRMConfig.Params.MANTINGA_PRICES_SYSTEM)) {
            // The percent view gets the pricebook max discount formatted as money; a failure is
            // only logged and the view keeps its old text.
            try {
                vAvailableDiscountPercent!!.text = CurrencyHelper.getString(
                        mPBProduct!!.pricebookProductMaxDiscount,
                        mOrder!!.currency, CRMConfig.getInstance(activity).isDetailedPricesEnabled()
                )
            } catch (e: Exception) {
                AppLog.e("vAvailableDiscountPercent e: " + e.toString())
            }
        }
    }

    // Shows or hides the discount and discounted unit price fields depending on the order type and CRM settings
    private fun showDiscountInput() {
        // Order types are tested in turn, ignoring case; a type not listed falls to the last
        // branch, which hides all three rows.
        when {
            this.mOrder!!.orderType!!.equals(MSMOrder.Types.DEGUSTATION, true) -> {
                this.vDiscountPercentContainer!!.visibility = View.GONE
                this.vUnitPriceWithDiscountNoVatContainer!!.visibility = View.GONE
                this.vUnitPriceWithDiscountWithVatContainer!!.visibility = View.GONE
            }
            this.mOrder!!.orderType!!.equals(MSMOrder.Types.ORDER, true) ||
                    this.mOrder!!.orderType!!.equals(MSMOrder.Types.PRODUCTS_RETURN, true) ||
                    this.mOrder!!.orderType!!.equals(MSMOrder.Types.REVALUATION, true) ||
                    this.mOrder!!.orderType!!.equals(MSMOrder.Types.EXCHANGE, true) ||
                    this.mOrder!!.orderType!!.equals(MSMOrder.Types.SALE, true) -> {
                // With at least one adjusted discount the percent is picked from a spinner of
                // those discounts instead of being typed.
                if(this.mDiscounts!!.getDiscountsCount(MSMDiscount.Types.ADJUSTED) >= 1) {
                    // Hide discount manual discount field if MANTINGA system enabled
                    if (CRMConfig.getInstance(activity!!.baseContext)!!.getBoolean(CRMConfig.Params.MANTINGA_PRICES_SYSTEM)) {
                        this.vDiscountPercentContainer!!.visibility = View.GONE
                    } else {
                        this.vDiscountPercentContainer!!.visibility = View.VISIBLE
                    }

                    this.vDiscountLable!!.text = this.resources.getString(R.string.content_product_order_discount_percent_spinner)
                    this.vDiscountPercent!!.visibility = View.GONE
                    this.vDiscountSpinner!!.visibility = View.VISIBLE

                    if(CRMConfig.getInstance(activity!!.baseContext)!!.getBoolean(CRMConfig.Params.WOLFAS_SPECIAL_DISCOUNT)) {
                        this.vDiscountPercent!!.visibility = View.GONE
                        this.vDiscountSpinner!!.visibility = View.VISIBLE
                        this.vDiscountPercentContainer!!.visibility = View.VISIBLE
                        // The tag marks the next selection as the setup one; the spinner listener
                        // then clears the tag and skips updateMantinga that one time.
                        this.vDiscountSpinner!!.tag = "discount_spinner"

                        this.vDiscountLable!!.text = this.resources.getString(R.string.content_product_order_discount_percent_spinner)

                        val adapter = KeyValueArrayAdapter(activity!!.baseContext, android.R.layout.simple_spinner_item)
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                        this.mDiscounts!!.getAdjustedDiscounts(adapter)
                        this.vDiscountSpinner!!.adapter = adapter
                    }
                     if (CRMConfig.getInstance(activity!!.baseContext)!!.getBoolean(CRMConfig.Params.PRODUCT_DETAILS_SHOW_UNIT_PRICE_WITH_DISCOUNT_NO_VAT)) {
                         if (CRMConfig.getInstance(activity!!.baseContext)!!.getBoolean(CRMConfig.Params.MANTINGA_PRICES_SYSTEM)) {
                             this.vUnitPriceWithDiscountNoVatContainer!!.visibility = View.GONE
                         } else {
                             this.vUnitPriceWithDiscountNoVatContainer!!.visibility = View.VISIBLE
                         }
                     } else {
                       this.vUnitPriceWithDiscountNoVatContainer!!.visibility = View.GONE
                     }
                    if (CRMConfig.getInstance(activity!!.baseContext)!!.getBoolean(CRMConfig.Params.PRODUCT_DETAILS_SHOW_UNIT_PRICE_WITH_DISCOUNT_WITH_VAT)) {
                        this.vUnitPriceWithDiscountWithVatContainer!!.visibility = View.VISIBLE
                    } else {
                        this.vUnitPriceWithDiscountWithVatContainer!!.visibility = View.GONE
                    }

                    // The adapter is filled again here whatever happened above, so the spinner
                    // ends up holding the adjusted discounts from this adapter.
                    val adapter = KeyValueArrayAdapter(activity!!.baseContext, android.R.layout.simple_spinner_item)
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                    this.mDiscounts!!.getAdjustedDiscounts(adapter)
                    this.vDiscountSpinner!!.adapter = adapter
                } else {
                    this.vDiscountPercentContainer!!.visibility = View.GONE
                    if(CRMConfig.getInstance(activity!!.baseContext)!!.getBoolean(CRMConfig.Params.WOLFAS_SPECIAL_DISCOUNT)) {
                        this.vDiscountPercent!!.visibility = View.GONE
                        this.vDiscountSpinner!!.visibility = View.VISIBLE
                        this.vDiscountPercentContainer!!.visibility = View.VISIBLE
                        this.vDiscountSpinner!!.tag = "discount_spinner"

                        val adapter = KeyValueArrayAdapter(activity!!.baseContext, android.R.layout.simple_spinner_item)
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

                        this.vDiscountLable!!.text = this.resources.getString(R.string.content_product_order_discount_percent_spinner)

                        this.mDiscounts!!.getAdjustedDiscounts(adapter)
                        this.vDiscountSpinner!!.adapter = adapter


                        // When there are no adjusted discounts to choose from, the spinner and its
                        // row stay hidden.
                        if( adapter.isEmpty )
                        {
                            this.vDiscountSpinner!!.visibility = View.GONE
                            this.vDiscountPercentContainer!!.visibility = View.GONE
                        }
                    }
                    this.vUnitPriceWithDiscountNoVatContainer!!.visibility = View.GONE
                    this.vUnitPriceWithDiscountWithVatContainer!!.visibility = View.GONE
                }
            }
            // Offer, prices-change and sales-request orders allow a typed discount only when a
            // discount is available on request and MANTINGA_PRICES_SYSTEM is off.
            this.mOrder!!.orderType!!.equals(MSMOrder.Types.PRICE_OFFER, true) -> {
                // Show discount field if there are available discounts and the MANTINGA system is not enabled
                if (this.mDiscounts!!.getDiscount(MSMDiscount.Types.AVAILABLE_FOR_REQUEST) != null &&
                    !CRMConfig.getInstance(activity!!.baseContext)!!.getBoolean(CRMConfig.Params.MANTINGA_PRICES_SYSTEM)) {
                    this.vDiscountPercentContainer!!.visibility = View.VISIBLE
                } else {
                    this.vDiscountPercentContainer!!.visibility = View.GONE
                }

                // Show the unit price with discount without VAT if the option is enabled and the MANTINGA system is not enabled
                if (CRMConfig.getInstance(activity!!.baseContext)!!.getBoolean(CRMConfig.Params.PRODUCT_DETAILS_SHOW_UNIT_PRICE_WITH_DISCOUNT_NO_VAT) &&
                    !CRMConfig.getInstance(activity!!.baseContext)!!.getBoolean(CRMConfig.Params.MANTINGA_PRICES_SYSTEM)) {
                    this.vUnitPriceWithDiscountNoVatContainer!!.visibility = View.VISIBLE
                } else {
                    this.vUnitPriceWithDiscountNoVatContainer!!.visibility = View.GONE
                }

                // Show the unit price with discount with VAT if the option is enabled
                if (CRMConfig.getInstance(activity!!.baseContext)!!.getBoolean(CRMConfig.Params.PRODUCT_DETAILS_SHOW_UNIT_PRICE_WITH_DISCOUNT_WITH_VAT)) {
                    this.vUnitPriceWithDiscountWithVatContainer!!.visibility = View.VISIBLE
                } else {
                    this.vUnitPriceWithDiscountWithVatContainer!!.visibility = View.GONE
                }
            }
            this.mOrder!!.orderType!!.equals(MSMOrder.Types.PRICES_CHANGE, true) -> {
                // Show discount field if there are available discounts and the MANTINGA system is not enabled
                if (this.mDiscounts!!.getDiscount(MSMDiscount.Types.AVAILABLE_FOR_REQUEST) != null &&
                        !CRMConfig.getInstance(activity!!.baseContext)!!.getBoolean(CRMConfig.Params.MANTINGA_PRICES_SYSTEM)) {
                    this.vDiscountPercentContainer!!.visibility = View.VISIBLE
                } else {
                    this.vDiscountPercentContainer!!.visibility = View.GONE
                }

                // Show the unit price with discount without VAT if the option is enabled and the MANTINGA system is not enabled
                if (CRMConfig.getInstance(activity!!.baseContext)!!.getBoolean(CRMConfig.Params.PRODUCT_DETAILS_SHOW_UNIT_PRICE_WITH_DISCOUNT_NO_VAT) &&
                        !CRMConfig.getInstance(activity!!.baseContext)!!.getBoolean(CRMConfig.Params.MANTINGA_PRICES_SYSTEM)) {
                    this.vUnitPriceWithDiscountNoVatContainer!!.visibility = View.VISIBLE
                } else {
                    this.vUnitPriceWithDiscountNoVatContainer!!.visibility = View.GONE
                }

                // Show the unit price with discount with VAT if the option is enabled
                if (CRMConfig.getInstance(activity!!.baseContext)!!.getBoolean(CRMConfig.Params.PRODUCT_DETAILS_SHOW_UNIT_PRICE_WITH_DISCOUNT_WITH_VAT)) {
                    this.vUnitPriceWithDiscountWithVatContainer!!.visibility = View.VISIBLE
                } else {
                    this.vUnitPriceWithDiscountWithVatContainer!!.visibility = View.GONE
                }
            }
            this.mOrder!!.orderType!!.equals(MSMOrder.Types.SALES_REQUEST, true) -> {
                // Show discount field if there are available discounts and the MANTINGA system is not enabled
                if (this.mDiscounts!!.getDiscount(MSMDiscount.Types.AVAILABLE_FOR_REQUEST) != null &&
                    !CRMConfig.getInstance(activity!!.baseContext)!!.getBoolean(CRMConfig.Params.MANTINGA_PRICES_SYSTEM)) {
                    this.vDiscountPercentContainer!!.visibility = View.VISIBLE
                } else {
                    this.vDiscountPercentContainer!!.visibility = View.GONE
                }

                // Show the unit price with discount without VAT if the option is enabled and the MANTINGA system is not enabled
                if (CRMConfig.getInstance(activity!!.baseContext)!!.getBoolean(CRMConfig.Params.PRODUCT_DETAILS_SHOW_UNIT_PRICE_WITH_DISCOUNT_NO_VAT) &&
                    !CRMConfig.getInstance(activity!!.baseContext)!!.getBoolean(CRMConfig.Params.MANTINGA_PRICES_SYSTEM)) {
                    this.vUnitPriceWithDiscountNoVatContainer!!.visibility = View.VISIBLE
                } else {
                    this.vUnitPriceWithDiscountNoVatContainer!!.visibility = View.GONE
                }

                // Show the unit price with discount with VAT if the option is enabled
                if (CRMConfig.getInstance(activity!!.baseContext)!!.getBoolean(CRMConfig.Params.PRODUCT_DETAILS_SHOW_UNIT_PRICE_WITH_DISCOUNT_WITH_VAT)) {
                    this.vUnitPriceWithDiscountWithVatContainer!!.visibility = View.VISIBLE
                } else {
                    this.vUnitPriceWithDiscountWithVatContainer!!.visibility = View.GONE
                }
            }
            // Tare lending shows the percent row unless MANTINGA_PRICES_SYSTEM is on, and never
            // shows the discounted price rows.
            this.mOrder!!.orderType!!.equals(MSMOrder.Types.TARE_LENDING, true) -> {
                // Show the manual discount box only if the MANTINGA system option is disabled
                if (CRMConfig.getInstance(activity!!.baseContext)!!.getBoolean(CRMConfig.Params.MANTINGA_PRICES_SYSTEM)) {
                    this.vDiscountPercentContainer!!.visibility = View.GONE
                } else {
                    this.vDiscountPercentContainer!!.visibility = View.VISIBLE
                }

                this.vUnitPriceWithDiscountNoVatContainer!!.visibility = View.GONE
                this.vUnitPriceWithDiscountWithVatContainer!!.visibility = View.GONE
            }
            this.mOrder!!.orderType!!.equals(MSMOrder.Types.TARE_RETURN, true) -> {
                // Hide all discount related fields if TARE_RETURN order
                this.vDiscountPercentContainer!!.visibility = View.GONE
                this.vUnitPriceWithDiscountNoVatContainer!!.visibility = View.GONE
                this.vUnitPriceWithDiscountWithVatContainer!!.visibility = View.GONE
            }
            else -> {
                this.vDiscountPercentContainer!!.visibility = View.GONE
                this.vUnitPriceWithDiscountNoVatContainer!!.visibility = View.GONE
                this.vUnitPriceWithDiscountWithVatContainer!!.visibility = View.GONE
            }
        }
    }

    // Decides which order total rows and automatic discount rows are visible,
    // based on the type of the current order.
    private fun showOrderTotal() {
        // Degustation, offer, prices-change and sales-request orders hide both totals; order,
        // return, tare lending, tare return, revaluation, exchange and sale orders follow the two
        // total switches; any other type hides both.
        if (mOrder!!.orderType!!.equals(MSMOrder.Types.DEGUSTATION, true)) {
            vTotalNoVatContainer!!.visibility = View.GONE
            vTotalWithVatContainer!!.visibility = View.GONE
        } else if (mOrder!!.orderType!!.equals(MSMOrder.Types.ORDER, true)) {
            if (CRMConfig.getInstance(activity.baseContext).getBoolean(CRMConfig.Params.PRODUCT_DETAILS_SHOW_TOTAL_NO_VAT)) {
                vTotalNoVatContainer!!.visibility = View.VISIBLE
            } else {
                vTotalNoVatContainer!!.visibility = View.GONE
            }
            if (CRMConfig.getInstance(activity.baseContext).getBoolean(CRMConfig.Params.PRODUCT_DETAILS_SHOW_TOTAL_WITH_VAT)) {
                vTotalWithVatContainer!!.visibility = View.VISIBLE
            } else {
                vTotalWithVatContainer!!.visibility = View.GONE
            }
        } else if (mOrder!!.orderType!!.equals(MSMOrder.Types.PRICE_OFFER, true)) {
            vTotalNoVatContainer!!.visibility = View.GONE
            vTotalWithVatContainer!!.visibility = View.GONE
        } else if (mOrder!!.orderType!!.equals(MSMOrder.Types.PRICES_CHANGE, true)) {
            vTotalNoVatContainer!!.visibility = View.GONE
            vTotalWithVatContainer!!.visibility = View.GONE
        } else if (mOrder!!.orderType!!.equals(MSMOrder.Types.PRODUCTS_RETURN, true)) {
            if (CRMConfig.getInstance(activity.baseContext).getBoolean(CRMConfig.Params.PRODUCT_DETAILS_SHOW_TOTAL_NO_VAT)) {
                vTotalNoVatContainer!!.visibility = View.VISIBLE
            } else {
                vTotalNoVatContainer!!.visibility = View.GONE
            }
            if (CRMConfig.getInstance(activity.baseContext).getBoolean(CRMConfig.Params.PRODUCT_DETAILS_SHOW_TOTAL_WITH_VAT)) {
                vTotalWithVatContainer!!.visibility = View.VISIBLE
            } else {
                vTotalWithVatContainer!!.visibility = View.GONE
            }
        } else if (mOrder!!.orderType!!.equals(MSMOrder.Types.SALES_REQUEST, true)) {
            vTotalNoVatContainer!!.visibility = View.GONE
            vTotalWithVatContainer!!.visibility = View.GONE
        } else if (mOrder!!.orderType!!.equals(MSMOrder.Types.TARE_LENDING, true)) {
            if (CRMConfig.getInstance(activity.baseContext).getBoolean(CRMConfig.Params.PRODUCT_DETAILS_SHOW_TOTAL_NO_VAT)) {
                vTotalNoVatContainer!!.visibility = View.VISIBLE
            } else {
                vTotalNoVatContainer!!.visibility = View.GONE
            }
            if (CRMConfig.getInstance(activity.baseContext).getBoolean(CRMConfig.Params.PRODUCT_DETAILS_SHOW_TOTAL_WITH_VAT)) {
                vTotalWithVatContainer!!.visibility = View.VISIBLE
            } else {
                vTotalWithVatContainer!!.visibility = View.GONE
            }
        } else if (mOrder!!.orderType!!.equals(MSMOrder.Types.TARE_RETURN, true)) {
            if (CRMConfig.getInstance(activity.baseContext).getBoolean(CRMConfig.Params.PRODUCT_DETAILS_SHOW_TOTAL_NO_VAT)) {
                vTotalNoVatContainer!!.visibility = View.VISIBLE
            } else {
                vTotalNoVatContainer!!.visibility = View.GONE
            }
            if (CRMConfig.getInstance(activity.baseContext).getBoolean(CRMConfig.Params.PRODUCT_DETAILS_SHOW_TOTAL_WITH_VAT)) {
                vTotalWithVatContainer!!.visibility = View.VISIBLE
            } else {
                vTotalWithVatContainer!!.visibility = View.GONE
            }
        } else if (mOrder!!.orderType!!.equals(MSMOrder.Types.REVALUATION, true)) {
            if (CRMConfig.getInstance(activity.baseContext).getBoolean(CRMConfig.Params.PRODUCT_DETAILS_SHOW_TOTAL_NO_VAT)) {
                vTotalNoVatContainer!!.visibility = View.VISIBLE
            } else {
                vTotalNoVatContainer!!.visibility = View.GONE
            }
            if (CRMConfig.getInstance(activity.baseContext).getBoolean(CRMConfig.Params.PRODUCT_DETAILS_SHOW_TOTAL_WITH_VAT)) {
                vTotalWithVatContainer!!.visibility = View.VISIBLE
            } else {
                vTotalWithVatContainer!!.visibility = View.GONE
            }
        } else if (mOrder!!.orderType!!.equals(MSMOrder.Types.EXCHANGE, true)) {
            if (CRMConfig.getInstance(activity.baseContext).getBoolean(CRMConfig.Params.PRODUCT_DETAILS_SHOW_TOTAL_NO_VAT)) {
                vTotalNoVatContainer!!.visibility = View.VISIBLE
            } else {
                vTotalNoVatContainer!!.visibility = View.GONE
            }
            if (CRMConfig.getInstance(activity.baseContext).getBoolean(CRMConfig.Params.PRODUCT_DETAILS_SHOW_TOTAL_WITH_VAT)) {
                vTotalWithVatContainer!!.visibility = View.VISIBLE
            } else {
                vTotalWithVatContainer!!.visibility = View.GONE
            }
        } else if (mOrder!!.orderType!!.equals(MSMOrder.Types.SALE, true)) {
            if (CRMConfig.getInstance(activity.baseContext).getBoolean(CRMConfig.Params.PRODUCT_DETAILS_SHOW_TOTAL_NO_VAT)) {
                vTotalNoVatContainer!!.visibility = View.VISIBLE
            } else {
                vTotalNoVatContainer!!.visibility = View.GONE
            }
            if (CRMConfig.getInstance(activity.baseContext).getBoolean(CRMConfig.Params.PRODUCT_DETAILS_SHOW_TOTAL_WITH_VAT)) {
                vTotalWithVatContainer!!.visibility = View.VISIBLE
            } else {
                vTotalWithVatContainer!!.visibility = View.GONE
            }
        } else {
            vTotalWithVatContainer!!.visibility = View.GONE
            vTotalNoVatContainer!!.visibility = View.GONE
        }

        // Forces the automatic discount rows visible; the automatic discount block that
        // initOrderUI runs afterwards can hide them again.
        if (CRMConfig.getInstance(activity.baseContext).getBoolean(CRMConfig.Params.VOLFAS_ALLOW_EMPTY_COMMENT)) {
            lAutomaticDiscount!!.visibility = View.VISIBLE
            lPriceAfterAutomaticDiscount!!.visibility = View.VISIBLE
        }
    }

    /**
     * Attaches the listeners that turn input into changes on mOProduct. Most text watchers act
     * only while their view is focused, so the setText calls in updateOrderUI do not feed back
     * into the model. Each listener marks the line with setDataChange and refreshes through
     * updateOrderUI, and several also update the host activity's list and totals.
     */
    private fun addInputListeners() {

        // 2.  Iveding kaina su PVM, be nuolaidu
        vUnitPriceWithVatInput!!.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            // Text set by updateOrderUI arrives while the field is unfocused, so it does not
            // change the model here.
            override fun afterTextChanged(s: Editable) {
                if (vUnitPriceWithVatInput!!.isFocused) {
                    if (CRMConfig.getInstance(activity.baseContext).getBoolean(CRMConfig.Params.PRODUCT_DETAILS_SHOW_UNIT_PRICE_WITH_DISCOUNT_WITH_VAT)) {
                        // With BOSLITA_PRICES_SYSTEM the typed price is divided by 1.21 at four
                        // decimals, so "12.10" stores 10.0000 as listPriceNoVat; unparseable text
                        // falls back to the pricebook list price divided by 1.21 at two decimals.
                        if (CRMConfig.getInstance(activity).getBoolean(CRMConfig.Params.BOSLITA_PRICES_SYSTEM)) {
                            if (AppNumber.isNumeric(AppNumber.validateDot(s.toString()))) {
                                mOProduct!!.listPriceNoVat = (BigDecimal(AppNumber.validateDot(s.toString())).divide(BigDecimal(1.21), 4, RoundingMode.HALF_UP))
                                // setVat is called with the line's own taxVat after every price
                                // change, in each branch.
                                mOProduct!!.setVat(mOProduct!!.taxVat!!)
                            } else {
                                mOProduct!!.listPriceNoVat = (mPBProduct!!.pricebookProductListPrice!!.divide(BigDecimal(1.21),2, RoundingMode.HALF_UP))
                                mOProduct!!.setVat(mOProduct!!.taxVat!!)
                            }
                        } else {
                            if (AppNumber.isNumeric(AppNumber.validateDot(s.toString()))) {
                                // Otherwise the typed number is stored as listPriceNoVat
                                // unchanged, and unparseable text restores the pricebook list
                                // price.
                                mOProduct!!.listPriceNoVat = (BigDecimal((AppNumber.validateDot(s.toString()))))
                                mOProduct!!.setVat(mOProduct!!.taxVat!!)
                            } else {
                                mOProduct!!.listPriceNoVat = (mPBProduct!!.pricebookProductListPrice)
                                mOProduct!!.setVat(mOProduct!!.taxVat!!)
                            }
                        }
                    } else {
                        if (AppNumber.isNumeric(AppNumber.validateDot(s.toString()))) {
                            mOProduct!!.listPriceNoVat = (BigDecimal((AppNumber.validateDot(s.toString()))))
                            mOProduct!!.setVat(mOProduct!!.taxVat!!)
                        } else {
                            mOProduct!!.listPriceNoVat = (mPBProduct!!.pricebookProductListPrice)
                            mOProduct!!.setVat(mOProduct!!.taxVat!!)
                        }
                    }

                    mOProduct!!.setDataChange()
                    updateOrderUI(false,false)

                    // A record-prices line gets quantity 1 as soon as a price is typed, and the
                    // host list is updated to show it.
                    if (mOrder!!.orderType!!.equals(MSMOrder.Types.RECORD_PRICES,true)) {
                        vQuantity!!.setValue(BigDecimal("1"))

                        mOProduct!!.setQuantity("1")
                        if (activity is ProductsActivity) {
                            (activity as ProductsActivity).updateQuantityOfListItem(mOProduct!!.productID,"1","1")

                        } else if (activity is OrderActivity) {

                            (activity as OrderActivity).updateDetailsOfListItem(mOProduct!!.productID,mOProduct!!)
                            (activity as OrderActivity).updateOrderTotals()
                        }
                    }
                }

                // Computes the discount implied by the text against a reference price, ((reference
                // − text) / reference) × 100, whether or not the field has focus. With reference
                // 10 and "8" this gives 20.0, shown as "20.0 %". Under BOSLITA_PRICES_SYSTEM the
                // reference is the list price times 1.21 at two decimals. Text that does not parse
                // shows "---".
                if (_showJungentDiscount) {
                    try {

                        val priceBasedInDiscount: BigDecimal
                        if (CRMConfig.getInstance(activity).getBoolean(CRMConfig.Params.BOSLITA_PRICES_SYSTEM)) {
                            priceBasedInDiscount = mPBProduct!!.pricebookProductListPrice!!.multiply(BigDecimal(1.21)).setScale(2,RoundingMode.HALF_UP)
                        } else {
                            priceBasedInDiscount = mPBProduct!!.pricebookProductListPrice!!
                        }
                        val pfloat = priceBasedInDiscount.toFloat()
                        val floatNuolaida = ((pfloat - java.lang.Float.parseFloat(s.toString())) / pfloat) * 100
                        appliedDiscount = BigDecimal(floatNuolaida.toString())
                        // Rounds to five decimals through a double: 12.3456789 becomes 1234568 and
                        // then 12.34568.
                        var rTest = Math.round((appliedDiscount!!.toDouble() * 100000))
                        var dTest: Double = rTest.toDouble()
                        dTest = (dTest / 100000).toDouble()

                        try {
                            appliedDiscount = BigDecimal(dTest.toString())
                            if (appliedDiscount.toString() == "-Infinity" || appliedDiscount.toString() == "NaN") {
                                vDiscountPercentage!!.text =getString(R.string.content_product_discount_inapplicable)
                            } else {
                                vDiscountPercentage!!.setText(appliedDiscount.toString() + " %")
                                mOProduct!!.productDiscountPercentForJungent = (appliedDiscount)
                            }
                        } catch (e: Exception) {
                            vDiscountPercentage!!.text = "---"
                        }

                    } catch (e: Exception) {
                        vDiscountPercentage!!.setText("---")
                    }

                }


            }
        })

        vDiscountInput!!.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            // Accepts a typed percent only when it is strictly between 0 and 100: "15" stores 15,
            // while "0", "100" and non-numeric text store zero. The host order list and totals are
            // refreshed straight away.
            override fun afterTextChanged(s: Editable) {
                val input =vDiscountInput!!.text.toString()
                if (vDiscountInput!!.isFocused) {
                    // set discount
                    if (input.toDoubleOrNull() != null && input.toDouble() > 0 && input.toDouble() < 100) {
                        mOProduct!!.productDiscountPercent = (BigDecimal(vDiscountInput!!.text.toString()))
                    } else {
                        mOProduct!!.productDiscountPercent =(BigDecimal.ZERO)

                    }
                    mOProduct!!.setDataChange()

                    // update UI
                    if (activity is OrderActivity) {
                        (activity as OrderActivity).updateDetailsOfListItem(mOProduct!!.productID,mOProduct!!)
                        (activity as OrderActivity).updateOrderTotals()
                    }
                    updateOrderUI(false,false)

                }
            }
        })

        // 12. produkto barkodas
        vBarcodeInput!!.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            // Manual barcode edits set the quantity to the number of comma-separated entries:
            // "A,B" gives 2, while empty text or "," gives 0.
            override fun afterTextChanged(s: Editable) {
                if (vBarcodeInput!!.isFocused) {
                    smScannedBarcode = ""
                    val value: String
                    val barcodeValue = s.toString()
                    val count = barcodeValue.length - barcodeValue.replace(",", "").length
                    value = (if (barcodeValue.replace(",", "").length == 0) 0 else count + 1).toString()

                    // nustatom kiekius
                    vQuantity!!.setValue(BigDecimal(value))
                    mOProduct!!.setQuantity(value)

                    // atnaujinam posta
                    if (activity is ProductsActivity) {
                        (activity as ProductsActivity).updateQuantityOfListItem(mOProduct!!.productID,value,value)
                    } else if (activity is OrderActivity) {

                        (activity as OrderActivity).updateDetailsOfListItem(mOProduct!!.productID,mOProduct!!)
                        (activity as OrderActivity).updateOrderTotals()
                    }

                    // atnaujinam irasa
                    mOProduct!!.inventoryBarcode  = (barcodeValue)
                    mOProduct!!.setDataChange()
                    // Passing true keeps updateOrderUI from rewriting the barcode field while the
                    // user is typing in it.
                    updateOrderUI(true,false)
                }
            }
        })

        // 7. Atsargu zyminiu tipo imetimas
        vInventoryTypeInput!!.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                // Stores the typed inventory type only while the field is focused.
                if (vInventoryTypeInput!!.isFocused) {
                    mOProduct!!.inventoryType = (s.toString())
                    mOProduct!!.setDataChange()

                    // update UI
                    updateOrderUI(false,false)
                }
            }
        })

        // 4. Kiekis
        vQuantity!!.addValueChangedListener(object : NumberPickerView.ValueWatcher {
            // Converts the picker value into pieces and packs and stores both on the line.
            override fun onValueChanged(value: String) {
                var iteratedValue = BigDecimal(value)
                // A "0" arriving while the line has no quantity yet is ignored, so clearing an
                // empty picker does not create a zero line.
                if (value.equals("0", ignoreCase = true)) {
                    if (mOProduct!!.quantity == null) {
                        return
                    }
                }
                // Returns when the value equals the stored one, which stops the loop when
                // updateOrderUI sets the picker. BigDecimal equality includes scale, so 2 and 2.00
                // count as different.
                if (iteratedValue == (if (isOrderInputQtyByPacks()) mOProduct!!.quantityPacks else mOProduct!!.quantity)) {
                    return
                }

                val qtyPack: BigDecimal = productQtyInPack
                val countedQty: BigDecimal
                if (isOrderInputQtyByPacks()) {
                    // By packs: pieces = packs × pack size, so 3 × 12 gives 36.
                    countedQty = iteratedValue.times(qtyPack)
                } else {
                    // entered value is the quantity itself, packs are derived from it
                    countedQty = iteratedValue
                    // By pieces the packs figure is derived at three decimals, rounded half even:
                    // 10 pieces with a pack of 12 gives 0.833.
                    iteratedValue = iteratedValue.divide(qtyPack,3, BigDecimal.ROUND_HALF_EVEN)
                }

                // update model
                mOProduct!!.setQuantity(countedQty.toString())
                mOProduct!!.setQuantityPacks(iteratedValue.toString())
                mOProduct!!.setDataChange()

                if (mOrder!!.orderType!!.equals(MSMOrder.Types.BLIND_INVENTORY_CHECK,true)) {
                    // Blind inventory lines store a zero price with every quantity change.
                    mOProduct!!.setUnitPriceWithVat("0", BigDecimal.ZERO)
                }

                if (activity is ProductsActivity) {

                    try {
                        // Trailing zeros are stripped for the list, so 36.000 is sent as "36".
                        val quantity = mOProduct!!.quantity!!.stripTrailingZeros().toPlainString()
                        val quantityPacks = mOProduct!!.quantityPacks!!.stripTrailingZeros().toPlainString()


                        (activity as ProductsActivity).updateQuantityOfListItem(mOProduct!!.productID,quantity,quantityPacks)
                    } catch (e: NullPointerException) {
                        // A NullPointerException here only skips the list update.
                        AppLog.e(e)
                    }

                } else if (activity is OrderActivity) {

                    (activity as OrderActivity).updateDetailsOfListItem(mOProduct!!.productID,mOProduct!!)
                    (activity as OrderActivity).updateOrderTotals()
                }

                // The no-VAT total and the MANTINGA check run only for edits made in the picker
                // itself.
                if (vQuantity!!.isFocused) {
                    updateTotalNoVat()
                    // atnaujinam mantinga, jei reikia
                    if (CRMConfig.getInstance(activity.baseContext).getBoolean(CRMConfig.Params.MANTINGA_PRICES_SYSTEM)) {
                        updateMantinga()
                    }
                }

                if (vQuantityTotalText != null) {
                    vQuantityTotalText!!.text = (countedQty.toString())
                }
                // true, true keeps updateOrderUI from resetting the picker or the barcode text
                // while the user edits the quantity.
                updateOrderUI(true,true)

            }
        })

        // 4. Kiekis parduotuveje
        vQuantityOnShelf!!.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            // An empty field is ignored while no shelf quantity is stored; otherwise empty text
            // counts as zero.
            override fun afterTextChanged(s: Editable) {
                if (s.toString().isEmpty()) {
                    if (mOProduct!!.quantityOnShelf == null) {
                        return
                    }
                }

                // A value equal to the stored one returns early; BigDecimal equality includes
                // scale, so 3 and 3.0 count as different.
                var value: BigDecimal?

                value =
                        if (s.toString().isEmpty()) {
                            BigDecimal.ZERO
                        } else {
                            BigDecimal(AppNumber.validateDot(s.toString()))
                        }

                // jei tas pats kiekis, tai niekur neisidedam
                if (value == mOProduct!!.quantityOnShelf) {
                    return
                }

                // Formuojam modeli
                if (vQuantityOnShelf!!.isFocused) {
                    // Stored only while focused, so updateOrderUI's own setText does not count as
                    // an edit.
                    mOProduct!!.quantityOnShelf = (value)
                    mOProduct!!.setDataChange()

                    updateOrderUI(false,false)

                    // atnaujinam mantinga, jei reikia
                    if (CRMConfig.getInstance(activity.baseContext).getBoolean(CRMConfig.Params.MANTINGA_PRICES_SYSTEM)) {
                        updateMantinga()
                    }
                }
            }

        })

        vDiscountPercent!!.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            // Stores a typed discount percent. Order and the return, revaluation, exchange and
            // sale types take any number unflagged; offer, prices-change and sales-request orders
            // compare it with the discount available on request and set isDiscountExceeded when it
            // is higher, storing it either way: with a limit of 10, typing 12 stores 12 and flags
            // the line. Other types keep their old percent, and non-numeric text clears it.
            override fun afterTextChanged(s: Editable) {
                if (vDiscountPercent!!.isFocused && mDiscounts != null) {
                    if (AppNumber.isNumeric(s.toString())) {
                        //  Pardavimas
                        if (mOrder!!.orderType!!.equals(MSMOrder.Types.ORDER, true)) {
                            mOProduct!!.setDiscountPercent(s.toString())
                            mOProduct!!.isDiscountExceeded = (false)
                        }  // Pasiulymai
                        else if (mOrder!!.orderType!!.equals(MSMOrder.Types.PRICE_OFFER, true)) {
                            if (BigDecimal(s.toString()).compareTo(mDiscounts!!.getDiscount(MSMDiscount.Types.AVAILABLE_FOR_REQUEST)) <= 0) {
                                mOProduct!!.setDiscountPercent(s.toString())
                                mOProduct!!.isDiscountExceeded = (false)
                            } else {
                                mOProduct!!.setDiscountPercent(s.toString())
                                mOProduct!!.isDiscountExceeded = (true)
                            }
                        }  //    Klientu kainos keitimu
                        else if (mOrder!!.orderType!!.equals(MSMOrder.Types.PRICES_CHANGE, true)) {
                            if (BigDecimal(s.toString()).compareTo(mDiscounts!!.getDiscount(MSMDiscount.Types.AVAILABLE_FOR_REQUEST)) <= 0) {
                                mOProduct!!.setDiscountPercent(s.toString())
                                mOProduct!!.isDiscountExceeded = (false)
                            } else {
                                mOProduct!!.setDiscountPercent(s.toString())
                                mOProduct!!.isDiscountExceeded = (true)
                            }
                        }  //    Prekes aisles (nuoleidos)
                        else if (mOrder!!.orderType!!.equals(MSMOrder.Types.SALES_REQUEST, true)) {
                            if (BigDecimal(s.toString()).compareTo(mDiscounts!!.getDiscount(MSMDiscount.Types.AVAILABLE_FOR_REQUEST)) <= 0) {
                                mOProduct!!.setDiscountPercent(s.toString())
                                mOProduct!!.isDiscountExceeded = (false)
                            } else {
                                mOProduct!!.setDiscountPercent(s.toString())
                                mOProduct!!.isDiscountExceeded = (true)
                            }
                        }  //    Prekes grazinimas
                        else if (mOrder!!.orderType!!.equals(MSMOrder.Types.PRODUCTS_RETURN, true)) {
                            mOProduct!!.setDiscountPercent(s.toString())
                            mOProduct!!.isDiscountExceeded = (false)
                        }  //    Perkainojimas
                        else if (mOrder!!.orderType!!.equals(MSMOrder.Types.REVALUATION, true)) {
                            mOProduct!!.setDiscountPercent(s.toString())
                            mOProduct!!.isDiscountExceeded =(false)
                        }  //    Komplektu keitimas
                        else if (mOrder!!.orderType!!.equals(MSMOrder.Types.EXCHANGE, true)) {
                            mOProduct!!.setDiscountPercent(s.toString())
                            mOProduct!!.isDiscountExceeded =(false)
                        }  //    Pardavimas
                        else if (mOrder!!.orderType!!.equals(MSMOrder.Types.SALE, true)) {
                            mOProduct!!.setDiscountPercent(s.toString())
                            mOProduct!!.isDiscountExceeded =(false)
                        }
                    } else {
                        mOProduct!!.setDiscountPercent("")
                    }
                    updateOrderUI(false,false)
                    // atnaujinam mantinga, jei reikia
                    if (CRMConfig.getInstance(activity.baseContext).getBoolean(CRMConfig.Params.MANTINGA_PRICES_SYSTEM)) {
                        updateMantinga()
                    }
                } else {
                    // Losing focus clears any error shown on the field.
                    vDiscountPercent!!.setError(null)
                }
            }
        })

        // The decided price input gets this watcher only under MANTINGA_PRICES_SYSTEM;
        // record-prices orders get the simpler watcher below, and other setups get none.
        if (CRMConfig.getInstance(activity.baseContext).getBoolean(CRMConfig.Params.MANTINGA_PRICES_SYSTEM)) {
            // Ivesta kaina
            vDecidedPrice!!.addTextChangedListener(object : TextWatcher {
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                }

                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                }

                override fun afterTextChanged(s: Editable) {
                    // Every change, focused or not, marks the line changed.
                    val finalPrice = AppNumber.validateDot(s.toString()) ?: "0"
                    mOProduct!!.setDataChange()

                    // Limits are checked only for typed input on orders other than ORDER. Example
                    // with listPriceNoVat 10 and max discount 7: 8 passes; 6 passes only if a
                    // general sale price of 6 or less is set; 11 is flagged.
                    if (vDecidedPrice!!.isFocused && !mOrder!!.orderType!!.equals(MSMOrder.Types.ORDER, true)) {
                        mOProduct!!.userPrice =(BigDecimal(finalPrice))

                        // Within limits means no higher than the list price without VAT and no
                        // lower than pricebookProductMaxDiscount, when that is set. A price at or
                        // above the general sale price and not above the list price is also not
                        // flagged. Any other price marks the line as exceeding.
                        if (mOProduct!!.userPrice!!.compareTo(mOProduct!!.listPriceNoVat) <= 0
                                && (mPBProduct!!.pricebookProductMaxDiscount == null || mOProduct!!.userPrice!!.compareTo(mPBProduct!!.pricebookProductMaxDiscount) >= 0)) {
                            mOProduct!!.isDiscountExceeded =(false)
                        }  // Virsija leistina
                        else if (mPBProduct!!.pricebookProductGeneralSale != null && mOProduct!!.userPrice!!.compareTo(mPBProduct!!.pricebookProductGeneralSale) >= 0 && mOProduct!!.userPrice!!.compareTo(mOProduct!!.listPriceNoVat) <= 0) {
                            mOProduct!!.isDiscountExceeded = (false)
                        } else {
                            mOProduct!!.isDiscountExceeded = (true)
                        }

                        // atnaujinam ekrano UI
                        updateOrderUI(false,false)

                        // atnaujinam mantinga, jei reikia
                        if (CRMConfig.getInstance(activity.baseContext).getBoolean(CRMConfig.Params.MANTINGA_PRICES_SYSTEM)) {
                            updateMantinga()
                        }
                    } else if (!mOrder!!.orderType!!.equals(MSMOrder.Types.ORDER, true)) {
                        if (AppNumber.validateDot(s.toString()) != null) {
                            mOProduct!!.userPrice = (BigDecimal(AppNumber.validateDot(s.toString())))
                        }
                    }

                    // ProductsActivity receives the user price in the quantity argument and an
                    // empty packs value.
                    if (activity is ProductsActivity) {
                        (activity as ProductsActivity).updateQuantityOfListItem(mOProduct!!.productID,mOProduct!!.userPrice!!.toString(),"")
                    } else if (activity is OrderActivity) {

                        (activity as OrderActivity).updateDetailsOfListItem(mOProduct!!.productID,mOProduct!!)
                    }
                }
            })
        } else if (mOrder!!.orderType!!.equals(MSMOrder.Types.RECORD_PRICES,true)) {
            vDecidedPrice!!.addTextChangedListener(object : TextWatcher {
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                }

                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                }

                override fun afterTextChanged(s: Editable) {
                    // Record-prices orders store the typed text as finalPrice; text that
                    // validateDot rejects stores 0.
                    val finalPrice = if (AppNumber.validateDot(s.toString()) == null) "0" else s.toString()
                    mOProduct!!.setDataChange()
                    mOProduct!!.finalPrice = (BigDecimal(finalPrice))
                }
            })
        }

        // The saved percent is matched to a spinner entry with compareTo, which ignores scale, so
        // 5 matches "5.00"; the entry's value is then stored in its own form.
        if (vDiscountSpinner!!.adapter != null) {
            if (mOProduct!!.productDiscountPercent != null) {

                run {
                    var i = 0
                    val size = vDiscountSpinner!!.adapter.count
                    while (i < size) {
                        val pair = vDiscountSpinner!!.adapter.getItem(i) as KeyValueArrayAdapter.KeyValue
                        val value = BigDecimal(pair.key)
                        if (mOProduct!!.productDiscountPercent!!.compareTo(value) == 0) {
                            vDiscountSpinner!!.setSelection(i)
                            mOProduct!!.setDiscountPercent(value.toString())
                            break
                        }
                        i++
                    }
                }
            }
            vDiscountSpinner!!.tag = "discount_spinner"
            vDiscountSpinner!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                    // Skips the "0.00" entry at position 1 while the line has no discount, and any
                    // entry whose key equals the stored percent as a string, so selections made
                    // during setup are not stored as edits.
                    if (mOProduct!!.productDiscountPercent == null && position == 1
                            && (parent.getItemAtPosition(position) as KeyValueArrayAdapter.KeyValue).key == "0.00") {
                        return
                    } else if (mOProduct!!.productDiscountPercent != null && (parent.getItemAtPosition(position) as KeyValueArrayAdapter.KeyValue).key == mOProduct!!.productDiscountPercent!!.toString()) {
                        return
                    }
                    mOProduct!!.setDiscountPercent((parent.getItemAtPosition(position) as KeyValueArrayAdapter.KeyValue).key)
                    // The manual part is what the selection adds on top of the automatic discount:
                    // choosing 7.00 with an automatic 2 stores 5.00.
                    mOProduct!!.productManualDiscountPercent = (mOProduct!!.productDiscountPercent!!.subtract(mDiscounts!!.automaticDiscount))
                    mOProduct!!.setDataChange()
                    // the tag marks the initial selection made while setting up the spinner
                    if (vDiscountSpinner!!.tag == null) {
                        if (CRMConfig.getInstance(activity.baseContext).getBoolean(CRMConfig.Params.MANTINGA_PRICES_SYSTEM)) {
                            updateMantinga()
                        }
                    } else {
                        // The first selection after setup only clears the tag; every later one,
                        // with no tag, also runs updateMantinga when that flag is on.
                        vDiscountSpinner!!.tag = null
                    }
                    updateOrderUI(false,false)
                    if (activity is OrderActivity) {
                        (activity as OrderActivity).updateDetailsOfListItem(mOProduct!!.productID,mOProduct!!)
                        (activity as OrderActivity).updateOrderTotals()
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>) {

                }
            }
        }


        // Preselects the saved reason by exact text; every selection then writes the chosen text
        // into description.
        if (vUserReasonSpinner!!.adapter != null) {
            if (mOProduct!!.description != null) {
                var i = 0
                val size = vUserReasonSpinner!!.adapter.count
                while (i < size) {
                    val entry = vUserReasonSpinner!!.adapter.getItem(i) as KeyValueArrayAdapter.KeyValue
                    val value = entry.value
                    if (mOProduct!!.description!!.compareTo(value) == 0) {
                        vUserReasonSpinner!!.setSelection(i)
                        mOProduct!!.description = (value)
                        break
                    }
                    i++
                }
            }
            vUserReasonSpinner!!.tag = "reason_spinner"
            vUserReasonSpinner!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                    mOProduct!!.description =((parent.getItemAtPosition(position) as KeyValueArrayAdapter.KeyValue).value)
                    mOProduct!!.setDataChange()
                }

                override fun onNothingSelected(parent: AdapterView<*>) {

                }
            }
        }

        // Preselects the saved inventory type by exact text; every selection then writes the
        // chosen text into inventoryType.
        if (vInventoryTypeSpinner!!.adapter != null) {
            if (mOProduct!!.inventoryType != null) {
                for (i in 0 until vInventoryTypeSpinner!!.adapter.count) {
                    val pair = vInventoryTypeSpinner!!.adapter.getItem(i) as KeyValueArrayAdapter.KeyValue
                    val value = pair.value
                    if (mOProduct!!.inventoryType!!.compareTo(value) == 0) {
                        vInventoryTypeSpinner!!.setSelection(i)
                        mOProduct!!.inventoryType = (value)
                        break
                    }
                }
            }
            vInventoryTypeSpinner!!.tag = "inventory_type_spinner"
            vInventoryTypeSpinner!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                    mOProduct!!.inventoryType = ((parent.getItemAtPosition(position) as KeyValueArrayAdapter.KeyValue).value)
                    mOProduct!!.setDataChange()
                }

                override fun onNothingSelected(parent: AdapterView<*>) {

                }
            }
        }

        // 14. User comment
        vUserComment!!.addTextChangedListener(object : TextWatcher {
            // A change that matches the stored description ignoring case is skipped, so case-only
            // edits are not stored. This watcher runs whether or not the field is focused.
            override fun afterTextChanged(s: Editable?) {
                if (s != null) {
                    try {
                        if (mOProduct!!.description != null && mOProduct!!.description!!.equals(s.toString(),true)) {
                            return
                        }
                        mOProduct!!.description = s.toString()
                        mOProduct!!.setDataChange()
                        // atnaujinam mantinga, jei reikia
                        if (CRMConfig.getInstance(activity.baseContext).getBoolean(CRMConfig.Params.MANTINGA_PRICES_SYSTEM)) {
                            updateMantinga()
                        }
                        updateOrderUI(false,false)
                    } catch (e: Exception) {
                        AppLog.e("COMMENT_DEBUG vUserComment afterTextChanged Exception: " + e)
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }
        })

        // Writes the closeout flag and refreshes. updateOrderUI also sets this checkbox, which
        // runs the listener again only when the state actually changes.
        vCloseotGoodCheckbox!!.setOnCheckedChangeListener { compoundButton, isChecked ->
            mOProduct!!.isCloseoutGood = (isChecked)
            // atnaujinam UI
            updateOrderUI(false,false)
            // atnaujinam mantinga, jei reikia
            if (CRMConfig.getInstance(activity.baseContext).getBoolean(CRMConfig.Params.MANTINGA_PRICES_SYSTEM)) {
                updateMantinga()
            }
        }

        // Switches the picker step between the box step and the single step and stores the line
        // straight away through AppDB on the calling thread. A checked box on a credit order keeps
        // the current step.
        vQuantityByBoxCheckbox!!.setOnCheckedChangeListener { compoundButton, isChecked ->
            if (isChecked) {
                if (!mOrder!!.orderType!!.equals(MSMOrder.Types.CREDIT, true)) {
                    vQuantity!!.setStep(mPBProduct!!.getOrderStep(true))
                }
                mOProduct!!.quantityByBox = (true)
            } else {
                vQuantity!!.setStep(mPBProduct!!.getOrderStep(false))
                mOProduct!!.quantityByBox = (false)
            }
            mOProduct!!.quantityByBox = (isChecked)
            AppDB.updateSingleOrderProduct(getActivity().baseContext, mOProduct!!)
        }

    }

    // Refreshes the order line widgets (prices, quantities, discounts, comments and price warnings)
    // from the current order and order product
    private fun updateOrderUI(doNotUpdBcd: Boolean, doNotUpdQty: Boolean) {
        // The implied discount label is reset on each refresh; only the unit price watcher fills
        // it again.
        vDiscountPercentage!!.text = "---"

        // Updating input field only if it's not being edited by user
        if (this.mOProduct!!.listPrice != null && !this.vUnitPriceWithVatInput!!.isFocused) {
            // This and the other field updates below skip views that have focus, so typing in
            // progress is never replaced.
            if (this.mOProduct!!.listPrice!!.compareTo(BigDecimal.ZERO) != 0) {

                val code = Auth.getInstance(this.activity.baseContext).companyCode!!.toLowerCase()

                // Companies whose code matches the literal see listPrice in this input, others
                // listPriceNoVat, rounded half up to three decimals with trailing zeros removed:
                // 12.3456 shows "12.346" and 10.500 shows "10.5".
                when(code){
                    "boslita" -> this.vUnitPriceWithVatInput!!.setText(this.mOProduct!!.listPrice!!.setScale(3, RoundingMode.HALF_UP).stripTrailingZeros().toString())
                    else -> this.vUnitPriceWithVatInput!!.setText(this.mOProduct!!.listPriceNoVat!!.setScale(3, RoundingMode.HALF_UP).stripTrailingZeros().toString())
                }


            }
            // Setting value to null if 0
            else {
                // A zero price shows an empty field instead of "0".
                this.vUnitPriceWithVatInput!!.setText(null)
            }
        } else if (!this.vUnitPriceWithVatInput!!.isFocused) {
            this.vUnitPriceWithVatInput!!.setText(null)
        }

        if (this.mOProduct!!.productDiscountPercent != null && !this.vDiscountInput!!.isFocused) {
            if (this.mOProduct!!.productDiscountPercent!!.compareTo(BigDecimal.ZERO) != 0) {
                this.vDiscountInput!!.setText(this.mOProduct!!.productDiscountPercent.toString() + "")
            }
            // Setting value to null if 0
            else {
                this.vDiscountInput!!.setText(null)
            }
        } else if (!this.vDiscountInput!!.isFocused) {
            this.vDiscountInput!!.setText(null)
        }


        if (this.mOrder != null) {
            // Order type == RECORD_PRICES
            if (this.mOrder!!.orderType == MSMOrder.Types.RECORD_PRICES) {

                // Rounding user price
                val userPriceTmp = this.mOProduct?.finalPrice


                // Record-prices orders show listPrice at two decimals in the decided price field
                // when a non-zero finalPrice exists, and clear the field otherwise.
                if (!this.vUnitPriceWithVatInput!!.isFocused && userPriceTmp != null) {
                    if(userPriceTmp.compareTo(BigDecimal.ZERO) != 0)
                        this.vDecidedPrice!!.setText(this.mOProduct!!.listPrice!!.setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toString())
                    else
                        this.vDecidedPrice!!.setText(null)
                } else if (!this.vUnitPriceWithVatInput!!.isFocused) {
                    this.vDecidedPrice!!.setText(null)
                }
            }

            // Order type == BLIND_INVENTORY_CHECK
            if (this.mOrder!!.orderType == MSMOrder.Types.BLIND_INVENTORY_CHECK) {
                // Set empty only if it is not running after actual scan action
                if (!doNotUpdBcd) {
                    // Skipped when doNotUpdBcd is true, as the barcode and quantity watchers pass,
                    // so the barcode text being edited stays as typed.
                    if (this.mOProduct!!.inventoryBarcode != null) {
                        this.vBarcodeInput!!.setText(this.mOProduct!!.inventoryBarcode)
                    } else {
                        this.vBarcodeInput!!.setText(null)
                    }
                }

                if (!this.vInventoryTypeInput!!.isFocused && this.mOProduct!!.inventoryType != null) {
                    this.vInventoryTypeInput!!.setText(this.mOProduct!!.inventoryType)
                } else if (!this.vInventoryTypeInput!!.isFocused) {
                    this.vInventoryTypeInput!!.setText(null)
                }
            }
        }

        if (this.mOProduct!!.quantity != null) {
            // The total row shows the quantity in pieces while the picker shows
            // productOrderInputQty, which may be packs.
            this.vQuantityTotalText!!.text = this.mOProduct!!.quantity!!.toString() + ""
            if (!doNotUpdQty) {
                this.vQuantity!!.value = this.productOrderInputQty
            }
        } else if (!doNotUpdQty) {
            // With no quantity the picker is emptied unless doNotUpdQty is set.
            this.vQuantity!!.value = null
        }

        if (this.mOProduct!!.quantityOnShelf != null && !this.vQuantityOnShelf!!.isFocused) {
            this.vQuantityOnShelf!!.setText(this.mOProduct!!.quantityOnShelf!!.toString() + "")
        } else if (!this.vQuantityOnShelf!!.isFocused) {
            this.vQuantityOnShelf!!.setText(null)
        }

        // Setting discount percent
        if (this.mOProduct!!.productDiscountPercent != null && !this.vDiscountPercent!!.isFocused) {
            val discountScale = CRMConfig.getInstance(this.activity.baseContext)
                    .getInt(CRMConfig.Params.PRODUCT_DISCOUNT_PERCENT_SCALE)

            // Rounded half up to PRODUCT_DISCOUNT_PERCENT_SCALE decimals: 7.125 with a scale of 2
            // shows "7.13".
            this.vDiscountPercent!!.setText(this.mOProduct!!.productDiscountPercent!!.setScale(discountScale, RoundingMode.HALF_UP).toString())
        } else if (!this.vDiscountPercent!!.isFocused) {
            this.vDiscountPercent!!.setText(null)
        }
        var unitFinalPriceNoVat: BigDecimal? = null

        // The same company code check picks which price goes in the no-VAT discounted row:
        // unitFinalPriceNoVat for the matching code, unitFinalPrice for others.
        val code = Auth.getInstance(activity).companyCode!!.toLowerCase()
        when(code){
            "boslita" -> unitFinalPriceNoVat = this.mOProduct!!.unitFinalPriceNoVat
            else -> unitFinalPriceNoVat = this.mOProduct!!.unitFinalPrice
        }


        if (unitFinalPriceNoVat != null)
            vUnitPriceWithDiscountNoVat!!.setText(CurrencyHelper.getString(unitFinalPriceNoVat, this.mOrder!!.currency, CRMConfig.getInstance(this.activity).isDetailedPricesEnabled))
        else
            vUnitPriceWithDiscountNoVat!!.text = this.getString(R.string.content_not_available)

        val unitFinalPrice = this.mOProduct!!.unitFinalPrice!!
        if (unitFinalPrice != null)
            vUnitPriceWithDiscountWithVat!!.setText(CurrencyHelper.getString(unitFinalPrice, this.mOrder!!.currency, CRMConfig.getInstance(this.activity).isDetailedPricesEnabled))
        else
            vUnitPriceWithDiscountWithVat!!.text = this.getString(R.string.content_not_available)

        if (("" + this.mDiscounts!!.automaticDiscount).length > 0) {
            vAutomaticDiscount!!.text = this.mDiscounts!!.automaticDiscount.toString() + " %"
        } else {
            vAutomaticDiscount!!.text = ""
        }

        if (vAutomaticDiscount!!.text.toString().length > 0) {
            // Price after the automatic discount is unitFinalPriceNoVat × (1 − automatic / 100),
            // computed in doubles: 20 with an automatic 5 gives 19.0.
            vPriceAfterAutomaticDiscount!!.setText(CurrencyHelper.getString(BigDecimal(this.mOProduct!!.unitFinalPriceNoVat!!.toDouble() * (1.0 - this.mDiscounts!!.automaticDiscount!!.toDouble() / 100)), mOrder!!.currency, CRMConfig.getInstance(activity).isDetailedPricesEnabled))

        } else {
            vPriceAfterAutomaticDiscount!!.text = ""
        }

        // Both totals are recomputed on every refresh.
        this.updateTotalNoVat()
        this.updateTotalWithVat(unitFinalPrice)


        // Setting close out good check box state
        this.vCloseotGoodCheckbox!!.isChecked = this.mOProduct!!.isCloseoutGood

        // Credit orders pick a reason from the spinner instead of a comment
        if (this.mOrder!!.orderType!!.equals(MSMOrder.Types.CREDIT, ignoreCase = true)) {
            // Credit lines take their description from the reason spinner, so the comment box is
            // hidden for them.
            vUserComment!!.visibility = View.GONE
            vUserReasonSpinner!!.visibility = View.VISIBLE
        }
        // Hiding the spinner
        else {

            vUserComment!!.visibility = View.VISIBLE
            vUserReasonSpinner!!.visibility = View.GONE

            // Setting user note/comment
            if (!AppString.isEmpty(this.mOProduct!!.description) && !this.vUserComment!!.isFocused) {
                this.vUserComment!!.text = this.mOProduct!!.description
            } else if (!this.vUserComment!!.isFocused) {
                this.vUserComment!!.text = null
            }
        }


        // Setting user price
        if (CRMConfig.getInstance(this.activity.baseContext)
                    .getBoolean(CRMConfig.Params.MANTINGA_PRICES_SYSTEM)) {
            // Under MANTINGA_PRICES_SYSTEM the decided price shows userPrice or, when none is set,
            // unitFinalPriceNoVat; a failure is only logged and the error checks below still run.
            try {
                if (this.mOProduct!!.userPrice != null && !this.vDecidedPrice!!.isFocused) {
                    this.vDecidedPrice!!.setText(this.mOProduct!!.userPrice!!.toString() + "")
                } else if (!this.vDecidedPrice!!.isFocused) {
                    this.vDecidedPrice!!.setText(this.mOProduct!!.unitFinalPriceNoVat!!.toString() + "")
                }
            } catch (e: Exception) {
                AppLog.e("exception -> $e")
            }

            // A missing max discount counts as 0, so no user price is below it.
            val maxDiscount = if (mPBProduct!!.pricebookProductMaxDiscount != null)
                mPBProduct!!.pricebookProductMaxDiscount!!
            else
                BigDecimal(0)

            // If user price is smaller
            if (this.mOProduct!!.userPrice != null && this.mOProduct!!.userPrice!! < maxDiscount) {
                // If we're editing prices order
                if (this.mOProduct!!.isDiscountExceeded && this.mOrder!!.orderType!!.equals(MSMOrder.Types.PRICES_CHANGE, ignoreCase = true)) {
                    // Below the minimum the error shows only for prices-change, offer and
                    // sales-request lines already flagged isDiscountExceeded; otherwise it is
                    // cleared. Each branch returns, so the above-list-price check is skipped.
                    this.vDecidedPrice!!.error = this.resources.getString(R.string.content_product_order_price_exceeded_error)
                    return
                }

                if (this.mOProduct!!.isDiscountExceeded && this
                                .mOrder!!
                                .orderType!!
                                .equals(MSMOrder.Types.PRICE_OFFER, ignoreCase = true)) {
                    this.vDecidedPrice!!.error = this.resources.getString(R.string.content_product_order_price_exceeded_error)
                    return
                }

                if (this.mOProduct!!.isDiscountExceeded && this
                                .mOrder!!
                                .orderType!!
                                .equals(MSMOrder.Types.SALES_REQUEST, ignoreCase = true)) {
                    this.vDecidedPrice!!.error = this.resources.getString(R.string.content_product_order_price_exceeded_error)
                    return
                }
                this.vDecidedPrice!!.error = null
                return
            }

            // If user price greater than list price
            if (this.mOProduct!!.userPrice != null && this.mOProduct!!.userPrice!! > this.mOProduct!!.listPriceNoVat!!) {
                // If we're editing prices order
                if (this.mOProduct!!.isDiscountExceeded && this.mOrder!!.orderType!!.equals(MSMOrder.Types.PRICES_CHANGE, ignoreCase = true)) {
                    // Above the list price without VAT the same three types get the too-big error,
                    // again only when the line is flagged.
                    this.vDecidedPrice!!.error = this.resources.getString(R.string.content_product_order_price_exceeded_to_big_error)
                    return
                }

                if (this.mOProduct!!.isDiscountExceeded && this
                                .mOrder!!
                                .orderType!!
                                .equals(MSMOrder.Types.PRICE_OFFER, ignoreCase = true)) {
                    this.vDecidedPrice!!.error = this.resources.getString(R.string.content_product_order_price_exceeded_to_big_error)
                    return
                }

                if (this.mOProduct!!.isDiscountExceeded && this
                                .mOrder!!
                                .orderType!!
                                .equals(MSMOrder.Types.SALES_REQUEST, ignoreCase = true)) {
                    this.vDecidedPrice!!.error = this.resources.getString(R.string.content_product_order_price_exceeded_to_big_error)
                    return
                }
                this.vDecidedPrice!!.error = null
                return
            }

            this.vDecidedPrice!!.error = null
        }
    }

    /**
     * Total with VAT is unitFinalPrice × quantity, rounded half even to 3 decimals with detailed
     * prices or 2 otherwise, plus 0.1 per unit when deposit is 1. Example: 2.345 × 4 = 9.380,
     * rounded to 9.38, plus a 0.4 deposit gives 9.78.
     */
    private fun updateTotalWithVat(unitFinalPrice: BigDecimal?) {
        if (unitFinalPrice != null && mOProduct!!.quantity != null) {
            val totalDeposit: BigDecimal
            if (mOProduct!!.deposit == 1) {
                totalDeposit = mOProduct!!.quantity!!.multiply(BigDecimal("0.1"))
            } else
                totalDeposit = BigDecimal(0)


            val total = if (CRMConfig.getInstance(activity).isDetailedPricesEnabled) {
                CurrencyHelper.getString(unitFinalPrice.multiply(mOProduct!!.quantity).setScale(3,
                        BigDecimal.ROUND_HALF_EVEN).add(totalDeposit),
                        mOrder!!.currency,
                        CRMConfig.getInstance(activity).isDetailedPricesEnabled)
            } else
                CurrencyHelper.getString(unitFinalPrice.multiply(mOProduct!!.quantity).setScale(2,
                        BigDecimal.ROUND_HALF_EVEN).add(totalDeposit),
                        mOrder!!.currency,
                        CRMConfig.getInstance(activity).isDetailedPricesEnabled)

            vTotalWithVat!!.text = total

        } else
            vTotalWithVat!!.text = getString(R.string.content_not_available)
    }

    /**
     * Total row without VAT: unitFinalPrice × quantity with no rounding of its own, formatted by
     * CurrencyHelper; the not-available text shows when either value is missing.
     */
    private fun updateTotalNoVat() {
        val unitFinalPrice = mOProduct!!.unitFinalPrice
        if (unitFinalPrice != null && mOProduct!!.quantity != null)
            vTotalNoVat!!.text = CurrencyHelper.getString(unitFinalPrice.multiply(mOProduct!!.quantity),
                    mOrder!!.currency,
                    CRMConfig.getInstance(activity).isDetailedPricesEnabled)
        else
            vTotalNoVat!!.text = getString(R.string.content_not_available)
    }

    private fun discountPrices(unitFinalPrice: BigDecimal): BigDecimal {
        try {
            if (vDiscountInput?.text != null && vDiscountInput?.text?.isNotEmpty()!!) {
                if ((vDiscountInput?.text.toString()).toDouble() > 0 && (vDiscountInput?.text.toString()).toDouble() < 100) {
                    return BigDecimal("100").subtract(BigDecimal(vDiscountInput?.text?.toString())).multiply(unitFinalPrice)
                            .divide(BigDecimal("100"), MathContext.DECIMAL128).setScale(2,
                                    BigDecimal.ROUND_HALF_EVEN).multiply(mOProduct!!.quantity)
                }
            }
        } catch (e: Exception) {
            AppLog.d(e)
        }
        return unitFinalPrice
    }

    /**
     * Sets the quantity of the shown line from outside this fragment; any other productId is
     * ignored.
     */
    fun updateQuantityOfDetailsItem(productId: Long?, quantity: String) {
        val productID = mOProduct!!.productID
        if (productId != null && productId == productID) {
            // Turning the value watcher off around the set keeps the picker listener from running
            // and pushing the value back to the host activity.
            vQuantity!!.isValueWatcherDisabled = true
            vQuantity!!.value = BigDecimal(quantity)
            vQuantity!!.isValueWatcherDisabled = false

            val qtyByUnits: BigDecimal
            val qtyByPacks: BigDecimal
            val productQtyInPack = this.productQtyInPack

            var qty = BigDecimal(quantity)

            // Same conversion as the picker watcher: by packs 2 × 12 gives 24 pieces; by pieces 24
            // / 12 gives 2.000 packs.
            if (isOrderInputQtyByPacks()) {
                qtyByPacks = qty
                qty = qty.multiply(productQtyInPack)
                qtyByUnits = qty
            } else {
                qtyByUnits = qty
                qtyByPacks = qty.divide(productQtyInPack, 3, BigDecimal.ROUND_HALF_EVEN)
            }

            mOProduct!!.setQuantity(qtyByUnits.toString())
            mOProduct!!.setQuantityPacks(qtyByPacks.toString())
            mOProduct!!.setDataChange()

            // Only the no-VAT total and the piece total are refreshed here; the other fields wait
            // for the next updateOrderUI.
            updateTotalNoVat()

            if (vQuantityTotalText != null)
                vQuantityTotalText!!.text = qtyByUnits.toString()
        }
    }

    /**
     * Receives the percent chosen in ListPriceCalculatorDialog. Offer, prices-change and
     * sales-request orders flag it when it is above the discount available on request, compared
     * with compareTo so 10.0 and 10 are equal; order, return, revaluation, exchange and sale
     * orders store it unflagged; other types keep the old percent but still refresh. Nothing
     * happens before a line has loaded.
     */
    override fun onSaveListPriceSubmitted(discountPercent: BigDecimal) {
        if (mOProduct != null) {
            when {
                mOrder!!.orderType!!.equals(MSMOrder.Types.ORDER, ignoreCase = true) -> {
                    mOProduct!!.setDiscountPercent(discountPercent.toString())
                    mOProduct!!.isDiscountExceeded = false
                }
                mOrder!!.orderType!!.equals(MSMOrder.Types.PRICE_OFFER, ignoreCase = true) ->
                    if (discountPercent <= mDiscounts!!.getDiscount(MSMDiscount.Types.AVAILABLE_FOR_REQUEST)) {
                        mOProduct!!.setDiscountPercent(discountPercent.toString())
                        mOProduct!!.isDiscountExceeded = false
                    } else {
                        mOProduct!!.setDiscountPercent(discountPercent.toString())
                        mOProduct!!.isDiscountExceeded = true
                    }
                mOrder!!.orderType!!.equals(MSMOrder.Types.PRICES_CHANGE, ignoreCase = true) ->
                    if (discountPercent <= mDiscounts!!.getDiscount(MSMDiscount.Types.AVAILABLE_FOR_REQUEST)) {
                        mOProduct!!.setDiscountPercent(discountPercent.toString())
                        mOProduct!!.isDiscountExceeded = false
                    } else {
                        mOProduct!!.setDiscountPercent(discountPercent.toString())
                        mOProduct!!.isDiscountExceeded = true
                    }
                mOrder!!.orderType!!.equals(MSMOrder.Types.SALES_REQUEST, ignoreCase = true) ->
                    if (discountPercent <= mDiscounts!!.getDiscount(MSMDiscount.Types.AVAILABLE_FOR_REQUEST)) {
                        mOProduct!!.setDiscountPercent(discountPercent.toString())
                        mOProduct!!.isDiscountExceeded = false
                    } else {
                        mOProduct!!.setDiscountPercent(discountPercent.toString())
                        mOProduct!!.isDiscountExceeded = true
                    }
                mOrder!!.orderType!!.equals(MSMOrder.Types.PRODUCTS_RETURN, ignoreCase = true) -> {
                    mOProduct!!.setDiscountPercent(discountPercent.toString())
                    mOProduct!!.isDiscountExceeded = false
                }
                mOrder!!.orderType!!.equals(MSMOrder.Types.REVALUATION, ignoreCase = true) -> {
                    mOProduct!!.setDiscountPercent(discountPercent.toString())
                    mOProduct!!.isDiscountExceeded = false
                }
                mOrder!!.orderType!!.equals(MSMOrder.Types.EXCHANGE, ignoreCase = true) -> {
                    mOProduct!!.setDiscountPercent(discountPercent.toString())
                    mOProduct!!.isDiscountExceeded = false
                }
                mOrder!!.orderType!!.equals(MSMOrder.Types.SALE, ignoreCase = true) -> {
                    mOProduct!!.setDiscountPercent(discountPercent.toString())
                    mOProduct!!.isDiscountExceeded = false
                }
            }
            updateOrderUI(false, false)
            AppKeyboard.hideSoftKeyboard(activity)
        }
    }

    /**
     * Cancelling redraws the fields from mOProduct, when loaded, and hides the keyboard.
     */
    override fun onCancelListPriceSubmitted() {
        if (mOProduct != null)
            updateOrderUI(false, false)

        AppKeyboard.hideSoftKeyboard(activity)
    }

    /**
     * Relabels the rows and shows the client price, decided price and minimum price rows per order
     * type for MANTINGA_PRICES_SYSTEM; ShowProductTask calls it after updateUI when that flag is
     * on and an order exists. Other order types change nothing, and errors are only logged.
     */
    fun changeViewByMantingaSystem() {

        // show left UI items on mantinga order , hide on normal order mode

        try {

            if (mOrder!!.orderType!!.equals(MSMOrder.Types.PRICE_OFFER, ignoreCase = true)) {

                AppLog.d("changeViewByMantingaSystem MSMOrder.Types.PRICE_OFFER")

                vLabelUnitPriceNoVat!!.text = getString(R.string.content_product_order_unit_price_no_vat_mantinga)
                // The client price row shows the pricebook list price, and the min-price view
                // further down gets the product's minimalPrice.
                vClientPriceContainer!!.visibility = View.VISIBLE
                vClientPrice!!.text = CurrencyHelper.getString(mPBProduct!!.pricebookProductListPrice, mOrder!!.currency, CRMConfig.getInstance(activity).isDetailedPricesEnabled)
                vDecidedPriceContainer!!.visibility = View.VISIBLE
                vUnitPriceWithDiscountNoVatContainer!!.visibility = View.GONE
                vUnitPriceNoVatContainer!!.visibility = View.GONE
                vDecidedPriceLabel!!.text = getString(R.string.content_product_order_offer_price_label)
                vAvailableMinPriceLabel!!.text = getString(R.string.content_product_price_offer_min_price_label)
                vAvailableDiscountPercent!!.text = CurrencyHelper.getString(mPBProduct!!.minimalPrice, mOrder!!.currency, CRMConfig.getInstance(activity).isDetailedPricesEnabled)

            } else if (mOrder!!.orderType!!.equals(MSMOrder.Types.PRICES_CHANGE, ignoreCase = true)) {

                AppLog.d("changeViewByMantingaSystem MSMOrder.Types.PRICES_CHANGE")

                vLabelUnitPriceNoVat!!.text = getString(R.string.content_product_order_unit_price_no_vat_mantinga)
                vDecidedPriceContainer!!.visibility = View.VISIBLE
                vDecidedPriceLabel!!.text = getString(R.string.content_product_order_price_change_price_label)
                vClientPriceContainer!!.visibility = View.VISIBLE
                vClientPrice!!.text = CurrencyHelper.getString(mPBProduct!!.pricebookProductListPrice, mOrder!!.currency, CRMConfig.getInstance(activity).isDetailedPricesEnabled)
                vAvailableDiscountPercent!!.text = CurrencyHelper.getString(mPBProduct!!.minimalPrice, mOrder!!.currency, CRMConfig.getInstance(activity).isDetailedPricesEnabled)

            } else if (mOrder!!.orderType!!.equals(MSMOrder.Types.SALES_REQUEST, ignoreCase = true)) {

                AppLog.d("changeViewByMantingaSystem MSMOrder.Types.SALES_REQUEST")

                vLabelUnitPriceNoVat!!.text = getString(R.string.content_product_order_unit_price_no_vat_mantinga)
                vDecidedPriceContainer!!.visibility = View.VISIBLE
                vDecidedPriceLabel!!.text = getString(R.string.content_product_order_sales_request_price_label)
                vAvailableMinPriceLabel!!.text = getString(R.string.content_product_sales_request_available_discount)
                vClientPriceContainer!!.visibility = View.VISIBLE
                vClientPrice!!.text = CurrencyHelper.getString(mPBProduct!!.pricebookProductListPrice, mOrder!!.currency, CRMConfig.getInstance(activity).isDetailedPricesEnabled)

                // The general sale price replaces the text only when it is set; otherwise the
                // value showAvailableDiscount wrote stays.
                if (mPBProduct!!.pricebookProductGeneralSale != null)
                    vAvailableDiscountPercent!!.text = CurrencyHelper.getString(mPBProduct!!.pricebookProductGeneralSale, mOrder!!.currency, CRMConfig.getInstance(activity).isDetailedPricesEnabled)

            } else if (mOrder!!.orderType!!.equals(MSMOrder.Types.ORDER, ignoreCase = true)) {

                AppLog.d("changeViewByMantingaSystem MSMOrder.Types.ORDER")

                // ORDER hides the min-price row and uses the plain no-VAT price label.
                vAvailablePriceContainer!!.visibility = View.GONE
                vLabelUnitPriceNoVat!!.text = getString(R.string.content_product_order_price_no_vat)

            }

        } catch (e: Exception) {
            AppLog.e("changeViewByMantingaSystem() exception: $e")
        }

    }

    /**
     * Refreshes the decided price field and its error without the order-type and exceeded-flag
     * checks that updateOrderUI applies; listeners call it after edits when MANTINGA_PRICES_SYSTEM
     * is on.
     */
    fun updateMantinga() {

        if (CRMConfig.getInstance(activity.baseContext).getBoolean(CRMConfig.Params.MANTINGA_PRICES_SYSTEM)) {

            try {

                // fill the decided price with the user price, or the final price when none is set
                try {

                    if (mOProduct!!.userPrice != null && !vDecidedPrice!!.isFocused)
                        vDecidedPrice!!.setText(mOProduct!!.userPrice!!.toString())
                    else if (!vDecidedPrice!!.isFocused)
                        vDecidedPrice!!.setText(mOProduct!!.unitFinalPriceNoVat!!.toString())

                } catch (e: Exception) {
                    AppLog.e("exception -> $e")
                }

                // flag a user price below the allowed minimum or above the list price
                if (mOProduct!!.userPrice != null && mOProduct!!.userPrice!! < mPBProduct!!.pricebookProductMaxDiscount) {
                    // Below the max discount the error shows unless a general sale price is set
                    // and the user price reaches it: with max 7 and general sale 5, a price of 6
                    // shows no error and 4 does. Above listPriceNoVat the too-big error shows, and
                    // any exception, such as a missing max discount, is only logged.
                    if (mPBProduct!!.pricebookProductGeneralSale != null && mOProduct!!.userPrice!! < mPBProduct!!.pricebookProductGeneralSale)
                        vDecidedPrice!!.error = resources.getString(R.string.content_product_order_price_exceeded_error)
                    else if (mPBProduct!!.pricebookProductGeneralSale == null)
                        vDecidedPrice!!.error = resources.getString(R.string.content_product_order_price_exceeded_error)
                    else
                        vDecidedPrice!!.error = null

                } else if (mOProduct!!.userPrice != null && mOProduct!!.userPrice!! > mOProduct!!.listPriceNoVat) {
                    vDecidedPrice!!.error = resources.getString(R.string.content_product_order_price_exceeded_to_big_error)

                } else
                    vDecidedPrice!!.error = null


            } catch (e: Exception) {
                AppLog.d("updateMantinga() exception: $e")
            }


        }
    }

    /**
     * Called from outside to put the empty-comment error on the comment box.
     */
    fun setCommentError() {
        vUserComment!!.error = resources.getString(R.string.content_product_comment_empty)
    }

    /**
     * Saves the line and, with launchActivity, switches between ProductsActivity and OrderActivity
     * once the save finishes; nothing happens while the fragment is detached.
     */
    fun updateLastProduct(activity: Activity, launchActivity: Boolean) {
        if (isAdded) {
            UpdateProductOrderTask(activity, mOProduct!!, launchActivity).execute()
        }
    }

    /**
     * Loads and shows the given product in a background task, saving the currently shown product's changes.
     */
    fun showProduct(productId: Long?, pricebookId: Long?, orderId: String) {
        // Ignored while the fragment is detached.
        if (activity == null || !isAdded) return

        // The current line is passed so its unsaved change is stored after the new product loads.
        ShowProductTask(activity, productId, pricebookId, orderId, mOProduct).execute()

        activity.invalidateOptionsMenu()
    }

    // Loads the product, its pricebook entry, the order progress and the discounts for the screen.
    private inner class ShowProductTask(
        private val mActivity: Activity,
        private val mProductId: Long?,
        private var mPricebookId: Long?,
        private val mOrderId: String,
        private val mOProductToUpdate: MSMOrderProduct?
    ) : AsyncTask<Void, Void, Void>() {
        override fun onPreExecute() {

        }

        /**
         * Runs on the background thread and assigns the fragment's fields directly;
         * onProgressUpdate reads them on the main thread afterwards.
         */
        private fun loadNewProductDetails() {
            // The order is loaded once and kept, so later products reuse it even when another
            // order id is passed.
            if (mOrder == null) {
                mOrder = AppDB.getOrderById(mActivity, mOrderId)
            }

            if (mOrder != null) {
                AppLog.d("LoadNewProductDetails-1: orderCustomerId: " + mOrder!!.customerId!!)
            } else {
                AppLog.d("LoadNewProductDetails-1: orderCustomerId: NO ORDER !")
            }
            // A pricebook id of 0 means the customer's default pricebook.
            if (mPricebookId == 0L && mOrder != null) {
                mPricebookId = AppDB.getDefaultCustomerPricebookId(mActivity, mOrder!!.customerId!!)
            } // FILTER BY CUSTOMER PRICEBOOK
            AppLog.d("LoadNewProductDetails-1: pricebookId: " + mPricebookId)
            mPBProduct = AppDB.getPricebookProduct(mActivity, mProductId, mPricebookId)  // reload pricebook details

            // With no pricebook product, id 0 is looked up.
            var productFullDetails = AppDB.getProductById(mActivity, if (mPBProduct != null) mPBProduct!!.productId!! else 0)


            // When the product is missing from the chosen pricebook and
            // ENABLE_DEFAULT_PRICEBOOK_FOR_ALL is on, the configured default pricebook is tried.
            if (mPBProduct == null && CRMConfig.getInstance(mActivity).getBoolean(CRMConfig.Params.ENABLE_DEFAULT_PRICEBOOK_FOR_ALL)) {
                mPBProduct = AppDB.getPricebookProduct(
                    mActivity, mProductId, CRMConfig.getInstance(mActivity).getLong(CRMConfig.Params.DEFAULT_PRICEBOOK_ID)
                )
            } // FALL BACK TO THE DEFAULT PRICEBOOK

            if (mPBProduct != null) {
                if (mOrder != null) {
                    // A saved progress row brings back earlier input for this product on this
                    // order.
                    mOProduct = AppDB.getProductOrderProgress(mActivity, mProductId, mOrder!!.orderId!!) // IF EXISTS SHOW OLD VALUES

                    // For SALE orders whose company code matches one of the two literals here,
                    // DiscountHelper.init gets an extra true argument.
                    if ((Auth.getInstance(mActivity).companyCode!!.toLowerCase() == "daisena" || Auth.getInstance(mActivity).companyCode!!.toLowerCase() == "dsn") && mOrder!!.orderType == MSMOrder.Types.SALE) {
                        mDiscounts = DiscountHelper.init(mActivity, mOrder!!.customerId, mProductId, true)
                    } else {
                        mDiscounts = DiscountHelper.init(mActivity, mOrder!!.customerId, mProductId)
                    }

                    // No saved row: a new line is filled from the pricebook entry, and the
                    // product's deposit flag is copied from the full product record.
                    if (mOProduct == null) {
                        mOProduct = MSMOrderProduct()
                        mOProduct!!.orderID = mOrder!!.orderId
                        mOProduct!!.pricebookID = mPBProduct!!.pricebookId
                        mOProduct!!.productID = mPBProduct!!.productId!!
                        mOProduct!!.productIDExternal = mPBProduct!!.productExId
                        mOProduct!!.productName = mPBProduct!!.productName
                        mOProduct!!.productEan = mPBProduct!!.productBarcode
                        mOProduct!!.listPriceNoVat = mPBProduct!!.pricebookProductListPrice
                        mOProduct!!.setVat(mPBProduct!!.vatTaxRate)
                        if (productFullDetails == null) productFullDetails = AppDB.getProductById(mActivity, mPBProduct!!.productId!!)
                        mOProduct!!.deposit = productFullDetails!!.deposit
                    }
                    // PRODUCTS_RETURN resets the quantity to 0 on every load, sale, order,
                    // exchange and revaluation lines get 0 only when unset, and offer,
                    // prices-change and sales-request lines have both quantity fields cleared.
                    when (mOrder!!.orderType) {
                        MSMOrder.Types.PRODUCTS_RETURN -> {
                            mOProduct!!.setQuantity("0")
                            mOProduct!!.setQuantityPacks("0")
                        }
                        MSMOrder.Types.SALE, MSMOrder.Types.ORDER, MSMOrder.Types.EXCHANGE, MSMOrder.Types.REVALUATION -> if (mOProduct!!.quantity == null) {
                            mOProduct!!.setQuantity("0")
                            mOProduct!!.setQuantityPacks("0")
                        }
                        MSMOrder.Types.PRICES_CHANGE, MSMOrder.Types.PRICE_OFFER, MSMOrder.Types.SALES_REQUEST -> {
                            mOProduct!!.quantity = null
                            mOProduct!!.quantity = null
                            mOProduct!!.quantityPacks = null
                        }
                    }

                    // A line with no percent yet gets the maxDiscount of the first entry in the
                    // discount list, but only when a default discount exists for the order type
                    // and MANTINGA_PRICES_SYSTEM is off.
                    if (mOProduct!!.productDiscountPercent == null) {
                        if (mDiscounts!!.getDefaultDiscount(mOrder!!.orderType!!) != null) {
                            if (!CRMConfig.getInstance(mActivity.baseContext).getBoolean(CRMConfig.Params.MANTINGA_PRICES_SYSTEM)) {
                                // set default discount
                                try {
                                    mOProduct!!.setDiscountPercent(mDiscounts!!.list[0].maxDiscount!!
                                        .toString())
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }

                            }
                        }
                    }
                } else {
                    // Without an order the discounts are loaded for the product alone, with no
                    // customer.
                    mDiscounts = DiscountHelper.init(mActivity, null, mPBProduct!!.productId)
                }
            }
        }

        override fun doInBackground(vararg params: Void): Void? {
            if (mActivity != null && !mActivity.isFinishing) {
                loadNewProductDetails()
            }
            // Refresh the UI before saving the previously shown product
            publishProgress(null)
            // onProgressUpdate runs on the main thread while this thread goes on to store the
            // previously shown line, so the new product appears before that save ends.
            if (mOProductToUpdate != null && mOProductToUpdate.isDataChanged) {
                // The save is skipped when the fragment was detached meanwhile.
                if (activity == null || !isAdded) return null
                AppDB.updateProductOrder(activity!!, mOProductToUpdate)
            }
            return null
        }

        /**
         * After updateUI the picker, comment, shelf quantity and box checkbox are set from the
         * loaded line; a null quantity empties the picker.
         */
        override fun onProgressUpdate(vararg values: Void) {
            updateUI()
            try {
                if (mOProduct != null) {
                    if (mOProduct!!.quantity == null) {
                        vQuantity!!.cleanValues()
                    } else {
                        vQuantity!!.value = productOrderInputQty
                    }
                    vUserComment!!.text = mOProduct!!.description
                    vQuantityOnShelf!!.setText(if (mOProduct!!.quantityOnShelf == null) null else mOProduct!!.quantityOnShelf!!.toString())
                    // The box checkbox listener is already attached by initOrderUI, so a change in
                    // state here resets the step and stores the line through AppDB.
                    vQuantityByBoxCheckbox!!.isChecked = mOProduct!!.quantityByBox
                }
                // The MANTINGA relabeling runs last so its labels win over the ones initOrderUI
                // set.
                if (mOrder != null && CRMConfig.getInstance(mContext!!).getBoolean(CRMConfig.Params.MANTINGA_PRICES_SYSTEM)) {
                    changeViewByMantingaSystem()
                }
            } catch (e: Exception) {
                AppLog.e("ShowProductTask onPostExecute exception: $e")
            }

        }
    }

    /**
     * Stores a changed line off the main thread and then, when asked, switches activity; the
     * result value 1 does not affect onPostExecute.
     */
    private inner class UpdateProductOrderTask(
        private val mActivity: Activity,
        private val mOrderProduct: MSMOrderProduct?,
        private val mLaunchActivity: Boolean
    ) : AsyncTask<Void, Void, Int>() {
        override fun doInBackground(vararg params: Void): Int? {
            try {
                // Lines without changes are not written; a NullPointerException during the write
                // is only logged.
                if (mOrderProduct != null && mOrderProduct.isDataChanged) {
                    AppDB.updateProductOrder(mActivity, mOrderProduct)
                }
            } catch (e: NullPointerException) {
                AppLog.e("doInBackground NullPointerException: $e")
            }
            return 1
        }

        /**
         * With mLaunchActivity, a ProductsActivity host opens OrderActivity for the order and an
         * OrderActivity host opens ProductsActivity in edit mode; either way the current activity
         * finishes.
         */
        override fun onPostExecute(result: Int?) {
            if (mActivity is ProductsActivity && mLaunchActivity) {
                val intent = Intent(mActivity, OrderActivity::class.java)
                // The order id comes from the fragment's mOProduct at this point, not from the
                // line passed to the task.
                intent.putExtra(Globals.KEY_ORDER_ID, mOProduct!!.orderID)
                startActivity(intent)
                mActivity.finish()
            } else if (mActivity is OrderActivity && mLaunchActivity) {
                val intent = Intent(mActivity, ProductsActivity::class.java)
                intent.putExtra(Globals.KEY_CUSTOMER_ID, mOrder!!.customerId)
                intent.putExtra(Globals.KEY_ORDER_ID, mOProduct!!.orderID)
                intent.putExtra(Globals.KEY_PRODUCT_MODE, ProductsActivity.ProductsMode.EDIT)
                startActivity(intent)
                mActivity.finish()
            }
        }
    }

    /**
     * Companion fields are shared by every instance of this fragment and outlive any one instance
     * for the life of the process. A write from one fragment is seen by all others.
     */
    companion object {

        /**
         * Query parameter parts with the same names as the ones the product link handler builds
         * inline.
         */
        const val PRODUCT_LINK_FROM = "&from="
        const val PRODUCT_LINK_TO = "&to="
        /**
         * Static, so it outlives any single fragment and is visible to every instance.
         * The barcode buttons reset this to empty, so a later reader sees no pending scan once the
         * barcodes are cleared.
         */
        var smScannedBarcode = "" // when ordering by barcode scan the code is saved in this variable
        /**
         * Set to 0 when a scan is cancelled.
         */
        var smProductId: Long = 0

        const val PRODUCT_LINK_TOKEN = "?token=YOUR_TOKEN"
    }
}
