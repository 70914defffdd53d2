/*
 * Shows a multi-pane product catalogue: in view mode it browses the default pricebook, and in edit
 * mode it also fills a customer's order and product merchandising checks. parseIntentData reads
 * the mode and the customer, order and pricebook ids from the intent into fields, and each pane
 * fragment copies those fields into its arguments when it is first built. The category pane is the
 * menu and the product list sits on top of it. Product details, merchandising groups or a
 * questionnaire are stacked after the list, and cleanUp removes them whenever the category or
 * pricebook changes. While a questionnaire pane exists, checkMerchandisingProgress blocks
 * navigation until that pane is saved or cancelled.
 */
package lt.cyvania.mobilesalesman.activities

import android.app.ActionBar
import android.app.Activity
import android.app.AlertDialog
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.AsyncTask
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.WindowManager
import android.widget.Toast

import lt.cyvania.lib.paneslayout.PanesLayout
import lt.cyvania.lib.paneslayout.PanesSizer
import lt.cyvania.mobilesalesman.Manager
import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.SyncService
import lt.cyvania.mobilesalesman.adapters.PricebooksAdapter
import lt.cyvania.mobilesalesman.classes.abstracts.BasePanesActivity
import lt.cyvania.mobilesalesman.classes.interfaces.CommonActivityInterface
import lt.cyvania.mobilesalesman.classes.listeners.OnCancelProgressListener
import lt.cyvania.mobilesalesman.classes.listeners.OnProductMerchandisingCallbackListener
import lt.cyvania.mobilesalesman.classes.listeners.OnSaveSendReportListener
import lt.cyvania.mobilesalesman.classes.listeners.QuestionnaireNotSavedListener
import lt.cyvania.mobilesalesman.components.dialogs.CancelProgressDialog
import lt.cyvania.mobilesalesman.components.dialogs.CustomerDocumentsDialog
import lt.cyvania.mobilesalesman.components.dialogs.QuestionnaireNotSavedDialog
import lt.cyvania.mobilesalesman.components.dialogs.SaveSendReportDialog
import lt.cyvania.mobilesalesman.components.factories.IntentFactory
import lt.cyvania.mobilesalesman.data.models.MSMMerchandising
import lt.cyvania.mobilesalesman.data.models.MSMMerchandisingProduct
import lt.cyvania.mobilesalesman.data.models.MSMPricebook
import lt.cyvania.mobilesalesman.data.models.MSMProductCategory
import lt.cyvania.mobilesalesman.data.models.OrdersView
import lt.cyvania.mobilesalesman.data.models.PricebookProductView
import lt.cyvania.mobilesalesman.data.providers.AppDB
import lt.cyvania.mobilesalesman.fragments.CategoryListFragment
import lt.cyvania.mobilesalesman.fragments.CustomerDetailsFragment
import lt.cyvania.mobilesalesman.fragments.MerchandisingGroupsFragment
import lt.cyvania.mobilesalesman.fragments.MerchandisingQuestionnaireFragment
import lt.cyvania.mobilesalesman.fragments.ProductDetailsFragment
import lt.cyvania.mobilesalesman.fragments.ProductListFragment
import lt.cyvania.mobilesalesman.helpers.LocationUpdatesHelper
import lt.cyvania.mobilesalesman.helpers.TimeHelper
import lt.cyvania.mobilesalesman.system.configurations.CRMConfig
import lt.cyvania.mobilesalesman.system.configurations.Globals
import lt.cyvania.mobilesalesman.system.configurations.PaneSizerConfig
import lt.cyvania.utils.AppLog
import lt.cyvania.utils.AppNetwork
import lt.cyvania.utils.AppString

/**
 * Acts as the callback target for its own dialogs and panes: the pricebook drop-down in the action
 * bar, the unsaved-questionnaire dialog, the cancel-progress dialog, the save/send report dialog
 * and the product fill-report request from the panes.
 */
class ProductsActivity : BasePanesActivity(), CommonActivityInterface, OnProductMerchandisingCallbackListener,
        ActionBar.OnNavigationListener, QuestionnaireNotSavedListener, OnCancelProgressListener, OnSaveSendReportListener {

    /**
     * The category and list panes are built once and kept for the life of the activity. For the
     * details, merchandising groups and questionnaire panes, a null field means the pane is not
     * shown, and cleanUp, showProductDetails and checkMerchandisingProgress all branch on that.
     */
    private var mCategoriesFragment: CategoryListFragment? = null
    private var mProductsFragment: ProductListFragment? = null
    private var mProductDetailsFragment: ProductDetailsFragment? = null
    private var mMerchandisingGroupsFragment: MerchandisingGroupsFragment? = null
    private var mMerchandisingQuestionnaireFragment: MerchandisingQuestionnaireFragment? = null

    /**
     * Set only in edit mode. Most edit-mode paths dereference it with !!, so edit mode relies on
     * parseIntentData having stored it.
     */
    private var mCustomerID: String? = null
    /**
     * Comes from the intent or from the customer's order in progress, and is handed to
     * OrderActivity and to the panes.
     */
    private var mOrderID: String? = null

    /**
     * View mode takes it from the config default. Edit mode takes it from the selected action bar
     * item, or falls back to the customer's default pricebook.
     */
    private var mPricebookID: Long? = null

    /**
     * Product requested by the intent. onNavigationItemSelected opens it once and then clears it.
     */
    private var mProductID: Long? = null
    /**
     * Holds a ProductsMode value. It chooses the theme, the action bar pricebook list and the
     * menu.
     */
    private var mProductsViewMode = ProductsMode.VIEW
    private var mPanes: PanesLayout? = null
    private var mPricebooksAdapter: PricebooksAdapter? = null
    /**
     * When true, the order details menu item is titled as a price offer instead of by the order's
     * type.
     */
    private var fromDegustationOffer: Boolean = false

    /**
     * MSMPricebook.Types value passed to the category and list panes together with the pricebook
     * id.
     */
    private var mPricebookType: Int = 0
    private var isParseSuccess = true


    override fun getActivity(): Activity {
        return this
    }

    override fun getContentView(): Int {
        return R.layout.activity_products
    }

    /**
     * Builds the category pane on first use. If no pricebook is known yet, it looks up the
     * customer's default pricebook and stores it only in the field, not in the arguments. The
     * pricebook argument is set only when an id was already present before the call.
     */
    private val categoriesFragment: CategoryListFragment
        get() {
            AppLog.fd(TAG, "getCategoriesFragment+++")
            if (mCategoriesFragment == null) {
                mCategoriesFragment = CategoryListFragment()
                val args = Bundle()
                if (mPricebookID == null) {
                    if (mCustomerID != null) {
                        mPricebookID = AppDB.getDefaultCustomerPricebookId(baseContext, mCustomerID!!)
                    }
                } else {
                    args.putLong(Globals.KEY_PRICEBOOK_ID, mPricebookID!!)
                }
                if (mCustomerID != null) {
                    args.putString(Globals.KEY_CUSTOMER_ID, mCustomerID)
                }

                if (mOrderID != null) {
                    args.putString(Globals.KEY_ORDER_ID, mOrderID)
                }

                mCategoriesFragment!!.arguments = args
            }
            AppLog.fd(TAG, "getCategoriesFragment---")
            return mCategoriesFragment as CategoryListFragment
        }

    /**
     * Builds the list pane on first use. Unlike the category getter, a default pricebook looked up
     * here is also written into the arguments. That lookup dereferences mCustomerID, so a missing
     * pricebook requires a customer to be set.
     */
    private val productsFragment: ProductListFragment
        get() {
            AppLog.fd(TAG, "getProductsFragment+++")
            if (mProductsFragment == null) {
                mProductsFragment = ProductListFragment()
                val args = Bundle()
                if (mPricebookID == null) {
                    mPricebookID = AppDB.getDefaultCustomerPricebookId(baseContext, mCustomerID!!)
                }
                if (mPricebookID != null) {
                    args.putLong(Globals.KEY_PRICEBOOK_ID, mPricebookID!!)
                }
                if (mCustomerID != null) {
                    args.putString(Globals.KEY_CUSTOMER_ID, mCustomerID)
                }

                if (mOrderID != null) {
                    args.putString(Globals.KEY_ORDER_ID, mOrderID)
                }

                mProductsFragment!!.arguments = args
            }
            AppLog.fd(TAG, "getProductsFragment---")
            return mProductsFragment as ProductListFragment
        }

    /**
     * Runs when an existing instance receives a new launch. The new intent is stored so that
     * parseIntentData in onResume reads it, and the current ids are reset. If the previous mode
     * was EDIT and the new intent has no customer, the activity is restarted with the new extras
     * so onCreate rebuilds the panes from scratch.
     */
    override fun onNewIntent(intent: Intent) {
        AppLog.fd(TAG, "onNewIntent+++")
        super.onNewIntent(intent)
        setIntent(intent)
        val viewMode = invalidateCurrentData()
        if (viewMode == ProductsMode.EDIT && !intent.hasExtra(Globals.KEY_CUSTOMER_ID)) {
            // Relaunch the activity with the new intent's extras
            val i = Intent(this, ProductsActivity::class.java)
            i.putExtras(intent)
            finish()
            startActivity(i)
        }
        AppLog.fd(TAG, "onNewIntent---")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        AppLog.fd(TAG, "onCreate+++")

        // Clears any pending barcode so that the first onResume goes on to parse the intent.
        ProductDetailsFragment.smScannedBarcode = ""

        // Parsing runs before super.onCreate because the mode decides the theme, and setTheme has
        // to be called before super.onCreate.
        val intentDataParsed = parseIntentData()
        if (!intentDataParsed) {
            // super.onCreate is still called before finishing, because Android requires every
            // onCreate to call through to it.
            super.onCreate(savedInstanceState)
            finish()
            return
        }

        // The styles for CABs are different between Normal and Edit
        if (mProductsViewMode == ProductsMode.EDIT) {
            setTheme(R.style.ContextualActionBar)
        }

        super.onCreate(savedInstanceState)

        // Allow rotation if the config permits it
        if (CRMConfig.getInstance(getActivity().baseContext).canRotateScreen()) {
            // Only relaxes a fixed orientation. When the config forbids rotation, whatever
            // orientation the activity already has stays in place.
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }

        requestActionBar()
        actualActionBar!!.setDisplayHomeAsUpEnabled(true)
        actualActionBar!!.setHomeButtonEnabled(true)
        actualActionBar!!.setDisplayShowTitleEnabled(true)

        mPanes = findViewById(R.id.panes) as PanesLayout
        paneSizer = PaneSizerConfig() as PanesSizer.PaneSizer

        // Both getters fill the fields themselves, so these assignments just keep the cached
        // instances.
        mCategoriesFragment = categoriesFragment
        mProductsFragment = productsFragment

        setMenuFragment(mCategoriesFragment!!)
        addFragment(topFragment, mProductsFragment!!)
        // Set after the list is added on top of the category menu. showProductDetails sets index 2
        // when it reuses the details pane.
        mPanes!!.index = 1

        AppLog.fd(TAG, "onCreate---")
    }

    override fun onResume() {
        super.onResume()

        AppLog.fd(TAG, "onResume+++")

        setTitle(R.string.ab_activity_title_products)

        // While a scanned barcode is waiting, the rest is skipped so the current pricebook and
        // panes are left as they are.
        if (ProductDetailsFragment.smScannedBarcode.length != 0) { // a scanned barcode is pending
            return
        }

        // The intent is parsed again on every resume, so extras delivered through onNewIntent take
        // effect here.
        val intentDataParsed = parseIntentData()
        if (!intentDataParsed) {
            finish()
        } else if (mProductsViewMode == ProductsMode.EDIT) {

            // Default pricebook selection: the first item when the customer has ordered products,
            // otherwise the second item if there is more than one
            actualActionBar!!.navigationMode = ActionBar.NAVIGATION_MODE_LIST
            // Each resume builds a new adapter from the customer's pricebooks and registers it
            // with the action bar. Selecting an item triggers onNavigationItemSelected, which
            // applies the pricebook to the panes.
            mPricebooksAdapter = PricebooksAdapter(this,
                    R.layout.ab_nav_item,
                    AppDB.getCustomerPricebooks(applicationContext, mCustomerID!!))
            actualActionBar!!.setListNavigationCallbacks(mPricebooksAdapter, this)
            // With the flag on: if the customer has ordered products, item 0 is chosen; otherwise
            // item 1 is chosen when there are at least two items, else item 0. For example, no
            // ordered products and 3 pricebooks selects item 1. With the flag off, item 0 is
            // selected only when there are two or more items.
            val defaultPricebookFilterEmpty = Manager.getInstance()!!.crmConfiguration!!.getBoolean(CRMConfig.Params.PRODUCT_PRICEBOOK_SELECT_DEFAULT)
            if (defaultPricebookFilterEmpty) {
                if (AppDB.getOrderedProductsCount(baseContext, mCustomerID!!) > 0) {
                    actualActionBar!!.setSelectedNavigationItem(0)
                } else {
                    if (mPricebooksAdapter!!.count > 1) {
                        actualActionBar!!.setSelectedNavigationItem(1)
                    } else {
                        actualActionBar!!.setSelectedNavigationItem(0)
                    }
                }
            } else {
                if (mPricebooksAdapter!!.count > 1) {
                    actualActionBar!!.setSelectedNavigationItem(0)
                }
            }
        }

        AppLog.fd(TAG, "onResume---")
    }

    override fun onPause() {
        AppLog.fd(TAG, "onPause+++")
        super.onPause()
        AppLog.fd(TAG, "onPause---")
    }

    override fun onStop() {
        AppLog.fd(TAG, "onStop+++")
        super.onStop()
        AppLog.fd(TAG, "onStop---")
    }

    override fun onDestroy() {
        AppLog.fd(TAG, "onDestroy+++")
        AppLog.d("DESTROY_DEBUG onDestroy()")
        super.onDestroy()
        AppLog.fd(TAG, "onDestroy---")
    }

    /**
     * Refuses the switch and returns false while a questionnaire is open. Otherwise it sends the
     * chosen pricebook to both panes and removes the panes stacked after the list.
     */
    override fun onNavigationItemSelected(itemPosition: Int, itemId: Long): Boolean {
        AppLog.fd(TAG, "onNavigationItemSelected+++")

        if (checkMerchandisingProgress()) {
            return false
        }

        if (mPricebooksAdapter!!.getItem(itemPosition) != null) {
            mPricebookID = mPricebooksAdapter!!.getItem(itemPosition)!!.pricebookId
            // The type read here is always replaced by the -2 check below.
            mPricebookType = mPricebooksAdapter!!.getItem(itemPosition)!!.pricebookType!!
        }

        if (mPricebookID == null) {
            // Fallback used when the adapter has no item at this position and no pricebook was
            // already set.
            mPricebookID = AppDB.getDefaultCustomerPricebookId(baseContext, mCustomerID!!)
        }

        // Pricebook id -2 marks the order history pricebook
        if (mPricebooksAdapter!!.getItem(itemPosition) != null) {
            // For example, an item with id -2 gives HISTORY, while any other id, or no item at
            // all, gives NORMAL.
            if (mPricebooksAdapter!!.getItem(itemPosition)!!.pricebookId!! == java.lang.Long.valueOf("-2")) {
                mPricebookType = MSMPricebook.Types.HISTORY
            } else {
                mPricebookType = MSMPricebook.Types.NORMAL
            }
        } else {
            mPricebookType = MSMPricebook.Types.NORMAL
        }

        mCategoriesFragment!!.setPricebook(mPricebookID, mPricebookType)
        mProductsFragment!!.setPricebook(mPricebookID, mPricebookType)
        // Removes the details and merchandising panes so none of them keeps showing data from the
        // previous pricebook.
        cleanUp()

        if (mProductID != null) {
            // A product requested by the intent is opened only after a pricebook has been applied.
            // Index -1 leaves the list position out of the details arguments.
            showProductDetails(mProductID, -1)
            mProductID = null
        }

        AppLog.fd(TAG, "onNavigationItemSelected---")
        return true
    }

    /**
     * Handles only the barcode scan request. An OK result with contents goes to handleBarcode, a
     * cancel shows a toast, and every other request or result code is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        AppLog.fd(TAG, "onActivityResult+++")
        AppLog.d("DEBUG: requestCode = $requestCode, resultCode = $resultCode")
        if (requestCode == Globals.REQUEST_CODE_SCAN_BARCODE) {
            if (resultCode == Activity.RESULT_OK) {
                val contents = intent?.getStringExtra(Globals.KEY_RETURN_EXTRA_BARCODE)
                val format = intent?.getStringExtra(Globals.KEY_RETURN_EXTRA_BARCODE_FORMAT)
                AppLog.d("Scanned barcode contents = $contents, format = $format")
                if (contents != null) {
                    handleBarcode(contents)
                }
            }
            if (resultCode == Activity.RESULT_CANCELED) {
                AppLog.e("Barcode scan procedure seems to to have been canceled.")
                Toast.makeText(this, getString(R.string.ui_toast_barcode_scan_canceled), Toast.LENGTH_LONG).show()
            }
        }
        AppLog.fd(TAG, "onActivityResult---")
    }

    /**
     * Returns false when the screen cannot run: no mode extra, an unknown mode, edit mode without
     * a customer, an order id that matches no order, or no order in progress for the customer. A
     * non-editable order is still accepted and only logged. Fields are only written here and never
     * cleared, so values from an earlier parse stay unless they are overwritten.
     */
    private fun parseIntentData(): Boolean {
        AppLog.fd(TAG, "parseIntentData+++")

        val intent = intent
        val intentExtras = intent.extras
        if (intentExtras != null && intentExtras.containsKey(Globals.KEY_PRODUCT_MODE)) {
            mProductsViewMode = intentExtras.getInt(Globals.KEY_PRODUCT_MODE)
            if (mProductsViewMode == ProductsMode.EDIT) {
                if (!intentExtras.containsKey(Globals.KEY_CUSTOMER_ID)) {
                    return false
                }
                mCustomerID = intentExtras.getString(Globals.KEY_CUSTOMER_ID)

                if (intentExtras.containsKey(Globals.KEY_PRODUCT_ID)) {
                    mProductID = intentExtras.getLong(Globals.KEY_PRODUCT_ID)
                }

                if (intentExtras.containsKey("selectedFromDegustationOffer")) {
                    fromDegustationOffer = intentExtras.getBoolean("selectedFromDegustationOffer")
                }

                if (intentExtras.containsKey(Globals.KEY_ORDER_ID)) {
                    mOrderID = intentExtras.getString(Globals.KEY_ORDER_ID)
                    val selectedOrder = AppDB.getOrderById(baseContext, mOrderID!!)
                    if (selectedOrder != null && !selectedOrder.isEditable) {
                        AppLog.fd(TAG, "parseIntentData(1)---")
                    } else if (selectedOrder == null) {
                        AppLog.fd(TAG, "parseIntentData(2)---")
                        return false
                    }
                } else {
                    // Get the current order id for a customer
                    val order = AppDB.getOrderProgress(baseContext, mCustomerID!!)
                    if (order == null || order.orderId == null) {
                        AppLog.fd(TAG, "parseIntentData(3)---")
                        return false
                    }

                    mOrderID = order.orderId
                }
            } else if (mProductsViewMode == ProductsMode.VIEW) {
                val crmConfig = CRMConfig.getInstance(baseContext)
                // View mode always starts from the configured default pricebook with a NORMAL
                // type.
                mPricebookID = crmConfig.getLong(CRMConfig.Params.DEFAULT_PRICEBOOK_ID)
                mPricebookType = MSMPricebook.Types.NORMAL
            } else {
                AppLog.fd(TAG, "parseIntentData(4)---")
                return false
            }
        } else {
            AppLog.fd(TAG, "parseIntentData(5)---")
            return false
        }

        AppLog.fd(TAG, "parseIntentData(6)---")

        return true
    }

    /**
     * Resets the ids, pricebook type and mode to their unset or VIEW values. It returns the mode
     * that was active before, which onNewIntent uses to decide whether to restart.
     */
    private fun invalidateCurrentData(): Int {
        AppLog.fd(TAG, "invalidateCurrentData+++")

        val oldMode = mProductsViewMode

        mOrderID = null
        mCustomerID = null
        mPricebookID = null
        mPricebookType = MSMPricebook.Types.NORMAL
        mProductID = null
        mProductsViewMode = ProductsMode.VIEW

        AppLog.fd(TAG, "invalidateCurrentData---")
        return oldMode
    }

    /**
     * Builds the details pane only while the field is null. Later calls return the cached pane and
     * ignore the new product, which is why showProductDetails uses showProduct when a pane already
     * exists. The list position is stored only when it is 0 or more, so -1 leaves it out.
     */
    private fun getDetailsFragment(selectedProductID: Long?, selectedProductIndex: Int): ProductDetailsFragment {
        AppLog.fd(TAG, "getDetailsFragment+++")
        if (mProductDetailsFragment == null) {
            mProductDetailsFragment = ProductDetailsFragment()
            val args = Bundle()
            if (!AppString.isEmpty(mCustomerID)) {
                args.putString(Globals.KEY_CUSTOMER_ID, mCustomerID)
            }
            if (selectedProductID != null) {
                args.putLong(Globals.KEY_PRODUCT_ID, selectedProductID)
            }
            if (mOrderID != null) {
                args.putString(Globals.KEY_ORDER_ID, mOrderID)
            }
            if (mPricebookID != null) {
                args.putLong(Globals.KEY_PRICEBOOK_ID, mPricebookID!!)
            }
            if (selectedProductIndex >= 0) {
                args.putInt("list_item_position", selectedProductIndex)
            }
            mProductDetailsFragment!!.arguments = args
        }
        AppLog.fd(TAG, "getDetailsFragment---")
        return mProductDetailsFragment as ProductDetailsFragment
    }

    /**
     * Unlike the details pane, a new groups pane is created on every call and replaces the cached
     * reference. productID must be non-null.
     */
    private fun getMerchandisingGroupsFragment(productID: Long?): MerchandisingGroupsFragment {
        AppLog.fd(TAG, "getMerchandisingGroupsFragment+++")
        mMerchandisingGroupsFragment = MerchandisingGroupsFragment()
        val args = Bundle()
        args.putString(Globals.KEY_CUSTOMER_ID, mCustomerID)
        args.putLong(Globals.KEY_PRODUCT_ID, productID!!)
        mMerchandisingGroupsFragment!!.arguments = args
        AppLog.fd(TAG, "getMerchandisingGroupsFragment---")
        return mMerchandisingGroupsFragment as MerchandisingGroupsFragment
    }

    /**
     * Creates a new questionnaire pane on each call. Both productID and questionnaireID must be
     * non-null.
     */
    private fun getMerchandisingQuestionnaireFragment(productID: Long?, questionnaireID: Long?): MerchandisingQuestionnaireFragment {
        AppLog.fd(TAG, "getMerchandisingQuestionnaireFragment+++")
        mMerchandisingQuestionnaireFragment = MerchandisingQuestionnaireFragment()
        val args = Bundle()
        args.putLong(Globals.KEY_PRODUCT_ID, productID!!)
        if (mCustomerID != null) {
            args.putString(Globals.KEY_CUSTOMER_ID, mCustomerID)
        }
        args.putLong(Globals.KEY_QUESTIONNAIRE_ID, questionnaireID!!)
        mMerchandisingQuestionnaireFragment!!.arguments = args
        AppLog.fd(TAG, "getMerchandisingQuestionnaireFragment---")
        return mMerchandisingQuestionnaireFragment as MerchandisingQuestionnaireFragment
    }

    /**
     * Called from Category List when a category is pressed.
     *
     * @param selectedCategory Selected category
     */
    fun showProductsFromCategory(selectedCategory: MSMProductCategory) {
        AppLog.fd(TAG, "showProductsFromCategory+++")

        if (checkMerchandisingProgress()) {
            return
        }

        // The list is filtered first, and then the stacked panes are removed so that no product
        // from the old category stays open.
        mProductsFragment!!.setCategory(selectedCategory)
        cleanUp()

        AppLog.fd(TAG, "showProductsFromCategory---")
    }

    fun updateProductsFragment() {
        AppLog.fd(TAG, "updateProductsFragment+++")
        // Does nothing before the list pane exists.
        if (mProductsFragment != null) {
            mProductsFragment!!.updateListView()
        }
        AppLog.fd(TAG, "updateProductsFragment---")
    }

    /**
     * Shows the product details, reusing the details pane when it is already open.
     *
     * @param selectedProductID Product to show
     * @param selectedProductIndex Position of the product in the list, or -1
     */
    fun showProductDetails(selectedProductID: Long?, selectedProductIndex: Int) {
        AppLog.fd(TAG, "showProductDetails+++")

        if (checkMerchandisingProgress()) {
            return
        }

        // The first call adds the details pane and drops any groups pane. Later calls keep the
        // pane and load the new product into it, passing an empty order id when none is set, and
        // move the layout to pane index 2.
        if (mProductDetailsFragment == null) {
            AppLog.d("SHOW_PRODUCT (1) details fragment is null")
            addFragment(topFragment, getDetailsFragment(selectedProductID, selectedProductIndex))
            hideMerchandisingGroups()
        } else {
            AppLog.d("SHOW_PRODUCT (2) details fragment is not null, reuse it")
            mProductDetailsFragment!!.showProduct(selectedProductID, mPricebookID, mOrderID ?: "")
            mPanes!!.index = 2
        }

        AppLog.fd(TAG, "showProductDetails---")
    }

    /**
     * Reached through onProductFillReport. Clearing the stacked panes first leaves the groups pane
     * as the only pane after the list.
     */
    private fun showMerchandisingGroups(productID: Long?) {
        AppLog.fd(TAG, "showMerchandisingGroups+++")

        if (checkMerchandisingProgress()) {
            return
        }

        cleanUp()
        addFragment(topFragment, getMerchandisingGroupsFragment(productID))

        AppLog.fd(TAG, "showMerchandisingGroups---")
    }

    fun hideMerchandisingGroups() {
        AppLog.fd(TAG, "hideMerchandisingGroups+++")
        // If removeFragment throws, the error is only logged and the field keeps its reference.
        try {
            if (mMerchandisingGroupsFragment != null) {
                removeFragment(mMerchandisingGroupsFragment!!)
                mMerchandisingGroupsFragment = null
            }
        } catch (e: Exception) {
            AppLog.e(e)
        }

        AppLog.fd(TAG, "hideMerchandisingGroups---")
    }

    /**
     * Makes sure a product check record exists for this customer, product and questionnaire before
     * opening the questionnaire pane.
     */
    fun showMerchandisingQuestionnaire(productID: Long?, questionnaireID: Long?) {
        AppLog.fd(TAG, "showMerchandisingQuestionnaire+++")

        if (checkMerchandisingProgress()) {
            return
        }

        cleanUp()
        // The lookup matches on the questionnaire id as text, because the record stores it as a
        // string.
        var merchandisingProduct = AppDB.getProductCheckDetails(getActivity(), mCustomerID!!, productID, questionnaireID.toString())

        if (merchandisingProduct == null) {
            // Falls back to the customer's record for the product without a questionnaire match.
            // If one is found, it is linked to this questionnaire and saved.
            merchandisingProduct = AppDB.getProductCheckDetails(getActivity(), mCustomerID!!, productID)

            if (merchandisingProduct != null) {
                merchandisingProduct.questionnaireId = questionnaireID.toString()

                AppDB.updateProductCheckDetails(getActivity(), merchandisingProduct)
            }
        }

        if (merchandisingProduct == null) {
            // No record exists yet, so a new one is inserted with sync required and the current
            // date, giving the questionnaire pane a row to work with.
            val merchandisingProduct2 = MSMMerchandisingProduct()
            merchandisingProduct2.setSyncRequired(true)
            merchandisingProduct2.setCheckTo2()
            merchandisingProduct2.customerId = mCustomerID
            merchandisingProduct2.productId = productID!!
            merchandisingProduct2.questionnaireId = questionnaireID.toString()
            merchandisingProduct2.date = TimeHelper.nowDate

            contentResolver.insert(MSMMerchandisingProduct.CONTENT_URI, merchandisingProduct2.contentValues)
        }

        addFragment(topFragment, getMerchandisingQuestionnaireFragment(productID, questionnaireID))

        AppLog.fd(TAG, "showMerchandisingQuestionnaire---")
    }

    fun removeMerchandisingQuestionnaire() {
        AppLog.fd(TAG, "removeMerchandisingQuestionnaire+++")

        // Clearing the field lifts the navigation block applied by checkMerchandisingProgress.
        if (mMerchandisingQuestionnaireFragment != null) {
            removeFragment(mMerchandisingQuestionnaireFragment!!)
            mMerchandisingQuestionnaireFragment = null
        }

        AppLog.fd(TAG, "removeMerchandisingQuestionnaire---")
    }

    /**
     * Returns true, and shows a toast, while a questionnaire pane exists. Every navigation method
     * that calls it stops when it returns true.
     */
    fun checkMerchandisingProgress(): Boolean {
        if (mMerchandisingQuestionnaireFragment != null) {
            Toast.makeText(applicationContext, getString(R.string.ui_toast_save_or_cancel_merchandising), Toast.LENGTH_SHORT).show()
        }
        return mMerchandisingQuestionnaireFragment != null
    }

    /**
     * Removes the details, groups and questionnaire panes in that order. An exception stops the
     * remaining removals and is logged, not rethrown. Panes already removed keep their null
     * fields.
     */
    private fun cleanUp() {
        AppLog.fd(TAG, "cleanUp+++")

        try {
            if (mProductDetailsFragment != null) {
                removeFragment(mProductDetailsFragment!!)
                mProductDetailsFragment = null
            }
            if (mMerchandisingGroupsFragment != null) {
                removeFragment(mMerchandisingGroupsFragment!!)
                mMerchandisingGroupsFragment = null
            }
            if (mMerchandisingQuestionnaireFragment != null) {
                removeFragment(mMerchandisingQuestionnaireFragment!!)
                mMerchandisingQuestionnaireFragment = null
            }
        } catch (e: Exception) {
            AppLog.e(e)
        }

        AppLog.fd(TAG, "cleanUp---")
    }

    private fun handleBarcode(barcode: String) {
        AppLog.fd(TAG, "handleBarcode+++")

        if (mProductsFragment == null) {
            // Reading the getter builds and caches the list pane if it does not exist yet.
            productsFragment
        }

        // Set the search query in the products fragment
        mProductsFragment!!.setSearchQuery(barcode)

        // Search for the scanned product by its barcode
        val selectedProjection = arrayOf("*")
        // LIKE with % on both ends matches any barcode containing the scanned text; for example,
        // 123 also matches 41230. The LIMIT is appended to the sort text, so when the provider
        // passes it into the SQL, only the row with the highest product id returns.
        val selectedWhere = PricebookProductView.Columns.PRODUCT_BARCODE + " LIKE ?"
        val selectedWhereArgs = arrayOf("%$barcode%")
        val selectedSortOrder = PricebookProductView.Columns.PRODUCT_ID + " " + Globals.SORT_DESC + " LIMIT 1"

        val cursor = contentResolver.query(PricebookProductView.CONTENT_URI, selectedProjection, selectedWhere, selectedWhereArgs, selectedSortOrder)

        AppLog.d("DEBUG: products found by barcode: " + cursor!!.count)

        // A match opens that product, reusing the details pane if it is already open. No match
        // only shows a toast.
        if (cursor.moveToFirst()) {
            showProductDetails(
                    cursor.getLong(cursor.getColumnIndex(PricebookProductView.Columns.PRODUCT_ID)),
                    -1)
        } else {
            AppLog.e("The search by a barcode #$barcode did not return any results!")
            Toast.makeText(
                    this,
                    getString(R.string.ui_toast_search_by_barcode_failed, barcode),
                    Toast.LENGTH_LONG)
                    .show()
        }
        cursor.close()

        AppLog.fd(TAG, "handleBarcode---")
    }

    /**
     * Only edit mode inflates the merchandising menu. The customer item takes the customer's name
     * as its title. The order item is titled by the order type or as a price offer, or removed
     * when order submission is disabled. The report and documents items follow config flags. This
     * path dereferences mCustomerID and mOrderID.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        if (mProductsViewMode == ProductsMode.EDIT) {
            inflater.inflate(R.menu.product_merchandising, menu)
            val customerDetailsMenu = menu.findItem(R.id.menu_client_details)
            val selectedCustomer = AppDB.getCustomerById(baseContext, mCustomerID!!)
            if (selectedCustomer != null && !AppString.isEmpty(selectedCustomer.customerName)) {
                customerDetailsMenu.title = selectedCustomer.customerName
            }
            if (CRMConfig.getInstance(baseContext).isEnabledOrderSubmitFunction) {
                val order = AppDB.getOrderById(baseContext, mOrderID!!)
                if (order != null) {
                    if (!fromDegustationOffer) {
                        val orderDetailsMenu = menu.findItem(R.id.menu_order_details)
                        orderDetailsMenu.title = OrdersView.getTypeTitle(baseContext, order.orderType)
                    } else {
                        val orderDetailsMenu = menu.findItem(R.id.menu_order_details)
                        orderDetailsMenu.title = getString(R.string.order_type_price_offer)
                    }
                }
            } else {
                menu.removeItem(R.id.menu_order_details)
            }
            val item = menu.findItem(R.id.menu_add_merchandising_report)
            item.isVisible = CRMConfig.getInstance(baseContext)
                    .getBoolean(CRMConfig.Params.GENERAL_MERCHANDISING_ENABLED)
            val customerDocumentsMenu = menu.findItem(R.id.menu_customer_documents)
            customerDocumentsMenu.isVisible = CRMConfig.getInstance(baseContext).getBoolean(CRMConfig.Params.PRODUCTS_SHOW_MENU_DOCUMENTS)
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onUpPressed()
                return true
            }
            R.id.menu_add_merchandising_report -> {
                SaveSendReportDialog.showDialog(fragmentManager, null, mCustomerID!!)
                return true
            }
            R.id.menu_clean_progress -> {
                CancelProgressDialog.showDialog(fragmentManager)
                return true
            }
            // With details open, the comment flag and a credit order together save the last
            // product with false. An empty comment then keeps the user here, and any other comment
            // opens OrderActivity. Every other details-open case calls updateLastProduct with true
            // and returns without opening the order from here.
            R.id.menu_order_details -> {
                if (mProductDetailsFragment != null) {
                    if (CRMConfig.getInstance(getActivity().baseContext).getBoolean(CRMConfig.Params.VOLFAS_ALLOW_EMPTY_COMMENT)
                            && mProductDetailsFragment!!.isCreditOrder) {
                        mProductDetailsFragment!!.updateLastProduct(getActivity(), false)
                        if (mProductDetailsFragment!!.isCommentEmpty) {
                            mProductDetailsFragment!!.setCommentError()
                            Toast.makeText(this, getString(R.string.ui_toast_product_comment_empty), Toast.LENGTH_LONG).show()
                            return true
                        } else {
                            val intent = Intent(this, OrderActivity::class.java)
                            intent.putExtra(Globals.KEY_ORDER_ID, mOrderID)
                            startActivity(intent)
                            finish()
                            return true
                        }
                    }
                    mProductDetailsFragment!!.updateLastProduct(getActivity(), true)
                    return true
                } else if (!CRMConfig.getInstance(getActivity().baseContext).getBoolean(CRMConfig.Params.VALDVERA_ORDER_ZERO_PRICE)) {
                    if (CRMConfig.getInstance(getActivity().baseContext).getBoolean(CRMConfig.Params.VOLFAS_ALLOW_EMPTY_COMMENT)) {
                        if (mProductDetailsFragment?.isCommentEmpty == true) {
                            mProductDetailsFragment?.setCommentError()
                            Toast.makeText(this, getString(R.string.ui_toast_product_comment_empty), Toast.LENGTH_LONG).show()
                            return true
                        }
                    }
                    val intent = Intent(this, OrderActivity::class.java)
                    intent.putExtra(Globals.KEY_ORDER_ID, mOrderID)
                    startActivity(intent)
                    finish()
                    return true
                } else {
                    // With the zero-price flag on, a price other than "0", "0.0", "0.00" or empty
                    // opens the order. Otherwise an alert shows the current price, or a no-price
                    // message, and the user stays here. A NullPointerException while reading the
                    // price opens the order instead.
                    try {
                        if (mProductDetailsFragment!!.priceNoVat != "0"
                                && mProductDetailsFragment!!.priceNoVat != "0.00"
                                && mProductDetailsFragment!!.priceNoVat != "0.0"
                                && mProductDetailsFragment!!.priceNoVat != "") {
                            launchOrderActivity()
                            return true
                        }

                        val builder = AlertDialog.Builder(this)

                        if (mProductDetailsFragment!!.priceNoVat == "") {
                            builder.setMessage(getString(R.string.ui_dialog_no_price))
                        } else {
                            builder.setMessage(getString(R.string.ui_dialog_current_price) + mProductDetailsFragment!!.priceNoVat + getString(R.string.ui_dialog_wish_to_cont_eur))
                        }

                        builder.setPositiveButton(getString(R.string.ui_action_neutral)
                        ) { _, _ -> }
                        val alertDialog = builder.create()
                        val alertDialogWindow = alertDialog.window
                        alertDialogWindow!!.setType(WindowManager.LayoutParams.TYPE_APPLICATION)
                        alertDialog.show()

                        return true

                    } catch (e: NullPointerException) {
                        AppLog.e("NullPointerException e: " + e)
                        launchOrderActivity()
                        return true
                    }

                }
            }
            // Both branches open MainActivity on the customer details fragment for this customer.
            // The panes are then cleared and this screen finishes.
            R.id.menu_client_details -> {
                val additionalParam = Bundle()
                additionalParam.putString(Globals.KEY_CUSTOMER_ID, mCustomerID)
                if (CRMConfig.getInstance(baseContext).isEnableSmallScreenView) {
                    startActivity(IntentFactory.openActivityWithSpecificFragment(this,
                            MainActivity::class.java,
                            CustomerDetailsFragment::class.java.name, null, additionalParam))
                } else {
                    startActivity(IntentFactory.openActivityWithSpecificFragment(this,
                            MainActivity::class.java,
                            CustomerDetailsFragment::class.java.name, null, additionalParam))
                }

                clearFragments()
                finish()
                return true
            }
            R.id.menu_customer_documents -> {
                CustomerDocumentsDialog.showDialog(fragmentManager, mCustomerID!!)
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Finishing after the start takes this screen off the back stack, so leaving the order does
     * not return here.
     */
    private fun launchOrderActivity() {
        AppLog.fd(TAG, "launchOrderActivity+++")
        val intent = Intent(this, OrderActivity::class.java)
        intent.putExtra(Globals.KEY_ORDER_ID, mOrderID)
        startActivity(intent)
        finish()
        AppLog.fd(TAG, "launchOrderActivity---")
    }

    /**
     * Called from a pane when a product's report is requested, and opens that product's
     * merchandising groups.
     */
    override fun onProductFillReport(productId: Long) {
        showMerchandisingGroups(productId)
    }

    /**
     * Back never falls through to the default handler. It either warns about an unsaved
     * questionnaire or goes to MainActivity as Up does.
     */
    override fun onBackPressed() {
        AppLog.fd(TAG, "onBackPressed+++")

        if (mMerchandisingQuestionnaireFragment != null) {
            if (mMerchandisingQuestionnaireFragment!!.isFillInProgress) {
                QuestionnaireNotSavedDialog.showDialog(fragmentManager)
            } else {
                onUpPressed()
            }
        } else {
            onUpPressed()
        }

        AppLog.fd(TAG, "onBackPressed---")
    }

    /**
     * Starts MainActivity and finishes instead of popping the back stack. The exception is a
     * questionnaire fill in progress, which shows the unsaved dialog instead.
     */
    private fun onUpPressed() {
        AppLog.fd(TAG, "onUpPressed+++")

        if (mMerchandisingQuestionnaireFragment != null && mMerchandisingQuestionnaireFragment!!.isFillInProgress) {
            QuestionnaireNotSavedDialog.showDialog(fragmentManager)
        } else {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }

        AppLog.fd(TAG, "onUpPressed---")
    }

    /**
     * Close discards the questionnaire through cancelReport. It dereferences the pane, so it must
     * only follow a dialog shown while a questionnaire exists.
     */
    override fun onQuestionnaireNotSavedClose() {
        QuestionnaireNotSavedDialog.dismissDialog(fragmentManager)
        mMerchandisingQuestionnaireFragment!!.cancelReport()
    }

    /**
     * Continue only dismisses the dialog and leaves the fill as it was.
     */
    override fun onQuestionnaireNotSavedContinue() {
        QuestionnaireNotSavedDialog.dismissDialog(fragmentManager)
    }

    override fun onCancelProgressSubmitted() {
        AppLog.fd(TAG, "onCancelProgressSubmitted+++")

        clearFragments()
        // The closing details pane queues the save of its product; the order is deleted after it.
        fragmentManager.executePendingTransactions()

        // Merchandising for the customer is cancelled right away. The order deletion runs on
        // AsyncTask's serial executor, after any tasks already queued there. The id is copied to a
        // local so the task does not read the field later.
        AppDB.cancelMerchandising(applicationContext, mCustomerID!!)
        val orderID = mOrderID!!
        AsyncTask.SERIAL_EXECUTOR.execute { AppDB.deleteOrder(applicationContext, orderID) }

        onUpPressed()

        AppLog.fd(TAG, "onCancelProgressSubmitted---")
    }

    override fun onNegativeSaveSendReportSubmitted() {
    }

    /**
     * Builds a merchandising report from the customer's product check rows that are not yet linked
     * to a report, stores it, links those rows to it and starts a send-only sync.
     */
    override fun onPositiveSaveSendReportSubmitted(send: Int, comment: String,
                                                   fillPlace: Int, emailForward: String, activityId: String) {
        AppLog.fd(TAG, "onPositiveSaveSendReportSubmitted+++")

        // Count checked and unsuitable products
        val customerFormedProductsCursor = contentResolver.query(
                MSMMerchandisingProduct.CONTENT_URI,
                arrayOf("*"),
                " " + MSMMerchandisingProduct.Columns.CUSTOMER_ID + "=?  AND " + MSMMerchandisingProduct.Columns.MERCHANDISING_ID + " IS NULL ",
                arrayOf(mCustomerID.toString()),
                null)

        val customerFormedProductsCount = customerFormedProductsCursor!!.count

        customerFormedProductsCursor.close()

        // The same open rows with PRODUCT_OK equal to 0 are counted as not suitable.
        val customerOutOfStockProductsCursor = contentResolver.query(
                MSMMerchandisingProduct.CONTENT_URI,
                arrayOf("*"),
                " " + MSMMerchandisingProduct.Columns.CUSTOMER_ID + "=?  AND " + MSMMerchandisingProduct.Columns.MERCHANDISING_ID + " IS NULL AND " + MSMMerchandisingProduct.Columns.PRODUCT_OK + " = 0",
                arrayOf(mCustomerID.toString()),
                null)

        val merchandising = MSMMerchandising()
        merchandising.setSyncRequired(true)
        merchandising.customerId = mCustomerID
        merchandising.activityId = activityId
        merchandising.setIsComfirmed(true)
        merchandising.merchandisingFinished = TimeHelper.nowDate
        merchandising.send = send
        merchandising.comment = comment
        merchandising.fillPlace = fillPlace
        merchandising.emailForward = emailForward
        merchandising.productsChecked = customerFormedProductsCount
        // The total comes from the selected pricebook, so not-checked is the total minus checked;
        // for example, 40 products with 15 checked rows gives 25.
        merchandising.productsTotal = AppDB.getCustomerProductsCount(baseContext, mPricebookID)
        merchandising.productsNotChecked = merchandising.productsTotal - merchandising.productsChecked
        merchandising.productsNotSuitable = customerOutOfStockProductsCursor!!.count
        customerOutOfStockProductsCursor.close()
        merchandising.location = LocationUpdatesHelper.getInstance(baseContext).getCurrentLocation()

        baseContext.contentResolver.insert(MSMMerchandising.CONTENT_URI, merchandising.contentVals)

        // Update all the following products with a merchandising id
        val contentValues = ContentValues()
        // The same filter as the counts links the open rows to this report. After that they no
        // longer match, so the next report starts from zero.
        contentValues.put(MSMMerchandisingProduct.Columns.MERCHANDISING_ID, merchandising.merchandisingId)
        contentResolver.update(
                MSMMerchandisingProduct.CONTENT_URI,
                contentValues,
                " " + MSMMerchandisingProduct.Columns.CUSTOMER_ID + "=? AND " + MSMMerchandisingProduct.Columns.MERCHANDISING_ID + " IS NULL ",
                arrayOf(mCustomerID.toString()))

        // A send-only sync starts only when Wi-Fi or a mobile network is reported. Otherwise only
        // a toast is shown, and the report stays stored with sync required.
        if (AppNetwork.isWifi(application) || AppNetwork.isMobileNetwork(application)) {
            SyncService.startSyncSendOnly(this, javaClass.name, false)
        } else {
            Toast.makeText(application, "Nėra interneto arba silpnas ryšys. Bus bandoma siųsti vėliau.", Toast.LENGTH_LONG).show()
        }

        cleanUp()

        // Refreshes the list so that it shows the products' new check state.
        updateProductsFragment()

        AppLog.fd(TAG, "onPositiveSaveSendReportSubmitted---")
    }

    fun updateQuantityOfListItem(productId: Long?, quantity: String, quantityPacks: String) {
        // Requires the list pane to exist.
        mProductsFragment!!.updateQuantityOfListItem(productId, quantity, quantityPacks)
    }

    fun updateQuantityOfDetailsItem(productId: Long?, quantity: String) {
        AppLog.fd(TAG, "updateQuantityOfDetailsItem+++")
        // Requires the details pane to be open.
        mProductDetailsFragment!!.updateQuantityOfDetailsItem(productId, quantity)
        AppLog.fd(TAG, "updateQuantityOfDetailsItem---")
    }

    /**
     * Values carried in the KEY_PRODUCT_MODE extra. Any other value makes parseIntentData return
     * false.
     */
    object ProductsMode {
        val VIEW = 0
        val EDIT = 1
    }

    companion object {

        /**
         * Log tag used by every AppLog.fd trace in this class.
         */
        private val TAG = ProductsActivity::class.java.simpleName
    }

}
