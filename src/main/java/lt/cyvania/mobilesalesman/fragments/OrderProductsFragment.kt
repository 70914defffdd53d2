/*
 * Shows the product lines of one order in a list and keeps optional header and totals footer views
 * in step with them. onCreateView builds the views and an empty OrderEditProductsAdapter, and
 * resets the stored current product to 0. onResume reads the order ID and type from the fragment
 * arguments, sets up the adapter and header columns, and then starts the cursor loader.
 * onLoadFinished refills the adapter and its lookup maps from the cursor and writes the adapter's
 * totals into the footer. Because onCreateLoader dereferences orderID, the loader must not start
 * before onResume has read the arguments.
 */
package lt.cyvania.mobilesalesman.fragments

import android.app.LoaderManager
import android.content.Context
import android.content.Loader
import android.database.Cursor
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import java.math.BigDecimal
import java.util.ArrayList

import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.activities.OrderActivity
import lt.cyvania.mobilesalesman.adapters.OrderEditProductsAdapter
import lt.cyvania.mobilesalesman.classes.abstracts.BaseFragment
import lt.cyvania.mobilesalesman.classes.interfaces.ListItemInterface
import lt.cyvania.mobilesalesman.classes.interfaces.PaneFragmentInterface
import lt.cyvania.mobilesalesman.data.models.MSMOrder
import lt.cyvania.mobilesalesman.data.models.MSMOrderProduct
import lt.cyvania.mobilesalesman.data.providers.AppDB
import lt.cyvania.mobilesalesman.loaders.OrderDetailsProductsCursorLoader
import lt.cyvania.mobilesalesman.system.configurations.CRMConfig
import lt.cyvania.mobilesalesman.system.configurations.Globals
import lt.cyvania.mobilesalesman.system.configurations.PaneSizerConfig
import lt.cyvania.utils.AppLog

class OrderProductsFragment : BaseFragment(), PaneFragmentInterface, LoaderManager.LoaderCallbacks<Cursor>,    ListItemInterface {

    companion object {
        /**
         * Loader ID within this fragment's LoaderManager; updateListView and every loader callback
         * compare against it.
         */
        private var CURSOR_LOADER_PRODUCTS = 7875655
    }

    /**
     * Non-null only when CRMConfig asks for a list header, so every later use of the header checks
     * for null first.
     */
    protected var vHeader: View? = null
    private var vList: ListView? = null
    private var vNoData: View? = null
    private var mAdapter: OrderEditProductsAdapter? = null
    /**
     * These two footer views are assigned only when new order totals are enabled, and otherwise
     * stay null.
     */
    private var mTotalOrderedQtyTextView: TextView? = null
    private var mTotalCurrentQtyTextView: TextView? = null
    /**
     * Reported through PaneFragmentInterface so that this fragment is sized as a large pane.
     */
    override var type:Int = PaneSizerConfig.LARGE_PANE_TYPE


    protected var orderID: String? = null
    protected var orderType: String? = null

    /**
     * Delegates to the adapter, so onCreateView must already have created it.
     */
    fun getOrderTotalNoVat(): BigDecimal {
        return mAdapter!!.getOrderTotalNoVat()
    }

    fun getOrderTotalWithVat(): BigDecimal {
        return mAdapter!!.getOrderTotalWithVat()
    }

    fun getOrderItemsCount(): Int {
        return mAdapter!!.count
    }



    /**
     * Check if total qty's aren't the same
     *
     * @return true if they are different and false if they are the same
     */

    fun checkIfQuantitiesArentTheSame(): Boolean {

        val mOrdered: Int
        val mCurrent: Int

        // The footer holds integer totals written by updateTotalQtys. For example, "12" ordered
        // and "10" now returns true.
        mOrdered = Integer.parseInt(mTotalOrderedQtyTextView!!.text.toString())
        mCurrent = Integer.parseInt(mTotalCurrentQtyTextView!!.text.toString())

        return mOrdered != mCurrent

    }

    /**
     * Safe calls make this a no-op when the totals footer was not enabled in onCreateView.
     */
    fun updateTotalQtys(q1:String,q2:String):Unit{

        mTotalOrderedQtyTextView?.setText(q1)
        mTotalCurrentQtyTextView?.setText(q2)

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        var view = inflater.inflate(R.layout.fragment_order_products, container, false)
        vNoData = view.findViewById(R.id.no_data)
        vList = view.findViewById(R.id.container_list) as ListView

        // The header is added before the adapter is set at the adapter assignment below, since
        // older ListView versions reject addHeaderView after setAdapter.
        if (CRMConfig.getInstance(activity.baseContext).orderProductListShowHeader()) {
            vHeader = inflater.inflate(R.layout.list_header_order_edit_products, null)
            vList!!.addHeaderView(vHeader)
        }

        if(CRMConfig.getInstance(activity.baseContext).isNewOrderTotalsEnabled){
            val footerLayout = view.findViewById<View>(R.id.container_total)
            footerLayout.visibility = View.VISIBLE
            mTotalOrderedQtyTextView = view.findViewById(R.id.text_total_ordered) as TextView
            mTotalCurrentQtyTextView = view.findViewById(R.id.text_total_now) as TextView
            // Seeds the footer with parseable zeros so quantity comparisons work before the first
            // load finishes.
            updateTotalQtys("0","0")
        }


        // Starts empty and is filled only in onLoadFinished; passing this lets the adapter call
        // back through ListItemInterface.
        mAdapter = OrderEditProductsAdapter(activity, 0, ArrayList(), this)
        val ctx: Context = activity.baseContext

        // Resets the remembered product so that the first click in this view opens details for any
        // product whose ID is not 0.
        MSMOrderProduct.setCurrentOrderProductId(ctx, 0L)

        vList!!.adapter = mAdapter

        vList!!.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {

                // ListView positions count header rows. With one header, clicking list position 3
                // maps to adapter item 2.
                val position = position - vList!!.headerViewsCount

                val product: MSMOrderProduct? = mAdapter!!.getItem(position)

                if (product != null) {
                    val clickedID = product.productID
                    val currentID = MSMOrderProduct.getCurrentOrderProductId(ctx)

                    // Only open details when a different product is clicked
                    if (currentID == null || clickedID != currentID) {
                        // The ID is stored before showing details, so a repeated click on the same
                        // product is ignored by the check above.
                        MSMOrderProduct.setCurrentOrderProductId(ctx, product.productID)
                        (activity as OrderActivity).showProductDetails(product.productID, product.pricebookID)
                    }
                }
            }
        }

        return view
    }

    override fun onResume() {
        super.onResume()

        // Each resume reloads the order's currency and merged status from the database, so changes
        // made elsewhere reach the adapter.
        if (arguments.containsKey(Globals.KEY_ORDER_ID)) {
            orderID = arguments.getString(Globals.KEY_ORDER_ID)

            mAdapter!!.setCurrency(AppDB.getOrderById(activity.baseContext, orderID!!)!!.currency!!)
            mAdapter!!.isOrderStatusMerged = AppDB.getOrderById(activity.baseContext, orderID!!)!!.isOrderStatusMerged
        }

        if (arguments.containsKey(Globals.KEY_ORDER_TYPE)) {
            orderType = arguments.getString(Globals.KEY_ORDER_TYPE)
            mAdapter!!.setOrderType(orderType!!)

            if (vHeader != null) {
                // RECORD_PRICES leaves only the unit price column visible. BLIND_INVENTORY_CHECK
                // keeps the inventory type and quantity columns. Any other type keeps the layout
                // as inflated.
                if (orderType == MSMOrder.Types.RECORD_PRICES) {
                    vHeader!!.findViewById<View>(R.id.text_header_inventory_type).visibility = View.GONE
                    vHeader!!.findViewById<View>(R.id.text_header_quantity).visibility = View.GONE
                    vHeader!!.findViewById<View>(R.id.text_header_discount).visibility = View.GONE
                    vHeader!!.findViewById<View>(R.id.text_header_unit_price).visibility = View.VISIBLE
                    vHeader!!.findViewById<View>(R.id.text_header_total).visibility = View.GONE
                } else if (orderType == MSMOrder.Types.BLIND_INVENTORY_CHECK) {
                    vHeader!!.findViewById<View>(R.id.text_header_inventory_type).visibility = View.VISIBLE
                    vHeader!!.findViewById<View>(R.id.text_header_quantity).visibility = View.VISIBLE
                    vHeader!!.findViewById<View>(R.id.text_header_discount).visibility = View.GONE
                    vHeader!!.findViewById<View>(R.id.text_header_unit_price).visibility = View.GONE
                    vHeader!!.findViewById<View>(R.id.text_header_total).visibility = View.GONE
                }
            }
        }



        // Applies only when the header was inflated in onCreateView. Small screens collapse the
        // header into one centred label.
        if (vHeader != null && CRMConfig.getInstance(activity).isEnableSmallScreenView()) {
            // Runs after the type-specific block, so on small screens it overrides those column
            // choices and leaves only the centred label visible.
            vHeader!!.findViewById<View>(R.id.text_header_inventory_type).visibility = View.VISIBLE

            (vHeader!!.findViewById(R.id.text_header_inventory_type) as TextView).setText(R.string.order_edit_product_list_label_for_phones)
            (vHeader!!.findViewById(R.id.text_header_inventory_type) as TextView).textSize = 14f

            // Layout params to move the text to the middle of the screen
            val layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    1.0f)

            vHeader!!.findViewById<View>(R.id.text_header_inventory_type).layoutParams = layoutParams
            (vHeader!!.findViewById(R.id.text_header_inventory_type) as TextView).gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL

            vHeader!!.findViewById<View>(R.id.text_header_quantity).visibility = View.GONE
            vHeader!!.findViewById<View>(R.id.text_header_discount).visibility = View.GONE
            vHeader!!.findViewById<View>(R.id.text_header_unit_price).visibility = View.GONE
            vHeader!!.findViewById<View>(R.id.text_header_total).visibility = View.GONE
        }

        // Set initial data

        updateListView()

    }

    /**
     * An existing loader is restarted so that it queries again with the current orderID. Calling
     * initLoader on it would only redeliver its old data.
     */
    fun updateListView() {
        if (loaderManager.getLoader<Loader<*>>(CURSOR_LOADER_PRODUCTS) != null) {
            loaderManager.restartLoader<Cursor>(CURSOR_LOADER_PRODUCTS, null, this)
        } else {
            loaderManager.initLoader<Cursor>(CURSOR_LOADER_PRODUCTS, null, this)
        }
    }

    /**
     * Called before any data arrives, so an empty adapter shows the no-data view while loading.
     */
    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor>? {


        showProgress()

        if (id == CURSOR_LOADER_PRODUCTS) {
            // orderID must already be set by onResume, otherwise the !! throws.
            return OrderDetailsProductsCursorLoader(activity.baseContext, orderID!!)
        } else {
            return null
        }
    }

    /**
     * The adapter is rebuilt from scratch on every load. Map entries are put by key, so a reloaded
     * product replaces its earlier entry.
     */
    override fun onLoadFinished(loader: Loader<Cursor>, cursor: Cursor) {
        if (loader.id == CURSOR_LOADER_PRODUCTS) {
            mAdapter!!.clear()

            var product: MSMOrderProduct

            // On an empty cursor, moveToFirst fails and isAfterLast is true, so the loop is
            // skipped and the adapter stays empty.
            cursor.moveToFirst()
            while (!cursor.isAfterLast) {

                product = MSMOrderProduct.newInstance(cursor)


                mAdapter!!.add(product)
                mAdapter!!.mOrderItemsMap.put(product.productID, product)

                // A missing EAN falls back to an empty key for both the map and the database
                // query, so all products without an EAN share one map entry.
                mAdapter!!.mEanQuantitiesMap.put(
                                    product.productEan()?:"",
                                    AppDB.getSingleOrderProductCurrentEanQuantity(
                                            activity.baseContext,
                                            product.orderID!!,
                                            product.productEan()?:"")
                        .toInt())
            cursor.moveToNext()
            }
            // Totals are recomputed once after all rows are added, and only then copied into the
            // footer.
            mAdapter!!.updateTotalQtys()

            updateTotalQtys(mAdapter!!.mTotalOrderedQty.toString(),
                                mAdapter!!.mTotalCurrentQty.toString())

        }

        // Called again after filling, so the list and no-data views match the new item count.
        showProgress()
    }

    /**
     * Clearing here stops the adapter from holding rows taken from a cursor that the loader has
     * released.
     */
    override fun onLoaderReset(loader: Loader<Cursor>) {
        if (loader.id == CURSOR_LOADER_PRODUCTS) {
            mAdapter!!.clear()
        }
    }

    /**
     * Shows either the list or the no-data view based on the adapter count. Failures, such as
     * views not yet created, are logged instead of thrown.
     */
    private fun showProgress() {
        try {
            if (mAdapter!!.count < 1) {
                vList!!.visibility = View.GONE
                vNoData!!.visibility = View.VISIBLE
            } else {
                vList!!.visibility = View.VISIBLE
                vNoData!!.visibility = View.GONE
            }
        } catch (e: Exception) {
            AppLog.e(e)
            e.printStackTrace()
        }

    }

    /**
     * Clears the list selection and focus and reloads the data, then asks the hosting
     * OrderActivity to clean up and refresh its order fragment. The host activity must be an
     * OrderActivity.
     */
    override fun updateUI() {
        vList!!.clearChoices()
        vList!!.clearFocus()
        updateListView()

        (activity as OrderActivity).cleanUp()

        (activity as OrderActivity).updateOrderFragment()

    }

    /**
     * Updates one row in the adapter and then refreshes the footer from the adapter's recalculated
     * totals.
     */
    fun updateDetailsOfListItem(productId:Long?,orderProduct:MSMOrderProduct) {
        mAdapter!!.updateDetailsOfListItem(productId, orderProduct)
        updateTotalQtys(mAdapter!!.mTotalOrderedQty.toString(),
                mAdapter!!.mTotalCurrentQty.toString())
    }

}
