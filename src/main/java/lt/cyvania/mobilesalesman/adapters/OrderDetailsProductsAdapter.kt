/*
 * Turns each row of an order-product cursor into an MSMOrderProduct and fills one list row with
 * its name, code, quantity, discount, unit price and total. bindView picks one of three price
 * layouts per row from CRMConfig flags: MANTINGA, then BOSLITA, otherwise list prices. Every price
 * text is a pair built with CurrencyHelper and the currency string stored by setCurrencyToString,
 * so that string is state shared by every bind. When small-screen view is enabled, text sizes
 * follow the orientation worked out from the display of the Activity that owns the context.
 */
package lt.cyvania.mobilesalesman.adapters

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.database.Cursor
import android.support.v4.widget.CursorAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView

import java.math.BigDecimal
import java.math.RoundingMode

import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.data.models.MSMOrderProduct
import lt.cyvania.mobilesalesman.helpers.CurrencyHelper
import lt.cyvania.mobilesalesman.system.configurations.CRMConfig
import lt.cyvania.utils.AppLog
import lt.cyvania.utils.AppString

/**
 * The context must be an Activity, because windowManager casts it. A different Context throws
 * ClassCastException as soon as bindView reads the orientation with small-screen view enabled.
 */
class OrderDetailsProductsAdapter(private val context: Context, cursor: Cursor?, flags: Int) : CursorAdapter(context, cursor, flags) {
    private val inflater: LayoutInflater
    /**
     * Passed to every CurrencyHelper.getString call in bindView. It keeps its initial value until
     * setCurrencyToString is called.
     */
    private var currency = ""

    // Views in this order item
    private class OrderProductItemHolder {
        /**
         * All holder fields are nullable and are only assigned inside bindView, which is why each
         * later use goes through !!.
         */
        var productName: TextView? = null
        var productCode: TextView? = null
        var quantity: TextView? = null
        var unitPrice: TextView? = null
        var discount: TextView? = null
        var total: TextView? = null
    }

    init {
        AppLog.fd(TAG, "OrderDetailsProductsAdapter+++")
        // The inflater is created once from the constructor context and reused by every newView
        // call.
        this.inflater = LayoutInflater.from(this.context)
        AppLog.fd(TAG, "OrderDetailsProductsAdapter---")
    }

    /**
     * Get window manager from current activity
     */
    private val windowManager: WindowManager
        get() = (context as Activity).windowManager

    /**
     * Get Screen orientation
     */
    private val screenOrientation: Int
        get() {
            // Width and height are compared as the display currently reports them, so the result
            // follows the device's rotation.
            val display = windowManager.defaultDisplay

            // Equal sides give SQUARE; otherwise the shorter side decides. For example, 1080x1920
            // gives PORTRAIT and 1920x1080 gives LANDSCAPE.
            return if (display.width == display.height) {
                Configuration.ORIENTATION_SQUARE
            } else {
                if (display.width < display.height) {
                    Configuration.ORIENTATION_PORTRAIT
                } else {
                    Configuration.ORIENTATION_LANDSCAPE
                }
            }
        }

    /**
     * Called when a new, blank list item view is needed.
     */
    override fun newView(context: Context, cursor: Cursor, parent: ViewGroup): View {
        // Inflating with parent but attachToRoot false gives the row layout params without adding
        // it, since CursorAdapter adds the returned view itself.
        val listItem = inflater.inflate(R.layout.list_item_order_details_product, parent, false)
        return listItem
    }

    /**
     * Called when a list item view is ready to be filled with data.
     */
    override fun bindView(view: View, context: Context, cursor: Cursor) {
        // Get product model
        val product = MSMOrderProduct.newInstance(cursor)

        // Save id to the view
        view.tag = product.autoIncrementId

        // A new holder is built on every bind and is not kept on the view, because the view tag
        // already holds the product id. The lookups below therefore run on each bind.
        val holder = OrderProductItemHolder()

        // Store views in the holder
        holder.productName = view.findViewById(R.id.text_product_name) as TextView
        holder.productCode = view.findViewById(R.id.text_product_code) as TextView
        holder.quantity = view.findViewById(R.id.text_quantity) as TextView
        holder.discount = view.findViewById(R.id.text_discount) as TextView
        holder.unitPrice = view.findViewById(R.id.text_unit_price) as TextView
        holder.total = view.findViewById(R.id.text_total) as TextView

        // Names that AppString.isEmpty rejects show the shared "not available" text instead.
        if (!AppString.isEmpty(product.productName)) {
            holder.productName!!.text = product.productName
        } else {
            holder.productName!!.text = context.getString(R.string.content_not_available)
        }

        // The product code shown is the external product id, with the same fallback.
        if (!AppString.isEmpty(product.productIDExternal)) {
            holder.productCode!!.text = product.productIDExternal
        } else {
            holder.productCode!!.text = context.getString(R.string.content_not_available)
        }

        // toPlainString avoids exponent notation, so a quantity stored as 1E+1 shows as "10".
        if (product.quantity != null) {
            holder.quantity!!.text = product.quantity!!.toPlainString()
        } else {
            holder.quantity!!.text = context.getString(R.string.content_not_available)
        }

        // The scale comes from configuration and rounds half up. With scale 2, 12.345 becomes
        // "12.35%".
        if (product.productDiscountPercent != null) {
            holder.discount!!.text = StringBuilder().append(
                    product.productDiscountPercent!!.setScale(CRMConfig.getInstance(context)
                            .getInt(CRMConfig.Params.PRODUCT_DISCOUNT_PERCENT_SCALE), RoundingMode.HALF_UP)
                            .toString()
            ).append("%").toString()
        } else {
            // A null discount shows the fallback text rather than "0%".
            holder.discount!!.text = context.getString(R.string.content_not_available)
        }

        // The flags are checked in this order, so MANTINGA wins when both it and BOSLITA are set.
        // Each price text fills the same two-argument string, with the no-VAT amount first and the
        // with-VAT amount second.
        if (CRMConfig.getInstance(context).getBoolean(CRMConfig.Params.MANTINGA_PRICES_SYSTEM)) {
            // A user-entered price, when present, takes the place of the final unit price pair.
            if (product.userPrice != null) {
                holder.unitPrice!!.text = context.getString(R.string.content_order_details_list_item_order_total,
                        CurrencyHelper.getString(product.userPrice, this.currency,
                                CRMConfig.getInstance(context).isDetailedPricesEnabled()),
                        CurrencyHelper.getString(product.userPriceWithVat,
                                this.currency, CRMConfig.getInstance(context).isDetailedPricesEnabled()))
            } else {
                holder.unitPrice!!.text = context.getString(R.string.content_order_details_list_item_order_total,
                        CurrencyHelper.getString(product.unitFinalPriceNoVat,
                                this.currency, CRMConfig.getInstance(context).isDetailedPricesEnabled()),
                        CurrencyHelper.getString(product.unitFinalPriceWithVat,
                                this.currency, CRMConfig.getInstance(context).isDetailedPricesEnabled()))
            }

            // The total under this system always comes from the stored total prices, whether or
            // not a user price exists.
            holder.total!!.text = context.getString(R.string.content_order_details_list_item_order_total,
                    CurrencyHelper.getString(product.totalPriceNoVat, this.currency,
                            CRMConfig.getInstance(context).isDetailedPricesEnabled()),
                    CurrencyHelper.getString(product.totalPriceWithVat, this.currency,
                            CRMConfig.getInstance(context).isDetailedPricesEnabled()))
            
        } else if (CRMConfig.getInstance(context).getBoolean(CRMConfig.Params.BOSLITA_PRICES_SYSTEM)) {
            // With neither final price set, the unit and total prices come from the unit-final and
            // total fields.
            if (product.finalPrice == null && product.finalPriceNoVat == null) {
                holder.unitPrice!!.text = context.getString(R.string.content_order_details_list_item_order_total,
                        CurrencyHelper.getString(product.unitFinalPriceNoVat,
                                this.currency, CRMConfig.getInstance(context).isDetailedPricesEnabled()),
                        CurrencyHelper.getString(product.unitFinalPrice, this.currency,
                                CRMConfig.getInstance(context).isDetailedPricesEnabled()))

                holder.total!!.text = context.getString(R.string.content_order_details_list_item_order_total,
                        CurrencyHelper.getString(product.totalPriceNoVat,
                                this.currency, CRMConfig.getInstance(context).isDetailedPricesEnabled()),
                        CurrencyHelper.getString(product.totalPrice, this.currency,
                                CRMConfig.getInstance(context).isDetailedPricesEnabled()))
                
            } else {
                // With either final price set, the first unit value is BigDecimal.ZERO, and the
                // total uses finalPriceNoVat and finalPrice.
                holder.unitPrice!!.text = context.getString(R.string.content_order_details_list_item_order_total,
                        CurrencyHelper.getString(BigDecimal.ZERO, this.currency,
                                CRMConfig.getInstance(context).isDetailedPricesEnabled()),
                        CurrencyHelper.getString(product.unitFinalPrice, this.currency,
                                CRMConfig.getInstance(context).isDetailedPricesEnabled()))

                holder.total!!.text = context.getString(R.string.content_order_details_list_item_order_total,
                        CurrencyHelper.getString(product.finalPriceNoVat,
                                this.currency, CRMConfig.getInstance(context).isDetailedPricesEnabled()),
                        CurrencyHelper.getString(product.finalPrice, this.currency,
                                CRMConfig.getInstance(context).isDetailedPricesEnabled()))
                
            }

        } else {
            // Without either pricing flag, the unit price shows the list price pair.
            holder.unitPrice!!.text = context.getString(R.string.content_order_details_list_item_order_total,
                    CurrencyHelper.getString(product.listPriceNoVat, this.currency,
                            CRMConfig.getInstance(context).isDetailedPricesEnabled()),
                    CurrencyHelper.getString(product.listPrice, this.currency,
                            CRMConfig.getInstance(context).isDetailedPricesEnabled()))

            // A null quantity counts as zero, so every total in this branch comes out as zero.
            val quantity = product.quantity ?: BigDecimal.ZERO
            // A null listPriceNoVat counts as 0, but listPrice must be non-null, because !! throws
            // otherwise.
            holder.total!!.text = context.getString(R.string.content_order_details_list_item_order_total,
                    CurrencyHelper.getString(if (product.listPriceNoVat != null)
                        product.listPriceNoVat!!.multiply(quantity)
                    else
                        BigDecimal(0), this.currency, CRMConfig.getInstance(context).isDetailedPricesEnabled()),

                    CurrencyHelper.getString(product.listPrice!!.multiply(quantity),
                            this.currency, CRMConfig.getInstance(context).isDetailedPricesEnabled()))

            // setText replaces the current total text with the no-VAT line. For example, a
            // listPriceNoVat of 2.50 and a quantity of 4 give 10.00.
            holder.total!!.setText(context.getString(R.string.content_order_details_list_item_no_vat,
                    CurrencyHelper.getString(if (product.listPriceNoVat != null)
                        product.listPriceNoVat!!.multiply(quantity)
                    else
                        BigDecimal(0), this.currency, CRMConfig.getInstance(context).isDetailedPricesEnabled())))
            // The with-VAT line is appended on a new line after setText and is built from
            // listPrice4Decimals, which must be non-null here.
            holder.total!!.append("\n" + context.getString(R.string.content_order_details_list_item_with_vat,
                    CurrencyHelper.getString(product.listPrice4Decimals!!.multiply(quantity),
                            this.currency, CRMConfig.getInstance(context).isDetailedPricesEnabled())))
        }

        // If CRM configuration has enabled smallScreenField display type, change font size
        if (CRMConfig.getInstance(context).isEnableSmallScreenView()) {
            // Get screen orientation
            val orientation = screenOrientation

            // TextView.setTextSize(float) uses sp. Landscape gets 16 and portrait gets 12, while a
            // square display leaves the sizes from the layout.
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                holder.productName!!.textSize = 16f
                holder.productCode!!.textSize = 16f
                holder.quantity!!.textSize = 16f
                holder.discount!!.textSize = 16f
                holder.unitPrice!!.textSize = 16f
                holder.total!!.textSize = 16f
                holder.productName!!.textSize = 16f
            } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                holder.productName!!.textSize = 12f
                holder.productCode!!.textSize = 12f
                holder.quantity!!.textSize = 12f
                holder.discount!!.textSize = 12f
                holder.unitPrice!!.textSize = 12f
                holder.total!!.textSize = 12f
                holder.productName!!.textSize = 12f
            }
        }
    }

    /**
     * Only later binds see the new value. No data-change notification is sent, so rows already on
     * screen keep their old text until they are bound again.
     */
    fun setCurrencyToString(currency: String) {
        this.currency = currency
    }

    companion object {
        /**
         * Log tag used by the AppLog calls in the constructor.
         */
        private val TAG = OrderDetailsProductsAdapter::class.java.simpleName
    }
}
