package lt.cyvania.mobilesalesman.fragments

import android.annotation.SuppressLint
import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.classes.abstracts.BaseFragment
import lt.cyvania.mobilesalesman.classes.interfaces.PaneFragmentInterface
import lt.cyvania.mobilesalesman.classes.listeners.ListPriceCalculatorListener
import lt.cyvania.mobilesalesman.data.models.MSMOrder
import lt.cyvania.mobilesalesman.data.models.MSMOrderProduct
import lt.cyvania.mobilesalesman.data.models.PricebookProductView
import lt.cyvania.mobilesalesman.helpers.CurrencyHelper
import lt.cyvania.mobilesalesman.system.configurations.CRMConfig
import lt.cyvania.utils.AppKeyboard
import lt.cyvania.utils.AppLog

@SuppressLint("ValidFragment")
class ProductDetailsFragment : BaseFragment(), PaneFragmentInterface, ListPriceCalculatorListener {

    private var mOProduct: MSMOrderProduct? = null
    private var mPBProduct: PricebookProductView? = null
    private var mOrder: MSMOrder? = null

    override fun onCancelListPriceSubmitted() {
        // The order UI is refreshed only when a product is set, but the keyboard is always hidden.
        if (mOProduct != null)
            updateOrderUI(false, false)

        AppKeyboard.hideSoftKeyboard(activity)
    }

    fun changeViewByMantingaSystem() {

        // show left UI items on mantinga order , hide on normal order mode

        try {

            // Order types are compared ignoring case. An unknown type changes no views. A null
            // here is caught below, so views set before it stay changed.
            if (mOrder!!.orderType!!.equals(MSMOrder.Types.PRICE_OFFER, ignoreCase = true)) {

                AppLog.d("changeViewByMantingaSystem MSMOrder.Types.PRICE_OFFER")

                vLabelUnitPriceNoVat!!.text = getString(R.string.content_product_order_unit_price_no_vat_mantinga)
                vClientPriceContainer!!.visibility = View.VISIBLE
                vClientPrice!!.text = CurrencyHelper.getString(mPBProduct!!.pricebookProductListPrice, mOrder!!.currency, CRMConfig.getInstance(activity).isDetailedPricesEnabled)
                vDecidedPriceContainer!!.visibility = View.VISIBLE
                vUnitPriceWithDiscountNoVatContainer!!.visibility = View.GONE
                vUnitPriceNoVatContainer!!.visibility = View.GONE
                vDecidedPriceLabel!!.text = getString(R.string.content_product_order_offer_price_label)
                vAvailableMinPriceLabel!!.text = getString(R.string.content_product_price_offer_min_price_label)
                // For price offers this field shows the minimal price, not a percent.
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

                // Without a general sale, this label keeps whatever text it already had.
                if (mPBProduct!!.pricebookProductGeneralSale != null)
                    vAvailableDiscountPercent!!.text = CurrencyHelper.getString(mPBProduct!!.pricebookProductGeneralSale, mOrder!!.currency, CRMConfig.getInstance(activity).isDetailedPricesEnabled)

            } else if (mOrder!!.orderType!!.equals(MSMOrder.Types.ORDER, ignoreCase = true)) {

                AppLog.d("changeViewByMantingaSystem MSMOrder.Types.ORDER")

                // Plain orders hide the available-price block and use the ordinary no-VAT label.
                vAvailablePriceContainer!!.visibility = View.GONE
                vLabelUnitPriceNoVat!!.text = getString(R.string.content_product_order_price_no_vat)

            }

        } catch (e: Exception) {
            AppLog.e("changeViewByMantingaSystem() exception: $e")
        }

    }

    fun updateMantinga() {

        // The decided-price fill and its validation run only when the Mantinga prices system is
        // enabled in the config.
        if (CRMConfig.getInstance(activity.baseContext).getBoolean(CRMConfig.Params.MANTINGA_PRICES_SYSTEM)) {

            try {

                // fill the decided price with the user price, or the final price when none is set
                try {

                    // The field is overwritten only while it is not focused, so a refresh never
                    // replaces text the user is typing. The user price wins, and the final price
                    // without VAT is the fallback.
                    if (mOProduct!!.userPrice != null && !vDecidedPrice!!.isFocused)
                        vDecidedPrice!!.setText(mOProduct!!.userPrice!!.toString())
                    else if (!vDecidedPrice!!.isFocused)
                        vDecidedPrice!!.setText(mOProduct!!.unitFinalPriceNoVat!!.toString())

                } catch (e: Exception) {
                    AppLog.e("exception -> $e")
                }

                // flag a user price below the allowed minimum or above the list price
                if (mOProduct!!.userPrice != null && mOProduct!!.userPrice!! < mPBProduct!!.pricebookProductMaxDiscount) {
                    // A user price under the maximum-discount price is still accepted when it is
                    // at or above the general sale price. For example, with a max discount of 10
                    // and a general sale of 8, a price of 9 passes and 7 is flagged. Without a
                    // general sale, 9 is flagged.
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

    fun setCommentError() {
        vUserComment!!.error = resources.getString(R.string.content_product_comment_empty)
    }

    fun updateLastProduct(activity: Activity, launchActivity: Boolean) {
        // The task is started only while the fragment is attached. A null product still throws
        // here.
        if (isAdded) {
            UpdateProductOrderTask(activity, mOProduct!!, launchActivity).execute()
        }
    }

    private var vDecidedPriceLabel: TextView? = null

    private var vDecidedPrice: EditText? = null
    private var vDecidedPriceContainer: LinearLayout? = null

    private var vAvailableDiscountPercent: TextView? = null

    private var vClientPrice: TextView? = null
    private var vClientPriceContainer: LinearLayout? = null

    private var vAvailablePriceContainer: LinearLayout? = null

    private var vAvailableMinPriceLabel: TextView? = null

    private var vUnitPriceNoVatContainer: LinearLayout? = null
    private var vUnitPriceWithDiscountNoVatContainer: LinearLayout? = null
    private var vLabelUnitPriceNoVat: TextView? = null
    private var vUserComment: TextView? = null

}
