package lt.cyvania.mobilesalesman.fragments

import android.annotation.SuppressLint
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView

import java.math.BigDecimal
import java.math.RoundingMode

import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.auth.Auth
import lt.cyvania.mobilesalesman.classes.abstracts.BaseFragment
import lt.cyvania.mobilesalesman.classes.interfaces.PaneFragmentInterface
import lt.cyvania.mobilesalesman.classes.listeners.ListPriceCalculatorListener
import lt.cyvania.mobilesalesman.components.views.NumberPickerView
import lt.cyvania.mobilesalesman.data.models.MSMOrder
import lt.cyvania.mobilesalesman.data.models.MSMOrderProduct
import lt.cyvania.mobilesalesman.data.models.PricebookProductView
import lt.cyvania.mobilesalesman.helpers.CurrencyHelper
import lt.cyvania.mobilesalesman.helpers.DiscountHelper
import lt.cyvania.mobilesalesman.system.configurations.CRMConfig
import lt.cyvania.utils.AppLog
import lt.cyvania.utils.AppString

@SuppressLint("ValidFragment")
class ProductDetailsFragment : BaseFragment(), PaneFragmentInterface, ListPriceCalculatorListener {

    // Widgets
    private var vQuantity: NumberPickerView? = null

    private var vDecidedPrice: EditText? = null
    private var vInventoryTypeInput: TextView? = null
    private var vBarcodeInput: TextView? = null

    private var vUnitPriceWithVatInput: EditText? = null
    private var vQuantityTotalText: TextView? = null

    private var vQuantityOnShelf: EditText? = null

    private var vUnitPriceWithDiscountNoVat: TextView? = null
    private var vUnitPriceWithDiscountWithVat: TextView? = null

    // Automatic discount component
    private var vAutomaticDiscount: TextView? = null
    private var vDiscountPercentage: TextView? = null
    private var vPriceAfterAutomaticDiscount: TextView? = null
    private var vCloseotGoodCheckbox: CheckBox? = null

    private var vUserComment: TextView? = null
    private var vUserReasonSpinner: Spinner? = null

    private var vDiscountPercent: EditText? = null

    private var vDiscountInput: EditText? = null

    // Data
    private var mPBProduct: PricebookProductView? = null
    private var mOProduct: MSMOrderProduct? = null
    private var mOrder: MSMOrder? = null

    private var mDiscounts: DiscountHelper? = null

    // Refreshes the order line widgets (prices, quantities, discounts, comments and price warnings)
    // from the current order and order product
    private fun updateOrderUI(doNotUpdBcd: Boolean, doNotUpdQty: Boolean) {
        // This is reset to a placeholder on every refresh. No other step in this method writes to
        // it.
        vDiscountPercentage!!.text = "---"

        // Updating input field only if it's not being edited by user
        if (this.mOProduct!!.listPrice != null && !this.vUnitPriceWithVatInput!!.isFocused) {
            if (this.mOProduct!!.listPrice!!.compareTo(BigDecimal.ZERO) != 0) {

                val code = Auth.getInstance(this.activity.baseContext).companyCode!!.toLowerCase()

                when(code){
                    "boslita" -> this.vUnitPriceWithVatInput!!.setText(this.mOProduct!!.listPrice!!.setScale(3, RoundingMode.HALF_UP).stripTrailingZeros().toString())
                    else -> this.vUnitPriceWithVatInput!!.setText(this.mOProduct!!.listPriceNoVat!!.setScale(3, RoundingMode.HALF_UP).stripTrailingZeros().toString())
                }


            }
            // Setting value to null if 0
            else {
                this.vUnitPriceWithVatInput!!.setText(null)
            }
        } else if (!this.vUnitPriceWithVatInput!!.isFocused) {
            this.vUnitPriceWithVatInput!!.setText(null)
        }

        // Like the other inputs, this is rewritten only when it lacks focus, so text the user is
        // typing is never replaced mid-edit. A zero discount is shown as an empty field.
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


                if (!this.vUnitPriceWithVatInput!!.isFocused && userPriceTmp != null) {
                    if(userPriceTmp.compareTo(BigDecimal.ZERO) != 0)
                        // This is rounded to 2 places, e.g. 12.345 becomes 12.35 and 7.50 is shown
                        // as 7.5. The zero check uses finalPrice, but the value shown is
                        // listPrice.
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
                    if (this.mOProduct!!.inventoryBarcode != null) {
                        // This runs only when the refresh does not follow a scan, so a freshly
                        // scanned barcode is not replaced by the stored one.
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
            this.vQuantityTotalText!!.text = this.mOProduct!!.quantity!!.toString() + ""
            // While the user is entering a quantity the picker is left alone, but the total text
            // is still refreshed.
            if (!doNotUpdQty) {
                this.vQuantity!!.value = this.getProductOrderInputQty()
            }
        } else if (!doNotUpdQty) {
            // A null quantity clears the picker only, and the total text keeps its previous value.
            this.vQuantity!!.value = null
        }

        if (this.mOProduct!!.quantityOnShelf != null && !this.vQuantityOnShelf!!.isFocused) {
            this.vQuantityOnShelf!!.setText(this.mOProduct!!.quantityOnShelf!!.toString() + "")
        } else if (!this.vQuantityOnShelf!!.isFocused) {
            this.vQuantityOnShelf!!.setText(null)
        }

        // Setting discount percent
        if (this.mOProduct!!.productDiscountPercent != null && !this.vDiscountPercent!!.isFocused) {
            // The scale comes from config. With scale 2, 12.345 is shown as 12.35, while the
            // discount input above shows the unrounded value.
            val discountScale = CRMConfig.getInstance(this.activity.baseContext)
                    .getInt(CRMConfig.Params.PRODUCT_DISCOUNT_PERCENT_SCALE)

            this.vDiscountPercent!!.setText(this.mOProduct!!.productDiscountPercent!!.setScale(discountScale, RoundingMode.HALF_UP).toString())
        } else if (!this.vDiscountPercent!!.isFocused) {
            this.vDiscountPercent!!.setText(null)
        }
        var unitFinalPriceNoVat: BigDecimal? = null

        // The same company code switch as above decides which price the "no VAT" label shows.
        // Other codes put the VAT-inclusive unit final price there.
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
            // Example: net unit final price 10.00 and automatic discount 15 give 10.00 × (1 −
            // 15/100) = 8.5. The product is computed in double before being wrapped in BigDecimal.
            vPriceAfterAutomaticDiscount!!.setText(CurrencyHelper.getString(BigDecimal(this.mOProduct!!.unitFinalPriceNoVat!!.toDouble() * (1.0 - this.mDiscounts!!.automaticDiscount!!.toDouble() / 100)), mOrder!!.currency, CRMConfig.getInstance(activity).isDetailedPricesEnabled))

        } else {
            vPriceAfterAutomaticDiscount!!.text = ""
        }

        // Totals are refreshed before the user price checks below, so the early returns there
        // never leave them stale.
        this.updateTotalNoVat()
        this.updateTotalWithVat(unitFinalPrice)


        // Setting close out good check box state
        this.vCloseotGoodCheckbox!!.isChecked = this.mOProduct!!.isCloseoutGood

        // Credit orders pick a reason from the spinner instead of a comment
        if (this.mOrder!!.orderType!!.equals(MSMOrder.Types.CREDIT, ignoreCase = true)) {
            // Credit order types are compared ignoring case. For them the comment field is hidden
            // and its text is left untouched.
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
            try {
                // When this config flag is on, this block runs after the RECORD_PRICES branch, so
                // it overwrites whatever that branch put into the decided price field unless the
                // field has focus.
                if (this.mOProduct!!.userPrice != null && !this.vDecidedPrice!!.isFocused) {
                    this.vDecidedPrice!!.setText(this.mOProduct!!.userPrice!!.toString() + "")
                } else if (!this.vDecidedPrice!!.isFocused) {
                    // When there is no user price, the field falls back to the net unit final
                    // price.
                    this.vDecidedPrice!!.setText(this.mOProduct!!.unitFinalPriceNoVat!!.toString() + "")
                }
            } catch (e: Exception) {
                // A failure while filling the decided price is only logged, and the price checks
                // below still run.
                AppLog.e("exception -> $e")
            }

            // With no max discount the bound is zero, so only a negative user price enters the
            // next branch.
            val maxDiscount = if (mPBProduct!!.pricebookProductMaxDiscount != null)
                mPBProduct!!.pricebookProductMaxDiscount!!
            else
                BigDecimal(0)

            // If user price is smaller
            if (this.mOProduct!!.userPrice != null && this.mOProduct!!.userPrice!! < maxDiscount) {
                // If we're editing prices order
                if (this.mOProduct!!.isDiscountExceeded && this.mOrder!!.orderType!!.equals(MSMOrder.Types.PRICES_CHANGE, ignoreCase = true)) {
                    // The error is shown only when the discount is exceeded and the order type is
                    // PRICES_CHANGE, PRICE_OFFER or SALES_REQUEST, compared ignoring case. Any
                    // other type falls through to clear the error.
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
                // Returning here skips the upper bound check, so a price that fails the lower
                // bound is never also tested against the list price.
                return
            }

            // If user price greater than list price
            if (this.mOProduct!!.userPrice != null && this.mOProduct!!.userPrice!! > this.mOProduct!!.listPriceNoVat!!) {
                // If we're editing prices order
                if (this.mOProduct!!.isDiscountExceeded && this.mOrder!!.orderType!!.equals(MSMOrder.Types.PRICES_CHANGE, ignoreCase = true)) {
                    // These are the same three order types as the lower bound branch, but they
                    // show the "too big" message. The bound is the net list price.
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

            // Neither bound was crossed, so any earlier price error is cleared.
            this.vDecidedPrice!!.error = null
        }
    }
}
