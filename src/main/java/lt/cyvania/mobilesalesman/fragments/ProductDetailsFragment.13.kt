package lt.cyvania.mobilesalesman.fragments

import android.annotation.SuppressLint
import android.widget.EditText
import android.widget.TextView
import java.math.BigDecimal
import java.math.MathContext
import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.classes.abstracts.BaseFragment
import lt.cyvania.mobilesalesman.classes.interfaces.PaneFragmentInterface
import lt.cyvania.mobilesalesman.classes.listeners.ListPriceCalculatorListener
import lt.cyvania.mobilesalesman.components.views.NumberPickerView
import lt.cyvania.mobilesalesman.data.models.MSMDiscount
import lt.cyvania.mobilesalesman.data.models.MSMOrder
import lt.cyvania.mobilesalesman.data.models.MSMOrderProduct
import lt.cyvania.mobilesalesman.helpers.CurrencyHelper
import lt.cyvania.mobilesalesman.helpers.DiscountHelper
import lt.cyvania.mobilesalesman.system.configurations.CRMConfig
import lt.cyvania.utils.AppKeyboard
import lt.cyvania.utils.AppLog
import lt.cyvania.utils.CustomKeyboard

/**
 * Product details fragment. Handles the totals, the discount and quantity
 * changes, and the list price submission for the shown order product.
 */
@SuppressLint("ValidFragment")
class ProductDetailsFragment : BaseFragment(), PaneFragmentInterface, ListPriceCalculatorListener {

    private var mOProduct: MSMOrderProduct? = null
    private var mOrder: MSMOrder? = null

    private var vTotalNoVat: TextView? = null
    private var vTotalWithVat: TextView? = null
    private var vQuantity: NumberPickerView? = null
    private var vQuantityTotalText: TextView? = null
    private var vDiscountInput: EditText? = null
    private var keyboard: CustomKeyboard? = null
    private var mDiscounts: DiscountHelper? = null


    private fun updateTotalWithVat(unitFinalPrice: BigDecimal?) {
        if (unitFinalPrice != null && mOProduct!!.quantity != null) {
            val totalDeposit: BigDecimal
            if (mOProduct!!.deposit == 1) {
                // Products with deposit set to 1 add 0.1 per unit after rounding, so a quantity of
                // 5 adds 0.5 to the total.
                totalDeposit = mOProduct!!.quantity!!.multiply(BigDecimal(0.1))
            } else
                totalDeposit = BigDecimal(0)


            // Detailed prices round the line total to 3 decimals, otherwise to 2, both half-even:
            // 1.2345 × 2 = 2.469 stays 2.469 or becomes 2.47.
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
                // Only a discount strictly between 0 and 100 is applied. Empty input, 0, 100 or
                // more, or text that is not a number returns unitFinalPrice unchanged, and a parse
                // failure is only logged.
                if ((vDiscountInput?.text.toString()).toDouble() > 0 && (vDiscountInput?.text.toString()).toDouble() < 100) {
                    // The discounted unit price is rounded to 2 decimals before multiplying by
                    // quantity. For example, 10% off 12.35 gives 11.115, which rounds half-even to
                    // 11.12, and 3 units give 33.36.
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

    fun updateQuantityOfDetailsItem(productId: Long?, quantity: String) {
        val productID = mOProduct!!.productID
        // Updates for another product or a null id are ignored.
        if (productId != null && productId == productID) {
            // The watcher is off while the value is set here, so the picker does not react to a
            // change this method makes itself.
            vQuantity!!.isValueWatcherDisabled = true
            vQuantity!!.value = BigDecimal(quantity)
            vQuantity!!.isValueWatcherDisabled = false

            val qtyByUnits: BigDecimal
            val qtyByPacks: BigDecimal
            val productQtyInPack = getProductQtyInPack()

            // A non-numeric quantity throws NumberFormatException here.
            var qty = BigDecimal(quantity)

            // The input counts packs or units depending on the order setting, and both forms are
            // stored. For example, 4 packs of 12 give 48 units, and 10 units with 12 per pack give
            // 0.833 packs. A pack size of zero throws ArithmeticException.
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

            updateTotalNoVat()

            if (vQuantityTotalText != null)
                vQuantityTotalText!!.text = qtyByUnits.toString()
        }
    }

    /**
     * Nothing happens when no product is shown.
     */
    override fun onSaveListPriceSubmitted(discountPercent: BigDecimal) {
        if (mOProduct != null) {
            // PRICE_OFFER, PRICES_CHANGE and SALES_REQUEST keep a discount above the
            // AVAILABLE_FOR_REQUEST limit but flag it as exceeded. The other listed types always
            // clear the flag. An unlisted type leaves the product untouched but still refreshes
            // the UI.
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
            // This runs for every order type once the discount has been handled.
            updateOrderUI(false, false)
            AppKeyboard.hideSoftKeyboard(activity)
        }
    }
}
