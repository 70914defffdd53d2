/*
 * Collects competitor shelf and sale prices for one customer's questionnaire and stores them as a
 * questionnaire report with its answers. Three cascading spinners (competitor, category, type) sit
 * in a list header, each loaded from AppDB and each starting with a placeholder at position 0.
 * Picking a type shows the footer button, which appends product rows to the adapter. The
 * next-question and save menu items turn the current selection and rows into a
 * VolfasQuestionnaireDataModel kept in finalList. Once the save/send dialog is confirmed, every
 * entry in finalList is written through the content provider and a send-only sync is started.
 */
package lt.cyvania.mobilesalesman.activities

import android.app.AlertDialog
import android.content.Context
import android.content.ContentProviderOperation
import android.content.OperationApplicationException
import android.os.Bundle
import android.os.RemoteException
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import com.crashlytics.android.Crashlytics

import lt.cyvania.mobilesalesman.Manager
import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.SyncService
import lt.cyvania.mobilesalesman.adapters.VolfasQuestionnaireAdapter
import lt.cyvania.mobilesalesman.adapters.items.VolfasQuestionnaireItem
import lt.cyvania.mobilesalesman.classes.abstracts.BaseActivity
import lt.cyvania.mobilesalesman.classes.listeners.OnSaveSendReportListener
import lt.cyvania.mobilesalesman.components.dialogs.SaveSendReportDialog
import lt.cyvania.mobilesalesman.data.models.CustomersView
import lt.cyvania.mobilesalesman.data.models.DbModel
import lt.cyvania.mobilesalesman.data.models.MSMCompetitor
import lt.cyvania.mobilesalesman.data.models.MSMQuestionnaire
import lt.cyvania.mobilesalesman.data.models.MSMQuestionnaireReport
import lt.cyvania.mobilesalesman.data.models.MSMQuestionnaireReportAnswer
import lt.cyvania.mobilesalesman.data.models.VolfasQuestionnaireDataModel
import lt.cyvania.mobilesalesman.data.providers.AppDB
import lt.cyvania.mobilesalesman.helpers.LocationUpdatesHelper
import lt.cyvania.mobilesalesman.helpers.TimeHelper
import lt.cyvania.mobilesalesman.system.configurations.CRMConfig
import lt.cyvania.utils.AppLog
import lt.cyvania.utils.AppNetwork

class VolfasQuestionActivity: BaseActivity(), OnSaveSendReportListener {

    /**
     * Question-code prefixes and question titles attached to each stored answer; the save code
     * builds the final codes by appending a group index or a running counter to the prefixes.
     */
    companion object {
        private var VOLFAS_COMPETITOR = "VOLFAS_COMPETITORS_QUESTIONS_COMPETITOR_"
        private var VOLFAS_CATEGORY = "VOLFAS_COMPETITORS_QUESTIONS_CATEGORY_"
        private var VOLFAS_TYPE = "VOLFAS_COMPETITORS_QUESTIONS_TYPE_"
        private var VOLFAS_PRODUCT = "VOLFAS_COMPETITORS_QUESTIONS_PRODUCT_"
        private var VOLFAS_SHELF = "VOLFAS_COMPETITORS_QUESTIONS_SHELF_PRICE_"
        private var VOLFAS_SALE = "VOLFAS_COMPETITORS_QUESTIONS_SALE_PRICE_"

        private var VOLFAS_TITLE_COMPETITOR = "Konkurentas:"
        private var VOLFAS_TITLE_CATEGORY = "Kategorija:"
        private var VOLFAS_TITLE_TIPE = "Tipas:"
        private var VOLFAS_TITLE_PRODUCT = "Produktas:"
        private var VOLFAS_TITLE_SHELF = "Lentynos kaina:"
        private var VOLFAS_TITLE_SALE = "Akcijos kaina:"
    }

    override fun getCompanyContentView(): Int? {
        return R.layout.volfas_question_activity
    }

    private var mCustomerId: String? = null
    private var mQuestionnaireId: Long? = null
    private var mQuestionnaire_type: String? = null
    private var mQuestionnaire_seq: String? = null
    private var mQuestionnaire_title: String? = null
    private var mAdapter: VolfasQuestionnaireAdapter? = null

    private var vCustomerName: TextView? = null
    private var vCustomerAddress: TextView? = null

    private var competitor: Spinner? = null
    private var category: Spinner? = null
    private var type: Spinner? = null

    private var header: View? = null
    private var header2: View? = null

    private var footer: View? = null

    /**
     * Every competitor row from AppDB, loaded in onCreate before setViews, because seperateData
     * reads it to fill the competitor spinner.
     */
    private var mCompetitors = ArrayList<MSMCompetitor>()
    /**
     * Distinct competitor names with the placeholder at index 0, so a spinner position is also an
     * index into this list.
     */
    private val dCompetitors = ArrayList<String>()
    private var dCategory = ArrayList<String>()
    private var dType = ArrayList<String>()
    private var dProduct = ArrayList<String>()

    private var header_category: TextView? = null
    private var header_type: TextView? = null

    private var addProduct: Button? = null

    private var lv: ListView? = null

    /**
     * Rows shown by the adapter; the footer button appends empty items here.
     */
    private val productsList = ArrayList<VolfasQuestionnaireItem>()

    /**
     * One model per completed competitor/category/type group; onPositiveSaveSendReportSubmitted
     * writes out every entry.
     */
    private val finalList = ArrayList<VolfasQuestionnaireDataModel>()

    /**
     * The model added by the last save press, kept so that pressing save again replaces it in
     * finalList instead of adding a second copy.
     */
    private var pendingSaveModel: VolfasQuestionnaireDataModel? = null

    private var context: Context? = null

    private var dataAdapter2: ArrayAdapter<String>? = null
    private var dataAdapter3: ArrayAdapter<String>? = null

    /**
     * QuestionCount becomes the questionID of every answer and grows by one per next-question
     * press; AnswerCount is the running sort order across all answers; categoryCount numbers
     * product answers across all groups. None of them is reset during a submit.
     */
    private var QuestionCount = 1
    private var AnswerCount = 1
    private var categoryCount = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must run before setViews, because seperateData there builds the competitor list from
        // mCompetitors.
        mCompetitors = AppDB.getCompetitors(aContext!!)

        context = this

        // Inflates the header and footer, wires the spinners and assigns lv, so it has to come
        // before lv is used below.
        setViews()

        mAdapter = VolfasQuestionnaireAdapter(aContext!!, productsList, null)

        // Headers and footer are added before the adapter is set; older Android versions reject
        // addHeaderView after setAdapter. header2 (customer details) is added first, so it sits
        // above the spinners.
        lv!!.addHeaderView(header2)
        lv!!.addHeaderView(header)
        lv!!.addFooterView(footer)

        lv!!.adapter = mAdapter

        // Every extra is optional; a missing one leaves the field null, and a null mCustomerId
        // makes the customer query and the save dialog call fail.
        if (intent.hasExtra("customer_id")) {
            val extras = intent.extras
            mCustomerId = extras!!.getString("customer_id")
        }

        if (intent.hasExtra("questionnaire_id")) {
            val extras = intent.extras
            mQuestionnaireId = extras!!.getLong("questionnaire_id")
        }

        if (intent.hasExtra("questionnaire_type")) {
            val extras = intent.extras
            mQuestionnaire_type = extras!!.getString("questionnaire_type")
        }

        if (intent.hasExtra("questionnaire_seq")) {
            val extras = intent.extras
            mQuestionnaire_seq = extras!!.getString("questionnaire_seq")
        }

        if (intent.hasExtra("questionnaire_title")) {
            val extras = intent.extras
            mQuestionnaire_title = extras!!.getString("questionnaire_title")
        }

        setCustomerInfo()
    }

    /**
     * Set customer name/address
     */
    private fun setCustomerInfo() {

        val contentProviderUri = CustomersView.CONTENT_URI
        val cursor = contentResolver.query(contentProviderUri, arrayOf("*"),
                CustomersView.Columns.CUSTOMER_ID + "=" + mCustomerId, null, null)

        if (cursor!!.moveToFirst()) {
            val model = CustomersView.newInstance(cursor)

            if (model!!.customerName != null && model.customerName!!.length != 0) {
                vCustomerName!!.text = model.customerName
            }

            if (model.address != null && model.address!!.length != 0) {
                vCustomerAddress!!.text = model.address
            }
        }

        cursor.close()
    }

    /**
     * Builds the list header with the spinners, the customer-details header and the footer button,
     * then attaches the selection listeners that drive the cascade: competitor, then category,
     * then type.
     */
    private fun setViews() {
        header = layoutInflater.inflate(R.layout.volfas_list_view_header, null)
        header2 = layoutInflater.inflate(R.layout.list_header_questionnaire_customer_details, null)
        footer = layoutInflater.inflate(R.layout.volfas_questionaire_footer, null)

        // Stays hidden until a real type is picked, so products can't be added before the
        // selection is complete.
        footer!!.visibility = View.INVISIBLE

        header_category = header!!.findViewById<View>(R.id.vlf_header_category) as TextView
        header_type = header!!.findViewById<View>(R.id.vlf_type) as TextView

        addProduct = footer!!.findViewById<View>(R.id.volfas_footer_button) as Button

        vCustomerName = header2!!.findViewById<View>(R.id.customer_name) as TextView
        vCustomerAddress = header2!!.findViewById<View>(R.id.customer_address) as TextView

        competitor = header!!.findViewById<View>(R.id.vlf_competitors_drop) as Spinner
        category = header!!.findViewById<View>(R.id.vlf_category_drop) as Spinner
        type = header!!.findViewById<View>(R.id.vlf_type_drop) as Spinner

        // Position 0 is the placeholder and hides everything below it. Any other position loads
        // the categories for that competitor; the index is safe because dCompetitors shares the
        // spinner's order.
        competitor!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                if (position == 0) {
                    category!!.visibility = View.INVISIBLE
                    header_category!!.visibility = View.INVISIBLE
                    header_type!!.visibility = View.INVISIBLE
                    type!!.visibility = View.INVISIBLE
                } else {
                    header_category!!.visibility = View.VISIBLE
                    category!!.visibility = View.VISIBLE
                    header_type!!.visibility = View.INVISIBLE
                    type!!.visibility = View.INVISIBLE
                    dCategory =  AppDB.getVolfasCategory(baseContext, dCompetitors[position])
                    setCategory()
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {

            }
        }

        // Picking a real category loads the types for this category and the selected competitor,
        // then locks the competitor spinner. Going back to the placeholder unlocks it. The
        // selected item id works as an index because ArrayAdapter uses the position as the item
        // id.
        category!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                if (position == 0) {
                    header_type!!.visibility = View.INVISIBLE
                    type!!.visibility = View.INVISIBLE
                    competitor!!.isEnabled = true
                } else {
                    type!!.visibility = View.VISIBLE
                    header_type!!.visibility = View.VISIBLE
                    // These locals shadow the category and competitor fields, so the line that
                    // disables the competitor spinner has to name the field through
                    // this@VolfasQuestionActivity.
                    val category = dCategory[position]
                    val competitor = dCompetitors[competitor!!.selectedItemId.toInt()]
                    dType = AppDB.getVolfasType(baseContext, category, competitor)
                    setType()
                    this@VolfasQuestionActivity.competitor!!.isEnabled = false
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {

            }
        }

        // A real type locks the category spinner, shows the add-product footer and puts a new
        // adapter on the list with the products for the current competitor, category and type.
        type!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                if (position == 0) {
                    footer!!.visibility = View.INVISIBLE
                    category!!.isEnabled = true
                } else {
                    category!!.isEnabled = false
                    footer!!.visibility = View.VISIBLE
                    val category = dCategory[category!!.selectedItemId.toInt()]
                    val competitor = competitor!!.selectedItem.toString()
                    val type = dType[position]
                    // Replaces the product names gathered by seperateData with the ones for this
                    // exact selection.
                    dProduct = AppDB.getVolfasProducts(baseContext, category, competitor, type)

                    // The new adapter keeps the same productsList, so rows already added stay
                    // visible.
                    mAdapter = VolfasQuestionnaireAdapter(aContext!!, productsList, dProduct)
                    lv!!.adapter = mAdapter
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {

            }
        }

        // Order matters: the lists must be filled before setSpinnerData binds them to the
        // spinners.
        seperateData()

        setSpinnerData()

        setOnClick()

        lv = findViewById<View>(R.id.volfas_list_view) as ListView
    }

    /**
     * Inserts the placeholder at index 0 of the freshly loaded list so that spinner positions and
     * list indices match. That is why the listeners treat position 0 as "nothing chosen".
     */
    private fun setCategory() {
        dCategory.add(0, getString(R.string.ui_placeholder_select_answer))
        dataAdapter2 = ArrayAdapter(this@VolfasQuestionActivity, R.layout.spinner_dropdown_item, dCategory)
        category!!.adapter = dataAdapter2
    }

    private fun setType() {
        dType.add(0, getString(R.string.ui_placeholder_select_answer))
        dataAdapter3 = ArrayAdapter(this@VolfasQuestionActivity, R.layout.spinner_dropdown_item, dType)
        type!!.adapter = dataAdapter3
    }

    /**
     * Fills dCompetitors with the placeholder plus each distinct competitor name, and dProduct
     * with each distinct product, in first-seen order. Both checks scan the whole target list, so
     * the cost grows with entries times distinct values. A null competitor or product throws at
     * the !! below.
     */
    private fun seperateData() {
        var exists: Boolean
        var exists1: Boolean

        dCompetitors.add(getString(R.string.ui_placeholder_select_answer))

        for (obj in mCompetitors.indices) {
            exists = false
            exists1 = false

            for (obj2 in dCompetitors.indices) {
                if (dCompetitors[obj2] == mCompetitors[obj].competitor) {
                    exists = true
                }
            }

            for (obj2 in dProduct.indices) {
                if (dProduct[obj2] == mCompetitors[obj].product) {
                    exists1 = true
                }
            }

            if (!exists) {
                dCompetitors.add(mCompetitors[obj].competitor!!)
            }

            if (!exists1) {
                dProduct.add(mCompetitors[obj].product!!)
            }
        }
    }

    private fun setSpinnerData() {

        // Only the competitor spinner has data at this point. The category and type spinners get
        // their adapters from setCategory and setType once a parent is chosen.
        val dataAdapter = ArrayAdapter(this, R.layout.spinner_dropdown_item, dCompetitors)

        competitor!!.adapter = dataAdapter
        type!!.adapter = dataAdapter3
    }

    private fun setOnClick() {
        // Each press adds one empty row, scrolls to the end of the list and disables the type
        // spinner. The menu actions rely on that disabled state to mean at least one product row
        // exists for the current selection.
        addProduct!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val pi = VolfasQuestionnaireItem()
                productsList.add(pi)
                mAdapter!!.notifyDataSetChanged()
                type!!.isEnabled = false
                lv!!.setSelection(mAdapter!!.count)
            }
        })

    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    /**

     * Create the instance menu
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.volfas_questionnaire, menu)


        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Menu Item Click
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // After confirmation, empties the adapter rows and resets all three spinners to their
            // placeholders and enables them again. finalList is not touched, so groups stored with
            // next-question remain.
            R.id.menu_clear -> {
                val builder = AlertDialog.Builder(this)
                builder.setMessage(R.string.vlf_dialog_message)
                        .setPositiveButton(R.string.vlf_dialog_positive) { dialog, id ->
                            mAdapter!!.dataObjects.clear()
                            mAdapter!!.notifyDataSetChanged()
                            type!!.setSelection(0)
                            category!!.setSelection(0)
                            competitor!!.setSelection(0)
                            type!!.isEnabled = true
                            category!!.isEnabled = true
                            competitor!!.isEnabled = true
                        }
                        .setNegativeButton(R.string.vlf_dialog_negative) { dialog, id -> }
                val alert = builder.create()
                alert.show()
            }
            // An enabled type spinner means no product was added since the last reset, so only a
            // toast is shown. Otherwise the current group is stored in finalList and the form is
            // reset for the next group.
            R.id.menu_next_q -> if (type!!.isEnabled) {
                Toast.makeText(this, getString(R.string.debt_toast), Toast.LENGTH_LONG).show()
            } else {
                val model = VolfasQuestionnaireDataModel()
                model.competitor = competitor!!.selectedItem.toString()
                model.category = category!!.selectedItem.toString()
                model.type = type!!.selectedItem.toString()
                model.questionArray = mAdapter!!.dataObjects

                finalList.add(model)

                mAdapter!!.dataObjects.clear()
                mAdapter!!.notifyDataSetChanged()
                type!!.setSelection(0)
                category!!.setSelection(0)
                competitor!!.setSelection(0)
                type!!.isEnabled = true
                category!!.isEnabled = true
                competitor!!.isEnabled = true
                // Raises the questionID that addItem gives to answers written later; all answers
                // of one submit share the value it has then.
                QuestionCount++

            }
            // Same guard as next-question. The current group is added to finalList, or replaces
            // the one from a previous save press, before the save/send dialog opens. The dialog
            // calls back into onPositiveSaveSendReportSubmitted or
            // onNegativeSaveSendReportSubmitted.
            R.id.menu_save -> if (type!!.isEnabled) {
                Toast.makeText(this, getString(R.string.debt_toast), Toast.LENGTH_LONG).show()
            } else {
                val model = VolfasQuestionnaireDataModel()
                model.competitor = competitor!!.selectedItem.toString()
                model.category = category!!.selectedItem.toString()
                model.type = type!!.selectedItem.toString()
                model.questionArray = mAdapter!!.dataObjects

                if (pendingSaveModel != null) {
                    finalList.remove(pendingSaveModel!!)
                }
                finalList.add(model)
                pendingSaveModel = model
                SaveSendReportDialog.showDialog(fragmentManager, mQuestionnaireId, mCustomerId!!)
            }
            // Runs the confirmation in onBackPressed instead of closing at once.
            R.id.menu_cancel -> onBackPressed()
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Asks before leaving. The positive button only closes the dialog and the negative button
     * finishes the activity, so nothing is saved on either path.
     */
    override fun onBackPressed() {
        val alertDialog = AlertDialog.Builder(this)
        alertDialog.setTitle(getString(R.string.ui_dialog_questionnaire_not_saved_title))

        alertDialog.setMessage(getString(R.string.ui_dialog_questionnaire_not_saved_message))

        alertDialog.setPositiveButton(getString(R.string.ui_dialog_questionnaire_not_saved_continue)) { dialog, which -> }

        alertDialog.setNegativeButton(getString(R.string.ui_dialog_questionnaire_not_saved_close)) { dialog, which -> finish() }

        alertDialog.create().show()
    }

    /**
     * Builds the report header, inserts it on its own to get its row id, and then writes every
     * answer in one batch. The header fields from the dialog are set only when a questionnaire row
     * with mQuestionnaireId exists; otherwise the report is inserted with only the sync flag, ids
     * and location.
     */
    override fun onPositiveSaveSendReportSubmitted(send: Int, comment: String, fillPlace: Int, emailForward: String, activityId: String) {
        val model = MSMQuestionnaireReport()
        model.setSyncRequired(true)
        model.questionnaireId = mQuestionnaireId
        model.customerID = mCustomerId

        var contentProviderUri = MSMQuestionnaire.CONTENT_URI

        val cursor = contentResolver.query(contentProviderUri, arrayOf("*"),
                MSMQuestionnaire.Columns.QUESTIONNAIRE_ID + "=" + mQuestionnaireId, null, null)

        // The row's own columns are not read; the query only checks that the questionnaire exists.
        if (cursor!!.moveToFirst()) {
            model.date = TimeHelper.getNowDate()
            model.title = mQuestionnaire_title
            model.type = mQuestionnaire_type
            model.send = send
            model.comment = comment
            model.fillPlace = fillPlace
            model.emailForward = emailForward
        }

        cursor.close()

        val operations = ArrayList<ContentProviderOperation>()

        model.location = LocationUpdatesHelper.getInstance(baseContext).getCurrentLocation()

        contentProviderUri = MSMQuestionnaireReport.CONTENT_URI
        // The report insert is separate from the answers batch below, so it stays in place even if
        // that batch throws.
        val uri = contentResolver.insert(contentProviderUri, model.contentVals)
        // The last path segment of the returned URI is taken as the new report's row id, and each
        // answer refers to it. A non-numeric segment makes valueOf throw NumberFormatException.
        var autoInc = Integer.valueOf(uri!!.lastPathSegment)

        // Each group makes three answers (competitor, category, type) with codes formed as prefix
        // + group index + "1", such as ..._COMPETITOR_01 for the first group and ..._COMPETITOR_11
        // for the second. Each product row then adds product, shelf price and sale price answers.
        // Every answer is built twice: one copy goes into model.answers, the other becomes the
        // batch operations.
        var i = 0
        val size = finalList.size
        while (i < size) {
            // AnswerCount is read before each increment, so sort orders run on without gaps. With
            // one group of two products the competitor, category and type answers get 1, 2 and 3,
            // the first product's answers 4 to 6, and the second product's answers 7 to 9.
            model.answers.add(addItem(finalList[i].competitor!!,
                    VOLFAS_COMPETITOR + i + "1",
                    VOLFAS_TITLE_COMPETITOR,
                    AnswerCount,
                    autoInc
            ))
            operations.addAll(addItem(finalList[i].competitor!!,
                    VOLFAS_COMPETITOR + i + "1",
                    VOLFAS_TITLE_COMPETITOR,
                    AnswerCount,
                    autoInc).getBatch(mContext!!)!!)
            AnswerCount++
            model.answers.add(addItem(finalList[i].category!!,
                    VOLFAS_CATEGORY + i + "1",
                    VOLFAS_TITLE_CATEGORY,
                    AnswerCount,
                    autoInc
            ))
            operations.addAll(addItem(finalList[i].category!!,
                    VOLFAS_CATEGORY + i + "1",
                    VOLFAS_TITLE_CATEGORY,
                    AnswerCount,
                    autoInc).getBatch(mContext!!)!!)
            AnswerCount++
            model.answers.add(addItem(finalList[i].type!!,
                    VOLFAS_TYPE + i + "1",
                    VOLFAS_TITLE_TIPE,
                    AnswerCount,
                    autoInc
            ))
            operations.addAll(addItem(finalList[i].type!!,
                    VOLFAS_TYPE + i + "1",
                    VOLFAS_TITLE_TIPE,
                    AnswerCount,
                    autoInc).getBatch(mContext!!)!!)
            AnswerCount++
            for (ii in finalList[i].questionArray.indices) {
                model.answers.add(addItem(finalList[i].questionArray[ii].product!!,
                        VOLFAS_PRODUCT + categoryCount, VOLFAS_TITLE_PRODUCT,
                        AnswerCount,
                        autoInc))
                // Only the batch copy numbers its title by position within the group, such as "1.
                // Produktas:". The copy in model.answers keeps the plain title.
                operations.addAll(addItem(finalList[i].questionArray[ii].product!!,
                        VOLFAS_PRODUCT + categoryCount, (ii + 1).toString() + ". " + VOLFAS_TITLE_PRODUCT,
                        AnswerCount,
                        autoInc).getBatch(mContext!!)!!)
                AnswerCount++
                model.answers.add(addItem(finalList[i].questionArray[ii].shelfPrice.toString() + "",
                        VOLFAS_SHELF + categoryCount, VOLFAS_TITLE_SHELF,
                        AnswerCount,
                        autoInc))
                operations.addAll(addItem(finalList[i].questionArray[ii].shelfPrice.toString() + "",
                        VOLFAS_SHELF + categoryCount, VOLFAS_TITLE_SHELF,
                        AnswerCount,
                        autoInc).getBatch(mContext!!)!!)
                AnswerCount++
                model.answers.add(addItem(finalList[i].questionArray[ii].discount.toString() + "",
                        VOLFAS_SALE + categoryCount, VOLFAS_TITLE_SALE,
                        AnswerCount,
                        autoInc))
                operations.addAll(addItem(finalList[i].questionArray[ii].discount.toString() + "",
                        VOLFAS_SALE + categoryCount, VOLFAS_TITLE_SALE,
                        AnswerCount,
                        autoInc).getBatch(mContext!!)!!)
                AnswerCount++

                categoryCount++
            }
            i++
        }

        // All answer rows go in one applyBatch call, and both report URIs are notified only after
        // it succeeds.
        try {
            contentResolver.applyBatch(DbModel.AUTHORITY, operations)
            contentResolver.notifyChange(MSMQuestionnaireReport.CONTENT_URI, null)
            contentResolver.notifyChange(MSMQuestionnaireReportAnswer.CONTENT_URI, null)
        } catch (e: RemoteException) {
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

        // Without Wi-Fi or mobile data the activity stays open after the toast. The report and
        // answers are already stored, and the report carries the sync-required flag.
        if (!AppNetwork.isWifi(application) && !AppNetwork.isMobileNetwork(application)) {
            Toast.makeText(application, "Nėra interneto arba silpnas ryšys. Bandykite siųsti vėliau.", Toast.LENGTH_LONG).show()
            return
        }

        // Starts a send-only sync under this class's name and closes the screen.
        SyncService.startSyncSendOnly(this, javaClass.name, false)
        finish()

    }

    /**
     * Nothing happens on cancel. finalList, and the model added by the last save press, are left
     * as they are, so a later save replaces that entry.
     */
    override fun onNegativeSaveSendReportSubmitted() {

    }
    /**
     * Builds one answer row: the answer text goes into answerTitle, the answer id is 0, the answer
     * code and comment are empty, and the sort order is sortCode as text. autoInc must not be
     * null, because the !! would throw.
     */
    private fun addItem(answer: String, questionCode: String, question_title: String, sortCode: Int, autoInc: Int?): MSMQuestionnaireReportAnswer {
        val item = MSMQuestionnaireReportAnswer()
        item.reportID = autoInc!!
        item.questionID = QuestionCount.toLong()
        item.questionCode = questionCode
        item.questionTitle = question_title
        item.answerID = 0
        item.answerCode = ""
        item.answerTitle = answer
        item.comment = ""
        item.sortOrder = sortCode.toString() + ""

        return item
    }
}
