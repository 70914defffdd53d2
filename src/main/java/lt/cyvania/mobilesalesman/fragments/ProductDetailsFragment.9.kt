package lt.cyvania.mobilesalesman.fragments

import android.annotation.SuppressLint
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.classes.abstracts.BaseFragment
import lt.cyvania.mobilesalesman.classes.interfaces.PaneFragmentInterface
import lt.cyvania.mobilesalesman.classes.listeners.ListPriceCalculatorListener
import lt.cyvania.mobilesalesman.data.models.MSMDiscount
import lt.cyvania.mobilesalesman.data.models.MSMOrder
import lt.cyvania.mobilesalesman.helpers.DiscountHelper
import lt.cyvania.mobilesalesman.helpers.KeyValueArrayAdapter
import lt.cyvania.mobilesalesman.system.configurations.CRMConfig

@SuppressLint("ValidFragment")
class ProductDetailsFragment : BaseFragment(), PaneFragmentInterface, ListPriceCalculatorListener {

    /**
     * Must be set before showDiscountInput runs, since its orderType is read with !!.
     */
    private var mOrder: MSMOrder? = null
    /**
     * Must be set before showDiscountInput runs for any type that reaches a discount lookup.
     */
    private var mDiscounts: DiscountHelper? = null
    private var vDiscountLable: TextView? = null
    private var vDiscountPercent: EditText? = null
    private var vDiscountPercentContainer: LinearLayout? = null
    private var vDiscountSpinner: Spinner? = null
    private var vUnitPriceWithDiscountNoVatContainer: LinearLayout? = null
    private var vUnitPriceWithDiscountWithVatContainer: LinearLayout? = null

    // Shows or hides the discount and discounted unit price fields depending on the order type and CRM settings
    private fun showDiscountInput() {
        // The branches are tested in order and the first match wins. Type names are compared
        // ignoring case. mOrder, its orderType, mDiscounts, every view field and the activity must
        // be non-null here, or the !! throws.
        when {
            // Only the containers are hidden. The label, spinner and percent field keep whatever
            // state they had before.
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
                // Having at least one ADJUSTED discount decides between the spinner layout and the
                // hidden-fields layout. AVAILABLE_FOR_REQUEST discounts are not counted here.
                if(this.mDiscounts!!.getDiscountsCount(MSMDiscount.Types.ADJUSTED) >= 1) {
                    // Hide discount manual discount field if MANTINGA system enabled
                    if (CRMConfig.getInstance(activity!!.baseContext)!!.getBoolean(CRMConfig.Params.MANTINGA_PRICES_SYSTEM)) {
                        this.vDiscountPercentContainer!!.visibility = View.GONE
                    } else {
                        this.vDiscountPercentContainer!!.visibility = View.VISIBLE
                    }

                    // Inside the container, the spinner replaces the percent field. Whether either
                    // is seen still depends on the container visibility set above.
                    this.vDiscountLable!!.text = this.resources.getString(R.string.content_product_order_discount_percent_spinner)
                    this.vDiscountPercent!!.visibility = View.GONE
                    this.vDiscountSpinner!!.visibility = View.VISIBLE

                    // This check runs after the MANTINGA check, so when WOLFAS_SPECIAL_DISCOUNT is
                    // on, the discount container is visible even with MANTINGA_PRICES_SYSTEM
                    // enabled. Moving it before the MANTINGA check would let MANTINGA hide the
                    // spinner again.
                    if(CRMConfig.getInstance(activity!!.baseContext)!!.getBoolean(CRMConfig.Params.WOLFAS_SPECIAL_DISCOUNT)) {
                        this.vDiscountPercent!!.visibility = View.GONE
                        this.vDiscountSpinner!!.visibility = View.VISIBLE
                        this.vDiscountPercentContainer!!.visibility = View.VISIBLE
                        // The tag is only assigned when WOLFAS_SPECIAL_DISCOUNT is on. Without it,
                        // the spinner keeps any earlier tag.
                        this.vDiscountSpinner!!.tag = "discount_spinner"

                        this.vDiscountLable!!.text = this.resources.getString(R.string.content_product_order_discount_percent_spinner)

                        val adapter = KeyValueArrayAdapter(activity!!.baseContext, android.R.layout.simple_spinner_item)
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                        this.mDiscounts!!.getAdjustedDiscounts(adapter)
                        this.vDiscountSpinner!!.adapter = adapter
                    }
                     // The price without VAT needs the option on and MANTINGA_PRICES_SYSTEM off.
                     // The price with VAT below ignores MANTINGA.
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

                    // This runs whether or not WOLFAS_SPECIAL_DISCOUNT is set. The spinner in this
                    // branch therefore always ends up holding this adapter, filled with adjusted
                    // discounts.
                    val adapter = KeyValueArrayAdapter(activity!!.baseContext, android.R.layout.simple_spinner_item)
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                    this.mDiscounts!!.getAdjustedDiscounts(adapter)
                    this.vDiscountSpinner!!.adapter = adapter
                } else {
                    // Hidden first so the container stays hidden unless WOLFAS_SPECIAL_DISCOUNT
                    // turns it back on. Even then, an empty adapter hides it again below.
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


                        // This must come after getAdjustedDiscounts fills the adapter. An empty
                        // adapter means there are no adjusted discounts, so the spinner and its
                        // container are hidden again rather than shown with nothing to pick.
                        if( adapter.isEmpty )
                        {
                            this.vDiscountSpinner!!.visibility = View.GONE
                            this.vDiscountPercentContainer!!.visibility = View.GONE
                        }
                    }
                    // Without adjusted discounts, the discounted unit prices stay hidden whatever
                    // the PRODUCT_DETAILS_SHOW_UNIT_PRICE options say.
                    this.vUnitPriceWithDiscountNoVatContainer!!.visibility = View.GONE
                    this.vUnitPriceWithDiscountWithVatContainer!!.visibility = View.GONE
                }
            }
            // PRICE_OFFER, PRICES_CHANGE and SALES_REQUEST have identical bodies. They depend on
            // an AVAILABLE_FOR_REQUEST discount existing, not on ADJUSTED ones, and never touch
            // the spinner, label or percent field. Editing one branch alone makes them differ.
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
            // The container is shown whenever MANTINGA_PRICES_SYSTEM is off, whether or not any
            // discounts exist.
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
                // Order types not matched above get every discount field hidden.
                this.vDiscountPercentContainer!!.visibility = View.GONE
                this.vUnitPriceWithDiscountNoVatContainer!!.visibility = View.GONE
                this.vUnitPriceWithDiscountWithVatContainer!!.visibility = View.GONE
            }
        }
    }
}
