package lt.cyvania.mobilesalesman.fragments

import android.annotation.SuppressLint
import android.inputmethodservice.KeyboardView
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import java.math.BigDecimal

import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.classes.abstracts.BaseFragment
import lt.cyvania.mobilesalesman.classes.interfaces.PaneFragmentInterface
import lt.cyvania.mobilesalesman.classes.listeners.ListPriceCalculatorListener
import lt.cyvania.mobilesalesman.components.views.NumberPickerView
import lt.cyvania.mobilesalesman.data.models.MSMOrder
import lt.cyvania.mobilesalesman.data.models.MSMOrderProduct
import lt.cyvania.mobilesalesman.data.models.PricebookProductView
import lt.cyvania.mobilesalesman.helpers.ClassificatorsHelper
import lt.cyvania.mobilesalesman.helpers.DiscountHelper
import lt.cyvania.mobilesalesman.system.configurations.CRMConfig
import lt.cyvania.mobilesalesman.system.configurations.PaneSizerConfig
import lt.cyvania.utils.CustomKeyboard

@SuppressLint("ValidFragment")
class ProductDetailsFragment : BaseFragment(), PaneFragmentInterface, ListPriceCalculatorListener {

    private var keyview: KeyboardView? = null
    private var keyboard: CustomKeyboard? = null
    private var rootView: View? = null

    private var mPBProduct: PricebookProductView? = null
    private var mOProduct: MSMOrderProduct? = null
    private var mOrder: MSMOrder? = null
    private var mDiscounts: DiscountHelper? = null
    private var mClassificatorsHelper: ClassificatorsHelper? = null
    private var mCustomerId: String? = null
    private var appliedDiscount: BigDecimal? = null

    private var vDetailsContainer: LinearLayout? = null

    private var vDiscountLabel: TextView? = null
    private var vDiscountPercentage: TextView? = null
    private var vQuantityLabel: TextView? = null
    private var vLabelUnitPriceNoVat: TextView? = null
    private var vUnitPriceWithVat: TextView? = null
    private var vUnitPriceWithDiscountNoVat: TextView? = null
    private var vUnitPriceWithDiscountWithVat: TextView? = null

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
    private var vQuantityTotalText: TextView? = null

    //--- Inputs
    private var vUnitPriceWithVatInput: EditText? = null

    private var vQuantity: NumberPickerView? = null

    private var vWarehouseInfoContainer: LinearLayout? = null
    private var vWarehouseInfo: TextView? = null
    private var vDiscountInputContainer: LinearLayout? = null
    private var vDiscountPercent: EditText? = null
    private var vDiscountPercentContainer: LinearLayout? = null
    private var vDiscountInput: EditText? = null
    private var vCommentContainer: LinearLayout? = null
    private var vComment: TextView? = null
    private var vOrderContainer: LinearLayout? = null

    private var vDecidedPriceLabel: TextView? = null
    private var vDecidedPriceContainer: LinearLayout? = null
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
    private var vAvailableDiscountPercent: TextView? = null
    private var vAvailableDiscountContainer: LinearLayout? = null
    private var vAvailableDiscountPriceNoVat: TextView? = null
    private var vAvailableDiscountPriceWithVat: TextView? = null
    private var vAvailableMinPriceLabel: TextView? = null

    private var lPriceCalc: View? = null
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

    private var vListPriceCalculator: ImageButton? = null

    private var vProductLinkButton: Button? = null

    private var _showJungentDiscount: Boolean = false

    private var vDiscountSpinner: Spinner? = null

    private var mNoData: View? = null
    private var mContainerMainContent: View? = null

    private var mProductDetailsPhotosAction: ImageButton? = null

    override var type: Int = PaneSizerConfig.HALF_PANE_TYPE

    /**
     * The pane type is decided once, at construction. The small-screen view takes the full pane;
     * otherwise the fragment takes half.
     */
    init {

        if (CRMConfig.getInstance(activity).isEnableSmallScreenView) {
            type = PaneSizerConfig.FULL_PANE_TYPE
        } else {
            type = PaneSizerConfig.HALF_PANE_TYPE
        }
    }

    /**
     * False for blind inventory checks and credit orders even when INPUT_ORDER_QTY_BY_PACKS is on.
     * It must agree with productOrderInputQty, which chooses between pack and piece quantities
     * based on this result.
     */
    private fun isOrderInputQtyByPacks(): Boolean {
        return !mOrder!!.orderType!!.equals(MSMOrder.Types.BLIND_INVENTORY_CHECK, ignoreCase = true) &&
                !mOrder!!.orderType!!.equals(MSMOrder.Types.CREDIT, ignoreCase = true) &&
                CRMConfig.getInstance(mContext!!).getBoolean(CRMConfig.Params.INPUT_ORDER_QTY_BY_PACKS)
    }

    /**
     * Pieces per input unit: the pack size when quantity is entered in packs, otherwise 1. For
     * example, with a pack size of 6 and packs input on, entering 3 means 18 pieces. Requires
     * mOrder with an orderType, mPBProduct and the box checkbox to be set, or !! throws.
     */
    private val productQtyInPack: BigDecimal
        get() {
            var packSize = BigDecimal(1)
            // Blind inventory checks are always counted in pieces, whatever the config says.
            if (mOrder!!.orderType!!.equals(MSMOrder.Types.BLIND_INVENTORY_CHECK, ignoreCase = true)) {
                return packSize // Blind Inventory Check - don't order by packs
            }

            packSize = mPBProduct!!.getOrderStep(vQuantityByBoxCheckbox!!.isChecked)
            // If item has no packs/boxes then input product qty by pieces
            if (packSize.compareTo(BigDecimal.ZERO) <= 0) {
                packSize = BigDecimal(1)
            }

            // Credit orders use the credit packs setting. All other order types use the general
            // one.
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
     * One tap of the quantity picker. When quantity is entered in packs, each step is one pack, so
     * the step is 1. When it is entered in pieces, each step is the product's order step. For
     * example, with an order step of 12 and packs input off, the picker moves 0, 12, 24. With
     * packs input on, it moves 0, 1, 2.
     */
    private val productOrderInputQtyStep: BigDecimal
        get() {
            var orderStep = BigDecimal(1)

            if (!mOrder!!.orderType!!.equals(MSMOrder.Types.BLIND_INVENTORY_CHECK, ignoreCase = true) &&
                    !mOrder!!.orderType!!.equals(MSMOrder.Types.BLIND_INVENTORY_CHECK, ignoreCase = true)) {
                // The box checkbox picks which order step the product reports, so toggling it
                // changes the step.
                orderStep = mPBProduct!!.getOrderStep(vQuantityByBoxCheckbox!!.isChecked)

                // If item has no packs/boxes then input product qty by pieces
                if (orderStep.compareTo(BigDecimal.ZERO) <= 0) {
                    orderStep = BigDecimal(1)
                }

                val piece = BigDecimal(1)

                // When quantity is entered by packs, one step is one pack
                orderStep = if (mOrder!!.orderType!!.equals(MSMOrder.Types.CREDIT, ignoreCase = true)) {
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
     * The stored quantity in the same unit the picker uses: packs or pieces.
     */
    private val productOrderInputQty: BigDecimal
        get() = if (isOrderInputQtyByPacks()) {
            mOProduct!!.getQuantityPacks()
        } else {
            mOProduct!!.getQuantity()
        }

    /**
     * Raw input text, possibly empty or not a valid number. Callers must parse it.
     */
    val priceNoVat: String
        get() = vUnitPriceWithVatInput!!.text.toString()

    /**
     * Requires a non-null description. A null one throws here rather than counting as empty.
     */
    val isCommentEmpty: Boolean
        get() = mOProduct!!.getDescription()!!.length == 0

    val isCreditOrder: Boolean
        get() = mOrder!!.orderType!!.equals(MSMOrder.Types.CREDIT, ignoreCase = true)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        rootView = inflater.inflate(R.layout.fragment_product_details, container, false)

        mNoData = rootView!!.findViewById<View>(R.id.no_data_related)
        mContainerMainContent = rootView!!.findViewById<View>(R.id.container_main_content)

        findViews(rootView!!)


        // The scanned code is shared by all instances, so it is cleared on each new view.
        // Otherwise a code from an earlier scan would carry over into this product.
        smScannedBarcode = ""

        return rootView
    }

    companion object {

        const val PRODUCT_LINK_FROM = "&from="
        const val PRODUCT_LINK_TO = "&to="
        /**
         * Static, so it outlives any single fragment and is visible to every instance.
         */
        var smScannedBarcode = "" // when ordering by barcode scan the code is saved in this variable
        var smProductId: Long = 0

        const val PRODUCT_LINK_TOKEN = "?token=YOUR_TOKEN"
    }
}
