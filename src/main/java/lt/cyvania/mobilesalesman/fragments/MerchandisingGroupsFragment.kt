/*
 * Lists the merchandising questionnaires for a customer, and optionally a product, and opens the
 * one the user taps. The customer and product IDs come from the arguments and feed both the
 * adapter and the cursor loader. onCreateView starts the loader, and onResume restarts it. Each
 * finished load refills the adapter with MSMQuestionnaire rows. A tap hands the product ID and the
 * row's questionnaire ID to ProductsActivity.
 */
package lt.cyvania.mobilesalesman.fragments

import android.app.LoaderManager
import android.content.Loader
import android.database.Cursor
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.activities.ProductsActivity
import lt.cyvania.mobilesalesman.adapters.MerchandisingCategoriesAdapter
import lt.cyvania.mobilesalesman.classes.abstracts.BaseFragment
import lt.cyvania.mobilesalesman.classes.interfaces.PaneFragmentInterface
import lt.cyvania.mobilesalesman.data.models.MSMQuestionnaire
import lt.cyvania.mobilesalesman.loaders.MerchandisingCategoriesCursorLoader
import lt.cyvania.mobilesalesman.system.configurations.CRMConfig
import lt.cyvania.mobilesalesman.system.configurations.Globals
import lt.cyvania.mobilesalesman.system.configurations.PaneSizerConfig

class MerchandisingGroupsFragment : BaseFragment(), PaneFragmentInterface, LoaderManager.LoaderCallbacks<Cursor> {
    private var vList: ListView? = null
    private var customerID: String? = null
    private var productID: Long? = null
    private var mAdapter: MerchandisingCategoriesAdapter? = null
    /**
     * The start value never survives construction: init always replaces it with the full pane type
     * when the small-screen view is enabled, or with the half pane type otherwise.
     */
    override var type: Int = PaneSizerConfig.MENU_PANE_TYPE

    init {
        type = if (CRMConfig
                        .getInstance(activity)
                        .isEnableSmallScreenView
            )
            PaneSizerConfig.FULL_PANE_TYPE
        else PaneSizerConfig.HALF_PANE_TYPE
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val mView = inflater.inflate(R.layout.fragment_merchandising_groups, container, false)

        vList = mView.findViewById<View>(R.id.list) as ListView

        // customerID must end up non-null, because the adapter and the loader both unwrap it with
        // !!. productID stays null when its key is absent.
        if (arguments!!.containsKey(Globals.KEY_CUSTOMER_ID)) {
            customerID = arguments!!.getString(Globals.KEY_CUSTOMER_ID)
        }
        if (arguments!!.containsKey(Globals.KEY_PRODUCT_ID)) {
            productID = arguments!!.getLong(Globals.KEY_PRODUCT_ID)
        }

        mAdapter = MerchandisingCategoriesAdapter(
                activity!!.applicationContext,
                0,
                ArrayList<MSMQuestionnaire>(),
                customerID!!,
                productID
        )
        vList!!.adapter = mAdapter
        vList!!.onItemClickListener = object : AdapterView.OnItemClickListener {
            // Needs the host to be a ProductsActivity, or the cast throws. Passes productID even
            // when it is null.
            override fun onItemClick(adapterView: AdapterView<*>, view: View, i: Int, l: Long) {
                (activity as ProductsActivity).showMerchandisingQuestionnaire(
                        productID,
                        mAdapter!!.getItem(i)!!.questionnaireId
                )
            }
        }
        // Starts the first load here. onResume then restarts it, so each resume runs a fresh
        // query.
        loaderManager.initLoader(CURSOR_LOADER, null, this)
        return mView
    }

    override fun onResume() {
        super.onResume()
        // The loader is rebuilt from the customerID already held. The arguments read again below
        // only feed a later load.
        loaderManager.restartLoader(CURSOR_LOADER, null, this)
        if (arguments!!.containsKey(Globals.KEY_CUSTOMER_ID)) {
            customerID = arguments!!.getString(Globals.KEY_CUSTOMER_ID)
        }
        if (arguments!!.containsKey(Globals.KEY_PRODUCT_ID)) {
            productID = arguments!!.getLong(Globals.KEY_PRODUCT_ID)
        }
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor>? {
        if (id == CURSOR_LOADER)
            return MerchandisingCategoriesCursorLoader(
                    parent!!.activity,
                    customerID!!
            )
        return null
    }

    /**
     * Clears the adapter first so that rows are never doubled across loads. An empty cursor leaves
     * the list empty.
     */
    override fun onLoadFinished(loader: Loader<Cursor>, cursor: Cursor) {
        if (loader.id == CURSOR_LOADER) {
            //clear adapter before adding new data
            mAdapter!!.clear()

            cursor.moveToFirst()
            while (!cursor.isAfterLast) {
                mAdapter!!.add(MSMQuestionnaire.newInstance(cursor))
                cursor.moveToNext()
            }
        }
    }

    /**
     * Drops the rows tied to the old cursor once the loader is reset.
     */
    override fun onLoaderReset(loader: Loader<Cursor>) {
        if (loader.id == CURSOR_LOADER) {
            mAdapter!!.clear()
        }
    }

    companion object {
        /**
         * Identifies this fragment's loader in the callbacks, which ignore any other ID.
         */
        private var CURSOR_LOADER = 9345572
    }
}
