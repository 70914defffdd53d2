/*
 * Shows one customer's open debts in a list and lets the user choose debts and spread a collected
 * cash amount over them. The customer id comes from the arguments, and RelatedDebtsCursorLoader
 * fills DebtAdapter in onLoadFinished. Ticking a checkbox goes through saveSelectedDebtItem to
 * MSMDebtItem.updateDebtRecord. The distribute button runs WriteDataToDB, which calls
 * distributeCollectedCashSum off the main thread and then reloads. The cash-register menu item
 * marks records for submit and may start a send-only sync. A SyncService local broadcast, received
 * only between onResume and onPause, then reloads the list and closes the shared progress dialog.
 */
package lt.cyvania.mobilesalesman.fragments

import android.app.Activity
import android.app.AlertDialog
import android.app.LoaderManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.Loader
import android.database.Cursor
import android.graphics.Typeface
import android.os.AsyncTask
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import java.math.BigDecimal

import lt.cyvania.mobilesalesman.Manager
import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.SyncService
import lt.cyvania.mobilesalesman.auth.Auth
import lt.cyvania.mobilesalesman.classes.abstracts.BaseFragment
import lt.cyvania.mobilesalesman.components.factories.DialogFactory
import lt.cyvania.mobilesalesman.data.models.MSMDebtItem
import lt.cyvania.mobilesalesman.helpers.CurrencyHelper
import lt.cyvania.mobilesalesman.loaders.RelatedDebtsCursorLoader
import lt.cyvania.mobilesalesman.system.configurations.CRMConfig
import lt.cyvania.mobilesalesman.system.configurations.Globals
import lt.cyvania.utils.AppKeyboard
import lt.cyvania.utils.AppLog
import lt.cyvania.utils.AppNumber

/**
 * Acts as its own loader callback, so the loader with id CURSOR_LOADER_ORDERS reports straight
 * back into onLoadFinished and onLoaderReset here.
 */
class RelatedDebtCollectionFragment : BaseFragment(), LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Readable from outside but only assigned here; it is created in onCreateView, so it is null
     * before the view exists.
     */
    var adapter: DebtAdapter? = null
        private set
    private var mProgressView: ProgressBar? = null
    private var mList: ListView? = null
    private var mCollectedAmountEdit: EditText? = null
    private var mTotalammountTextView: TextView? = null
    private var mDistributeAction: ImageButton? = null
    /**
     * One progress dialog shared by WriteDataToDB, the cash-register action and the broadcast
     * receiver; whoever shows it relies on a later step to dismiss it.
     */
    private var mAlertDialog: AlertDialog? = null
    /**
     * Amount the user last distributed; an empty string means there is nothing to put back into
     * the edit box after a reload.
     */
    private var mEnteredAmountStr: String? = null
    private var mMessageReceiver: BroadcastReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mEnteredAmountStr = ""
        mAlertDialog = DialogFactory.getProgressBarDialog(activity, R.string.ui_loading)
        // On a sync-completed or weak-signal broadcast, forgets the typed amount, reloads the
        // debts and closes the dialog opened by the cash-register action.
        mMessageReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                AppKeyboard.hideSoftKeyboard(activity)
                mEnteredAmountStr = ""
                updateListView()
                mAlertDialog!!.dismiss()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val bundle = this.arguments
        // The id is only replaced when the argument is present; otherwise the value already held
        // in the companion is kept, and later code dereferences it with !!.
        if (bundle != null && bundle.containsKey(Globals.KEY_CUSTOMER_ID)) {
            mCustomerID = bundle.getString(Globals.KEY_CUSTOMER_ID)
        }

        val view =  inflater.inflate(R.layout.fragment_related_debt_collection, container, false)
        mProgressView = view.findViewById<View>(R.id.loading_spinner) as ProgressBar
        mList = view.findViewById<View>(R.id.fragment_debt_coll_lv) as ListView
        mCollectedAmountEdit = view.findViewById<View>(R.id.order_collected_amount) as EditText
        mTotalammountTextView = view.findViewById<View>(R.id.order_debt_text) as TextView
        mEnteredAmountStr = ""
        mDistributeAction = view.findViewById<View>(R.id.action_distribute_collected_amount) as ImageButton
        mDistributeAction!!.setOnClickListener {
            AppKeyboard.hideSoftKeyboard(activity)
            val enteredAmountStr = mCollectedAmountEdit!!.text.toString()
            // Input that AppNumber.isNumeric rejects only raises a toast; nothing is stored and no
            // task starts.
            if (!AppNumber.isNumeric(enteredAmountStr)) {
                Toast.makeText(activity, "Neteisinga suma!", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }

            // Stored so that onLoadFinished, after the reload the task triggers, shows this amount
            // in the edit box instead of the selected sum.
            mEnteredAmountStr = enteredAmountStr
            WriteDataToDB(activity, mCustomerID!!, enteredAmountStr).execute()
        }
        // Starts empty; rows arrive only through onLoadFinished.
        val items = ArrayList<MSMDebtItem>()
        adapter = DebtAdapter(activity, 0, items)
        mList!!.adapter = adapter
        return view
    }

    override fun onResume() {
        super.onResume()
        val filter = IntentFilter()
        filter.addAction(SyncService.ACTION_SYNC_COMPLETED)
        filter.addAction(SyncService.ACTION_SYNC_NOT_ATTEMPTED_WEAK_SIGNAL)
        // Registered here and removed in onPause, so sync broadcasts are handled only while the
        // fragment is resumed; each resume also reloads so changes made elsewhere appear.
        LocalBroadcastManager.getInstance(this.activity.baseContext).registerReceiver(mMessageReceiver, filter)
        updateListView()
    }

    override fun onPause() {
        super.onPause()
        LocalBroadcastManager.getInstance(this.activity.baseContext).unregisterReceiver(mMessageReceiver)
    }

    private fun updateListView() {
        // initLoader on an existing loader would hand back its old result, so an existing loader
        // is restarted to force a fresh query; the first call creates it.
        val currentLoader = loaderManager.getLoader<Cursor>(CURSOR_LOADER_ORDERS)
        if (currentLoader != null) {
            loaderManager.restartLoader(CURSOR_LOADER_ORDERS, null, this)
        } else {
            loaderManager.initLoader(CURSOR_LOADER_ORDERS, null, this)
        }
    }

    /**
     * Empty state: hides the spinner and shows the no-data label, but leaves the list's visibility
     * as it was.
     */
    private fun showNoDataLabel() {
        view!!.findViewById<View>(R.id.no_data_related_debt_coll).visibility = View.VISIBLE
        mProgressView!!.visibility = View.GONE
    }

    /**
     * Only CURSOR_LOADER_ORDERS is known; any other id gets null.
     */
    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor>? {
        if (id == CURSOR_LOADER_ORDERS) {
            return RelatedDebtsCursorLoader(activity, mCustomerID!!)
        }
        return null
    }

    override fun onLoadFinished(loader: Loader<Cursor>, cursor: Cursor?) {
        if (loader.id == CURSOR_LOADER_ORDERS) {
            // Cleared first so a reload replaces the rows instead of appending duplicates.
            adapter!!.clear()
            if (cursor != null && cursor.count > 0) {
                mProgressView!!.visibility = View.GONE
                view!!.findViewById<View>(R.id.no_data_related_debt_coll).visibility = View.GONE
                mList!!.visibility = View.VISIBLE
                cursor.moveToFirst()
                while (!cursor.isAfterLast) {
                    adapter!!.add(MSMDebtItem.fromCursor(cursor))
                    cursor.moveToNext()
                }

                // This writes the selected sum to both the label and the edit box; the typed
                // amount then overrides only the edit box. Example: selected sum 120.00 and typed
                // 50 give a label of 120.00 and an edit box of 50.
                showCollectedCashAmount(MSMDebtItem.getSelectedDebtSum(mCustomerID))

                if (mEnteredAmountStr!!.isNotEmpty())
                    showCollectedCashAmountEdit(mEnteredAmountStr!!)

            } else {
                // A null cursor and a cursor with zero rows both end here.
                showNoDataLabel()
            }
        }
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {
        adapter!!.clear()
    }

    /**
     * Each item's visibility follows a CRMConfig flag read on every menu preparation.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        showMenuItem(menu, R.id.menu_new_order, CRMConfig.getInstance(mContext!!).customerDetailsShowMenuNewOrder())
        showMenuItem(menu, R.id.menu_products, CRMConfig.getInstance(mContext!!).customerDetailsShowMenuProducts())
        showMenuItem(menu, R.id.menu_new_questionnaire, CRMConfig.getInstance(mContext!!).customerDetailsShowMenuRegisterInformation())
        showMenuItem(menu, R.id.menu_new_activity, CRMConfig.getInstance(mContext!!).customerDetailsShowMenuNewActivity())
        val showEquipmentDiscrepancy = CRMConfig.getInstance(mContext!!).getBoolean(CRMConfig.Params.CUSTOMER_DETAILS_SHOW_EQUIPMENT_TAB)
        showMenuItem(menu, R.id.menu_equipment_discrepancy, showEquipmentDiscrepancy && false) // always hidden
        val showInventorySubmit = CRMConfig.getInstance(mContext!!).isEnabledBlindInventoryCheck
        showMenuItem(menu, R.id.menu_inventory_submit, showInventorySubmit && false) // always hidden
        showMenuItem(menu, R.id.menu_cash_register, CRMConfig.getInstance(mContext!!).getBoolean(CRMConfig.Params.CUSTOMER_DETAILS_SHOW_DEBT_COLLECT_TAB))
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_cash_register -> {
                // compareTo ignores scale, so "0", "0.00" and "0.0" all count as zero and stop the
                // action with a warning.
                val enabled = BigDecimal(MSMDebtItem.getCollectedCashSum(mCustomerID)).compareTo(BigDecimal.ZERO) != 0
                if (!enabled) {
                    Toast.makeText(activity.baseContext, getString(R.string.warning_no_debts_items), Toast.LENGTH_LONG).show()
                    return true
                }
                // Records are marked even when auto-sync is off; only then is no sync started and
                // no dialog shown. When a sync starts, the dialog stays up until the receiver gets
                // a sync broadcast.
                MSMDebtItem.markForSubmitCashCollectedRecords()
                if (CRMConfig.getInstance(activity.baseContext).canAutoSyncData()) {
                    mAlertDialog!!.show()
                    SyncService.startSyncSendOnly(mContext!!, this.javaClass.name, false)
                }
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Called by the row checkbox listener with the position captured when the row was bound.
     */
    fun saveSelectedDebtItem(position: Int, isChecked: Boolean) {
        try {
            val item = adapter!!.getItem(position)
            // The database write comes first; if it throws, the catch shows the message and the
            // in-memory item and the label stay unchanged.
            MSMDebtItem.updateDebtRecord(item!!, isChecked)
            // Dropping the typed amount makes the next reload show the selected sum in the edit
            // box.
            mEnteredAmountStr = ""
            // Update UI
            val itemUpdate: MSMDebtItem = adapter!!.getItem(position)!!
            // Keeps the in-memory item in step with the database, so a recycled row bound later
            // shows the new checkbox state without a reload.
            itemUpdate.isSelectedForCashCollect = isChecked
            showCollectedCashAmount(MSMDebtItem.getSelectedDebtSum(mCustomerID))
        } catch (ex: Exception) {
            Toast.makeText(activity, "ERROR: " + ex.message, Toast.LENGTH_LONG).show()
        }

    }

    /**
     * The label reads "title amount currency", and the edit box is overwritten with the same
     * amount.
     */
    fun showCollectedCashAmount(amntStr: String) {
        val totalTextView = mTotalammountTextView!!
        val titleStr = resources.getString(R.string.order_selected_items_amount_label)
        totalTextView.text = "$titleStr $amntStr ${Auth.getInstance(activity).currCode}"
        showCollectedCashAmountEdit(amntStr)
    }

    fun showCollectedCashAmountEdit(amntStr: String) {
        mCollectedAmountEdit!!.setText("$amntStr")
    }

    /**
     * Inner class, so it reaches the fragment's context, configuration and saveSelectedDebtItem.
     */
    inner class DebtAdapter(context: Context, textViewResourceId: Int, items: ArrayList<MSMDebtItem>) : ArrayAdapter<MSMDebtItem>(context, textViewResourceId, items) {
        private val mInflater = context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        /**
         * An out-of-range or failing lookup is logged and turned into null; callers use !!, so a
         * bad position still fails at the call site.
         */
        override fun getItem(position: Int): MSMDebtItem? {
            return try {
                super.getItem(position)
            } catch (e: Exception) {
                AppLog.e(e)
                null
            }
        }

        /**
         * Rows are recycled through the ViewHolder in the row's tag, so every visual property is
         * set on each bind, not only on inflation.
         */
        override fun getView(position: Int, view: View?, parentView: ViewGroup): View {

            val item = getItem(position)
            val id = item!!.autoIncrementId.toString()
            val rowView: View
            val holder: ViewHolder
            if (view == null) {
                rowView = mInflater.inflate(R.layout.related_debt_collection_list_item, parentView, false)
                holder = ViewHolder()
                holder.dateText = rowView.findViewById<View>(R.id.debt_data) as TextView
                holder.payDueDatesText = rowView.findViewById<View>(R.id.pay_due_dates) as TextView
                holder.orderNumberText = rowView.findViewById<View>(R.id.debt_order_number) as TextView
                holder.amountText = rowView.findViewById<View>(R.id.debt_amount) as TextView
                holder.amountCollectedText = rowView.findViewById<View>(R.id.debt_collected_text) as TextView
                holder.totalAmountCollectedText = rowView.findViewById<View>(R.id.debt_total_collected_text) as TextView
                holder.orderCheckBox = rowView.findViewById<View>(R.id.debt_order_check) as CheckBox

                // Checkbox visibility is decided only when a row is inflated, from
                // DEBT_CALCULATIONS.
                val config = Manager.getInstance()!!.crmConfiguration
                val showCalcs = config!!.getBoolean(CRMConfig.Params.DEBT_CALCULATIONS)
                if (!showCalcs) holder.orderCheckBox!!.visibility = View.GONE
                rowView.tag = holder
            } else {
                rowView = view
                holder = view.tag as ViewHolder
            }

            // Both branches set a colour, because a recycled row may still carry the green
            // background of an earlier item.
            if (item.hasLog()) {
                rowView.setBackgroundColor(mContext!!.resources.getColor(R.color.activity_green_alpha))
            } else {
                rowView.setBackgroundColor(mContext!!.resources.getColor(smDefaultBackgroundColor))
            }
            // Detaching the listener before setting isChecked stops a recycled row from firing
            // saveSelectedDebtItem with the previous item's position.
            holder.orderCheckBox!!.setOnCheckedChangeListener(null)
            holder.orderCheckBox!!.isChecked = item.isSelectedForCashCollect
            var data: String? = item.orderDeliveryDate
            if (data != null) {
                // keep only the date part before the first space
                data = data.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.firstOrNull()
            }
            // Example: "A B" keeps "A"; a null or empty value ends as "-", since the empty piece
            // is dropped and firstOrNull returns null.
            holder.dateText!!.text = data ?: "-"
            val orderNo = item.getInvoiceNo(context)
            holder.orderNumberText!!.text = orderNo
            holder.amountText!!.text = CurrencyHelper.getString(item.debtAmount, Auth.getInstance(context).currCode, CRMConfig.getInstance(activity).isDetailedPricesEnabled)
            holder.totalAmountCollectedText!!.text = CurrencyHelper.getString(item.debtTotalAmount, Auth.getInstance(context).currCode, CRMConfig.getInstance(activity).isDetailedPricesEnabled)
            holder.payDueDatesText!!.text = item.orderPayDueDate() + " / " + item.debtOverdueDays()
            // Overdue amounts are red and bold; the else branch resets both for recycled rows.
            if (item.isDebtOverdue) {
                holder.amountText!!.setTextColor(context.resources.getColor(R.color.red))
                holder.amountText!!.setTypeface(null, Typeface.BOLD)
            } else {
                holder.amountText!!.setTextColor(context.resources.getColor(R.color.ms_dark_grey))
                holder.amountText!!.setTypeface(null, Typeface.NORMAL)
            }
            holder.amountCollectedText!!.text = CurrencyHelper.getString(item.debtCollectedAmount, Auth.getInstance(context).currCode, CRMConfig.getInstance(activity).isDetailedPricesEnabled)

            val crmConfiguration = Manager.getInstance()!!.crmConfiguration
            val canUse = crmConfiguration!!.getBoolean(CRMConfig.Params.DEBT_CALCULATIONS)
            // A listener is attached only when DEBT_CALCULATIONS is on; with it off, the listener
            // cleared above stays cleared.
            if (canUse) {
                holder.orderCheckBox!!.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                    override fun onCheckedChanged(compoundButton: CompoundButton, isChecked: Boolean) {
                        this@RelatedDebtCollectionFragment.saveSelectedDebtItem(position, isChecked)
                    }
                })

                holder.orderCheckBox!!.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {

                    }
                })
            }

            return rowView
        }

        /**
         * Row view references, filled once when the row layout is inflated.
         */
        private inner class ViewHolder {
            var orderCheckBox: CheckBox? = null
            var dateText: TextView? = null
            var orderNumberText: TextView? = null
            var amountText: TextView? = null
            var amountCollectedText: TextView? = null
            var totalAmountCollectedText: TextView? = null
            var payDueDatesText: TextView? = null
        }
    }

    /**
     * Helper async task to write data to Database
     */
    private inner class WriteDataToDB(
            private val mContext: Context,
            private val mCustomerId: String,
            private val mAmountStr: String
    ) : AsyncTask<Void, Void, Int>() {
        /**
         * Result codes returned by doInBackground and checked in onPostExecute.
         */
        private var RESULT_OK = 0
        private val RESULT_ERROR = 1
        private var mErrorStr: String? = null
        /**
         * Maps each debt's autoIncrementId, as text, to the amount given to it; it stays null when
         * the distribution throws.
         */
        private var mDistributedSums: HashMap<String, String>? = null

        override fun onPreExecute() {
            mAlertDialog!!.show()
        }

        /**
         * Runs off the main thread; an exception's message is kept in mErrorStr for the toast in
         * onPostExecute.
         */
        override fun doInBackground(vararg params: Void): Int? {
            mErrorStr = ""
            try {
                mDistributedSums = MSMDebtItem.distributeCollectedCashSum(mCustomerId, mAmountStr)
            } catch (ex: Exception) {
                mErrorStr = ex.message
                return RESULT_ERROR
            }

            return RESULT_OK
        }

        /**
         * Runs on the main thread; it starts a reload, puts the typed amount back and closes the
         * dialog before reporting any error.
         */
        override fun onPostExecute(result: Int?) {
            updateListView()
            showCollectedCashAmountEdit(mAmountStr)
            mAlertDialog!!.dismiss()
            if (result != RESULT_OK) {
                Toast.makeText(mContext, "ERROR: $mErrorStr", Toast.LENGTH_LONG).show()
            }

            // Patches the items still in the adapter, since the reload above completes later and
            // then replaces them. Example: map {"7": "30.00"} with rows 7 and 9 gives row 7 30.00,
            // row 9 zero, and both unchecked.
            if (mDistributedSums != null) {
                val count = adapter!!.count
                for (i in 0 until count) {
                    val id = adapter!!.getItem(i)!!.autoIncrementId.toString()
                    if (mDistributedSums!!.containsKey(id)) {
                        val dumpDebtAmntStr = mDistributedSums!![id]
                        adapter!!.getItem(i)!!.debtCollectedAmount = BigDecimal(dumpDebtAmntStr)
                    } else {
                        adapter!!.getItem(i)!!.debtCollectedAmount = BigDecimal.ZERO
                    }
                    adapter!!.getItem(i)!!.isSelectedForCashCollect = false
                }
            }
        }
    }

    companion object {

        val TAG = "RelatedDebtCollectionFragment"

        /**
         * Kept in the companion, so one customer id is shared by every instance of this fragment.
         */
        protected var mCustomerID: String? = null
        /**
         * Loader id used by updateListView, onCreateLoader and onLoadFinished.
         */
        private var CURSOR_LOADER_ORDERS = 1

        /**
         * A colour resource id, not a colour value; getView resolves it with getColor.
         */
        private var smDefaultBackgroundColor = android.R.color.transparent

    }
}
