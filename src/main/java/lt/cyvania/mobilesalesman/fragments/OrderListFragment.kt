/*
 * Shows a list of orders that the user can filter, search and sort, and offers a manual resend and
 * an export of unsynced orders. Filter state lives in four selection fields plus the search query.
 * Every change calls updateListView, which restarts one cursor loader. onCreateLoader reads those
 * fields into an OrdersCursorLoader, and onLoadFinished swaps the resulting cursor into the
 * adapter. Starting filters and sorting come from the fragment arguments and are applied in
 * onCreateView before the spinner listeners are attached, while a local broadcast receiver reloads
 * the list after sync events.
 */
package lt.cyvania.mobilesalesman.fragments

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.Loader
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.support.v4.content.LocalBroadcastManager
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import android.widget.SearchView
import android.widget.Spinner
import android.widget.Toast
import lt.cyvania.mobilesalesman.R
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.PrintWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import lt.cyvania.mobilesalesman.Manager
import lt.cyvania.mobilesalesman.SyncService
import lt.cyvania.mobilesalesman.activities.OrderActivity
import lt.cyvania.mobilesalesman.adapters.OrdersAdapter
import lt.cyvania.mobilesalesman.classes.abstracts.BaseFragment
import lt.cyvania.mobilesalesman.classes.interfaces.FragmentManagerNavigationInterface
import lt.cyvania.mobilesalesman.classes.interfaces.FragmentNavigationInterface
import lt.cyvania.mobilesalesman.components.OrderTypes
import lt.cyvania.mobilesalesman.data.models.DbModel
import lt.cyvania.mobilesalesman.data.models.MSMOrder
import lt.cyvania.mobilesalesman.data.models.MSMOrderProduct
import lt.cyvania.mobilesalesman.data.providers.AppDB
import lt.cyvania.mobilesalesman.data.providers.UserDB
import lt.cyvania.mobilesalesman.helpers.KeyValueArrayAdapter
import lt.cyvania.mobilesalesman.helpers.SortingHelper
import lt.cyvania.mobilesalesman.helpers.TimeHelper
import lt.cyvania.mobilesalesman.loaders.OrdersCursorLoader
import lt.cyvania.mobilesalesman.system.configurations.CRMConfig
import lt.cyvania.mobilesalesman.system.configurations.Globals
import lt.cyvania.mobilesalesman.webservices.Api
import lt.cyvania.utils.AppFile
import lt.cyvania.utils.AppLog
import lt.cyvania.utils.AppNetwork
import lt.cyvania.utils.AppString
import org.json.JSONException
import org.json.JSONObject
import android.app.LoaderManager

/**
 * Acts as the loader callback, the search listener and the shared selection listener for all four
 * header spinners, so each of these inputs ends in updateListView.
 */
class OrderListFragment : BaseFragment(), FragmentNavigationInterface,
		SearchView.OnQueryTextListener, LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemSelectedListener {

	/**
	 * Set true in onDetach and false in onAttach. updateListView checks it so that no loader is
	 * started through a detached fragment's loaderManager.
	 */
	private var detached: Boolean = false
	private var mSearchView: SearchView? = null
	/**
	 * Live search text passed to the loader. mSearchQueryOld keeps the value before the last
	 * change.
	 */
	private var mSearchQueryCurrent = ""
	private var mSearchQueryOld = ""

	/**
	 * Holds the fragment arguments. After onCreate it is never null, which the !! uses in
	 * setPredefinedFilters and setPredefinedSorting depend on.
	 */
	private var mDataBundle: Bundle? = null

	protected var mAdapter: OrdersAdapter? = null

	protected var mOrderList: ListView? = null
	private var mRegionSpinner: Spinner? = null
	private var mStartDateSpinner: Spinner? = null
	private var mTypeSpinner: Spinner? = null
	/**
	 * Supplies the order type keys. Unlike the other spinners, the type filter stores the adapter
	 * key rather than the displayed item text.
	 */
	private var mOrderTypeAdapter: KeyValueArrayAdapter? = null
	private var mStatusSpinner: Spinner? = null
	protected var mLoadingView: View? = null
	protected var vNoData: View? = null

	/**
	 * A null value in any of these four selection fields means no filter. onItemSelected stores
	 * null whenever position 0 is chosen.
	 */
	protected var mRegionSelected: String? = null
	protected var mCreatedDateSelected: String? = null
	protected var mTypeSelected: String? = null


	protected var mStatusSelected: String? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// The arguments carry the starting spinner positions and sort settings read in
		// onCreateView. A missing bundle becomes an empty one, so every containsKey check simply
		// fails.
		mDataBundle = this.arguments
		if (mDataBundle == null) {
			mDataBundle = Bundle()
		}
	}

	override fun onAttach(activity: Activity) {
		super.onAttach(activity)
		detached = false
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		AppLog.fd(TAG, "onCreateView+++")
		val rootView = inflater.inflate(R.layout.fragment_order_list, container, false)

		mLoadingView = rootView.findViewById(R.id.empty)
		vNoData = rootView.findViewById(R.id.no_data)
		handler = Handler()

		// The adapter starts with no cursor. Rows appear only after the first load finishes and
		// swapCursor is called.
		mOrderList = rootView.findViewById(R.id.list_orders) as ListView
		mAdapter = OrdersAdapter(parent!!.activity, null)
		mOrderList!!.adapter = mAdapter
		mOrderList!!.onItemClickListener = object : AdapterView.OnItemClickListener {
			override fun onItemClick(parentView: AdapterView<*>, itemView: View, position: Int, id: Long) {

				// The id delivered to the click listener is used as the order's auto-increment row
				// id to fetch the full order.
				val dbOrder: MSMOrder? = AppDB.getOrderByAutoIncrementId(this@OrderListFragment.activity.baseContext, id)

				// Editable orders open OrderActivity for editing. All other orders are shown
				// read-only in OrderDetailsFragment through the navigation interface.
				if (dbOrder!!.isEditable) {
					val intent: Intent = Intent(this@OrderListFragment.activity, OrderActivity::class.java)
					intent.putExtra(Globals.KEY_ORDER_ID, dbOrder.orderId)
					this@OrderListFragment.startActivity(intent)
				} else {
					val fragment = OrderDetailsFragment()

					val bundle = Bundle()
					bundle.putString(Globals.KEY_ORDER_ID, dbOrder.orderId)
					fragment.arguments = bundle

					val fmni: FragmentManagerNavigationInterface = navigationInterface!!
					fmni.switchContent(fragment)
				}

			}
		}

		// Order matters here: the spinners must exist before setPredefinedFilters reads items from
		// them and sets their selections.
		setSpinners(rootView)
		setPredefinedFilters()
		setPredefinedSorting()

		AppLog.fd(TAG, "onCreateView---")
		return rootView
	}

	protected fun setSpinners(view: View) {
		AppLog.fd(TAG, "setSpinners+++")
		mRegionSpinner = view.findViewById(R.id.text_header_region) as Spinner
		// The listener is attached in a posted runnable. It is therefore not yet set when
		// setPredefinedFilters calls setSelection synchronously later in onCreateView.
		mRegionSpinner!!.post(object : Runnable {
			override fun run() {
				mRegionSpinner!!.onItemSelectedListener = this@OrderListFragment
			}
		})

		mStartDateSpinner= view.findViewById(R.id.text_header_order_date) as Spinner
		mStartDateSpinner!!.post(object : Runnable {
			override fun run() {
				mStartDateSpinner!!.onItemSelectedListener = this@OrderListFragment
			}
		})

		mTypeSpinner= view.findViewById(R.id.text_header_order_type) as Spinner
		// The type spinner gets its adapter from OrderTypes in filter mode. mOrderTypeAdapter
		// keeps that adapter so keys can be looked up by position.
		mOrderTypeAdapter = OrderTypes.getInstance(activity.baseContext).getAdapterInMode(OrderTypes.Mode.FILTER)
		mTypeSpinner!!.adapter = mOrderTypeAdapter
		mTypeSpinner!!.post(object : Runnable {
			override fun run() {
				mTypeSpinner!!.onItemSelectedListener = this@OrderListFragment
			}
		})

		mStatusSpinner= view.findViewById(R.id.text_header_order_status) as Spinner
		mStatusSpinner!!.post(object: Runnable {
			override fun run() {
				mStatusSpinner!!.onItemSelectedListener = this@OrderListFragment
			}
		})

		AppLog.fd(TAG, "setSpinners---")

	}

	override fun onStart() {
		AppLog.fd(TAG, "onStart+++")
		super.onStart()
		AppLog.fd(TAG, "onStart---")
	}

	override fun onResume() {
		AppLog.fd(TAG, "onResume+++")
		super.onResume()

		AppLog.e("onResume() was called")
		AppLog.e("OrderListFragment->onResume")
		// Each resume reloads the list, so changes made elsewhere, such as in OrderActivity, show
		// up on return.
		updateListView()

		val actionBar = activity.actionBar!!
		actionBar.setTitle(R.string.ab_fragment_title_orders)

		// Either sync outcome, completed or skipped because of a weak signal, triggers a list
		// refresh through mMessageReceiver.
		val intentFilterPartialSync = IntentFilter()
		intentFilterPartialSync.addAction(SyncService.ACTION_SYNC_COMPLETED)
		intentFilterPartialSync.addAction(SyncService.ACTION_SYNC_NOT_ATTEMPTED_WEAK_SIGNAL)

		LocalBroadcastManager.getInstance(activity.baseContext).registerReceiver(mMessageReceiver, intentFilterPartialSync)
		AppLog.fd(TAG, "onResume---")
	}

	override fun onPause() {
		AppLog.fd(TAG, "onPause+++")
		super.onPause()
		val broadcaster = LocalBroadcastManager.getInstance(activity.baseContext)
		// Unregisters the receiver registered in onResume. The two calls must stay paired, so
		// broadcasts reload the list only while the fragment is resumed.
		broadcaster.unregisterReceiver(mMessageReceiver)
		AppLog.fd(TAG, "onPause---")
	}

	override fun onDetach() {
		AppLog.fd(TAG, "onDetach+++")
		super.onDetach()
		this.detached = true
		AppLog.fd(TAG, "onDetach---")
	}

	/**
	 * Ignores the intent's contents: every broadcast it receives simply reloads the list with the
	 * current filters.
	 */
	protected var mMessageReceiver: BroadcastReceiver = object : BroadcastReceiver() {
		override fun onReceive(context: Context, intent: Intent) {
			AppLog.e("OrderListFragment->onReceive")
			updateListView()
		}

	}

	override fun goBack() {
		AppLog.fd(TAG, "goBack+++")
		navigationInterface!!.toPreviousFragment()
		AppLog.fd(TAG, "goBack---")
	}

	override fun goForward() {
		AppLog.fd(TAG, "goForward+++")
		navigationInterface!!.toNextFragment()
		AppLog.fd(TAG, "goForward---")
	}

	override fun moveUp() {
		AppLog.fd(TAG, "moveUp+++")
		navigationInterface!!.toTopFragment()
		AppLog.fd(TAG, "moveUp---")
	}

	/**
	 * Only restartLoader makes onCreateLoader run again and read the current filter fields.
	 * initLoader is used only the first time, when no loader with this id exists yet.
	 */
	protected fun updateListView() {
		AppLog.fd(TAG, "updateListView+++")
		if (!detached) {
			if (loaderManager.getLoader<Cursor>(CURSOR_LOADER_ORDERS) != null) {
				loaderManager.restartLoader(CURSOR_LOADER_ORDERS, null, this)
			} else {
				loaderManager.initLoader(CURSOR_LOADER_ORDERS, null, this)
			}
		}
		AppLog.fd(TAG, "updateListView---")
	}

	override fun onItemSelected(parentView: AdapterView<*>, view: View?, pos: Int, id: Long) {
		when (parentView.id) {
			R.id.text_header_region->{
				// The reload runs only when the selection differs from the stored value. At
				// position 0 the stored value is null, which never equals the item text, so
				// picking position 0 always reloads.
				if (parentView.getItemAtPosition(pos).toString() != mRegionSelected) {
					when (pos) {
						0 -> mRegionSelected = null
						// Position 1 of the region spinner is stored as the marker "nearby"
						// instead of the item text. setPredefinedFilters applies the same mapping.
						FilterOptions.FILTER_REGION_NEARBY -> mRegionSelected = "nearby"
						else -> mRegionSelected = parentView.getItemAtPosition(pos).toString()
					}

					AppLog.e("OrderListFragment->onItemSelected")
					updateListView()
				}
			}

			R.id.text_header_order_date -> {
				if (parentView.getItemAtPosition(pos).toString() != mCreatedDateSelected) {
					when (pos) {
						0 -> mCreatedDateSelected = null
						else -> {
							mCreatedDateSelected = parentView.getItemAtPosition(pos).toString()
						}
					}

					AppLog.e("OrderListFragment->onItemSelected")
					updateListView()
				}
			}
			R.id.text_header_order_type -> {
				// Compares adapter keys rather than item text. For example, choosing position 2
				// stores getKey(2), and a repeat event at position 2 finds it equal and skips the
				// reload.
				if (mOrderTypeAdapter!!.getKey(pos) != mTypeSelected) {
					when (pos) {
						0 -> mTypeSelected = null
						else -> mTypeSelected = mOrderTypeAdapter!!.getKey(pos)
					}

					AppLog.e("OrderListFragment->onItemSelected")
					updateListView()
				}
			}
			R.id.text_header_order_status -> {
				if (parentView.getItemAtPosition(pos).toString() != mStatusSelected) {
					when (pos) {
						0 -> mStatusSelected = null
						else -> mStatusSelected = parentView.getItemAtPosition(pos).toString()
					}

					AppLog.e("OrderListFragment->onItemSelected")
					updateListView()
				}
			}

		}
	}

	override fun onNothingSelected(parent: AdapterView<*>) {
		AppLog.e("OrderListFragment->onNothingSelected")
		updateListView()
	}

	private fun setPredefinedFilters() {
		AppLog.fd(TAG, "setPredefinedFilters+++")

		// Argument values are spinner positions. For example, KEY_DATE_FILTER = 2 stores the text
		// of the date spinner's item at position 2 and selects position 2.
		if (mDataBundle!!.containsKey(FilterTypes.KEY_REGION_FILTER)) {
			val filterSelected = mDataBundle!!.getInt(FilterTypes.KEY_REGION_FILTER)
			// Position 1 (FILTER_REGION_NEARBY) maps to "nearby", matching onItemSelected. Any
			// other position stores that item's text, including position 0, which onItemSelected
			// would store as null.
			mRegionSelected = if (filterSelected == FilterOptions.FILTER_REGION_NEARBY) "nearby" else mRegionSpinner!!.getItemAtPosition(filterSelected).toString()
			mRegionSpinner!!.setSelection(filterSelected)
			AppLog.e("OrderListFragment->setPredefinedFilters")
		}

		if (mDataBundle!!.containsKey(FilterTypes.KEY_DATE_FILTER)) {
			val filterSelected = mDataBundle!!.getInt(FilterTypes.KEY_DATE_FILTER)
			mCreatedDateSelected = mStartDateSpinner!!.getItemAtPosition(filterSelected).toString()
			mStartDateSpinner!!.setSelection(filterSelected)
			AppLog.e("OrderListFragment->setPredefinedFilters")
		}

		if (mDataBundle!!.containsKey(FilterTypes.KEY_TYPE_FILTER)) {
			val filterSelected = mDataBundle!!.getInt(FilterTypes.KEY_TYPE_FILTER)
			mTypeSelected = mOrderTypeAdapter!!.getKey(filterSelected).toString()
			mTypeSpinner!!.setSelection(filterSelected)
			AppLog.e("OrderListFragment->setPredefinedFilters")
		}

		if (mDataBundle!!.containsKey(FilterTypes.KEY_STATUS_FILTER)) {
			val filterSelected = mDataBundle!!.getInt(FilterTypes.KEY_STATUS_FILTER)
			mStatusSelected = mStatusSpinner!!.getItemAtPosition(filterSelected).toString()
			AppLog.d("42x mStatusSelected -> " + mStatusSelected!!)
			mStatusSpinner!!.setSelection(filterSelected)
			AppLog.e("OrderListFragment->setPredefinedFilters")
		}
		AppLog.fd(TAG, "setPredefinedFilters---")
	}

	private fun setPredefinedSorting() {
		AppLog.fd(TAG, "setPredefinedSorting+++")

		if (mDataBundle!!.containsKey(Globals.KEY_ORDERS_SORT_BY)) {
			val sortingField = mDataBundle!!.getString(Globals.KEY_ORDERS_SORT_BY)
			// Passes the sort field and direction to SortingHelper with the context. This runs in
			// onCreateView, before the first load in onResume.
			SortingHelper.setOrderSortBy(aContext!!, sortingField)
		}

		if (mDataBundle!!.containsKey(Globals.KEY_ORDERS_SORT_ORDER)) {
			val sortingOrder = mDataBundle!!.getString(Globals.KEY_ORDERS_SORT_ORDER)
			SortingHelper.setOrderSortOrder(aContext!!, sortingOrder)
		}

		AppLog.fd(TAG, "setPredefinedSorting---")
	}

	override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
		AppLog.fd(TAG, "onCreateOptionsMenu+++")

		super.onCreateOptionsMenu(menu, inflater)
		mSearchView = createSearchView(menu, inflater, this)

		// The query is applied after the menu is built, once the search view exists. If the
		// current query is non-empty, it is restored and submitted. Otherwise the box is
		// cleared. Submitting with true triggers
		// onQueryTextSubmit and a reload.
		handler!!.post(object : Runnable {
			override fun run() {
				if (!AppString.isEmpty(mSearchQueryCurrent)) {
					mSearchView!!.onActionViewExpanded()
					mSearchView!!.clearFocus()
					mSearchView!!.setQuery(mSearchQueryCurrent, true)
				} else {
					mSearchView!!.setQuery("", true)
				}

			}
		})

		// The sorting submenu is added here. onPrepareOptionsMenu later finds it through
		// SortingHelper.getSortingSubMenu.
		SortingHelper.createSortingMenu(SortingHelper.ORDERS_SORT_MENU_ID, menu, inflater)

		// Inflate the menu; this adds items to the action bar if it is present.
		inflater.inflate(R.menu.order_list_menu, menu)

		AppLog.fd(TAG, "onCreateOptionsMenu---")
		// Comes after inflating order_list_menu; before that, findItem would return null for these
		// items. CRMConfig decides whether resend and export are visible.
		val resendBtn = menu.findItem(R.id.resent_orders)
		resendBtn.isVisible = CRMConfig.getInstance(mContext!!).orderListShowMenuResend()

        val copy2fileBtn = menu.findItem(R.id.log_orders_to_file)
		copy2fileBtn.isVisible = CRMConfig.getInstance(mContext!!).orderListShowMenuCopy2file()
	}

	override fun onPrepareOptionsMenu(menu: Menu) {
		super.onPrepareOptionsMenu(menu)
		val sortingSubMenu = SortingHelper.getSortingSubMenu(menu)
		// Runs each time the menu is prepared. invalidateOptionsMenu in onOptionsItemSelected
		// forces this, so the submenu reflects the sort just chosen.
		SortingHelper.prepareSortingMenu(aContext!!, sortingSubMenu)
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		// Sorting items are handled first. A change invalidates the menu and reloads the list, and
		// the item then still passes through the when block below.
		if (SortingHelper.onSortingMenuItemSelected(aContext!!, item)) {
			activity.invalidateOptionsMenu()

			AppLog.e("OrderListFragment->onOptionsItemSelected")
			updateListView()
		}
		when (item.itemId) {
			R.id.resent_orders -> {
				// A resend is started only when Wi-Fi or a mobile network is reported.
				if (!AppNetwork.isWifi(activity) && !AppNetwork.isMobileNetwork(activity)) {
					for (i in 0..4) {
						Toast.makeText(activity, "N\u0117ra interneto arba silpnas ry\u0161ys. Bandykite si\u0173sti u\u017esakymus v\u0117liau.", Toast.LENGTH_LONG).show()
					}
					return super.onOptionsItemSelected(item)
				} else {
					// Starts a send-only sync. Its completion broadcast reaches mMessageReceiver,
					// which reloads the list if the fragment is still resumed.
					SyncService.startSyncSendOnly(activity, javaClass.name, false)
				}
			}
            R.id.log_orders_to_file -> logOrdersTofile()
		}
		return super.onOptionsItemSelected(item)
	}
	override fun onQueryTextChange(searchQueryNew: String): Boolean {
		// Returns false without reloading when the text is unchanged. For example, setQuery("",
		// true) with an empty current query causes no reload here.
		if (searchQueryNew != mSearchQueryCurrent) {
			mSearchQueryOld = mSearchQueryCurrent
			mSearchQueryCurrent = searchQueryNew
			AppLog.e("OrderListFragment->onQueryTextChange")
			updateListView()
			return true
		} else {
			return false
		}
	}

	override fun onQueryTextSubmit(searchQuery: String): Boolean {
		// Submission always reloads, even when the text is unchanged and onQueryTextChange skipped
		// the reload.
		mSearchView!!.clearFocus()
		updateListView()
		return true
	}

	override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor>? {
		// Hides the list and shows the loading view before the query starts. onLoadFinished
		// reverses this.
		showProgress(true)
		when (id) {
			CURSOR_LOADER_ORDERS -> {
				// Null type and status are passed as empty strings, while region and date are
				// passed to OrdersCursorLoader as nullable values.
				val mTypeSelectedFixed = mTypeSelected ?: ""
				val mStatusSelectedFixed = mStatusSelected ?: ""

                return OrdersCursorLoader(aContext!!, mSearchQueryCurrent, mRegionSelected, mCreatedDateSelected, mTypeSelectedFixed, mStatusSelectedFixed)
			}
			else -> return null
		}
	}

	override fun onLoadFinished(loader: Loader<Cursor>, cursor: Cursor?) {
		AppLog.fd(TAG, "onLoadFinished+++")
		when (loader.id) {
			CURSOR_LOADER_ORDERS ->

				if (mAdapter != null && cursor != null) {
					// Only a non-null cursor from this loader reaches the adapter. A null cursor
					// leaves the previous rows in place and is only logged.
					mAdapter!!.swapCursor(cursor)
				} else {
					AppLog.e("OnLoadFinished: adapter or cursor is null")
				}
		}

		showProgress(false)
		AppLog.fd(TAG, "onLoadFinished---")
	}

	override fun onLoaderReset(loader: Loader<Cursor>) {
		AppLog.fd(TAG, "onLoaderReset+++")
		when (loader.id) {
			CURSOR_LOADER_ORDERS -> {
				if (mAdapter != null) {
					// Detaches the cursor from the adapter when the loader resets.
					mAdapter!!.swapCursor(null)
				} else {
					AppLog.e("OnLoadFinished: adapter is null")
				}
			}
		}
		AppLog.fd(TAG, "onLoaderReset---")
	}

	private fun showProgress(showProgress: Boolean) {
		try{
			if (showProgress && mOrderList != null && mLoadingView != null) {
				mOrderList!!.visibility = View.GONE
				mLoadingView!!.visibility = View.VISIBLE
				// The no-data view is hidden whenever loading starts. It is shown again only after
				// loading when the adapter has no rows.
				vNoData!!.visibility = View.GONE
			}

			if (!showProgress && mOrderList != null && mLoadingView != null) {
				mOrderList!!.visibility = View.VISIBLE
				mLoadingView!!.visibility = View.GONE
				if (mAdapter!!.count < 1) {
					vNoData!!.visibility = View.VISIBLE
				}
			}
		}catch (e: Exception){
			AppLog.e(e)
		}
	}

    private fun logOrdersTofile() {
        try {
            // Clears the export directory first, so each export holds only the text file written
            // below.
            AppFile.deleteRecursive(Globals.UNSENT_ORDERS_FILE_PATH)
        } catch (e: Exception) {
            AppLog.fd(TAG, e.message!!)
        }
        var logfile: File? = null
        try {
            val directory = Globals.UNSENT_ORDERS_FILE_PATH

            directory.mkdirs()

            // The file name is the active user's display name, a space, TimeHelper.nowDate and
            // ".txt".
            logfile = File(directory, UserDB.getActiveUserDisplayName(activity.baseContext) + " " + TimeHelper.nowDate + ".txt")
        } catch (error: Exception) {
            Toast.makeText(activity, getString(R.string.error_preapre2send_unsent_orders_message) + error.message, Toast.LENGTH_LONG).show()
            return
        }

        try {
            val writer = PrintWriter(logfile)

            var orders: MSMOrder
            // Selects only orders whose SYNC_REQUIRED column equals 1.
            val cursorOrders = activity.contentResolver.query(
                    MSMOrder.CONTENT_URI,
                    arrayOf("*"),
                    DbModel.Columns.SYNC_REQUIRED + "=1",
                    null,
                    null)
            // On an empty cursor moveToFirst fails and isAfterLast is true, so the loop is skipped
            // and the file stays empty.
            cursorOrders!!.moveToFirst()

            while (!cursorOrders.isAfterLast) {
                orders = MSMOrder.newInstance(cursorOrders)

                // Loads this order's product rows by ORDER_ID and adds each one to orderProducts,
                // so toJSON below can include them.
                val cursorOrderProducts = activity.contentResolver.query(
                        MSMOrderProduct.CONTENT_URI,
                        arrayOf("*"),
                        MSMOrderProduct.Columns.ORDER_ID + "=?",
                        arrayOf(orders.orderId.toString()),
                        null)
                cursorOrderProducts!!.moveToFirst()

                while (!cursorOrderProducts.isAfterLast) {
                    orders.orderProducts.add(MSMOrderProduct.newInstance(cursorOrderProducts))
                    cursorOrderProducts.moveToNext()
                }
                cursorOrderProducts.close()

                val jPostsData = JSONObject()
                try {
                    // Wraps the order under MSMOrder.jOrders and posts it with WS_SET_ORDER. The
                    // response text is appended to the file. A JSONException drops only that
                    // order.
                    jPostsData.put(MSMOrder.jOrders, orders.toJSON())
                    val apiResponse = Api.getInstance(activity).makeRequest(Api.WS_SET_ORDER, jPostsData, false)
                    writer.write(apiResponse.toString())
                } catch (e1: JSONException) {
                    AppLog.e(e1)
                }

                cursorOrders.moveToNext()
            }
            cursorOrders.close()
            writer.close()

        } catch (e: FileNotFoundException) {
            AppLog.e(e)
            Toast.makeText(activity, getString(R.string.error_preapre2send_unsent_orders_message) + e.message, Toast.LENGTH_LONG).show()
            return
        }

        val outputZip: File
        val attachmentUri: Uri?
        try {
            // Create output file in Download folder
            outputZip = File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                    "msa_unsent_orders_" + TimeHelper.nowTimestamp + ".zip")

            // The zip goes into the public Downloads directory, named with
            // TimeHelper.nowTimestamp. Closing zos in the finally block also closes fos beneath
            // it.
            var fos = FileOutputStream(outputZip)
            var zos = ZipOutputStream(fos)
            try {

            // Zip source logFile
            val srcFile = logfile!!.name
            // The archive holds one entry named after the text file.
            var ze = ZipEntry(srcFile)
            zos.putNextEntry(ze)
            FileInputStream(logfile).use { fis ->
            val buffer = ByteArray(1024)
            var len: Int
            len = fis.read(buffer)
            // Copies in 1024-byte chunks until read returns -1 at end of file.
            while (len > 0) {
                zos.write(buffer, 0, len)
                len = fis.read(buffer)
            }
            }

            attachmentUri = Uri.fromFile(outputZip.absoluteFile)

            zos.closeEntry()
            } finally {
                zos.close()
            }

        } catch (e: Exception) {
            AppLog.e(e)
            Toast.makeText(activity, getString(R.string.error_preapre2send_unsent_orders_message) + e.message, Toast.LENGTH_LONG).show()
            return
        }

        var versionName = "unknown"
        try {
            val pInfo = activity.packageManager.getPackageInfo(activity.packageName, 0)
            // Reports versionCode as the version. If the lookup fails, "unknown" is kept.
            versionName = pInfo.versionCode.toString()
        } catch (e: Exception) {
            AppLog.e(e)
        }

        try {
            val sdf = SimpleDateFormat("yyyy-MM-dd_HH:mm:ss")
            val currentDateandTime = sdf.format(Date())

            // The recipient address comes from CRMConfig. The subject and body both carry the zip
            // name and the current time.
            val recipientEmail = CRMConfig.getInstance(activity).getString(CRMConfig.Params.UNSENT_ORDERS_RECIPIENT_EMAIL)

            val subject = "UNSENT ORDERS ZIP: " + outputZip.name + " [" + currentDateandTime + "]"
            var text = "UNSENT ORDERS ZIP: " + outputZip.name + " [" + currentDateandTime + "]"
            text += "\r\n APP VERSION: " + versionName

            val auth = Manager.getInstance()!!.auth
            // Auth details are added to the body only when Manager has an auth object.
            if (auth != null) {
                text += "\r\n APP AUTH INFO: " + auth.toString()
            }

            // Sends a plain text email with the zip attached as a file Uri. The chooser lets the
            // user pick the mail app, and any Throwable ends in a toast.
            val email = Intent(Intent.ACTION_SEND)
            email.type = "text/plain"
            email.putExtra(Intent.EXTRA_EMAIL, arrayOf(recipientEmail))
            email.putExtra(Intent.EXTRA_SUBJECT, subject)
            if (outputZip.absolutePath != null) {
                email.putExtra(Intent.EXTRA_STREAM, attachmentUri)
            }
            email.putExtra(Intent.EXTRA_TEXT, text)
            email.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            activity.startActivity(Intent.createChooser(email, "Sending email..."))

        } catch (t: Throwable) {
            AppLog.fd(TAG, "EMAIL sending failed: " + t.toString())
            Toast.makeText(activity, "EMAIL sending failed: " + t.toString(), Toast.LENGTH_LONG).show()
        }
    }


	/**
	 * Argument keys read by setPredefinedFilters. Each value is an int position in the matching
	 * spinner.
	 */
	object FilterTypes {
		val KEY_REGION_FILTER = "key_region_filter"
		val KEY_DATE_FILTER = "key_date_filter"
		val KEY_TYPE_FILTER = "key_type_filter"
		val KEY_STATUS_FILTER = "key_status_filter"
	}

	/**
	 * Spinner positions used as filter values. In every spinner, position 0 means no filter, and
	 * onItemSelected stores it as null.
	 */
	object FilterOptions {
		val FILTER_REGION_NEARBY = 1
		val FILTER_DATE_TODAY = 1
		val FILTER_DATE_YESTERDAY = 2
		val FILTER_DATE_THIS_WEEK = 3
		val FILTER_DATE_LAST_WEEK = 4
		val FILTER_DATE_THIS_MONTH = 5
		val FILTER_DATE_LAST_MONTH = 6
		val FILTER_TYPE_ORDER = 1
		val FILTER_TYPE_DISCOUNT_ORDER = 2
		val FILTER_TYPE_SALE_ORDER = 3
		val FILTER_TYPE_DEGUSTATION_ORDER = 4
		val FILTER_STATUS_IN_PROGRESS = 1
		val FILTER_STATUS_NEW = 2
		val FILTER_STATUS_SENT = 3
		val FILTER_STATUS_COMPLETED = 4
		val FILTER_STATUS_CANCELED = 5
	}

	companion object {
		private val TAG = OrderListFragment::class.java.simpleName
		/**
		 * The single loader id shared by updateListView, onCreateLoader, onLoadFinished and
		 * onLoaderReset.
		 */
		protected val CURSOR_LOADER_ORDERS = 3
	}
}
