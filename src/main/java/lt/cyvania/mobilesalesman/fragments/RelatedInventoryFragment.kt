/*
 * Shows one customer's inventory as a three-level tree and files it as a questionnaire report. The
 * levels are product categories, then products, then the customer's unsent inventory records, and
 * the tree is rebuilt from the database by loadInventoryData. Users add and delete records through
 * per-node buttons and dialogs that call back into this fragment, and those callbacks patch the
 * affected node in place rather than rebuilding. The submit menu entry sets the questionnaire id
 * and opens a report dialog. Its positive callback writes the report with five answers per record,
 * marks those records sent and starts a send-only sync. The progress dialog shown then is
 * dismissed by the sync-completed receiver, which reloads the tree.
 */
package lt.cyvania.mobilesalesman.fragments

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.ContentProviderOperation
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.OperationApplicationException
import android.database.Cursor
import android.graphics.Typeface
import android.os.Bundle
import android.os.RemoteException
import android.support.v4.content.LocalBroadcastManager
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.crashlytics.android.Crashlytics

import lt.cyvania.mobilesalesman.Manager
import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.SyncService
import lt.cyvania.mobilesalesman.classes.abstracts.BaseFragment
import lt.cyvania.mobilesalesman.classes.listeners.OnSaveInventoryItemListener
import lt.cyvania.mobilesalesman.classes.listeners.OnSaveSendReportListener
import lt.cyvania.mobilesalesman.components.dialogs.EnterInventoryItemDialog
import lt.cyvania.mobilesalesman.components.dialogs.SaveSendReportDialog
import lt.cyvania.mobilesalesman.components.factories.DialogFactory
import lt.cyvania.mobilesalesman.components.treeview.InventoryItems
import lt.cyvania.mobilesalesman.data.models.DbModel
import lt.cyvania.mobilesalesman.data.models.MSMCustomer
import lt.cyvania.mobilesalesman.data.models.MSMEquipment
import lt.cyvania.mobilesalesman.data.models.MSMInventory
import lt.cyvania.mobilesalesman.data.models.MSMProduct
import lt.cyvania.mobilesalesman.data.models.MSMProductCategory
import lt.cyvania.mobilesalesman.data.models.MSMQuestionnaireReport
import lt.cyvania.mobilesalesman.data.models.MSMQuestionnaireReportAnswer
import lt.cyvania.mobilesalesman.data.providers.AppDB
import lt.cyvania.mobilesalesman.data.providers.DataProvider
import lt.cyvania.mobilesalesman.helpers.LocationUpdatesHelper
import lt.cyvania.mobilesalesman.helpers.TimeHelper
import lt.cyvania.mobilesalesman.system.configurations.CRMConfig
import lt.cyvania.mobilesalesman.system.configurations.Globals
import lt.cyvania.utils.AppCursor
import lt.cyvania.utils.AppKeyboard
import lt.cyvania.utils.AppLog
import lt.cyvania.utils.AppString

/**
 * Acts as the listener for both the inventory-item entry dialog and the save/send report dialog,
 * so their positive and negative results land in the on*Submitted methods below.
 */
class RelatedInventoryFragment : BaseFragment(), OnSaveInventoryItemListener, OnSaveSendReportListener {

    /**
     * Root container that receives one inflated first-level view per category. It is cleared at
     * the start of every loadInventoryData call.
     */
    private var mLinearListView: LinearLayout? = null
    /**
     * Customer whose inventory is shown. It is set to an empty string in onCreateView and replaced
     * only when the arguments carry Globals.KEY_CUSTOMER_ID.
     */
    private var mCustomerId: String? = null
    /**
     * Set only when the submit menu entry is chosen. onPositiveSaveSendReportSubmitted reads it
     * later, so the report dialog must be opened through that menu path.
     */
    private var mQuestionnaireId: Long? = null

    /**
     * Position in the customer's extra-info list of the field holding the last inventory check
     * date, or -1 when none matched. updateCustomerLastUpdateDate maps it to a customer column.
     */
    private var mLastInventoryCheckDateFieldIndex: Int = 0
    /**
     * Label that shows the last inventory check date value found by loadInventoryData.
     */
    private var mLastInventoryCheckDate: TextView? = null

    //Progress dialog shown while synchronizing
    private var mAlertDialog: AlertDialog? = null

    /**
     * Shared by every first-level node, so after a rebuild all of them open or all stay closed,
     * according to whichever node was toggled last.
     */
    internal var isFirstViewClick = false
    /**
     * Same as isFirstViewClick but shared by all second-level (product) nodes.
     */
    internal var isSecondViewClick = false

    /**
     * Created in onCreate and registered only between onResume and onPause, so a sync that
     * completes while the fragment is paused is not seen.
     */
    private var mMessageReceiver: BroadcastReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Builds the progress dialog and the sync-completed receiver once per fragment instance.
        // onResume, onPause and the report flow all dereference these two fields.
        super.onCreate(savedInstanceState)
        //PROGRESS BAR ALERT DIALOG
        mAlertDialog = DialogFactory.getProgressBarDialog(activity, R.string.ui_loading)

        // Runs after SyncService reports completion. It resets INVENTORY_DISCREPANCY to "0" on
        // every equipment row of this customer, then reloads the tree so records now marked sent
        // disappear. It also closes the progress dialog opened when the report was submitted.
        mMessageReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                try {
                    val riContentValues = ContentValues()
                    riContentValues.put(MSMEquipment.Columns.INVENTORY_DISCREPANCY, "0")
                    // The customer id is passed as a bound argument. With the default empty id, no
                    // equipment rows match and nothing is changed.
                    activity.contentResolver.update(MSMEquipment.CONTENT_URI, riContentValues, MSMEquipment.Columns.CUSTOMER_ID + "=?", arrayOf("$mCustomerId"))
                } catch (e: Exception) {
                    // An update failure is only reported in a toast. The keyboard, the reload and
                    // the dialog dismissal below still run.
                    Toast.makeText(activity, "ERROR: " + e.message, Toast.LENGTH_LONG).show()

                }

                AppKeyboard.hideSoftKeyboard(activity)
                loadInventoryData()
                mAlertDialog!!.dismiss()
            }
        }
    }

    /**
     * Inflates the layout, resolves the two views that loadInventoryData writes to, reads the
     * customer id, then builds the tree. The view lookups and the id must be set before
     * loadInventoryData runs.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_related_inventory, null, false)
        mLinearListView = view.findViewById<View>(R.id.linear_ListView) as LinearLayout
        mLastInventoryCheckDate = view.findViewById<View>(R.id.text_last_inventory_check_date) as TextView
        // Reset before the lookup in loadInventoryData, which also sets it to -1 first.
        mLastInventoryCheckDateFieldIndex = -1
        mCustomerId = ""
        val arg = arguments
        if (arg != null && arg.containsKey(Globals.KEY_CUSTOMER_ID)) {
            mCustomerId = arg.getString(Globals.KEY_CUSTOMER_ID)
        }
        loadInventoryData()

        return view

    }

    override fun onResume() {
        super.onResume()
        // Listens on the local broadcast bus only for SyncService.ACTION_SYNC_COMPLETED.
        LocalBroadcastManager.getInstance(activity.baseContext).registerReceiver(
                mMessageReceiver,
                IntentFilter(SyncService.ACTION_SYNC_COMPLETED))
    }

    override fun onPause() {
        super.onPause()
        // Unregister since the activity is not visible
        LocalBroadcastManager.getInstance(activity.baseContext).unregisterReceiver(mMessageReceiver)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // Each menu entry is shown or hidden from a CRMConfig flag read for the current context.
        // The inventory submit entry appears only when blind inventory check is enabled.
        showMenuItem(menu, R.id.menu_new_order, CRMConfig.getInstance(mContext!!).customerDetailsShowMenuNewOrder())
        showMenuItem(menu, R.id.menu_products, CRMConfig.getInstance(mContext!!).customerDetailsShowMenuProducts())
        showMenuItem(menu, R.id.menu_new_questionnaire, CRMConfig.getInstance(mContext!!).customerDetailsShowMenuRegisterInformation())
        showMenuItem(menu, R.id.menu_new_activity, CRMConfig.getInstance(mContext!!).customerDetailsShowMenuNewActivity())
        showMenuItem(menu, R.id.menu_equipment_discrepancy, CRMConfig.getInstance(mContext!!).getBoolean(CRMConfig.Params.CUSTOMER_DETAILS_SHOW_EQUIPMENT_TAB) && false)
        showMenuItem(menu, R.id.menu_inventory_submit, CRMConfig.getInstance(mContext!!).isEnabledBlindInventoryCheck())
        showMenuItem(menu, R.id.menu_cash_register, CRMConfig.getInstance(mContext!!).getBoolean(CRMConfig.Params.CUSTOMER_DETAILS_SHOW_DEBT_COLLECT_TAB) && false)
    }

    //METHOD FOR OPTIONS MENU ITEM SELECTION
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handles only the inventory submit entry. Every other entry goes to the base fragment.
        val id = item.itemId
        return when (id) {
            R.id.menu_inventory_submit -> {
                // Resolves the questionnaire used for blind inventory checks from the
                // questionnaire type set in CRMConfig. A null result means no questionnaire of
                // that type is stored.
                mQuestionnaireId = AppDB.getQuestionnaireIdByType(activity, CRMConfig.getInstance(activity).inventoryBlindCheckQuestionnaireType())
                if (mQuestionnaireId == null) {
                    // Returns true so the menu event counts as handled even though no dialog
                    // opens.
                    Toast.makeText(activity.baseContext, getString(R.string.warning_no_selected_inventory_qtnr_defined), Toast.LENGTH_LONG).show()
                    return true
                }

                // The dialog reports back through onPositiveSaveSendReportSubmitted or
                // onNegativeSaveSendReportSubmitted on this fragment.
                SaveSendReportDialog.showDialog(this, fragmentManager, mQuestionnaireId, mCustomerId!!)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Builds the first level. It selects every product category whose path matches the given
     * prefix, sorted by title, and loads each category's products as its children. The result has
     * one InventoryItems per matching category, empty when none match.
     */
    private fun loadTreeData(crrCatPath: String?): ArrayList<InventoryItems> {
        val inventoryItemsList = ArrayList<InventoryItems>()

        var catTitle: String?
        var catPath: String?

        val sortOrder = " ORDER BY " + MSMProductCategory.Columns.CATEGORY_TITLE + " ASC "
        // The bound pattern is the given path followed by a wildcard and a colon. It matches any
        // category path that starts with that prefix and ends with a colon.
        val productCategoriesQuery = "SELECT cat.* FROM product_category cat WHERE " +
                MSMProductCategory.Columns.CATEGORY_PATH + " LIKE ? " + sortOrder
        // The query is a raw SQL statement sent through DataProvider.RAW_CONTENT_URI. Rows are
        // read in the ORDER BY order above.
        var cursor = activity.baseContext.contentResolver.query(DataProvider.RAW_CONTENT_URI, null, productCategoriesQuery, arrayOf("$crrCatPath%:"), null)
        cursor!!.moveToFirst()
        while (!cursor.isAfterLast) {
            catPath = AppCursor.getString(cursor, MSMProductCategory.Columns.CATEGORY_PATH)
            catTitle = AppCursor.getString(cursor, MSMProductCategory.Columns.CATEGORY_TITLE)
            // Each category eagerly loads its products, and each product loads its inventory
            // records. The whole tree is therefore read before any view is inflated.
            inventoryItemsList.add(InventoryItems(catTitle, loadTreeDataProducts(catPath)))
            cursor!!.moveToNext()
        }
        cursor.close()

        return inventoryItemsList
    }

    /**
     * Builds the second level. It takes products whose category path equals the given path
     * exactly, sorted by name, and attaches to each the customer's unsent inventory records that
     * share the product's name.
     */
    private fun loadTreeDataProducts(crrCatPath: String?): ArrayList<InventoryItems.SubCategory> {
        val SubCategoriestList = ArrayList<InventoryItems.SubCategory>()

        var prodTitle: String?

        val sortOrder = " ORDER BY " + MSMProduct.Columns.NAME + " ASC "
        val productNamesQuery = "SELECT  * FROM product WHERE " +
                MSMProduct.Columns.CATEGORY_PATH + " = ? " + sortOrder
        var cursor = activity.baseContext.contentResolver.query(DataProvider.RAW_CONTENT_URI, null, productNamesQuery, arrayOf("$crrCatPath"), null)
        cursor!!.moveToFirst()

        while (!cursor.isAfterLast) {
            prodTitle = AppCursor.getString(cursor, MSMProduct.Columns.NAME)
            // Inventory records are linked to a product by name, not by id. Two products with the
            // same name therefore show the same records.
            val itemsList = loadTreeDataInventoryItems(prodTitle)
            SubCategoriestList.add(InventoryItems.SubCategory(prodTitle!!, itemsList))
            cursor!!.moveToNext()
        }
        cursor.close()

        return SubCategoriestList
    }

    /**
     * Stamps the current date into the customer field that holds the last inventory check. It
     * chooses the column from mLastInventoryCheckDateFieldIndex: indices 0 to 4 map to
     * EXTRA_INFO_VALUE0 to EXTRA_INFO_VALUE4, and only the value is written. Any other index, such
     * as -1 when no field matched, writes the date into EXTRA_INFO_VALUE4. It also writes the
     * localized label into EXTRA_INFO_TITLE4, so the next load can find that field by title.
     */
    private fun updateCustomerLastUpdateDate() {
        val custExtraInfoTitleKey: String
        val custExtraInfoValueKey: String
        var custExtraInfoTitle = ""
        when (mLastInventoryCheckDateFieldIndex) {
            0 -> {
                custExtraInfoTitleKey = ""
                custExtraInfoValueKey = MSMCustomer.Columns.EXTRA_INFO_VALUE0
            }
            1 -> {
                custExtraInfoTitleKey = ""
                custExtraInfoValueKey = MSMCustomer.Columns.EXTRA_INFO_VALUE1
            }
            2 -> {
                custExtraInfoTitleKey = ""
                custExtraInfoValueKey = MSMCustomer.Columns.EXTRA_INFO_VALUE2
            }
            3 -> {
                custExtraInfoTitleKey = ""
                custExtraInfoValueKey = MSMCustomer.Columns.EXTRA_INFO_VALUE3
            }

            4 -> {
                custExtraInfoTitleKey = ""
                custExtraInfoValueKey = MSMCustomer.Columns.EXTRA_INFO_VALUE4
            }

            else -> {
                custExtraInfoTitleKey = MSMCustomer.Columns.EXTRA_INFO_TITLE4
                custExtraInfoValueKey = MSMCustomer.Columns.EXTRA_INFO_VALUE4
                custExtraInfoTitle = activity.baseContext.getString(R.string.ui_last_inventory_check_date_label)

            }
        }

        val lastCheckDateField = TimeHelper.getNowDate()
        // The UPDATE runs as a raw statement through the query path. The returned cursor is moved
        // and closed at once because only the statement's effect matters.
        val strCustomerSql = "update " + MSMCustomer.TABLE_NAME + " set " + custExtraInfoValueKey + " = ? where " + MSMCustomer.Columns.CUSTOMER_ID + " = ? "
        var cursor = activity.baseContext.contentResolver.query(DataProvider.RAW_CONTENT_URI, null, strCustomerSql, arrayOf(lastCheckDateField, mCustomerId!!), null)
        cursor!!.moveToFirst()
        cursor.close()

        // An empty title key means a matched field already has its title, so only the value was
        // updated above.
        if (custExtraInfoTitleKey.isNotEmpty()) {
            val strCustomerValue = "update " + MSMCustomer.TABLE_NAME + " set " + custExtraInfoTitleKey + " = ? where " + MSMCustomer.Columns.CUSTOMER_ID + " = ? "
            cursor = activity.baseContext.contentResolver.query(DataProvider.RAW_CONTENT_URI, null, strCustomerValue, arrayOf(custExtraInfoTitle, mCustomerId!!), null)
            cursor!!.moveToFirst()
            cursor.close()
        }

    }

    /**
     * Builds the third level. It returns this customer's inventory records with the given name,
     * sorted by name, whose status is not MSMInventory.Status.SENT or is NULL. Records already
     * included in a sent report are therefore hidden.
     */
    private fun loadTreeDataInventoryItems(searchName: String?): ArrayList<InventoryItems.SubCategory.ItemList> {
        val itemsList = ArrayList<InventoryItems.SubCategory.ItemList>()

        var id: String?
        var itemName: String?
        var barCode: String?
        var seriesNumber: String?
        var quantity: String?
        var itemComment: String?

        val sortOrder = " ORDER BY " + MSMInventory.Columns.NAME + " ASC "
        // The NULL branch keeps records that never had a status set. A plain inequality alone
        // would skip them, because SQL comparisons with NULL are not true.
        val selectProductsSQL = "SELECT *  FROM " + MSMInventory.TABLE_NAME + " WHERE " +
                MSMInventory.Columns.NAME + " = ?   AND " +
                MSMInventory.Columns.CUSTOMER_ID + " = ?   AND (" +
                MSMInventory.Columns.STATUS + " <> ?        OR " +
                MSMInventory.Columns.STATUS + " IS NULL) " + sortOrder
        var cursor = activity.baseContext.contentResolver.query(DataProvider.RAW_CONTENT_URI, null, selectProductsSQL, arrayOf(searchName!!, mCustomerId!!, MSMInventory.Status.SENT), null)
        cursor!!.moveToFirst()
        while (!cursor.isAfterLast) {
            id = AppCursor.getString(cursor, MSMInventory.Columns._ID)
            itemName = AppCursor.getString(cursor, MSMInventory.Columns.NAME)
            barCode = AppCursor.getString(cursor, MSMInventory.Columns.INVENTORY_BARCODE)
            @Suppress("UNUSED_VARIABLE")
            val itemInType = AppCursor.getString(cursor, MSMInventory.Columns.INVENTORY_TYPE)
            seriesNumber = AppCursor.getString(cursor, MSMInventory.Columns.SERIAL_NUMBER)
            quantity = AppCursor.getString(cursor, MSMInventory.Columns.QUANTITY)
            itemComment = AppCursor.getString(cursor, MSMInventory.Columns.COMMENT)

            // The label is the name followed by " / barcode", " / serial" and " / quantity", each
            // added only when non-empty. Example: name "Fridge", barcode "", serial "S1", quantity
            // "2" gives "Fridge / S1 / 2". onPositiveSaveSubmitted builds labels the same way, so
            // new nodes match loaded ones.
            if (!barCode!!.isEmpty()) {
                itemName += " / $barCode"
            }

            if (!seriesNumber!!.isEmpty()) {
                itemName += " / $seriesNumber"
            }

            if (!quantity!!.isEmpty()) {
                itemName += " / $quantity"
            }

            // The database row id is kept with the label so a later delete can remove the right
            // record.
            itemsList.add(InventoryItems.SubCategory.ItemList(id!!, itemName!!))
            cursor!!.moveToNext()
        }
        cursor.close()

        return itemsList
    }


    /**
     * Shows a category as "name (x/y)", where x is getAllInventoryItemsCount() and y is the node's
     * counts. The label is bold when x is not zero. Example: 3 records and counts 5 give "Name
     * (3/5)" in bold.
     */
    private fun setTopLevelName(tv: TextView, itm: InventoryItems) {

        val firstCountsTmp = itm.getAllInventoryItemsCount()
        var firstCounts = "$firstCountsTmp"

        tv.text = itm.name + " (" + firstCounts + "/" + itm.counts + ")"
        if (firstCounts != "0") {
            // Bold keeps the current typeface family. Normal passes null, which falls back to the
            // default typeface.
            tv.setTypeface(tv.typeface, Typeface.BOLD)
        } else {
            tv.setTypeface(null, Typeface.NORMAL)
        }
    }

    /**
     * Shows a product as "name (n)" with n from subCatCounts, bold when n is not zero.
     */
    private fun setSecondLevelName(tv2: TextView, itm2: InventoryItems.SubCategory) {

        val secondCountsTmp = itm2.subCatCounts
        var secondCounts = "$secondCountsTmp"
        tv2.text = itm2.subCatName + " (" + secondCounts + ")"
        if (secondCounts != "0") {
            tv2.setTypeface(tv2.typeface, Typeface.BOLD)
        } else {
            tv2.setTypeface(null, Typeface.NORMAL)
        }
    }

    /**
     * Rebuilds the whole tree from the database. It first finds and shows the customer's last
     * inventory check date, then inflates a first-level view per category, a second-level view per
     * product and a third-level view per inventory record. Each node's open state starts from the
     * shared flags, and touch listeners toggle it. It runs on first view creation and after each
     * completed sync.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun loadInventoryData() {

        val itemsList: ArrayList<InventoryItems>

        // Clears the previous tree so a reload does not append a second copy.
        mLinearListView!!.removeAllViews()

        mLastInventoryCheckDateFieldIndex = -1
        val customer = AppDB.getCustomerById(activity, mCustomerId)
        // Text shown when the customer has no extra-info field matching the configured key. In
        // that case the index stays -1.
        var lastCheckDateFieldValue: String? = "1999-00-00"
        if (customer != null && customer.extraInfoItems.size > 0) {
            var i = 0

            for (info in customer.extraInfoItems) {
                // The first entry with a non-empty title and a type equal, ignoring case, to the
                // configured last-inventory-check key wins. Its value is shown and its position is
                // kept. Example: if the third entry matches, the index becomes 2.
                if (!AppString.isEmpty(info.title) && info.type.equals(CRMConfig.getInstance(activity).lastInventoryCheckFieldKey(), ignoreCase = true)) {
                    lastCheckDateFieldValue = info.value
                    mLastInventoryCheckDateFieldIndex = i
                    break
                }
                i += 1
            }
        }

        if (mLastInventoryCheckDate != null) {
            mLastInventoryCheckDate!!.text = lastCheckDateFieldValue
        }

        // The tree starts from the category path stored in CRMConfig under
        // TOP_CATEGORY_PATH_ORDER_TYPE_BLIND_INVENTORY_CHECK.
        itemsList = loadTreeData(CRMConfig.getInstance(activity.baseContext).getString(CRMConfig.Params.TOP_CATEGORY_PATH_ORDER_TYPE_BLIND_INVENTORY_CHECK))
        val sortCatSize = itemsList.size

        val count = sortCatSize

        for (i in 0 until count) {

            val inflater = activity.baseContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val view = inflater.inflate(R.layout.inventory_tree_first, null)
            val topLevelTv = view.findViewById<View>(R.id.textViewName) as TextView

            val mFirstLinearLayout = view.findViewById<View>(R.id.linearFirst) as RelativeLayout
            val mImageFirstSelect = view.findViewById<View>(R.id.imageFirstArrow) as ImageView
            val mLinearScrollFirst = view.findViewById<View>(R.id.linear_scroll) as LinearLayout

            // A new node copies the shared flag, so after a rebuild every category opens or stays
            // closed the way the last toggled one was.
            if (!isFirstViewClick) {
                mLinearScrollFirst.visibility = View.GONE
                mImageFirstSelect.setBackgroundResource(R.drawable.ic_navigation_next_item_light)
            } else {
                mLinearScrollFirst.visibility = View.VISIBLE
                mImageFirstSelect.setBackgroundResource(R.drawable.ic_navigation_expand_light)
            }

            mFirstLinearLayout.setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(v: View, event: MotionEvent): Boolean {

                    // Touching a node toggles this node's arrow and child visibility and records
                    // the new state in the shared flag.
                    if (mLinearScrollFirst.visibility != View.VISIBLE) {
                        isFirstViewClick = true
                        mImageFirstSelect.setBackgroundResource(R.drawable.ic_navigation_expand_light)
                        mLinearScrollFirst.visibility = View.VISIBLE
                    } else {
                        isFirstViewClick = false
                        mImageFirstSelect.setBackgroundResource(R.drawable.ic_navigation_next_item_light)
                        mLinearScrollFirst.visibility = View.GONE
                    }

                    // Returning false leaves the touch event unconsumed.
                    return false
                }
            })

            val items = itemsList[i]
            // The label is set from the model before any product views are added under it.
            setTopLevelName(topLevelTv, items)
            //// Loop second level name list

            val subCatSize = itemsList[i].subCategoryList.size

            for (adc in 0 until subCatSize) {
                val inflater = activity.baseContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                val view7 = inflater.inflate(R.layout.inventory_tree_second, null)
                val secondNameTv = view7.findViewById<View>(R.id.textViewTitle) as TextView
                val linearSecondLayout = view7.findViewById<View>(R.id.linearSecond) as RelativeLayout
                val imageSecondSelect = view7.findViewById<View>(R.id.imageSecondArrow) as ImageView
                val addButton = view7.findViewById<View>(R.id.action_add_tree_subnode) as ImageView
                val linearScrollSecond = view7.findViewById<View>(R.id.linear_scroll_third) as LinearLayout


                // The second-level start state comes from the shared isSecondViewClick flag, as
                // for the first level.
                if (!isSecondViewClick) {
                    linearScrollSecond.visibility = View.GONE
                    imageSecondSelect.setBackgroundResource(R.drawable.ic_navigation_next_item_light)
                } else {
                    linearScrollSecond.visibility = View.VISIBLE
                    imageSecondSelect.setBackgroundResource(R.drawable.ic_navigation_expand_light)
                }

                linearSecondLayout.setOnTouchListener(object : View.OnTouchListener {
                    override fun onTouch(v: View, event: MotionEvent): Boolean {

                        if (linearScrollSecond.visibility != View.VISIBLE) {
                            isSecondViewClick = true
                            imageSecondSelect.setBackgroundResource(R.drawable.ic_navigation_expand_light)
                            linearScrollSecond.visibility = View.VISIBLE
                        } else {
                            isSecondViewClick = false
                            imageSecondSelect.setBackgroundResource(R.drawable.ic_navigation_next_item_light)
                            linearScrollSecond.visibility = View.GONE
                        }

                        return false
                    }
                })

                val category = itemsList[i].subCategoryList[adc]
                // Opens the item entry dialog with this product node's views and model. On save
                // the dialog calls onPositiveSaveSubmitted on this fragment, which appends the new
                // record under this same node.
                addButton.setOnClickListener {
                    val fm = activity.fragmentManager
                    EnterInventoryItemDialog.showDialog(fm, linearScrollSecond, imageSecondSelect, topLevelTv, items, secondNameTv, category, this)
                }
                val subCatItem = itemsList[i].subCategoryList[adc]
                setSecondLevelName(secondNameTv, subCatItem)
                //// Loop third level name list
                val nmSize = itemsList[i].subCategoryList[adc].itemListArray.size

                // Builds the record rows with expandUpdateParentNode false, because the loop
                // already set the parent labels and the shared flag set the open state.
                for (nd in 0 until nmSize) {
                    val subCat = itemsList[i].subCategoryList[adc]
                    val itemName = itemsList[i].subCategoryList[adc].itemListArray[nd]
                    addInventoryItemView(linearScrollSecond,
                            topLevelTv,
                            items,
                            secondNameTv,
                            subCat,
                            itemName,
                            imageSecondSelect,
                            false)
                }
                mLinearScrollFirst.addView(view7)
            }
            mLinearListView!!.addView(view)
        }
    }

    /**
     * Inflates one inventory record row under a product node and wires its delete button. When
     * expandUpdateParentNode is true, it also opens the parent node and refreshes both ancestor
     * labels. That path is used for records added after the tree was built.
     */
    private fun addInventoryItemView(linearScroll: LinearLayout,
                                     topParentTv: TextView,
                                     topParentItm: InventoryItems,
                                     secondParentTv: TextView,
                                     secondParentItm: InventoryItems.SubCategory,
                                     item: InventoryItems.SubCategory.ItemList,
                                     parentArrow: ImageView,
                                     expandUpdateParentNode: Boolean) {
        val inflater = activity.baseContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.inventory_tree_third, null)
        val itemNameTv = view.findViewById<View>(R.id.textViewItemName) as TextView
        val itemName = item.itemName
        val itemId = item.itemId
        val deleteButton = view.findViewById<View>(R.id.action_del_tree_subnode) as ImageView
        itemNameTv.text = itemName
        deleteButton.setOnClickListener {
            //ask for confirmation before deleting the inventory item

            val builder = AlertDialog.Builder(activity)
            builder.setMessage(getString(R.string.ui_dialog_inventory_item_del))
            builder.setNegativeButton(getString(R.string.ui_action_negative), null)
            // Deletion happens only on the positive button. The negative button just closes the
            // dialog.
            builder.setPositiveButton(getString(R.string.ui_action_positive)) { dialog, which -> removeInventoryItemView(linearScroll, view, topParentTv, topParentItm, secondParentTv, secondParentItm, itemId) }

            val dialog = builder.create()
            // The dialog stays an application window attached to the activity on every version.
            dialog.window!!.setType(WindowManager.LayoutParams.TYPE_APPLICATION)

            dialog.show()
        }

        linearScroll.addView(view)

        // True only from onPositiveSaveSubmitted, so a freshly added record is visible at once and
        // the counts in the labels are redrawn.
        if (expandUpdateParentNode) {
            parentArrow.setBackgroundResource(R.drawable.ic_navigation_expand_light)
            linearScroll.visibility = View.VISIBLE
            setSecondLevelName(secondParentTv, secondParentItm)
            setTopLevelName(topParentTv, topParentItm)
        }
    }

    /**
     * Deletes the record from the database, removes its row, and redraws both ancestor labels from
     * the model objects passed in. The rest of the tree is left as it is.
     */
    internal fun removeInventoryItemView(parentView: LinearLayout,
                                         itemView: View,
                                         topParentTv: TextView,
                                         topParentItm: InventoryItems,
                                         secondParentTv: TextView,
                                         secondParentItm: InventoryItems.SubCategory,
                                         itemId: String) {

        //database update
        AppDB.delInventory(activity, itemId)
        parentView.removeView(itemView)

        setSecondLevelName(secondParentTv, secondParentItm)
        setTopLevelName(topParentTv, topParentItm)
    }

    /**
     * Called by the entry dialog after the user saves a new record. It stores the record for the
     * current customer and appends a row for it under the product node the dialog was opened from,
     * using the returned id so the row can be deleted later.
     */
    override fun onPositiveSaveSubmitted(parentLayout: LinearLayout,
                                         parentArrow: ImageView,
                                         topParentTv: TextView,
                                         topParentItm: InventoryItems,
                                         secondParentTv: TextView,
                                         parentNode: InventoryItems.SubCategory,
                                         bcode: String,
                                         type: String,
                                         name: String,
                                         sno: String,
                                         qty: String,
                                         comment: String) {
        val currentCatId = AppDB.newInventory(activity, mCustomerId!!, type, name, bcode, sno, qty, comment)

        // Uses the same " / " label scheme as loadTreeDataInventoryItems, so a new row looks like
        // one loaded from the database.
        var newCatName = name
        if (!bcode.isEmpty()) {
            newCatName += " / $bcode"
        }
        if (!sno.isEmpty()) {
            newCatName += " / $sno"
        }
        if (!qty.isEmpty()) {
            newCatName += " / $qty"
        }

        val newItm = InventoryItems.SubCategory.ItemList(currentCatId, newCatName)

        addInventoryItemView(parentLayout,
                topParentTv,
                topParentItm,
                secondParentTv,
                parentNode,
                newItm,
                parentArrow,
                true)
    }

    override fun onNegativeSaveSubmitted() {

    }

    /**
     * Turns the customer's unsent inventory into one questionnaire report and queues it for
     * sending. It inserts the report, adds five answers per record (name, barcode, type, serial
     * number, quantity) in one batch, and stamps the customer's last check date. It then marks
     * those records sent, shows the progress dialog and starts a send-only sync. The
     * sync-completed receiver later dismisses the dialog and reloads the tree.
     */
    override fun onPositiveSaveSendReportSubmitted(send: Int, comment: String, fillPlace: Int, emailForward: String, activityId: String) {
        AppKeyboard.hideSoftKeyboard(activity, true)

        val newReport = MSMQuestionnaireReport()

        // The report is flagged for sync so the send-only service run below picks it up.
        newReport.setSyncRequired(true)

        // Uses the questionnaire chosen in onOptionsItemSelected. Its title and type are copied
        // onto the report.
        val questionary = AppDB.getQuestionnaire(activity, mQuestionnaireId)        //get questionnaire

        newReport.questionnaireId = mQuestionnaireId        //set Questionnaire id
        newReport.customerID = mCustomerId        //set customer id
        newReport.date = TimeHelper.getNowDate()        //set  report date
        newReport.title = questionary!!.title        //set report title
        newReport.type = questionary.type        //report type
        newReport.send = send        //set report send
        newReport.comment = comment        //set report comment
        newReport.fillPlace = fillPlace        //set report fill place
        newReport.emailForward = emailForward        //set report e-mail for forward
        newReport.location = LocationUpdatesHelper.getInstance(activity).getCurrentLocation()        //get current location

        val resultUri = activity.contentResolver.insert(MSMQuestionnaireReport.CONTENT_URI, newReport.contentVals)
        // The new report's id is taken from the last path segment of the inserted row's Uri, and
        // every answer is linked to it.
        val reportId: Int = Integer.valueOf(resultUri!!.lastPathSegment)!!

        // The same unsent-records filter as the tree query. It is reused below to mark exactly
        // these records as sent.
        val selectionFits = MSMInventory.Columns.CUSTOMER_ID + "= ?  AND (" +
                MSMInventory.Columns.STATUS + " <> ?       OR " +
                MSMInventory.Columns.STATUS + " IS NULL) "

        var cursor: Cursor? = null
        val batchOperations = ArrayList<ContentProviderOperation>()

        var i = 0
        cursor = activity.contentResolver.query(MSMInventory.CONTENT_URI, arrayOf("*"), selectionFits, arrayOf(mCustomerId!!, MSMInventory.Status.SENT), null)
        if (cursor!!.moveToFirst()) {
            // j numbers the records for the question-code suffixes. i numbers each answer for
            // question ids and sort order. Example: the first record gets ids 1 to 5 and codes
            // ending in _1. i then steps once more, so the second record gets ids 7 to 11 with
            // codes ending in _2.
            var j = 0
            do {
                val item = MSMInventory.newInstance(cursor)
                i += 1
                j += 1
                val str_j = j.toString()

                var newReportAnswer = MSMQuestionnaireReportAnswer()
                newReportAnswer.setReportID(reportId)        //set report id
                newReportAnswer.setQuestionID(i.toLong())        //set  ID
                newReportAnswer.setQuestionCode("INVENTORY_ITEM_NAME_$str_j")        //set Question code
                newReportAnswer.setQuestionTitle("INVENTORY_ITEM_NAME_$str_j")        //set Question title
                newReportAnswer.setAnswerID(0)        //set  answer id
                newReportAnswer.setAnswerCode("INVENTORY_ITEM_NAME_$str_j")        //set Answer code
                newReportAnswer.setAnswerTitle(item.name)        //set  answer title
                newReportAnswer.setComment(item.inventoryComment)        //set question comment (written answer)
                // Sort order is i padded to two digits, for example 7 gives "07".
                newReportAnswer.setSortOrder(String.format("%02d", i))        //set reportSortOrder

                // Operations are only collected here. Nothing is written until applyBatch runs
                // after the loop.
                batchOperations.addAll(newReportAnswer.getBatch(mContext!!)!!)

                i += 1
                newReportAnswer = MSMQuestionnaireReportAnswer()
                newReportAnswer.setReportID(reportId)        //set report id
                newReportAnswer.setQuestionID(i.toLong())        //set  ID
                newReportAnswer.setQuestionCode("INVENTORY_ITEM_BARCODE_$str_j")        //set Question code
                newReportAnswer.setQuestionTitle("INVENTORY_ITEM_BARCODE_$str_j")        //set Question title
                newReportAnswer.setAnswerID(0)        //set  answer id
                newReportAnswer.setAnswerCode("INVENTORY_ITEM_BARCODE_$str_j")        //set Answer code
                newReportAnswer.setAnswerTitle(item.inventoryBarcode)        //set  answer title
                newReportAnswer.setComment("")        //set question comment (written answer)
                newReportAnswer.setSortOrder(String.format("%02d", i))        //set reportSortOrder

                batchOperations.addAll(newReportAnswer.getBatch(mContext!!)!!)

                i += 1
                newReportAnswer = MSMQuestionnaireReportAnswer()
                newReportAnswer.setReportID(reportId)        //set report id
                newReportAnswer.setQuestionID(i.toLong())        //set  ID
                newReportAnswer.setQuestionCode("INVENTORY_ITEM_TYPE_$str_j")        //set Question code
                newReportAnswer.setQuestionTitle("INVENTORY_ITEM_TYPE_$str_j")        //set Question title
                newReportAnswer.setAnswerID(0)        //set  answer id
                newReportAnswer.setAnswerCode("INVENTORY_ITEM_TYPE_$str_j")        //set Answer code
                newReportAnswer.setAnswerTitle(item.inventoryType)        //set  answer title
                newReportAnswer.setComment("")        //set question comment (written answer)
                newReportAnswer.setSortOrder(String.format("%02d", i))        //set reportSortOrder

                batchOperations.addAll(newReportAnswer.getBatch(mContext!!)!!)

                i += 1
                newReportAnswer = MSMQuestionnaireReportAnswer()
                newReportAnswer.setReportID(reportId)        //set report id
                newReportAnswer.setQuestionID(i.toLong())        //set  ID
                newReportAnswer.setQuestionCode("INVENTORY_ITEM_SERIALNO_$str_j")        //set Question code
                newReportAnswer.setQuestionTitle("INVENTORY_ITEM_SERIALNO_$str_j")        //set Question title
                newReportAnswer.setAnswerID(0)        //set  answer id
                newReportAnswer.setAnswerCode("INVENTORY_ITEM_SERIALNO_$str_j")        //set Answer code
                newReportAnswer.setAnswerTitle(item.serialNumber)        //set  answer title
                newReportAnswer.setComment("")        //set question comment (written answer)
                newReportAnswer.setSortOrder(String.format("%02d", i))        //set reportSortOrder

                batchOperations.addAll(newReportAnswer.getBatch(mContext!!)!!)

                i += 1
                newReportAnswer = MSMQuestionnaireReportAnswer()
                newReportAnswer.setReportID(reportId)        //set report id
                newReportAnswer.setQuestionID(i.toLong())        //set  ID
                newReportAnswer.setQuestionCode("INVENTORY_ITEM_QUANTITY_$str_j")        //set Question code
                newReportAnswer.setQuestionTitle("INVENTORY_ITEM_QUANTITY_$str_j")        //set Question title
                newReportAnswer.setAnswerID(0)        //set  answer id
                newReportAnswer.setAnswerCode("INVENTORY_ITEM_QUANTITY_$str_j")        //set Answer code
                newReportAnswer.setAnswerTitle(item.quantity)        //set  answer title
                newReportAnswer.setComment("")        //set question comment (written answer)
                newReportAnswer.setSortOrder(String.format("%02d", i))        //set reportSortOrder

                batchOperations.addAll(newReportAnswer.getBatch(mContext!!)!!)
                i += 1
            } while (cursor!!.moveToNext())
        }
        // With no unsent records the loop is skipped, and the report is still saved without
        // answers.
        cursor!!.close()

        try {
            // The customer date is stamped only after the batch succeeds. On failure, the
            // exceptions below escape before records are marked sent or a sync starts.
            activity.contentResolver.applyBatch(DbModel.AUTHORITY, batchOperations)
            updateCustomerLastUpdateDate()

        } catch (e: RemoteException) {
            // The caught exception goes to Crashlytics only when
            // CRASHLYTICS_CAUGHT_EXCEPTION_STATUS is enabled. It is always written to AppLog and
            // rethrown unchecked.
            if (Manager.getInstance()!!.crmConfiguration!!.getBoolean(CRMConfig.Params.CRASHLYTICS_CAUGHT_EXCEPTION_STATUS)) {
                Crashlytics.logException(e)
            }
            AppLog.e(e)
            throw RuntimeException("Problem applying batch operation", e)
        } catch (e: OperationApplicationException) {
            if (Manager.getInstance()!!.crmConfiguration!!.getBoolean(CRMConfig.Params.CRASHLYTICS_CAUGHT_EXCEPTION_STATUS)) {
                Crashlytics.logException(e)
            }
            AppLog.e(e)
            throw RuntimeException("Problem applying batch operation", e)
        }

        //update inventory items status
        val itemValues = ContentValues()
        // Marking the records sent removes them from later tree loads and from any later report,
        // because both use the same filter.
        itemValues.put(MSMInventory.Columns.STATUS, MSMInventory.Status.SENT)
        activity.contentResolver.update(MSMInventory.CONTENT_URI, itemValues, selectionFits, arrayOf(mCustomerId!!, MSMInventory.Status.SENT))

        // Closed by mMessageReceiver when SyncService broadcasts completion.
        mAlertDialog!!.show()

        //synchronize with server
        val syncIntent = Intent(activity, SyncService::class.java)
        // MODE_SEND_ONLY asks SyncService to push pending data only.
        syncIntent.putExtra(SyncService.MODE_KEY, SyncService.MODE_SEND_ONLY)
        activity.startService(syncIntent)

    }

    override fun onNegativeSaveSendReportSubmitted() {
        //DO nothing
    }

    /**
     * Holds the fixed tag string for this fragment.
     */
    companion object {

        /**
         * To get Tag string value.
         *
         * @return TAG the string value of simple class name
         */
        val TAG: String = "RelatedInventoryFragment"
    }

}
