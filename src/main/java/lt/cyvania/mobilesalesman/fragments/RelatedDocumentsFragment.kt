/*
 * Shows the documents linked to one customer and opens a tapped document either from its local
 * file or from its URL in a browser. On each resume, the customer ID is read from the fragment
 * arguments and loader 4 is started or restarted. Its callbacks then hide the views, fill the
 * adapter from the cursor rows, and show the list, plus the empty-state view when no rows came
 * back. The adapter is created in onCreateView, and the loader callbacks dereference it with !!,
 * so the view must exist before they run. Menu preparation shows or hides customer detail menu
 * items based on CRMConfig settings.
 */
package lt.cyvania.mobilesalesman.fragments

import android.app.LoaderManager
import android.content.Context
import android.content.Loader
import android.database.Cursor
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.adapters.RelatedDocumentsAdapter
import lt.cyvania.mobilesalesman.classes.abstracts.BaseFragment
import lt.cyvania.mobilesalesman.components.factories.IntentFactory
import lt.cyvania.mobilesalesman.data.models.MSMDocument
import lt.cyvania.mobilesalesman.loaders.RelatedDocumentsCursorLoader
import lt.cyvania.mobilesalesman.system.configurations.CRMConfig
import lt.cyvania.mobilesalesman.system.configurations.Globals
import lt.cyvania.utils.AppLog

class RelatedDocumentsFragment : BaseFragment(), LoaderManager.LoaderCallbacks<Cursor> {

    companion object {
        /**
         * Every loader call here uses this ID, and the callbacks ignore loaders with any other ID.
         */
        private var CURSOR_LOADER_DOCUMENTS = 4
    }

    private var vNoData: View? = null
    private var vList: ListView? = null
    /**
     * Set only from the arguments in onResume; if the key is never supplied, null is passed to the
     * loader.
     */
    private var customerID: String? = null

    private var mAdapter: RelatedDocumentsAdapter? = null

    //Fragment events
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v =  inflater.inflate(R.layout.fragment_related_documents_list, container, false)
        vNoData = v.findViewById(R.id.no_data_related)
        vList = v.findViewById(R.id.related_list) as ListView

        // The adapter starts empty and is refilled on each finished load.
        mAdapter = RelatedDocumentsAdapter(parent!!.activity as Context, 0, ArrayList<MSMDocument>())
        vList!!.adapter = mAdapter
        vList!!.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(adapterView: AdapterView<*>?, view: View?, i: Int, l: Long) {
                val item = mAdapter!!.getItem(i)

                // A local copy is preferred; without one, the document's remote URL is opened
                // instead.
                if (item!!.hasLocalFile()) {
                    startActivity(IntentFactory.getUnknownIntent(mAdapter!!.getItem(i)!!.mLocalFilePath!!, ""))
                } else {
                    startActivity(IntentFactory.openBrowser(mAdapter!!.getItem(i)!!.fileURL!!, ""))
                }


            }

        })
        return v
    }

    override fun onResume() {
        super.onResume()
        val args = arguments
        // Without the key, customerID keeps its earlier value, which is null on the first resume.
        if (args != null && args.containsKey(Globals.KEY_CUSTOMER_ID)) {
            customerID = args.getString(Globals.KEY_CUSTOMER_ID)
        }
        // Runs on every resume, so the list is queried again each time the fragment returns.
        updateListView()
    }

    //Own methods
    private fun updateListView() {
        // initLoader would hand back an existing loader's old results, so restartLoader is used
        // once a loader exists to force a fresh query.
        if (loaderManager.getLoader<Cursor>(CURSOR_LOADER_DOCUMENTS) != null) {
            loaderManager.restartLoader(CURSOR_LOADER_DOCUMENTS, null, this)
        } else {
            loaderManager.initLoader(CURSOR_LOADER_DOCUMENTS, null, this)
        }
    }

    private fun showProgress(showProgress: Boolean) {
        try {
            // While loading, both the list and the empty-state view are hidden.
            if (showProgress) {    //Tik loading ekranas
                if (vList != null && vNoData != null) {
                    vList!!.visibility = View.GONE
                    vNoData!!.visibility = View.GONE
                }
            }

            if (!showProgress) {    //Tik listas
                if (vList != null && vNoData != null) {
                    vList!!.visibility = View.VISIBLE
                    // The empty-state view appears only when the finished load produced no items,
                    // for example zero cursor rows.
                    if (mAdapter!!.count < 1) {
                        vNoData!!.visibility = View.VISIBLE
                    }
                }
            }
        } catch (e: Exception) {
            // Any exception while toggling views is only logged.
            AppLog.e(e)
        }

    }


    //Cursor loader override methods
    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor>? {
        // The views are hidden before the ID check, so an unknown ID also hides them.
        showProgress(true)
        if (id == CURSOR_LOADER_DOCUMENTS) {
            return RelatedDocumentsCursorLoader(parent!!.activity as Context, customerID)
        }
        // Any other ID gets no loader.
        return null

    }
    override fun onLoadFinished(loader: Loader<Cursor>, cursor: Cursor) {
        if (loader.id == CURSOR_LOADER_DOCUMENTS) {
            mAdapter!!.clear()
            // For an empty cursor, isAfterLast is already true after moveToFirst, so nothing is
            // added; three rows yield three documents.
            cursor.moveToFirst()
            while (!cursor.isAfterLast) {
                mAdapter!!.add(MSMDocument.newInstance(cursor))
                cursor.moveToNext()
            }
        }
        // The list is shown again after any finished load.
        showProgress(false)
    }
    override fun onLoaderReset(loader: Loader<Cursor>) {
        if (loader.id == CURSOR_LOADER_DOCUMENTS) {
            // Drops the items so the adapter no longer shows rows from the released cursor.
            mAdapter!!.clear()
        }
    }

    //Menu callbacks
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // Each of these items is visible only when its CRMConfig flag returns true.
        showMenuItem(menu, R.id.menu_new_order, CRMConfig.getInstance(mContext!!).customerDetailsShowMenuNewOrder())
        showMenuItem(menu, R.id.menu_products, CRMConfig.getInstance(mContext!!).customerDetailsShowMenuProducts())
        showMenuItem(menu, R.id.menu_new_questionnaire, CRMConfig.getInstance(mContext!!).customerDetailsShowMenuRegisterInformation())
        showMenuItem(menu, R.id.menu_new_activity, CRMConfig.getInstance(mContext!!).customerDetailsShowMenuNewActivity())

        val isHasEquipment = CRMConfig.getInstance(mContext!!).getBoolean(CRMConfig.Params.CUSTOMER_DETAILS_SHOW_EQUIPMENT_TAB)
        val isDiscrepancy = false

        // Because isDiscrepancy is false, the and yields false, so this item is hidden whatever
        // the equipment setting is.
        showMenuItem(menu, R.id.menu_equipment_discrepancy, isHasEquipment and isDiscrepancy)

        // Setting is read, but the inventory menu item stays hidden
        CRMConfig.getInstance(mContext!!).isEnabledBlindInventoryCheck()
        showMenuItem(menu, R.id.menu_inventory_submit, false)

        // Setting is read, but the cash register menu item stays hidden
        CRMConfig.getInstance(mContext!!).getBoolean(CRMConfig.Params.CUSTOMER_DETAILS_SHOW_DEBT_COLLECT_TAB)
        showMenuItem(menu, R.id.menu_cash_register, false)
    }
}
