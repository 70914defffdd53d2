/*
 * Shows the current customer's equipment in a list, lets the user flag discrepancies and type new
 * quantities, and turns the flagged rows into a questionnaire report. A cursor loader fills
 * EquipmentAdapter, and each checkbox or quantity edit in a row is written straight to the
 * equipment table through saveSelectedEquipmentItem. The equipment-discrepancy menu item looks up
 * the questionnaire id and opens the save/send dialog. That dialog's positive callback inserts the
 * report plus one batch of answers built from rows with INVENTORY_DISCREPANCY '1'. When auto-sync
 * is allowed, a send-only sync starts, and its broadcast clears every flag for the customer and
 * reloads the list.
 */
package lt.cyvania.mobilesalesman.fragments

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.LoaderManager
import android.content.BroadcastReceiver
import android.content.ContentProviderOperation
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.Loader
import android.content.OperationApplicationException
import android.database.Cursor
import android.os.Bundle
import android.os.RemoteException
import android.support.v4.content.LocalBroadcastManager
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import com.crashlytics.android.Crashlytics

import lt.cyvania.mobilesalesman.Manager
import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.SyncService
import lt.cyvania.mobilesalesman.classes.abstracts.BaseFragment
import lt.cyvania.mobilesalesman.classes.listeners.OnSaveSendReportListener
import lt.cyvania.mobilesalesman.components.dialogs.SaveSendReportDialog
import lt.cyvania.mobilesalesman.components.factories.DialogFactory
import lt.cyvania.mobilesalesman.data.models.DbModel
import lt.cyvania.mobilesalesman.data.models.MSMCustomer
import lt.cyvania.mobilesalesman.data.models.MSMEquipment
import lt.cyvania.mobilesalesman.data.models.MSMEquipment.Columns
import lt.cyvania.mobilesalesman.data.models.MSMEquipment.Companion.CONTENT_URI
import lt.cyvania.mobilesalesman.data.models.MSMQuestionnaireReport
import lt.cyvania.mobilesalesman.data.models.MSMQuestionnaireReportAnswer
import lt.cyvania.mobilesalesman.data.providers.AppDB
import lt.cyvania.mobilesalesman.helpers.LocationUpdatesHelper
import lt.cyvania.mobilesalesman.helpers.TimeHelper
import lt.cyvania.mobilesalesman.loaders.RelatedEquipmentCursorLoader
import lt.cyvania.mobilesalesman.system.configurations.CRMConfig
import lt.cyvania.mobilesalesman.system.configurations.CRMConfig.Params
import lt.cyvania.utils.AppKeyboard
import lt.cyvania.utils.AppLog

/**
 * Acts as its own loader callback and as the listener for the save/send report dialog, so the
 * dialog reports back into onPositiveSaveSendReportSubmitted on this instance.
 */
class RelatedEquipmentFragment : BaseFragment(), LoaderManager.LoaderCallbacks<Cursor>, OnSaveSendReportListener {

    /**
     * Created in onCreateView and null until then, so the loader callbacks and
     * saveSelectedEquipmentItem rely on the view having been created first.
     */
    var adapter: EquipmentAdapter? = null
        private set

    /**
     * Progress dialog created in onCreate, shown while a send-only sync runs and dismissed by the
     * broadcast receiver.
     */
    private var mAlertDialog: AlertDialog? = null
    /**
     * Set by the menu handler before the report dialog opens and read back when that dialog is
     * confirmed, so the confirm callback depends on this order.
     */
    private var mQuestionnaireId: Long? = null

    private lateinit var mMessageReceiver: BroadcastReceiver

    private var vList: ListView? = null
    private var vNoData: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Captured once here, so the receiver below always clears flags for the customer that was
        // current when the fragment was created.
        val customerId = MSMCustomer.getCurrentCustomerId(activity)
        // Seeds the shared highlight threshold; getView overwrites it from CRMConfig each time a
        // row is bound.
        mCustomerEquipmentLastActionDays = Manager.getInstance()!!.crmConfiguration!!.getInt(Params.CUSTOMER_EQUIPMENT_LAST_ACTION_DAYS)

        mAlertDialog = DialogFactory.getProgressBarDialog(activity, R.string.ui_loading)

        //region Broadcast receiver
        mMessageReceiver = object : BroadcastReceiver() {
            // Runs both for a completed sync and for a sync skipped because of weak signal, so the
            // flags are cleared in either case.
            override fun onReceive(context: Context, intent: Intent) {
                try {
                    val values = ContentValues()
                    // Resets the discrepancy flag on every equipment row of this customer, so rows
                    // that were marked for the report come back unchecked after the sync.
                    values.put(Columns.INVENTORY_DISCREPANCY, "0")
                    activity.contentResolver.update(CONTENT_URI, values,
                            Columns.CUSTOMER_ID + "='" + customerId + "'", null)
                } catch (e: Exception) {
                    // A failed update is only reported to the user; the keyboard, list reload and
                    // dialog dismissal below still run.
                    Toast.makeText(
                            activity,
                            "ERROR: " + e.message,
                            Toast.LENGTH_LONG
                    ).show()
                }

                AppKeyboard.hideSoftKeyboard(activity)
                updateListView()
                // Dismissing a dialog that is not showing has no effect, so a sync broadcast not
                // started from this screen passes through here harmlessly.
                mAlertDialog!!.dismiss()
            }

        }
        //endregion
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_related_list, container, false)

        vNoData = rootView.findViewById<View>(R.id.no_data_related)
        vList = rootView.findViewById<View>(R.id.related_list) as ListView

        // Starts with an empty list that onLoadFinished fills; the resource id 0 is never used
        // because getView inflates its own row layout.
        adapter = EquipmentAdapter(activity, 0, ArrayList())
        vList!!.adapter = adapter

        return rootView
    }

    override fun onResume() {
        super.onResume()

        // Registered only while resumed and removed in onPause, so broadcasts arriving in the
        // background do not touch the list or the dialog.
        val intentFilter = IntentFilter()
        intentFilter.addAction(SyncService.ACTION_SYNC_COMPLETED)
        intentFilter.addAction(SyncService.ACTION_SYNC_NOT_ATTEMPTED_WEAK_SIGNAL)
        LocalBroadcastManager.getInstance(activity.baseContext)
                .registerReceiver(mMessageReceiver, intentFilter)
        // Reloads on every resume so that changes made on other screens show up.
        updateListView()
    }

    override fun onPause() {
        super.onPause()
        LocalBroadcastManager.getInstance(activity.baseContext)
                .unregisterReceiver(mMessageReceiver)
    }

    /**
     * restartLoader discards the old loader and runs a fresh query, while initLoader would reuse
     * an existing loader and its cached cursor, so the choice depends on whether one exists.
     */
    private fun updateListView() {
        if (loaderManager.getLoader<Cursor>(CURSOR_LOADER) != null) {
            loaderManager.restartLoader(CURSOR_LOADER, null, this)
        } else {
            loaderManager.initLoader(CURSOR_LOADER, null, this)
        }
    }

    /**
     * Hides both the list and the empty view until loading finishes; restartLoader also comes
     * through here, so every reload starts hidden.
     */
    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor>? {
        showProgress(true, false)

        if (id == CURSOR_LOADER) {
            return RelatedEquipmentCursorLoader(parent!!.activity, MSMCustomer.getCurrentCustomerId(activity))
        }

        // Any id other than CURSOR_LOADER gets no loader.
        return null
    }

    /**
     * Rebuilds the adapter from scratch on each load; isEmpty stays true for an empty cursor or
     * another loader id, which makes the no-data view appear.
     */
    override fun onLoadFinished(loader: Loader<Cursor>, cursor: Cursor) {
        var isEmpty = true

        if (loader.id == CURSOR_LOADER) {
            adapter!!.clear()

            if (cursor.count > 0) {
                cursor.moveToFirst()
                cursor.moveToFirst()
                // Converts each row to an MSMEquipment model, keeping cursor order.
                while (!cursor.isAfterLast) {
                    adapter!!.add(MSMEquipment.newInstance(cursor))
                    cursor.moveToNext()
                }
                isEmpty = false
            }
        }

        showProgress(false, isEmpty)
    }

    /**
     * Empties the list when the loader's data is reset.
     */
    override fun onLoaderReset(loader: Loader<Cursor>) {
        if (loader.id == CURSOR_LOADER) {
            adapter!!.clear()
        }
    }

    /**
     * True hides both views; false shows the list and, only when isEmpty, the no-data view.
     * Nothing changes before onCreateView has set the views.
     */
    private fun showProgress(showProgress: Boolean, isEmpty: Boolean) {
        try {
            if (showProgress && vList != null && vNoData != null) {
                vList!!.visibility = View.GONE
                vNoData!!.visibility = View.GONE
            }

            if (!showProgress && vList != null && vNoData != null) {
                vList!!.visibility = View.VISIBLE

                if (isEmpty) {
                    vNoData!!.visibility = View.VISIBLE
                }
            }
        } catch (e: Exception) {
            AppLog.e(e)
        }

    }

    /**
     * Each item is shown or hidden according to the CRM configuration flags read through mContext.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        showMenuItem(menu, R.id.menu_new_order, CRMConfig.getInstance(mContext!!).customerDetailsShowMenuNewOrder())
        showMenuItem(menu, R.id.menu_products, CRMConfig.getInstance(mContext!!).customerDetailsShowMenuProducts())
        showMenuItem(menu, R.id.menu_new_questionnaire, CRMConfig.getInstance(mContext!!).customerDetailsShowMenuRegisterInformation())
        showMenuItem(menu, R.id.menu_new_activity, CRMConfig.getInstance(mContext!!).customerDetailsShowMenuNewActivity())
        showMenuItem(menu, R.id.menu_equipment_discrepancy, CRMConfig.getInstance(mContext!!).getBoolean(Params.CUSTOMER_DETAILS_SHOW_EQUIPMENT_TAB))
        showMenuItem(menu, R.id.menu_inventory_submit, CRMConfig.getInstance(mContext!!).isEnabledBlindInventoryCheck() && false)
        showMenuItem(menu, R.id.menu_cash_register, CRMConfig.getInstance(mContext!!).getBoolean(Params.CUSTOMER_DETAILS_SHOW_DEBT_COLLECT_TAB) && false)
    }

    /**
     * Opens the report dialog only when at least one equipment row is flagged and a questionnaire
     * matches the configured type; either failure shows a warning toast and still consumes the
     * click.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menu_equipment_discrepancy -> {
                val customerId = MSMCustomer.getCurrentCustomerId(activity)

                if (!AppDB.hasSelectedEquipmentItems(activity, customerId)) {
                    Toast.makeText(
                            activity.baseContext, getString(R.string.warning_no_selected_equipment_items),
                            Toast.LENGTH_LONG
                    ).show()

                    return true
                }

                // Kept in the field because the dialog's confirm callback needs it later.
                mQuestionnaireId = AppDB.getQuestionnaireIdByType(activity, Manager.getInstance()!!.crmConfiguration!!.getString(Params.EQUIPMENT_ACTIONS_QUESTIONNAIRE_TYPE))

                if (mQuestionnaireId == null) {
                    Toast.makeText(
                            activity.baseContext, getString(R.string.warning_no_selected_equipment_qtnr_defined),
                            Toast.LENGTH_LONG
                    ).show()

                    return true
                }

                SaveSendReportDialog.showDialog(this, fragmentManager, mQuestionnaireId, customerId)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Inserts the report header row, then one batch of answer rows for every equipment row flagged
     * '1', then optionally starts a send-only sync.
     */
    @SuppressLint("StringFormatMatches")
    override fun onPositiveSaveSendReportSubmitted(send: Int, comment: String, fillPlace: Int, emailForward: String, activityId: String) {
        val customerId = MSMCustomer.getCurrentCustomerId(activity)

        val report = MSMQuestionnaireReport()
        report.setSyncRequired(true)

        val questionnaire = AppDB.getQuestionnaire(activity, mQuestionnaireId)

        val reportId: Int
        report.questionnaireId = mQuestionnaireId
        report.customerID = customerId
        report.date = TimeHelper.getNowDate()
        // The stored questionnaire supplies the title and type copied into the report.
        report.title = questionnaire!!.title
        report.type = questionnaire.type
        report.send = send
        report.comment = comment
        report.fillPlace = fillPlace
        report.emailForward = emailForward
        report.location = LocationUpdatesHelper.getInstance(activity).getCurrentLocation()

        val returnUri = activity.contentResolver.insert(MSMQuestionnaireReport.CONTENT_URI, report.contentVals)
        // The provider returns a URI ending in the new row id, so a URI ending in /42 gives 42;
        // this id links every answer to the report.
        reportId = Integer.valueOf(returnUri!!.lastPathSegment)!!

        // Only rows ticked with the checkbox go into the report.
        val selection = Columns.CUSTOMER_ID + "='" + customerId + "' AND " +
                Columns.INVENTORY_DISCREPANCY + "='1'"

        // questionId numbers answers across the whole report, and equipId numbers the flagged
        // items from 1.
        val batch = ArrayList<ContentProviderOperation>()
        var questionId = 0
        var equipId = 0
        val cursor = activity.contentResolver.query(MSMEquipment.CONTENT_URI, arrayOf("*"), selection, null, null)
        // With no flagged rows the loop is skipped, and the report header stays inserted with an
        // empty answer batch.
        if (cursor!!.moveToFirst()) {
            do {
                val equip = MSMEquipment.newInstance(cursor)

                // Pre-increments on each pass but equals 1 only on the first, so the status answer
                // is written once. Trace: item 1 gives status 1, name 2, current 3 and new 4; item
                // 2 starts at 5 and gives 5, 6 and 7.
                if (++questionId == 1) { //-1. Equipment status question
                    val mRepAnswer = MSMQuestionnaireReportAnswer()
                    mRepAnswer.reportID = reportId
                    mRepAnswer.questionID = questionId.toLong()
                    mRepAnswer.questionCode = "CUSTOMER_EQUIPMENT_STATUS"

                    mRepAnswer.questionTitle = getString(R.string.equipment_status_questionnaire_status)
                    mRepAnswer.answerID = 0
                    mRepAnswer.answerCode = "CUSTOMER_EQUIPMENT_STATUS"
                    mRepAnswer.answerTitle = getString(R.string.equipment_status_questionnaire_title)
                    mRepAnswer.comment = ""
                    // Zero-pads to two digits, so 4 becomes 04; values of 100 or more use three
                    // digits.
                    mRepAnswer.sortOrder = String.format("%02d", questionId)

                    batch.addAll(mRepAnswer.getBatch(mContext!!)!!)

                    // Moves past the status question so the first item's name answer takes id 2.
                    questionId++
                }

                //0. Equipment question
                ++equipId
                // Each flagged item adds three answers: its description, its recorded quantity and
                // its new quantity.
                var mRepAnswer = MSMQuestionnaireReportAnswer()
                mRepAnswer.reportID = reportId
                mRepAnswer.questionID = questionId.toLong()
                mRepAnswer.questionCode = "CUSTOMER_EQUIPMENT_" + equipId.toString()

                mRepAnswer.questionTitle = getString(R.string.equipment_status_equipment_name, equipId)
                mRepAnswer.answerID = 0
                mRepAnswer.answerCode = "CUSTOMER_EQUIPMENT_" + equipId.toString()
                // Joins name, barcode and serial with commas, skipping empty parts; an empty
                // barcode with serial S1 gives "name, S1".
                var answerTitle = equip.name
                if (equip.inventoryBarcode!!.isNotEmpty()) {
                    answerTitle = answerTitle + ", " + equip.inventoryBarcode
                }

                if (equip.serialNumber!!.isNotEmpty()) {
                    answerTitle = answerTitle + ", " + equip.serialNumber
                }

                mRepAnswer.answerTitle = answerTitle
                // The comment carries both quantities, so the description answer alone shows the
                // change.
                mRepAnswer.comment = getString(R.string.equipment_status_equipment_comment, equip.quantity, equip.newQuantity)
                mRepAnswer.sortOrder = String.format("%02d", questionId)

                batch.addAll(mRepAnswer.getBatch(mContext!!)!!)


                //1. CRR. quantity question
                questionId++
                mRepAnswer = MSMQuestionnaireReportAnswer()
                mRepAnswer.reportID = reportId
                mRepAnswer.questionID = questionId.toLong()
                mRepAnswer.questionCode = "CUSTOMER_EQUIPMENT_CRR_QTY_" + equipId.toString()

                mRepAnswer.questionTitle = getString(R.string.equipment_status_equipment_crr_qty, equipId)
                mRepAnswer.answerID = 0
                mRepAnswer.answerCode = "CUSTOMER_EQUIPMENT_CRR_QTY_" + equipId.toString()
                mRepAnswer.answerTitle = equip.quantity
                mRepAnswer.comment = ""
                mRepAnswer.sortOrder = String.format("%02d", questionId)

                batch.addAll(mRepAnswer.getBatch(mContext!!)!!)

                //2. New quantity question
                questionId++
                mRepAnswer = MSMQuestionnaireReportAnswer()
                mRepAnswer.reportID = reportId
                mRepAnswer.questionID = questionId.toLong()
                mRepAnswer.questionCode = "CUSTOMER_EQUIPMENT_NEW_QTY_" + equipId.toString()

                mRepAnswer.questionTitle = getString(R.string.equipment_status_equipment_new_qty, equipId)
                mRepAnswer.answerID = 0
                mRepAnswer.answerCode = "CUSTOMER_EQUIPMENT_NEW_QTY_" + equipId.toString()
                mRepAnswer.answerTitle = equip.newQuantity
                mRepAnswer.comment = ""
                mRepAnswer.sortOrder = String.format("%02d", questionId)

                batch.addAll(mRepAnswer.getBatch(mContext!!)!!)
            } while (cursor.moveToNext())
        }

        cursor.close()

        try {
            // All answers are applied in one provider batch, while the header row was inserted
            // separately above.
            activity.contentResolver.applyBatch(DbModel.AUTHORITY, batch)
            // Notifies observers of both report tables so that lists watching them reload.
            activity.contentResolver.notifyChange(MSMQuestionnaireReport.CONTENT_URI, null)
            activity.contentResolver.notifyChange(MSMQuestionnaireReportAnswer.CONTENT_URI, null)

            adapter!!.notifyDataSetChanged()

            AppKeyboard.hideSoftKeyboard(activity, true)
        } catch (e: RemoteException) {
            if (Manager.getInstance()!!.crmConfiguration!!.getBoolean(Params.CRASHLYTICS_CAUGHT_EXCEPTION_STATUS)) {
                Crashlytics.logException(e)
            }

            AppLog.e(e)
            throw RuntimeException("Problem applying batch operation", e)
        } catch (e: OperationApplicationException) {
            if (Manager.getInstance()!!.crmConfiguration!!.getBoolean(Params.CRASHLYTICS_CAUGHT_EXCEPTION_STATUS)) {
                Crashlytics.logException(e)
            }

            AppLog.e(e)
            throw RuntimeException("Problem applying batch operation", e)
        }

        // Without auto-sync the report stays local with sync required set, and the flags remain
        // until a later sync broadcast clears them.
        if (CRMConfig.getInstance(activity.baseContext).canAutoSyncData()) {
            // Show progress dialog; it is dismissed when the sync broadcast arrives.
            mAlertDialog!!.show()

            // Its completion or weak-signal broadcast reaches the receiver, which dismisses the
            // dialog and clears the flags.
            SyncService.startSyncSendOnly(mContext!!, javaClass.name, false)
        }
    }

    override fun onNegativeSaveSendReportSubmitted() {

    }

    /**
     * Writes the flag and new quantity for one row by its _ID, then mirrors them into the
     * adapter's model so later rebinds agree without a reload. doRefresh redraws the list; the
     * text watcher passes false so typing does not rebind rows on each keystroke.
     */
    fun saveSelectedEquipmentItem(position: Int, recId: String?, isChecked: Boolean, newQtyStr: String, doRefresh: Boolean) {
        try {
            val values = ContentValues()
            values.put(Columns.INVENTORY_DISCREPANCY, if (isChecked) "1" else "0")
            values.put(Columns.NEW_QUANTITY, newQtyStr)
            activity.contentResolver.update(CONTENT_URI, values,
                    Columns._ID + "=" + recId, null)

            adapter!!.getItem(position)!!.inventoryDiscrepancy = (if (isChecked) "1" else "0")
            adapter!!.getItem(position)!!.newQuantity = (newQtyStr)

            if (doRefresh) {
                adapter!!.notifyDataSetChanged()
            }
        } catch (e: Exception) {
            Toast.makeText(
                    activity,
                    "ERROR: " + e.message,
                    Toast.LENGTH_LONG
            ).show()
        }

    }

    /**
     * Binds equipment models to rows; the row's checkbox and quantity field write back through
     * saveSelectedEquipmentItem.
     */
    inner class EquipmentAdapter(context: Context, textViewResourceId: Int, items: ArrayList<MSMEquipment>) : ArrayAdapter<MSMEquipment>(context, textViewResourceId, items) {

        init {
            // Sets the fragment's mContext, which the menu and report code read later.
            this@RelatedEquipmentFragment.mContext = context
        }

        private val mInflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        /**
         * Returns null instead of letting exceptions such as a bad position propagate.
         */
        override fun getItem(position: Int): MSMEquipment? {
            try {
                return super.getItem(position)
            } catch (e: Exception) {
                AppLog.e(e)
            }

            return null
        }

        /**
         * Rows are recycled through the ViewHolder kept in the tag, so every field and listener is
         * reset on each bind.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Reload last action days from configuration.
            mCustomerEquipmentLastActionDays = CRMConfig.getInstance(context).customerEquipmentLastActionDays
            val item = getItem(position)
            val recordId = item!!.autoIncrementId.toString()

            val holder: ViewHolder
            val rowView: View
            if (convertView == null) {
                rowView = mInflater.inflate(R.layout.related_list_item_equipment, parent, false)

                holder = ViewHolder()
                holder.vSerialNumber = rowView.findViewById<View>(R.id.text_serial_number) as TextView
                holder.vName = rowView.findViewById<View>(R.id.text_name) as TextView
                holder.vQuantity = rowView.findViewById<View>(R.id.text_quantity) as TextView
                holder.vInventoryBarcode = rowView.findViewById<View>(R.id.text_inventory_barcode) as TextView
                holder.vInventoryType = rowView.findViewById<View>(R.id.text_inventory_type) as TextView
                holder.vInventoryLastActionDate = rowView.findViewById<View>(R.id.text_inventory_action_date) as TextView
                holder.vEquipmentSel = rowView.findViewById<View>(R.id.equipment_item_check) as CheckBox
                holder.vNewQuantity = rowView.findViewById<View>(R.id.edit_new_quantity) as EditText

                rowView.tag = holder
            } else {
                rowView = convertView
                holder = rowView.tag as ViewHolder
            }

            holder.vNewQuantity!!.addTextChangedListener(holder)
            holder.vRecordId = recordId
            holder.vPosition = position

            val equipmentSel = holder.vEquipmentSel
            // The listener is removed before changing isChecked; otherwise setting a recycled
            // row's state would save it to the record that row showed before.
            equipmentSel!!.setOnCheckedChangeListener(null)
            equipmentSel.isChecked = false

            holder.vSerialNumber!!.text = item.serialNumber
            holder.vName!!.text = item.name
            holder.vQuantity!!.text = item.quantity + " (" + item.quantityOld + ")"
            holder.vInventoryBarcode!!.text = item.inventoryBarcode
            holder.vInventoryType!!.text = item.inventoryType

            holder.vInventoryLastActionDate!!.text = TimeHelper.getShortDate(item.lastActionDate!!)
            val diffDays = TimeHelper.getDiffDays(item.lastActionDate!!)
            // Red only when the quantity changed, the last action is within the threshold and the
            // quantity is not 0. For example, quantity 5, old 3, last action 2 days ago and
            // threshold 7 give red; 10 days ago gives the normal background.
            if (item.quantity != item.quantityOld) {
                if (diffDays <= mCustomerEquipmentLastActionDays && Integer.parseInt(item.quantity) != 0) {
                    holder.vInventoryLastActionDate!!.setBackgroundResource(R.color.red)
                } else {
                    holder.vInventoryLastActionDate!!.setBackgroundResource(R.drawable.list_selector_holo_light)
                }
            } else {
                holder.vInventoryLastActionDate!!.setBackgroundResource(R.drawable.list_selector_holo_light)
            }

            equipmentSel.isChecked = item.inventoryDiscrepancy == "1"

            // Flagged rows hide the recorded quantity and show the editable new quantity instead.
            holder.vQuantity!!.visibility = if (item.inventoryDiscrepancy == "1") View.GONE else View.VISIBLE
            holder.vNewQuantity!!.visibility = if (item.inventoryDiscrepancy == "1") View.VISIBLE else View.GONE

            // The watcher is disabled while the stored value is put into the field, so binding
            // does not trigger a database write.
            holder.setActive(false)
            holder.vNewQuantity!!.setText(item.newQuantity)
            holder.setActive(true)

            // Toggling swaps the quantity views and saves with a refresh, using the current text
            // of the quantity field.
            equipmentSel.setOnCheckedChangeListener { _, isChecked ->
                holder.vQuantity!!.visibility = if (isChecked) View.GONE else View.VISIBLE
                holder.vNewQuantity!!.visibility = if (isChecked) View.VISIBLE else View.GONE

                saveSelectedEquipmentItem(position, recordId, isChecked, holder.vNewQuantity!!.text.toString(), true)
            }

            equipmentSel.setOnClickListener { }

            return rowView
        }
    }

    /**
     * Holds one row's views and, as a TextWatcher, saves edits to whichever record the row is
     * currently bound to; getView updates vRecordId and vPosition on each bind.
     */
    private inner class ViewHolder : TextWatcher {
        var vRecordId: String? = null
        var vPosition: Int = 0
        var vSerialNumber: TextView? = null
        var vName: TextView? = null
        var vQuantity: TextView? = null
        var vInventoryBarcode: TextView? = null
        var vInventoryType: TextView? = null
        var vInventoryLastActionDate: TextView? = null
        var vEquipmentSel: CheckBox? = null
        var vNewQuantity: EditText? = null
        /**
         * False while getView fills the field, so only the user's own edits are saved.
         */
        private var vActive: Boolean = false

        internal fun setActive(active: Boolean) {
            vActive = active
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

        }

        override fun afterTextChanged(s: Editable) {
            if (vActive) {
                // Keeps the current checkbox state and passes doRefresh false.
                saveSelectedEquipmentItem(vPosition, vRecordId, vEquipmentSel!!.isChecked, s.toString(), false)
            }
        }
    }

    companion object {

        /**
         * Loader id that the callbacks check to recognise this fragment's loader.
         */
        private var CURSOR_LOADER = 65253

        /**
         * Day threshold for the red highlight, shared by all instances through the companion. It
         * defaults to 7 until onCreate or getView reads the configuration.
         */
        internal var mCustomerEquipmentLastActionDays = 7
    }
}
