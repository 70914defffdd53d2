package lt.cyvania.mobilesalesman.fragments

import android.annotation.SuppressLint
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import java.math.BigDecimal
import java.math.RoundingMode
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
import lt.cyvania.utils.AppString

@SuppressLint("ValidFragment")
class ProductDetailsFragment : BaseFragment
(), PaneFragmentInterface, ListPriceCalculatorListener {

    // Must be set before showOrderQuantity or showInstantDiscount runs, because both dereference
    // it with !!.
    private var mOrder: MSMOrder? = null
    private var mOProduct: MSMOrderProduct? = null
    private var mDiscounts: DiscountHelper? = null

    private var vInstantDiscountContainer: LinearLayout? = null
    private var vInstantDiscountPercent: TextView? = null
    private var vInstantDiscountPriceNoVat: TextView? = null
    private var vInstantDiscountPriceNoVatContainer: LinearLayout? = null
    private var vInstantDiscountPriceWithVat: TextView? = null
    private var vInstantDiscountPriceWithVatContainer: LinearLayout? = null
    private var vQuantity: NumberPickerView? = null
    private var vQuantityContainer: LinearLayout? = null
    private var vQuantityTotalContainer: LinearLayout? = null

    // Sets up the quantity picker and shows or hides the quantity containers depending on the order type
    private fun showOrderQuantity() {
        // The configured step is set first so that DEGUSTATION and BLIND_INVENTORY_CHECK can
        // overwrite it with 1 further down. Moving this call after the type checks would undo that
        // override.
        vQuantity!!.setStep(getProductOrderInputQtyStep())

        // Input is disabled only when the strict-step setting is on. The false branch sets it
        // explicitly too, so an earlier disabled state does not carry over.
        if (CRMConfig.getInstance(mContext!!).getBoolean(CRMConfig.Params.PRODUCT_DETAILS_IS_ORDER_STEP_STRICT)) vQuantity!!.disableInput(true) else {
            vQuantity!!.disableInput(false)
        }

        // Types are compared case-insensitively and tried in sequence, so the first match wins. A
        // type matching none of them leaves both containers' visibility unchanged. A null order or
        // order type throws here.
        when (mOrder!!.orderType!!.equals(MSMOrder.Types.DEGUSTATION, true)) {
            true -> {
                vQuantityContainer!!.visibility = View.VISIBLE
                vQuantityTotalContainer!!.visibility = View.VISIBLE

                // Degustation always shows the total container and forces a step of 1, replacing
                // the configured step set above.
                vQuantity!!.setStep(BigDecimal("1"))
            }
            false -> {

                when (mOrder!!.orderType!!.equals(MSMOrder.Types.ORDER, true)) {
                    true -> {
                        vQuantityContainer!!.visibility = View.VISIBLE
                        // The total container is shown only when quantity is entered by packs. The
                        // same rule applies to returns, tare lending and return, exchange and
                        // sale.
                        vQuantityTotalContainer!!.visibility = if (isOrderInputQtyByPacks()) View.VISIBLE else View.GONE
                    }
                    false -> {

                        when (mOrder!!.orderType!!.equals(MSMOrder.Types.PRICE_OFFER, true)) {
                            true -> {
                                // Price offers, price changes and sales requests hide both
                                // quantity containers.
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
                                                                                // REVALUATION sets only the quantity container. The
                                                                                // total container keeps whatever visibility it had
                                                                                // before, unlike every other matched type.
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
                                                                                                // This is the last type checked. Any other order
                                                                                                // type changes no visibility, and the picker keeps
                                                                                                // the configured step.
                                                                                                if (mOrder!!.orderType!!.equals(MSMOrder.Types.BLIND_INVENTORY_CHECK, true)) {
                                                                                                    vQuantityContainer!!.visibility = View.VISIBLE
                                                                                                    vQuantityTotalContainer!!.visibility = if (isOrderInputQtyByPacks()) View.VISIBLE else View.GONE
                                                                                                    // As with degustation, blind inventory counts use a
                                                                                                    // step of 1 whatever step is configured.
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

    // Shows the instant discount percent and, depending on two settings, the discounted prices
    // with and without VAT. Requires mDiscounts, mOrder and mOProduct to be set and the fragment
    // to be attached to an activity.
    private fun showInstantDiscount() {
        when (mDiscounts!!.hasType(MSMDiscount.Types.INSTANT)) {
            true -> {
                vInstantDiscountContainer!!.visibility = View.VISIBLE

                // The percent is rounded HALF_UP to the configured scale. With a scale of 1, 12.25
                // becomes "12.3%" and 12.24 becomes "12.2%".
                vInstantDiscountPercent!!.text =
                        mDiscounts!!.getDiscount(MSMDiscount.Types.INSTANT)!!
                                .setScale(CRMConfig.getInstance(activity!!.baseContext).getInt(CRMConfig.Params.PRODUCT_DISCOUNT_PERCENT_SCALE), RoundingMode.HALF_UP)
                                .toString() + "%"
                // The comment is appended directly after "%" with no separator, and only when it
                // is non-empty.
                if (!AppString.isEmpty(mDiscounts!!.getComment(MSMDiscount.Types.INSTANT))) {
                    vInstantDiscountPercent!!.append(mDiscounts!!.getComment(MSMDiscount.Types.INSTANT))
                }

                when (CRMConfig.getInstance(activity!!.baseContext).getBoolean(CRMConfig.Params.PRODUCT_DETAILS_SHOW_INSTANT_DISCOUNT_PRICE_NO_VAT)) {
                    true -> {
                        vInstantDiscountPriceNoVatContainer!!.visibility = View.VISIBLE
                        // The no-VAT price is computed from listPriceNoVat. It throws if that
                        // price is null, but only while this setting is on.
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
                        // The with-VAT price is computed from listPrice with the same instant
                        // discount. It throws if listPrice is null while this setting is on.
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
                // Only the outer container is hidden, which is enough to cover the price
                // containers inside it. Their own visibility is left as it was.
                vInstantDiscountContainer!!.visibility = View.GONE
            }
        }
    }
}
