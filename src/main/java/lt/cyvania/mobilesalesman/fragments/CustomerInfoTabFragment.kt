/*
 * Shows the details of the customer whose id is in the arguments and adjusts the options menu from
 * configuration. On each resume, updateUI builds detail items through CustomerDetails and wraps
 * them in a DetailsAdapter. It then adds each adapter view straight into a LinearLayout instead of
 * a list view, replacing any views added before. onPrepareOptionsMenu shows or hides four menu
 * entries from configuration and hides three others.
 */
package lt.cyvania.mobilesalesman.fragments

import android.view.View
import android.widget.LinearLayout

import java.util.ArrayList

import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.adapters.DetailsAdapter
import lt.cyvania.mobilesalesman.classes.abstracts.BaseFragment
import lt.cyvania.mobilesalesman.classes.interfaces.DetailsItemInterface
import lt.cyvania.mobilesalesman.components.CustomerDetails
import lt.cyvania.mobilesalesman.system.configurations.CRMConfig
import lt.cyvania.mobilesalesman.system.configurations.Globals

class CustomerInfoTabFragment : BaseFragment() {
    private var detailsContainer: LinearLayout? = null
    private var customerID: String? = null

    override fun onCreateView(inflater: android.view.LayoutInflater, container: android.view.ViewGroup?, savedInstanceState: android.os.Bundle?): android.view.View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // The customer id is optional; without it updateUI leaves the container empty.
        if (arguments!!.containsKey(Globals.KEY_CUSTOMER_ID)) {
            customerID = arguments!!.getString(Globals.KEY_CUSTOMER_ID)
        }
        val contentView = inflater.inflate(R.layout.fragment_activity_details2, container, false)
        detailsContainer = contentView.findViewById<View>(R.id.container_details) as LinearLayout
        return contentView
    }

    override fun onResume() {
        super.onResume()
        updateUI()
    }

    private fun updateUI() {
        // The id is read again from the arguments on every resume rather than taken from the
        // field.
        if (arguments!!.containsKey(Globals.KEY_CUSTOMER_ID)) {
            customerID = arguments!!.getString(Globals.KEY_CUSTOMER_ID)
            val items = CustomerDetails.getCustomerDetails(activity!!, navigationInterface,
                ArrayList<DetailsItemInterface>(), customerID!!, "")
            // The adapter only serves as a view factory: each row view is created with no recycled
            // view and no parent.
            val adapter = DetailsAdapter(aContext, 0, items as MutableList<DetailsItemInterface>)
            // Old views are removed first so that repeated resumes do not duplicate the rows.
            detailsContainer!!.removeAllViews()
            var i = 0
            val count = adapter.count
            while (i < count) {
                // Every item becomes a child view at once, so all rows are inflated even if they
                // are off screen.
                detailsContainer!!.addView(adapter.getView(i, null, null))
                i++
            }
        }
    }

    override fun onPrepareOptionsMenu(menu: android.view.Menu) {
        super.onPrepareOptionsMenu(menu)
        // These four entries follow their configuration flags, read through the fragment's
        // context.
        showMenuItem(menu, R.id.menu_new_order, CRMConfig.getInstance(mContext!!)
            .customerDetailsShowMenuNewOrder())
        showMenuItem(menu, R.id.menu_products, CRMConfig.getInstance(mContext!!)
            .customerDetailsShowMenuProducts())
        showMenuItem(menu, R.id.menu_new_questionnaire,
            CRMConfig.getInstance(mContext!!).customerDetailsShowMenuRegisterInformation())
        showMenuItem(menu, R.id.menu_new_activity, CRMConfig.getInstance(mContext!!)
            .customerDetailsShowMenuNewActivity())

        val showEquipmentDiscrepancy = CRMConfig.getInstance(mContext!!)
            .getBoolean(CRMConfig.Params.CUSTOMER_DETAILS_SHOW_EQUIPMENT_TAB)
        // The equipment discrepancy, inventory submit and cash register entries are passed false,
        // so this fragment always hides them whatever the configuration values read here.
        showMenuItem(menu, R.id.menu_equipment_discrepancy, false)

        val showInventory = CRMConfig.getInstance(mContext!!).isEnabledBlindInventoryCheck
        showMenuItem(menu, R.id.menu_inventory_submit, false)

        val showDebtCollect = CRMConfig.getInstance(mContext!!)
            .getBoolean(CRMConfig.Params.CUSTOMER_DETAILS_SHOW_DEBT_COLLECT_TAB)
        showMenuItem(menu, R.id.menu_cash_register, false)
    }
}
