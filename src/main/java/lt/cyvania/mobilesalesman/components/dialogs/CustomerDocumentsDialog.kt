/*
 * Shows a title-less dialog listing documents related to one customer, loaded through a cursor
 * loader, and opens a document when it is tapped. The customer ID travels in the fragment
 * arguments set by newInstance and is read in onCreate and again in onResume. Each resume starts
 * or restarts the loader. Loading hides the views; onLoadFinished fills the adapter from the
 * cursor and then shows the list, plus the empty-data view when no rows arrived.
 */
package lt.cyvania.mobilesalesman.components.dialogs

import android.app.Dialog
import android.app.DialogFragment
import android.app.Fragment
import android.app.FragmentManager
import android.app.LoaderManager
import android.content.Loader
import android.database.Cursor
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.ListView

import java.util.ArrayList

import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.adapters.RelatedDocumentsAdapter
import lt.cyvania.mobilesalesman.components.factories.IntentFactory
import lt.cyvania.mobilesalesman.data.models.MSMDocument
import lt.cyvania.mobilesalesman.loaders.RelatedDocumentsCursorLoader
import lt.cyvania.mobilesalesman.system.configurations.Globals
import lt.cyvania.utils.AppLog

class CustomerDocumentsDialog : DialogFragment(), LoaderManager.LoaderCallbacks<Cursor> {

    protected var customerID: String? = null

    private var mAdapter: RelatedDocumentsAdapter? = null
    private var vList: ListView? = null
    private var vNoData: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments.containsKey(Globals.KEY_CUSTOMER_ID)) {
            customerID = arguments.getString(Globals.KEY_CUSTOMER_ID)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE) //hide title
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val v = inflater.inflate(R.layout.fragment_related_documents_list, container, false)

        vNoData = v.findViewById(R.id.no_data_related)
        vList = v.findViewById(R.id.related_list) as ListView

        // The adapter starts empty and receives rows only in onLoadFinished.
        mAdapter = RelatedDocumentsAdapter(activity, 0, ArrayList())
        vList!!.adapter = mAdapter
        vList!!.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val doc = mAdapter!!.getItem(position)!!
                // A document with a local file is opened from its local path; otherwise its file
                // URL is opened in a browser.
                if (doc.hasLocalFile()) {
                    startActivity(IntentFactory.getUnknownIntent(mAdapter!!.getItem(position)!!.mLocalFilePath!!, ""))
                } else {
                    startActivity(IntentFactory.openBrowser(mAdapter!!.getItem(position)!!.fileURL!!, ""))
                }
            }

        }
        return v
    }

    override fun onResume() {
        super.onResume()

        // Re-reading the arguments here means the loader started below uses the current customer
        // ID.
        val args = arguments
        if (args != null && args.containsKey(Globals.KEY_CUSTOMER_ID)) {
            customerID = args.getString(Globals.KEY_CUSTOMER_ID)
        }

        updateListView()
    }

    private fun updateListView() {
        // An existing loader is restarted so the list is queried again on every resume, because
        // initLoader would hand back the existing loader's cached result; on the first resume no
        // loader exists yet, so it is created.
        if (loaderManager.getLoader<Any>(CURSOR_LOADER_DOCUMENTS) != null) {
            loaderManager.restartLoader(CURSOR_LOADER_DOCUMENTS, null, this)
        } else {
            loaderManager.initLoader(CURSOR_LOADER_DOCUMENTS, null, this)
        }
    }

    /**
     * Progress is shown for every ID, but only CURSOR_LOADER_DOCUMENTS produces a loader; any
     * other ID returns null.
     */
    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor>? {
        showProgress(true)
        if (id == CURSOR_LOADER_DOCUMENTS) {
            return RelatedDocumentsCursorLoader(activity, customerID)
        }
        return null
    }

    override fun onLoadFinished(loader: android.content.Loader<android.database.Cursor>, cursor: android.database.Cursor) {
        if (loader.id == CURSOR_LOADER_DOCUMENTS) {
            mAdapter!!.clear()
            // On an empty cursor isAfterLast is already true after moveToFirst, so the loop adds
            // nothing and the adapter stays empty.
            cursor.moveToFirst()
            while (!cursor.isAfterLast) {
                mAdapter!!.add(MSMDocument.newInstance(cursor))
                cursor.moveToNext()
            }
        }
        showProgress(false)
    }


    /**
     * Clearing the adapter here empties the list whenever the loader's data is reset.
     */
    override fun onLoaderReset(loader: android.content.Loader<android.database.Cursor>) {
        if (loader.id == CURSOR_LOADER_DOCUMENTS) {
            mAdapter!!.clear()
        }
    }

    /**
     * True hides both the list and the empty-data view while loading. False shows the list, and
     * shows the empty-data view only when the adapter has no rows. For example, 0 rows leaves both
     * views visible, while 3 rows shows only the list. Before onCreateView the views are null, so
     * nothing changes.
     */
    private fun showProgress(showProgress: Boolean) {
        try {
            if (showProgress && vList != null && vNoData != null) {
                vList!!.visibility = View.GONE
                vNoData!!.visibility = View.GONE
            }

            if (!showProgress && vList != null && vNoData != null) {
                vList!!.visibility = View.VISIBLE

                if (mAdapter!!.count < 1) {
                    vNoData!!.visibility = View.VISIBLE
                }
            }

        } catch (e: Exception) {
            AppLog.e(e)
        }

    }

    companion object {
        /**
         * Identifies the documents loader within this fragment's LoaderManager and is checked in
         * every loader callback.
         */
        private val CURSOR_LOADER_DOCUMENTS = 4


        /**
         * The same tag is used when showing the dialog and when dismissDialog looks it up.
         */
        protected var dialogTag = "customer_documents_dialog"


        fun showDialog(fragment: Fragment, fm: FragmentManager, customerID: String) {
            val dialog = newInstance(customerID)
            // Request code 0 is the value set alongside the caller fragment as this dialog's
            // target.
            dialog.setTargetFragment(fragment, 0)
            dialog.show(fm, dialogTag)
        }

        fun showDialog(fm: FragmentManager, customerID: String) {
            val dialog = newInstance(customerID)
            dialog.show(fm, dialogTag)
        }

        /**
         * Storing the ID in the arguments keeps it available if the system recreates the fragment.
         */
        private fun newInstance(customerID: String): CustomerDocumentsDialog {
            val dialog = CustomerDocumentsDialog()

            val b = Bundle()
            b.putString(Globals.KEY_CUSTOMER_ID, customerID)
            dialog.arguments = b

            return dialog
        }

        /**
         * The dialog is found by the shared tag, and nothing happens if no fragment carries that
         * tag.
         */
        fun dismissDialog(fm: FragmentManager) {
            val dialogFragment = fm.findFragmentByTag(dialogTag)
            if (dialogFragment != null) {
                (dialogFragment as DialogFragment).dismiss()
            }
        }
    }

}
