/*
 * Shows one questionnaire report as a list: a header with customer, status, comment, fill place
 * and email forward, one row per answer, and a footer with up to three photos. onCreateView builds
 * the list and starts the answers loader. onResume calls updateUI, which parses the arguments,
 * fills the header and photos from the database, then restarts the loader so onLoadFinished
 * refills the adapter. reportAutoIncrementID and mData are set only in parseIntentData and are
 * later read by the loader, the menu actions and the resend dialog. A saved resend refreshes the
 * screen and starts a send-only sync.
 */
package lt.cyvania.mobilesalesman.fragments

import android.content.Loader
import android.database.Cursor
import android.os.Bundle
import android.app.LoaderManager
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.SyncService
import lt.cyvania.mobilesalesman.adapters.QuestionnaireReportAdapter
import lt.cyvania.mobilesalesman.classes.abstracts.BaseFragment
import lt.cyvania.mobilesalesman.classes.asynctasks.DisplayImageFromURLTask
import lt.cyvania.mobilesalesman.classes.interfaces.FragmentNavigationInterface
import lt.cyvania.mobilesalesman.classes.listeners.ReportResendListener
import lt.cyvania.mobilesalesman.components.dialogs.GalleryDialogFragment
import lt.cyvania.mobilesalesman.components.dialogs.ReportResendDialogFragment
import lt.cyvania.mobilesalesman.data.models.MSMDocument
import lt.cyvania.mobilesalesman.data.models.MSMQuestionnaireReport
import lt.cyvania.mobilesalesman.data.models.MSMQuestionnaireReportAnswer
import lt.cyvania.mobilesalesman.data.models.MSMReportResend
import lt.cyvania.mobilesalesman.data.providers.AppDB
import lt.cyvania.mobilesalesman.loaders.QuestionnaireReportCursorLoader
import lt.cyvania.mobilesalesman.system.configurations.Globals
import lt.cyvania.utils.AppImage
import lt.cyvania.utils.AppLog
import lt.cyvania.utils.AppString

class QuestionnaireReportFragment : BaseFragment(), FragmentNavigationInterface,
        LoaderManager.LoaderCallbacks<Cursor>, ReportResendListener {
    protected var vCustomerName: TextView? = null
    protected var vCustomerAddress: TextView? = null
    protected var vReportStatus: TextView? = null
    protected var vReportComment: TextView? = null
    protected var vFillPlace: TextView? = null
    protected var vEmailForward: TextView? = null
    protected var vPhoto1: ImageView? = null
    protected var vPhoto2: ImageView? = null
    protected var vPhoto3: ImageView? = null
    protected var vList: ListView? = null
    protected var mAdapter: QuestionnaireReportAdapter? = null
    /**
     * Report key taken from the arguments in parseIntentData; passed to the answers loader and to
     * the resend dialog.
     */
    protected var reportAutoIncrementID: Long? = null
    /**
     * Report found for reportAutoIncrementID; the non-null assertions in updateUI and
     * onOptionsItemSelected rely on parseIntentData having loaded it first.
     */
    protected var mData: MSMQuestionnaireReport? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_questionnaire_report, container, false)
        // The header and footer are added before the adapter is set, which ListView requires on
        // older platform versions.
        vList = view.findViewById(R.id.list_answers) as ListView

        // Inflated with the list as parent but not attached, so the view gets list layout params
        // and is then added as a header row.
        var v = inflater.inflate(R.layout.list_header_questionnaire_report_details, vList, false)
        vCustomerName = v.findViewById(R.id.customer_name) as TextView
        vCustomerAddress = v.findViewById(R.id.customer_address) as TextView
        vReportStatus = v.findViewById(R.id.report_status) as TextView
        vReportComment = v.findViewById(R.id.report_comment) as TextView
        vFillPlace = v.findViewById(R.id.fill_place) as TextView
        vEmailForward = v.findViewById(R.id.email_forward) as TextView
        vList!!.addHeaderView(v)

        v = inflater.inflate(R.layout.list_footer_report_photos, vList, false)
        vPhoto1 = v.findViewById(R.id.photo_1) as ImageView
        vPhoto2 = v.findViewById(R.id.photo_2) as ImageView
        vPhoto3 = v.findViewById(R.id.photo_3) as ImageView
        vList!!.addFooterView(v)

        // Starts empty; onLoadFinished fills it with one answer per cursor row.
        val data = ArrayList<MSMQuestionnaireReportAnswer>()
        mAdapter = QuestionnaireReportAdapter(activity.baseContext, 0, data)
        vList!!.adapter = mAdapter

        // On first creation this builds the loader with reportAutoIncrementID still null, because
        // parseIntentData only runs later from onResume; updateUI restarts the loader with the
        // parsed value.
        loaderManager.initLoader<Cursor>(QuestionnaireReportFragment.CURSOR_LOADER_QUESTIONNAIRE_ANSWERS, null, this)

        return view
    }

    /**
     * Returns true only when the key is present, a report is found and its reportID is not empty.
     * With no key it returns false and leaves both fields unchanged; with a key it overwrites
     * mData even if the lookup then fails.
     */
    protected fun parseIntentData(): Boolean {
        if (arguments.containsKey(Globals.KEY_QUESTIONNAIRE_REPORT_ID)) {
            reportAutoIncrementID = arguments.getLong(Globals.KEY_QUESTIONNAIRE_REPORT_ID)
            mData = AppDB.getQuestionnaireReportByAutoIncrementId(activity.applicationContext, reportAutoIncrementID)
            if (mData != null && AppString.isEmpty(mData!!.reportID) == false) {
                return true
            }
        }

        return false
    }

    override fun onResume() {
        super.onResume()
        updateUI()
    }

    /**
     * Runs on every resume and after a resend is saved, so the header, photos and answers are
     * reread from the database each time.
     */
    fun updateUI() {
        if (parseIntentData() == false) {
            AppLog.e("Failed to parse intent data")
            return
        }

        // The action bar title is set from the report, and the status, fill place and email
        // forward texts are built by the report using the context.
        activity.actionBar!!.title = mData!!.title
        vReportStatus!!.text = mData!!.getSendStatus(activity.baseContext)
        vReportComment!!.text = mData!!.comment
        vFillPlace!!.text = mData!!.getFillPlace(activity.baseContext)
        vEmailForward!!.text = mData!!.getEmailForward(activity.baseContext)

        val customer = AppDB.getCustomerById(activity.applicationContext, mData!!.customerID)
        // If no customer matches, the name and address keep whatever text they already had.
        if (customer != null) {
            vCustomerName!!.text = customer.customerName
            vCustomerAddress!!.text = customer.address
        }

        // Selects all columns of the documents whose RELATION_ID equals the report's reportID. The
        // first three rows fill the three photo slots in cursor order, and any further rows are
        // ignored.
        val cursor = activity.contentResolver.query(MSMDocument.CONTENT_URI, arrayOf("*"),
                MSMDocument.Columns.RELATION_ID + "=?", arrayOf(mData!!.reportID.toString()), null)
        if (cursor!!.moveToFirst()) {
            val photo: MSMDocument

            photo = MSMDocument.newInstance(cursor)
            vPhoto1!!.visibility = View.VISIBLE
            // Loading waits for the first pre-draw pass, after the ImageView has been laid out.
            // The listener removes itself so it runs once, and returning true lets that draw go
            // ahead.
            vPhoto1!!.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    vPhoto1!!.viewTreeObserver.removeOnPreDrawListener(this)
                    // A file already on the device is shown directly; otherwise
                    // DisplayImageFromURLTask fetches the image for this document.
                    if (photo.hasLocalFile()) {
                        AppImage.showLocalImage(photo.mLocalFilePath!!, vPhoto1!!, R.drawable.ic_view_picture)
                    } else {
                        DisplayImageFromURLTask(activity.applicationContext, photo, vPhoto1, null).execute()
                    }
                    return true
                }
            })
            vPhoto1!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    // Opens the gallery with this document's autoIncrementId passed as a string.
                    GalleryDialogFragment.showDialog(fragmentManager, photo.autoIncrementId.toString())
                }
            })
        } else {
            vPhoto1!!.visibility = View.GONE
        }

        // Moves on from the row used above. If moveToFirst failed on an empty cursor this also
        // returns false, so every slot is hidden. With two rows, photos 1 and 2 are shown and
        // photo 3 is GONE.
        if (cursor.moveToNext()) {
            val photo: MSMDocument

            photo = MSMDocument.newInstance(cursor)
            vPhoto2!!.visibility = View.VISIBLE
            vPhoto2!!.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    vPhoto2!!.viewTreeObserver.removeOnPreDrawListener(this)
                    if (photo.hasLocalFile()) {
                        AppImage.showLocalImage(photo.mLocalFilePath!!, vPhoto2!!, R.drawable.ic_view_picture)
                    } else {
                        DisplayImageFromURLTask(activity.applicationContext, photo, vPhoto2, null).execute()
                    }
                    return true
                }
            })
            vPhoto2!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    GalleryDialogFragment.showDialog(fragmentManager, photo.autoIncrementId.toString())
                }
            })
        } else {
            vPhoto2!!.visibility = View.GONE
        }

        if (cursor.moveToNext()) {
            val photo: MSMDocument

            photo = MSMDocument.newInstance(cursor)
            vPhoto3!!.visibility = View.VISIBLE
            vPhoto3!!.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    vPhoto3!!.viewTreeObserver.removeOnPreDrawListener(this)
                    if (photo.hasLocalFile()) {
                        AppImage.showLocalImage(photo.mLocalFilePath!!, vPhoto3!!, R.drawable.ic_view_picture)
                    } else {
                        DisplayImageFromURLTask(activity.applicationContext, photo, vPhoto3, null).execute()
                    }
                    return true
                }
            })
            vPhoto3!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    GalleryDialogFragment.showDialog(fragmentManager, photo.autoIncrementId.toString())
                }
            })
        } else {
            vPhoto3!!.visibility = View.GONE
        }

        // Closed after every needed row has been copied into MSMDocument instances, which the
        // listeners keep.
        cursor.close()

        // Restarts the answers loader so it uses the reportAutoIncrementID just parsed.
        updateListView()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Both menus are inflated into the same menu, so the customer item and the resend item
        // appear together.
        inflater.inflate(R.menu.customer_card_menu, menu)
        inflater.inflate(R.menu.report_resend_menu, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_client_details -> {
                val details = CustomerDetailsFragment()
                val args = Bundle()
                // The details screen is given the report's customer ID.
                args.putString(Globals.KEY_CUSTOMER_ID, mData!!.customerID)
                details.arguments = args

                navigationInterface!!.switchContent(details)
            }
            R.id.menu_report_resend -> {
                // This fragment is passed as the listener, so the dialog's save and cancel come
                // back to onReportResendSaveSubmitted and onReportResendCancelSubmitted.
                ReportResendDialogFragment.showDialog(this, fragmentManager, reportAutoIncrementID, MSMReportResend.Groups.QUESTIONNAIRE)
            }
        }

        // The superclass result is returned for every item, including the two handled above.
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

    protected fun updateListView() {
        // Discards any existing loader for this id and builds a new one through onCreateLoader.
        loaderManager.restartLoader<Cursor>(CURSOR_LOADER_QUESTIONNAIRE_ANSWERS, null, this)
    }

    /**
     * Only the answers id builds a loader; any other id gets null.
     */
    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor>? {
        when (id) {
            CURSOR_LOADER_QUESTIONNAIRE_ANSWERS -> {
                val loader = QuestionnaireReportCursorLoader(activity.baseContext, reportAutoIncrementID)
                return loader
            }
        }
        return null
    }

    override fun onLoadFinished(loader: Loader<Cursor>, cursor: Cursor) {
        when (loader.id) {
            CURSOR_LOADER_QUESTIONNAIRE_ANSWERS -> {
                // The list is cleared first so a reload replaces the old answers instead of
                // appending to them.
                mAdapter!!.clear()

                // On an empty cursor isAfterLast is true right after moveToFirst, so the list
                // stays empty.
                cursor.moveToFirst()
                while (cursor.isAfterLast == false) {
                    val tmp = MSMQuestionnaireReportAnswer.newInstance(cursor)
                    mAdapter!!.add(tmp)
                    cursor.moveToNext()
                }
            }
        }
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {
        when (loader.id) {
            CURSOR_LOADER_QUESTIONNAIRE_ANSWERS -> {
                // Empties the answer list when the loader's data is reset.
                mAdapter!!.clear()
            }
        }
    }

    override fun onReportResendSaveSubmitted() {
        // The dialog is dismissed before refreshing, then updateUI reloads the report so its send
        // status shows the saved resend, and only then is the send-only sync started, tagged with
        // this class name.
        ReportResendDialogFragment.dismissDialog(fragmentManager)
        updateUI()
        SyncService.startSyncSendOnly(activity, this.javaClass.name, false)
    }

    override fun onReportResendCancelSubmitted() {
        // Cancelling only closes the dialog; the report and the screen stay as they were.
        ReportResendDialogFragment.dismissDialog(fragmentManager)
    }

    companion object {
        /**
         * Loader id shared by initLoader, restartLoader and the callbacks; its setter is private
         * to the companion.
         */
        protected var CURSOR_LOADER_QUESTIONNAIRE_ANSWERS = 9952587
            private set
    }
}
