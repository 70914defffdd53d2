/*
 * Runs one questionnaire for one customer: it loads the questions into a list, lets the user
 * attach up to five photos or generated PDF documents, and saves the answers as a report that is
 * later synced. onCreate reads the customer and questionnaire ids from the intent extras, and
 * setupQuestionnaireAdapter builds the list; the five photo slots are kept in parallel fields that
 * are filled by onActivityResult or allPdfDoneFormatting and emptied by onRemovePhotoClick. Saving
 * goes through SaveSendReportDialog, which calls back into onPositiveSaveSendReportSubmitted. That
 * method writes the report row, then applies the answer and document rows in one batch, runs a
 * type-specific follow-up and finally requests a send-only sync.
 */
package lt.cyvania.mobilesalesman.activities

import android.app.Activity
import android.app.AlertDialog
import android.content.ContentProviderOperation
import android.content.Context
import android.content.Intent
import android.content.OperationApplicationException
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.RemoteException
import android.provider.MediaStore
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import java.io.File

import lt.cyvania.mobilesalesman.DocumentStrings
import lt.cyvania.mobilesalesman.PdfFormatter
import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.SyncService
import lt.cyvania.mobilesalesman.adapters.QuestionnaireAdapter
import lt.cyvania.mobilesalesman.auth.Auth
import lt.cyvania.mobilesalesman.classes.abstracts.BaseActivity
import lt.cyvania.mobilesalesman.classes.asynctasks.MoveFileTask
import lt.cyvania.mobilesalesman.classes.listeners.OnSaveSendReportListener
import lt.cyvania.mobilesalesman.classes.listeners.QuestionnaireNotSavedListener
import lt.cyvania.mobilesalesman.components.cameras.CameraControlActivity
import lt.cyvania.mobilesalesman.components.dialogs.QuestionnaireNotSavedDialog
import lt.cyvania.mobilesalesman.components.dialogs.SaveSendReportDialog
import lt.cyvania.mobilesalesman.components.factories.DialogFactory
import lt.cyvania.mobilesalesman.components.factories.IntentFactory
import lt.cyvania.mobilesalesman.components.views.LinearListView
import lt.cyvania.mobilesalesman.data.models.CustomersView
import lt.cyvania.mobilesalesman.data.models.DbModel
import lt.cyvania.mobilesalesman.data.models.MSMActivity
import lt.cyvania.mobilesalesman.data.models.MSMAutoComplete
import lt.cyvania.mobilesalesman.data.models.MSMCustomer
import lt.cyvania.mobilesalesman.data.models.MSMDocument
import lt.cyvania.mobilesalesman.data.models.MSMOrder
import lt.cyvania.mobilesalesman.data.models.MSMOrderProduct
import lt.cyvania.mobilesalesman.data.models.MSMProduct
import lt.cyvania.mobilesalesman.data.models.MSMQuestionnaire
import lt.cyvania.mobilesalesman.data.models.MSMQuestionnaireQuestion
import lt.cyvania.mobilesalesman.data.models.MSMQuestionnaireReport
import lt.cyvania.mobilesalesman.data.models.MSMQuestionnaireReportAnswer
import lt.cyvania.mobilesalesman.data.models.PricebookProductView
import lt.cyvania.mobilesalesman.data.providers.AppDB
import lt.cyvania.mobilesalesman.helpers.DiscountHelper
import lt.cyvania.mobilesalesman.helpers.LocationUpdatesHelper
import lt.cyvania.mobilesalesman.helpers.TimeHelper
import lt.cyvania.mobilesalesman.system.configurations.CRMConfig
import lt.cyvania.mobilesalesman.system.configurations.Globals
import lt.cyvania.utils.AppImage
import lt.cyvania.utils.AppLog
import lt.cyvania.utils.AppNetwork
import lt.cyvania.utils.AppString
import lt.cyvania.utils.AppUtils

/**
 * Acts as its own listener for three callbacks: the not-saved dialog, the save/send dialog and the
 * PDF formatter. The dialogs are shown through fragmentManager and reach back into this activity
 * through these interfaces.
 */
class QuestionnaireActivity : BaseActivity(), QuestionnaireNotSavedListener, OnSaveSendReportListener, PdfFormatter.PdfFormattedListener {

    /**
     * Read from the intent in onCreate. The customer id is later dereferenced with !! when adding
     * photos, building the adapter and opening the options menu, so it must be present in the
     * extras.
     */
    private var mCustomerID: String? = null
    /**
     * Used as the key for every questionnaire, question and report lookup. It stays null when the
     * extra is missing.
     */
    private var mQuestionnaireID: Long? = null
    private var mQuestionnaire: MSMQuestionnaire? = null
    /**
     * Rebuilt by each setupQuestionnaireAdapter call. Its items are the live answer state that is
     * read by validation, by isFillInProgress, by contract generation and by saving.
     */
    private var mAdapter: QuestionnaireAdapter? = null

    override fun getCompanyContentView(): Int? {
        return R.layout.activity_questionnaire
    }

    private lateinit var vList: LinearListView
    private lateinit var vCustomerName: TextView
    private lateinit var vCustomerAddress: TextView

    /**
     * The photos footer. setPhotoViews assigns it, and onCreate must call setPhotoViews before it
     * sets the footer's visibility.
     */
    private var mFooterView: View? = null

    // photo related
    private var isPhotosEnabled = true
    /**
     * Thumbnails, select buttons and remove buttons for the five slots are bound only when photos
     * are enabled. When photos are off they stay null, which is why
     * recalculateImageButtonVisibility is always called behind an isPhotosEnabled check.
     */
    private var mThumbImageView1: ImageView? = null
    private var mThumbImageView2: ImageView? = null
    private var mThumbImageView3: ImageView? = null
    private var mThumbImageView4: ImageView? = null
    private var mThumbImageView5: ImageView? = null
    private var mSelectPhotoButton1: Button? = null
    private var mSelectPhotoButton2: Button? = null
    private var mSelectPhotoButton3: Button? = null
    private var mSelectPhotoButton4: Button? = null
    private var mSelectPhotoButton5: Button? = null
    private var mRemovePhotoButton1: Button? = null
    private var mRemovePhotoButton2: Button? = null
    private var mRemovePhotoButton3: Button? = null
    private var mRemovePhotoButton4: Button? = null
    private var mRemovePhotoButton5: Button? = null
    /**
     * Slot contents, numbered 1 to 5. A null value means the slot is empty. A value ending in
     * "pdf" is a generated document that is opened in a preview; any other value is a local
     * picture. Each non-null slot becomes an image document when the report is saved.
     */
    private var mImageUri1: Uri? = null
    private var mImageUri2: Uri? = null
    private var mImageUri3: Uri? = null
    private var mImageUri4: Uri? = null
    private var mImageUri5: Uri? = null

    // loading dialogs
    private var mDialogLoading: AlertDialog? = null
    /**
     * Used to post the 10-second timeout for mDialogLoading. allPdfDoneFormatting clears all of
     * its pending callbacks once the documents are ready.
     */
    private var mDialogHandler: Handler? = null

    private var needCustomerInventory = false
    private var hasFillingsAndTypes = false
    /**
     * Optional prefill values from the intent. They are paired by index with types, where 1 means
     * comment, 2 means title and 3 means an index into the question's answer list.
     */
    private var fillings = arrayOf<String>()
    private var types = IntArray(0)

    // determine if this is CustomerEquipmentQuestionnaire
    private var mCustomMantingaEquipmentQuestionnaire = false
    /**
     * The current answer of the equipment action question. A value of 2 is passed to the question
     * query as a boolean flag, and a change to this value rebuilds the whole list.
     */
    private var defaultMantingaActionAnswer = 0
    private var equipmentActionCallback: MantingaActionCallback? = null

    /**
     * Implemented only by setupEquipmentActionCallBack and handed to QuestionnaireAdapter. The
     * adapter reports the chosen action answer through onActionChanged.
     */
    interface MantingaActionCallback {

        fun onActionChanged(answer: Int)
    }

    /**
     * Sets up the screen in a fixed order: folders, ids, the equipment callback, the questionnaire
     * lookup, views, photo slots, prefill data and then the adapter. With no extras the activity
     * finishes immediately. If the questionnaire is missing it shows a toast and finishes. For the
     * competitors type it finishes and starts VolfasQuestionActivity, yet execution continues down
     * to the adapter setup.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Makes sure the data and temp folders exist before any camera or move-file step writes
        // into them.
        cleanUp()

        val intent = intent
        val data = intent.extras

        if (data != null) {
            if (data.containsKey(Globals.KEY_CUSTOMER_ID)) {
                mCustomerID = data.getString(Globals.KEY_CUSTOMER_ID)
            }

            if (data.containsKey(Globals.KEY_QUESTIONNAIRE_ID)) {
                mQuestionnaireID = data.getLong(Globals.KEY_QUESTIONNAIRE_ID)
            }

            // Check if it is CustomerEquipmentQuestionnaire (id: 6819) and set up the action callback
            mCustomMantingaEquipmentQuestionnaire = mQuestionnaireID != null && mQuestionnaireID == 6819L && (Auth.getInstance(this).companyCode!!.toLowerCase() == "mantinga" || Auth.getInstance(this).companyCode!!.toLowerCase() == "mntg")
            // The callback is created only for the special equipment questionnaire. For every
            // other questionnaire a null callback is passed to the adapter.
            if (mCustomMantingaEquipmentQuestionnaire) {
                setupEquipmentActionCallBack()
            }

            // aContext is dereferenced with !!, so the base class must already have set it by the
            // time super.onCreate returns.
            mQuestionnaire = AppDB.getQuestionnaire(aContext!!, mQuestionnaireID)

            if (mQuestionnaire == null) {
                Toast.makeText(aContext, "No such questionnaire", Toast.LENGTH_LONG).show()
                finish()
                return
            } else if (mQuestionnaire!!.type == "VOLFAS_COMPETITORS") {
                // This questionnaire is handled by VolfasQuestionActivity
                val volfasQIntent = Intent(this@QuestionnaireActivity, VolfasQuestionActivity::class.java)
                // These extras use plain string keys rather than Globals constants, so the
                // receiving activity has to read exactly these names.
                volfasQIntent.putExtra("customer_id", mCustomerID)
                volfasQIntent.putExtra("questionnaire_id", mQuestionnaireID)
                if (mQuestionnaire != null) {
                    volfasQIntent.putExtra("questionnaire_type", mQuestionnaire!!.type)
                    volfasQIntent.putExtra("questionnaire_seq", mQuestionnaire!!.seqNo)
                    volfasQIntent.putExtra("questionnaire_title", mQuestionnaire!!.title)
                }
                // Calling finish before startActivity closes this screen, and the new activity
                // replaces it once the current frame has finished.
                finish()
                startActivity(volfasQIntent)
            }

            // These lateinit views are assigned only inside the extras branch. onResume writes to
            // the name and address views, so an early return here must always come with a finish.
            vList = findViewById<View>(R.id.list_questions) as LinearListView
            vCustomerName = findViewById<View>(R.id.customer_name) as TextView
            vCustomerAddress = findViewById<View>(R.id.customer_address) as TextView

            // The imageEnabled flag counts as enabled only when it equals exactly 1. Any other
            // value hides the footer and leaves the photo views unbound.
            isPhotosEnabled = mQuestionnaire!!.imageEnabled == 1
            setPhotoViews(isPhotosEnabled)

            // The footer is set a second time from isImageEnabled. This relies on setPhotoViews
            // having assigned mFooterView just above; otherwise the !! would throw.
            if (!mQuestionnaire!!.isImageEnabled) {
                mFooterView!!.visibility = View.GONE
            } else {
                mFooterView!!.visibility = View.VISIBLE
            }

            // Prefill is applied only when both arrays are present. If only one of them is
            // supplied, both are ignored.
            hasFillingsAndTypes = data.containsKey("fillings") && data.containsKey("fillingTypes")

            if (hasFillingsAndTypes) {
                fillings = data.getStringArray("fillings")!!
                types = data.getIntArray("fillingTypes")!!
            }

        } else {
            finish()
            return
        }

        // Runs after the prefill arrays are stored so that setupQuestionnaireAdapter can apply
        // them to the freshly loaded questions.
        setupQuestionnaireAdapter()

    }

    /**
     * Check if user has input anything in the questionnaire.
     */
    private val isFillInProgress: Boolean
        get() {
            // Counts every question that has a non-empty comment or title, plus every occupied
            // photo slot. For example, two answered questions and one photo give a count of 3,
            // which returns true. An untouched form with no photos gives 0, which returns false,
            // and the caller then skips the not-saved dialog or refuses an empty save.
            var count = 0

            /*
			 * Does the user has anything in the questionnaire? If so user has input some of the data and must be asked
			 * if he really wants to finish or save this questionnaire.
			 */
            val count2 = mAdapter!!.count
            // The adapter must already exist; before setupQuestionnaireAdapter has run, the !!
            // would throw.
            for (i in 0 until count2) {
                if (!AppString.isEmpty((mAdapter!!.getItem(i) as MSMQuestionnaireQuestion).answerComment) || !AppString.isEmpty((mAdapter!!.getItem(i) as MSMQuestionnaireQuestion).answerTitle)) {
                    count++
                }
            }

            /* Check if user added photos */
            if (mImageUri1 != null) {
                count++
            }
            if (mImageUri2 != null) {
                count++
            }
            if (mImageUri3 != null) {
                count++
            }
            if (mImageUri4 != null) {
                count++
            }
            if (mImageUri5 != null) {
                count++
            }

            // Only zero versus non-zero matters here; the exact count is never used.
            return count > 0
        }

    /**
     * Creates the callback at most once, so repeated calls keep the same instance that the current
     * adapter holds.
     */
    private fun setupEquipmentActionCallBack() {
        if (equipmentActionCallback == null)
            equipmentActionCallback = object : MantingaActionCallback {
                override fun onActionChanged(answer: Int) {
                    // Rebuilds only on an actual change. For example, moving from 0 to 2 reloads
                    // the questions with the flag set to true, while selecting 2 again does
                    // nothing.
                    if (defaultMantingaActionAnswer != answer) {
                        defaultMantingaActionAnswer = answer
                        setupQuestionnaireAdapter()
                    }
                }
            }
    }

    /**
     * Reloads the questions from the database and replaces the adapter. Values entered into the
     * previous adapter's items are not copied over, but the intent prefill is applied again. It
     * also recreates the loading dialog and its handler on every call.
     */
    private fun setupQuestionnaireAdapter() {

        // The last argument turns the current action answer into a flag: true only when the answer
        // is 2.
        val items = AppDB.getQuestionnaireQuestions(baseContext, mQuestionnaireID,
                mCustomerID, defaultMantingaActionAnswer == 2)

        // Prefill precondition: types must hold at least as many entries as the number of pairs
        // applied, because it is indexed by the same i as fillings.
        if (hasFillingsAndTypes) {

            // Extra prefill values are reported with a toast but otherwise dropped. For example, 5
            // fillings against 3 questions fill only the first 3 questions.
            if (fillings.size > items.size) {
                Toast.makeText(aContext, "Too many items. Not all items may appear.", Toast.LENGTH_LONG).show()
            }

            // Pairs are applied by position, so filling i always targets question i in the order
            // the database returned them.
            for (i in 0 until Math.min(fillings.size, items.size)) {
                // Any type code other than 1, 2 or 3 leaves the question unchanged.
                when (types[i]) {
                    1 -> items[i].answerComment = fillings[i]
                    2 -> items[i].answerTitle = fillings[i]
                    3 -> {
                        // Type 3 treats the filling as an index into the question's answers. For
                        // example, "2" selects answers[2] and copies its id, code and title into
                        // the question. A value that is not numeric or is out of range throws
                        // here.
                        val selectedItem = Integer.parseInt(fillings[i])
                        items[i].answerIdSpinner = selectedItem
                        items[i].answerID = items[i].answers[selectedItem].answerId!!
                        items[i].answerCode = items[i].answers[selectedItem].code
                        items[i].answerTitle = items[i].answers[selectedItem].title
                    }
                }
            }
        }

        // The adapter receives the callback and the current action answer so it can report changes
        // back through onActionChanged.
        mAdapter = QuestionnaireAdapter(this@QuestionnaireActivity, 0, mCustomerID!!,
                items, equipmentActionCallback, defaultMantingaActionAnswer)
        vList.adapter = mAdapter

        // The loading dialog is created here but shown only by the form-contract menu action.
        mDialogLoading = DialogFactory.getProgressBarDialog(this@QuestionnaireActivity,
                R.string.creating_documents)
        mDialogHandler = Handler()

        // The company code is compared in lower case against two fixed values. A match reveals the
        // fourth and fifth document slots.
        if (Auth.getInstance(this@QuestionnaireActivity).companyCode!!.toLowerCase() == "mantinga" || Auth.getInstance(this@QuestionnaireActivity).companyCode!!.toLowerCase() == "mntg") {
            findViewById<View>(R.id.doc_wrap_4).visibility = View.VISIBLE
            findViewById<View>(R.id.doc_wrap_5).visibility = View.VISIBLE
        }
    }

    /**
     * Binds all five thumbnails, select buttons and remove buttons and routes their clicks to
     * onAddPhotoClick or onRemovePhotoClick, which tell the slots apart by view id.
     */
    private fun setPhotoViews(isPhotoEnabled: Boolean) {
        // photo related
        mFooterView = findViewById(R.id.photos)

        if (isPhotoEnabled) {
            mFooterView!!.visibility = View.VISIBLE

            // Thumbnail clicks share the add handler with the select buttons, but they are told
            // apart by id there: a thumbnail opens the camera or a viewer, while a select button
            // opens the picker.
            mThumbImageView1 = findViewById<View>(R.id.add_photo_1) as ImageView
            mThumbImageView2 = findViewById<View>(R.id.add_photo_2) as ImageView
            mThumbImageView3 = findViewById<View>(R.id.add_photo_3) as ImageView
            mThumbImageView4 = findViewById<View>(R.id.add_photo_4) as ImageView
            mThumbImageView5 = findViewById<View>(R.id.add_photo_5) as ImageView

            mThumbImageView1!!.setOnClickListener { onAddPhotoClick(it) }
            mThumbImageView2!!.setOnClickListener { onAddPhotoClick(it) }
            mThumbImageView3!!.setOnClickListener { onAddPhotoClick(it) }
            mThumbImageView4!!.setOnClickListener { onAddPhotoClick(it) }
            mThumbImageView5!!.setOnClickListener { onAddPhotoClick(it) }

            mSelectPhotoButton1 = findViewById<View>(R.id.select_photo_1) as Button
            mSelectPhotoButton2 = findViewById<View>(R.id.select_photo_2) as Button
            mSelectPhotoButton3 = findViewById<View>(R.id.select_photo_3) as Button
            mSelectPhotoButton4 = findViewById<View>(R.id.select_photo_4) as Button
            mSelectPhotoButton5 = findViewById<View>(R.id.select_photo_5) as Button

            mSelectPhotoButton1!!.setOnClickListener { onAddPhotoClick(it) }
            mSelectPhotoButton2!!.setOnClickListener { onAddPhotoClick(it) }
            mSelectPhotoButton3!!.setOnClickListener { onAddPhotoClick(it) }
            mSelectPhotoButton4!!.setOnClickListener { onAddPhotoClick(it) }
            mSelectPhotoButton5!!.setOnClickListener { onAddPhotoClick(it) }

            mRemovePhotoButton1 = findViewById<View>(R.id.remove_photo_1) as Button
            mRemovePhotoButton2 = findViewById<View>(R.id.remove_photo_2) as Button
            mRemovePhotoButton3 = findViewById<View>(R.id.remove_photo_3) as Button
            mRemovePhotoButton4 = findViewById<View>(R.id.remove_photo_4) as Button
            mRemovePhotoButton5 = findViewById<View>(R.id.remove_photo_5) as Button

            mRemovePhotoButton1!!.setOnClickListener { onRemovePhotoClick(it) }
            mRemovePhotoButton2!!.setOnClickListener { onRemovePhotoClick(it) }
            mRemovePhotoButton3!!.setOnClickListener { onRemovePhotoClick(it) }
            mRemovePhotoButton4!!.setOnClickListener { onRemovePhotoClick(it) }
            mRemovePhotoButton5!!.setOnClickListener { onRemovePhotoClick(it) }
        } else {
            mFooterView!!.visibility = View.GONE
        }
    }

    /**
     * Called by PdfFormatter when the generated documents are ready. All slots are first cleared
     * and reset to the add icon, then filled in order from the URI array. For example, three URIs
     * occupy slots 1 to 3 and leave slots 4 and 5 empty. Any photos that were in the slots before
     * are dropped.
     */
    override fun allPdfDoneFormatting(documentUris: Array<Uri>) {
        mImageUri1 = null
        mImageUri2 = null
        mImageUri3 = null
        mImageUri4 = null
        mImageUri5 = null

        mThumbImageView1?.setImageDrawable(resources.getDrawable(R.drawable.ic_add_photo))
        mThumbImageView2?.setImageDrawable(resources.getDrawable(R.drawable.ic_add_photo))
        mThumbImageView3?.setImageDrawable(resources.getDrawable(R.drawable.ic_add_photo))
        mThumbImageView4?.setImageDrawable(resources.getDrawable(R.drawable.ic_add_photo))
        mThumbImageView5?.setImageDrawable(resources.getDrawable(R.drawable.ic_add_photo))

        // The nested checks cap the result at five slots; a sixth or later URI is ignored.
        if (documentUris.isNotEmpty()) {
            mImageUri1 = documentUris[0]
            mThumbImageView1?.setImageDrawable(resources.getDrawable(R.drawable.form_contract_thumbnail))

            if (documentUris.size > 1) {
                mImageUri2 = documentUris[1]
                mThumbImageView2?.setImageDrawable(resources.getDrawable(R.drawable.form_contract_thumbnail))

                if (documentUris.size > 2) {
                    mImageUri3 = documentUris[2]
                    mThumbImageView3?.setImageDrawable(resources.getDrawable(R.drawable.form_contract_thumbnail))

                    if (documentUris.size > 3) {
                        mImageUri4 = documentUris[3]
                        mThumbImageView4?.setImageDrawable(resources.getDrawable(R.drawable.form_contract_thumbnail))

                        if (documentUris.size > 4) {
                            mImageUri5 = documentUris[4]
                            mThumbImageView5?.setImageDrawable(resources.getDrawable(R.drawable.form_contract_thumbnail))
                        }
                    }
                }
            }
        }

        // The buttons exist only when photos are enabled, so the visibility update is skipped
        // otherwise.
        if (isPhotosEnabled) {
            recalculateImageButtonVisibility()
        }
        // Dismissing the dialog and removing the handler's callbacks together cancels the pending
        // timeout toast from setTimeout.
        mDialogLoading!!.dismiss()
        mDialogHandler!!.removeCallbacksAndMessages(null)
    }

    /**
     * Refreshes the title and the customer header each time the screen is shown, then syncs the
     * photo buttons with the slots.
     */
    override fun onResume() {
        super.onResume()

        // A questionnaire not loaded yet is looked up again here. The title is read from it
        // with !!.
        if (mQuestionnaire == null) {
            mQuestionnaire = AppDB.getQuestionnaire(aContext!!, mQuestionnaireID)
            title = mQuestionnaire!!.title
        } else {
            title = mQuestionnaire!!.title
        }

        // The query dereferences its cursor with !!, so a null cursor from the resolver throws
        // here.
        val cursorCustomer = contentResolver.query(
                CustomersView.CONTENT_URI,
                arrayOf("*"),
                CustomersView.Columns.CUSTOMER_ID + "=?", arrayOf(mCustomerID.toString()), null)!!

        // If no customer row is found, or a field is empty, the views keep their previous or
        // layout text.
        if (cursorCustomer.moveToFirst()) {
            val customer = CustomersView.newInstance(cursorCustomer)
            if (customer.customerName != null && customer.customerName!!.isNotEmpty()) {
                vCustomerName.text = customer.customerName
            }

            if (customer.address != null && customer.address!!.isNotEmpty()) {
                vCustomerAddress.text = customer.address
            }
        }

        cursorCustomer.close()

        // Covers slots that onActivityResult changed while this screen was in the background.
        if (isPhotosEnabled) {
            recalculateImageButtonVisibility()
        }
    }

    /**
     * Check if needed folders exists and create for if needed.
     */
    private fun cleanUp() {
        // Creates both folders, including any missing parents, only when they are absent; existing
        // folders are left untouched.
        if (!Globals.DATA_FILE_PATH.exists()) {
            Globals.DATA_FILE_PATH.mkdirs()
        }

        if (!Globals.TEMP_FILE_PATH.exists()) {
            Globals.TEMP_FILE_PATH.mkdirs()
        }
    }

    /**
     * Empties one slot and restores its add icon. Only the slot field is cleared; the file it
     * pointed to is not touched.
     */
    private fun onRemovePhotoClick(v: View) {
        // get the sender

        when (v.id) {
            R.id.remove_photo_1 -> {
                mThumbImageView1!!.setImageDrawable(resources.getDrawable(R.drawable.ic_add_photo))
                mImageUri1 = null
            }
            R.id.remove_photo_2 -> {
                mThumbImageView2!!.setImageDrawable(resources.getDrawable(R.drawable.ic_add_photo))
                mImageUri2 = null
            }
            R.id.remove_photo_3 -> {
                mThumbImageView3!!.setImageDrawable(resources.getDrawable(R.drawable.ic_add_photo))
                mImageUri3 = null
            }
            R.id.remove_photo_4 -> {
                mThumbImageView4!!.setImageDrawable(resources.getDrawable(R.drawable.ic_add_photo))
                mImageUri4 = null
            }
            R.id.remove_photo_5 -> {
                mThumbImageView5!!.setImageDrawable(resources.getDrawable(R.drawable.ic_add_photo))
                mImageUri5 = null
            }
        }

        // Swaps the removed slot back to showing its select button.
        if (isPhotosEnabled) {
            recalculateImageButtonVisibility()
        }
    }

    /**
     * Handles both thumbnail and select-button clicks. The caption tag and file name are built for
     * every click, so the customer must exist in the database even when only the picker is opened.
     */
    private fun onAddPhotoClick(v: View) {

        // A missing customer makes the customer!! below throw.
        val customer = AppDB.getCustomerById(mContext!!, mCustomerID!!)

        // The caption tag joins date, user name, customer name, address with HTML stripped, and a
        // fixed label, using "; " as the separator. It is handed to the camera intent.
        val tag = StringBuilder(TimeHelper.nowDate).append("; ").append(app!!.auth!!.firstName).append(" ")
                .append(app!!.auth!!.lastName).append("; ").append(customer!!.customerName)
                .append("; ").append(AppUtils.stripHtml(customer.fullAddress)).append("; ")
                .append("questionnaire").toString()

        // The name has the form datetime_userInfoField_customerId_questionnaire.jpg. Because it
        // includes the current date-time, photos taken at different times get distinct names.
        val fileName = StringBuilder(TimeHelper.getNowDate(TimeHelper.DATE_FORMAT_DATETIME)).append("_").append(app!!.auth!!.userInfoField).append("_")
                .append(customer.customerId).append("_").append("questionnaire").append(".jpg").toString()

        // For a thumbnail, an empty slot opens the camera, which writes into the temp folder and
        // returns under that slot's request code. A filled slot opens either a document preview or
        // a picture viewer.
        when (v.id) {
            // Slot 1 works the same way as slots 2 to 5 below, differing only in its field and
            // request code.
            R.id.add_photo_1 -> if (mImageUri1 == null) {
                val bundle = CameraControlActivity.createPhotoConfigurationBundle(null, Globals.TEMP_FILE_PATH.path, fileName, null, null, null, null, null)
                startActivityForResult(CameraControlActivity.getCameraIntent(mContext!!, Globals.CAMERA_MODE_PHOTO, null, true, null, null, true, null, tag, bundle, null), PHOTO_CAPTURE_1)
            } else if (mImageUri1.toString().endsWith("pdf")) {
                // A URI ending in "pdf" is treated as a document, which is what
                // allPdfDoneFormatting places in the slots.
                startActivity(IntentFactory.previewDocument(mImageUri1!!))
            } else {
                startActivity(IntentFactory.openLocalPicture(mImageUri1!!.path, getString(R.string.ui_intent_gallery_client_text)))
            }

            R.id.add_photo_2 -> if (mImageUri2 == null) {
                val bundle = CameraControlActivity.createPhotoConfigurationBundle(null, Globals.TEMP_FILE_PATH.path, fileName, null, null, null, null, null)
                startActivityForResult(CameraControlActivity.getCameraIntent(mContext!!, Globals.CAMERA_MODE_PHOTO, null, true, null, null, true, null, tag, bundle, null), PHOTO_CAPTURE_2)
            } else if (mImageUri2.toString().endsWith("pdf")) {
                startActivity(IntentFactory.previewDocument(mImageUri2!!))
            } else {
                startActivity(IntentFactory.openLocalPicture(mImageUri2!!.path, getString(R.string.ui_intent_gallery_client_text)))
            }

            R.id.add_photo_3 -> if (mImageUri3 == null) {
                val bundle = CameraControlActivity.createPhotoConfigurationBundle(null, Globals.TEMP_FILE_PATH.path, fileName, null, null, null, null, null)
                startActivityForResult(CameraControlActivity.getCameraIntent(mContext!!, Globals.CAMERA_MODE_PHOTO, null, true, null, null, true, null, tag, bundle, null), PHOTO_CAPTURE_3)
            } else if (mImageUri3.toString().endsWith("pdf")) {
                startActivity(IntentFactory.previewDocument(mImageUri3!!))
            } else {
                startActivity(IntentFactory.openLocalPicture(mImageUri3!!.path, getString(R.string.ui_intent_gallery_client_text)))
            }

            R.id.add_photo_4 -> if (mImageUri4 == null) {
                val bundle = CameraControlActivity.createPhotoConfigurationBundle(null, Globals.TEMP_FILE_PATH.path, fileName, null, null, null, null, null)
                startActivityForResult(CameraControlActivity.getCameraIntent(mContext!!, Globals.CAMERA_MODE_PHOTO, null, true, null, null, true, null, tag, bundle, null), PHOTO_CAPTURE_4)
            } else if (mImageUri4.toString().endsWith("pdf")) {
                startActivity(IntentFactory.previewDocument(mImageUri4!!))
            } else {
                startActivity(IntentFactory.openLocalPicture(mImageUri4!!.path, getString(R.string.ui_intent_gallery_client_text)))
            }

            R.id.add_photo_5 -> if (mImageUri5 == null) {
                val bundle = CameraControlActivity.createPhotoConfigurationBundle(null, Globals.TEMP_FILE_PATH.path, fileName, null, null, null, null, null)
                startActivityForResult(CameraControlActivity.getCameraIntent(mContext!!, Globals.CAMERA_MODE_PHOTO, null, true, null, null, true, null, tag, bundle, null), PHOTO_CAPTURE_5)
            } else if (mImageUri5.toString().endsWith("pdf")) {
                startActivity(IntentFactory.previewDocument(mImageUri5!!))
            } else {
                startActivity(IntentFactory.openLocalPicture(mImageUri5!!.path, getString(R.string.ui_intent_gallery_client_text)))
            }

            // A select button only works while its slot is empty; on a filled slot the button is
            // hidden anyway by recalculateImageButtonVisibility.
            R.id.select_photo_1 -> if (mImageUri1 == null) {
                startActivityForResult(IntentFactory.selectLocalPictureIntent(getString(R.string.ui_intent_image_selection_client_text)), PHOTO_SELECTION_1)
            }

            R.id.select_photo_2 -> if (mImageUri2 == null) {
                startActivityForResult(IntentFactory.selectLocalPictureIntent(getString(R.string.ui_intent_image_selection_client_text)), PHOTO_SELECTION_2)
            }

            R.id.select_photo_3 -> if (mImageUri3 == null) {
                startActivityForResult(IntentFactory.selectLocalPictureIntent(getString(R.string.ui_intent_image_selection_client_text)), PHOTO_SELECTION_3)
            }

            R.id.select_photo_4 -> if (mImageUri4 == null) {
                startActivityForResult(IntentFactory.selectLocalPictureIntent(getString(R.string.ui_intent_image_selection_client_text)), PHOTO_SELECTION_4)
            }

            R.id.select_photo_5 -> if (mImageUri5 == null) {
                startActivityForResult(IntentFactory.selectLocalPictureIntent(getString(R.string.ui_intent_image_selection_client_text)), PHOTO_SELECTION_5)
            }
        }
    }

    /**
     * Routes each result to its slot by request code. On success a camera result stores the
     * returned file path, while a picker result resolves the content URI to a path. Any other
     * result code empties the slot for that request. Request codes that do not belong to this
     * activity leave every slot alone.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, imageReturnedIntent: Intent?) {

        super.onActivityResult(requestCode, resultCode, imageReturnedIntent)

        // Camera results with a null intent are ignored, which keeps the slot's previous value.
        if (resultCode == Activity.RESULT_OK) {

            // The camera returns its file path in an extra. A result without extras makes extras!!
            // throw.
            if (requestCode == PHOTO_CAPTURE_1) {
                if (imageReturnedIntent != null) {
                    mImageUri1 = showReturnedImage(mThumbImageView1, imageReturnedIntent.extras!!.getString(Globals.KEY_RETURN_EXTRA_FILE_PATH))
                }
            } else if (requestCode == PHOTO_CAPTURE_2) {
                if (imageReturnedIntent != null) {
                    mImageUri2 = showReturnedImage(mThumbImageView2, imageReturnedIntent.extras!!.getString(Globals.KEY_RETURN_EXTRA_FILE_PATH))
                }
            } else if (requestCode == PHOTO_CAPTURE_3) {
                if (imageReturnedIntent != null) {
                    mImageUri3 = showReturnedImage(mThumbImageView3, imageReturnedIntent.extras!!.getString(Globals.KEY_RETURN_EXTRA_FILE_PATH))
                }
            } else if (requestCode == PHOTO_CAPTURE_4) {
                if (imageReturnedIntent != null) {
                    mImageUri4 = showReturnedImage(mThumbImageView4, imageReturnedIntent.extras!!.getString(Globals.KEY_RETURN_EXTRA_FILE_PATH))
                }
            } else if (requestCode == PHOTO_CAPTURE_5) {
                if (imageReturnedIntent != null) {
                    mImageUri5 = showReturnedImage(mThumbImageView5, imageReturnedIntent.extras!!.getString(Globals.KEY_RETURN_EXTRA_FILE_PATH))
                }
            } else if (requestCode == PHOTO_SELECTION_1) {
                // Picker results dereference the intent with !!. If the path cannot be resolved,
                // the slot becomes null and stays empty.
                mImageUri1 = showSelectedImage(mThumbImageView1, imageReturnedIntent!!)
            } else if (requestCode == PHOTO_SELECTION_2) {
                mImageUri2 = showSelectedImage(mThumbImageView2, imageReturnedIntent!!)
            } else if (requestCode == PHOTO_SELECTION_3) {
                mImageUri3 = showSelectedImage(mThumbImageView3, imageReturnedIntent!!)
            } else if (requestCode == PHOTO_SELECTION_4) {
                mImageUri4 = showSelectedImage(mThumbImageView4, imageReturnedIntent!!)
            } else if (requestCode == PHOTO_SELECTION_5) {
                mImageUri5 = showSelectedImage(mThumbImageView5, imageReturnedIntent!!)
            }

        } else {
            // A cancelled or failed request empties the slot, even if it held a value before.
            if (requestCode == PHOTO_CAPTURE_1) {
                mImageUri1 = null
            } else if (requestCode == PHOTO_CAPTURE_2) {
                mImageUri2 = null
            } else if (requestCode == PHOTO_CAPTURE_3) {
                mImageUri3 = null
            } else if (requestCode == PHOTO_CAPTURE_4) {
                mImageUri4 = null
            } else if (requestCode == PHOTO_CAPTURE_5) {
                mImageUri5 = null
            } else if (requestCode == PHOTO_SELECTION_1) {
                mImageUri1 = null
            } else if (requestCode == PHOTO_SELECTION_2) {
                mImageUri2 = null
            } else if (requestCode == PHOTO_SELECTION_3) {
                mImageUri3 = null
            } else if (requestCode == PHOTO_SELECTION_4) {
                mImageUri4 = null
            } else if (requestCode == PHOTO_SELECTION_5) {
                mImageUri5 = null
            }
        }

        // Brings the select and remove buttons in line with whichever slot changed.
        if (isPhotosEnabled) {
            recalculateImageButtonVisibility()
        }
    }

    /**
     * Load and show thumbnail of selected image
     *
     * @param photo
     * @param picturePath
     * @return Uri of a file
     */
    private fun showReturnedImage(photo: ImageView?, picturePath: String?): Uri {
        // Both arguments are dereferenced with !!, so a camera result without a path extra, or an
        // unbound thumbnail, throws here.
        AppImage.showLocalImage(picturePath!!, photo!!, R.drawable.ic_view_picture)
        return Uri.parse("file://" + picturePath!!)
    }

    /**
     * Fetch and convert from URI to a normal system path to a selected photo
     *
     * @param imageReturnedIntent
     * @return
     */
    private fun getSelectedPhotoPath(imageReturnedIntent: Intent): String {
        // Looks up the picked image's file path through the MediaStore DATA column.
        val selectedImage = imageReturnedIntent.data
        val filePathColumn = arrayOf(MediaStore.Images.Media.DATA)

        // Each failure turns into an empty string: a null cursor, an empty result, a missing
        // column or a null value. The caller treats an empty string as no selection.
        val cursor = contentResolver.query(selectedImage!!, filePathColumn, null, null, null) ?: return ""
        return cursor.use {
            // The early returns exit the whole function from inside use, and use still closes the
            // cursor on the way out.
            if (!it.moveToFirst()) return ""
            val columnIndex = it.getColumnIndex(filePathColumn[0])
            if (columnIndex < 0) return ""
            it.getString(columnIndex) ?: ""
        }
    }

    private fun showSelectedImage(photo: ImageView?, imageReturnedIntent: Intent): Uri? {
        val picturePath = getSelectedPhotoPath(imageReturnedIntent)
        return if (picturePath.isEmpty()) null else showReturnedImage(photo, picturePath)
    }


    /**
     * Depending if some images are selected, show "remove" and hide "select" buttons
     * or vice versa
     */
    private fun recalculateImageButtonVisibility() {
        // In each slot exactly one of the two buttons is visible: remove when the slot is filled,
        // select when it is empty. Every button is dereferenced with !!, so this method must only
        // run when photos are enabled.
        if (mImageUri1 != null) {
            mRemovePhotoButton1!!.visibility = View.VISIBLE
            mSelectPhotoButton1!!.visibility = View.GONE
        } else {
            mRemovePhotoButton1!!.visibility = View.GONE
            mSelectPhotoButton1!!.visibility = View.VISIBLE
        }

        if (mImageUri2 != null) {
            mRemovePhotoButton2!!.visibility = View.VISIBLE
            mSelectPhotoButton2!!.visibility = View.GONE
        } else {
            mRemovePhotoButton2!!.visibility = View.GONE
            mSelectPhotoButton2!!.visibility = View.VISIBLE
        }

        if (mImageUri3 != null) {
            mRemovePhotoButton3!!.visibility = View.VISIBLE
            mSelectPhotoButton3!!.visibility = View.GONE
        } else {
            mRemovePhotoButton3!!.visibility = View.GONE
            mSelectPhotoButton3!!.visibility = View.VISIBLE
        }

        if (mImageUri4 != null) {
            mRemovePhotoButton4!!.visibility = View.VISIBLE
            mSelectPhotoButton4!!.visibility = View.GONE
        } else {
            mRemovePhotoButton4!!.visibility = View.GONE
            mSelectPhotoButton4!!.visibility = View.VISIBLE
        }

        if (mImageUri5 != null) {
            mRemovePhotoButton5!!.visibility = View.VISIBLE
            mSelectPhotoButton5!!.visibility = View.GONE
        } else {
            mRemovePhotoButton5!!.visibility = View.GONE
            mSelectPhotoButton5!!.visibility = View.VISIBLE
        }
    }

    /**
     * The contract menu item becomes visible only for the customer contract questionnaire type, as
     * decided by changeMenuVisibility.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.questionnaire_activity_menu, menu)
        changeMenuVisibility(menu)
        return super.onCreateOptionsMenu(menu)
    }

    private fun changeMenuVisibility(menu: Menu) {
        // mQuestionnaire must already be loaded, which onCreate ensures before the menu is
        // created.
        if (mQuestionnaire!!.type == "CUSTOMER_CONTRACT") {
            val item = menu.findItem(R.id.menu_form_contract)
            item.isVisible = true
        }
    }

    /**
     * Loads the customer on every menu selection, because the contract and save branches need it.
     * The result of the superclass call is returned for every item, including those handled here.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        val customer = AppDB.getMSMCustomerById(aContext!!, mCustomerID!!)

        when (item.itemId) {
            // Home and cancel both take the unforced up path, so they ask for confirmation
            // whenever the form has input.
            android.R.id.home -> onUpPressed(false)

            R.id.menu_cancel -> onUpPressed(false)

            // Builds the contract documents and hands them to PdfFormatter. The result arrives in
            // allPdfDoneFormatting, which fills the slots and closes the loading dialog.
            R.id.menu_form_contract -> {

                mDialogLoading!!.show()
                // If the formatter has not finished within 10 seconds, the timeout closes the
                // dialog and shows a failure toast.
                setTimeout(mDialogLoading!!, mDialogHandler!!)

                val pdfFormatter = PdfFormatter(this@QuestionnaireActivity, this@QuestionnaireActivity)

                // Reads the auth.xml preferences in private mode and passes them to
                // specialiojiDalis.
                val prefs = getSharedPreferences(AUTH_FILE, Context.MODE_PRIVATE)

                val items = mAdapter!!.items

                val documentsArray: ArrayList<String>
                // A fourth, price-list document is added only when there are at least 8 questions
                // and the eighth one (index 7) has a non-blank title equal to one of two fixed
                // values. Otherwise three documents are built.
                if (items.size >= 8 && !items[7].answerTitle.isNullOrBlank()
                    && (items[7].answerTitle == "Kainų įvedimo paraiška"
                    || items[7].answerTitle == "Kainynas")) {

                    // Document order matters, because allPdfDoneFormatting maps the resulting URIs
                    // onto slots 1 to 4 in this order.
                    documentsArray = arrayListOf(
                            DocumentStrings.bendrojiDalis(customer!!),
                            DocumentStrings.specialiojiDalis(customer, items, prefs),
                            DocumentStrings.kainynas(this@QuestionnaireActivity, items[7].answerTitle!!, customer.customerId),
                            DocumentStrings.panaudosSutartis(customer, items))
                } else {
                    documentsArray = arrayListOf(
                            DocumentStrings.bendrojiDalis(customer!!),
                            DocumentStrings.specialiojiDalis(customer, items, prefs),
                            DocumentStrings.panaudosSutartis(customer, items))
                }
                // The customer id is passed to the formatter together with the document list.
                pdfFormatter.createDocuments(documentsArray, mCustomerID!!)

            }

            // Saving first requires every required question to be answered. The config flag only
            // chooses which warning text is shown.
            R.id.menu_save -> if (!validateAnswers()) {
                if (CRMConfig.getInstance(mContext!!).getBoolean(CRMConfig.Params.EMAIL_REPORTS_SEND_EMPTY_ANSWERS)) {
                    Toast.makeText(applicationContext, getString(R.string.content_questionnaire_fill_required_answers),
                            Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(applicationContext, getString(R.string.content_questionnaire_fill_empty_answers),
                            Toast.LENGTH_SHORT).show()
                }
            } else if (isFillInProgress) {
                // A customer without an e-mail address, or a missing customer, gives an empty
                // e-mail string for the dialog.
                val customerEmail = customer?.customerEmail ?: ""
                SaveSendReportDialog.showDialog(fragmentManager, mQuestionnaireID, mCustomerID!!, customerEmail)
            } else {
                // A form that passes validation but has no answers and no photos is not saved.
                Toast.makeText(applicationContext, getString(R.string.ui_toast_empty_form_elements),
                        Toast.LENGTH_SHORT).show()
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * If time runs out let the user know it
     *
     * @param loadingDialog
     * @param handler
     */
    private fun setTimeout(loadingDialog: AlertDialog, handler: Handler) {
        // Posts a single check 10000 ms later. It acts only if the dialog is still showing, so a
        // dialog that allPdfDoneFormatting has already dismissed produces no toast.
        handler.postDelayed(object : Runnable {
            override fun run() {
                if (loadingDialog.isShowing) {
                    loadingDialog.dismiss()

                    Toast.makeText(this@QuestionnaireActivity, R.string.create_document_failed, Toast.LENGTH_SHORT).show()
                }
            }
        }, 10000)
    }

    /**
     * Back asks for confirmation only when the form has input. An empty form leaves right away
     * through the same close path the dialog uses.
     */
    override fun onBackPressed() {
        if (isFillInProgress) {
            QuestionnaireNotSavedDialog.showDialog(fragmentManager)
        } else {
            onQuestionnaireNotSavedClose()
        }
    }

    /**
     * Move to main activity
     */
    private fun onUpPressed(forced: Boolean) {
        // With forced set to true, the input check is skipped, which lets the dialog callbacks and
        // the post-save flow leave without asking again.
        if (isFillInProgress && !forced) {
            QuestionnaireNotSavedDialog.showDialog(fragmentManager)
        } else {
            // Leaving always starts MainActivity and finishes this screen, rather than returning
            // to whichever screen opened it.
            val intent = Intent(this, MainActivity::class.java)
            startActivity(intent)
            this.finish()
        }
    }

    /**
     * Counts required questions that have neither a non-empty comment nor a non-empty title. For
     * example, a required question with comment "" and title null counts as one violation and
     * fails the check. Optional questions are never counted.
     */
    private fun validateAnswers(): Boolean {
        var answersViolateConstraint = 0

        val count = mAdapter!!.count
        for (i in 0 until count) {
            val question = mAdapter!!.getItem(i) as MSMQuestionnaireQuestion
            if (question.isRequired) {
                // A non-empty comment alone satisfies a required question, whatever its title
                // holds.
                if (question.answerComment != null && !question.answerComment!!.isEmpty()) {
                    continue
                }
                if (question.answerTitle == null || question.answerTitle!!.isEmpty()) {
                    // if is in Combo list, no answer is selected
                    answersViolateConstraint++
                }
            }
        }
        // Returns true only when no required question is missing an answer.
        return answersViolateConstraint == 0
    }

    /**
     * Move file to new folder.
     *
     * @param oldFileUri
     * @return moved file path
     */
    private fun moveFile(oldFileUri: Uri): String {
        // Hands the file to MoveFileTask for moving into the data folder, and returns the expected
        // destination path straight away.
        val currentFileLocation = oldFileUri.path
        val moveFileTask = MoveFileTask(applicationContext)
        moveFileTask.currentFileLocation = currentFileLocation
        moveFileTask.destinationFileLocation = Globals.DATA_FILE_PATH.absolutePath
        // Paths that contain "external_files" also get the original URI passed to the task.
        if (currentFileLocation.contains("external_files")) {
            moveFileTask.currentFileUri = oldFileUri
        }
        moveFileTask.execute()

        // The destination is built from the file name alone. For example, a temp-folder file named
        // a.jpg maps to DATA_FILE_PATH/a.jpg. This value is computed without waiting for the task.
        return File(Globals.DATA_FILE_PATH.absolutePath, File(currentFileLocation).name).path
    }

    /**
     * The user chose to leave without saving, so the dialog is closed and the forced path skips
     * the input check.
     */
    override fun onQuestionnaireNotSavedClose() {
        QuestionnaireNotSavedDialog.dismissDialog(fragmentManager)
        onUpPressed(true)
    }

    /**
     * The user chose to keep editing; only the dialog is closed and the form is left as it is.
     */
    override fun onQuestionnaireNotSavedContinue() {
        QuestionnaireNotSavedDialog.dismissDialog(fragmentManager)
    }

    /**
     * Called by SaveSendReportDialog with the user's options. It builds the report, attaches the
     * photo slots as documents, inserts the report row, batches the answer and document rows, runs
     * the type-specific handlers and then leaves the screen.
     */
    override fun onPositiveSaveSendReportSubmitted(send: Int, comment: String, fillPlace: Int, emailForward: String, activityId: String) {

        // Marked as needing sync, so the report is picked up by the send-only sync started further
        // down.
        val report = MSMQuestionnaireReport()
        report.setSyncRequired(true)
        report.questionnaireId = mQuestionnaireID
        report.customerID = mCustomerID

        // The questionnaire is looked up again by id. If it is not found, the date, title, type
        // and the dialog options are never set on the report.
        val cursor = contentResolver.query(
                MSMQuestionnaire.CONTENT_URI,
                arrayOf("*"),
                MSMQuestionnaire.Columns.QUESTIONNAIRE_ID + "=" + mQuestionnaireID, null, null)!!
        if (cursor.moveToFirst()) {
            val questionnaire = MSMQuestionnaire.newInstance(cursor)

            report.date = TimeHelper.nowDate
            report.title = questionnaire.title
            report.type = questionnaire.type
            report.send = send
            report.comment = comment
            report.fillPlace = fillPlace
            report.emailForward = emailForward
        }
        cursor.close()

        // Document rows and answer rows are collected here and applied in a single applyBatch call
        // after the report row exists.
        val batchOperations = ArrayList<ContentProviderOperation>()

        // Slot 1 becomes an image document at place 1 with its file moved into the data folder.
        // Slots 2 to 5 below do the same with places 2 to 5.
        if (mImageUri1 != null) {
            val document = MSMDocument()
            document.setSyncRequired(true)
            // relationId is taken from report.reportID before the report row is inserted, not from
            // the id returned by the insert below.
            document.relationId = report.reportID
            document.mLocalFilePath = moveFile(mImageUri1!!)
            document.fileType = MSMDocument.Types.IMAGE
            document.imagePlace = 1

            // imageCount ends up as the number of non-empty slots. For example, photos in slots 1
            // and 4 give 2.
            report.imageCount = report.imageCount + 1

            batchOperations.addAll(document.getBatch(mContext!!)!!)
        }

        if (mImageUri2 != null) {
            val document = MSMDocument()
            document.setSyncRequired(true)
            document.relationId = report.reportID
            document.mLocalFilePath = moveFile(mImageUri2!!)
            document.fileType = MSMDocument.Types.IMAGE
            document.imagePlace = 2

            report.imageCount = report.imageCount + 1
            batchOperations.addAll(document.getBatch(mContext!!)!!)
        }

        if (mImageUri3 != null) {
            val document = MSMDocument()
            document.setSyncRequired(true)
            document.relationId = report.reportID
            document.mLocalFilePath = moveFile(mImageUri3!!)
            document.fileType = MSMDocument.Types.IMAGE
            document.imagePlace = 3

            report.imageCount = report.imageCount + 1
            batchOperations.addAll(document.getBatch(mContext!!)!!)
        }

        if (mImageUri4 != null) {
            val document = MSMDocument()
            document.setSyncRequired(true)
            document.relationId = report.reportID
            document.mLocalFilePath = moveFile(mImageUri4!!)
            document.fileType = MSMDocument.Types.IMAGE
            document.imagePlace = 4

            report.imageCount = report.imageCount + 1
            batchOperations.addAll(document.getBatch(mContext!!)!!)
        }

        if (mImageUri5 != null) {
            val document = MSMDocument()
            document.setSyncRequired(true)
            document.relationId = report.reportID
            document.mLocalFilePath = moveFile(mImageUri5!!)
            document.fileType = MSMDocument.Types.IMAGE
            document.imagePlace = 5

            report.imageCount = report.imageCount + 1
            batchOperations.addAll(document.getBatch(mContext!!)!!)
        }

        // The current location is stored on the report just before it is inserted.
        report.location = LocationUpdatesHelper.getInstance(baseContext).getCurrentLocation()
        // The report is inserted on its own, outside the batch, so that its new row id can be read
        // from the returned URI.
        val reportUri = contentResolver.insert(MSMQuestionnaireReport.CONTENT_URI, report.contentVals)!!
        // The row id is parsed from the last path segment of the URI. For example, a URI ending in
        // /57 gives 57.
        val reportID: Int = Integer.valueOf(reportUri.lastPathSegment)

        try {
            val count = mAdapter!!.count
            for (i in 0 until count) {
                val answer = MSMQuestionnaireReportAnswer()
                answer.reportID = reportID

                // One answer row is built per adapter item, in adapter order, and all of them are
                // tied to the new report id.
                val question = mAdapter!!.items[i] as MSMQuestionnaireQuestion

                answer.questionID = question.questionId
                answer.questionCode = question.code
                answer.questionTitle = question.title
                answer.answerID = question.answerID
                answer.answerCode = question.answerCode
                answer.answerTitle = question.answerTitle
                answer.comment = question.answerComment
                answer.sortOrder = question.sortOrder

                // Questions that offer suggestions store their comment for autocomplete. A null
                // comment is not stored.
                if (question.showSuggestions() && answer.comment != null) {
                    AppDB.updateAutoCompleteData(mContext!!, MSMAutoComplete.Type.QUESTIONNAIRE_ANSWER,
                            answer.questionID.toString(), answer.comment!!)
                }


                // With the config flag on, every answer is saved. Otherwise only answers that pass
                // validate are saved. report.answers collects the same subset, so the handlers
                // below see only the saved answers.
                if (CRMConfig.getInstance(mContext!!).getBoolean(CRMConfig.Params.EMAIL_REPORTS_SEND_EMPTY_ANSWERS)) {
                    report.answers.add(answer)
                    batchOperations.addAll(answer.getBatch(mContext!!)!!)
                } else if (answer.validate(mContext!!)) {
                    report.answers.add(answer)
                    batchOperations.addAll(answer.getBatch(mContext!!)!!)
                }
            }


            // The document and answer rows are applied together, and observers of both tables are
            // then notified.
            contentResolver.applyBatch(DbModel.AUTHORITY, batchOperations)
            contentResolver.notifyChange(MSMQuestionnaireReport.CONTENT_URI, null)
            contentResolver.notifyChange(MSMQuestionnaireReportAnswer.CONTENT_URI, null)
        } catch (e1: RemoteException) {
            // Either batch failure is logged and rethrown as a RuntimeException. The report row
            // inserted above has already been written by then.
            AppLog.e(e1)
            throw RuntimeException("Problem applying batch operation", e1)
        } catch (e1: OperationApplicationException) {
            AppLog.e(e1)
            throw RuntimeException("Problem applying batch operation", e1)
        }


        // For a new product presentation that produces an order, the handler has already opened
        // OrderActivity and started a sync, so the network check and the final navigation are
        // skipped.
        if (report.type.equals("NEW_PRODUCT_PRESENTATION", true))
            if (productPresentationHandler(report))
                return

        // Type matching here is case-sensitive, while the presentation check above ignores case.
        if (report.type == "SUPPLY_SCHEDULE_ACT")
            productSupplyScheduleHandler(report)
        else if (report.type == "DEGUSTATION_REQUEST")
            productDegustationHandler(report)

        // Without Wi-Fi or mobile data, a long toast is shown and the screen is left. The report
        // stays marked for sync and is not sent now.
        if (!AppNetwork.isWifi(application) && !AppNetwork.isMobileNetwork(application)) {
            Toast.makeText(application, "Nėra interneto arba silpnas ryšys. Bandykite siųsti vėliau.", Toast.LENGTH_LONG).show()
            onUpPressed(true)
            return
        }

        // Starts a send-only sync. The screen is left right after, without waiting for the sync to
        // finish.
        SyncService.startSyncSendOnly(this, javaClass.name, false)

        onUpPressed(true)
    }

    /**
     * Reads the selected products and the feedback choice from the saved answers. If the feedback
     * maps to an order type, it creates that order with a priced line per product and opens it. It
     * returns true only in that case; a null report shows an error toast and returns false.
     */
    private fun productPresentationHandler(report: MSMQuestionnaireReport?): Boolean {

        AppLog.d("Product presentation->initiated")

        if (report == null) {
            Toast.makeText(aContext, getString(R.string.ui_toast_error_occurred), Toast.LENGTH_SHORT).show()
            return false
        }

        // Stays null unless a feedback answer code matches one of four values. With no match, no
        // order is created.
        var feedbackOrderType: String? = null
        val productsSelected = ArrayList<MSMProduct?>()
        val answers = report.answers

        // Only answers that were saved, and so present in report.answers, are considered.
        for (answer in answers) {

            // A product answer's title is split on ", ", and its first two parts are used to look
            // up the product. For example, "A, B" looks up A and B. A null title is caught and
            // logged, so that question is skipped.
            if (answer.questionCode!!.contains("NEW_PRODUCT_PRESENTATION_QUESTION_PRODUCT")) {
                try {
                    val productParts = answer.answerTitle!!.split(", ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    productsSelected.add(AppDB.getProduct(baseContext, productParts[0], productParts[1]))
                } catch (e: NullPointerException) {
                    AppLog.e(e)
                }

            } else if (answer.questionCode.equals("NEW_PRODUCT_PRESENTATION_QUESTION_FEEDBACK", ignoreCase = true)) {
                // If several feedback answers match, the last one in the list sets the order type.
                if (answer.answerCode.equals("NEW_PRODUCT_PRESENTATION_QUESTION_FEEDBACK_ANSWER_ORDER", ignoreCase = true)) {
                    feedbackOrderType = MSMOrder.Types.ORDER
                } else if (answer.answerCode.equals("NEW_PRODUCT_PRESENTATION_QUESTION_FEEDBACK_ANSWER_PRICES_PROPOSAL", ignoreCase = true)) {
                    feedbackOrderType = MSMOrder.Types.PRICES_CHANGE
                } else if (answer.answerCode.equals("NEW_PRODUCT_PRESENTATION_QUESTION_FEEDBACK_ANSWER_DEGUSTATION", ignoreCase = true)) {
                    feedbackOrderType = MSMOrder.Types.DEGUSTATION
                } else if (answer.answerCode.equals("NEW_PRODUCT_PRESENTATION_QUESTION_FEEDBACK_ANSWER_OFFER", ignoreCase = true)) {
                    feedbackOrderType = MSMOrder.Types.PRICE_OFFER
                }
            }
        }

        if (feedbackOrderType != null) {

            // Creates a new order of the chosen type for the customer, then reloads it by the id
            // that newOrder returns.
            val order = AppDB.getOrderById(baseContext,
                    AppDB.newOrder(baseContext, report.customerID!!, feedbackOrderType))
            // Each selected product becomes one order line. Products are dereferenced with !!, so
            // a product lookup that found nothing throws here.
            for (product in productsSelected) {
                val orderProduct = MSMOrderProduct()
                orderProduct.orderID = order!!.orderId
                orderProduct.productID = product!!.productId
                orderProduct.productIDExternal = product.productExId
                orderProduct.productName = product.productName

                // Prices come from the customer's default pricebook first. If that has no entry,
                // the configured default pricebook is used, and if that also has none, the list
                // price stays null and no VAT is set.
                val pricebookProduct: PricebookProductView? = AppDB.getPricebookProduct(baseContext, product.productId, AppDB.getDefaultCustomerPricebookId(baseContext, report.customerID!!))

                if (pricebookProduct != null) {
                    orderProduct.listPriceNoVat = pricebookProduct.pricebookProductListPrice
                    orderProduct.setVat(pricebookProduct.vatTaxRate)
                } else {
                    val defaultPricebookProducts = AppDB.getPricebookProduct(baseContext, product.productId, CRMConfig.getInstance(baseContext).getLong(CRMConfig.Params.DEFAULT_PRICEBOOK_ID))
                    orderProduct.listPriceNoVat = defaultPricebookProducts?.pricebookProductListPrice
                    if (defaultPricebookProducts != null) {
                        orderProduct.setVat(defaultPricebookProducts.vatTaxRate)
                    }
                }

                // The default discount for the order type is applied only when DiscountHelper
                // returns one for this customer and product.
                val discountHelper = DiscountHelper.init(baseContext, report.customerID, orderProduct.productID)
                if (discountHelper.getDefaultDiscount(order.orderType!!) != null) {
                    orderProduct.setDiscountPercent(discountHelper.getDefaultDiscount(order.orderType!!)!!.toString())
                }

                AppDB.insertOrderProduct(baseContext, orderProduct)
            }

            // Starts its own sync because the caller returns right after this handler succeeds.
            SyncService.startSyncSendOnly(this, javaClass.name, false)

            val orderIntent = Intent(this, OrderActivity::class.java)
            orderIntent.putExtra(Globals.KEY_ORDER_ID, order!!.orderId)
            startActivity(orderIntent)
            return true
        }
        // Returning false lets the caller continue to the other type handlers, the connectivity
        // check and navigation.
        return false
    }

    /**
     * Records the requested supply day on the customer, either as the cool or the frozen schedule
     * together with today's date, and writes the customer row back.
     */
    private fun productSupplyScheduleHandler(_report: MSMQuestionnaireReport) {

        AppLog.d("productSupplyScheduleHandler->initiated")

        // 0 - cool supply, 1 - frozen supply
        var isAnswerValid = 0
        var day: String? = null
        val today = TimeHelper.nowDate

        val answers = _report.answers

        // Both values are scanned across all answers, and in each case the last match wins.
        // Without a supply-type match the type stays cool (0). Without a day answer the day stays
        // null and is still written.
        for (answer in answers) {

            // The day is read from the answer's comment, not its title.
            if (answer.questionCode != null && answer.questionCode.equals("SUPPLY_SCHEDULE_ACT_QUESTION_WEEK_DAY", ignoreCase = true)) {
                day = answer.comment
            }

            // The cool and frozen codes are compared case-insensitively, each exactly as written
            // here.
            if (answer.answerCode != null && answer.answerCode.equals("SUPPLY_SHEDULE_ACT_QUESTION_SUPPLY_TYPE_ANSWER_COOL", ignoreCase = true)) {
                isAnswerValid = 0
            } else if (answer.answerCode != null && answer.answerCode.equals("SUPPLY_SCHEDULE_ACT_QUESTION_SUPPLY_TYPE_ANSWER_FROZEN", ignoreCase = true)) {
                isAnswerValid = 1
            }
        }

        // A missing customer makes the !! below throw.
        val customer = AppDB.getMSMCustomerById(aContext!!, _report.customerID!!)

        if (isAnswerValid == 0) {
            customer!!.supplyScheduleCoolRq = day
            customer.supplyScheduleCoolRqDate = today
        } else {
            customer!!.supplyScheduleFrozenRq = day
            customer.supplyScheduleFrozenRqDate = today
        }

        // The customer row is updated by id with all of the customer's content values, not only
        // the changed schedule fields.
        contentResolver.update(MSMCustomer.CONTENT_URI, customer.contentValues, MSMCustomer.Columns.CUSTOMER_ID + "=?", arrayOf(customer.customerId.toString()))
    }

    /**
     * Creates a planned task activity for the customer, starting on the date given in the
     * date-question answer at 12:00:00.
     */
    private fun productDegustationHandler(report: MSMQuestionnaireReport) {

        AppLog.d("productDegustationHandler->initiated")

        var date: String? = null
        val answers = report.answers
        val newAnswers = ArrayList<MSMQuestionnaireReportAnswer>()

        // Collects every date-question answer; the loop below keeps the title of the last one.
        for (answer in answers) {
            if (answer.questionCode != null && answer.questionCode.equals("DEGUSTATION_REQUEST_QUESTION_DATE", ignoreCase = true)) {
                newAnswers.add(answer)
            }
        }

        for (answer in newAnswers) {
            date = answer.answerTitle
        }

        val activity = MSMActivity()
        activity.setSyncRequired(true)
        activity.activityType = MSMActivity.Types.TASK
        activity.activityStatus = MSMActivity.Statuses.TASK_PLANNED
        activity.activityCustomerId = report.customerID
        // The start is built as "<date> 12:00:00". A report without a saved date answer leaves
        // date null, and the !! throws.
        activity.activityStartDate = "${date!!} 12:00:00"
        activity.activitySubject = getString(R.string.activity_type_task_degustation)

        // Marked as needing sync, so the new task goes out with the next send-only sync.
        contentResolver.insert(MSMActivity.CONTENT_URI, activity.contentVals)
    }

    override fun onNegativeSaveSendReportSubmitted() {

    }

    /**
     * Request codes for the five camera slots and the five picker slots. Each one is distinct so
     * onActivityResult can map a result back to its slot. The preferences file name is used by the
     * contract action.
     */
    companion object {

        private var PHOTO_CAPTURE_1 = 102501
        private var PHOTO_CAPTURE_2 = 102502
        private var PHOTO_CAPTURE_3 = 102503
        private var PHOTO_CAPTURE_4 = 102504
        private var PHOTO_CAPTURE_5 = 102505
        private var PHOTO_SELECTION_1 = 105501
        private var PHOTO_SELECTION_2 = 105502
        private var PHOTO_SELECTION_3 = 105503
        private var PHOTO_SELECTION_4 = 105504

        private var PHOTO_SELECTION_5 = 105505

        /**
         * The name of the shared preferences file passed to specialiojiDalis when the contract
         * documents are built.
         */
        private var AUTH_FILE = "auth.xml"
    }
}
