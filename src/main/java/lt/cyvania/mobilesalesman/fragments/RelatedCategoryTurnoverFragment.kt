/*
 * Shows one customer's category turnover rows in a list that a cursor loader fills. customerID
 * comes from the fragment arguments. It is read when the view is created and again on each resume.
 * onResume then starts or restarts the loader, which builds a RelatedTurnoverCursorLoader for that
 * customer and the category turnover type. The loader callbacks swap the result cursor into the
 * adapter and call showProgress to toggle the list and the no-data view. The options menu shows or
 * hides customer actions according to CRMConfig flags.
 */
package lt.cyvania.mobilesalesman.fragments

import android.app.LoaderManager
import android.content.Loader
import android.database.Cursor
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.ListView

import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.adapters.RelatedTurnoverAdapter
import lt.cyvania.mobilesalesman.classes.abstracts.BaseFragment
import lt.cyvania.mobilesalesman.data.models.MSMCustomerTurnovers
import lt.cyvania.mobilesalesman.loaders.RelatedTurnoverCursorLoader
import lt.cyvania.mobilesalesman.system.configurations.CRMConfig
import lt.cyvania.mobilesalesman.system.configurations.Globals
import lt.cyvania.utils.AppLog

/**
 * Registering this fragment as the LoaderCallbacks routes loader events back into onCreateLoader,
 * onLoadFinished and onLoaderReset below.
 */
class RelatedCategoryTurnoverFragment : BaseFragment(), LoaderManager.LoaderCallbacks<Cursor> {

	private var vList: ListView? = null
	private var vNoData: View? = null
	private var mAdapter: RelatedTurnoverAdapter? = null

	/**
	 * Stays null until the arguments carry Globals.KEY_CUSTOMER_ID; onCreateLoader passes it to
	 * the loader as it is.
	 */
	protected var customerID: String? = null

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

		val view = inflater.inflate(R.layout.fragment_related_list, container, false)
		vNoData = view.findViewById(R.id.no_data_related)
		vList = view.findViewById(R.id.related_list) as ListView

		// The adapter starts with no cursor, so the list is empty until onLoadFinished swaps one
		// in.
		mAdapter = RelatedTurnoverAdapter(parent!!.activity, 0, null)
		vList!!.adapter = mAdapter

		//load parameters, if had any
		if (arguments.containsKey(Globals.KEY_CUSTOMER_ID)) {
			customerID = arguments.getString(Globals.KEY_CUSTOMER_ID)
		}

		return view
	}

	override fun onResume() {
		super.onResume()

		val arguments = arguments
		if (arguments != null) {
			//load parameters, if had any
			if (arguments.containsKey(Globals.KEY_CUSTOMER_ID)) {
				// Reading the arguments here sets customerID before updateListView runs, so a
				// created or restarted loader uses the current customer.
				customerID = arguments.getString(Globals.KEY_CUSTOMER_ID)
			}
		}

		updateListView()
	}

	private fun updateListView() {

		// When a loader with this id already exists, restartLoader discards it and calls
		// onCreateLoader again with the current customerID; initLoader would reuse the existing
		// loader and its data.
		if (loaderManager.getLoader<Cursor>(CURSOR_LOADER) != null) {
			loaderManager.restartLoader(CURSOR_LOADER, null, this)
		} else {
			loaderManager.initLoader(CURSOR_LOADER, null, this)
		}
	}

	override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor>? {

		// Hides the list and the no-data view for the duration of the load; onLoadFinished
		// reverses this.
		showProgress(true)
		if (id == CURSOR_LOADER) {
			return RelatedTurnoverCursorLoader(activity.baseContext, customerID, MSMCustomerTurnovers.Type.CATEGORY_TURNOVER)
		}
		return null
	}

	override fun onLoadFinished(loader: Loader<Cursor>, cursor: Cursor?) {
		if (loader.id == CURSOR_LOADER) {

			if (mAdapter != null && cursor != null) {
				mAdapter!!.swapCursor(cursor)
			} else {
				AppLog.e("OnLoadFinished: adapter or cursor is null")
			}
		}
		// This runs after every finished load, even one with a null cursor, so the list is always
		// shown again afterwards.
		showProgress(false)
	}

	override fun onLoaderReset(loader: Loader<Cursor>) {

		if (loader.id == CURSOR_LOADER) {
			if (mAdapter != null) {
				// Swapping in null releases the adapter's hold on the cursor that the loader is
				// resetting.
				mAdapter!!.swapCursor(null)
			} else {
				AppLog.e("OnLoadFinished: adapter is null")
			}
		}
	}

	override fun onPrepareOptionsMenu(menu: Menu) {
		super.onPrepareOptionsMenu(menu)
		// Each of these four items follows its own CRMConfig flag, which is read each time the
		// menu is prepared.
		showMenuItem(menu, R.id.menu_new_order, CRMConfig.getInstance(mContext!!).customerDetailsShowMenuNewOrder())
		showMenuItem(menu, R.id.menu_products, CRMConfig.getInstance(mContext!!).customerDetailsShowMenuProducts())
		showMenuItem(menu, R.id.menu_new_questionnaire, CRMConfig.getInstance(mContext!!).customerDetailsShowMenuRegisterInformation())
		showMenuItem(menu, R.id.menu_new_activity, CRMConfig.getInstance(mContext!!).customerDetailsShowMenuNewActivity())
		//equipment discrepancy, inventory submit and cash register items are always hidden here
		val isEquipmentAvailable = CRMConfig.getInstance(mContext!!).getBoolean(CRMConfig.Params.CUSTOMER_DETAILS_SHOW_EQUIPMENT_TAB)
		showMenuItem(menu, R.id.menu_equipment_discrepancy, false)
		CRMConfig.getInstance(mContext!!).isEnabledBlindInventoryCheck()
		showMenuItem(menu, R.id.menu_inventory_submit, false)
		val showDebtCollect = CRMConfig.getInstance(mContext!!).getBoolean(CRMConfig.Params.CUSTOMER_DETAILS_SHOW_DEBT_COLLECT_TAB) && false
		showMenuItem(menu, R.id.menu_cash_register, showDebtCollect)
	}

	/**
	 * Hides the list and the no-data view while loading;
	 * when loading ends shows the list and, if it is empty, the no-data view.
	 */
	protected fun showProgress(showProgress: Boolean) {
		try {
			if (showProgress && vList != null && vNoData != null) {
				vList!!.visibility = View.GONE
				vNoData!!.visibility = View.GONE
			}
			if (!showProgress && vList != null && vNoData != null) {
				vList!!.visibility = View.VISIBLE
				// For example, a cursor with 0 rows gives a count of 0, which is below 1, so the
				// no-data view is shown. With rows present, the view stays hidden from the earlier
				// showProgress(true) call.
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
		 * This fixed id is the single loader id that this fragment registers and checks in each
		 * callback.
		 */
		private var CURSOR_LOADER = 65982
	}
}
