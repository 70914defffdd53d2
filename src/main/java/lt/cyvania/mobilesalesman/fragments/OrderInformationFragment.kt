/*
 * Shows one stored order's details in a pane and saves edits to its due date and comment back
 * through the content resolver. onResume reads the order ID from the fragment arguments and calls
 * updateUI. updateUI loads the order, fills the customer detail rows and the order fields, and
 * shows or hides the date and total rows by order type. The date picker and the comment watcher
 * write each change to the provider and then to the cached mOrder, so later reads see the saved
 * value. findViews must run before updateUI, because the lateinit views are only bound there.
 */
package lt.cyvania.mobilesalesman.fragments

import android.app.DatePickerDialog
import android.content.ContentValues
import android.content.res.Configuration
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.DatePicker
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import java.math.BigDecimal
import java.util.Calendar
import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.adapters.DetailsAdapter
import lt.cyvania.mobilesalesman.classes.abstracts.BaseFragment
import lt.cyvania.mobilesalesman.classes.interfaces.DetailsItemInterface
import lt.cyvania.mobilesalesman.classes.interfaces.PaneFragmentInterface
import lt.cyvania.mobilesalesman.components.CustomerDetails
import lt.cyvania.mobilesalesman.components.factories.DialogFactory
import lt.cyvania.mobilesalesman.data.models.MSMOrder
import lt.cyvania.mobilesalesman.data.models.MSMOrder.Types
import lt.cyvania.mobilesalesman.data.models.OrdersView
import lt.cyvania.mobilesalesman.data.providers.AppDB
import lt.cyvania.mobilesalesman.helpers.CurrencyHelper
import lt.cyvania.mobilesalesman.helpers.TimeHelper
import lt.cyvania.mobilesalesman.system.configurations.CRMConfig
import lt.cyvania.mobilesalesman.system.configurations.Globals
import lt.cyvania.mobilesalesman.system.configurations.PaneSizerConfig
import lt.cyvania.mobilesalesman.system.configurations.Settings
import lt.cyvania.utils.AppLog
import lt.cyvania.utils.AppString

/**
 * One-third-width pane. The view fields are bound once per created view, while orderID and mOrder
 * are refreshed on each resume.
 */
class OrderInformationFragment : BaseFragment(), PaneFragmentInterface {
    private lateinit var detailsContainer: LinearLayout
    private var orderID: String? = null
    private var mOrder: MSMOrder? = null
    private lateinit var vTotalNoVatContainer: LinearLayout
    private lateinit var vTotalContainer: LinearLayout
    private lateinit var vDeliveryDateContainer: LinearLayout
    private lateinit var vOrderSection: TextView
    private lateinit var vDetailsType: TextView
    private var vDetailsTypeLabel: TextView? = null
    private lateinit var vDetailsTotalLabel: TextView
    private lateinit var vOrderCommentSection: TextView
    private lateinit var vDetailsComment: EditText
    private lateinit var vDetailsTotalNoVat: TextView
    private var vDetailsTotalNoVatLabel: TextView? = null
    private lateinit var vDetailsTotal: TextView
    private var vDetailsDeliveryDate: TextView? = null
    private var vDetailsDeliveryDateLabel: TextView? = null

    // Delivery date
    val date: String?
        get() {
            // Null when the delivery date row is hidden (GONE for several order types), so callers
            // can tell "no date applies" apart from a shown date.
            var date: String? = null
            if (vDeliveryDateContainer.visibility == View.VISIBLE) {
                date = vDetailsDeliveryDate!!.text.toString()
            }
            return date
        }

    // Panes
    override var type = PaneSizerConfig.ONE_THIRD_PANE_TYPE

    val screenOrientation: Int
        get() {
            // A display whose width equals its height counts as square. updateUI changes no text
            // sizes for square screens.
            val wm = windowManager
            val screen = wm.defaultDisplay
            if (screen.width == screen.height) {
                return Configuration.ORIENTATION_SQUARE
            } else if (screen.width < screen.height) {
                return Configuration.ORIENTATION_PORTRAIT
            } else {
                return Configuration.ORIENTATION_LANDSCAPE
            }
        }

    val windowManager: WindowManager
        get() {
            // Throws if the fragment is not attached to an activity, because of the !! on
            // activity.
            val wmgr = activity!!.windowManager
            return wmgr
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        AppLog.fd(TAG, "onCreateView+++")
        // Inflated without attaching to the container, since the fragment manager adds the
        // returned view itself.
        val rootView = inflater.inflate(R.layout.fragment_order_information, container, false)
        findViews(rootView)
        AppLog.fd(TAG, "onCreateView---")
        return rootView
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The views already exist, so the order is simply reloaded and text sizes are chosen again
        // for the new orientation.
        updateUI()
    }

    private fun findViews(rootView: View) {
        AppLog.fd(TAG, "findViews+++")
        detailsContainer = rootView.findViewById<View>(R.id.container_details) as LinearLayout
        // Section headers share one included layout, so the label is found inside its section
        // container rather than by a unique ID.
        vOrderSection = rootView.findViewById<View>(R.id.section_order_details).findViewById<View>(R.id.text_label) as TextView
        vOrderSection.setText(R.string.content_order_details_section_label)
        vDeliveryDateContainer = rootView.findViewById<View>(R.id.container_delivery_date) as LinearLayout
        vTotalNoVatContainer = rootView.findViewById<View>(R.id.container_total_no_vat) as LinearLayout
        vTotalContainer = rootView.findViewById<View>(R.id.container_total) as LinearLayout

        vDetailsType = rootView.findViewById<View>(R.id.order_type) as TextView
        vDetailsDeliveryDate = rootView.findViewById<View>(R.id.order_delivery_date) as TextView
        vDetailsTotalNoVat = rootView.findViewById<View>(R.id.text_total_no_vat) as TextView
        vDetailsTotal = rootView.findViewById<View>(R.id.text_total) as TextView
        vDetailsTotalLabel = rootView.findViewById<View>(R.id.text_total_label) as TextView

        vOrderCommentSection = rootView.findViewById<View>(R.id.section_order_comment).findViewById<View>(R.id.text_label) as TextView
        vDetailsComment = rootView.findViewById<View>(R.id.text_comment) as EditText
        AppLog.fd(TAG, "findViews---")
    }

    override fun onResume() {
        AppLog.fd(TAG, "onResume+++")
        super.onResume()
        AppLog.d("ORDER_UPDATE onResume()")
        // If the key is missing, orderID keeps its earlier value. On a first resume that is null,
        // and the orderID!! in updateUI then throws into its outer catch, which only logs.
        if (arguments!!.containsKey(Globals.KEY_ORDER_ID)) {
            orderID = arguments!!.getString(Globals.KEY_ORDER_ID)
        }
        updateUI()
        AppLog.fd(TAG, "onResume---")
    }

    fun updateUI() {
        AppLog.fd(TAG, "updateUI+++")
        // Any exception in the outer try stops the remaining steps and is only logged, so the
        // screen may be partly filled.
        try {
            val context = activity!!.baseContext
            mOrder = AppDB.getOrderById(context, orderID!!)

            val detailsItems = CustomerDetails.getCustomerDetails(
                    activity!!,
                    null,
                    mutableListOf(),
                    mOrder!!.customerId!!,
                    ""
            ) as MutableList<DetailsItemInterface>?
            val detailsAdapter = DetailsAdapter(activity!!, 0, detailsItems!!)
            // updateUI runs on every resume and configuration change, so old rows are removed
            // first to avoid duplicates.
            detailsContainer.removeAllViews()
            for (i in 0 until detailsAdapter.count) {
                // Rows are built straight from the adapter and added to a LinearLayout instead of
                // a ListView, with no view reuse.
                val rowView = detailsAdapter.getView(i, null, null)
                detailsContainer.addView(rowView)
            }

            // Runs before the fields are filled. A null order type throws here and skips the rest
            // of updateUI.
            showHideFieldsByOrderType(mOrder!!.orderType)

            vDetailsType.text = OrdersView.getTypeTitle(activity!!.baseContext, mOrder!!.orderType)
            // Both the shown text and the picker's default date come from getDeliveryDate, using
            // the stored due date or today plus the settings default.
            vDetailsDeliveryDate!!.text = getDeliveryDate(false)
            vDetailsDeliveryDate!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // This runs outside updateUI's try, so a parse failure in
                    // getDeliveryDate(true) here is not caught by it.
                    DialogFactory.getDatePickerDialog(activity!!, getDeliveryDate(true)!!, object : DatePickerDialog.OnDateSetListener {
                        override fun onDateSet(datePicker: DatePicker, year: Int, month: Int, dayOfMonth: Int) {
                            // The DatePicker month is zero-based, the same convention
                            // getDeliveryDate uses, so the same getShortDate call formats both.
                            // The label is set and the same string is stored.
                            vDetailsDeliveryDate!!.text = TimeHelper.getShortDate(year, month, dayOfMonth)
                            updateDeliveryDate(TimeHelper.getShortDate(year, month, dayOfMonth))
                        }
                    }).show()
                }
            })

            try {
                var orderTotal = mOrder!!.orderTotalNoVat
                // The no-VAT total is shown as stored. Only the total with VAT below gets the
                // deposit tax added.
                vDetailsTotalNoVat.setText(CurrencyHelper.getString(orderTotal, mOrder!!.currency, CRMConfig.getInstance(activity).isDetailedPricesEnabled))

                orderTotal = mOrder!!.orderTotal
                val depositTax = AppDB.getOrderDepositTax(activity!!.baseContext, orderID!!)
                // Deposit tax is added to the VAT total, e.g. 100.00 plus 0.30 deposit shows as
                // 100.30.
                orderTotal = orderTotal!!.add(depositTax)
                vDetailsTotal.setText(CurrencyHelper.getString(orderTotal, mOrder!!.currency, CRMConfig.getInstance(activity).isDetailedPricesEnabled))
            } catch (e: NullPointerException) {
                AppLog.e("OrderInformationFragment e -> $e")
            }

            vOrderCommentSection.setText(R.string.content_order_details_comment)
            // The text is set before this call's watcher is added, so loading the stored comment
            // does not trigger it.
            vDetailsComment.setText(mOrder!!.comment)
            vDetailsComment.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                }

                override fun afterTextChanged(editable: Editable) {
                    // The text is compared with the order's current comment. Text equal to it is
                    // not written; every other change writes one provider update.
                    if (editable.toString() != mOrder!!.comment) {
                        // Each keystroke that changes the text therefore causes one provider
                        // write.
                        updateComment(editable.toString())
                    }
                }
            })


            // Text sizes change only in landscape (16) or portrait (12). For a square screen they
            // stay as they were.
            if (CRMConfig.getInstance(activity).isEnableSmallScreenView) {
                val screenOrientation = this.screenOrientation
                if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                    vOrderSection.textSize = 16f
                    vDetailsType.textSize = 16f
                    vDetailsDeliveryDate!!.textSize = 16f
                    vDetailsTotalNoVat.textSize = 16f
                    vDetailsTotal.textSize = 16f
                    vOrderCommentSection.textSize = 16f
                    vDetailsComment.textSize = 16f
                    // These three labels are nullable, and safe calls skip any that are null.
                    vDetailsTypeLabel?.textSize = 16f
                    vDetailsDeliveryDateLabel?.textSize = 16f
                    vDetailsTotalNoVatLabel?.textSize = 16f
                    vDetailsTotalLabel.textSize = 16f
                } else if (screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    vOrderSection.textSize = 12f
                    vDetailsType.textSize = 12f
                    vDetailsDeliveryDate!!.textSize = 12f
                    vDetailsTotalNoVat.textSize = 12f
                    vDetailsTotal.textSize = 12f
                    vOrderCommentSection.textSize = 12f
                    vDetailsComment.textSize = 12f
                    vDetailsTypeLabel?.textSize = 12f
                    vDetailsDeliveryDateLabel?.textSize = 12f
                    vDetailsTotalNoVatLabel?.textSize = 12f
                    vDetailsTotalLabel.textSize = 12f
                }
            }
        } catch (e: Exception) {
            AppLog.e(e)
        }
        AppLog.fd(TAG, "updateUI---")
    }

    private fun showHideFieldsByOrderType(type: String?) {
        AppLog.fd(TAG, "showHideFieldsByOrderType+++")
        // Comparisons ignore case, so "order" and "ORDER" both match. A type that matches no
        // branch leaves the three rows as they were, whether from the layout or from an earlier
        // call.
        if (type!!.equals(Types.DEGUSTATION, ignoreCase = true)) {
            vDeliveryDateContainer.visibility = View.VISIBLE
            vTotalNoVatContainer.visibility = View.GONE
            vTotalContainer.visibility = View.GONE

        } else if (type.equals(Types.ORDER, ignoreCase = true)) {
            vDeliveryDateContainer.visibility = View.VISIBLE

            // For the ORDER type only, showing the totals depends on CRM configuration. Every
            // other type has fixed visibility.
            if (CRMConfig.getInstance(activity!!.baseContext).orderDetailsShowTotals()) {
                vTotalNoVatContainer.visibility = View.VISIBLE
                vTotalContainer.visibility = View.VISIBLE
            } else {
                vTotalNoVatContainer.visibility = View.GONE
                vTotalContainer.visibility = View.GONE
            }
        } else if (type.equals(Types.PRICE_OFFER, ignoreCase = true)) {
            vDeliveryDateContainer.visibility = View.GONE
            vTotalNoVatContainer.visibility = View.GONE
            vTotalContainer.visibility = View.GONE

        } else if (type.equals(Types.PRICES_CHANGE, ignoreCase = true)) {
            vDeliveryDateContainer.visibility = View.GONE
            vTotalNoVatContainer.visibility = View.GONE
            vTotalContainer.visibility = View.GONE

        } else if (type.equals(Types.PRODUCTS_RETURN, ignoreCase = true)) {
            vDeliveryDateContainer.visibility = View.VISIBLE
            vTotalNoVatContainer.visibility = View.VISIBLE
            vTotalContainer.visibility = View.VISIBLE

        } else if (type.equals(Types.SALES_REQUEST, ignoreCase = true)) {
            vDeliveryDateContainer.visibility = View.GONE
            vTotalNoVatContainer.visibility = View.GONE
            vTotalContainer.visibility = View.GONE

        } else if (type.equals(Types.TARE_LENDING, ignoreCase = true)) {
            vDeliveryDateContainer.visibility = View.VISIBLE
            vTotalNoVatContainer.visibility = View.VISIBLE
            vTotalContainer.visibility = View.VISIBLE

        } else if (type.equals(Types.TARE_RETURN, ignoreCase = true)) {
            vDeliveryDateContainer.visibility = View.VISIBLE
            vTotalNoVatContainer.visibility = View.VISIBLE
            vTotalContainer.visibility = View.VISIBLE

        } else if (type.equals(Types.REVALUATION, ignoreCase = true)) {
            vDeliveryDateContainer.visibility = View.VISIBLE
            vTotalNoVatContainer.visibility = View.VISIBLE
            vTotalContainer.visibility = View.VISIBLE

        } else if (type.equals(Types.EXCHANGE, ignoreCase = true)) {
            vDeliveryDateContainer.visibility = View.VISIBLE
            vTotalNoVatContainer.visibility = View.VISIBLE
            vTotalContainer.visibility = View.VISIBLE

        } else if (type.equals(Types.SALE, ignoreCase = true)) {
            vDeliveryDateContainer.visibility = View.VISIBLE
            vTotalNoVatContainer.visibility = View.VISIBLE
            vTotalContainer.visibility = View.VISIBLE

        } else if (type.equals(Types.RECORD_PRICES, ignoreCase = true)) {
            vDeliveryDateContainer.visibility = View.GONE
            vTotalNoVatContainer.visibility = View.GONE
            vTotalContainer.visibility = View.GONE

        } else if (type.equals(Types.BLIND_INVENTORY_CHECK, ignoreCase = true)) {
            vDeliveryDateContainer.visibility = View.GONE
            vTotalNoVatContainer.visibility = View.GONE
            vTotalContainer.visibility = View.GONE
        } else if (type.equals(Types.CREDIT, ignoreCase = true)) {
            vDeliveryDateContainer.visibility = View.VISIBLE
            vTotalNoVatContainer.visibility = View.GONE
            vTotalContainer.visibility = View.VISIBLE
            // For CREDIT the remaining total row gets a different label. The no-VAT row is hidden.
            vTotalContainer.findViewById<TextView>(R.id.text_total_label).setText(R.string.content_order_details_total_neautral)
        }
        AppLog.fd(TAG, "showHideFieldsByOrderType---")
    }

    internal fun getDeliveryDate(forDatePicker: Boolean): String? {
        AppLog.fd(TAG, "getDeliveryDate+++")
        if (mOrder!!.orderDueDate != null) {
            // The due date is cut into year, month and day using the ranges 0–4, 5–7 and 8–10.
            // Text that does not parse as numbers throws NumberFormatException.
            val year = Integer.parseInt(AppString.cut(mOrder!!.orderDueDate!!, 0, 4))
            // Calendar months are zero-based
            val month = Integer.parseInt(AppString.cut(mOrder!!.orderDueDate!!, 5, 7)) - 1
            val day = Integer.parseInt(AppString.cut(mOrder!!.orderDueDate!!, 8, 10))
            if (forDatePicker) {
                AppLog.fd(TAG, "getDeliveryDate(1)---")
                // Unpadded, with the month already zero-based, e.g. stored month text "03" and day
                // "05" give "<year>-2-5". The picker dialog receives this string.
                return year.toString() + "-" + month.toString() + "-" + day.toString()
            } else {
                AppLog.fd(TAG, "getDeliveryDate(2)---")
                // Here the month is also zero-based, the same as in the date-set callback, so
                // getShortDate gets one convention from every caller.
                return TimeHelper.getShortDate(year, month, day)
            }
        } else {
            val instance = Calendar.getInstance()
            // With no stored due date, the default is today plus the configured number of days.
            // Calendar also handles month and year rollover.
            instance.add(Calendar.DATE, Settings.getInstance(activity!!.baseContext).orderDeliveryDateDefault)

            if (forDatePicker) {
                AppLog.fd(TAG, "getDeliveryDate(3)---")
                // Calendar.MONTH is zero-based too, so this string follows the same layout as the
                // stored-date branch above.
                return instance.get(Calendar.YEAR).toString() + "-" + instance.get(Calendar.MONTH) + "-" + instance.get(Calendar.DATE)
            } else {
                AppLog.fd(TAG, "getDeliveryDate(4)---")
                return TimeHelper.getShortDate(instance.get(Calendar.YEAR), instance.get(Calendar.MONTH), instance.get(Calendar.DATE))
            }
        }
    }

    internal fun updateDeliveryDate(date: String) {
        val values = ContentValues()
        values.put(MSMOrder.Columns.ORDER_DUE_DATE, date)
        // Only the row whose ORDER_ID equals this order's ID is changed.
        activity!!.baseContext.contentResolver.update(MSMOrder.CONTENT_URI, values, MSMOrder.Columns.ORDER_ID + "=?", arrayOf(mOrder!!.orderId.toString()))
        // The cached order is updated after the write, so a later getDeliveryDate(true) opens the
        // picker on the newly chosen date.
        mOrder!!.orderDueDate = date
    }

    private fun updateComment(comment: String) {
        val values = ContentValues()
        values.put(MSMOrder.Columns.COMMENT, comment)
        // Uses the same ORDER_ID selection as updateDeliveryDate, so only this order's row is
        // changed.
        activity!!.contentResolver.update(MSMOrder.CONTENT_URI, values, MSMOrder.Columns.ORDER_ID + "=?", arrayOf(mOrder!!.orderId.toString()))
        // The cache must match the saved text, because afterTextChanged compares against it to
        // skip writes that change nothing.
        mOrder!!.comment = comment
    }

    /**
     * Callers pass both totals already computed, and they are shown as given, so no deposit tax is
     * added here as it is in updateUI.
     */
    fun updateTotals(orderTotalNoVat: BigDecimal, orderTotalWithVat: BigDecimal) {
        try {
            vDetailsTotalNoVat.setText(CurrencyHelper.getString(orderTotalNoVat, mOrder!!.currency, CRMConfig.getInstance(activity).isDetailedPricesEnabled))
            vDetailsTotal.setText(CurrencyHelper.getString(orderTotalWithVat, mOrder!!.currency, CRMConfig.getInstance(activity).isDetailedPricesEnabled))
        } catch (e: Exception) {
            // Errors are only logged, for example when mOrder is still null because updateUI has
            // not loaded an order yet.
            AppLog.e("ORDER_UPDATE_TOTAL updateTotals e -> $e")
        }

    }

    companion object {
        /**
         * Log tag used by the AppLog.fd entry and exit markers in every traced method.
         */
        private val TAG = OrderInformationFragment::class.java.simpleName

        protected fun getTAG(): String {
            return TAG
        }
    }
}
