/*
 * Shows one order's details screen, with a details panel, a product list and a totals footer.
 * onCreateView reads the order id from the arguments and binds the views. onResume then calls
 * updateUI, which reloads the order from AppDB, rebuilds the details panel and fills the footer.
 * After that it sets the adapter's currency and starts or restarts the product cursor loader,
 * whose callbacks swap the cursor and toggle the list and no-data views. The order, orderID and
 * mAdapter fields are shared by the menu actions, the questionnaire export and the loader, so most
 * actions depend on updateUI having loaded the order first.
 */
package lt.cyvania.mobilesalesman.fragments

import android.app.Activity
import android.app.LoaderManager
import android.content.Context
import android.content.Intent
import android.content.Loader
import android.content.res.Configuration
import android.database.Cursor
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import java.math.BigDecimal

import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.SyncService
import lt.cyvania.mobilesalesman.activities.OrderActivity
import lt.cyvania.mobilesalesman.activities.QuestionnaireActivity
import lt.cyvania.mobilesalesman.adapters.DetailsAdapter
import lt.cyvania.mobilesalesman.adapters.OrderDetailsProductsAdapter
import lt.cyvania.mobilesalesman.adapters.items.DetailsItem
import lt.cyvania.mobilesalesman.adapters.sections.DetailsSection
import lt.cyvania.mobilesalesman.auth.Auth
import lt.cyvania.mobilesalesman.classes.abstracts.BaseFragment
import lt.cyvania.mobilesalesman.classes.interfaces.DetailsItemInterface
import lt.cyvania.mobilesalesman.classes.interfaces.FragmentNavigationInterface
import lt.cyvania.mobilesalesman.classes.listeners.ReportResendListener
import lt.cyvania.mobilesalesman.components.CustomerDetails
import lt.cyvania.mobilesalesman.components.dialogs.ReportResendDialogFragment
import lt.cyvania.mobilesalesman.components.factories.IntentFactory
import lt.cyvania.mobilesalesman.data.models.ActivitiesView
import lt.cyvania.mobilesalesman.data.models.MSMOrder
import lt.cyvania.mobilesalesman.data.models.MSMOrderProduct
import lt.cyvania.mobilesalesman.data.models.MSMProduct
import lt.cyvania.mobilesalesman.data.models.MSMReportResend
import lt.cyvania.mobilesalesman.data.models.OrdersView
import lt.cyvania.mobilesalesman.data.providers.AppDB
import lt.cyvania.mobilesalesman.helpers.CurrencyHelper
import lt.cyvania.mobilesalesman.loaders.OrderDetailsProductsCursorLoader
import lt.cyvania.mobilesalesman.system.configurations.CRMConfig
import lt.cyvania.mobilesalesman.system.configurations.Globals
import lt.cyvania.utils.AppCursor
import lt.cyvania.utils.AppLog
import lt.cyvania.utils.AppString

/**
 * Implements loader callbacks for the product list, the report-resend dialog callbacks and the
 * navigation interface, which it forwards to the inherited navigationInterface.
 */
class OrderDetailsFragment : BaseFragment(),
    FragmentNavigationInterface,
    LoaderManager.LoaderCallbacks<Cursor>,
    ReportResendListener {

    /**
     * Shared constants for logging and for identifying this fragment's single cursor loader.
     */
    companion object {
        /**
         * Log tag used by every AppLog.fd entry and exit trace in this class.
         */
        protected val TAG = OrderDetailsFragment::class.java.simpleName
        /**
         * Loader id; onCreateLoader, onLoadFinished and onLoaderReset act only when the id matches
         * this value.
         */
        private var CURSOR_LOADER_PRODUCTS: Int = 245645
    }

    // View
    protected var vHeader: View? = null
    /**
     * Footer inflated in onCreateView; every totals TextView below is looked up inside it, so it
     * must exist before any of them is used.
     */
    protected var vFooter: View? = null

    // Table header and footer
    protected var vTotalNoDiscount: TextView? = null
    /**
     * Shown when the order has a discount amount and hidden otherwise, in both currency branches
     * of updateUI.
     */
    protected var vDiscountContainer: LinearLayout? = null
    protected var vDiscount: TextView? = null
    protected var vTotalNoVat: TextView? = null
    protected var vTotal: TextView? = null
    protected var vTotalVat: TextView? = null
    /**
     * The VAT and deposit views stay null unless the company code matched in onCreateView, so
     * later writes to them use safe calls and are skipped.
     */
    protected var vTotalVatTitle: TextView? = null
    protected var vTotalDeposit: TextView? = null
    protected var vTotalDepositTitle : TextView? = null



    /**
     * Title views are held only so that updateUI can resize them with the values in the
     * small-screen layout.
     */
    protected var vTitleNoDiscount : TextView? = null
    protected var vTitleDiscount : TextView? = null
    protected var vTitleTotalNoVat : TextView? = null
    protected var vTitleTotal : TextView? = null

    /**
     * Holds the detail item views; updateUI clears it and adds them again each time, so repeated
     * refreshes do not duplicate rows.
     */
    protected var detailsContainer: LinearLayout? = null
    protected var vList: ListView? = null
    /**
     * Shown by showProgress instead of the list when the loaded cursor has no rows.
     */
    protected var vNoData: View? = null

    /**
     * Created with a null cursor; rows arrive only after the loader finishes, and its count is the
     * number of product rows, not counting the list header and footer.
     */
    protected var mAdapter: OrderDetailsProductsAdapter? = null

    /**
     * Set from the fragment arguments in onCreateView and again in updateUI; the loader and the
     * copy-order actions depend on it.
     */
    protected var orderID: String? = null
    /**
     * Reloaded from AppDB on every updateUI call; it stays null until then, and the menu handlers
     * and onResume read it.
     */
    protected var order: MSMOrder? = null

    /**
     * Get order products data for the questionnaire fillings.
     */
    internal fun getQuestionnaireData(): Array<String?> {
        // The array holds one leading entry plus two slots per product row. For example, 3 rows
        // give 3*2+1 = 7 slots. Slots for products without a matching catalogue row stay null.
        val list = arrayOfNulls<String>(this.mAdapter!!.getCount() * 2 + 1)

        // Fixed first entry, in the "<type>/<value>" form that onOptionsItemSelected splits into
        // type 3 and value "1".
        list[0] = "3/1"
        var i = 1
        var ii = 0
        // i walks the output slots in steps of two while ii walks the adapter rows one at a time,
        // so row ii fills slot 2*ii+1 and leaves slot 2*ii+2 null.
        while (i < list.size && ii < this.mAdapter!!.getCount()) {
            val cursor = this.mAdapter!!.getItem(ii) as Cursor
            // Looks up the product's first barcode by its external id, because the order product
            // row does not carry it.
            val cur = this.mContext!!.getContentResolver()
                .query(MSMProduct.CONTENT_URI,
                    arrayOf(MSMProduct.Columns.BARCODE_1),
                    MSMProduct.Columns.PRODUCT_EX_ID + "= ?",
                    arrayOf(AppCursor.getString(cursor, MSMOrderProduct.Columns.PRODUCT_ID_EXTERNAL)!!),
                    null)
            // The cursor is moved to the first row before the count check; with zero rows the
            // entry is skipped, but the cursor is still closed below.
            cur!!.moveToFirst()
            if (cur.count > 0) {
                // Entry of type 2 whose value joins external id, barcode and product name with ",
                // ", for example "2/" plus those three strings.
                list[i] = "2/" + AppCursor.getString(cursor, MSMOrderProduct.Columns.PRODUCT_ID_EXTERNAL) + ", " +
                        AppCursor.getString(cur, MSMProduct.Columns.BARCODE_1) + ", " +
                        AppCursor.getString(cursor, MSMOrderProduct.Columns.PRODUCT_NAME)
                list[i + 1] = null
            }
            cur.close()

            i += 2
            ii++
        }

        return list
    }
    /**
     * Derives orientation by comparing the current display width and height. Equal sides give
     * square, a narrower width gives portrait, and anything else gives landscape. updateUI uses
     * the result only for small-screen text sizing.
     */
    fun getScreenOrientation(): Int {
        val display = getWindowManager().defaultDisplay
        return if (display.width == display.height) {
            Configuration.ORIENTATION_SQUARE
        } else if (display.width < display.height) {
            Configuration.ORIENTATION_PORTRAIT
        } else {
            Configuration.ORIENTATION_LANDSCAPE
        }
    }

    //region Overrides
    // -------------------------------------------------------------------------------------------------------------- //

    override fun onAttach(activity: Activity) {
        AppLog.fd(TAG, "onAttach+++")
        super.onAttach(activity)

        AppLog.fd(TAG, "onAttach---")
    }

    override fun onDetach() {
        AppLog.fd(TAG, "onDetach+++")
        super.onDetach()

        AppLog.fd(TAG, "onDetach---")
    }

    /**
     * Because updateUI sets the footer text sizes from the orientation, it is re-run here after
     * the configuration changes.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Update UI on orientation change
        updateUI()
    }

    /**
     * Only resolves views and builds the empty adapter here; order data is loaded later in
     * onResume through updateUI and the loader.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        AppLog.fd(TAG, "onCreateView+++")
        super.onCreateView(inflater, container, savedInstanceState)

        // Without the order id key, orderID stays as before, and updateUI later returns without
        // loading anything.
        if (arguments.containsKey(Globals.KEY_ORDER_ID)) {
            orderID = arguments.getString(Globals.KEY_ORDER_ID)
        }

        val view = inflater.inflate(R.layout.fragment_order_details, container, false)

        // Views are found in the fragment layout, while the header and footer are separate layouts
        // attached to the list.
        vNoData = view.findViewById(R.id.no_data)
        detailsContainer = view.findViewById(R.id.container_details) as LinearLayout
        vList = view.findViewById(R.id.container_list) as ListView
        vHeader = activity.layoutInflater.inflate(R.layout.list_header_order_details_products, null)
        // The header and footer are added before the adapter is set; on older platform versions
        // ListView accepts them only in that order.
        vList!!.addHeaderView(vHeader)


        vFooter = activity.layoutInflater.inflate(R.layout.list_footer_order_details_products, null)
        vList!!.addFooterView(vFooter)
        vTotalNoDiscount = vFooter!!.findViewById(R.id.text_footer_value_total_no_discount) as TextView
        vDiscountContainer = vFooter!!.findViewById(R.id.container_discount) as LinearLayout
        vDiscount = vFooter!!.findViewById(R.id.text_footer_value_discount) as TextView
        vTotalNoVat = vFooter!!.findViewById(R.id.text_footer_value_total_no_vat) as TextView
        vTotal = vFooter!!.findViewById(R.id.text_footer_value_total) as TextView

        // The company code is lower-cased so that the comparison below ignores case. Only for this
        // code are the VAT and deposit views bound and made visible; for any other code those
        // fields stay null.
        val companyCode = Auth.getInstance(activity as Context).companyCode!!.toLowerCase()
        if (companyCode == "jungent") {
            vTotalVat = vFooter!!.findViewById(R.id.text_footer_value_vat) as TextView
            vTotalVatTitle = vFooter!!.findViewById(R.id.text_footer_title_vat) as TextView
            (vFooter!!.findViewById(R.id.total_vat_wrap) as View).visibility = View.VISIBLE

            vTotalDeposit = vFooter!!.findViewById(R.id.text_footer_value_deposit) as TextView
            vTotalDepositTitle = vFooter!!.findViewById(R.id.text_footer_title_total_deposit) as TextView
            (vFooter!!.findViewById(R.id.total_deposit_wrap) as View).visibility = View.VISIBLE
        }


        vTitleNoDiscount = vFooter!!.findViewById(R.id.text_footer_title_total_no_discount) as TextView
        vTitleDiscount = vFooter!!.findViewById(R.id.text_footer_title_discount) as TextView
        vTitleTotalNoVat = vFooter!!.findViewById(R.id.text_footer_title_total_no_vat) as TextView
        vTitleTotal = vFooter!!.findViewById(R.id.text_footer_title_total) as TextView


        // Starts with no cursor; onLoadFinished supplies one through swapCursor.
        mAdapter = OrderDetailsProductsAdapter(activity, null, 0)
        vList!!.adapter = mAdapter

        AppLog.fd(TAG, "onCreateView---")

        return view
    }

    override fun onStart() {
        AppLog.fd(TAG, "onStart+++")
        super.onStart()

        AppLog.fd(TAG, "onStart---")
    }

    /**
     * The order matters: updateUI must run first because it loads order, which the currency choice
     * below reads. The product loader is started last, once the order id is known.
     */
    override fun onResume() {
        AppLog.fd(TAG, "onResume+++")
        super.onResume()

        updateUI()
        // Orders created before a fixed cutoff keep their own currency string, and later ones are
        // shown in EUR. The comparison is lexicographic on the stored date text, so a result below
        // zero means the date sorts before the cutoff.
        if (order != null)
            if (order!!.currency != null) {
                try {
                    if(order!!.orderCreateDate!!.compareTo("2015-01-01")<0)
                    {

                        mAdapter!!.setCurrencyToString(order!!.currency!!)

                    }
                    else
                    {
                        mAdapter!!.setCurrencyToString("EUR")
                    }
                } catch (e: NullPointerException) {
                    AppLog.e("OrderDetailsFragment e -> " + e)
                }

            }

        // Starts the loader on the first resume and restarts it on later ones, so the product list
        // is requeried every time the fragment resumes.
        updateListView()

        AppLog.fd(TAG, "onResume---")
    }
    //endregion

    //region Actions
    // ===========================================================
    // Actions (toolbar)
    // ===========================================================
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // The customer card and report-resend menus are always added; the others depend on the
        // loaded order's type, and none are added while order is still null.
        super.onCreateOptionsMenu(menu, inflater)
        if (activity == null) return
        inflater.inflate(R.menu.customer_card_menu, menu)
        inflater.inflate(R.menu.report_resend_menu, menu)
        // Degustation orders get the delivery, offer and price-change actions.
        if (order != null) {
            if (order!!.orderType != null) {
                if (order!!.orderType == MSMOrder.Types.DEGUSTATION) {
                    inflater.inflate(R.menu.delivery_menu, menu)
                    inflater.inflate(R.menu.offer_menu, menu)
                    inflater.inflate(R.menu.price_change_menu, menu)
                }
            }
        }
        // Price offer orders get only the price-change action in addition to the common ones.
        if (order != null) {
            if (order!!.orderType != null) {
                if (order!!.orderType == MSMOrder.Types.PRICE_OFFER) {
                    inflater.inflate(R.menu.price_change_menu, menu)
                }
            }
        }
    }

    /**
     * Every branch assumes updateUI has already loaded order; the method always returns the
     * superclass result, even for handled items.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Opens the customer card for the order's customer through the shared navigation
            // interface, which replaces the current content.
            R.id.menu_client_details -> {
                val fragment = CustomerDetailsFragment()
                val bundle = Bundle()
                bundle.putString(Globals.KEY_CUSTOMER_ID, order!!.customerId)
                fragment.arguments = bundle
                navigationInterface!!.switchContent(fragment)
            }
            // Delivery is allowed for degustation orders when the activity feature is off, or when
            // the active activity belongs to the same customer as the order. Otherwise a
            // not-in-progress dialog is shown.
            R.id.menu_delivery -> {
                val activeActivity = ActivitiesView.getActiveActivity(mContext!!)
                if (order!!.orderType == MSMOrder.Types.DEGUSTATION
                        && (!CRMConfig.getInstance(activity as Context).isActivityFeatureEnabled
                                || (activeActivity != null && activeActivity.activityCustomerId == order!!.customerId))) {
                    val intent = Intent(aContext, QuestionnaireActivity::class.java)
                    intent.putExtra(Globals.KEY_CUSTOMER_ID, order!!.customerId)
                    // The questionnaire receives two parallel arrays of equal length: one with
                    // numeric filling types, and one with the filling values stripped of their
                    // type prefix.
                    val filling = getQuestionnaireData()

                    // A null slot keeps type 0 and stays null in fillings.
                    val fillingTypes = IntArray(filling.size)
                    for (i in filling.indices) {
                        if (filling[i] == null) {
                            fillingTypes[i] = 0
                        } else {
                            // Each filling is encoded as "<type>/<value>"
                            val split = filling[i]!!.split("/".toRegex(), 2).dropLastWhile { it.isEmpty() }.toTypedArray()
                            if (split.size == 2) {
                                fillingTypes[i] = Integer.valueOf(split[0])
                                filling[i] = split[1]
                            }
                        }
                    }
                    intent.putExtra("fillingTypes", fillingTypes)
                    intent.putExtra("fillings", filling)
                    // Fixed questionnaire id passed through to QuestionnaireActivity.
                    intent.putExtra(Globals.KEY_QUESTIONNAIRE_ID, 101621L)
                    aContext!!.startActivity(intent)
                } else {
                    ActivitiesView.showDialogActivityIsNotInProgress(activity as Context, resources.getString(R.string.activity_is_not_in_progres))
                }
            }

            // Copies the current order under a new type through AppDB, then opens the order editor
            // on the id that the copy returns.
            R.id.menu_offer -> {
                val intentOffer = Intent(aContext, OrderActivity::class.java)
                intentOffer.putExtra(Globals.KEY_ORDER_ID, AppDB.copyOrderAndChangeType(activity as Context,
                        orderID!!, MSMOrder.Types.PRICE_OFFER))
                aContext!!.startActivity(intentOffer)
            }
            // Same flow as the offer action, but the copy gets the price-change type.
            R.id.menu_price_change -> {
                val intentPriceChange = Intent(aContext, OrderActivity::class.java)
                intentPriceChange.putExtra(Globals.KEY_ORDER_ID, AppDB.copyOrderAndChangeType(activity as Context,
                        orderID!!, MSMOrder.Types.PRICES_CHANGE))
                aContext!!.startActivity(intentPriceChange)
            }
            // Opens the resend dialog with this fragment as listener, so one of the two callbacks
            // below follows. The order is identified by its auto-increment id.
            R.id.menu_report_resend -> ReportResendDialogFragment.showDialog(this, fragmentManager, order!!.autoIncrementId, MSMReportResend.Groups.ORDER)
            // Marks this order as merged in the local database through AppDB.
            R.id.temp_order_set_merged -> AppDB.orderSetMerged(activity.baseContext, order!!.orderId!!)
        }

        return super.onOptionsItemSelected(item)
    }
    //endregion

    //region Listeners
    // ===========================================================
    // Listeners
    // ===========================================================
    override fun onReportResendSaveSubmitted() {
        // Runs after the resend request is saved: it closes the dialog, reloads the order so the
        // details show its current state, then starts a send-only sync.
        AppLog.fd(TAG, "onReportResendSaveSubmitted+++")

        // Hide dialog
        ReportResendDialogFragment.dismissDialog(fragmentManager)

        // Refresh order details
        updateUI()

        // Start sending
        SyncService.startSyncSendOnly(activity, this.javaClass.name, false)

        AppLog.fd(TAG, "onReportResendSaveSubmitted---")
    }

    /**
     * Cancelling only closes the dialog; no data is refreshed or sent.
     */
    override fun onReportResendCancelSubmitted() {
        AppLog.fd(TAG, "onReportResendCancelSubmitted+++")

        // Hide dialog
        ReportResendDialogFragment.dismissDialog(fragmentManager)

        AppLog.fd(TAG, "onReportResendCancelSubmitted---")
    }
    //endregion

    //region Navigation interface
    // ===========================================================
    // Navigation implementation
    // ===========================================================
    override fun goBack() {
        // The three navigation methods only forward to the inherited navigationInterface; they do
        // not change any state of this fragment.
        AppLog.fd(TAG, "goBack+++")

        navigationInterface!!.toPreviousFragment()

        AppLog.fd(TAG, "goBack---")
    }

    override fun goForward() {
        AppLog.fd(TAG, "goForward+++")

        navigationInterface!!.toNextFragment()

        AppLog.fd(TAG, "goForward---")
    }

    override fun moveUp() {
        AppLog.fd(TAG, "moveUp+++")

        navigationInterface!!.toTopFragment()

        AppLog.fd(TAG, "moveUp---")
    }
    //endregion

    //region Data population
    // -------------------------------------------------------------------------------------------------------------- //
    // Data population
    // -------------------------------------------------------------------------------------------------------------- //
    protected fun updateUI() {
        // Rebuilds everything that depends on the order. It reloads the order, sets the action bar
        // title, builds the detail items (order section, totals, comment, driver, then customer
        // details), renders them into detailsContainer and fills the footer totals. There are two
        // early exits: without an order id argument it does nothing, and if the order is not found
        // it stops before touching any view.
        AppLog.fd(TAG, "updateUI+++")

        var isAnyDetails: Boolean

        if (arguments.containsKey(Globals.KEY_ORDER_ID)) {
            orderID = arguments.getString(Globals.KEY_ORDER_ID)

            // Fetched again on each call, so changes made elsewhere, such as a report resend,
            // appear after the next refresh.
            order = AppDB.getOrderById(activity.baseContext, orderID!!)
            if (order == null) {
                AppLog.fd(TAG, "updateUI(2)---")
                return
            }
            // True only when the configuration enables order totals and the order type is neither
            // record-prices nor blind inventory check. The total rows and the footer amounts below
            // are filled only when it is true.
            val hideTotals = (CRMConfig.getInstance(activity.baseContext).orderDetailsShowTotals() && order != null && order!!.orderType != MSMOrder.Types.RECORD_PRICES)
                    && (order != null && order!!.orderType != MSMOrder.Types.BLIND_INVENTORY_CHECK)

            // The title is built from the order type's display title.
            actionBar!!.title = mContext!!.getString(R.string.ab_fragment_title_order_details,
                    OrdersView.getTypeTitle(aContext!!, order!!.orderType))

            // Fill details panel
            val details = ArrayList<DetailsItemInterface>()

            // Order section
            val sectionDetails = DetailsSection.create(
                    mContext!!.getString(R.string.content_order_details_section_label))
            details.add(sectionDetails)

            // Tracks whether any order field was added under the section header. The header is
            // removed below if none was.
            isAnyDetails = false
            var tmp: String? = OrdersView.getTypeTitle(aContext!!, order!!.orderType)
            if (!AppString.isEmpty(tmp)) {
                // Add order type title
                details.add(DetailsItem.create(
                        mContext!!,
                        102,
                        mContext!!.getString(R.string.content_order_details_type),
                        tmp,
                        null,
                        null,
                        null))
                isAnyDetails = true
            }


            tmp = OrdersView.getStatusTitle(aContext!!, order!!.orderStatus)
            if (!AppString.isEmpty(tmp)) {
                // Add status
                details.add(DetailsItem.create(
                        mContext!!,
                        103,
                        mContext!!.getString(R.string.content_order_details_status),
                        OrdersView.getStatusTitle(aContext!!, order!!.orderStatus),
                        null,
                        null,
                        null))
                isAnyDetails = true
            }

            tmp = order!!.getInvoiceNo(activity.baseContext)
            if (!AppString.isEmpty(tmp)) {
                // Number
                details.add(DetailsItem.create(
                        mContext!!,
                        104,
                        mContext!!.getString(R.string.content_order_details_invoice_number),
                        order!!.getInvoiceNo(activity.baseContext),
                        null,
                        null,
                        null))
                isAnyDetails = true
            }

            tmp = order!!.orderCreateDate
            // A create date of at least 19 characters is passed through AppString.removeAtEnd with
            // 9, and shorter values are shown as stored.
            if (tmp!!.length>=19)
                tmp = AppString.removeAtEnd(tmp, 9)
            if (!AppString.isEmpty(tmp)) {
                // Create date
                details.add(DetailsItem.create(
                        mContext!!,
                        105,
                        mContext!!.getString(R.string.content_order_details_create_date),
                        tmp,
                        null,
                        null,
                        null))
                isAnyDetails = true
            }

            tmp = order!!.orderDeliveryDate
            // The delivery date gets the same trimming, but may be null, which is why it is
            // checked here.
            if (tmp != null && tmp.length>=19)
                tmp = AppString.removeAtEnd(tmp, 9)
            if (!AppString.isEmpty(tmp)) {
                // Delivery date
                details.add(DetailsItem.create(
                        mContext!!,
                        106,
                        mContext!!.getString(R.string.content_order_details_delivery_date),
                        tmp,
                        null,
                        null,
                        null))
                isAnyDetails = true
            }

            // This check covers only the type, status, invoice and date rows. The total, comment
            // and driver rows are added afterwards, so they can appear without the order section
            // header.
            if (!isAnyDetails) {
                details.remove(sectionDetails)
            }

            // Non-credit orders get discount, no-VAT total and total rows, in the order's currency
            // before the cutoff date and in EUR after it. Each block catches its own null pointer,
            // so a failing block leaves out only its own row.
            if (hideTotals && order!!.orderType != MSMOrder.Types.CREDIT) {
                // Total
                try {
                    // Same lexicographic cutoff test as in onResume; it chooses the order's own
                    // currency or EUR.
                    if (order!!.orderCreateDate!!.compareTo("2015-01-01")<0) {
                        tmp = CurrencyHelper.getString(order!!.discountAmount, order!!.currency,
                                CRMConfig.getInstance(activity as Context).isDetailedPricesEnabled)
                        if (!AppString.isEmpty(tmp)) {
                            // Discount
                            details.add(DetailsItem.create(
                                    mContext!!,
                                    108,
                                    mContext!!.getString(R.string.content_order_details_discount_amount),
                                    tmp,
                                    null,
                                    null,
                                    null))
                        }

                    } else {


                        tmp = CurrencyHelper.getString(order!!.discountAmount, "EUR",
                                CRMConfig.getInstance(activity as Context).isDetailedPricesEnabled)
                        if (!AppString.isEmpty(tmp)) {
                            // Discount
                            details.add(DetailsItem.create(
                                    mContext!!,
                                    108,
                                    mContext!!.getString(R.string.content_order_details_discount_amount),
                                    tmp,
                                    null,
                                    null,
                                    null))
                        }
                    }

                } catch (e: NullPointerException) {
                    AppLog.e("OrderInformationFragment e -> $e")
                }

            }
            if (hideTotals && order!!.orderType != MSMOrder.Types.CREDIT) {
                try {
                    if (order!!.orderCreateDate!!.compareTo("2015-01-01")<0) {
                        tmp = CurrencyHelper.getString(order!!.orderTotalNoVat, order!!.currency,
                                CRMConfig.getInstance(activity as Context).isDetailedPricesEnabled)
                        if (!AppString.isEmpty(tmp)) {
                            // Total without VAT
                            details.add(DetailsItem.create(
                                    mContext!!,
                                    109,
                                    mContext!!.getString(R.string.content_order_details_total_no_vat),
                                    tmp,
                                    null,
                                    null,
                                    null))
                        }
                    } else {
                        tmp = CurrencyHelper.getString(order!!.orderTotalNoVat, "EUR",
                                CRMConfig.getInstance(activity as Context).isDetailedPricesEnabled)
                        if (!AppString.isEmpty(tmp)) {
                            // Total without VAT
                            details.add(DetailsItem.create(
                                    mContext!!,
                                    109,
                                    mContext!!.getString(R.string.content_order_details_total_no_vat),
                                    tmp,
                                    null,
                                    null,
                                    null))
                        }
                    }
                } catch (e: NullPointerException) {
                    AppLog.e("OrderInformationFragment e -> $e")
                }
            }
            if (hideTotals && order!!.orderType != MSMOrder.Types.CREDIT) {
                try {
                    // The deposit tax from AppDB is added to the order total. For example, a total
                    // of 100.00 with 0.50 deposit is shown as 100.50.
                    val orderDepositTax = AppDB.getOrderDepositTax(activity.baseContext, order!!.orderId!!)
                    if (order!!.orderCreateDate!!.compareTo("2015-01-01")<0) {
                        tmp = CurrencyHelper.getString(order!!.orderTotal!!.add(orderDepositTax), order!!.currency,
                                CRMConfig.getInstance(activity as Context).isDetailedPricesEnabled)
                        if (!AppString.isEmpty(tmp)) {
                            // Total
                            details.add(DetailsItem.create(
                                    mContext!!,
                                    110,
                                    mContext!!.getString(R.string.content_order_details_total),
                                    tmp,
                                    null,
                                    null,
                                    null))
                        }
                    } else {
                        tmp = CurrencyHelper.getString(order!!.orderTotal!!.add(orderDepositTax), "EUR",
                                CRMConfig.getInstance(activity as Context).isDetailedPricesEnabled)
                        if (!AppString.isEmpty(tmp)) {
                            // Total
                            details.add(DetailsItem.create(
                                    mContext!!,
                                    110,
                                    mContext!!.getString(R.string.content_order_details_total),
                                    tmp,
                                    null,
                                    null,
                                    null))
                        }
                    }
                } catch (e: NullPointerException) {
                    AppLog.e("OrderInformationFragment e -> $e")
                }

            } else if (hideTotals) {
                // Credit orders show only the plain order total in EUR under a neutral label,
                // without deposit, discount or no-VAT rows.
                try {
                    tmp = CurrencyHelper.getString(order!!.orderTotal, "EUR",
                            CRMConfig.getInstance(activity as Context).isDetailedPricesEnabled)
                    if (!AppString.isEmpty(tmp)) {
                        // Total
                        details.add(DetailsItem.create(
                                mContext!!,
                                110,
                                mContext!!.getString(R.string.content_order_details_total_neautral),
                                tmp,
                                null,
                                null,
                                null))
                    }
                } catch (e: NullPointerException) {
                    AppLog.e("OrderInformationFragment e -> $e")
                }

            }

            // The comment row has no title; the comment text itself is passed in the title
            // position.
            if (!AppString.isEmpty(order!!.comment)) {
                // Add comment
                details.add(DetailsItem.create(
                        aContext!!,
                        112,
                        order!!.comment,
                        null,
                        null,
                        null,
                        null))
            }
            // Driver data
            if (!AppString.isEmpty(order!!.driver)) {
                // Driver header
                details.add(DetailsSection.create(
                        mContext!!.getString(R.string.content_order_details_item_title_driver_section_label)))

                // Data
                var text = order!!.driver
                // The icon and click listener are set only when a driver phone exists; otherwise
                // the driver row is plain text.
                var iconName: String? = null
                var listener: View.OnClickListener? = null

                if (!AppString.isEmpty(order!!.driverPhone)) {
                    text = text + ", " + order!!.driverPhone!!
                    iconName = "ic_device_access_call_light"
                    // The listener reads order when clicked, not when created, so it dials
                    // whatever phone the current order has at that moment.
                    listener = object : View.OnClickListener {
                        override fun onClick(v: View) {
                            // Initialize android dialer
                            activity.startActivity(IntentFactory.makePhoneCall(order!!.driverPhone!!, activity.getString(R.string.ui_intent_call_client_text)))
                        }
                    }
                }

                details.add(DetailsItem.create(
                        aContext!!,
                        114,
                        text,
                        null,
                        null,
                        iconName,
                        listener))
            }

            // Customer section
            val customerDetails = CustomerDetails.getCustomerDetails(activity as Context, navigationInterface,
                    details, order!!.customerId!!, order!!.orderType!!) as MutableList<DetailsItemInterface>
            // CustomerDetails receives the list built so far and its result is rendered; the order
            // rows reach the screen only through that returned list.
            val adapter = DetailsAdapter(aContext, 0, customerDetails)

            // Populate UI
            detailsContainer!!.removeAllViews()
            // The container is a plain layout, not a list, so each row is built once through
            // getView with no view to recycle.
            for (i in 0 until adapter.getCount()) {
                val itemView = adapter.getView(i, null, null)
                detailsContainer!!.addView(itemView)
            }

            // Footer amounts follow the same currency rule. With a no-VAT total of 90 and a
            // discount of 10, the undiscounted field shows 100. With no discount, it shows 90 and
            // the discount row is hidden.
            if (hideTotals) {

                try {
                    if(order!!.orderCreateDate!!.compareTo("2015-01-01")<0) {






                        // If the no-VAT total itself is null, neither branch runs and the
                        // undiscounted field keeps its previous text.
                        if (order!!.orderTotalNoVat != null && order!!.discountAmount != null) {
                            vTotalNoDiscount!!.setText(CurrencyHelper.getString(order!!.orderTotalNoVat!!.add(order!!.discountAmount), order!!.currency,
                                    CRMConfig.getInstance(activity as Context).isDetailedPricesEnabled))
                        } else if (order!!.orderTotalNoVat != null && order!!.discountAmount == null) {
                            vTotalNoDiscount!!.setText(CurrencyHelper.getString(order!!.orderTotalNoVat, order!!.currency,
                                    CRMConfig.getInstance(activity as Context).isDetailedPricesEnabled))
                        }
                        if (order!!.discountAmount != null) {
                            vDiscount!!.setText(CurrencyHelper.getString(order!!.discountAmount, order!!.currency,
                                    CRMConfig.getInstance(activity as Context).isDetailedPricesEnabled))
                            vDiscountContainer!!.visibility = View.VISIBLE
                        } else {
                            vDiscountContainer!!.visibility = View.GONE
                        }
                        vTotalNoVat!!.setText(CurrencyHelper.getString(order!!.orderTotalNoVat, order!!.currency,
                                CRMConfig.getInstance(activity as Context).isDetailedPricesEnabled))
                        vTotal!!.setText(CurrencyHelper.getString(order!!.orderTotal, order!!.currency,
                                CRMConfig.getInstance(activity as Context).isDetailedPricesEnabled))
                    }
                    else
                    {
                        if (order!!.orderTotalNoVat != null && order!!.discountAmount != null) {
                            vTotalNoDiscount!!.setText(CurrencyHelper.getString(order!!.orderTotalNoVat!!.add(order!!.discountAmount), "EUR",
                                    CRMConfig.getInstance(activity as Context).isDetailedPricesEnabled))
                        } else if (order!!.orderTotalNoVat != null && order!!.discountAmount == null) {
                            vTotalNoDiscount!!.setText(CurrencyHelper.getString(order!!.orderTotalNoVat, "EUR",
                                    CRMConfig.getInstance(activity as Context).isDetailedPricesEnabled))
                        }
                        if (order!!.discountAmount != null) {
                            vDiscount!!.setText(CurrencyHelper.getString(order!!.discountAmount, "EUR",
                                    CRMConfig.getInstance(activity as Context).isDetailedPricesEnabled))
                            vDiscountContainer!!.visibility = View.VISIBLE
                        } else {
                            vDiscountContainer!!.visibility = View.GONE
                        }


                        // VAT and deposit views exist only for some companies
                        vTotalVat?.text = CurrencyHelper.getString(order!!.orderTotalNoVat!!.multiply(BigDecimal(0.21)), "EUR",
                                CRMConfig.getInstance(activity as Context).isDetailedPricesEnabled)

                        // The deposit shown falls back to the order's stored total deposit when
                        // AppDB returns zero. Kotlin == calls BigDecimal.equals, which also
                        // compares scale, so only a zero with the same scale as BigDecimal.ZERO
                        // triggers the fallback.
                        var orderDepositTax= AppDB.getOrderDepositTax(activity.baseContext, order!!.orderId!!)
                        if (orderDepositTax == BigDecimal.ZERO)
                        {
                            orderDepositTax = order!!.totalDeposit
                        }
                        vTotalDeposit?.text = CurrencyHelper.getString(orderDepositTax, "EUR",
                                CRMConfig.getInstance(activity as Context).isDetailedPricesEnabled)
                        vTotalNoVat!!.text = CurrencyHelper.getString(order!!.orderTotalNoVat, "EUR",
                                CRMConfig.getInstance(activity as Context).isDetailedPricesEnabled)
                        // The grand total adds the deposit tax from AppDB directly, not the
                        // fallback value chosen above.
                        vTotal!!.text = CurrencyHelper.getString(order!!.orderTotal!!.add(AppDB.getOrderDepositTax(activity.baseContext, order!!.orderId!!)), "EUR",
                                CRMConfig.getInstance(activity as Context).isDetailedPricesEnabled)

                    }
                } catch (e: NullPointerException) {
                    AppLog.e("OrderInformationFragment e -> $e")

                }

            }
            // Applies only when the small-screen option is on: landscape sets every footer label
            // to 16, portrait sets them to 12, and a square display leaves the sizes unchanged.
            // Values are in scaled pixels.
            if (CRMConfig.getInstance(activity as Context).isEnableSmallScreenView){
                val orientation = getScreenOrientation()
                if (orientation == Configuration.ORIENTATION_LANDSCAPE){
                    vTotalNoDiscount!!.textSize = 16.0f
                    vTitleNoDiscount!!.textSize = 16.0f
                    vTitleDiscount!!.textSize = 16.0f
                    vTitleTotalNoVat!!.textSize = 16.0f
                    vTitleTotal!!.textSize = 16.0f
                    vDiscount!!.textSize = 16.0f
                    vTotalNoVat!!.textSize = 16.0f
                    vTotal!!.textSize = 16.0f
                    vTotalVat?.textSize = 16.0f
                    vTotalVatTitle?.textSize = 16.0f
                    vTotalDeposit?.textSize = 16.0f
                    vTotalDepositTitle?.textSize = 16.0f
                }else if (orientation == Configuration.ORIENTATION_PORTRAIT){
                    vTotalNoDiscount!!.textSize = 12.0f
                    vTitleNoDiscount!!.textSize = 12.0f
                    vTitleDiscount!!.textSize = 12.0f
                    vTitleTotalNoVat!!.textSize = 12.0f
                    vTitleTotal!!.textSize = 12.0f
                    vDiscount!!.textSize = 12.0f
                    vTotalNoVat!!.textSize = 12.0f
                    vTotal!!.textSize = 12.0f
                    vTotalVat?.textSize = 12.0f
                    vTotalVatTitle?.textSize = 12.0f
                    vTotalDeposit?.textSize = 12.0f
                    vTotalDepositTitle?.textSize = 12.0f
                }
            }

            // Normal exit after a successful refresh; the separate log tags tell the three exit
            // paths apart.
            AppLog.fd(TAG, "updateUI(3)---")
            return
        }

        // Reached only when the arguments lack an order id; nothing is loaded or changed.
        AppLog.fd(TAG, "updateUI(1)---")
    }

    /**
     * Takes the window manager from the host activity, so it needs the fragment to be attached.
     */
    fun getWindowManager(): WindowManager {
        return activity.windowManager
    }

    fun updateListView() {
        AppLog.fd(TAG, "updateListView+++")

        // An existing loader is restarted so its data is queried again; otherwise it is created
        // for the first time. Both paths use this fragment as the callbacks.
        if (loaderManager.getLoader<Cursor>(CURSOR_LOADER_PRODUCTS) != null) {
            loaderManager.restartLoader(CURSOR_LOADER_PRODUCTS, null, this)
        } else {
            loaderManager.initLoader(CURSOR_LOADER_PRODUCTS, null, this)
        }

        AppLog.fd(TAG, "updateListView---")
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor>? {
        AppLog.fd(TAG, "onCreateLoader+++")

        // Hides the list and the no-data view while loading; onLoadFinished reverses this.
        showProgress(true)

        // Any other id returns no loader.
        if (id == CURSOR_LOADER_PRODUCTS) {
            AppLog.fd(TAG, "onCreateLoader(1)---")
            // The loader queries the products of orderID, so orderID must be set before the first
            // updateListView call.
            return OrderDetailsProductsCursorLoader(activity.baseContext, orderID!!)
        } else {
            AppLog.fd(TAG, "onCreateLoader(2)---")
            return null
        }
    }

    /**
     * Hands the new cursor to the adapter; swapCursor leaves closing the old one to the loader. It
     * then ends the progress state, which decides between the list and the no-data view.
     */
    override fun onLoadFinished(loader: Loader<Cursor>, cursor: Cursor) {
        AppLog.fd(TAG, "onLoadFinished+++")

        if (loader.id == CURSOR_LOADER_PRODUCTS) mAdapter!!.swapCursor(cursor)

        showProgress(false)

        AppLog.fd(TAG, "onLoadFinished---")
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {
        AppLog.fd(TAG, "onLoaderReset+++")

        // Drops the adapter's cursor so the list no longer reads from it after the loader releases
        // it.
        if (loader.id == CURSOR_LOADER_PRODUCTS) mAdapter!!.swapCursor(null)

        AppLog.fd(TAG, "onLoaderReset---")
    }
    //endregion

    //region Progress
    // -------------------------------------------------------------------------------------------------------------- //
    // Progress
    // -------------------------------------------------------------------------------------------------------------- //
    private fun showProgress(showProgress: Boolean) {
        // With true, both the list and the no-data view are hidden. With false, the list is shown,
        // unless the adapter has no rows, in which case the no-data view replaces it. Nothing
        // happens before onCreateView has bound both views.
        AppLog.fd(TAG, "showProgress+++")

        try {
            if (showProgress && vList != null && vNoData != null) {
                vList!!.visibility = View.GONE
                vNoData!!.visibility = View.GONE
            }
            if (!showProgress && vList != null && vNoData != null) {
                vList!!.visibility = View.VISIBLE
                // The count is that of the cursor rows only, so the list header and footer do not
                // keep an empty list visible.
                if (mAdapter!!.count < 1) {
                    vNoData!!.visibility = View.VISIBLE
                    vList!!.visibility = View.GONE
                }
            }
        } catch (e: Exception) {
            AppLog.e(e)
        }

        AppLog.fd(TAG, "showProgress---")
    }
    //endregion
}
