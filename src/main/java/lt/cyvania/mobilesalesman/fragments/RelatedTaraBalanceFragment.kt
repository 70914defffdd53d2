/*
 * Shows a customer's tara balance as a vertical list of text rows. The customer ID comes from the
 * fragment arguments on each resume. It is used to query the customer content provider for the
 * TARA_BALANCE column. If a row is found, the stored string is split on ";" and each part is
 * placed in an inflated item row inside the container. Otherwise the container is hidden and the
 * no-data view is shown. The options menu shows its items according to CRMConfig flags.
 */
package lt.cyvania.mobilesalesman.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.classes.abstracts.BaseFragment
import lt.cyvania.mobilesalesman.data.models.MSMCustomer
import lt.cyvania.mobilesalesman.system.configurations.CRMConfig
import lt.cyvania.mobilesalesman.system.configurations.Globals
import lt.cyvania.utils.AppCursor
import lt.cyvania.utils.AppLog

class RelatedTaraBalanceFragment : BaseFragment() {

    private var mTaraBalanceContainer: LinearLayout? = null
    private var mNoDataView: View? = null

    private var mTaraBalance: String? = null
    protected var mCustomerID: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_related_tara_balance, container, false)

        // This screen replaces the details text of the shared no-data view with its own fixed
        // message.
        mNoDataView = rootView.findViewById(R.id.no_data_related)
        (mNoDataView!!.findViewById(R.id.no_data_related_details) as TextView).text = "Šis klientas neturi duomenų apie taros balansą."

        mTaraBalanceContainer = rootView.findViewById(R.id.tara_balance_container) as LinearLayout

        return rootView
    }

    override fun onResume() {
        super.onResume()

        val arguments = arguments
        if (arguments != null && arguments.containsKey(Globals.KEY_CUSTOMER_ID)) {
            mCustomerID = arguments.getString(Globals.KEY_CUSTOMER_ID)
            AppLog.d(TAG + " customerID: " + mCustomerID)
        }

        // If no customer ID was given, mCustomerID.toString() yields the text "null", and that
        // text becomes the selection argument.
        val taraBalCursor = activity.contentResolver.query(
                MSMCustomer.CONTENT_URI,
                arrayOf(MSMCustomer.Columns.TARA_BALANCE),
                MSMCustomer.Columns.CUSTOMER_ID + "=?",
                arrayOf(mCustomerID.toString()), null)

        // Only the first matching row is read. The cursor is closed in both branches before the
        // layout is changed.
        if (taraBalCursor.moveToFirst()) {
            mTaraBalance = AppCursor.getString(taraBalCursor, MSMCustomer.Columns.TARA_BALANCE)
            taraBalCursor.close()
            AppLog.d(TAG + " mTaraBalance: " + mTaraBalance)

            fillLayoutWithData()

        } else {
            taraBalCursor.close()
            mTaraBalanceContainer!!.visibility = View.GONE
            mNoDataView!!.visibility = View.VISIBLE
        }

    }

    private fun fillLayoutWithData() {
        // Example: "A;B;" splits to "A", "" and "B"'s trailing empty is dropped, giving "A" and
        // "B". In "A;;B" the empty middle part is kept and gets its own blank row. An empty string
        // leaves no parts at all.
        val listBalItems = mTaraBalance!!.split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        // Old rows are removed first so that repeated resumes do not stack duplicate rows.
        mTaraBalanceContainer!!.removeAllViews()

        if (listBalItems.size > 0) {

            for (item in listBalItems) {

                // The row is inflated without a parent and then added to the container, one row
                // per split part.
                val ll_balance = activity.layoutInflater.inflate(R.layout.related_tara_balance_item, null) as LinearLayout
                (ll_balance.findViewById(R.id.first_column) as TextView).text = item
                mTaraBalanceContainer!!.addView(ll_balance)
            }
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)

        // Each flag is read from the CRMConfig instance for mContext, which must be non-null when
        // the menu is prepared.
        showMenuItem(menu, R.id.menu_new_order, CRMConfig.getInstance(mContext!!).customerDetailsShowMenuNewOrder())
        showMenuItem(menu, R.id.menu_products, CRMConfig.getInstance(mContext!!).customerDetailsShowMenuProducts())
        showMenuItem(menu, R.id.menu_new_questionnaire, CRMConfig.getInstance(mContext!!).customerDetailsShowMenuRegisterInformation())
        showMenuItem(menu, R.id.menu_new_activity, CRMConfig.getInstance(mContext!!).customerDetailsShowMenuNewActivity())
        // The following items stay hidden; their configuration is read but not applied
        CRMConfig.getInstance(mContext!!).getBoolean(CRMConfig.Params.CUSTOMER_DETAILS_SHOW_EQUIPMENT_TAB)
        showMenuItem(menu, R.id.menu_equipment_discrepancy, false)
        CRMConfig.getInstance(mContext!!).isEnabledBlindInventoryCheck()
        showMenuItem(menu, R.id.menu_inventory_submit, false)
        CRMConfig.getInstance(mContext!!).getBoolean(CRMConfig.Params.CUSTOMER_DETAILS_SHOW_DEBT_COLLECT_TAB)
        showMenuItem(menu, R.id.menu_cash_register, false)
    }

    companion object {
        /**
         * Prefix for this fragment's debug log lines. It is readable from outside but can be set
         * only inside this class.
         */
        var TAG = "RelatedTaraBalanceFragment"
            private set
    }
}
