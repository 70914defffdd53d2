package lt.cyvania.mobilesalesman.fragments

import android.annotation.SuppressLint
import android.view.View
import android.widget.LinearLayout
import lt.cyvania.mobilesalesman.classes.abstracts.BaseFragment
import lt.cyvania.mobilesalesman.classes.interfaces.PaneFragmentInterface
import lt.cyvania.mobilesalesman.classes.listeners.ListPriceCalculatorListener
import lt.cyvania.mobilesalesman.data.models.MSMOrder
import lt.cyvania.mobilesalesman.system.configurations.CRMConfig

@SuppressLint("ValidFragment")
class ProductDetailsFragment : BaseFragment(), PaneFragmentInterface, ListPriceCalculatorListener {

    /**
     * These views stay null until they are bound, so showOrderTotal must only be called after
     * that.
     */
    private var vTotalNoVatContainer: LinearLayout? = null
    private var vTotalWithVatContainer: LinearLayout? = null
    private var lAutomaticDiscount: LinearLayout? = null
    private var lPriceAfterAutomaticDiscount: LinearLayout? = null

    /**
     * This must be set before showOrderTotal is called. Its orderType selects which total rows are
     * shown.
     */
    private var mOrder: MSMOrder? = null

    // Decides which order total rows and automatic discount rows are visible,
    // based on the type of the current order.
    private fun showOrderTotal() {
        // The order type is matched ignoring case, so "sale" and "SALE" take the same branch. The
        // first matching branch wins. mOrder, its orderType and all four views must be non-null
        // before this runs, or the !! throws a NullPointerException.
        if (mOrder!!.orderType!!.equals(MSMOrder.Types.DEGUSTATION, true)) {
            // DEGUSTATION, PRICE_OFFER, PRICES_CHANGE and SALES_REQUEST always hide both totals,
            // whatever the config says.
            vTotalNoVatContainer!!.visibility = View.GONE
            vTotalWithVatContainer!!.visibility = View.GONE
        } else if (mOrder!!.orderType!!.equals(MSMOrder.Types.ORDER, true)) {
            // For ORDER, PRODUCTS_RETURN, TARE_LENDING, TARE_RETURN, REVALUATION, EXCHANGE and
            // SALE, each total row follows its own config flag. For example, the no-VAT flag on
            // and the with-VAT flag off shows only the no-VAT row. The config is read through
            // activity.baseContext, so the fragment must be attached to an activity.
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
            // Any order type not listed above also hides both totals.
            vTotalWithVatContainer!!.visibility = View.GONE
            vTotalNoVatContainer!!.visibility = View.GONE
        }

        // This only ever shows the two automatic discount rows. When the flag is false their
        // visibility is left as it already was, so they are never hidden here.
        if (CRMConfig.getInstance(activity.baseContext).getBoolean(CRMConfig.Params.VOLFAS_ALLOW_EMPTY_COMMENT)) {
            lAutomaticDiscount!!.visibility = View.VISIBLE
            lPriceAfterAutomaticDiscount!!.visibility = View.VISIBLE
        }
    }
}
