/*
 * Shows product rows from a database cursor in one of two layouts, picked by the product mode: a
 * read-only row with prices and stock, or an order-editing row with plus/minus quantity buttons
 * and merchandising OK / not-OK buttons. newView inflates the layout and stores a matching holder
 * in the view tag, and bindView reads the current cursor row into a PricebookProductView and fills
 * that holder. In edit mode a plus/minus click loads or creates the order line through AppDB,
 * changes its quantity, saves it, caches the new value in two maps keyed by product id, and passes
 * it to the hosting ProductsActivity. Later binds show these cached values in place of the
 * cursor's values. Merchandising clicks insert check records through the content resolver and
 * remember the clicked row's holder as currentItem.
 */
package lt.cyvania.mobilesalesman.adapters

import android.app.Activity
import android.content.Context
import android.database.Cursor
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CursorAdapter
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import java.math.BigDecimal
import java.util.HashMap

import lt.cyvania.mobilesalesman.Manager
import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.activities.ProductsActivity
import lt.cyvania.mobilesalesman.auth.Auth
import lt.cyvania.mobilesalesman.data.models.MSMCustomer
import lt.cyvania.mobilesalesman.data.models.MSMMerchandisingProduct
import lt.cyvania.mobilesalesman.data.models.MSMOrder
import lt.cyvania.mobilesalesman.data.models.MSMOrder.Types
import lt.cyvania.mobilesalesman.data.models.MSMOrderProduct
import lt.cyvania.mobilesalesman.data.models.MSMPricebookProduct
import lt.cyvania.mobilesalesman.data.models.PricebookProductView
import lt.cyvania.mobilesalesman.data.providers.AppDB
import lt.cyvania.mobilesalesman.fragments.ProductListFragment
import lt.cyvania.mobilesalesman.helpers.CurrencyHelper
import lt.cyvania.mobilesalesman.helpers.ProductTagsHelper
import lt.cyvania.mobilesalesman.helpers.TimeHelper
import lt.cyvania.mobilesalesman.system.configurations.CRMConfig
import lt.cyvania.utils.AppCursor
import lt.cyvania.utils.AppLog
import lt.cyvania.utils.AppNumber
import lt.cyvania.utils.AppString

/**
 * CursorAdapter created with flags 0, so it neither requeries nor registers a content observer by
 * itself. New data reaches the rows only through a cursor swap or notifyDataSetChanged.
 */
open class ProductsAdapter : CursorAdapter {

    /**
     * Owner of the merchandising records written from this list, and the key used to clear earlier
     * checks. It stays empty when the read-only constructor is used.
     */
    var customerID = ""
    /**
     * Set in both constructors before any row is bound. It fills each row's tag container.
     */
    lateinit var mTagsHelper: ProductTagsHelper
    // Is quantity change in list enabled.
    private var mAllowQtyChangeInList: Boolean = false
    /**
     * Built from the parent activity. It inflates rows in newView and is also handed to the tags
     * helper.
     */
    protected lateinit var inflater: LayoutInflater
    lateinit var parent: Activity
    /**
     * Copied into every edit holder, so each quantity click reads and writes order lines of this
     * order.
     */
    protected var orderID = ""
    /**
     * Compared against ProductsActivity.ProductsMode.EDIT in newView and bindView. Any other value
     * gives read-only rows. The same mode must hold for both calls, because bindView casts the tag
     * to the holder type that newView created.
     */
    protected var productMode: Int = 0
    /**
     * Edit rows dereference this with !! in click handlers, so edit mode needs the constructor
     * that sets it.
     */
    var fragment: ProductListFragment? = null
    /**
     * Loaded once by the second constructor. bindEditView reads its type with !!, so edit mode
     * needs that constructor and an order id that AppDB can resolve.
     */
    protected var order: MSMOrder? = null
    /**
     * Holder of the row whose merchandising button was clicked last. Rebinding uses it to restore
     * the selected state, and clearSelections resets it.
     */
    var currentItem: ProductEditItemHolder? = null

    private val mQuantitiesMap = HashMap<Long, String>() // Quantities set in this list, by product id.
    private val mPacksQuantitiesMap = HashMap<Long, String>() // Pack quantities set in this list, by product id.

    /**
     * Constructor for plain product browsing. It leaves customer and order ids empty and fragment
     * and order null, which only suits non-edit modes.
     */
    constructor(parent: Activity, cursor: Cursor?, productMode: Int) : super(parent, cursor, 0) {
        AppLog.fd(TAG, "ProductsAdapter(a,i,c,i)+++")
        inflater = LayoutInflater.from(parent)
        this.parent = parent
        this.productMode = productMode
        setAllowQtyChangeInList(CRMConfig.getInstance(parent.baseContext).getBoolean(CRMConfig.Params.GENERAL_PRODUCT_LIST_QTY_CHANGE_ENABLED))
        mTagsHelper = ProductTagsHelper.getInstance(parent)
        AppLog.fd(TAG, "ProductsAdapter---")
    }

    /**
     * Constructor for editing an order. The order is read from the database here once, so
     * bindEditView keeps using this snapshot of its type for the adapter's lifetime.
     */
    constructor(parent: Activity, cursor: Cursor?, productMode: Int, customerID: String, orderID: String, fragment: ProductListFragment) : super(parent, cursor, 0) {
        AppLog.fd(TAG, "ProductsAdapter(a,i,c,i,s)+++")
        inflater = LayoutInflater.from(parent)
        this.parent = parent
        this.productMode = productMode
        this.customerID = customerID
        this.orderID = orderID
        this.fragment = fragment
        setAllowQtyChangeInList(CRMConfig.getInstance(parent.baseContext).getBoolean(CRMConfig.Params.GENERAL_PRODUCT_LIST_QTY_CHANGE_ENABLED))
        order = AppDB.getOrderById(parent.baseContext, orderID)
        mTagsHelper = ProductTagsHelper.getInstance(parent)
        AppLog.fd(TAG, "ProductsAdapter---")
    }

    /**
     * The setting is read once per adapter from CRMConfig, and newView applies it to every edit
     * row it inflates.
     */
    private fun setAllowQtyChangeInList(setOn: Boolean) {
        mAllowQtyChangeInList = setOn
    }

    /**
     * Entry point for quantities changed outside the list. productId must not be null because of
     * !!. Both strings are stored as given, and notifyDataSetChanged makes bindEditView redraw the
     * visible rows from the maps.
     */
    fun updateProductQuantities(productId: Long?, quantity: String, quantityPacks: String){
        mQuantitiesMap.put(productId!!, quantity)
        mPacksQuantitiesMap.put(productId, quantityPacks)
        notifyDataSetChanged()
    }

    /**
     * Every row counts as enabled, so the list lets the user select any row whatever its contents.
     */
    override fun isEnabled(position: Int): Boolean {
        return true
    }

    /**
     * Sends each row to the binder that matches the holder type newView created for the same mode.
     */
    override fun bindView(view: View, context: Context, cursor: Cursor) {
        if (productMode == ProductsActivity.ProductsMode.EDIT) {
            bindEditView(view, context, cursor)
        } else {
            bindRegularView(view, context, cursor)
        }
    }

    /**
     * Lookups are done once per inflated row and cached in a holder in the view tag. Recycled rows
     * then skip findViewById during binding.
     */
    override fun newView(context: Context, cursor: Cursor, parent: ViewGroup): View {
        val view: View
        if (productMode == ProductsActivity.ProductsMode.EDIT) {
            view = inflater.inflate(R.layout.list_item_product_merchandising, parent,
                    false)
            val viewHolder = ProductEditItemHolder()

            // Each cast assumes the merchandising row layout contains a view of that id and type.
            // If one is missing or of another type, the cast throws here.
            viewHolder.nameView = view.findViewById(R.id.text_product_name) as TextView
            viewHolder.codeBarCodeView = view.findViewById(R.id.text_product_code_barcode) as TextView
            viewHolder.pricebookCommentContainer = view
                    .findViewById(R.id.container_pricebook_comment) as LinearLayout
            viewHolder.pricebookComment = view
                    .findViewById(R.id.text_pricebook_comment) as TextView
            viewHolder.tagsContainer = view.findViewById(R.id.container_tags) as LinearLayout
            viewHolder.stockView = view.findViewById(R.id.text_item_stock) as TextView
            viewHolder.orderQuantity = view.findViewById(R.id.text_order_quantity) as TextView

            viewHolder.merchandisingContainer = view.findViewById(R.id.container_merchandising) as LinearLayout
            viewHolder.merchandisingGoodAction = view.findViewById(R.id.action_merchandising_good) as ImageButton
            viewHolder.merchandisingBadAction = view.findViewById(R.id.action_merchandising_bad) as ImageButton
            viewHolder.quantityIncreaseAction = view.findViewById(R.id.action_order_quantity_increase) as ImageButton
            viewHolder.quantityDecreaseAction = view.findViewById(R.id.action_order_quantity_decrease) as ImageButton

            // Quantity buttons are shown only when quantity changes in the list are allowed.
            viewHolder.quantityIncreaseAction!!.visibility = if (mAllowQtyChangeInList) View.VISIBLE else View.GONE
            viewHolder.quantityDecreaseAction!!.visibility = if (mAllowQtyChangeInList) View.VISIBLE else View.GONE

            // bindEditView reads this tag back as a ProductEditItemHolder.
            view.tag = viewHolder

            // Applied only at inflation. bindEditView still writes the quantity text, which stays
            // hidden for the life of the row.
            if (!CRMConfig.getInstance(context).isEnableProductDetailsShowQuantity)
                viewHolder.orderQuantity!!.visibility = View.GONE
        } else {
            // Read-only rows use their own layout and a holder with price views instead of action
            // buttons.
            view = inflater.inflate(R.layout.list_item_products, parent, false)
            val viewHolder = ProductViewItemHolder()

            viewHolder.nameView = view.findViewById(R.id.text_product_name) as TextView
            viewHolder.codeBarCodeView = view.findViewById(R.id.text_product_code_barcode) as TextView
            viewHolder.pricebookCommentContainer = view
                    .findViewById(R.id.container_pricebook_comment) as LinearLayout
            viewHolder.pricebookComment = view
                    .findViewById(R.id.text_pricebook_comment) as TextView
            viewHolder.tagsContainer = view.findViewById(R.id.container_tags) as LinearLayout
            viewHolder.stockView = view.findViewById(R.id.text_item_stock) as TextView
            viewHolder.priceContainer = view.findViewById(R.id.container_price) as LinearLayout
            viewHolder.priceNoVatView = view.findViewById(R.id.text_price_no_vat) as TextView
            viewHolder.priceWithVatView = view.findViewById(R.id.text_price_with_vat) as TextView
            view.tag = viewHolder
        }

        return view
    }

    private fun bindRegularView(view: View, context: Context, cursor: Cursor) {
        // Fills a read-only row. Each optional block is switched on by a CRMConfig flag and hides
        // its view when the flag is off.
        val item = PricebookProductView.newInstance(cursor)
        val viewHolder = view.tag as ProductViewItemHolder

        // Product name.
        if (!AppString.isEmpty(item.productName)) {
            viewHolder.nameView!!.text = item.productName
        } else {
            viewHolder.nameView!!.text = context.getText(R.string.content_not_available)
        }

        // Product code / Barcode.
        if (CRMConfig.getInstance(context).productsShowCodeBarcode()) {
            // Shows "code / barcode", with the not-available text for a missing half. For example,
            // code A12 with no barcode gives "A12 / " followed by that text, and with both missing
            // the whole field is that text alone.
            if (!AppString.isEmpty(item.productExId) || !AppString.isEmpty(item.productBarcode)) {
                if (!AppString.isEmpty(item.productExId)) {
                    viewHolder.codeBarCodeView!!.text = item.productExId
                } else {
                    viewHolder.codeBarCodeView!!.text = context.getText(R.string.content_not_available)
                }
                viewHolder.codeBarCodeView!!.append(" / ")
                if (!AppString.isEmpty(item.productBarcode)) {
                    viewHolder.codeBarCodeView!!.append(item.productBarcode)
                } else {
                    viewHolder.codeBarCodeView!!.append(context.getText(R.string.content_not_available))
                }
            } else {
                viewHolder.codeBarCodeView!!.text = context.getText(R.string.content_not_available)
            }
        } else {
            // When the config turns this off the view is only hidden. No other branch of this
            // method sets it visible again.
            viewHolder.codeBarCodeView!!.visibility = View.GONE
        }

        // Product pricebook comment.
        if (item.comment != null) {
            // Only null hides the comment block. An empty comment still shows the container with
            // no text.
            viewHolder.pricebookCommentContainer!!.visibility = View.VISIBLE
            viewHolder.pricebookComment!!.text = item.comment
        } else {
            viewHolder.pricebookCommentContainer!!.visibility = View.GONE
        }

        // Tags
        mTagsHelper.setTags(inflater, viewHolder.tagsContainer!!, item.pricebookProductTags ?: "")

        // Product stock info.
        if (CRMConfig.getInstance(context).getBoolean(CRMConfig.Params.PRODUCT_SHOW_STOCK_INFO)) {
            // Stock is shown as the raw value from the view model, and a null stock shows the
            // not-available text.
            viewHolder.stockView!!.visibility = View.VISIBLE
            if (item.pricebookProductStock != null) {
                viewHolder.stockView!!.text = item.pricebookProductStock!!.toString()
            } else {
                viewHolder.stockView!!.text = context.getText(R.string.content_not_available)
            }
        } else {
            viewHolder.stockView!!.visibility = View.GONE
        }

        // Product unit price, no VAT.
        if (CRMConfig.getInstance(context).getBoolean(CRMConfig.Params.PRODUCT_DETAILS_SHOW_UNIT_PRICE_NO_VAT)) {
            viewHolder.priceNoVatView!!.visibility = View.VISIBLE
            // The price without VAT is formatted with the logged-in user's currency code. The
            // detailed-prices flag is passed on to CurrencyHelper.
            viewHolder.priceNoVatView!!.text = CurrencyHelper
                    .getString(item.pricebookProductListPrice,
                            Auth.getInstance(context).currCode,
                            CRMConfig.getInstance(context).isDetailedPricesEnabled)
        } else {
            viewHolder.priceNoVatView!!.visibility = View.GONE
        }

        // Product unit price, with VAT.
        if (CRMConfig.getInstance(context).getBoolean(CRMConfig.Params.PRODUCT_DETAILS_SHOW_UNIT_PRICE_WITH_VAT)) {
            viewHolder.priceWithVatView!!.visibility = View.VISIBLE
            // Same formatting for the unit price with VAT, shown only when its own flag is on.
            viewHolder.priceWithVatView!!.text = CurrencyHelper
                    .getString(item.unitPriceWithVat,
                            Auth.getInstance(context).currCode,
                            CRMConfig.getInstance(context).isDetailedPricesEnabled)
        } else {
            viewHolder.priceWithVatView!!.visibility = View.GONE
        }
    }

    /**
     * Builds the quantity label. When there is a positive pack count that differs from the unit
     * count, it gives "packs (units)", and otherwise only the units.
     */
    private fun formatQuantityValue(qty: String, qtyPacks: String?): String {
        val packQtyFloat: Double = try {
            qtyPacks!!.toDouble()
        } catch (e: Exception) {
            0.0
        }
        // Example: qty "12", packs "2" gives "2 (12)". Packs "0", "12" or null give just "12".
        return if (qtyPacks != null && packQtyFloat > 0 && qtyPacks != qty)
            qtyPacks+ " (" + qty + ")"
        else
            qty
    }

    /**
     * Binds an edit row. It resets every state the row might carry from a recycled product,
     * including background, texts, visibility and click listeners, because the same view and
     * holder come back for other cursor rows.
     */
    private fun bindEditView(view: View, context: Context, cursor: Cursor) {
        val item = PricebookProductView.newInstance(cursor)
        val viewHolder = view.tag as ProductEditItemHolder

        // Buttons inside a list row take focus by default, which keeps the row itself from
        // receiving item clicks. Turning focus off leaves the row clickable.
        viewHolder.quantityIncreaseAction!!.isFocusable = false
        viewHolder.quantityDecreaseAction!!.isFocusable = false

        viewHolder.merchandisingGoodAction!!.isFocusable = false
        viewHolder.merchandisingBadAction!!.isFocusable = false

        // The ids are kept on the holder because the click listeners below read them when clicked,
        // not when bound.
        viewHolder.orderId = orderID
        viewHolder.pricebookId = item.pricebookId
        // The cursor row must carry a product id. A null id throws here.
        viewHolder.productId = item.productId!!

        // A null order step becomes 0, which the click handlers treat as no step, so they move by
        // 1. Text that is not a number throws NumberFormatException while binding.
        viewHolder.step = BigDecimal(item.productOrderStep ?: "0")


        // Product name.
        if (!AppString.isEmpty(item.productName)) {
            viewHolder.nameView!!.text = item.productName
        } else {
            viewHolder.nameView!!.text = context.getText(R.string.content_not_available)
        }

        // Product code / Barcode.
        if (CRMConfig.getInstance(context).productsShowCodeBarcode()) {
            if (!AppString.isEmpty(item.productExId) || !AppString.isEmpty(item.productBarcode)) {
                if (!AppString.isEmpty(item.productExId)) {
                    viewHolder.codeBarCodeView!!.text = item.productExId
                } else {
                    viewHolder.codeBarCodeView!!.text = context.getText(R.string.content_not_available)
                }
                viewHolder.codeBarCodeView!!.append(" / ")
                if (!AppString.isEmpty(item.productBarcode)) {
                    viewHolder.codeBarCodeView!!.append(item.productBarcode)
                } else {
                    viewHolder.codeBarCodeView!!.append(context.getText(R.string.content_not_available))
                }
            } else {
                viewHolder.codeBarCodeView!!.text = context.getText(R.string.content_not_available)
            }
        } else {
            viewHolder.codeBarCodeView!!.visibility = View.GONE
        }

        // Pricebook comment
        if (item.comment != null) {
            viewHolder.pricebookCommentContainer!!.visibility = View.VISIBLE
            viewHolder.pricebookComment!!.text = item.comment
        } else {
            viewHolder.pricebookCommentContainer!!.visibility = View.GONE
        }

        // Product tags
        val pricebookProductTags = if (item.pricebookProductTags != null) item.pricebookProductTags!! else ""
        mTagsHelper.setTags(inflater, viewHolder.tagsContainer!!, pricebookProductTags)

        // Product stock info.
        val checkOrderTypedNotBlind: Boolean =
            (order!!.orderType != null && !order!!.orderType.equals(
                Types.BLIND_INVENTORY_CHECK,
                ignoreCase = true
            ))
        
        // Both type checks are false when the order has no type, so stock and merchandising are
        // both hidden for such orders, and also for blind inventory checks and record-prices
        // orders.
        val checkOrderTypedNotRecord: Boolean =
            (order!!.orderType != null && !order!!.orderType.equals(
                Types.RECORD_PRICES,
                ignoreCase = true))
                
        // Stock shows only when the order type allows it and the stock config flag is on.
        if (checkOrderTypedNotBlind && checkOrderTypedNotRecord && CRMConfig.getInstance(context).getBoolean(CRMConfig.Params.PRODUCT_SHOW_STOCK_INFO)) {
            viewHolder.stockView!!.visibility = View.VISIBLE

            // The customer-warehouse setting comes from the Manager's configuration, not from
            // CRMConfig.getInstance, and both objects must be present because of !!.
            val crmConfiguration = Manager.getInstance()!!.getCRMConfiguration()!!
            var pricebookProductStockVal: String? = null
            // In customer-warehouse mode the cursor must also carry the customer's warehouse id
            // column. A null value throws at each !! below.
            if (crmConfiguration.getBoolean(CRMConfig.Params.USE_CUSTOMER_WAREHOUSE_PRODUCT_STOCK_INFO)) {

                // Three fixed warehouse ids are matched first, ignoring case, each to its own
                // stock column of the pricebook product.
                if (AppCursor.getString(cursor, MSMCustomer.Columns.WAREHOUSE_ID)!!.equals("K002", ignoreCase = true)) {
                    pricebookProductStockVal = AppCursor.getString(cursor, MSMPricebookProduct.Columns.WAREHOUSE_K002)
                }

                if (AppCursor.getString(cursor, MSMCustomer.Columns.WAREHOUSE_ID)!!.equals("L001", ignoreCase = true)) {
                    pricebookProductStockVal = AppCursor.getString(cursor, MSMPricebookProduct.Columns.WAREHOUSE_L001)
                }

                if (AppCursor.getString(cursor, MSMCustomer.Columns.WAREHOUSE_ID)!!.equals("V001", ignoreCase = true)) {
                    pricebookProductStockVal = AppCursor.getString(cursor, MSMPricebookProduct.Columns.WAREHOUSE_V001)
                }

                // Four named warehouse slots come from the row itself. Each name must be non-null,
                // because the comparisons below use !!.
                val w1Name = AppCursor.getString(cursor, MSMPricebookProduct.Columns.W1NAME)
                val w2Name = AppCursor.getString(cursor, MSMPricebookProduct.Columns.W2NAME)
                val w3Name = AppCursor.getString(cursor, MSMPricebookProduct.Columns.W3NAME)
                val w4Name = AppCursor.getString(cursor, MSMPricebookProduct.Columns.W4NAME)

                // The checks run in order without else, so the last match wins. Example: a
                // customer warehouse equal to W2NAME reads W2QUANTITY, unless W3NAME or W4NAME
                // also matches.
                if (AppCursor.getString(cursor, MSMCustomer.Columns.WAREHOUSE_ID)!!.equals(w1Name!!, ignoreCase = true)) {
                    pricebookProductStockVal = AppCursor.getString(cursor, MSMPricebookProduct.Columns.W1QUANTITY)
                }

                if (AppCursor.getString(cursor, MSMCustomer.Columns.WAREHOUSE_ID)!!.equals(w2Name!!, ignoreCase = true)) {
                    pricebookProductStockVal = AppCursor.getString(cursor, MSMPricebookProduct.Columns.W2QUANTITY)
                }

                if (AppCursor.getString(cursor, MSMCustomer.Columns.WAREHOUSE_ID)!!.equals(w3Name!!, ignoreCase = true)) {
                    pricebookProductStockVal = AppCursor.getString(cursor, MSMPricebookProduct.Columns.W3QUANTITY)
                }

                if (AppCursor.getString(cursor, MSMCustomer.Columns.WAREHOUSE_ID)!!.equals(w4Name!!, ignoreCase = true)) {
                    pricebookProductStockVal = AppCursor.getString(cursor, MSMPricebookProduct.Columns.W4QUANTITY)
                }
                // A sale order overrides every match above and always reads the V001 stock column.
                if (order!!.orderType.equals(Types.SALE, ignoreCase = true)) {
                    pricebookProductStockVal = AppCursor.getString(cursor, MSMPricebookProduct.Columns.WAREHOUSE_V001)
                }
            } else {
                // Without customer warehouses the row's single pricebook stock column is used.
                pricebookProductStockVal = AppCursor.getString(cursor, PricebookProductView.Columns.PRICEBOOK_PRODUCT_STOCK)
            }
          
            // Without a value the not-available text is shown.
            if (pricebookProductStockVal != null)
                viewHolder.stockView!!.text = pricebookProductStockVal
            else
                viewHolder.stockView!!.text = context.getText(R.string.content_not_available)
        } else {
            // Rows whose order type or config excludes stock get the view hidden, which also
            // clears any state from a recycled row.
            viewHolder.stockView!!.visibility = View.GONE
        }

        // Product order quantities.
        if (item.isOrderedProduct()) {
            // Products already on the order get a green background. Unordered rows below reset it,
            // because rows are recycled.
            view.setBackgroundResource(R.color.activity_green_alpha)
            // For price-change, sales-request and price-offer orders the row shows the ordered
            // discount value instead of a quantity.
            if (order!!.orderType != null && order!!.orderType.equals(Types.PRICES_CHANGE, ignoreCase = true)) {
                viewHolder.orderQuantity!!.text = item.orderedDiscount
            } else if (order!!.orderType != null && order!!.orderType.equals(Types.SALES_REQUEST, ignoreCase = true)) {
                viewHolder.orderQuantity!!.text = item.orderedDiscount
            } else if (order!!.orderType != null && order!!.orderType.equals(Types.PRICE_OFFER, ignoreCase = true)) {
                viewHolder.orderQuantity!!.text = item.orderedDiscount
            } else {
                // Values that are not numbers become "0". BigDecimal plus stripTrailingZeros plus
                // toPlainString then trims zeros without switching to exponent form, so "12.500"
                // gives "12.5" and "100" stays "100".
                var orderedQuantity = if (AppNumber.isNumeric(item.orderedQuantity)) item.orderedQuantity else "0"
                orderedQuantity = BigDecimal(orderedQuantity!!.toString()).stripTrailingZeros().toPlainString()
                var orderedQuantityPacks = if (AppNumber.isNumeric(item.orderedQuantityPacks)) item.orderedQuantityPacks else "0"
                orderedQuantityPacks = BigDecimal(orderedQuantityPacks!!.toString()).stripTrailingZeros().toPlainString()
                // The packs count goes through the same trimming, so formatQuantityValue compares
                // texts like "2" and "12", not "2.00".
                viewHolder.orderQuantity!!.text = formatQuantityValue(orderedQuantity!!, orderedQuantityPacks)
            }

            // With the prices-system flag on, the three price order types replace the label with
            // the user price from the order line plus " EUR". Other order types keep the quantity
            // label.
            if (CRMConfig.getInstance(context).getBoolean(CRMConfig.Params.MANTINGA_PRICES_SYSTEM)) {
                val sqlKaina = AppCursor.getString(cursor, MSMOrderProduct.Columns.USER_PRICE)
                if (!AppString.isEmpty(sqlKaina)) {
                    if (order!!.orderType != null && order!!.orderType.equals(Types.PRICES_CHANGE, ignoreCase = true)) {
                        viewHolder.orderQuantity!!.text = sqlKaina.toString() + " EUR"
                    } else if (order!!.orderType != null && order!!.orderType.equals(Types.SALES_REQUEST, ignoreCase = true)) {
                        viewHolder.orderQuantity!!.text = sqlKaina.toString() + " EUR"
                    } else if (order!!.orderType != null && order!!.orderType.equals(Types.PRICE_OFFER, ignoreCase = true)) {
                        viewHolder.orderQuantity!!.text = sqlKaina.toString() + " EUR"
                    }
                } else {
                    // No user price on a price-type order shows the "- EUR" placeholder.
                    if (order!!.orderType != null && order!!.orderType.equals(Types.PRICES_CHANGE, ignoreCase = true)) {
                        viewHolder.orderQuantity!!.text = "- EUR"
                    } else if (order!!.orderType != null && order!!.orderType.equals(Types.SALES_REQUEST, ignoreCase = true)) {
                        viewHolder.orderQuantity!!.text = "- EUR"
                    } else if (order!!.orderType != null && order!!.orderType.equals(Types.PRICE_OFFER, ignoreCase = true)) {
                        viewHolder.orderQuantity!!.text = "- EUR"
                    }
                }
            }

        } else {
            // Unordered products get the default selector and the not-available text, or the "-
            // EUR" placeholder for price-type orders when the prices-system flag is on.
            view.setBackgroundResource(R.drawable.list_selector_holo_light)
            viewHolder.orderQuantity!!.text = context.getText(R.string.content_not_available)
            if (CRMConfig.getInstance(context).getBoolean(CRMConfig.Params.MANTINGA_PRICES_SYSTEM)) {
                if (order!!.orderType != null && order!!.orderType.equals(Types.PRICES_CHANGE, ignoreCase = true)) {
                    viewHolder.orderQuantity!!.text = "- EUR"
                } else if (order!!.orderType != null && order!!.orderType.equals(Types.SALES_REQUEST, ignoreCase = true)) {
                    viewHolder.orderQuantity!!.text = "- EUR"
                } else if (order!!.orderType != null && order!!.orderType.equals(Types.PRICE_OFFER, ignoreCase = true)) {
                    viewHolder.orderQuantity!!.text = "- EUR"
                }
            }
        }

        // Quantities changed in this list take precedence over the stored ones.
        try {
            // A value cached by a plus/minus click or updateProductQuantities replaces whatever
            // the cursor row said. A product with no cached entry keeps the label set above.
            var qty: String? = mQuantitiesMap.get(item.productId!!)
            // Example: a cached "3" is above zero, so the row turns green and shows "3", or "packs
            // (3)" when a positive pack count differs.
            if (qty != null && qty.toDouble() > 0) {
                view.setBackgroundResource(R.color.activity_green_alpha)
                qty = BigDecimal(qty).stripTrailingZeros().toPlainString()
                var packsQty: String? = mPacksQuantitiesMap.get(item.productId!!)
                // The pack count is trimmed the same way and must be cached alongside the
                // quantity.
                if (qty != null) packsQty = BigDecimal(packsQty!!).stripTrailingZeros().toPlainString()
                viewHolder.orderQuantity!!.text = formatQuantityValue(qty!!, packsQty)
            }
            else
            if (qty != null && qty.toInt() == 0) {
                view.setBackgroundResource(R.drawable.list_selector_holo_light)
                viewHolder.orderQuantity!!.text = context.getText(R.string.content_not_available)
            }
        } catch (ex: NumberFormatException) {
            // Cached values that are not plain numbers land here. Only with the prices-system flag
            // on does the row react, treating a non-zero value as a price in EUR and a zero as "-
            // EUR".
            if (CRMConfig.getInstance(context).getBoolean(CRMConfig.Params.MANTINGA_PRICES_SYSTEM)) {
                val qty = mQuantitiesMap.get(item.productId!!)
                if (qty != null && qty.toDouble() != 0.0) {
                    view.setBackgroundResource(R.color.activity_green_alpha)
                    if (order!!.orderType != null && order!!.orderType.equals(Types.PRICES_CHANGE, ignoreCase = true)) {
                        viewHolder.orderQuantity!!.text = qty + " EUR"
                    } else if (order!!.orderType != null && order!!.orderType.equals(Types.SALES_REQUEST, ignoreCase = true)) {
                        viewHolder.orderQuantity!!.text = qty + " EUR"
                    } else if (order!!.orderType != null && order!!.orderType.equals(Types.PRICE_OFFER, ignoreCase = true)) {
                        viewHolder.orderQuantity!!.text = qty + " EUR"
                    }
                } else {
                    view.setBackgroundResource(R.drawable.list_selector_holo_light)
                    if (order!!.orderType != null && order!!.orderType.equals(Types.PRICES_CHANGE, ignoreCase = true)) {
                        viewHolder.orderQuantity!!.text = "- EUR"
                    } else if (order!!.orderType != null && order!!.orderType.equals(Types.SALES_REQUEST, ignoreCase = true)) {
                        viewHolder.orderQuantity!!.text = "- EUR"
                    } else if (order!!.orderType != null && order!!.orderType.equals(Types.PRICE_OFFER, ignoreCase = true)) {
                        viewHolder.orderQuantity!!.text = "- EUR"
                    }
                }
            }

        }

        // Merchandising.
        val checkOrderTypedNotBlind_1: Boolean =
            (order!!.orderType != null && !order!!.orderType.equals(
                Types.BLIND_INVENTORY_CHECK,
                ignoreCase = true
            ))

        // These repeat the order-type checks made for stock, and here they control the
        // merchandising block.
        val checkOrderTypedNotRecord_1: Boolean =
            (order!!.orderType != null && !order!!.orderType.equals(
                Types.RECORD_PRICES,
                ignoreCase = true))
                

        // Merchandising needs a typed order that is neither a blind inventory check nor record
        // prices, and the merchandising config flag on.
        val isMerchendisingEnabled = checkOrderTypedNotBlind_1 && checkOrderTypedNotRecord_1 && CRMConfig.getInstance(context).getBoolean(CRMConfig.Params.GENERAL_MERCHANDISING_ENABLED)
        if (isMerchendisingEnabled) {
            // After a rebind the clicked row is found by holder identity. Its button view is
            // marked selected, and every other holder with a stored view is unselected.
            if (currentItem != null) {
                // Select the right item
                if (viewHolder == currentItem && viewHolder.v != null) {
                    viewHolder.v!!.setSelected(true)
                    fragment!!.vList.setItemChecked(-1, true)
                } else if (viewHolder.v != null) {
                    viewHolder.v!!.setSelected(false)
                }
            }

            // A product already checked fills both flags from its result, and the icons are set to
            // match. An unchecked product gets the neutral icons.
            if (item.isCheckedProduct()) {
                if (item.isProductOK()) {
                    viewHolder.doesProductComply = true
                    viewHolder.wasProductChecked = true
                } else {
                    viewHolder.doesProductComply = false
                    viewHolder.wasProductChecked = true
                }
                changeButtonStates(viewHolder)
            } else {
                resetButtonStates(viewHolder)
            }

            // The not-OK button appears only when its own config flag is on. Otherwise it is
            // hidden while the OK button may remain.
            if (CRMConfig.getInstance(context).getBoolean(CRMConfig.Params.GENERAL_MERCHANDISING_NG_ENABLED)) {
                viewHolder.merchandisingBadAction!!.visibility = View.VISIBLE
                // The holder remembers the clicked view so clearSelections and later rebinds can
                // change its selected state.
                viewHolder.merchandisingBadAction!!.setOnClickListener { v ->
                    viewHolder.v = v;
                    val activity = fragment!!.activity as ProductsActivity
                    // Clicks are ignored while the activity reports a merchandising operation in
                    // progress.
                    if (!activity.checkMerchandisingProgress()) {
                        // Record a failed check unless the product is already marked as not OK.
                        if (viewHolder.doesProductComply || !viewHolder.wasProductChecked) {

                            // Product was marked OK before
                            if (viewHolder.doesProductComply) {
                                // Because product is not OK we remove all previous check results
                                AppDB.cleanProductCheck(context, customerID, item.productId)
                            }

                            // The failed-check record is flagged for sync, dated now, and tied to
                            // this customer and product. It is inserted only when the state
                            // changes, so repeated not-OK clicks add nothing.
                            val productStatus = MSMMerchandisingProduct()
                            productStatus.setSyncRequired(true)
                            productStatus.setCheckTo2()
                            productStatus.customerId = customerID
                            productStatus.productId = item.productId!!
                            productStatus.date = TimeHelper.getNowDate()

                            val values = productStatus.contentValues
                            context.contentResolver
                                    .insert(MSMMerchandisingProduct.CONTENT_URI, values)
                        }

                        // The list is refreshed first, and the activity is then told to fill a
                        // report for this product. That call casts the context to
                        // ProductsActivity.
                        fragment!!.updateListView()
                        (context as ProductsActivity).onProductFillReport(item.productId!!)

                        // Change ok and bad buttons
                        currentItem = viewHolder
                        // currentItem is set after the refresh, so the rebind restores selection
                        // only on a later pass. The icons of this holder are updated at once.
                        changeButtonStates(viewHolder)
                    }
                }
            } else {
                viewHolder.merchandisingBadAction!!.visibility = View.GONE
            }

            // The OK button mirrors the not-OK flow. It inserts a passed check unless the product
            // is already marked OK, clearing an earlier failed check first.
            if (CRMConfig.getInstance(context).getBoolean(CRMConfig.Params.GENERAL_MERCHANDISING_OK_ENABLED)) {
                viewHolder.merchandisingGoodAction!!.setOnClickListener { v ->
                    viewHolder.v = v
                    val activity = fragment!!.activity as ProductsActivity
                    if (!activity.checkMerchandisingProgress()) {
                        // Record a passed check unless the product is already marked as OK.
                        if (!viewHolder.doesProductComply || !viewHolder.wasProductChecked) {

                            // Product was marked not OK before
                            if (!viewHolder.doesProductComply) {
                                // Earlier check results for this customer and product are removed,
                                // so the product never holds both an OK and a not-OK record.
                                AppDB.cleanProductCheck(context, customerID, item.productId)
                            }

                            // The passed-check record is flagged for sync, dated now, and tied to
                            // this customer and product.
                            val productStatus = MSMMerchandisingProduct()
                            productStatus.setSyncRequired(true)
                            productStatus.isCheckOK = true
                            productStatus.customerId = customerID
                            productStatus.productId = item.productId!!
                            productStatus.date = TimeHelper.getNowDate()

                            val values = productStatus.contentValues
                            context.contentResolver
                                    .insert(MSMMerchandisingProduct.CONTENT_URI, values)
                        }

                        // No report step follows an OK click. Only the list refresh and the icon
                        // update happen.
                        fragment!!.updateListView()

                        // Change ok and bad buttons
                        currentItem = viewHolder
                        changeButtonStates(viewHolder)
                    }
                }
            } else {
                // Hiding this button leaves the not-OK button working on its own.
                viewHolder.merchandisingGoodAction!!.visibility = View.GONE
            }
        } else {
            // The whole merchandising block is hidden when the order type or config rules it out.
            viewHolder.merchandisingContainer!!.visibility = View.GONE
        }

        // Product increase action.
        viewHolder.quantityIncreaseAction!!
                .tag = viewHolder.productId.toString()
        // Each click reloads the pricebook product and the order line from the database, so the
        // new quantity builds on the saved value, not on what the row last showed.
        viewHolder.quantityIncreaseAction!!.setOnClickListener { v ->


            val context = v.context
            // A missing pricebook product makes the click do nothing.
            val pricebookProduct = AppDB.getPricebookProduct(context, viewHolder.productId, viewHolder.pricebookId)


            if (pricebookProduct != null) {
                var productOrderProgress = AppDB.getProductOrderProgress(context, viewHolder.productId, viewHolder.orderId)
                // When the product is not yet on the order, a new line is built from the pricebook
                // data with VAT copied and a 0% discount.
                if (productOrderProgress == null) {
                    productOrderProgress = MSMOrderProduct()
                    productOrderProgress.orderID = viewHolder.orderId
                    productOrderProgress.pricebookID = viewHolder.pricebookId
                    productOrderProgress.productID = viewHolder.productId
                    productOrderProgress.productIDExternal = pricebookProduct.productExId
                    productOrderProgress.productName = pricebookProduct.productName
                    productOrderProgress.listPriceNoVat = pricebookProduct.pricebookProductListPrice
                    productOrderProgress.setVat(pricebookProduct.vatTaxRate)
                    productOrderProgress.setDiscountPercent("0")
                }

                // The step comes from the pricebook product and depends on whether the line counts
                // by box.
                val orderStep = pricebookProduct.getOrderStep(productOrderProgress.quantityByBox)

                // The saved line must have a quantity, because !! throws on null.
                viewHolder.quantity = productOrderProgress.quantity!!
                AppLog.fd(TAG, "PRODUCT ORDER STEP (click+) [" + viewHolder.step.toString() + "]")


                // The holder's step from the cursor only decides whether to use a step. The amount
                // added is the pricebook product's step. Example: saved 4 with a step of 6 gives
                // 10, and with step 0 gives 5.
                if (viewHolder.step >BigDecimal.ZERO)
                {
                    viewHolder.quantity = viewHolder.quantity.add(orderStep)
                }
                else
                {
                    viewHolder.quantity = viewHolder.quantity.add(BigDecimal(1))
                }

                // Results at or below zero are stored as exactly zero with the default background.
                // Positive results turn the row green.
                if (viewHolder.quantity<=BigDecimal.ZERO)
                {
                    viewHolder.quantity = BigDecimal.ZERO
                    (v.parent as View).setBackgroundResource(R.drawable.list_selector_holo_light)
                }
                else
                {
                    (v.parent as View).setBackgroundResource(R.color.activity_green_alpha)
                }

                // Cached so a later rebind of this row, or of a recycled view, shows the new value
                // without waiting for the cursor.
                mQuantitiesMap.put(viewHolder.productId, viewHolder.quantity.stripTrailingZeros().toPlainString())
                mPacksQuantitiesMap.put(viewHolder.productId, viewHolder.quantityPacks.stripTrailingZeros().toPlainString())

                viewHolder.orderQuantity!!.text = formatQuantityValue(viewHolder.quantity.stripTrailingZeros().toPlainString(),
                        viewHolder.quantityPacks.stripTrailingZeros().toPlainString() )

                // The open details item in the activity gets the same quantity. A
                // NullPointerException from that update is logged and the click continues.
                if (null != fragment && fragment!!.activity is ProductsActivity) {

                    try {
                        val activity = fragment!!.activity as ProductsActivity
                        activity.updateQuantityOfDetailsItem(viewHolder.productId, viewHolder.quantity.stripTrailingZeros().toPlainString())
                    } catch (error: NullPointerException) {
                        AppLog.e(error)
                        AppLog.fd(TAG, error.toString())
                    }

                }


                // The saved line takes the new quantity, is marked changed, and is written through
                // AppDB using the fragment's activity, which must not be null.
                productOrderProgress.quantity = viewHolder.quantity
                productOrderProgress.unitFinalPriceNoVat
                productOrderProgress.setDataChange()

                AppDB.updateProductOrder(fragment!!.activity!!, productOrderProgress)
            }
        }

        // Product decrease action.
        viewHolder.quantityDecreaseAction!!
                .tag = viewHolder.productId.toString()

        // Mirror of the increase action. Example: saved 4 with a step of 6 gives -2, which is
        // clamped to 0, and with step 0 gives 3.
        viewHolder.quantityDecreaseAction!!.setOnClickListener { v ->


                val context = v.context
                // The click does nothing when the pricebook product lookup returns null.
                val pricebookProduct = AppDB.getPricebookProduct(context, viewHolder.productId, viewHolder.pricebookId)

            if (pricebookProduct != null) {
                var productOrderProgress = AppDB.getProductOrderProgress(context, viewHolder.productId, viewHolder.orderId)
                // Decreasing an absent line creates it with quantity taken from the new record,
                // which the clamp below keeps at zero or above.
                if (productOrderProgress == null) {
                    productOrderProgress = MSMOrderProduct()
                    productOrderProgress.orderID = viewHolder.orderId
                    productOrderProgress.pricebookID = viewHolder.pricebookId
                    productOrderProgress.productID = viewHolder.productId
                    productOrderProgress.productIDExternal = pricebookProduct.productExId
                    productOrderProgress.productName = pricebookProduct.productName
                    productOrderProgress.listPriceNoVat = pricebookProduct.pricebookProductListPrice
                    productOrderProgress.setVat(pricebookProduct.vatTaxRate)
                    productOrderProgress.setDiscountPercent("0")
                }

                val orderStep = pricebookProduct.getOrderStep(productOrderProgress.quantityByBox)

                viewHolder.quantity = productOrderProgress.quantity!!
                AppLog.fd(TAG, "PRODUCT ORDER STEP (click-) [" + viewHolder.step.toString() + "]")
                if (viewHolder.step> BigDecimal.ZERO)
                {
                    viewHolder.quantity = viewHolder.quantity.subtract(orderStep)
                }
                else
                {
                    viewHolder.quantity = viewHolder.quantity.subtract(BigDecimal(1))
                }


                // Never stores a negative quantity. Zero resets the row to the default background.
                if (viewHolder.quantity <= BigDecimal.ZERO) {
                    viewHolder.quantity = BigDecimal.ZERO
                    (v.parent as View).setBackgroundResource(R.drawable.list_selector_holo_light)
                } else
                    (v.parent as View).setBackgroundResource(R.color.activity_green_alpha)

                // The cache is updated before the label, so a rebind shows the same value as the
                // label.
                mQuantitiesMap.put(viewHolder.productId, viewHolder.quantity.stripTrailingZeros().toPlainString())
                mPacksQuantitiesMap.put(viewHolder.productId, viewHolder.quantityPacks.stripTrailingZeros().toPlainString())
                viewHolder.orderQuantity!!.text = formatQuantityValue(viewHolder.quantity.stripTrailingZeros().toPlainString(),
                        viewHolder.quantityPacks.stripTrailingZeros().toPlainString() )

                if (null != fragment && fragment!!.activity is ProductsActivity) {
                    try {
                        val activity = fragment!!.activity as ProductsActivity
                        activity.updateQuantityOfDetailsItem(viewHolder.productId, viewHolder.quantity.stripTrailingZeros().toPlainString())
                    } catch (error:NullPointerException) {
                        AppLog.e(error)
                        AppLog.fd(TAG, error.toString())
                    }

                }

                // The clamped quantity is saved even when it is zero.
                productOrderProgress.quantity = viewHolder.quantity
                productOrderProgress.unitFinalPriceNoVat
                productOrderProgress.setDataChange()

                AppDB.updateProductOrder(fragment!!.activity!!, productOrderProgress)

                }
            }
    }

    /**
     * Per-row state for edit rows. It holds view references found once in newView, plus ids and
     * quantities rewritten on each bind and read later by the click listeners.
     */
    class ProductEditItemHolder {
        var nameView: TextView? = null
        var codeBarCodeView: TextView? = null
        var pricebookCommentContainer: LinearLayout? = null
        var pricebookComment: TextView? = null
        var tagsContainer: LinearLayout? = null

        var stockView: TextView? = null
        var orderQuantity: TextView? = null

        var merchandisingContainer: LinearLayout? = null
        var merchandisingGoodAction: ImageButton? = null
        var merchandisingBadAction: ImageButton? = null

        var quantityIncreaseAction: ImageButton? = null
        var quantityDecreaseAction: ImageButton? = null

        /**
         * Replaced from the cursor on every bind and used as the key in both quantity maps.
         */
        var productId: Long = 0
        var pricebookId: Long? = null

        /**
         * Together with wasProductChecked it gives three states: unchecked (false/false), checked
         * OK (true/true) and checked not OK (false/true).
         */
        var doesProductComply: Boolean = false
        var wasProductChecked: Boolean = false
        /**
         * Working quantity of the last plus/minus click, loaded from the saved order line before
         * each change.
         */
        var quantity: BigDecimal = BigDecimal(0)

        /**
         * Pack count cached and shown next to the quantity. At its default of 0 the label shows
         * only units.
         */
        var quantityPacks: BigDecimal = BigDecimal(0)

        /**
         * From the cursor. Only its sign is used, to choose between the product's order step and
         * 1.
         */
        var step: BigDecimal = BigDecimal(0)

        var orderId = ""
        /**
         * The button view last clicked in this row, used to mark the row selected. It stays null
         * until a merchandising button is clicked.
         */
        var v: View? = null
    }

    /**
     * Neutral state for unchecked products: both buttons enabled with their plain icons.
     */
    private fun resetButtonStates(vh: ProductEditItemHolder) {
        vh.merchandisingGoodAction!!.isEnabled = true
        vh.merchandisingBadAction!!.isEnabled = true
        vh.merchandisingGoodAction!!.setImageResource(R.drawable.ic_navigation_accept_light)
        vh.merchandisingBadAction!!.setImageResource(R.drawable.ic_navigation_cancel_light)
    }

    /**
     * Unselects the remembered row. Its view must be set, which the merchandising listeners do
     * before setting currentItem.
     */
    fun clearSelections() {

        if (currentItem != null) {

            currentItem!!.v!!.setSelected(false)
            currentItem = null


        }
    }

    /**
     * Holder for read-only rows. It holds only display views, because these rows have no actions.
     */
    private class ProductViewItemHolder {
        var nameView: TextView? = null
        var codeBarCodeView: TextView? = null
        var pricebookCommentContainer: LinearLayout? = null
        var pricebookComment: TextView? = null
        var tagsContainer: LinearLayout? = null

        var stockView: TextView? = null
        var priceContainer: LinearLayout? = null
        var priceNoVatView: TextView? = null
        var priceWithVatView: TextView? = null
    }

    /**
     * changeButtonStates sits here and is public, so other classes can update a row's icons
     * without an adapter instance.
     */
    companion object {

        /**
         * Log tag shared by all instances.
         */
        private val TAG = ProductsAdapter::class.java.simpleName

        /**
         * Shows the active icon on exactly one button, chosen only by doesProductComply. A not-OK
         * result lights the not-OK icon and restores the plain OK icon.
         */
        fun changeButtonStates(vh: ProductEditItemHolder) {
            if (vh.doesProductComply) {
                vh.merchandisingGoodAction!!.setImageResource(R.drawable.ic_merchandising_ok_active)
                vh.merchandisingBadAction!!.setImageResource(R.drawable.ic_navigation_cancel_light)
            } else {
                vh.merchandisingGoodAction!!.setImageResource(R.drawable.ic_navigation_accept_light)

                vh.merchandisingBadAction!!.setImageResource(R.drawable.ic_merchandising_wrong_active)
            }
        }

    }
}
