/*
 * Shows one stored merchandising report. The report's auto-increment id comes from the fragment
 * arguments, and the report is loaded from AppDB. An expandable list shows the report's products,
 * each with its answers, and a header above it holds the customer details and the summary fields.
 * onCreateView loads the report and builds the adapter, then onResume fills the header through
 * updateUI, so report must be set before getReport or updateUI runs. The options menu opens
 * customer details or a resend dialog, and this fragment handles that dialog's callbacks.
 */
package lt.cyvania.mobilesalesman.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ExpandableListView
import android.widget.TextView

import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.SyncService
import lt.cyvania.mobilesalesman.adapters.MerchandisingReportAdapter
import lt.cyvania.mobilesalesman.classes.abstracts.BaseFragment
import lt.cyvania.mobilesalesman.classes.interfaces.FragmentNavigationInterface
import lt.cyvania.mobilesalesman.classes.listeners.ReportResendListener
import lt.cyvania.mobilesalesman.components.dialogs.ReportResendDialogFragment
import lt.cyvania.mobilesalesman.data.models.MSMMerchandising
import lt.cyvania.mobilesalesman.data.models.MSMMerchandisingAnswer
import lt.cyvania.mobilesalesman.data.models.MSMMerchandisingProduct
import lt.cyvania.mobilesalesman.data.models.MSMReportResend
import lt.cyvania.mobilesalesman.data.providers.AppDB
import lt.cyvania.mobilesalesman.system.configurations.Globals
import lt.cyvania.utils.AppString

class MerchandisingReportFragment : BaseFragment(), FragmentNavigationInterface, ReportResendListener {

    private var vList: ExpandableListView? = null
    private var mAdapter: MerchandisingReportAdapter? = null

    private var vCustomerName: TextView? = null
    private var vCustomerAddress: TextView? = null
    private var vReportStatus: TextView? = null
    private var vReportComment: TextView? = null
    private var vFillPlace: TextView? = null
    private var vEmailForward: TextView? = null
    private var vReportProductsTotal: TextView? = null
    private var vReportProductsChecked: TextView? = null
    private var vReportProductsNotSuitable: TextView? = null

    /**
     * Stays null when the arguments lack the key, and is then passed to AppDB as null.
     */
    private var reportAutoIncrementID: Long? = null
    private var report: MSMMerchandising? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_merchandising_report, container, false)

        // arguments is read without a null check, so the fragment must be created with an
        // arguments bundle.
        if (arguments.containsKey(Globals.KEY_MERCHANDISING_REPORT_AUTOINCREMENT_ID)) {
            reportAutoIncrementID = arguments.getLong(Globals.KEY_MERCHANDISING_REPORT_AUTOINCREMENT_ID)
        }

        vList = view.findViewById(R.id.list_merchandising_products) as ExpandableListView
        // The header is added before setAdapter, and updateUI later finds the header's TextViews
        // through vList.
        vList!!.addHeaderView(inflater.inflate(R.layout.list_header_merchandising_report_details, vList, false))
        // report must be assigned before getReport runs, because getReport reads
        // report!!.merchandisingId and would throw on null.
        report = AppDB.getMerchandisingReportByAutoIncrementId(activity, reportAutoIncrementID)
        mAdapter = MerchandisingReportAdapter(activity, fragmentManager, getReport())
        vList!!.setAdapter(mAdapter)

        return view
    }

    override fun onResume() {
        super.onResume()

        if (arguments.containsKey(Globals.KEY_MERCHANDISING_REPORT_AUTOINCREMENT_ID)) {
            reportAutoIncrementID = arguments.getLong(Globals.KEY_MERCHANDISING_REPORT_AUTOINCREMENT_ID)
        }
        // The report is reloaded only when it is null, so one kept from onCreateView is not read
        // again from the database on each resume.
        if (report == null) report = AppDB.getMerchandisingReportByAutoIncrementId(activity, reportAutoIncrementID)
        activity.actionBar!!.setTitle(R.string.ui_merchandising_report_title)

        updateUI()
    }

    fun updateUI() {
        // The header TextViews are looked up again through vList each time this runs, rather than
        // being cached from onCreateView.
        if (vList == null) vList = view!!.findViewById(R.id.list_merchandising_products) as ExpandableListView
        vCustomerName = vList!!.findViewById(R.id.customer_name) as TextView
        vCustomerAddress = vList!!.findViewById(R.id.customer_address) as TextView
        vReportStatus = vList!!.findViewById(R.id.report_status) as TextView
        vReportComment = vList!!.findViewById(R.id.report_comment) as TextView
        vFillPlace = vList!!.findViewById(R.id.fill_place) as TextView
        vEmailForward = vList!!.findViewById(R.id.email_forward) as TextView
        vReportProductsTotal = vList!!.findViewById(R.id.report_products_total) as TextView
        vReportProductsChecked = vList!!.findViewById(R.id.report_products_checked) as TextView
        vReportProductsNotSuitable = vList!!.findViewById(R.id.report_products_not_suitable) as TextView

        // report must be non-null here, or the first force-unwrap throws.
        vReportStatus!!.text = report!!.getSendStatus(activity.baseContext)
        vReportComment!!.text = report!!.comment
        vFillPlace!!.text = report!!.getFillPlace(activity.baseContext)
        vEmailForward!!.text = report!!.getEmailForward(activity.baseContext)
        val customer = AppDB.getCustomerById(activity, report!!.customerId)
        vCustomerName!!.text = customer!!.customerName
        // An empty address is skipped, so the TextView keeps whatever text it already had.
        if (!AppString.isEmpty(customer.address)) vCustomerAddress!!.text = customer.address
        // -1 marks a count as unset and leaves the TextView's existing text in place;
        // productsTotal 12 shows "12", while -1 writes nothing.
        if (report!!.productsTotal != -1) vReportProductsTotal!!.text = report!!.productsTotal.toString()
        if (report!!.productsChecked != -1) vReportProductsChecked!!.text = report!!.productsChecked.toString()
        if (report!!.productsNotSuitable != -1) vReportProductsNotSuitable!!.text = report!!.productsNotSuitable.toString()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        // Inflate the menu from xml.
        inflater.inflate(R.menu.customer_card_menu, menu)
        // Both menu resources are inflated into the same menu, so the client details item and the
        // resend item appear together.
        inflater.inflate(R.menu.report_resend_menu, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_client_details -> {
                // Create new instance and configure it with arguments.
                val newFragment = CustomerDetailsFragment()
                val bundle = Bundle()
                // Passes the report's customer id under the key that CustomerDetailsFragment is
                // given as its arguments.
                bundle.putString(Globals.KEY_CUSTOMER_ID, report!!.customerId)
                newFragment.arguments = bundle

                // Set new fragment.
                navigationInterface!!.switchContent(newFragment)
            }

            // This fragment is passed as the listener, so the dialog's save and cancel actions
            // come back to onReportResendSaveSubmitted and onReportResendCancelSubmitted.
            R.id.menu_report_resend -> ReportResendDialogFragment.showDialog(this, fragmentManager, reportAutoIncrementID, MSMReportResend.Groups.MERCHANDISING)
        }

        // The superclass result is returned even when an item was handled above.
        return super.onOptionsItemSelected(item)
    }

    override fun goBack() {
        navigationInterface!!.toPreviousFragment()
    }

    override fun goForward() {
        navigationInterface!!.toNextFragment()
    }

    override fun moveUp() {
        navigationInterface!!.toTopFragment()
    }

    override fun onReportResendSaveSubmitted() {
        // Dismiss dialog
        ReportResendDialogFragment.dismissDialog(fragmentManager)

        // Only the save path starts a send-only sync, after the dialog is dismissed; cancel just
        // dismisses.
        SyncService.startSyncSendOnly(activity, javaClass.name, false)
    }

    override fun onReportResendCancelSubmitted() {
        // Dismiss dialog
        ReportResendDialogFragment.dismissDialog(fragmentManager)
    }

    /**
     * Runs one query for the report's products, ordered by PRODUCT_OK ascending, then one answers
     * query per product, ordered by SORT_ORDER. Three products therefore cost four queries. Each
     * query result is force-unwrapped, so a null cursor throws. No matching rows gives an empty
     * list.
     */
    protected fun getReport(): ArrayList<MSMMerchandisingProduct> {
        val products = ArrayList<MSMMerchandisingProduct>()

        val cursor = activity.contentResolver
                .query(MSMMerchandisingProduct.CONTENT_URI, arrayOf("*"), MSMMerchandisingProduct.Columns.MERCHANDISING_ID + "=?", arrayOf("${report!!.merchandisingId}"), MSMMerchandisingProduct.Columns.PRODUCT_OK + " ASC")!!
        if (cursor.moveToFirst()) {
            do {
                val product = MSMMerchandisingProduct.newInstance(cursor)

                // Get answers for current product
                val cursorAnswers = activity.contentResolver
                        .query(MSMMerchandisingAnswer.CONTENT_URI, arrayOf("*"), MSMMerchandisingAnswer.Columns.MERCHANDISING_PRODUCT_ID + "=?", arrayOf("${product.merchandisingProductId}"), MSMMerchandisingAnswer.Columns.SORT_ORDER + " ASC")!!
                if (cursorAnswers.moveToFirst()) {
                    do {
                        product.answers.add(MSMMerchandisingAnswer.newInstance(cursorAnswers))
                    } while (cursorAnswers.moveToNext())
                }
                // Each answers cursor is closed before the next product is read, so at most two
                // cursors are open at once.
                cursorAnswers.close()

                products.add(product)
            } while (cursor.moveToNext())
        }
        // The products cursor is closed only after every product and its answers have been added.
        cursor.close()

        return products
    }
}
