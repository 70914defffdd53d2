/*
 * Feeds the product rows of an order being edited into a list view, drawing each row from the
 * adapter's item and then overlaying any edited copy stored in mOrderItemsMap under the same
 * product ID. Edits reach the adapter through updateDetailsOfListItem, which records the edited
 * product, moves the running per-EAN quantity in mEanQuantitiesMap, recomputes the ordered and
 * current quantity totals and then asks the list to redraw. getView reads productCurrency and
 * ordertype, so setCurrency and setOrderType should be called before rows are drawn. The delete
 * button on a row removes the product from the database, updates its order and hands control back
 * through refreshListener.updateUI.
 */
package lt.cyvania.mobilesalesman.adapters

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.TextView

import java.math.BigDecimal
import java.math.RoundingMode

import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.classes.interfaces.ListItemInterface
import lt.cyvania.mobilesalesman.data.models.MSMOrder
import lt.cyvania.mobilesalesman.data.models.MSMOrderProduct
import lt.cyvania.mobilesalesman.data.providers.AppDB
import lt.cyvania.mobilesalesman.helpers.CurrencyHelper
import lt.cyvania.mobilesalesman.system.configurations.CRMConfig
import lt.cyvania.utils.AppLog
import lt.cyvania.utils.AppString

/**
 * The context is read in every row for strings, colours, configuration and database calls, and
 * getWindowManager casts it to Activity, so it should be an Activity when small screen view is
 * enabled.
 */
class OrderEditProductsAdapter(private var mContext: Context,
                               textViewResourceId: Int,
                               items: ArrayList<MSMOrderProduct>,
                               private var refreshListener: ListItemInterface)
    : ArrayAdapter<MSMOrderProduct>(mContext, textViewResourceId, items) {

    companion object {
        /**
         * Log tag used by the quantity trace messages written in updateDetailsOfListItem.
         */
        private val TAG = OrderEditProductsAdapter::class.java.simpleName
    }

    /**
     * Holds the row's child views, each looked up by ID in getView; every field stays null until
     * that lookup runs.
     */
    private class OrderProductItemHolder {
        var productName: TextView? = null
        var productCodeLabel: TextView? = null
        var productCode: TextView? = null
        var inventoryBarcodeLabel: TextView? = null
        var inventoryBarcode: TextView? = null
        var inventoryType: TextView? = null
        var quantity: TextView? = null
        var quantityLabel: TextView? = null
        var discount: TextView? = null
        var unitPrice: TextView? = null
        var total: TextView? = null
        var deleteProductAction: ImageButton? = null
        /**
         * Container whose visibility is switched as one unit by the order type and by the merge
         * view setting.
         */
        var productMergeQuantitiesContainer: View? = null
        var productEanLabel: TextView? = null
        var productEan: TextView? = null
        var mergedEanQuantity: TextView? = null
        var currentEanQuantityLabel: TextView? = null
        var currentEanQuantity: TextView? = null
    }

    /**
     * Compares the default display's width and height: equal sizes give ORIENTATION_SQUARE, a
     * narrower width gives ORIENTATION_PORTRAIT (1) and anything else gives ORIENTATION_LANDSCAPE
     * (2), which getView checks as plain numbers.
     */
    private fun getScreenOrientation(): Int {
        val display = getWindowManager().defaultDisplay
        return if (display.width == display.height)
        {
            Configuration.ORIENTATION_SQUARE
        }
        else if (display.width < display.height)
        {
            Configuration.ORIENTATION_PORTRAIT
        }
        else
        {
            Configuration.ORIENTATION_LANDSCAPE
        }
    }

    /**
     * Throws ClassCastException if the adapter's context is not an Activity; it is only reached
     * when small screen view is enabled.
     */
    private fun getWindowManager() : WindowManager{
        val activity = this.context as Activity
        return activity.windowManager
    }

    /**
     * Created once from the constructor context and used only when getView has no recycled row to
     * reuse.
     */
    private val inflater: LayoutInflater = LayoutInflater.from(mContext)
    /**
     * Currency passed to CurrencyHelper for every price; it stays empty until setCurrency is
     * called.
     */
    private var productCurrency: String = ""
    /**
     * Compared with the MSMOrder.Types constants in getView; while it is empty none of the
     * type-specific branches match, so only the default price texts and the configuration-driven
     * visibility apply.
     */
    private var ordertype: String = ""
    var isOrderStatusMerged: Boolean = false
    /**
     * Edited copies of order products keyed by productID; getView lets these override the row's
     * own values, and the order totals and quantity totals are computed from this map alone.
     */
    var mOrderItemsMap: HashMap<Long, MSMOrderProduct> = HashMap()
    /**
     * Running current quantity for each EAN, keyed by productEan(); getView shows it in place of
     * the item's own currentEanQuantity whenever an entry exists.
     */
    var mEanQuantitiesMap: HashMap<String, Int> = HashMap()
    /**
     * Stays null until updateTotalQtys first runs; once it is above zero it is kept and only the
     * current total is recomputed.
     */
    var mTotalOrderedQty: Int? = null
    var mTotalCurrentQty: Int? = null

    /**
     * Adds up totalPriceNoVat over the edited products only, so products never passed to
     * updateDetailsOfListItem are not counted; an empty map gives zero, and a null price makes
     * BigDecimal.add throw.
     */
    fun getOrderTotalNoVat(): BigDecimal {
        var total = BigDecimal.ZERO
        for (product: MSMOrderProduct in mOrderItemsMap.values) {
            total = total.add(product.totalPriceNoVat)
        }
        return total
    }

    /**
     * Same summation as getOrderTotalNoVat but over totalPrice; with edits priced at 10.00 and
     * 2.50 the result is 12.50.
     */
    fun getOrderTotalWithVat(): BigDecimal {
        var total = BigDecimal.ZERO
        for (product: MSMOrderProduct in mOrderItemsMap.values) {
            total = total.add(product.totalPrice)
        }
        return total
    }

    /**
     * Expects orderProduct to carry both prevQuantity and the new quantity, so the change since
     * the last edit can be applied to the running EAN total.
     */
    fun updateDetailsOfListItem(productId: Long?, orderProduct: MSMOrderProduct) {
        // Stays zero unless both quantities are known; toInt drops any fraction, so moving from 3
        // to 5.7 counts as a change of 2.
        var crntQtyLocalChanges = 0
        var prevQty: BigDecimal? = orderProduct.prevQuantity
        var crntQty: BigDecimal? = orderProduct.quantity

        if (prevQty != null && crntQty != null) {
            crntQtyLocalChanges = crntQty.subtract(prevQty).toInt()
        }

        var productEAN: String? = orderProduct.productEan()
        var crntQtyMapItem = mEanQuantitiesMap.get(productEAN)
        // The first time an EAN is seen its entry is set to the absolute quantity, not the
        // difference; for example a quantity of 5 with no entry stores 5, and quantity must then
        // be non-null or the !! throws.
        if (crntQtyMapItem == null) {
            if (productEAN != null) {
                mEanQuantitiesMap.set(productEAN, crntQty!!.toInt())
            }
        } else {
            // Later edits shift the stored total by the difference; an entry of 10 with
            // prevQuantity 3 and quantity 5 becomes 12.
            crntQtyMapItem += crntQtyLocalChanges
            if (productEAN != null) {
                mEanQuantitiesMap.set(productEAN, crntQtyMapItem)
            }
        }

        // A null productId skips storing the edit, so the row keeps showing its own values and the
        // edit stays out of the totals, although the EAN entry has already changed.
        if (productId != null) {
            mOrderItemsMap.set(productId, orderProduct)
        }
        // The totals must be recomputed after both maps are updated, because updateTotalQtys reads
        // them; it also ensures mTotalOrderedQty is non-null before the log lines below assert it.
        updateTotalQtys()

        AppLog.fd(TAG, "55x99 UPDATE CRR QTY ean: ${productEAN} productExId: ${orderProduct.productIDExternal} orderId: ${orderProduct.orderID}")
        AppLog.fd(TAG, "55x99 TotalOrderedQty: ${mTotalOrderedQty!!}")
        AppLog.fd(TAG, "55x99 TotalCurrentQty: ${mTotalCurrentQty!!}")

        // Redraws every row, so getView reapplies the stored edits and the new EAN quantities.
        notifyDataSetChanged()
    }

    /**
     * Recomputes the current quantity from mEanQuantitiesMap, counting each EAN once even when
     * several products share it; the ordered quantity is only built up while it is still zero.
     */
    fun updateTotalQtys() {
        var eansSet: HashSet<String> = HashSet()
        if (mTotalOrderedQty == null) mTotalOrderedQty = 0
        // The current total is always rebuilt from zero, unlike the ordered total, which carries
        // over between calls.
        mTotalCurrentQty = 0
        var iterator = mOrderItemsMap.iterator()

        // A positive ordered total means it was built on an earlier call, so this branch only adds
        // the current quantities.
        if (mTotalOrderedQty!! > 0) {
            while (iterator.hasNext()) {
                var item = iterator.next()
                var itemDetails = item.value
                var eanQty = mEanQuantitiesMap.get(itemDetails.productEan())
                var itemEan = itemDetails.productEan

                // In cense sale order is not merged two identical eans products mayby have different excternal IDs.
                // So we need to sum up quantities for those product but don't count twice ordered quantity.
                if (!eansSet.contains(itemEan)) {
                    // EANs without a map entry add nothing to the current total.
                    eanQty?.also {
                        mTotalCurrentQty = mTotalCurrentQty!! + eanQty
                    }
                    // Products whose productEan is null are never added to the set, so each of
                    // them passes the check above and is counted separately.
                    itemEan?.also {
                        eansSet.add(itemEan)
                    }
                }
            }
        } else {
            // This branch also builds the ordered total. For example, two products sharing EAN X
            // with mergedEanQuantity 4 each and a map entry X to 6 give an ordered total of 4 and
            // a current total of 6, because the second product is skipped.
            while (iterator.hasNext()) {
                var item = iterator.next()
                var itemDetails: MSMOrderProduct = item.value
                // mergedEanQuantity must be non-null on every edited product here or the !!
                // throws; its fraction is dropped by toInt.
                var itemMaxQty: Int = itemDetails.mergedEanQuantity?.toInt()!!
                var eanQty = mEanQuantitiesMap.get(itemDetails.productEan())
                var itemEan = itemDetails.productEan

                // In cense sale order is not merged two identical eans products mayby have different excternal IDs.
                // So we need to sum up quantities for those product but don't count twice ordered quantity.
                if (!eansSet.contains(itemEan)) {
                    // When products share an EAN, the mergedEanQuantity counted is the one from
                    // whichever product the HashMap happens to return first.
                    mTotalOrderedQty = mTotalOrderedQty!! + itemMaxQty
                    eanQty?.also {
                        mTotalCurrentQty = mTotalCurrentQty!! + eanQty
                    }
                    itemEan?.also {
                        eansSet.add(itemEan)
                    }
                }
            }
        }
    }

    /**
     * Any exception from the base lookup, such as a position outside the list, is logged and
     * turned into null rather than thrown.
     */
    override fun getItem(position: Int): MSMOrderProduct? {
        try {
            return super.getItem(position)
        } catch (excep: Exception) {
            AppLog.e(excep)
            return null
        }
    }

    /**
     * Shows the pack count with the unit count in brackets, for example qty "10" and packs "2"
     * give "2 (10)"; packs that are null, not numeric, zero or less, or equal to qty give just
     * qty.
     */
    private fun formatQuantityValue(qty: String, qtyPacks: String?): String {
        var qtPacksNum: Double = 0.0
        try {
            // Both a null qtyPacks (from the !!) and a non-numeric string throw here and leave the
            // count at zero, which selects the plain qty below.
            qtPacksNum = qtyPacks!!.toDouble()
        } catch (ex: Exception) {
            // do nothing here we already have default values
        }
        return if (qtyPacks != null && qtPacksNum > 0 && qtyPacks != qty) {
            "$qtyPacks ($qty)"
        } else {
            qty
        }
    }

    /**
     * Fills a row in layers, and later steps overwrite earlier ones: values from the item, then
     * values from its edited copy, then visibility by order type, then visibility from
     * configuration, and finally text sizes for small screens.
     */
    override fun getView(position: Int, existingView: View?, parent: ViewGroup): View {
        var rowView: View
        // The !! turns a null from getItem into an exception, so the position must be within the
        // adapter's items.
        val order_item: MSMOrderProduct = getItem(position)!!
        // A non-null result means the product was edited, and its quantity, discount and prices
        // replace the item's values further down.
        val order_item_details: MSMOrderProduct? = mOrderItemsMap.get(order_item?.productID)
        val holder: OrderProductItemHolder
        // Reused rows keep every text, colour, visibility and listener from their last use, which
        // is why each branch below sets its views in every case.
        rowView = existingView ?: inflater.inflate(R.layout.list_item_order_edit_product, parent, false)

        // A new holder is filled on every call, so each child view is looked up again even for a
        // recycled row.
        holder = OrderProductItemHolder()
        holder.productName = rowView.findViewById<TextView>(R.id.text_product_name)!!
        holder.productCodeLabel = rowView.findViewById<TextView>(R.id.title_product_code)!!
        holder.productCode = rowView.findViewById<TextView>(R.id.text_product_code)!!

        holder.inventoryBarcodeLabel = rowView.findViewById<TextView>(R.id.title_inventory_barcode)!!
        holder.inventoryBarcode = rowView.findViewById<TextView>(R.id.text_inventory_barcode)!!
        holder.inventoryType = rowView.findViewById<TextView>(R.id.text_inventory_type)!!

        holder.quantity = rowView.findViewById<TextView>(R.id.text_quantity)!!
        holder.discount = rowView.findViewById<TextView>(R.id.text_discount)!!
        holder.unitPrice = rowView.findViewById<TextView>(R.id.text_unit_price)!!
        holder.total = rowView.findViewById<TextView>(R.id.text_total)!!
        holder.deleteProductAction = rowView.findViewById<ImageButton>(R.id.action_delete_product)!!
        holder.quantityLabel = rowView.findViewById<TextView>(R.id.text_quantity_label)!!
        holder.productMergeQuantitiesContainer = rowView.findViewById<View>(R.id.container_product_merge_quantities)!!
        holder.productEanLabel = rowView.findViewById<TextView>(R.id.order_product_ean_label)!!
        holder.productEan = rowView.findViewById<TextView>(R.id.order_product_ean)!!
        holder.mergedEanQuantity = rowView.findViewById<TextView>(R.id.order_merged_ean_quantity)!!
        holder.currentEanQuantityLabel = rowView.findViewById<TextView>(R.id.order_current_ean_quantity_label)!!
        holder.currentEanQuantity = rowView.findViewById<TextView>(R.id.order_current_ean_quantity)!!

        // A focusable button inside a list row would take focus away from the row and block the
        // list's own row clicks.
        holder.deleteProductAction?.apply {
            isFocusable = false
        }

        holder.productName?.apply {
            if (!AppString.isEmpty(order_item?.productName)) {
                text = order_item?.productName
            } else {
                text = mContext!!.getString(R.string.content_not_available)
            }
        }

        // The EAN comes from productEan(), the same key used by mEanQuantitiesMap.
        holder.productEan?.apply {
        if (!AppString.isEmpty(order_item?.productEan())) {
            text = order_item?.productEan()
            } else {
                text = mContext!!.getString(R.string.content_not_available)
            }
        }

        // When the configuration turns off external IDs, both the code and its title are hidden;
        // otherwise the external ID is shown, or a not-available text if it is empty.
        holder.productCode?.apply {
            if (!CRMConfig.getInstance(mContext).getBoolean(CRMConfig.Params.ORDER_PRODUCT_LIST_SHOW_EXTERNAL_ID)) {
                visibility = View.GONE
                rowView.findViewById<View>(R.id.title_product_code).visibility = View.GONE
            } else if (!AppString.isEmpty(order_item!!.productIDExternal)) {
                text = order_item?.productIDExternal
            } else {
                text = mContext!!.getString(R.string.content_not_available)
            }
        }

        // Barcode and type are copied unchecked, so a null value leaves the view empty.
        holder.inventoryBarcode?.run {
            text = order_item.inventoryBarcode
        }

        holder.inventoryType?.apply {
            text = order_item.inventoryType
        }

        // Trailing zeros are stripped before formatting, so a quantity of 2.000 is shown as 2.
        holder.quantity?.apply {
            if (order_item!!.quantity != null) {
                val productQuantity: String = order_item.quantity!!.stripTrailingZeros().toPlainString()
                // quantityPacks must be non-null whenever quantity is non-null, or the !! throws.
                val quantityPacks: String = order_item.quantityPacks!!.stripTrailingZeros().toPlainString()
                text = formatQuantityValue(productQuantity, quantityPacks)
            } else {
                text = mContext!!.getString(R.string.content_not_available)
            }
        }

        // The merged quantity is shown as stored, with trailing zeros stripped, for example 4.00
        // as 4.
        holder.mergedEanQuantity?.apply {
            if (order_item!!.mergedEanQuantity != null) {
                text = order_item.mergedEanQuantity!!.stripTrailingZeros().toPlainString()
            } else {
                text = mContext!!.getString(R.string.content_not_available)
            }
        }

        // The running value in mEanQuantitiesMap takes precedence over the item's stored
        // currentEanQuantity, so local edits to any product with the same EAN show up here.
        holder.currentEanQuantity?.apply {
            if (order_item.currentEanQuantity != null) {
                var currentEanQty = mEanQuantitiesMap.get(order_item!!.productEan())
                if (currentEanQty == null) {
                    currentEanQty = order_item.currentEanQuantity!!.toInt()
                }
                text = currentEanQty.toString()

                // Changes on text color will be applied when order status is merged and product quantity is different than merged one.
                val mergedEanQty = order_item.mergedEanQuantity!!.toInt()
                // Reads the order's status from the database each time a row is drawn; the status
                // check ignores case.
                val orderStatus = AppDB.getOrderStatusById(mContext!!, order_item.orderID!!)
                holder.currentEanQuantityLabel?.also {
                    // Red marks a merged order whose current EAN quantity has moved away from the
                    // merged one, for example merged 4 against current 6.
                    if (mergedEanQty != currentEanQty!! &&
                            orderStatus != null &&
                            orderStatus!!.compareTo(MSMOrder.Status.MERGED, true) == 0) {
                        holder.currentEanQuantity?.setTextColor(mContext!!.getResources().getColor(R.color.red))
                        holder.currentEanQuantityLabel?.setTextColor(mContext!!.getResources().getColor(R.color.red))
                    } else {
                        // The colours are copied back from the quantity view, so a recycled row
                        // does not stay red after an earlier use.
                        holder.currentEanQuantity?.setTextColor(holder.quantity!!.getTextColors())
                        holder.currentEanQuantityLabel?.setTextColor(holder.quantity!!.getTextColors())
                    }
                }
            } else {
                // With no current EAN quantity the colours are also reset, for the same reason of
                // row reuse.
                text = mContext!!.getString(R.string.content_not_available)
                holder.currentEanQuantity?.setTextColor(holder.quantity!!.getTextColors())
                holder.currentEanQuantityLabel?.setTextColor(holder.quantity!!.getTextColors())
            }
        }

        holder.discount?.apply {
            if( order_item.productDiscountPercent != null ) {
                // The scale comes from configuration and rounds half up, so 12.345 at scale 2 is
                // shown as 12.35%.
                text = "${order_item.productDiscountPercent!!.setScale(CRMConfig.getInstance(mContext).getInt(CRMConfig.Params.PRODUCT_DISCOUNT_PERCENT_SCALE), RoundingMode.HALF_UP).toString()}%"
            } else {
                text = mContext!!.getString(R.string.content_not_available)
            }
        }

        // When set, this value replaces the scaled discount text and is written with a space
        // before the percent sign.
        if (order_item!!.productDiscountPercentForJungent != null) {
            holder.discount?.text = "${order_item.productDiscountPercentForJungent} %"
        }

        // Under the MANTINGA_PRICES_SYSTEM flag, the unit price shows userPrice and
        // userPriceWithVat when userPrice exists, and otherwise the final unit prices with and
        // without VAT.
        if (CRMConfig.getInstance(mContext).getBoolean(CRMConfig.Params.MANTINGA_PRICES_SYSTEM)) {
            if (order_item.userPrice != null) {
                holder.unitPrice?.apply {
                    text = mContext!!.getString(R.string.content_order_details_list_item_order_total,
                            CurrencyHelper.getString(order_item.userPrice, productCurrency, CRMConfig.getInstance(context).isDetailedPricesEnabled),
                            CurrencyHelper.getString(order_item.userPriceWithVat, productCurrency, CRMConfig.getInstance(context).isDetailedPricesEnabled))
                }
            } else {
                holder.unitPrice?.apply {
                    text = mContext!!.getString(R.string.content_order_details_list_item_order_total,
                            CurrencyHelper.getString(order_item.unitFinalPriceNoVat, productCurrency, CRMConfig.getInstance(context).isDetailedPricesEnabled),
                            CurrencyHelper.getString(order_item.unitFinalPriceWithVat, productCurrency, CRMConfig.getInstance(context).isDetailedPricesEnabled))
                }
            }
            // The total here pairs totalPriceNoVat with totalPriceWithVat, while the other branch
            // uses totalPrice.
            holder.total?.apply {
                text = mContext!!.getString(R.string.content_order_details_list_item_order_total,
                        CurrencyHelper.getString(order_item.totalPriceNoVat, productCurrency, CRMConfig.getInstance(context).isDetailedPricesEnabled),
                        CurrencyHelper.getString(order_item.totalPriceWithVat, productCurrency, CRMConfig.getInstance(context).isDetailedPricesEnabled))
            }
        } else {
            // The text set here and for the total below is replaced by the credit or non-credit
            // block that follows, so that block decides what this branch finally shows.
            holder.unitPrice?.apply {
                text = mContext!!.getString(R.string.content_order_details_list_item_order_total,
                        CurrencyHelper.getString(order_item.unitFinalPriceNoVat, productCurrency, CRMConfig.getInstance(context).isDetailedPricesEnabled),
                        CurrencyHelper.getString(order_item.unitFinalPrice, productCurrency, CRMConfig.getInstance(context).isDetailedPricesEnabled))
            }
            holder.total?.apply {
                text = mContext!!.getString(R.string.content_order_details_list_item_order_total,
                        CurrencyHelper.getString(order_item.totalPriceNoVat, productCurrency, CRMConfig.getInstance(context).isDetailedPricesEnabled),
                        CurrencyHelper.getString(order_item.totalPrice, productCurrency, CRMConfig.getInstance(context).isDetailedPricesEnabled))
            }

            //Custom for CREDIT
            if (ordertype == MSMOrder.Types.CREDIT) {
                // Credit orders use a separate string that shows one price, not a pair.
                holder.unitPrice?.apply {
                    text = mContext!!.getString(R.string.content_order_details_list_item_order_total_credit, CurrencyHelper.getString(order_item.unitFinalPrice, productCurrency, CRMConfig.getInstance(context).isDetailedPricesEnabled))
                }
                holder.total?.apply {
                    text = mContext!!.getString(R.string.content_order_details_list_item_order_total_credit, CurrencyHelper.getString(order_item.totalPrice, productCurrency, CRMConfig.getInstance(context).isDetailedPricesEnabled))
                }
            } else {
                holder.unitPrice?.apply {
                    text = mContext!!.getString(R.string.content_order_details_list_item_order_total,
                            CurrencyHelper.getString(order_item.unitFinalPriceNoVat, productCurrency, CRMConfig.getInstance(context).isDetailedPricesEnabled),
                            CurrencyHelper.getString(order_item.unitFinalPrice, productCurrency, CRMConfig.getInstance(context).isDetailedPricesEnabled))
                }
                holder.total?.apply {
                    text = mContext!!.getString(R.string.content_order_details_list_item_order_total,
                            CurrencyHelper.getString(order_item.totalPriceNoVat, productCurrency, CRMConfig.getInstance(context).isDetailedPricesEnabled),
                            CurrencyHelper.getString(order_item.totalPrice, productCurrency, CRMConfig.getInstance(context).isDetailedPricesEnabled))
                }
            }
        }

        // The listener is replaced on each bind, so a recycled row acts on its current position;
        // the item is fetched again when the click happens.
        holder.deleteProductAction?.run {
            setOnClickListener(View.OnClickListener {
                // The product is deleted first and its order is updated afterwards, then
                // refreshListener.updateUI lets the owner reload the list; the adapter does not
                // remove the item itself.
                AppDB.deleteOrderProduct(mContext!!, getItem(position)!!)

                AppDB.updateOrder(mContext!!, getItem(position)!!.orderID!!)
                refreshListener.updateUI()
            })
        }

        // The edited copy overrides quantity, discount and prices only; name, codes and EAN fields
        // always come from the list item.
        if (order_item_details != null) {
            if (order_item_details.quantity != null) {
                val quantity: String = order_item_details.quantity!!.stripTrailingZeros().toPlainString()
                // The same non-null quantityPacks rule as for the list item applies to the edited
                // copy.
                val quantityPacks: String = order_item_details.quantityPacks!!.stripTrailingZeros().toPlainString()
                holder.quantity?.text = formatQuantityValue(quantity, quantityPacks)
            }

            // The edited discount is shown as stored, without the configured scale; for example
            // 12.345 is shown as 12.345%.
            if (order_item_details.productDiscountPercent != null) {
                holder.discount?.text = "${order_item_details.productDiscountPercent}%"
            }

            // Same price rules as for the list item, applied to the edited copy's values.
            if (CRMConfig.getInstance(mContext).getBoolean(CRMConfig.Params.MANTINGA_PRICES_SYSTEM)) {
                if (order_item_details.userPrice != null) {
                    holder.unitPrice?.apply {
                        text = mContext!!.getString(R.string.content_order_details_list_item_order_total,
                                CurrencyHelper.getString(order_item_details.userPrice, productCurrency, CRMConfig.getInstance(context).isDetailedPricesEnabled),
                                CurrencyHelper.getString(order_item_details.userPriceWithVat, productCurrency, CRMConfig.getInstance(context).isDetailedPricesEnabled))
                    }
                } else {
                    holder.unitPrice?.apply {
                        text = mContext!!.getString(R.string.content_order_details_list_item_order_total,
                                CurrencyHelper.getString(order_item_details.unitFinalPriceNoVat, productCurrency, CRMConfig.getInstance(context).isDetailedPricesEnabled),
                                CurrencyHelper.getString(order_item_details.unitFinalPriceWithVat, productCurrency, CRMConfig.getInstance(context).isDetailedPricesEnabled))
                    }
                }

                holder.total?.apply {
                    text = mContext!!.getString(R.string.content_order_details_list_item_order_total,
                            CurrencyHelper.getString(order_item_details.totalPriceNoVat, productCurrency, CRMConfig.getInstance(context).isDetailedPricesEnabled),
                            CurrencyHelper.getString(order_item_details.totalPriceWithVat, productCurrency, CRMConfig.getInstance(context).isDetailedPricesEnabled))
                }
            } else {

                //Custom for CREDIT
                if (ordertype == MSMOrder.Types.CREDIT) {
                    holder.unitPrice?.apply {
                        text = mContext!!.getString(R.string.content_order_details_list_item_order_total_credit, CurrencyHelper.getString(order_item_details.unitFinalPrice, productCurrency, CRMConfig.getInstance(context).isDetailedPricesEnabled))
                    }
                    holder.total?.apply {
                        text = mContext!!.getString(R.string.content_order_details_list_item_order_total_credit, CurrencyHelper.getString(order_item_details.totalPrice, productCurrency, CRMConfig.getInstance(context).isDetailedPricesEnabled))
                    }
                } else {
                    holder.unitPrice?.apply {
                        text = mContext!!.getString(R.string.content_order_details_list_item_order_total,
                                CurrencyHelper.getString(order_item_details.unitFinalPriceNoVat, productCurrency, CRMConfig.getInstance(context).isDetailedPricesEnabled),
                                CurrencyHelper.getString(order_item_details.unitFinalPrice, productCurrency, CRMConfig.getInstance(context).isDetailedPricesEnabled))
                    }
                    holder.total?.apply {
                        text = mContext!!.getString(R.string.content_order_details_list_item_order_total,
                                CurrencyHelper.getString(order_item_details.totalPriceNoVat, productCurrency, CRMConfig.getInstance(context).isDetailedPricesEnabled),
                                CurrencyHelper.getString(order_item_details.totalPrice, productCurrency, CRMConfig.getInstance(context).isDetailedPricesEnabled))
                    }
                }
            }
        }

        // Price recording hides quantity, total and discount, leaving the unit price, but the
        // configuration checks below run afterwards and can show or hide the price views again.
        if (ordertype == MSMOrder.Types.RECORD_PRICES) {
            holder.discount?.visibility = View.GONE
            holder.quantity?.visibility = View.GONE
            holder.total?.visibility = View.GONE
            holder.unitPrice?.visibility = View.VISIBLE

            holder.inventoryBarcodeLabel?.visibility = View.GONE
            holder.inventoryBarcode?.visibility = View.GONE
            holder.inventoryType?.visibility = View.GONE
            holder.productMergeQuantitiesContainer?.visibility = View.GONE
            holder.productEanLabel?.visibility = View.GONE
            holder.productEan?.visibility = View.GONE

        } else if (ordertype == MSMOrder.Types.BLIND_INVENTORY_CHECK) {
            // A blind inventory check shows quantity and the barcode details and hides the product
            // code and prices.
            holder.discount?.visibility = View.GONE
            holder.quantity?.visibility = View.VISIBLE
            holder.total?.visibility = View.GONE
            holder.unitPrice?.visibility = View.GONE
            holder.productCodeLabel?.visibility = View.GONE
            holder.productCode?.visibility = View.GONE
            holder.inventoryBarcodeLabel?.visibility = View.VISIBLE
            holder.inventoryBarcode?.visibility = View.VISIBLE
            holder.inventoryType?.visibility = View.VISIBLE
            holder.productMergeQuantitiesContainer?.visibility = View.GONE
            holder.productEanLabel?.visibility = View.GONE
            holder.productEan?.visibility = View.GONE

        } else if (ordertype == MSMOrder.Types.CREDIT) {
            // Credit orders keep quantity and prices and hide codes, inventory details and the EAN
            // fields.
            holder.discount?.visibility = View.GONE
            holder.quantity?.visibility = View.VISIBLE
            holder.total?.visibility = View.VISIBLE
            holder.unitPrice?.visibility = View.VISIBLE
            holder.productCodeLabel?.visibility = View.GONE
            holder.productCode?.visibility = View.GONE
            holder.inventoryBarcodeLabel?.visibility = View.GONE
            holder.inventoryBarcode?.visibility = View.GONE
            holder.inventoryType?.visibility = View.GONE
            holder.productMergeQuantitiesContainer?.visibility = View.GONE
            holder.productEanLabel?.visibility = View.GONE
            holder.productEan?.visibility = View.GONE

        }
        // Decides the final visibility of discount, unit price and total for every order type,
        // overriding the per-type choices above.
        if (CRMConfig.getInstance(mContext).orderProductListShowItemPrices()) {
            holder.discount?.visibility = View.VISIBLE
            holder.total?.visibility = View.VISIBLE
            holder.unitPrice?.visibility = View.VISIBLE
        } else {
            holder.discount?.visibility = View.GONE
            holder.total?.visibility = View.GONE
            holder.unitPrice?.visibility = View.GONE
        }
        // Decides the final visibility of the quantity label, the merge quantities container and
        // the EAN fields, again overriding the per-type choices.
        if (CRMConfig.getInstance(mContext).orderMergeViewEnabled()) {
            holder.quantityLabel?.visibility = View.VISIBLE
            holder.productMergeQuantitiesContainer?.visibility = View.VISIBLE
            holder.productEanLabel?.visibility = View.VISIBLE
            holder.productEan?.visibility = View.VISIBLE
        } else {
            holder.quantityLabel?.visibility = View.GONE
            holder.productMergeQuantitiesContainer?.visibility = View.GONE
            holder.productEanLabel?.visibility = View.GONE
            holder.productEan?.visibility = View.GONE
        }
        // Only the landscape (2) and portrait (1) orientations change text sizes; a square display
        // keeps the layout's sizes.
        if (CRMConfig.getInstance(context).isEnableSmallScreenView) {
            val screenOrientation = getScreenOrientation()
            if (screenOrientation == 2) {
                // Landscape
                holder.productName!!.textSize = 16F
                // The textSize property sets sizes in scaled pixels; this !! chain throws if any
                // of these row views is missing from the layout.
                holder.productCodeLabel!!.textSize = 16F
                holder.productCode!!.textSize = 16F
                holder.inventoryBarcodeLabel!!.textSize = 16F
                holder.inventoryBarcode!!.textSize = 16F
                holder.inventoryType!!.textSize = 16F
                holder.quantityLabel!!.textSize = 16F
                holder.quantity!!.textSize = 16F
                holder.discount!!.textSize = 16F
                holder.unitPrice!!.textSize = 16F
                holder.total!!.textSize = 16F

                holder.productEanLabel?.textSize = 16F
                holder.productEan?.textSize = 16F
                holder.mergedEanQuantity?.textSize = 16F
                holder.currentEanQuantityLabel?.textSize = 16F
                holder.currentEanQuantity?.textSize = 16F


                // The same quantity label is looked up again here and its size set to the same
                // value.
                val quantityTextView = rowView.findViewById<TextView>(R.id.text_quantity_label)
                quantityTextView.textSize = 16F
                // The header views may be absent from the row layout, so each is checked for null
                // before it is resized.
                if (rowView.findViewById<TextView>(R.id.text_header_discount1) != null) rowView.findViewById<TextView>(R.id.text_header_discount1).textSize = 16F
                if (rowView.findViewById<TextView>(R.id.text_header_unit_price1) != null) rowView.findViewById<TextView>(R.id.text_header_unit_price1).textSize = 16F
                if (rowView.findViewById<TextView>(R.id.text_header_total1) != null) rowView.findViewById<TextView>(R.id.text_header_total1).textSize = 16F
            } else if (screenOrientation == 1) {
                // Portrait
                holder.productName!!.textSize = 12F
                // Portrait uses 12 for the same views that landscape sets to 16.
                holder.productCodeLabel!!.textSize = 12F
                holder.productCode!!.textSize = 12F
                holder.inventoryBarcodeLabel!!.textSize = 12F
                holder.inventoryBarcode!!.textSize = 12F
                holder.inventoryType!!.textSize = 12F
                holder.quantityLabel!!.textSize = 12F
                holder.quantity!!.textSize = 12F
                holder.discount!!.textSize = 12F
                holder.unitPrice!!.textSize = 12F
                holder.total!!.textSize = 12F
                holder.productEanLabel?.textSize = 12F
                holder.productEan?.textSize = 12F
                holder.mergedEanQuantity?.textSize = 12F
                holder.currentEanQuantityLabel?.textSize = 12F
                holder.currentEanQuantity?.textSize = 12F


                val quantityTextView = rowView.findViewById<TextView>(R.id.text_quantity_label)
                quantityTextView.textSize = 12F
                if (rowView.findViewById<TextView>(R.id.text_header_discount1) != null) rowView.findViewById<TextView>(R.id.text_header_discount1).textSize = 12F
                if (rowView.findViewById<TextView>(R.id.text_header_unit_price1) != null) rowView.findViewById<TextView>(R.id.text_header_unit_price1).textSize = 12F
                if (rowView.findViewById<TextView>(R.id.text_header_total1) != null) rowView.findViewById<TextView>(R.id.text_header_total1).textSize = 12F
            }
        }

        // The returned row is the recycled one whenever the list passed one in.
        return rowView
    }

    /**
     * Affects only rows drawn after this call; nothing here asks the list to redraw.
     */
    fun setCurrency(currency: String) {
        productCurrency = currency
    }

    /**
     * Takes a value compared with the MSMOrder.Types constants; like setCurrency, it takes effect
     * on the next redraw.
     */
    fun setOrderType(otp: String) {
        ordertype = otp
    }


}
