package lt.cyvania.mobilesalesman.fragments

import android.annotation.SuppressLint
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import lt.cyvania.mobilesalesman.classes.abstracts.BaseFragment
import lt.cyvania.mobilesalesman.classes.interfaces.PaneFragmentInterface
import lt.cyvania.mobilesalesman.classes.listeners.ListPriceCalculatorListener
import lt.cyvania.mobilesalesman.data.models.MSMDiscount
import lt.cyvania.mobilesalesman.data.models.MSMOrder
import lt.cyvania.mobilesalesman.data.models.MSMOrderProduct
import lt.cyvania.mobilesalesman.data.models.PricebookProductView
import lt.cyvania.mobilesalesman.helpers.CurrencyHelper
import lt.cyvania.mobilesalesman.helpers.DiscountHelper
import lt.cyvania.mobilesalesman.system.configurations.CRMConfig
import lt.cyvania.utils.AppLog

@SuppressLint("ValidFragment")
class ProductDetailsFragment : BaseFragment(), PaneFragmentInterface, ListPriceCalculatorListener {

    private var mPBProduct: PricebookProductView? = null
    private var mOProduct: MSMOrderProduct? = null
    private var mDiscounts: DiscountHelper? = null
    private var mOrder: MSMOrder? = null
    
    private var vAvailableDiscountContainer: LinearLayout? = null
    private var vAvailableDiscountPercent: TextView? = null

    private var vAvailableDiscountPriceNoVatContainer: LinearLayout? = null
    private var vAvailableDiscountPriceNoVat: TextView? = null

    private var vAvailableDiscountPriceWithVatContainer: LinearLayout? = null
    private var vAvailableDiscountPriceWithVat: TextView? = null

    // Shows or hides the available-discount price views and fills in their text.
    private fun showAvailableDiscount() {
        // Every `!!` here throws if called before the discounts, order, product, views or activity
        // are set.
        if (mDiscounts!!.hasType(MSMDiscount.Types.AVAILABLE_FOR_REQUEST)) {
            vAvailableDiscountContainer!!.visibility = View.VISIBLE

            if (CRMConfig.getInstance(activity!!.baseContext).getBoolean(CRMConfig.Params.PRODUCT_DETAILS_SHOW_AVAILABLE_DISCOUNT_PRICE_NO_VAT)) {
                vAvailableDiscountPriceNoVatContainer!!.visibility = View.VISIBLE
                // The no-VAT row discounts listPriceNoVat, while the with-VAT row below discounts
                // listPrice; both use the same AVAILABLE_FOR_REQUEST discount.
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
            // Without an AVAILABLE_FOR_REQUEST discount, the MANTINGA system still shows the
            // container for the max-discount text but hides the with-VAT row.
            if (CRMConfig.getInstance(activity!!.baseContext).getBoolean(CRMConfig.Params.MANTINGA_PRICES_SYSTEM)) {
                vAvailableDiscountContainer!!.visibility = View.VISIBLE

                vAvailableDiscountPriceWithVatContainer!!.visibility = View.GONE
            } else {
                vAvailableDiscountContainer!!.visibility = View.GONE
            }
        }


        // Runs after the discount branch, so under the MANTINGA price system the no-VAT row stays
        // hidden even when the AVAILABLE_FOR_REQUEST branch has just shown it.
        if (CRMConfig.getInstance(activity!!.baseContext).getBoolean(CRMConfig.Params.MANTINGA_PRICES_SYSTEM)) {
            vAvailableDiscountPriceNoVatContainer!!.visibility = View.GONE
        }

        if (CRMConfig.getInstance(activity!!.baseContext).getBoolean(CRMConfig.Params.MANTINGA_PRICES_SYSTEM)) {
            // A formatting failure is only logged, so the percent view keeps whatever text it had
            // before.
            try {
                // The max discount goes through the currency formatter with the order currency,
                // the same way as the prices.
                vAvailableDiscountPercent!!.text = CurrencyHelper.getString(
                        mPBProduct!!.pricebookProductMaxDiscount,
                        mOrder!!.currency, CRMConfig.getInstance(activity).isDetailedPricesEnabled()
                )
            } catch (e: Exception) {
                AppLog.e("vAvailableDiscountPercent e: " + e.toString())
            }
        }
    }

}
