/*
 * Shows a browsable list of product categories inside a ProductsActivity and reloads it through a
 * cursor loader whenever the level, pricebook or screen state changes. onCreateView reads the
 * pricebook, customer and order from the arguments and sets the starting path: "TOP:" by default,
 * or a configured path for price-recording and blind-inventory orders. onResume, setPricebook and
 * category clicks all go through updateListView, which starts or restarts the loader.
 * onLoadFinished rebuilds the adapter with optional tag categories, then a back entry, then the
 * loaded rows. Both the loader query and the back entry are built from currentCategory, so it must
 * be set before updateListView runs.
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
import lt.cyvania.mobilesalesman.adapters.CategoriesAdapter
import lt.cyvania.mobilesalesman.classes.abstracts.BaseFragment
import lt.cyvania.mobilesalesman.classes.interfaces.PaneFragmentInterface
import lt.cyvania.mobilesalesman.data.models.MSMOrder
import lt.cyvania.mobilesalesman.data.models.MSMProductCategory
import lt.cyvania.mobilesalesman.data.providers.AppDB
import lt.cyvania.mobilesalesman.helpers.ProductCategoriesHelper
import lt.cyvania.mobilesalesman.loaders.CategoriesCursorLoader
import lt.cyvania.mobilesalesman.system.configurations.CRMConfig
import lt.cyvania.mobilesalesman.system.configurations.Globals
import lt.cyvania.mobilesalesman.system.configurations.PaneSizerConfig

class CategoryListFragment : BaseFragment(), PaneFragmentInterface,
    LoaderManager.LoaderCallbacks<Cursor> {
    private var mAdapter: CategoriesAdapter? = null
    /**
     * Pane type reported through PaneFragmentInterface; it stays 0 unless the small-screen setting
     * switches it to half pane.
     */
    override var type: Int = 0
    private var pricebookID: Long? = null
    private var customerID: String? = null
    private var vList: ListView? = null
    private var order: MSMOrder? = null
    private var orderID: String? = null
    private var currentCategory: MSMProductCategory? = null
    private var topCategoryPath: String? = null
    private var pricebookType: Int = 0

    init {
        // When activity is still null at construction this check is skipped, so onCreateView
        // repeats it.
        if (activity != null && CRMConfig.getInstance(
            activity!!).isEnableSmallScreenView) {
            this.type = PaneSizerConfig.HALF_PANE_TYPE
        }
    }

    // Entry that leads one level up from the current category path
    private val backCategory: MSMProductCategory
        get() {
            val backCategory = MSMProductCategory()
            backCategory.type = MSMProductCategory.Types.BACK
            // Paths are colon-separated with a trailing colon, and dropLastWhile removes the empty
            // piece after it; for example, "TOP:A:B:" splits to [TOP, A, B].
            val pathSplitArray = currentCategory!!.path!!.split(":".toRegex())
                    .dropLastWhile { it.isEmpty() }.toTypedArray()
            // Going up needs more than one segment and a path other than the top path; otherwise
            // the entry stays at the current level.
            if (pathSplitArray.size > 1 && currentCategory!!.path != topCategoryPath) {
                // Removing the last segment and its colon goes one level up: "TOP:A:B:" minus "B:"
                // gives "TOP:A:".
                backCategory.path = currentCategory!!.path!!.removeSuffix(
                    pathSplitArray[pathSplitArray.size - 1] + ":")
                // A positive count makes changeCurrentCategory move into this entry rather than
                // only showing products.
                backCategory.subcategoriesCount = 2
                // The title is read from the row whose path equals the current path; if no row
                // matches, the title stays unset.
                val cursor = activity!!.contentResolver
                    .query(MSMProductCategory.CONTENT_URI, arrayOf("*"),
                    MSMProductCategory.Columns.CATEGORY_PATH +
                        " = ?", arrayOf(currentCategory!!.path), null)!!

                if (cursor.moveToFirst()) {
                    backCategory.title = MSMProductCategory.newInstance(cursor).title
                }

                cursor.close()

            } else {
                // At the top level the entry keeps the current path with zero subcategories, so
                // clicking it only shows products and does not change the level.
                backCategory.path = currentCategory!!.path
                backCategory.subcategoriesCount = 0
                backCategory.title = resources.getString(R.string.ui_top_category_name)
            }

            return backCategory
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val contentView = inflater.inflate(
            R.layout.fragment_category_list, container, false)

        if (CRMConfig.getInstance(activity!!).isEnableSmallScreenView) {
            this.type = PaneSizerConfig.HALF_PANE_TYPE
        }

        // Each argument is optional and only overwrites its field when present.
        if (arguments!!.containsKey(Globals.KEY_PRICEBOOK_ID)) {
            pricebookID = arguments!!.getLong(Globals.KEY_PRICEBOOK_ID)
        }

        if (arguments!!.containsKey(Globals.KEY_CUSTOMER_ID)) {
            customerID = arguments!!.getString(Globals.KEY_CUSTOMER_ID)
        }

        if (arguments!!.containsKey(Globals.KEY_ORDER_ID)) {
            orderID = arguments!!.getString(Globals.KEY_ORDER_ID)
            // The order is loaded only when an order id is passed; its type later chooses the top
            // path and whether tag categories appear.
            order = AppDB.getOrderById(activity!!, orderID!!)
        }

        vList = contentView.findViewById<View>(R.id.list_categories) as ListView
        mAdapter = CategoriesAdapter(activity!!
                .baseContext, R.layout.list_item_categories, ArrayList())
        vList!!.adapter = mAdapter
        vList!!.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            val act = activity as ProductsActivity

            // Clicks are ignored while checkMerchandisingProgress returns true.
            if (act.checkMerchandisingProgress()) {
                return@OnItemClickListener
            }

            changeCurrentCategory(mAdapter!!.getItem(position))
        }

        // Browsing always starts at the top level, whose path depends on the order type below.
        currentCategory = MSMProductCategory()
        currentCategory!!.title = resources.getString(R.string.ui_top_category_name)
        topCategoryPath = "TOP:"

        if (order != null) {
            if (order!!.orderType == MSMOrder.Types.RECORD_PRICES) {
                topCategoryPath = CRMConfig.getInstance(activity!!
                        .baseContext).getString(CRMConfig.Params.TOP_CATEGORY_PATH_ORDER_TYPE_RECORD_PRICES)
            } else if (order!!.orderType == MSMOrder.Types.BLIND_INVENTORY_CHECK) {
                topCategoryPath = CRMConfig.getInstance(activity!!
                        .baseContext).getString(CRMConfig.Params.TOP_CATEGORY_PATH_ORDER_TYPE_BLIND_INVENTORY_CHECK)
            }
        }

        currentCategory!!.path = topCategoryPath

        return contentView
    }

    override fun onResume() {
        super.onResume()
        // The list is reloaded on every resume, so changes made on other screens appear.
        updateListView()
    }

    /**
     * Only a category with subcategories becomes current and reloads the list; products from the
     * clicked category are shown in every case.
     */
    private fun changeCurrentCategory(category: MSMProductCategory?) {
        if (category!!.subcategoriesCount > 0) {
            currentCategory = category
            vList!!.clearChoices()
            vList!!.clearFocus()
            updateListView()
        }

        (activity as ProductsActivity).showProductsFromCategory(category)
    }

    fun setPricebook(pricebookID: Long?, pricebookType: Int) {
        this.pricebookID = pricebookID
        this.pricebookType = pricebookType
        updateListView()
    }

    fun updateListView() {
        // initLoader would reuse an existing loader built with the old currentCategory, so
        // restartLoader is needed to call onCreateLoader again with the current fields.
        if (loaderManager.getLoader<Cursor>(CURSOR_LOADER_CATEGORIES) != null) {
            loaderManager.restartLoader(CURSOR_LOADER_CATEGORIES, null, this)
        } else {
            loaderManager.initLoader(CURSOR_LOADER_CATEGORIES, null, this)
        }
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor>? {
        if (id == CURSOR_LOADER_CATEGORIES) {
            // A missing customer id is passed as an empty string.
            return CategoriesCursorLoader(activity!!
                    .baseContext, currentCategory!!, pricebookID, pricebookType, customerID ?: "", orderID)
        }
        return null
    }

    override fun onLoadFinished(cursorLoader: Loader<Cursor>, cursor: Cursor) {
        if (cursorLoader.id == CURSOR_LOADER_CATEGORIES) {
            // The adapter is cleared first so each load replaces the list instead of appending to
            // it.
            mAdapter!!.clear()

            // Tag categories are added for every order type except price recording and blind inventory check
            var isActiveCheck = order != null && order!!.orderType != MSMOrder.Types.RECORD_PRICES
                && order != null && order!!.orderType != MSMOrder.Types.BLIND_INVENTORY_CHECK

            if (isActiveCheck) {
                // The helper returns an adapter that replaces the field, and the back entry and
                // rows below are added to it.
                mAdapter = ProductCategoriesHelper
                    .getInstance(activity!!.baseContext).getTagCategories(
                    mAdapter!!, currentCategory!!, pricebookID, customerID ?: "", pricebookType)
            }

            // The order is tag categories first, then the back entry, then the rows in cursor
            // order.
            mAdapter!!.add(backCategory)

            // On an empty cursor isAfterLast is already true, so the loop adds nothing.
            cursor.moveToFirst()

            while (!cursor.isAfterLast) {
                mAdapter!!.add(MSMProductCategory.newInstance(cursor))
                cursor.moveToNext()
            }
        }
    }

    override fun onLoaderReset(cursorLoader: Loader<Cursor>) {
        if (cursorLoader.id == CURSOR_LOADER_CATEGORIES) {
            // The list is emptied when the loader's data is discarded.
            mAdapter!!.clear()
        }
    }

    companion object {
        /**
         * This fixed id lets the callbacks recognise this fragment's loader.
         */
        private var CURSOR_LOADER_CATEGORIES = 625275
    }
}
