/*
 * Builds the tab set for one customer's detail pager and creates the fragment behind each tab. At
 * construction, each candidate tab title is checked against its CRMConfig switch, and most are
 * also checked by a content query showing that the customer has rows for that tab. The titles that
 * pass go into mListTabTitles in a fixed order. That list is the only state after construction:
 * getCount and getPageTitle read it directly, and getItem maps the title at a position back to a
 * fragment class by comparing it with the same localized strings, passing the customer ID in a
 * Bundle.
 */
package lt.cyvania.mobilesalesman.adapters

import android.app.Fragment
import android.app.FragmentManager
import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.support.v13.app.FragmentStatePagerAdapter

import lt.cyvania.mobilesalesman.R
import lt.cyvania.mobilesalesman.data.models.MSMCustomer
import lt.cyvania.mobilesalesman.data.models.MSMCustomerTurnovers
import lt.cyvania.mobilesalesman.data.models.MSMDebtItem
import lt.cyvania.mobilesalesman.data.models.MSMEquipment
import lt.cyvania.mobilesalesman.data.models.OrdersView
import lt.cyvania.mobilesalesman.data.models.PricebookProductView
import lt.cyvania.mobilesalesman.data.providers.AppDB
import lt.cyvania.mobilesalesman.fragments.CustomerInfoTabFragment
import lt.cyvania.mobilesalesman.fragments.CustomerPlacementsFragment
import lt.cyvania.mobilesalesman.fragments.RelatedCategoryTurnoverFragment
import lt.cyvania.mobilesalesman.fragments.RelatedCustomerHistoryFragment
import lt.cyvania.mobilesalesman.fragments.RelatedDebtCollectionFragment
import lt.cyvania.mobilesalesman.fragments.RelatedDocumentsFragment
import lt.cyvania.mobilesalesman.fragments.RelatedEquipmentFragment
import lt.cyvania.mobilesalesman.fragments.RelatedInventoryFragment
import lt.cyvania.mobilesalesman.fragments.RelatedOrderListFragment
import lt.cyvania.mobilesalesman.fragments.RelatedProductTurnoverFragment
import lt.cyvania.mobilesalesman.fragments.RelatedSpecialProductsFragment
import lt.cyvania.mobilesalesman.fragments.RelatedTaraBalanceFragment
import lt.cyvania.mobilesalesman.loaders.RelatedDocumentsCursorLoader
import lt.cyvania.mobilesalesman.system.configurations.CRMConfig
import lt.cyvania.mobilesalesman.system.configurations.Globals

/**
 * Pager adapter for one customer; mCustomerID is bound to every query and every fragment it
 * creates.
 */
class CustomerDetailsTabAdapter(mContext: Context, fm: FragmentManager,
                                mCustomerID: String) :
        FragmentStatePagerAdapter(fm) {

    protected var mContext: Context = mContext
    protected var mCustomerID: String = mCustomerID
    /**
     * Visible tab titles in display order; filled only by init, so its size is the page count and
     * its order is the page order.
     */
    protected var mListTabTitles: MutableList<String> = mutableListOf()

    /**
     * The order of the blocks below fixes the tab order, and every hasData query runs
     * synchronously on whichever thread constructs the adapter.
     */
    init {
        // NOTE: added tab title to be display in CRMConfig.isEnableSmallScreenView is true
        val tabTitleCustomerInfo = mContext.getString(R.string.tab_title_customer_info)
        // The customer info title has no branch in hasData, so hasData falls through to its final
        // else and returns true; only the small-screen setting decides this tab.
        if (CRMConfig.getInstance(mContext).isEnableSmallScreenView()) {
            if (hasData(tabTitleCustomerInfo)) mListTabTitles.add(tabTitleCustomerInfo)
        }
        val tabTitleActivities = mContext.getString(R.string.tab_title_activities)
        // Activities also has no hasData branch, so the config flag alone decides it.
        if (CRMConfig.getInstance(mContext).getBoolean(CRMConfig.Params.CUSTOMER_DETAILS_SHOW_ACTIVITIES_TAB)) {
            if (hasData(tabTitleActivities)) mListTabTitles.add(tabTitleActivities)
        }
        // Debt tab needs the flag plus at least one MSMDebtItem row for this customer.
        val tabTitleDebtCalculations = mContext.getString(R.string.tab_volfas_debt_calculations)
        if (CRMConfig.getInstance(mContext).getBoolean(
                        CRMConfig.Params.CUSTOMER_DETAILS_SHOW_DEBT_COLLECT_TAB)) {
            if (hasData(tabTitleDebtCalculations)) mListTabTitles.add(tabTitleDebtCalculations)
        }
        // Discounts tab needs the flag, a default pricebook and at least one matching tagged
        // product in it.
        val tabTitleDiscounts = mContext.getString(R.string.tab_title_discounts)
        if (CRMConfig.getInstance(mContext).getBoolean(
                        CRMConfig.Params.CUSTOMER_DETAILS_SHOW_DISCOUNTS_TAB)) {
            if (hasData(tabTitleDiscounts)) mListTabTitles.add(tabTitleDiscounts)
        }
        val tabTitleOrderHistory = mContext.getString(R.string.tab_title_order_history)
        hasData(tabTitleOrderHistory)
        // The && short-circuits, so the order history query runs only when the flag is on.
        if (CRMConfig.getInstance(mContext)
                        .getBoolean(CRMConfig.Params.CUSTOMER_DETAILS_SHOW_ORDER_HISTORY_TAB) &&
                hasData(tabTitleOrderHistory)) {
            mListTabTitles.add(tabTitleOrderHistory)
        }
        // Product and category turnover share one table and are told apart by turnover type in
        // hasData.
        val tabTitleProductTurnover = mContext.getString(R.string.tab_title_product_turnover)
        if (CRMConfig.getInstance(mContext).getBoolean(
                        CRMConfig.Params.CUSTOMER_DETAILS_SHOW_PRODUCT_TURNOVER_TAB)) {
            if (hasData(tabTitleProductTurnover)) mListTabTitles.add(tabTitleProductTurnover)
        }
        val tabTitleCategoryTurnover = mContext.getString(R.string.tab_title_category_turnover)
        if (CRMConfig.getInstance(mContext).getBoolean(
                        CRMConfig.Params.CUSTOMER_DETAILS_SHOW_CATEGORY_TURNOVER_TAB)) {
            if (hasData(tabTitleCategoryTurnover)) mListTabTitles.add(tabTitleCategoryTurnover)
        }
        val tabTitleEquipment = mContext.getString(R.string.tab_title_equipment)
        if (CRMConfig.getInstance(mContext).getBoolean(
                        CRMConfig.Params.CUSTOMER_DETAILS_SHOW_EQUIPMENT_TAB)) {
            if (hasData(tabTitleEquipment)) mListTabTitles.add(tabTitleEquipment)
        }
        val tabTitleDocuments = mContext.getString(R.string.tab_title_documents)
        if (CRMConfig.getInstance(mContext).getBoolean(
                        CRMConfig.Params.CUSTOMER_DETAILS_SHOW_DOCUMENTS_TAB)) {
            if (hasData(tabTitleDocuments)) mListTabTitles.add(tabTitleDocuments)
        }
        val tabTitleTaraBalance = mContext.getString(R.string.tab_title_tara_balance)
        // Tara balance tab needs the flag and a non-empty TARA_BALANCE value on the customer row.
        if (CRMConfig.getInstance(mContext).getBoolean(CRMConfig.Params.WOLFAS_SHOW_TARA_BALANCE)) {
            if (hasData(tabTitleTaraBalance)) mListTabTitles.add(tabTitleTaraBalance)
        }
        val tabTitleInventory = mContext.getString(R.string.tab_title_inventory_check)
        // Inventory check is gated by the blind inventory check setting and by the same document
        // query used for the documents tab.
        if (CRMConfig.getInstance(mContext).isEnabledBlindInventoryCheck()) {
            if (hasData(tabTitleInventory)) mListTabTitles.add(tabTitleInventory)
        }
        // NOTE: laws tab is added without a data check
        val tabTitleLaws = mContext.getString(R.string.tab_title_laws)
        // With placements enabled the laws tab is always present, even when the customer has no
        // placements.
        if (CRMConfig.getInstance(mContext).isPlacementsFeatureEnabled) {
            mListTabTitles.add(tabTitleLaws)
        }

    }

    /**
     * Picks a query by matching the title against each localized string, then reports whether the
     * query returned at least one row; titles with no branch return true. A null cursor throws on
     * the !! call, and use closes the cursor on every path, including exceptions. For example, for
     * the equipment title with two equipment rows for this customer, count is 2, so it returns
     * true.
     */
    private fun hasData(name: String): Boolean {
        if (name == mContext.getString(R.string.tab_volfas_debt_calculations)) {
            val cursor = mContext.contentResolver.query(MSMDebtItem.CONTENT_URI, arrayOf("*"),
                    "${MSMDebtItem.Columns.CUSTOMER_ID}= ? ", arrayOf(mCustomerID), null)
            return cursor!!.use { it.count > 0 }
        } else if (name == mContext.getString(R.string.tab_title_discounts)) {
            // Returns null when the customer has no default pricebook, which the next statement
            // turns into false without querying.
            val defaultPricebookId = AppDB.getDefaultCustomerPricebookId(mContext, mCustomerID)
            // With no default pricebook the discounts tab is not shown.
            val selection = if (defaultPricebookId != null)
                "${PricebookProductView.Columns.PRICEBOOK_ID}=$defaultPricebookId AND (${PricebookProductView.Columns.PRICEBOOK_PRODUCT_TAGS} LIKE \'%TAG1:%\' OR ${PricebookProductView.Columns.PRICEBOOK_PRODUCT_TAGS} LIKE \'%TAG2:%\')"
            else return false
            // Selection args are null here because the pricebook ID is written straight into the
            // selection text rather than bound.
            val cursor = mContext.contentResolver.query(PricebookProductView.CONTENT_URI, arrayOf("*"), selection, null, null)
            return cursor!!.use { it.count > 0 }
        } else if (name == mContext.getString(R.string.tab_title_order_history)) {
            // Only orders whose PRODUCT_COUNT is above zero count, so a customer with only empty
            // orders gets no order history tab.
            val cursor = mContext.contentResolver.query(OrdersView.CONTENT_URI, arrayOf("*"), "${OrdersView.Columns.CUSTOMER_ID}= ? AND ${OrdersView.Columns.PRODUCT_COUNT} > 0", arrayOf(mCustomerID), null)
            return cursor!!.use { it.count > 0 }
        } else if (name == mContext.getString(R.string.tab_title_product_turnover)) {
            // Restricts the turnover table to PRODUCT_TURNOVER rows; the category branch below
            // differs only in the type constant.
            val cursor = mContext.contentResolver.query(MSMCustomerTurnovers.CONTENT_URI, arrayOf("*"), "${MSMCustomerTurnovers.Columns.TURNOVER_TYPE}=${MSMCustomerTurnovers.Type.PRODUCT_TURNOVER} AND ${MSMCustomerTurnovers.Columns.CUSTOMER_ID} = ? ", arrayOf(mCustomerID), null)
            return cursor!!.use { it.count > 0 }
        } else if (name == mContext.getString(R.string.tab_title_category_turnover)) {
            val cursor = mContext.contentResolver.query(MSMCustomerTurnovers.CONTENT_URI, arrayOf("*"), "${MSMCustomerTurnovers.Columns.TURNOVER_TYPE}=${MSMCustomerTurnovers.Type.CATEGORY_TURNOVER} AND ${MSMCustomerTurnovers.Columns.CUSTOMER_ID}= ? ", arrayOf(mCustomerID), null)
            return cursor!!.use { it.count > 0 }
        } else if (name == mContext.getString(R.string.tab_title_equipment)) {
            val cursor = mContext.contentResolver.query(MSMEquipment.CONTENT_URI, arrayOf("*"), "${MSMEquipment.Columns.CUSTOMER_ID}= ? ", arrayOf(mCustomerID), null)
            return cursor!!.use { it.count > 0 }
        } else if (name == mContext.getString(R.string.tab_title_documents)) {
            // Calls the loader's loadInBackground directly, so it runs on the current thread
            // rather than through a LoaderManager.
            val cursor = RelatedDocumentsCursorLoader(mContext, mCustomerID).loadInBackground()
            return cursor!!.use { it.count > 0 }
        } else if (name == mContext.getString(R.string.tab_title_tara_balance)) {
            // Both NOT NULL and != '' are needed, because an empty string would pass the NULL
            // check alone.
            val cursor = mContext.contentResolver.query(MSMCustomer.CONTENT_URI, arrayOf(MSMCustomer.Columns.TARA_BALANCE), "${MSMCustomer.Columns.CUSTOMER_ID}= ? AND ${MSMCustomer.Columns.TARA_BALANCE} NOT NULL AND ${MSMCustomer.Columns.TARA_BALANCE} != ''", arrayOf(mCustomerID), null)
            return cursor!!.use { it.count > 0 }
        } else if (name == mContext.getString(R.string.tab_title_inventory_check)) {
            // Uses the documents loader, so the inventory tab appears exactly when the documents
            // query would return rows.
            val cursor = RelatedDocumentsCursorLoader(mContext, mCustomerID).loadInBackground()
            return cursor!!.use { it.count > 0 }
        } else return true
    }

    /**
     * position must lie in 0 until getCount(); anything else throws IndexOutOfBoundsException from
     * the list.
     */
    override fun getPageTitle(position: Int): CharSequence {
        return mListTabTitles[position]
    }

    /**
     * The pager takes its page count from the list that init filled, so a tab dropped there never
     * becomes a page.
     */
    override fun getCount(): Int {
        return mListTabTitles.size
    }

    override
    /**
     * Called by the pager when a page needs a fragment; each call creates a new fragment whose
     * only argument is the customer ID under Globals.KEY_CUSTOMER_ID. For example, if the list is
     * [activities, equipment], position 1 matches the equipment title and yields a
     * RelatedEquipmentFragment. Matching is by title text, so two resources with identical text
     * would both resolve to whichever branch comes first here.
     */
    fun getItem(position: Int): Fragment? {
        // The branch order here differs from the tab order in init; only the title text decides
        // which fragment is built.
        if (mListTabTitles[position] == mContext.getString(R.string.tab_title_discounts)) {
            val fragment = RelatedSpecialProductsFragment()
            val args = Bundle()
            args.putString(Globals.KEY_CUSTOMER_ID, mCustomerID)
            fragment.arguments = args
            return fragment
        } else if (mListTabTitles[position] == mContext.getString(R.string.tab_title_order_history)) {
            val fragment = RelatedOrderListFragment()
            val args = Bundle()
            args.putString(Globals.KEY_CUSTOMER_ID, mCustomerID)
            fragment.arguments = args
            return fragment
        } else if (mListTabTitles[position] == mContext.getString(R.string.tab_title_product_turnover)) {
            val fragment = RelatedProductTurnoverFragment()
            val args = Bundle()
            args.putString(Globals.KEY_CUSTOMER_ID, mCustomerID)
            fragment.arguments = args
            return fragment
        } else if (mListTabTitles[position] == mContext.getString(R.string.tab_title_category_turnover)) {
            val fragment = RelatedCategoryTurnoverFragment()
            val args = Bundle()
            args.putString(Globals.KEY_CUSTOMER_ID, mCustomerID)
            fragment.arguments = args
            return fragment
        } else if (mListTabTitles[position] == mContext.getString(R.string.tab_title_equipment)) {
            val fragment = RelatedEquipmentFragment()
            val args = Bundle()
            args.putString(Globals.KEY_CUSTOMER_ID, mCustomerID)
            fragment.arguments = args
            return fragment
        } else if (mListTabTitles[position] == mContext.getString(R.string.tab_title_documents)) {
            val fragment = RelatedDocumentsFragment()
            val args = Bundle()
            args.putString(Globals.KEY_CUSTOMER_ID, mCustomerID)
            fragment.arguments = args
            return fragment
        } else if (mListTabTitles[position] == mContext.getString(R.string.tab_title_tara_balance)) {
            val fragment = RelatedTaraBalanceFragment()
            val args = Bundle()
            args.putString(Globals.KEY_CUSTOMER_ID, mCustomerID)
            fragment.arguments = args
            return fragment
        } else if (mListTabTitles[position] == mContext.getString(R.string.tab_title_inventory_check)) {
            val fragment = RelatedInventoryFragment()
            val args = Bundle()
            args.putString(Globals.KEY_CUSTOMER_ID, mCustomerID)
            fragment.arguments = args
            return fragment
        } else if (mListTabTitles[position] == mContext.getString(R.string.tab_volfas_debt_calculations)) {
            val fragment = RelatedDebtCollectionFragment()
            val args = Bundle()
            args.putString(Globals.KEY_CUSTOMER_ID, mCustomerID)
            fragment.arguments = args
            return fragment
        } else if (mListTabTitles[position] == mContext.getString(R.string.tab_title_activities)) {
            val fragment = RelatedCustomerHistoryFragment()
            val args = Bundle()
            args.putString(Globals.KEY_CUSTOMER_ID, mCustomerID)
            fragment.arguments = args
            return fragment
        } else if (mListTabTitles[position] == mContext.getString(R.string.tab_title_customer_info)) {
            var fragment = CustomerInfoTabFragment()
            val args = Bundle()
            args.putString(Globals.KEY_CUSTOMER_ID, mCustomerID)
            fragment.arguments = args
            return fragment
        } else if (mListTabTitles[position] == mContext.getString(R.string.tab_title_laws) ) {
            // Rechecks the placements setting at creation time; if it has been turned off since
            // construction, this branch falls through and the method returns null.
            if (CRMConfig.getInstance(mContext).isPlacementsFeatureEnabled) {
                val fragment = CustomerPlacementsFragment()
                val args = Bundle()
                args.putString(Globals.KEY_CUSTOMER_ID, mCustomerID)
                fragment.arguments = args
                return fragment
            }
        }

        // Reached only when the title matches no branch or the laws recheck fails; every title
        // init can add has a branch above.
        return null
    }

    /**
     * Always reports POSITION_NONE so fragments are recreated on every data set change
     */
    override fun getItemPosition(`object`: Any?): Int {
        return POSITION_NONE
    }

    /**
     * Returning null means the adapter hands no saved fragment states to the pager's saved
     * instance state.
     */
    override fun saveState(): Parcelable? {
        return null
    }
}
