package lt.cyvania.mobilesalesman.fragments

import android.annotation.TargetApi
import android.app.Activity
import android.content.ContentProviderOperation
import android.content.OperationApplicationException
import android.os.Build
import android.os.Bundle
import android.os.RemoteException
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import android.content.Context
import android.content.Intent
import android.net.Uri

import java.io.File
import java.util.ArrayList

import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.activities.ProductsActivity
import lt.cyvania.mobilesalesman.adapters.MerchandisingAdapter
import lt.cyvania.mobilesalesman.classes.abstracts.BaseFragment
import lt.cyvania.mobilesalesman.classes.asynctasks.MoveFileTask
import lt.cyvania.mobilesalesman.classes.interfaces.PaneFragmentInterface
import lt.cyvania.mobilesalesman.components.cameras.CameraControlActivity
import lt.cyvania.mobilesalesman.components.dialogs.QuestionnaireNotSavedDialog
import lt.cyvania.mobilesalesman.components.factories.IntentFactory
import lt.cyvania.mobilesalesman.components.views.LinearListView
import lt.cyvania.mobilesalesman.data.models.DbModel
import lt.cyvania.mobilesalesman.data.models.MSMAutoComplete
import lt.cyvania.mobilesalesman.data.models.MSMDocument
import lt.cyvania.mobilesalesman.data.models.MSMMerchandisingAnswer
import lt.cyvania.mobilesalesman.data.models.MSMMerchandisingProduct
import lt.cyvania.mobilesalesman.data.models.MSMQuestionnaire
import lt.cyvania.mobilesalesman.data.providers.AppDB
import lt.cyvania.mobilesalesman.helpers.TimeHelper
import lt.cyvania.mobilesalesman.system.configurations.CRMConfig
import lt.cyvania.mobilesalesman.system.configurations.Globals
import lt.cyvania.mobilesalesman.system.configurations.PaneSizerConfig
import lt.cyvania.utils.AppImage
import lt.cyvania.utils.AppLog
import lt.cyvania.utils.AppString
import lt.cyvania.utils.AppUtils

/**
 * Serves as a pane through PaneFragmentInterface, and its type property holds the PaneSizerConfig
 * constant that says how much room it takes.
 */
class MerchandisingQuestionnaireFragment : BaseFragment(), PaneFragmentInterface {

    /**
     * Filled from the fragment arguments in onCreateView. The customer and product IDs are later
     * dereferenced with !!, so the arguments must carry both keys.
     */
    private var mCustomerID: String? = null
    private var mQuestionnaireID: Long? = null
    private var mProductID: Long? = null

    /**
     * Loaded once in onCreateView. Its title and isImageEnabled flag decide the heading and
     * whether the photo widgets are bound at all.
     */
    private var mQuestionnaire: MSMQuestionnaire? = null
    private var vQuestionnaireTitle: TextView? = null
    private var vList: LinearListView? = null
    private var mAdapter: MerchandisingAdapter? = null

    /**
     * The photo widgets of slots 1 to 3 are bound only when the questionnaire has images enabled
     * and stay null otherwise.
     */
    private var mThumbImageView1: ImageView? = null
    private var mThumbImageView2: ImageView? = null
    private var mThumbImageView3: ImageView? = null
    private var mRemovePhotoButton1: Button? = null
    private var mRemovePhotoButton2: Button? = null
    private var mRemovePhotoButton3: Button? = null
    private var mSelectPhotoButton1: Button? = null
    private var mSelectPhotoButton2: Button? = null
    private var mSelectPhotoButton3: Button? = null

    /**
     * Holds a file URI for each slot's photo taken or picked in this session and not yet saved. A
     * non-null value makes addReport write a new image document with place 1, 2 or 3.
     */
    private var mImageUri1: Uri? = null
    private var mImageUri2: Uri? = null
    private var mImageUri3: Uri? = null

    /**
     * Both arrays are indexed by slot 0..2. imagePlaces holds the imagePlace of the stored
     * document shown in the slot, or 0 when none is shown, and pathArray holds its local file
     * path. onResume recreates both, and remove and replace read them to find the document to
     * delete.
     */
    private var imagePlaces: IntArray? = null
    private var pathArray: Array<String?>? = null

    override var type: Int = PaneSizerConfig.HALF_PANE_TYPE

    /**
     * Switches to the full-pane type when the small screen view is enabled in CRMConfig, and uses
     * the half-pane type otherwise.
     */
    init {
        if (CRMConfig.getInstance(activity).isEnableSmallScreenView) {
            type = PaneSizerConfig.FULL_PANE_TYPE
        } else {
            type = PaneSizerConfig.HALF_PANE_TYPE
        }
    }

    /**
     * True only when every adapter item has an empty comment and an empty answer title and no slot
     * holds a pending photo. Stored images recorded in imagePlaces are not counted. For example,
     * one item with answer title "Yes" makes it false.
     */
    private val isFormEmpty: Boolean
        get() {
            val mQuestionnaireItems = mAdapter!!.count
            var i = 0
            while (i < mQuestionnaireItems) {
                val _item = mAdapter!!.getItem(i)
                if (!AppString.isEmpty(_item!!.answerComment) || !AppString.isEmpty(_item!!.answerTitle)) {
                    return false
                }
                i++
            }

            return if (mImageUri1 != null || mImageUri2 != null || mImageUri3 != null) {
                false
            } else true

        }

    /*
     * Counts the filled answer fields and attached photos.
     */
    val isFillInProgress: Boolean
        get() {
            // Only zero versus non-zero matters here, so for the same state the result always
            // equals the negation of isFormEmpty.
            val mQuestionnaireItems = mAdapter!!.count
            var filled = 0
            for (i in 0..mQuestionnaireItems - 1) {
                if (AppString.isEmpty(mAdapter!!.getItem(i)!!.answerComment) && AppString.isEmpty(
                        mAdapter!!.getItem(i)!!.answerTitle)
                ) {
                    // skip this
                } else {
                    filled++
                }
            }

            if (mImageUri1 != null) {
                filled++
            }
            if (mImageUri2 != null) {
                filled++
            }
            if (mImageUri3 != null) {
                filled++
            }

            return if (filled > 0)
                true
            else
                false
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // The containsKey checks leave a field null when its key is absent instead of reading a
        // default value.
        if (arguments.containsKey(Globals.KEY_CUSTOMER_ID)) {
            mCustomerID = arguments.getString(Globals.KEY_CUSTOMER_ID)
        }
        if (arguments.containsKey(Globals.KEY_QUESTIONNAIRE_ID)) {
            mQuestionnaireID = arguments.getLong(Globals.KEY_QUESTIONNAIRE_ID)
        }
        if (arguments.containsKey(Globals.KEY_PRODUCT_ID)) {
            mProductID = arguments.getLong(Globals.KEY_PRODUCT_ID)
        }

        // Loads the questionnaire before inflating, because its title and image flag are read with
        // !! right below.
        mQuestionnaire = AppDB.getQuestionnaire(aContext!!, mQuestionnaireID)

        // Makes sure the temp folder exists before the camera is told to write there, and that the
        // data folder exists before moveFile copies into it.
        cleanUp()

        val v = inflater.inflate(R.layout.fragment_merchandising, container, false)

        vQuestionnaireTitle = v.findViewById<View>(R.id.questionnaire_title) as TextView
        vQuestionnaireTitle!!.text = this.mQuestionnaire!!.title
        vList = v.findViewById<View>(R.id.list_merchandising_questions) as LinearListView

        if (this.mQuestionnaire!!.isImageEnabled) {
            mThumbImageView1 = v.findViewById<View>(R.id.add_photo_1) as ImageView
            mThumbImageView2 = v.findViewById<View>(R.id.add_photo_2) as ImageView
            mThumbImageView3 = v.findViewById<View>(R.id.add_photo_3) as ImageView

            // Thumbnails and select buttons share onAddPhotoClick, which branches on the clicked
            // view's id.
            mThumbImageView1!!.setOnClickListener { onAddPhotoClick(it, 0) }
            mThumbImageView2!!.setOnClickListener { onAddPhotoClick(it, 1) }
            mThumbImageView3!!.setOnClickListener { onAddPhotoClick(it, 2) }

            mSelectPhotoButton1 = v.findViewById<View>(R.id.select_photo_1) as Button
            mSelectPhotoButton2 = v.findViewById<View>(R.id.select_photo_2) as Button
            mSelectPhotoButton3 = v.findViewById<View>(R.id.select_photo_3) as Button

            mSelectPhotoButton1!!.setOnClickListener { v -> onAddPhotoClick(v, 0) }
            mSelectPhotoButton2!!.setOnClickListener { v -> onAddPhotoClick(v, 1) }
            mSelectPhotoButton3!!.setOnClickListener { v -> onAddPhotoClick(v, 2) }

            mRemovePhotoButton1 = v.findViewById<View>(R.id.remove_photo_1) as Button
            mRemovePhotoButton2 = v.findViewById<View>(R.id.remove_photo_2) as Button
            mRemovePhotoButton3 = v.findViewById<View>(R.id.remove_photo_3) as Button

            // All three remove buttons share one handler, which works out the slot from the view
            // id.
            mRemovePhotoButton1!!.setOnClickListener { v -> onRemovePhotoClick(v) }
            mRemovePhotoButton2!!.setOnClickListener { v -> onRemovePhotoClick(v) }
            mRemovePhotoButton3!!.setOnClickListener { v -> onRemovePhotoClick(v) }
        } else {
            // With images disabled the photo container is hidden, and onResume skips the button
            // update because the photo fields stay null.
            val vPhotos = v.findViewById<View>(R.id.photos)
            vPhotos.visibility = View.GONE
        }

        // Customer, product and questionnaire IDs are passed to the adapter and the query as
        // strings. The item list comes from questions joined with the answers already stored for
        // this customer and product.
        mAdapter = MerchandisingAdapter(
            aContext!!,
            mCustomerID!!,
            mProductID!!.toString(),
            0,
            AppDB.getQuestionnaireQuestionsWithAnswers(aContext!!, mCustomerID!!, mProductID!!.toString(),
                mQuestionnaireID.toString()))
        vList!!.setAdapter(mAdapter)

        return v
    }

    /**
     * Runs after onCreateView and again on each return to the screen. Because Android delivers
     * onActivityResult before onResume, a photo taken or picked just before resuming is already in
     * its mImageUri field when the slots are redrawn here.
     */
    override fun onResume() {
        super.onResume()

        val productCheckDetails = AppDB.getProductCheckDetails(activity as Context, mCustomerID!!, mProductID,
            mQuestionnaireID.toString())

        val merchandisingId = productCheckDetails!!.merchandisingProductId
        // Loads every stored image document for the product check. The firstOrNull calls then keep
        // only the first document for each place 1, 2 and 3.
        val images = AppDB.getDocuments(activity.baseContext, merchandisingId!!, MSMDocument.Types.IMAGE)
        val image1 = images.firstOrNull { it.imagePlace == 1 }
        val image2 = images.firstOrNull { it.imagePlace == 2 }
        val image3 = images.firstOrNull { it.imagePlace == 3 }
        // Fresh arrays on every resume reset each slot to place 0 and no path, so only images
        // found in this pass count as stored.
        imagePlaces = IntArray(3)
        pathArray = arrayOfNulls(3)

        // Slots are filled by imagePlace: the stored image with place 1 goes to slot 1, place 2
        // to slot 2, place 3 to slot 3. A pending photo from this session takes priority over
        // the stored one. For example, with stored images at places 1 and 2 and mImageUri1 set,
        // slot 1 shows the new photo, slot 2 shows the place 2 image, and slot 1's stored place stays 0.
        if (mImageUri1 != null && mImageUri1!!.path.length != 0 || image1 != null) {
            // A pending photo is only displayed. Its slot's place and path stay empty because it
            // has no stored document yet.
            if (mImageUri1 != null && mImageUri1!!.path.length != 0) {
                AppImage.showLocalImage(mImageUri1!!.path, mThumbImageView1!!, R.drawable.ic_view_picture)
            } else if (image1!!.hasLocalFile()) {
                AppImage.showLocalImage(image1.mLocalFilePath!!, mThumbImageView1!!, R.drawable.ic_view_picture)
                imagePlaces!![0] = image1.imagePlace
                pathArray!![0] = image1.mLocalFilePath
            }
        }
        if (mImageUri2 != null && mImageUri2!!.path.length != 0 || image2 != null) {
            if (mImageUri2 != null && mImageUri2!!.path.length != 0) {
                AppImage.showLocalImage(mImageUri2!!.path, mThumbImageView2!!, R.drawable.ic_view_picture)
            } else if (image2!!.hasLocalFile()) {
                AppImage.showLocalImage(image2.mLocalFilePath!!, mThumbImageView2!!, R.drawable.ic_view_picture)
                imagePlaces!![1] = image2.imagePlace
                pathArray!![1] = image2.mLocalFilePath
            }
        }

        if (mImageUri3 != null && mImageUri3!!.path.length != 0 || image3 != null) {
            if (mImageUri3 != null && mImageUri3!!.path.length != 0) {
                AppImage.showLocalImage(mImageUri3!!.path, mThumbImageView3!!, R.drawable.ic_view_picture)
            } else if (image3!!.hasLocalFile()) {
                AppImage.showLocalImage(image3.mLocalFilePath!!, mThumbImageView3!!, R.drawable.ic_view_picture)
                pathArray!![2] = image3.mLocalFilePath
                imagePlaces!![2] = image3.imagePlace
            }
        }

        // Button state depends on both the pending URIs and the places filled above, so it is
        // computed last.
        if (this.mQuestionnaire!!.isImageEnabled) {
            recalculateImageButtonVisibility()
        }
    }

    /**
     * Only creates the data and temp folders when they are missing; nothing is deleted.
     */
    private fun cleanUp() {

        if (!Globals.DATA_FILE_PATH.exists()) {
            Globals.DATA_FILE_PATH.mkdirs()
        }

        if (!Globals.TEMP_FILE_PATH.exists()) {
            Globals.TEMP_FILE_PATH.mkdirs()
        }

    }

    /**
     * Deletes the slot's stored document by its recorded place and path, then resets the
     * thumbnail, the pending URI and the place. For example, if slot 2 shows the stored place 2
     * image, deleteDocument gets place 2 and its path, and imagePlaces[1] becomes 0, so the select
     * button comes back. If the slot held only a pending photo, the recorded place is 0.
     */
    fun onRemovePhotoClick(v: View) {
        val productCheckDetails = AppDB.getProductCheckDetails(activity as Context, mCustomerID!!, mProductID,
            mQuestionnaireID.toString())
        val merchandisingId = productCheckDetails!!.merchandisingProductId

        when (v.id) {
            R.id.remove_photo_1 -> {
                AppDB.deleteDocument(
                    activity as Context,
                    merchandisingId!!,
                    MSMDocument.Types.IMAGE,
                    imagePlaces!![0],
                    pathArray!![0])

                mThumbImageView1!!.setImageDrawable(resources.getDrawable(R.drawable.ic_add_photo))
                mImageUri1 = null
                imagePlaces!![0] = 0
            }
            R.id.remove_photo_2 -> {
                AppDB.deleteDocument(
                    activity as Context,
                    merchandisingId!!,
                    MSMDocument.Types.IMAGE,
                    imagePlaces!![1],
                    pathArray!![1])

                mThumbImageView2!!.setImageDrawable(resources.getDrawable(R.drawable.ic_add_photo))
                mImageUri2 = null
                imagePlaces!![1] = 0
            }
            R.id.remove_photo_3 -> {
                AppDB.deleteDocument(
                    activity as Context,
                    merchandisingId!!,
                    MSMDocument.Types.IMAGE,
                    imagePlaces!![2],
                    pathArray!![2])

                mThumbImageView3!!.setImageDrawable(resources.getDrawable(R.drawable.ic_add_photo))
                mImageUri3 = null
                imagePlaces!![2] = 0
            }
        }
        recalculateImageButtonVisibility()
    }

    @TargetApi(Build.VERSION_CODES.M)
    fun onAddPhotoClick(v: View, place: Int) {

        // The customer record is required here, because its name, address and ID go into both the
        // description and the file name.
        val customer = AppDB.getCustomerById(mContext!!, mCustomerID)!!
        // Joins date, the user's first and last name, the customer name and the address with HTML
        // stripped, using "; " as separator, and ends the text with "questionnaire". It goes to
        // the camera as its description argument.
        val desc = (TimeHelper.nowDate + "; "
            + mApp!!.auth!!.firstName + " " + mApp!!.auth!!.lastName + "; "
            + customer.customerName + "; "
            + AppUtils.stripHtml(customer.fullAddress) + "; "
            + "").toString() + "questionnaire"
        // The name has the form <datetime>_<userInfoField>_<customerId>_questionnaire.jpg, and the
        // camera is told to save it in the temp folder.
        val filename = "" + TimeHelper.getNowDate(TimeHelper.DATE_FORMAT_DATETIME) + "_" + mApp!!.auth!!.userInfoField + "_" + customer.customerId + "_" + "questionnaire" + ".jpg"

        when (v.id) {
            // Tapping a thumbnail opens the camera when the slot has no pending photo and opens
            // the pending photo in a viewer otherwise. A slot showing only a stored image
            // therefore opens the camera.
            R.id.add_photo_1 -> if (mImageUri1 == null) {
                val extras = CameraControlActivity.Companion.createPhotoConfigurationBundle(
                    null, Globals.TEMP_FILE_PATH.path, filename, null, null, null, null, null)

                val i = CameraControlActivity.Companion.getCameraIntent(mContext!!,
                    Globals.CAMERA_MODE_PHOTO, null, true, null, null, true, null, desc, extras, null)

                // The request code tells onActivityResult which slot and which source the result
                // belongs to.
                startActivityForResult(i, PHOTO_CAPTURE_1)
            } else {
                val path = mImageUri1!!.path
                startActivity(IntentFactory.openLocalPictureWithPermnissions(path,
                    getString(R.string.ui_intent_gallery_client_text), context!!))
            }
            R.id.add_photo_2 -> if (mImageUri2 == null) {
                val extras = CameraControlActivity.Companion.createPhotoConfigurationBundle(
                    null, Globals.TEMP_FILE_PATH.path, filename, null, null, null, null, null)

                val i = CameraControlActivity.Companion.getCameraIntent(mContext!!,
                    Globals.CAMERA_MODE_PHOTO, null, true, null, null, true, null, desc, extras, null)

                startActivityForResult(i, PHOTO_CAPTURE_2)
            } else {
                val path = mImageUri2!!.path
                startActivity(IntentFactory.openLocalPictureWithPermnissions(path,
                    getString(R.string.ui_intent_gallery_client_text), context!!))
            }
            R.id.add_photo_3 -> if (mImageUri3 == null) {
                val extras = CameraControlActivity.Companion.createPhotoConfigurationBundle(
                    null, Globals.TEMP_FILE_PATH.path, filename, null, null, null, null, null)

                val i = CameraControlActivity.Companion.getCameraIntent(mContext!!,
                    Globals.CAMERA_MODE_PHOTO, null, true, null, null, true, null, desc, extras, null)

                startActivityForResult(i, PHOTO_CAPTURE_3)
            } else {
                val path = mImageUri3!!.path
                startActivity(IntentFactory.openLocalPictureWithPermnissions(path,
                    getString(R.string.ui_intent_gallery_client_text), context!!))
            }
            // Select buttons start the gallery picker only when the slot has no pending photo;
            // otherwise the tap does nothing.
            R.id.select_photo_1 -> if (mImageUri1 == null) {
                val i = IntentFactory.selectLocalPictureIntent(getString(R.string.ui_intent_image_selection_client_text))
                startActivityForResult(i, PHOTO_SELECTION_1)
            }
            R.id.select_photo_2 -> if (mImageUri2 == null) {
                val i = IntentFactory.selectLocalPictureIntent(getString(R.string.ui_intent_image_selection_client_text))
                startActivityForResult(i, PHOTO_SELECTION_2)
            }
            R.id.select_photo_3 -> if (mImageUri3 == null) {
                val i = IntentFactory.selectLocalPictureIntent(getString(R.string.ui_intent_image_selection_client_text))
                startActivityForResult(i, PHOTO_SELECTION_3)
            }
        }
    }

    /**
     * Runs for any request code, so unmatched codes still fall through to the button refresh at
     * the end.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A camera result carries the saved file path and name in its extras, while a gallery
        // result carries a content Uri that is resolved through MediaStore. Both then go through
        // replaceStoredImage, which deletes the slot's stored document as soon as a new photo
        // arrives, before anything is saved.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == PHOTO_CAPTURE_1) {
                mImageUri1 = replaceStoredImage(0, showReturnedImage(mThumbImageView1, data!!.extras!!.getString(Globals.KEY_RETURN_EXTRA_FILE_PATH), data.extras!!.getString(Globals.KEY_RETURN_EXTRA_FILENAME)))
            } else if (requestCode == PHOTO_CAPTURE_2) {
                mImageUri2 = replaceStoredImage(1, showReturnedImage(mThumbImageView2, data!!.extras!!.getString(Globals.KEY_RETURN_EXTRA_FILE_PATH), data.extras!!.getString(Globals.KEY_RETURN_EXTRA_FILENAME)))
            } else if (requestCode == PHOTO_CAPTURE_3) {
                mImageUri3 = replaceStoredImage(2, showReturnedImage(mThumbImageView3, data!!.extras!!.getString(Globals.KEY_RETURN_EXTRA_FILE_PATH), data.extras!!.getString(Globals.KEY_RETURN_EXTRA_FILENAME)))
            } else if (requestCode == PHOTO_SELECTION_1) {
                mImageUri1 = replaceStoredImage(0, showSelectedImage(mThumbImageView1, data!!))
            } else if (requestCode == PHOTO_SELECTION_2) {
                mImageUri2 = replaceStoredImage(1, showSelectedImage(mThumbImageView2, data!!))
            } else if (requestCode == PHOTO_SELECTION_3) {
                mImageUri3 = replaceStoredImage(2, showSelectedImage(mThumbImageView3, data!!))
            }
        } else {
            // Any other result code clears the slot's pending photo, so a cancelled camera or
            // picker leaves the slot without one.
            if (requestCode == PHOTO_CAPTURE_1) {
                mImageUri1 = null
            } else if (requestCode == PHOTO_CAPTURE_2) {
                mImageUri2 = null
            } else if (requestCode == PHOTO_CAPTURE_3) {
                mImageUri3 = null
            } else if (requestCode == PHOTO_SELECTION_1) {
                mImageUri1 = null
            } else if (requestCode == PHOTO_SELECTION_2) {
                mImageUri2 = null
            } else if (requestCode == PHOTO_SELECTION_3) {
                mImageUri3 = null
            }
        }

        recalculateImageButtonVisibility()
    }

    /** Shows the gallery picture the intent points to; null when its path can't be read. */
    private fun showSelectedImage(photo: ImageView?, data: Intent): Uri? {
        val picturePath = getSelectedPhotoPath(data)
        return if (picturePath.isEmpty()) null else showReturnedImage(photo, picturePath, "")
    }

    /**
     * Deletes the stored image of the slot once a new photo has arrived for it.
     */
    private fun replaceStoredImage(place: Int, uri: Uri?): Uri? {
        // For example, if slot index 0 showed the stored place 1 image, that document is deleted
        // here using the place and path recorded in onResume.
        if (uri != null) {
            val productCheckDetails = AppDB.getProductCheckDetails(activity as Context, mCustomerID!!, mProductID,
                mQuestionnaireID.toString())
            AppDB.deleteDocument(
                activity as Context,
                productCheckDetails!!.merchandisingProductId!!,
                MSMDocument.Types.IMAGE,
                imagePlaces!![place],
                pathArray!![place])
        }
        return uri
    }

    private fun showReturnedImage(image: ImageView?, path: String?, filename: String?): Uri {
        AppLog.d("DEBUG: file path = $path, filename = $filename")

        AppImage.showLocalImage(path!!, image!!, R.drawable.ic_view_picture)

        return Uri.parse("file://$path")
    }

    /**
     * Resolves the picked content Uri to a file path through the MediaStore DATA column. It
     * returns an empty string when the query gives no cursor or no row, when the column is
     * missing, or when the value is null. The use block closes the cursor.
     */
    protected fun getSelectedPhotoPath(imageReturnedIntent: Intent): String {
        val projection = arrayOf(MediaStore.Images.Media.DATA)
        val selectedImage = imageReturnedIntent.data
        val filePathColumn = projection
        val cursor = mContext!!.contentResolver.query(selectedImage!!, filePathColumn, null, null, null)
            ?: return ""
        var filePath = ""
        cursor.use {
            if (it.moveToFirst()) {
                val columnIndex = it.getColumnIndex(filePathColumn[0])
                if (columnIndex >= 0) {
                    filePath = it.getString(columnIndex) ?: ""
                }
            }
        }
        return filePath
    }

    /**
     * A slot counts as occupied when it has a pending photo or a stored place above 0. An occupied
     * slot shows its remove button and hides its select button, and an empty slot shows the
     * reverse. Thumbnails stay visible either way.
     */
    private fun recalculateImageButtonVisibility() {
        if (mImageUri1 != null || imagePlaces!![0] > 0) {
            mRemovePhotoButton1!!.visibility = View.VISIBLE
            mSelectPhotoButton1!!.visibility = View.GONE
        } else {
            mRemovePhotoButton1!!.visibility = View.GONE
            mSelectPhotoButton1!!.visibility = View.VISIBLE
        }
        if (mImageUri2 != null || imagePlaces!![1] > 0) {
            mRemovePhotoButton2!!.visibility = View.VISIBLE
            mSelectPhotoButton2!!.visibility = View.GONE
        } else {
            mRemovePhotoButton2!!.visibility = View.GONE
            mSelectPhotoButton2!!.visibility = View.VISIBLE
        }
        if (mImageUri3 != null || imagePlaces!![2] > 0) {
            mRemovePhotoButton3!!.visibility = View.VISIBLE
            mSelectPhotoButton3!!.visibility = View.GONE
        } else {
            mRemovePhotoButton3!!.visibility = View.GONE
            mSelectPhotoButton3!!.visibility = View.VISIBLE
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing first leaves only the save and cancel items from this menu, whatever the host
        // added before.
        menu.clear()
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.save_cancel_menu, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_save -> {
                // Saving needs at least one filled answer or pending photo, and every required
                // question answered. When that fails, the toast text is chosen by the
                // send-empty-answers setting, and the pane stays open.
                if (!this.isFormEmpty && valideteAnswers()) {
                    this.addReport()
                    (activity as ProductsActivity).hideMerchandisingGroups()
                    // hide keyboard
                    val _view = activity.currentFocus
                    if (_view != null) {
                        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        imm.hideSoftInputFromWindow(_view.windowToken, 0)
                    }
                } else {
                    if (CRMConfig.getInstance(mContext!!).getBoolean(CRMConfig.Params.EMAIL_REPORTS_SEND_EMPTY_ANSWERS)) {
                        Toast.makeText(activity, getString(R.string.content_questionnaire_fill_required_answers), Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(activity, getString(R.string.content_questionnaire_fill_empty_answers), Toast.LENGTH_SHORT).show()
                    }
                }
            }
            R.id.menu_cancel -> {
                // When anything is filled in, the decision goes to QuestionnaireNotSavedDialog
                // instead of cancelling at once. The keyboard is hidden in both cases.
                if (isFillInProgress) {
                    QuestionnaireNotSavedDialog.showDialog(fragmentManager)
                } else {
                    cancelReport()
                }
                // hide keyboard
                val _view = activity.currentFocus
                if (_view != null) {
                    val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(_view.windowToken, 0)
                }
            }
            else -> return super.onOptionsItemSelected(item)
        }
        // Returning true marks save and cancel as handled, so the host does not process them
        // again.
        return true
    }

    private fun valideteAnswers(): Boolean {
        // A required item fails only when both its comment and its answer title are empty. For
        // example, a required item with only a comment passes, and a required item with neither
        // fails and stops the save.
        for (i in 0..mAdapter!!.count - 1) {
            val item = mAdapter!!.getItem(i)
            if (item!!.isRequired && AppString.isEmpty(
                    item.answerComment) && AppString.isEmpty(item.answerTitle)) {
                return false
            }
        }
        return true
    }

    fun addReport(): Boolean {
        AppLog.fd("MerchandisingQuestionnaireFragment", "14x addReport() calling")
        val batch = ArrayList<ContentProviderOperation>()
        // If no product check exists, nothing is written and the pane is simply closed, with false
        // returned.
        var msmMerchandisingProduct = AppDB.getProductCheckDetails(activity as Context, mCustomerID!!, mProductID,
            mQuestionnaireID.toString())

        if (msmMerchandisingProduct == null) {
            (activity as ProductsActivity).removeMerchandisingQuestionnaire()
            (activity as ProductsActivity).updateProductsFragment()
            return false
        }

        // The check is marked not OK before its row is written back with the new image count.
        msmMerchandisingProduct.isCheckOK = false
        val merchandisingProductId = msmMerchandisingProduct.merchandisingProductId

        // Each pending photo becomes a new image document with its slot's fixed place, 1 to 3, and
        // a local path in the data folder. Every one raises the product's imageCount by 1, so
        // three pending photos add 3.
        if (mImageUri1 != null) {
            val newDocument = MSMDocument()
            newDocument.setSyncRequired(true)
            newDocument.relationId = merchandisingProductId
            var path = moveFile(mImageUri1!!)
            newDocument.mLocalFilePath = path
            newDocument.fileType = MSMDocument.Types.IMAGE
            newDocument.imagePlace = 1
            msmMerchandisingProduct.imageCount++
            batch.addAll(newDocument.getBatch(mContext!!)!!)
        }
        if (mImageUri2 != null) {
            val newDocument = MSMDocument()
            newDocument.setSyncRequired(true)
            newDocument.relationId = merchandisingProductId
            var path = moveFile(mImageUri2!!)
            newDocument.mLocalFilePath = path
            newDocument.fileType = MSMDocument.Types.IMAGE
            newDocument.imagePlace = 2
            msmMerchandisingProduct.imageCount++
            batch.addAll(newDocument.getBatch(mContext!!)!!)
        }
        if (mImageUri3 != null) {
            val newDocument = MSMDocument()
            newDocument.setSyncRequired(true)
            newDocument.relationId = merchandisingProductId
            var path = moveFile(mImageUri3!!)
            newDocument.mLocalFilePath = path
            newDocument.fileType = MSMDocument.Types.IMAGE
            newDocument.imagePlace = 3
            msmMerchandisingProduct.imageCount++
            batch.addAll(newDocument.getBatch(mContext!!)!!)
        }

        // The product row is updated directly with its own URI, CONTENT_URI/<autoIncrementId>,
        // outside the try block and ahead of the document and answer batch.
        val merchandisingProductUri = Uri.parse(
            MSMMerchandisingProduct.CONTENT_URI.toString() + "/" + msmMerchandisingProduct.autoIncrementId)
        activity.contentResolver.update(merchandisingProductUri, msmMerchandisingProduct.contentValues, null, null)

        try {
            // Every adapter item is turned into an answer carrying the question and questionnaire
            // details. Items that show suggestions also feed a non-null comment into the
            // autocomplete data for their question ID.
            for (i in 0..mAdapter!!.count - 1) {
                val item = MSMMerchandisingAnswer()

                item.merchandisingProductID = msmMerchandisingProduct.merchandisingProductId
                item.question = mAdapter!!.items[i]!!.title
                item.questionId = mAdapter!!.items[i]!!.questionId
                item.questionCode = mAdapter!!.items[i]!!.code
                item.selectedAnswer = mAdapter!!.items[i]!!.answerTitle
                item.comment = mAdapter!!.items[i]!!.answerComment
                item.sortOrder = mAdapter!!.items[i]!!.sortOrder

                if (mAdapter!!.items[i]!!.showSuggestions() && item.comment != null) {
                    AppDB.updateAutoCompleteData(mContext!!,
                        MSMAutoComplete.Type.QUESTIONNAIRE_ANSWER,
                        item.questionId.toString(),
                        item.comment!!)
                }

                item.questionnaireId = mQuestionnaire!!.questionnaireId
                item.questionnaireType = mQuestionnaire!!.type
                item.questionnaireTitle = mQuestionnaire!!.title

                // When empty answers are to be sent, every item is kept. Otherwise an item is kept
                // if its own validate passes or if the fallback test below accepts it.
                if (CRMConfig.getInstance(mContext!!).getBoolean(CRMConfig.Params.EMAIL_REPORTS_SEND_EMPTY_ANSWERS)) {
                    msmMerchandisingProduct.answers.add(item)
                    batch.addAll(item.getBatch(mContext!!)!!)
                } else if (item.validate(mContext!!)) {
                    msmMerchandisingProduct.answers.add(item)
                    batch.addAll(item.getBatch(mContext!!)!!)
                } else {
                    /* An empty comment is accepted only for the placements 'quantity' question
                     * following a 'free' answer; answers with a comment are always kept.
                     */
                    if (item.comment != null && item.comment!!.length != 0 || item.question!!.contains(
                            getString(R.string.placements_quantity)) && (i > 0 && mQuestionnaire!!.title != null && mAdapter!!.items[i - 1]!!.answerTitle != null) && mAdapter!!.items[i - 1]!!.answerTitle!!.contains(
                            getString(R.string.placements_free)) && mQuestionnaire!!.title.equals(
                            getString(R.string.placements_question_title), ignoreCase = true)) {
                        // Because && binds tighter than ||, a non-empty comment alone is enough
                        // here. The placements conditions only matter for an item with no comment,
                        // which also needs i > 0 so that the previous item exists.
                        msmMerchandisingProduct.answers.add(item)
                        batch.addAll(item.getBatch(mContext!!)!!)
                    } else {
                        // Answers that fail every test are left out of the batch and only logged.
                        Log.d("QuestionnaireActivity", "14x if (_item.validate(mContext)) else statment")
                    }
                }
            }

            // Documents and answers are written in one applyBatch call. Afterwards both URIs are
            // notified so that observers of products and answers reload.
            activity.contentResolver.applyBatch(DbModel.AUTHORITY, batch)

            activity.contentResolver.notifyChange(MSMMerchandisingProduct.CONTENT_URI, null)
            activity.contentResolver.notifyChange(MSMMerchandisingAnswer.CONTENT_URI, null)
        } catch (e: RemoteException) {
            AppLog.e(e)
            // Both failure types are logged and rethrown unchecked, so the pane is not closed when
            // the batch fails.
            throw RuntimeException("Problem applying batch operation", e)
        } catch (e: OperationApplicationException) {
            AppLog.e(e)
            throw RuntimeException("Problem applying batch operation", e)
        }

        (activity as ProductsActivity).removeMerchandisingQuestionnaire()
        (activity as ProductsActivity).updateProductsFragment()
        return true
    }


    /**
     * Starts a MoveFileTask from the source path into the data folder. Paths containing
     * "external_files" also hand the task the Uri itself.
     */
    private fun moveFile(oldFileUri: Uri): String {
        val fileLocation = oldFileUri.path
        val task = MoveFileTask(activity.applicationContext)
        task.currentFileLocation = fileLocation
        task.destinationFileLocation = Globals.DATA_FILE_PATH.absolutePath

        if (fileLocation!!.contains("external_files")) {
            task.currentFileUri = oldFileUri
        }

        task.execute()

        // The returned path is built from the data folder and the source file's name, so it is
        // known before the task runs. For example, a source of <temp>/x.jpg gives <data>/x.jpg.
        val destinationFileLocation = Globals.DATA_FILE_PATH.absolutePath
        val filename = File(fileLocation).name

        val destinationFile = File(destinationFileLocation, filename)
        return destinationFile.path
    }

    /**
     * Closes the pane first, then calls setCheckTo2 on the product check, writes that row back,
     * and finally clears the questionnaire check for this customer, product and questionnaire.
     * Unlike addReport, it dereferences the product check with !!.
     */
    fun cancelReport() {
        (activity as ProductsActivity).removeMerchandisingQuestionnaire()
        (activity as ProductsActivity).updateProductsFragment()
        val msmMerchandisingProduct = AppDB.getProductCheckDetails(activity as Context, mCustomerID!!, mProductID,
            mQuestionnaireID.toString())
        msmMerchandisingProduct!!.setCheckTo2()
        val merchandisingProductUri = Uri.parse(
            MSMMerchandisingProduct.CONTENT_URI.toString() + "/" + msmMerchandisingProduct.autoIncrementId)
        activity.contentResolver.update(merchandisingProductUri, msmMerchandisingProduct.contentValues, null, null)
        AppDB.cleanProductQuestionaireCheck(activity as Context, mCustomerID!!, mProductID,
            java.lang.Long.toString(mQuestionnaireID!!))
    }

    /**
     * Six distinct request codes, one for each slot and source pair, which onActivityResult
     * matches one by one.
     */
    companion object {

        private val PHOTO_CAPTURE_1 = 102501
        private val PHOTO_CAPTURE_2 = 102502
        private val PHOTO_CAPTURE_3 = 102503
        private val PHOTO_SELECTION_1 = 105501
        private val PHOTO_SELECTION_2 = 105502
        private val PHOTO_SELECTION_3 = 105503
    }
}
