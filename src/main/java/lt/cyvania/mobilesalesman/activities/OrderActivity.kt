/*
 * Hosts the editing of one existing order in a paned layout. The order information fragment sits
 * in the menu pane, the order's product list sits on top, and a product details pane is added on
 * demand. onCreate and onResume both reload the order through parseIntentData and leave the screen
 * when it is missing, has no customer or is not editable. The fragments are built lazily and
 * receive the order id through their argument bundles. Submitting runs isValidOrder, then optional
 * minimum-sum and questionnaire checks, then OrderConfirmDialog.
 */
package lt.cyvania.mobilesalesman.activities

import android.app.ActionBar
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast

import lt.cyvania.lib.paneslayout.PanesLayout
import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.auth.Auth
import lt.cyvania.mobilesalesman.classes.abstracts.BasePanesActivity
import lt.cyvania.mobilesalesman.classes.interfaces.CommonActivityInterface
import lt.cyvania.mobilesalesman.classes.listeners.DeleteRecordListener
import lt.cyvania.mobilesalesman.classes.listeners.OnSaveCancelListener
import lt.cyvania.mobilesalesman.components.dialogs.DeleteRecordDialog
import lt.cyvania.mobilesalesman.components.dialogs.OrderConfirmDialog
import lt.cyvania.mobilesalesman.components.factories.DialogFactory
import lt.cyvania.mobilesalesman.components.factories.IntentFactory
import lt.cyvania.mobilesalesman.data.models.CustomersView
import lt.cyvania.mobilesalesman.data.models.MSMOrder
import lt.cyvania.mobilesalesman.data.models.MSMOrderProduct
import lt.cyvania.mobilesalesman.data.models.OrdersView
import lt.cyvania.mobilesalesman.data.providers.AppDB
import lt.cyvania.mobilesalesman.fragments.CustomerDetailsFragment
import lt.cyvania.mobilesalesman.fragments.OrderInformationFragment
import lt.cyvania.mobilesalesman.fragments.OrderProductsFragment
import lt.cyvania.mobilesalesman.fragments.ProductDetailsFragment
import lt.cyvania.mobilesalesman.system.configurations.CRMConfig
import lt.cyvania.mobilesalesman.system.configurations.Globals.KEY_CUSTOMER_ID
import lt.cyvania.mobilesalesman.system.configurations.Globals.KEY_ORDER_ID
import lt.cyvania.mobilesalesman.system.configurations.Globals.KEY_ORDER_TYPE
import lt.cyvania.mobilesalesman.system.configurations.Globals.KEY_PRICEBOOK_ID
import lt.cyvania.mobilesalesman.system.configurations.Globals.KEY_PRODUCT_ID
import lt.cyvania.mobilesalesman.system.configurations.Globals.KEY_PRODUCT_MODE
import lt.cyvania.mobilesalesman.system.configurations.PaneSizerConfig
import lt.cyvania.utils.AppLog
import lt.cyvania.utils.AppString

class OrderActivity : BasePanesActivity(),
        CommonActivityInterface,
        ActionBar.OnNavigationListener,
        DeleteRecordListener,
        OnSaveCancelListener {

    /**
     * Id read from the launching intent. Every later AppDB lookup uses it, so parseIntentData must
     * run before isValidOrder or the submit path.
     */
    private var orderID: String? = null

    private var mPanes: PanesLayout? = null

    private var fProducts: OrderProductsFragment? = null
    private var fOrder: OrderInformationFragment? = null
    private var fProductDetails: ProductDetailsFragment? = null

    /**
     * The latest loaded order row. It is reloaded on every parseIntentData call and again in
     * isValidOrder, so it reflects database changes made through the fragments.
     */
    private var mOrder: MSMOrder? = null

    private var contentView: Int? = null

    override fun getActivity(): Activity {
        return this
    }

    fun setContentView(contentView: Int?) {
        this.contentView = contentView
    }

    override fun getContentView(): Int? = R.layout.activity_products

    /**
     * Returns the date held by the order information fragment, or null while that fragment does
     * not exist yet.
     */
    fun getDate(): String? {
        fOrder?.let {
            return it.date
        }

        return null
    }

    /**
     * Creates the fragment once, with the order id as its argument. mOrder must already be loaded
     * or the !! throws. Later calls return the same instance, so its arguments are never
     * refreshed.
     */
    private fun getOrderFragment(): OrderInformationFragment {
        if (fOrder == null) {
            fOrder = OrderInformationFragment()

            val args = Bundle()
            args.putString(KEY_ORDER_ID, mOrder!!.orderId)
            fOrder!!.arguments = args
        }

        return fOrder!!
    }

    /**
     * Built once, like the order fragment, but it also receives the order type. mOrder must be
     * loaded before the first call.
     */
    private fun getProductsFragment(): OrderProductsFragment {
        if (fProducts == null) {
            fProducts = OrderProductsFragment()

            val args = Bundle()
            args.putString(KEY_ORDER_ID, mOrder!!.orderId)
            args.putString(KEY_ORDER_TYPE, mOrder!!.orderType)
            fProducts!!.arguments = args
        }

        return fProducts!!
    }

    /**
     * Reloads the order and tests the rules in a fixed order, stopping at the first that fails. An
     * order with no products only shows a toast; any other failure shows an alert with its
     * message. Example: a PRICE_OFFER with an over-limit discount and zero-quantity lines skips
     * the quantity branches, which need other types, and fails on the discount.
     */
    private val isValidOrder: Boolean
        private get() {
            mOrder = AppDB.getOrderById(baseContext, orderID!!)
            val total_products_count = AppDB.getOrderProductsCount(baseContext, orderID!!)

            if (total_products_count < 1) {
                Toast.makeText(
                        baseContext,
                        getString(R.string.ui_no_products_added_to_order),
                        Toast.LENGTH_SHORT
                ).show()
                return false
            }

            // Zero quantities count as an error only when the config does not allow submitting
            // them. When it does, the five quantity branches below can never match.
            val productsWithoutQty = !CRMConfig.getInstance(baseContext).isEnabledOrderSubmitProductsZeroQtys &&
                    AppDB.hasProductsWithoutQuantity(baseContext, orderID!!)
            val productsWithDiscountExceeded = OrdersView.hasProductsWithDiscountExceeded(baseContext, orderID!!)

            val result = when {
                mOrder!!.orderType.equals(MSMOrder.Types.ORDER, ignoreCase = true) && productsWithoutQty -> {
                    Pair(getString(R.string.ui_order_has_products_without_quantity), false)
                }
                mOrder!!.orderType.equals(MSMOrder.Types.PRODUCTS_RETURN , ignoreCase = true) && productsWithoutQty -> {
                    Pair(getString(R.string.ui_order_has_products_without_quantity), false)
                }
                mOrder!!.orderType.equals(MSMOrder.Types.REVALUATION , ignoreCase = true) && productsWithoutQty -> {
                    Pair(getString(R.string.ui_order_has_products_without_quantity), false)
                }
                mOrder!!.orderType.equals(MSMOrder.Types.EXCHANGE , ignoreCase = true) && productsWithoutQty -> {
                    Pair(getString(R.string.ui_order_has_products_without_quantity), false)
                }
                mOrder!!.orderType.equals(MSMOrder.Types.SALE , ignoreCase = true) && productsWithoutQty -> {
                    Pair(getString(R.string.ui_order_has_products_without_quantity), false)
                }
                mOrder!!.orderType.equals(MSMOrder.Types.PRICE_OFFER, ignoreCase = true) && productsWithDiscountExceeded -> {
                    Pair(getString(R.string.ui_order_has_products_with_discount_exceeded), false)
                }
                // A merged ORDER under strict control also needs matching EAN quantities. The
                // products fragment checks this, so fProducts must already exist.
                mOrder!!.orderType.equals(MSMOrder.Types.ORDER, ignoreCase = true)
                        && mOrder!!.orderStatus.equals(MSMOrder.Status.MERGED, ignoreCase = true)
                        && mOrder!!.isStrictControl
                        && fProducts!!.checkIfQuantitiesArentTheSame() -> {
                    Pair(getString(R.string.ui_order_has_not_matching_ean_quantities), false)
                }
                else -> Pair("", true)
            }

            val error = result.first
            val success = result.second

            // Success is signalled by an empty message. Every failing branch pairs a message with
            // false, so an alert is always followed by a false result.
            if (error.isEmpty()) {
                return true
            }

            DialogFactory.getSimpleAlert(this, getString(R.string.ui_alert_order_errors), error).show()

            return success
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Clears the barcode shared through ProductDetailsFragment, so a value left from an
        // earlier screen does not carry into this order.
        ProductDetailsFragment.smScannedBarcode = ""

        // Leaves before any fragment is built, because both fragment getters dereference mOrder.
        if (!parseIntentData()) {
            onBackPressed()
            return
        }

        mPanes = findViewById(R.id.panes) as PanesLayout
        setPaneSizer(PaneSizerConfig())

        fOrder = getOrderFragment()
        fProducts = getProductsFragment()

        setMenuFragment(fOrder!!)
        addFragment(topFragment, fProducts!!)

        mPanes!!.index = 1
    }

    override fun onResume() {
        super.onResume()

        // Reloading on each resume picks up changes made elsewhere, such as in ProductsActivity.
        // It also leaves the screen if the order has meanwhile stopped being editable.
        if (!parseIntentData()) {
            onBackPressed()
            return
        }

        actionBar!!.title = OrdersView.getTypeTitle(baseContext, mOrder!!.orderType)

        // Makes onPrepareOptionsMenu run again, so the customer title matches the reloaded order.
        invalidateOptionsMenu()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onStop() {
        super.onStop()
    }

    /**
     * Two menu resources are merged into one menu. The item ids handled in onOptionsItemSelected
     * come from both of them.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.order_edit_menu, menu)
        inflater.inflate(R.menu.customer_card_menu, menu)

        return super.onCreateOptionsMenu(menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {

        val clientDetails = menu.findItem(R.id.menu_client_details)

        var customer: CustomersView? = null

        if (mOrder != null) {
            if (!AppString.isEmpty(mOrder!!.customerId)) {
                customer = AppDB.getCustomerById(baseContext, mOrder!!.customerId)
            }
        }

        // If no customer is found, the item keeps the title from the menu resource.
        if (customer != null) {
            if (CRMConfig.getInstance(mContext!!).isEnableSmallScreenView) {

                var customerName = customer.customerName

                // In small screen view a long name is cut to 40 characters and "..." is added. For
                // example, a 50-character name becomes 43 characters.
                if (customerName!!.length > 40) {

                    customerName = customerName.substring(0, 40)
                    customerName += "..."
                }

                clientDetails.title = customerName
            } else {
                clientDetails.title = customer.customerName
            }
        }


        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> onUpPressed()
            R.id.menu_client_details -> {
                // The customer id is passed as the argument bundle of CustomerDetailsFragment,
                // opened inside MainActivity.
                val args = Bundle()
                args.putString(KEY_CUSTOMER_ID, mOrder!!.customerId)

                if (CRMConfig.getInstance(baseContext).isEnableSmallScreenView) {

                    val intent = IntentFactory.openActivityWithSpecificFragment(this, MainActivity::class.java,
                            CustomerDetailsFragment::class.java.name, null, args)
                    startActivity(intent)

                } else {

                    val intent = IntentFactory.openActivityWithSpecificFragment(this, MainActivity::class.java,
                            CustomerDetailsFragment::class.java.name, null, args)
                    startActivity(intent)
                }
            }

            R.id.menu_submit_order -> {

                // Lets the open details pane update its last product first, then pauses 100 ms
                // before the checks below read the order.
                if (fProductDetails != null) {
                    fProductDetails!!.updateLastProduct(getActivity(), false)

                    try {
                        Thread.sleep(100)
                    } catch (e: InterruptedException) {

                    }
                }

                // The minimum-sum path applies only when the type equals ORDER exactly, since ==
                // is case-sensitive, unlike the ignoreCase checks in isValidOrder. Every other
                // order goes straight to isValidOrder.
                if (CRMConfig.getInstance(this).isMinOrderSumEnabled
                        && mOrder != null && mOrder!!.orderType == MSMOrder.Types.ORDER) {
                    if (mOrder != null && !AppString.isEmpty(mOrder!!.customerId)) {
                        val customer = AppDB.getMSMCustomerById(baseContext, mOrder!!.customerId ?: "")

                        val validOrder = isValidOrder
                        // A customer without a minimum is compared against zero. Example: a total
                        // of 80 against a minimum of 100 fails here and falls to the else-if,
                        // which shows 100 in the toast. If isValidOrder failed, it has already
                        // shown its own message, so nothing more is shown.
                        if (validOrder && mOrder!!.orderTotal!!.compareTo(customer?.minOrderSum ?: java.math.BigDecimal.ZERO) >= 0) {
                            // these companies must answer a mandatory questionnaire before submitting an order
                            if (Auth.getInstance(this).companyCode!!.lowercase() == "daisena" || Auth.getInstance(this).companyCode!!.lowercase() == "dsn") {
                                if (mOrder!!.orderType!!.lowercase() == "order") {
                                    if(AppDB.needAnswerMandatoryQuestionnaire(getActivity(), mOrder!!.customerId!!, mOrder!!.orderId!!)) {
                                        Toast.makeText(this, getString(R.string.answer_mandatory_questionnaire_first), Toast.LENGTH_LONG).show()
                                        // Returning here keeps the confirmation dialog from
                                        // opening until the questionnaire is answered.
                                        return super.onOptionsItemSelected(item)
                                    }
                                }
                            }

                            OrderConfirmDialog.showDialog(fragmentManager, orderID!!)
                        } else if (validOrder) {
                            val message = getString(R.string.min_order_sum_error)
                            Toast.makeText(this, String.format(message, customer!!.minOrderSum.toString()), Toast.LENGTH_LONG).show()
                        }
                    } else {
                        // Reached when the order has no customer id, before any other check runs.
                        Toast.makeText(this, getString(R.string.order_is_not_valid), Toast.LENGTH_LONG).show()
                    }
                } else if (isValidOrder) {
                    OrderConfirmDialog.showDialog(fragmentManager, orderID!!)
                }
            }
            R.id.menu_products -> {
                // Without a details pane, this opens ProductsActivity in edit mode for this order
                // and customer. With the pane open, the same item passes true to updateLastProduct
                // instead.
                if (fProductDetails == null) {
                    val openProducts = Intent(this, ProductsActivity::class.java)
                    openProducts.putExtra(KEY_CUSTOMER_ID, mOrder!!.customerId)
                    openProducts.putExtra(KEY_ORDER_ID, mOrder!!.orderId)
                    openProducts.putExtra(KEY_PRODUCT_MODE, ProductsActivity.ProductsMode.EDIT)
                    startActivity(openProducts)
                }
                else {
                    fProductDetails!!.updateLastProduct(getActivity(), true)
                }
            }
            R.id.menu_cancel_order -> {
                AppLog.d("ITEM_DEBUG count: " + fProducts!!.getOrderItemsCount())
                // A confirmed deletion lands in onDeleteRecordComfirm, which returns to
                // MainActivity.
                DeleteRecordDialog.showDialog(fragmentManager, DeleteRecordDialog.RecordType.ORDER, null, mOrder!!.orderId!!)
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        onUpPressed()
    }

    /**
     * Back and Up both start MainActivity and finish this activity, so the order screen does not
     * stay on the back stack.
     */
    private fun onUpPressed() {
        val intent = Intent(this, MainActivity::class.java)

        startActivity(intent)
        finish()
    }

    /**
     * Intent extras must be non-null. If the key is absent, the previous orderID is kept. The
     * result is true only when the order exists, has a customer id and reports itself editable; a
     * null isEditable counts as false.
     */
    private fun parseIntentData(): Boolean {
        if (intent.extras!!.containsKey(KEY_ORDER_ID)) {
            orderID = intent.extras!!.getString(KEY_ORDER_ID)
        }

        if (orderID != null) {
            mOrder = AppDB.getOrderById(baseContext, orderID!!)
        }

        val isEditable = mOrder?.isEditable ?: false

        return when {
            mOrder == null -> false
            AppString.isEmpty(mOrder!!.customerId) -> false
            else -> isEditable
        }

    }

    /**
     * Built once with the first product. Later products go through showProduct, so productID and
     * pricebookID must be non-null on the first call.
     */
    private fun getDetailsFragment(productID: Long?, pricebookID: Long?): ProductDetailsFragment {
        if (fProductDetails == null) {
            fProductDetails = ProductDetailsFragment()

            val args = Bundle()
            args.putString(KEY_CUSTOMER_ID, mOrder!!.customerId)
            args.putLong(KEY_PRODUCT_ID, productID!!)
            args.putString(KEY_ORDER_ID, mOrder!!.orderId)
            args.putLong(KEY_PRICEBOOK_ID, pricebookID!!)

            fProductDetails!!.arguments = args
        }

        return fProductDetails!!
    }

    /**
     * The first call adds the details pane on top. Later calls reuse the pane and switch it to the
     * requested product and pricebook.
     */
    fun showProductDetails(productID: Long?, pricebookID: Long?) {
        if (fProductDetails == null) {
            addFragment(topFragment, getDetailsFragment(productID, pricebookID))
        } else {
            fProductDetails!!.showProduct(productID, pricebookID, mOrder!!.orderId!!)
        }
    }

    fun updateOrderFragment() {
        getOrderFragment().updateUI()
    }

    override fun onNavigationItemSelected(itemPosition: Int, itemId: Long): Boolean {
        return false
    }

    /**
     * Removes the details pane and clears the reference, so the next showProductDetails builds a
     * fresh fragment and menu_products opens ProductsActivity again. Any error from the removal is
     * logged, not thrown.
     */
    fun cleanUp() {
        try {
            if (fProductDetails != null) {

                removeFragment(fProductDetails!!)
                fProductDetails = null

            }
        } catch (e: Exception) {
            AppLog.e(e)
        }

    }


    /**
     * A confirmed deletion leaves the screen the same way as Up.
     */
    override fun onDeleteRecordComfirm() {
        onUpPressed()
    }

    override fun onDeleteRecordCancel() {

    }

    /**
     * A submitted save returns to MainActivity. The id it carries is not used.
     */
    override fun onSaveSubmitted(id: String) {
        onUpPressed()
    }

    override fun onCancelSubmitted() {

    }

    /**
     * Forwards an edited order line to the products list. fProducts must already exist, which
     * onCreate ensures.
     */
    fun updateDetailsOfListItem(productId: Long?, orderProduct: MSMOrderProduct) {
        fProducts!!.updateDetailsOfListItem(productId, orderProduct)
    }

    /**
     * Copies the totals computed by the products fragment, without and with VAT, into the order
     * information fragment. Both fragments must already exist.
     */
    fun updateOrderTotals() {
        fOrder!!.updateTotals(fProducts!!.getOrderTotalNoVat(), fProducts!!.getOrderTotalWithVat())
    }
}
