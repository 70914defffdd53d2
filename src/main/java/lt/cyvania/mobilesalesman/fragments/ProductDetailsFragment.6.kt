package lt.cyvania.mobilesalesman.fragments

import android.annotation.SuppressLint
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.auth.Auth
import lt.cyvania.mobilesalesman.classes.abstracts.BaseFragment
import lt.cyvania.mobilesalesman.classes.interfaces.PaneFragmentInterface
import lt.cyvania.mobilesalesman.classes.listeners.ListPriceCalculatorListener
import lt.cyvania.mobilesalesman.components.dialogs.ListPriceCalculatorDialog
import lt.cyvania.mobilesalesman.data.models.MSMClassificators
import lt.cyvania.mobilesalesman.data.models.MSMOrder
import lt.cyvania.mobilesalesman.data.models.MSMOrderProduct
import lt.cyvania.mobilesalesman.data.models.PricebookProductView
import lt.cyvania.mobilesalesman.helpers.ClassificatorsHelper
import lt.cyvania.mobilesalesman.helpers.CurrencyHelper
import lt.cyvania.mobilesalesman.helpers.KeyValueArrayAdapter
import lt.cyvania.mobilesalesman.system.configurations.CRMConfig
import lt.cyvania.utils.AppLog

/**
 * This suppresses lint's fragment instantiation check for this class.
 */
@SuppressLint("ValidFragment")
class ProductDetailsFragment : BaseFragment(), PaneFragmentInterface, ListPriceCalculatorListener {

	/**
	 * initOrderUI needs mOrder, mPBProduct and mOProduct set before it runs.
	 */
	private var mClassificatorsHelper       : ClassificatorsHelper?        = null
	private var mOProduct                   : MSMOrderProduct?             = null
	private var mOrder                      : MSMOrder?                    = null
    private var mPBProduct                  : PricebookProductView?        = null

    /**
     * The views stay null until bound. Every `!!` use in initOrderUI needs them bound first.
     */
    private var vClientPrice                      : TextView?         = null
    private var vClientPriceContainer             : LinearLayout?     = null
    private var vCloseotGoodCheckbox              : CheckBox?         = null
    private var vCloseotGoodContainer             : LinearLayout?     = null
    private var vComment                          : TextView?         = null
    private var vCommentContainer                 : LinearLayout?     = null
    private var vDecidedPriceContainer            : LinearLayout?     = null
    private var vDecidedPriceLabel                : TextView?         = null
    private var vDepositTaxContainer              : LinearLayout?     = null
    private var vDiscountPercent                  : EditText?         = null
    private var vDiscountPercentContainer         : LinearLayout?     = null
    private var vInstantDiscountContainer         : LinearLayout?     = null
    private var vInventoryTypeContainer           : LinearLayout?     = null
    private var vInventoryTypeSpinner             : Spinner?          = null
    private var vListPriceCalculator              : ImageButton?      = null
    private var vOrderContainer                   : LinearLayout?     = null
    private var vQuantityByBoxCheckbox            : CheckBox?         = null
    private var vQuantityByBoxContainer           : LinearLayout?     = null
    private var vQuantityByBoxText                : TextView?         = null
    private var vQuantityContainer                : LinearLayout?     = null
    private var vQuantityLabel                    : TextView?         = null
    private var vQuantityOnShelf                  : EditText?         = null
    private var vQuantityOnShelfContainer         : LinearLayout?     = null
    private var vQuantityTotalContainer           : LinearLayout?     = null
    private var vTotalNoVat                       : TextView?         = null
    private var vTotalNoVatContainer              : LinearLayout?     = null
    private var vTotalWithVatContainer            : LinearLayout?     = null
    private var vUnitPriceNoVat                   : TextView?         = null
    private var vUnitPriceNoVatContainer          : LinearLayout?     = null
    private var vUnitPriceWithDiscountNoVatContainer    : LinearLayout? = null
    private var vUnitPriceWithDiscountWithVatContainer  : LinearLayout? = null
    private var vUnitPriceWithVat                 : TextView?         = null
    private var vUnitPriceWithVatContainer        : LinearLayout?     = null
	private var vUnitPriceWithVatInputContainer   : LinearLayout?     = null
    private var vUnitPriceWithVatLabel            : TextView?         = null
	private var vUserReasonSpinner                : Spinner?          = null
    private var vDiscountInputContainer           : LinearLayout?     = null
    private var vBarcodeContainer                 : LinearLayout?     = null
	private var vWarehouseInfoContainer           : LinearLayout?     = null

    private var lPriceAfterAutomaticDiscount      : LinearLayout?     = null
    private var vPriceAfterAutomaticDiscount      : TextView?         = null

    private var lAutomaticDiscount                : LinearLayout?     = null
    private var vAutomaticDiscount                : TextView?         = null
    private var vAvailableDiscountContainer       : LinearLayout?     = null

    private var lPriceCalc                         : View?             = null

    // Shows or hides the order views according to the order type and the configuration
    private fun initOrderUI() {
        // Every step runs inside this try. If any `!!` fails, for example because mOrder,
        // mPBProduct, mOProduct or an unbound view is null, the remaining steps are skipped. That
        // includes addInputListeners and updateOrderUI, and views set before the failure keep
        // their new state.
        try {
            // The flags are computed once from config and order type. A null mOrder makes every
            // order-type flag false, but the with-VAT input, discount input and automatic discount
            // flags can still be true from config alone.
            val displayUnitPriceNoVat   = CRMConfig.getInstance(activity.baseContext).getBoolean(CRMConfig.Params.PRODUCT_DETAILS_SHOW_UNIT_PRICE_NO_VAT)        && mOrder != null && mOrder!!.orderType != MSMOrder.Types.CREDIT && mOrder != null && mOrder!!.orderType != MSMOrder.Types.RECORD_PRICES
            val displayUnitPriceWithVat = CRMConfig.getInstance(activity.baseContext).getBoolean(CRMConfig.Params.PRODUCT_DETAILS_SHOW_UNIT_PRICE_WITH_VAT)      && mOrder != null && mOrder!!.orderType != MSMOrder.Types.CREDIT && mOrder != null && mOrder!!.orderType != MSMOrder.Types.RECORD_PRICES
            val quantityOnShelfMustBeEntered = (mOrder != null && mOrder!!.orderType != MSMOrder.Types.RECORD_PRICES && mOrder != null && mOrder!!.orderType != MSMOrder.Types.CREDIT)
            // The input shows if the config asks for it, or for every RECORD_PRICES order.
            val displayUnitPriceWithVatInput = CRMConfig.getInstance(mContext!!).getBoolean(CRMConfig.Params.PRODUCT_DETAILS_SHOW_UNIT_PRICE_WITH_VAT_INPUT)    || ( mOrder != null && mOrder!!.orderType == MSMOrder.Types.RECORD_PRICES )
            val isAutomaticDiscount     = CRMConfig.getInstance(mContext!!).getBoolean(CRMConfig.Params.PRODUCT_DETAILS_SHOW_AUTOMATIC_DISCOUNT)

            val displayInstantDiscount  = (mOrder != null && mOrder!!.orderType != MSMOrder.Types.RECORD_PRICES && mOrder != null && mOrder!!.orderType != MSMOrder.Types.CREDIT)
            // Only RECORD_PRICES is excluded, so credit orders still get showOrderTotal.
            val displayOrderTotal       = mOrder != null && mOrder!!.orderType != MSMOrder.Types.RECORD_PRICES
            val displayQuantityOnShelf  = CRMConfig.getInstance(mContext!!).getBoolean(CRMConfig.Params.SHOW_QUANTITY_ON_SHELF)   && ( mOrder != null && (mOrder!!.orderType != MSMOrder.Types.RECORD_PRICES) && mOrder != null && (mOrder!!.orderType != MSMOrder.Types.CREDIT) )
            val displayCloseotGood      = CRMConfig.getInstance(mContext!!).getBoolean(CRMConfig.Params.PRODUCT_DETAILS_SHOW_CLOSEOUT_GOOD_CHECKBOX)   && ( mOrder != null && (mOrder!!.orderType != MSMOrder.Types.RECORD_PRICES) && mOrder != null && (mOrder!!.orderType != MSMOrder.Types.CREDIT) )
            // Only RECORD_PRICES is excluded here. Credit orders hide and clear the checkbox
            // later.
            val qtyByBoxVisible         = CRMConfig.getInstance(mContext!!).getBoolean(CRMConfig.Params.USE_QUANTITY_INPUT_STEP_BY_BOX)           && mOrder != null && mOrder!!.orderType != MSMOrder.Types.RECORD_PRICES
            val displayDiscountInput    = CRMConfig.getInstance(mContext!!).getBoolean(CRMConfig.Params.BOSLITA_PRICES_SYSTEM)

            // The order container is always shown. Its children are then shown or hidden one by
            // one.
            vOrderContainer!!.visibility = View.VISIBLE

            if(displayUnitPriceNoVat) {
                vUnitPriceNoVatContainer!!.visibility = View.VISIBLE
                // ORDER always shows the list price. Other types show the pricebook price when one
                // exists, fixed to 3 decimals.
                if(mPBProduct!!.pricebookPrice != null  && !(mOrder!!.orderType == MSMOrder.Types.ORDER)){
                    vUnitPriceNoVat!!.text = CurrencyHelper.getString(mPBProduct!!.pricebookPrice, mOrder!!.currency, true, 3)
                }else{
                    vUnitPriceNoVat!!.text = CurrencyHelper.getString(mPBProduct!!.pricebookProductListPrice, mOrder!!.currency, true, 3)
                }
            } else
                vUnitPriceNoVatContainer!!.visibility = View.GONE

            if(displayUnitPriceWithVat) {
                // The with-VAT container is hidden in both branches. The flag only decides whether
                // its text is filled.
                vUnitPriceWithVatContainer!!.visibility = View.GONE

                // Unlike the no-VAT price, the precision here follows isDetailedPricesEnabled
                // rather than a fixed 3.
                vUnitPriceWithVat!!.text = CurrencyHelper.getString(mPBProduct!!.unitPriceWithVat, mOrder!!.currency, CRMConfig.getInstance(activity).isDetailedPricesEnabled())
            } else
                vUnitPriceWithVatContainer!!.visibility = View.GONE


            if(quantityOnShelfMustBeEntered) {
                if (CRMConfig.getInstance(activity.baseContext).getBoolean(CRMConfig.Params.MANTINGA_SHOW_DISCOUNT_CALCULATOR)) {
                    vListPriceCalculator!!.visibility = View.VISIBLE
                } else {
                    vListPriceCalculator!!.visibility = View.GONE
                }
                // The listener is attached even when the config hides the button. Its values are
                // read on click, not now, and the surrounding try does not cover that later call.
                vListPriceCalculator!!.setOnClickListener {
                    vQuantityOnShelf!!.clearFocus()
                    vDiscountPercent!!.clearFocus()
                    ListPriceCalculatorDialog.showDialog(this,
                            fragmentManager,
                            mOrder!!.customerId!!,
                            mOProduct!!.productID,
                            mOrder!!.orderType!!,
                            mOProduct!!.listPriceNoVat!!,
                            mOrder!!.currency!!,
                            mOProduct!!.productDiscountPercent!!)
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

            if(mPBProduct!!.comment != null) {
                vCommentContainer!!.visibility = View.VISIBLE
                vComment!!.text = mPBProduct!!.comment
            } else
                vCommentContainer!!.visibility = View.GONE


        // This is called for every order type. The type blocks below may hide the quantity
        // afterwards.
        showOrderQuantity()

            if(displayQuantityOnShelf) {
                vQuantityOnShelfContainer!!.visibility = View.VISIBLE
            } else
                vQuantityOnShelfContainer!!.visibility = View.GONE

            // With the MANTINGA prices system the instant discount is not shown, but the available
            // discount and the discount input below still are.
            if(displayInstantDiscount && !(CRMConfig.getInstance(mContext!!).getBoolean(CRMConfig.Params.MANTINGA_PRICES_SYSTEM)))
                showInstantDiscount()

            if(displayInstantDiscount) {
                showAvailableDiscount()
                showDiscountInput()
            } else {
                // These containers are hidden explicitly when discounts are off, since show
                // methods are not called for them.
                vAvailableDiscountContainer!!.visibility = View.GONE
                vDiscountPercentContainer!!.visibility = View.GONE
                vUnitPriceWithDiscountNoVatContainer!!.visibility = View.GONE
                vUnitPriceWithDiscountWithVatContainer!!.visibility = View.GONE
            }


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

            // Warehouse info is always hidden here, whatever the configuration.
            vWarehouseInfoContainer!!.visibility = View.GONE

            // This is an exact, case-sensitive match. The CREDIT, RECORD_PRICES and
            // BLIND_INVENTORY_CHECK checks below ignore case. A null companyCode throws here.
            if (mOrder!!.orderType!!.equals(MSMOrder.Types.ORDER)) {
                if (Auth.getInstance(activity.baseContext).companyCode!!.toLowerCase().equals("boslita")) {
                    vUnitPriceWithVatLabel!!.setText(R.string.content_product_order_unit_price_with_vat_input)
                } else {
                    vUnitPriceWithVatLabel!!.setText(R.string.content_product_order_unit_price_no_vat)
                }
            }

            if ( mOrder!!.orderType!!.equals(MSMOrder.Types.CREDIT, true) ) {

                // The helper is created only on first need. A helper that is already set keeps the
                // classificator type it was created with, so a later call with a different order
                // type reuses it.
                if (mClassificatorsHelper == null)
                    mClassificatorsHelper = ClassificatorsHelper.init(activity, MSMClassificators.Type.TYPE_CREDIT_REASONS)

                val spinnerAdapter = KeyValueArrayAdapter(activity.baseContext, android.R.layout.simple_spinner_item)
                spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

                mClassificatorsHelper!!.loadAdapterValues(spinnerAdapter)

                vUserReasonSpinner!!.adapter = spinnerAdapter
            }

            if ( mOrder!!.orderType!!.equals(MSMOrder.Types.BLIND_INVENTORY_CHECK, true) ) {

                // Same rule as the credit block: an existing helper is reused as is.
                if (mClassificatorsHelper == null)
                    mClassificatorsHelper = ClassificatorsHelper.init(activity, MSMClassificators.Type.TYPE_INVENTORY_TYPES)

                val spinnerAdapter = KeyValueArrayAdapter(activity.baseContext, android.R.layout.simple_spinner_item)
                spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

                mClassificatorsHelper!!.loadAdapterValues(spinnerAdapter)

                vInventoryTypeSpinner!!.adapter = spinnerAdapter
            }

	        addInputListeners()

            // The same flag that allows an empty comment also switches the by-box label text.
            if(CRMConfig.getInstance(activity.baseContext).getBoolean(CRMConfig.Params.VOLFAS_ALLOW_EMPTY_COMMENT)){
                vQuantityByBoxText!!.text = getString(R.string.content_product_order_quantity_by_box_volfas)
            }

            if(isAutomaticDiscount) {
                lAutomaticDiscount!!.visibility = View.VISIBLE
                lPriceAfterAutomaticDiscount!!.visibility = View.VISIBLE
                lPriceCalc!!.visibility = View.VISIBLE
            } else {
                lAutomaticDiscount!!.visibility = View.GONE
                lPriceAfterAutomaticDiscount!!.visibility = View.GONE
                lPriceCalc!!.visibility = View.GONE
            }

            // The order-type blocks from here on run after the generic flags, so their settings
            // override earlier ones. For example, credit shows the with-VAT input even when the
            // config flag at the input check is off.
            if ( mOrder!!.orderType!!.equals(MSMOrder.Types.CREDIT, true) ) {
                vUnitPriceWithVatInputContainer!!.visibility = View.VISIBLE
                vUnitPriceNoVat!!.visibility = View.GONE
                vUnitPriceNoVatContainer!!.visibility = View.GONE
                vTotalNoVat!!.visibility = View.GONE
                vTotalNoVatContainer!!.visibility = View.GONE
                vTotalWithVatContainer!!.visibility = View.VISIBLE
                vQuantityByBoxCheckbox!!.visibility = View.GONE
                // The checkbox is cleared as well as hidden, because hiding it alone would keep a
                // checked state.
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
            // RECORD_PRICES keeps only the with-VAT input and the decided price. Everything else
            // is hidden.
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

	        // Blind inventory shows only quantity, barcode and inventory type.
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

            // These two checks run after the order-type blocks, so they win over them. This one
            // hides quantity even for blind inventory, which shows it just above.
            if ( !CRMConfig.getInstance(mContext!!).isEnableProductDetailsShowQuantity() ) {
	            vQuantityContainer!!.visibility = View.GONE
            }

            // Merchandizing-first hides quantity and every price and total container, whatever the
            // order type.
            if(CRMConfig.getInstance(mContext!!).isMerchandizingFirst()){
                vQuantityContainer!!.visibility = View.GONE
                vUnitPriceNoVatContainer!!.visibility = View.GONE
                vUnitPriceWithVatContainer!!.visibility = View.GONE
                vTotalNoVatContainer!!.visibility = View.GONE
                vTotalWithVatContainer!!.visibility = View.GONE
            }

            // Only a deposit of exactly 1 shows the deposit tax. Any other value hides it.
            if (mOProduct!!.deposit == 1)
                vDepositTaxContainer!!.visibility = View.VISIBLE
            else
                vDepositTaxContainer!!.visibility = View.GONE

            // This runs last, after all visibility is final.
            updateOrderUI(false, false)


        } catch (e: Exception) {
            // Errors are only logged, so the screen may be left half configured.
            AppLog.e(e)
        }

    }

    companion object {

        /**
         * These companion fields are shared by every instance in the process. A write from one
         * fragment is seen by all others.
         */
        var smProductId: Long = 0
        var smScannedBarcode: String = ""

    }

}
