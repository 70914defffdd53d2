/*
 * Lets the user edit an existing order. On each resume it reloads the order named by the intent's
 * order ID and returns to the main screen if that order is missing or not editable. Otherwise it
 * rebuilds the customer details, the product list and the order fields. Products come from a
 * cursor loader and are turned into order product objects in a list adapter below a header view.
 * Changes to the type spinner, the delivery date picker and the comment box are written straight
 * to the order row through the content resolver and copied into the loaded order object. The menu
 * opens customer details or the product picker, deletes the order through a dialog, or checks the
 * order and submits it through a confirm dialog.
 */
package lt.cyvania.mobilesalesman.activities

import android.app.LoaderManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.Loader
import android.database.Cursor
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import java.util.Calendar

import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.adapters.DetailsAdapter
import lt.cyvania.mobilesalesman.adapters.OrderEditProductsAdapter
import lt.cyvania.mobilesalesman.classes.abstracts.BaseActivity
import lt.cyvania.mobilesalesman.classes.interfaces.DetailsItemInterface
import lt.cyvania.mobilesalesman.classes.interfaces.ListItemInterface
import lt.cyvania.mobilesalesman.classes.listeners.DeleteRecordListener
import lt.cyvania.mobilesalesman.classes.listeners.OnSaveCancelListener
import lt.cyvania.mobilesalesman.components.CustomerDetails
import lt.cyvania.mobilesalesman.components.OrderTypes
import lt.cyvania.mobilesalesman.components.dialogs.DeleteRecordDialog
import lt.cyvania.mobilesalesman.components.dialogs.OrderConfirmDialog
import lt.cyvania.mobilesalesman.components.factories.DialogFactory
import lt.cyvania.mobilesalesman.components.factories.IntentFactory
import lt.cyvania.mobilesalesman.data.models.MSMOrder
import lt.cyvania.mobilesalesman.data.models.MSMOrderProduct
import lt.cyvania.mobilesalesman.data.providers.AppDB
import lt.cyvania.mobilesalesman.fragments.CustomerDetailsFragment
import lt.cyvania.mobilesalesman.helpers.CurrencyHelper
import lt.cyvania.mobilesalesman.helpers.KeyValueArrayAdapter
import lt.cyvania.mobilesalesman.helpers.TimeHelper
import lt.cyvania.mobilesalesman.loaders.OrderDetailsProductsCursorLoader
import lt.cyvania.mobilesalesman.system.configurations.CRMConfig
import lt.cyvania.mobilesalesman.system.configurations.Globals
import lt.cyvania.mobilesalesman.system.configurations.Settings
import lt.cyvania.utils.AppLog
import lt.cyvania.utils.AppString

/**
 * Serves as its own loader callback for the product cursor, as the listener for the delete and
 * save/cancel dialogs, and as the ListItemInterface handed to the products adapter.
 */
@Deprecated("")
class OrderEditActivity : BaseActivity(), LoaderManager.LoaderCallbacks<Cursor>, DeleteRecordListener, OnSaveCancelListener, ListItemInterface {

    /**
     * Class variables
     */
    private var orderID: String? = null
    /**
     * Order row loaded again from AppDB by orderID on every updateUI call; most methods
     * dereference it with !!, so they need updateUI to have loaded it first.
     */
    private var mOrder: MSMOrder? = null
    /**
     * Products adapter behind vList; its positions are shifted by the list header, and its count
     * decides whether the list or the no-data view is shown.
     */
    private var mAdapter: OrderEditProductsAdapter? = null
    /**
     * Order type choices for the spinner, built in orderDetailsUI; isValidForm checks their keys,
     * and their entry values are saved as the order type.
     */
    private var typeAdapter: KeyValueArrayAdapter? = null

    /**
     * View variables
     */
    private var vNoData: View? = null
    /**
     * Loading indicator that showProgress turns on and off while the product loader runs.
     */
    private var mLoadingView: View? = null

    private var vList: ListView? = null
    /**
     * Header row added above the products; it takes list position 0, so an adapter position equals
     * the list position minus headerViewsCount.
     */
    private var vHeader: View? = null
    /**
     * Holds one inflated row per customer detail item; it is cleared and filled again on each
     * updateUI call.
     */
    private var detailsContainer: LinearLayout? = null

    /**
     * Containers that updateOrderType shows or hides according to the order type.
     */
    private var vTotalNoVatContainer: LinearLayout? = null
    private var vTotalContainer: LinearLayout? = null
    private var vDeliveryDateContainer: LinearLayout? = null

    private var vOrderSection: TextView? = null
    private var vOrderCommentSection: TextView? = null

    private var vDetailsTotalNoVat: TextView? = null
    private var vDetailsTotal: TextView? = null
    private var vDetailsDeliveryDate: TextView? = null

    /**
     * Order type selector; updateOrderType writes each selection to the order row.
     */
    private var vDetailsType: Spinner? = null
    private var vDetailsComment: EditText? = null

    /**
     * Layout resource for this screen, handed to BaseActivity through this override.
     */
    override fun getCompanyContentView(): Int? {
        return R.layout.activity_order_edit
    }

    /**
     * The form is valid only when the selected spinner position maps to a non-empty key; for an
     * empty key, submission stops here with a toast and no dialog opens.
     */
    private fun isValidForm(): Boolean {
        if (AppString.isEmpty(typeAdapter!!.getKey(vDetailsType!!.selectedItemPosition))) {
            Toast.makeText(baseContext, getString(R.string.ui_input_required_order_type), Toast.LENGTH_SHORT).show()
            return false
        }
        return true
    }

    /**
     * Override methods of Activity class
     */

    public override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Clearing the ID makes parseIntentData read the order ID from the new intent on the next
        // resume, so the previous order is not kept.
        orderID = null
        setIntent(intent)
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so that it applies to the views created
        // afterwards.
        setTheme(R.style.ContextualActionBar)
        super.onCreate(savedInstanceState)

        mLoadingView = findViewById(R.id.empty)
        vNoData = findViewById(R.id.no_data)

        detailsContainer = findViewById(R.id.container_details) as LinearLayout
        vList = findViewById(R.id.container_list) as ListView
        // The header is inflated without a parent and added to the list before the adapter is set.
        vHeader = layoutInflater.inflate(R.layout.list_header_order_edit_products, null)
        vList!!.addHeaderView(vHeader)

        // The adapter starts empty; rows arrive from the product loader that updateListView
        // starts.
        mAdapter = OrderEditProductsAdapter(this, 0, ArrayList<MSMOrderProduct>(), this)
        vList!!.adapter = mAdapter
        vList!!.onItemClickListener = object : AdapterView.OnItemClickListener {

            override fun onItemClick(view: AdapterView<*>?, view1: View?, i: Int, l: Long) {
                // Taps on the header row are ignored.
                if (i < vList!!.headerViewsCount) {
                    return
                }

                val intent = Intent(this@OrderEditActivity, ProductsActivity::class.java)
                // Opening a product needs both the customer ID and the order ID; without them only
                // an error toast is shown.
                if (mOrder != null && !AppString.isEmpty(mOrder!!.customerId) && !AppString.isEmpty(mOrder!!.orderId)) {
                    // Converts the list position to an adapter index: with one header, tapping
                    // position 3 opens adapter item 2.
                    val item = mAdapter!!.getItem(i - vList!!.headerViewsCount)!!.productID

                    intent.putExtra(Globals.KEY_CUSTOMER_ID, mOrder!!.customerId)
                    intent.putExtra(Globals.KEY_ORDER_ID, mOrder!!.orderId)
                    intent.putExtra(Globals.KEY_PRODUCT_ID, item)
                    // EDIT mode together with a product ID opens that product of this order in
                    // ProductsActivity.
                    intent.putExtra(Globals.KEY_PRODUCT_MODE, ProductsActivity.ProductsMode.EDIT)
                    startActivity(intent)
                } else {
                    Toast.makeText(aContext, aContext!!.getString(R.string.ui_toast_error_occurred), Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Everything is rebuilt on each resume, so edits made in ProductsActivity show up on
        // return. invalidateOptionsMenu makes the menu prepare again, which refreshes the customer
        // name title.
        updateUI()
        invalidateOptionsMenu()
    }

    /**
     * Returns true only when an order ID is known, the order exists in AppDB and the order is
     * editable. The ID is read from the intent extras only while orderID is null, and the order is
     * loaded from the database on every call, so changes saved elsewhere are picked up.
     */
    private fun parseIntentData(): Boolean {
        if (orderID == null && intent!!.extras!!.containsKey(Globals.KEY_ORDER_ID)) {
            orderID = intent!!.extras!!.getString(Globals.KEY_ORDER_ID)
        }

        // Load order if its ID is known
        if (orderID != null) {
            mOrder = AppDB.getOrderById(baseContext, orderID!!)
        }

        // Only an existing, editable order can be shown
        if (mOrder != null && mOrder!!.isEditable) {
            return true
        }

        return false
    }

    /**
     * Override methods of Base class
     */

    override fun updateUI() {
        // An order that cannot be shown sends the user to MainActivity through onBackPressed; the
        // return keeps the rest of the method from dereferencing an order that was not loaded.
        if (!parseIntentData()) {
            onBackPressed()
            return
        }

        // The currency is passed to the adapter only when the order has one; otherwise the adapter
        // keeps whatever it had.
        if (mOrder!!.currency != null) {
            mAdapter!!.setCurrency(mOrder!!.currency!!)
        }

        // Update customer details
        val data = CustomerDetails.getCustomerDetails(this, null, ArrayList<DetailsItemInterface>(), mOrder!!.customerId!!, mOrder!!.orderType!!)
        // Detail rows are built by calling the adapter's getView directly and are added to a plain
        // LinearLayout. Removing all views first keeps repeated resumes from stacking duplicate
        // rows.
        val adapter = DetailsAdapter(this, 0, data)
        detailsContainer!!.removeAllViews()
        for (i in 0..adapter.count - 1) {
            val view = adapter.getView(i, null, null)
            detailsContainer!!.addView(view)
        }

        // Update order details
        updateListView()
        // The product reload above runs asynchronously through the loader, while the order fields
        // are filled right away.
        orderDetailsUI()
    }

    /**
     * Menu methods
     */

    override fun onCreateOptionsMenu(menu: Menu): Boolean {

        // Both menu resources are inflated into the same menu, so the order actions and the
        // customer card actions appear together.
        menuInflater.inflate(R.menu.order_edit_menu, menu)
        menuInflater.inflate(R.menu.customer_card_menu, menu)

        val item = menu.findItem(R.id.menu_client_details)

        // The customer details item shows the customer's name when one is found; otherwise it
        // keeps the title from the menu resource.
        val customer = AppDB.getCustomerById(baseContext, mOrder!!.customerId)
        if (customer != null && !AppString.isEmpty(customer.customerName)) {
            item.title = customer.customerName
        }

        return super.onCreateOptionsMenu(menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val item = menu.findItem(R.id.menu_client_details)

        // Repeats the title lookup so that each time the menu is prepared again, for example after
        // invalidateOptionsMenu in onResume, it shows the current name.
        val customer = AppDB.getCustomerById(baseContext, mOrder!!.customerId)
        if (customer != null && !AppString.isEmpty(customer.customerName)) {
            item.title = customer.customerName
        }

        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> onUpPressed()
            // Deletion goes through a confirmation dialog, and its result comes back through
            // onDeleteRecordComfirm or onDeleteRecordCancel.
            R.id.menu_cancel_order -> DeleteRecordDialog.showDialog(fragmentManager, DeleteRecordDialog.RecordType.ORDER, null, mOrder!!.orderId!!)
            R.id.menu_client_details -> {
                val details = Bundle()
                // The customer ID is the only argument passed to CustomerDetailsFragment, which is
                // opened inside MainActivity.
                details.putString(Globals.KEY_CUSTOMER_ID, mOrder!!.customerId)

                if (CRMConfig.getInstance(baseContext).isEnableSmallScreenView) {
                    startActivity(IntentFactory.openActivityWithSpecificFragment(
                            this@OrderEditActivity,
                            MainActivity::class.java,
                            CustomerDetailsFragment::class.java.name, null, details))
                } else {
                    startActivity(IntentFactory.openActivityWithSpecificFragment(
                            this@OrderEditActivity,
                            MainActivity::class.java,
                            CustomerDetailsFragment::class.java.name, null, details))
                }
            }
            R.id.menu_products -> {
                val intent = Intent(this, ProductsActivity::class.java)
                intent.putExtra(Globals.KEY_CUSTOMER_ID, mOrder!!.customerId)
                intent.putExtra(Globals.KEY_ORDER_ID, mOrder!!.orderId)
                // Unlike a list tap, this passes no product ID with EDIT mode.
                intent.putExtra(Globals.KEY_PRODUCT_MODE, ProductsActivity.ProductsMode.EDIT)
                startActivity(intent)
            }
            R.id.menu_submit_order -> {
                // Submission checks run in this order: a type must be chosen, and the order must
                // hold at least one product. For the ORDER, PRODUCTS_RETURN, REVALUATION, EXCHANGE
                // and SALE types (compared ignoring case), no product may lack a quantity. Other
                // types skip the quantity check.
                if (isValidForm()) {
                    if (AppDB.getOrderProductsCount(baseContext, orderID!!) > 0) {
                        // Queried once and reused by each of the type checks below.
                        val hasProductsWithoutQuantity = AppDB.hasProductsWithoutQuantity(baseContext, orderID!!)

                        if (mOrder!!.orderType.equals(MSMOrder.Types.ORDER, true) && hasProductsWithoutQuantity) {
                            Toast.makeText(baseContext, getString(R.string.ui_order_has_products_without_quantity), Toast.LENGTH_SHORT).show()
                            return super.onOptionsItemSelected(item)
                        }

                        if (mOrder!!.orderType.equals(MSMOrder.Types.PRODUCTS_RETURN, true) && hasProductsWithoutQuantity) {
                            Toast.makeText(baseContext, getString(R.string.ui_order_has_products_without_quantity), Toast.LENGTH_SHORT).show()
                            return super.onOptionsItemSelected(item)
                        }

                        if (mOrder!!.orderType.equals(MSMOrder.Types.REVALUATION, true) && hasProductsWithoutQuantity) {
                            Toast.makeText(baseContext, getString(R.string.ui_order_has_products_without_quantity), Toast.LENGTH_SHORT).show()
                            return super.onOptionsItemSelected(item)
                        }

                        if (mOrder!!.orderType.equals(MSMOrder.Types.EXCHANGE, true) && hasProductsWithoutQuantity) {
                            Toast.makeText(baseContext, getString(R.string.ui_order_has_products_without_quantity), Toast.LENGTH_SHORT).show()
                            return super.onOptionsItemSelected(item)
                        }

                        if (mOrder!!.orderType.equals(MSMOrder.Types.SALE, true) && hasProductsWithoutQuantity) {
                            Toast.makeText(baseContext, getString(R.string.ui_order_has_products_without_quantity), Toast.LENGTH_SHORT).show()
                            return super.onOptionsItemSelected(item)
                        }

                        // The confirm dialog is shown only after every check has passed; its
                        // outcome comes back through onSaveSubmitted or onCancelSubmitted.
                        OrderConfirmDialog.showDialog(fragmentManager, orderID!!)
                    } else {
                        Toast.makeText(baseContext, getString(R.string.ui_no_products_added_to_order), Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }

        // Every branch, including the early returns above, ends by handing the item to the base
        // class.
        return super.onOptionsItemSelected(item)
    }


    /**
     * Private methods
     */

    private fun updateListView() {
        // Restarting an existing loader forces a new query on every updateUI call; the first call
        // creates the loader instead.
        if (loaderManager.getLoader<Cursor>(CURSOR_LOADER_PRODUCTS) != null) {
            loaderManager.restartLoader(CURSOR_LOADER_PRODUCTS, null, this)
        } else {
            loaderManager.initLoader(CURSOR_LOADER_PRODUCTS, null, this)
        }
    }

    /**
     * Loader for products
     */

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor>? {
        // The loading view is shown as soon as a loader is created, and onLoadFinished hides it.
        showProgress(true)

        if (id == CURSOR_LOADER_PRODUCTS) {
            // Products are loaded for the ID in orderID, which parseIntentData has set before
            // updateListView runs.
            return OrderDetailsProductsCursorLoader(baseContext, orderID!!)
        }

        return null
    }

    override fun onLoadFinished(loader: Loader<Cursor>, cursor: Cursor) {
        if (loader.id == CURSOR_LOADER_PRODUCTS) {
            // The adapter is cleared first so that a reload replaces the rows instead of appending
            // to them.
            mAdapter!!.clear()

            // Rows are read from first to last. An empty cursor leaves the adapter empty, and
            // showProgress then shows the no-data view.
            cursor.moveToFirst()
            while (!cursor.isAfterLast) {
                mAdapter!!.add(MSMOrderProduct.newInstance(cursor))
                cursor.moveToNext()
            }
        }

        showProgress(false)
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {
        if (loader.id == CURSOR_LOADER_PRODUCTS) {
            // Clears the rows when the loader's data is reset.
            mAdapter!!.clear()
        }
    }

    /**
     * Sets the loading view, then chooses between the list and the no-data view by the adapter
     * count. For example, a count of 0 hides the list and shows no-data even while loading.
     * Exceptions are logged and not passed on.
     */
    private fun showProgress(showProgress: Boolean) {
        try {
            if (showProgress && vList != null && mLoadingView != null) {
                mLoadingView!!.visibility = View.VISIBLE
            }

            if (!showProgress && vList != null && mLoadingView != null) {
                mLoadingView!!.visibility = View.GONE
            }

            if (mAdapter!!.count < 1) {
                vList!!.visibility = View.GONE
                vNoData!!.visibility = View.VISIBLE
            } else {
                vList!!.visibility = View.VISIBLE
                vNoData!!.visibility = View.GONE
            }
        } catch (e: Exception) {
            AppLog.e(e)
            e.printStackTrace()
        }
    }

    private fun orderDetailsUI() {
        // Views are looked up on every call. Both sections use the same text_label id, so each
        // label is found inside its own section view.
        vOrderSection = findViewById<View>(R.id.section_order_details)!!.findViewById<View>(R.id.text_label) as TextView
        vDeliveryDateContainer = findViewById(R.id.container_delivery_date) as LinearLayout
        vTotalNoVatContainer = findViewById(R.id.container_total_no_vat) as LinearLayout
        vTotalContainer = findViewById(R.id.container_total) as LinearLayout
        vDetailsType = findViewById(R.id.order_type) as Spinner
        vDetailsDeliveryDate = findViewById(R.id.order_delivery_date) as TextView
        vDetailsTotalNoVat = findViewById(R.id.text_total_no_vat) as TextView
        vDetailsTotal = findViewById(R.id.text_total) as TextView

        vOrderCommentSection = findViewById<View>(R.id.section_order_comment)!!.findViewById<View>(R.id.text_label) as TextView
        vDetailsComment = findViewById(R.id.text_comment) as EditText

        vOrderSection!!.setText(R.string.content_order_details_section_label)

        // Order type
        typeAdapter = OrderTypes.getInstance(baseContext).getAdapterInMode(OrderTypes.Mode.SELECTION)
        vDetailsType!!.adapter = typeAdapter
        vDetailsType!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                // Each selection saves the entry value as the order type and shows the entry's
                // label as the action bar title.
                updateOrderType(typeAdapter!!.getEntryValue(position))
                actionBar!!.title = (typeAdapter!!.getItem(position)!! as KeyValueArrayAdapter.KeyValue).value
            }

            override fun onNothingSelected(parent: AdapterView<*>) {}
        }

        // Set selected value
        for (i in 0..typeAdapter!!.count - 1) {
            if (typeAdapter!!.getEntryValue(i) == mOrder!!.orderType) {
                vDetailsType!!.setSelection(i)
            }
        }

        // Delivery date
        vDetailsDeliveryDate!!.text = getDeliveryDate(false)
        vDetailsDeliveryDate!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // The picker starts from the current date in year-month-day form with a zero-based
                // month; the chosen date is shown and saved in TimeHelper's short format.
                DialogFactory.getDatePickerDialog(this@OrderEditActivity, getDeliveryDate(true)) { _, year, monthOfYear, dayOfMonth ->
                    vDetailsDeliveryDate!!.text = TimeHelper.getShortDate(year, monthOfYear, dayOfMonth)
                    updateDeliveryDate(TimeHelper.getShortDate(year, monthOfYear, dayOfMonth))
                }.show()
            }
        })

        // Prices
        vDetailsTotalNoVat!!.text = CurrencyHelper.getString(mOrder!!.orderTotalNoVat, mOrder!!.currency, CRMConfig.getInstance(this).isDetailedPricesEnabled)
        vDetailsTotal!!.text = CurrencyHelper.getString(mOrder!!.orderTotal, mOrder!!.currency, CRMConfig.getInstance(this).isDetailedPricesEnabled)

        // Order comment
        vOrderCommentSection!!.setText(R.string.content_order_details_comment)
        vDetailsComment!!.setText(mOrder!!.comment)
        vDetailsComment!!.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun afterTextChanged(s: Editable) {
                // Text that equals the order's current comment is not written back, so setting
                // the stored comment causes no database update.
                if (s.toString() != mOrder!!.comment) {
                    updateComment(s.toString())
                }
            }
        })
    }

    /**
     * Returns the delivery date either for display, through TimeHelper.getShortDate, or for the
     * date picker as year-month-day with a zero-based month and no zero padding.
     */
    internal fun getDeliveryDate(forDatePicker: Boolean): String {
        if (mOrder!!.orderDueDate != null) {
            // The stored due date is cut at ranges 0-4, 5-7 and 8-10 for year, month and day. The
            // month is reduced by 1 to match Calendar's zero-based months, so a stored month of 03
            // becomes 2.
            val year = AppString.cut(mOrder!!.orderDueDate!!, 0, 4).toInt()
            val month = AppString.cut(mOrder!!.orderDueDate!!, 5, 7).toInt() - 1
            val day = AppString.cut(mOrder!!.orderDueDate!!, 8, 10).toInt()
            return if (forDatePicker) year.toString() + "-" + month + "-" + day else TimeHelper.getShortDate(year, month, day)
        } else {
            val calendar = Calendar.getInstance()
            // Without a stored date, the default is today plus the orderDeliveryDateDefault
            // setting, counted in days.
            calendar.add(Calendar.DATE, Settings.getInstance(baseContext).orderDeliveryDateDefault)

            // Move a default date that falls on a weekend to the next Monday
            var addedDates = 0
            // For example, a default of 1 day counted from a Friday lands on Saturday, gets 2 more
            // days and becomes Monday; a Sunday gets 1 more day.
            when (calendar.get(Calendar.DAY_OF_WEEK)) {
                Calendar.SUNDAY -> addedDates = 1
                Calendar.SATURDAY -> addedDates = 2
            }

            calendar.add(Calendar.DATE, addedDates)

            // Calendar.MONTH is already zero-based, which matches the form used for a stored date
            // above.
            return if (forDatePicker) calendar.get(Calendar.YEAR).toString() + "-" + calendar.get(Calendar.MONTH) + "-" + calendar.get(Calendar.DAY_OF_MONTH) else TimeHelper.getShortDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
        }
    }

    /**
     * Saves the type, keeps mOrder in step, then sets the three containers. Degustation keeps the
     * delivery date but hides both totals. Price offer, prices change and sales request hide all
     * three. The other listed types show all three. A type not listed leaves visibility as it was.
     */
    private fun updateOrderType(type: String) {
        // Update order type
        val values = ContentValues()
        values.put(MSMOrder.Columns.ORDER_TYPE, type)
        // The row is matched by orderID, not by mOrder's own ID; the type comparisons below ignore
        // case.
        baseContext.contentResolver.update(MSMOrder.CONTENT_URI, values, MSMOrder.Columns.ORDER_ID + "=?", arrayOf(orderID.toString()))

        mOrder!!.orderType = type

        // Update UI
        if (type.equals(MSMOrder.Types.DEGUSTATION, true)) {
            vDeliveryDateContainer!!.visibility = View.VISIBLE
            vTotalNoVatContainer!!.visibility = View.GONE
            vTotalContainer!!.visibility = View.GONE
        } else if (type.equals(MSMOrder.Types.ORDER, true)) {
            vDeliveryDateContainer!!.visibility = View.VISIBLE
            vTotalNoVatContainer!!.visibility = View.VISIBLE
            vTotalContainer!!.visibility = View.VISIBLE

        } else if (type.equals(MSMOrder.Types.PRICE_OFFER, true)) {
            vDeliveryDateContainer!!.visibility = View.GONE
            vTotalNoVatContainer!!.visibility = View.GONE
            vTotalContainer!!.visibility = View.GONE

        } else if (type.equals(MSMOrder.Types.PRICES_CHANGE, true)) {
            vDeliveryDateContainer!!.visibility = View.GONE
            vTotalNoVatContainer!!.visibility = View.GONE
            vTotalContainer!!.visibility = View.GONE

        } else if (type.equals(MSMOrder.Types.PRODUCTS_RETURN, true)) {
            vDeliveryDateContainer!!.visibility = View.VISIBLE
            vTotalNoVatContainer!!.visibility = View.VISIBLE
            vTotalContainer!!.visibility = View.VISIBLE

        } else if (type.equals(MSMOrder.Types.SALES_REQUEST, true)) {
            vDeliveryDateContainer!!.visibility = View.GONE
            vTotalNoVatContainer!!.visibility = View.GONE
            vTotalContainer!!.visibility = View.GONE

        } else if (type.equals(MSMOrder.Types.TARE_LENDING, true)) {
            vDeliveryDateContainer!!.visibility = View.VISIBLE
            vTotalNoVatContainer!!.visibility = View.VISIBLE
            vTotalContainer!!.visibility = View.VISIBLE

        } else if (type.equals(MSMOrder.Types.TARE_RETURN, true)) {
            vDeliveryDateContainer!!.visibility = View.VISIBLE
            vTotalNoVatContainer!!.visibility = View.VISIBLE
            vTotalContainer!!.visibility = View.VISIBLE

        } else if (type.equals(MSMOrder.Types.REVALUATION, true)) {
            vDeliveryDateContainer!!.visibility = View.VISIBLE
            vTotalNoVatContainer!!.visibility = View.VISIBLE
            vTotalContainer!!.visibility = View.VISIBLE

        } else if (type.equals(MSMOrder.Types.EXCHANGE, true)) {
            vDeliveryDateContainer!!.visibility = View.VISIBLE
            vTotalNoVatContainer!!.visibility = View.VISIBLE
            vTotalContainer!!.visibility = View.VISIBLE

        } else if (type.equals(MSMOrder.Types.SALE, true)) {
            vDeliveryDateContainer!!.visibility = View.VISIBLE
            vTotalNoVatContainer!!.visibility = View.VISIBLE
            vTotalContainer!!.visibility = View.VISIBLE
        }
    }

    /**
     * Writes the picked date, as produced by TimeHelper.getShortDate in the picker callback, to
     * the order row and copies it into mOrder so that getDeliveryDate reads the new value.
     */
    internal fun updateDeliveryDate(date: String) {
        // Update order delivery date
        val values = ContentValues()
        values.put(MSMOrder.Columns.ORDER_DUE_DATE, date)
        baseContext.contentResolver.update(MSMOrder.CONTENT_URI, values, MSMOrder.Columns.ORDER_ID + "=?", arrayOf(orderID.toString()))
        mOrder!!.orderDueDate = date
    }

    /**
     * Called from the comment watcher for each edit that differs from the stored comment, so each
     * keystroke becomes a database update.
     */
    private fun updateComment(comment: String) {
        // Update order comment
        val values = ContentValues()
        values.put(MSMOrder.Columns.COMMENT, comment)
        baseContext.contentResolver.update(MSMOrder.CONTENT_URI, values, MSMOrder.Columns.ORDER_ID + "=?", arrayOf(orderID.toString()))
        mOrder!!.comment = comment
    }

    /**
     * Listener methods
     */

    override fun onDeleteRecordComfirm() {
        // A confirmed delete leaves for MainActivity, while a cancelled one refreshes this screen.
        onUpPressed()
    }

    override fun onDeleteRecordCancel() {
        updateUI()
    }

    /**
     * A submitted order leaves this screen, while a cancelled confirmation loads the order and
     * views again.
     */
    override fun onSaveSubmitted(id: String) {
        onUpPressed()
    }

    override fun onCancelSubmitted() {
        updateUI()
    }

    /**
     * Back pressed
     */

    override fun onBackPressed() {
        // Back does not run the default handling; it always starts MainActivity and finishes this
        // activity.
        onUpPressed()
    }

    private fun onUpPressed() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    /**
     * Static variables
     */

    companion object {
        /**
         * Loader ID shared by updateListView, onCreateLoader and the load callbacks.
         */
        private var CURSOR_LOADER_PRODUCTS = 1

        private val TAG = OrderEditActivity::class.java.simpleName
    }
}
